package com.galvedor.server.oauth.services;

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.oauth.OAuthService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * What the OAuth providers share: their endpoints, which the system property "iizi.oauth.&lt;provider&gt;.url" moves to
 * another server (e.g. "http://127.0.0.1:8089" serves every endpoint of the provider there, with the real paths),
 * and reading their JSON answers.
 */
final class ServiceSupport {
	
	private ServiceSupport() {
	}
	
	/**
	 * @param provider the provider name, e.g. "google"
	 * @param realURL the URL at the provider
	 * @return the real URL, or the URL with the scheme and host of the property "iizi.oauth.&lt;provider&gt;.url" when set
	 */
	static String endpoint(String provider, String realURL) {
		String base = System.getProperty("iizi.oauth." + provider + ".url");
		if (base == null || base.isEmpty())
			return realURL;
		// The trailing slash is removed so that joining it with the path gives no double slash.
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		int path = realURL.indexOf('/', realURL.indexOf("://") + 3);
		return path < 0 ? base : base + realURL.substring(path);
	}
	
	/**
	 * Executes a signed request and returns the JSON object it answers.
	 */
	static JSONObject readJSON(OAuthService service, OAuthRequest request, String serviceName) throws IOException, InterruptedException, ExecutionException {
		// The response is closed even when the status or JSON check throws.
		try (Response response = service.execute(request)) {
			String body = response.getBody();
			if (!response.isSuccessful())
				throw new IOException(serviceName + " answered " + response.getCode() + " to " + request.getUrl() + ": " + body);
			return new JSONObject(body);
		} catch (JSONException ex) {
			throw new IOException(serviceName + " did not answer a JSON object to " + request.getUrl() + ": " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * @return the string value, null when absent, null or empty
	 */
	static String getString(JSONObject json, String key) {
		// An absent key or a JSON null gives null, and an empty string does too, so callers test
		// only for null; a number comes back as its text.
		String value = json.optString(key, null);
		return value == null || value.isEmpty() ? null : value;
	}
	
	/**
	 * @return the locale of a tag like "en-GB" (or "en_GB"), or of an object {"language":"en","country":"GB"}; null when absent
	 */
	static Locale getLocale(JSONObject json, String key) {
		Object value = json.opt(key);
		String tag = null;
		// A missing language gives an empty language, which the check below turns into null.
		if (value instanceof JSONObject object)
			tag = object.optString("language", "") + "-" + object.optString("country", "");
		else if (value instanceof String string)
			tag = string.replace('_', '-');
		Locale locale = tag != null ? Locale.forLanguageTag(tag) : null;
		return locale != null && !locale.getLanguage().isEmpty() ? locale : null;
	}
	
	/**
	 * @return the country code of the locale, null for none
	 */
	static String getCountry(Locale locale) {
		return locale != null && !locale.getCountry().isEmpty() ? locale.getCountry() : null;
	}
}
