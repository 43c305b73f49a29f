/*
 * Converts values among String, int, boolean, long, float, double, BigDecimal, java.util.Date and
 * byte[] through one static facade that holds a single instance of each per-source-type converter.
 * The Object-typed entry points test the runtime class in a fixed order (null, String, Integer,
 * Boolean, Long, Float, Double, BigDecimal, Date, byte[]) and hand the value to the converter for
 * that class. The typed overloads skip those tests and call the matching converter directly. Null
 * and unrecognized inputs get per-method defaults, some literal and some taken from DataTypes
 * constants. The convert methods do the same dispatch but pass an int type code to the source
 * converter, which chooses the target type.
 */
package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static methods, and the converter fields are shared by every caller and thread.
 */
public class TypeConverter {

    // ***********************************************
    //  항목별 TypeConverter 인스턴스 생성
    // ***********************************************

    // String
    private static final StringTypeConverter STRING_CONVERTER            = new StringTypeConverter();
    // Integer
    private static final IntegerTypeConverter INT_CONVERTER              = new IntegerTypeConverter();
    // Boolean
    private static final BooleanTypeConverter BOOLEAN_CONVERTER          = new BooleanTypeConverter();
    // Long
    private static final LongTypeConverter LONG_CONVERTER                = new LongTypeConverter();
    // Float
    private static final FloatTypeConverter FLOAT_CONVERTER              = new FloatTypeConverter();
    // Double
    private static final DoubleTypeConverter DOUBLE_CONVERTER            = new DoubleTypeConverter();
    // BigDecimal
    private static final BigDecimalTypeConverter BIG_DECIMAL_CONVERTER   = new BigDecimalTypeConverter();
    // Date
    private static final DateTypeConverter DATE_CONVERTER                = new DateTypeConverter();
    // Blob
    private static final BlobTypeConverter BLOB_CONVERTER                = new BlobTypeConverter();

    // ***********************************************
    //  Object
    // ***********************************************

    //Object
    public static Object toObject(Object value) {
        // 입력된 객체를 그대로 넘겨준다.
        return value;
    }

    //String
    public static String toString(Object value) {
        // Defaults the format code to 0, which reaches a converter only when the value is a Date,
        // and the charset to null through the two-argument form.
        return toString(value, 0);
    }

    public static String toString(Object value, int format) {
        // Adds a null charset, which only the byte[] branch below reads.
        return  toString(value, format, null);
    }

    /**
     * Format is used only by the Date branch and charsetName only by the byte[] branch, so each is
     * ignored for every other source type; for example, toString(someBytes, 5, "UTF-8") never
     * looks at the 5.
     */
    public static String toString(Object value, int format, String charsetName) {

        //NULL
        if(value == null) {
            // Null comes back as null rather than as text, so callers must check the result before
            // using it.
            return null;
        }

        if(value instanceof String) {
            // The same String instance is returned with no converter call; a String-typed argument
            // also lands here because no toString(String) overload exists.
            return (String) value;
        }

        // Each boxed number or Boolean is unboxed before the call, so the converter receives the
        // primitive value.
        if(value instanceof Integer) {
            return INT_CONVERTER.toString(((Integer) value).intValue());
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toString(((Boolean) value).booleanValue());
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toString(((Long) value).longValue());
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toString(((Float) value).floatValue());
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toString(((Double) value).doubleValue());
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toString((BigDecimal) value);
        }
        if(value instanceof Date) {
            // Matches java.util.Date and any subclass, so java.sql.Timestamp and other SQL date
            // types share this branch and the format code.
            return DATE_CONVERTER.toString((Date) value, format);
        }
        if(value instanceof byte[]) {
            // Only byte arrays take the charset; arrays of any other element type fail this test
            // and fall through to the generic toString below.
            return BLOB_CONVERTER.toString((byte[]) value, charsetName);
        }

        // Any unlisted type, for example a Character or a List, falls back to its own toString(),
        // so it still yields text instead of a default.
        return value.toString();
    }

