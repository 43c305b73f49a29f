/*
 * Registry and conversion graph for DataType constants. The static block first registers the
 * constants of each category, then adds their conversion edges. cacheMap answers lookups by code
 * or name, and convertingMap maps a type to its counterpart in another category. nodeMap and Node
 * form a directed graph whose reachability answers isConvertible; convertibleCacheMap memoises
 * those answers until an edge is added.
 */
package com.lansalix.xapi.data.datatype;

import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.util.PlatformGlobals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataTypeFactory
{
	public static DataType NULL = JavaDataType.NULL;
	
	/**
	 * Keys are upper-cased "CATEGORY.code" and "CATEGORY.NAME" strings, two per registered type,
	 * which makes lookups case-insensitive.
	 */
	private static Map cacheMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Maps "category.name->TARGETCATEGORY", e.g. "JAVA.int->PLATFORM", to the target type, so a
	 * source has one target per category and the last bind wins.
	 */
	private static Map convertingMap = new HashMap();
	/**
	 * Graph nodes keyed by DataType.toString, created on a type's first edge, so a type that was
	 * never linked has no node.
	 */
	private static Map nodeMap = new HashMap();
	/**
	 * Memoised isConvertible answers keyed by getPairKey; cleared whenever a new edge could turn a
	 * cached false into true.
	 */
	private static Map convertibleCacheMap = new HashMap();
	
	private static final String CONVERSION_BOOLEAN_STRING_KEY = "platform.data.DataType.conversion.booleanstring";

	
	static
	{
		JavaDataType.registerDefinedDataType();
		PlatformDataType.registerDefinedDataType();
		SqlDataType.registerDefinedDataType();
		
		JavaDataType.registerConvertible();
		PlatformDataType.registerConvertible();
		SqlDataType.registerConvertible();
	}
	
	public static DataType getJavaDataType(int type)
	{
		return getDataType("JAVA", type);
	}
	public static DataType getJavaDataType(String name)
	{
		return getDataType("JAVA", name);
	}
	/**
	 * Tries the simple class name, then the full name; otherwise it registers a new JAVA type
	 * named by the full name, with the next code from getNewType, which the second lookup finds on
	 * later calls. E.g. int.class finds JAVA.int. The method is synchronized, so two threads
	 * cannot both create a type for one class.
	 */
	public static synchronized DataType getJavaDataType(Class clazz)
	{
		String typeName = JavaDataType.getSimpleName(clazz);
		
		DataType dataType = getJavaDataType(typeName);
		if (dataType != null) return dataType;
		
		typeName = clazz.getName();
		dataType = getJavaDataType(typeName);
		if (dataType != null) return dataType;
		
		int type = JavaDataType.getNewType();
		dataType = new DataType("JAVA", type, clazz.getName());
		
		register(dataType);
		
		return dataType;
	}
	public static DataType getJavaDataType(DataType dataType)
	{
		if (dataType == null) {
			return null;
		}
		if ("JAVA".equalsIgnoreCase(dataType.getCategoryName())) {
			return dataType;
		}
		
		// No upper-casing here, so the key must match the text bindConverting built exactly,
		// including case.
		String convertingKey = dataType.getCategoryName() + "." + dataType.getTypeName() + "->" + "JAVA";
		
		return (DataType)convertingMap.get(convertingKey);
	}
	
	public static DataType getPlatformDataType(int type)
	{
		return getDataType("PLATFORM", type);
	}
	public static DataType getPlatformDataType(String name)
	{
		return getDataType("PLATFORM", name);
	}
	public static DataType getPlatformDataType(DataType dataType)
	{
		if (dataType == null) {
			return null;
		}
		if ("PLATFORM".equalsIgnoreCase(dataType.getCategoryName())) {
			return dataType;
		}
		
		// A non-JAVA type is routed through its JAVA binding first. A JAVA type passes unchanged,
		// so JavaDataType.SHORT builds "JAVA.short->PLATFORM" and yields PLATFORM.INT.
		DataType javaDataType = getJavaDataType(dataType);
		
		String convertingKey = javaDataType.getCategoryName() + "." + javaDataType.getTypeName() + "->" + "PLATFORM";
		
		return (DataType)convertingMap.get(convertingKey);
	}
	
	public static DataType getSqlDataType(int type)
	{
		return getDataType("SQL", type);
	}
	
	public static DataType getSqlDataType(String name)
	{
		return getDataType("SQL", name);
	}
	
	public static DataType getSqlDataType(DataType dataType)
	{
		if (dataType == null) {
			return null;
		}
		if ("SQL".equalsIgnoreCase(dataType.getCategoryName())) {
			return dataType;
		}
		
		DataType javaDataType = getJavaDataType(dataType);
		
		String convertingKey = javaDataType.getCategoryName() + "." + javaDataType.getTypeName() + "->" + "SQL";
		
		return (DataType)convertingMap.get(convertingKey);
	}
	
	public static DataType getDataType(String categoryName, int type)
	{
		if (categoryName == null) return null;
		
		// E.g. ("platform", 3) becomes "PLATFORM.3" and finds PlatformDataType.INT.
		String cacheKey = categoryName + "."+ type;
		return (DataType)cacheMap.get(cacheKey.toUpperCase());
	}
	public static DataType getDataType(String categoryName, String name)
	{
		if (categoryName == null) return null;
		if (name == null) return null;
		
		String cacheKey = categoryName + "."+ name;
		return (DataType)cacheMap.get(cacheKey.toUpperCase());
	}
	
	public static DataType getDataTypeOfValue(Object value)
	{
		// A null value yields the JAVA-category NULL constant; the matches below return PLATFORM
		// types.
		if (value == null) return NULL;
		
		
		if (value instanceof String)
		{
			// The property defaults to true, so "TRUE" or "false" in any case reports BOOLEAN;
			// setting the property to false keeps such strings as STRING.
			boolean conversion = PlatformGlobals.getBooleanProperty(CONVERSION_BOOLEAN_STRING_KEY, true);
			if ((((String)value).equalsIgnoreCase("true") || ((String)value).equalsIgnoreCase("false")) && conversion) {
				return PlatformDataType.BOOLEAN;
			}
			
			return PlatformDataType.STRING;
		}
		if (value instanceof Integer) return PlatformDataType.INT;
		if (value instanceof Boolean) return PlatformDataType.BOOLEAN;
		if (value instanceof Long) return PlatformDataType.LONG;
		if (value instanceof Float) return PlatformDataType.FLOAT;
		if (value instanceof Double) return PlatformDataType.DOUBLE;
		if (value instanceof BigDecimal) return PlatformDataType.BIG_DECIMAL;
		// instanceof also matches Date subclasses. Types not listed, such as Short or Byte, fall
		// through to UNDEFINED.
		if (value instanceof Date) return PlatformDataType.DATE;
		if (value instanceof byte[]) return PlatformDataType.BLOB;
		if (value instanceof DataSet) return PlatformDataType.DATASET;
		
		return PlatformDataType.UNDEFINED;
	}
	
	/**
	 * getFields sees only public fields, so package-private constants such as
	 * JavaDataType.ONLY_DATE are not cached by code or name, though they still take part in
	 * bindings and edges.
	 */
	public static void register(Class clazz)
	{
		Field[] fields = clazz.getFields();
		int count = fields.length;
		
		for (int i = 0; i <count ; i++)
		{
			try
			{
				if (isDataTypeField(fields[i]))
				{
					DataType dataType = (DataType)fields[i].get(null);
					
					register(dataType);
				}
			}
			catch(IllegalArgumentException ex)
			{
				Log log = LogFactory.getLog(DataTypeFactory.class);
				if (log.isDebugEnabled())
				{
					log.debug("Could not register data type: fields["+i+"]="+fields[i], ex);
				}
			}
			catch(IllegalAccessException ex)
			{
				Log log = LogFactory.getLog(DataTypeFactory.class);
				if (log.isDebugEnabled())
				{
					log.debug("Could not register data type: fields["+i+"]="+fields[i], ex);
				}
			}
		}
	}
	/**
	 * Puts in both the code key and the name key; a later type with the same category and code or
	 * name replaces the earlier one. Null types and null categories are ignored.
	 */
	public static synchronized void register(DataType dataType)
	{
		if (dataType == null) {
			return;
		}
		
		String categoryName = dataType.getCategoryName();
		if (categoryName == null) {
			return;
		}
		
		String typeCacheKey = categoryName + "."+ dataType.getType();
		
		cacheMap.put(typeCacheKey.toUpperCase(), dataType);
		
		String nameCacheKey = categoryName + "."+ dataType.getTypeName();
		
		cacheMap.put(nameCacheKey.toUpperCase(), dataType);
	}
	
	public static void bindConverting(DataType from, DataType to)
	{
		// Also adds a graph edge, so every bound pair counts as convertible.
		String convertingKey = from.getCategoryName() + "." + from.getTypeName() + "->" + to.getCategoryName();
		
		convertingMap.put(convertingKey, to);
		
		setAsConvertible(from, to);
	}
	

	public static synchronized boolean isConvertible(DataType from, DataType to)
	{
		if ((from == null) || (to == null)) return false;
		
		String pairKey = getPairKey(from, to);
		
		Boolean isConvertible = (Boolean)convertibleCacheMap.get(pairKey);
		
		if (isConvertible != null) {
			return isConvertible.booleanValue();
		}
		
		// A from type without a node has no edges and answers false, and that answer is not
		// cached.
		Node fromNode = (Node)nodeMap.get(from.toString());
		
		Node toNode = new Node(to);
		
		if (fromNode == null) return false;
				
		// A fresh key per search makes the visit marks left in nodes by earlier searches count as
		// unvisited.
		String searchKey = "" + Thread.currentThread().hashCode() + ":" + Math.random();
		
		// Depth-first reachability, transitive and across categories: e.g.
		// JAVA.int→long→BigDecimal→String makes int convertible to String. A type with a node is
		// convertible to itself.
		isConvertible = new Boolean(fromNode.isLinkedTo(toNode, searchKey));
		
		convertibleCacheMap.put(pairKey, isConvertible);
		
		return isConvertible;
	}
	
	public static synchronized void setAsConvertible(DataType from, DataType to)
	{
		Node fromNode = (Node)nodeMap.get(from.toString());
		
		if (fromNode == null)
		{
			fromNode = new Node(from);
			
			nodeMap.put(from.toString(), fromNode);
		}
		
		Node toNode = (Node)nodeMap.get(to.toString());
		
		if (toNode == null)
		{
			toNode = new Node(to);
			
			nodeMap.put(to.toString(), toNode);
		}
		
		// A duplicate edge returns here, leaving the cache intact.
		if (fromNode.has(toNode)) {
			return;
		}
		
		fromNode.addAsToNode(toNode);
		
		convertibleCacheMap.clear();
	}
	
	
	/**
	 * True only for static final fields whose current value's class is exactly DataType; a field
	 * that cannot be read counts as false.
	 */
	static boolean isDataTypeField(Field field)
	{
		if (!Modifier.isFinal(field.getModifiers())) {
			return false;
		}
		if (!Modifier.isStatic(field.getModifiers())) {
			return false;
		}
		
		try
		{
			return field.get(null).getClass() == DataType.class;
		}
		catch (IllegalArgumentException e) {}
		catch (IllegalAccessException e) {}
		return false;
	}
	
	private static String getPairKey(DataType from, DataType to)
	{
		return from.toString() + "->" + to.toString();
	}

	/**
	 * Graph vertex: toNodeList holds its direct successors, and currentSearchKey marks the search
	 * that last visited it. isLinkedTo runs only under the lock isConvertible holds, so two
	 * searches never mix their marks.
	 */
	private static class Node
	{
		private final String name;
		private final List toNodeList;
		private String currentSearchKey;
		
		private Node(DataType dataType)
		{
			this.name = dataType.toString();
			this.toNodeList = new ArrayList();
		}
		
		public boolean isLinkedTo(Node targetNode, String searchKey)
		{
			// a node already visited in this search is skipped to avoid cycles
			if (searchKey.equals(currentSearchKey)) return false;
			currentSearchKey = searchKey;
			
			if (this.name.equals(targetNode.name)) {
				return true;
			}
			
			Iterator iter = this.toNodeList.iterator();
			
			while(iter.hasNext())
			{
				Node toNode = (Node)iter.next();
				if (toNode.isLinkedTo(targetNode, searchKey))
				{
					return true;
				}
			}
			
			return false;
		}
		
		private void addAsToNode(Node node)
		{
			this.toNodeList.add(node);
		}
		
		private boolean has(Node node)
		{
			return this.toNodeList.contains(node);
		}
	}
}
