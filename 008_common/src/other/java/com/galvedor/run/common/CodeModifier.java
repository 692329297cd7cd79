/*
 * Generates the per-app source files of a hybrid mobile build from templates and settings, writing
 * js/setup.js, js/msg.js, config.xml, texts-utf8.txt and build.json into a given root or assets
 * directory. Templates are found in the folder that holds resources/dojo.zip on the classpath,
 * which the first successful constructor stores in the static baseDirectory. getLanguageStringsMap
 * fills a static cache that writeConfigXml also reads when it is set. writeConfigXml loads
 * config.xml into the fields document and rootElement, and the private addChild, addPlugin and
 * addPreference helpers build onto that document, so they work only after that load. writeTextFile
 * produces the LocalizedText list that writeMessagesJs turns into JavaScript, taking the first
 * entry as the default language; loadTextFile reads the same text format back.
 */
package com.galvedor.run.common;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.TextTable;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.RuntimeBuilderUtilities;
import com.galvedor.text.KString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shares two static fields across all instances (baseDirectory and languageStringsCache), while
 * document, rootElement and defaultLocale are per-instance and are replaced on every
 * writeConfigXml call.
 */
public class CodeModifier
	{
	/**
	 	The supported Dojo locales
	*/
	public static final String[] DOJO_LOCALES =
		{
		"ar",
		"az","bg","bs",
		"ca","cs",
		"da","de",
		"el","en","es","eu",
		"fi","fr",
		"he","hr","hu",
		"id","it",
		"ja",
		"kk","ko",
		"mk",
		"nb","nl",
		"pl","pt","pt-pt",
		"ro","ru",
		"sk","sl","sr","sv",
		"th","tr",
		"uk",
		"zh","zh-tw"
		};
	
	/**
	 	Used to validate locale
	*/
	public static final Set<String> dojoLocales = Set.of(DOJO_LOCALES);
	
	/**
	 	Verifies a given language code against a list of supported Dojo language codes. 
	 	Adjusts the input string to match a supported Dojo language code.
	 	@param lang_code Given Run language code
	 	@return Dojo language code or <i>null</i> if not supported
	*/
	public static String getDojoLanguageCode(String lang_code)
		{		
		
		// Normalizes case and separator first, so "pt_BR" becomes "pt-br". A null argument throws
		// NullPointerException here.
		lang_code = lang_code.toLowerCase().replace('_', '-');
		// The code only treats a qualifier as present when index > 0, so a leading '-' such as
		// "-en" skips this branch and the whole string is looked up as is (giving null).
		int index = lang_code.indexOf('-');
		if (index > 0)
			{
			// Process region/dialect qualifier
		    int last_index = lang_code.indexOf('-', index + 1);
		    // Cuts anything after a second qualifier, keeping language plus first qualifier:
		    // "zh_TW_x" becomes "zh-tw-x" and then "zh-tw", which is in the set and is returned.
		    if (last_index > 0)
		    	{
		    	lang_code = lang_code.substring(0, last_index);
		    	}
			if (dojoLocales.contains(lang_code))
				{
				return lang_code;
				}
			// Falls back to the base language when the qualified form is unsupported: "pt-br" is
			// not listed, so "pt" is tried and returned.
			lang_code = lang_code.substring (0, index);
			}
		// Returns the matched code in lower case, or null for any language absent from
		// DOJO_LOCALES, such as "xx".
		return dojoLocales.contains(lang_code) ? lang_code : null;
		}
	
		
	/**
	 * Directory containing dojo.zip. It is set once by the first constructor that succeeds and
	 * then reused by every instance. Since an instance only exists after that constructor returns,
	 * instance methods always see it non-null.
	 */
	private static File baseDirectory;
	
	/**
	 * Flat key/text array: even indexes hold Info.plist usage-description keys and odd indexes
	 * their English default text. Both getLanguageStringsMap and writeConfigXml read it two
	 * entries at a time, so its length must stay even.
	 */
	private static final String[] IOS_USAGE_DESCRIPTIONS = 
			{
			"NSLocationAlwaysUsageDescription",
			"The app would like to access your location, even when the screen is off.",    
			"NSLocationWhenInUseUsageDescription",
			"The app would like to access your location when the screen is on and the app is displayed.",
			"NSLocationAlwaysAndWhenInUseUsageDescription",
			"The app would like to access your location when the screen is on or off and the app is displayed or started.",
			//
			"NSContactsUsageDescription",
			"The app would like to access your contacts.",
			//
			"NSCameraUsageDescription",
			"The app would like to access the camera.",
			//
			"NSPhotoLibraryUsageDescription",
			"The app would like to access the photo library.",
			//
			"NSMicrophoneUsageDescription",
			"The app would like to access the microphone.",
			};
	

	
	/**
	 * Filled once by the first getLanguageStringsMap call. Which message file is parsed (msg.js or
	 * msg-customized.js) is fixed by the settings of that first call, and later calls ignore their
	 * settings argument.
	 */
	private static LinkedHashMap<String,String> languageStringsCache;
	
	/**
	 * Loaded from config.xml by writeConfigXml; createElement throws InternalError while it is
	 * still null.
	 */
	private Document document;
	
	/**
	 * Root element of the loaded config.xml; every root-level helper (addPlugin,
	 * addRootPreference, addAllowIntents and others) appends to it.
	 */
	private Element rootElement;
	
	/**
	 * Taken from settings in writeConfigXml and used to pick localized strings, including the iOS
	 * usage descriptions.
	 */
	String defaultLocale;
	
	String localizedAppName;
	
	public CodeModifier () throws IOException
		{
		// Only the first successful construction resolves the directory; later constructors do
		// nothing. If resolution throws, baseDirectory stays null and the next construction tries
		// again.
		if (baseDirectory == null)
			{
			URL zipURL = CodeModifier.class.getClassLoader().getResource("resources/dojo.zip");
			if (zipURL == null)
				{
				ILog.SEVERE(getClass(), "Cannot find resources URL");
				throw new FileNotFoundException ("Cannot find resources URL");
				}
			// resolve rejects any non-"file" URL, such as one pointing inside a jar, so dojo.zip
			// must sit as a plain file on the classpath.
			zipURL = resolve(zipURL);
			File file = new File(URI.create(zipURL.toString()));
			if (!file.isFile())
				{
				throw new FileNotFoundException ("Failed locating \"resources/dojo.zip\" in classpath: URL(path='" + zipURL.getFile() + "') = " + zipURL);
				}
			// The canonical parent of dojo.zip becomes the base for getFile, getLanguageStringsMap
			// and writeSetupJs.
			baseDirectory = file.getCanonicalFile().getParentFile();
			if (baseDirectory == null || !baseDirectory.isDirectory())
				{
				String error = "Cannot resources URL \"" + zipURL + "\" points to missing directory '" + baseDirectory.getPath() + "\"";
				ILog.SEVERE(getClass(), error);
				throw new FileNotFoundException (error);
				}
			}
		
		}
	
	
	/**
	 * Returns the URL unchanged when its protocol is "file"; otherwise it logs and throws
	 * FileNotFoundException.
	 */
	protected URL resolve (URL url) throws IOException
	    {
        if (!"file".equals(url.getProtocol()))
        	{
        	String error = "Cannot resources URL \"" + url + "\" is not a file directory";
			ILog.SEVERE(getClass(), error);
			throw new FileNotFoundException (error);
        	}    	
        return url;
	    }
	
	
	/**
	 * Finds the classpath root of a class loaded from a file directory. For a class com.a.B,
	 * classPath is "com/a/B", the resource file path looks like ".../classes/com/a/B.class", and
	 * the text before "com/a/B" (".../classes/") is returned in canonical form.
	 */
	public File getClassPath (Class<?> clazz) throws IOException
		{
		String classPath = clazz.getName().replace('.', '/');
		URL resolvedURL = resolve(clazz.getClassLoader().getResource(classPath + ".class"));
		String classFolder =  resolvedURL.getFile();
		// If the package path does not appear in the resolved file path, the root cannot be
		// isolated and the method throws.
		int i = classFolder.indexOf (classPath);
		if (i < 0)
			{
			throw new FileNotFoundException ("Failed locating the classpath to the class " + clazz.getName());
			}
		classFolder = classFolder.substring (0, i);
		return new File(classFolder).getCanonicalFile();
		}
	
	
	public File getFile (String path) throws IOException
		{
		// Resolves the path against baseDirectory without checking that the file exists.
		return new File(baseDirectory, path);
		}


	public ZipFile getZipFile (String path) throws IOException
		{
		// The caller owns the returned ZipFile and must close it.
		return new ZipFile(getFile(path));
		}

		
	public Map<String,String> getLanguageStringsMap (RuntimeBuilderSettings settings) throws FileNotFoundException, IOException
		{
		// The cache is built on the first call only. Later calls skip the file read and just copy
		// the cache.
		if (languageStringsCache == null)
			{
			String www_path = "www-js" + File.separatorChar;
			// A null settings argument selects msg-customized.js, the same as a non-internal
			// build.
			String name = settings != null && settings.isInternalBuild() ? "msg.js" : "msg-customized.js"; 
			File sourceFile = new File(baseDirectory, www_path + name);
			if (!sourceFile.isFile())
				{
				String error = "Language file missing: " + sourceFile.getPath();
				ILog.SEVERE(getClass(), error);
				throw new FileNotFoundException (error);
				}
			// The LinkedHashMap keeps the key order of the parsed file, and each clone keeps that
			// order too.
			LinkedHashMap<String,String> map = RuntimeBuilderUtilities.getLanguageStringsMap(sourceFile);
			// Add iOS usage descriptions
			int i = 0;
			while (i < IOS_USAGE_DESCRIPTIONS.length)
				{
				// Java evaluates arguments left to right, so the first i++ takes the key at i and
				// the second takes its text at i+1. These puts come after the file entries, so
				// they replace any file entry with the same key.
				map.put (CodeModifier.IOS_USAGE_DESCRIPTIONS[i++], CodeModifier.IOS_USAGE_DESCRIPTIONS[i++]);
				}
			languageStringsCache = map;
			}
		// Returns a copy, so callers can change the map without touching the shared cache. The
		// cast from clone() is unchecked.
		return (Map<String,String>) languageStringsCache.clone();
		}


	/**
	 * Turns the template www-js/setup.js into js/setup.js. Each trimmed template line is either
	 * dropped, copied, or replaced by "key:value" from the keyword map, and every kept line is
	 * joined with no separators into one line. The target js directory must already exist, because
	 * Files.write does not create parent directories.
	 */
	void writeSetupJs (File rootDirectory, RuntimeBuilderSettings settings, String deepLinkValue, String elValue) throws IOException
		{
		////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////
		//////////// www-js/setup.js processing /////////////////
		////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////
		HashMap<String,String> map = new HashMap<String,String>();
		
		////////////////////////////////////////////////////////////
		///// Adding new keywords for "setup.js" processing //////
		////////////////////////////////////////////////////////////
		map.put ("version", '"' + settings.build_version + '"');
		// Inserted as an unquoted number, so each generation yields a different stamp.
		map.put ("terminstamp", Long.toString(System.currentTimeMillis()));
		// Wrapped in double quotes with only double quotes escaped. The null second argument is
		// passed straight to getLocalizedString.
		map.put ("PG", '"' + settings.getLocalizedString(settings.app_locName, null).replace("\"", "\\\"") + '"');
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled: a'b becomes 'a\'b'. String.valueOf turns a null setting into the text 'null'.
		map.put ("AI", '\'' + String.valueOf(settings.app_id).replace("\\", "\\\\").replace("'", "\\'") + '\'');
		map.put ("UI", '\'' + String.valueOf(settings.login_user).replace("\\", "\\\\").replace("'", "\\'") + '\'');
		map.put ("PW", '\'' + String.valueOf(settings.login_password).replace("\\", "\\\\").replace("'", "\\'") + '\'');
		String us = settings.deepLink_urlscheme;
		// US is only put in the map for a non-empty scheme. Without a map value, the template's US
		// line is dropped entirely.
		if (us != null && !us.isEmpty())
			{
			map.put ("US", '"' + us + '"');
			}
		// UO is always set, including negative operation values.
		map.put ("UO", Integer.toString(settings.deepLink_op));
		JSONObject json = new JSONObject();
		try
			{
			json.put ("id", settings.srv_app_id);
			json.put ("descr", settings.srv_app_descr);
			json.put ("addr", settings.server_addr);
			json.put ("port", settings.server_port);
			json.put ("ssl", settings.server_secure);
			// Server settings become one JSON object literal, printed with zero indentation.
			map.put ("CO", json.toString(0));
			}
		catch (JSONException e)
			{
			ILog.SEVERE(getClass(), "Failed creating JSON server app settings", e);
			throw new IOException ("Failed creating JSON server app settings", e);
			}
		// Both values are taken as given: the deep-link value is only wrapped in single quotes,
		// and elValue must already be valid literal text.
		map.put ("DL",'\'' +  deepLinkValue + '\'');

		map.put ("EL", elValue);

		
		map.put ("DEBUG", "false");
		
		Charset utf8 = Utilities.UTF8;
		StringBuilder sb = new StringBuilder();
		File baseSetupFile = getFile("www-js/setup.js");
		File targetSetupFile = new File (rootDirectory, "js" + File.separatorChar + "setup.js");
		try (BufferedReader r = new BufferedReader (new InputStreamReader (new FileInputStream (baseSetupFile), utf8)))
			{
			while (true)
				{
				String line = r.readLine();
				if (line == null)
					{
					break;
					}
				// Trimming lets markers match at any indentation, and it also strips indentation
				// from the copied output.
				line = line.trim();
				if (line.isEmpty() || line.startsWith("/*") || line.startsWith("*"))
					{
					continue;
					}
				// Must be tested before the generic "//" check below, or the skip block would be
				// treated as a plain comment line. Every line up to and including the "// -%%%"
				// marker is discarded, and markers do not nest.
				if (line.startsWith("// +%%%"))
					{
					// Conditional skip of lines.  In this mode we for example can
					// avoid setting debugging information in the "setup.js" file.
					while (true)
						{
						line = r.readLine();
						if (line == null)
							{
							String error = "File " + baseSetupFile.getPath() + ": EOF: expected '// -%%%' to be found";
							ILog.SEVERE(getClass(), error);
							// A skip block left open until the end of the file is treated as a
							// template error.
							throw new EOFException (error);
							}
						if (line.trim().startsWith("// -%%%"))
							{
							break;
							}
						}
					continue;
					}
				if (line.startsWith("//"))
					{
					continue;
					}
				// A substitution line looks like: version: "0", // $$$%version% and it is replaced
				// by the map entry for the key named between "// $$$%" and the final '%'. Lines
				// without the marker are copied unchanged.
				int i = line.indexOf("// $$$%");
			    if (i < 0)
			    	{
			        sb.append(line);
			        continue;
			    	}
			    String error = null;
			    if (!line.endsWith("%"))
			    	{
			        error = "found beginning '// $$$%' but not ending '%'";
			    	}
			    else
			    	{
			        // 7 is the length of "// $$$%". For the line above, the key is the text from
			        // there up to the last character: "version".
			        String key = line.substring(i + 7, line.length() - 1);
			        // The line must declare the same key it names, so a mismatched or misspelled
			        // marker stops generation with an IOException.
			        if (!line.startsWith(key + ":"))
			        	{
			            error = "didn't find '" + key + ":' declaration";
			        	}
			        else
			        	{
			        	// Now, we have something to substitute
			            String request = (line.substring(0,i).trim().endsWith(",") ? "," : ""); // Keep a trailing comma
			            String value = map.get(key);
			            // A key with no map value (such as US without a scheme) produces no output
			            // at all for that line.
			            if (value != null)
			            	{
			            	sb.append(key).append(':').append(value).append(request);
			            	}
			        	}
			    	}
			    if (error != null)
			    	{
			        error = "File " + baseSetupFile.getPath() + ": " + error + ", line = " + line;
					ILog.SEVERE(getClass(), error);
			        throw new IOException (error);
				    }
				}
			
			} 
		// Creates or overwrites js/setup.js with the joined UTF-8 text.
		Files.write(targetSetupFile.toPath(), sb.toString().getBytes(utf8));

		}
	
	
	/**
	 * Writes js/msg.js as window.izRun.M={k:'v',...,a:{'fr':{...},...}};. The first list entry is
	 * the default table, and each later entry becomes an object under "a". The default's Dojo
	 * locale is appended to localeBuffer. The return value is a JavaScript array literal of the
	 * language codes Dojo supports. The list must hold at least one entry, or list.get(0) throws.
	 */
	String writeMessagesJs (File rootDirectory, List<LocalizedText> list, StringBuilder localeBuffer) throws IOException
		{
		String languageCodes = "";
		File msgFile = new File (rootDirectory, "js" + File.separatorChar + "msg.js");
		try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter (new FileOutputStream(msgFile), Utilities.UTF8)))
			{
			LocalizedText lt = list.get(0);
			// LocalizedText's constructor already dereferences the code, so constructed entries
			// carry a non-null languageCode here.
			String lc = lt.languageCode == null ? "en" : lt.languageCode;
			String dojoLocale = getDojoLanguageCode(lc);
			boolean first;
			// An unsupported default language still becomes the default table, but the locale
			// falls back to "en-us" and the code is left out of the returned list.
			if (dojoLocale == null)
				{
				dojoLocale = "en-us";
				}
			else
				{
				// The returned list holds the original code (for example 'pt-BR'), not the Dojo
				// form.
				languageCodes = '\'' + lc + '\'';
				}
			// Plain "en" is widened to "en-us" for the locale buffer.
			dojoLocale = dojoLocale.equals("en") ? "en-us" : dojoLocale;
			localeBuffer.append(dojoLocale);
			w.write("window.izRun.M={"); // Default (english)
			// Despite its name, "first" becomes true once an entry has been written; from then on
			// every entry is preceded by a comma.
			first = false;
			for (HashMap.Entry<String, String> me : lt.entries.entrySet())
				{
				if (first)
					{
					w.write(',');
					}
				else
					{
					first = true;
					}
				// Keys are written unquoted, so table property names must be valid JavaScript
				// object keys. Values are escaped the same way as in writeSetupJs.
				w.write(me.getKey());
				w.write(':');
				w.write('\'' + me.getValue().replace("\\", "\\\\").replace("'", "\\'") + '\'');  // Escape value
				}
			w.write(",a:{"); // Alternate
			int q = 1;
			int total = list.size();
			// For default en and alternates fr and xx: localeBuffer gets "en-us", both 'fr' and
			// 'xx' objects are written, and the method returns "['en','fr']", because "xx" has no
			// Dojo code.
			while (q < total)
				{
				lt = list.get(q);
				lc = lt.languageCode;
				dojoLocale = getDojoLanguageCode(lc);
				if (dojoLocale != null)
					{
					if (!languageCodes.isEmpty())
						{
						languageCodes += ',';
						}
					languageCodes += '\'' + lc + '\'';
					}
				// A comma goes between alternate objects, with none before the first one (q == 1).
				if (q > 1)
					{
	    			w.write(',');
					}
				first = false;
				w.write ("'" + lc + "':{");
				// Iterates the default table's keys, so each alternate gets exactly the default's
				// key set. Missing translations fall back to the default text, and keys that exist
				// only in an alternate are dropped.
				for (HashMap.Entry<String, String> me : list.get(0).entries.entrySet())
					{
					if (first)
						{
						w.write(',');
						}
					else
						{
						first = true;
						}
					String key = me.getKey();
					w.write(key);
					w.write(':');
					String value = lt.entries.get(key);
					if (value == null)
						{
						value = me.getValue();
						}
					w.write('\'' + value.replace("\\", "\\\\").replace("'", "\\'") + '\'');  // Escape value
					}
				w.write('}');
				q++;
				}
			w.write("}};");
			}
		return '[' + languageCodes + ']';
		}
	
	
	/**
	 * Rebuilds config.xml in place. The existing root element keeps its attributes, all of its
	 * children are removed, and everything is regenerated in call order before saving. Android
	 * settings win when both platform flags are set. Any failure propagates as an Exception, and
	 * the file is not rewritten in that case.
	 */
	@SuppressWarnings("resource")
	void writeConfigXml(File rootDirectory,
                               RuntimeBuilderSettings settings,
                               boolean android,
                               boolean ios) throws Exception
		{
		// Picks the platform-specific id, preferring Android when both flags are true. A null
		// result falls back to settings.app_id further down.
		String app_id = android ? settings.app_id_android : ios ? settings.app_id_ios : null;
	
		////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////
		//////////// config.xml processing ///////////////////////
		////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////
		File configXmlFile = new File (rootDirectory, "config.xml");
		ILog.INFO(getClass(), "Processing configuration file: " + configXmlFile);
		
		// Replaces any document from an earlier call. All helpers below write into this document.
		document = XMLUtilities.loadXMLDocument(configXmlFile);
		rootElement = document.getDocumentElement();
		
		/////////////////////////////////////////////////////////////////////////
		//////////////////////////// <widget>, root ////////////////////////////
		/////////////////////////////////////////////////////////////////////////
		
		if (rootElement == null)
			{
			throw new Exception ("Main 'widget' not found");
			}
		
		// DOM getAttribute returns "" for a missing attribute, so the namespace is added only when
		// absent.
		if (rootElement.getAttribute("xmlns:android").isEmpty())
			{
			// Add Android namespace in the root element if it is missing
			rootElement.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
			}
		
		// Remove all contents of master XML file
		for (Node child = rootElement.getFirstChild(); child != null; child = rootElement.getFirstChild())
			{
			rootElement.removeChild(child);
			}
		
		if (android)
			{
			// Custom ProGuard settings
			try (PrintWriter r8pw = new PrintWriter(new FileWriter(new File (rootDirectory, "proguard-custom.txt"))))
				{
				// Overwrites proguard-custom.txt on every Android generation, using FileWriter's
				// default charset.
				r8pw.println ("# Custom ProGuard settings for R8 and IIZI.");
				r8pw.println ("-dontwarn com.google.protobuf.**");
				r8pw.println ("-dontwarn io.grpc.**");
				}
			}

		if (app_id == null)
			{
			app_id = settings.app_id;
			}
		// The chosen id also becomes android-packageName or ios-CFBundleIdentifier below.
		rootElement.setAttribute ("id", app_id);
		String build_version = settings.build_version;
		rootElement.setAttribute("version", build_version);
		defaultLocale = settings.default_locale;
		rootElement.setAttribute("defaultlocale", defaultLocale);
		
		// Resolved for the default locale; the same lookup style is used for description and
		// author text.
		localizedAppName = settings.getLocalizedString(settings.app_locName, defaultLocale);
		
		addChild (rootElement, "name", settings.app_name);
		addChild (rootElement, "description", settings.getLocalizedString(settings.app_descr, defaultLocale));
		// Creates the author element with email and href attributes, then appends the localized
		// name as its text content.
		addChild (rootElement, "author",
				"email", settings.author_email,
				"href", settings.author_href).appendChild(document.createTextNode(settings.getLocalizedString(settings.author_name, defaultLocale)));

		//////////////////////////////////////////////////
		///////////////////////////////////// Android //
		//////////////////////////////////////////////////
		boolean androidFirst = false;
		if (android)
			{
			// Important Android specific attribute
			rootElement.setAttribute ("android-packageName", app_id);

			// Calculate the internal Android version (<VC = 10000 * X + 100 * Y + Z>, where "X.Y.Z" is the app version)
			String androidVersion = "";
			// Names the token being parsed, so the error message points at the failing part of the
			// version.
			String outOfRange = "major version number 'X'";
			StringTokenizer st = new StringTokenizer (build_version, ".");
			if (st.countTokens() != 3)
				{
				throw new Exception ("Application version is not in X.Y.Z form: " + build_version);
				}
			try
				{
				// Assigning inside the parseInt argument records the raw token, so a failure
				// message shows the exact text that did not parse.
				int major = Integer.parseInt (androidVersion = st.nextToken());
				if (major <= 0 || major > 99)
					{
					throw new NumberFormatException ("out of range (1-99): " + major);
					}
				outOfRange = "minor version 'Y'";
				int minor = Integer.parseInt (androidVersion = st.nextToken());
				if (minor < 0 || minor > 99)
					{
					throw new NumberFormatException ("out of range (0-99): " + minor);
					}
				outOfRange = "patch version 'Z'";
				int patch = Integer.parseInt (androidVersion = st.nextToken());
				if (patch < 0 || patch > 99)
					{
					throw new NumberFormatException ("out of range (0-99): " + patch);
					}
				// Encodes X.Y.Z as 10000X + 100Y + Z: "2.5.13" gives 20513 and "1.0.0" gives
				// 10000. The range checks cap the result at 999999, for 99.99.99.
				rootElement.setAttribute ("android-versionCode", Integer.toString (major * 10000 + minor * 100 + patch));
				}
			catch (NumberFormatException e)
				{
				throw new Exception ("Failed parsing Android version '" + build_version + "', " + outOfRange + " (token='" + androidVersion + "'): " + e.getMessage());
				}
			
			addChild (rootElement, "engine", "name", "android", "spec", "13.0.0");
			// Records that the ES6 promise plugin was already added, so the iOS block does not add
			// it a second time.
			androidFirst = true;
			
			// ES6 promise support
			addPlugin ("es6-promise-plugin","4.2.2");
			
			// Code shrinking for release builds (1 = release, 2 = debug and release)
			if (settings.build_target_types == 1 ||
				settings.build_target_types == 2)
				{
				// The shrinking plugin is added for release (1) and debug-plus-release (2) builds;
				// debug-only (0) skips it.
				addPlugin ("cordova-plugin-proguard","2.2.0");
				}
			}
		
		//////////////////////////////////////////////////
		///////////////////////////////////////// iOS //
		//////////////////////////////////////////////////
		if (ios)
			{
			// Important iOS specific attributes
			rootElement.setAttribute ("ios-CFBundleIdentifier", app_id);
			// iOS uses the full X.Y.Z string as its bundle version, while Android uses the numeric
			// code computed above.
			rootElement.setAttribute ("ios-CFBundleVersion", build_version);
			addChild (rootElement, "engine", "name", "ios", "spec", "7.1.1");
			if (!androidFirst)
				{
				// ES6 promise support
				addPlugin ("es6-promise-plugin","4.2.2");
				}
			}
		
		//////////////////////////////////////////////////
		////////////////////////////////// General stuff //
		//////////////////////////////////////////////////
		addChild (rootElement, "hook", "type", "after_prepare", "src", "./scripts/compress.js");
		
		/////////////////////////////////////////////////////
		/////////////////////////////// Generic "content" //
		/////////////////////////////////////////////////////
		addRootPreference ("PreferredContentMode", "mobile");
		
		//////////////////////////////////////////////////
		/////////////////// Generic Android preferences //
		//////////////////////////////////////////////////
		if (android)
			{
			// These preferences are written under the root widget, not under the Android platform
			// element.
			addRootPreferences
				("AndroidPersistentFileLocation", "Internal",
                 "AndroidXEnabled", "true",
                 "android-minSdkVersion", "24",
				 "android-targetSdkVersion", "34"); // The API level to build the app with
			
			// Wraps the preference in a config-file element that targets config.xml.
			if (settings.plugin_firebase)
				{
				addPreference
					(addChild (rootElement, "config-file", "target", "config.xml", "parent", "/*"),
					 "GradlePluginGoogleServicesEnabled", "true");
				}
			}

		/////////////////////////////////////////////////////
		//////////////////////// Generic plugins:  build-in //
		/////////////////////////////////////////////////////

		addPlugin ("cordova-plugin-clear-data", "1.0.0");

		
		if (ios)
			{
			// The splash-screen plugin is only added for iOS builds.
			addPlugin ("cordova-plugin-splashscreen", "6.0.2"); // iOS only
			}
		
		addPlugin ("cordova-plugin-battery-status", "2.0.3");

		addPlugin ("cordova-plugin-network-information", "3.0.0");

		addPlugin ("cordova-plugin-statusbar", "4.0.0");

		if (settings.plugin_vibration)
			{
			addPlugin ("cordova-plugin-vibration", "3.1.1");
			}

		addPlugin ("cordova-plugin-file", "8.1.0");

		if (settings.plugin_camera ||
			settings.plugin_barcode_scanner)
			{
			// The camera plugin is also added for the Barcode scanner
			addPlugin ("cordova-plugin-camera", "7.0.0");
			}
		
		addPlugin ("cordova-plugin-device", "3.0.0");
		// Declares the Device feature only when a platform is selected, with one package param per
		// selected platform.
		if (android || ios)
			{
		    Element featureDevice = addChild
		    							(rootElement, "feature", "name", "Device");
		    if (android) addChild
								(featureDevice, "param", "name", "android-package", "value", "org.apache.cordova.device.Device");
		    if (ios)addChild (featureDevice, "param", "name", "ios-package", "value", "CDVDevice");
			}

		addPlugin ("cordova-plugin-dialogs", "2.0.2");

		if (settings.plugin_geolocation)
			{
			addPlugin ("cordova-plugin-geolocation", "5.0.0");
			}


		addPlugin ("cordova-plugin-inappbrowser", "6.0.0");

		if (ios)
			{
			// A version starting with "github:" makes addPlugin emit a combined name with no spec:
			// name="github:/ionic-team/cordova-plugin-ionic-webview".
			addPlugin ("cordova-plugin-ionic-webview", "github:/ionic-team");
			}

		// Make the web view inspectable
		addRootPreference ("InspectableWebview", "true");
		

		if (settings.plugin_media)
			{
			// addPlugin returns the plugin element, so variables can be attached to it.
			Element mediaElement = addPlugin ("cordova-plugin-media", "7.0.0");
			addVariable (mediaElement, "KEEP_AVAUDIOSESSION_ALWAYS_ACTIVE", "YES"); // No option
			// Media capture is only considered when the media plugin itself is enabled.
			if (settings.plugin_media_capture)
				{
				addPlugin ("cordova-plugin-media-capture", "5.0.0");
				}
			}

		addPlugin ("cordova-plugin-screen-orientation", "3.0.4");

		// Not installed as plugin if there are no deep-link operations
		String deepLinkOp = settings.deepLink_urlscheme;
		// The URL-scheme plugin needs both a non-negative operation and a non-empty scheme. The
		// allow-intent for the scheme further down only checks the scheme.
		if (settings.deepLink_op >= 0 && deepLinkOp != null && !deepLinkOp.isEmpty())
			{
			Element deepLinkElement = addPlugin ("cordova-plugin-customurlscheme", "5.0.2");
			addVariable (deepLinkElement, "URL_SCHEME", deepLinkOp);
			}
		
		/////////////////////////////////////////////////////////
		//////////////////// Generic plugins: 3rd party plugins//
		/////////////////////////////////////////////////////////
		if (android || ios)
			{
			if (settings.plugin_native_settings)
				{
				addPlugin ("cordova-open-native-settings", "1.5.5");
				}
			
			if (settings.plugin_fingerprint)
				{
				// The Face ID usage variable is only attached for iOS.
				Element finerpringElement = addPlugin ("cordova-plugin-fingerprint-aio","6.0.0");
				if (ios)
					{
					addVariable (finerpringElement,"FACEID_USAGE_DESCRIPTION", "For Face ID authentication");
					}
				}
			
			if (settings.plugin_barcode_scanner)
				{
				Element barcodeElement = addPlugin ("phonegap-plugin-barcodescanner-gradle7", "8.1.2");
				if (android)
					{
					// The support-library version variable is only attached for Android.
					addVariable (barcodeElement, "ANDROID_SUPPORT_V4_VERSION", "24.1.0");
					}
				}
			
			if (settings.plugin_wifi)
				{
				addPlugin ("wifiwizard2", "3.1.1");// For WiFi Hotspot config
				}
			
			if (settings.plugin_flashlight)
				{
				addPlugin ("community-cordova-plugin-flashlight", "3.3.3");
				}

			if (settings.plugin_firebase)
				{
				// Each collection flag adds its variable only when true, while the four ad-related
				// analytics variables are always fixed to false.
				Element firebaseElement = addPlugin ("cordova-plugin-firebasex", "16.5.0");

                if (settings.fb_analyticsCollection)
                    {
                    addVariable (firebaseElement, "FIREBASE_ANALYTICS_COLLECTION_ENABLED", "true");
                    }

                addVariable (firebaseElement,  "FIREBASE_ANALYTICS_WITHOUT_ADS", "true");
                addVariable (firebaseElement,  "GOOGLE_ANALYTICS_ADID_COLLECTION_ENABLED", "false");
                addVariable (firebaseElement,  "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_STORAGE", "false");
                addVariable (firebaseElement,  "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_USER_DATA", "false");
                addVariable (firebaseElement,  "GOOGLE_ANALYTICS_DEFAULT_ALLOW_AD_PERSONALIZATION_SIGNALS", "false");
                
                if (settings.fb_performanceCollection)
                    {
                    addVariable (firebaseElement, "FIREBASE_PERFORMANCE_COLLECTION_ENABLED", "true");
                    }
                
                if (settings.fb_crashlyticsCollection)
                    {
                    addVariable (firebaseElement, "FIREBASE_CRASHLYTICS_COLLECTION_ENABLED", "true");
                    }

                if (ios)
                	{
                    // Disable Apple Sign In
                    addVariable (firebaseElement, "IOS_ENABLE_APPLE_SIGNIN", "false");

                    // Disable Google Version
                    addVariable (firebaseElement, "IOS_ENABLE_GOOGLE_VERSION", "false");
                    
                    // FCM & APN critical alerts
                    addVariable (firebaseElement, "IOS_ENABLE_CRITICAL_ALERTS_ENABLED", Boolean.toString(settings.iOS_criticalAlerts));

                    // These variables are written only when the Firebase plugin is on and iOS is
                    // selected.
                    addVariable (firebaseElement,  "IOS_STRIP_DEBUG", "true");
                	}
				}
			
			}
		
		/////////////////////////////////////////////////////
		//// Intent navigation plugin:  build-in elements ///
		/////////////////////////////////////////////////////
		if (deepLinkOp != null && !deepLinkOp.isEmpty())
			{
			// A scheme "myapp" yields allow-intent href "myapp:*", so the app may open its own
			// URLs.
			addAllowIntents(deepLinkOp + ":*"); // Make sure we can call our own URLs
			}
		addAllowIntents ("http:*","https:*","tel:*","sms:*","mailto:*",
				"geo:*","maps:*","comgooglemaps:*","facetime:*",
				// Social media apps
				"fb:*","whatsapp:*","twitter:*","pinterest:*","instagram:*",
				"vnd.youtube:*","yelp:*","linkedin:*","snapchat:*","tumblr:*");
		addAccessOrigins("*", "cdvfile://*"); // Allow all origins and local file access
		// Each of these access entries carries launch-external="yes".
		addExternalAccessOrigins ("https://tel:*","https://sms:*","https://mailto:*","https://geo:*","https://facetime:*","https://maps:*","https://comgooglemaps:*");

		//////////////////////////////////////////////////
		/////////////// Generic Splash screen options  ///
		//////////////////////////////////////////////////
		addRootPreferences
				("SplashScreen", "none",
				 "AutoHideSplashScreen", "true",
				 "ShowSplashScreenSpinner", "false",
				 "FadeSplashScreen", "false",
				 "FadeSplashScreenDuration", "0",
				 "SplashScreenDelay", "0",
				 "SplashMaintainAspectRatio", "true",
				 "SplashShowOnlyFirstTime", "true",
				 "SplashScreenBackgroundColor", "#000000",
				 "cdv_splashscreen_background","#000000",
				 "AndroidWindowSplashScreenAnimationDuration", "0",
				 "AndroidWindowSplashScreenBackground", "#000000",
				 "AndroidWindowSplashScreenAnimatedIcon", "icons/android/nodot.png", 
				 "AndroidWindowSplashScreenIconBackgroundColor", "#000000",
				 //
				 "DisallowOverscroll", "true",
				 "KeyboardDisplayRequiresUserAction", "false",
				 "SuppressesLongPressGesture", "true",
				 "Suppresses3DTouchGesture", "true",
				 "CameraUsesGeolocation", "true");
		
		//////////////////////////////////////////////////
		//////////////////// Platform specifics section //
		//////////////////////////////////////////////////
		Element platformElement;
		
		//////////////////////////////////////////////////
		/////////////////////////////////////////// ANDROID //
		//////////////////////////////////////////////////
		if (android)
			{
			platformElement = addChild (rootElement, "platform", "name", "android");
			
			addChild (platformElement, "content", "src", "http://localhost/index.html");
			addChild (platformElement, "allow-intent", "href", "market:*");
		    // The preference name is a manifest path that sets the activity's soft-input mode to
		    // pan.
		    addPreference
		    	(platformElement,
		    	 "android-manifest/application/activity/@android:windowSoftInputMode",
		    	 "adjustPan"); // Allow keyboard pan

		    // Custom maximum aspect ratio
		    addChild
		        (addChild (platformElement, "config-file",
		                                "target", "AndroidManifest.xml",
		                                "parent", "./application",
		                                "mode", "replace"), 
		        "meta-data", 
		            new String[] {
		               "android:name", "android.max_aspect",
		               "android:value", "5.0" 
		                });
			
			// We want to allow "traffic" in clear text
		    addChild
		    	(addChild (platformElement, "edit-config",
		    				"file", "app/src/main/AndroidManifest.xml",
		    				"mode", "merge",
		    				"target", "/manifest/application"),
		    	 "application",
		    	 new String[] {"android:usesCleartextTraffic","true"});
				
		    // Icon paths are relative to rootDirectory. Adaptive icons are used when
		    // icons/android/adaptive exists, and a bgcolor.xml inside it replaces the per-size
		    // background images with a color resource.
		    String iconDirectory = "icons/android/";
		    String adaptiveDirectory = iconDirectory + "adaptive";
		    File adaptiveDir = new File(rootDirectory, adaptiveDirectory);
			boolean adaptiveMode = adaptiveDir.isDirectory();
			boolean adaptiveBlanco = new File(adaptiveDir, "bgcolor.xml").isFile();

			// Whatever, we always want this one
		    platformElement.appendChild (createElement ("icon", "src", iconDirectory + "96.png"));
		    
		    // Copies bgcolor.xml into the Android values resources, where the "@color/background"
		    // reference below points.
		    if (adaptiveBlanco)
		    	{
			    // Add background color to file-list
			    addChild (platformElement, "resource-file",
			    		  "src", adaptiveDirectory + "/bgcolor.xml",
			    		  "target", "/app/src/main/res/values/colors.xml");
		    	}
			
		    // Reads three arrays in parallel by q, bounded by ICONS_ANDROID_STANDARD, so the
		    // density and size arrays must be at least that long. For a size s, the foreground is
		    // icons/android/adaptive/f<s>.png and the background is b<s>.png.
		    for (int q = 0; q < RuntimeBuilderSettings.ICONS_ANDROID_STANDARD.length; q++)
		    	{
		    	// Add static icons as well
			    Element icon = addChild
				(platformElement, "icon", 
						"src", iconDirectory + RuntimeBuilderSettings.ICONS_ANDROID_STANDARD[q],
						"density", RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_DENSITY[q]);
			    if (adaptiveMode)
			    	{
			    	String edge = RuntimeBuilderSettings.ICONS_ANDROID_ADAPTIVE_SIZE[q] + ".png";
			    	icon.setAttribute("foreground", adaptiveDirectory + "/f" + edge);
			    	icon.setAttribute("background", adaptiveBlanco ? "@color/background" : adaptiveDirectory + "/b" + edge);
			    	}
		    	}
    	    }

		//////////////////////////////////////////////////
		///////////////////////////////////////////// iOS //
		//////////////////////////////////////////////////
		if (ios)
			{
			platformElement = addChild (rootElement, "platform", "name", "ios");
			
			// Allow local resources and the code base (iz://iza)
			addChild (platformElement, "allow-navigation", "href", "iz://iza/*");
			addChild (platformElement, "content", "src", "iz://iza/index.html");
		    // These preferences, including iosScheme and Hostname, go under the root element
		    // rather than the iOS platform element.
		    addRootPreferences
		    	("iosScheme", "iz",
		    	 "Hostname", "iza",
	                 "WKSuspendInBackground","false",
	                 "AudioCanMix", "true",
	                 "CordovaWebViewEngine", "CDVWKWebViewEngine");
		    addChild
		        (addChild
		        	(platformElement, "feature", "name", "CDVWKWebViewEngine"),
		            "param", "name", "ios-package", "value", "CDVWKWebViewEngine");
		    addPreference (platformElement, "iosPersistentFileLocation", "Library");
									
			addChild (platformElement, "allow-intent", "href", "itms:*");
			addChild (platformElement, "allow-intent", "href", "itms-apps:*");
			
		    addChild (
		        addChild (platformElement, "feature", "name", "StatusBar"),
		            "param", "name", "ios-package", "value", "CDVStatusBar", "onload", "true");
		    // Passing only an element name with no attributes creates an empty <true/> element,
		    // which is the plist form of a boolean.
		    addChild
		        (addChild
		        	(platformElement, "config-file","platform","ios","target","*-Info.plist","parent","UIStatusBarHidden"),
		        		"true");

		    
		    addChild
		        (addChild (platformElement, "config-file","platform","ios","target","*-Info.plist","parent","UIViewControllerBasedStatusBarAppearance"),
		        		"false");
		    
			// Version specification
		    addPreferences
		    	(platformElement,
		    	 "SwiftVersion", "5.10",
		    	 "UseSwiftLanguageVersion", "5.10",
		         "deployment-target", "12.0");
		    
		    // The nested loops emit four preferences, one for each property name and build type,
		    // each with quote="none".
		    for (String xc_property : new String[]{"IPHONEOS_DEPLOYMENT_TARGET", "ios-XCBuildConfiguration-IPHONEOS_DEPLOYMENT_TARGET"})
		    	{
			    for (String dev_type : new String[]{"debug","release"})
			    	{
			        // addPreference is used rather than addPreferences because it returns the new
			        // preference element, which needs the extra attributes.
			        Element buildConfig = addPreference
			        	(platformElement, xc_property, "12.0");
			        buildConfig.setAttribute("buildType", dev_type);
			        buildConfig.setAttribute("quote", "none");
			    	}
		    	}
		    
		    addPreferences
		    	(platformElement,
		    	 "AllowBackForwardNavigationGestures", "false",
		    	 "Allow3DTouchLinkPreview", "false",
		    	 "Orientation", "all",
		    	 "KeychainAccessibility", "WhenUnlocked");
		    
		    // Bitcode disabled
		    addPreference
		            (platformElement, "ios-XCBuildConfiguration-ENABLE_BITCODE", "NO")
		            .setAttribute("quote", "none");
		    
		    addPreferences
		    	(platformElement,

		    	 "BackupWebStorage", "none",   // Do not back up web storage
		    	 "AllowInlineMediaPlayback", "true");
		    // Builds an NSAppTransportSecurity dict containing the key NSAllowsArbitraryLoads
		    // followed by an empty <true/> element.
		    Element configFile = addChild
		    	(addChild
		    		(platformElement,"config-file","platform","ios","target","*-Info.plist","parent","NSAppTransportSecurity"),
		    		"dict");
		    addChild (configFile, "key").appendChild(document.createTextNode("NSAllowsArbitraryLoads"));
		    addChild (configFile, "true");

		    // Usage descriptions
		    TextTable table = settings.getTextTable();
			// Steps through key/text pairs. The text is chosen in this order: a non-empty
			// localized string from the text table for defaultLocale, then an entry in
			// languageStringsCache if that cache was filled earlier, then the built-in English
			// text.
			for (int q = 0; q < IOS_USAGE_DESCRIPTIONS.length; )
				{
				String key = IOS_USAGE_DESCRIPTIONS[q++];
				String def = null;
				String value = IOS_USAGE_DESCRIPTIONS[q++]; // Default is english
				// First check if we have this property localized
				if (table != null)
					{
				    KStringProp prop = table.getKStringProp(key);
				    if (prop != null)
				    	{
				        KString kString = prop.getKString();
				        if (kString != null)
				        	{
				            def = kString.getPLAINString(table, defaultLocale);
				            if (def.isEmpty())
				            	{
				                def = null;
				            	}
				        	}
				    	}
					}
				if (def != null)
					{
					value = def;
					}
				else if (languageStringsCache != null)
					{
					String override = languageStringsCache.get(key);
					if (override != null)
						{
						value = override;
						}
					}
				// Each description becomes a config-file targeting *-Info.plist, with the key as
				// parent and a <string> child holding the text.
				addChild
				    (addChild
				    	(platformElement, "config-file","platform","ios","target","*-Info.plist","parent",key), "string")
						.appendChild(document.createTextNode (value));
				}
		    
		    // Icons for iOS
		    for (String iconName : RuntimeBuilderSettings.ICONS_IOS)
		    	{
		    	// The width and height come from the name before its first dot, so "180.png" gives
		    	// 180. Every name in ICONS_IOS must contain a dot, or substring throws.
		    	String edge = iconName.substring(0, iconName.indexOf('.'));
		        addChild
		            (platformElement, "icon", "src", "icons/ios/" + iconName, "width", edge, "height", edge);
		    	}
			}
		
		// Finally, write the "config.xml" file
		XMLUtilities.saveXMLDocument(document, new File (rootDirectory, "config.xml"));
		}

	
	/**
	 * Creates the element through createElement and appends it as the last child. A null parent
	 * raises InternalError.
	 */
	private Element addChild (Element parent, String element, String... args) throws InternalError
		{
		if (parent == null)
			{
			throw new InternalError("parent is null");
			}
		Element child = createElement (element, args);
		parent.appendChild(child);
		return child;
		}
	
	/**
	 * Exactly one argument becomes the element's text content. Zero arguments give an empty
	 * element, and otherwise arguments are name/value attribute pairs; an odd count above one runs
	 * past the array end.
	 */
	private Element createElement (String element, String... args) throws InternalError
		{
		if (document == null)
			{
			throw new InternalError("document is null");
			}
		Element child = document.createElement(element);
		if (args.length == 1)
			{
			child.appendChild(document.createTextNode (args[0]));
			return child;
			}
		int j = 0;
		while (j < args.length)
			{
			// Java evaluates the two j++ in order, so the name is read at j and its value at j+1.
			child.setAttribute(args[j++], args[j++]);
			}
		return child;
	    }

	/**
	 * Appends a plugin under the root element, with a spec attribute unless the version is a
	 * "github:" reference. The optional variables are name/value pairs, and the plugin element is
	 * returned so callers can add more variables.
	 */
	private Element addPlugin (String name, String version, String... variables)
		{
		Element element = version.startsWith("github:") ?
				addChild (rootElement, "plugin" ,"name", version + "/" + name) :
				addChild (rootElement, "plugin" ,"name", name,"spec",version);
	    int i = 0;
	    while (i < variables.length)
	    	{
	        addVariable (element, variables[i++], variables[i++]);
	    	}
	    return element;
	    }

	private void addRootPreference (String name, String value)
		{
		addPreferences (rootElement, name, value);
		}
	
	private void addRootPreferences (String... nameValuePairs)
		{
		addPreferences (rootElement, nameValuePairs);
		}
	
	private Element addPreference (Element parent, String name, String value)
		{
		return addChild (parent, "preference", "name", name, "value", value);
		}

	/**
	 * Appends one preference per name/value pair and returns the parent, not the new preferences.
	 */
	private Element addPreferences (Element parent, String... nameValuePairs)
		{
		for (int j = 0; j < nameValuePairs.length;)
			{
			addChild (parent, "preference", "name", nameValuePairs[j++], "value", nameValuePairs[j++]);
			}
		return parent;
	    }

	/**
	 * Returns the parent, so the caller keeps a handle on the plugin element.
	 */
	private Element addVariable(Element parent, String name, String value)
		{
		addChild(parent, "variable", "name", name, "value", value);
		return parent;
		}

	private void addAllowIntents (String... hrefList)
		{
	    for (String h : hrefList)
	    	{
	    	addChild (rootElement, "allow-intent", "href", h);
	    	}
		}

	private void addAccessOrigins (String... origins)
		{
	    for (String o : origins)
	    	{
	        addChild (rootElement, "access", "origin", o);
	    	}
		}

	private void addExternalAccessOrigins (String... origins)
		{
	    for (String o : origins)
	    	{
	    	// Each origin is marked launch-external="yes", unlike the plain access entries written
	    	// by addAccessOrigins.
	    	addChild (rootElement, "access", "origin", o, "launch-external", "yes");
	    	}
		}

	
	/**
	 * Writes texts-utf8.txt with the main text table first and then each derived table, and
	 * returns their LocalizedText objects in the same order, so the main table becomes the default
	 * in writeMessagesJs. Internal builds may lack a main table; the list then holds only derived
	 * tables.
	 */
	public List<LocalizedText> writeTextFile (File rootDirectory, RuntimeBuilderSettings settings) throws IOException
		{
		TextTable tt = settings.getTextTable();
		if (!settings.isInternalBuild() && tt == null)
			{
			throw new IOException ("Text table not defined");
			}
		
		ArrayList<LocalizedText> languages = new ArrayList<>();
		File msgFile = new File (rootDirectory, "texts-utf8.txt");
		try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter (new FileOutputStream(msgFile), Utilities.UTF8)))
			{
			if (tt != null)
				{
				languages.add(writeTextTable(w, tt));
				}
			for (TextTable derivedTT : settings.getDerivedTextTables())
				{
				languages.add(writeTextTable(w, derivedTT));
				}
			}
		return languages;
		}
	 
	/**
	 * Writes one section: a ":code" header line, then one name<TAB>text line per KStringProp. HTML
	 * entries and entries with tags are rejected. Entries go into a HashMap, so msg.js key order
	 * follows hash order rather than table order.
	 */
	private LocalizedText writeTextTable (BufferedWriter w, TextTable tt) throws IOException
		{
		String lc = tt.getLanguageCode();
		if (lc == null)
			{
			throw new IOException ("No language code in text table " + tt.getReferencePropName());
			}
		LocalizedText lt = new LocalizedText(lc);
		w.write(":" + lc);
		w.newLine();
		for (KStringProp prop : tt.getProps(KStringProp.class))
			{
			String pn = prop.getPropName();
			KString kstring = prop.getKString();
			if (kstring.isHTML())
				{
				throw new IOException ("Text table " + tt.getReferencePropName() + " contains a HTML text entry: " + pn + " = " + kstring.getRawHTMLString());
				}
			if (kstring.getTags().length > 0)
				{
				throw new IOException ("Text table " + tt.getReferencePropName() + " contains tags in entry: " + pn + " = " + kstring.getRawString());
				}
			String plain = kstring.getRawPLAINString();
			w.write(pn);
			// Writes char 9 (TAB), the delimiter that loadTextFile splits on.
			w.write(9);
			w.write(plain);
			w.newLine();
			lt.entries.put (pn, plain);
			}
		return lt;
		}
	
	/**
	 * Reads the texts-utf8.txt format back into a list of LocalizedText. Each ":code" line starts
	 * a new language, and every later line until the next header must be name<TAB>text.
	 */
	public static List<LocalizedText> loadTextFile (File rootDirectory) throws IOException
		{
		File sourceFile = new File (rootDirectory, "texts-utf8.txt");
		System.out.println ("Loading localization text file " + sourceFile.getPath());
		LocalizedText current = null;
		ArrayList<LocalizedText> languages = new ArrayList<>();
		try (BufferedReader r = new BufferedReader (new InputStreamReader (new FileInputStream(sourceFile), Utilities.UTF8)))
			{
			while (true)
				{
				String line = r.readLine();
				if (line == null)
					{
					break;
					}
				// Note, normally we would trim the string, but here we also
				// need to make sure we don't lose trailing white space in text entries
				if (line.startsWith(":"))
					{
					// New language
					current = new LocalizedText(line.substring(1));
					languages.add(current);
					continue;
					}
				// Any entry line before the first ":code" header makes the file invalid.
				if (current == null)
					{
					throw new IOException ("Texts not initialized in file " + sourceFile.getAbsolutePath());
					}
			    // Splits at the first tab only, so text may itself contain tabs. An empty line has
			    // no tab and is rejected. A repeated name replaces the earlier value.
			    int i = line.indexOf (9);
			    if (i < 0)
			    	{
			        throw new IOException ("Invalid text entry, missing tab delimiter: " + line);
			    	}
			    current.entries.put(line.substring(0, i), line.substring(i + 1));
				}
			}
		// Only a file with no language header at all fails; a header with no entries yields a
		// language with an empty map.
		if (languages.size() == 0)
			{
			throw new IOException ("Text file " + sourceFile.getPath() + " did not contain any entries!");
			}
		return languages;
		}
	
	/**
	 * One language's texts: a normalized language code plus a name-to-text map filled by
	 * writeTextTable or loadTextFile.
	 */
	static class LocalizedText
		{
		final String languageCode;
		final HashMap<String,String> entries = new HashMap<>();

		private LocalizedText (String languageCode)
			{
			// Converts '_' to '-' so codes match the Dojo form. Case is kept, and a null code
			// throws NullPointerException.
			this.languageCode = languageCode.replace('_', '-');
			}
		}	

	/**
	 * Writes assets/build.json with signing settings for each selected platform. It returns null
	 * on success, or an error message after logging; it never throws, because every Throwable is
	 * caught. A failed keystore makes it return before build.json is written.
	 */
	public String createSource_Build_JSON (RuntimeBuilderSettings settings, File assets, boolean verbose)
		{
	    File buildJsonFile = new File (assets, "build.json");
	    try
	    	{
		    // With target 2, both Android keystores are made. Any value other than 0, 1 or 2 sets
		    // neither flag, leaving "android" as an empty object.
		    int target = settings.build_target_types;
		    // 0 = debug, 1 = release, 2 = debug and release
			boolean debugTarget = target == 0 || 
					target == 2;
			boolean releaseTarget = target == 1 || 
					target == 2;
			JSONObject buildJson = new JSONObject();
			if (settings.build_android)
				{
				JSONObject androidJson = new JSONObject();
				buildJson.put ("android", androidJson);
				
				if (debugTarget)
					{
					File keystore = new File (assets, "android-debug.p12");
					if (verbose)
						{
						ILog.INFO(getClass(), "Creating Android keystore file " + keystore.getPath());
						}
					String passwd;
					try
						{
						// writeAndroidKeyStore creates the keystore file and returns the password,
						// which is used as both the store password and the key password below.
						passwd = settings.writeAndroidKeyStore(keystore, false);
						}
					catch (Exception e)
						{
						String error = "Failed creating Android debug KeyStore file \"" + keystore.getPath() + "\": " + e.getMessage();
						ILog.SEVERE(getClass(), error);
						return error;
						}
					JSONObject specJson = new JSONObject();
					androidJson.put ("debug", specJson);
					// Only the file name is stored, so the keystore is found relative to
					// build.json in the assets directory.
					specJson.put ("keystore", keystore.getName());
					specJson.put ("storePassword", passwd);
					specJson.put ("alias", RuntimeBuilderSettings.getAndroidDebugAlias());
					specJson.put ("password", passwd);
					specJson.put ("keystoreType", "");
					}

				if (releaseTarget)
					{
					File keystore = new File (assets, "android-release.p12");
					if (verbose)
						{
						ILog.INFO(getClass(), "Creating Android keystore file " + keystore.getPath());
						}
					String passwd;
					try
						{
						passwd = settings.writeAndroidKeyStore(keystore, true);
						}
					catch (Exception e)
						{
						String error = "Failed creating Android release KeyStore file \"" + keystore.getPath() + "\": " + e.getMessage();
						ILog.SEVERE(getClass(), error);
						return error;
						}
					JSONObject specJson = new JSONObject();
					androidJson.put ("release", specJson);
					specJson.put ("keystore", keystore.getName());
					specJson.put ("storePassword", passwd);
					specJson.put ("alias", RuntimeBuilderSettings.getAndroidReleaseAlias());
					specJson.put ("password", passwd);
					specJson.put ("keystoreType", "");
					}
				}
			
			if (settings.build_ios)
				{
				JSONObject iosJson = new JSONObject();
				buildJson.put ("ios", iosJson);

				// iOS always gets both debug and release entries, whatever build_target_types
				// says.
				JSONObject debugSpecJson = new JSONObject();
				iosJson.put("debug", debugSpecJson);
				debugSpecJson.put("codeSignIdentity", "iPhone Developer");
				debugSpecJson.put("developmentTeam", settings.iOS_debug_developmentTeam);
				debugSpecJson.put("packageType", "development");
				debugSpecJson.put("automaticProvisioning", true);
				
				JSONObject releaseSpecJson = new JSONObject();
				iosJson.put("release", releaseSpecJson);
				releaseSpecJson.put("codeSignIdentity", "iPhone Developer");
				releaseSpecJson.put("developmentTeam", settings.iOS_release_developmentTeam);
				releaseSpecJson.put("packageType", "app-store-connect");
				releaseSpecJson.put("automaticProvisioning", true);
				}

			// Pretty-prints with an indent of 2 and creates or overwrites the file.
			Files.write (buildJsonFile.toPath(), buildJson.toString(2).getBytes(Utilities.UTF8));
			}
        catch (Throwable e)
			{
        	String msg = "Failed creating the 'build.json' configuration file \"" + buildJsonFile.getPath() + "\": " + e.getMessage();
        	ILog.SEVERE(getClass(), msg, e);
        	return msg;
			}
	    return null;
		}
	}
