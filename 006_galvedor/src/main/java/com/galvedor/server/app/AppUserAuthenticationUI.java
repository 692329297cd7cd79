package com.galvedor.server.app;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.comm.oauth.IOAuthListener;
import com.galvedor.device.AutoSignInPermission;
import com.galvedor.device.DeviceAutoSignIn;
import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBFunctions;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.oauth.AbstractOAuthService;
import com.galvedor.server.oauth.OAuthSession;
import com.galvedor.server.oauth.services.IServiceCreator;
import com.galvedor.server.security.ServerSecurityManager;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;
import com.galvedor.server.user.UserSessions;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SessionUserIdentifier;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserProfileInfo;
import com.galvedor.virtual.VirtualThreads;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Default user authentication of an application: users of the server database signed in with a password or through an
 * external (OAuth) provider, the user name and auto sign-in remembered on the device.
 * <p>
 * The device keeps the parameter "username" and the auto sign-in ({@link DeviceAutoSignIn}), whose token is a random one
 * that the server records in the user's details ("autoSignIn." and the hash of the app ID and token) with the provider ("-"
 * for a password) and the permission: only a token so recorded for the user signs in. A user of an external provider is
 * named after the e-mail address of the provider profile, else "provider.ID"; the user detail "provider.id" holds the ID
 * given by the provider.
 */
public class AppUserAuthenticationUI implements IUserAuthenticationUI {

    /** Device parameter holding the remembered user name. */
    private static final String DEVICE_USER_NAME = "username";

    /** Policy of the passwords of users signing up or changing their password. */
    private static final PasswordPolicy PASSWORD_POLICY = new PasswordPolicy(8, true, true, false);

    private final AppFactory app;

    public AppUserAuthenticationUI(AppFactory app) {
        this.app = app;
    }

    /**
     * Fills the user name remembered by the device, clears the password and tells if the device allows an auto sign-in.
     */
    @Override
    public AutoSignInPermission initialize(IClientSessionGyro session, VSField recipient, VSField username, VSField password, VSField autoSignIn)
            throws ValueConversionException {
        DeviceParameter user = new DeviceParameter(DEVICE_USER_NAME, true);
        DeviceAutoSignIn auto = new DeviceAutoSignIn(AutoSignInPermission.ALLOWED);
        // Both parameters are read in one call; each reports its own state, and only SUCCESS means
        // its value was read.
        session.getDeviceParameters(user, auto);

        String name = user.getState() == DeviceParameter.State.SUCCESS ? user.getValue() : null;
        // The permission comes from the server's record of the token, not from the device. A
        // device without a recorded token gets NOT_ALLOWED whatever it claims.
        String[] record = getAutoSignIn(user, auto);
        // A record always holds a provider and a permission name separated by a space, e.g. "-
        // ALLOWED" gives "ALLOWED".
        AutoSignInPermission permission = record != null ? AutoSignInPermission.valueOf(record[1]) : AutoSignInPermission.NOT_ALLOWED;

        if (username != null)
            username.set_String(name != null ? name : "");
        if (password != null)
            password.set_String("");
        if (autoSignIn != null)
            autoSignIn.set_Boolean(permission != AutoSignInPermission.NOT_ALLOWED);
        if (recipient != null)
            recipient.set_String("");
        return permission;
    }

    @Override
    public PasswordPolicy getPasswordPolicy() {
        return PASSWORD_POLICY;
    }

    @Override
    public boolean isUserNameFree(IClientSessionGyro session, String name) throws UserException {
        // Names are trimmed, so "  ann " is looked up as "ann". A blank name throws instead of
        // returning false.
        if (name == null || name.trim().isEmpty())
            throw new UserException("The user name is empty");
        return UserAuthentication.getInstance().getUser(name.trim()) == null;
    }

