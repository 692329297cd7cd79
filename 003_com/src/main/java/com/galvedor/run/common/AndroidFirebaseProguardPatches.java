package com.galvedor.run.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

/**
 * Adds the ProGuard (R8) keep rules of the Firebase plugins to the ProGuard files of the Android project,
 * so that a minified release build keeps the Firebase classes that are only reached by reflection.
 */
final class AndroidFirebaseProguardPatches {
    /**
     * Detection relies on this line alone, so a file holding the marker is never appended to
     * again, even if its rules were edited.
     */
    private static final String MARKER = "# IIZI Firebase ProGuard rules";

    private static final String[] RULES = {
        MARKER,
        "-keep class org.apache.cordova.firebase.** { *; }",
        "-keep class com.google.firebase.** { *; }",
        "-keep class com.google.android.gms.** { *; }",
        "-keep public class * extends java.lang.Exception",
        "-keepattributes Signature,*Annotation*,EnclosingMethod,InnerClasses",
        "-keepattributes SourceFile,LineNumberTable",
        "-dontwarn com.google.firebase.**",
        "-dontwarn com.google.android.gms.**"
    };

    /** ProGuard files of the Cordova project and of its Android platform, relative to the project directory. */
    private static final String[] PROGUARD_FILES = {
        "proguard-custom.txt",
        "platforms/android/proguard-custom.txt",
        "platforms/android/app/proguard-custom.txt",
        "platforms/android/app/proguard-rules.pro"
    };

    private AndroidFirebaseProguardPatches() {
    }

    /**
     * Appends the Firebase rules to each ProGuard file of the project that does not hold them yet.
     *
     * @param appProjectDir the Cordova project directory
     * @param info receives the patched files
     * @param warning receives a warning when no ProGuard file is found
     */
    static void applyPatches(File appProjectDir, Consumer<String> info, Consumer<String> warning) throws IOException {
        int found = 0;
        // Each file is patched on its own; found also counts files that were already patched, so
        // the warning comes only when none of the files exists.
        for (String name : PROGUARD_FILES) {
            File file = new File(appProjectDir, name);
            if (!file.isFile()) {
                continue;
            }
            found++;
            String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            if (content.contains(MARKER)) {
                info.accept("[PROGUARD] Firebase rules already present in " + file);
                continue;
            }
            StringBuilder sb = new StringBuilder();
            // Without a final newline the marker would join the file's last line; then a blank
            // line separates the rules. An "\r\n" ending also passes endsWith("\n").
            if (!content.isEmpty() && !content.endsWith("\n")) {
                sb.append(System.lineSeparator());
            }
            sb.append(System.lineSeparator());
            for (String rule : RULES) {
                sb.append(rule).append(System.lineSeparator());
            }
            // APPEND keeps the existing rules; nothing in the file is rewritten.
            Files.writeString(file.toPath(), sb, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            info.accept("[PROGUARD] Added the Firebase keep rules to " + file);
        }
        if (found == 0) {
            warning.accept("[PROGUARD] No ProGuard file found in " + appProjectDir + ": the Firebase keep rules are not applied");
        }
    }
}