    //int
    public static int toInt(Object value) {

        //NULL
        if(value == null) {
            // Null maps to 0, the same result an unrecognized type gets at the end, so a caller
            // cannot tell zero, null and unsupported input apart from the result.
            return 0;
        }
        if(value instanceof String) {
            return STRING_CONVERTER.toInt((String) value);
        }
        if(value instanceof Integer) {
            // An Integer is auto-unboxed with no converter call.
            return (Integer) value;
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toInt((Boolean) value);
        }
        if(value instanceof Long) {
            // Narrowing from Long, Float, Double and BigDecimal is left to each converter; this
            // method adds no range check of its own.
            return LONG_CONVERTER.toInt((Long) value);
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toInt((Float) value);
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toInt((Double) value);
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toInt((BigDecimal) value);
        }
        if(value instanceof Date) {
            return DATE_CONVERTER.toInt((Date) value);
        }
        if(value instanceof byte[]) {
            return BLOB_CONVERTER.toInt((byte[]) value);
        }

        // Unrecognized types come back as 0; for example, a Short fails both the Integer and Long
        // tests because instanceof checks the exact wrapper class, not numeric kind.
        return 0;
    }

    //boolean
    public static boolean toBoolean(Object value) {

        //NULL
        if(value == null) {
            // Null reads as false, the same result an unlisted type gets at the end.
            return false;
        }
        if(value instanceof String) {
            return STRING_CONVERTER.toBoolean((String) value);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toBoolean((Integer) value);
        }
        if(value instanceof Boolean) {
            // A Boolean is unboxed directly.
            return (Boolean) value;
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toBoolean((Long) value);
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toBoolean((Float) value);
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toBoolean((Double) value);
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toBoolean((BigDecimal) value);
        }
        if(value instanceof Date) {
            return DATE_CONVERTER.toBoolean((Date) value);
        }
        if(value instanceof byte[]) {
            // This branch is also the route for a byte[]-typed argument, because no
            // toBoolean(byte[]) overload exists and such a call resolves to toBoolean(Object).
            return BLOB_CONVERTER.toBoolean((byte[]) value);
        }

        return false;
    }

    //long
    public static long toLong(Object value) {
        //NULL
        if(value == null) {
            // Null and unlisted types both give 0L.
            return 0L;
        }
        if(value instanceof String) {
            return STRING_CONVERTER.toLong((String) value);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toLong((Integer) value);
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toLong((Boolean) value);
        }
        if(value instanceof Long) {
            // A Long is unboxed directly without a converter.
            return (Long) value;
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toLong((Float) value);
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toLong((Double) value);
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toLong((BigDecimal) value);
        }
        if(value instanceof Date) {
            // What number a Date yields is decided by DATE_CONVERTER, not here.
            return DATE_CONVERTER.toLong((Date) value);
        }
        if(value instanceof byte[]) {
            return BLOB_CONVERTER.toLong((byte[]) value);
        }

        return 0L;
    }

    //float
    public static float toFloat(Object value) {


        //NULL
        if(value == null) {
            // Null and unlisted types both give 0.0F.
            return 0.0F;
        }
        if(value instanceof String) {
            return STRING_CONVERTER.toFloat((String) value);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toFloat((Integer) value);
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toFloat((Boolean) value);
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toFloat((Long) value);
        }
        if(value instanceof Float) {
            // A Float is returned as its primitive value without a converter.
            return ((Float)value).floatValue();
        }
        if(value instanceof Double) {
            // Double-to-float narrowing happens inside the double converter, so any rounding or
            // range rule lives there.
            return DOUBLE_CONVERTER.toFloat((Double) value);
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toFloat((BigDecimal) value);
        }
        if(value instanceof Date) {
            return DATE_CONVERTER.toFloat((Date) value);
        }
        if(value instanceof byte[]) {
            return BLOB_CONVERTER.toFloat((byte[]) value);
        }

        return 0.0F;
    }

