package com.lansalix.xapi.tx;

import com.lansalix.xapi.data.util.TypeConverter;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The Class DefaultJavaTypeDataConverter.
 */
public class DefaultJavaTypeDataConverter implements JavaTypeDataConverter {
    
    /**
     * Creates a new DefaultJavaTypeDataConverter object.
     */
    public DefaultJavaTypeDataConverter() {
    }

    /**
     * To string.
     *
     * @param obj the obj
     * @return the string
     */
    public String toString(Object obj) {
        // Every method delegates to TypeConverter, so conversion rules, null handling and failures
        // are those of TypeConverter.
        return TypeConverter.toString(obj);
    }

    /**
     * To string.
     *
     * @param obj the obj
     * @param encoding the encoding
     * @return the string
     */
    public String toString(Object obj, String encoding) {
        // The 0 passed along with the encoding is fixed here; callers cannot choose it through
        // this class.
        return TypeConverter.toString(obj, 0, encoding);
    }

    /**
     * To int.
     *
     * @param obj the obj
     * @return the int
     */
    public int toInt(Object obj) {
        return TypeConverter.toInt(obj);
    }

    /**
     * To boolean.
     *
     * @param obj the obj
     * @return true, if successful
     */
    public boolean toBoolean(Object obj) {
        return TypeConverter.toBoolean(obj);
    }

    /**
     * To long.
     *
     * @param obj the obj
     * @return the long
     */
    public long toLong(Object obj) {
        return TypeConverter.toLong(obj);
    }

    /**
     * To float.
     *
     * @param obj the obj
     * @return the float
     */
    public float toFloat(Object obj) {
        return TypeConverter.toFloat(obj);
    }

    /**
     * To double.
     *
     * @param obj the obj
     * @return the double
     */
    public double toDouble(Object obj) {
        return TypeConverter.toDouble(obj);
    }

    /**
     * To big decimal.
     *
     * @param obj the obj
     * @return the big decimal
     */
    public BigDecimal toBigDecimal(Object obj) {
        return TypeConverter.toBigDecimal(obj);
    }

    /**
     * To date time.
     *
     * @param obj the obj
     * @return the date
     */
    public Date toDateTime(Object obj) {
        return TypeConverter.toDateTime(obj);
    }

    /**
     * To blob.
     *
     * @param obj the obj
     * @return the byte[]
     */
    public byte[] toBlob(Object obj) {
        return TypeConverter.toBlob(obj);
    }

    /**
     * To blob.
     *
     * @param obj the obj
     * @param encoding the encoding
     * @return the byte[]
     */
    public byte[] toBlob(Object obj, String encoding) {
        // Encoding-aware variant of toBlob; the one-argument form leaves the encoding to
        // TypeConverter.
        return TypeConverter.toBlob(obj, encoding);
    }
}
