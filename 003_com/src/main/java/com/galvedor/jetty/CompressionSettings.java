/*
 * Holds fixed gzip, Brotli and Zstandard tuning constants in separate holder classes that cannot
 * be instantiated; none of them changes at run time.
 */
package com.galvedor.jetty;

import java.util.zip.Deflater;

/**
 * Settings of the response compressions that the web server applies when the client accepts them.
 */
final class CompressionSettings {

	static final class Gzip {
		static final int STRATEGY = Deflater.DEFAULT_STRATEGY;
		static final boolean SYNC_FLUSH = false;
		static final int BUFFER_SIZE = 8192;
		/**
		 * Deflater.DEFAULT_COMPRESSION is -1, which lets the deflater pick its own default level.
		 */
		static final int COMPRESSION_LEVEL = Deflater.DEFAULT_COMPRESSION;
		static final int DEFLATER_POOL_CAPACITY = 1024;
		static final int INFLATER_POOL_CAPACITY = 1024;

		private Gzip() {
		}
	}

	static final class Brotli {
		static final int QUALITY = 5;
		static final int WINDOW = 22;
		static final int BUFFER_SIZE = 16384;

		private Brotli() {
		}
	}

	static final class Zstandard {
		static final int COMPRESSION_LEVEL = 3;
		static final int BUFFER_SIZE = 16384;

		private Zstandard() {
		}
	}

	private CompressionSettings() {
	}

}