    //double
    public static double toDouble(Object value) {

        //NULL
        if(value == null) {
            // Null and unlisted types both give 0.0D.
            return 0.0D;
        }
        if(value instanceof String) {
            return STRING_CONVERTER.toDouble((String) value);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toDouble((Integer) value);
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toDouble((Boolean) value);
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toDouble((Long) value);
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toDouble((Float) value);
        }
        if(value instanceof Double) {
            return ((Double)value).doubleValue();
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toDouble((BigDecimal) value);
        }
        if(value instanceof Date) {
            return DATE_CONVERTER.toDouble((Date) value);
        }
        if(value instanceof byte[]) {
            return BLOB_CONVERTER.toDouble((byte[]) value);
        }

        return 0.0D;
    }

    //BigDecimal
    public static BigDecimal toBigDecimal(Object value) {

        //NULL
        if(value == null) {
            // Unlike the primitive methods, null comes back as null while an unlisted type gets
            // DataTypes.DEFAULT_VALUE_BIG_DECIMAL at the end, so the two cases can be told apart.
            return null;
        }
        if(value instanceof String) {
            return STRING_CONVERTER.toBigDecimal((String) value);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toBigDecimal((Integer) value);
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toBigDecimal((Boolean) value);
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toBigDecimal((Long) value);
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toBigDecimal((Float) value);
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toBigDecimal((Double) value);
        }
        if(value instanceof BigDecimal) {
            // A BigDecimal is returned as the same instance.
            return (BigDecimal) value;
        }
        if(value instanceof Date) {
            return DATE_CONVERTER.toBigDecimal((Date) value);
        }
        if(value instanceof byte[]) {
            return BLOB_CONVERTER.toBigDecimal((byte[]) value);
        }

        // A BigInteger is not a BigDecimal, so it fails every test above and receives this default
        // rather than its numeric value.
        return DataTypes.DEFAULT_VALUE_BIG_DECIMAL;
    }

    //Date
    public static Date toDate(Object value) {

        //NULL
        if(value == null) {
            // Null stays null, whereas an unlisted type gets DataTypes.DEFAULT_VALUE_DATE at the
            // end.
            return null;
        }
        if(value instanceof String) {
            return STRING_CONVERTER.toDate((String) value);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toDate((Integer) value);
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toDate((Boolean) value);
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toDate((Long) value);
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toDate((Float) value);
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toDate((Double) value);
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toDate((BigDecimal) value);
        }
        if(value instanceof Date) {
            // Even a Date input goes through DATE_CONVERTER instead of being returned as-is,
            // unlike toDateTime, so the result need not be the input instance.
            return DATE_CONVERTER.toDate((Date) value);
        }
        if(value instanceof byte[]) {
            return BLOB_CONVERTER.toDate((byte[]) value);
        }

        // Unlisted types receive the DataTypes date default instead of null.
        return DataTypes.DEFAULT_VALUE_DATE;
    }

    //Time
    public static Date toTime(Object value) {

        //NULL
        if(value == null) {
            // Null stays null, whereas an unlisted type gets DataTypes.DEFAULT_VALUE_TIME at the
            // end.
            return null;
        }

        if(value instanceof String) {
            return STRING_CONVERTER.toTime((String) value);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toTime((Integer) value);
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toTime((Boolean) value);
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toTime((Long) value);
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toTime((Float) value);
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toTime((Double) value);
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toTime((BigDecimal) value);
        }
        if(value instanceof Date) {
            // As with toDate, a Date input is passed through its converter rather than returned
            // directly.
            return DATE_CONVERTER.toTime((Date) value);
        }
        if(value instanceof byte[]) {
            return BLOB_CONVERTER.toTime((byte[]) value);
        }

        return DataTypes.DEFAULT_VALUE_TIME;
    }

