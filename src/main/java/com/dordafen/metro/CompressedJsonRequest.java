package com.dordafen.metro;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

class CompressedJsonRequest extends Request {
	private final Response.Listener responseListener; // Listener to receive the JSONObject response
	private final Response.ErrorListener errorListener; // Error listener
	private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");
	final private Map headers = null;
	private final String body = null;

	/**
	 * Volley adapter for JSON requests whose responses are deflate-compressed.
	 * @param method HTTP method
	 * @param url URL to fetch the compressed data at
	 * @param listener Listener to receive the JSONObject response
	 * @param errorListener Error listener
	 */
	public CompressedJsonRequest(int method, String url, Response.Listener listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
	    responseListener = listener;
	    this.errorListener = errorListener;
	    // Timeout is in milliseconds. The policy also allows 5 retries with a backoff multiplier
	    // of 1.
	    int socketTimeout = 55000;//55 seconds
		com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout,
				5,
			    1f);
	    setRetryPolicy(policy);
	}
	@Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
		return super.parseNetworkError(volleyError);
	}
	
	@Override
	protected Response parseNetworkResponse(com.android.volley.NetworkResponse response) {
		try {
			ByteArrayInputStream bytein = new ByteArrayInputStream(response.data);
			InputStream in = new InflaterInputStream(bytein);
			
			ByteArrayOutputStream byteout = new ByteArrayOutputStream(8192);
		    byte[] buffer = new byte[8192];
		    int bytesRead = 0;
		    try {
			    while ((bytesRead = in.read(buffer)) != -1) {
			        // The bytes are decoded once at the end, so a multi-byte character split
			        // across two 8 KB chunks stays whole.
			        byteout.write(buffer, 0, bytesRead);
			    }
		    } catch (IOException e) {
                System.out.println(e);
		        e.printStackTrace();
		        return Response.error(new ParseError(e));
		    }
			
		    String json = byteout.toString("UTF-8");
		    JSONObject jsonresponse = null;
		    try {	        
		        jsonresponse = new JSONObject(json);
		    } catch (JSONException e) {
		        e.printStackTrace();
		        return Response.error(new ParseError(e));
		    }
            // Inflate and JSON failures reach the error listener, so the listener receives an
            // object only.
            return Response.success(
		    		jsonresponse,
                    com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));   
		} catch (Exception je) {
            return Response.error(new ParseError(je));   
		}
	}
	@Override
	public void deliverError(VolleyError error) {
		errorListener.onErrorResponse(error);
	}
	@Override
	protected void deliverResponse(Object response) {
		responseListener.onResponse(response);
	}
	
	/**
	 * @return The content type for the request.
	 */
	@Override
	public String getBodyContentType() {
	    return CONTENT_TYPE;
	}
	/**
	 * @return The map of headers to return with the request.
	 */
    @Override
	public Map getHeaders() throws com.android.volley.AuthFailureError {
		// headers is always null, so this always returns the base headers.
		if (headers == null)
			return super.getHeaders();
		return headers;
	}
}
