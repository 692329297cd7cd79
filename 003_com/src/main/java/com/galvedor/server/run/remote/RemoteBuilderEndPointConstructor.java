package com.galvedor.server.run.remote;

import com.galvedor.ILog;
import com.galvedor.IPrintAdapter;
import com.galvedor.PropProgressMonitor;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.run.common.BuildEnvironment;
import com.galvedor.run.common.BuildReply;
import com.galvedor.run.common.CodeModifier;
import com.galvedor.run.common.CommonBuilder;
import com.galvedor.run.common.CommonJobs;
import com.galvedor.run.common.ICommonJobCreator;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.ServerShell;
import com.galvedor.server.app.AppFactory;
import com.galvedor.text.KString;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates the end points of the remote builder clients, which get an iiziRun (Cordova) app built by this server with
 * {@link CommonBuilder}. A client connects to "/iizi/builder.ws" and sends messages of UTF-8 text (as binary messages, which the
 * web server takes) and gets text messages:
 * <ol>
 * <li>the build settings, a JSON object of {@link RuntimeBuilderSettings} field values ("app_id", "app_name", "build_android",
 * ...; a KString field takes its text), and "text_table": the reference ("module:/text/table") of the text table of the app's
 * texts in the app "srv_app_id" that this server holds. The server sets up the build environment and answers
 * <code>{"upload":"/|izupload/&lt;buildId&gt;"}</code>, or <code>{"error":"..."}</code>;</li>
 * <li>it then may POST the assets of the app (icons, Firebase files) to the upload URL: they go to the uploads directory of the
 * build, which is the assets directory of the settings; a part named by a path (icons/android/96.png) goes to that path there;</li>
 * <li><code>"build"</code>: the app is built and the server answers <code>{"reply":"&lt;BuildReply&gt;","files":[names]}</code>, then
 * sends each built file (APK, AAB) as a binary message, in the order of the names.</li>
 * </ol>
 * Each line the build prints is sent as <code>{"print":"text"}</code>; while a request runs, the server pings the client every 5 s.
 * Closing the connection stops a running build and deletes its files.
 */
public class RemoteBuilderEndPointConstructor implements IEndPointConstructor<Boolean> {

	private static final String CONTEXT_PATH = "/iizi/builder.ws";
	private static final String UPLOAD_PATH = "/|izupload/";

	private final boolean deleteBuildDirectory;

	/**
	 * @param deleteBuildDirectory true to delete the directory of a remote build when its connection ends
	 */
	public RemoteBuilderEndPointConstructor(boolean deleteBuildDirectory) {
		this.deleteBuildDirectory = deleteBuildDirectory;
	}

	@Override
	public String[] getHandledContextPaths() {
		return new String[] { CONTEXT_PATH };
	}

	@Override
	public Boolean isHandled(ServerShell server, IWebSocketComm wsComm, String path, String query,
			Map<String, List<String>> parameterMap) {
		return CONTEXT_PATH.equals(path) ? Boolean.TRUE : null;
	}

	@Override
	public IEndPoint createInstance(ServerShell server, long serverSessionId, IWebSocketComm wsComm, String path, String query,
			Map<String, List<String>> parameterMap, Object acceptedObject) {
		return new RemoteBuilderEndPoint(server, serverSessionId, wsComm);
	}

	/**
	 * The end point of one remote build.
	 */
	private final class RemoteBuilderEndPoint implements IEndPoint, IServerWebSocketCommListener, IWSUploaderAcceptor {

		private final ServerShell server;
		private final long serverSessionID;
		private final int buildId;
		private final SessionInfo sessionInfo;
		private final File buildDirectory;
		private volatile CommonBuilder builder;
		private volatile boolean disposed;
		/** Runs the requests of the client in turn */
		private final ExecutorService requests = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());

		RemoteBuilderEndPoint(ServerShell server, long serverSessionID, IWebSocketComm wsComm) {
			this.server = server;
			this.serverSessionID = serverSessionID;
			this.buildId = (int) serverSessionID;
			// Each connection builds in its own directory under the upload staging directory,
			// named by the build id.
			buildDirectory = new File(server.getWSUploaderService().getFileUploadStagingDirectory(), "remote-build-" + buildId);
			sessionInfo = new SessionInfo(serverSessionID, wsComm.getSocketAddress(), wsComm.getRemoteHost());
			sessionInfo.setPrivateData(STORAGE_NAME, this);
			sessionInfo.assignRemoteAddress(wsComm.getSocketAddress(), wsComm.getRemoteHost(), wsComm.getDomain(), wsComm.getPort(),
					wsComm.isSecure());
			sessionInfo.assignServerSessionID(serverSessionID);
		}