    /**
     * Remembers the user on the device and, if asked for, its auto sign-in: a new token, recorded for the user with the
     * provider (null for a password) and the permission. The auto sign-in the device had before is forgotten.
     */
    @Override
    public boolean saveUser(IClientSessionGyro session, AuthenticationProvider provider, String userName, String passwrd, boolean autoSignin,
            AutoSignInPermission autoSignInPermission) {
        DeviceParameter user = new DeviceParameter(DEVICE_USER_NAME, true);
        DeviceAutoSignIn auto = new DeviceAutoSignIn(AutoSignInPermission.ALLOWED);
        session.getDeviceParameters(user, auto);
        // The server forgets the token of the previously remembered user, who may differ from
        // userName, so that token no longer signs in.
        if (getAutoSignIn(user, auto) != null)
            recordAutoSignIn(user.getValue(), auto.getValue(), null);
        user = new DeviceParameter(DEVICE_USER_NAME, userName, true);
        // Without auto sign-in the device gets an empty token, which getAutoSignIn treats as
        // having none.
        if (!autoSignin || autoSignInPermission == null || autoSignInPermission == AutoSignInPermission.NOT_ALLOWED)
            return session.saveDeviceParameters(user, new DeviceAutoSignIn("", AutoSignInPermission.NOT_ALLOWED));
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        byte[] random = new byte[32];
        Utilities.getSecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        // The token is recorded on the server before the device saves it. If recording fails
        // (unknown user or database error), the device parameters are left as they were.
        if (!recordAutoSignIn(userName, token, (provider != null ? provider.providerName : "-") + ' ' + autoSignInPermission.name()))
            return false;
        return session.saveDeviceParameters(user, new DeviceAutoSignIn(token, autoSignInPermission));
    }

    /**
     * @return the provider name ("-" for a password) and permission recorded for the auto sign-in token of the device and
     *         its user, null if none is
     */
    private String[] getAutoSignIn(DeviceParameter user, DeviceAutoSignIn auto) {
        // Both device reads must have succeeded and the token must be non-empty; otherwise there
        // is no auto sign-in.
        if (user.getState() != DeviceParameter.State.SUCCESS || auto.getState() != DeviceParameter.State.SUCCESS || auto.getValue() == null
                || auto.getValue().isEmpty())
            return null;
        // An unknown user or a token with no recorded detail gives null.
        AuthenticatedUser known = UserAuthentication.getInstance().getUser(user.getValue());
        Map<String, String> details = known != null ? known.getBasicUserInfo().getDetails() : null;
        String record = details != null ? details.get(getAutoSignInDetail(auto.getValue())) : null;
        // The limit of 2 keeps everything after the first space as the permission.
        return record != null ? record.split(" ", 2) : null;
    }

    /**
     * Records (or with a null record, forgets) the auto sign-in token of a user.
     */
    private boolean recordAutoSignIn(String userName, String token, String record) {
        AuthenticatedUser known = UserAuthentication.getInstance().getUser(userName);
        if (known == null)
            return false;
        // A HashMap is used because the map may hold a null value, which stands for forgetting the
        // token.
        HashMap<String, String> change = new HashMap<>();
        change.put(getAutoSignInDetail(token), record);
        try {
            known.getBasicUserInfo().updateUserDetails(change);
            return true;
        } catch (SQLException e) {
            ILog.SEVERE(getClass(), "Failed recording the auto sign-in of user \"" + userName + "\"", e);
            return false;
        }
    }

