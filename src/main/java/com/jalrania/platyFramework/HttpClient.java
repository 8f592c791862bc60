/*
 * Sends GET and multipart POST requests through HttpURLConnection and returns each response body
 * as a UTF-8 string, carrying cookies from one call to the next. The cookie string is static, so
 * all instances share it. The constructor reloads it from stored config, and any response with a
 * Set-Cookie header replaces it and saves it back. getGet, getPost and getPostAes256hmac wrap the
 * two open methods, and any exception leaves their result as an empty string. The open methods
 * differ only in the text part of a POST body: plain form fields, or a single encoded JSON field.
 */
package com.jalrania.platyFramework;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
	private static HttpClient instance;
	private Context context;
	/**
	 * Shared by every instance; holds "name=value; " pairs rebuilt from the last response that set
	 * cookies.
	 */
	private static String cookies = "";
	final String HTTPCLIENTCOOKIE = "httpClientCookie";
	private static final int SIZE_BUFFER = 4096;
	private static final int SIZE_CAPACITY = 16384;
	/**
	 * When true, the outgoing cookies and the response headers are logged.
	 */
	private boolean debug = true;
	
	public HttpClient(Context context) {
		this.context = context;
		// Reloading here overwrites whatever value another instance last left in the shared static
		// field.
		cookies = ptyUtils.getConfig(context, HTTPCLIENTCOOKIE);
	}
	
	// Always creates a new client; the stored instance is replaced on every call.
	public static HttpClient getInstance(Context context) {
		instance = new HttpClient(context);
		return instance;
	}
	
	/**
	 * Turns "a=1&b=2" into a Bundle {a:"1", b:"2"}, with each key and value URL-decoded; a null
	 * string gives an empty Bundle.
	 */
	private Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            String array[] = s.split("&"); 
            for (String parameter : array) {
                String v[] = parameter.split("=");
                params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
            }
        }
        return params;
    }
	
	/**
	 * Byte-array entries are skipped here because openUrl sends them as separate file parts. Each
	 * text part starts with a boundary line, e.g. {a:"1"} with boundary B gives: --B,
	 * Content-Disposition: form-data; name="a", a blank line, then 1.
	 */
	private String encodePostBody(Bundle parameters, String boundary) {
        if (parameters == null) return "";
        StringBuilder sb = new StringBuilder();

        for (String key : parameters.keySet()) {
        	if (parameters.getByteArray(key) != null) continue;
			sb.append("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + parameters.getString(key));
			sb.append("\r\n");
		}
        return sb.toString();
    }
	
	/**
	 * Puts every text parameter into one JSON object, e.g. {"a":"1","method":"POST"}, and runs its
	 * text through ptyUtils.aes256hmac.encode with the given key. The result goes out as a single
	 * form field named "encoded". putOpt drops keys whose value is null, so non-string entries are
	 * left out.
	 */
	private String encodePostBodyAes256hmac(Bundle parameters, String boundary, String key ) {
        if (parameters == null) return "";
        StringBuilder sb = new StringBuilder();
        JSONObject postData = new JSONObject();

        for (String param : parameters.keySet()) {
        	if (parameters.getByteArray(param) != null) continue;
			try {
				postData.putOpt(param, parameters.getString(param));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        String sBody = postData.toString();
        sBody = ptyUtils.aes256hmac.encode(sBody, key);
        sb.append("--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"encoded\"\r\n\r\n" + sBody);
		sb.append("\r\n");
        return sb.toString();
    }
	
	/**
	 * Joins URL-encoded pairs with "&": {a:"x y", b:null} gives "a=x+y&b=". A key whose value is
	 * not a string also gets an empty value, and a null Bundle gives "".
	 */
	private String encodeUrl(Bundle parameters) {
        if (parameters == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (first) first = false; else sb.append("&");
            if (parameters.getString(key) == null) sb.append(URLEncoder.encode(key) + "=");
            else sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(parameters.getString(key)));
        }
        return sb.toString();
    }
	
	public String getCookie() {
		return cookies;
	}

	public String getGet(String url, Bundle params) {
		String response = "";
		try {
			response = openUrl(url, "GET", params);
		} catch (Exception e) {
			ptyLog.ptyDebug(e.toString());
			e.printStackTrace();
		}
		return response;
	}
	
	public String getPost(String url, Bundle params) {
		String response = "";
		try {
			response = openUrl(url, "POST", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	public String getPostAes256hmac(String url, Bundle params, String key) {
		String response = "";
		try {
			response = openUrlAes256hmac(url, "POST", params, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Any method other than "GET" goes out as a POST. The original method name is added to the
	 * caller's Bundle as a "method" field unless it is already there, so the caller's Bundle is
	 * changed.
	 */
	public String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
		if (method.equals("GET")) {
	        // A null or empty Bundle still appends "?", so the URL ends with a bare question mark.
	        url = url + "?" + encodeUrl(params) ;
	    }
		ptyLog.ptyDebug("method = " + method + ", url = " + url);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		
		String ua = System.getProperties().getProperty("http.agent");
		// The agent is the system http.agent property followed by " platyFramework".
		conn.setRequestProperty("User-Agent", ua + " platyFramework");
		if (debug) ptyLog.ptyDebug("cookies = " + cookies);
		// The stored cookies are sent back only when some are held, so the first request after an
		// empty store goes without a cookie header.
		if (cookies != null && !cookies.equalsIgnoreCase(""))
			conn.setRequestProperty("cookie", cookies);
		
		if (!method.equals("GET")) {
			if (params == null) params = new Bundle();
			Bundle dataparams = new Bundle();
			
			// Byte arrays are copied out first so they can be written after all text parts, each
			// as its own file part.
			for (String key : params.keySet()) {
				if (params.getByteArray(key) != null) {
					dataparams.putByteArray(key, params.getByteArray(key));
				}
			}
			if (!params.containsKey("method")) { 
				params.putString("method", method);
			}
			
			String boundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			// Headers and the request method must be set before connect; after it, only the body
			// can still be written.
			conn.connect();
			
			// Body layout: the text parts, then one part per byte array, each opened by a boundary
			// line, then the closing boundary.
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			os.write(encodePostBody(params, boundary).getBytes());

			if (!dataparams.isEmpty()) {
				for (String key : dataparams.keySet()) {
					os.write(("--" + boundary + "\r\n" + "Content-Disposition: form-data; filename=\"" + key + "\"\r\n")
							.getBytes());
					os.write(("Content-Type: content/unknown" + "\r\n" + "\r\n").getBytes());
					os.write(dataparams.getByteArray(key));
					os.write("\r\n".getBytes());
				}
			}
			os.write(("--" + boundary + "--" + "\r\n").getBytes());
			os.flush();
		}

		// Reading the headers makes the connection finish the request, so for a GET this is where
		// the request is sent.
		Map<String, List<String>> headerFields = conn.getHeaderFields();
		String response = "";

		if (debug) ptyLog.ptyDebug("openUrl() headerFields = " + headerFields);

		// Map keys are case-sensitive, so both spellings are checked. Only the first one found is
		// used. With neither present, the old cookies stay and are saved again.
		if (headerFields.containsKey("Set-Cookie"))
		{
			cookies= "";
			List<String> cookiesHeader = headerFields.get("Set-Cookie");      
			Iterator<String> it = cookiesHeader.iterator();       
			while( it.hasNext() )     
			{    
				String cookie = it.next();      
				// Only each cookie's name=value is kept, without its attributes, joined with "; ".
				// Two cookies give "a=1; b=2; ".
				cookies += cookie.split(";", 2)[0] + "; ";
				ptyLog.ptyDebug("openUrl() cookies 2.3. add = " + cookie);
			}
		} else if (headerFields.containsKey("set-cookie"))
		{
			cookies= "";
			List<String> cookiesHeader = headerFields.get("set-cookie");
			Iterator<String> it = cookiesHeader.iterator();       
			while( it.hasNext() )     
			{    
				String cookie = it.next();      
				cookies += cookie.split(";", 2)[0] + "; ";
				ptyLog.ptyDebug("openUrl() cookies 2.2. add = " + cookie);
			}
		}
		// Cookies are persisted after every request, so the next constructor call starts from this
		// value.
		ptyUtils.setConfig(this.context, HTTPCLIENTCOOKIE, cookies);

		// For some error statuses, such as 404, getInputStream throws FileNotFoundException, and
		// the server's error body is returned instead. Other failures propagate to the caller.
		try {
			response = read(conn.getInputStream());
			
		} catch (FileNotFoundException e) {
			response = read(conn.getErrorStream());
		}
		ptyLog.ptyDebug("openUrl() response = " + response);

		return response;
	}
	
	/**
	 * Follows the same steps and cookie handling as openUrl. The difference is the POST body: all
	 * text parameters, including the added "method", are sent as one encrypted "encoded" field,
	 * while byte arrays still go as plain file parts.
	 */
	public String openUrlAes256hmac(String url, String method, Bundle params, String key) throws MalformedURLException, IOException {
		if (method.equals("GET")) {
	        url = url + "?" + encodeUrl(params) ;
	    }
		ptyLog.ptyDebug("method = " + method + ", url = " + url);

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		
		String ua = System.getProperties().getProperty("http.agent");
		conn.setRequestProperty("User-Agent", ua + " platyFramework");
		if (debug) ptyLog.ptyDebug("cookies = " + cookies);
		
		if (cookies != null && !cookies.equalsIgnoreCase(""))
			conn.setRequestProperty("cookie", cookies);
		
		if (!method.equals("GET")) {
			if (params == null) params = new Bundle();
			Bundle dataparams = new Bundle();
			
			for (String mykey : params.keySet()) {
				if (params.getByteArray(mykey) != null) {
					dataparams.putByteArray(mykey, params.getByteArray(mykey));
				}
			}
			if (!params.containsKey("method")) { 
				params.putString("method", method);
			}
			
			String boundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			// Only the key-encoded JSON part is written here; the file parts and the closing
			// boundary follow unencrypted.
			os.write(encodePostBodyAes256hmac(params, boundary, key).getBytes());

			if (!dataparams.isEmpty()) {
				for (String mykey : dataparams.keySet()) {
					os.write(("--" + boundary + "\r\n" + "Content-Disposition: form-data; filename=\"" + mykey + "\"\r\n")
							.getBytes());
					os.write(("Content-Type: content/unknown" + "\r\n" + "\r\n").getBytes());
					os.write(dataparams.getByteArray(mykey));
					os.write("\r\n".getBytes());
				}
			}
			os.write(("--" + boundary + "--" + "\r\n").getBytes());
			os.flush();
		}

		Map<String, List<String>> headerFields = conn.getHeaderFields();
		String response = "";

		if (debug) ptyLog.ptyDebug("openUrl() headerFields = " + headerFields);

		if (headerFields.containsKey("Set-Cookie"))
		{
			cookies= "";
			List<String> cookiesHeader = headerFields.get("Set-Cookie");      
			Iterator<String> it = cookiesHeader.iterator();       
			while( it.hasNext() )     
			{    
				String cookie = it.next();
				cookies += cookie.split(";", 2)[0] + "; ";
				ptyLog.ptyDebug("openUrl() cookies 2.3. add = " + cookie);
			}
		} else if (headerFields.containsKey("set-cookie"))
		{
			cookies= "";
			List<String> cookiesHeader = headerFields.get("set-cookie");      
			Iterator<String> it = cookiesHeader.iterator();       
			while( it.hasNext() )     
			{    
				String cookie = it.next();
				cookies += cookie.split(";", 2)[0] + "; ";
				ptyLog.ptyDebug("openUrl() cookies 2.2. add = " + cookie);
			}
		}

		ptyUtils.setConfig(this.context, HTTPCLIENTCOOKIE, cookies);

		try {
			response = read(conn.getInputStream());
		} catch (FileNotFoundException e) {
			response = read(conn.getErrorStream());
		}
		ptyLog.ptyDebug("openUrl() response = " + response);

		return response;
	}


	/**
	 * Copies the stream in 4096-byte chunks into a buffer that starts at 16384 bytes and grows as
	 * needed, then decodes all of it as UTF-8. The loop stops on the first read that returns 0 or
	 * -1. A read failure returns null rather than partial text.
	 */
	private String read(InputStream in) throws IOException {
		ByteArrayBuffer content = new ByteArrayBuffer(SIZE_CAPACITY);
		
		try {
			byte[] buffer = new byte[SIZE_BUFFER];
			int readBytes = 0;
			
			while ((readBytes = in.read(buffer)) > 0) {
				content.append(buffer, 0, readBytes);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		try {
			return new String(content.toByteArray(), 0, content.length(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
