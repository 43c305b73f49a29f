/*
 * Validates a License for one of three integer types. validate rejects an unknown type, fills in a
 * default domain or server address, and requires a non-empty customer name, domain, server address
 * and serial key. It then checks an XOR checksum in the decoded key and runs
 * LicenseEncoder2.decryptLicense on the license. After decryption it enforces the activation
 * window for month- or year-limited licence types and, for type 0 only, requires a licensed
 * address to match one of this machine's addresses. Each failed check throws an
 * InvalidLicenseException with a numeric code, while network lookup failures are only logged and
 * give shorter address lists.
 */
package com.lansalix.xapi.license.codec;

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

class LicenseChecker {

    private static final boolean legacyMode = false;

    private Log log = LogFactory.getLog(LicenseChecker.class);

    public LicenseChecker() {
    }

    /**
     * Steps run in a fixed order and each throws on failure, so a later check only sees licenses
     * that passed every earlier one.
     */
    public void validate(int type, License license) throws InvalidLicenseException {
        // A type other than 0, 1 or 2 escapes as an unchecked IllegalArgumentException rather than
        // an InvalidLicenseException.
        checkType(type);
        applyDefaults(type, license);
        checkRequiredFields(license);
        // The checksum is checked on the encoded key before decryption, so a malformed key is
        // rejected with code 2 without calling the encoder.
        checkKeyChecksum(license);

        LicenseEncoder2 licenseEncoder = new LicenseEncoder2();

        try {
            licenseEncoder.decryptLicense(type, license);
        }
        catch (IllegalArgumentException ex) {
            // A decryption failure is reported with the same code 2 used for missing fields and
            // bad checksums.
            throw new InvalidLicenseException(2, ex);
        }

        if (log.isTraceEnabled()) {
            logLicense(license);
        }

        // The date and address checks read features only after decryptLicense has run on the
        // license.
        checkDates(license);
        if (type == 0) {
            checkIpAddress(license);
        }
    }

    List getLicensedAddresses(License license) {
        String feature = license.getFeature("server.ipAddress");

        List list = new ArrayList();
        if (feature.indexOf(',') != -1) {
            int idx = 0, idx2 = 0;
            while ((idx2 = feature.indexOf(',', idx)) != -1) {
                list.addAll(resolveAddresses(feature.substring(idx, idx2).trim()));
                idx = idx2 + 1;
            }
            // The text after the last comma is not handled by the loop, so it is added here.
            list.addAll(resolveAddresses(feature.substring(idx).trim()));
        }
        else {
            list.addAll(resolveAddresses(feature.trim()));
        }

        return list;
    }

