package com.lansalix.xapi.license.check;

import com.lansalix.xapi.license.License;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 라이선스 정보를 디코드한다.
 */
class LicenseDecoder {
    /**
     * Shared by every decode call on this instance; only trace output goes through it.
     */
    private Log log = LogFactory.getLog(LicenseDecoder.class);
    /**
     * Index n holds n zeros. readFunctionBinary picks the entry that pads a binary string to 16
     * digits, so entries 0 to 16 must all be present.
     */
    private static final String[] zeroPadding = new String[] { "", "0", "00", "000", "0000",
            "00000", "000000", "0000000", "00000000",
            "000000000", "0000000000", "00000000000", "000000000000", "0000000000000",
            "00000000000000", "000000000000000", "0000000000000000" };
    
    public LicenseDecoder() {
    }

    /**
     * 라이선스 정보를 디코드한다.
     * 
     * @param type 라이선스 타입
     * @param customerName 회사명
     * @param customerDomain 도메인
     * @param serverIpAddress 서버 IP 주소
     * @param bytes 라이선스 디코딩 데이터
     * @return 디코딩된 {@link License}
     */
    public License createLicense(int type, String customerName, String customerDomain,
            String serverIpAddress, byte[] bytes) {
        License license = new License();
        license.setCustomerName(customerName);
        license.setCustomerDomain(customerDomain);
        license.setServerIpAddress(serverIpAddress);
        
        return decodeLicense(type, license, bytes);
    }

