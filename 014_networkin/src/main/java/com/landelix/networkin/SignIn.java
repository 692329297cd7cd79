/*
 * Runs the LinkedIn sign-in, sync and sign-out actions of a session against the shared Model.
 * signIn picks an OAuth service (a LinkedInPoolUser in dev mode, else the app's LinkedIn service
 * creator), takes a UI lock and authenticates on a separate thread. onAuthenticated saves the user
 * with saveUser and remembers the user name on the device. It then posts onSignedIn to the app
 * session, which fills the profile and settings fields and starts the loads and geolocation. The
 * lock is released by onFailed when authentication or profile reading fails, or at the start of
 * the posted success task.
 */
package com.landelix.networkin;

import com.landelix.networkin.mock.LinkedInPoolUser;
import com.landelix.networkin.user.UserDetailsHelper;
import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IToaster;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.server.app.prop.AppPropCnr;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.user.UserProfileInfo;
import com.galvedor.virtual.VirtualThreads;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs the user in with LinkedIn (a pool of dummy LinkedIn users in developer mode): the user of the server database
 * named after the LinkedIn profile is created or updated, remembered on the device for the sign-in bypass, and the
 * profile, settings, contacts and history of the user are loaded into the virtual space.
 */
public class SignIn {

	/**
	 * Device parameter key holding the signed-in user name. Sign-out overwrites it with an empty
	 * string.
	 */
	private static final String DEVICE_USER_NAME = "username";
	/**
	 * Detail keys share UserDetailsHelper.PREFIX, so the same keys name the first and last names
	 * in saveUser and in onSignedIn.
	 */
	private static final String FIRST_NAME = UserDetailsHelper.PREFIX + "firstname";
	private static final String LAST_NAME = UserDetailsHelper.PREFIX + "lastname";
	private static final String LINKEDIN_URL = "https://www.linkedin.com/feed/";
	private static final String LINKEDIN_LOGOUT_URL = "https://www.linkedin.com/m/logout";
	/**
	 * The LinkedIn profile id is appended to this to form the profile link stored in the user
	 * details.
	 */
	private static final String LINKEDIN_PROFILE_URL = "https://www.linkedin.com/profile/view?id=";

	/**
	 * The session state written by every action here. The helper supplies the dev flag and starts
	 * the geolocation services.
	 */
	private final Model model;
	private final Helper helper;

	SignIn(final Model model, final Invitation invitation, final Helper helper) {
		this.model = model;
		this.helper = helper;
	}

	void signInToLinkedIn(final VSActionEvent event) {
		// With true, a successful sign-in moves the focus to the home group.
		signIn(event.getTriggerClientSessionGyro(), true);
	}

	/**
	 * Reads the LinkedIn profile again and updates the details of the signed in user.
	 */
	void syncInformationVsAction(final VSActionEvent event) {
		// With false, success shows a toast instead of moving focus, and in dev mode the pool
		// service gets the current user name instead of null.
		signIn(event.getTriggerClientSessionGyro(), false);
	}

	void toggleDevMode(final VSActionEvent event) throws ValueConversionException {
		// Flips dev mode by writing the inverse of the flag that helper reports into the devmode
		// field.
		model.signin.devmode.set_Boolean(!helper.isDev());
	}

	/**
	 * Opens the LinkedIn session of the user in a window.
	 */
	void openSessionWindowVsAction(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = event.getTriggerClientSessionGyro();
		if (clientGyro != null)
			clientGyro.triggerRemoteOpenWindow("LinkedIn", LINKEDIN_URL);
	}