    //DateTime
    public static Date toDateTime(Object value) {

        //NULL
        if(value == null) {
            // Null stays null, whereas an unlisted type gets DataTypes.DEFAULT_VALUE_DATE_TIME at
            // the end.
            return null;
        }
        if(value instanceof String) {
            return STRING_CONVERTER.toDateTime((String) value);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toDateTime((Integer) value);
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toDateTime((Boolean) value);
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toDateTime((Long) value);
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toDateTime((Float) value);
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toDateTime((Double) value);
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toDateTime((BigDecimal) value);
        }
        if(value instanceof Date) {
            // The one target for which a Date input is passed back unchanged; since no
            // toDateTime(Date) overload exists, a Date-typed argument also resolves to this method
            // and gets the same instance back.
            return (Date) value;
        }
        if(value instanceof byte[]) {
            return BLOB_CONVERTER.toDateTime((byte[]) value);
        }

        return DataTypes.DEFAULT_VALUE_DATE_TIME;
    }

    //Blob
    public static byte[] toBlob(Object value) {

        // Forwards a null charset; only a String source reads it.
        return toBlob(value, null);
    }

    public static byte[] toBlob(Object value, String charsetName) {

        //NULL
        if(value == null) {
            // Null and unlisted types both give DataTypes.DEFAULT_VALUE_BLOB, unlike
            // toString(Object), which returns null for null.
            return DataTypes.DEFAULT_VALUE_BLOB;
        }
        if(value instanceof String) {
            // Only String encoding takes the charset; numeric and date sources below ignore it.
            return STRING_CONVERTER.toBlob((String) value,charsetName);
        }
        if(value instanceof Integer) {
            return INT_CONVERTER.toBlob((Integer) value);
        }
        if(value instanceof Boolean) {
            return BOOLEAN_CONVERTER.toBlob((Boolean) value);
        }
        if(value instanceof Long) {
            return LONG_CONVERTER.toBlob((Long) value);
        }
        if(value instanceof Float) {
            return FLOAT_CONVERTER.toBlob((Float) value);
        }
        if(value instanceof Double) {
            return DOUBLE_CONVERTER.toBlob((Double) value);
        }
        if(value instanceof BigDecimal) {
            return BIG_DECIMAL_CONVERTER.toBlob((BigDecimal) value);
        }
        if(value instanceof Date) {
            return DATE_CONVERTER.toBlob((Date) value);
        }
        if(value instanceof byte[]) {
            // A byte[] is returned as the same array, not a copy, so later writes by the caller
            // show up in the result; a byte[]-typed argument reaches here because no
            // toBlob(byte[]) overload exists.
            return (byte[]) value;
        }

        return DataTypes.DEFAULT_VALUE_BLOB;
    }

    // ***********************************************
    //  항목별 타입 변환
    // ***********************************************

    //String ===========================================================================
    //String -> Object
    public static Object toObject(String value) {
        // The typed overloads have no null check or instanceof chain, so a null String is handled
        // by whatever STRING_CONVERTER does with it.
        return STRING_CONVERTER.toObject(value);
    }

    //String -> int
    public static int toInt(String value) {
        return STRING_CONVERTER.toInt(value);
    }

    //String -> boolean
    public static boolean toBoolean(String value) {
        return STRING_CONVERTER.toBoolean(value);
    }

    //String -> long
    public static long toLong(String value) {
        return STRING_CONVERTER.toLong(value);
    }

    //String -> float
    public static float toFloat(String value) {
        return STRING_CONVERTER.toFloat(value);
    }

    //String -> double
    public static double toDouble(String value) {
        return STRING_CONVERTER.toDouble(value);
    }

    //String -> BigDecimal
    public static BigDecimal toBigDecimal(String value) {
        return STRING_CONVERTER.toBigDecimal(value);
    }

    //String -> Date
    public static Date toDate(String value) {
        return STRING_CONVERTER.toDate(value);
    }

    //String -> Time
    public static Date toTime(String value) {
        return STRING_CONVERTER.toTime(value);
    }

    //String -> DateTime
    public static Date toDateTime(String value) {
        return STRING_CONVERTER.toDateTime(value);
    }

    //String -> Blob
    public static byte[] toBlob(String value) {
        // Because value is statically a String, this call resolves to toBlob(String, String)
        // rather than toBlob(Object, String), and skips that method's null check.
        return toBlob(value,null);
    }
    public static byte[] toBlob(String value,String charsetName) {
        return STRING_CONVERTER.toBlob(value,charsetName);
    }

