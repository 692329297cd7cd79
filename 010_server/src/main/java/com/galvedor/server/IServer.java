/*
 * Declares the contract for a server that loads and registers applications, reports a lifecycle
 * State, and gives access to mail senders, modules, end points, request printers and a TXP
 * coordinator. Its one concrete rule is validateAppID, which callers can run on an app ID before
 * using it.
 */
package com.galvedor.server;

import com.galvedor.NotFoundException;
import com.galvedor.mail.MailSender;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerProps;
import com.galvedor.text.IEnumLocaleString;
import com.galvedor.txp.ITXPCoordinator;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;

import java.io.File;
import java.io.IOException;

public interface IServer extends IAppLoader {

	/**
	 * Caps app ID length in validateAppID; TOO_LONG's message repeats the number 64, so changing
	 * one means changing the other.
	 */
	int MAX_VALID_APP_ID_LENGTH = 64;

	public enum InvalidAppID implements IEnumLocaleString {

		EMPTY("App ID is empty"), TOO_LONG("App ID is too long, maximum 64 characters is allowed"), INVALID_FIRST_CHAR("App ID invalid first character, must be A-Z or a-z"), INVALID_CHAR("App ID contains an invalid character, only A-Z, a-z, 0-9, . (dot), and _ (underscore) are allowed");

		public final String englishText;

		public final String textID;

		private InvalidAppID(String englishText) {
			// The lookup key comes from the constant's name, e.g. TOO_LONG gives
			// "server.appid.too_long", so renaming a constant changes its key.
			textID = "server.appid." + name().toLowerCase();
			this.englishText = englishText;
		}

		@Override
		public String getID() {
			return textID;
		}

		@Override
		public String getFallback() {
			return englishText;
		}

	}

	/**
	 * Validates an application ID.
	 *
	 * @return null if the ID is valid, otherwise the reason it is invalid.
	 */
	public static InvalidAppID validateAppID(String appID) {
		// appID must not be null, since length() is called on it at once. The rules run in order
		// (empty, length, first character, the rest), so the first rule broken is the one
		// reported: "" gives EMPTY, "9ab" gives INVALID_FIRST_CHAR, and "a-b" gives INVALID_CHAR.
		final int len = appID.length();
		if (len == 0) {
			return InvalidAppID.EMPTY;
		}
		if (len > MAX_VALID_APP_ID_LENGTH) {
			return InvalidAppID.TOO_LONG;
		}
		final char ch0 = appID.charAt(0);
		// Only ASCII letters pass, so an accented first letter such as 'é' is rejected.
		if ((ch0 < 'a' || ch0 > 'z') && (ch0 < 'A' || ch0 > 'Z')) {
			return InvalidAppID.INVALID_FIRST_CHAR;
		}
		// Starts at 1 because the first character was already checked; i is advanced inside the
		// charAt call.
		for (int i = 1; i < len;) {
			final char ch = appID.charAt(i++);
			if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != '.' && ch != '_') {
				return InvalidAppID.INVALID_CHAR;
			}
		}
		return null;
	}

	public static enum State {
		NOT_STARTED,
		STARTING,
		STARTED,
		STOPPING,
		STOPPED;
	}

	public boolean addDisposeListener(IServerDisposeListener listener);

	public boolean removeDisposeListener(IServerDisposeListener listener);

	public void startServer() throws Throwable;

	public void onStartServer() throws Throwable;

	public void loadApplications() throws Throwable;

	public AppDefinition registerApplication(final String appID, final AppDefinition appDefinition) throws ServerApplicationSetupException;

	public boolean dispose();

	public State getState();

	public ServerProps getServerProperties();

	public MailSender getDefaultMailSender() throws NotFoundException, AddressException, NoSuchProviderException, IOException;

	public MailSender getMailSender(String appID) throws NotFoundException, AddressException, NoSuchProviderException, IOException;

	public boolean addModule(IServerModule<?> module);

	public boolean removeModule(IServerModule<?> module);

	public IEndPoint[] getEndPointsInstances();

	public void onEndPointDisposed(IEndPoint ep);

	public IEndPoint[] addEndPointListener(IEndPointListener listener);

	public boolean removeEndPointListener(IEndPointListener listener);

	public ITXPCoordinator getTXPCoordinator();

	public String getRootDirectory();

	public File getRootCanonicalDirectory();

	public boolean registerRequestPrinter(String id, IWebServerRequestPrinter printer);

	public boolean unregisterRequestPrinter(String id, IWebServerRequestPrinter printer);

}
