/*
 * Resolves barcode URNs back to BarcodeURN objects. initialize registers resolve under the barcode
 * namespace, and resolve parses the type, size, error correction level and content, then
 * re-encodes them through BarcodeURN.from, so any invalid part ends as an IOException.
 */
package com.galvedor.barcode;

import com.galvedor.Utilities;
import com.galvedor.urn.URNFactory;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.util.Locale;

/**
 * Makes the "barcode" URNs resolvable: a URN written by BarcodeURN resolves to the BarcodeURN again.
 */
public final class BarcodeURNFactory {

	private BarcodeURNFactory() {
	}

	public static void initialize(URNFactory factory) {
		factory.register(BarcodeURN.NID, BarcodeURNFactory::resolve);
	}

	private static BarcodeURN resolve(String nss) throws IOException {
		// The limit of 5 leaves everything after the fourth colon in the content part.
		String[] parts = nss.split(":", 5);
		if (parts.length != 5)
			throw new IOException("Invalid barcode URN: urn:" + BarcodeURN.NID + ':' + nss);
		try {
			BarcodeType type = BarcodeType.valueOf(parts[0].toUpperCase(Locale.ROOT));
			int width = Integer.parseInt(parts[1]);
			int height = Integer.parseInt(parts[2]);
			// An empty level field means the default level.
			ErrorCorrectionLevel ecLevel = parts[3].isEmpty() ? null : ErrorCorrectionLevel.valueOf(parts[3]);
			return BarcodeURN.from(type, Utilities.decodeSpecialURIChars(parts[4]), width, height, ecLevel);
		} catch (IllegalArgumentException | BarcodeException e) {
			throw new IOException("Invalid barcode URN: urn:" + BarcodeURN.NID + ':' + nss + ": " + e.getMessage(), e);
		}
	}
}
