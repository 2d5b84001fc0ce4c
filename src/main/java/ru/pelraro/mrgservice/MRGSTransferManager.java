/*
 * Queues outgoing server requests as maps with GET and POST parts, and drains the queue from one
 * low-priority background thread about every five seconds. Before an item is queued, a device-id
 * callback fills it with device, app, session and user fields. Each send goes through
 * requestRestClient, which signs the query with an MD5 hash and posts an encoded body; the result
 * comes back through the SendCallback built in sendData. On success the response goes to the
 * delegate, and on failure the item is put back in the queue and sending pauses for a short
 * cool-down. Metric requests are held back and merged into one request. The queue is written to an
 * encoded file on pause and read back when the thread starts.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSTransferManager {

    /**
     * Sleep between loop passes; an interrupt from sendNow ends the sleep early and triggers an
     * immediate sendData.
     */
    private static final int SEND_INTERVAL_MS = 5000;

    /**
     * Upper bound on the one-second waits for the advertising id before the first send.
     */
    private static final int FIRST_SEND_TIME_S = 5;

    /**
     * Seconds added to the current time after a failed request; sendData sends nothing until that
     * moment passes.
     */
    private static final int ERROR_COOL_DOWN_TIME = 2;

    // если приложение бездействует дольше, чем ONLINE_PERIOD_S и уже подключено к сети,
    // в буфер на отправку добавляется запрос на актуализацию онлайна
    private static final int ONLINE_PERIOD_S = 180;

    // сколько секунд продолжаем отправку, после того, как приложение на паузе
    private static final int BACKGROUND_SENDING_TIME_S = 15;

    /**
     * Tag put in Message.arg1 for the refer-check request; the handler returns false for any other
     * message.
     */
    private static final int HANDLER_TYPE_WILL_SEND_DATA = 1000;

    /**
     * Set by onPause and cleared by onResume; the loop thread reads it to stop sending shortly
     * after a pause, and sendData reads it to persist the queue.
     */
    private static boolean _isPause;
    /**
     * Once true, the loop stops posting refer-check messages.
     */
    private static boolean _isReferChecked;
    private static long _pauseStartTimestamp;

    /**
     * Items here have the form {status, params}; index 0 is sent first. Every access synchronizes
     * on the list itself.
     */
    private static final List<MRGSMap> _sendingBuffer = new ArrayList<>();
    /**
     * Metric requests waiting to be merged; mergeMetrics swaps in a new list, and both it and
     * saveMetric hold the class lock.
     */
    private static List<MRGSMap> _metrics = new ArrayList<>();
    /**
     * Unix seconds of the last timed merge; it starts at 0, so the loop's first pass merges at
     * once.
     */
    private static int _metricsLastMergeTime;
    private static final int METRICS_MERGE_SECONDS = 300;//seconds or 5 minutes
    /**
     * Number of held metrics at which addToSendingBuffer merges them right away instead of waiting
     * for the timer.
     */
    private static final int METRICS_SIZE = 5;

    private HashMap<String, AbstractMap.SimpleEntry<Integer, Integer>> _actionsMonitor;

    private static Thread _thread;
    private static Handler _handler = null;

    /**
     * Unix seconds of the last queue drain; 0 means no drain yet, which suppresses the online ping
     * in sendData.
     */
    private static long _lastSendTime = 0;
    /**
     * Unix second before which sendData will not send; set by the failure callback.
     */
    private static long _cooldown = 0;

    /**
     * The handler lets the refer check run on the thread that called run rather than on the
     * transfer thread.
     */
    private static void initHandler() {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == HANDLER_TYPE_WILL_SEND_DATA) {
                    // A false result leaves the flag unset, so the loop posts the check again on
                    // its next pass.
                    boolean referCheckResult = MRGService.instance().checkRefferer();
                    if (referCheckResult) {
                        _isReferChecked = true;
                    }
                    return true;
                }
                return false;
            }
        };

        // Handler(Callback) binds to the Looper of the current thread, so run must be called on a
        // thread that has one, and checkRefferer runs there.
        _handler = new Handler(handlerCallback);
    }

    /**
     * Entry point; repeated calls replace the delegate and reload the refer flag, but only the
     * first call starts the thread.
     */
    static synchronized void run(MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;
        // Test devices always redo the refer check, whatever was saved.
        _isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);
        if (MRGService.instance()._isTestDevice)
            _isReferChecked = false;
        if (_thread == null) {
            initHandler();

            Runnable loop = new Runnable() {
                @Override
                public void run() {
                    // Items saved from an earlier session are queued before any new sending
                    // happens.
                    openSendingBuffer();

                    int waitedSeconds = 0;

                    // wait a few seconds for the advertising id before the first send
                    while (waitedSeconds < FIRST_SEND_TIME_S) {
                        if (MRGSDevice.instance().isAdvertisingIdSet()) break;

                        try {
                            // The counter goes up before sleeping, so an interrupt during the
                            // sleep still uses up one of the tries, and the wait ends after at
                            // most FIRST_SEND_TIME_S tries.
                            waitedSeconds++;
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // keep waiting
                        }
                    }

                    // The loop has no exit, so the thread lives as long as the process.
                    while (true) {
                        // merge the collected metrics every METRICS_MERGE_SECONDS seconds and send them
                        if (
                                (!_isPause) && (MRGS.timeUnix() - _metricsLastMergeTime >= METRICS_MERGE_SECONDS)
                        ) {
                            // The timestamp is set before the merge is posted, so the next pass
                            // does not post a second merge while the UI-thread job is still
                            // pending.
                            _metricsLastMergeTime = MRGS.timeUnix();

                            // The merge runs on the UI thread; its result reaches the queue later,
                            // through internalAddToSendingBuffer.
                            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MRGSMap metricsResult = mergeMetrics();
                                    if (metricsResult != null && metricsResult.size() > 0) {
                                        internalAddToSendingBuffer(metricsResult);
                                    }
                                }
                            });
                        }

                        // Sending continues for up to BACKGROUND_SENDING_TIME_S after a pause: if
                        // paused at 1000, passes at 1005 and 1010 send, while at 1015 the gap of
                        // 15 is not under 15, so sending stops.
                        if (
                                (!_isPause) ||
                                        (
                                                (_isPause)
                                                        &&
                                                        (MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S)
                                        )
                                ) {

                            // The check is repeated on every pass until the handler reports
                            // success.
                            if (!_isReferChecked) {
                                Message message = new Message();
                                message.arg1 = HANDLER_TYPE_WILL_SEND_DATA;
                                _handler.sendMessage(message);
                            }

                            sendData();
                        }

                        try {
                            Thread.sleep(SEND_INTERVAL_MS);
                        } catch (InterruptedException e) {
                            // An interrupt, from sendNow or one left pending while sendData ran,
                            // ends the sleep and sends right away instead of after the full
                            // interval.
                            sendData();
                        }
                    }
                }
            };

            _thread = new Thread(loop, "MRGSTransferManagerThread");
            _thread.setPriority(Thread.MIN_PRIORITY);
            _thread.start();
            if (MRGService.instance()._isCrashReports) {
                MRGSCrashReports.subscribe(_thread);
            }
        }
    }

    /**
     * The loop thread catches the interrupt in its sleep and calls sendData; if the thread is not
     * running, nothing happens.
     */
    private static void sendNow() {
        if (_thread != null) {
            _thread.interrupt();
        }

    }

    /**
     * Called only from the loop thread. It sends queued items one at a time until the queue
     * empties or a failure sets the cool-down, and it saves the queue while paused.
     */
    private static void sendData() {
        MRGSApplication.instance().dateChange();

        boolean sendingBufferIsEmpty;

        synchronized (_sendingBuffer) {
            sendingBufferIsEmpty = _sendingBuffer.isEmpty();

            if (sendingBufferIsEmpty) {
                // With nothing queued and the last drain more than ONLINE_PERIOD_S ago (for
                // example last drain at 1000 and now 1181), an online ping is queued.
                if (_lastSendTime > 0 && MRGS.timeUnix() - _lastSendTime > ONLINE_PERIOD_S) {
                    MRGSMap object = new MRGSMap();
                    object.put("GET", new MRGSMap("action", "online"));

                    // The list lock is held here, and addToSendingBufferReadyObject locks it
                    // again; that only works on the same thread because Java monitors are
                    // reentrant.
                    addToSendingBuffer(object);

                    // The ping reaches the queue through a callback, so the flag is forced false;
                    // if the queue is still empty, the loop below finds no head and only the drain
                    // time is updated.
                    sendingBufferIsEmpty = false;
                }
            }
        }

        if (!sendingBufferIsEmpty) {
            // No network, or a cool-down still running, leaves the queue untouched until a later
            // pass.
            if (MRGSDevice.instance().getReachability() > 0 && MRGS.timeUnix() >= _cooldown) {
                SendCallback defaultCallback = new SendCallback() {
                    // The response is Base64 text whose decoded bytes are decoded again with a
                    // fixed key; an invalid Base64 string or a null decode result is handed to
                    // failed.
                    public void succeeded(MRGSMap sendItem, String data) {
                        try {
                            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                            bytes = MRGS.decode(bytes, MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT_IN).getBytes());
                            if (bytes != null) {
                                data = new String(bytes);
                            } else {
                                data = null;
                            }

                            if (data != null) {
                                MRGSMap params = (MRGSMap) sendItem.get("params");
                                handleLoadData(data, params);
                                synchronized (_sendingBuffer) {
                                    _sendingBuffer.remove(sendItem);
                                }
                            } else {
                                failed(sendItem, new MRGSTransferException("Answer can't be decoded"));
                            }
                        } catch (IllegalArgumentException e) {
                            MRGSLog.error("Bad base 64 data", e);
                            failed(sendItem, e);
                        }
                    }

                    // Puts the item back in the queue so it is retried. SEND_NOW items go to the
                    // front and all others to the back, so ordinary failed items wait behind newer
                    // ones.
                    public void failed(MRGSMap sendItem, Exception e) {
                        // попытаться отправить еще, после паузы ERROR_COOL_DOWN_TIME секунд
                        _cooldown = MRGS.timeUnix() + ERROR_COOL_DOWN_TIME;
                        MRGSMap params = (MRGSMap) sendItem.get("params");
                        // The wrapper goes in the delegate's netParams slot and its params map in
                        // netObject.
                        _delegate.uploadFailed(sendItem, e.getMessage(), params);

                        MRGSLog.v("exception = " + e.getLocalizedMessage());

                        synchronized (_sendingBuffer) {
                            boolean isSendNow = false;
                            // Queued items keep SENDING_PARAMS inside params, because
                            // internalAddToSendingBuffer wrapped the caller's map under that key.
                            MRGSMap sendingParams = (MRGSMap) sendItem.getFromPath("params", "SENDING_PARAMS");
                            if (sendingParams != null) {
                                Object isSendNowQuery = sendingParams.get("SEND_NOW");
                                if (isSendNowQuery != null) {
                                    // The value must be a Boolean, or the cast throws.
                                    isSendNow = (boolean) isSendNowQuery;
                                }
                            }

                            if (isSendNow) {
                                _sendingBuffer.add(0, sendItem);
                            } else {
                                _sendingBuffer.add(sendItem);
                            }
                        }
                    }
                };

                MRGSMap sendItem = null;

                // The head is taken off before sending; a failed send returns it through failed.
                synchronized (_sendingBuffer) {
                    if (_sendingBuffer.size() > 0) {
                        sendItem = _sendingBuffer.get(0);
                    }
                    if (sendItem != null)
                        _sendingBuffer.remove(sendItem);
                }

                while (sendItem != null) {
                    requestRestClient(sendItem, defaultCallback);
                    // A failure from the request just made moves _cooldown into the future, which
                    // stops the drain right away.
                    if (MRGS.timeUnix() < _cooldown) {
                        break;
                    }
                    synchronized (_sendingBuffer) {
                        if (_sendingBuffer.size() > 0) {
                            sendItem = _sendingBuffer.get(0);
                        }
                        else {
                            sendItem = null;
                        }

                        if (sendItem != null)
                            _sendingBuffer.remove(sendItem);
                    }
                }

                _lastSendTime = MRGS.timeUnix();
            } else {
                MRGSLog.function();
                MRGSLog.v("can`t send, no internet connection");
            }
        }

        // While paused, every pass persists the queue, so items left unsent when the process stops
        // can be restored by openSendingBuffer.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    /**
     * Inserts an already wrapped item at the front for urgent sends, otherwise at the back.
     */
    private static void addToSendingBufferReadyObject(MRGSMap object, boolean isSendNow) {
        synchronized (_sendingBuffer) {
            if (isSendNow) {
                _sendingBuffer.add(0, object);
            } else {
                _sendingBuffer.add(object);
            }
        }
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        MRGSMap object = request.build();
        addToSendingBuffer(object);
    }

    /**
     * Example: five held addMetric requests become one request with GET {action=addMetric,
     * multimetrics=1} and POST {metrics=[the five GET maps without their action key]}; their POST
     * parts are dropped. With nothing held, the result is an empty map, which callers skip by
     * checking its size.
     */
    private static synchronized MRGSMap mergeMetrics() {
        List<MRGSMap> metrics = _metrics;
        // Swapping in a new list under the class lock means metrics saved from now on go to the
        // next batch.
        _metrics = new ArrayList<>();
        MRGSMap result = new MRGSMap();
        if (metrics.size() > 0) {
            MRGSMap params = new MRGSMap();
            MRGSList metricsArray = new MRGSList();

            for (MRGSMap item : metrics) {
                MRGSMap get = (MRGSMap) item.get("GET");
                if (get != null) {
                    get.remove("action");
                    metricsArray.add(get);
                }
            }

            params.addObject("metrics", metricsArray);

            MRGSMap get = new MRGSMap();
            get.put("action", "addMetric");
            get.put("multimetrics", 1);

            result.put("GET", get);
            result.put("POST", params);
        }
        return result;
    }

    /**
     * A request counts as a metric only when its GET action is exactly addMetric.
     */
    private static boolean isMetric(MRGSMap object) {
        MRGSMap get = (MRGSMap) object.get("GET");
        boolean result = false;
        if (get != null) {
            String action = (String) get.get("action");
            if (!MRGSStringUtils.isEmpty(action) && action.equals("addMetric"))
                result = true;
        }
        return result;
    }

    private static synchronized void saveMetric(MRGSMap object) {
        _metrics.add(object);
    }

    private static boolean enaughMetricsToSend() {
        return _metrics != null && _metrics.size() >= METRICS_SIZE;
    }

    /**
     * Metrics are held until METRICS_SIZE of them are waiting, then merged into one request. A
     * metric that does not fill the batch is left for the timed merge in the loop or for onPause.
     * Every other request is queued directly.
     */
    public static void addToSendingBuffer(MRGSMap object) {
        if (isMetric(object)) {
            saveMetric(object);
            if (enaughMetricsToSend()) {
                object = mergeMetrics();
            } else {
                object = null;
            }
        }
        if (object != null) {
            internalAddToSendingBuffer(object);
        }
    }

    /**
     * Builds the queued wrapper {status=1, params} once the device id is known, so the item
     * reaches the queue only when getOpenUDID calls back. The params map must contain GET, because
     * GET is written to without a null check.
     */
    private static void internalAddToSendingBuffer(final MRGSMap params) {
        MRGSDevice.CallbackOpenUDID callbackUDID = new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String hash) {
                MRGSMap map = new MRGSMap();
                // Status starts at 1; requestRestClient only logs when it is above 1.
                map.put("status", 1);

                MRGSMap getParams = (MRGSMap) params.get("GET");
                MRGSMap postParams = (MRGSMap) params.get("POST");

                if (postParams == null) {
                    postParams = new MRGSMap();
                }

                boolean isSendNow = false;
                // SEND_NOW is read from SENDING_PARAMS at the top level of the caller's map.
                Object isSendNowObject = params.getFromPath("SENDING_PARAMS", "SEND_NOW");
                if (isSendNowObject != null) {
                    isSendNow = (boolean) isSendNowObject;
                }

                Optional<String> gdprHash = MRGSIDCache.getGDPRHash();
                if (gdprHash.isPresent()) {
                    getParams.put("gdprHash", gdprHash.get());
                }

                getParams.put("sessionId", MRGS.getSessionId());

                postParams.put("openUDID", hash);
                postParams.put("odin1", MRGSDevice.instance().getODIN1());
                postParams.put("udid", MRGSDevice.instance().generateMailRuId());
                getParams.put("deviceName", MRGSDevice.instance().getName());

                postParams.put("localizedModel", MRGSDevice.instance().getName());
                postParams.put("IMEI", MRGSDevice.instance().getIMEI());

                getParams.put("platform", MRGSDevice.instance().getPlatform());

                getParams.put("currentTime", MRGS.timeUnix());
                getParams.put("libVersion", "4.0.1:11183");
                getParams.put("protocol", "1.0");

                getParams.put("appId", MRGSApplication.instance().getAppId());

                if (MRGSDevice.instance().isAdvertisingIdSet()) {
                    postParams.put("idfa", MRGSDevice.instance().getAdvertisingId());
                }

                getParams.put("appVersion", MRGSApplication.instance().getApplicationVersion());
                getParams.put("appBuild", MRGSApplication.instance().getApplicationBuild());

                getParams.put("systemVersion", MRGSDevice.instance().getSystemVersion());
                getParams.put("country", MRGSDevice.instance().getCountry());
                getParams.put("language", MRGSDevice.instance().getLanguage());

                // A userId the caller already set is kept; otherwise the current user is used, or
                // the last logged-in user if there is none. It is added only when the user's slot
                // parses to a number above 0, and a slot that is not numeric makes parseInt throw.
                if (postParams.objectForKey("userId") == null) {
                    MRGSMap currentUser = MRGSUsers.instance().getCurrentUser();
                    if (currentUser == null) {
                        Optional<MRGSMap> o = MRGSUsers.instance().getLastLoggedInUser();
                        if (o.isPresent()) {
                            currentUser = o.get();
                        }
                    }

                    if (currentUser != null) {
                        if (currentUser.objectForKey("slot") != null && Integer.parseInt(currentUser.objectForKey("slot").toString()) > 0) {
                            postParams.put("userId", currentUser.objectForKey("userId"));
                        }
                    }
                }

                postParams.put("memoryMax", MRGSDevice.instance().getHwMemoryMax());
                postParams.put("memoryUse", MRGSDevice.instance().getHwMemoryUse());
                if (MRGSDevice.instance().getTestDevice()) {
                    postParams.put("testDevice", 1);
                }

                postParams.put("reachability", MRGSDevice.instance().getReachability());

                // Tracking data is added only when a UTM source was saved earlier.
                String utmSource = MRGS.getUserDefaults("MRGSUtmSource", "");
                if (utmSource.length() > 0) {
                    MRGSMap trackingData = new MRGSMap();
                    trackingData.put("utm_source", utmSource);
                    postParams.put("tracking", trackingData);
                }

                // The filled maps are written back into the caller's map, which becomes the params
                // of the wrapper.
                params.put("POST", postParams);
                params.put("GET", getParams);

                map.put("params", params);

                addToSendingBufferReadyObject(map, isSendNow);

                // An urgent item also interrupts the loop's sleep so it is sent on this pass.
                if (isSendNow) {
                    sendNow();
                }
            }
        };

        MRGSDevice.instance().getOpenUDID(callbackUDID);
    }

    /**
     * Holds the values the device-id callback in requestRestClient needs when it runs.
     */
    abstract static class SendUIDCallback implements MRGSDevice.CallbackOpenUDID {
        final MRGSMap params;
        final MRGSMap sendItem;
        final SendCallback callback;

        SendUIDCallback(MRGSMap params, MRGSMap sendItem, SendCallback callback) {
            this.params = params;
            this.sendItem = sendItem;
            this.callback = callback;
        }
    }

    /**
     * Result of a single send: succeeded gets the raw response text, and failed gets the item to
     * put back.
     */
    interface SendCallback {
        void succeeded(MRGSMap sendItem, String data);

        void failed(MRGSMap sendItem, Exception e);
    }

    /**
     * Sends one wrapper and reports the outcome through the callback. Items without params or
     * without GET fail at once.
     */
    private static void requestRestClient(final MRGSMap sendItem, final SendCallback callback) {
        final MRGSMap copySendItem = (MRGSMap) sendItem.clone();

        // Status must be present and numeric, or this line throws.
        int statusInt = Integer.parseInt(copySendItem.get("status").toString());
        if (statusInt > 1) {
            MRGSLog.v("status > 1");
        }

        final MRGSMap params = (MRGSMap) copySendItem.get("params");
        if (params == null) {
            copySendItem.put("status", 3);
            callback.failed(sendItem, new MRGSTransferException("Send object hasn't params"));
            return;
        }

        final MRGSMap getParams = (MRGSMap) params.get("GET");
        if (getParams == null) {
            copySendItem.put("status", 3);
            callback.failed(sendItem, new MRGSTransferException("Send object hasn't in params GET"));
            return;
        }

        // The request is built inside the device-id callback so the current open UDID can go in
        // the POST part.
        SendUIDCallback callbackUID = new SendUIDCallback(params, sendItem, callback) {
            public void result(String hash) {
                MRGSMap params = this.params;
                MRGSMap sendItem = this.sendItem;
                SendCallback callback = this.callback;

                MRGSMap getParams = (MRGSMap) params.get("GET");

                // idfa and openUDID are removed from the query; they travel only in the POST part,
                // which is encoded.
                if (getParams.containsKey("idfa")) {
                    getParams.remove("idfa");
                }

                if (getParams.containsKey("openUDID")) {
                    getParams.remove("openUDID");
                }

                // SENDING_PARAMS.SECURE selects the SSL endpoint; if it is absent, the plain
                // endpoint is used.
                boolean isSecure = false;
                MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
                if (sendingParams != null) {
                    Object secureQuery = sendingParams.get("SECURE");
                    if (secureQuery != null) {
                        isSecure = (boolean) secureQuery;
                    }
                }

                // A fresh id per attempt, sent in the ref header.
                String ACTION_REF = MRGS.generateUniqueId();

                MRGSMap postParams = (MRGSMap) params.get("POST");

                if (hash != null) {
                    postParams.put("openUDID", hash);
                }
                if (!postParams.containsKey("idfa") && MRGSDevice.instance().isAdvertisingIdSet()) {
                    postParams.put("idfa", MRGSDevice.instance().getAdvertisingId());
                }

                String getData = MRGS.formatForHTTP(getParams, null);
                String postStringData = MRGS.formatForHTTP(postParams, null);

                String getString;
                if (isSecure) {
                    // The URL is the API base, then the query, then a hash of query, body and app
                    // secret, so the signature matches the exact strings that are sent.
                    getString = MRGService.getMRGSHost().getSSLAPI() + "?" + getData + "&hash=" + getHash(getData, postStringData);
                } else {
                    getString = MRGService.getMRGSHost().getAPI() + "?" + getData + "&hash=" + getHash(getData, postStringData);
                }

                MRGSRestClient restClient = new MRGSRestClient(getString);
                restClient.AddHeader("User-Agent", "MRGSHTTPRequest");
                restClient.AddHeader("ref", ACTION_REF);
                restClient.AddHeader("action", getParams.get("action").toString());
                // The body is encoded with a fixed key, then Base64-encoded without line breaks,
                // and sent as the single POST parameter.
                byte[] data = MRGS.encode(postStringData.getBytes(), MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT).getBytes());
                String codePost = Base64.encodeToString(data, Base64.NO_WRAP);
                restClient.AddParam("POST", codePost);

                try {
                    restClient.Execute(MRGSRestClient.RequestMethod.POST);
                } catch (IOException e) {
                    callback.failed(sendItem, new MRGSTransferException("IOException url = " + getString + " message = " + e.getMessage()));

                    return;
                }

                String response = restClient.getResponse();

                int responseCode = restClient.getResponseCode();
                // Any status other than 200 counts as a failure, and the response body goes into
                // the error text.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    MRGSLog.v("request url = " + getString);
                    MRGSLog.v("responseCode = " + responseCode);
                    MRGSLog.v("response = " + response);

                    String errorText = "ResponseCode = " + responseCode + " url = " + getString + " response = " + response;

                    callback.failed(sendItem, new MRGSTransferException(errorText));

                    return;
                }

                // The raw text is passed on undecoded; succeeded decodes it.
                callback.succeeded(sendItem, response);
            }
        };

        // A GET that already carries openUDID skips the device-id lookup and builds the request at
        // once with a null hash, so no new openUDID is written.
        if (getParams.valueForKey("openUDID") == null) {
            MRGSDevice.instance().getOpenUDID(callbackUID);
        } else {
            callbackUID.result(null);
        }

    }

    static class MRGSTransferException extends Exception {

        public MRGSTransferException(String detailMessage) {
            super(detailMessage);
        }

    }

    /**
     * Signs a request: for query G, body P and app secret S, the result is the MD5 of the string
     * "G&P&S".
     */
    private static String getHash(String getString, String postString) {
        MRGSLog.v("GETString = " + getString);
        MRGSLog.v("--------------------------");
        MRGSLog.v("POSTString = " + postString);
        String getHashString = String.format("%s&%s&%s", getString, postString, MRGSApplication.instance().getAppSecret());

        return MRGS.md5(getHashString);
    }

    private static MRGSTransferManagerDelegate _delegate;

    /**
     * Receives every result: uploadFinished gets the decoded response text, and uploadFailed gets
     * the error message.
     */
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String data, MRGSMap params);

        void uploadFailed(MRGSMap netParams, String message, MRGSMap netObject);
    }

    /* Helpers */
    private static void handleLoadData(String data, MRGSMap params) {
        // An empty decoded response is reported to the delegate as a failure with no wrapper; any
        // other response counts as finished.
        if (data == null || data.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", params);
        } else {
            _delegate.uploadFinished(data, params);
        }
    }

    /**
     * Restores the queue written by saveSendingBuffer. A missing file, a null decode result or
     * failed deserialization leaves the queue as it was, and a deserialization error is only
     * logged.
     */
    private static void openSendingBuffer() {
        byte[] binData = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
        if (binData != null) {
            binData = MRGS.decode(binData, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
            if (binData != null) {
                List<MRGSMap> buffer = null;
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(binData);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    buffer = (List<MRGSMap>) ois.readObject();
                } catch (Exception e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                }
                if (buffer != null) {
                    synchronized (_sendingBuffer) {
                        // Restored items go in front of anything queued since start-up, so older
                        // requests are sent first.
                        _sendingBuffer.addAll(0, buffer);
                    }
                }
            }
        }
    }

    /**
     * Writes a snapshot of the queue to the file on a background thread; the items must be
     * serializable, and any error is only logged.
     */
    private static void saveSendingBuffer() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    // Serializing under the list lock keeps the snapshot consistent with
                    // concurrent adds and removes.
                    synchronized (_sendingBuffer) {
                        oos.writeObject(_sendingBuffer);
                    }
                    byte[] binData = baos.toByteArray();
                    binData = MRGS.encode(binData, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

                    MRGSFileManager.writeFile(binData, MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
                } catch (Throwable e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                }
            }
        });
    }

    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Starts the background sending window, queues any held metrics so they are not left waiting
     * for the timer, and persists the queue. The merged metrics are added through the device-id
     * callback, so this save may not include them; later saves from sendData while paused can pick
     * them up.
     */
    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();

        MRGSMap metricsResult = mergeMetrics();
        if (metricsResult != null && metricsResult.size() > 0) {
            internalAddToSendingBuffer(metricsResult);
        }
        saveSendingBuffer();
    }
}