		/** Sets up the build environment and the builder of the settings. */
		private void prepare(IWebSocketComm comm, JSONObject json) throws Exception {
			PropCnr props = new PropCnr();
			File assets = new File(buildDirectory, "uploads");
			// "text_table" is taken out before the fields are set, because it is not a field of
			// the settings.
			Object textTable = json.remove("text_table");
			RuntimeBuilderSettings settings = new RuntimeBuilderSettings(props,
					textTable == null ? null : getTextTable(json.optString("srv_app_id", null), textTable.toString()), assets, buildDirectory, false);
			// Every other key must name a public field of RuntimeBuilderSettings with a matching
			// type. An unknown key or a wrong value type throws, and the client gets {"error"}.
			for (String key : json.keySet()) {
				Field field = RuntimeBuilderSettings.class.getField(key);
				Object value = json.get(key);
				field.set(settings, field.getType() == KString.class ? new KString(KString.Type.PLAIN, value.toString()) : value);
			}
			// Printed text is held until println and then sent as one message. The lock keeps
			// prints from different threads out of each other's line.
			IPrintAdapter printAdapter = new IPrintAdapter() {
				private final StringBuilder line = new StringBuilder();

				@Override
				public synchronized void print(String s) {
					line.append(s);
				}

				@Override
				public void println(String s) {
					print(s);
					println();
				}

				@Override
				public synchronized void println() {
					send(comm, new JSONObject().put("print", line.toString()));
					line.setLength(0);
				}
			};
			ICommonJobCreator jobCreator = (monitor, printer, verbose) -> new CommonJobs(monitor, printer, verbose);
			PropProgressMonitor monitor = new PropProgressMonitor();
			BuildEnvironment environment;
			// one connection at a time sets up the build environment, which the first one installs
			synchronized (RemoteBuilderEndPointConstructor.class) {
				environment = BuildEnvironment.getInstance(null, jobCreator, monitor, printAdapter, !BuildEnvironment.isMac,
						BuildEnvironment.isMac, false);
			}
			CommonBuilder commonBuilder = new CommonBuilder(environment, settings, buildDirectory, buildId, monitor, jobCreator, printAdapter);
			commonBuilder.getUploadsDirectory();
			// dispose sets its flag under the same lock. Either it sees this builder and disposes
			// it, or this code sees the flag and disposes the builder itself. The uploader is
			// registered, and "upload" answered, only for an open connection.
			synchronized (this) {
				// the connection may have closed while the build environment was set up
				if (disposed) {
					commonBuilder.dispose();
					return;
				}
				builder = commonBuilder;
				server.addFileUploader(this);
			}
			send(comm, new JSONObject().put("upload", UPLOAD_PATH + buildId));
		}

		/** @return the text table of a reference ("module:/text/table") in an app of the server */
		private TextTable getTextTable(String appId, String reference) throws IOException {
			// A text table needs "srv_app_id" naming an app on this server; otherwise the settings
			// are refused.
			AppFactory app = appId == null ? null : server.getApplication(appId);
			if (app == null)
				throw new IOException("No app \"" + appId + "\" on the server for the text table " + reference);
			if (!(app.getRuntimePropFromReference(reference, false) instanceof TextTable textTable))
				throw new IOException("No text table " + reference + " in the app \"" + appId + "\"");
			return textTable;
		}

		private void build(IWebSocketComm comm) throws IOException {
			ArrayList<File> files = new ArrayList<>();
			PropProgressMonitor monitor = new PropProgressMonitor();
			monitor.beginTask("Remote build " + buildId, 1000);
			// This blocks until the build ends, and files receives the built files.
			BuildReply reply = builder.createApp(monitor, 200, new CodeModifier(), files, false);
			JSONArray names = new JSONArray();
			for (File file : files)
				names.put(file.getName());
			// The names come first so the client can match the following binary messages to them
			// in order. Each file is read whole into memory.
			send(comm, new JSONObject().put("reply", reply.toString()).put("files", names));
			for (File file : files)
				comm.send(Files.readAllBytes(file.toPath()));
		}

		/**
		 * Send failures are logged, not thrown, so a lost client does not turn a finished request
		 * into an error answer.
		 */
		private void send(IWebSocketComm comm, JSONObject json) {
			try {
				comm.send(json.toString());
			}
			catch (IOException e) {
				ILog.WARNING(RemoteBuilderEndPointConstructor.class, "Failed sending to remote builder client " + comm.getRemoteAddr(), e);
			}
		}

