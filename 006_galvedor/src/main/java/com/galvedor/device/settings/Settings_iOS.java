/*
 * Lists iOS settings screens, each with an op string for the native side and a readable
 * description. Every constant reports type 2 through INativeSetting. When the class loads, the op
 * strings of all constants are collected into a set, which isValid uses to check any
 * INativeSetting implementation, not just these constants.
 */
package com.galvedor.device.settings;

import java.util.HashSet;

public enum Settings_iOS implements INativeSetting {
    
    /**
     * The first argument is the op string returned by getNativeOp_iOS and stored in validOps. The
     * second is the public description.
     */
    About("about", "Settings > General > About."),
    AppSettings("application_details", "Application Settings."),
    Battery("battery", "Settings > Battery."),
    Bluetooth("bluetooth", "Settings > Bluetooth."),
    ICloud("castle", "Settings > iCloud."),
    Date("date", "Settings > General > Date & Time."),
    Facetime("facetime", "Settings > FaceTime."),
    Keyboard("keyboard", "Settings > General > Keyboard."),
    Keyboards("keyboards", "Settings > General > Keyboard > Keyboards."),
    Locale("locale", "Settings > General > Language & Region."),
    Locations("locations", "Settings > Privacy > Location Services (in newer versions of iOS)."),
    Tracking("tracking", "Settings > Privacy > Tracking (iOS 14+)."),
    MobileData("mobile_data", "Settings > Cellular or Mobile Data."),
    Notes("notes", "Settings > Notes."),
    Notifications("notification_id", "Settings > Notifications."),
    Wallet("passbook", "Settings > Wallet & Apple Pay (in older iOS called \"Passbook\")."),
    Phone("phone", "Settings > Phone."),
    Photos("photos", "Settings > Photo & Camera."),
    Privacy("privacy", "Settings > Privacy."),
    Reset("reset", "Settings > General > Reset."),
    Ringtone("ringtone", "Settings > Sounds > Ringtone."),
    Search("search", "Settings > Siri & Search."),
    Settings("settings", "Settings > General, or latest settings view."),
    Sound("sound", "Settings > Sounds & Haptics."),
    SoftwareUpdate("software_update", "Settings > General > Software Update."),
    Storage("storage", "Settings > iCloud > Manage Storage."),
    Store("store", "Settings > App Store."),
    Touch("touch", "Settings > Touch/Face ID & Passcode."),
    Wallpaper("wallpaper", "Settings > Wallpaper."),
    WiFi("wifi", "Settings > Wi-Fi.");
    
    private final String nativeOp;
    public final String description;
    
    private Settings_iOS(String nativeOp, String description) {
        
        this.nativeOp = nativeOp;
        this.description = description;
    }
    
    @Override
    public int getType() {
        // This type code is the one isValid accepts alongside any other non-zero type.
        return 2;
    }
    
    @Override
    public String getNativeOp_iOS() {
        return nativeOp; 
    }
    
    /**
     * Declared after the constants but filled in the static block. Enum constants are built first,
     * so the set must not be used from the constructor.
     */
    private final static HashSet<String> validOps;
    
    @Override
    public String toString() {
        // Shows the op string rather than the constant name, for example
        // "com.galvedor.device.settings.Settings_iOS[wifi]".
        return getClass().getName() + "[" + nativeOp + "]";
    }
    
    public static boolean isValid(INativeSetting setting) {
        
        int type = setting.getType();
        
        // Rejects type 0 and then requires the op string to match one of this enum's ops. A type-1
        // setting whose op is "wifi" passes, while a setting with op "camera" fails. A null
        // setting throws NullPointerException.
        return (type == 2 || type != 0) && validOps.contains(setting.getNativeOp_iOS());
    }
    
    static {
        
        Settings_iOS[] ss = values();
        
        // The set is sized to the number of constants, because each constant adds one op.
        validOps = new HashSet(ss.length);
        
        for (Settings_iOS setting : ss) {
            validOps.add(setting.nativeOp);
        }
    }
}