    //int ===========================================================================
    //int -> Object
    public static Object toObject(int value) {
        // Primitive overloads need no null handling because their argument can never be null.
        return INT_CONVERTER.toObject(value);
    }

    //int -> String
    public static String toString(int value) {
        return INT_CONVERTER.toString(value);
    }

    //int -> boolean
    public static boolean toBoolean(int value) {
        // An int argument picks this overload directly, whereas toInt with an int argument has no
        // int overload and widens to toInt(long).
        return INT_CONVERTER.toBoolean(value);
    }

    //int -> long
    public static long toLong(int value) {
        return INT_CONVERTER.toLong(value);
    }

    //int -> float
    public static float toFloat(int value) {
        return INT_CONVERTER.toFloat(value);
    }

    //int -> double
    public static double toDouble(int value) {
        return INT_CONVERTER.toDouble(value);
    }

    //int -> BigDecimal
    public static BigDecimal toBigDecimal(int value) {
        return INT_CONVERTER.toBigDecimal(value);
    }

    //int -> Date
    public static Date toDate(int value) {
        return INT_CONVERTER.toDate(value);
    }

    //int -> Time
    public static Date toTime(int value) {
        return INT_CONVERTER.toTime(value);
    }

    //int -> DateTime
    public static Date toDateTime(int value) {
        return INT_CONVERTER.toDateTime(value);
    }

    //int -> Blob
    public static byte[] toBlob(int value) {
        return INT_CONVERTER.toBlob(value);
    }

    //boolean ===========================================================================
    //boolean -> Object
    public static Object toObject(boolean value) {
        return BOOLEAN_CONVERTER.toObject(value);
    }

    //boolean -> String
    public static String toString(boolean value) {
        return BOOLEAN_CONVERTER.toString(value);
    }

    //boolean -> int
    public static int toInt(boolean value) {
        // These boolean overloads map one primitive flag to another type purely through
        // BOOLEAN_CONVERTER.
        return BOOLEAN_CONVERTER.toInt(value);
    }

    //boolean -> long
    public static long toLong(boolean value) {
        return BOOLEAN_CONVERTER.toLong(value);
    }

    //boolean -> float
    public static float toFloat(boolean value) {
        return BOOLEAN_CONVERTER.toFloat(value);
    }

    //boolean -> double
    public static double toDouble(boolean value) {
        return BOOLEAN_CONVERTER.toDouble(value);
    }

    //boolean -> BigDecimal
    public static BigDecimal toBigDecimal(boolean value) {
        return BOOLEAN_CONVERTER.toBigDecimal(value);
    }

    //boolean -> Date
    public static Date toDate(boolean value) {
        return BOOLEAN_CONVERTER.toDate(value);
    }

    //boolean -> Time
    public static Date toTime(boolean value) {
        return BOOLEAN_CONVERTER.toTime(value);
    }

    //boolean -> DateTime
    public static Date toDateTime(boolean value) {
        return BOOLEAN_CONVERTER.toDateTime(value);
    }

    //boolean -> Blob
    public static byte[] toBlob(boolean value) {
        return BOOLEAN_CONVERTER.toBlob(value);
    }

    //long ===========================================================================
    //long -> Object
    public static Object toObject(long value) {
        return LONG_CONVERTER.toObject(value);
    }

    //long -> String
    public static String toString(long value) {
        return LONG_CONVERTER.toString(value);
    }

    //long -> int
    public static int toInt(long value) {
        // No toInt(int) overload exists, so a call with an int argument widens to this long
        // overload and runs through LONG_CONVERTER.
        return LONG_CONVERTER.toInt(value);
    }

    //long -> boolean
    public static boolean toBoolean(long value) {
        return LONG_CONVERTER.toBoolean(value);
    }

    //long -> float
    public static float toFloat(long value) {
        return LONG_CONVERTER.toFloat(value);
    }

