/*
 * Builds and sends one HTTP request through HttpURLConnection from settings held in fields: a URL,
 * query parameters added to it, form fields and file streams. run() uses GET when neither the post
 * map nor the file map is set, and POST otherwise. With files it writes a multipart/form-data
 * body; with only form fields it writes a URL-encoded body. When cookie sync is on and a Context
 * was given, cookies for cookieUrl are taken from the WebView CookieManager before sending, and
 * Set-Cookie headers are stored back after a 200 reply. The reply stream is kept in result, so
 * configure before run() and read the text after it; reading consumes and closes the stream.
 */
package com.miribex.util;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class HttpConn {
	private final String TAG = "HttpConn";
	private String twoHyphens = "--";
	private String lineEnd    = "\r\n";
	/**
	 * Each multipart part opens with "--" plus this value, and the body ends with "--" plus this
	 * value plus "--".
	 */
	private String boundary   = "-----------123";
	private String charset    = "UTF-8";

	private Context context;
	private String url;
	/**
	 * Milliseconds, applied to both the connect timeout and the read timeout.
	 */
	private int timeout = 30000;
	
	private boolean isCookieSync = false;
	private boolean isGZip       = true;
	private InputStream result;
	private boolean isDebug      = false;
	
	/**
	 * Insertion order is kept, so parameters go out in the order they were added; a null map means
	 * that section is left out of the request.
	 */
	private LinkedHashMap<String, String> get;
	private LinkedHashMap<String, String> post;
	/**
	 * Keys take the form "fieldName,fileName", and each stream is read to its end and closed
	 * during run().
	 */
	private LinkedHashMap<String, InputStream> file;
	private String cookieUrl;
	
	public HttpConn(Context context) {
		this.context = context;
	}

//------------------------------------------------------------------------------------------------
// Set & Get Methods
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public int getTimeout() {
		return timeout;
	}

	/**
	 * This charset is used for URL encoding, for the bytes of multipart field values and for
	 * decoding the reply text.
	 */
	public void setChatset (String charset) {
		this.charset = charset;
	}
	
	public String getCharset() {
		return charset;
	}
	
	/**
	 * Cookie sync acts only when a non-null URL is given here and the Context passed to the
	 * constructor is not null.
	 */
	public void setCookieSync (String cookieUrl) {
		isCookieSync = true;
		this.cookieUrl = cookieUrl;
	}
	
	public void unsetCookieSync () {
		isCookieSync = false;
		cookieUrl = null;
	}
	
	public boolean isCookieSync () {
		return isCookieSync;
	}
	
	public void setDebuggable(boolean isDebug) {
		this.isDebug = isDebug;
	}
	
	public boolean isDebug() {
		return isDebug;
	}

	public void setGet(LinkedHashMap<String, String> get) {
		this.get = get;
	}
	
	/**
	 * A repeated key replaces the earlier value but keeps the position it first had in the order.
	 */
	public void addGet(String key, String value) {
		if (get == null) {
			get = new LinkedHashMap<String, String>();
		}
		get.put(key, value);
	}
	
	public HashMap<String, String> getGet() {
	    return get;
	}
	
	public void setPost(LinkedHashMap<String, String> post) {
		this.post = post;
	}
	
	public void addPost(String key, String value) {
		if (post == null) {
			post = new LinkedHashMap<String, String>();
		}
		post.put(key, value);
	}
	
	public HashMap<String, String> getPost() {
	    return post;
	}
	
	public void setFile(LinkedHashMap<String, InputStream> file) {
		this.file = file;
	}
	
	public void addFile(String key, InputStream value) {
		if (file == null) {
			file = new LinkedHashMap<String, InputStream>();
		}
		file.put(key, value);
	}
	
	public HashMap<String, InputStream> getFile() {
	    return file;
	}
	
	public void setGZip(boolean isGZip) {
		this.isGZip = isGZip;
	}
	
	public boolean isGZip() {
		return isGZip;
	}
	
	/**
	 * Set only by a run() that got HTTP 200, so a failed run leaves the stream from an earlier
	 * run, or null if there was none.
	 */
	public InputStream getResultInputStream() {
		return result;
	}
	
	public String getResultHtml() {
		return convertStreamToString(result);
	}
	
	@Override
	public String toString() {
		return convertStreamToString(result);
	}
//------------------------------------------------------------------------------------------------
// Action
	/**
	 * Run Http connection
	 */
	public InputStream run() {
		String anchor = null;
		try {
			// get
			if (get != null) {
				// url#anchor
				StringBuffer sb = new StringBuffer();

	            if (url.indexOf("#") > -1) {
	                String[] urlAndAnchor = url.split("#");
	                url = urlAndAnchor[0];
	                anchor = urlAndAnchor[1];
	            }
	            
	            sb.append(url).append(url.indexOf("?") > -1 ? "&" : "?");
	            
	            Set<Map.Entry<String, String>> set = get.entrySet();
	            Iterator<Map.Entry<String, String>> iterator = set.iterator();
	            
	            while (iterator.hasNext()) {
	            	Map.Entry<String, String> e = iterator.next(); 
	                // A null value is replaced with "" in the caller's map itself and is sent as
	                // "key=".
	                if (e.getValue() == null) {
	                    e.setValue("");
	                }
	                sb.append(URLEncoder.encode(e.getKey(), charset)).append("=").append(URLEncoder.encode(e.getValue(), charset));
	
	                if (iterator.hasNext()) {
	                    sb.append("&");
	                }
	            }
	
	            if (anchor != null) {
	                sb.append("#").append(anchor);
	            }
	
	            // The url field is overwritten with the full address, so getUrl() returns it with
	            // the query attached after this point.
	            url = sb.toString();
	            if (isDebug) Log.e(TAG, "GET: " + url);
            }

            // set connection
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
            conn.setUseCaches(false);
			conn.setRequestProperty("Connection", "Keep-Alive");

			// set "Cookie"
			if (context != null && isCookieSync && cookieUrl != null) {
				CookieSyncManager.createInstance(context);
				String cookie = CookieManager.getInstance().getCookie(cookieUrl);
				if (cookie != null) {
					conn.setRequestProperty("Cookie", cookie);
					if (isDebug) Log.e(TAG, "SETCOOKIE: " + cookie);
				}
			}
			
			// get or post
			if (post == null && file == null) { // set get
				conn.setRequestMethod("GET");
				if (isDebug) Log.e(TAG, "CONNECTION METHOD: GET");
			} else { // set post
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				if (isDebug) Log.e(TAG, "CONNECTION METHOD: POST");
			}
			
			// gzip
			if (isGZip) {
				conn.setRequestProperty("Accept-Encoding", "gzip");
				if (isDebug) Log.e(TAG, "G-ZIP ENABLED");
			}
			
			// handle file
			if (file != null) {
				if (isDebug) Log.e(TAG, "START TO SEND FILES");
				// The header carries the boundary without the leading "--", which is added to each
				// delimiter in the body.
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				
				// write post data
				if (post != null) {
					Set<Map.Entry<String, String>> set = post.entrySet();
		            Iterator<Map.Entry<String, String>> iterator = set.iterator();
		            
		            while (iterator.hasNext()) {
		            	Map.Entry<String, String> e = iterator.next(); 
		                if (e.getValue() == null) {
		                    e.setValue("");
		                }
	
		                dos.writeBytes(twoHyphens);
						dos.writeBytes(boundary);
						dos.writeBytes(lineEnd);
		                dos.writeBytes("Content-Disposition: form-data; "
		                		        + "name=\"");
		                dos.writeBytes(URLEncoder.encode(e.getKey(), charset));
		                dos.writeBytes("\"");
		                dos.writeBytes(lineEnd);
		                dos.writeBytes(lineEnd);
		                dos.write(e.getValue().getBytes(charset));
	            		dos.writeBytes(lineEnd);
		            }
				}
				
				// add file; key is "fieldName,fileName"
				Set<String> keySet = file.keySet();
			    for (Iterator<String> i = keySet.iterator(); i.hasNext();) {
			        String key = i.next();
			        // The split result is padded or cut to two slots, so "avatar" gives ["avatar",
			        // null] and the file name "fileName", and "a,b,c" keeps only "a" and "b".
			        String[] fileArr = Arrays.copyOf(key.split(","), 2);
			        if (fileArr[0] == null) {
						fileArr[0] = "uploaded";
					}
					if (fileArr[1] == null) {
						fileArr[1] = "fileName";
					}
					fileArr[0] = URLEncoder.encode(fileArr[0], charset);
					fileArr[1] = URLEncoder.encode(fileArr[1], charset);
					
					dos.writeBytes(twoHyphens);
					dos.writeBytes(boundary);
					dos.writeBytes(lineEnd);
					dos.writeBytes("Content-Disposition: form-data; "
						    	    + "name=\"");
					dos.writeBytes(fileArr[0].trim());
					dos.writeBytes("\"; filename=\"");
					dos.writeBytes(fileArr[1].trim());
					dos.writeBytes("\"");
					dos.writeBytes(lineEnd);
					
					dos.writeBytes("Content-Type: application/octet-stream");
					dos.writeBytes(lineEnd);
					dos.writeBytes(lineEnd);

					InputStream is = file.get(key);
					
					int maxBufferSize = 1024;
					// The file is copied in chunks of up to 1024 bytes until read reports its end.
					byte[] buffer = new byte[maxBufferSize];
					
					// read file and write it into form...
					int bytesRead = is.read(buffer, 0, maxBufferSize);
					// Copying stops when read returns -1 at the end of the stream, and the stream
					// is closed once its part has been written.
					while(bytesRead > 0) {
						dos.write(buffer, 0, bytesRead);
						bytesRead = is.read(buffer, 0, maxBufferSize);
					}
					is.close();
					
					dos.writeBytes(lineEnd);
			    }
			    // The closing "--" + boundary + "--" line follows the last file part.
			    dos.writeBytes(twoHyphens);
			    dos.writeBytes(boundary);
			    dos.writeBytes(twoHyphens);
			    dos.writeBytes(lineEnd);
			    
			    if (isDebug) Log.e(TAG, "END OF SEND FILES");
			}
			else if (post != null){ // post only
				if (isDebug) Log.e(TAG, "START TO SEND POST");
				
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
	            
	            Set<Map.Entry<String, String>> set = post.entrySet();
	            Iterator<Map.Entry<String, String>> iterator = set.iterator();
	            
	            while (iterator.hasNext()) {
	            	Map.Entry<String, String> e = iterator.next(); 
	                if (e.getValue() == null) {
	                    e.setValue("");
	                }
	                // Keys and values are URL-encoded in charset, joined as "a=1&b=2".
	                out.write(URLEncoder.encode(e.getKey(), charset));
	                out.write("=");
	                out.write(URLEncoder.encode(e.getValue(), charset));
	                if (iterator.hasNext()) {
	                    out.write("&");
	                }
	            }
	
	            out.flush();
	            out.close();
	            
	            if (isDebug) Log.e(TAG, "END OF SEND POST");
			}

			// The request body, if any, has already been written through getOutputStream before
			// this point.
			conn.connect();
			// Only status 200 counts as success; any other code, 201 or 204 included, disconnects
			// and returns null without touching result.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				if (isDebug) Log.e(TAG, "HTTP_OK");
				
				// get cookie
				if (context != null && isCookieSync && cookieUrl != null) {
					if (isDebug) Log.e(TAG, "START TO GET COOKIE");
					try {
					      List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
					      if (cookies != null) {
						  for (int i = 0; i < cookies.size(); i++) {
						  	// Only the name=value part before the first ";" is stored, so
						  	// "sid=abc; Path=/; HttpOnly" is saved as "sid=abc;".
						  	CookieManager.getInstance().setCookie(cookieUrl, cookies.get(i).split(";\\s*")[0]+";");
						  	
						  	if (isDebug) Log.e(TAG, "GET COOKIE: " + cookies.get(i).split(";\\s*")[0] + ";");
						  }
					      }
					      else {
					      	if (isDebug) Log.e(TAG, "GET COOKIE: NULL");
					      }
					}
					catch (Exception e) {
						if (isDebug) e.printStackTrace();
					}
					
					if (isDebug) Log.e(TAG, "END OF GET COOKIE");
				}
				
				// The connection is not disconnected here, so the stream stays open until the
				// caller reads it.
				InputStream is = conn.getInputStream();
				// Gzip decoding needs the request flag and a gzip Content-Encoding in the answer.
				if (isGZip && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
					is = new GZIPInputStream(is);
				}
				result = is;
				if (isDebug) Log.e(TAG, "END OF HTTP CONNECTION");
				return result;
			}
			else {
				conn.disconnect();
				return null;
			}
		}
		catch (Exception e) {
			// Any exception, such as a malformed URL, a timeout or an I/O error, ends in a null
			// return; the stack trace is printed only in debug mode.
			if (isDebug) e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Convert InputStream to String
	 */
	private String convertStreamToString(InputStream is) {
	    // With no result yet, or after a failed run(), the text is the empty string.
	    if (is == null) return "";
	    
	    try {
		    // Text is read in chunks of up to 65536 chars until read returns -1, and a read of
		    // zero chars appends nothing.
		    char[] buffer = new char[65536];
		    StringBuilder out = new StringBuilder();
		    Reader in = new InputStreamReader(is, charset);
		    int read;
		    do {
		    	read = in.read(buffer, 0, buffer.length);
		    	if (read>0) {
		    		out.append(buffer, 0, read);
		    	}
		    }
		    while (read>=0);
		    
		    in.close();
	    	return out.toString();
	    }
	    catch (Exception e) {
	    	if (isDebug) e.printStackTrace();
	    	return "";
	    }
	}
}
