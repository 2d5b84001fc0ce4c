/*
 * Holds one request: AddHeader and AddParam gather its headers and parameters, and Execute sends
 * it. Execute stores the status code and body, which getResponseCode and getResponse then read.
 * Both Execute forms go through the private execute, which formats the parameters once and puts
 * them in the query for GET or in the body for POST. Each Execute overwrites the stored result.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request over HttpURLConnection: headers, form parameters, the response code and body.
 */
class MRGSRestClient {

    enum RequestMethod {
        GET, POST
    }

    /**
     * In milliseconds, applied to connecting and to reading alike.
     */
    private static final int TIMEOUT = 30000;

    private final String _url;
    private final List<String[]> _headers = new ArrayList<>();
    /**
     * Lists keep order and duplicates, so one name can be sent more than once.
     */
    private final List<String[]> _params = new ArrayList<>();
    /**
     * -1 until a status code has been read.
     */
    private int _responseCode = -1;
    private String _response = null;

    MRGSRestClient(String url) {
        _url = url;
    }

    void AddHeader(String name, String value) {
        _headers.add(new String[]{name, value});
    }

    void AddParam(String name, String value) {
        _params.add(new String[]{name, value});
    }

    String getResponse() {
        return _response;
    }

    int getResponseCode() {
        return _responseCode;
    }

    /** Sends the request with its parameters: in the query for GET, as a form body for POST. */
    void Execute(RequestMethod method) throws IOException {
        execute(method, _params);
    }

    /**
     * As Execute(method), with the parameters only when withParams; an I/O error is logged and
     * leaves the response code at -1.
     */
    void Execute(RequestMethod method, boolean withParams) throws UnsupportedEncodingException {
        try {
            execute(method, withParams ? _params : new ArrayList<String[]>());
        } catch (UnsupportedEncodingException e) {
            // An encoding error comes from formatting the parameters before any connection is
            // made, so it is passed on rather than logged.
            throw e;
        } catch (IOException e) {
            MRGSLog.error("MRGSRestClient " + _url, e);
        }
    }

    private void execute(RequestMethod method, List<String[]> params) throws IOException {
        String query = formatParams(params);
        String url = _url;
        if (method == RequestMethod.GET && query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method.name());
            for (String[] header : _headers) {
                connection.setRequestProperty(header[0], header[1]);
            }
            if (method == RequestMethod.POST) {
                // The same encoded string is the form body; with no parameters a zero-length body
                // is sent.
                byte[] body = query.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            _responseCode = connection.getResponseCode();
            // getInputStream throws for error statuses, so codes of 400 and up read the error
            // stream. That stream can be null, which leaves the response null.
            InputStream in = _responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            _response = in == null ? null : readAll(in);
        } finally {
            connection.disconnect();
        }
    }

    private static String formatParams(List<String[]> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String[] param : params) {
            // URLEncoder writes a space as "+", so "a b" is sent as a+b.
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(param[1], "UTF-8"));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the server declares.
        return bos.toString("UTF-8");
    }
}