	/**
	 * Signs out of LinkedIn in a window and out of NetworkIn: the device no longer bypasses the sign in.
	 */
	void openSignOutWindowVsAction(final VSActionEvent event) {
		final IClientSessionGyro clientGyro = event.getTriggerClientSessionGyro();
		model.signin.group.requestFocus();
		if (clientGyro != null) {
			clientGyro.triggerRemoteOpenWindow("LinkedIn", LINKEDIN_LOGOUT_URL);
			// Replaces the user name that onAuthenticated saved on the device with an empty
			// string.
			clientGyro.saveDeviceParameters(new DeviceParameter(DEVICE_USER_NAME, "", true));
			clientGyro.getLocationService().stopBackgroundLocation();
		}
		// Drops the user identity and the per-user lists held in the model, so the session shows
		// no data of the signed-out user.
		model.authenticatedUser = null;
		model.uid = 0;
		model.username = null;
		model.connections.confirmed.clear();
		model.connections.pending.clear();
		model.connections.postponed.clear();
		model.history.history.clear();
		model.discover.neighbors.clear();
	}

	/**
	 * The device of the user signed in with LinkedIn less than the bypass days ago: signs in without LinkedIn.
	 */
	void onLinkedInBypassSuccess(final AuthenticatedUser authUser, final Map<String, String> userDetails) throws ValueConversionException {
		// The bypass skips OAuth, saveUser and the device save, and takes no UI lock, so there is
		// nothing to release here.
		onSignedIn(authUser, userDetails);
	}

	private void signIn(final IClientSessionGyro clientGyro, final boolean focusHome) {
		final AbstractOAuthService service;
		if (helper.isDev()) {
			service = new LinkedInPoolUser(focusHome ? null : model.username);
		} else {
			final IServiceCreator<? extends AbstractOAuthService> creator = model.appSessionGyro.getAppFactory()
					.getExternalAuthenticationProviderMap().get(AuthenticationProvider.LinkedIn);
			// Returns before the UI lock is requested, so this path needs no release and reports
			// through messageBox directly.
			if (creator == null || clientGyro == null) {
				model.appSessionGyro.messageBox(null, 1, "Sign in", "Signing in with LinkedIn is not configured for this application.");
				return;
			}
			// The OAuthSession opens the authentication URL in a client window titled "LinkedIn".
			service = creator.create(new OAuthSession(model.appSessionGyro, (s, url) -> clientGyro.triggerRemoteOpenWindow("LinkedIn", url)));
		}
		// The lock is held until onFailed or the posted success task calls releaseLock.
		model.iLockState = model.appSessionGyro.requestUILock();
		// Authentication runs on its own thread. Model and UI changes reach the session only
		// through appSessionGyro.post.
		VirtualThreads.startThread(() -> {
			try {
				service.doAuthenticate(code -> onAuthenticated(service, code, clientGyro, focusHome));
			} catch (Exception e) {
				ILog.WARNING(getClass(), "Sign in with LinkedIn failed", e);
				service.dispose();
				model.appSessionGyro.post(() -> onFailed("Signing in with LinkedIn failed."));
			}
		}, "NetworkIn-SignIn");
	}

	private void onAuthenticated(final AbstractOAuthService service, final IOAuthListener.Code code, final IClientSessionGyro clientGyro,
			final boolean focusHome) {
		if (code != IOAuthListener.Code.SUCCESS) {
			service.dispose();
			// A user cancel gives a null message, so onFailed only releases the lock and shows no
			// box. Any other code is named in the message.
			model.appSessionGyro.post(() -> onFailed(code == IOAuthListener.Code.USER_CANCEL ? null : "Signing in with LinkedIn failed: " + code));
			return;
		}
		final AuthenticatedUser user;
		try {
			user = saveUser(service.getUserProfileInfo());
		} catch (Exception e) {
			ILog.WARNING(getClass(), "Failed reading the LinkedIn profile", e);
			model.appSessionGyro.post(() -> onFailed("Your LinkedIn profile could not be read."));
			return;
		} finally {
			// The service is disposed once the profile has been read, whether saving succeeded or
			// failed.
			service.dispose();
		}
		// Stored before the success task is posted, so the next start of the device can use the
		// bypass.
		if (clientGyro != null)
			clientGyro.saveDeviceParameters(new DeviceParameter(DEVICE_USER_NAME, user.userName, true));
		model.appSessionGyro.post(() -> {
			// Released before onSignedIn, so the lock is freed even when loading the user throws.
			releaseLock();
			try {
				// Details are read back from BasicUserInfo rather than taken from the map of
				// saveUser. That map holds only LinkedIn fields, while onSignedIn also reads
				// stored settings and company details.
				onSignedIn(user, user.getBasicUserInfo().getDetails(null, true));
				if (focusHome)
					model.home.group.requestFocus();
				else
					model.appSessionGyro.toast("Your information is up to date", IToaster.Position.TOP_CENTER, IToaster.Direction.DOWN,
							IToaster.Type.MESSAGE);
			} catch (ValueConversionException | SQLException e) {
				// Only logged: the lock is already released and the user sees no message.
				ILog.SEVERE(getClass(), "Failed loading user " + user.userName, e);
			}
		});
	}

