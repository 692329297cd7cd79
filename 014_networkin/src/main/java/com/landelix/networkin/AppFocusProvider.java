/*
 * Chooses where a client session starts by trying to skip the LinkedIn sign-in for a returning
 * user. The username comes from the device, the user comes from the user store, and the stored
 * last-login date plus a stored number of bypass days must still lie in the future. On success the
 * app's sign-in handler is told of the bypass and the home group becomes the focus. Every other
 * path logs why and returns null.
 */
package com.landelix.networkin;

import com.galvedor.ILog;
import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

import java.time.LocalDate;
import java.util.Map;

public class AppFocusProvider implements IAppSessionFocusProvider {
    @Override
    public IVSComponent getInitialVSFocus(IAppSessionGyro appGyro, IClientSessionGyro clientGyro) {
        VSGroup focus = null;
        DeviceParameter usernameParam = new DeviceParameter("username", true);
        // The call fills usernameParam in place, so its state and value are read only after it
        // returns.
        clientGyro.getDeviceParameters(new DeviceParameter[]{usernameParam});
        if (usernameParam.getState() == DeviceParameter.State.SUCCESS) {
            String username = usernameParam.getValue();
            AuthenticatedUser authUser = UserAuthentication.getInstance().getUser(username);
            if (authUser != null) {
                try {
                    // Both bypass keys are read from this string map of the user's stored details.
                    Map<String, String> userDetails = authUser.getBasicUserInfo().getDetails(null, false);

                    String bypassDaysStr = userDetails.get("nin.linkedin.bypass.days");
                    String lastLoginDaysStr = userDetails.get("nin.linkedin.lastlogin");

                    // A missing or malformed value makes the parse throw (NumberFormatException or
                    // DateTimeParseException, or NullPointerException for a missing date), so the
                    // catch below logs it and focus stays null.
                    long bypassDays = Long.parseLong(bypassDaysStr);
                    LocalDate lastLoginDate = LocalDate.parse(lastLoginDaysStr);
                    LocalDate now = LocalDate.now();
                    LocalDate lastLoginDatePlusBypassDays = lastLoginDate.plusDays(bypassDays);
                    // isBefore is strict. With 7 bypass days the bypass holds on days 0 through 6
                    // after the last login and has expired on day 7.
                    if(now.isBefore(lastLoginDatePlusBypassDays)) {
                        // The reference is resolved to the VS component, then virtualized for this
                        // session, so the NetworkInApp instance obtained is the one tied to the
                        // session.
                        IVSComponent startSlotFocus = (IVSComponent) appGyro.getRuntimePropFromReference(
                                "NetworkIn:/vs/NetworkIn", true);
                        VirtualSpace virtualSpace = (VirtualSpace) appGyro.getVirtualizedVSComponent(startSlotFocus);
                        NetworkInApp networkInApp = virtualSpace.getRuntimeClassInstance(NetworkInApp.class);
                        networkInApp.signin.onLinkedInBypassSuccess(authUser, userDetails);
                        focus = networkInApp.model.home.group;
                    } else {
                        ILog.INFO(getClass(), "LinkedIn sign in bypass has reached expiration.");
                    }
                } catch (Exception e) {
                    ILog.SEVERE(getClass(), "Exception while trying to bypass LinkedIn sign in", e);
                }
            } else {
                ILog.INFO(getClass(), "User not found in database");
            }
        } else {
            ILog.INFO(getClass(), "The username device parameter can not be found. Redirect to signin panel.");
        }
        // Null on every path except a successful bypass.
        return focus;
    }
}
