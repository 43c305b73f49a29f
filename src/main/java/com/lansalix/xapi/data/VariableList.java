/*
 * Keeps an ordered list of Variable objects that can be reached by name or by position, with typed
 * getters, setters, adders and inserters for each kind of value. Every name-based method first
 * finds a position with a linear indexOf scan, then calls its index-based counterpart, so both
 * views share one backing ArrayList. Reads never throw for a missing entry: get returns null and
 * each typed getter turns that into zero, false or a DataTypes default. The logger is transient,
 * created lazily, and rebuilt after deserialization.
 */
package com.lansalix.xapi.data;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VariableList
	implements Cloneable, Serializable
{
	private static final long serialVersionUID = 6858534571331380498L;

	private transient Log log = null;
	
	private static final boolean CHECK_DUPLICATED = false;

	/**
	 * Names are compared with equals, so if two entries ever share a name, every name-based method
	 * acts on the first one.
	 */
	private List values;

	public VariableList()
	{
		// clone() casts this field to ArrayList, so putting any other List type here would make
		// cloning fail with ClassCastException.
		values = new ArrayList(); //always ArrayList for cloning
	}

	public Variable get(String name)
	{
		// A name not in the list gives -1, which get(int) treats as out of range and answers with
		// null.
		return get(indexOf(name));
	}

	public Object getObject(String name)
	{
		Variable var = get(name);
		// A caller cannot tell a missing variable from one that holds the default value; every
		// typed getter below follows this rule.
		return (var == null) ? DataTypes.DEFAULT_VALUE_OBJECT : var.getObject();
	}

	public String getString(String name)
	{
		Variable var = get(name);
		return (var == null) ? DataTypes.DEFAULT_VALUE_STRING : var.getString();
	}

	public int getInt(String name)
	{
		Variable var = get(name);
		return (var == null) ? 0 : var.getInt();
	}

	public boolean getBoolean(String name)
	{
		Variable var = get(name);
		return (var == null) ? false : var.getBoolean();
	}

	public long getLong(String name)
	{
		Variable var = get(name);
		return (var == null) ? 0L : var.getLong();
	}

	public float getFloat(String name)
	{
		Variable var = get(name);
		return (var == null) ? 0.0F : var.getFloat();
	}

	public double getDouble(String name)
	{
		Variable var = get(name);
		return (var == null) ? 0.0 : var.getDouble();
	}

	public BigDecimal getBigDecimal(String name)
	{
		Variable var = get(name);
		return (var == null) ? DataTypes.DEFAULT_VALUE_BIG_DECIMAL : var.getBigDecimal();
	}
	
	public BigDecimal getDecimal(String name)
	{
		return getBigDecimal(name);
	}

	public Date getDateTime(String name)
	{
		Variable var = get(name);
		return (var == null) ? DataTypes.DEFAULT_VALUE_DATE_TIME : var.getDateTime();
	}

	public byte[] getBlob(String name)
	{
		Variable var = get(name);
		return (var == null) ? DataTypes.DEFAULT_VALUE_BLOB : var.getBlob();
	}

	public Variable get(int index)
	{
		// Valid indexes run from 0 to size-1. Anything else, including -1 from a failed name
		// lookup, is logged at debug level and gives null rather than an exception.
		boolean contains = contains(index);
		if (contains)
		{
			return (Variable)values.get(index);
		}
		else
		{
			// log is transient and may still be null here, so it must be created before the
			// isDebugEnabled call.
			getLogger();
			if (log.isDebugEnabled())
			{
				log.debug("Getting: index=" + index + ", contains=" + contains + ", values.size()=" + values.size());
			}
			return null;
		}
	}

	public Object getObject(int index)
	{
		Variable var = get(index);
		return (var == null) ? DataTypes.DEFAULT_VALUE_OBJECT : var.getObject();
	}

	public String getString(int index)
	{
		Variable var = get(index);
		return (var == null) ? DataTypes.DEFAULT_VALUE_STRING : var.getString();
	}

	public int getInt(int index)
	{
		Variable var = get(index);
		return (var == null) ? 0 : var.getInt();
	}

	public boolean getBoolean(int index)
	{
		Variable var = get(index);
		return (var == null) ? false : var.getBoolean();
	}

	public long getLong(int index)
	{
		Variable var = get(index);
		return (var == null) ? 0L : var.getLong();
	}

	public float getFloat(int index)
	{
		Variable var = get(index);
		return (var == null) ? 0.0F : var.getFloat();
	}

	public double getDouble(int index)
	{
		Variable var = get(index);
		return (var == null) ? 0.0 : var.getDouble();
	}

	public BigDecimal getBigDecimal(int index)
	{
		Variable var = get(index);
		return (var == null) ? DataTypes.DEFAULT_VALUE_BIG_DECIMAL : var.getBigDecimal();
	}
	
	public BigDecimal getDecimal(int index)
	{
		return getBigDecimal(index);
	}

	public Date getDateTime(int index)
	{
		Variable var = get(index);
		return (var == null) ? DataTypes.DEFAULT_VALUE_DATE_TIME : var.getDateTime();
	}

	public byte[] getBlob(int index)
	{
		Variable var = get(index);
		return (var == null) ? DataTypes.DEFAULT_VALUE_BLOB : var.getBlob();
	}

	/**
	 * The name must already be in the list. For an unknown name indexOf gives -1, and
	 * ArrayList.set then throws IndexOutOfBoundsException; the other name-based setters behave the
	 * same way.
	 */
	public void set(String name, Variable var)
	{
		set(indexOf(name), var);
	}

	public void set(String name, Object value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, String value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, int value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, boolean value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, long value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, float value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, double value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, BigDecimal value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, Date value)
	{
		set(indexOf(name), value);
	}

	public void set(String name, byte[] value)
	{
		set(indexOf(name), value);
	}

	public void set(int index, Variable var)
	{
		// No name check is made, so this can leave two variables with the same name in the list.
		// index must be in 0..size-1 or ArrayList throws.
		values.set(index, var);
	}

	public void set(int index, Object value)
	{
		Variable var = get(index);
		// get returns null either for an out-of-range index or for a null element. Only the second
		// case lets the new UNDEFINED variable be stored; in the first case set(int, Variable)
		// throws.
		if (var == null)
		{
			// The type comes from the runtime value here; the typed overloads below pass a fixed
			// code instead.
			int type = DataTypes.findType(value);
			var = new Variable("UNDEFINED", type);
			var.set(value);
			set(index, var);
		}
		else
		{
			// An existing variable keeps its own name and type, and only its value changes through
			// Variable.set.
			var.set(value);
		}
	}

	public void set(int index, String value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 2);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void set(int index, int value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 3);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void set(int index, boolean value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 4);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void set(int index, long value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 5);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void set(int index, float value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 6);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void set(int index, double value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 7);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void set(int index, BigDecimal value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 8);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void set(int index, Date value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 11);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void set(int index, byte[] value)
	{
		Variable var = get(index);
		if (var == null)
		{
			var = new Variable("UNDEFINED", 12);
			var.set(value);
			set(index, var);
		}
		else
		{
			var.set(value);
		}
	}

	public void add(Variable var)
	{
		checkName(var.getName(), false); //a variable with the same name is replaced
		// Replacing at the found index keeps the original position. Example: for [a, b], adding a
		// new b gives [a, b'] rather than [a, b, b'], and size stays 2.
		int index = indexOf(var.getName());
		if (index == -1)
		{
			values.add(var);
		}
		else
		{
			values.set(index, var);
		}
	}

	public void add(String name, Object value)
	{
		// The type code comes from DataTypes.findType on the runtime value, while the other add
		// overloads fix it per Java type.
		Variable var = new Variable(name, DataTypes.findType(value));
		var.set(value);
		add(var);
	}

	public void add(String name, String value)
	{
		Variable var = new Variable(name, 2);
		var.set(value);
		add(var);
	}

	public void add(String name, int value)
	{
		Variable var = new Variable(name, 3);
		var.set(value);
		add(var);
	}

	public void add(String name, boolean value)
	{
		Variable var = new Variable(name, 4);
		var.set(value);
		add(var);
	}

	public void add(String name, long value)
	{
		Variable var = new Variable(name, 5);
		var.set(value);
		add(var);
	}

	public void add(String name, float value)
	{
		Variable var = new Variable(name, 6);
		var.set(value);
		add(var);
	}

	public void add(String name, double value)
	{
		Variable var = new Variable(name, 7);
		var.set(value);
		add(var);
	}

	public void add(String name, BigDecimal value)
	{
		Variable var = new Variable(name, 8);
		var.set(value);
		add(var);
	}

	public void add(String name, Date value)
	{
		Variable var = new Variable(name, 11);
		var.set(value);
		add(var);
	}

	public void add(String name, byte[] value)
	{
		Variable var = new Variable(name, 12);
		var.set(value);
		add(var);
	}

	public void insert(int index, Variable var)
	{
		// Unlike add, a name already present raises IllegalArgumentException. ArrayList.add
		// accepts 0..size and shifts later elements right. Example: [a, b] with insert(1, c) gives
		// [a, c, b].
		checkName(var.getName());
		values.add(index, var);
	}

	public void insert(int index, String name, Object value)
	{
		// Checking before the Variable is built means a bad or duplicate name throws first;
		// insert(int, Variable) then checks the same name again.
		checkName(name);
		Variable var = new Variable(name, DataTypes.findType(value));
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, String value)
	{
		checkName(name);
		Variable var = new Variable(name, 2);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, int value)
	{
		checkName(name);
		Variable var = new Variable(name, 3);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, boolean value)
	{
		checkName(name);
		Variable var = new Variable(name, 4);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, long value)
	{
		checkName(name);
		Variable var = new Variable(name, 5);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, float value)
	{
		checkName(name);
		Variable var = new Variable(name, 6);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, double value)
	{
		checkName(name);
		Variable var = new Variable(name, 7);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, BigDecimal value)
	{
		checkName(name);
		Variable var = new Variable(name, 8);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, Date value)
	{
		checkName(name);
		Variable var = new Variable(name, 11);
		var.set(value);
		insert(index, var);
	}

	public void insert(int index, String name, byte[] value)
	{
		checkName(name);
		Variable var = new Variable(name, 12);
		var.set(value);
		insert(index, var);
	}

	public Variable remove(String name)
	{
		return remove(indexOf(name));
	}

	public Variable remove(int index)
	{
		// Uses the same range rule as get: an out-of-range index is logged, null is returned and
		// the list is left unchanged.
		boolean contains = contains(index);
		if (contains)
		{
			return (Variable)values.remove(index);
		}
		else
		{
			getLogger();
			if (log.isDebugEnabled())
			{
				log.debug("Removing: index=" + index + ", contains=" + contains + ", values.size()=" + values.size());
			}
			return null;
		}
	}

	public void clear()
	{
		values.clear();
	}

	public int size()
	{
		return values.size();
	}

	/**
	 * Returns the first matching position. A null argument never equals a stored name, so it gives
	 * -1.
	 */
	public int indexOf(String name)
	{
		int count = values.size();
		for (int i = 0; i < count; i++)
		{
			Variable variable = (Variable)values.get(i);
			if (variable.getName().equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gives true exactly when indexOf(name) would not return -1.
	 */
	public boolean contains(String name)
	{
		int count = values.size();
		for (int i = 0; i < count; i++)
		{
			Variable variable = (Variable)values.get(i);
			if (variable.getName().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	public List keyList()
	{
		// Builds a new list in storage order, so changing it does not touch this VariableList.
		// keyList().get(i) pairs with valueList().get(i).
		List list = new ArrayList();
		Iterator iter = values.iterator();
		while (iter.hasNext())
		{
			Variable variable = (Variable)iter.next();
			list.add(variable.getName());
		}
		return list;
	}

	public List valueList()
	{
		List list = new ArrayList();
		Iterator iter = values.iterator();
		while (iter.hasNext())
		{
			Variable variable = (Variable)iter.next();
			list.add(variable.getObject());
		}
		return list;
	}

	public VariableList getClone()
	{
		try
		{
			return (VariableList)clone();
		}
		catch (CloneNotSupportedException ex)
		{
			getLogger();
			if (log.isErrorEnabled())
			{
				log.error("Could not clone", ex);
			}
			// Callers get null, not an exception, when cloning fails, so they must check the
			// result.
			return null;
		}
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		VariableList vl = (VariableList)super.clone();
		// ArrayList.clone is shallow. The copy has its own list, so adding or removing in one list
		// leaves the other unchanged. Both still share the same Variable objects, so a value set
		// through an existing variable shows in both.
		vl.values = (List)(((ArrayList)values).clone());
		return vl;
	}

	private boolean contains(int index)
	{
		return contains(index, false);
	}

	private boolean contains(int index, boolean increase)
	{
		// With increase true the upper bound is size, which also admits the append position.
		// Example: with size 3, indexes 0..2 pass, or 0..3 with increase.
		int max = (increase) ? values.size() : values.size() - 1;
		return (index < 0 || index > max) ? false : true;
	}

	private void checkName(String name)
	{
		checkName(name, true);
	}

	private void checkName(String name, boolean checkDuplicated)
	{
		// A name must be non-null, non-empty and not made only of spaces.
		if (name == null || "".equals(name))
		{
			throw new IllegalArgumentException("No name specified");
		}
		else
		{
			// Only a name that starts with a space is trimmed. Example: "  " is rejected, " x"
			// passes.
			if (name.charAt(0) == ' ' && "".equals(name.trim()))
			{
				throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
			}
			else
			{
				// The duplicate test runs only through checkName(String), which the insert methods
				// use; add passes false because it replaces instead.
				if (checkDuplicated && contains(name))
				{
					throw new IllegalArgumentException("Duplicate name: " + name);
				}
			}
		}
	}
	
    private void readObject(ObjectInputStream in)
    	throws Exception
    {
        in.defaultReadObject();
        // log is transient, so it comes back null after defaultReadObject and is recreated here.
        log = LogFactory.getLog(VariableList.class);
    }

    private void getLogger()
	{
		// The logger is created on first need and then reused for the life of the object.
		if (log == null)
		{
			log = LogFactory.getLog(VariableList.class);
		}
	}
}
