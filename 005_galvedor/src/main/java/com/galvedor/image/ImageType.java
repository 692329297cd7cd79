package com.galvedor.image;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public enum ImageType {
    
    UNKNOWN(false, null, null, false),
    ALL_IMAGES(false, "image/*", "*", false),
    PNG(true, "image/png", "png", true),
    /**
     * Extensions are separated by dots and written without a leading dot.
     */
    JPEG(true, "image/jpeg", "jpg.jpeg.jpe.jif.jfif.jfi", true),
    GIF(true, "image/gif", "gif", true),
    WEBP(true, "image/webp", "webp", true),
    TIFF(true, "image/tiff", "tif.tiff", true),
    BMP(true, "image/bmp", "bmp", true),
    WBMP(true, "image/vnd.wap.wbmp", "wbmp", true),
    SVG(true, "image/svg+xml", "svg.svgz", false);
    
    public final boolean isValidExtension;
    public final String mediaType;
    public final String extensions;
    public final String firstExtension;
    public final Set<String> extensionsNoDot;
    public final boolean isBitmap;
    
    private static final Map<String, ImageType> BY_EXTENSION;
    private static final Map<String, ImageType> BY_MEDIA_TYPE;
    
    static {
        Map<String, ImageType> map = new HashMap<>();
        for (ImageType type : ImageType.values()) {
            // The enum constructor cannot reach static fields, so the lookup maps are built here,
            // after all constants exist. UNKNOWN has no extensions and is skipped.
            if (type.extensionsNoDot == null) continue;
            // ALL_IMAGES registers "*", so fromExtension("*") returns ALL_IMAGES. An extension
            // listed under two constants would map to the later one.
            for (String ext : type.extensionsNoDot) map.put(ext, type);
        }
        BY_EXTENSION = Collections.unmodifiableMap(map);
        map = new HashMap<>();
        for (ImageType type : ImageType.values()) {
            if (type.mediaType == null) continue;
            map.put(type.mediaType, type);
        }
        BY_MEDIA_TYPE = Collections.unmodifiableMap(map);
    }
    
    private ImageType(final boolean isValidExt, final String mimeType, final String extsNoDot, final boolean isBitmap) {
        this.isValidExtension = isValidExt;
        this.mediaType = mimeType;
        this.extensions = extsNoDot;
        this.isBitmap = isBitmap;
        Set<String> extsNoDotSet = null;
        String firstExt = null;
        if (extsNoDot != null) {
            // Insertion order is kept, so firstExtension is the first listed token. For JPEG it is
            // "jpg".
            final LinkedHashSet<String> extList = new LinkedHashSet<>();
            final StringTokenizer st = new StringTokenizer(extsNoDot, ".");
            while (st.hasMoreTokens()) {
                final String ext = st.nextToken();
                extList.add(ext);
                if (firstExt == null) firstExt = ext;
            }
            extsNoDotSet = Collections.unmodifiableSet(extList);
        }
        this.firstExtension = firstExt;
        this.extensionsNoDot = extsNoDotSet;
    }
    
    /**
     * Identifies ImageType by file extension
     * @param ext extension, with or without the dot at the beginning, as written
     * in the extensions of the constants
     * @return The ImageType which supports the given extension or
     * null if the extension informed is not valid/supported
     */
    public static ImageType fromExtension(final String ext) {
        // A null ext throws. "" returns null, and "." strips to "", which is not in the map.
        final String loExt = ext.toLowerCase(Locale.ENGLISH);
        return loExt.isEmpty() ? null : BY_EXTENSION.get(loExt.charAt(0) == '.' ? loExt.substring(1) : loExt);
    }
    
    /**
     * Identifies ImageType by mime type
     * @param mimeType to search
     * @return The ImageType which supports the given mime type or
     * null if the mime type informed is not supported
     */
    public static ImageType fromMediaType(final String mimeType) {
        // Exact, case-sensitive match on the stored media type string.
        return BY_MEDIA_TYPE.get(mimeType);
    }

}