    //long -> double
    public static double toDouble(long value) {
        return LONG_CONVERTER.toDouble(value);
    }

    //long -> BigDecimal
    public static BigDecimal toBigDecimal(long value) {
        return LONG_CONVERTER.toBigDecimal(value);
    }

    //long -> Date
    public static Date toDate(long value) {
        return LONG_CONVERTER.toDate(value);
    }

    //long -> Time
    public static Date toTime(long value) {
        return LONG_CONVERTER.toTime(value);
    }

    //long -> DateTime
    public static Date toDateTime(long value) {
        return LONG_CONVERTER.toDateTime(value);
    }

    //long -> Blob
    public static byte[] toBlob(long value) {
        return LONG_CONVERTER.toBlob(value);
    }

    //float ===========================================================================
    //float -> Object
    public static Object toObject(float value) {
        return FLOAT_CONVERTER.toObject(value);
    }

    //float -> String
    public static String toString(float value) {
        return FLOAT_CONVERTER.toString(value);
    }

    //float -> int
    public static int toInt(float value) {
        // Float-to-int narrowing is decided by FLOAT_CONVERTER; this wrapper adds nothing.
        return FLOAT_CONVERTER.toInt(value);
    }

    //float -> boolean
    public static boolean toBoolean(float value) {
        return FLOAT_CONVERTER.toBoolean(value);
    }

    //float -> long
    public static long toLong(float value) {
        return FLOAT_CONVERTER.toLong(value);
    }

    //float -> double
    public static double toDouble(float value) {
        return FLOAT_CONVERTER.toDouble(value);
    }

    //float -> BigDecimal
    public static BigDecimal toBigDecimal(float value) {
        return FLOAT_CONVERTER.toBigDecimal(value);
    }

    //float -> Date
    public static Date toDate(float value) {
        return FLOAT_CONVERTER.toDate(value);
    }

    //float -> Time
    public static Date toTime(float value) {
        return FLOAT_CONVERTER.toTime(value);
    }

    //float -> DateTime
    public static Date toDateTime(float value) {
        return FLOAT_CONVERTER.toDateTime(value);
    }

    //float -> Blob
    public static byte[] toBlob(float value) {
        return FLOAT_CONVERTER.toBlob(value);
    }

    //double ===========================================================================
    //double -> Object
    public static Object toObject(double value) {
        return DOUBLE_CONVERTER.toObject(value);
    }

    //double -> String
    public static String toString(double value) {
        return DOUBLE_CONVERTER.toString(value);
    }

    //double -> int
    public static int toInt(double value) {
        return DOUBLE_CONVERTER.toInt(value);
    }

    //double -> boolean
    public static boolean toBoolean(double value) {
        return DOUBLE_CONVERTER.toBoolean(value);
    }

    //double -> long
    public static long toLong(double value) {
        return DOUBLE_CONVERTER.toLong(value);
    }

    //double -> float
    public static float toFloat(double value) {
        // No toFloat(float) overload exists, so a float argument widens to double and also reaches
        // this method.
        return DOUBLE_CONVERTER.toFloat(value);
    }

    //double -> BigDecimal
    public static BigDecimal toBigDecimal(double value) {
        return DOUBLE_CONVERTER.toBigDecimal(value);
    }

    //double -> Date
    public static Date toDate(double value) {
        return DOUBLE_CONVERTER.toDate(value);
    }

    //double -> Time
    public static Date toTime(double value) {
        return DOUBLE_CONVERTER.toTime(value);
    }

    //double -> DateTime
    public static Date toDateTime(double value) {
        return DOUBLE_CONVERTER.toDateTime(value);
    }

    //double -> Blob
    public static byte[] toBlob(double value) {
        return DOUBLE_CONVERTER.toBlob(value);
    }

    //BigDecimal ===========================================================================
    //BigDecimal -> Object
    public static Object toObject(BigDecimal value) {
        // With a null BigDecimal variable, these overloads pass null straight to the converter
        // instead of taking the null branches of the Object-typed methods.
        return BIG_DECIMAL_CONVERTER.toObject(value);
    }

