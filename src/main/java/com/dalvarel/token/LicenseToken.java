/*
 * Recovers a license record from a packaged resource by raising each block to a public exponent
 * modulo a modulus, then reads the resulting bytes into immutable fields. loadLicense tries the
 * binary resource first and the decimal-text resource only as a fallback, runs the block
 * transform, and hands the output to the private constructor. The constructor's ByteReader reads
 * fields strictly in serialized order. isValid and isExpired then judge those fields against the
 * current clock.
 */
package com.dalvarel.token;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public final class LicenseToken {

	private final long validFrom;
	private final long validUntil;
	private final String licensee;
	private final String edition;
	private final String token;

	/**
	 * Layout read here: one leading byte that is skipped, a length-prefixed licensee string, two
	 * 8-byte big-endian longs (from, until), then the edition and token strings; the order must
	 * match because ByteReader only moves forward.
	 */
	private LicenseToken(byte[] bytes) {
		final ByteReader bytesReader = new ByteReader(bytes);

		bytesReader.skipByte(1);
		licensee = bytesReader.readString();
		validFrom = bytesReader.readLong();
		validUntil = bytesReader.readLong();
		edition = bytesReader.readString();
		token = bytesReader.readString();
	}

	public static LicenseToken loadLicense(Class<?> sourceClass, String rawResFile, String decimalResFile, byte[] keyExponent, byte[] keyModulus) {
		final LicenseToken result;
		byte[] raw = readRawResource(sourceClass, rawResFile);
		if (raw == null) {
			raw = readDecimalResource(sourceClass, decimalResFile);
		}
		if (raw == null) {
			result = null;
		} else {
			BigInteger exponent = new BigInteger(1, keyExponent);
			final BigInteger modulus = new BigInteger(1, keyModulus);
			final ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
			// Block size is the modulus length in bytes rounded up, e.g. a 2048-bit modulus gives
			// (2048+7)/8 = 256, so a 512-byte input becomes two blocks; a shorter final block is
			// used as is.
			final int maxBlockSize = (modulus.bitLength() + 7) / 8;

			for (int i = 0; i < raw.length; i += maxBlockSize) {
				final byte[] signedBytes = new byte[Math.min(raw.length - i, maxBlockSize)];
				System.arraycopy(raw, i, signedBytes, 0, signedBytes.length);

				// treat the block as an unsigned big-endian integer
				final BigInteger signedValue = new BigInteger(1, signedBytes);
				final byte[] plainValue = signedValue.modPow(exponent, modulus).toByteArray();

				// toByteArray adds a zero sign byte when the top bit of the result is set, e.g.
				// 0x80 comes back as 00 80; dropping it keeps only the magnitude bytes.
				if (plainValue[0] == 0) {
					// omit first byte
					out.write(plainValue, 1, plainValue.length - 1);
				} else {
					out.write(plainValue, 0, plainValue.length);
				}
			}

			result = new LicenseToken(out.toByteArray());
		}

		return result;
	}

	/**
	 * Reads the whole resource as ASCII decimal digits and returns the number's big-endian bytes,
	 * e.g. "258" gives 01 02; null when the resource is missing, empty or unreadable.
	 */
	private static byte[] readDecimalResource(Class<?> sourceClass, String resourceFile) {
		byte[] result = null;

		String str = null;

		// read stream
		try {
			final InputStream licInput = sourceClass.getResourceAsStream(resourceFile);
			if (licInput != null) {
				final byte[] buffer = new byte[512];
				final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				int len;
				while ((len = licInput.read(buffer)) > 0) {
					byteOut.write(buffer, 0, len);
				}

				if (byteOut.size() > 0) {
					str = byteOut.toString("US-ASCII");
				}

				licInput.close();
			}

		} catch (final IOException e) {
			e.printStackTrace();
		}

		// parse
		if (!TextUtils.isEmpty(str)) {
			result = new BigInteger(str, 10).toByteArray();
		}

		return result;
	}

	/**
	 * Returns null when the resource is missing or a read fails, but an empty array for an
	 * existing empty resource, so loadLicense then does not try the decimal fallback.
	 */
	private static byte[] readRawResource(Class<?> sourceClass, String resourceFile) {
		byte[] licData = null;
		try {
			final InputStream licInput = sourceClass.getResourceAsStream(resourceFile);
			if (licInput != null) {
				final ByteArrayOutputStream byteOut = new ByteArrayOutputStream(128);
				final byte[] buffer = new byte[128];
				int len;
				while ((len = licInput.read(buffer)) > 0) {
					byteOut.write(buffer, 0, len);
				}

				licData = byteOut.toByteArray();

				licInput.close();

			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return licData;
	}

	public boolean isValid() {

		// Valid only when the range is ordered, the clock lies inside it, and both licensee and
		// edition were read; token may be null.
		boolean valid = (validFrom > validUntil) || isExpired() || this.licensee == null || this.edition == null
				? false
				: true;

		return valid;

	}

	public boolean isExpired() {
		final long now = System.currentTimeMillis();

		// Both bounds are inclusive epoch milliseconds: now equal to validUntil still counts as
		// current.
		return validUntil < now || now < validFrom;
	}

	@Override
	public final String toString() {
		return edition + "; " + licensee + "; " + token;
	}

	static final class ByteReader {

		private final byte[] data;
		private int position;

		public ByteReader(byte[] bytes) {
			super();
			this.data = bytes;
		}

		/**
		 * Reads a 4-byte big-endian length, then that many ASCII bytes, e.g. 00 00 00 03 plus
		 * three bytes yields a 3-character string and advances position by 7.
		 */
		public final String readString() {

			long value = 0;

			value |= (data[position++] & 0xff) << 24;
			value |= (data[position++] & 0xff) << 16;
			value |= (data[position++] & 0xff) << 8;
			value |= (data[position++] & 0xff);
			int len = (int) value;

			String result = null;
			try {
				result = new String(data, position, len, "US-ASCII");
				position += len;
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return result;
		}

		public final void skipByte(int i) {
			position++;
		}

		/**
		 * The 0xffL mask stops sign extension, so a last byte of 0xFF adds 255 rather than -1.
		 */
		public final long readLong() {
			long value = 0;

			value |= ((long) (data[position++] & 0xffL)) << 56;
			value |= ((long) (data[position++] & 0xffL)) << 48;
			value |= ((long) (data[position++] & 0xffL)) << 40;
			value |= ((long) (data[position++] & 0xffL)) << 32;
			value |= ((long) (data[position++] & 0xffL)) << 24;
			value |= ((long) (data[position++] & 0xffL)) << 16;
			value |= ((long) (data[position++] & 0xffL)) << 8;
			value |= ((long) (data[position++] & 0xffL));
			return value;
		}
	}

}
