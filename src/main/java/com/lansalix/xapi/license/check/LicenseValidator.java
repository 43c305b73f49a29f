/*
 * Checks a decoded License for one of the type codes 0, 1 and 2 through a fixed sequence in
 * validate, and each failure becomes an InvalidLicenseException whose number groups the cause: 2
 * for missing fields, a bad key checksum or a rejected serial key, 3 for date problems and 5 for
 * an address mismatch. Missing domain or server address values are filled in by type before the
 * required-field check runs. Expiry is checked only for month- or year-based licenses, and the
 * address check only for type 0. The clock, the local addresses and the processor count are read
 * through package-visible methods.
 */
package com.lansalix.xapi.license.check;

import com.lansalix.xapi.license.InvalidLicenseException;
import com.lansalix.xapi.license.License;
import com.lansalix.xapi.util.JavaEnvUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 라이선스 정보를 검증한다.
 * 
 */
class LicenseValidator {
    private static final boolean DEBUG = false;

    private Log log = LogFactory.getLog(LicenseValidator.class);

    public LicenseValidator() {
    }

    /**
     * {@link License} 객체를 검증한다. 검증에 실패하면 exception이 발생된다.
     * 
     * @param type 라이선스 타입
     * @param license 라이선스 데이터
     * @throws InvalidLicenseException 라이선스가 유효하지 않은 경우 발생
     */
    public void validate(int type, License license) throws InvalidLicenseException {
        // Runs first, so an unknown type fails with IllegalArgumentException rather than
        // InvalidLicenseException, before the license is changed.
        checkType(type);

        // Must precede checkRequiredFields, so that a domain or server address left null but
        // defaulted for this type no longer counts as missing.
        applyDefaults(type, license);

        checkRequiredFields(license);

        // Runs before the cipher, so a key that fails the XOR parity check is rejected without
        // reaching verifySerialKey.
        verifyChecksum(license);

        LicenseSerialCipher cipher = new LicenseSerialCipher();

        try {
            cipher.verifySerialKey(type, license);
        } catch ( IllegalArgumentException e ) {
            // Rewraps the cipher's IllegalArgumentException with code 2, so callers see the same
            // exception type as for the other key failures.
            throw new InvalidLicenseException(2, e);
        }

        logLicense(license);

        checkExpiration(license);

        // Only type 0 ties the license to this machine's addresses; types 1 and 2 skip the address
        // check entirely.
        if ( type == 0 ) {
            checkIpAddress(license);
        }
    }

    /**
     * {@link License} 객체에 포함된 서버 주소(쉼표로 구분)를 IP 주소 문자열로 변환하여 리스트에
     * 담아서 반환한다.
     * 
     * @param license 라이선스 데이터
     * @return 라이선스 객체에 저장된 IP 주소 리스트
     */
    List getServerIpAddresses(License license) {
        String serverIpAddress = license.getFeature("server.ipAddress");

        List list = new ArrayList();

        if ( serverIpAddress.indexOf(',') != -1 ) {
            // 여러개 처리
            int i = 0;
            // i marks the start of the current segment; each comma closes one segment, and the
            // text after the last comma is resolved as the final entry before the loop ends.
            while ( true ) {
                int end = serverIpAddress.indexOf(',', i);
                if ( end == -1 ) {
                    list.addAll(resolveAddresses(serverIpAddress.substring(i).trim()));
                    break;
                }
                list.addAll(resolveAddresses(serverIpAddress.substring(i, end).trim()));
                i = end + 1;
            }
        } else {
            // 1개만 처리
            list.addAll(resolveAddresses(serverIpAddress.trim()));
        }

        return list;
    }

    /**
     * 현재 시스템의 IP 주소를 반환한다.
     * 
     * @return 현재 시스템의 IP 주소 리스트
     */
    List getLocalIpAddresses() {
        // On runtimes reporting at least 1.4 every interface is enumerated; otherwise only the
        // single local-host address is available.
        if ( JavaEnvUtils.isAtLeastJavaVersion("1.4") ) {
            return collectNetworkAddresses();
        }
        return getLocalHostAddresses();
    }

