package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Converts a float to the other column types; numbers convert as Java does, the other kinds
 * give the type's default (DataTypes).
 */
class FloatTypeConverter {
	public Object toObject(float value) {
		return Float.valueOf(value);
	}
	public String toString(float value) {
		return String.valueOf(value);
	}
	public int toInt(float value) {
		return (int) value;
	}
	public long toLong(float value) {
		return (long) value;
	}
	public double toDouble(float value) {
		return (double) value;
	}
	public boolean toBoolean(float value) {
		return false;
	}
	public BigDecimal toBigDecimal(float value) {
		return new BigDecimal(Float.toString(value));
	}
	public Date toDate(float value) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}
	public Date toTime(float value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}
	public Date toDateTime(float value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}
	public byte[] toBlob(float value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}

	// toType is a numeric type code (string, int, boolean, long, float, double, decimal, date, time, datetime, blob)
	public Object convert(float value, int toType) {
		switch(toType) {
		case 2 : return toString(value);
		case 3 : return Integer.valueOf(toInt(value));
		case 4 : return (toBoolean(value)) ? Boolean.TRUE : Boolean.FALSE;
		case 5 : return Long.valueOf(toLong(value));
		case 6 : return toObject(value);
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
