package com.lansalix.xapi.data;

import com.lansalix.xapi.data.util.DataTypeConverter;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Variable의 Data(value)를 대상으로 Type 변환을 하는 클래스이다.
 * 
 * Variable 클래스에 포함되며 Variable에 있는 데이터들을 기준(변수타입)으로 Data의 변환을 지원한다.
 */
public class DefaultVariableDataConverter implements VariableDataConverter, Serializable {

    /**
     * serialVersionUID is fixed so that instances stay compatible with serialized forms across
     * builds.
     */
    private static final long serialVersionUID = -6618772908481979204L;

    /**
     * The converter is transient and is rebuilt in readObject, so it is never null after
     * deserialization.
     */
    private transient DataTypeConverter typeConverter;

    public DefaultVariableDataConverter() {
        typeConverter = new DataTypeConverter();
    }

    /**
     * 주어진 값을 객체 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return 변환된 값
     * 
     * @see Variable#getObject()
     */
    public Object toObject(Variable var, Object value) {
        return typeConverter.toObject(value);
    }

    /**
     * 주어진 값을 String 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return 문자열로 변환된 값
     * 
     * @see Variable#getString()
     */
    public String toString(Variable var, Object value) {
        return typeConverter.toString(value);
    }

    /**
     * 주어진 값을 String 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * @param type
     *            변환할 값의 타입
     * 
     * @return 문자열로 변환된 값
     * 
     * @see Variable#getString(int)
     */
    public String toString(Variable var, Object value, int type) {
        return typeConverter.toString(value, type);
    }

    /**
     * 주어진 값을 String 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * @param type
     *            변환할 값의 타입
     * @param charset
     *            캐릭터 셋
     * 
     * @return 문자열로 변환된 값
     * 
     * @see Variable#getString(int, String)
     */
    public String toString(Variable var, Object value, int type, String charset) {
        return typeConverter.toString(value, type, charset);
    }

    /**
     * 주어진 값을 int 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return int형으로 변환된 값
     * 
     * @see Variable#getInt()
     */
    public int toInt(Variable var, Object value) {
        return typeConverter.toInt(value);
    }

    /**
     * 주어진 값을 논리값(boolean) 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return boolean형으로 변환된 값
     * 
     * @see Variable#getBoolean()
     */
    public boolean toBoolean(Variable var, Object value) {
        return typeConverter.toBoolean(value);
    }

    /**
     * 주어진 값을 long 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return long형으로 변환된 값
     * 
     * @see Variable#getLong()
     */
    public long toLong(Variable var, Object value) {
        return typeConverter.toLong(value);
    }

    /**
     * 주어진 값을 float 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return float형으로 변환된 값
     * 
     * @see Variable#getFloat()
     */
    public float toFloat(Variable var, Object value) {
        return typeConverter.toFloat(value);
    }

    /**
     * 주어진 값을 double 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return double형으로 변환된 값
     * 
     * @see Variable#getDouble()
     */
    public double toDouble(Variable var, Object value) {
        return typeConverter.toDouble(value);
    }

    /**
     * 주어진 값을 BigDecimal 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return BigDecimal형으로 변환된 값
     * 
     * @see Variable#getBigDecimal()
     */
    public BigDecimal toBigDecimal(Variable var, Object value) {
        return typeConverter.toBigDecimal(value);
    }

    /**
     * 주어진 값을 DATETIME 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return DATETIME형으로 변환된 값
     * 
     * @see Variable#getDateTime()
     */
    public Date toDateTime(Variable var, Object value) {
        return typeConverter.toDateTime(value);
    }

    /**
     * 주어진 값을 바이너리(byte[]) 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * 
     * @return byte[]형으로 변환된 값
     * 
     * @see Variable#getBlob()
     */
    public byte[] toBlob(Variable var, Object value) {
        return typeConverter.toBlob(value);
    }

    /**
     * 주어진 값을 바이너리(byte[]) 형태로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * @param charset
     *            캐릭터 셋
     * 
     * @return byte[]형으로 변환된 값
     * 
     * @see Variable#getBlob(String)
     */
    public byte[] toBlob(Variable var, Object value, String charset) {
        return typeConverter.toBlob(value, charset);
    }

    /**
     * 주어진 값을 주어진 타입으로 변환한다.
     * 
     * @param var
     *            변수
     * @param value
     *            변환할 값
     * @param type
     *            변환할 값의 타입
     * 
     * @return 주어진 타입으로 변환된 값
     * 
     * @see Variable#setData(Object)
     */
    public Object convert(Variable var, Object value, int type) {
        return typeConverter.convert(value, type);
    }

    /**
     * The charset is passed on for conversions between text and bytes.
     */
    public Object convert(Variable var, Object value, int type, String charset) {
        return typeConverter.convert(value, type, charset);
    }

    public Object convert(Variable var, String value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, String value, int type, String charset) {
        return typeConverter.convert(value, type, charset);
    }

    public Object convert(Variable var, int value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, boolean value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, long value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, float value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, double value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, BigDecimal value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, Date value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, byte[] value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(Variable var, byte[] value, int type, String charset) {
        return typeConverter.convert(value, type, charset);
    }

    /**
     * All instances count as equal, because the converter carries no per-instance state, and so
     * hash alike.
     */
    public boolean equals(Object obj) {
        if ( obj instanceof DefaultVariableDataConverter)
            return true;
        return false;
    }

    public int hashCode() {
        return DefaultVariableDataConverter.class.hashCode();
    }

    /**
     * The default fields are restored first, then a fresh DataTypeConverter is created to replace
     * the transient field that was not serialized.
     */
    private void readObject(ObjectInputStream in) throws Exception {
        in.defaultReadObject();
        typeConverter = new DataTypeConverter();
    }
}