    /**
     * JVMs older than 1.4 fall back to the single local-host address instead of enumerating
     * interfaces.
     */
    List getLocalIpAddresses() {
        if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
            return getNetworkAddresses();
        }
        else {
            return getLocalHostAddresses();
        }
    }

    /**
     * Collects the host address of every interface address, IPv6 included; on SocketException it
     * logs and returns what was gathered before the failure.
     */
    List getNetworkAddresses() {
        List list = new ArrayList();
        try {
            Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                Enumeration inetAddrs = iface.getInetAddresses();
                while (inetAddrs.hasMoreElements()) {
                    InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
                    String address = inetAddr.getHostAddress();
                    if ("127.0.0.1".equals(address) == false) {
                        list.add(address);
                    }
                }
            }
        }
        catch (SocketException ex) {
            if (log.isErrorEnabled()) {
                log.error("Could not get ip addresses", ex);
            }
        }
        return list;
    }

    List getLocalHostAddresses() {
        List list = new ArrayList();
        try {
            InetAddress address = InetAddress.getLocalHost();
            String host = address.getHostAddress();
            if ("127.0.0.1".equals(host) == false) {
                list.add(host);
            }
        }
        catch (UnknownHostException ex) {
            if (log.isErrorEnabled()) {
                log.error("Could not get ip addresses", ex);
            }
        }
        return list;
    }

    /**
     * Returns 0 on JVMs older than 1.4, where the processor count is not queried.
     */
    int getCpuCount() {
        if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
            return Runtime.getRuntime().availableProcessors();
        }
        else {
            return 0;
        }
    }

    /**
     * checkDates reads the clock only through this method, so a subclass can supply a fixed time.
     */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private void checkRequiredFields(License license) throws InvalidLicenseException {
        String customerName = license.getCustomerName();
        String domain = license.getCustomerDomain();
        String ipAddress = license.getServerIpAddress();
        String serialKey = license.getSerialKey();

        // Empty and null are treated alike; each missing field gives the same code 2 and message.
        if (isNullOrEmpty(customerName) || isNullOrEmpty(domain)) {
            throw new InvalidLicenseException(2, "Invalid args");
        }

        if (isNullOrEmpty(ipAddress)) {
            throw new InvalidLicenseException(2, "Invalid args");
        }

        if (isNullOrEmpty(serialKey)) {
            throw new InvalidLicenseException(2, "Invalid args");
        }
    }

    /**
     * Decodes the "key" feature into at least 20 bytes and requires bytes 16..19 to hold the
     * column-wise XOR of the first 16; for example bytes 0, 4, 8 and 12 of 0x01, 0x02, 0x04 and
     * 0x08 require byte 16 to be 0x0F.
     */
    private void checkKeyChecksum(License license) throws InvalidLicenseException {
        SerialKeyCodec keyCodec = new SerialKeyCodec();
        String serialKey = license.getFeature("key");
        try {
            byte[] keyBytes = keyCodec.decode(serialKey);
            byte checksum1, checksum2, checksum3, checksum4;

            // bytes 16..19 hold the XOR of every fourth byte of the first 16
            checksum1 = (byte) (keyBytes[0] ^ keyBytes[4] ^ keyBytes[8] ^ keyBytes[12]);
            if (checksum1 != keyBytes[16]) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }

            checksum2 = (byte) (keyBytes[1] ^ keyBytes[5] ^ keyBytes[9] ^ keyBytes[13]);
            if (checksum2 != keyBytes[17]) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }

            checksum3 = (byte) (keyBytes[2] ^ keyBytes[6] ^ keyBytes[10] ^ keyBytes[14]);
            if (checksum3 != keyBytes[18]) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }

            checksum4 = (byte) (keyBytes[3] ^ keyBytes[7] ^ keyBytes[11] ^ keyBytes[15]);
            if (checksum4 != keyBytes[19]) {
                throw new InvalidLicenseException(2, "Invalid checksum");
            }
        }
        catch (IllegalArgumentException ex) {
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage());
                log.debug("Could not decode: serialKey=" + serialKey);
            }
            throw new InvalidLicenseException(2, "Invalid checksum");
        }
    }

    /**
     * Applies only when isTimeLimited is true; a license whose type contains neither marker passes
     * without any date check.
     */
    private void checkDates(License license) throws InvalidLicenseException {
        if (isTimeLimited(license)) {
            String activationDate = license.getFeature("date.activation");
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // The activation date parses to midnight of that day in the default time zone, and
                // the current day is formatted the same way for messages.
                Date ad = sd.parse(activationDate);
                long at = ad.getTime();
                long ct = getCurrentTime();
                Date cd = new Date(ct);
                String cds = sd.format(cd);
                
                if (log.isTraceEnabled()) {
                    log.trace("checkTime(): activation=" + ad + ", current=" + cd);
                }
                // A license whose activation date still lies ahead of the current time is rejected
                // with code 3.
                if (at > ct) {
                    throw new InvalidLicenseException(3,
                            "License has expired: activationDate=" + activationDate + ", currentDate=" + cds);
                }

                int dateTerm = Integer.parseInt(license.getFeature("date.term"));

                Calendar ed = Calendar.getInstance();
                ed.setTime(ad);
                // Both markers may appear in the licence type; the month branch is then taken
                // because it is tested first.
                if (isTimeByMonth(license)) {
                    // With a 3-month term from day 10, adding the months and subtracting one day
                    // gives day 9 three months later, and the 24 hours added below move the end to
                    // midnight starting day 10.
                    ed.add(Calendar.MONTH, dateTerm);
                    ed.add(Calendar.DATE, -1);
                }
                else {
                    // A yearly term has no one-day subtraction, so a 1-year term from day 10 ends
                    // at midnight after day 10 of the next year, one day later than a 12-month
                    // term.
                    ed.add(Calendar.YEAR, dateTerm);
                }
                ed.add(Calendar.HOUR_OF_DAY, 24);
                Date end = ed.getTime();
                long et = end.getTime();
                if (log.isTraceEnabled()) {
                    log.trace("checkTime(): expire=" + end + ", current=" + cd);
                }
                // The license stays valid up to and including the exact end instant; only a
                // current time past it fails.
                if (et < ct) {
                    String eds = sd.format(end);
                    throw new InvalidLicenseException(3, "License has expired: expireDate=" + eds + ", currentDate=" + cds);
                }
            }
            catch (ParseException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not parse date: " + ex.getMessage());
                }
                throw new InvalidLicenseException(3, "License has expired: " + ex);
            }
            catch (NumberFormatException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not parse int: " + ex.getMessage());
                }
                throw new InvalidLicenseException(3, "License has expired: " + ex);
            }
        }
    }

    private boolean isTimeLimited(License license) {
        return isTimeByMonth(license) || isTimeByYear(license);
    }

    /**
     * A substring test, so any licence type containing "TimeByMonth" counts, and a missing type
     * counts as not monthly.
     */
    private boolean isTimeByMonth(License license) {
        String licenseType = license.getFeature("product.licenseType");
        if (licenseType == null) {
            return false;
        }
        return licenseType.indexOf("TimeByMonth") != -1;
    }

    private boolean isTimeByYear(License license) {
        String licenseType = license.getFeature("product.licenseType");
        if (licenseType == null) {
            return false;
        }
        return licenseType.indexOf("TimeByYear") != -1;
    }

    /**
     * A licensed core count of 0 means no limit; otherwise the licence fails with code 4 when this
     * machine reports more processors than the count.
     */
    private void checkCpuCore2(License license) throws InvalidLicenseException {
        String feature = license.getFeature("server.cpuCoreCount");
        
        try {
            int coreCount = Integer.parseInt(feature);
            if (log.isTraceEnabled()) {
                log.trace("checkCpuCore(): coreCount=" + coreCount);
            }

            if (coreCount != 0) {
                int pcount = getCpuCount();
                if (log.isTraceEnabled()) {
                    log.trace("checkCpuCore(): processorCount=" + pcount);
                }

                // On JVMs below 1.4 getCpuCount returns 0, so any positive licensed count passes
                // this comparison.
                if (coreCount < pcount) {
                    throw new InvalidLicenseException(4, "Invalid cpu core count: expected=" + coreCount + ", actual=" + pcount);
                }
            }
        }
        catch (NumberFormatException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Could not parse int: " + ex.getMessage());
            }
            throw new InvalidLicenseException(4, "Invalid cpu core count: " + ex);
        }
    }

    private void checkIpAddress(License license) throws InvalidLicenseException {
        List licAddrs = getLicensedAddresses(license);
        List localAddrs = getLocalIpAddresses();
        if (log.isTraceEnabled()) {
            log.trace("isValidIpAddress(): licenseAddresses=" + licAddrs + ", localAddresses=" + localAddrs);
        }

        // A null list counts as -1 entries, so a null or empty licensed list is rejected at once,
        // while an empty local list just skips the inner loop.
        int ncountLic = (licAddrs == null) ? -1 : licAddrs.size();
        int ncountLoc = (localAddrs == null) ? -1 : localAddrs.size();
        if (ncountLic <= 0) {
            throw new InvalidLicenseException(5, "Invalid ip address: expected=" + licAddrs + ", actual=" + localAddrs);
        }
        for (int i = 0; i < ncountLic; i++) {
            String licAddr = (String) licAddrs.get(i);
            
            if ("0.0.0.0".equals(licAddr)) {
                return;
            }
                
            for (int j = 0; j < ncountLoc; j++) {
                String localAddr = (String) localAddrs.get(j);
                if (matchesIpAddress(licAddr, localAddr)) {
                    return;
                }
            }
        }

        throw new InvalidLicenseException(5, "Invalid ip address: expected=" + licAddrs
            + ", actual=" + localAddrs);
    }

    /**
     * Exact string equality is tried first; otherwise only the range form can match.
     */
    private boolean matchesIpAddress(String licenseAddr, String localAddr) {
        if (licenseAddr.equals(localAddr)) {
            return true;
        }

        // range form: "<prefix>.?/<from>~<to>" matches the octet after the prefix
        int scope_idx = licenseAddr.indexOf(".?");
        // The marker must come after a non-empty prefix; a licence entry starting with ".?" never
        // matches by range.
        if (scope_idx > 0) {
            int slash_idx = licenseAddr.indexOf('/', scope_idx);
            if (slash_idx < 0) {
                return false;
            }
            
            int bar_idx = licenseAddr.indexOf('~', slash_idx);
            if (bar_idx < 0) {
                return false;
            }
            
            // For "192.168.1.?/10~20" the text between '/' and '~' gives from 10 and the rest
            // gives to 20.
            String from = licenseAddr.substring(slash_idx + 1, bar_idx).trim();
            String to = licenseAddr.substring(bar_idx + 1).trim();
            
            if (from.length() <= 0 || to.length() <= 0) {
                return false;
            }
            
            int iFrom = Integer.parseInt(from);
            int iTo = Integer.parseInt(to);
            
            // Only the outer bounds are checked; a from greater than to leaves an empty range that
            // matches nothing.
            if (iFrom < 0 || iTo > 255) {
                return false;
            }
            
            // The prefix before ".?" is split into octets and compared with the first octets of
            // the local address.
            String licenseSub = licenseAddr.substring(0, scope_idx);
            String localSub = localAddr;
            
            String[] licenseToks = licenseSub.split("\\.");
            String[] localToks = localSub.split("\\.");
            
            int token_idx = 0;
            int token_max = licenseToks.length;
            // A local address with fewer parts than the prefix cannot match.
            if (localToks.length < token_max) {
                return false;
            }
            
            while (token_idx < token_max) {
                if (licenseToks[token_idx].equals(localToks[token_idx]) == false) {
                    break;
                }
                token_idx++;
            }
            
            if (token_idx == token_max) {
                int iCur = Integer.parseInt(localToks[token_idx]);
                if (iFrom <= iCur && iCur <= iTo) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only types 0, 1 and 2 are accepted.
     */
    private void checkType(int type) {
        if (type != 0 && type != 1 && type != 2) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only null fields are filled; an empty string is left as is and is then rejected by
     * checkRequiredFields.
     */
    private void applyDefaults(int type, License license) {
        // Type 0 gets only a default domain, so its server address must be supplied and is later
        // checked against local addresses.
        if (type == 0) {
            if (license.getCustomerDomain() == null) {
                license.setCustomerDomain("www.vendor.example");
            }
            return;
        }

        if (type == 1) {
            if (license.getServerIpAddress() == null) {
                license.setServerIpAddress("0.0.0.0");
            }
            return;
        }

        if (type == 2) {
            if (license.getCustomerDomain() == null) {
                license.setCustomerDomain("www.vendor.example");
            }
            if (license.getServerIpAddress() == null) {
                license.setServerIpAddress("0.0.0.0");
            }
            return;
        }
    }

    /**
     * Range entries are kept verbatim for matchesIpAddress; other entries are resolved by name and
     * can expand to several addresses.
     */
    private List resolveAddresses(String address) {
        List list = new ArrayList();
        try {
            if(address.indexOf(".?") > 0) {
                list.add(address);
            } else {
                InetAddress[] inetAddrs = InetAddress.getAllByName(address);
                int count = (inetAddrs == null) ? -1 : inetAddrs.length;
                for (int i = 0; i < count; i++) {
                    list.add(inetAddrs[i].getHostAddress());
                }
            }
        }
        catch (UnknownHostException ex) {
            if (log.isErrorEnabled()) {
                log.error("Could not look up ip addresses", ex);
            }
        }
        return list;
    }

    private boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }

    /**
     * Called only when trace logging is on; writes each feature, the serial key included, on its
     * own line.
     */
    private void logLicense(License license) {
        String name = license.getFeature("product.name");
        String version = license.getFeature("product.version");
        String functionBinary = license.getFeature("product.function.binary");
        String licenseType = license.getFeature("product.licenseType");
        String paymentName = license.getFeature("customer.name");
        String developerCount = license.getFeature("customer.developerCount");
        String domain = license.getFeature("customer.rootDomain");
        String targetPlatform = license.getFeature("customer.targetPlatform");
        String activationDate = license.getFeature("date.activation");
        String dateTerm = license.getFeature("date.term");
        String dateTermUnit = license.getFeature("date.term.unit");
        String cpuCoreCount = license.getFeature("server.cpuCoreCount");
        String ipAddress = license.getFeature("server.ipAddress");
        String serialKey = license.getFeature("key");
        String nl = System.getProperty("line.separator");

        log.trace("check(): productName=" + name + nl

            + ", productVersion=" + version + nl
            + ", functionBinary=" + functionBinary + nl
            + ", licenseType=" + licenseType + nl

            + ", customerName=" + paymentName + nl
            + ", developerCount=" + developerCount + nl
            + ", domain=" + domain + nl
            + ", targetPlatform=" + targetPlatform + nl

            + ", activationDate=" + activationDate + nl
            + ", dateTerm=" + dateTerm + nl
            + ", dateTermUnit=" + dateTermUnit + nl

            + ", cpuCoreCount=" + cpuCoreCount + nl
            + ", ipAddress=" + ipAddress + nl
            + ", serialKey=" + serialKey);
    }

}
