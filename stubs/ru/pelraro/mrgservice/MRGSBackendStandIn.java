/* Stand-in for the SDK's backend (pub/api.php on the SDK's host), a game-services server that
 * can't be had. A small HTTP server on 127.0.0.1 for runs and tests: it reads each request the way
 * MRGSTransferManager writes it (GET in the query with its hash, POST encoded with the SDK's own key
 * and Base64), and answers in the form MRGService.uploadFinished reads, encoded with the SDK's
 * answer key: the action, currentTime, and for each action the plainest answer made from the
 * request. It also takes the support server's part: support/upload takes a file and answers its
 * md5 name, support/notify answers that the user has replies; other paths are not found. It speaks HTTPS with a certificate made for 127.0.0.1 at start (by the JDK's keytool), as
 * the SDK sends some requests over https only: point the SDK at it with the HOST_SETTINGS preferences
 * HOST = host() and SSL = true, and have this process trust it with trustIt(). */
package ru.pelraro.mrgservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class MRGSBackendStandIn {

    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static KeyStore keyStore;

    private final HttpsServer server;
    private final List<MRGSMap> requests = Collections.synchronizedList(new ArrayList<MRGSMap>());
    private final MRGSList promoCodes = new MRGSList();
    private volatile int failuresLeft = 0;

    private MRGSBackendStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Starts a backend on a free port of 127.0.0.1. */
    public static MRGSBackendStandIn start() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), PASSWORD);
            ssl.init(keys.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        final MRGSBackendStandIn backend = new MRGSBackendStandIn(server);
        server.createContext("/", exchange -> backend.handle(exchange));
        server.start();
        return backend;
    }

    /** Has this process's https connections trust the stand-in's certificate. */
    public static void trustIt() throws IOException {
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** A key and certificate for 127.0.0.1, made once per process with keytool. */
    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore == null) {
            File file = File.createTempFile("mrgs-stand-in", ".p12");
            file.delete();
            file.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-alias", "backend", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD),
                    "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
            try {
                readAll(process.getInputStream());
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }

    /** The host part of the address, for the HOST_SETTINGS preference. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests read so far, each as {GET: {...}, POST: {...}}. */
    public List<MRGSMap> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Answers the next count requests with HTTP 500, as a server that is down. */
    public void failNext(int count) {
        failuresLeft = count;
    }

    /** How many of the requests to refuse are still to come. */
    public int failuresLeft() {
        return failuresLeft;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/support/upload")) {
            byte[] file = readAll(exchange.getRequestBody());
            MRGSMap query = parseForm(exchange.getRequestURI().getRawQuery());
            String name = String.valueOf(query.get("name"));
            String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
            MRGSMap answer = file.length == 0 ? new MRGSMap("md5name", "").addObject("error", "1")
                    : new MRGSMap("md5name", MRGS.md5(new String(file, StandardCharsets.ISO_8859_1)) + extension)
                            .addObject("error", "0");
            MRGSList files = new MRGSList();
            files.add(answer);
            reply(exchange, 200, MRGSJson.stringWithMap(new MRGSMap("file", files)).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.endsWith("/support/notify")) {
            reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (!path.endsWith("/pub/api.php")) {
            reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (failuresLeft > 0) {
            failuresLeft--;
            reply(exchange, 500, "unavailable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        MRGSMap answer = new MRGSMap("currentTime", MRGS.timeUnix());
        try {
            String query = exchange.getRequestURI().getRawQuery();
            int hashAt = query.lastIndexOf("&hash=");
            String getData = query.substring(0, hashAt);
            MRGSMap get = parseForm(getData);
            String postData = "";
            MRGSMap form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (form.get("POST") != null) {
                byte[] encoded = Base64.getDecoder().decode(form.get("POST").toString());
                postData = new String(MRGS.decode(encoded,
                        MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT).getBytes()), StandardCharsets.UTF_8);
            }
            MRGSMap post = parseForm(postData);
            String action = String.valueOf(get.get("action"));
            answer.put("action", action);
            String expected = MRGS.md5(getData + "&" + postData + "&" + MRGSApplication.instance().getAppSecret());
            if (!expected.equals(query.substring(hashAt + "&hash=".length()))) {
                answer.put("errorText", "wrong hash");
            } else {
                MRGSMap request = new MRGSMap("GET", get).addObject("POST", post);
                requests.add(request);
                respond(action, post, answer);
            }
        } catch (RuntimeException e) {
            answer.put("errorText", "unreadable request: " + e);
        }
        byte[] data = MRGS.encode(MRGSJson.stringWithMap(answer).getBytes(StandardCharsets.UTF_8),
                MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT_IN).getBytes());
        reply(exchange, 200, Base64.getEncoder().encode(data));
    }

    /** The plainest answer for each action. */
    private void respond(String action, MRGSMap post, MRGSMap answer) {
        switch (action) {
            case "ServerData":
            case "PromoBanners":
                answer.put("response", new MRGSMap("client", new MRGSMap("action", action)));
                break;
            case "createPromoCode": {
                String code = "PROMO" + post.get("promoLevel") + "-" + (promoCodes.size() + 1);
                MRGSMap promo = new MRGSMap("promo_code", code).addObject("promoLevel", post.get("promoLevel"));
                promoCodes.add(promo);
                answer.put("response", promo);
                break;
            }
            case "getAllPromoCodes":
                answer.put("response", promoCodes);
                break;
            default:
                answer.put("response", "OK");
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** Form data into a map; a name a[b][c] nests maps, as MRGS.formatForHTTP writes them. */
    static MRGSMap parseForm(String data) {
        MRGSMap result = new MRGSMap();
        if (data == null || data.isEmpty()) {
            return result;
        }
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            List<String> keys = new ArrayList<>();
            int open = name.indexOf('[');
            keys.add(open < 0 ? name : name.substring(0, open));
            while (open >= 0) {
                int close = name.indexOf(']', open);
                keys.add(name.substring(open + 1, close));
                open = name.indexOf('[', close);
            }
            Map<Object, Object> level = result;
            for (int i = 0; i < keys.size() - 1; i++) {
                Object next = level.get(keys.get(i));
                if (!(next instanceof MRGSMap)) {
                    next = new MRGSMap();
                    level.put(keys.get(i), next);
                }
                level = (MRGSMap) next;
            }
            level.put(keys.get(keys.size() - 1), value);
        }
        return result;
    }
}
