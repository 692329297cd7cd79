package com.galvedor.ws.engine.json;

import com.galvedor.Value;
import com.galvedor.prop.PropException;
import com.galvedor.ws.engine.IRequestContent;
import com.galvedor.ws.engine.RESTfulRequest;
import com.galvedor.ws.prop.Method;
import com.galvedor.ws.prop.RESTfulInputProps;
import com.galvedor.ws.prop.json.JSONEncodedInput;
import com.galvedor.ws.prop.url.URLInputParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The content of a request with JSON-encoded input: the input parameters are the
 * members of a JSON object, sent as the body of a POST or PUT request. A member
 * keeps the value type of its VS field (string, number or boolean). As with
 * URL-encoded input, a parameter without a value is left out unless it has a null
 * replacement, and URI path parameters replace their names in the URI.
 */
public class JSONEncodedContent implements IRequestContent {

	public static final String APPLICATION_JSON = "application/json";

	private final JSONEncodedInput jsonEncodedInput;

	// Initialized during pre-processing phase:
	private byte[] body;

	public JSONEncodedContent(JSONEncodedInput jsonEncodedInput) {
		this.jsonEncodedInput = jsonEncodedInput;
		}

	@Override
	public void onPreProcessRequest(RESTfulRequest restfulRequest, boolean submitCall) throws PropException, UnsupportedEncodingException, URISyntaxException {
		RESTfulInputProps wsInput = restfulRequest.getInput();
		// GET is rejected because the JSON object can only travel in a request body.
		if (restfulRequest.getMethod() == Method.GET) {
			throw new PropException(wsInput, "Method must be POST or PUT");
			}
		Map<String, String> httpRequestProps = restfulRequest.getHTTPRequestProperties();
		Method overrideMethod = restfulRequest.getOverrideMethod();
		if (overrideMethod != null) {
			// The real method is still sent. The override name goes only into this header.
			httpRequestProps.put(X_HTTP_METHOD_OVERRIDE, overrideMethod.name());
			}
		String writeEncoding = restfulRequest.getWriteEncoding();
		// The charset named here must be the same encoding used to turn the JSON text into bytes
		// below, or the server decodes the body wrongly.
		httpRequestProps.put(CONTENT_TYPE, APPLICATION_JSON + ";charset=" + writeEncoding);
		JSONObject object = new JSONObject();
		HashMap<String, String> pathFields = new HashMap<>();
		for (URLInputParameter parameter: jsonEncodedInput.getInputParameters()) {
			String name = parameter.getVariableName();
			if (name == null || name.isEmpty()) {
				continue;
				}
			Value value = parameter.getValue(restfulRequest.getAppSessionGyro());
			// Numbers and booleans stay JSON numbers and booleans, and any other value is sent as
			// its string form. A missing value takes the null replacement, which may itself be
			// null.
			Object member = value == null || value.value == null ? parameter.getNullReplacement()
					: value.value instanceof Number || value.value instanceof Boolean ? value.value : value.toString();
			if (!parameter.isURIPathParameter()) {
				// A null member is left out of the object, never sent as JSON null.
				if (member != null) {
					object.put(name, member);
					}
				}
			else if (!submitCall) {
				// Outside a submit call every path parameter gets a "?" placeholder, whatever its
				// value.
				pathFields.put(name, "?");
				}
			else if (member != null) {
				pathFields.put(name, member.toString());
				}
			}
		if (wsInput.isURIPathParameterized()) {
			restfulRequest.reformatParameterizedURIPath(pathFields);
			}
		// Content-Length counts encoded bytes, not characters. For example, "é" in UTF-8 adds two
		// bytes.
		body = object.toString().getBytes(writeEncoding);
		httpRequestProps.put(CONTENT_LENGTH, Integer.toString(body.length));
		}

	@Override
	public void onPostProcessRequest(RESTfulRequest restfulRequest, boolean submitCall) throws PropException, IOException, UnsupportedEncodingException {
		HttpURLConnection conn = restfulRequest.getHTTPURLConnection();
		if (conn == null) {
			throw new PropException(restfulRequest.getInput(), "Invalid URL connection protocol, must be HTTP or HTTPS, URL: " + restfulRequest.getURI());
			}
		// body is only set by onPreProcessRequest, so that phase must run before this one.
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body);
			}
		}

}
