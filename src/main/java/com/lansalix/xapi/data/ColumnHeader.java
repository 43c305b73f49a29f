package com.lansalix.xapi.data;

import com.lansalix.xapi.data.datatype.DataType;
import com.lansalix.xapi.data.datatype.DataTypeFactory;
import com.lansalix.xapi.data.datatype.PlatformDataType;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>ColumnHeader</code> class represents the attributes of a {@link Column}.
 * 
 */
public class ColumnHeader implements Cloneable, Serializable {
	private static final long serialVersionUID = 8469749920381404050L;
	
	/** Normal column */
	public static final int TYPE_NORMAL		= 0;
	
	/** Constant column */
	public static final int TYPE_CONSTANT	= 1;
	
	
	private String name;
	private int type;
	private int dataType;
	private int dataSize;
	private Object value;
	

	/**
	 * Creates a new column information object with the specified name.
	 * Data type and data size are set to string type.
	 * @param name		the name of the column
	 */
	public ColumnHeader(String name) {
    	// Data type 2 with size 32 is the default string column, the same pair
    	// ConstantColumnHeader(String) uses.
    	this(name, 2, 32);
	}
	
	/**
	 * Creates a new column information object with the specified name and data type.
	 * Data size is set to default data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 */
	public ColumnHeader(String name, int dataType) {
    	this(name, dataType, DataTypes.getDefaultSize(dataType));
	}
	
	/**
	 * Creates a new column information object with the specified name, data type and data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 * @param dataSize	the data size of the column
	 */
	public ColumnHeader(String name, int dataType, int dataSize) {
    	this(name, TYPE_NORMAL, dataType, dataSize, null);
	}
	
	/**
	 * Creates a new column information object with the specified name and data type.
	 * Data size is set to default data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 */
	public ColumnHeader(String name, DataType dataType) {
    	this(name, dataType, PlatformDataType.getDefaultSize(dataType));
	}
	
	/**
	 * Creates a new column information object with the specified name, data type and data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 * @param dataSize	the data size of the column
	 */
	public ColumnHeader(String name, DataType dataType, int dataSize) {
    	this(name, TYPE_NORMAL, PlatformDataType.getType(dataType), dataSize, null);
	}
	
	/**
	 * Creates a new column information object with the specified name and value.
	 * Data type is inferred from the type of value.
	 * @param name		the name of the column
	 * @param value		the value of the column
	 */
	protected ColumnHeader(String name, Object value) {
    	// The value is passed without a separate size, so the header is constant and sized by the
    	// default for the found type.
    	this(name, DataTypes.findType(value), value);
	}
	
	/**
	 * Creates a new column information object with the specified name, data type and value.
	 * Data size is set to default data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 * @param value		the value of the column
	 */
	protected ColumnHeader(String name, int dataType, Object value) {
		this(name, dataType, DataTypes.getDefaultSize(dataType), value);
	}

	/**
	 * Creates a new column information object with the specified name, data type,
	 * data size and value.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 * @param dataSize	the data size of the column
	 * @param value		the value of the column
	 */
	protected ColumnHeader(String name, int dataType, int dataSize, Object value) {
		// Every constructor that takes a value ends here, so each of them makes a TYPE_CONSTANT
		// header, even when the value is null.
		this(name, TYPE_CONSTANT, dataType, dataSize, value);
	}
	
	/**
	 * Creates a new column information object with the specified name, data type and value.
	 * Data size is set to default data size.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 * @param value		the value of the column
	 */
	protected ColumnHeader(String name, DataType dataType, Object value) {
		this(name, dataType, PlatformDataType.getDefaultSize(dataType), value);
	}

	/**
	 * Creates a new column information object with the specified name, data type,
	 * data size and value.
	 * @param name		the name of the column
	 * @param dataType	the data type of the column
	 * @param dataSize	the data size of the column
	 * @param value		the value of the column
	 */
	protected ColumnHeader(String name, DataType dataType, int dataSize, Object value) {
		this(name, TYPE_CONSTANT, PlatformDataType.getType(dataType), dataSize, value);
	}
	
