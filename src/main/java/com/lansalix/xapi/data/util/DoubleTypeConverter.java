package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts a double to the other column types; numbers convert as Java does, the other kinds
 * give the type's default (DataTypes).
 */
class DoubleTypeConverter {
	public Object toObject(double value) {
		return Double.valueOf(value);
	}
	public String toString(double value) {
		return String.valueOf(value);
	}
	public int toInt(double value) {
		return (int) value;
	}
	public long toLong(double value) {
		return (long) value;
	}
	public float toFloat(double value) {
		return (float) value;
	}
	public boolean toBoolean(double value) {
		return false;
	}
	public BigDecimal toBigDecimal(double value) {
		return BigDecimal.valueOf(value);
	}
	public Date toDate(double value) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}
	public Date toTime(double value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}
	public Date toDateTime(double value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}
	public byte[] toBlob(double value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}

	// toType is a numeric type code (string, int, boolean, long, float, double, decimal, date, time, datetime, blob)
	public Object convert(double value, int toType) {
		switch(toType) {
		case 2 : return toString(value);
		case 3 : return Integer.valueOf(toInt(value));
		case 4 : return (toBoolean(value)) ? Boolean.TRUE : Boolean.FALSE;
		case 5 : return Long.valueOf(toLong(value));
		case 6 : return Float.valueOf(toFloat(value));
		case 7 : return toObject(value);
		case 8 : return toBigDecimal(value);
		case 9 : return toDate(value);
		case 10: return toTime(value);
		case 11: return toDateTime(value);
		case 12: return toBlob(value);
		default: return toObject(value);
		}
	}
}
