package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
* A request that delivers the raw response body as bytes, tagged with a caller-supplied
* request id that is also attached to any parse error.
*/
public class JsonRequestBytes extends JsonRequest<EruditData> {
  /**
   * Caller-supplied request id; stays 0 when the first constructor is used.
   */
  private int m_res;

  /**
   * Creates a new request with the given method.
   *
   * @param method the request {@link Method} to use
   * @param url URL to fetch the data at
   * @param requestBody A {@link String} to post with the request. Null is allowed and
   * indicates no parameters will be posted along with request.
   * @param listener Listener to receive the response
   * @param errorListener Error listener, or null to ignore errors
   */
  public JsonRequestBytes(int method, String url, String requestBody,
      Response.Listener<EruditData> listener, Response.ErrorListener errorListener) {
    super(method, url, requestBody, listener, errorListener);
  }

  // Uses GET without a body and POST with one.
  public JsonRequestBytes(String url, String requestBody, int res, Response.Listener<EruditData> listener,
  		Response.ErrorListener errorListener) {
    // A null body selects GET. Any other body selects POST, even an empty one.
    this(requestBody == null ? Method.GET : Method.POST, url, requestBody, listener, errorListener);
    m_res = res;
  }

  @Override
  protected Response<EruditData> parseNetworkResponse(NetworkResponse response) {
  	// The body bytes are delivered as received, with no decoding. Any exception is turned into a
  	// ParseError that carries the same id, so callers can match failures to requests.
  	Response<EruditData> res;
  	try {
  		EruditData data = new EruditData();
  		data.res = m_res;
  		data.data = response.data;
  		res = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
  	} catch (Exception e) {
  		VolleyError err = new ParseError(e);
  		// Tagging the error as well as the success lets one error listener serve several requests.
  		err.res = m_res;
  		res = Response.error(err);
  	}
  	return res;
  }
  
  @Override
  public int getRes() {
  	return m_res;
  }
}