    List collectNetworkAddresses() {
        List list = new ArrayList();
        try {
            for ( Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces
                    .hasMoreElements(); ) {
                NetworkInterface iface = (NetworkInterface)ifaces.nextElement();
                for ( Enumeration addrs = iface.getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress addr = (InetAddress)addrs.nextElement();
                    String address = addr.getHostAddress();
                    if ( "127.0.0.1".equals(address) ) {
                        continue;
                    }
                    list.add(address);
                }
            }
        } catch ( SocketException e ) {
            if ( log.isErrorEnabled() ) {
                log.error("Could not get ip addresses", e);
            }
        }
        return list;
    }

    List getLocalHostAddresses() {
        List list = new ArrayList();
        try {
            String address = InetAddress.getLocalHost().getHostAddress();
            if ( "127.0.0.1".equals(address) ) {
                return list;
            }
            list.add(address);
        } catch ( UnknownHostException e ) {
            if ( log.isErrorEnabled() ) {
                log.error("Could not get ip addresses", e);
            }
        }
        return list;
    }

    /**
     * 현재 시스템의 CPU 개수를 반환한다.
     * 
     * @return 현재 시스템의 CPU 개수
     */
    int getProcessorCount() {
        // Returns 0 on runtimes older than 1.4 instead of querying the runtime.
        if ( JavaEnvUtils.isAtLeastJavaVersion("1.4") ) {
            return Runtime.getRuntime().availableProcessors();
        }
        return 0;
    }

    /**
     * checkExpiration reads the current time only through this method, so a subclass in this
     * package can supply a fixed time.
     */
    long currentTime() {
        return System.currentTimeMillis();
    }

    private void checkRequiredFields(License license) throws InvalidLicenseException {
        String customerName = license.getCustomerName();
        String customerDomain = license.getCustomerDomain();
        String serverIpAddress = license.getServerIpAddress();
        String serialKey = license.getSerialKey();
        // isEmpty treats only null and "" as empty, so a value of spaces passes this check.
        if ( isEmpty(customerName)
                || isEmpty(customerDomain)
                || isEmpty(serverIpAddress)
                || isEmpty(serialKey) ) {
            throw new InvalidLicenseException(2, "Invalid args");
        }
    }

    /**
     * 사용자가 입력한 {@link License} 객체에 저장된 체크섬과 라이선스 데이터로부터 계산된 체크섬을 비교한다.
     * 
     * @param license 라이선스 데이터
     * @throws InvalidLicenseException 체크섬이 일치하지 않거나 키를 디코드할 수 없는 경우 발생
     */
    private void verifyChecksum(License license) throws InvalidLicenseException {
        LicenseKeyCodec keyCodec = new LicenseKeyCodec();

        // The key is read from the "key" feature here, while checkRequiredFields tested
        // getSerialKey().
        String serialKey = license.getFeature("key");

        try {
            byte[] keyBytes = keyCodec.decode(serialKey);
            // Bytes 16 to 19 are parity bytes: for k from 0 to 3, byte 16+k must equal the XOR of
            // bytes k, k+4, k+8 and k+12. If bytes 0, 4, 8 and 12 are 0x01, 0x02, 0x04 and 0x08,
            // byte 16 must be 0x0F.
            if ( (keyBytes[0] ^ keyBytes[4] ^ keyBytes[8] ^ keyBytes[12]) != keyBytes[16] ) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
            if ( (keyBytes[1] ^ keyBytes[5] ^ keyBytes[9] ^ keyBytes[13]) != keyBytes[17] ) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
            if ( (keyBytes[2] ^ keyBytes[6] ^ keyBytes[10] ^ keyBytes[14]) != keyBytes[18] ) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
            if ( (keyBytes[3] ^ keyBytes[7] ^ keyBytes[11] ^ keyBytes[15]) != keyBytes[19] ) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
        } catch ( IllegalArgumentException e ) {
            // A key the codec cannot decode ends with the same "Invalid checksum" message as a
            // parity mismatch, and the key itself is logged only as "****".
            if ( log.isDebugEnabled() ) {
                log.debug(e.getMessage());
                log.debug("Could not decode: serialKey=" + (serialKey == null ? null : "****"));
            }
            throw new InvalidLicenseException(2, "Invalid checksum");
        }
    }

