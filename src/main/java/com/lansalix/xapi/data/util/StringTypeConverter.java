/*
 * Converts text into int, long, float, double, BigDecimal, boolean, date, time, date-time and byte
 * array values, and convert picks the target from a numeric column type code. Numeric conversions
 * first strip comma grouping separators. On null, empty or unparsable input they return zero or a
 * DataTypes default instead of throwing, and log the URL-encoded input at debug level. Date
 * conversions set a pattern on the shared DatetimeFormat from the string length, so its format
 * setting changes on every parse. The logger is created lazily by getLogger, which each logging
 * path calls before it uses log.
 */
package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;
import com.lansalix.xapi.util.DatetimeFormat;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class StringTypeConverter
{
	/**
	 * Stays null until getLogger runs; every failure path calls getLogger before using it.
	 */
	private Log log = null;
	
	/**
	 * Matched case-sensitively by exact equality in toBoolean; a spelling outside both arrays,
	 * such as "tRue", yields false.
	 */
	private static String[] VALUES_TRUE = {"true", "True", "TRUE", "yes", "Yes", "YES", "y", "Y", "on", "On", "ON", "1"};
	private static String[] VALUES_FALSE = {"false", "false", "false", "no", "No", "NO", "n", "N", "off", "Off", "OFF", "0"};

	/**
	 * One instance serves every parseDate call, which overwrites its format setting before each
	 * parse.
	 */
	private DatetimeFormat datetimeParser = new DatetimeFormat();
	private DateTypeConverter dateConverter = new DateTypeConverter();
	
	public StringTypeConverter()
	{
	}
	
	public Object toObject(String value) {
		return value;
	}
	
	/**
	 * Returns 0 for null, empty or unparsable text. Example: "1,234.5" loses its comma, contains
	 * '.', goes through BigDecimal and truncates to 1234; "0x1F" is parsed in base 16 to 31.
	 */
	public int toInt(String value)
	{
		if (! isValid(value))
		{
			return 0;
		}
		
		// Only a space at the first or last position triggers trimming.
		if (needTrim(value))
		{
			value = value.trim();
		}
		
		value = removeGroupingSeparator(value);

		try
		{
			// Text without a decimal point goes to Integer.parseInt, which rejects values beyond
			// int range, and that path returns 0; decimal text truncates toward zero via
			// BigDecimal.intValue, which keeps only the low-order bits when the value overflows.
			if (value.indexOf('.') == -1)
			{
				// hex number start with "0x" or "0X"
				if(value.startsWith("0x") || value.startsWith("0X"))
				{
					return Integer.parseInt(value.substring(2), 16);
				}
				
				return Integer.parseInt(value);
			}
			else
			{
				return new BigDecimal(value).intValue();
			}
		}
		catch (NumberFormatException ex)
		{
			// TODO : concern possible exception in logger
			getLogger();
			
			if (log.isDebugEnabled())
			{
				try {
					// The input is URL-encoded before logging, so spaces, line breaks and other
					// special characters appear escaped in the message.
					log.debug("Converting to type int failed: value=" + URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.debug("UnsupportedEncodingException");
				}
			}
			
			return 0;
		}
	}

	/**
	 * Null or empty gives false; the loops only choose between listed spellings, and anything
	 * unlisted also falls through to false.
	 */
	public boolean toBoolean(String value)
	{
		if (! isValid(value))
		{
			return false;
		}
		
		// fast lookup
		for (int i = 0; i < VALUES_TRUE.length; i++)
		{
			if (VALUES_TRUE[i].equals(value))
			{
				return true;
			}
		}
		
		// fast lookup
		for (int i = 0; i < VALUES_FALSE.length; i++)
		{
			if (VALUES_FALSE[i].equals(value))
			{
				return false;
			}				
		}
		
		return false;
	}
	
	/**
	 * Same steps as toInt but with no hex branch: "0x10" fails to parse and returns 0, while
	 * "12.9" truncates to 12.
	 */
	public long toLong(String value)
	{
		if (! isValid(value))
		{
			return (long) 0;
		}
		
		if (needTrim(value))
		{
			value = value.trim();
		}
		
		value = removeGroupingSeparator(value);
		
		try
		{
			if (value.indexOf('.') == -1)
			{
				return Long.parseLong(value);
			}
			else
			{
				return (new BigDecimal(value)).longValue();
			}
		}
		catch (NumberFormatException ex)
		{
			// TODO : concern possible exception in logger
			getLogger();
			
			if (log.isDebugEnabled())
			{
				try {
					log.debug("Converting to type long failed: value=" + URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.debug("UnsupportedEncodingException");
				}
			}
			
			return (long) 0;
		}
	}
	
	/**
	 * Unlike toInt and toLong, no needTrim step runs here; comma removal still applies, so
	 * "1,000.5" becomes 1000.5.
	 */
	public float toFloat(String value)
	{
		if (! isValid(value))
		{
			return (float) 0.0;
		}
		
		value = removeGroupingSeparator(value);

		try
		{
			return Float.parseFloat(value);
		}
		catch (NumberFormatException ex)
		{
			// TODO : concern possible exception in logger
			getLogger();
			
			if (log.isDebugEnabled())
			{
				try {
					log.debug("Converting to type float failed: value=" + URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.debug("UnsupportedEncodingException");
				}
			}
		}
		
		return (float) 0.0;
	}

	public double toDouble(String value)
	{
		if (! isValid(value))
		{
			return (double) 0.0;
		}
		
		value = removeGroupingSeparator(value);

		try
		{
			return Double.parseDouble(value);
		}
		catch (NumberFormatException ex)
		{
			// TODO : concern possible exception in logger
			getLogger();
			
			if (log.isDebugEnabled())
			{
				try {
					log.debug("Converting to type double failed: value=" + URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.debug("UnsupportedEncodingException");
				}
			}
		}
		
		return (double) 0.0;
	}

	/**
	 * Keeps the full scale of the text, so "1,000.25" becomes 1000.25; null, empty or unparsable
	 * input gives DataTypes.DEFAULT_VALUE_BIG_DECIMAL.
	 */
	public BigDecimal toBigDecimal(String value)
	{
		if (! isValid(value))
		{
			return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
		}
		
		value = removeGroupingSeparator(value);

		try
		{
			return new BigDecimal(value);	
		}
		catch (NumberFormatException ex)
		{
			// TODO : concern possible exception in logger
			getLogger();
			
			if (log.isDebugEnabled())
			{
				try {
					log.debug("Converting to type java.math.BigDecimal failed: value=" + URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.debug("UnsupportedEncodingException");
				}
			}
			
			return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
		}
	}

	/**
	 * Only strings of length 17, 14, 8, 9 or 6 are parsed, and the parsed Date is passed to
	 * DateTypeConverter.toDate; any other length returns DataTypes.DEFAULT_VALUE_DATE without
	 * parsing.
	 */
	public Date toDate(String value)
	{
		if (isValidDate(value))
			return dateConverter.toDate(parseDate(value));
		else
			return DataTypes.DEFAULT_VALUE_DATE;
	}
	
	public Date toTime(String value)
	{
		if (isValidDate(value))
			return dateConverter.toTime(parseDate(value));
		else
			return DataTypes.DEFAULT_VALUE_TIME;
	}
	
	/**
	 * Returns the parsed value directly; a failed parse still yields
	 * DataTypes.DEFAULT_VALUE_DATE_TIME through parseDate.
	 */
	public Date toDateTime(String value)
	{
		if (isValidDate(value))
		{
			return parseDate(value);
		}
		else
		{
			return DataTypes.DEFAULT_VALUE_DATE_TIME;
		}
	}
	
	public byte[] toBlob(String value)
	{
		return toBlob(value, null);
	}

	/**
	 * A null charset uses the platform default encoding; an unknown charset name is logged at
	 * debug level and the platform default encoding is used instead.
	 */
	public byte[] toBlob(String value, String charset)
	{
		try
		{
			if (value == null)
			{
				return DataTypes.DEFAULT_VALUE_BLOB;
			}
			else if (charset == null)
			{
				return value.getBytes();
			}
			else
			{
				return value.getBytes(charset);
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			// TODO : concern possible exception in logger
			getLogger();
			
			if (log.isDebugEnabled())
			{
				try {
					log.debug("Converting to type byte[] failed: value=" + URLEncoder.encode(value, "UTF-8") + ", charset=" + URLEncoder.encode(charset, "UTF-8"), ex);
				} catch (UnsupportedEncodingException e) {
					log.debug("UnsupportedEncodingException");
				}
			}
			
			return value.getBytes();
		}
	}

	public Object convert(String value, int columnType)
	{
		return convert(value, columnType, null);
	}
	
	/**
	 * Null input gives null for every type code, not the type's default; unknown codes return the
	 * string unchanged, as the string code does.
	 */
	public Object convert(String value, int columnType, String charset)
	{
		if (value == null)
		{
			return null;
		}

		switch(columnType)
		{
		case 3: // int
			return new Integer(toInt(value));
		case 6: // float
			return new Float(toFloat(value));
		case 7: // double
			return new Double(toDouble(value));
		case 5: // long
			return new Long(toLong(value));
		case 12: // blob
			return toBlob(value, charset);
		case 4: // boolean
			return toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
		case 8: // big decimal
			return toBigDecimal(value);
		case 2: // string
			return value;
		case 9: // date
			return toDate(value);
		case 10: // time
			return toTime(value);
		case 11: // date time
			return toDateTime(value);

		default:
			return value;
		}
	}
	
	/**
	 * The length picks the pattern, and since isValidDate admits only the listed lengths or 6, a
	 * length of 6 reaches the last format. A null from parse is logged and replaced with
	 * DataTypes.DEFAULT_VALUE_DATE_TIME.
	 */
	private Date parseDate(String value)
	{
		int length = value.length();
		
		if (length == 17) //yyyyMMddHHmmssSSS
			datetimeParser.setFormat(0);
		else if (length == 14) //yyyyMMddHHmmss
			datetimeParser.setFormat(1);
		else if (length == 8) //yyyyMMdd
			datetimeParser.setFormat(2);
		else if (length == 9) //HHmmssSSS
			datetimeParser.setFormat(3);
		else //HHmmss
			datetimeParser.setFormat(4);

		Date date = datetimeParser.parse(value);
		
		if (date == null)
		{
			getLogger();
			
			if (log.isDebugEnabled())
			{
				try {
					log.debug("Parsing date failed: value=" + URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.debug("UnsupportedEncodingException");
				}
			}			
			
			date = DataTypes.DEFAULT_VALUE_DATE_TIME;
		}
		
		return date;
	}

	/**
	 * Copies each non-comma character into a buffer of the same size and builds the string from
	 * the first j characters, so "1,2,3" becomes "123"; text without a comma is returned as the
	 * same instance.
	 */
	private String removeGroupingSeparator(String value)
	{
		if (value == null || value.indexOf(',') == -1)
		{
			return value;
		}
		// TODO: check if this code snippet is executed well
		char[] allchars = value.toCharArray();				
		int l = allchars.length;
		char[] rightchars = new char[l];
		int i, j = 0;
		for (i = 0; i < l; i++) {
			if (allchars[i] != ',') rightchars[j++] = allchars[i];
		}
		value = new String(rightchars, 0, j);
		return value;
	}

	private boolean isValid(String value)
	{
		return value != null && ! "".equals(value);
	}
	
	private boolean isValidDate(String value)
	{
		if (isValid(value))
		{
			int length = value.length();
		
			return (length == 17 || length == 14 || length == 8 || length == 9 || length == 6);
		}
		else
		{
		    return false;
		}
	}
	
	/**
	 * Runs only after isValid, so the value has at least one character and charAt(0) is in range;
	 * for a single character the first check has already covered the last position.
	 */
	private boolean needTrim(String value)
	{
		// first character of string is space
		if (value.charAt(0) == ' ')
		{
			return true;
		}

		int length = value.length();
        // single character string
        if (length == 1)
        {
            return false;
        }
		else if (value.charAt(length - 1) == ' ')
		{
			return true;
		}
		return false;
	}
	
	private void getLogger()
	{
		if (log == null)
		{
			log = LogFactory.getLog(StringTypeConverter.class);
		}		
	}
}
