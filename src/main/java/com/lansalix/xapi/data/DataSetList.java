package com.lansalix.xapi.data;

import com.lansalix.xapi.util.PlatformGlobals;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>DataSetList</code> class holds a list of <code>DataSet</code> objects.
 * 
 */
public class DataSetList implements Cloneable, Serializable {
	private static final long serialVersionUID = 9146369671625180745L;

	/**
	 * Transient because Log is not serializable; restored in readObject and lazily by getLogger.
	 */
	private transient Log log = null;
	
	private List values = new ArrayList();

	private static final String DUPLICATED_DATASET_NAME_CHECK_KEY = 
		"platform.data.DataSet.duplicateddatasetnamecheck";
	
	
	/**
	 * Returns the DataSet object with the specified name in this list. 
	 * If this list contains more than one object with the specified name,
	 * the object with the smallest index is returned.
	 * 
	 * @param name  the name of object
	 * @return  the data set object with the specified name in this list,
	 * or  null if this list does not contain an object with the specified name
	 */
	public DataSet get(String name) {
		// For an unknown name indexOf gives -1, which get(int) turns into null rather than an
		// exception.
		return get(indexOf(name));
	}

	/**
	 * Returns the DataSet object at the specified index in this list.
	 * 
	 * @param index  the index where the DataSet object is located in this list 
	 * @return the DataSet at the specified index,
	 * or <code>null</code> if the specified index is out of range
	 */
	public DataSet get(int index) {
		// Out-of-range indexes return null and log at debug level, where a plain List would throw.
		boolean contains = contains(index);
		if (contains) {
			return (DataSet)values.get(index);
		}
		getLogger();
		if (log.isDebugEnabled()) {
			log.debug("Getting:index=" + index + ", contains=" + contains + ", values.size()=" + values.size());
		}
		return null;
	}

	/**
	 * Sets the DataSet object to the specified index in this list.
	 * If a data set object with the same name as ds exists outside the specified index,
	 * an <code>IllegalArgumentException</code> is thrown.
	 * 
	 * @param index  the index where the new DataSet object is located in this list
	 * @param ds  the new DataSet object which is set at the specified index 
	 * @throws IndexOutOfBoundsException if index is out of range
	 * @throws IllegalArgumentException if another data set object with the same name as ds exists outside the specified index
	 */
	public void set(int index, DataSet ds) {
		// Reading ds.getName() first means a null ds throws NullPointerException before the list
		// changes.
		int first = indexOf(ds.getName());
		int size = values.size();
		checkNameExcludeIndex(ds.getName(), index);
		values.set(values.size() < size && first < index ? index - 1 : index, ds);
	}
	
	/**
	 * Appends the DataSet object to the end of this list.
	 * @param ds  DataSet object to add to this list 
	 * @throws IllegalArgumentException if another data set object with the same name as ds exists
	 */
	public void add(DataSet ds) {
		// With duplicate checking off, an existing data set of the same name is removed first, so
		// the new one is appended and the old one is gone.
		checkName(ds.getName());
		values.add(ds);
	}
	
	/**
	 * Inserts the DataSet object at the specified index in this list.
	 * If the number of data set object(=size()) equals the specified index, 
	 * it is added in the last of list.
	 * @param index  the index where new DataSet object is inserted
	 * @param ds  DataSet object to insert in this list 
	 * @throws IndexOutOfBoundsException if index is out of range
	 * @throws IllegalArgumentException if another data set object with the same name as ds exists
	 */
	public void insert(int index, DataSet ds) {
		// With duplicate checking off, removing an earlier same-named entry shifts later items, so
		// ds may land one position before the given index.
		checkName(ds.getName());
		values.add(index, ds);
	}
	
	/**
	 * Removes the DataSet object with the specified name from this list.
	 * If this list contains more than one object with the specified name,
	 * the object with the smallest index is removed from this list.
	 * 
	 * @param name  the name of DataSet object to remove
	 * @return the DataSet object removed, 
	 * or <code>null</code> if the specified DataSet object is not found
	 */
	public DataSet remove(String name) {
		return remove(indexOf(name));
	}