    //BigDecimal -> String
    public static String toString(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toString(value);
    }

    //BigDecimal -> int
    public static int toInt(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toInt(value);
    }

    //BigDecimal -> boolean
    public static boolean toBoolean(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toBoolean(value);
    }

    //BigDecimal -> long
    public static long toLong(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toLong(value);
    }

    //BigDecimal -> float
    public static float toFloat(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toFloat(value);
    }

    //BigDecimal -> double
    public static double toDouble(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toDouble(value);
    }

    //BigDecimal -> Date
    public static Date toDate(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toDate(value);
    }

    //BigDecimal -> Time
    public static Date toTime(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toTime(value);
    }

    //BigDecimal -> DateTime
    public static Date toDateTime(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toDateTime(value);
    }

    //BigDecimal -> Blob
    public static byte[] toBlob(BigDecimal value) {
        return BIG_DECIMAL_CONVERTER.toBlob(value);
    }

    //Date ===========================================================================
    //Date -> Object
    public static Object toObject(Date value) {
        return DATE_CONVERTER.toObject(value);
    }

    //Date -> String
    public static String toString(Date value) {
        // This one-argument form calls the converter without any format code, whereas
        // toString(Object, int) passes one for Date values.
        return DATE_CONVERTER.toString(value);
    }

    //Date -> int
    public static int toInt(Date value) {
        return DATE_CONVERTER.toInt(value);
    }

    //Date -> boolean
    public static boolean toBoolean(Date value) {
        return DATE_CONVERTER.toBoolean(value);
    }

    //Date -> long
    public static long toLong(Date value) {
        return DATE_CONVERTER.toLong(value);
    }

    //Date -> float
    public static float toFloat(Date value) {
        return DATE_CONVERTER.toFloat(value);
    }

    //Date -> double
    public static double toDouble(Date value) {
        return DATE_CONVERTER.toDouble(value);
    }

    //Date -> BigDecimal
    public static BigDecimal toBigDecimal(Date value) {
        return DATE_CONVERTER.toBigDecimal(value);
    }

    //Date -> Date
    public static Date toDate(Date value) {
        // A Date-typed argument reaches DATE_CONVERTER here, while toDateTime with a Date argument
        // resolves to toDateTime(Object) and returns the same instance.
        return DATE_CONVERTER.toDate(value);
    }

    //Date -> Time
    public static Date toTime(Date value) {
        return DATE_CONVERTER.toTime(value);
    }

    //Date -> Blob
    public static byte[] toBlob(Date value) {
        return DATE_CONVERTER.toBlob(value);
    }

    //Blob ===========================================================================
    //Blob -> Object
    public static Object toObject(byte[] value) {
        return BLOB_CONVERTER.toObject(value);
    }

    //Blob -> String
    public static String toString(byte[] value) {
        // The null charset resolves to toString(byte[], String), since value is statically byte[]
        // and no other two-argument overload accepts it.
        return toString(value, null);
    }

    public static String toString(byte[]value, String charsetName) {
        return BLOB_CONVERTER.toString(value,charsetName);
    }

    //Blob -> int
    public static int toInt(byte[] value) {
        // Byte arrays have no typed boolean or blob overload; those calls go through the
        // Object-typed methods.
        return BLOB_CONVERTER.toInt(value);
    }

    //Blob -> long
    public static long toLong(byte[] value) {
        return BLOB_CONVERTER.toLong(value);
    }

    //Blob -> float
    public static float toFloat(byte[] value) {
        return BLOB_CONVERTER.toFloat(value);
    }

    //Blob -> double
    public static double toDouble(byte[] value) {
        return BLOB_CONVERTER.toDouble(value);
    }

    //Blob -> BigDecimal
    public static BigDecimal toBigDecimal(byte[] value) {
        return BLOB_CONVERTER.toBigDecimal(value);
    }

    //Blob -> Date
    public static Date toDate(byte[] value) {
        return BLOB_CONVERTER.toDate(value);
    }

