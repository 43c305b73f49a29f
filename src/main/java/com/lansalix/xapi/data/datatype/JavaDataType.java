/*
 * Defines the JAVA category constants, grouped by code range: primitives 1–8, wrappers 11–18,
 * common classes 21–25, arrays 31–33, invalid 40 and the package-private date/time parts 51–52.
 * DataTypeFactory's static block calls registerDefinedDataType and then registerConvertible.
 * getNewType hands out codes above every constant for the classes that
 * DataTypeFactory.getJavaDataType meets at run time.
 */
package com.lansalix.xapi.data.datatype;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;

public class JavaDataType
{
	public static final String CATEGORY_NAME = "JAVA";
	
	public static final DataType BYTE = new DataType(CATEGORY_NAME, 1, "byte");
	public static final DataType SHORT = new DataType(CATEGORY_NAME, 2, "short");
	public static final DataType INT = new DataType(CATEGORY_NAME, 3, "int");
	public static final DataType LONG = new DataType(CATEGORY_NAME, 4, "long");
	public static final DataType FLOAT = new DataType(CATEGORY_NAME, 5, "float");
	public static final DataType DOUBLE = new DataType(CATEGORY_NAME, 6, "double");
	public static final DataType BOOLEAN = new DataType(CATEGORY_NAME, 7, "boolean");
	public static final DataType CHAR = new DataType(CATEGORY_NAME, 8, "char");
	
	/**
	 * Wrapper names are the simple class name plus "_OBJECT", e.g. "Integer_OBJECT", so they
	 * differ from the plain simple name of the class.
	 */
	public static final DataType BYTE_OBJECT = new DataType(CATEGORY_NAME, 11, getSimpleName(Byte.class) + "_OBJECT");
	public static final DataType SHORT_OBJECT = new DataType(CATEGORY_NAME, 12, getSimpleName(Short.class) + "_OBJECT");
	public static final DataType INT_OBJECT = new DataType(CATEGORY_NAME, 13, getSimpleName(Integer.class) + "_OBJECT");
	public static final DataType LONG_OBJECT = new DataType(CATEGORY_NAME, 14, getSimpleName(Long.class) + "_OBJECT");
	public static final DataType FLOAT_OBJECT = new DataType(CATEGORY_NAME, 15, getSimpleName(Float.class) + "_OBJECT");
	public static final DataType DOUBLE_OBJECT = new DataType(CATEGORY_NAME, 16, getSimpleName(Double.class) + "_OBJECT");
	public static final DataType BOOLEAN_OBJECT = new DataType(CATEGORY_NAME, 17, getSimpleName(Boolean.class) + "_OBJECT");
	public static final DataType CHAR_OBJECT = new DataType(CATEGORY_NAME, 18, getSimpleName(Character.class) + "_OBJECT");
	
	/**
	 * Names come from getSimpleName, e.g. "String", so getJavaDataType(Class) finds these by
	 * simple name.
	 */
	public static final DataType STRING = new DataType(CATEGORY_NAME, 21, getSimpleName(String.class));
	public static final DataType DATE = new DataType(CATEGORY_NAME, 22, getSimpleName(Date.class));
	public static final DataType OBJECT = new DataType(CATEGORY_NAME, 23, getSimpleName(Object.class));
	public static final DataType NULL = new DataType(CATEGORY_NAME, 24, "null");
	public static final DataType BIG_DECIMAL = new DataType(CATEGORY_NAME, 25, getSimpleName(BigDecimal.class));
	
	public static final DataType OBJECT_ARRAY = new DataType(CATEGORY_NAME, 31 ,"Object[]");
	public static final DataType BYTE_ARRAY = new DataType(CATEGORY_NAME, 32 ,"byte[]");
	public static final DataType CHAR_ARRAY = new DataType(CATEGORY_NAME, 33 ,"char[]");
	
	public static final DataType INVALID = new DataType(CATEGORY_NAME, 40 ,"invalid");
	
