package com.galvedor.log.slf4j;

import com.galvedor.ILog;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * SLF4J provider that sends the logging of libraries (Jetty) to ILog. Debug and trace entries of Jetty are
 * logged (as information) only in Jetty debug mode. setJettyDebug() also selects this provider through the "slf4j.provider"
 * system property when no provider is chosen yet, which takes effect if SLF4J is not yet initialized.
 */
public final class LogBinder implements SLF4JServiceProvider {
	/**
	 * Volatile because it is set from any thread and read by every logger on each level check.
	 */
	private static volatile boolean jettyDebug;

	public static void setJettyDebug(boolean debug) {
		jettyDebug = debug;
		// An explicit slf4j.provider choice is never overridden.
		if (System.getProperty("slf4j.provider") == null)
			System.setProperty("slf4j.provider", LogBinder.class.getName());
	}

	private final ConcurrentHashMap<String,Logger> loggers = new ConcurrentHashMap<>();
	/**
	 * One logger per name, created on first request and then reused.
	 */
	private final ILoggerFactory loggerFactory = name -> loggers.computeIfAbsent(name, BoundLogger::new);
	private final IMarkerFactory markerFactory = new BasicMarkerFactory();
	private final MDCAdapter mdcAdapter = new NOPMDCAdapter();

	@Override
	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	@Override
	public IMarkerFactory getMarkerFactory() {
		return markerFactory;
	}

	@Override
	public MDCAdapter getMDCAdapter() {
		return mdcAdapter;
	}

	@Override
	public String getRequestedApiVersion() {
		// The SLF4J API version this provider declares; SLF4J 2.0 checks it against its own.
		return "2.0.99";
	}

	/**
	 * Nothing to set up, since all fields are built with the instance.
	 */
	@Override
	public void initialize() {
	}

	private static final class BoundLogger extends LegacyAbstractLogger {
		private static final long serialVersionUID = 1L;
		private final boolean jetty;

		BoundLogger(String name) {
			this.name = name;
			// Only loggers named under org.eclipse.jetty can ever enable debug and trace.
			this.jetty = name.startsWith("org.eclipse.jetty");
		}

		private boolean isDetailEnabled() {
			return jetty && jettyDebug;
		}

		@Override
		public boolean isTraceEnabled() {
			return isDetailEnabled();
		}

		@Override
		public boolean isDebugEnabled() {
			return isDetailEnabled();
		}

		@Override
		public boolean isInfoEnabled() {
			return true;
		}

		@Override
		public boolean isWarnEnabled() {
			return true;
		}

		@Override
		public boolean isErrorEnabled() {
			return true;
		}

		@Override
		protected String getFullyQualifiedCallerName() {
			return null;
		}

		@Override
		protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments, Throwable throwable) {
			// ILog level 1 for errors, 2 for warnings and 3 for everything else.
			int iLogLevel = switch (level) {
				case ERROR -> 1;
				case WARN -> 2;
				case INFO, DEBUG, TRACE -> 3; // debug and trace are only enabled in Jetty debug mode, to be shown
			};
			// Fills the {} placeholders in order; for example, "a {} b" with [1] gives "a 1 b".
			String message = MessageFormatter.basicArrayFormat(messagePattern, arguments);
			if (throwable != null)
				ILog.log(iLogLevel, name, message, throwable);
			else
				ILog.log(iLogLevel, name, message);
		}
	}
}
