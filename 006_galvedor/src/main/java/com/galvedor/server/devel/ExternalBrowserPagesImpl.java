/*
 * Serves the server's built-in browser pages and the JSON endpoints used by iiziRun clients, and
 * decides which request targets are valid and which need authentication. The entry point is print.
 * It first checks which server environments the request may reach. It then tries, in order, a
 * registered request printer, the OAuth callback handler and finally a switch on the target. HTML
 * pages are read from template files under the web directory's "apps" folder, filled with
 * generated rows and placeholder values, and written out. JSON replies carry the server's
 * Diffie-Hellman public key, which is created lazily and cached, as are the root directory and the
 * app HTML source info.
 */
package com.galvedor.server.devel;

import com.galvedor.ILog;
import com.galvedor.RFCDate;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.image.ImageType;
import com.galvedor.jetty.IExternalBrowserPages;
import com.galvedor.jetty.WSJarResourceFile;
import com.galvedor.js.build.HTMLSourceInfo;
import com.galvedor.js.build.HTMLSourcesManager;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.prop.image.SVGDefinition;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.selector.DeviceMatch;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.client.ClientParams;
import com.galvedor.server.client.DHKey;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.geo.ILocationReceiver;
import com.galvedor.server.geo.LocationsManager;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserAuthenticationInfo;
import com.galvedor.server.user.UserSessions;
import com.galvedor.text.HTMLUtilities;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalBrowserPagesImpl implements IExternalBrowserPages {

  /**
   * Page paths added to allowedTargets by the constructor; one of this array and prodPageFiles is
   * chosen there.
   */
  private final static String[] devPageFiles = {
      "/iiziVSViewer.html",
      "/iizi/iiziServer-devel-commands.html",
      "/iizi/iiziServer-devel-done.html",
      "/iizi/iiziServer-devel-index.html"
  };
  private final static String[] prodPageFiles = {
      "iiziServer-prod-index.html"
  };

  /**
   * Created once per instance through LocationsManager; print hands "/locations" requests to it.
   */
  private final ILocationReceiver locationReceiver;
  /**
   * Created on first use by getDHKey; the same key both publishes the server public key and
   * decrypts client passwords in writeAppJson.
   */
  private DHKey dhKey;
  /**
   * Cache for getServerPublicKey2, so the key is derived from dhKey only once.
   */
  private String serverPublicKey;
  private final ServerShell serverShell;
  /**
   * True only when the shell's class is exactly JettyRunConfiguration; a subclass of it yields
   * false. This flag gates the commands page, the VS Viewer endpoints and the extra columns of the
   * apps table.
   */
  private final boolean develServer;
  /**
   * Fixed targets accepted by isTargetValid. The constructor adds page paths to it, and the set is
   * only read after that.
   */
  private final HashSet<String> allowedTargets = new HashSet(Arrays.asList(
      "/apps",
      "/iizi/iiziRun/pkey.json",
      "/iizi/iiziRun/app.json",
      "/iizi/iiziRun/apps.json",
      "/iiziServerCmd",
      "/iizi/VSViewer/init.json",
      "/iiziGoDesigner.html",
      "/iiziGoDesignViewer.html",
      "/apps/iiziGo-index.html"
  ));
  /**
   * Created lazily under the instance lock by registerRequestPrinter and stays null until the
   * first registration. Every access to its contents synchronizes on the map itself.
   */
  private HashMap<String, IWebServerRequestPrinter> requestPrinters;
  /**
   * Resolved from the shell on the first app.json request and reused after that.
   */
  private File rootDirectory;
  /**
   * Parsed once from the root directory's iiziApp.html on the first app.json request; it supplies
   * the css, js and amd lists and the settings.
   */
  private HTMLSourceInfo appHTMLSourceInfo;

  /**
   * Records whether this is the development shell and sets up the locations receiver. It then adds
   * one of the two page lists to allowedTargets, chosen by develServer.
   */
  public ExternalBrowserPagesImpl(ServerShell serverShell) {
    this.develServer = serverShell.getClass().equals(JettyRunConfiguration.class);
    this.serverShell = serverShell;
    this.locationReceiver = LocationsManager.initializeInstance(serverShell);
    String[] fileList = develServer ? prodPageFiles : devPageFiles;
    for (String file : fileList) {
      allowedTargets.add(file);
    }
  }

  /**
   * Synchronized so that concurrent first calls all share one key instead of each creating its
   * own.
   */
  private synchronized DHKey getDHKey() {
    if (this.dhKey == null) {
      this.dhKey = new DHKey();
    }
    return this.dhKey;
  }

  /**
   * Synchronized for the same reason as getDHKey. It also takes the instance lock again through
   * getDHKey, which is reentrant.
   */
  private synchronized String getServerPublicKey2() {
    if (this.serverPublicKey == null) {
      this.serverPublicKey = getDHKey().getServerPublicKey();
    }
    return this.serverPublicKey;
  }

  @Override
  public boolean doAuthenticate(String target) {
    // The root or an empty target always needs authentication.
    if (target.equals("/") || target.isEmpty()) {
      return true;
    }
    // Paths under /iizi/ that end in ".ws" are let through without authentication.
    if (target.startsWith("/iizi/") && target.endsWith(".ws")) {
      return false;
    }
    // An app-served path has the form "/$app/sub$/file". For "/$myapp/v1$/index.html" the second
    // '$' is at index 10 and index 11 holds '/'. That gives "myapp/v1", which is cut at its '/' to
    // "myapp". If that app is registered, no authentication is needed; any other shape falls
    // through to true.
    if (target.startsWith("/$")) {
      int ndx = target.indexOf('$', 2);
      if (ndx > 0 && target.charAt(ndx + 1) == '/') {
        String appID = target.substring(2, ndx);
        ndx = appID.indexOf('/');
        if (ndx > 0) {
          appID = appID.substring(0, ndx);
          AppFactory appFactory = ServerShell.getInstance().getApplication(appID);
          if (appFactory != null) {
            return false; // no authentication
          }
        }
      }
    }
    return true;
  }

  @Override
  public Object getFileOrResource(String appID, String path) {
    // The appID argument must carry a '/' after its first character, or the result is null. For
    // "myapp/v1" and path "img/a.png" the app "myapp" is asked for "v1:/img/a.png". Null is also
    // returned when no such app is registered.
    int ndx = appID.indexOf('/');
    if (ndx > 0) {
      String id = appID.substring(0, ndx);
      AppFactory appFactory = ServerShell.getInstance().getApplication(id);
      if (appFactory != null) {
        String uri = appID.substring(ndx + 1) + ":/" + path;
        return appFactory.getFileOrResource(uri);
      }
    }
    return null;
  }

  private String readPageFile(String path, String name) {
    // The page is looked up in the "apps" subfolder of the given directory, and the path is made
    // canonical before the file check.
    File f = new File(path + "/apps", name);
    try {
      f = f.getCanonicalFile();
      if (!f.isFile()) { throw new FileNotFoundException("file not found"); }
      // Reads as UTF-8 line by line, so every line ending becomes '\n' and the result always ends
      // with a newline.
      try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
        String line;
        StringBuilder buf = new StringBuilder();
        while ((line = in.readLine()) != null) {
          buf.append(line).append('\n');
        }
        return buf.toString();
      }
    } catch (IOException exc) {
      String msg = "Failed loading page " + name + " (" + f + "): " + exc.getMessage();
      ILog.SEVERE(getClass(), msg);
      return "<html><body>"+HTMLUtilities.escapeTagValueString(msg)+"</body></html>";
    }
  }

  // Replaces the lines from the one holding the first mark up to the one holding the second mark.
  private String replaceMarkedBlock(String markName, String text, String newText) {
    // The text is returned unchanged when the mark is missing, sits at index 0, sits on the first
    // line, appears only once, or has no newline after its second occurrence. For
    // "a\n<!--APPIDS-->\nold\n<!--APPIDS-->\nb" the cut runs from the newline after "a" through
    // the newline after the second mark. The result is "a" + newText + "b".
    int pos1 = text.indexOf(markName);
    if (pos1 > 0) {
      int lineStart = text.lastIndexOf('\n', pos1);
      if (lineStart >= 0) {
        int pos2 = text.indexOf(markName, pos1 + 1);
        if (pos2 > 0) {
          pos2 = text.indexOf('\n', pos2);
          if (pos2 > 0) {
            text = text.substring(0, lineStart) + newText + text.substring(pos2 + 1);
          }
        }
      }
    }
    return text;
  }

  /**
   * Returns true only if no printer was mapped to the target yet, and an existing mapping is never
   * replaced. The map is created under the instance lock, but entries are added under the map's
   * own lock, which is the lock that print and isTargetValid use.
   */
  public boolean registerRequestPrinter(String target, IWebServerRequestPrinter requestPrinter) {
    HashMap<String, IWebServerRequestPrinter> storedRequestPrinters;
    synchronized (this) {
      if (requestPrinters == null) {
        requestPrinters = new HashMap<>();
      }
      storedRequestPrinters = requestPrinters;
    }
    synchronized (storedRequestPrinters) {
      return storedRequestPrinters.putIfAbsent(target, requestPrinter) == null;
    }
  }

  /**
   * Removes the mapping only while the target still maps to this same printer. It returns false
   * when nothing was ever registered.
   */
  public boolean unregisterRequestPrinter(String target, IWebServerRequestPrinter requestPrinter) {
    HashMap<String, IWebServerRequestPrinter> storedRequestPrinters = requestPrinters;
    if (storedRequestPrinters != null) {
      synchronized (storedRequestPrinters) {
        return storedRequestPrinters.remove(target, requestPrinter);
      }
    }
    return false;
  }

  @Override
  public boolean isTargetValid(String target) {
    // Registered printer targets are checked first, under the map's lock, so that printers can be
    // added while requests are running.
    HashMap<String, IWebServerRequestPrinter> storedRequestPrinters = requestPrinters;
    if (storedRequestPrinters != null) {
      synchronized (storedRequestPrinters) {
        if (storedRequestPrinters.containsKey(target)) {
          return true;
        }
      }
    }

    // Beyond the fixed set, any command link below "/iiziServerCmd/", any OAuth callback URL and
    // any locations URL is also valid.
    return allowedTargets.contains(target) ||
        target.startsWith("/iiziServerCmd/") ||
        OAuthEngine.isAuthenticationCallbackURL(target) ||
        LocationsManager.isLocationsURL(target);
  }

  /**
   * The JSON replies are marked no-cache so that clients always see current app lists, session
   * lists and keys.
   */
  private static void setJsonHeaders(HttpServletResponse response) throws IOException {
    response.setCharacterEncoding("UTF-8");
    response.setContentType("application/json;charset=utf-8");
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
  }

  @Override
  public void print(PrintWriter writer, String webDirName, String target, int port, boolean ssl, HttpServletRequest requestFields, HttpServletResponse response) throws IOException {
    // Filled by the shell with the server environments this request may access. Apps outside these
    // environments are left out of the lists and are refused by app.json.
    ArrayList<ServerConfigEnvProps> serverEnvs = new ArrayList<>();
    // When the request may reach no environment, a bare "pageOK" page is written in place of the
    // content.
    if (!serverShell.getAccessibleEnvironments(requestFields, serverEnvs)) {
      writer.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>pageOK</body></html>");
      return;
    }

    {
      // A registered printer takes over the whole response for its target, before OAuth and the
      // built-in pages.
      HashMap<String, IWebServerRequestPrinter> storedRequestPrinters = requestPrinters;
      if (storedRequestPrinters != null) {
        IWebServerRequestPrinter requestPrinter;
        synchronized (storedRequestPrinters) {
          requestPrinter = storedRequestPrinters.get(target);
        }
        if (requestPrinter != null) {
          requestPrinter.print(writer, webDirName, target, requestFields, response);
          return;
        }
      }
    }
    // OAuth callback URLs are fully handled by the engine when it reports true.
    if (OAuthEngine.getCurrentInstance().processAuthenticationCallbackURL(target, requestFields, response)) {
      return;
    }

    if (target.equals("/iiziGoDesigner.html") ||
        target.equals("/iiziGoDesignViewer.html")) {
      throw new FileNotFoundException(target);
    }

    // From here on the static shell instance is used; it shadows the field of the same name.
    ServerShell serverShell = ServerShell.getInstance();
    String query = requestFields.getQueryString();
    if (target.startsWith("/iiziServerCmd/")) {
      // The links of the commands page: /iiziServerCmd/{command}/{appID}
      String[] parts = target.split("/", 4);
      if (parts.length != 4) {
        throw new FileNotFoundException("File not found: " + target);
      }
      query = "cmd=" + parts[2] + "&app=" + parts[3];
      target = "/iiziServerCmd";
    }
    // A null query is parsed as empty. A parse error fails the request before any page is built.
    ClientParams params = new ClientParams(serverShell, query != null ? query : "", false);
    if (params.error != null) {
      throw new IOException("Invalid request format: " + params.error);
    }
    String address = params.getParameterValue("addr");
    String host;
    // An explicit addr parameter wins. Its port comes from the port parameter when that parses,
    // and otherwise from the method's port argument. An address holding ':' is treated as IPv6 and
    // bracketed, so "fe80::1" on 8080 gives "[fe80::1]:8080".
    if (address != null) {
      String portStr = params.getParameterValue("port");
      try {
        if (portStr != null) {
          port = Integer.parseInt(portStr);
        }
      } catch (NumberFormatException exc) {
      }
      host = address.indexOf(':') < 0 ? address + ":" + port : '[' + address + "]:" + port;
    } else {
      host = requestFields.getRequestURL().toString();
      int ndx = host.indexOf("://");
      if (ndx > 0) {
        host = host.substring(ndx + 3);
      }
      ndx = host.indexOf('/');
      if (ndx > 0) {
        host = host.substring(0, ndx);
      }
      ndx = host.indexOf(':');
      address = ndx >= 0 && host.indexOf(':', ndx + 1) < 0 ? host.substring(0, ndx) : host;
    }
    String title = host;
    String text = "";
    String heading = "";
    System.err.println("Request: " + target + ", query = " + query);
    switch (target) {
      case "/apps":
        // The apps page lists each app of the accessible environments. Outside development mode,
        // only apps marked available for browsers are listed.
        heading = title = this.develServer ? "IIZI Development Server" : "IIZI Production Server";
        text = readPageFile(webDirName, develServer ? "iiziServer-devel-index.html" : "iiziServer-prod-index.html");
        StringBuilder idBuffer = new StringBuilder();
        for (AppFactory appFactory : serverShell.getApplications()) {
          if (!serverEnvs.contains(appFactory.getServerConfigEnvProps())) {
            continue;
          }
          if (!SystemConfig.isDevelopmentMode) {
            if (!appFactory.getModuleSettings().getModuleApp().isAvailableForBrowsers()) {
              continue;
            }
          }
          String id = appFactory.getAppID();
          // The ID is URI-encoded for use in link queries, while the raw id is used in the visible
          // cell and the icon path.
          String appID = Utilities.encodeURIComponent(id);
          String userInfo = "&user=" + Utilities.encodeURIComponent("iiziRun Developer") +
              "&pw=" + Utilities.encodeURIComponent("secret");
          String runDesc = appFactory.getServerConfigEnvProps().getDescription();
          if (runDesc == null) {
            runDesc = (ssl ? "Secure " : "") + "iiziServer (without description) at " + host;
          }
          String appDesc = appFactory.getModuleSettings().getDescription();
          if (appDesc == null) {
            appDesc = "n/a";
          }
          appDesc = Utilities.encodeURIComponent(appDesc);
          runDesc = Utilities.encodeURIComponent(runDesc);
          String jsHost = Utilities.encodeURIComponent(address);

          idBuffer.append("<tr><td class=\"izItem\">");

          boolean iconAvailable = false;
          {
            ModuleApp moduleApp = appFactory.getModuleSettings().getModuleApp();
            IImageTarget svgTarget = moduleApp.getIconSVG();
            if (svgTarget != null) {
              ClientImageData clientImageData = svgTarget.getClientImageData();
              if (clientImageData != null) {
                String iconSVG = clientImageData.getSVGString(48.0, 48.0);
                if (iconSVG != null) {
                  idBuffer.append("<div style='text-align:center'>")
                      .append(iconSVG)
                      .append("</div>");
                  iconAvailable = true;
                }
              }
            } else {
              IImageTarget bitmapTarget = moduleApp.getIconBitmap();
              if (bitmapTarget != null) {
                ClientImageData clientImageData = bitmapTarget.getClientImageData();
                if (clientImageData != null) {
                  String iconFile = clientImageData.getDefaultResource();
                  if (iconFile != null) {
                    // The bitmap is linked through the "$id/" prefix, which doAuthenticate treats
                    // as an app-served path.
                    idBuffer.append("<div style='text-align:center'><img width='48' height='48' src='$")
                        .append(id).append('/').append(iconFile).append("'></img></div>");
                    iconAvailable = true;
                  }
                }
              }
            }
          }
          if (!iconAvailable) {
            idBuffer.append("<div style='text-align:center'><div style='display:inline-block;background-color:#ccc;width:48px;height:48px;border-radius:7px'></div></div>");
          }

          String urlRun = "/iiziApp.html";

          // The "start" link and the per-language links carry the developer user parameters. The
          // "login" link leaves them out, so the app asks for a user name and password.
          idBuffer.append(id)
              .append("</td>").append("<td class=\"izOpenItem\"><a title=\"Open iiziApp\" href=\"")
              .append(urlRun).append("?0:0&app=").append(appID)
              .append(userInfo).append("\">start</a>");

          for (String lang : appFactory.getPossibleLanguages()) {
            idBuffer
                .append(", <a title=\"Open iiziApp (" + lang + ")\" href=\"")
                .append(urlRun).append("?0:0&app=").append(appID)
                .append("&lang=").append(Utilities.encodeURIComponent(lang))
                .append(userInfo).append("\">").append(HTMLUtilities.escapeTagValueString(lang)).append("</a>");
          }
          idBuffer
              .append(", <a title=\"Open iiziApp with User name/Password prompt\" href=\"")
              .append(urlRun).append("?0:0&app=").append(appID)
              .append("\">login</a>");

          // Each session of the developer user gets a link, plus a "newest" link that passes
          // sid=-1. Nothing is added for user entries with no session IDs.
          for (UserSessions userSessions : serverShell.getActiveUserSessions().getUserSessions(id, "iiziRun Developer")) {
            String[] sids = userSessions.getSessionIDs();
            if (sids.length > 0) {
              idBuffer.append("<br>")
                  .append("<a title=\"Open iiziApp (newest session)\" href=\"")
                  .append(urlRun).append("?0:0&app=").append(appID)
                  .append(userInfo).append("&sid=-1\">newest</a>");
              for (String sid : sids) {
                idBuffer
                    .append(", <a title=\"Open iiziApp (session " + sid + ")\" href=\"")
                    .append(urlRun).append("?0:0&app=").append(appID)
                    .append(userInfo).append("&sid=").append(sid).append("\">").append(sid)
                    .append("</a>");
              }
            }
          }
          
          String urlParams = new StringBuilder("id=").append(appID).append("&descr=").append(appDesc)
              .append("&addr=").append(jsHost).append("&port=").append(port).append("&ssl=").append(ssl)
              .append("&sdescr=").append(runDesc).toString();

          idBuffer.append("</td><td class=\"izOpenItem\"><a title=\"Launch in iiziRun Developer\" href=\"")
              .append("iizirundev://run?").append(urlParams).append("\">launch</a> &nbsp; ")
              .append("<a title=\"Define app in iiziRun Developer\" href=\"")
              .append("iizirundev://define?").append(urlParams).append("\">define</a></td>");

          idBuffer.append("<td class=\"izOpenItem\"><a title=\"Launch in iiziRun Custom\" href=\"")
              .append("iizirun://run?").append(urlParams).append("\">launch</a> &nbsp; ")
              .append("<a title=\"Define app in iiziRun Custom\" href=\"")
              .append("iizirun://define?").append(urlParams).append("\">define</a></td>");

          // The VS Viewer and restart columns exist only on the development server.
          if (this.develServer) {
            String vsViewerUrl = "/iiziVSViewer.html";
            idBuffer.append("<td class=\"izOpenItem\"><a title=\"Open VS Viewer to work with a session\" href=\"")
                .append(vsViewerUrl).append("?0:0&app=").append(appID)
                .append("\">open</a></td>");
            
            idBuffer.append("<td class=\"izOpenItem\"><a title=\"Restart application (stops all user sessions)\" href=\"")
                .append("/iiziServerCmd?cmd=restart&app=").append(appID)
                .append("\">restart</a></td>");
          }

          // The last column offers "reload" only when the definition reports a change. It shows
          // "n/a" when nothing changed and "auto" when the app has no definition.
          AppDefinition appDefinition = appFactory.getAppDefinition();
          if (appDefinition != null) {
            if (appDefinition.hasAppChanged()) {
              idBuffer.append("<td class=\"izOpenItem\"><a title=\"Reload application (without stopping user sessions)\" href=\"")
                  .append("/iiziServerCmd?cmd=reload&app=").append(appID)
                  .append("\">reload</a></td>");
            } else {
              idBuffer.append("<td class=\"izOpenItem\">n/a</td>");
            }
          } else {
            idBuffer.append("<td>auto</td>");
          }

          idBuffer.append("</tr>");
        }
        // The generated rows replace the template's APPIDS block.
        text = replaceMarkedBlock("APPIDS", text, idBuffer.toString());
        // The marker is 17 characters long, so 17 is skipped after it. It is replaced by the
        // escaped device selector match for the browser's User-Agent, or by a notice when the
        // header is missing or empty. A marker at index 0 is left as it is.
        int ndx = text.indexOf("<!--%MATCHERS%-->");
        if (ndx > 0) {
          String userAgent = requestFields.getHeader("User-Agent");
          if (userAgent == null || userAgent.isEmpty()) {
            userAgent = "Missing User-Agent header field";
          } else {
            userAgent = HTMLUtilities.escapeString(DeviceMatch.getSelectorMatch(userAgent), true);
          }
          text = text.substring(0, ndx) + userAgent + text.substring(ndx + 17);
        }
        break;
      // The commands page exists only on the development server. An empty query lists every
      // registered app with a restart link, without the environment filter. Any other query runs a
      // command.
      case "/iiziServerCmd":
        if (!this.develServer) {
          throw new FileNotFoundException("Server Commands is not present in the IIZI Production Server");
        }
        if (query == null || query.isEmpty()) {
          title = "IIZI Development Server Commands";
          heading = "IIZI Development Server Commands";
          text = readPageFile(webDirName, "iiziServer-devel-commands.html");
          idBuffer = new StringBuilder();
          {
            for (AppFactory appFactory : serverShell.getApplications()) {
              String id = appFactory.getAppID();
              idBuffer.append("<tr><td class=\"izItem\">")
                  .append(id).append("</td>")
                  .append("<td class=\"izOpenItem\"><a title=\"Restart application and kill all user sessions\" href=\"")
                  .append("/iiziServerCmd/restart/").append(id)
                  .append("\">restart</a></td></tr>");
            }
          }
          text = replaceMarkedBlock("APPIDS", text, idBuffer.toString());
        } else {
          title = "IIZI Development Server Command";
          heading = "IIZI Development Server Command";
          text = readPageFile(webDirName, "iiziServer-devel-done.html");
          String message = "<b>Invalid or missing server command.</b>";
          String[] queryParts = query.split("&");
          // The query must be exactly "cmd=...&app=..." in that order; anything else keeps the
          // invalid-command message. Only the app value is URL-decoded.
          if (queryParts.length == 2 && queryParts[0].startsWith("cmd=") && queryParts[1].startsWith("app=")) {
            message = runServerCommand(serverShell, queryParts[0].substring(4),
                URLDecoder.decode(queryParts[1].substring(4), StandardCharsets.UTF_8));
          }
          // The message is HTML produced by runServerCommand, with its values already escaped, so
          // it is inserted as is.
          text = text.replace("%%MSG%%", message);
        }
        break;
      // The JSON endpoints write their own body and return, which skips the placeholder filling
      // below.
      case "/iizi/iiziRun/apps.json":
        setJsonHeaders(response);
        writeAppsJson(serverShell, writer, params, serverEnvs);
        return;
      case "/iizi/iiziRun/app.json":
        setJsonHeaders(response);
        writeAppJson(serverShell, writer, params, serverEnvs);
        return;
      case "/iizi/iiziRun/pkey.json":
        setJsonHeaders(response);
        writePkeyJson(serverShell, writer, params);
        return;
      case "/iizi/VSViewer/init.json":
        if (!this.develServer) {
          throw new FileNotFoundException("VSViewer is not present in the iiziServer in Production mode");
        }
        setJsonHeaders(response);
        writeInitJson(serverShell, writer, params, serverEnvs);
        return;
      case "/iiziGoDesigner.html":
      case "/iiziGoDesignViewer.html":
      case "/apps/iiziGo-index.html":
        throw new FileNotFoundException("iiziGo Designer files are not available on iiziServer");
      case "/iiziVSViewer.html":
        throw new FileNotFoundException("IIZI VS Viewer files are not available on IIZI Production Server");
      case "/locations":
        locationReceiver.processLocationURL(requestFields);
        return;
      default:
        throw new FileNotFoundException("File not found: " + target);
    }
    // Shared placeholders of all the HTML templates are filled last. Title, heading and host are
    // escaped, while the server URL gets its scheme from the ssl flag.
    text = text.replace("%%DEVEL%%", SystemConfig.isDevelopmentMode ? "Development " : "");
    text = text.replace("%%TITLE%%", HTMLUtilities.escapeTagValueString(title));
    text = text.replace("%%HEAD%%", HTMLUtilities.escapeTagValueString(heading));
    text = text.replace("%%SERVER%%", (ssl ? "https://" : "http://") + HTMLUtilities.escapeTagValueString(host));
    // The footer shows the build version, and the "(C)" in the notice is turned into the &copy;
    // entity.
    String footer = "<p><hr><p style=\"font-size:8pt\">iiziServer version " + SystemConfig.VERSION_BUILD + ". " +
        "(C) Copyright Example Software Company, 2023. All rights reserved.".replace("(C)", "&copy;");

    text = text.replace("%%FOOTER%%", footer);
    writer.print(text);
  }

  /**
   * The command is in end and the decoded application ID in appID. Only "restart" and "reload" are
   * known, and each result is an HTML message with escaped values.
   */
  private String runServerCommand(ServerShell serverShell, String end, String appID) {
    switch (end) {
      case "restart":
      case "reload":
        AppDefinition appDefinition = null;
        // The loop does not stop at a match, so the definition of the last app with this ID is
        // used. An app without a definition is reported as unknown.
        for (AppFactory appFactory : serverShell.getApplications()) {
          if (appFactory.getAppID().equals(appID)) {
            appDefinition = appFactory.getAppDefinition();
          }
        }
        if (appDefinition == null) {
          return "Unknown application ID <b>" + HTMLUtilities.escapeTagValueString(appID) + "</b>";
        }
        try {
          if (end.equals("restart")) {
            System.err.println("\n>>> Server command: restart appID " + appID + "\n");
            // Restart stops all user sessions of the application
            for (UserSessions userSessions : serverShell.getActiveUserSessions().getUserSessions(appID, null)) {
              for (AppSessionGyro appSession : userSessions.getAllAppSessionGyros()) {
                appSession.dispose();
              }
            }
          }
          // Both commands end in the same reload call. Any exception is logged and returned as a
          // failure message, not thrown.
          appDefinition.reload(serverShell, true);
        } catch (Exception e) {
          ILog.SEVERE(getClass(), "Server command " + end + " failed for application ID " + appID, e);
          return "Failed to " + end + " application ID <b>" + HTMLUtilities.escapeTagValueString(appID) + "</b>: " +
              HTMLUtilities.escapeTagValueString(String.valueOf(e.getMessage()));
        }
        return (end.equals("restart") ? "Restarted" : "Reloaded") + " application ID <b>" + HTMLUtilities.escapeTagValueString(appID) + "</b> successfully.";
      default:
        return "Unknown command: \"" + HTMLUtilities.escapeTagValueString(end) + "\" for application ID \"" +
            HTMLUtilities.escapeTagValueString(appID) + "\"";
    }
  }

  /**
   * The VS Viewer JSON is written by hand:
   * {"type":2,"apps":[{"i":id},...],"sessions":[{"user":..,"app":..,"sids":[..]}]}. Apps are
   * limited to the accessible environments and sorted by the shared collator. The sessions list
   * covers every active user session, sorted by user ID.
   */
  private void writeInitJson(ServerShell serverShell, PrintWriter writer, ClientParams params, ArrayList<ServerConfigEnvProps> serverEnvs) {
    int count;
    ArrayList<String> appIDs = new ArrayList<>();
    for (AppFactory appFactory : serverShell.getApplications()) {
      if (serverEnvs.contains(appFactory.getServerConfigEnvProps())) {
        String id = appFactory.getAppID();
        appIDs.add(id);
      }
    }
    Collator coll = Utilities.COLLATOR;
    appIDs.sort(coll);
    UserSessions[] userSessionsArray = serverShell.getActiveUserSessions().getUserSessions();
    Arrays.sort(userSessionsArray, (us1, us2) -> {
      return coll.compare(us1.getUserIdentifier().getUserID(), us2.getUserIdentifier().getUserID());
    });
    writer.print("{\"type\":2,\"apps\":[");
    count = 0;
    for (String appID : appIDs) {
      // The count flag puts a comma, written with println and so followed by a newline, before
      // every entry except the first; the same pattern is used for the sessions and the sids.
      if (count != 0) {
        writer.println(',');
      } else {
        count = 1;
      }
      writer.print("{\"i\":\"" + appID + "\"}");
    }
    count = 0;
    writer.print("],\"sessions\":[");
    for (UserSessions userSessions : userSessionsArray) {
      if (count != 0) {
        writer.println(',');
      } else {
        count = 1;
      }
      writer.print("{\"user\":\"" + userSessions.getUserIdentifier().getUserID() + "\",\"app\":\"" + userSessions.getAppID() + "\",\"sids\":[");
      int count2 = 0;
      for (String sid : userSessions.getSessionIDs()) {
        if (count2 != 0) {
          writer.println(',');
        } else {
          count2 = 1;
        }
        writer.print("\"" + sid + "\"");
      }
      writer.print("]}");
    }
    writer.print("]}");
  }

  /**
   * Every JSON reply starts with these fields, including the cached server public key under "SPK".
   * A JSON failure here is turned into an InternalError.
   */
  private void fillServerInfo(ServerShell serverShell, JSONObject json, ClientParams params) {
    try {
      json.put("program", "iiziServer");
      json.put("version", 1);
      json.put("descr", "Description of this server");
      json.put("SPK", getServerPublicKey2());
    } catch (JSONException exc) {
      throw new InternalError("Failed building JSON", exc);
    }
  }

  /**
   * Answers pkey.json with only the server information, so a client can get the public key before
   * it sends encrypted credentials.
   */
  private void writePkeyJson(ServerShell serverShell, PrintWriter writer, ClientParams params) {
    JSONObject json = new JSONObject();
    fillServerInfo(serverShell, json, params);
    writer.print(json.toString());
  }

  /**
   * Lists the apps of the accessible environments, sorted by ID with the default-locale collator.
   * Outside development mode, only apps available for phones or tablets are listed. A missing name
   * falls back to the ID and a missing description to "n/a".
   */
  private void writeAppsJson(ServerShell serverShell, PrintWriter writer, ClientParams params, ArrayList<ServerConfigEnvProps> serverEnvs) {
    try {
      JSONObject rootJson = new JSONObject();
      fillServerInfo(serverShell, rootJson, params);
      JSONArray apps = new JSONArray();
      rootJson.put("apps", apps);
      AppFactory[] appFactories = serverShell.getApplications();
      Collator coll = Collator.getInstance();
      Arrays.sort(appFactories, (a1, a2) -> coll.compare(a1.getAppID(), a2.getAppID()));
      for (AppFactory appFactory : appFactories) {
        if (!serverEnvs.contains(appFactory.getServerConfigEnvProps())) {
          continue;
        }
        ModuleApp moduleApp = appFactory.getModuleSettings().getModuleApp();
        if (SystemConfig.isDevelopmentMode ||
            moduleApp.isAvailableForPhones() ||
            moduleApp.isAvailableForTablets()) {
          String appName = moduleApp.getName();
          String appID = appFactory.getAppID();
          String appDesc;
          if (appName == null) {
            appName = appID;
          }
          appDesc = moduleApp.getDescription();
          if (appDesc == null) {
            appDesc = "n/a";
          }
          JSONObject app = new JSONObject();
          app.put("id", appID);
          app.put("name", appName);
          app.put("descr", appDesc);
          putAppIcon(appFactory, moduleApp, app);
          apps.put(app);
        }
      }
      writer.print(rootJson.toString());
    } catch (JSONException exc) {
      throw new InternalError("Failed building JSON", exc);
    }
  }

  /**
   * Adds {"f": name, "m": RFC date, "s": size} to filesJson. "$dir$rest", such as
   * "$myapp$css/a.css", resolves "rest" under the web mapping of "dir". Names containing "-build-"
   * are first looked up as a whole mapping. Otherwise the name is resolved against webDirectory. A
   * missing file or a modification time that is not positive throws.
   */
  private void addDependentFile(String dependentFile, File webDirectory, ServerShell serverShell, JSONArray filesJson) throws IOException, JSONException {
    if (dependentFile.isEmpty()) {
      throw new IOException("Illegal file name: empty");
    }
    File file = null;
    if (dependentFile.charAt(0) == '$') {
      int ndx = dependentFile.indexOf("$", 1);
      if (ndx < 0) {
        throw new FileNotFoundException("Dependent ($)-file \"" + dependentFile + "\" is not found");
      }
      File appDirectory = serverShell.getWebServerMapping(dependentFile.substring(1, ndx));
      file = new File(appDirectory, dependentFile.substring(ndx + 1));
    } else {
      if (dependentFile.contains("-build-")) {
        file = serverShell.getWebServerMapping(dependentFile);
      }
      if (file == null) {
        file = new File(webDirectory, dependentFile);
      }
    }
    if (!file.isFile()) {
      throw new FileNotFoundException("Dependent file \"" + dependentFile + "\" is not found");
    }
    long lastModified = file.lastModified();
    if (lastModified <= 0) {
      throw new FileNotFoundException("Dependent file \"" + dependentFile + "\" is not found: last modified failed");
    }
    String lastModifiedText = RFCDate.getCurrentUTC(new Date(lastModified));
    JSONObject fileJson = new JSONObject();
    filesJson.put(fileJson);
    fileJson.put("f", dependentFile);
    fileJson.put("m", lastModifiedText);
    fileJson.put("s", file.length());
  }

  /**
   * Answers app.json for the app chosen by the "app" parameter. The app must belong to an
   * accessible environment and be available for phones or tablets; there is no development-mode
   * exception here. Each failed check throws IOException.
   */
  private void writeAppJson(ServerShell serverShell, PrintWriter writer, ClientParams params, ArrayList<ServerConfigEnvProps> serverEnvs) throws IOException {
    AppFactory appFactory = params.app;
    if (appFactory == null) {
      throw new IOException("Invalid request format: missing application (\"app\")");
    }
    if (!serverEnvs.contains(appFactory.getServerConfigEnvProps())) {
      throw new IOException("Access denied: appID " + appFactory.getAppID());
    }
    {
      ModuleApp moduleApp = appFactory.getModuleSettings().getModuleApp();
      if (!(moduleApp.isAvailableForPhones() || moduleApp.isAvailableForTablets())) {
        throw new IOException("Access denied: appID " + appFactory.getAppID() + " not available for Phones or Tablets");
      }
    }
    // Both values are resolved on the first call and kept for later requests.
    if (rootDirectory == null) {
      rootDirectory = new File(serverShell.getRootDirectory());
    }
    if (appHTMLSourceInfo == null) {
      File iiziAppTemplateFile = new File(rootDirectory, "iiziApp.html");
      appHTMLSourceInfo = HTMLSourcesManager.getInstance(serverShell.getWebServerCompression(), serverShell.getSourceResolver()).getHTMLSourceInfo(iiziAppTemplateFile);
    }
    try {
      String userID;
      String content = null;
      JSONObject rootJson = new JSONObject();
      fillServerInfo(serverShell, rootJson, params);
      // The mere presence of an "auth" parameter makes the reply hold only the server info and the
      // credential check. Without it the full app description is sent as well.
      boolean authenticated = params.getParameterValue("auth") != null;
      String appID = appFactory.getAppID();
      if (!authenticated) {
        boolean useLocalSources = "true".equals(params.getParameterValue("local"));
        // Development sources are served only when no compression is configured, no compressed
        // configuration exists and the client asks with devel=true.
        boolean develMode = !(SystemConfig.WEB_COMPRESS || serverShell.doCompressNormalHTML()) &&
            !appHTMLSourceInfo.isCompressedConfigPresent(useLocalSources) &&
            "true".equals(params.getParameterValue("devel"));
        HTMLSourceInfo.Config config = appHTMLSourceInfo.getConfig(useLocalSources, develMode);

        putAppIcon(appFactory, appFactory.getModuleSettings().getModuleApp(), rootJson);

        {
          JSONArray langs = new JSONArray();
          rootJson.put("langs", langs);
          for (String lang : appFactory.getPossibleLanguages()) {
            langs.put(lang);
          }
        }

        {
          JSONArray cssFiles = new JSONArray();
          rootJson.put("css", cssFiles);
          // Files under "common/" are left out of the css and js lists but not out of the amd
          // list. A missing dependent file aborts the whole request.
          for (String dependentFile : config.cssList) {
            if (dependentFile.startsWith("common/")) {
              continue;
            }
            addDependentFile(dependentFile, rootDirectory, serverShell, cssFiles);
          }
        }

        {
          JSONArray jsFiles = new JSONArray();
          rootJson.put("js", jsFiles);
          for (String dependentFile : config.jsList) {
            if (dependentFile.startsWith("common/")) {
              continue;
            }
            addDependentFile(dependentFile, rootDirectory, serverShell, jsFiles);
          }
        }

        {
          JSONArray amdFiles = new JSONArray();
          rootJson.put("amd", amdFiles);
          for (String dependentFile : config.amdList) {
            addDependentFile(dependentFile, rootDirectory, serverShell, amdFiles);
          }
        }

        {
          JSONObject settings = new JSONObject();
          rootJson.put("settings", settings);
          for (Map.Entry<?, ?> entry : config.settings.entrySet()) {
            settings.put((String) entry.getKey(), entry.getValue());
          }
        }

        Collator coll = Utilities.COLLATOR;
        // Users are sorted by ID, and only users with at least one session ID are listed.
        ArrayList<UserSessions> userSessionsArray = serverShell.getActiveUserSessions().getUserSessions(appID, null);
        Collections.sort(userSessionsArray, (us1, us2) -> {
          return coll.compare(us1.getUserIdentifier().getUserID(), us2.getUserIdentifier().getUserID());
        });
        {
          JSONArray users = new JSONArray();
          rootJson.put("users", users);
          for (UserSessions userSessions : userSessionsArray) {
            String[] sids = userSessions.getSessionIDs();
            if (sids.length > 0) {
              JSONObject user = new JSONObject();
              users.put(user);
              user.put("id", userSessions.getUserIdentifier().getUserID());
              user.put("sid", new JSONArray(Arrays.asList(sids)));
            }
          }
        }
      }
      // The user "*" skips the credential check.
      userID = params.user.getUserID();
      if (!userID.equals("*")) {
        String clientPublicKey = params.getParameterValue("pk");
        String userPassword = "";
        if (clientPublicKey == null) {
          ILog.WARNING(getClass(), "Client authentication skipped, iiziRun too old (?): missing client public key 'pk' in query: " + params.query);
          content = "iiziRun version too old, please update (server is missing client public key)";
        } else {
          String encodedUserNamePassword = params.getParameterValue("epw");
          if (encodedUserNamePassword == null) {
            ILog.WARNING(getClass(), "Client authentication skipped, iiziRun too old (?): missing encrypted client password 'epw' in query: " + params.query);
            content = "iiziRun version too old, please update (server is missing encrypted password)";
          } else {
            DHKey key = getDHKey();
            try {
              // The client's public key and the server's key decrypt "epw" into UTF-8 text. The
              // password lies between the first and second tab, so "alice\tpw\tx" yields "pw".
              // Text with fewer than two tabs, a missing field or a decryption failure sets an
              // error message in content.
              byte[] bytes = key.decrypt(clientPublicKey, encodedUserNamePassword);
              String pw = new String(bytes, "UTF-8");
              int ndx = pw.indexOf('\t');
              int ndx2 = pw.indexOf('\t', ndx + 1);
              if (ndx2 < 0) {
                ILog.WARNING(getClass(), "Password encoding is invalid");
                content = "iiziRun version too old, please update";
              } else {
                userPassword = pw.substring(ndx + 1, ndx2);
              }
            } catch (Exception exc) {
              ILog.WARNING(getClass(), "Failed decrypting the client password", "Query = " + params.query, exc);
              content = "iiziRun version too old, please update (server failed decrypting password)";
            }
          }
        }
        if (content == null) {
          // An existing authentication among the active sessions is reused, and "found" reports
          // whether one was present. Only without it is the password validated.
          UserAuthenticationInfo userAuthenticationInfo = serverShell.getActiveUserSessions().getUserAuthentication(params);
          rootJson.put("found", userAuthenticationInfo != null);
          if (userAuthenticationInfo == null) {
            userAuthenticationInfo = UserAuthentication.getInstance().validateUser(params.user, appFactory, userPassword);
          }
          if (!userAuthenticationInfo.result.isSuccessful()) {
            content = userAuthenticationInfo.result.englishMessage;
          }
        }
      }
      // On success content is null, and org.json's put with a null value removes the key, so
      // "error" appears only when something failed.
      rootJson.put("error", content);
      writer.print(rootJson.toString());
    } catch (JSONException exc) {
      throw new InternalError("Failed building JSON", exc);
    }
  }

  @Override
  public File getCustomizedAppHTML(File webDirectory, String appID, String query) {
    AppFactory appFactory = serverShell.getApplication(appID);
    return appFactory != null ? appFactory.getCustomizedAppHTML(serverShell, webDirectory, query) : null;
  }

  /**
   * Adds an "icon" data URI to rootNode when icon bytes can be read. A valid SVG definition is
   * preferred. Otherwise a valid bitmap icon is used, but only a PNG, JPEG or GIF one.
   */
  private void putAppIcon(AppFactory appFactory, ModuleApp moduleApp, JSONObject rootNode) {
    byte[] iconBytes = null;
    ImageType iconType = null;
    {
      IImageTarget iconTarget = moduleApp.getIconSVG();
      if (iconTarget instanceof SVGDefinition && iconTarget.isImageTargetValid()) {
        SVGInfo svgInfo = ((SVGDefinition) iconTarget).getSVGInfo();
        if (svgInfo != null) {
          iconType = ImageType.SVG;
          iconBytes = svgInfo.getSVGForHTML().getBytes(StandardCharsets.UTF_8);
        }
      }
      if (iconBytes == null) {
        iconTarget = moduleApp.getIconBitmap();
        if (iconTarget != null && iconTarget.isImageTargetValid()) {
          ClientImageData clientImageData = iconTarget.getClientImageData();
          if (clientImageData != null) {
            String modulePath = clientImageData.getDefaultResource();
            if (modulePath != null) {
              // The resource path "app$path" becomes the module path "app:path". For
              // "myapp$img/icon.png" that is "myapp:img/icon.png", and the extension "png" then
              // picks the image type.
              int ndx = modulePath.indexOf('$');
              if (ndx > 0) {
                modulePath = modulePath.substring(0, ndx) + ":" + modulePath.substring(ndx + 1);
                ndx = modulePath.lastIndexOf('.');
                if (ndx > 0) {
                  String type = modulePath.substring(ndx + 1);
                  iconType = ImageType.fromExtension(type);
                  if (iconType == ImageType.PNG || iconType == ImageType.JPEG || iconType == ImageType.GIF) {
                    // The icon is read from a plain file or from a jar resource. A read failure is
                    // swallowed and leaves the icon out.
                    Object data = appFactory.getFileOrResource(modulePath);
                    URI uri = null;
                    if (data instanceof File) {
                      uri = ((File) data).toURI();
                    } else if (data instanceof WSJarResourceFile) {
                      uri = ((WSJarResourceFile) data).getURI();
                    }
                    if (uri != null) {
                      try {
                        iconBytes = IOUtils.toByteArray(uri);
                      } catch (IOException exc) {
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    if (iconBytes != null) {
      // iconType is always set whenever iconBytes is, so the media type of the data URI matches
      // the bytes.
      rootNode.put("icon", "data:" + iconType.mediaType + ";base64," + Utilities.encodeBase64(iconBytes));
    }
  }
}