    /**
     * 라이선스에 저장된 활성화 날짜와 사용 기간을 계산하여 사용 가능한지 유효성을 판단한다. 라이선스에 저장된 활성화 날짜가 현재 시스템 날짜보다
     * 크거나 활성화 날짜에 사용 기간을 더한 값이 현재 시스템 날짜보다 이전일 경우 유효하지 않은 것으로 판단하여 예외를 발생 시킨다.
     * 라이선스를 '월기반' 또는 '년기반'으로 생성한 경우에만 '사용기간'이 검사된다.
     * 
     * @param license 라이선스 데이터
     * @throws InvalidLicenseException 라이선스가 유효하지 않은 경우 발생
     */
    private void checkExpiration(License license) throws InvalidLicenseException {
        // Licenses whose type holds neither month nor year flag, such as plain "Function" or an
        // empty type, skip every date check.
        if ( isTermBased(license) ) {
            String activationDate = license.getFeature("date.activation");
            // The activation date parses to local midnight in the JVM's default time zone, and the
            // expiry below is computed in that zone too.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date activation = df.parse(activationDate);
                long activationTime = activation.getTime();
                long currentTime = currentTime();
                Date current = new Date(currentTime);
                String currentDate = df.format(current);
                
                if (log.isTraceEnabled()) {
                    log.trace("checkTime():"
                            + " activation=" + activation + ", current=" + current);
                }

                // An activation date still in the future is reported with the same code 3 and
                // "expired" message as a lapsed license.
                if ( activationTime > currentTime ) {
                    throw new InvalidLicenseException(3,
                            "License has expired: activationDate=" + activationDate
                            + ", currentDate=" + currentDate);
                }
                int term = Integer.parseInt(license.getFeature("date.term"));
                Calendar c = Calendar.getInstance();
                c.setTime(activation);
                // isTermBased already holds, so the else branch means a yearly term; a type string
                // carrying both flags is treated as monthly.
                if ( isMonthlyLicense(license) ) {
                    // Example: activation on the 10th with term 3 gives the 10th three months
                    // later, minus one day the 9th, and the 24 hours added below move expiry to
                    // midnight starting the 10th, so the 9th is the last valid day. A term of 0
                    // months puts expiry at the activation midnight itself.
                    c.add(Calendar.MONTH, term);
                    c.add(Calendar.DAY_OF_MONTH, -1);
                } else {
                    // A yearly term has no one-day reduction, so term 1 from the 10th stays valid
                    // through the 10th of the next year.
                    c.add(Calendar.YEAR, term);
                }
                c.add(Calendar.HOUR_OF_DAY, +24);
                Date expire = c.getTime();
                long expireTime = expire.getTime();
                
                if (log.isTraceEnabled()) { 
                    log.trace("checkTime():"
                            + " expire=" + expire + ", current=" + current);
                }

                // The comparison is strict, so the exact expiry instant still counts as valid.
                if ( expireTime < currentTime ) {
                    String expireDate = df.format(expire);
                    throw new InvalidLicenseException(3,
                            "License has expired: expireDate=" + expireDate + ", currentDate="
                            + currentDate);
                }
            } catch ( ParseException e ) {
                // Any unparsable activation date also ends in code 3.
                if ( log.isDebugEnabled() ) {
                    log.debug("Could not parse date: " + e.getMessage());
                }
                throw new InvalidLicenseException(3,
                        "License has expired: " + e);
            } catch ( NumberFormatException e ) {
                // Integer.parseInt throws NumberFormatException for null too, so a missing
                // "date.term" lands here with code 3.
                if ( log.isDebugEnabled() ) {
                    log.debug("Could not parse int: " + e.getMessage());
                }
                throw new InvalidLicenseException(3,
                        "License has expired: " + e);
            }
        }
    }

    private boolean isTermBased(License license) {
        return isMonthlyLicense(license) || isYearlyLicense(license);
    }

    private boolean isMonthlyLicense(License license) {
        String productLicenseType = license.getFeature("product.licenseType");
        if ( productLicenseType == null ) {
            return false;
        }
        // A substring search over the comma-joined type string that LicenseDecoder builds, for
        // example "Function,TimeByMonth".
        return productLicenseType.indexOf("TimeByMonth") != -1;
    }

    private boolean isYearlyLicense(License license) {
        String productLicenseType = license.getFeature("product.licenseType");
        if ( productLicenseType == null ) {
            return false;
        }
        return productLicenseType.indexOf("TimeByYear") != -1;
    }

    private void checkCpuCoreCount(License license) {
        String coreCountStr = license.getFeature("server.cpuCoreCount");
        try {
            int coreCount = Integer.parseInt(coreCountStr);
            
            if (log.isTraceEnabled()) 
                log.trace("checkCpuCore():" + " coreCount=" + coreCount);

            if ( coreCount == 0 ) {
                return;
            }
            int processorCount = getProcessorCount();
            
            if (log.isTraceEnabled())
                log.trace("checkCpuCore():" + " processorCount=" + processorCount);

            if ( coreCount < processorCount ) {
                throw new InvalidLicenseException(4,
                        "Invalid cpu core count: " + "expected=" + coreCount + ", actual="
                        + processorCount);
            }
        } catch ( NumberFormatException e ) {
            if ( log.isDebugEnabled() ) {
                log.debug("Could not parse int: " + e.getMessage());
            }
            throw new InvalidLicenseException(4, "Invalid cpu core count: "
                    + e);
        }
    }

    /**
     * 라이선스에 지정된 IP 주소와 현재 시스템의 IP 주소가 일치하지 않을 경우 오류로 판단하여 예외를 발생 시킨다.
     * 
     * @param license 사용자가 입력한 {@link License} 객체
     * @throws InvalidLicenseException IP가 일치하지 않을 경우 발생
     */
    private void checkIpAddress(License license) {
        // Throws InvalidLicenseException without declaring it, which compiles only because that
        // exception type is unchecked.
        List licenseAddresses = getServerIpAddresses(license);
        List localAddresses = getLocalIpAddresses();

        if (log.isTraceEnabled())
            log.trace("isValidIpAddress():" 
                    + " licenseAddresses=" + licenseAddresses
                    + ", localAddresses=" + localAddresses);

        // -1 marks a null list; for the local list it keeps the inner loop from running.
        int licenseAddressCount = (licenseAddresses == null) ? -1 : licenseAddresses.size();
        int localAddressCount = (localAddresses == null) ? -1 : localAddresses.size();

        // An empty license list, for instance when every entry failed to resolve, fails with code
        // 5 before any comparison.
        if ( licenseAddressCount <= 0 ) {
            throw new InvalidLicenseException(5,
                    "Invalid ip address: " + "expected=" + licenseAddresses + ", actual="
                    + localAddresses);
        }

        for ( int i = 0; i < licenseAddressCount; i++ ) {
            String licenseAddress = (String)licenseAddresses.get(i);
            if ( "0.0.0.0".equals(licenseAddress) ) {
                return;
            }
            for ( int j = 0; j < localAddressCount; j++ ) {
                String localAddress = (String)localAddresses.get(j);
                if ( matchIpAddress(licenseAddress, localAddress) ) {
                    return;
                }
            }
        }
        throw new InvalidLicenseException(5,
                "Invalid ip address: " + "expected=" + licenseAddresses + ", actual="
                + localAddresses);
    }

    // "a.b.c.?/min~max" 형식이면 앞부분이 같고 마지막 자리가 min~max 범위인지 검사한다.
    private boolean matchIpAddress(String licenseAddress, String localAddress) {
        if ( licenseAddress.equals(localAddress) ) {
            return true;
        }

        int mark = licenseAddress.indexOf(".?");
        if ( mark > 0 ) {
            int slash = licenseAddress.indexOf('/', mark);
            if ( slash < 0 ) {
                return false;
            }
            int tilde = licenseAddress.indexOf('~', slash);
            if ( tilde < 0 ) {
                return false;
            }
            String thresholdStr = licenseAddress.substring(slash + 1, tilde).trim();
            String maxStr = licenseAddress.substring(tilde + 1).trim();
            if ( thresholdStr.length() <= 0 || maxStr.length() <= 0 ) {
                return false;
            }
            int threshold = Integer.parseInt(thresholdStr);
            int max = Integer.parseInt(maxStr);
            // Only a negative lower bound or an upper bound above 255 is rejected; a lower bound
            // above the upper one simply matches no address.
            if ( threshold < 0 || max > 255 ) {
                return false;
            }
            String beforeMark = licenseAddress.substring(0, mark);
            String[] bytes1 = beforeMark.split("\\.");
            String[] bytes2 = localAddress.split("\\.");
            int i = 0;
            int count = bytes1.length;
            // A local address with fewer dot-separated parts than the prefix, such as an IPv6
            // address, cannot match.
            if ( bytes2.length < count ) {
                return false;
            }
            for ( ; i < count; i++ ) {
                if ( !bytes1[i].equals(bytes2[i]) ) {
                    break;
                }
            }
            // Only the part right after the prefix is range-checked, so "10.0.?/5~9" compares the
            // third part of the local address.
            if ( i == count ) {
                int c = Integer.parseInt(bytes2[i]);
                if ( threshold <= c && c <= max ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void checkType(int type) {
        if ( type != 0 && type != 1 && type != 2 ) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void applyDefaults(int type, License license) {
        // Type 0 keeps the server address required because it is checked against this machine;
        // type 1 keeps the domain required.
        if ( type == 0 ) {
            if ( license.getCustomerDomain() == null ) {
                license.setCustomerDomain("www.vendor.example");
            }
        } else if ( type == 1 ) {
            if ( license.getServerIpAddress() == null ) {
                license.setServerIpAddress("0.0.0.0");
            }
        } else if ( type == 2 ) {
            if ( license.getCustomerDomain() == null ) {
                license.setCustomerDomain("www.vendor.example");
            }
            if ( license.getServerIpAddress() == null ) {
                license.setServerIpAddress("0.0.0.0");
            }
        }
    }

    private List resolveAddresses(String hostname) {
        List addresses = new ArrayList();
        try {
            // Range patterns are kept as text because they are not hostnames and are interpreted
            // later by matchIpAddress.
            if ( hostname.indexOf(".?") > 0 ) {
                addresses.add(hostname);
            } else {
                // Accepts either a literal address or a hostname and expands a hostname to all of
                // its addresses.
                InetAddress[] inetAddresses = InetAddress.getAllByName(hostname);
                for ( int i = 0, count = (inetAddresses == null) ? -1 : inetAddresses.length; i < count; i++ ) {
                    addresses.add(inetAddresses[i].getHostAddress());
                }
            }
        } catch ( UnknownHostException e ) {
            // A failed lookup is only logged, so that entry adds nothing to the list rather than
            // aborting validation.
            if ( log.isErrorEnabled() ) {
                log.error("Could not look up ip addresses", e);
            }
        }
        return addresses;
    }

    private boolean isEmpty(String s) {
        return s == null || "".equals(s);
    }

    private void logLicense(License license) {
        // Builds the message only at trace level, and prints the serial key as "****" or null,
        // never its value.
        if ( log.isTraceEnabled() ) {
            String productName = license.getFeature("product.name");
            String productVersion = license.getFeature("product.version");
            String functionBinary = license.getFeature("product.function.binary");
            String licenseType = license.getFeature("product.licenseType");
            String customerName = license.getFeature("customer.name");
            String developerCount = license.getFeature("customer.developerCount");
            String domain = license.getFeature("customer.rootDomain");
            String targetPlatform = license.getFeature("customer.targetPlatform");
            String activationDate = license.getFeature("date.activation");
            String dateTerm = license.getFeature("date.term");
            String dateTermUnit = license.getFeature("date.term.unit");
            String cpuCoreCount = license.getFeature("server.cpuCoreCount");
            String ipAddress = license.getFeature("server.ipAddress");
            String serialKey = license.getFeature("key");
            String lineSeparator = System.getProperty("line.separator");

            log.trace("check(): productName=" + productName + lineSeparator
                    + ", productVersion=" + productVersion + lineSeparator
                    + ", functionBinary=" + functionBinary + lineSeparator
                    + ", licenseType=" + licenseType + lineSeparator
                    + ", customerName=" + customerName + lineSeparator
                    + ", developerCount=" + developerCount + lineSeparator
                    + ", domain=" + domain + lineSeparator
                    + ", targetPlatform=" + targetPlatform + lineSeparator
                    + ", activationDate=" + activationDate + lineSeparator
                    + ", dateTerm=" + dateTerm + lineSeparator
                    + ", dateTermUnit=" + dateTermUnit + lineSeparator
                    + ", cpuCoreCount=" + cpuCoreCount + lineSeparator
                    + ", ipAddress=" + ipAddress + lineSeparator
                    + ", serialKey=" + (serialKey == null ? null : "****"));
        }
    }
}
