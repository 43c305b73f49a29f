package com.lansalix.xapi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>DataRow</code> class represents a row of a data set.
 * 
 */
class DataRow implements Cloneable, Serializable {
	private static final long serialVersionUID = -3549819208790286520L;
	/**
	 * Index guard that stays off; get and set rely on the list's own bounds check.
	 */
	private static final boolean CHECK_INDEX	= false;
	
	private int type;
	/**
	 * Holds one entry per column; its size must track the column count through increase and
	 * decrease.
	 */
	private List values;
	
	
	/**
	 * Creates a <code>DataRow</code> object with the specified number of values.
	 * The row type is <code>0</code>.
	 * @param count		the number of values of the row
	 */
	public DataRow(int count) {
		this(count, 0);
	}
	
	/**
	 * Creates a <code>DataRow</code> object with the specified number of values and the
	 * specified row type.
	 * @param count		the number of values of the row
	 * @param type		the type of the row
	 */
	public DataRow(int count, int type) {
		// A negative count throws IllegalArgumentException from createEmptyValues.
		this.type = type;
		values = createEmptyValues(count);
	}
	
	/**
	 * Gets the type of the row.
	 * @return the type of the row
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Sets the type of the row to the specified type.
	 * @param type		the type of the row
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Gets the value of the specified column index.
	 * @param index	index of the value in the row
	 * @return	the value of the row
	 * @throws IndexOutOfBoundsException if index is out of range
	 * 			(<code>index &lt; 0 || index &gt;= size()</code>)
	 */
	public Object get(int index) {
		return values.get(index);
	}
	
	/**
	 * Sets the specified column's value to the specified value.
	 * @param index	index of the value in the row
	 * @param value	the value of the row
	 * @throws IndexOutOfBoundsException if index is out of range
	 * 			(<code>index &lt; 0 || index &gt;= size()</code>)
	 */
	public void set(int index, Object value) {
		values.set(index, value);
	}
	
	/**
	 * Sets the specified column's value to <code>null</code>.
	 * @param index	index of the value in the row
	 * @return the value previously at the specified index
	 * @throws IndexOutOfBoundsException if index is out of range
	 * 			(<code>index &lt; 0 || index &gt;= size()</code>)
	 */
	public Object remove(int index) {
		// Clears the value but keeps the slot, so size() does not change; use decrease to drop a
		// column.
		return values.set(index, null);
	}
	
	/**
	 * Sets all values to <code>null</code> values.
	 */
	public void clear() {
		if (values == null) return;
		int count = values.size();
		for (int i = 0 ; i < count ; i++) {
			values.set(i, null);
		}
	}
	
	/**
	 * Gets the number of values of the row.
	 * @return the number of values of the row.
	 */
	public int size() {
		return values.size();
	}
	
	/**
	 * Copies the values of this object to the specified destination row.
	 * The number of values copied to the specified row is the smaller value
	 * between the column count of this row and the column count of the specified row.
	 * @param other		the destination row
	 */
	public void copyTo(DataRow other) {
		copy(this, other);
	}
	
	/**
	 * Copies the values of the specified source row to this object.
	 * The number of values copied to this row is the smaller value
	 * between the column count of this row and the column count of the specified row.
	 * @param other		the source row
	 */
	public void copyFrom(DataRow other) {
		copy(other, this);
	}
	
	/**
	 * Returns a copy of this object.
	 * @return a copy of this object, or <code>null</code> if an error occurs
	 */
	public DataRow getClone() {
		try {
			return (DataRow)clone();
		} catch (CloneNotSupportedException ex) {
			Log log = LogFactory.getLog(DataRow.class);
			if (log.isErrorEnabled()) {
				log.error("Could not clone", ex);
			}
		}
		return null;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		DataRow dr = (DataRow)super.clone();
		dr.values = (List)((ArrayList)values).clone();
        return dr;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataRow) {
			DataRow other = (DataRow)obj;
			return type == other.type &&
				   equalsValues(other);
		}
		return false;
	}
	
	/**
	 * Increases the column count of this row by one. The newly added value
	 * is set to <code>null</code>.
	 */
	void increase() {
		values.add(null);
	}

	/**
	 * Increases the column count of this row by one. The newly added value
	 * at the specified index is set to <code>null</code>.
	 * @param index	the index where the new value is added
	 */
	void increase(int index) {
		values.add(index, null);
	}

	/**
	 * Decreases the column count of this row by one.
	 */
	void decrease() {
		// Throws on an empty row, since index -1 is passed to remove.
		values.remove(values.size() - 1);
	}

	/**
	 * Decreases the column count of this row by one.
	 * @param index	the index where the value is removed
	 */
	void decrease(int index) {
		values.remove(index);
	}
	
	private boolean equalsValues(DataRow other) {
		if (values.size() != other.values.size()) return false;
		int count = values.size();
		for (int i = 0 ; i < count ; i++) {
			Object obj = values.get(i);
			Object otherObj = other.values.get(i);
			if (!equalsValue(obj, otherObj)) return false;
		}
		return true;
	}
	
	private boolean equalsValue(Object obj, Object otherObj) {
		if (obj == null) {
			return otherObj == null;
		}
		return obj.equals(otherObj);
	}
	
	/**
	 * Returns early when either row is empty; otherwise copies min(srcCount, destCount) values.
	 */
	private void copy(DataRow source, DataRow dest) {
		int srcCount  = source.size();
		int destCount = dest.size();
		if ((srcCount == 0) || (destCount == 0)) return;
		
		int count = Math.min(srcCount, destCount);
		for (int i = 0 ; i < count ; i++) {
			dest.set(i, source.get(i));
		}
	}
	
	private boolean contains(int index) {
		return contains(index, false);
	}
	
	private boolean contains(int index, boolean increase) {
		// With increase true, size() itself counts as valid, the insert-at-end position; for size
		// 3, valid indexes become 0 to 3 instead of 0 to 2.
		int max = increase ? values.size() : (values.size() - 1);
		return (index >= 0 && index <= max);
	}
	
	private List createEmptyValues(int count) {
		if (count < 0) throw new IllegalArgumentException("Invalid count: " + count);
		List values = new ArrayList(count);
		for (int i = 0 ; i < count ; i++) {
			values.add(null);
		}
		return values;
	}
	
}