	/**
	 * Creates or updates the user of the LinkedIn profile, named after its e-mail address, else "linkedin.ID".
	 */
	private AuthenticatedUser saveUser(final UserProfileInfo profile) throws SQLException, NotFoundException {
		// An empty e-mail counts as missing, so the user name falls back to the provider name, a
		// dot and the profile id.
		final String userName = profile.email != null && !profile.email.isEmpty() ? profile.email
				: AuthenticationProvider.LinkedIn.providerName + "." + profile.id;
		// Falls back to the trimmed first and last names. For example, first "Ann" and last null
		// gives "Ann ", trimmed to "Ann"; both null gives "".
		final String formattedName = profile.formattedName != null ? profile.formattedName
				: ((profile.firstName != null ? profile.firstName : "") + " " + (profile.lastName != null ? profile.lastName : "")).trim();

		final Map<String, String> details = new HashMap<>();
		details.put(AuthenticationProvider.LinkedIn.providerName + ".id", profile.id);
		details.put(UserDetailsHelper.FORMATTED_NAME, formattedName);
		details.put(FIRST_NAME, profile.firstName);
		details.put(LAST_NAME, profile.lastName);
		// LocalDate.toString gives the ISO year-month-day form of today's date.
		details.put(UserDetailsHelper.LINKEDIN_BYPASS_LASTLOGIN, LocalDate.now().toString());
		details.put(UserDetailsHelper.LINKEDIN_PROFILE_URL, LINKEDIN_PROFILE_URL + profile.id);
		// Only the first picture is kept, and only if it has a URL.
		if (profile.pictures != null && profile.pictures.length > 0 && profile.pictures[0].url != null)
			details.put(AuthenticatedUser.PICTURE_URL_DETAIL, profile.pictures[0].url.toString());

		AuthenticatedUser user = UserAuthentication.getInstance().getUser(userName);
		if (user == null) {
			// Only a new user gets the app-defined bypass days. An existing user keeps the stored
			// value.
			details.put(UserDetailsHelper.LINKEDIN_BYPASS_DAYS, defined(model.settings.bypassdays).get_String());
			// Null profile values, such as a missing last name, are dropped before the user is
			// created.
			details.values().removeIf(v -> v == null);
			BasicUserInfo.createNewUser(userName, null, false, profile.email, profile.language, profile.email != null, details, null);
			user = UserAuthentication.getInstance().getUser(userName);
			// Thrown here and caught in onAuthenticated, which reports that the profile could not
			// be read.
			if (user == null)
				throw new NotFoundException("User \"" + userName + "\" not found after its creation");
		} else {
			// An existing user's details are updated with the fresh LinkedIn values.
			user.getBasicUserInfo().updateUserDetails(details);
		}
		return user;
	}

