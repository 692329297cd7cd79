package com.galvedor.pwa;

import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PWAProps;
import com.galvedor.server.app.AppFactory;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Makes the Progressive Web App version of an application HTML file: the Web App Manifest (inlined as a data URL),
 * the theme color, the description and the title, taken from the PWA settings of the application, with texts in the
 * requested language. The customized files are written once per language to the PWA files directory.
 */
public final class PWACustomHTML {
	/**
	 * Reluctant and DOTALL, so the match spans lines but stops at the first </title>.
	 */
	private static final Pattern TITLE = Pattern.compile("<title>.*?</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern HEAD_END = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);

	private final File directory;
	private final File htmlFile;
	private final String appID;
	private final PWAProps pwaProps;
	private final AppFactory appFactory;
	private final String baseURL;
	/**
	 * The last file generated per language key ("" for the default), used to reuse it and to
	 * delete the stale one.
	 */
	private final HashMap<String, File> generated = new HashMap<>();

	/**
	 * @param directory the directory receiving the customized files
	 * @param htmlFile the application HTML file to customize
	 * @param appID the application ID
	 * @param pwaProps the PWA settings
	 * @param appFactory the application, whose texts are used
	 * @param externalWebServerBaseURL the external base URL of the web server (no trailing "/"), or null if unknown
	 */
	public PWACustomHTML(File directory, File htmlFile, String appID, PWAProps pwaProps, AppFactory appFactory, String externalWebServerBaseURL) {
		this.directory = directory;
		this.htmlFile = htmlFile;
		this.appID = appID;
		this.pwaProps = pwaProps;
		this.appFactory = appFactory;
		this.baseURL = externalWebServerBaseURL;
	}

	/**
	 * Returns the customized HTML file for a language, generating it if the application HTML file changed since.
	 * @param languageCode the language of the texts, or null for the default language
	 * @return the customized file
	 * @throws IOException if the file can't be read or written
	 */
	public synchronized File getGenerateHTML(String languageCode) throws IOException {
		// An empty code means the default language, so both share one key and one file.
		if (languageCode != null && languageCode.isEmpty()) {
			languageCode = null;
		}
		String key = languageCode != null ? languageCode : "";
		// The HTML file's modification time in the name gives a new file when it changes; e.g. app
		// "My App", "fr", time 1700 gives my_app-fr-1700.html.
		File target = new File(directory, safeName(appID) + '-' + (languageCode != null ? safeName(languageCode) : "default") + '-'
				+ htmlFile.lastModified() + ".html");
		File previous = generated.get(key);
		// Reused only if it is this key's last file and still exists; a file left from an earlier
		// run is not in the map, so it is rewritten.
		if (target.equals(previous) && target.isFile()) {
			return target;
		}
		String html = new String(Files.readAllBytes(htmlFile.toPath()), StandardCharsets.UTF_8);
		html = customize(html, languageCode);
		Files.write(target.toPath(), html.getBytes(StandardCharsets.UTF_8));
		// The old file is deleted only after the new one is written; a failed delete is ignored.
		if (previous != null && !previous.equals(target)) {
			previous.delete();
		}
		generated.put(key, target);
		return target;
	}

	private String customize(String html, String languageCode) throws IOException {
		// Texts are resolved into the requested language; a null code leaves the default.
		IKStringInfoProvider provider = new IKStringInfoProvider() {
			@Override
			public boolean shouldResolve() {
				return true;
			}

			@Override
			public GProp<?> getResolveReferenceProperty() {
				return appFactory.getResolveReferenceProperty();
			}

			@Override
			public String getTargetLanguageCode() {
				return languageCode;
			}
		};
		String name = getText("name", provider);
		String shortName = getText("shortName", provider);
		String description = getText("description", provider);
		String themeColor = getText("themeColor", provider);
		String backgroundColor = getText("backgroundColor", provider);
		String display = getText("display", provider);
		String orientation = getText("orientation", provider);

		JSONObject manifest = new JSONObject();
		manifest.put("id", appID);
		if (name != null) manifest.put("name", name);
		// short_name falls back to name; both are left out if neither is set.
		if (shortName != null || name != null) manifest.put("short_name", shortName != null ? shortName : name);
		if (description != null) manifest.put("description", description);
		if (languageCode != null) manifest.put("lang", languageCode);
		// Display defaults to standalone when unset.
		manifest.put("display", display != null ? display : "standalone");
		if (orientation != null) manifest.put("orientation", orientation);
		if (themeColor != null) manifest.put("theme_color", themeColor);
		if (backgroundColor != null) manifest.put("background_color", backgroundColor);
		// Without a base URL, start_url and scope are left out of the manifest.
		if (baseURL != null) {
			// e.g. base B, file app.html, ID a1, language fr give B/app.html?app=a1&lang=fr.
			String startURL = baseURL + '/' + htmlFile.getName() + "?app=" + appID + (languageCode != null ? "&lang=" + languageCode : "");
			manifest.put("start_url", startURL);
			manifest.put("scope", baseURL + '/');
		}

		StringBuilder head = new StringBuilder();
		// The manifest is inlined as a base64 data URL, so no separate manifest file needs to be
		// served.
		head.append("<link rel=\"manifest\" href=\"data:application/manifest+json;base64,")
				.append(Base64.getEncoder().encodeToString(manifest.toString().getBytes(StandardCharsets.UTF_8))).append("\">\n");
		head.append("<meta name=\"mobile-web-app-capable\" content=\"yes\">\n");
		head.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n");
		if (shortName != null || name != null) {
			head.append("<meta name=\"apple-mobile-web-app-title\" content=\"")
					.append(HTMLUtilities.escapeTagValueString(shortName != null ? shortName : name)).append("\">\n");
		}
		if (themeColor != null) {
			head.append("<meta name=\"theme-color\" content=\"").append(HTMLUtilities.escapeTagValueString(themeColor)).append("\">\n");
		}
		if (description != null) {
			head.append("<meta name=\"description\" content=\"").append(HTMLUtilities.escapeTagValueString(description)).append("\">\n");
		}

		Matcher headEnd = HEAD_END.matcher(html);
		// A file without </head> can't be customized; the caller gets an IOException and nothing
		// is written.
		if (!headEnd.find()) {
			throw new IOException("No </head> in application HTML file " + htmlFile);
		}
		// The tags go just before the first </head>.
		html = html.substring(0, headEnd.start()) + head + html.substring(headEnd.start());
		if (name != null) {
			// quoteReplacement keeps '$' and '\' in the name literal; only the first title is
			// replaced, and none is added if the file has none.
			html = TITLE.matcher(html).replaceFirst(Matcher.quoteReplacement("<title>" + HTMLUtilities.escapeString(name, false) + "</title>"));
		}
		return html;
	}

	/**
	 * Returns a PWA setting as text: a KString rendered in the language, a color as CSS, or the value's string.
	 */
	private String getText(String propName, IKStringInfoProvider provider) {
		GProp<?> prop = pwaProps.getProp(propName);
		Object value = prop != null ? prop.getPropValue() : null;
		String text;
		if (value == null) {
			return null;
		} else if (value instanceof KString) {
			text = ((KString) value).getPLAINString(provider);
		} else if (value instanceof GColor) {
			text = ((GColor) value).getCSSValue();
		} else {
			text = value.toString();
		}
		// A blank setting counts as unset.
		text = text.trim();
		return text.isEmpty() ? null : text;
	}

	private static String safeName(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Any character but a letter, digit, '-' or '_' becomes '_'; e.g. "My App.1" gives
			// "my_app_1", so distinct IDs can share a name.
			sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_');
		}
		return sb.toString().toLowerCase(Locale.ENGLISH);
	}
}
