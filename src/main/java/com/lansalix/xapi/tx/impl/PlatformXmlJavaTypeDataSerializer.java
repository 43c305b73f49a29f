/*
 * Streams parameters and datasets as PlatformXml through a Writer, acting as a state machine
 * driven by call order. A caller sets the charset and converter, supplies a stream or writer,
 * calls writeHead, then writeVariable, then for each dataset writeDataSet, its header calls and
 * its rows, and finally writeTail. The field dataClass records the kind of element written last
 * and depth the current indentation, so the write methods first close or open the enclosing
 * Parameters, Dataset, ColumnInfo or Rows element as the transition demands. Values become text or
 * Base64 through the JavaTypeDataConverter and TypeConverter.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.DataTypes;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.data.util.TypeConverter;
import com.lansalix.xapi.tx.JavaTypeDataConverter;
import com.lansalix.xapi.tx.JavaTypeDataSerializer;
import com.lansalix.xapi.tx.PlatformException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes Java typed data in the PlatformXml format, encoding string values with <code>XmlCodec</code>.
 */
public class PlatformXmlJavaTypeDataSerializer implements JavaTypeDataSerializer {

	private Log log = LogFactory.getLog(PlatformXmlJavaTypeDataSerializer.class);
	
	private final static boolean NULL_IS_SINGLE_TAG = true;
	private final static boolean WRITE_NULL_VALUE = false;
	
