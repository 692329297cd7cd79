/*
 * Parses a JSON reply body into a JSONObject and answers lookups by slash-separated paths into it.
 * readReply stores the reply and raw text that formatHTTPReply and unindented getRawOutput return,
 * so it must run before them. The constructor taking a JSONObject sets only the data, which is
 * enough for path lookups and indented output.
 */
package com.galvedor.ws.engine.json;

import com.galvedor.ws.engine.IReplyContent;
import com.galvedor.ws.engine.RESTfulReply;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONReply implements IReplyContent {
	
	private RESTfulReply restfulReply;
	private String rawText;
	
	private JSONObject jsonData;

	public JSONReply() { }
	
	public JSONReply(JSONObject jsonData) {
		this.jsonData = jsonData;
		}
	
	@Override
	public String getAcceptedContent() {
		return "application/json";
		}
	
	@Override
	public boolean isHandled(String contentType) {
		return contentType.equals("application/json");
		}
	
	@Override
	public void readReply(RESTfulReply webServiceReply, String rawText) throws IOException {
		this.restfulReply = webServiceReply;
		this.rawText = rawText;
		try {
			// A body whose top level is not an object, such as an array, fails to parse and is
			// reported as an IOException.
			jsonData = new JSONObject(new JSONTokener(rawText));
			} 
		catch (JSONException e) {
			throw new IOException("Failed reading JSON reply", e);
			}
		}

	public JSONObject getJSONData() {
		return jsonData;
		}

	@Override
	public boolean canFormat() {
		return true;
		}
	
	@Override
	public String getDescription() {
		return "JSON";
		}
	
	@Override
	public String formatHTTPReply() {
		return restfulReply.formatHTTPReply();
		}

	@Override
	public String getRawOutput(boolean indent) {
		if (indent) {
			try {
				return jsonData.toString(2);
				}
			catch (JSONException e) { }
			}
		return rawText;
		}

	/**
	 * Paths are "json:/" followed by keys split on '/', and at each inner step an array is
	 * replaced by its first element. For {"a":[{"b":1}]}, "json:/a/b" gives 1. A missing key, an
	 * empty array, an empty segment or a step that is not an object yields null.
	 */
	public Object getElementFromPath(String path) {
		JSONObject currJSON = jsonData;
		if (currJSON == null) {
			return null;
			}
		if (!path.startsWith("json:/")) {
			return null;
			}
		try {
			path = path.substring(6);
			Object output=null;
			for (;;) {
				int position = path.indexOf('/');
				String pathPart;
				if (position < 0) {
					pathPart = path;
					path = "";
					}
				else {
					pathPart = path.substring(0, position);
					path = path.substring(position + 1);
					}
				if (pathPart.isEmpty()) {
					return null;
					}
				output = currJSON.get(pathPart);
				if (path.isEmpty()) {
					break;
					}
				if (output instanceof JSONArray) {
					output = ((JSONArray) output).get(0);
					}
				if (!(output instanceof JSONObject)) {
					return null;
					}
				currJSON = (JSONObject) output;
				}
			// A JSON null value comes back as JSONObject.NULL, which keeps a null return for a
			// path that did not resolve.
			return output != null ? output : JSONObject.NULL;
			} 
		catch (JSONException e) { 
			return null;
			}
		}

}
