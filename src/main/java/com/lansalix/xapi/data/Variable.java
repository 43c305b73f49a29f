/*
 * Holds a named, typed value whose storage and reads go through a pluggable VariableDataConverter.
 * An int type code, 0 to 13, selects the form of the value: code 0 means untyped, and the first
 * set call picks a code from the argument. Each setter and getter asks getCurrentDataConverter for
 * the converter. That converter is either the one set explicitly or a per-instance default, built
 * on first use from a platform property. Names are validated on every rename, and a stricter
 * identifier check runs only when a platform flag is on.
 */
package com.lansalix.xapi.data;

import com.lansalix.xapi.data.datatype.DataType;
import com.lansalix.xapi.data.datatype.PlatformDataType;
import com.lansalix.xapi.util.PlatformGlobals;
import com.lansalix.xapi.util.StringUtils;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Variable
  implements Cloneable, Serializable
{
	private static final long serialVersionUID = 4514398994894395517L;
	
	/**
	 * Transient so it is not serialized; getLogger creates it lazily and readObject recreates it
	 * after deserialization.
	 */
	private transient Log log = null;
	
	public static final String UNDEFINED_NAME = "UNDEFINED";
	
	/**
	 * Platform boolean property, default false, that turns on checkNaming's identifier rules
	 * inside checkName.
	 */
	private static final String NAME_CHECK_KEY = "platform.data.Variable.namecheck";
	
	private static final String DEFAULT_DATA_CONVERTER_KEY = "platform.data.Variable.defaultdataconverter";
	
	private String name;
	/**
	 * Range 0 to 13 is enforced by checkType; 0 is the untyped state that each set overload
	 * replaces with its own code.
	 */
	private int type;
	private String charset;
	/**
	 * When isConvertingToDataType is true, this holds the converter's output for the current type,
	 * not the raw argument.
	 */
	private Object value;
	
	/**
	 * Each factory fixes the same code the matching set overload would infer from an untyped
	 * variable, e.g. the int version uses 3, then stores the value through the converter.
	 */
	public static Variable createVariable(String name, String value)
	{
		Variable var = new Variable(name, 2);
		var.set(value);
		return var;
	}
	
	public static Variable createVariable(String name, int value)
	{
		Variable var = new Variable(name, 3);
		var.set(value);
		return var;
	}
	
	public static Variable createVariable(String name, boolean value)
	{
		Variable var = new Variable(name, 4);
		var.set(value);
		return var;
	}
	
	public static Variable createVariable(String name, long value)
	{
		Variable var = new Variable(name, 5);
		var.set(value);
		return var;
	}
	
	public static Variable createVariable(String name, float value)
	{
		Variable var = new Variable(name, 6);
		var.set(value);
		return var;
	}
	
	public static Variable createVariable(String name, double value)
	{
		Variable var = new Variable(name, 7);
		var.set(value);
		return var;
	}
	
	public static Variable createVariable(String name, BigDecimal value)
	{
		Variable var = new Variable(name, 8);
		var.set(value);
		return var;
	}
	
	public static Variable createVariable(String name, Date value)
	{
		Variable var = new Variable(name, 11);
		var.set(value);
		return var;
	}
	
	public static Variable createVariable(String name, byte[] value)
	{
		Variable var = new Variable(name, 12);
		var.set(value);
		return var;
	}
	
	/**
	 * Declared with an initializer, so it is already true when the constructors call setType and
	 * set.
	 */
	private boolean isConvertingToDataType = true;
	
	private VariableDataConverter dataConverter;
	
	/**
	 * Cached per instance by getCurrentDataConverter, so the platform property is read at most
	 * until a default is built.
	 */
	private VariableDataConverter defaultDataConverter;
	
	public Variable(String name)
	{
		this(name, 0);
	}
	
	public Variable(String name, int type)
	{
		this(name, type, null);
	}
	
	/**
	 * Order matters: the name is checked first, setType then converts the still-null value, and
	 * set converts the given value to the now-fixed type. Since the type is already fixed, set
	 * does not infer a new one unless the type is 0.
	 */
	public Variable(String name, int type, Object value)
	{
		setName(name);
		setType(type);
		set(value);
	}
	
	public Variable(String name, DataType type)
	{
		this(name, type, null);
	}
	
	/**
	 * PlatformDataType.getType maps the DataType to an int code, which setType then range-checks.
	 */
	public Variable(String name, DataType type, Object value)
	{
		this(name, PlatformDataType.getType(type), value);
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		checkName(name);
		
		this.name = name;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	/**
	 * Changing the type re-converts the stored value, so a variable holding a string becomes
	 * whatever the converter yields for the new code. This call uses the three-argument convert,
	 * which passes no charset.
	 */
	public void setType(int type)
	{
		checkType(type);
		
		this.type = type;
		
		this.value = getCurrentDataConverter().convert(this, this.value, type);
	}
	
	public String getCharset()
	{
		return this.charset;
	}
	
	public void setCharset(String charset)
	{
		this.charset = charset;
	}
	
	public boolean isConvertingToDataType()
	{
		return this.isConvertingToDataType;
	}
	
	public void setConvertingToDataType(boolean isConvertingToDataType)
	{
		this.isConvertingToDataType = isConvertingToDataType;
	}
	
	public VariableDataConverter getDataConverter()
	{
		return this.dataConverter;
	}
	
	public void setDataConverter(VariableDataConverter dataConverter)
	{
		this.dataConverter = dataConverter;
	}
	
	/**
	 * An explicitly set converter always wins. Otherwise the default is built once, from the class
	 * named in the default-converter property or from DefaultVariableDataConverter. That fallback
	 * is used when the property is empty, or when loading or instantiating the class throws.
	 */
	public VariableDataConverter getCurrentDataConverter()
	{
		if (this.dataConverter == null)
		{
			if (this.defaultDataConverter == null)
			{
				String type = PlatformGlobals.getStringProperty("platform.data.Variable.defaultdataconverter");
				if (!StringUtils.isEmpty(type))
				{
					try
					{
						// Needs a public no-argument constructor; any Throwable here is logged and
						// the fallback below is used.
						Class clazz = Class.forName(type);
						
						this.defaultDataConverter = (VariableDataConverter)clazz.newInstance();
						
						getLogger();
						if (this.log.isDebugEnabled())
							this.log.debug("Creating VariableDataConverter: type=" + URLEncoder.encode(type, "UTF-8") + ", defaultDataConverter=" + this.defaultDataConverter);
					}
					catch (Throwable th)
					{
						getLogger();
						if (this.log.isErrorEnabled()) {
							try
							{
								this.log.error("Creating VariableDataConverter failed: type=" + URLEncoder.encode(type, "UTF-8"), th);
							}
							catch (UnsupportedEncodingException e)
							{
								this.log.error("UnsupportedEncodingException");
							}
						}
					}
				}
				
				// Also reached after a failed load, so this method never returns null.
				if (this.defaultDataConverter == null)
				{
					this.defaultDataConverter = new DefaultVariableDataConverter();
				}
			}
			
			return this.defaultDataConverter;
		}
		
		return this.dataConverter;
	}
	
	public Object getObject()
	{
		return getCurrentDataConverter().toObject(this, this.value);
	}
	
	/**
	 * Passes type and charset so the converter can render, for example, a blob as text in that
	 * charset.
	 */
	public String getString()
	{
		int type = getType();
		String charset = getCharset();
		return getCurrentDataConverter().toString(this, this.value, type, charset);
	}
	
	/**
	 * The default is returned only when the converter yields null, not for an empty string.
	 */
	public String getString(String defaultValue)
	{
		String value = getString();
		
		return value == null ? defaultValue : value;
	}
	
	public int getInt()
	{
		return getCurrentDataConverter().toInt(this, this.value);
	}
	
	public boolean getBoolean()
	{
		return getCurrentDataConverter().toBoolean(this, this.value);
	}
	
	public long getLong()
	{
		return getCurrentDataConverter().toLong(this, this.value);
	}
	
	public float getFloat()
	{
		return getCurrentDataConverter().toFloat(this, this.value);
	}
	
	public double getDouble()
	{
		return getCurrentDataConverter().toDouble(this, this.value);
	}
	
	public BigDecimal getBigDecimal()
	{
		return getCurrentDataConverter().toBigDecimal(this, this.value);
	}
	
	public BigDecimal getDecimal()
	{
		return getBigDecimal();
	}
	
	public Date getDateTime()
	{
		return getCurrentDataConverter().toDateTime(this, this.value);
	}
	
	/**
	 * The charset lets the converter turn a string value into bytes.
	 */
	public byte[] getBlob()
	{
		String charset = getCharset();
		return getCurrentDataConverter().toBlob(this, this.value, charset);
	}
	
	/**
	 * With type 0, DataTypes.findType picks the code from the runtime class of the value. With
	 * conversion off, the object is stored as given, so later getters must cope with whatever was
	 * stored.
	 */
	public void set(Object value)
	{
		if (this.type == 0)
		{
			this.type = DataTypes.findType(value, false);
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: " + DataTypes.toStringType(this.type));
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, value, this.type, this.charset);
		} else
			this.value = value;
	}
	
	public void set(String value)
	{
		if (this.type == 0)
		{
			this.type = 2;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: string");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, value, this.type, this.charset);
		} else
			this.value = value;
	}
	
	/**
	 * The primitive overloads box the argument and call the three-argument convert without a
	 * charset. The String, Object and byte[] overloads pass the charset.
	 */
	public void set(int value)
	{
		if (this.type == 0)
		{
			this.type = 3;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: int");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, Integer.valueOf(value), this.type);
		} else
			this.value = new Integer(value);
	}
	
	public void set(boolean value)
	{
		if (this.type == 0)
		{
			this.type = 4;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: bool");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, value, this.type);
		} else
			this.value = (value ? Boolean.TRUE : Boolean.FALSE);
	}
	
	public void set(long value)
	{
		if (this.type == 0)
		{
			this.type = 5;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: long");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, Long.valueOf(value), this.type);
		} else
			this.value = new Long(value);
	}
	
	public void set(float value)
	{
		if (this.type == 0)
		{
			this.type = 6;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: float");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, Float.valueOf(value), this.type);
		} else
			this.value = new Float(value);
	}
	
	public void set(double value)
	{
		if (this.type == 0)
		{
			this.type = 7;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: double");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, Double.valueOf(value), this.type);
		} else
			this.value = new Double(value);
	}
	
	public void set(BigDecimal value)
	{
		if (this.type == 0)
		{
			this.type = 8;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: decimal");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, value, this.type);
		} else
			this.value = value;
	}
	
	public void set(Date value)
	{
		if (this.type == 0)
		{
			this.type = 11;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: datetime");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, value, this.type);
		} else
			this.value = value;
	}
	
	public void set(byte[] value)
	{
		if (this.type == 0)
		{
			this.type = 12;
			
			getLogger();
			if (this.log.isDebugEnabled()) {
				this.log.debug("Changed type: blob");
			}
		}
		
		if (isConvertingToDataType()) {
			this.value = getCurrentDataConverter().convert(this, value, this.type, this.charset);
		} else
			this.value = value;
	}
	
	/**
	 * Returns null instead of throwing if cloning fails, and logs the error.
	 */
	public Variable getClone()
	{
		try
		{
			return (Variable)clone();
		}
		catch (CloneNotSupportedException ex)
		{
			getLogger();
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not clone", ex);
			}
		}
		return null;
	}

	/**
	 * Object.clone is shallow, so the copy shares the value object, the converters and the logger
	 * with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Two variables are equal only when name, type, conversion flag and value all match. Charset
	 * and converter are ignored. A byte[] value compares by reference, so two equal arrays still
	 * differ. The hash code uses name, type and conversion flag only.
	 */
	public boolean equals(Object obj) {
		if ((obj instanceof Variable)) {
			Variable another = (Variable)obj;
			
			if ((this.name.equals(another.name)) && (this.type == another.type) && (this.isConvertingToDataType == another.isConvertingToDataType)) {
				return this.value == null ? another.value == null : this.value.equals(another.value);
			}
			return false;
		}
		return false;
	}

	public int hashCode() {
		int result = this.name.hashCode();
		result = 31 * result + this.type;
		return 31 * result + (this.isConvertingToDataType ? 1 : 0);
	}

	public String toString() {
		return super.toString() + "[name=" + this.name + ", type=" + this.type + ", isConvertingToDataType=" + this.isConvertingToDataType + "]";
	}

	/**
	 * Runs on every setName, including the one in the constructor. For example, "   " is rejected
	 * because it starts with a space and trims to empty, while " x" passes this step.
	 */
	private void checkName(String name)
	{
		if ((name == null) || ("".equals(name)))
		{
			throw new IllegalArgumentException("No name specified");
		}

		if ((name.charAt(0) == ' ') && ("".equals(name.trim())))
		{
			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}

		if (PlatformGlobals.getBooleanProperty("platform.data.Variable.namecheck", false)) {
			checkNaming(name);
		}
	}

	/**
	 * Allowed names start with a letter, '_' or '$', then use letters, digits, '_', '$' or '-'.
	 * For example, "my-var1" passes but "1abc" and "a.b" throw.
	 */
	private void checkNaming(String name)
	{
		if (name == null) {
			return;
		}

		char[] chars = name.toCharArray();
		int count = chars.length;

		// Index 0 exists because checkName has already rejected empty names.
		char ch = chars[0];
		if (((ch < 'a') || (ch > 'z')) && ((ch < 'A') || (ch > 'Z')) && (ch != '_') && (ch != '$'))
		{
			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}

		for (int i = 1; i < count; i++)
		{
			ch = chars[i];
			if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0') && (ch <= '9')) || (ch == '_') || (ch == '$') || (ch == '-'))
			{
				continue;
			}

			throw new IllegalArgumentException("Invalid name: \"" + name + "\"");
		}
	}

	/**
	 * Accepts 0 through 13 inclusive; for example, 14 or -1 throws IllegalArgumentException.
	 */
	private void checkType(int type)
	{
		if ((type < 0) || (type > 13))
		{
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Restores the non-transient fields, then recreates the transient logger.
	 */
	private void readObject(ObjectInputStream in) throws Exception {
		in.defaultReadObject();

		this.log = LogFactory.getLog(Variable.class);
	}

	/**
	 * Each logging path calls this first, so log is non-null before it is used.
	 */
	private void getLogger() {
		if (this.log == null)
			this.log = LogFactory.getLog(Variable.class);
	}
}
