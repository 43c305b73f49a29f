/*
 * Turns a decrypted 16-byte block into named string features on a License. createLicenseFromFields
 * sets the customer fields, then decodeLicenseByType picks a byte layout by type, and each decode
 * helper reads fixed offsets and calls addFeature. Multi-byte numbers are little-endian, and byte
 * 0 is read twice: bits 4-6 give the product and the low nibble gives the license-type flags.
 * decodeFunctionBinary needs product.name to be set already, so product decoding must stay ahead
 * of it. Bad product codes, dates or types throw IllegalArgumentException partway through, leaving
 * the license partly filled.
 */
package com.lansalix.xapi.license.codec;

import com.lansalix.xapi.license.License;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LicenseDecoder {
	/**
	 * Used only for trace output in decodeActivationDate.
	 */
	private Log log = LogFactory.getLog(LicenseDecoder.class);

	public LicenseDecoder() {
	}

	/**
	 * seedKey must hold at least 14 bytes, because the last field read uses offsets 12 and 13.
	 */
	public License createLicenseFromFields(int type, String customerName, String customerDomain, String serverIpAddress, byte[] seedKey) {
		License license = new License();
		license.setCustomerName(customerName);
		license.setCustomerDomain(customerDomain);
		license.setServerIpAddress(serverIpAddress);
		return decodeLicenseByType(type, license, seedKey);
	}

	/**
	 * Fills in and returns the same license object it was given. Type 0 uses the core-count
	 * layout, and types 1 and 2 share the developer-count layout.
	 */
	public License decodeLicenseByType(int type, License license, byte[] seedKey) {
		if (type == 0) {
			return decodeStandardLicense(license, seedKey);
		}
		if ((type == 1) || (type == 2)) {
			return decodeDeveloperLicense(license, seedKey);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Layout: byte 0 holds product and flags, 1-2 the version, 5-7 the activation date, 8-9 the
	 * core count, 10 the term, 11 the platforms, and 12-13 the function bits. Bytes 3-4 and 14-15
	 * are not read.
	 */
	private License decodeStandardLicense(License license, byte[] seedKey) {
		decodeProductName(license, 0, seedKey);
		decodeLicenseType(license, 0, seedKey);
		decodeProductVersion(license, 1, seedKey);
		decodeActivationDate(license, 5, seedKey);
		decodeCpuCoreCount(license, 8, seedKey);
		decodeTermDays(license, 10, seedKey);
		decodeTargetPlatforms(license, 11, seedKey);
		decodeFunctionBinary(license, 12, seedKey);
		return license;
	}

	/**
	 * Same offsets as decodeStandardLicense, except that bytes 8-9 hold a developer count.
	 */
	private License decodeDeveloperLicense(License license, byte[] seedKey) {
		decodeProductName(license, 0, seedKey);
		decodeLicenseType(license, 0, seedKey);
		decodeProductVersion(license, 1, seedKey);
		decodeActivationDate(license, 5, seedKey);
		decodeDeveloperCount(license, 8, seedKey);
		decodeTermDays(license, 10, seedKey);
		decodeTargetPlatforms(license, 11, seedKey);
		decodeFunctionBinary(license, 12, seedKey);
		return license;
	}

	private void decodeProductName(License license, int index, byte[] b) {
		// The mask 0x70 keeps only bits 4-6. For example, 0x53 & 0x70 = 0x50 = 80, which matches
		// the first branch of productNameOf.
		String productName = productNameOf((byte) (b[index] & 0x70));
		license.addFeature("product.name", productName);
	}

	/**
	 * Any masked value other than the five listed, including zero, throws.
	 */
	private String productNameOf(byte p) {
		String productName = null;
		if (p == 80) {
			productName = "nexacro platform";
		} else if (p == 32) {
			productName = "X-POP";
		} else if (p == 48) {
			productName = "X-PUSH";
		} else if (p == 64) {
			productName = "X-UP";
		} else if (p == 96) {
			productName = "Nex-UP";
		} else {
			throw new IllegalArgumentException("Invalid product: 0x" + Integer.toHexString(p));
		}
		return productName;
	}

	private void decodeLicenseType(License license, int index, byte[] b) {
		// Only bits 1, 2 and 4 are named, and the value 8 is ignored. For example, a nibble of 3
		// gives "Function,TimeByMonth". A nibble of 0 stores an empty string.
		byte licenseType = (byte) (b[index] & 0xF);
		StringBuffer buf = new StringBuffer();
		if ((licenseType & 1) > 0) {
			buf.append("Function");
		}
		if ((licenseType & 2) > 0) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append("TimeByMonth");
			// If bits 2 and 4 are both set, date.term.unit is added twice, with month first and
			// then year.
			license.addFeature("date.term.unit", "month");
		}
		if ((licenseType & 4) > 0) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append("TimeByYear");
			license.addFeature("date.term.unit", "year");
		}
		license.addFeature("product.licenseType", buf.toString());
	}

	private void decodeProductVersion(License license, int index, byte[] b) {
		// Unsigned 16-bit little-endian value. The & 0xFF00 removes the sign extension of a
		// negative high byte. For example, bytes 0x2C, 0x01 give 0x012C = 300.
		int version = b[index] & 0xFF;
		version += (b[(index + 1)] << 8 & 0xFF00);
		license.addFeature("product.version", String.valueOf(version));
	}

	private void decodeActivationDate(License license, int index, byte[] b) {
		if (this.log.isTraceEnabled())
			this.log.trace("setActivationDate():" + ", b[index]=0x" + Integer.toHexString(b[index]) + ", b[index + 1]=0x=" + Integer.toHexString(b[(index + 1)]) + ", b[index + 2]=0x=" + Integer.toHexString(b[(index + 2)]));
		// The year is 12 bits: all of the first byte followed by the high nibble of the second
		// byte. The month is the second byte's low nibble, and the day is the whole third byte.
		// Twelve bits can reach 4095, which is why the upper limit below matters.
		int year = (b[index] & 0xFF) << 4;
		year |= (b[(index + 1)] & 0xF0) >> 4;
		int month = b[(index + 1)] & 0xF;
		int day = b[(index + 2)] & 0xFF;
		if (this.log.isTraceEnabled())
			this.log.trace("setActivationDate():" + ", year=" + year + ", month=" + month + ", day=" + day);
		// Accepted ranges are year 1901-3999, month 1-12 and day 1-31.
		if ((year <= 1900) || (year >= 4000))
			throw new IllegalArgumentException("Invalid activation year: " + year);
		if ((month <= 0) || (month > 12))
			throw new IllegalArgumentException("Invalid activation month: " + month);
		if ((day <= 0) || (day > 31))
			throw new IllegalArgumentException("Invalid activation day: " + day);
		// Month and day are zero-padded to two digits, giving a yyyy-MM-dd string.
		StringBuffer buf = new StringBuffer();
		buf.append(year);
		buf.append('-');
		if (month < 10) {
			buf.append('0');
		}
		buf.append(month);
		buf.append('-');
		if (day < 10) {
			buf.append('0');
		}
		buf.append(day);
		license.addFeature("date.activation", buf.toString());
	}

	private void decodeTargetPlatforms(License license, int index, byte[] b) {
		// Each set bit appends the name at the same position in the table, comma-separated in
		// table order. No matching bits gives an empty string.
		byte platform = (byte) (b[index] & 0xF);
		StringBuffer buf = new StringBuffer();
		String[] platformNames = { "Windows", "WindowsRT", "WindowsPhone8", "macOS", "iOS", "Android" };
		byte[] platformBinaries = { 1, 2, 4, 8, 16, 32 };
		for (int i = 0; i < platformBinaries.length; i++) {
			if ((platform & platformBinaries[i]) > 0) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(platformNames[i]);
			}
		}
		license.addFeature("customer.targetPlatform", buf.toString());
	}

	private void decodeFunctionBinary(License license, int index, byte[] b) {
		// Relies on decodeProductName having run earlier on the same license.
		if (license.getFeature("product.name") == null) {
			throw new IllegalArgumentException("No product specified");
		}
		// The two bytes form a 16-bit little-endian value, and toBinaryString drops leading zeros.
		// The padding restores a fixed width of 16 characters. For example, 5 gives "101", length
		// 3, so pad index 13 adds 13 zeros. A value of 0 gives "0" with 15 zeros added.
		String funcDesc = Integer.toBinaryString((b[index] & 0xFF) + (b[(index + 1)] << 8 & 0xFF00));
		int padIndex = 16 - funcDesc.length();
		license.addFeature("product.function.binary", ZERO_PADDING[padIndex] + funcDesc);
	}

	private void decodeCpuCoreCount(License license, int index, byte[] b) {
		// Same little-endian decode as the version, with a range of 0 to 65535.
		int coreCount = b[index] & 0xFF;
		coreCount += (b[(index + 1)] << 8 & 0xFF00);
		license.addFeature("server.cpuCoreCount", String.valueOf(coreCount));
	}

	private void decodeDeveloperCount(License license, int index, byte[] b) {
		int developerCount = b[index] & 0xFF;
		developerCount += (b[(index + 1)] << 8 & 0xFF00);
		license.addFeature("customer.developerCount",String.valueOf(developerCount));
	}

	private void decodeTermDays(License license, int index, byte[] b) {
		// A single unsigned byte from 0 to 255. Its unit comes from date.term.unit, set by
		// decodeLicenseType.
		int days = b[index] & 0xFF;
		license.addFeature("date.term", String.valueOf(days));
	}

	/**
	 * Entry i holds i zeros. The 17 entries cover every pad width from 0 to 16.
	 */
	private static final String[] ZERO_PADDING = { "", "0", "00", "000",
			"0000", "00000", "000000", "0000000", "00000000", "000000000",
			"0000000000", "00000000000", "000000000000", "0000000000000",
			"00000000000000", "000000000000000", "0000000000000000" };
}
