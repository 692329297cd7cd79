package com.galvedor.barcode;

import com.google.zxing.BarcodeFormat;

/**
 * The kinds of barcode that BarcodeURN makes.
 */
public enum BarcodeType {
	/**
	 * The lowercased name forms the TYPE segment of the URN, for example "qr_code".
	 */
	QR_CODE(BarcodeFormat.QR_CODE);

	final BarcodeFormat format;

	private BarcodeType(BarcodeFormat format) {
		this.format = format;
	}
}
