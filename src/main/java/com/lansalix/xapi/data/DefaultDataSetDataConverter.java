package com.lansalix.xapi.data;

import com.lansalix.xapi.data.util.DataTypeConverter;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * DataSet의 Data(value)를 대상으로 Type 변환을 하는 클래스이다.
 * 
 * DataSet 클래스에 포함되며 DataSet에 있는 데이터들을 기준(컬럼타입)으로 Data의 변환을 지원한다.
 */
public class DefaultDataSetDataConverter implements DataSetDataConverter, Serializable {

    /**
     * serialVersionUID is fixed so that instances stay compatible with serialized forms across
     * builds.
     */
    private static final long serialVersionUID = -5614757000065222924L;

    /**
     * The converter is transient because it holds no state of its own worth saving; it is rebuilt
     * in readObject after deserialization.
     */
    private transient DataTypeConverter typeConverter;

    public DefaultDataSetDataConverter() {
        typeConverter = new DataTypeConverter();
    }

    /**
     * 주어진 값을 객체 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return 변환된 값
     * 
     * @see DataSet#getObject(int, int)
     */
    public Object toObject(DataSet ds, int row, int column, Object value) {
        return typeConverter.toObject(value);
    }

    /**
     * 주어진 값을 String 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return 문자열로 변환된 값
     * 
     * @see DataSet#getString(int, int)
     */
    public String toString(DataSet ds, int row, int column, Object value) {
        return typeConverter.toString(value);
    }

    /**
     * 주어진 값을 String 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * @param type
     *            변환할 값의 타입
     * 
     * @return 문자열로 변환된 값
     * 
     * @see DataSet#getString(int, int, int)
     */
    public String toString(DataSet ds, int row, int column, Object value, int type) {
        return typeConverter.toString(value, type);
    }

    /**
     * 주어진 값을 String 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * @param type
     *            변환할 값의 타입
     * @param charset
     *            캐릭터 셋
     * 
     * @return 문자열로 변환된 값
     * 
     * @see DataSet#getString(int, int, int, String)
     */
    public String toString(DataSet ds, int row, int column, Object value, int type, String charset) {
        return typeConverter.toString(value, type, charset);
    }

    /**
     * 주어진 값을 int 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return int형으로 변환된 값
     * 
     * @see DataSet#getInt(int, int)
     */
    public int toInt(DataSet ds, int row, int column, Object value) {
        return typeConverter.toInt(value);
    }

    /**
     * 주어진 값을 논리값(boolean) 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return boolean형으로 변환된 값
     * 
     * @see DataSet#getBoolean(int, int)
     */
    public boolean toBoolean(DataSet ds, int row, int column, Object value) {
        return typeConverter.toBoolean(value);
    }

    /**
     * 주어진 값을 long 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return long형으로 변환된 값
     * 
     * @see DataSet#getLong(int, int)
     */
    public long toLong(DataSet ds, int row, int column, Object value) {
        return typeConverter.toLong(value);
    }

    /**
     * 주어진 값을 실수형(float) 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return float형으로 변환된 값
     * 
     * @see DataSet#getFloat(int, int)
     */
    public float toFloat(DataSet ds, int row, int column, Object value) {
        return typeConverter.toFloat(value);
    }

    /**
     * 주어진 값을 실수형(double) 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return double형으로 변환된 값
     * 
     * @see DataSet#getDouble(int, int)
     */
    public double toDouble(DataSet ds, int row, int column, Object value) {
        return typeConverter.toDouble(value);
    }

    /**
     * 주어진 값을 BigDecimal 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return BigDecimal형으로 변환된 값
     * 
     * @see DataSet#getBigDecimal(int, int)
     */
    public BigDecimal toBigDecimal(DataSet ds, int row, int column, Object value) {
        return typeConverter.toBigDecimal(value);
    }

    /**
     * 주어진 값을 DATETIME 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return DATETIME형으로 변환된 값
     * 
     * @see DataSet#getDateTime(int, int)
     */
    public Date toDateTime(DataSet ds, int row, int column, Object value) {
        return typeConverter.toDateTime(value);
    }

    /**
     * 주어진 값을 바이너리(byte[]) 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * 
     * @return byte[]형으로 변환된 값
     * 
     * @see DataSet#getBlob(int, int)
     */
    public byte[] toBlob(DataSet ds, int row, int column, Object value) {
        return typeConverter.toBlob(value);
    }

    /**
     * 주어진 값을 바이너리(byte[]) 형태로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * @param charset
     *            캐릭터 셋
     * 
     * @return byte[]형으로 변환된 값
     * 
     * @see DataSet#getBlob(int, int, String)
     */
    public byte[] toBlob(DataSet ds, int row, int column, Object value, String charset) {
        return typeConverter.toBlob(value, charset);
    }

    /**
     * 주어진 값을 주어진 타입으로 변환한다.
     * 
     * @param ds
     *            데이터셋
     * @param row
     *            row 인덱스
     * @param column
     *            column 인덱스
     * @param value
     *            변환할 값
     * @param type
     *            변환할 값의 타입
     * 
     * @return 주어진 타입으로 변환된 값
     * 
     * @see DataSet#setData(int, int, Object)
     */
    public Object convert(DataSet ds, int row, int column, Object value, int type) {
        return typeConverter.convert(value, type);
    }

    /**
     * The charset is passed on for conversions between text and bytes.
     */
    public Object convert(DataSet ds, int row, int column, Object value, int type, String charset) {
        return typeConverter.convert(value, type, charset);
    }

    public Object convert(DataSet ds, int row, int column, String value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, String value, int type, String charset) {
        return typeConverter.convert(value, type, charset);
    }

    public Object convert(DataSet ds, int row, int column, int value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, boolean value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, long value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, float value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, double value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, BigDecimal value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, Date value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, byte[] value, int type) {
        return typeConverter.convert(value, type);
    }

    public Object convert(DataSet ds, int row, int column, byte[] value, int type, String charset) {
        return typeConverter.convert(value, type, charset);
    }

    /**
     * Any two instances are equal, because they have no state of their own and the dataset, row
     * and column arguments are ignored by every method. hashCode matches.
     */
    public boolean equals(Object obj) {
        if ( obj instanceof DefaultDataSetDataConverter)
            return true;
        return false;
    }

    public int hashCode() {
        return DefaultDataSetDataConverter.class.hashCode();
    }

    /**
     * After the default fields are read, the transient converter would be null. Recreating it here
     * lets a deserialized instance convert values again.
     */
    private void readObject(ObjectInputStream in) throws Exception {
        in.defaultReadObject();
        typeConverter = new DataTypeConverter();
    }
}
