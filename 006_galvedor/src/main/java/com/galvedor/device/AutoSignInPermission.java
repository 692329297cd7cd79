/*
 * Ranks auto sign-in permissions: an earlier constant counts as stronger.
 */
package com.galvedor.device;

public enum AutoSignInPermission {
    
    NOT_ALLOWED, BIOMETRIC, ALLOWED;
    
    /**
     * NOT_ALLOWED.isStronger(ALLOWED) is true because 0 < 2, so reordering the constants changes
     * every result.
     */
    public boolean isStronger(AutoSignInPermission rhs) {
        return ordinal() < rhs.ordinal();
    }    
}
