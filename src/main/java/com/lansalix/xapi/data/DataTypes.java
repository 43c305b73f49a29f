/*
 * Maps the platform's data kinds between three forms: integer kind codes, lowercase string
 * identifiers and runtime Java objects, and gives each kind a default size and default value. The
 * string form goes through toIntType before any size lookup, and toStringType reverses the
 * mapping. findType classifies a live value into a kind code. Every lookup sends unknown input to
 * UNDEFINED rather than throwing, so callers get 0 sizes and the "undefined" string for anything
 * unrecognised.
 */
package com.lansalix.xapi.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 플랫폼의 데이터 객체가 지원하는 데이터의 종류를 정의하고,
 * 종류별 기본 데이터 크기와 기본 값을 정의한다.
 */
public class DataTypes {

    /**
     * 데이터의 종류 식별자
     */
    public static final int UNDEFINED = 0;
    /**
     * Codes run from 0 to 13 with no gaps, and each switch below depends on them staying distinct.
     */
    public static final int NULL = 1;
    public static final int STRING = 2;
    public static final int INT = 3;
    public static final int BOOLEAN = 4;
    public static final int LONG = 5;
    public static final int FLOAT = 6;
    public static final int DOUBLE = 7;
    public static final int BIG_DECIMAL = 8;
    /**
     * DECIMAL is an alias and not a separate kind, so code that receives 8 cannot tell whether the
     * caller meant DECIMAL or BIG_DECIMAL.
     */
    public static final int DECIMAL = BIG_DECIMAL;
    public static final int DATE = 9;
    public static final int TIME = 10;
    public static final int DATE_TIME = 11;
    public static final int BLOB = 12;
    public static final int FILE = 13;

    /**
     * 데이터 종류에 대한 문자열 식별자
     */
    public static final String STR_UNDEFINED = "undefined";
    /**
     * These identifiers are matched case-insensitively by toIntType and produced in this exact
     * lowercase form by toStringType.
     */
    public static final String STR_NULL = "null";
    public static final String STR_STRING = "string";
    public static final String STR_INT = "int";
    public static final String STR_BOOLEAN = "boolean";
    public static final String STR_LONG = "long";
    public static final String STR_FLOAT = "float";
    public static final String STR_DOUBLE = "double";
    public static final String STR_BIG_DECIMAL = "bigdecimal";
    /**
     * The alias shares the "bigdecimal" text, so the input "decimal" is not recognised and maps to
     * UNDEFINED.
     */
    public static final String STR_DECIMAL = STR_BIG_DECIMAL;
    public static final String STR_DATE = "date";
    public static final String STR_TIME = "time";
    public static final String STR_DATE_TIME = "datetime";
    public static final String STR_BLOB = "blob";
    public static final String STR_FILE = "file";

    /**
     * 데이터 종류에 대한 기본 크기
     */
    public static final int DEFAULT_SIZE_UNDEFINED = 0;
    /**
     * Returned by getDefaultSize for NULL, for UNDEFINED and for any unknown code.
     */
    public static final int DEFAULT_SIZE_NULL = 0;
    public static final int DEFAULT_SIZE_STRING = 32;
    public static final int DEFAULT_SIZE_INT = 4;
    public static final int DEFAULT_SIZE_BOOLEAN = 2;
    public static final int DEFAULT_SIZE_LONG = 8;
    public static final int DEFAULT_SIZE_FLOAT = 4;
    public static final int DEFAULT_SIZE_DOUBLE = 8;
    public static final int DEFAULT_SIZE_BIG_DECIMAL = 16;
    public static final int DEFAULT_SIZE_DECIMAL = DEFAULT_SIZE_BIG_DECIMAL;
    public static final int DEFAULT_SIZE_DATE = 6;
    public static final int DEFAULT_SIZE_TIME = 9;
    public static final int DEFAULT_SIZE_DATE_TIME = 17;
    public static final int DEFAULT_SIZE_BLOB = 256;
    public static final int DEFAULT_SIZE_FILE = 256;

