/*
 * Defines the PLATFORM category constants and ties them to the JAVA category.
 * registerDefinedDataType registers them, then binds each PLATFORM type to a JAVA type and many
 * JAVA types to PLATFORM types; every bind is both a convertingMap entry and a graph edge.
 * registerConvertible adds widening and formatting edges among PLATFORM types, plus a few that
 * cross categories. getType and getDefaultSize first map any bound type to its PLATFORM code.
 */
package com.lansalix.xapi.data.datatype;

import com.lansalix.xapi.data.DataTypes;

public class PlatformDataType
{
	public static final String CATEGORY_NAME = "PLATFORM";
	
	public static final DataType UNDEFINED = new DataType(CATEGORY_NAME, 0, "undefined");
	public static final DataType NULL = new DataType(CATEGORY_NAME, 1, "null");
	public static final DataType STRING = new DataType(CATEGORY_NAME, 2, "string");
	public static final DataType INT = new DataType(CATEGORY_NAME, 3, "int");
	public static final DataType BOOLEAN = new DataType(CATEGORY_NAME, 4, "boolean");
	public static final DataType LONG = new DataType(CATEGORY_NAME, 5, "long");
	public static final DataType FLOAT = new DataType(CATEGORY_NAME, 6, "float");
	public static final DataType DOUBLE = new DataType(CATEGORY_NAME, 7, "double");
	public static final DataType BIG_DECIMAL = new DataType(CATEGORY_NAME, 8, "bigdecimal");
	public static final DataType DATE = new DataType(CATEGORY_NAME, 9, "date");
	public static final DataType TIME = new DataType(CATEGORY_NAME, 10, "time");
	public static final DataType DATE_TIME = new DataType(CATEGORY_NAME, 11, "datetime");
	
	public static final DataType BLOB = new DataType(CATEGORY_NAME, 12, "blob");
	
	public static final DataType DATASET = new DataType(CATEGORY_NAME, 21, "dataset");
	
	public static final DataType INVALID = new DataType(CATEGORY_NAME, 30, "invalid");
	
	private PlatformDataType() {}
	
	public static int getType(DataType dataType)
	{
		// E.g. JavaDataType.SHORT maps to PLATFORM.INT and returns 3; a PLATFORM type returns its
		// own code.
		return DataTypeFactory.getPlatformDataType(dataType).getType();
	}
	
	public static int getDefaultSize(DataType dataType)
	{
		// The size comes from DataTypes, keyed by the PLATFORM code that getType computes.
		return DataTypes.getDefaultSize(getType(dataType));
	}
	