    private String getAutoSignInDetail(String token) {
        // Only a hash of the token is kept, never the token itself. The app ID is hashed in, with
        // '\n' between it and the token, so a token recorded for one app does not match in
        // another.
        return "autoSignIn." + Utilities.toHex(ServerSecurityManager.digest((app.getAppID() + '\n' + token).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return null if the server and the app allow signing in now, else the reason
     */
    private String getLoginRefusal() {
        ServerShell server = ServerShell.getInstance();
        // Every one of the four switches must allow signing in; any one of them refuses it.
        if (!server.isUserLoginEnabled() || !server.isUserLoginPermittedNow() || !app.isUserLoginEnabled() || !app.isUserLoginPermittedNow())
            return "Signing in to app ID '" + app.getAppID() + "' is not allowed now";
        return null;
    }

    /**
     * Signs in through an external provider when the server and the app allow signing in. Unless forced, the user of the
     * device is signed in at once if the server recorded the device's auto sign-in for the user and the provider; otherwise
     * the provider's sign-in page opens on the client and the callback gets the result when it completes.
     *
     * @return the result when known at once, or <code>null</code> while the sign-in at the provider runs
     */
    @Override
    public SigninResult performExternalLogin(IClientSessionGyro session, AuthenticationProvider provider, boolean force,
            BiConsumer<SigninResult, IAuthenticatedUser> callback) {
        String refusal = getLoginRefusal();
        if (refusal != null) {
            ILog.WARNING(getClass(), refusal);
            // Results known at once go both to the callback (synchronously) and to the return
            // value.
            callback.accept(SigninResult.LOGIN_NOT_PERMITTED, null);
            return SigninResult.LOGIN_NOT_PERMITTED;
        }
        if (!force) {
            DeviceParameter user = new DeviceParameter(DEVICE_USER_NAME, true);
            DeviceAutoSignIn auto = new DeviceAutoSignIn(AutoSignInPermission.ALLOWED);
            session.getDeviceParameters(user, auto);
            String[] record = getAutoSignIn(user, auto);
            // The recorded provider must be this one. A token saved for a password ("-") or for
            // another provider does not sign in here.
            if (record != null && provider.providerName.equals(record[0])) {
                AuthenticatedUser known = UserAuthentication.getInstance().getUser(user.getValue());
                // If the user no longer exists, the sign-in at the provider proceeds.
                if (known != null) {
                    ILog.INFO(getClass(), "User \"" + known.getUserName() + "\" signed in to app ID '" + app.getAppID() + "' by the auto sign-in of "
                            + provider.providerName);
                    callback.accept(SigninResult.SUCCESS, known);
                    return SigninResult.SUCCESS;
                }
            }
        }

        IServiceCreator<? extends AbstractOAuthService> creator = app.getExternalAuthenticationProviderMap().get(provider);
        if (creator == null) {
            ILog.WARNING(getClass(), "External sign-in provider " + provider.providerName + " is not configured for app ID '" + app.getAppID() + "'");
            // A provider that is not configured for the app is reported as UNKNOWN_USER.
            callback.accept(SigninResult.UNKNOWN_USER, null);
            return SigninResult.UNKNOWN_USER;
        }

        // The app session must be an AppSessionGyro. The provider's sign-in URL is opened in a
        // window on the client.
        OAuthSession oauthSession = new OAuthSession((AppSessionGyro)session.getAppSessionGyro(),
                (service, url) -> session.triggerRemoteOpenWindow(provider.providerName, url));
        AbstractOAuthService service = creator.create(oauthSession);
        // The sign-in runs on its own virtual thread, so this method returns null at once. The
        // callback is later called from another thread.
        VirtualThreads.startThread(() -> {
            try {
                service.doAuthenticate(code -> onExternalLogin(service, provider, code, callback));
            } catch (Exception e) {
                // A failing start disposes of the service and reports WRONG_PASSWORD.
                ILog.WARNING(AppUserAuthenticationUI.class, "External sign-in with " + provider.providerName + " failed", e);
                service.dispose();
                callback.accept(SigninResult.WRONG_PASSWORD, null);
            }
        }, "SignIn-" + provider.providerName);
        return null;
    }

    private void onExternalLogin(AbstractOAuthService service, AuthenticationProvider provider, IOAuthListener.Code code,
            BiConsumer<SigninResult, IAuthenticatedUser> callback) {
        // Any code other than SUCCESS, and a failing profile read, report WRONG_PASSWORD with no
        // user.
        SigninResult result = SigninResult.WRONG_PASSWORD;
        AuthenticatedUser user = null;
        try {
            if (code == IOAuthListener.Code.SUCCESS) {
                UserProfileInfo profile = service.getUserProfileInfo();
                // The user must already exist; a sign-in never creates one.
                user = UserAuthentication.getInstance().getUser(getExternalUserName(provider, profile));
                result = user != null ? SigninResult.SUCCESS : SigninResult.UNKNOWN_USER;
            }
        } catch (Exception e) {
            ILog.WARNING(getClass(), "Reading the user profile of " + provider.providerName + " failed", e);
        } finally {
            // The service is disposed of in every case before the callback runs.
            service.dispose();
        }
        callback.accept(result, user);
    }

    private static String getExternalUserName(AuthenticationProvider provider, UserProfileInfo profile) {
        // Without an e-mail address, provider "x" with profile ID "42" gives the user name "x.42".
        return profile.email != null && !profile.email.isEmpty() ? profile.email : provider.providerName + "." + profile.id;
    }

    @Override
    public IUserAuthenticationInfo performInternalLogin(IClientSessionGyro session, String name, String password) throws UserException {
        String refusal = getLoginRefusal();
        if (refusal != null)
            throw new UserException(refusal);
        // The refusal is checked before the name, so a refused sign-in is reported as such even
        // with a blank name.
        if (name == null || name.trim().isEmpty())
            throw new UserException("The user name is empty");
        return UserAuthentication.getInstance().validateUser(new SessionUserIdentifier(name.trim()), app, password);
    }

    /**
     * Creates the user of an external provider profile (without password; the e-mail address given by the provider is taken
     * as verified).
     *
     * @param returnPending if the user already exists: true to return it, false to fail
     */
    @Override
    public UserInfoBase performExternalSignup(IClientSessionGyro session, UserProfileInfo userProfile, AuthenticationProvider autoSignin,
            boolean returnPending) throws UserException {
        String userName = getExternalUserName(autoSignin, userProfile);
        AuthenticatedUser existing = UserAuthentication.getInstance().getUser(userName);
        if (existing != null) {
            // With returnPending, an existing user is returned as it is, and its details are not
            // updated.
            if (!returnPending)
                throw new UserException("User \"" + userName + "\" already exists");
            BasicUserInfo info = existing.getBasicUserInfo();
            return new UserInfoBase(info.id, info.userName, info.email);
        }
        HashMap<String, String> details = new HashMap<>();
        details.put(autoSignin.providerName + ".id", userProfile.id);
        // Only the first picture is kept, and only when it has a URL. The array itself must not be
        // null.
        if (userProfile.pictures.length > 0 && userProfile.pictures[0].url != null)
            details.put(AuthenticatedUser.PICTURE_URL_DETAIL, userProfile.pictures[0].url.toString());
        // There is no password hash, so this user signs in only through a provider. The e-mail
        // address counts as verified only when the provider gave one.
        return createUser(userName, null, userProfile, userProfile.email != null, details);
    }

    /**
     * Creates a user with a password; the user name is the ID of the profile.
     *
     * @param id number of the sign-up request, for the log
     */
    @Override
    public UserInfoBase performInternalSignup(IClientSessionGyro session, UserProfileInfo userProfile, String password, int id)
            throws UserException, PasswordPolicyException {
        // A null ID becomes "", which isUserNameFree rejects as empty.
        String userName = userProfile.id != null ? userProfile.id.trim() : "";
        // The name is checked before the password, so a taken name is reported first.
        if (!isUserNameFree(session, userName))
            throw new UserException("User \"" + userName + "\" already exists");
        PasswordPolicyResult check = PASSWORD_POLICY.validate(password, null);
        if (!check.isValid())
            throw new PasswordPolicyException(check);
        ILog.INFO(getClass(), "Sign-up #" + id + " of user \"" + userName + "\" in app ID '" + app.getAppID() + "'");
        // The hash is made from the user name with the password.
        return createUser(userName, UserAuthentication.getInstance().createNewPasswordHash(userName, password), userProfile, false, null);
    }

    private UserInfoBase createUser(String userName, String passwordHash, UserProfileInfo profile, boolean emailVerified,
            HashMap<String, String> details) throws UserException {
        try {
            BasicUserInfo info = BasicUserInfo.createNewUser(userName, passwordHash, false, profile.email, profile.language, emailVerified,
                    details, null);
            ILog.INFO(getClass(), "User \"" + userName + "\" created in app ID '" + app.getAppID() + "'");
            return new UserInfoBase(info.id, info.userName, info.email);
        } catch (SQLException | NotFoundException e) {
            // Database errors and NotFoundException both reach the caller as a UserException.
            throw new UserException("Failed creating user \"" + userName + "\"", e);
        }
    }

    @Override
    public PasswordPolicyResult validatePassword(IClientSessionGyro session, String password, String oldPassword) {
        return PASSWORD_POLICY.validate(password, oldPassword);
    }

    /**
     * Changes the password of a user that has the application session of the given ID.
     */
    @Override
    public SigninResult changePassword(IClientSessionGyro session, String userName, String password, String sessionId)
            throws PasswordPolicyException {
        // The policy is checked before the user, so a weak password fails even for an unknown
        // user.
        PasswordPolicyResult check = PASSWORD_POLICY.validate(password, null);
        if (!check.isValid())
            throw new PasswordPolicyException(check);
        AuthenticatedUser user = UserAuthentication.getInstance().getUser(userName);
        // The password changes only for a user who holds an app session of this app with
        // sessionId; otherwise nothing is written.
        if (user == null || findUserSession(user.getUserName(), sessionId) == null)
            return SigninResult.UNKNOWN_USER;
        // The stored user name is used for the hash, the same kind of name as at sign-up.
        String hash = UserAuthentication.getInstance().createNewPasswordHash(user.getUserName(), password);
        try {
            DBFunctions.getInstance().execute(conn -> {
                // The row is found by uid; the update count is not checked.
                try (PreparedStatement st = conn.prepareStatement("UPDATE IZS.USERS SET password=? WHERE uid=?")) {
                    st.setString(1, hash);
                    st.setLong(2, user.getID());
                    return st.executeUpdate();
                }
            });
        } catch (SQLException | NotFoundException e) {
            ILog.SEVERE(getClass(), "Failed changing the password of user \"" + userName + "\"", e);
            return SigninResult.DATABASE_ERROR;
        }
        ILog.INFO(getClass(), "Password of user \"" + userName + "\" changed in app ID '" + app.getAppID() + "'");
        return SigninResult.SUCCESS;
    }

    private AppSessionGyro findUserSession(String userName, String sessionId) {
        // The first of the user's session groups that holds the session ID wins.
        for (UserSessions sessions : ServerShell.getInstance().getActiveUserSessions().getUserSessions(app.getAppID(), userName)) {
            AppSessionGyro appSession = sessions.getAppSessionGyro(sessionId);
            if (appSession != null)
                return appSession;
        }
        return null;
    }

    /**
     * Returns the other application sessions of this application that the user of the client session has.
     */
    @Override
    public IAppSessionGyro[] getActiveUserSessions(IClientSessionGyro session) {
        IAppSessionGyro current = session.getAppSessionGyro();
        ArrayList<IAppSessionGyro> result = new ArrayList<>();
        SessionUserIdentifier user = current != null ? current.getSessionUserIdentifier() : null;
        // Anonymous sessions (NO_USER) get no other sessions.
        if (user != null && !SessionUserIdentifier.NO_USER.equals(user.getUserID())) {
            for (UserSessions sessions : ServerShell.getInstance().getActiveUserSessions().getUserSessions(app.getAppID(), user.getUserID())) {
                // The current session is left out by identity, and so are disposed sessions.
                for (AppSessionGyro appSession : sessions.getAllAppSessionGyros())
                    if (appSession != current && !appSession.isDisposed())
                        result.add(appSession);
            }
        }
        // An empty array when there are none.
        return result.toArray(new IAppSessionGyro[result.size()]);
    }

    /**
     * A client session stays with the application session it was opened in: only that one is accepted.
     */
    @Override
    public boolean switchTo(IClientSessionGyro session, IAppSessionGyro appSession) {
        // The sessions are compared by identity: only the very session the client was opened in is
        // accepted.
        if (session.getAppSessionGyro() == appSession)
            return true;
        ILog.WARNING(getClass(), "Client session cannot switch to another application session of app ID '" + app.getAppID() + "'");
        return false;
    }
}
