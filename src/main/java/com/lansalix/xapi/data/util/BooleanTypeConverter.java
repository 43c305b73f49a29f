/*
 * Converts a boolean into the value form chosen by the same integer type codes, with convert
 * sending each code to a target method. Only the string and boolean targets depend on the input.
 * Numeric targets return zero and the others return DataTypes default constants, for true and
 * false alike.
 */
package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

class BooleanTypeConverter {
	public Object toObject(boolean value) {
		// Returns the Boolean.TRUE and Boolean.FALSE constants instead of creating new objects, so
		// results can be compared by reference.
		return (value) ? Boolean.TRUE : Boolean.FALSE;
	}
	public String toString(boolean value) {
		return String.valueOf(value);
	}
	public int toInt(boolean value) {
		return 0;
	}
	public long toLong(boolean value) {
		return 0l;
	}
	public float toFloat(boolean value) {
		return 0f;
	}
	public double toDouble(boolean value) {
		return 0d;
	}
	public BigDecimal toBigDecimal(boolean value) {
		return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
	}
	public Date toDate(boolean value) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}
	public Date toTime(boolean value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}
	public Date toDateTime(boolean value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}
	public byte[] toBlob(boolean value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}
	// toType is a numeric type code (string, int, boolean, long, float, double, decimal, date, time, datetime, blob)
	public Object convert(boolean value, int toType) {
		switch(toType) {
		case 2 : return toString(value);
		case 3 : return Integer.valueOf(toInt(value));
		case 4 : return toObject(value);
		case 5 : return Long.valueOf(toLong(value));
		case 6 : return Float.valueOf(toFloat(value));
		case 7 : return Double.valueOf(toDouble(value));
		case 8 : return toBigDecimal(value);
		case 9 : return toDate(value);
		case 10: return toTime(value);
		case 11: return toDateTime(value);
		case 12: return toBlob(value);
		// Codes outside 2 to 12 fall back to the boxed Boolean, the same result as code 4.
		default: return toObject(value);
		}
	}
}
