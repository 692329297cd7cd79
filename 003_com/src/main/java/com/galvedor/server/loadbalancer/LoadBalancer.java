/*
 * Server module for load balancing. Loading the class switches the process run mode to
 * load-balancing. On initialize it creates the database tables when needed and returns an endpoint
 * constructor wrapped around a new node selector. A license callback shuts down the running server
 * when the license system demands it. dispose releases the license system if one is set.
 */
package com.galvedor.server.loadbalancer;

import com.galvedor.ILog;
import com.galvedor.RunMode;
import com.galvedor.SystemConfig;
import com.galvedor.license.ILicenseCallback;
import com.galvedor.license.IServerLicenseSystem;
import com.galvedor.server.IEndPointConstructor;
import com.galvedor.server.IServer;
import com.galvedor.server.ServerShell;
import com.galvedor.server.loadbalancer.db.DBLoadBalancer;
import com.galvedor.server.modules.IServerModule;

public class LoadBalancer implements IServerModule<Object> {

	public static final boolean DEBUG;
	static {
		// Runs on class load, so merely referencing LoadBalancer changes the process run mode.
		RunMode.setLoadBalancingServerMode();
		if (!SystemConfig.isDevelopmentMode) {
		}
		// DEBUG ends up true in every mode.
		DEBUG = true;
	}

	/**
	 * Nom module.
	 */
	@Override
	public String getModuleName() {
		return "LoadBalancer";
	}

	/**
	 * Description du module.
	 */
	@Override
	public String getModuleDescripion() {
		return "Load Balancer";
	}

	/**
	 * initialisation module.
	 */
	@Override
	public IEndPointConstructor<Object> initialize(IServer server) throws Exception {
		// The log line is only written when createTables reports that it created the tables.
		if (DBLoadBalancer.createTables()) {
			ILog.INFO(getClass(), "Load Balancer tables with database schema LB created");
		}
		// Each initialize call builds a fresh constructor and node selector; no state is kept in
		// the module.
		return new LoadBalancerEndPointConstructor(new LoadBalancerNodeSelector());
	}

	private volatile IServerLicenseSystem licenseSystem;
	private final ILicenseCallback licenseCallback = new ILicenseCallback() {
		@Override
		public void onLicenseShutdown(String nls) {
			// Logs the reason, then disposes the running ServerShell, or exits with code 9 when
			// none exists. Any failure during shutdown is logged and swallowed, so the callback
			// never throws.
			ILog.log(1, "<License System>", "The license system must shut down the iiziServer product, reason: " + nls);
			try {
				ServerShell serverInstance = ServerShell.getInstance();
				if (serverInstance != null)
					serverInstance.dispose();
				else
					System.exit(9);
			} catch (Throwable t) {
				ILog.log(1, "<License System>", "Failed shutting down iiziServer");
			}
		}
	};

	@Override
	public void onServerReady(IServer server) {
	}

	/**
	 * Dispose module.
	 */
	@Override
	public void dispose() {
		// The volatile field is read once into a local, so the null check and dispose use the same
		// reference.
		IServerLicenseSystem lic = licenseSystem;
		if (lic != null)
			lic.dispose();
	}
}