	/**
	 * Loads the signed in user into the virtual space and starts reporting the device location.
	 */
	private void onSignedIn(final AuthenticatedUser user, final Map<String, String> details) throws ValueConversionException {
		model.authenticatedUser = user;
		model.uid = user.getBasicUserInfo().id;
		model.username = user.userName;

		final Model.Profile p = model.profile;
		p.uid.set_Long(model.uid);
		p.username.set_String(user.userName);
		p.formattedname.set_String(details.get(UserDetailsHelper.FORMATTED_NAME));
		p.firstname.set_String(details.get(FIRST_NAME));
		p.lastname.set_String(details.get(LAST_NAME));
		p.companyname.set_String(details.get(UserDetailsHelper.COMPANY_NAME));
		p.headline.set_String(details.get(UserDetailsHelper.HEADLINE));
		p.summary.set_String(details.get(UserDetailsHelper.SUMMARY));
		p.phone.set_String(details.get(UserDetailsHelper.PHONE));
		p.linkedinurl.set_String(details.get(UserDetailsHelper.LINKEDIN_PROFILE_URL));
		// LANGUAGE_CODES and LANGUAGES are read as parallel arrays: the session's code at index i
		// selects LANGUAGES[i]. An unknown code gives -1 and leaves the field unchanged.
		final int languageIndex = Arrays.asList(NetworkInApp.LANGUAGE_CODES).indexOf(model.appSessionGyro.getLanguageCode());
		if (languageIndex >= 0)
			p.language.set_String(NetworkInApp.LANGUAGES[languageIndex]);

		final Model.Settings s = model.settings;
		// Each setting takes the user's stored value, else the app-defined one, so one user's
		// settings never carry over to the next user in the same session.
		setStoredOrDefined(s.bypassdays, details.get(UserDetailsHelper.LINKEDIN_BYPASS_DAYS));
		setStoredOrDefined(s.responseoption, details.get(UserDetailsHelper.INVITATION_RESPONSE_OPTION));
		setStoredOrDefined(s.responsetext, details.get(UserDetailsHelper.INVITATION_RESPONSE_TEXT));
		setStoredOrDefined(s.searchradius, details.get(UserDetailsHelper.NEIGHBORS_SEARCH_RADIUS));
		setStoredOrDefined(s.searchtimeout, details.get(UserDetailsHelper.NEIGHBORS_SEARCH_TIMEOUT));
		setStoredOrDefined(s.interval, details.get(UserDetailsHelper.GEOLOCATION_INTERVAL));
		setStoredOrDefined(s.backgroundplugin, details.get(UserDetailsHelper.GEOLOCATION_BACKGROUND_PLUGIN));

		// The connection lists are cleared before the load actions are invoked, so they hold only
		// this user's rows.
		model.connections.confirmed.clear();
		model.connections.pending.clear();
		model.connections.postponed.clear();
		model.connections.load.invokeExecute();
		model.history.load.invokeExecute();

		// Dev mode uses the fake geolocation service instead of the device's.
		if (helper.isDev())
			helper.startFakeGeolocationService();
		else
			helper.startGeolocationService();
		ILog.INFO(getClass(), "User " + user.userName + " signed in");
	}

	/** Sets a settings field to the user's stored value, else to the value that the app defines, not the previous user's. */
	private void setStoredOrDefined(final VSField field, final String value) throws ValueConversionException {
		// An empty stored string counts as missing and falls back to the app-defined raw value.
		if (value != null && !value.isEmpty())
			field.set_String(value);
		else
			field.setValue(defined(field).getRawValue(), false, null);
	}

	/** @return the field of the app's VirtualSpace, of which the session's field is a copy */
	private VSField defined(final VSField field) {
		final AppPropCnr appRoot = model.appSessionGyro.getAppFactory().getAppRoot();
		// The session field's reference prop name is looked up from the app root, and the result
		// is cast to a VSField.
		return (VSField) appRoot.getModulePropFromReference(appRoot, field.getReferencePropName());
	}

	private void onFailed(final String message) {
		releaseLock();
		// A null message, as on a user cancel, releases the lock silently.
		if (message != null)
			model.appSessionGyro.messageBox(null, 1, "Sign in", message);
	}

	private void releaseLock() {
		if (model.iLockState != null) {
			model.iLockState.release();
			// Clearing the field makes a second call do nothing, so the lock is released only
			// once.
			model.iLockState = null;
		}
	}
}
