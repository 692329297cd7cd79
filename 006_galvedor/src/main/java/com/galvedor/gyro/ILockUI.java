/*
 * Default accessors that keep UI-lock settings as properties of an IPropCnr: a lockUI boolean, a
 * waitMsg KString and the Atom.DELAY int. Each has an overload that falls back to another ILockUI
 * when the value is unset.
 */
package com.galvedor.gyro;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.KStringProp;
import com.galvedor.text.KString;

public interface ILockUI extends IPropCnr {

    public static final String LOCK_UI = "lockUI";
    public static final String WAIT_MSG = "waitMsg";

    public default boolean isLockUIEnabled() {
        return getBool(LOCK_UI, true);
    }

    public default KString getWaitMessage() {
        return getPropValue(WAIT_MSG, KString.class);
    }

    public default ProgressIndicatorDelay getProgressIndicatorDelay() {
        // A missing DELAY reads as -1, which fromValue maps to NORMAL; stored values 0 to 4 are
        // ProgressIndicatorDelay ordinals.
        return ProgressIndicatorDelay.fromValue(getInt(Atom.DELAY, -1));
    }

    public default boolean isLockUIEnabled(ILockUI inherit) {
        return getBool(LOCK_UI, (inherit == null) ? true : inherit.isLockUIEnabled());
    }

    public default KString getWaitMessage(ILockUI inherit) {
        KString msg = getPropValue(WAIT_MSG, KString.class);
        return (msg == null && inherit != null) ? inherit.getWaitMessage() : msg;
    }

    public default ProgressIndicatorDelay getProgressIndicatorDelay(ILockUI inherit) {
        int d = getInt(Atom.DELAY, -1);
        // The fallback is one level deep: the inherited container's raw DELAY is read, not its own
        // inheritance.
        if( d < 0 && inherit != null ) {
            d = inherit.getInt(Atom.DELAY, -1);
        }
        return ProgressIndicatorDelay.fromValue(d);
    }

    public default boolean setLockUIEnabled(boolean flag) {
        return getBool(LOCK_UI, true);
    }

    public default boolean setWaitMessage(KString msg) {
        return (msg == null || msg.isEmpty()) ? removeProp2(WAIT_MSG) : setProp2(new KStringProp(Atom.get(WAIT_MSG), msg));
    }

    public default boolean setProgressIndicatorDelay(ProgressIndicatorDelay delay) {
        // NORMAL is stored by removing the property, since absence already decodes to NORMAL;
        // SHORT, for example, is stored as ordinal 2.
        return (delay != ProgressIndicatorDelay.NORMAL) ?
                        setInt(Atom.DELAY, delay.ordinal()) :
                        removeProp2(Atom.DELAY);
    }
}
