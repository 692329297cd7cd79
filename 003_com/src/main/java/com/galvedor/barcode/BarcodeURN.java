package com.galvedor.barcode;

import com.galvedor.Utilities;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Locale;

/**
 * A barcode (QR code) encoded from its content, addressed by the URN
 * <code>urn:barcode:TYPE:WIDTH:HEIGHT:ECLEVEL:CONTENT</code> (see BarcodeURNFactory).
 */
public final class BarcodeURN {
	public static final String NID = "barcode";

	/**
	 * Encodes a barcode.
	 *
	 * @param type Barcode type.
	 * @param content Text to encode.
	 * @param width Width in pixels, or 0 for the smallest size.
	 * @param height Height in pixels, or 0 for the smallest size.
	 * @param ecLevel Error correction level of a QR code, or null for the default.
	 */
	public static BarcodeURN from(BarcodeType type, String content, int width, int height, ErrorCorrectionLevel ecLevel) throws BarcodeException {
		// Empty content is rejected just like null content.
		if (type == null || content == null || content.isEmpty())
			throw new BarcodeException("Barcode type and content are required");
		if (width < 0 || height < 0)
			throw new BarcodeException("Invalid barcode size " + width + "x" + height);
		EnumMap<EncodeHintType,Object> hints = new EnumMap<>(EncodeHintType.class);
		// UTF-8 lets content beyond Latin-1 be encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		if (ecLevel != null)
			hints.put(EncodeHintType.ERROR_CORRECTION, ecLevel);
		try {
			// The result is discarded. The encoding runs only so that a URN is created solely for
			// content and sizes that can actually be encoded.
			new MultiFormatWriter().encode(content, type.format, width, height, hints);
			return new BarcodeURN(type, content, width, height, ecLevel);
		} catch (WriterException | IllegalArgumentException e) {
			throw new BarcodeException("Failed encoding " + type + " barcode: " + e.getMessage(), e);
		}
	}

	private final BarcodeType type;
	private final String content;
	private final int width;
	private final int height;
	private final ErrorCorrectionLevel ecLevel;

	private BarcodeURN(BarcodeType type, String content, int width, int height, ErrorCorrectionLevel ecLevel) {
		this.type = type;
		this.content = content;
		this.width = width;
		this.height = height;
		this.ecLevel = ecLevel;
	}

	/** The URN of this barcode. */
	@Override
	public String toString() {
		// For example, "urn:barcode:qr_code:200:200:M:" followed by the encoded content. A null
		// ecLevel leaves its segment empty, and the content comes last.
		return "urn:" + NID + ':' + type.name().toLowerCase(Locale.ROOT) + ':' + width + ':' + height + ':'
			+ (ecLevel != null ? ecLevel.name() : "") + ':' + Utilities.encodeURIComponent(content);
	}
}
