/*
 * Encodes request parameters as application/x-www-form-urlencoded for GET or POST.
 * onPreProcessRequest checks the method and sets the override, content-type and length headers. It
 * then fills URI path placeholders and either encodes the remaining parameters into a body for
 * POST or appends them to the URI as a query string for GET. onPostProcessRequest writes that body
 * to the connection. The postMethod and formBody fields carry state between the two calls, so
 * pre-processing must run first on the same instance.
 */
package com.galvedor.ws.engine.url;

import com.galvedor.prop.PropException;
import com.galvedor.ws.engine.IRequestContent;
import com.galvedor.ws.engine.RESTfulRequest;
import com.galvedor.ws.engine.WSParameter;
import com.galvedor.ws.prop.Method;
import com.galvedor.ws.prop.RESTfulInputProps;
import com.galvedor.ws.prop.url.URLEncodedInput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class URLEncodedContent implements IRequestContent {

	public static final String X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	
	private final URLEncodedInput urlEncodedInput;
	
	// Initialized during pre-processing phase:
	private boolean postMethod;
	/**
	 * Encoded POST body, built in pre-processing and sent unchanged in post-processing.
	 */
	private byte[] formBody;

	public URLEncodedContent(URLEncodedInput urlEncodedInput) {
		this.urlEncodedInput = urlEncodedInput;
		}
	
	@Override
	public void onPreProcessRequest(RESTfulRequest restfulRequest, boolean submitCall) throws PropException, UnsupportedEncodingException, URISyntaxException, UnsupportedEncodingException {
		RESTfulInputProps wsInput = restfulRequest.getInput();
		Method method = restfulRequest.getMethod();
		postMethod = method == Method.POST;
		// PUT is rejected as the real method; it can only travel in the override header.
		if (!postMethod && method != Method.GET) {
			throw new PropException(wsInput, "Method must be GET or POST");
			}
		Map<String, String> httpRequestProps = restfulRequest.getHTTPRequestProperties();
		Method overrideMethod = restfulRequest.getOverrideMethod();
		if (overrideMethod != null) {
			// With POST only a GET override is accepted; with GET any override passes.
			if (postMethod && overrideMethod != Method.GET) {
				throw new PropException(wsInput, "Method must be GET or POST");
				}
			httpRequestProps.put("X-HTTP-Method-Override", overrideMethod.name());
			}
		String writeEncoding = restfulRequest.getWriteEncoding();
		httpRequestProps.put("Content-Type", X_WWW_FORM_URLENCODED + ";charset=" + writeEncoding);
		ArrayList<WSParameter> parameters = new ArrayList<>();
		urlEncodedInput.getParameters(restfulRequest.getAppSessionGyro(), parameters);
		if (urlEncodedInput.getInput().isURIPathParameterized()) {
			HashMap<String, String> fields = new HashMap<>();
			for (WSParameter parameter: parameters) {
				// Outside a submit call each path parameter is filled with "?" to show its place;
				// in a submit call a parameter whose value is null is left out of the map.
				if (parameter.isURIPathParameter) {
					if (submitCall) {
						if (parameter.value != null) {
							fields.put(parameter.paramName, parameter.value);
							}
						}
					else {
						fields.put(parameter.paramName, "?");
						}
					}
				}
			restfulRequest.reformatParameterizedURIPath(fields);
			}
		boolean fieldWritten=false;
		// HTTP POST method tasks:
		if (postMethod) {
			// URLEncoder output is ASCII, so writing each char as one byte is exact and the
			// Content-Length below equals the character count.
			ByteArrayOutputStream baos=
					new ByteArrayOutputStream(4096);
			for (WSParameter parameter: parameters) {
				if (parameter.isURIPathParameter) {
					continue;
					}
				String encodedName; 
				// The '&' precedes every field but the first, giving for example a=1&b=x+y.
				if (fieldWritten) {
					baos.write('&');
					}
				fieldWritten = true;
				encodedName = URLEncoder.encode(parameter.paramName, writeEncoding);
				for (int i=0, count=encodedName.length(); i<count; i++) {
					baos.write(encodedName.charAt(i));
					}
				baos.write('=');
				encodedName = URLEncoder.encode(parameter.value, writeEncoding);
				for (int i=0, count=encodedName.length(); i<count; i++) {
					baos.write(encodedName.charAt(i));
					}
				}
			formBody = baos.toByteArray();
			httpRequestProps.put("Content-Length", Integer.toString(formBody.length));
			}
			// HTTP GET method with parameters in the URI:
			else if (!parameters.isEmpty()) {
				StringBuilder urlBuilder=null;
				for (WSParameter parameter: parameters) {
					if (parameter.isURIPathParameter) {
						continue;
						}
					// The query starts only at the first non-path parameter, so if every parameter
					// is a path parameter the URI is left without a trailing '?'.
					if (urlBuilder == null) {
						urlBuilder = new StringBuilder(restfulRequest.getURI()).append('?');
						}
					if (fieldWritten) {
						urlBuilder.append('&');
						}
					fieldWritten=true;
					urlBuilder.append(URLEncoder.encode(parameter.paramName, writeEncoding)).
							append('=').
							append(URLEncoder.encode(parameter.value, writeEncoding));
					}
				if (urlBuilder != null) {
					String fullURI = urlBuilder.toString();
					restfulRequest.setURI(fullURI);
					}
				}
		}
	
	@Override
	public void onPostProcessRequest(RESTfulRequest restfulRequest, boolean submitCall) throws PropException, IOException, UnsupportedEncodingException {
		HttpURLConnection conn = restfulRequest.getHTTPURLConnection();
		if (conn == null) {
			throw new PropException(restfulRequest.getInput(), "Invalid URL connection protocol, must be HTTP or HTTPS, URL: " + restfulRequest.getURI());
			}
		if (postMethod) {
			// setDoOutput must be true before getOutputStream is called; the stream is closed once
			// the body is written.
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(formBody);
				}
			}
		}

}
