package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts a long to the other column types; numbers convert as Java does, the other kinds
 * give the type's default (DataTypes).
 */
class LongTypeConverter {
	public Object toObject(long value) {
		return Long.valueOf(value);
	}
	public String toString(long value) {
		return String.valueOf(value);
	}
	public int toInt(long value) {
		return (int) value;
	}
	public float toFloat(long value) {
		return (float) value;
	}
	public double toDouble(long value) {
		return (double) value;
	}
	public boolean toBoolean(long value) {
		return false;
	}
	public BigDecimal toBigDecimal(long value) {
		return BigDecimal.valueOf(value);
	}
	public Date toDate(long value) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}
	public Date toTime(long value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}
	public Date toDateTime(long value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}
	public byte[] toBlob(long value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}

	// toType is a numeric type code (string, int, boolean, long, float, double, decimal, date, time, datetime, blob)
	public Object convert(long value, int toType) {
		switch(toType) {
		case 2 : return toString(value);
		case 3 : return Integer.valueOf(toInt(value));
		case 4 : return (toBoolean(value)) ? Boolean.TRUE : Boolean.FALSE;
		case 5 : return toObject(value);
		case 6 : return Float.valueOf(toFloat(value));
		case 7 : return Double.valueOf(toDouble(value));
		case 8 : return toBigDecimal(value);
		case 9 : return toDate(value);
		case 10: return toTime(value);
		case 11: return toDateTime(value);
		case 12: return toBlob(value);
		default: return toObject(value);
		}
	}
}
