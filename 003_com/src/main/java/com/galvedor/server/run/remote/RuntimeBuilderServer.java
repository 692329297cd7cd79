/*
 * Runs a Jetty server configuration that registers a remote builder end point constructor before
 * the inherited start-up. It also swaps in an uploader service of its own. That service forwards
 * acceptor lookup and the staging directory to the uploader the superclass returned when this
 * object was built. It always reports uploads as enabled and returns a fixed maximum upload size
 * of 2.
 */
package com.galvedor.server.run.remote;

import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.jetty.IWSUploaderService;
import com.galvedor.prop.PropException;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.app.AppDefinition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class RuntimeBuilderServer extends JettyRunConfiguration {
	public static void main(String[] args) {
		main(args, false, RuntimeBuilderServer.class);
	}

	/**
	 * Holds the uploader obtained from the superclass at construction, so the delegating service
	 * has a real implementation to forward to.
	 */
	private final IWSUploaderService baseUploaderService;

	@Override
	public void onStartServer() throws Throwable {
		// Registration comes before super.onStartServer() so the constructor is already in place
		// when the inherited start-up runs.
		registerEndPointConstructor(new RemoteBuilderEndPointConstructor(true));
		super.onStartServer();
	}

	private final IWSUploaderService delegatingUploaderService = new IWSUploaderService() {
		@Override
		public IWSUploaderAcceptor getAcceptor(HttpServletRequest request, HttpServletResponse response)
				throws IOException {
			return baseUploaderService.getAcceptor(request, response);
		}

		@Override
		public boolean isFileUploadEnabled() {
			return true;
		}

		@Override
		public int getMaximumUploadFileSize() {
			// Fixed value, returned whatever the base service would report.
			return 2;
		}

		@Override
		public String getFileUploadStagingDirectory() {
			return baseUploaderService.getFileUploadStagingDirectory();
		}
	};

	public RuntimeBuilderServer(File rootDirectory, String host, String appContextPath,
			AppDefinition[] appDefs, Map<String, String> parameters)
			throws IOException, PropException {
		super(rootDirectory, host, appContextPath, appDefs, parameters);
		// Uses super.getWSUploaderService() explicitly, because the override returns the
		// delegating service, and forwarding to itself would recurse without end.
		baseUploaderService = super.getWSUploaderService();
	}

	@Override
	public IWSUploaderService getWSUploaderService() {
		return delegatingUploaderService;
	}
}