    /**
     * 데이터 종류에 대한 기본 값
     */
    public static final String DEFAULT_VALUE_STRING = null;
    /**
     * Primitive kinds default to zero or false; every reference kind, including string, defaults
     * to null.
     */
    public static final int DEFAULT_VALUE_INT = 0;
    public static final boolean DEFAULT_VALUE_BOOLEAN = false;
    public static final long DEFAULT_VALUE_LONG = 0L;
    public static final float DEFAULT_VALUE_FLOAT = 0.0f;
    public static final double DEFAULT_VALUE_DOUBLE = 0.0d;
    public static final BigDecimal DEFAULT_VALUE_BIG_DECIMAL = null;
    public static final BigDecimal DEFAULT_VALUE_DECIMAL = DEFAULT_VALUE_BIG_DECIMAL;
    public static final Date DEFAULT_VALUE_DATE = null;
    public static final Date DEFAULT_VALUE_TIME = null;
    public static final Date DEFAULT_VALUE_DATE_TIME = null;
    public static final byte[] DEFAULT_VALUE_BLOB = null;
    public static final byte[] DEFAULT_VALUE_FILE = null;
    public static final Object DEFAULT_VALUE_OBJECT = null;

    /**
     * 지정한 데이터 종류에 대한 기본 크기를 반환한다.
     * 
     * @param type 데이터 종류
     * @return 데이터 크기
     */
    public static int getDefaultSize(int type) {
        // For example, getDefaultSize(STRING) returns 32, and an unmapped code such as 99 falls to
        // the default branch and returns 0.
        switch (type) {
            case NULL:
                return DEFAULT_SIZE_NULL;
            case STRING:
                return DEFAULT_SIZE_STRING;
            case INT:
                return DEFAULT_SIZE_INT;
            case BOOLEAN:
                return DEFAULT_SIZE_BOOLEAN;
            case LONG:
                return DEFAULT_SIZE_LONG;
            case FLOAT:
                return DEFAULT_SIZE_FLOAT;
            case DOUBLE:
                return DEFAULT_SIZE_DOUBLE;
            // DECIMAL and BIG_DECIMAL are the same constant, so this single case covers both
            // names; a second case for BIG_DECIMAL would not compile as a duplicate label.
            case DECIMAL:
                return DEFAULT_SIZE_BIG_DECIMAL;
            case DATE:
                return DEFAULT_SIZE_DATE;
            case TIME:
                return DEFAULT_SIZE_TIME;
            case DATE_TIME:
                return DEFAULT_SIZE_DATE_TIME;
            case BLOB:
                return DEFAULT_SIZE_BLOB;
            case FILE:
                return DEFAULT_SIZE_FILE;
            case UNDEFINED:
            default:
                return DEFAULT_SIZE_UNDEFINED;
        }
    }

    /**
     * 지정한 데이터 종류에 해당하는 문자열의 데이터 종류 식별자에 대한 기본 크기를 반환한다.
     * 
     * @param type 데이터 종류 식별자 문자열
     * @return 데이터 크기
     */
    public static int getDefaultSize(String type) {
        // Unrecognised or null text becomes UNDEFINED and therefore size 0; for example,
        // "DateTime" resolves to DATE_TIME and returns 17.
        return getDefaultSize(toIntType(type));
    }

    /**
     * 문자열 데이터 종류 식별자를 데이터 종류로 변환한다.
     * 
     * @param type 데이터 종류 식별자 문자열
     * @return 데이터 종류
     */
    public static int toIntType(String type) {
        // Each constant is the receiver of equalsIgnoreCase, so a null argument simply fails every
        // comparison and ends at UNDEFINED without throwing.
        if (STR_STRING.equalsIgnoreCase(type)) {
            return STRING;
        }
        if (STR_INT.equalsIgnoreCase(type)) {
            return INT;
        }
        if (STR_BOOLEAN.equalsIgnoreCase(type)) {
            return BOOLEAN;
        }
        if (STR_LONG.equalsIgnoreCase(type)) {
            return LONG;
        }
        if (STR_FLOAT.equalsIgnoreCase(type)) {
            return FLOAT;
        }
        if (STR_DOUBLE.equalsIgnoreCase(type)) {
            return DOUBLE;
        }
        if (STR_BIG_DECIMAL.equalsIgnoreCase(type)) {
            return BIG_DECIMAL;
        }
        if (STR_DATE.equalsIgnoreCase(type)) {
            return DATE;
        }
        if (STR_TIME.equalsIgnoreCase(type)) {
            return TIME;
        }
        if (STR_DATE_TIME.equalsIgnoreCase(type)) {
            return DATE_TIME;
        }
        if (STR_BLOB.equalsIgnoreCase(type)) {
            return BLOB;
        }
        if (STR_FILE.equalsIgnoreCase(type)) {
            return FILE;
        }
        // The text "null" is resolved to the NULL kind here, which is separate from a null
        // reference argument; that argument yields UNDEFINED.
        if (STR_NULL.equalsIgnoreCase(type)) {
            return NULL;
        }

        // This is reached for null, empty, unknown text or "decimal". Nothing trims the input, so
        // text with extra whitespace is also unrecognised.
        return UNDEFINED;
    }

