/*
 * Converts a byte array into other value types, chosen by an integer type code passed to convert.
 * Only the text conversion reads the bytes. The numeric and boolean conversions return zero or
 * false, and the BigDecimal and date conversions return defaults from DataTypes. The class has no
 * fields, so calls do not depend on one another.
 */
package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class BlobTypeConverter {
	public BlobTypeConverter() {
	}

	public Object toObject(byte[] aValue) {
		return aValue;
	}

	public String toString(byte[] aValue) {
		return toString(aValue, null);
	}

	/**
	 * Null input yields the DataTypes default string, and a null charset decodes with the platform
	 * default. A charset name the JVM does not support also falls back to the platform default
	 * after a debug log, so this method never throws for an unknown charset.
	 */
	public String toString(byte[] aValue, String aCharset) {
		try {
			if (aValue == null) {
				return DataTypes.DEFAULT_VALUE_STRING;
			} else if (aCharset == null) {
				return new String(aValue);
			}
			return new String(aValue, aCharset);
		} catch (UnsupportedEncodingException e) {
			Log log = LogFactory.getLog(BlobTypeConverter.class);
			if (log.isDebugEnabled()) {
				// Value and charset are URL-encoded before logging; if that encoding itself fails,
				// only a short message is logged.
				try {
					log.debug("Converting to type byte[] failed: value=" //$NON-NLS-1$
							+ (aValue != null ? URLEncoder.encode(new String(aValue), "UTF-8") : null)
							+ ", charset=" //$NON-NLS-1$
							+ (aCharset != null ? URLEncoder.encode(aCharset, "UTF-8") : null), e);
				} catch (UnsupportedEncodingException e1) {
					log.debug("UnsupportedEncodingException");
				}
			}
			// aValue is non-null here because the null case returns before the only call that can
			// throw.
			return new String(aValue);
		}
	}

	public int toInt(byte[] aValue) {
		return 0;
	}

	public boolean toBoolean(byte[] aValue) {
		return false;
	}

	public long toLong(byte[] aValue) {
		return 0;
	}

	public float toFloat(byte[] aValue) {
		return 0;
	}

	public double toDouble(byte[] aValue) {
		return 0;
	}

	public BigDecimal toBigDecimal(byte[] aValue) {
		return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
	}

	public Date toDate(byte[] aValue) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}

	public Date toTime(byte[] aValue) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}

	public Date toDateTime(byte[] aValue) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}

	public Object convert(byte[] aValue, int aSourceType) {
		return convert(aValue, aSourceType, null);
	}

	/**
	 * Codes 2 through 11 each route to one to* method, with primitive results boxed. Code 12 and
	 * any other code return the array itself through toObject.
	 */
	public Object convert(byte[] aValue, int aSourceType, String aCharset) {
		switch (aSourceType) {
		case 2:
			return toString(aValue, aCharset);
		case 3:
			return new Integer(toInt(aValue));
		case 4:
			return toBoolean(aValue) ? Boolean.TRUE : Boolean.FALSE;
		case 5:
			return new Long(toLong(aValue));
		case 6:
			return new Float(toFloat(aValue));
		case 7:
			return new Double(toDouble(aValue));
		case 8:
			return toBigDecimal(aValue);
		case 9:
			return toDate(aValue);
		case 10:
			return toTime(aValue);
		case 11:
			return toDateTime(aValue);
		case 12:
			return toObject(aValue);
		default:
			return toObject(aValue);
		}
	}
}