	/**
	 * The setters run in this order so name, data type and size are all validated before any value
	 * is stored; a failed check throws before the object can be used.
	 */
	private ColumnHeader(String name, int type, int dataType, int dataSize, Object value) {
		setName(name);
		setType(type);
		setDataType(dataType);
		setDataSize(dataSize);
		setValue(value);
	}
	
	/**
	 * Gets the name of the column.
	 * @return the name of the column
	 */
	public String getName() {
		return name;
	}

	void setName(String name) {
		checkName(name);
		this.name = name;
	}
	
	/**
	 * Gets the type of the column.
	 * @return the type of the column
	 */
	public int getType() {
		return type;
	}
	
	void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Gets whether this column is constant or not.
	 * @return <code>true</code> if this column is a constant column,
	 * and <code>false</code> otherwise
	 */
	public boolean isConstant() {
		return getType() == TYPE_CONSTANT;
	}
	
	/**
	 * Gets the data type of the column.
	 * @return the data type of the column
	 */
	public int getDataType() {
		return dataType;
	}

	/**
	 * Only 0 to 13 are accepted, and 0 and 1 are folded into 2, so getDataType never returns 0 or
	 * 1.
	 */
	void setDataType(int dataType) {
		checkDataType(dataType);
		// data types 0 and 1 are stored as type 2
		this.dataType = (dataType == 0 || dataType == 1) ? 2 : dataType;
	}
	
	/**
	 * Gets the data type of the column as a <code>DataType</code> object.
	 * @return the data type of the column
	 */
	public DataType getPlatformDataType() {
		return DataTypeFactory.getPlatformDataType(dataType);
	}

	/**
	 * Unlike setDataType, this path skips the range check and the folding of 0 and 1.
	 */
	void setPlatformDataType(DataType dataType) {
		this.dataType = PlatformDataType.getType(dataType);
	}

	/**
	 * Gets the data size of the column.
	 * @return the data size of the column
	 */
	public int getDataSize() {
		return dataSize;
	}
	
	/**
	 * Zero is allowed; only negative sizes are rejected.
	 */
	void setDataSize(int dataSize) {
		checkDataSize(dataSize);
		this.dataSize = dataSize;
	}
	
	/**
	 * Gets the value of the column.
	 * @return the value of the column
	 */
	protected Object getValue() {
		return value;
	}
	
	protected void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * Returns the copy of this object.
	 * @return the copy of this object, or <code>null</code> if an error occurs
	 */
	public ColumnHeader getClone() {
		// Returns null rather than throwing, so callers must check the result.
		try {
			return (ColumnHeader)clone();
		} catch (CloneNotSupportedException ex) {
			Log log = LogFactory.getLog(ColumnHeader.class);
			if (log.isErrorEnabled()) {
				log.error("Could not clone", ex);
			}
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Name, kind, data type, size and value must all match; a header with a null value equals only
	 * one whose value is also null. hashCode is overridden to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ColumnHeader) {
			ColumnHeader another = (ColumnHeader)obj;
			return name.equals(another.name) &&
					type == another.type &&
					dataType == another.dataType &&
					dataSize == another.dataSize &&
					equalsValue(another);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + type;
		result = 31 * result + dataType;
		result = 31 * result + dataSize;
		result = 31 * result + (value == null ? 0 : value.hashCode());
		return result;
	}
	
	private boolean equalsValue(ColumnHeader another) {
		if (value == null) {
			return another.value == null;
		}
		return value.equals(another.value);
	}
	
	private void checkName(String name) {
		if (name == null || "".equals(name)) throw new IllegalArgumentException("No name specified");
		// A name made only of spaces is rejected; a name with leading spaces followed by other
		// text is accepted.
		if (name.charAt(0) == ' ' && "".equals(name.trim())) throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
	}
	
	private void checkDataType(int dataType) {
		if ((dataType < 0) || (dataType > 13)) {
	    	throw new IllegalArgumentException("Invalid data type: " + dataType);
	    }
	}
	
	private void checkDataSize(int dataSize) {
		if (dataSize < 0) throw new IllegalArgumentException("Invalid data size: " + dataSize);
	}

}
