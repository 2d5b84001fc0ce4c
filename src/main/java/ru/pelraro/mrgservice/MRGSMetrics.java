/*
 * Records usage metrics by putting requests in MRGSTransferManager's sending buffer. When the
 * tracker instance exists and forwards metrics, each metric is also sent to it as a named event. A
 * metric is named either by a numeric id or by a string code; the shorter overloads fill in value
 * 1, tag 0 and object id 0, then call the four-argument form for their kind. Purchases take a
 * separate path, where MRGSPurchaseEvent builds the request.
 */
package ru.pelraro.mrgservice;

import java.util.Locale;
import java.util.TreeMap;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * <p>
 * Класс для работы с метриками на сервисе. Метрики добавляются в буфер отправки
 * и, если это включено, пересылаются в MyTracker.
 */
public class MRGSMetrics {

    /**
     * Внутренний тег для идентификации покупок
     */
    static final int BANK = -2;
    /**
     * В процессе покупки
     */
    static final int BANK_STATE_PURCHASING = 0;
    /**
     * Успешная покупка
     */
    static final int BANK_STATE_PURCHASED = 1;
    /**
     * Неудачная покупка
     */
    static final int BANK_STATE_FAILED = 2;
    static final int BANK_STATE_USER_CANCELED = 12;
    private static final String LOG_TAG = "[METRICS] ";


    public final static int APP_RUN = -1;

    public final static int APP_RUN_REG_OBJECT = 1;

    public final static int APP_RUN_RESUME_OBJECT = 2;

    public final static int APP_RUN_CLEAN_START_OBJECT = 3;


    public final static int NOTIFICATION_CLICK = -7;

    public final static int NOTIFICATION_SHOW = -6;

    /**
     * @param metricId код метрики
     */

    public static void addMetric(int metricId) {
        addMetric(metricId, 1, 0, 0);
    }

    public static void addMetric(String metricCode) {
        addMetric(metricCode, 1, 0, 0);
    }

    public static void addMetric(int metricId, int metricValue) {
        addMetric(metricId, metricValue, 0, 0);
    }

    public static void addMetric(String metricCode, int metricValue) {
        addMetric(metricCode, metricValue, 0, 0);
    }

    public static void addMetric(int metricId, int metricValue, int tag) {
        addMetric(metricId, metricValue, tag, 0);
    }

    public static void addMetric(String metricCode, int metricValue, int tag) {
        addMetric(metricCode, metricValue, tag, 0);
    }

    public static void addMetric(int metricId, int metricValue, int tag, int metricObjectId) {
        MRGSLog.v(LOG_TAG + String.format(Locale.US, "addMetric(%d, %d, %d, %d)", metricId, metricValue, tag, metricObjectId));

        // The request is a pair of maps: "GET" holds the action and the metric fields, and "POST"
        // is sent empty. The tag goes out under the key metricLevel.
        MRGSMap reqMap = new MRGSMap();
        MRGSMap dataMap = new MRGSMap();

        dataMap.addObject("action", "addMetric");
        dataMap.addObject("metricId", metricId);
        dataMap.addObject("metricLevel", tag);
        dataMap.addObject("metricObjectId", metricObjectId);
        dataMap.addObject("metricValue", metricValue);

        reqMap.put("GET", dataMap);
        reqMap.put("POST", new MRGSMap());

        MRGSTransferManager.addToSendingBuffer(reqMap);
        // Forwarding runs after the request is buffered, so a missing tracker never keeps the
        // metric out of the buffer.
        forwardToMyTracker(metricId, metricValue, tag, metricObjectId);
    }

    public static void addMetric(String metricCode, int metricValue, int tag, int metricObjectId) {
        MRGSLog.v(LOG_TAG + String.format(Locale.US, "addMetric(%s, %d, %d, %d)", metricCode, metricValue, tag, metricObjectId));

        MRGSMap reqMap = new MRGSMap();
        MRGSMap dataMap = new MRGSMap();

        dataMap.addObject("action", "addMetric");
        // Only the field name differs from the numeric form: the code is sent as metricCode
        // instead of metricId.
        dataMap.addObject("metricCode", metricCode);
        dataMap.addObject("metricLevel", tag);
        dataMap.addObject("metricObjectId", metricObjectId);
        dataMap.addObject("metricValue", metricValue);

        reqMap.put("GET", dataMap);
        reqMap.put("POST", new MRGSMap());

        MRGSTransferManager.addToSendingBuffer(reqMap);
        forwardToMyTracker(metricCode, metricValue, tag, metricObjectId);
    }

    /**
     * Takes the store's product JSON, its purchase JSON and the purchase signature, which the
     * tracker and the receipt both read.
     */
    public static void addPurchase(String skuDetails, String purchaseData, String dataSignature) {
        // The tracker, when there is one, gets the purchase before the server request is built.
        if (MRGSMyTracker.getInstance() != null) {
            MRGSMyTracker.getInstance().trackPurchaseEvent(skuDetails, purchaseData, dataSignature);
        }

        MRGSPurchaseEvent event = new MRGSPurchaseEvent("google", true);
        // The request is optional; when the event builds none, nothing is buffered, though the
        // tracker has already been told of the purchase.
        Optional<? extends MRGSRequest> request = event.createPurchaseRequest(skuDetails, purchaseData, dataSignature);

        if (request.isPresent()) {
            MRGSTransferManager.addToSendingBuffer(request.get());
        }

    }

    private static void forwardToMyTracker(String code, int value, int tag, int objectId){
        // Both conditions are checked before any other work, so with forwarding off no parameter
        // map is built.
        if(MRGSMyTracker.getInstance() == null || !MRGSMyTracker.getInstance().forwardMetrics()){
            return;
        }
        // A TreeMap keeps the parameters sorted by key, so trackEvent receives them as level,
        // objectId, value.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("value", String.valueOf(value));
        params.put("level", String.valueOf(tag));
        params.put("objectId", String.valueOf(objectId));

        MRGSMyTracker.getInstance().trackEvent(code, params);
    }

    private static void forwardToMyTracker(int id, int value, int tag, int objectId){
        if(MRGSMyTracker.getInstance() == null || !MRGSMyTracker.getInstance().forwardMetrics()){
            return;
        }
        // The numeric id becomes the event name as its decimal text; for example, APP_RUN (-1) is
        // tracked as the event "-1".
        String eventId = String.valueOf(id);
        TreeMap<String, String> params = new TreeMap<String, String>();

        params.put("value", String.valueOf(value));
        params.put("level", String.valueOf(tag));
        params.put("objectId", String.valueOf(objectId));

        MRGSMyTracker.getInstance().trackEvent(eventId, params);
    }
}