    /**
     * 라이선스 정보를 디코드한다.
     * 
     * @param type 라이선스 타입
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param bytes 라이선스 디코딩 데이터
     * @return 디코딩된 {@link License}
     */
    public License decodeLicense(int type, License license, byte[] bytes) {
        // Type 0 selects the layout with a CPU core count. Types 1 and 2 share the layout with a
        // developer count. Any other type is rejected before any bytes are read.
        if ( type == 0 ) {
            return decodeBasicLicense(license, bytes);
        }
        if ( type == 1 || type == 2 ) {
            return decodeExtendedLicense(license, bytes);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * 기본 라이선스를 디코드한다.
     * 
     * 라이선스 디코딩 데이터에는 다음과 같이 라이선스 정보가 포함되어 있다.
     * 
     * <pre>
     * - 제품정보: 1 바이트 (0-3bit LicenseType + 4-6bit ProductName)
     * - 버전정보: 2 바이트
     * - 설치일자: 3 바이트 (12bit year + 4bit month + 1 byte day)
     * - CpuCore 수: 2 바이트
     * - 사용기간: 1 바이트
     * - 타겟플랫폼(OS): 1 바이트, (0-3bit 타겟플랫폼 + 4-7bit Reserved)
     * - FunctionBinary: 2 바이트
     * </pre>
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param bytes 라이선스 디코딩 데이터
     * @return 디코딩된 {@link License}
     */
    private License decodeBasicLicense(License license, byte[] bytes) {
        // Product name and license type share byte 0, so both read at the same index before it
        // advances. Each later advance must match the width its reader consumes, or every later
        // field shifts.
        int index = 0;
        readProductName(license, index, bytes);
        readLicenseType(license, index, bytes);
        index += 1;
        readVersion(license, index, bytes);
        index += 4;
        readActivationDate(license, index, bytes);
        index += 3;
        readCpuCoreCount(license, index, bytes);
        index += 2;
        readTerm(license, index, bytes);
        index += 1;
        readTargetPlatform(license, index, bytes);
        index += 1;
        readFunctionBinary(license, index, bytes);

        return license;
    }

    /**
     * 확장 라이선스를 디코드한다.
     * 
     * 라이선스 디코딩 데이터에는 다음과 같이 라이선스 정보가 포함되어 있다.
     * 
     * <pre>
     * - 제품정보: 1 바이트 (0-3bit LicenseType + 4-6bit ProductName)
     * - 버전정보: 2 바이트
     * - 설치일자: 3 바이트 (12bit year + 4bit month + 1 byte day)
     * - 개발자수: 2 바이트
     * - 사용기간: 1 바이트
     * - 타겟플랫폼(OS): 1 바이트, (0-3bit 타겟플랫폼 + 4-7bit Reserved)
     * - FunctionBinary: 2 바이트
     * </pre>
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param bytes 라이선스 디코딩 데이터
     * @return 디코딩된 {@link License}
     */
    private License decodeExtendedLicense(License license, byte[] bytes) {
        // Same offsets as decodeBasicLicense. Only the 2-byte field after the date differs
        // (developer count instead of CPU cores), so the two methods must move their offsets
        // together.
        int index = 0;
        readProductName(license, index, bytes);
        readLicenseType(license, index, bytes);
        index += 1;
        readVersion(license, index, bytes);
        index += 4;
        readActivationDate(license, index, bytes);
        index += 3;
        readDeveloperCount(license, index, bytes);
        index += 2;
        readTerm(license, index, bytes);
        index += 1;
        readTargetPlatform(license, index, bytes);
        index += 1;
        readFunctionBinary(license, index, bytes);

        return license;
    }

    /**
     * 라이선스 디코딩 데이터에서 제품명을 추출하여 라이선스 정보에 추가한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index 제품명 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readProductName(License license, int index, byte[] bytes) {
        // Only bits 4-6 are kept, so the low license-type bits of the same byte never affect the
        // product lookup.
        license.addFeature("product.name", toProductName((byte)(bytes[index] & 0x70)));
    }

    /**
     * 인자(제품명을 추출한 바이트)값이 제품명에 해당하는지를 판단하고 제품명을 추출한다.
     * 
     * @param b 제품명을 추출할 바이트
     * @return b 값에 해당하는 제품명이 있을경우 해당 제품 명, 아닌경우 exception발생
     */
    private String toProductName(byte b) {
        // Matches the masked value, so only 0x20 to 0x60 are known products. 0x00, 0x10 and 0x70
        // fall through to the exception.
        if ( b == 0x50 ) {
            return "nexacro platform";
        }
        if ( b == 0x20 ) {
            return "X-POP";
        }
        if ( b == 0x30 ) {
            return "X-PUSH";
        }
        if ( b == 0x40 ) {
            return "X-UP";
        }
        if ( b == 0x60 ) {
            return "Nex-UP";
        }
        // An unknown product aborts decoding instead of leaving product.name unset.
        throw new IllegalArgumentException("Invalid product: 0x" + Integer.toHexString(b));
    }

    /**
     * 라이선스 디코딩 데이터에서 라이선스 타입을 추출하여 라이선스 정보에 추가한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index 라이선스 타입 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readLicenseType(License license, int index, byte[] bytes) {
        // Only bits 0-3 are kept. Bits 0x01, 0x02 and 0x04 are tested and bit 0x08 is ignored.
        byte b = (byte)(bytes[index] & 0x0F);
        StringBuffer sb = new StringBuffer();
        // Names of set bits are joined with commas, for example 0x03 gives "Function,TimeByMonth".
        // A value of 0 stores an empty string.
        if ( (b & 0x01) > 0 ) {
            sb.append("Function");
        }
        if ( (b & 0x02) > 0 ) {
            if ( sb.length() > 0 ) {
                sb.append(",");
            }
            sb.append("TimeByMonth");
            // LicenseValidator.checkExpiration reads the TimeByMonth and TimeByYear names to
            // decide whether the term is checked and in which unit.
            license.addFeature("date.term.unit", "month");
        }
        if ( (b & 0x04) > 0 ) {
            if ( sb.length() > 0 ) {
                sb.append(",");
            }
            sb.append("TimeByYear");
            license.addFeature("date.term.unit", "year");
        }
        license.addFeature("product.licenseType", sb.toString());
    }

    /**
     * 라이선스 디코딩 데이터에서 버전 정보를 추출하여 라이선스 정보에 추가한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index 버전 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readVersion(License license, int index, byte[] bytes) {
        // Little-endian 16-bit value from 0 to 65535. Bytes 0x11, 0x01 give 0x0111 = 273.
        license.addFeature("product.version",
                String.valueOf(((bytes[index] & 0xFF) + ((bytes[index + 1] << 8) & 0xFF00))));
    }

    /**
     * 라이선스 디코딩 데이터에서 활성화 날짜를 추출하여 라이선스 정보에 추가한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index 활성화 날짜 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readActivationDate(License license, int index, byte[] bytes) {
        
        if(log.isTraceEnabled()) {
            log.trace("setActivationDate():"
                    + ", b[index]=0x" + Integer.toHexString(bytes[index]) 
                    + ", b[index + 1]=0x=" + Integer.toHexString(bytes[index + 1])
                    + ", b[index + 2]=0x=" + Integer.toHexString(bytes[index + 2]));
        }
        
        // Year is the full first byte plus the high nibble of the second. Month is the low nibble
        // of the second, and day is the third byte. Bytes 0x7E, 0x31, 0x0F give year 2016+3 =
        // 2019, month 1, day 15.
        int year = ((bytes[index] & 0xFF) << 4) | ((bytes[index + 1] & 0xF0) >> 4);
        int month = bytes[index + 1] & 0x0F;
        int day = bytes[index + 2] & 0xFF;
        
        if(log.isTraceEnabled()) 
            log.trace("setActivationDate():, year=" + year + ", month=" + month + ", day=" + day);
        
        // The range check stops a corrupt date from being stored. The day is only checked against
        // 1-31, not against the month's length.
        if ( year <= 1900 || year >= 4000 ) {
            throw new IllegalArgumentException("Invalid activation year: " + year);
        }
        if ( month <= 0 || month > 12 ) {
            throw new IllegalArgumentException("Invalid activation month: " + month);
        }
        if ( day <= 0 || day > 31 ) {
            throw new IllegalArgumentException("Invalid activation day: " + day);
        }

        // Zero-padded to yyyy-MM-dd, the pattern LicenseValidator parses. 2019, 1, 5 becomes
        // "2019-01-05".
        StringBuffer sb = new StringBuffer();
        sb.append(year);
        sb.append('-');
        if ( month < 10 ) {
            sb.append('0');
        }
        sb.append(month);
        sb.append('-');
        if ( day < 10 ) {
            sb.append('0');
        }
        sb.append(day);
        
        license.addFeature("date.activation", sb.toString());
    }

    /**
     * 라이선스 디코딩 데이터에서 타겟 플랫폼 정보를 추출하여 라이선스 정보에 추가한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index 타겟 플랫폼 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readTargetPlatform(License license, int index, byte[] bytes) {
        // Only the low four bits survive this mask, so only the first four platform names can be
        // selected.
        byte b = (byte)(bytes[index] & 0x0F);
        StringBuffer sb = new StringBuffer();

        // platforms[i] is named when bits[i] is set, so both arrays must keep the same order and
        // length.
        String[] platforms = { "Windows", "WindowsRT", "WindowsPhone8", "macOS", "iOS", "Android" };

        byte[] bits = new byte[] { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20 };

        for ( int i = 0; i < bits.length; i++ ) {
            byte bit = bits[i];
            if ( (b & bit) > 0 ) {
                if ( sb.length() > 0 ) {
                    sb.append(',');
                }
                sb.append(platforms[i]);
            }
        }
        license.addFeature("customer.targetPlatform", sb.toString());
    }

    /**
     * 라이선스 디코딩 데이터에서 기능 정보를 특정가능한 바이너리 정보를 추출하여 라이선스 정보에 추가한다.
     * 
     * 디코딩 데이터에 포함된 16비트 값을 앞자리를 0으로 채운 16자리 이진 문자열로 변환한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index 기능 바이너리 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readFunctionBinary(License license, int index, byte[] bytes) {
        // Requires readProductName to have run first on this license.
        if ( license.getFeature("product.name") == null ) {
            throw new IllegalArgumentException("No product specified");
        }
        // Little-endian 16-bit value, at most 16 binary digits. Bytes 0x05, 0x00 give "101",
        // padded with 13 zeros to "0000000000000101". A value of 0 gives "0" plus 15 zeros.
        String i = Integer.toBinaryString(
                ((bytes[index] & 0xFF) + ((bytes[index + 1] << 8) & 0xFF00)));
        final String zero16 = zeroPadding[16 - i.length()];
        license.addFeature("product.function.binary", zero16 + i);
    }

    /**
     * 라이선스 디코딩 데이터에서 CPU Core 정보를 추출하여 라이선스 정보에 추가한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index CPU Core 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readCpuCoreCount(License license, int index, byte[] bytes) {
        // Little-endian 16-bit count. LicenseValidator treats 0 as no core limit.
        license.addFeature("server.cpuCoreCount",
                String.valueOf(((bytes[index] & 0xFF) + ((bytes[index + 1] << 8) & 0xFF00))));
    }

    /**
     * 라이선스 디코딩 데이터에서 개발자 수 정보를 추출하여 라이선스 정보에 추가한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index 개발자 수 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readDeveloperCount(License license, int index, byte[] bytes) {
        license.addFeature("customer.developerCount",
                String.valueOf(((bytes[index] & 0xFF) + ((bytes[index + 1] << 8) & 0xFF00))));
    }

    /**
     * 라이선스 디코딩 데이터에서 사용 기간 정보를 추출하여 라이선스 정보에 추가한다.
     * 
     * @param license 기본 라이선스 정보를 설정한 {@link License} 객체
     * @param index 사용 기간 정보가 있는 index 정보
     * @param bytes 라이선스 디코딩 데이터
     */
    private void readTerm(License license, int index, byte[] bytes) {
        // Unsigned single byte, 0 to 255. Its unit depends on the license type bits.
        license.addFeature("date.term", String.valueOf(bytes[index] & 0xFF));
    }
}
