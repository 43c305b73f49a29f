/*
 * Converts a BigDecimal into the value form chosen by an integer type code. convert sends each
 * code to one of the single-target methods and boxes the primitive results. A null number becomes
 * zero, or the default string for code 2. Date, time, datetime and blob targets return DataTypes
 * default constants without reading the value.
 */
package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

class BigDecimalTypeConverter {
	public Object toObject(BigDecimal value) {
		return value;
	}
	public String toString(BigDecimal value) {
		return (value == null) ? DataTypes.DEFAULT_VALUE_STRING : value.toString();
	}
	public int toInt(BigDecimal value) {
		// intValue drops the fraction and keeps only the low 32 bits, so 12.7 gives 12 and values
		// beyond int range wrap.
		return (value == null) ? 0 : value.intValue();
	}
	public boolean toBoolean(BigDecimal value) {
		return false;
	}
	public long toLong(BigDecimal value) {
		return (value == null) ? 0l : value.longValue();
	}
	public float toFloat(BigDecimal value) {
		return (value == null) ? 0f : value.floatValue();
	}
	public double toDouble(BigDecimal value) {
		return (value == null) ? 0d : value.doubleValue();
	}
	public Date toDate(BigDecimal value) {
		return DataTypes.DEFAULT_VALUE_DATE;
	}
	public Date toTime(BigDecimal value) {
		return DataTypes.DEFAULT_VALUE_TIME;
	}
	public Date toDateTime(BigDecimal value) {
		return DataTypes.DEFAULT_VALUE_DATE_TIME;
	}
	public byte[] toBlob(BigDecimal value) {
		return DataTypes.DEFAULT_VALUE_BLOB;
	}
	
	// toType is a numeric type code (string, int, boolean, long, float, double, decimal, date, time, datetime, blob)
	public Object convert(BigDecimal value, int toType) {
		// 8 (decimal) and any unknown code return the BigDecimal itself unchanged.
		switch(toType) {
		case 2 : return toString(value);
		// Primitive results are boxed so that every branch can return the same Object type.
		case 3 : return Integer.valueOf(toInt(value));
		case 4 : return (toBoolean(value)) ? Boolean.TRUE : Boolean.FALSE;
		case 5 : return Long.valueOf(toLong(value));
		case 6 : return Float.valueOf(toFloat(value));
		case 7 : return Double.valueOf(toDouble(value));
		case 8 : return toObject(value);
		case 9 : return toDate(value);
		case 10: return toTime(value);
		case 11: return toDateTime(value);
		case 12: return toBlob(value);
		}
		return toObject(value);
	}
}
