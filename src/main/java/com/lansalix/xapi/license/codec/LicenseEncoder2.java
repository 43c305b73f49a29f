/*
 * Converts between a license's fields and its text serial key with the SEED block cipher, using
 * round keys from UserKeyGenerator. Type 0 uses the server round keys, and types 1 and 2 use the
 * client keys. Encryption builds a 16-byte message with LicenseEncoder, encrypts it, appends four
 * check bytes and stores the SerialKeyCodec text on the license. Decryption decodes the text,
 * decrypts the block and lets LicenseDecoder write the features into the license. The product,
 * feature and platform constants match the values LicenseDecoder tests.
 */
package com.lansalix.xapi.license.codec;

import com.lansalix.xapi.license.License;

import kr.or.kisa.seed.Seed;

class LicenseEncoder2 {
	static final byte PRODUCT_NEXACRO_PLATFORM = 80;
	static final byte PRODUCT_X_POP = 32;
	static final byte PRODUCT_X_PUSH = 48;
	static final byte PRODUCT_X_UP = 64;
	static final byte PRODUCT_NEX_UP = 96;
	static final byte LICENSE_TYPE_BASIC = 0;
	static final byte LICENSE_TYPE_EXTENDED = 1;
	static final byte LICENSE_TYPE_ADVANCED = 2;
	static final byte FEATURE_TIME_BY_YEAR = 4;
	static final byte FEATURE_FUNCTION = 1;
	static final byte FEATURE_TIME_BY_MONTH = 2;
	static final byte PLATFORM_WINDOWS = 1;
	static final byte PLATFORM_WINDOWS_RT = 2;
	static final byte PLATFORM_WINDOWS_PHONE8 = 4;
	static final byte PLATFORM_MACOS = 8;
	static final byte PLATFORM_IOS = 16;
	static final byte PLATFORM_ANDROID = 32;

	public LicenseEncoder2() {
	}

	/**
	 * Writes its result only through license.setSerialKey.
	 */
	public void encryptLicense(int type, License license) {
		if ((type != 0) && (type != 1) && (type != 2)) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		UserKeyGenerator keygen = new UserKeyGenerator();
		int[] roundKeys = null;
		if (type == 0) {
			roundKeys = keygen.getServerRoundKey(license);
		} else {
			roundKeys = keygen.getClientRoundKey(license);
		}
		LicenseEncoder encoder = new LicenseEncoder();
		byte[] message = encoder.writeFunctionBinary(type, license);
		// SEED works on 16-byte blocks, so one block of output is produced.
		byte[] finalOut = new byte[16];
		Seed.SeedEncrypt(message, roundKeys, finalOut);
		// cipher block followed by four XOR check bytes
		byte[] bytes = new byte[20];
		System.arraycopy(finalOut, 0, bytes, 0, finalOut.length);
		// Check byte k is the XOR of cipher bytes k, k+4, k+8 and k+12, one parity byte per column
		// of four. For example, bytes 0x01, 0x02, 0x04, 0x08 give 0x0F.
		bytes[16] = ((byte) (finalOut[0] ^ finalOut[4] ^ finalOut[8] ^ finalOut[12]));
		bytes[17] = ((byte) (finalOut[1] ^ finalOut[5] ^ finalOut[9] ^ finalOut[13]));
		bytes[18] = ((byte) (finalOut[2] ^ finalOut[6] ^ finalOut[10] ^ finalOut[14]));
		bytes[19] = ((byte) (finalOut[3] ^ finalOut[7] ^ finalOut[11] ^ finalOut[15]));
		SerialKeyCodec codec = new SerialKeyCodec();
		license.setSerialKey(codec.encode(bytes));
	}

	public void decryptLicense(int type, License license) {
		if ((type != 0) && (type != 1) && (type != 2)) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		UserKeyGenerator keygen = new UserKeyGenerator();
		int[] roundKeys = null;
		if (type == 0) {
			roundKeys = keygen.getServerRoundKey(license);
		} else {
			roundKeys = keygen.getClientRoundKey(license);
		}
		// Round keys are derived before this check, so a missing key still fails here with its own
		// message.
		String serialKey = license.getSerialKey();
		if (serialKey == null) {
			throw new IllegalArgumentException("No serial key specified");
		}
		SerialKeyCodec codec = new SerialKeyCodec();
		byte[] message = codec.decode(serialKey);
		byte[] finalOut = new byte[16];
		Seed.SeedDecrypt(message, roundKeys, finalOut);
		LicenseDecoder decoder = new LicenseDecoder();
		// The return value is dropped, because the decoder fills and returns this same license
		// object.
		decoder.decodeLicenseByType(type, license, finalOut);
	}
}
