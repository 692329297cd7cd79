/*
 * Authentication operations that a client UI delegates to, each taking the calling
 * IClientSessionGyro. Sign-in and sign-up each come in an internal form, driven by user name and
 * password, and an external form driven by an AuthenticationProvider. Password checks go through
 * the PasswordPolicy and validatePassword, and active app sessions can be listed and switched to.
 */
package com.galvedor.gyro;

import com.galvedor.comm.oauth.AuthenticationProvider;
import com.galvedor.device.AutoSignInPermission;
import com.galvedor.passwordpolicy.PasswordPolicy;
import com.galvedor.passwordpolicy.PasswordPolicyException;
import com.galvedor.passwordpolicy.PasswordPolicyResult;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.VSField;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IUserAuthenticationInfo;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import com.galvedor.user.UserInfoBase;
import com.galvedor.user.UserProfileInfo;

import java.util.function.BiConsumer;

public interface IUserAuthenticationUI {
    
    /**
     * Receives the recipient, user name, password and auto-sign-in VSFields and returns an
     * AutoSignInPermission, which saveUser accepts back.
     */
    public AutoSignInPermission initialize(IClientSessionGyro session, VSField recipient, VSField username, VSField password, VSField autoSignIn)
            throws ValueConversionException; 
    
    public PasswordPolicy getPasswordPolicy();

    public boolean isUserNameFree(IClientSessionGyro session, String name) throws UserException;

    public boolean saveUser(IClientSessionGyro session, AuthenticationProvider provider, String userName, String passwrd, boolean autoSignin, AutoSignInPermission autoSignInPermission);

    /**
     * Returns a SigninResult and also takes a BiConsumer that accepts a SigninResult together with
     * the authenticated user.
     */
    public SigninResult performExternalLogin(IClientSessionGyro session, AuthenticationProvider provider, boolean force, BiConsumer<SigninResult, IAuthenticatedUser> callback);

    public IUserAuthenticationInfo performInternalLogin(IClientSessionGyro session, String name, String password) throws UserException;
    
    public UserInfoBase performExternalSignup(IClientSessionGyro session, UserProfileInfo userProfile, AuthenticationProvider autoSignin, boolean returnPending) throws UserException;

    public UserInfoBase performInternalSignup(IClientSessionGyro session, UserProfileInfo userProfile, String password, int id) throws UserException, PasswordPolicyException;   
    
    public PasswordPolicyResult validatePassword(IClientSessionGyro session, String password, String oldPassword);

    public SigninResult changePassword(IClientSessionGyro session, String userName, String password, String sessionId) throws PasswordPolicyException;

    /**
     * The returned app sessions are the kind that switchTo accepts as its target.
     */
    public IAppSessionGyro[] getActiveUserSessions(IClientSessionGyro session);
    
    public boolean switchTo(IClientSessionGyro session, IAppSessionGyro appSession);
}