    /**
     * 데이터 종류를 문자열 데이터 종류 식별자로 변환한다.
     * 
     * @param type 데이터 종류
     * @return 데이터 종류 식별자 문자열
     */
    public static String toStringType(int type) {
        // Together with toIntType this normalises case, so toStringType(toIntType("INT")) returns
        // "int".
        switch (type) {
            case NULL:
                return STR_NULL;
            case STRING:
                return STR_STRING;
            case INT:
                return STR_INT;
            case BOOLEAN:
                return STR_BOOLEAN;
            case LONG:
                return STR_LONG;
            case FLOAT:
                return STR_FLOAT;
            case DOUBLE:
                return STR_DOUBLE;
            // Both aliases produce "bigdecimal", the only text that toIntType maps back to this
            // code.
            case BIG_DECIMAL:
                return STR_BIG_DECIMAL;
            case DATE:
                return STR_DATE;
            case TIME:
                return STR_TIME;
            case DATE_TIME:
                return STR_DATE_TIME;
            case BLOB:
                return STR_BLOB;
            case FILE:
                return STR_FILE;
            case UNDEFINED:
            default:
                return STR_UNDEFINED;
        }
    }

    /**
     * 지정한 데이터 객체의 종류를 식별하여 반환한다.
     * 
     * @param value 데이터 객체
     * @return 데이터 종류 식별자
     */
    public static int findType(Object value) {
        // This overload treats a null value as the NULL kind.
        return findType(value, true);
    }

    /**
     * 지정한 데이터 객체의 종류를 식별하여 반환한다.
     * 
     * @param value 데이터 객체
     * @param isNullType <i>null</i> 객체를 <i>null</i> 종류로 식별할지 여부 (false이면 <i>undefined</i>)
     * @return 데이터 종류 식별자
     */
    public static int findType(Object value, boolean isNullType) {
        // With isNullType false, a null value and an unsupported object type both produce
        // UNDEFINED, so the caller cannot tell them apart.
        if (value == null)
            return (isNullType) ? NULL : UNDEFINED;
        if (value instanceof String)
            return STRING;
        if (value instanceof Integer)
            return INT;
        if (value instanceof Boolean)
            return BOOLEAN;
        if (value instanceof Long)
            return LONG;
        if (value instanceof Float)
            return FLOAT;
        if (value instanceof Double)
            return DOUBLE;
        if (value instanceof BigDecimal)
            return BIG_DECIMAL;
        // Any Date, including subclasses such as java.sql.Date and java.sql.Timestamp, is
        // classified as DATE_TIME; findType never returns DATE or TIME.
        if (value instanceof Date)
            return DATE_TIME;
        // A byte array is always classified as BLOB, so FILE is never returned from a value.
        if (value instanceof byte[])
            return BLOB;
        // Types not listed, such as Short, Character or BigInteger, end here.
        return UNDEFINED;
    }

    /**
     * 지정한 데이터의 종류가 BLOB 데이터 종류인지 확인한다.
     * @param type 데이터 종류 식별자
     * @return BLOB 데이터 종류인지 여부
     */
    public static boolean isBinary(int type) {
        // Only the BLOB code counts as binary, so FILE returns false.
        return type == BLOB;
    }

    /**
     * A private constructor keeps this class a holder of static members that cannot be
     * instantiated.
     */
    private DataTypes() {}
}
