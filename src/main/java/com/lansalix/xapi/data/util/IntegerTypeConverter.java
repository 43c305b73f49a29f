package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts an int to the other column types; numbers convert as Java does, the other kinds
 * give the type's default (DataTypes).
 */
class IntegerTypeConverter {
	public Object toObject(int value) {
		return Integer.valueOf(value);
	}
	public String toString(int value) {
		return String.valueOf(value);
	}
	public long toLong(int value) {
		return (long) value;
	}
	public float toFloat(int value) {
		return (float) value;
	}
	public double toDouble(int value) {
		return (double) value;
	}
	public boolean toBoolean(int value) {
		return false;
	}
	public BigDecimal toBigDecimal(int value) {
		return BigDecimal.valueOf(value);
	}
	public Date toDate(int value) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}
	public Date toTime(int value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}
	public Date toDateTime(int value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}
	public byte[] toBlob(int value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}

	// toType is a numeric type code (string, int, boolean, long, float, double, decimal, date, time, datetime, blob)
	public Object convert(int value, int toType) {
		switch(toType) {
		case 2 : return toString(value);
		case 3 : return toObject(value);
		case 4 : return (toBoolean(value)) ? Boolean.TRUE : Boolean.FALSE;
		case 5 : return Long.valueOf(toLong(value));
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
