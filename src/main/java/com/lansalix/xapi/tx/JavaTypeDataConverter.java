package com.lansalix.xapi.tx;

import java.math.BigDecimal;
import java.util.Date;

/**
 * This interface defines converter methods that convert to the corresponding Java object.
 */
public interface JavaTypeDataConverter {

	String toString(Object value);
	String toString(Object value, String dataFormat);

	/**
	 * Primitive results cannot carry null, so these conversions must map a missing value to some
	 * number or throw instead.
	 */
	int toInt(Object value);
	boolean toBoolean(Object value);
	long toLong(Object value);
	float toFloat(Object value);
	double toDouble(Object value);
	BigDecimal toBigDecimal(Object value);

	Date toDateTime(Object value);

	byte[] toBlob(Object value);
	byte[] toBlob(Object value, String dataType);

}
