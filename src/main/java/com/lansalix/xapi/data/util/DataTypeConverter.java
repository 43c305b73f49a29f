package com.lansalix.xapi.data.util;

import com.lansalix.xapi.data.DataTypes;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 데이터 타입의 변환 처리하는 클래스
 *
 */
public class DataTypeConverter {

    /**
     * There is one converter instance per source type. They are created once in the constructor
     * and reused by every call on this object.
     */
    private StringTypeConverter         stringConverter     = null;
    private IntegerTypeConverter        intConverter        = null;
    private BooleanTypeConverter        booleanConverter    = null;
    
    private LongTypeConverter           longConverter       = null;
    private FloatTypeConverter          floatConverter      = null;
    private DoubleTypeConverter         doubleConverter     = null;
    private BigDecimalTypeConverter     decimalConverter    = null;
    private DateTypeConverter           dateConverter       = null;
    private BlobTypeConverter           blobConverter       = null;
  
    
    /**
     * DataTypeConverter 생성자.
     *
     */
    public DataTypeConverter() 
    {
        // Every converter field must be assigned here. The dispatch methods call them without null
        // checks, so a field left null would throw NullPointerException on the first value of that
        // type.
        this.stringConverter    = new StringTypeConverter();
        this.intConverter       = new IntegerTypeConverter();
        this.booleanConverter   = new BooleanTypeConverter();
        
        this.longConverter      = new LongTypeConverter();
        this.floatConverter     = new FloatTypeConverter();
        this.doubleConverter    = new DoubleTypeConverter();
        this.decimalConverter   = new BigDecimalTypeConverter();
        this.dateConverter      = new DateTypeConverter();
        this.blobConverter      = new BlobTypeConverter();
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 변환 없이 그대로 반환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(Object value)
    {
        // This returns the same reference without copying or converting it. An Object argument
        // always resolves here. String, primitive, BigDecimal, Date and byte[] arguments resolve
        // to the typed toObject overloads further down instead.
        return value;
    }
   
       
    /*
     * Object) to String (Convert) - START
     */
    /**
     * 수신한 데이터를 Object로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(Object value)
    {
        // This passes type 0 to the three-argument form. The code only matters when value is a
        // Date: the date converter then formats it with type 0.
        return this.toString(value, 0);
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return String 데이터
     */
    public String toString(Object value, int type)
    {
        // A null encoding is passed on, and it only affects byte[] values.
        return toString(value, type, null);
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @param encoding blob일 경우 encoding 
     * @return String 데이터
     */
    public String toString(Object value, int type, String encoding)
    {
        // A null value returns null rather than an empty string. The typed overloads below hand
        // null straight to their converter, so null handling can differ between this dispatcher
        // and, for example, toString(Date).
        if (value == null) {
            return null;
        }
        
        // The instanceof checks run in this order, and String is tested first. Only the boxed
        // types listed are recognised. Short, Byte, Character and BigInteger fall through to
        // value.toString().
        if(value instanceof String) {
            return (String) value;
        } else if (value instanceof Integer) {
            return intConverter.toString(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toString(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return longConverter.toString(((Long) value).longValue());
        } else if (value instanceof Float) {
            return floatConverter.toString(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toString(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toString((BigDecimal) value);
        } else if (value instanceof Date) {
            // Of these branches, only the Date branch reads type. For every other value the type
            // code has no effect.
            return dateConverter.toString((Date) value, type);
        } else if (value instanceof byte[]) {
            return blobConverter.toString((byte[]) value, encoding);
        }
        else {
            // Unrecognised objects use their own toString(), so the result depends on that class
            // rather than on any converter here.
            return value.toString();
        }
    } 
    /*
     * Object) to String (Convert) - END
     */
    
    
    /*
     * Object) to int (Convert) : toInt(Object) - START
     */
    /**
     * 수신한 데이터를 Object로 받아서 정수형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(Object value)
    {
        // A null value yields 0, so a caller cannot tell null apart from a real zero.
        if (value == null) {
            return 0;
        }
        
        // Narrowing from Long, Float, Double and BigDecimal is left to each converter. This method
        // does not check the range of the result.
        if(value instanceof String) {
            return stringConverter.toInt((String) value);
        } else if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else if (value instanceof Boolean) {
            return booleanConverter.toInt(((Boolean) value).booleanValue());
        }
        else if (value instanceof Long) {
            return longConverter.toInt(((Long) value).longValue());
        } 
        else if (value instanceof Float) {
            return floatConverter.toInt(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toInt(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toInt((BigDecimal) value);
        } else if (value instanceof Date) {
            return dateConverter.toInt((Date) value);
        } else if (value instanceof byte[]) {
            return blobConverter.toInt((byte[]) value);
        }
        else {
            return 0;
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 boolean형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return boolean 데이터
     */
    public boolean toBoolean(Object value)
    {
        // A null value yields false, the same result as an unrecognised type.
        if (value == null) {
            return false;
        }
        
        if(value instanceof String) {
            return stringConverter.toBoolean((String) value);
        } else if (value instanceof Integer) {
            return intConverter.toBoolean(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if (value instanceof Long) {
            return longConverter.toBoolean(((Long) value).longValue());
        } else if (value instanceof Float) {
            return floatConverter.toBoolean(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toBoolean(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toBoolean((BigDecimal) value);
        } else if (value instanceof Date) {
            return dateConverter.toBoolean((Date) value);
        } else if (value instanceof byte[]) {
            return blobConverter.toBoolean((byte[]) value);
        }
        else {
            return false;
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(Object value)
    {
        // A null value yields 0L.
        if (value == null) {
            return 0;
        }
        
        if(value instanceof String) {
            return stringConverter.toLong((String) value);
        } else if (value instanceof Integer) {
            return intConverter.toLong(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toLong(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return ((Long) value).longValue();
        } else if (value instanceof Float) {
            return floatConverter.toLong(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toLong(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toLong((BigDecimal) value);
        } else if (value instanceof Date) {
            return dateConverter.toLong((Date) value);
        } else if (value instanceof byte[]) {
            return blobConverter.toLong((byte[]) value);
        }
        else {
            return 0;
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(Object value)
    {
        // A null value yields 0.0f. The int literal 0 widens to float.
        if (value == null) {
            return 0;
        }
        
        if(value instanceof String) {
            return stringConverter.toFloat((String) value);
        } else if (value instanceof Integer) {
            return intConverter.toFloat(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toFloat(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return longConverter.toFloat(((Long) value).longValue());
        } else if (value instanceof Float) {
            return ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return doubleConverter.toFloat(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toFloat((BigDecimal) value);
        } else if (value instanceof Date) {
            return dateConverter.toFloat((Date) value);
        } else if (value instanceof byte[]) {
            return blobConverter.toFloat((byte[]) value);
        }
        else {
            return 0;
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(Object value)
    {
        // A null value yields 0.0. The int literal 0 widens to double.
        if (value == null) {
            return 0;
        }
        
        if(value instanceof String) {
            return stringConverter.toDouble((String) value);
        } else if (value instanceof Integer) {
            return intConverter.toDouble(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toDouble(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return longConverter.toDouble(((Long) value).longValue());
        } else if (value instanceof Float) {
            return floatConverter.toDouble(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return ((Double) value).doubleValue();
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toDouble((BigDecimal) value);
        } else if (value instanceof Date) {
            return dateConverter.toDouble((Date) value);
        } else if (value instanceof byte[]) {
            return blobConverter.toDouble((byte[]) value);
        }
        else {
            return 0;
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(Object value)
    {
        // A null value returns null, but an unrecognised type returns
        // DataTypes.DEFAULT_VALUE_BIG_DECIMAL. The two cases are therefore not interchangeable.
        if (value == null) {
            return null;
        }
        
        if(value instanceof String) {
            return stringConverter.toBigDecimal((String) value);
        } else if (value instanceof Integer) {
            return intConverter.toBigDecimal(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toBigDecimal(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return longConverter.toBigDecimal(((Long) value).longValue());
        } else if (value instanceof Float) {
            return floatConverter.toBigDecimal(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toBigDecimal(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            // An existing BigDecimal is returned as the same instance. BigDecimal is immutable, so
            // sharing it is harmless.
            return (BigDecimal) value;
        } else if (value instanceof Date) {
            return dateConverter.toBigDecimal((Date) value);
        } else if (value instanceof byte[]) {
            return blobConverter.toBigDecimal((byte[]) value);
        }
        else { 
            // This default covers types outside the list above, such as Short or BigInteger.
            return DataTypes.DEFAULT_VALUE_BIG_DECIMAL; 
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(Object value)
    {
        // A null value returns null. An unrecognised type returns DataTypes.DEFAULT_VALUE_DATE
        // instead.
        if (value == null) {
            return null;
        }
        
        if(value instanceof String) {
            return stringConverter.toDate((String) value);
        } else if (value instanceof Integer) {
            return intConverter.toDate(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toDate(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return longConverter.toDate(((Long) value).longValue());
        } else if (value instanceof Float) {
            return floatConverter.toDate(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toDate(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toDate((BigDecimal) value);
        } else if (value instanceof Date) {
            return dateConverter.toDate((Date) value);
        }else if (value instanceof byte[]) {
            return blobConverter.toDate((byte[]) value);
        }
        else { 
            // This default covers types outside the list above.
            return DataTypes.DEFAULT_VALUE_DATE; 
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(Object value)
    {
        // A null value returns null. An unrecognised type returns DataTypes.DEFAULT_VALUE_TIME
        // instead.
        if (value == null) {
            return null;
        }
        
        if(value instanceof String) {
            return stringConverter.toTime((String) value);
        } else if (value instanceof Integer) {
            return intConverter.toTime(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toTime(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return longConverter.toTime(((Long) value).longValue());
        } else if (value instanceof Float) {
            return floatConverter.toTime(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toTime(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toTime((BigDecimal) value);
        } else if (value instanceof Date) {
            return dateConverter.toTime((Date) value);
        }else if (value instanceof byte[]) {
            return blobConverter.toTime((byte[]) value);
        }
        else { 
            // This default covers types outside the list above.
            return DataTypes.DEFAULT_VALUE_TIME; 
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(Object value)
    {
        // A null value returns null. An unrecognised type returns
        // DataTypes.DEFAULT_VALUE_DATE_TIME instead.
        if (value == null) {
            return null;
        }
        
        if (value instanceof String) {
            return stringConverter.toDateTime((String) value);
        } else if (value instanceof Integer) {
            return intConverter.toDateTime(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toDateTime(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return longConverter.toDateTime(((Long) value).longValue());
        } else if (value instanceof Float) {
            return floatConverter.toDateTime(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toDateTime(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toDateTime((BigDecimal) value);
        } else if (value instanceof Date) {
            // A call with a Date-typed argument also ends up here, because this class has no
            // toDateTime(Date) overload and overload resolution picks the Object version.
            return (Date) value; 
        } else if (value instanceof byte[]) {
            return blobConverter.toDateTime((byte[]) value);
        }
        else {
            // This default covers types outside the list above.
            return DataTypes.DEFAULT_VALUE_DATE_TIME; 
        }
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(Object value)
    {
        // This resolves to toBlob(Object, String) with a null encoding.
        return this.toBlob(value, null);
    }
    
    
    /**
     * 수신한 데이터를 Object로 받아서 blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @param encoding 캐릭터셋 인코딩
     * @return byte[] 데이터
     */
    public byte[] toBlob(Object value, String encoding)
    {
        // Unlike the other reference-returning conversions, a null value gives
        // DataTypes.DEFAULT_VALUE_BLOB rather than null.
        if (value == null) { 
            return DataTypes.DEFAULT_VALUE_BLOB; 
        }
        
        // Only a String uses encoding here. The numeric, boolean and date branches ignore it.
        if(value instanceof String) {
            return stringConverter.toBlob((String) value, encoding);
        } else if (value instanceof Integer) {
            return intConverter.toBlob(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            return booleanConverter.toBlob(((Boolean) value).booleanValue());
        } else if (value instanceof Long) {
            return longConverter.toBlob(((Long) value).longValue());
        } else if (value instanceof Float) {
            return floatConverter.toBlob(((Float) value).floatValue());
        } else if (value instanceof Double) {
            return doubleConverter.toBlob(((Double) value).doubleValue());
        } else if (value instanceof BigDecimal) {
            return decimalConverter.toBlob((BigDecimal) value);
        } else if (value instanceof Date) {
            return dateConverter.toBlob((Date) value);
        }else if (value instanceof byte[]) {
            // A byte[] is returned as the same array. Writes to the result are seen by whoever
            // owns the input.
            return (byte[])value;
        }
        else { 
            // Unrecognised types give the same default as null.
            return DataTypes.DEFAULT_VALUE_BLOB; 
        }
    }
    
    /*
     * Object) to int (Convert) : toInt(Object) - END
     */

    
    /*
     * String) to Object (Convert) : toObject(String) - START
     */
    /**
     * 수신한 데이터를 String으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(String value)
    {
        // The typed String overloads from here on skip the dispatcher's own null check. What a
        // null String produces is decided entirely by the string converter.
        return stringConverter.toObject(value);
    }
    
    /**
     * 수신한 데이터를 String으로 받아서 정수형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(String value)
    {
        return stringConverter.toInt(value);
    }
    
    
    /**
     * 수신한 데이터를 String으로 받아서 boolean형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return boolean 데이터
     */
    public boolean toBoolean(String value)
    {
        return stringConverter.toBoolean(value);
    }
               
    
    /**
     * 수신한 데이터를 String으로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(String value)
    {
        return stringConverter.toLong(value);
    }
       
    
    /**
     * 수신한 데이터를 String으로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(String value)
    {
        return stringConverter.toFloat(value);
    }
    
    
    /**
     * 수신한 데이터를 String으로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(String value)
    {
        return stringConverter.toDouble(value);
    }
       
    
    /**
     * 수신한 데이터를 String으로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(String value)
    {
        return stringConverter.toBigDecimal(value);
    }
   
    
    /**
     * 수신한 데이터를 String으로 받아서 date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(String value)
    {
        return stringConverter.toDate(value);
    }
     
    
    /**
     * 수신한 데이터를 String으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(String value)
    {
        return stringConverter.toTime(value);
    }
     
    
    /**
     * 수신한 데이터를 String으로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(String value)
    {
        return stringConverter.toDateTime(value);
    }
   
    
    /**
     * 수신한 데이터를 String으로 받아서 blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(String value)
    {
        // Because value is a String, this resolves to toBlob(String, String) rather than the
        // Object overload, so the call goes straight to the string converter.
        return this.toBlob(value, null);
    }
    
    
    /**
     * 수신한 데이터를 String으로 받아서 blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @param encoding 캐릭터셋 인코딩
     * @return byte[] 데이터
     */
    public byte[] toBlob(String value, String encoding)
    {
        return stringConverter.toBlob(value, encoding);
    }
    /*
     * String) to int (Convert) : toInt(String) - END
     */
    
    
    /*
     * Int) to int (Convert) : toInt(int) - START
     */
    /**
     * 수신한 데이터를 정수형으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(int value)
    {
        // The int overloads from here on take a primitive, so null cannot reach them. A boxed
        // Integer variable still resolves here by unboxing, and a null Integer would throw
        // NullPointerException before the call.
        return intConverter.toObject(value);
    }
    
    
    /**
     * 수신한 데이터를 정수형으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(int value)
    {
        return intConverter.toString(value);
    }
     
    
    /**
     * 수신한 데이터를 정수형으로 받아서 boolean형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return boolean 데이터
     */
    public boolean toBoolean(int value)
    {
        return intConverter.toBoolean(value);
    }
    
    
    /**
     * 수신한 데이터를 정수형으로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(int value)
    {
        return intConverter.toLong(value);
    }
    
    
    /**
     * 수신한 데이터를 정수형으로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(int value)
    {
        return intConverter.toFloat(value);
    }
    
    
    /**
     * 수신한 데이터를 정수형으로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(int value)
    {
        return intConverter.toDouble(value);
    }
      
    
    /**
     * 수신한 데이터를 정수형으로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(int value)
    {
        return intConverter.toBigDecimal(value);
    }
    
    
    /**
     * 수신한 데이터를 정수형으로 받아서 date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(int value)
    {
        return intConverter.toDate(value);
    }
    
    
    /**
     * 수신한 데이터를 정수형으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(int value)
    {
        return intConverter.toTime(value);
    }
    
    
    /**
     * 수신한 데이터를 정수형으로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(int value)
    {
        return intConverter.toDateTime(value);
    }
    
    
    /**
     * 수신한 데이터를 정수형으로 받아서 Blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(int value)
    {
        return intConverter.toBlob(value);
    }
    /*
     * Int) to int (Convert) : toInt(int) - END
     */
    
    
    /*
     * Boolean) to int (Convert) : toInt(boolean) - START
     */
    /**
     * 수신한 데이터를 boolean으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(boolean value)
    {
        return booleanConverter.toObject(value);
    }
    
    
    /**
     * 수신한 데이터를 boolean으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(boolean value)
    {
        return booleanConverter.toString(value);
    }
     
    /**
     * 수신한 데이터를 boolean으로 받아서 정수형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(boolean value)
    {
        return booleanConverter.toInt(value);
    }
    
    
    /**
     * 수신한 데이터를 boolean으로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(boolean value)
    {
        return booleanConverter.toLong(value);
    }
    
    
    /**
     * 수신한 데이터를 boolean으로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(boolean value)
    {
        return booleanConverter.toFloat(value);
    }
    
    
    /**
     * 수신한 데이터를 boolean으로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(boolean value)
    {
        return booleanConverter.toDouble(value);
    }
      
    
    /**
     * 수신한 데이터를 boolean으로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(boolean value)
    {
        return booleanConverter.toBigDecimal(value);
    }
    
    
    /**
     * 수신한 데이터를 boolean으로 받아서 date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(boolean value)
    {
        return booleanConverter.toDate(value);
    }
    
    
    /**
     * 수신한 데이터를 boolean으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(boolean value)
    {
        return booleanConverter.toTime(value);
    }
    
    
    /**
     * 수신한 데이터를 boolean으로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(boolean value)
    {
        return booleanConverter.toDateTime(value);
    }
    
    
    /**
     * 수신한 데이터를 boolean으로 받아서 Blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(boolean value)
    {
        return booleanConverter.toBlob(value);
    }
    /*
     * Boolean) to int (Convert) : toInt(boolean) - END
     */
    
    
    /*
     * long) to long (Convert) : toLong(long) - START
     */
    /**
     * 수신한 데이터를 long으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(long value)
    {
        // If a plain int argument has no exact int overload, it widens to the long overloads in
        // this block.
        return longConverter.toObject(value);
    }
    
    
    /**
     * 수신한 데이터를 long으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(long value)
    {
        return longConverter.toString(value);
    }
     
    
    /**
     * 수신한 데이터를 long으로 받아서 정수형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(long value)
    {
        return longConverter.toInt(value);
    }
    
    
    /**
     * 수신한 데이터를 long으로 받아서 boolean형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return boolean 데이터
     */
    public boolean toBoolean(long value)
    {
        return longConverter.toBoolean(value);
    }
    
    
    /**
     * 수신한 데이터를 long으로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(long value)
    {
        return longConverter.toFloat(value);
    }
    
    
    /**
     * 수신한 데이터를 long으로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(long value)
    {
        return longConverter.toDouble(value);
    }
      
    
    /**
     * 수신한 데이터를 long으로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(long value)
    {
        return longConverter.toBigDecimal(value);
    }
    
    
    /**
     * 수신한 데이터를 long으로 받아서 date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(long value)
    {
        return longConverter.toDate(value);
    }
    
    
    /**
     * 수신한 데이터를 long으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(long value)
    {
        return longConverter.toTime(value);
    }
    
    
    /**
     * 수신한 데이터를 long으로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(long value)
    {
        return longConverter.toDateTime(value);
    }
    
    
    /**
     * 수신한 데이터를 long으로 받아서 Blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(long value)
    {
        return longConverter.toBlob(value);
    }
    /*
     * long) to long (Convert) : toLong(long) - END
     */
    
    
    /*
     * float) to float (Convert) : toFloat(float) - START
     */

    /**
     * 수신한 데이터를 float으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(float value)
    {
        // Primitive overloads are chosen at compile time. A long argument to toFloat resolves to
        // toFloat(long), not toFloat(double).
        return floatConverter.toObject(value);
    }
    
    
    /**
     * 수신한 데이터를 float으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(float value)
    {
        return floatConverter.toString(value);
    }
     
    
    /**
     * 수신한 데이터를 float으로 받아서 정수형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(float value)
    {
        return floatConverter.toInt(value);
    }
    
    
    /**
     * 수신한 데이터를 float으로 받아서 boolean형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return boolean 데이터
     */
    public boolean toBoolean(float value)
    {
        return floatConverter.toBoolean(value);
    }
    
    
    /**
     * 수신한 데이터를 float으로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(float value)
    {
        return floatConverter.toLong(value);
    }
    
    
    /**
     * 수신한 데이터를 float으로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(float value)
    {
        return floatConverter.toDouble(value);
    }
      
    
    /**
     * 수신한 데이터를 float으로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(float value)
    {
        return floatConverter.toBigDecimal(value);
    }
    
    
    /**
     * 수신한 데이터를 float으로 받아서 Date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(float value)
    {
        return floatConverter.toDate(value);
    }
    
    /**
     * 수신한 데이터를 float으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(float value)
    {
        return floatConverter.toTime(value);
    }
    
    /**
     * 수신한 데이터를 float으로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(float value)
    {
        return floatConverter.toDateTime(value);
    }
    
    
    /**
     * 수신한 데이터를 float으로 받아서 Blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(float value)
    {
        return floatConverter.toBlob(value);
    }
    /*
     * float) to float (Convert) : toFloat(float) - END
     */
    
    
    /*
     * double) to double (Convert) : toDouble(double) - START
     */
    /**
     * 수신한 데이터를 double으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(double value)
    {
        return doubleConverter.toObject(value);
    }
    
    
    /**
     * 수신한 데이터를 double으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(double value)
    {
        return doubleConverter.toString(value);
    }
     
    
    /**
     * 수신한 데이터를 double으로 받아서 정수형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(double value)
    {
        return doubleConverter.toInt(value);
    }
    
    
    /**
     * 수신한 데이터를 double으로 받아서 boolean형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return boolean 데이터
     */
    public boolean toBoolean(double value)
    {
        return doubleConverter.toBoolean(value);
    }
    
    
    /**
     * 수신한 데이터를 double으로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(double value)
    {
        return doubleConverter.toLong(value);
    }
    
    
    /**
     * 수신한 데이터를 double으로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(double value)
    {
        return doubleConverter.toFloat(value);
    }
      
    
    /**
     * 수신한 데이터를 double으로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(double value)
    {
        return doubleConverter.toBigDecimal(value);
    }
    
    
    /**
     * 수신한 데이터를 double으로 받아서 Date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(double value)
    {
        return doubleConverter.toDate(value);
    }
    
    /**
     * 수신한 데이터를 double으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(double value)
    {
        return doubleConverter.toTime(value);
    }
    
    
    /**
     * 수신한 데이터를 double으로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(double value)
    {
        return doubleConverter.toDateTime(value);
    }
    
    
    /**
     * 수신한 데이터를 double으로 받아서 Blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(double value)
    {
        return doubleConverter.toBlob(value);
    }
    /*
     * double) to double (Convert) : toDouble(double) - END
     */
    
    
    /*
     * BigDecimal) to BigDecimal (Convert) : toBigDecimal(BigDecimal) - START
     */
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(BigDecimal value)
    {
        // The BigDecimal, Date and byte[] overloads bypass the dispatcher's null checks. Null
        // handling for these is up to their converters.
        return decimalConverter.toObject(value);
    }
    
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(BigDecimal value)
    {
        return decimalConverter.toString(value);
    }
     
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 정수형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(BigDecimal value)
    {
        return decimalConverter.toInt(value);
    }
    
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 boolean형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return boolean 데이터
     */
    public boolean toBoolean(BigDecimal value)
    {
        return decimalConverter.toBoolean(value);
    }
    
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(BigDecimal value)
    {
        return decimalConverter.toLong(value);
    }
    
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(BigDecimal value)
    {
        return decimalConverter.toFloat(value);
    }
    
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(BigDecimal value)
    {
        return decimalConverter.toDouble(value);
    }
      
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 Date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(BigDecimal value)
    {
        return decimalConverter.toDate(value);
    }
    
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(BigDecimal value)
    {
        return decimalConverter.toTime(value);
    }
    
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(BigDecimal value)
    {
        return decimalConverter.toDateTime(value);
    }
    
    
    /**
     * 수신한 데이터를 BigDecimal으로 받아서 Blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(BigDecimal value)
    {
        return decimalConverter.toBlob(value);
    }
    /*
     * BigDecimal) to BigDecimal (Convert) : toBigDecimal(BigDecimal) - END
     */
    
    
    /*
     * Date) to date (Convert) : toDate(Date) - START
     */
    /**
     * 수신한 데이터를 Date으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(Date value)
    {
        return dateConverter.toObject(value);
    }
    
    
    /**
     * 수신한 데이터를 Date으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(Date value)
    {
        // This calls dateConverter.toString without a type code. toString(Object) instead passes a
        // type code, with 0 for the one-argument form, so the two paths can format the same Date
        // differently.
        return dateConverter.toString(value);
    }
     
    
    /**
     * 수신한 데이터를 Date으로 받아서 정수형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(Date value)
    {
        return dateConverter.toInt(value);
    }
    
    
    /**
     * 수신한 데이터를 Date으로 받아서 boolean형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return boolean 데이터
     */
    public boolean toBoolean(Date value)
    {
        // A Date-typed argument passed to toDateTime has no overload in this block. It resolves to
        // toDateTime(Object), which returns the Date itself.
        return dateConverter.toBoolean(value);
    }

    
    /**
     * 수신한 데이터를 Date으로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(Date value)
    {
        return dateConverter.toLong(value);
    }
    
    
    /**
     * 수신한 데이터를 Date으로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(Date value)
    {
        return dateConverter.toFloat(value);
    }
    
    
    /**
     * 수신한 데이터를 Date으로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(Date value)
    {
        return dateConverter.toDouble(value);
    }  
    
    
    /**
     * 수신한 데이터를 Date으로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(Date value)
    {
        return dateConverter.toBigDecimal(value);
    }
   
    
    /**
     * 수신한 데이터를 Date으로 받아서 Date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(Date value)
    {
        return dateConverter.toDate(value);
    }
   
    
    /**
     * 수신한 데이터를 Date으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(Date value)
    {
        return dateConverter.toTime(value);
    }
    
    
    /**
     * 수신한 데이터를 Date으로 받아서 Blob형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return byte[] 데이터
     */
    public byte[] toBlob(Date value)
    {
        return dateConverter.toBlob(value);
    }
    /*
     * Date) to date (Convert) : toDate(Date) - END
     */
    
    
    /*
     * byte[]) to Blob (Convert) : toBlob(byte[]) - START
     */
    /**
     * 수신한 데이터를 byte[]으로 받아서 Object형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Object 데이터
     */
    public Object toObject(byte[] value)
    {
        return blobConverter.toObject(value);
    }
    
    
    /**
     * 수신한 데이터를 byte[]으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return String 데이터
     */
    public String toString(byte[] value)
    {
        // The null literal can only match a String parameter here, so this resolves to
        // toString(byte[], String).
        return this.toString(value, null);
    }
    
    
    /**
     * 수신한 데이터를 byte[]으로 받아서 문자열 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @param encoding 캐릭터셋 인코딩
     * @return String 데이터
     */
    public String toString(byte[] value, String encoding)
    {
        return blobConverter.toString(value, encoding);
    }  
     
    
    /**
     * 수신한 데이터를 byte[]으로 받아서 정수형으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return int 데이터
     */
    public int toInt(byte[] value)
    {
        // A byte[]-typed argument passed to toBoolean has no overload in this block. It resolves
        // to toBoolean(Object), which still delegates to the blob converter.
        return blobConverter.toInt(value);
    }
    
    
    /**
     * 수신한 데이터를 Blob으로 받아서 long형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return long 데이터
     */
    public long toLong(byte[] value)
    {
        return blobConverter.toLong(value);
    }
    
    
    /**
     * 수신한 데이터를 Blob으로 받아서 float형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return float 데이터
     */
    public float toFloat(byte[] value)
    {
        return blobConverter.toFloat(value);
    }
    
    
    /**
     * 수신한 데이터를 Blob으로 받아서 double형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return double 데이터
     */
    public double toDouble(byte[] value)
    {
        return blobConverter.toDouble(value);
    }  
    
    
    /**
     * 수신한 데이터를 Blob으로 받아서 BigDecimal형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return BigDecimal 데이터
     */
    public BigDecimal toBigDecimal(byte[] value)
    {
        return blobConverter.toBigDecimal(value);
    }
   
    
    /**
     * 수신한 데이터를 Blob으로 받아서 Date형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDate(byte[] value)
    {
        return blobConverter.toDate(value);
    }
   
    
    /**
     * 수신한 데이터를 Blob으로 받아서 time형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toTime(byte[] value)
    {
        return blobConverter.toTime(value);
    }
     
    
    /**
     * 수신한 데이터를 Blob으로 받아서 datetime형 타입으로 변환하는 메서드
     *
     * @param value 수신한 데이터
     * @return Date 데이터
     */
    public Date toDateTime(byte[] value)
    {
        return blobConverter.toDateTime(value);
    }
    /*
     * byte[]) to Blob (Convert) : toBlob(byte[]) - END
     */
    

    /*
     * Object (Convert) : convert(int, int) - START
     */
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(Object value, int type)  
    {
        // A null encoding is passed on. It only matters for String and byte[] values.
        return this.convert(value, type, null);
    }
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @param encoding 캐릭터셋 인코딩
     * @return Object 데이터
     */
    public Object convert(Object value, int type, String encoding)  
    {
        // A null value returns null whatever the target type, before any converter is consulted.
        if (value == null) {
            return null;
        }
        
        // Boxed values are unboxed so the primitive convert overloads handle them. For example,
        // Integer 7 goes to convert(int, int).
        if(value instanceof String) {
            // The cast makes this resolve to convert(String, int, String). Without the cast it
            // would call this method again and recurse.
            return convert((String) value, type, encoding);
        } else if (value instanceof Integer) {
            // Encoding is dropped for everything except String and byte[], because the primitive,
            // BigDecimal and Date overloads take no encoding.
            return convert(((Integer) value).intValue(), type);
        } else if (value instanceof Boolean) {
            return convert(((Boolean) value).booleanValue(), type);
        } else if (value instanceof Long) {
            return convert(((Long) value).longValue(), type);
        } else if (value instanceof Float) {
            return convert(((Float) value).floatValue(), type);
        } else if (value instanceof Double) {
            return convert(((Double) value).doubleValue(), type);
        } else if (value instanceof BigDecimal) {
            return convert((BigDecimal) value, type);
        } else if (value instanceof Date) {
            // Subclasses such as java.sql.Timestamp also take this branch.
            return convert((Date) value, type);
        } else if (value instanceof byte[]) {
            return convert((byte[]) value, type, encoding);
        }
        else {
            // Unrecognised types are returned unchanged, ignoring type. Callers cannot assume the
            // result matches the requested type.
            return value;
        }
    }


    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(String value, int type)
    {
        // This resolves to convert(String, int, String) with a null encoding.
        return this.convert(value, type, null);
    }
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @param encoding 캐릭터셋 인코딩
     * @return Object 데이터
     */
    public Object convert(String value, int type, String encoding)
    {
        return stringConverter.convert(value, type, encoding);
    }  
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(int value, int type)
    {
        return intConverter.convert(value, type);
    }
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(boolean value, int type)
    {
        return booleanConverter.convert(value, type);
    }
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(long value, int type)
    {
        return longConverter.convert(value, type);
    }
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(float value, int type)
    {
        return floatConverter.convert(value, type);
    }
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(double value, int type)
    {
        return doubleConverter.convert(value, type);
    }
      
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(BigDecimal value, int type)
    {
        return decimalConverter.convert(value, type);
    }
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(Date value, int type)
    {
        return dateConverter.convert(value, type);
    }
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @return Object 데이터
     */
    public Object convert(byte[] value, int type)
    {
        // The cast-free null encoding resolves to convert(byte[], int, String), because value is
        // statically a byte[].
        return this.convert(value, type, null); 
    }
    
    
    /**
     * 수신한 데이터의 Type을 인식하여 처리할 수 있는 메서드
     *
     * @param value 수신한 데이터
     * @param type 타입
     * @param encoding 캐릭터셋 인코딩
     * @return Object 데이터
     */
    public Object convert(byte[] value, int type, String encoding)
    {
        return blobConverter.convert(value, type, encoding);
    }
    /*
     * Object (Convert) : convert(int, int) - END
     */
    
            
}
