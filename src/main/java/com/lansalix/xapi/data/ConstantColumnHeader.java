package com.lansalix.xapi.data;

import com.lansalix.xapi.data.datatype.DataType;
import com.lansalix.xapi.data.datatype.PlatformDataType;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The <code>ConstantColumnHeader</code> class represents a constant {@link Column}
 * whose value is held by the column header.
 * It provides the same constructors as <code>ColumnHeader</code>.
 * 
 */
public class ConstantColumnHeader extends ColumnHeader {
	private static final long serialVersionUID = 3342450531147553941L;

	/**
	 * Creates a new column information object with the specified name.
	 * Data type and data size are set to string type.
	 * @param name		the name of the column
	 */
	public ConstantColumnHeader(String name) {
		this(name, 2, 32);
	}
	
	/**
	 * Creates a new column information object with the specified name and data type.
	 * Data size is set to default data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 */
	public ConstantColumnHeader(String name, int dataType) {
    	this(name, dataType, DataTypes.getDefaultSize(dataType));
	}
	
	/**
	 * Creates a new column information object with the specified name, data type and data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 * @param dataSize	the data size of the column
	 */
	public ConstantColumnHeader(String name, int dataType, int dataSize) {
    	// A null value still yields a constant header, because the four-argument super constructor
    	// always sets TYPE_CONSTANT.
    	super(name, dataType, dataSize, null);
	}
	
	/**
	 * Creates a new column information object with the specified name and data type.
	 * Data size is set to default data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 */
	public ConstantColumnHeader(String name, DataType dataType) {
    	this(name, dataType, PlatformDataType.getDefaultSize(dataType));
	}
	
	/**
	 * Creates a new column information object with the specified name, data type and data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 * @param dataSize	the data size of the column
	 */
	public ConstantColumnHeader(String name, DataType dataType, int dataSize) {
    	super(name, dataType, dataSize, null);
	}
	
	/**
	 * Creates a new column information object with the specified name and value.
	 * Data type is inferred from the type of value.
	 * @param name		the name of the column
	 * @param value		the value of the column
	 */
	public ConstantColumnHeader(String name, Object value) {
    	// The type is taken from the value's runtime class, and the size defaults for that type.
    	this(name, value, DataTypes.findType(value));
	}
	
	/**
	 * Creates a new column information object with the specified name, value and data type.
	 * Data size is set to default data size.
	 * @param name		the name of the column
	 * @param value		the value of the column
	 * @param dataType	the data type of the column
	 */
	public ConstantColumnHeader(String name, Object value, int dataType) {
		this(name, value, dataType, DataTypes.getDefaultSize(dataType));
	}

	/**
	 * Creates a new column information object with the specified name, value, data type,
	 * and data size.
	 * @param name		the name of the column
	 * @param value		the value of the column
	 * @param dataType	the data type of the column
	 * @param dataSize	the data size of the column
	 */
	public ConstantColumnHeader(String name, Object value, int dataType, int dataSize) {
		super(name, dataType, dataSize, value);
	}
	
	/**
	 * Creates a new column information object with the specified name, value and data type.
	 * Data size is set to default data size.
	 * @param name		the name of the column
	 * @param value		the value of the column
	 * @param dataType	the data type of the column
	 */
	public ConstantColumnHeader(String name, Object value, DataType dataType) {
		this(name, value, dataType, PlatformDataType.getDefaultSize(dataType));
	}

	/**
	 * Creates a new column information object with the specified name, value, data type,
	 * and data size.
	 * @param name		the name of the column
	 * @param value		the value of the column
	 * @param dataType	the data type of the column
	 * @param dataSize	the data size of the column
	 */
	public ConstantColumnHeader(String name, Object value, DataType dataType, int dataSize) {
		super(name, dataType, dataSize, value);
	}
	
	/**
	 * Gets the value of the column.
	 * @return the value of the column
	 */
	@Override
	public Object getValue() {
		return super.getValue();
	}
	
	/**
	 * Sets the value of the column.
	 * @param value		the value of the column
	 */
	@Override
	public void setValue(Object value) {
		super.setValue(value);
	}


	/**
	 * Returns a string representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return a string representation of column value
	 */
	public String getStringValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toString(parent, row, column, getValue(), getDataType());
	}
	
	/**
	 * Returns an integer representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return an integer representation of column value
	 */
	public int getIntValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toInt(parent, row, column, getValue());
	}

	/**
	 * Returns a boolean representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return a boolean representation of column value
	 */
	public boolean getBooleanValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toBoolean(parent, row, column, getValue());
	}
	
	/**
	 * Returns a long representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return a long representation of column value
	 */
	public long getLongValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toLong(parent, row, column, getValue());
	}
	
	/**
	 * Returns a float representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return a float representation of column value
	 */
	public float getFloatValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toFloat(parent, row, column, getValue());
	}

	/**
	 * Returns a double representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return a double representation of column value
	 */
	public double getDoubleValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toDouble(parent, row, column, getValue());
	}
	
	/**
	 * Returns a BigDecimal representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return a BigDecimal representation of column value
	 */
	public BigDecimal getBigDecimalValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toBigDecimal(parent, row, column, getValue());
	}

	/**
	 * Returns a BigDecimal representation of the column value.
	 * Same as {@link #getBigDecimalValue(DataSet)}.
	 * @param parent 	the data set object which contains this column
	 * @return a BigDecimal representation of column value
	 */
	public BigDecimal getDecimalValue(DataSet parent) {
		return getBigDecimalValue(parent);
	}

	/**
	 * Returns a Date representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return a Date representation of column value
	 */
	public Date getDateTimeValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toDateTime(parent, row, column, getValue());
	}
	
	/**
	 * Returns a byte array representation of the column value.
	 * @param parent 	the data set object which contains this column
	 * @return a byte array representation of column value
	 */
	public byte[] getBlobValue(DataSet parent) {
		DataSetDataConverter dataConverter = parent.getCurrentDataConverter();
		int row = -1;
		int column = findColumnIndex(parent);
		return dataConverter.toBlob(parent, row, column, getValue());
	}
	
	/**
	 * Returns the index of this column in the specified data set.
	 * @param parent 	the data set object which contains this column
	 * @return the found column index, or <code>-1</code> if the column was not found
	 */
	private int findColumnIndex(DataSet parent) {
		if (parent == null) return -1;
		int count = parent.getColumnCount();
		for (int i = 0 ; i < count ; i++) {
			if (parent.getColumn(i) == this) return i;
		}
		return -1;
	}
}