	static final DataType ONLY_DATE = new DataType(CATEGORY_NAME, 51, "only_date");
	static final DataType ONLY_TIME = new DataType(CATEGORY_NAME, 52, "only_time");
	
	private JavaDataType() {}
	
	static void registerDefinedDataType()
	{
		DataTypeFactory.register(JavaDataType.class);
	}
	
	static void registerConvertible()
	{
		// Edges are one-way, so each primitive/wrapper pair is listed in both directions.
		setAsConvertible(BYTE, BYTE_OBJECT);
		setAsConvertible(SHORT, SHORT_OBJECT);
		setAsConvertible(INT, INT_OBJECT);
		setAsConvertible(LONG, LONG_OBJECT);
		setAsConvertible(FLOAT, FLOAT_OBJECT);
		setAsConvertible(DOUBLE, DOUBLE_OBJECT);
		setAsConvertible(CHAR, CHAR_OBJECT);
		setAsConvertible(BOOLEAN, BOOLEAN_OBJECT);
		
		setAsConvertible(BYTE_OBJECT, BYTE);
		setAsConvertible(SHORT_OBJECT, SHORT);
		setAsConvertible(INT_OBJECT, INT);
		setAsConvertible(LONG_OBJECT, LONG);
		setAsConvertible(FLOAT_OBJECT, FLOAT);
		setAsConvertible(DOUBLE_OBJECT, DOUBLE);
		setAsConvertible(CHAR_OBJECT, CHAR);
		setAsConvertible(BOOLEAN_OBJECT, BOOLEAN);
		
		// automatic conversion
		
		setAsConvertible(BOOLEAN, BYTE); 
		// Together with the boolean→byte edge above this forms a one-way widening chain that
		// isConvertible follows transitively: boolean→byte→char→short→int makes boolean
		// convertible to int, and from there on to long, float and double.
		setAsConvertible(BYTE, CHAR);
		setAsConvertible(CHAR, SHORT);
		setAsConvertible(SHORT, INT);
		setAsConvertible(INT, LONG);
		setAsConvertible(INT, FLOAT);
		setAsConvertible(FLOAT, DOUBLE);
		setAsConvertible(LONG, BIG_DECIMAL);
		setAsConvertible(FLOAT, BIG_DECIMAL);
		
		setAsConvertible(DOUBLE, STRING);
		setAsConvertible(DATE, STRING);
		setAsConvertible(BIG_DECIMAL, STRING);
		
		setAsConvertible(STRING, OBJECT);
		
		setAsConvertible(DATE, LONG);
	}
	
	/**
	 * Text after the last dot of Class.getName. With no dot, lastIndexOf gives -1 and the whole
	 * name is kept, e.g. "int".
	 */
	static String getSimpleName(Class clazz)
	{
		String name = clazz.getName();
		return name.substring(name.lastIndexOf('.')+1);
	}
	
	/**
	 * Initialized after the constants, so getMaxType sees them all. getDeclaredFields includes the
	 * package-private ONLY_TIME, which gives 52, so the first getNewType call returns 53.
	 */
	private static int maxType = getMaxType();
	
	/**
	 * Synchronized, so concurrent callers never receive the same code.
	 */
	static synchronized int getNewType()
	{
		maxType++;
		return maxType;
	}
	
	private static void setAsConvertible(DataType from, DataType to)
	{
		DataTypeFactory.setAsConvertible(from, to);
	}
	
	private static int getMaxType()
	{
		// Starts at -1, so with no DataType fields the first new code would be 0.
		int maxType = -1;
		
		Field[] fields = JavaDataType.class.getDeclaredFields();
		
		for (int i = 0; i < fields.length; i++)
		{
			if (DataTypeFactory.isDataTypeField(fields[i]))
			{
				try
				{
					DataType dataType = (DataType)fields[i].get(null);
					
					int type = dataType.getType();
					if (type > maxType) {
						maxType = type;
					}
				}
				catch (IllegalArgumentException e) {}
				catch (IllegalAccessException e) {}
			}
		}
		
		return maxType;
	}
}