	static void registerDefinedDataType()
	{
		DataTypeFactory.register(PlatformDataType.class);
		
		// PLATFORM→JAVA bindings, some sharing a target: UNDEFINED and DATASET both bind to
		// JAVA.Object, which binds back to UNDEFINED, so a DATASET taken to JAVA and back ends as
		// UNDEFINED. DATE and TIME go to the package-private ONLY_DATE and ONLY_TIME, and
		// DATE_TIME goes to JAVA.Date.
		DataTypeFactory.bindConverting(UNDEFINED, JavaDataType.OBJECT);
		DataTypeFactory.bindConverting(NULL, JavaDataType.NULL);
		DataTypeFactory.bindConverting(STRING, JavaDataType.STRING);
		DataTypeFactory.bindConverting(INT, JavaDataType.INT);
		DataTypeFactory.bindConverting(BOOLEAN, JavaDataType.BOOLEAN);
		DataTypeFactory.bindConverting(LONG, JavaDataType.LONG);
		DataTypeFactory.bindConverting(FLOAT, JavaDataType.FLOAT);
		DataTypeFactory.bindConverting(DOUBLE, JavaDataType.DOUBLE);
		DataTypeFactory.bindConverting(BIG_DECIMAL, JavaDataType.BIG_DECIMAL);
		DataTypeFactory.bindConverting(DATE, JavaDataType.ONLY_DATE);
		DataTypeFactory.bindConverting(TIME, JavaDataType.ONLY_TIME);
		DataTypeFactory.bindConverting(DATE_TIME, JavaDataType.DATE);
		DataTypeFactory.bindConverting(BLOB, JavaDataType.BYTE_ARRAY);
		DataTypeFactory.bindConverting(DATASET, JavaDataType.OBJECT);
		DataTypeFactory.bindConverting(INVALID, JavaDataType.INVALID);
		
		// JAVA→PLATFORM bindings, read by getPlatformDataType. Several JAVA types collapse onto
		// one PLATFORM type: byte, short and int all become INT, and char, Character_OBJECT and
		// char[] become STRING.
		DataTypeFactory.bindConverting(JavaDataType.BYTE, INT);
		DataTypeFactory.bindConverting(JavaDataType.SHORT, INT);
		DataTypeFactory.bindConverting(JavaDataType.INT, INT);
	    DataTypeFactory.bindConverting(JavaDataType.LONG, LONG);
	    DataTypeFactory.bindConverting(JavaDataType.FLOAT, FLOAT);
	    DataTypeFactory.bindConverting(JavaDataType.DOUBLE, DOUBLE);
	    DataTypeFactory.bindConverting(JavaDataType.BOOLEAN, BOOLEAN);
	    DataTypeFactory.bindConverting(JavaDataType.CHAR, STRING);
    
	    DataTypeFactory.bindConverting(JavaDataType.BYTE_OBJECT, INT);
	    DataTypeFactory.bindConverting(JavaDataType.SHORT_OBJECT, INT);
	    DataTypeFactory.bindConverting(JavaDataType.INT_OBJECT, INT);
	    DataTypeFactory.bindConverting(JavaDataType.LONG_OBJECT, LONG);
	    DataTypeFactory.bindConverting(JavaDataType.FLOAT_OBJECT, FLOAT);
	    DataTypeFactory.bindConverting(JavaDataType.DOUBLE_OBJECT, DOUBLE);
	    DataTypeFactory.bindConverting(JavaDataType.BOOLEAN_OBJECT, BOOLEAN);
	    DataTypeFactory.bindConverting(JavaDataType.CHAR_OBJECT, STRING);
	    
	    DataTypeFactory.bindConverting(JavaDataType.STRING, STRING);
	    DataTypeFactory.bindConverting(JavaDataType.ONLY_DATE, DATE);
	    DataTypeFactory.bindConverting(JavaDataType.ONLY_TIME, TIME);
	    DataTypeFactory.bindConverting(JavaDataType.DATE, DATE_TIME);
	    // Object and Object[] both map to UNDEFINED, not DATASET.
	    DataTypeFactory.bindConverting(JavaDataType.OBJECT, UNDEFINED);
	    DataTypeFactory.bindConverting(JavaDataType.NULL, NULL);
	    // BigDecimal is bound to BIG_DECIMAL when mapping from JAVA to PLATFORM.
	    DataTypeFactory.bindConverting(JavaDataType.BIG_DECIMAL, BIG_DECIMAL);
	    DataTypeFactory.bindConverting(JavaDataType.OBJECT_ARRAY, UNDEFINED);
	    DataTypeFactory.bindConverting(JavaDataType.BYTE_ARRAY, BLOB);
	    DataTypeFactory.bindConverting(JavaDataType.CHAR_ARRAY, STRING);
	    DataTypeFactory.bindConverting(JavaDataType.INVALID, INVALID);
	}
	
	static void registerConvertible()
	{
		// One-way edges inside PLATFORM. With the bind edges above, isConvertible follows them
		// across categories, e.g. PLATFORM.BOOLEAN→INT→LONG→STRING→JAVA.String.
		setAsConvertible(BOOLEAN, INT);
		
		setAsConvertible(INT, LONG);
		setAsConvertible(INT, FLOAT);
		setAsConvertible(FLOAT, DOUBLE);
		
		setAsConvertible(LONG, DOUBLE);
		setAsConvertible(LONG, BIG_DECIMAL);
		setAsConvertible(DOUBLE, BIG_DECIMAL);
		
		setAsConvertible(LONG, STRING);
		setAsConvertible(DOUBLE, STRING);
		setAsConvertible(BIG_DECIMAL, STRING);
		
		setAsConvertible(DATE, DATE_TIME);
		setAsConvertible(TIME, DATE_TIME);
		
		// LONG and DATE_TIME have edges both ways, so each is convertible to the other.
		setAsConvertible(LONG, DATE_TIME);
		setAsConvertible(DATE_TIME, LONG);
		
		setAsConvertible(DATE, STRING);
		setAsConvertible(TIME, STRING);
		setAsConvertible(DATE_TIME, STRING);
		
		// Edges only, with no convertingMap entries. JAVA.long→PLATFORM.BIG_DECIMAL is a new edge.
		// The others repeat edges that bindConverting already added, which the has() check in
		// setAsConvertible leaves unchanged.
		setAsConvertible(BIG_DECIMAL, JavaDataType.BIG_DECIMAL);
		setAsConvertible(JavaDataType.LONG, BIG_DECIMAL);
		
		setAsConvertible(DATE, JavaDataType.ONLY_DATE);
		setAsConvertible(TIME, JavaDataType.ONLY_TIME);
		
		setAsConvertible(JavaDataType.ONLY_DATE, DATE);
		setAsConvertible(JavaDataType.ONLY_TIME, TIME);
	}
	
	private static void setAsConvertible(DataType from, DataType to)
	{
		DataTypeFactory.setAsConvertible(from, to);
	}
}
