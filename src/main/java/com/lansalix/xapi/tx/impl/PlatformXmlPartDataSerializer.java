/*
 * Writes a Platform XML document to a Writer by hand, streaming it out as calls arrive. writeHead
 * emits the XML declaration and opens Root; any mix of writeVariable and writeDataSet calls
 * follows; writeTail closes whatever is still open. The field data remembers the last object
 * written, so each call knows whether a Parameters element or a Dataset/Rows pair must be closed
 * before it opens its own. The field depth is the shared nesting level that every helper uses for
 * indentation. Rows are filtered by the DataSet save type, text goes through PlatformCodec then
 * XmlCodec, and binary or file-loaded binary values are written as Base64.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.DataTypes;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.tx.DataTypeChanger;
import com.lansalix.xapi.tx.PartDataSerializer;
import com.lansalix.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>PlatformXmlPartDataSerializer</code> serializes a Nexacro Platform XML data. ErrorCode and
 * ErrorMsg are not written in data serialization.
 * 
 * <p>
 * <code>PlatformXmlPartDataSerializer</code> does not use <code>Document</code> object of JAXP.
 * </p>
 * 
 */
public class PlatformXmlPartDataSerializer implements PartDataSerializer {
	private Log log = LogFactory.getLog(PlatformXmlPartDataSerializer.class);
	
	private static final boolean NULL_IS_SINGLE_TAG = true;
	private static final boolean WRITE_NULL_VALUE = false;

	/**
	 * The host line separator, so line endings in the output depend on the JVM running it.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * Indentation strings for depths 0 to 5; writeString, writeBinary and writeDepth build deeper
	 * levels by repeating TABS[1].
	 */
	private static final String[] TABS = {
		"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"
	};
	private static final String XML_NS = "http://www.nexacro.com/platform/dataset";
	private static final String VERSION = "5000";
	
	private static final int BUFFER_SIZE = 4096;

	private PlatformCodec platformCodec = new PlatformCodec();
	private XmlCodec xmlCodec = new XmlCodec();
	/**
	 * Read buffer created lazily by getBuffer and reused by every loadFile call on this instance.
	 */
	private byte[] buffer;
	/**
	 * When null, setOutputStream uses the platform default encoding and writeHead omits the
	 * encoding attribute.
	 */
	private String charset;
	private DataTypeChanger dataTypeChanger;
	private Writer out;
	/**
	 * Current nesting level: Root sits at 0, Parameters or Dataset at 1, Parameter or
	 * ColumnInfo/Rows at 2, Row at 3 and Col at 4.
	 */
	private int depth;
	/**
	 * The last Variable or DataSet written, null until the first one; it decides what must be
	 * closed next.
	 */
	private Object data;

	/**
	 * Every property key and value is ignored.
	 */
	@Override
	public void setProperty(String key, Object value) {
	}