		@Override
		public void onCommData(IWebSocketComm comm, String data) {
			// Requests run one at a time off the socket thread, in the order received.
			requests.execute(() -> {
				// the set-up and the build run for minutes without a message: heart beats keep the connection from its idle time-out
				Thread heartBeats = Thread.ofVirtual().start(() -> {
					try {
						// Heart beats stop when sendHeartBeat returns false, when sending fails,
						// or when the request ends.
						while (comm.sendHeartBeat())
							Thread.sleep(5_000);
					}
					catch (IOException | InterruptedException e) {
					}
				});
				try {
					// Until set-up succeeds, every message is taken as settings, so a client may
					// retry after an error. After set-up only "build" is accepted.
					if (builder == null)
						prepare(comm, new JSONObject(data));
					else if ("build".equals(data))
						build(comm);
					else
						throw new IOException("Unexpected message: " + data);
				}
				catch (Throwable t) {
					// Any failure is answered as {"error"}, and the connection stays open.
					ILog.WARNING(RemoteBuilderEndPointConstructor.class, "Remote build " + buildId + " failed", t);
					send(comm, new JSONObject().put("error", t.toString()));
				}
				finally {
					heartBeats.interrupt();
				}
			});
		}

		/**
		 * Uploads are taken only after set-up and only for this build. Example: "/|izupload/7" has
		 * the servlet path "/7".
		 */
		@Override
		public boolean isAccepted(HttpServletRequest req) {
			// The upload servlet is the default one of its context: the path is the servlet path
			return builder != null && ("/" + buildId).equals(req.getServletPath());
		}

		@Override
		public IWSUploaderAcceptor getAlternateAcceptor(HttpServletRequest req) {
			return null;
		}

		@Override
		public File getUploadDirectory(File stagingDirectory, ArrayList<WSUploadPart> parts) throws IOException {
			return builder.getUploadsDirectory();
		}

		@Override
		public boolean onUploaded(ArrayList<WSUploadPart> parts) throws IOException {
			// Both paths are normalized and checked with startsWith, so every part stays inside
			// the assets directory. Example: "icons/android/96.png" goes to
			// assets/icons/android/96.png, while "a/../../x" resolves outside and is refused.
			Path assets = builder.getUploadsDirectory().toPath().normalize();
			for (WSUploadPart part : parts) {
				// A part name counts as a path only when it has a '/' after its first character;
				// otherwise the part's file name is used.
				Path file = assets.resolve(part.partName != null && part.partName.indexOf('/') > 0 ? part.partName : part.fileName).normalize();
				if (!file.startsWith(assets))
					throw new IOException("Upload " + part.partName + " is not in the assets directory");
				Files.createDirectories(file.getParent());
				// An asset uploaded again replaces the earlier file.
				Files.move(part.getFile().toPath(), file, StandardCopyOption.REPLACE_EXISTING);
			}
			return false;
		}

		@Override
		public IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm wsComm) {
			return this;
		}

		@Override
		public Object getEndPoint() {
			return this;
		}

		@Override
		public Type getEndPointType() {
			return Type.EXTERNAL_MODULE;
		}

		@Override
		public String getEndPointName() {
			return "Remote Builder";
		}

		@Override
		public long getServerSessionID() {
			return serverSessionID;
		}

		@Override
		public SessionInfo getSessionInfo() {
			return sessionInfo;
		}

		@Override
		public ServerShell getServer() {
			return server;
		}

		@Override
		public boolean dispose() {
			synchronized (this) {
				if (disposed)
					return false;
				disposed = true;
			}
			// shutdown neither interrupts a running request nor drops queued ones; it only refuses
			// new ones.
			requests.shutdown();
			// builder is read after the flag is set, so a set-up that finishes later disposes its
			// own builder in prepare.
			CommonBuilder b = builder;
			if (b != null) {
				b.dispose();
				File cleanupDir = b.getRemoteBuildCleanupDir();
				// The directory is deleted only when the constructor asked for it and the builder
				// names one. A failure is only logged.
				if (deleteBuildDirectory && cleanupDir != null) {
					try {
						Utilities.deleteDirectoryRecursive(cleanupDir.toPath(), null);
					}
					catch (IOException e) {
						ILog.WARNING(RemoteBuilderEndPointConstructor.class, "Failed deleting remote build directory " + cleanupDir, e);
					}
				}
			}
			server.onEndPointDisposed(this);
			return true;
		}

		@Override
		public void onCommOpen(IWebSocketComm comm) {
		}

		@Override
		public void onCommConnected(IWebSocketComm comm) {
		}

		@Override
		public void onCommData(IWebSocketComm comm, byte[] data, int offset, int length) {
			// The web server takes binary messages only: they hold the text in UTF-8
			onCommData(comm, new String(data, offset, length, StandardCharsets.UTF_8));
		}

		@Override
		public void onCommHeartBeat(IWebSocketComm comm, long latency) {
		}

		@Override
		public void onCommTimeout(IWebSocketComm comm, boolean isConnected) {
			comm.close(true);
		}

		@Override
		public void onCommError(IWebSocketComm comm, Throwable t) {
			ILog.WARNING(RemoteBuilderEndPointConstructor.class, "Remote builder connection error from " + comm.getRemoteAddr(), t);
		}

		@Override
		public void onCommClosing(IWebSocketComm comm) {
		}

		@Override
		public void onCommClosed(IWebSocketComm comm, int closeCode, String closeMsg) {
			dispose();
		}
	}
}
