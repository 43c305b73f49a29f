/*
 * Immutable descriptor of one type: a category name, an integer code and a type name.
 * DataTypeFactory caches instances under both code and name, and keys its conversion graph by the
 * "category.name" text from toString, so two instances with the same text share one graph node.
 */
package com.lansalix.xapi.data.datatype;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A representation of the Data Type
 * @see com.lansalix.xapi.data.datatype.DataTypeFactory
 * @see com.lansalix.xapi.data.datatype.PlatformDataType
 * @see com.lansalix.xapi.data.datatype.JavaDataType
 */
public class DataType
{
	private final String categoryName;
	private final int type;
	private final String typeName;
		
	DataType(String categoryName, int type, String typeName)
	{
		this.categoryName = categoryName;
		this.type = type;
		this.typeName = typeName;
	}
	
	public String getCategoryName()
	{
		return categoryName;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getTypeName()
	{
		return typeName;
	}
	
	public String toString()
	{
		// E.g. "JAVA.int"; DataTypeFactory uses this text as its graph-node key and in its
		// pair-cache keys.
		return categoryName + "."+ typeName;
	}
	
	
	
	/**
	 * Largest value among the class's public int fields, inherited ones included, read as statics.
	 * The running maximum starts at 0, so a class with no positive int field yields 0; fields that
	 * fail to read are logged at debug level and skipped.
	 */
	static int getMaxDefinitionValue(Class clazz)
	{
		Field[] fields = clazz.getFields();
		int count = fields.length;
		int max = 0;
		
		for (int i = 0; i < count ; i++)
		{
			try
			{
				// Matches primitive int only, so Integer fields are ignored.
				if ("int".equals(fields[i].getType().getName()))
				{
					int value = fields[i].getInt(null);
					if (value > max) max = value;
				}
			}
			catch(IllegalArgumentException ex)
			{
				Log log = LogFactory.getLog(DataType.class);
				if (log.isDebugEnabled())
				{
					log.debug("Invalid data type field: fields["+i+"]="+fields[i], ex);
				}
			}
			catch(IllegalAccessException ex)
			{
				Log log = LogFactory.getLog(DataType.class);
				if (log.isDebugEnabled())
				{
					log.debug("Could not access data type field: fields["+i+"]="+fields[i], ex);
				}
			}
		}
		
		return max;
	}
}