	/**
	 * Line separator of the running platform, appended after every line that writeString and
	 * writeBinary write.
	 */
	private final static String NL = System.getProperty("line.separator");
	/**
	 * Ready-made indents for depths 0 to 5; from depth 6 up, one tab per level is written instead.
	 */
	private final static String[] TABS = { "", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t" };
	private final static String XML_NS = "http://www.nexacro.com/platform/dataset";
	private final static String VERSION = "5000";
	
	private PlatformCodec platformCodec = new PlatformCodec();
	private XmlCodec xmlCodec = new XmlCodec();

	/**
	 * Encoding for the writer, the XML declaration and string and blob conversions;
	 * setOutputStream reads it, so it must be set first to affect the stream.
	 */
	private String charset;
	private JavaTypeDataConverter dataConverter;
	private Writer out;
	/**
	 * Current nesting level and indent count; opens and closes must balance so it is back to 0 for
	 * </Root> and never negative, since writeString would then index TABS below zero.
	 */
	private int depth;
	/**
	 * Kind of element written last: null before anything, Variable.class inside Parameters,
	 * DataSet.class after a Dataset start tag, the header classes inside ColumnInfo, Object.class
	 * inside Rows.
	 */
	private Class dataClass;
	/**
	 * Regular column headers of the current dataset in call order, which writeRow matches to row
	 * values by position; constant headers are not added.
	 */
	private List columnHeaders = new ArrayList();
	

	@Override
	public void setProperty(String key, Object value) {
	}

	@Override
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public void setDataConverter(JavaTypeDataConverter dataConverter) {
		this.dataConverter = dataConverter;
	}

	@Override
	public void setOutputStream(OutputStream out) throws PlatformException {
		try {
			if (this.charset == null) {
				this.out = new OutputStreamWriter(out);
			} else {
				this.out = new OutputStreamWriter(out, charset);
			}
		} catch (UnsupportedEncodingException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	@Override
	public void setWriter(Writer out) throws PlatformException {
		this.out = out;
	}

	@Override
	public void writeHead() throws PlatformException {
		try {
			if (this.charset == null) {
				writeString(out, "<?xml version=\"1.0\"?>", depth);
			} else {
				writeString(out, "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>", depth);
			}
			writeString(out, "<Root xmlns=\"" + XML_NS + "\" ver=\"" + VERSION + "\">", depth);
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	@Override
	public void writeTail() throws PlatformException {
		try {
			if (dataClass == Variable.class) {
				writeString(out, "</Parameters>", --depth);
				--depth;
			} else if (dataClass == DataSet.class) {
				writeString(out, "</Dataset>", depth--);
			} else if (dataClass == ColumnHeader.class || dataClass == ConstantColumnHeader.class) {
				writeString(out, "</ColumnInfo>", --depth);
				writeString(out, "</Dataset>", --depth);
				--depth;
			} else if (dataClass == Object.class) {
				writeString(out, "</Rows>", --depth);
				writeString(out, "</Dataset>", --depth);
				--depth;
			}
			writeString(out, "</Root>", depth);
			out.flush();
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	@Override
	public void writeVariable(String varId, int dataType, Object value) throws PlatformException {
		try {
			if (dataClass == null) {
				// Example from depth 0: depth becomes 1, <Parameters> is written at 1 and depth is
				// left at 2 for the Parameter lines.
				++depth;
				writeString(out, "<Parameters>", depth++);
			}
			if (DataTypes.isBinary(dataType)) {
				writeBinaryVariable(varId, dataType, value);
			} else {
				writeStringVariable(varId, dataType, value);
			}
			dataClass = Variable.class;
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	@Override
	public void writeDataSet(String dataSetId) throws PlatformException {
		try {
			String dataSetAlias = dataSetId;
			if (log.isDebugEnabled()) {
				log.debug("Writing DataSet: name=" + dataSetId + ", alias=" + dataSetAlias);
			}
			if (dataClass == Variable.class) {
				writeString(out, "</Parameters>", --depth);
			} else if (dataClass == DataSet.class) {
				// The previous dataset had no columns, so its end tag shares the current depth
				// with the new start tag.
				writeString(out, "</Dataset>", depth);
			} else if (dataClass == ColumnHeader.class || dataClass == ConstantColumnHeader.class) {
				columnHeaders.clear();
				writeString(out, "</ColumnInfo>", --depth);
				writeString(out, "</Dataset>", --depth);
			} else if (dataClass == Object.class) {
				columnHeaders.clear();
				writeString(out, "</Rows>", --depth);
				writeString(out, "</Dataset>", --depth);
			} else {
				++depth;
			}
			writeString(out, "<Dataset id=\"" + dataSetAlias + "\">", depth);
			dataClass = DataSet.class;
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	@Override
	public void writeDataSetHeader(String colId, int dataType, int size) throws PlatformException {
		try {
			if (dataClass == DataSet.class) {
				++depth;
				writeString(out, "<ColumnInfo>", depth++);
			}
			columnHeaders.add(new ColumnHeader(colId, dataType, size));
			writeDefaultColumnHeader(colId, dataType, size);
			dataClass = ColumnHeader.class;
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	@Override
	public void writeDataSetConstantHeader(String colId, int dataType, int size, Object value)
			throws PlatformException {
		try {
			if (dataClass == DataSet.class) {
				++depth;
				writeString(out, "<ColumnInfo>", depth++);
			}
			writeConstantColumnHeader(colId, dataType, size, value);
			dataClass = ConstantColumnHeader.class;
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	@Override
	public void writeDataSetRow(Object[] columns) throws PlatformException {
		try {
			if (dataClass == ColumnHeader.class || dataClass == ConstantColumnHeader.class) {
				writeString(out, "</ColumnInfo>", --depth);
				writeString(out, "<Rows>", depth++);
			}
			writeRow(columnHeaders, columns);
			dataClass = Object.class;
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	/**
	 * A null or unconvertible value yields a self-closing Parameter with no text.
	 */
	private void writeStringVariable(String varId, int dataType, Object value) throws IOException {
		String dataTypeStr = getDataType(dataType);
		String valueStr = getStringValue(dataType, value);
		int size = (valueStr == null) ? 0 : valueStr.length();
		StringBuffer buffer = new StringBuffer(size + 64);
		buffer.append("<Parameter id=\"").append(varId);
		buffer.append("\" type=\"").append(dataTypeStr);
		if (valueStr == null) {
			buffer.append("\"/>");
		} else {
			buffer.append("\">").append(valueStr);
			buffer.append("</Parameter>");
		}
		writeString(out, buffer.toString(), depth);
	}

	private void writeBinaryVariable(String varId, int dataType, Object value) throws IOException {
		String dataTypeStr = getDataType(dataType);
		byte[] byteValue = getBinaryValue(dataType, value);
		if (byteValue == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<Parameter id=\"").append(varId);
			buffer.append("\" type=\"").append(dataTypeStr);
			buffer.append("\"/>");
			writeString(out, buffer.toString(), depth);
		} else {
			String start = "<Parameter id=\"" + varId + "\" type=\"" + dataTypeStr + "\" encrypt=\"base64\">";
			String end = "</Parameter>";
			writeBinary(out, byteValue, start, end, depth);
		}
	}

	/**
	 * Type 13 and binary types are marked with encrypt="base64".
	 */
	private void writeDefaultColumnHeader(String colId, int dataType, int size) throws IOException {
		String dataTypeStr = getDataType(dataType);
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("<Column id=\"").append(colId);
		buffer.append("\" type=\"").append(dataTypeStr);
		buffer.append("\" size=\"").append(size);
		if ((dataType == 13) || (DataTypes.isBinary(dataType))) {
			buffer.append("\" encrypt=\"").append("base64");
		}
		buffer.append("\"/>");
		writeString(out, buffer.toString(), depth);
	}

	private void writeConstantColumnHeader(String colId, int dataType, int size, Object value) throws IOException {
		if (DataTypes.isBinary(dataType)) {
			writeBinaryColumnHeader(colId, dataType, size, value);
		} else {
			writeStringColumnHeader(colId, dataType, size, value);
		}
	}

	private void writeStringColumnHeader(String colId, int dataType, int size, Object value) throws IOException {
		// Type 13 is treated as type 2 here, so its value is converted and written as escaped
		// text.
		if (dataType == 13) {
			dataType = 2;
		}
		String dataTypeStr = getDataType(dataType);
		String valueStr = getStringValue(dataType, value);
		int valueSize = (valueStr == null) ? 0 : valueStr.length();
		StringBuffer buffer = new StringBuffer(valueSize + 64);
		buffer.append("<ConstColumn id=\"").append(colId);
		buffer.append("\" type=\"").append(dataTypeStr);
		buffer.append("\" size=\"").append(size);
		if (valueStr != null) {
			buffer.append("\" value=\"").append(valueStr);
		}
		buffer.append("\"/>");
		writeString(out, buffer.toString(), depth);
	}

	/**
	 * Puts the Base64 text into the value attribute and closes with an explicit end tag; a null
	 * value writes only id, type and size.
	 */
	private void writeBinaryColumnHeader(String colId, int dataType, int size, Object value) throws IOException {
		String dataTypeStr = getDataType(dataType);
		byte[] byteValue = getBinaryValue(dataType, value);
		if (byteValue == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<ConstColumn id=\"").append(colId);
			buffer.append("\" type=\"").append(dataTypeStr);
			buffer.append("\" size=\"").append(size);
			buffer.append("\"/>");
			writeString(out, buffer.toString(), depth);
		} else {
			String start = "<ConstColumn id=\"" + colId + "\" type=\"" + dataTypeStr + "\" size=\""
					+ size + "\" encrypt=\"base64\" value=\"";
			String end = "\"></ConstColumn>";
			writeBinary(out, byteValue, start, end, depth);
		}
	}

	private void writeRow(List headers, Object[] values) throws IOException {
		String valueStr;
		byte[] byteValue;
		writeString(out, "<Row>", depth++);
		// Values beyond the headers, or headers beyond the values, are ignored: with 3 headers and
		// 5 values only the first 3 are written.
		int size = Math.min(headers.size(), values.length);
		for (int i = 0; i < size; ++i) {
			ColumnHeader header = (ColumnHeader) headers.get(i);
			String colId = header.getName();
			int dataType = header.getDataType();
			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				byteValue = getBinaryValue(dataType, values[i]);
				// A null result leaves the column out of the Row instead of writing an empty Col.
				if (byteValue != null) {
					String start = "<Col id=\"" + colId + "\">";
					String end = "</Col>";
					writeBinary(out, byteValue, start, end, depth);
				}
			} else {
				valueStr = getStringValue(dataType, values[i]);
				if (valueStr != null) {
					writeString(out, "<Col id=\"" + colId + "\">" + valueStr + "</Col>", depth);
				}
			}
		}
		writeString(out, "</Row>", --depth);
	}

	/**
	 * Coerces value through dataConverter to the Java type for dataType, then formats it with
	 * TypeConverter into type 2, the code handled here as string; string values are also escaped
	 * through encode. Null input gives null.
	 */
	private String getStringValue(int dataType, Object value) {
		if (value == null)
			return null;
		switch (dataType) {
		case 2: {
			String strValue = dataConverter.toString(value, charset);
			return encode(strValue);
		}
		case 3: {
			int intValue = dataConverter.toInt(value);
			return (String) TypeConverter.convert(intValue, 2);
		}
		case 4: {
			boolean boolValue = dataConverter.toBoolean(value);
			return boolValue ? "1" : "0";
		}
		case 5: {
			long longValue = dataConverter.toLong(value);
			return (String) TypeConverter.convert(longValue, 2);
		}
		case 6: {
			float floatValue = dataConverter.toFloat(value);
			return (String) TypeConverter.convert(floatValue, 2);
		}
		case 7: {
			double doubleValue = dataConverter.toDouble(value);
			return (String) TypeConverter.convert(doubleValue, 2);
		}
		case 8: {
			BigDecimal decimalValue = dataConverter.toBigDecimal(value);
			return (String) TypeConverter.convert(decimalValue, 2);
		}
		case 9:
		case 10:
		case 11: {
			Date dateValue = dataConverter.toDateTime(value);
			return (String) TypeConverter.convert(dateValue, 2);
		}
		case 12: {
			byte[] blobValue = dataConverter.toBlob(value, charset);
			return (String) TypeConverter.convert(blobValue, 2);
		}
		}
		// Types without a case give null, which callers treat as no value.
		return null;
	}

	/**
	 * Same coercion as getStringValue, but converted with TypeConverter to type 12, the code
	 * handled here as blob, for Base64 output.
	 */
	private byte[] getBinaryValue(int dataType, Object value) {
		if (value == null) {
			return null;
		}
		switch (dataType) {
		case 2: {
			String strValue = dataConverter.toString(value, charset);
			return (byte[]) TypeConverter.convert(strValue, 12);
		}
		case 3: {
			int intValue = dataConverter.toInt(value);
			return (byte[]) TypeConverter.convert(intValue, 12);
		}
		case 4: {
			boolean boolValue = dataConverter.toBoolean(value);
			return (byte[]) TypeConverter.convert(boolValue, 12);
		}
		case 5: {
			long longValue = dataConverter.toLong(value);
			return (byte[]) TypeConverter.convert(longValue, 12);
		}
		case 6: {
			float floatValue = dataConverter.toFloat(value);
			return (byte[]) TypeConverter.convert(floatValue, 12);
		}
		case 7: {
			double doubleValue = dataConverter.toDouble(value);
			return (byte[]) TypeConverter.convert(doubleValue, 12);
		}
		case 8: {
			BigDecimal decimalValue = dataConverter.toBigDecimal(value);
			return (byte[]) TypeConverter.convert(decimalValue, 12);
		}
		case 9:
		case 10:
		case 11: {
			Date dateValue = dataConverter.toDateTime(value);
			return (byte[]) TypeConverter.convert(dateValue, 12);
		}
		case 12: {
			byte[] blobValue = dataConverter.toBlob(value, charset);
			return (byte[]) TypeConverter.convert(blobValue, 12);
		}
		}
		return null;
	}

	/**
	 * Depth 0 gets no indent, 1 to 5 use a TABS entry and deeper levels one tab per level, so
	 * depth 7 writes seven tabs.
	 */
	private void writeString(Writer out, String str, int depth) throws IOException {
		if (depth == 0) {
			out.write(str);
			out.write(NL);
		} else if (depth < TABS.length) {
			out.write(TABS[depth]);
			out.write(str);
			out.write(NL);
		} else {
			for (int i = 0; i < depth; ++i) {
				out.write(TABS[1]);
			}
			out.write(str);
			out.write(NL);
		}
	}

	/**
	 * Writes start, the Base64 text and end as one line, indented as in writeString.
	 */
	private void writeBinary(Writer out, byte[] value, String start, String end, int depth) throws IOException {
		if (depth == 0) {
			out.write(start);
			String encodeBytes = Base64.encodeBytes(value, 8);
			out.write(encodeBytes);
			out.write(end);
			out.write(NL);
		} else if (depth < TABS.length) {
			out.write(TABS[depth]);
			out.write(start);
			String encodeBytes = Base64.encodeBytes(value, 8);
			out.write(encodeBytes);
			out.write(end);
			out.write(NL);
		} else {
			for (int i = 0; i < depth; ++i) {
				out.write(TABS[1]);
			}
			out.write(start);
			String encodeBytes = Base64.encodeBytes(value, 8);
			out.write(encodeBytes);
			out.write(end);
			out.write(NL);
		}
	}

	/**
	 * The returned name fills the type attribute, while the value text still follows the original
	 * type: a type 5 value goes through toLong but is labelled with the name of type 8.
	 */
	private String getDataType(int dataType) {
		// some types are written under the type name of another type
		if (dataType == 4) {
			return DataTypes.toStringType(3);
		}
		if (dataType == 5) {
			return DataTypes.toStringType(8);
		}
		if (dataType == 7) {
			return DataTypes.toStringType(6);
		}
		if (dataType == 13) {
			return DataTypes.toStringType(12);
		}
		return DataTypes.toStringType(dataType);
	}

	/**
	 * XmlCodec escapes the output of PlatformCodec; null passes through unchanged.
	 */
	private String encode(String str) {
		if (str == null)
			return str;
		return xmlCodec.encode(platformCodec.encode(str));
	}
}
