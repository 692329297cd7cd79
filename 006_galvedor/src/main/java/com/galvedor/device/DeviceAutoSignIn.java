package com.galvedor.device;

/**
 * The sensitive device parameter that keeps the automatic sign-in token of a user on the device,
 * with the permission that guards its use there.
 */
public final class DeviceAutoSignIn extends DeviceParameter {

    public static final String NAME = "autoSignIn";

    private final AutoSignInPermission permission;

    /**
     * A request for the token stored on the device.
     */
    public DeviceAutoSignIn(AutoSignInPermission permission) {
        // With no token, this form asks for the token stored on the device instead of storing one.
        super(NAME, true);
        this.permission = permission;
    }

    /**
     * The token to store on the device.
     */
    public DeviceAutoSignIn(String token, AutoSignInPermission permission) {
        super(NAME, token, true);
        this.permission = permission;
    }

    public AutoSignInPermission getPermission() {
        return permission;
    }
}