	/**
	 * Removes the DataSet object at the specified index from this list.
	 * 
	 * @param index  the index where the DataSet object to remove 
	 * @return the DataSet object removed, 
	 * or <code>null</code> if the specified index is out of range
	 */
	public DataSet remove(int index) {
		boolean contains = contains(index);
		if (contains) {
			return (DataSet)values.remove(index);
		}
		getLogger();
		if (log.isDebugEnabled()) {
			log.debug("Removing: index=" + index + ", contains=" + contains + ", values.size()=" + values.size());
		}
		return null;
	}
	
	/**
	 * Removes all of the elements from this object list.
	 */
	public void clear() {
		values.clear();
	}

	/**
	 * Returns the number of elements in this object list.
	 * @return the number of elements in this object list
	 */
	public int size()	{
		return values.size();
	}
	
	/**
	 * Returns the index of the first DataSet object with the specified name in 
	 * this list, or -1 if the specified object is not found 
	 * @param name  name of the DataSet object searching from this list
	 * @return  the index of the DataSet object, or -1 if this list 
	 * does not contain the specified object
	 */
	public int indexOf(String name){
		int count = values.size();
		for (int i = 0 ; i < count ; i++) {
			DataSet ds = (DataSet)values.get(i);
			// Every stored data set is assumed to have a non-null name; checkNameExcludeIndex
			// ensures this when items are added.
			if (ds.getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns true if this list contains an object with the specified name.
	 * 
	 * @param name  name of object
	 * @return    true if this list contains an object with the specified name.
	 */
	public boolean contains(String name) {
		int count = values.size();
		for (int i = 0 ; i < count ; i++) {
			DataSet ds = (DataSet)values.get(i);
			if (ds.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a copy of this object.
	 * @return a copy of this object, or <code>null</code> if an error occurs
	 */
	public DataSetList getClone() {
		try {
			return (DataSetList)clone();
		} catch (CloneNotSupportedException ex) {
			getLogger();
			if (log.isErrorEnabled()) {
				log.error("Could not clone", ex);
			}
		}
		return null;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// A deep copy: the list is duplicated and each DataSet is cloned, so changing a data set
		// in the copy does not affect this list.
		DataSetList dl = (DataSetList)super.clone();
		dl.values = (List)((ArrayList)values).clone();
		int count = dl.values.size();
		for (int i = 0 ; i < count ; i++) {
			dl.values.set(i, ((DataSet)dl.values.get(i)).clone());
		}
        return dl;
	}

	private boolean contains(int index) {
		return contains(index, false);
	}
	
	private boolean contains(int index, boolean increase) {
		int max = increase ? values.size() : (values.size() - 1);
		return (index >= 0 && index <= max);
	}
	
	private void checkName(String name) {
		checkNameExcludeIndex(name, -1);
	}
	
	/**
	 * Index -1 matches no position, so add and insert check the whole list while set skips the
	 * slot it replaces. The property defaults to true: duplicates throw unless it is turned off,
	 * and then the first match is removed and the loop stops.
	 */
	private void checkNameExcludeIndex(String name, int index) { 
		if (name == null || "".equals(name)) throw new IllegalArgumentException("No name specified");
		if (name.charAt(0) == ' ' && "".equals(name.trim())) throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		int count = values.size();
		for (int i = 0 ; i < count ; i++) {
			if (i != index) {
				DataSet ds = (DataSet)values.get(i);
				if (ds.getName().equals(name)) {
					if (PlatformGlobals.getBooleanProperty(DUPLICATED_DATASET_NAME_CHECK_KEY, true)) {
						throw new IllegalArgumentException("Duplicate name: " + name);
					} else {
						values.remove(i);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Recreates the transient logger, which default deserialization leaves null.
	 */
	private void readObject(ObjectInputStream in) throws Exception {
		in.defaultReadObject();
		log = LogFactory.getLog(DataSetList.class);
	}
	
	private void getLogger() {
		if (log == null) {
			log = LogFactory.getLog(DataSetList.class);
		}
	}
}
