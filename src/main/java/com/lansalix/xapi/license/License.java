/*
 * Holds license features as string name-value pairs and answers whether the license is inside its
 * time window and whether a product and function code are allowed. The static getInstance and load
 * methods delegate creation to LicenseLoader. Features can be changed with addFeature and
 * removeFeature until freeze is called, after which edits throw IllegalStateException; isValidTime
 * returns false until then. On the first check after freezing, the time window and function mask
 * are computed from the features and cached in fields, which stays consistent because frozen
 * features cannot change.
 */
package com.lansalix.xapi.license;

import com.lansalix.xapi.license.codec.LicenseLoader;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class License
{
	private Log log = LogFactory.getLog(License.class);

	public static final int TYPE_SERVER = 0;
	public static final int TYPE_CLIENT = 1;
	public static final int TYPE_TOOL = 2;

    public static final String KEY_LICENSE_VERSION = "license.version";
    public static final String KEY_PRODUCT_NAME = "product.name";
    public static final String KEY_PRODUCT_VERSION = "product.version";
    public static final String KEY_PRODUCT_FUNCTION = "product.function";
    public static final String KEY_PRODUCT_FUNCTION_BINARY = "product.function.binary";
    public static final String KEY_PRODUCT_LICENSE_TYPE = "product.licenseType";
    public static final String KEY_CUSTOMER_NAME= "customer.name";
    public static final String KEY_CUSTOMER_DEVELOPER_COUNT = "customer.developerCount";
    public static final String KEY_CUSTOMER_DOMAIN = "customer.rootDomain";
    public static final String KEY_CUSTOMER_TARGET_PLATFORM = "customer.targetPlatform";
    public static final String KEY_DATE_ACTIVATION = "date.activation";
    public static final String KEY_DATE_TERM = "date.term";
    public static final String KEY_DATE_TERM_UNIT = "date.term.unit";
    public static final String KEY_SERVER_CPU_CORE_COUNT = "server.cpuCoreCount";
    public static final String KEY_SERVER_IP_ADDRESS = "server.ipAddress";
	public static final String KEY_SERIAL_KEY = "key";
	
    public static final String PRODUCT_NEXACRO_PLATFORM = "nexacro platform";
    public static final String PRODUCT_XPOP = "X-POP";
    public static final String PRODUCT_XPUSH = "X-PUSH";
    public static final String PRODUCT_XUP = "X-UP";
    public static final String PRODUCT_NEXUP = "Nex-UP";

	/**
	 * Fallbacks for unparsable features: activation lies far in the future and expiry far in the
	 * past, so a time-limited license with a bad activation date or term fails isValidTime.
	 */
	private static long defaultActivationTime = 0;
	private static long defaultExpiredTime = 0;
	static
	{
		Calendar cal = Calendar.getInstance();
		cal.set(2999, Calendar.DECEMBER, 31, 23, 59, 59);
		defaultActivationTime = cal.getTime().getTime();
		cal.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
		defaultExpiredTime = cal.getTime().getTime();
	}
	
	/**
	 * Maps each feature name to its string value; written through addFeature and read by every
	 * getter.
	 */
	private Map properties = new HashMap();
	/**
	 * Filled on the first isValidTime call and never reset; this relies on the license being
	 * frozen before that call, which isValidTime requires.
	 */
	private boolean initializedTime;
	private boolean isLimitByTime;
	private long activationTime;
	private long expireTime;
	private boolean initializedFunction;
	private String product;
	private int function;
	/**
	 * Set by freeze and never cleared; it gates both feature edits and the validity checks.
	 */
	private boolean frozen;
	
	// TODO: cache by type?
	public static License getInstance()
	{
		return LicenseLoader.getLicense();
	}

	/**
	 * Get a license according to license type. Before using, check it with
	 * {@link #isValidTime()}.
	 */
	public static License getInstance(int type)
	{
		return LicenseLoader.ensureLicense(type);
	}
	
    /**
     * Immediately load a license of the given type.
     * 
     * @param type
     *            , see TYPE_SERVER, TYPE_CLIENT, TYPE_TOOL.
     * @return the license loaded
     * @throws InvalidLicenseException
     */
    public static License load(int type) throws InvalidLicenseException {
        return LicenseLoader.loadLicense(type);
    }
    
    public static License load(int type, URL url) throws InvalidLicenseException {
        return LicenseLoader.loadLicenseFromUrl(type, url);
    }
    
    public static License load(int type, String filename) throws InvalidLicenseException {
        return LicenseLoader.loadLicenseFromFile(type, filename);
    }
    
    public static License load(int type, InputStream in) throws InvalidLicenseException {
        return LicenseLoader.loadLicenseFromStream(type, in);
    }
    
    public static License load(int type, Properties properties) throws InvalidLicenseException {
        return LicenseLoader.loadLicenseFromProperties(type, properties);
    }
    
    public static boolean isLoaded() {
        return LicenseLoader.isLicenseLoaded();
    }

	
    public String getLicenseVersion() {
        return getFeature(KEY_LICENSE_VERSION);
    }

	public String getProductName()
	{
		return getFeature(KEY_PRODUCT_NAME);
	}
	
    public void setProductName(String productName) {
        addFeature(KEY_PRODUCT_NAME, productName);
    }

	public String getProductVersion()
	{
		return getFeature(KEY_PRODUCT_VERSION);
	}
	
    public void setProductVersion(String productVersion) {
        addFeature(KEY_PRODUCT_VERSION, productVersion);
    }

	public String getCustomerName()
	{
		return getFeature(KEY_CUSTOMER_NAME);
	}
	
    public void setCustomerName(String customerName) {
        addFeature(KEY_CUSTOMER_NAME, customerName);
    }

	public String getCustomerDomain()
	{
		return getFeature(KEY_CUSTOMER_DOMAIN);
	}
	
	public void setCustomerDomain(String customerDomain) {
	    addFeature(KEY_CUSTOMER_DOMAIN, customerDomain);
	}
	
	public String getServerIpAddress()
	{
		return getFeature(KEY_SERVER_IP_ADDRESS);
	}
	
	public void setServerIpAddress(String serverIpAddress) {
	    addFeature(KEY_SERVER_IP_ADDRESS, serverIpAddress);
	}
	
	public String getSerialKey()
	{
		return getFeature(KEY_SERIAL_KEY);
	}
	
	public void setSerialKey(String serialKey) {
	    addFeature(KEY_SERIAL_KEY, serialKey);
	}

    public String getFeature(String name) {
        return (String) properties.get(name);
    }
    
    public void addFeature(String name, String value) {
        checkFreeze();
        properties.put(name, value);
    }
    
    public String removeFeature(String name) {
        checkFreeze();
        return (String) properties.remove(name);
    }

	/**
	 * After freeze, a license whose type contains neither TimeByMonth nor TimeByYear is always
	 * valid. Otherwise now must fall in [activationTime, expireTime). Under 30 days remaining logs
	 * a warning with whole days left, so 5.5 days logs "5 days left", and an already expired
	 * license logs a negative count.
	 */
	public boolean isValidTime()
	{
	    if (! frozen) {
	        return false;
	    }
	    
		if (! initializedTime)
		{
			initializeTime();
			initializedTime = true;
		}
		// 1. Check if license is expired
		if (isLimitByTime)
		{
			long now = getCurrentTime();
			if (log.isTraceEnabled())
			{
				log.trace("isValidTime(): now=" + now + ", expireTime=" + expireTime);
			}
			
			long remains = expireTime - now;
			if (remains < 30 * 24 * 60 * 60 * 1000L && log.isWarnEnabled())
			{
				log.warn("The license is " + (remains / 1000L / 60 / 60 / 24) + " days left.");
			}
			
			return now >= activationTime && now < expireTime;
		}
		return true;
	}
	
	/**
	 * Returns false unless isValidTime holds and productName equals the licensed product name. A
	 * mask of 0 allows every function; otherwise every bit of functionCode must be set in the
	 * mask. Example: mask "1011" parses to 11; code 3 passes since 11 & 3 is 3, and code 4 fails
	 * since 11 & 4 is 0.
	 */
	public boolean isFunctionSupported(String productName, int functionCode)
	{
		if (isValidTime()) {
			if (! initializedFunction)
			{
				initializeFunction();
				initializedFunction = true;
			}
			// 1. Check if product name is supported
			if (product.equals(productName))
			{
				// 2. Check if function code is supported
				if (function == 0)
				{
					return true;
				}
				
				if (log.isTraceEnabled())
				{
					log.trace("isFunctionSupported(): function=" + Integer.toBinaryString(function) + ", functionCode=" + Integer.toBinaryString(functionCode) + ", (function & functionCode)=" + Integer.toBinaryString((function & functionCode)));
				}
				
				return (function & functionCode) == functionCode;
			}
		}
		return false;
	}
	
	/**
	 * Builds an int code from bit positions below the smaller of size() and 16, with bit i adding
	 * 2^i; bits 0 and 3 set give 1 + 8 = 9, and bits at index 16 and above are ignored.
	 */
	public boolean isFunctionSupported(String productName, BitSet functionBitSet)
	{
		int count = functionBitSet.size();
		if (count > 16)
		{
			count = 16;
		}
		int functionCode = 0;
		
		// NOTE: {1, 2, 4, 8, 16, 32, 64, ..., 1024, 2048, 4096, 8192, 16384, 32768}   
		for (int i = 0; i < count; i++)
		{
			if (functionBitSet.get(i))
			{
				functionCode += (int) Math.pow(2, i);
			}
		}
		
		if (log.isTraceEnabled())
		{
			log.trace("isFunctionSupported(): functionBitSet=" + functionBitSet + ", functionCode=" + functionCode);
		}
		
		return isFunctionSupported(productName, functionCode);
	}
	
	public void freeze()
	{
	    frozen = true;
	}
	
	/**
	 * Reads the license type on each call, unlike the cached field; a type containing TimeByMonth
	 * or TimeByYear anywhere counts as time-limited.
	 */
	public boolean isLimitByTime()
	{
		String licenseType = getFeature(KEY_PRODUCT_LICENSE_TYPE);
		
		if (log.isTraceEnabled())
		{
			log.trace("isLimitByTime(): licenseType=" + licenseType);
		}
		
		return isLimitByMonth(licenseType) || isLimitByYear(licenseType);
	}
	
	/**
	 * Parses the activation feature with pattern yyyy-MM-dd in the default time zone, giving local
	 * midnight; unparsable text returns the far-future fallback.
	 */
	public long getActivationTime()
	{
		String dateStr = getFeature(KEY_DATE_ACTIVATION);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		try
		{
			Date date = format.parse(dateStr);
			
			if (log.isTraceEnabled())
			{
				log.trace("getActivationTime(): date=" + date + ", dateStr=" + dateStr);
			}
			
			return date.getTime();
		}
		catch (ParseException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error("Could not parse date", ex);
			}				
			
			return defaultActivationTime;
		}
	}

	public long getExpireTime()
	{
		return getExpireTime(getActivationTime());
	}
	
	/**
	 * isValidTime reads the clock only through this package-visible method, so a subclass in the
	 * same package can supply a fixed time.
	 */
	long getCurrentTime()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * Order matters: getExpireTime adds the term to the activationTime just computed, so
	 * activation must be read first.
	 */
	private void initializeTime()
	{
		isLimitByTime = isLimitByTime();
		activationTime = getActivationTime();
		expireTime = getExpireTime(activationTime);
		
		if (log.isTraceEnabled())
		{
			log.trace("initializeTime(): isLimitByTime=" + isLimitByTime + ", activationTime=" + (new Date(activationTime)) + ", expireTime=" + (new Date(expireTime)));
		}		
	}

	private boolean isLimitByMonth(String licenseType)
	{
		if (licenseType == null)
		{
			return false;
		}
		return licenseType.indexOf("TimeByMonth") != -1;
	}

	private boolean isLimitByYear(String licenseType)
	{
		if (licenseType == null)
		{
			return false;
		}
		return licenseType.indexOf("TimeByYear") != -1;
	}
	
	/**
	 * Adds the term in calendar months when the type contains TimeByMonth, and in years otherwise,
	 * including a null type; a term of 12 under TimeByMonth moves activation forward twelve
	 * months. A missing or non-numeric term returns the far-past fallback.
	 */
	private long getExpireTime(long activationTime)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(activationTime));
		
		String termStr = getFeature(KEY_DATE_TERM);
		
		try
		{
			int term = Integer.parseInt(termStr);
			
			String licenseType = getFeature(KEY_PRODUCT_LICENSE_TYPE); 
			
			// TODO: concern when licenseType is null
			
			if (isLimitByMonth(licenseType))
			{
				cal.add(Calendar.MONTH, term);
			}
			else
			{
				cal.add(Calendar.YEAR, term);
			}								
			
			return cal.getTime().getTime();
		}
		catch (NumberFormatException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error("Could not parse int", ex);
			}			
			
			return defaultExpiredTime;
		}
	}
	
	private void initializeFunction()
	{
		product = getProduct();
		function = getFunction();
	}
	
	private String getProduct()
	{
		return getFeature(KEY_PRODUCT_NAME);
	}
	
	/**
	 * Reads the function feature as a base-2 string, so "101" gives 5; a missing or non-binary
	 * value throws NumberFormatException, which is not caught here and reaches the caller of
	 * isFunctionSupported.
	 */
	private int getFunction()
	{
		String functionStr = getFeature(KEY_PRODUCT_FUNCTION_BINARY);
		int function = Integer.parseInt(functionStr, 2);
		
		if (log.isTraceEnabled())
		{
			log.trace("getFunction(): function=" + Integer.toBinaryString(function) + ", functionStr=" + functionStr);
		}
		
		return function;
	}
	
	/**
	 * Each feature mutator calls this first, so a frozen license rejects the edit before the map
	 * changes.
	 */
	private void checkFreeze()
	{
	    if (frozen) {
	        throw new IllegalStateException("License is frozen");
	    }
	}
}