    //Blob -> Time
    public static Date toTime(byte[] value) {
        return BLOB_CONVERTER.toTime(value);
    }

    //Blob -> DateTime
    public static Date toDateTime(byte[] value) {
        return BLOB_CONVERTER.toDateTime(value);
    }

    // ***********************************************
    //  항목별 Object -> 지정 타입 변환
    // ***********************************************

    public static Object convert(Object value, int type) {
        // Charset defaults to null; only String and byte[] sources forward it.
        return convert(value, type, null);
    }

    public static Object convert(Object value, int type, String charsetName) {

        //NULL
        if(value == null) {
            // Null is returned as null without consulting the type code.
            return null;
        }
        if(value instanceof String) {
            // The cast selects the String overload; without it the call would match this same
            // method and recurse without end.
            return convert((String) value, type,charsetName);
        }
        if(value instanceof Integer) {
            // Unboxing with intValue() is needed for the same reason: a boxed Integer matches
            // convert(Object, int) before unboxing is ever tried, so passing the box would loop
            // back into this method.
            return convert(((Integer) value).intValue(), type);
        }
        if(value instanceof Boolean) {
            return convert(((Boolean) value).booleanValue(), type);
        }
        if(value instanceof Long) {
            // Long, Float and Double follow the same pattern, and their primitive overloads take
            // no charset, so it is dropped here.
            return convert(((Long) value).longValue(), type);
        }
        if(value instanceof Float) {
            return convert(((Float) value).floatValue(), type);
        }
        if(value instanceof Double) {
            return convert(((Double) value).doubleValue(), type);
        }
        if(value instanceof BigDecimal) {
            // The BigDecimal, Date and byte[] casts pick the typed overloads below instead of this
            // Object method.
            return convert((BigDecimal) value, type);
        }
        if(value instanceof Date) {
            return convert((Date) value, type);
        }
        if(value instanceof byte[]) {
            // Only this branch and the String branch forward charsetName; every other source drops
            // it.
            return convert((byte[]) value, type,charsetName);
        }

        // Unlisted types come back unchanged whatever type code is asked for; for example, a Short
        // is returned as the same Short.
        return value;
    }

    //String -> Object
    public static Object convert(String value, int type) {
        // Resolves to the three-argument String overload because value is statically a String, so
        // the charset is null.
        return  convert(value,type,null);
    }

    public static Object convert(String value, int type,String charsetName) {
        // STRING_CONVERTER chooses the target type from the type code and uses the charset as it
        // sees fit.
        return STRING_CONVERTER.convert(value, type,charsetName);
    }

    //int -> Object
    public static Object convert(int value, int type) {
        return INT_CONVERTER.convert(value, type);
    }

    //boolean -> Object
    public static Object convert(boolean value, int type) {
        return BOOLEAN_CONVERTER.convert(value, type);
    }

    //long -> Object
    public static Object convert(long value, int type) {
        return LONG_CONVERTER.convert(value, type);
    }

    //float -> Object
    public static Object convert(float value, int type) {
        return FLOAT_CONVERTER.convert(value, type);
    }

    //double -> Object
    public static Object convert(double value, int type) {
        return DOUBLE_CONVERTER.convert(value, type);
    }

    //BigDecimal -> Object
    public static Object convert(BigDecimal value, int type) {
        return BIG_DECIMAL_CONVERTER.convert(value, type);
    }

    //Date -> Object
    public static Object convert(Date value, int type) {
        return DATE_CONVERTER.convert(value, type);
    }

    //Blob -> Object
    public static Object convert(byte[] value, int type) {
        // The null charset picks convert(byte[], int, String) because value is statically byte[].
        return convert(value,type,null);
    }

    public static Object convert(byte[] value, int type,String charsetName) {
        // BLOB_CONVERTER chooses the target type from the type code, with the charset available
        // for decoding text.
        return BLOB_CONVERTER.convert(value, type,charsetName);
    }

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private TypeConverter() {
    }
}