	@Override
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
		this.dataTypeChanger = dataTypeChanger;
	}

	/**
	 * The charset must be set before this call, because the writer's encoding is fixed when it is
	 * created here.
	 */
	@Override
	public void setOutputStream(OutputStream out) throws PlatformException {
		try {
			if (charset == null) {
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

	/**
	 * On a fresh instance depth is 0, so the declaration and Root are unindented; Root stays open
	 * until writeTail.
	 */
	@Override
	public void writeHead() throws PlatformException {
		try {
			if (charset == null) {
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

	/**
	 * Closes what the last write left open: after a variable depth is 2, so Parameters closes at
	 * 1; after a DataSet depth is 3, so Rows closes at 2 and Dataset at 1. Both paths end at 0 for
	 * Root, and with nothing written only Root is closed.
	 */
	@Override
	public void writeTail() throws PlatformException {
		try {
			if (data instanceof Variable) {
				depth--;		// </Parameters>
				writeString(out, "</Parameters>", depth);
				depth--;
			} else if (data instanceof DataSet) {
				depth--;		// </Rows>
				writeString(out, "</Rows>", depth);
				depth--;
				writeString(out, "</Dataset>", depth);
				depth--;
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
	public void writeVariable(Variable var) throws PlatformException {
		try {
			// The first variable opens <Parameters>; depth goes 0 to 1 for the element and 1
			// to 2 for its children. A variable written after a DataSet closes it and opens a new
			// <Parameters>.
			if (data instanceof DataSet) {
				depth--;		// </Rows>
				writeString(out, "</Rows>", depth);
				depth--;		// </Dataset>
				writeString(out, "</Dataset>", depth);
				writeString(out, "<Parameters>", depth);
				depth++;
			} else if (data == null) {
				depth++;
				writeString(out, "<Parameters>", depth);
				depth++;
			}
			// Binary types take the Base64 path; every other type is written as text.
			if (DataTypes.isBinary(var.getType())) {
				writeBinaryVariable(var);
			} else {
				writeStringVariable(var);
			}
			out.flush();
			// Recorded only after a successful write, so a failed call leaves the closing logic
			// unchanged.
			data = var;
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	@Override
	public void writeDataSet(DataSet ds) throws PlatformException {
		try {
			String name = ds.getName();
			String alias = ds.getAlias();

			if (log.isDebugEnabled()) {
				log.debug("Writing DataSet: name=" +
				(name != null ? URLEncoder.encode(name, "UTF-8") : null) +
				", alias=" +
				(alias != null ? URLEncoder.encode(alias, "UTF-8") : null) +
				", columnCount=" + ds.getColumnCount() +
				", rowCount=" + ds.getRowCount() +
				", removedRowCount=" + ds.getRemovedRowCount());
			}

			// The test is on identity: only the same instance appends its rows into the still-open
			// Rows element, while an equal but distinct DataSet opens a new Dataset.
			if (data == ds) {
				// same DataSet written again: append its rows only
				int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);
				writeRowData(ds, dataTypes);
			} else {
				// Each branch leaves depth at 1 before Dataset opens: after a variable 2 becomes
				// 1, after another DataSet 3 becomes 1 via two closes, and on the first object 0
				// becomes 1.
				if (data instanceof Variable) {
					depth--;
					writeString(out, "</Parameters>", depth);
				} else if (data instanceof DataSet) {
					depth--;		// </Rows>
					writeString(out, "</Rows>", depth);
					depth--;		// </Dataset>
					writeString(out, "</Dataset>", depth);
				} else {
					depth++;
				}

				// write Dataset
				writeString(out, "<Dataset id=\"" + alias + "\">", depth);
				depth++;

				// write ColumnInfo
				int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);
				writeColumns(ds, dataTypes);

				// write Rows
				writeString(out, "<Rows>", depth);
				// Depth is now 3, which writeTail, writeVariable and a later writeDataSet rely on
				// when closing Rows and Dataset.
				depth++;

				writeRowData(ds, dataTypes);
			}

			out.flush();
			data = ds;
		} catch (IOException ex) {
			String contentType = "PlatformXml";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	/**
	 * A null value gives a self-closing Parameter, while an empty string gives an opening and
	 * closing tag with no content.
	 */
	private void writeStringVariable(Variable var) throws IOException {
		String name = var.getName();
		String type = getDataType(var.getType());
		String value = getStringValue(var);
		int length = value == null ? 0 : value.length();
		// The capacity is only a size hint for the value plus the markup.
		StringBuffer buffer = new StringBuffer(length + 64);
		buffer.append("<Parameter id=\"").append(name);	
		buffer.append("\" type=\"").append(type);
		if (value == null) {
			buffer.append("\"/>");
		} else {
			buffer.append("\">").append(value);
			buffer.append("</Parameter>");
		}
		writeString(out, buffer.toString(), depth);
	}

	/**
	 * A null blob gives a self-closing element without the encrypt attribute; a non-null blob is
	 * written as Base64 between the tags.
	 */
	private void writeBinaryVariable(Variable var) throws IOException {
		String name = var.getName();
		String type = getDataType(var.getType());	 
		byte[] value = getBinaryValue(var);
		if (value == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<Parameter id=\"").append(name);	
			buffer.append("\" type=\"").append(type);
			buffer.append("\"/>");
			writeString(out, buffer.toString(), depth);
		} else {
			String prefix = "<Parameter id=\"" + name +
					"\" type=\"" + type +
					"\" encrypt=\"base64\">";
			String suffix = "</Parameter>";
			writeBinary(out, value, prefix, suffix, depth);
		}
	}

	/**
	 * Type 4 always yields "1" or "0" and is never null; type 2 is escaped through encode; other
	 * types are returned as getString gives them, and a null stays null so the caller writes a
	 * self-closing tag.
	 */
	private String getStringValue(Variable var) {
		int dataType = var.getType();
		if (dataType == 4) {
			return var.getBoolean() ? "1" : "0";
		}
		String value = var.getString();
		if (value == null) {
			return value;
		}
		if (dataType == 2) {
			return encode(value);
		}
		return value;
	}

	private byte[] getBinaryValue(Variable var) {
		return var.getBlob();
	}

	/**
	 * ColumnInfo is written at depth 2 and its entries at 3. Header type 0 is a regular column and
	 * 1 a constant; any other type aborts with an IOException that writeDataSet turns into a
	 * PlatformException. All constants are written before all regular columns whatever their
	 * index, so columns [a regular, b constant] come out as ConstColumn b, then Column a.
	 */
	private void writeColumns(DataSet ds, int[] dataTypes) throws IOException {
		writeString(out, "<ColumnInfo>", depth++);

		int count = ds.getColumnCount();
		StringBuffer defaultBuffer = new StringBuffer();
		StringBuffer constantBuffer = new StringBuffer();
		
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			int dataType = dataTypes[i];
			if (header.getType() == 0) {
				writeDefaultColumnHeader(defaultBuffer, header, dataType);
			} else if (header.getType() == 1) {
				writeConstantColumnHeader(constantBuffer, ds, header, dataType);
			} else {
				throw new IOException("Invalid column type: " + header.getType());
			}
		}
		if (constantBuffer.length() > 0) {
			// Each buffered entry already carries its own indentation and trailing NL, so the text
			// is written as is.
			out.write(constantBuffer.toString());
		}
		if (defaultBuffer.length() > 0) {
			out.write(defaultBuffer.toString());
		}
		
		writeString(out, "</ColumnInfo>", --depth);
	}

	/**
	 * Type 13 and binary columns are marked base64 because their row values are written through
	 * writeBinary.
	 */
	private void writeDefaultColumnHeader(StringBuffer buffer, ColumnHeader header, int dataType) throws IOException {
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		writeDepth(buffer, depth);
		buffer.append("<Column id=\"").append(name);
		buffer.append("\" type=\"").append(dataTypeStr);
		buffer.append("\" size=\"").append(dataSize);
		if ((dataType == 13) || DataTypes.isBinary(dataType)) {
			buffer.append("\" encrypt=\"").append("base64");
		}
		buffer.append("\"/>");
		buffer.append(NL);
	}
	
	private void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header, int dataType) throws IOException {
		if (DataTypes.isBinary(dataType)) {
			writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader)header, dataType);
		} else {
			writeStringColumnHeader(buffer, ds, (ConstantColumnHeader)header, dataType);
		}
	}
	
	/**
	 * A constant of target type 13 that is not binary is declared with type 2's name. The value's
	 * format follows the header's own data type, not the target type, and a null value leaves out
	 * the value attribute.
	 */
	private void writeStringColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType) throws IOException {
		if (dataType == 13) {
			dataType = 2;
		}
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		String value = getStringValue(ds, header);
		writeDepth(buffer, depth);
		buffer.append("<ConstColumn id=\"").append(name);
		buffer.append("\" type=\"").append(dataTypeStr);
		buffer.append("\" size=\"").append(dataSize);
		if (value != null) {
			buffer.append("\" value=\"").append(value);
		}
		buffer.append("\"/>");
		buffer.append(NL);
	}
	
	/**
	 * A non-null blob is Base64-encoded into the value attribute and closed with an explicit end
	 * tag; a null blob gives a self-closing element without encrypt.
	 */
	private void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType) throws IOException {
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		byte[] value = getBinaryValue(ds, header);
		
		writeDepth(buffer, depth);
		if (value == null) {
			buffer.append("<ConstColumn id=\"").append(name);
			buffer.append("\" type=\"").append(dataTypeStr);
			buffer.append("\" size=\"").append(dataSize);
			buffer.append("\"/>");
		} else {
			buffer.append("<ConstColumn id=\"" + name +
					"\" type=\"" + dataTypeStr +
					"\" size=\"" + dataSize +
					"\" encrypt=\"base64\" value=\"");
			String encoded = Base64.encodeBytes(value, 8);
			buffer.append(encoded);
			buffer.append("\"></ConstColumn>");
		}
		buffer.append(NL);
	}
	
	/**
	 * Same conversion as for a Variable, but reads the constant through the header with the
	 * DataSet as argument.
	 */
	private String getStringValue(DataSet ds, ConstantColumnHeader header) {
		int dataType = header.getDataType();
		if (dataType == 4) {
			return header.getBooleanValue(ds) ? "1" : "0";
		}
		String value = header.getStringValue(ds);
		if (value == null) {
			return value;
		}
		if (dataType == 2) {
			return encode(value);
		}
		return value;
	}
	
	private byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header) {
		return header.getBlobValue(ds);
	}

	/**
	 * Save type 0 is treated as 2. While rows are written the DataSet's getter index checking is
	 * switched off, then switched back on only if it was on before.
	 */
	private void writeRowData(DataSet ds, int[] dataTypes) throws IOException {
		int saveType = ds.getSaveType();
		if (saveType == 0) {
			saveType = 2;
		}
		int rowCount = ds.getRowCount();
		
		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + rowCount);
		}
		
		boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(false);
		}
		for (int i = 0; i < rowCount; i++) {
			writeRow(ds, dataTypes, i, saveType);
		}
		
		// removed rows are written only for these save types
		if ((saveType == 1) || 
		    (saveType == 4) || 
		    (saveType == 5)) {
			// Removed rows follow the live rows inside the same Rows element.
			int removedCount = ds.getRemovedRowCount();
			
			if (log.isDebugEnabled()) {
				log.debug("Writing removed rows: removedCount=" + removedCount);
			}
			
			for (int i = 0; i < removedCount; i++) {
				writeRemovedRow(ds, dataTypes, i);
			}
		}
		
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(true);
		}
	}

	/**
	 * Filtering by save type: 1 writes every row; 2 skips row type 3; 3 skips 0 and 3; 4 skips 0,
	 * 1 and 2; 5 skips 0; any other save type writes all rows.
	 */
	private void writeRow(DataSet ds, int[] dataTypes, int row, int saveType) throws IOException {
		int rowType = ds.getRowType(row);
		if (saveType != 1) {
			if (saveType == 2) {
				if (rowType == 3) {
					return;
				}
			} else if (saveType == 3) {
				if ((rowType == 0) || (rowType == 3)) {
					return;
				}
			} else if (saveType == 4) {
				if ((rowType == 0) || (rowType == 1) || (rowType == 2)) {
					return;
				}
			} else if (saveType == 5) {
				if (rowType == 0) {
					return;
				}
			}
		}
		
		// Save type 2 never tags rows; otherwise row types 1, 2 and 3 are tagged insert, update
		// and delete, and any other row type is left plain.
		if (saveType == 2) {
			writeString(out, "<Row>", depth++);
		} else if (rowType == 1) {
			writeString(out, "<Row type=\"insert\">", depth++);
		} else if (rowType == 2) {
			writeString(out, "<Row type=\"update\">", depth++);
		} else if (rowType == 3) {
			writeString(out, "<Row type=\"delete\">", depth++);
		} else {
			writeString(out, "<Row>", depth++);
		}
		
		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			// Constant values already appear in ColumnInfo, so they are not repeated per row.
			if (header.isConstant()) {
				continue;
			}

			String name = header.getName();
			int sourceDataType = header.getDataType();
			int dataType = dataTypes[i];
			// The target type picks the output format and the source type decides whether the cell
			// holds a file name. With source 13 and target 2, the file is read as text and
			// escaped; with target 12 or 13, its bytes are Base64-encoded.
			if ((dataType == 13) || DataTypes.isBinary(dataType)) {
				byte[] value = sourceDataType == 13
								? getBinaryValueFromFile(ds, row, i, dataType) : getBinaryValue(ds, row, i);
				if (value != null) {
					String prefix = "<Col id=\"" + name + "\">";
					String suffix = "</Col>";
					writeBinary(out, value, prefix, suffix, depth);
				}
			} else {
				String value = sourceDataType == 13
							? getStringValueFromFile(ds, row, i, dataType) : getStringValue(ds, row, i);
				// A null value writes no Col element, which is how null is expressed in a row.
				if (value != null) {
					writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
				}
			}
		}
		
		// For save types 1, 3 and 5, an updated row also carries its pre-update values in an
		// OrgRow nested inside the Row.
		if (((saveType == 1) || 
			 (saveType == 3) || 
			 (saveType == 5)) && 
			(rowType == 2)) {
			writeSavedRow(ds, dataTypes, row);
		}
		
		writeString(out, "</Row>", --depth);
	}

	/**
	 * Follows the same column rules as writeRow but reads the saved (original) data of the row.
	 */
	private void writeSavedRow(DataSet ds, int[] dataTypes, int row) throws IOException {
		writeString(out, "<OrgRow>", depth++);
		
		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (header.isConstant()) {
				continue;
			}

			String name = header.getName();
			int sourceDataType = header.getDataType();
			int dataType = dataTypes[i];
			if ((dataType == 13) || DataTypes.isBinary(dataType)) {
				byte[] value = sourceDataType == 13
								? getSavedBinaryValueFromFile(ds, row, i, dataType) : getSavedBinaryValue(ds, row, i);
				if (value != null) {
					String prefix = "<Col id=\"" + name + "\">";
					String suffix = "</Col>";
					writeBinary(out, value, prefix, suffix, depth);
				}
			} else {
				String value = sourceDataType == 13
							? getSavedStringValueFromFile(ds, row, i, dataType) : getSavedStringValue(ds, row, i);
				if (value != null) {
					writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
				}
			}
		}
		
		writeString(out, "</OrgRow>", --depth);
	}

	/**
	 * The index counts into the removed rows, and every removed row is tagged delete whatever the
	 * save type.
	 */
	private void writeRemovedRow(DataSet ds, int[] dataTypes, int row) throws IOException {
		writeString(out, "<Row type=\"delete\">", depth++);
		
		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (header.isConstant()) {
				continue;
			}
			
			String name = header.getName();
			int sourceDataType = header.getDataType();
			int dataType = dataTypes[i];
			if ((dataType == 13) || DataTypes.isBinary(dataType)) {
				byte[] value = sourceDataType == 13
								? getRemovedBinaryValueFromFile(ds, row, i, dataType) : getRemovedBinaryValue(ds, row, i);
				if (value != null) {
					String prefix = "<Col id=\"" + name + "\">";
					String suffix = "</Col>";
					writeBinary(out, value, prefix, suffix, depth);
				}
			} else {
				String value = sourceDataType == 13
							? getRemovedStringValueFromFile(ds, row, i, dataType) : getRemovedStringValue(ds, row, i);
				if (value != null) {
					writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
				}
			}
		}
		
		writeString(out, "</Row>", --depth);
	}

	/**
	 * The column's source type, not the target type, decides the conversion, so a boolean column
	 * retargeted to text still yields "1" or "0".
	 */
	private String getStringValue(DataSet ds, int row, int column) {
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return ds.getBoolean(row, column) ? "1" : "0";
		}
		String value = ds.getString(row, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}

	private byte[] getBinaryValue(DataSet ds, int row, int column) {
		return ds.getBlob(row, column);
	}

    /**
     * Only target type 2 loads the file; other types return null and the Col is omitted. The file
     * bytes are decoded with the platform default charset before escaping.
     */
    private String getStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			String filename = ds.getString(row, column);
			byte[] content = loadFile(filename);
			
			if (log.isDebugEnabled()) {
				log.debug("Loading data from file: filename=" +
				(filename != null ? URLEncoder.encode(filename, "UTF-8") : null) +
				", content=" + content);
			}
			
			return content == null ? null : encode(new String(content));
		}
		return null;
	}

	/**
	 * Target types 12 and 13 return the file's raw bytes, and any other type returns null.
	 */
	private byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if ((dataType == 12) || (dataType == 13)) {
			String filename = ds.getString(row, column);
			byte[] content = loadFile(filename);
			
			if (log.isDebugEnabled()) {
				log.debug("Loading data from file: filename=" +
				(filename != null ? URLEncoder.encode(filename, "UTF-8") : null) +
				", content=" + content);
			}
			
			return content;
		}
		return null;
	}

	/**
	 * Same conversion as getStringValue, applied to the saved data of an updated row.
	 */
	private String getSavedStringValue(DataSet ds, int row, int column) {
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return ds.getSavedBooleanData(row, column) ? "1" : "0";
		}
		String value = ds.getSavedStringData(row, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}

	private byte[] getSavedBinaryValue(DataSet ds, int row, int column) {
		return ds.getSavedBlobData(row, column);
	}

	/**
	 * Same as getStringValueFromFile, but the file name comes from the saved data.
	 */
	private String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			String filename = ds.getSavedStringData(row, column);
			byte[] content = loadFile(filename);
			
			if (log.isDebugEnabled()) {
				log.debug("Loading saved data from file: filename=" +
				(filename != null ? URLEncoder.encode(filename, "UTF-8") : null) +
				", content=" + content);
			}
			
			return content == null ? null : encode(new String(content));
		}
		return null;
	}

	/**
	 * Same as getBinaryValueFromFile, but the file name comes from the saved data.
	 */
	private byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if ((dataType == 12) || (dataType == 13)) {
			String filename = ds.getSavedStringData(row, column);
			byte[] content = loadFile(filename);
			
			if (log.isDebugEnabled()) {
				log.debug("Loading saved data from file: filename=" +
				(filename != null ? URLEncoder.encode(filename, "UTF-8") : null) +
				", content=" + content);
			}
			
			return content;
		}
		return null;
	}

	/**
	 * Same conversion as getStringValue, applied to the removed row at this index.
	 */
	private String getRemovedStringValue(DataSet ds, int row, int column) {
		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			return ds.getRemovedBooleanData(row, column) ? "1" : "0";
		}
		String value = ds.getRemovedStringData(row, column);
		if (dataType == 2) {
			value = encode(value);
		}
		return value;
	}

	private byte[] getRemovedBinaryValue(DataSet ds, int row, int column) {
		return ds.getRemovedBlobData(row, column);
	}

	/**
	 * Same as getStringValueFromFile, but the file name comes from the removed row.
	 */
	private String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {
			String filename = ds.getRemovedStringData(row, column);
			byte[] content = loadFile(filename);
			
			if (log.isDebugEnabled()) {
				log.debug("Loading removed data from file: filename=" +
				(filename != null ? URLEncoder.encode(filename, "UTF-8") : null) +
				", content=" + content);
			}
			
			return content == null ? null : encode(new String(content));
		}
		return null;
	}

	/**
	 * Same as getBinaryValueFromFile, but the file name comes from the removed row.
	 */
	private byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if ((dataType == 12) || (dataType == 13)) {
			String filename = ds.getRemovedStringData(row, column);
			byte[] content = loadFile(filename);
			
			if (log.isDebugEnabled()) {
				log.debug("Loading removed data from file: filename=" +
				(filename != null ? URLEncoder.encode(filename, "UTF-8") : null) +
				", content=" + content);
			}
			
			return content;
		}
		return null;
	}

	/**
	 * Writes the indentation, the text and a line separator. Depth must not be negative, because
	 * values below 6 index TABS directly; depth 7, for example, writes seven single tabs.
	 */
	private void writeString(Writer out, String str, int depth) throws IOException {
		if (depth == 0) {
			out.write(str);
			out.write(NL);
		} else if (depth < 6) {
			out.write(TABS[depth]);
			out.write(str);
			out.write(NL);
		} else {
			for (int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			out.write(str);
			out.write(NL);
		}
	}

	/**
	 * Writes prefix, the Base64 text and suffix on one indented line, following the same
	 * indentation rules as writeString.
	 */
	private void writeBinary(Writer out, byte[] value, String prefix, String suffix, int depth) throws IOException {
		if (depth == 0) {
			out.write(prefix);
			String encoded = Base64.encodeBytes(value, 8);
			out.write(encoded);
			out.write(suffix);
			out.write(NL);
		} else if (depth < 6) {
			out.write(TABS[depth]);
			out.write(prefix);
			String encoded = Base64.encodeBytes(value, 8);
			out.write(encoded);
			out.write(suffix);
			out.write(NL);
		} else {
			for (int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			out.write(prefix);
			String encoded = Base64.encodeBytes(value, 8);
			out.write(encoded);
			out.write(suffix);
			out.write(NL);
		}
	}
	
	/**
	 * Appends the indentation to a StringBuffer for text that is buffered before it is written.
	 */
	protected void writeDepth(StringBuffer buffer, int depth) {
		if (depth == 0) {
			// do nothing
		} else if (depth < 6) {
			buffer.append(TABS[depth]);
		} else {
			for (int i = 0; i < depth; i++) {
				buffer.append(TABS[1]);
			}
		}
	}

	/**
	 * Returns one type per column index. Without a changer each column keeps its source type; with
	 * one, each column's type is looked up by DataSet alias, column name and source type.
	 */
	private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {
		int count = ds.getColumnCount();
		int[] dataTypes = new int[count];
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			
			if (dataTypeChanger == null) {
				dataTypes[i] = header.getDataType();
			} else {
				String dsName = ds.getAlias();
				String columnName = header.getName();
				int dataType = header.getDataType();
				dataTypes[i] = dataTypeChanger.getDataType(dsName, columnName, dataType);
			}
		}
		return dataTypes;
	}

	/**
	 * Types 4, 5, 7 and 13 are declared with the names of 3, 8, 6 and 12, and every other type
	 * keeps its own name.
	 */
	private String getDataType(int dataType) {
		if (dataType == 4) {
			return DataTypes.toStringType(3);
		} else if (dataType == 5) {
			return DataTypes.toStringType(8);
		} else if (dataType == 7) {
			return DataTypes.toStringType(6);
		} else if (dataType == 13) {
			return DataTypes.toStringType(12);
		}
		return DataTypes.toStringType(dataType);
	}

	/**
	 * The platform codec runs first and XML escaping is applied to its output; null passes through
	 * unchanged.
	 */
	private String encode(String str) {
		if (str == null) {
			return str;
		}
		return xmlCodec.encode(platformCodec.encode(str));
	}
	
	/**
	 * A null name or an unreadable file returns null, so the value is omitted rather than failing.
	 * Otherwise the whole file is read into memory in BUFFER_SIZE chunks, and the input is closed
	 * in the finally block.
	 */
	private byte[] loadFile(String filename) throws IOException {
		if (filename == null) {
			return null;
		}
		File file = new File(filename);
		if (file.canRead()) {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = getBuffer();
			try {
				for (;;) {
					int n = in.read(buffer);
					if (n == -1) {
						break;
					}
					out.write(buffer, 0, n);
				}
				out.close();
				return out.toByteArray();
			} finally {
				in.close();
			}
		}
		return null;
	}

	/**
	 * Allocates the buffer on first use and returns the same array afterwards.
	 */
	private byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		return buffer;
	}

}
