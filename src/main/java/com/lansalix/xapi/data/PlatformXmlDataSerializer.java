/*
 * Turns platform data (a variable list plus a dataset list), or one dataset on its own, into
 * indented XML text on a Writer. writeData wraps the package-private write methods and turns any
 * IOException into a PlatformException. A full write emits a Root element holding Parameters and
 * then one Dataset element per dataset, each with ColumnInfo and Rows. Indent depth is passed down
 * by value: each method writes its opening tag at depth, its children at depth plus one and its
 * closing tag at depth again. The file-read buffer lives on the instance and is reused by every
 * file load on it.
 */
package com.lansalix.xapi.data;

import com.lansalix.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PlatformXmlDataSerializer {

	/**
	 * Debug output is guarded by isDebugEnabled, so the string concatenation only runs when debug
	 * logging is on.
	 */
	private Log log = LogFactory.getLog(PlatformXmlDataSerializer.class);

	/**
	 * The JVM's line separator, so line endings in the output depend on the host that serializes.
	 */
	private static final String NL = System.getProperty("line.separator");
	
	/**
	 * Indent strings indexed by depth, for depths 0 to 5; writeString and writeBinary build deeper
	 * indents by writing TABS[1] once per level.
	 */
	private static final String[] TABS = new String[] {
		"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"
	};
	
	/**
	 * Written only on the Root element, so a lone dataset written through write(Writer, DataSet)
	 * carries neither namespace nor version.
	 */
	private static final String XML_NS = "http://www.nexacro.com/platform/dataset";
	
	private static final String VERSION = "5000";	
	
	/**
	 * Chunk size for loadFile reads, 4096 bytes.
	 */
	private static final int BUFFER_SIZE = 4 * 1024;

	/**
	 * Used by encode for type 2 values and for text loaded from files.
	 */
	private XmlCodec codec = new XmlCodec();

	/**
	 * Allocated on first use by getBuffer and then kept for every later loadFile call on this
	 * instance.
	 */
	private byte[] buffer;


	public PlatformXmlDataSerializer() {
	}


	/**
	 * Anything already written stays in out when the exception is raised, because output goes
	 * straight to the Writer. The error is logged and rethrown with the content type label.
	 */
	public void writeData(Writer out, PlatformData data) throws PlatformException {
        if (log.isDebugEnabled()) {
            log.debug("Writing data: this=" + this);
        }

        try {
			write(out, data);
		} 
        catch (IOException ex) {
			String contentType = "PlatformXml";
			
	    	if (log.isErrorEnabled()) {
	        	log.error("Could not serialize: contentType=" + contentType, ex);
	        }
	    	
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}


	/**
	 * Same failure contract as the PlatformData overload, but the output is a bare Dataset element
	 * with no Root around it.
	 */
	public void writeData(Writer out, DataSet ds) throws PlatformException {
        if (log.isDebugEnabled()) {
            log.debug("Writing data: this=" + this);
        }

        try {
			write(out, ds);
		} 
        catch (IOException ex) {
			String contentType = "PlatformXml";
			
	    	if (log.isErrorEnabled()) {
	        	log.error("Could not serialize: contentType=" + contentType, ex);
	        }
	    	
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}


	/**
	 * Trace: Root opens at depth 0, then Parameters and every Dataset go at depth 1. The
	 * post-decrement passes 1 to writeDataSetList and leaves depth at 0 for the closing Root tag.
	 * The flush happens only after the whole tree has been written.
	 */
	void write(Writer out, PlatformData data)
		throws IOException {

		int depth = 0;
		
		writeBeginRoot(out, depth);
		++depth;
		
		writeVariableList(out, data, depth); 
		writeDataSetList(out, data, depth--); 
		
		writeEndRoot(out, depth);
		
		out.flush();
	}


	/**
	 * PlatformData is null here, so writeRows falls back to save type 2 when the dataset's own
	 * save type is 0.
	 */
	void write(Writer out, DataSet ds)
		throws IOException {

		int depth = 0;
		
		writeDataSet(out, null, ds, depth); 

		out.flush();
	}


	/**
	 * The namespace and version attributes are put together in a StringBuffer and written as one
	 * indented line.
	 */
	void writeBeginRoot(Writer out, int depth) throws IOException {
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("<Root xmlns=\"").append(XML_NS).append("\" ");
		buffer.append("ver=\"").append(VERSION).append("\">");
		
		String str = buffer.toString();
		writeString(out, str, depth);
	}


	void writeEndRoot(Writer out, int depth)
		throws IOException {

		String str = "</Root>";
		writeString(out, str, depth);
	}


	/**
	 * An empty list still produces a self-closing Parameters element. Otherwise each variable goes
	 * one level deeper; with depth 1, Parameters gets one tab and each Parameter gets two.
	 */
	void writeVariableList(Writer out, PlatformData data, int depth)
		throws IOException {

		VariableList varList = data.getVariableList();
		int count = varList.size();

        if (log.isDebugEnabled()) {
            log.debug("Writing VariableList: count=" + count);
        }

        if (count == 0) {
        	String str = "<Parameters/>";
        	writeString(out, str, depth);
        }
        else {
			String str = "<Parameters>";
			writeString(out, str, depth++);
			
			for (int i = 0; i < count; i++) {
				Variable var = varList.get(i);
				writeVariable(out, var, depth);
			}
			
			--depth;
			
			str = "</Parameters>";
			writeString(out, str, depth);
        }
	}


	/**
	 * DataTypes.isBinary alone decides the path: binary types get Base64 content, and every other
	 * type goes through getStringValue.
	 */
	void writeVariable(Writer out, Variable var, int depth)
		throws IOException {
		
		int type = var.getType();
		if (DataTypes.isBinary(type)) {
			writeBinaryVariable(out, var, depth);
		}
		else {
			writeStringVariable(out, var, depth);
		}
	}


	/**
	 * A null value gives a self-closing Parameter with only id and type; any other value becomes
	 * the element text.
	 */
	void writeStringVariable(Writer out, Variable var, int depth)
		throws IOException {
		
		String name = var.getName();
		String type = getDataType(var.getType());
		
		String value = getStringValue(var);
		int length = (value == null) ? 0 : value.length();

		StringBuffer buffer = new StringBuffer(length + 64);
		buffer.append("<Parameter id=\"").append(name);
		buffer.append("\" type=\"").append(type);
		
		if (value == null) {
			buffer.append("\"/>");
		}
		else {
			buffer.append("\">").append(value);
			buffer.append("</Parameter>");
		}
		
		String str = buffer.toString();

		writeString(out, str, depth);
	}


	/**
	 * A null blob gives the same self-closing form as a null string. Otherwise the Base64 text
	 * goes between a prefix that carries encrypt="base64" and the closing tag, all on one line.
	 */
	void writeBinaryVariable(Writer out, Variable var, int depth)
		throws IOException {

		String name = var.getName();
		String type = getDataType(var.getType());
		
		byte[] value = getBinaryValue(var);

		if (value == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<Parameter id=\"").append(name);
			buffer.append("\" type=\"").append(type);
			buffer.append("\"/>");
			
			String str = buffer.toString();

			writeString(out, str, depth);
		}
		else {
			String prefix = "<Parameter id=\"" + name + "\" type=\"" + type + "\" encrypt=\"base64\">";
			String suffix = "</Parameter>";
			
			writeBinary(out, value, prefix, suffix, depth);
		}
	}
	
	
	/**
	 * Type 4 is read through getBoolean and always yields "1" or "0", never null. For other types
	 * a null string is returned as is, so the caller writes the self-closing form. Type 2 strings
	 * pass through the codec, and the rest are returned unchanged.
	 */
	String getStringValue(Variable var) {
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


	byte[] getBinaryValue(Variable var) {
		return var.getBlob();
	}


	/**
	 * Datasets have no wrapper element and sit at the same depth as Parameters; an empty list
	 * writes nothing.
	 */
	void writeDataSetList(Writer out, PlatformData data, int depth)
		throws IOException {

		DataSetList dsList = data.getDataSetList();
		int count = dsList.size();

        if (log.isDebugEnabled()) {
            log.debug("Writing DataSetList: count=" + count);
        }

		for (int i = 0; i < count; i++) {
			DataSet ds = dsList.get(i);
			writeDataSet(out, data, ds, depth);
		}
	}


	/**
	 * The id attribute takes the alias; the name appears only in the debug log. The post-decrement
	 * hands depth plus one to writeRows and restores depth for the closing tag.
	 */
	void writeDataSet(Writer out, PlatformData data, DataSet ds, int depth)
		throws IOException {

		String name = ds.getName();
		String alias = ds.getAlias();
		
        if (log.isDebugEnabled()) {
            log.debug("Writing DataSet: name=" + name + ", alias=" + alias + 
                    ", columnCount=" + ds.getColumnCount() + 
                    ", rowCount=" + ds.getRowCount() + 
                    ", removedRowCount=" + ds.getRemovedRowCount());
        }

		String str = "<Dataset id=\"" + alias + "\">";
		writeString(out, str, depth++);
		
		writeColumns(out, ds, depth);
		writeRows(out, data, ds, depth--);
		
		str = "</Dataset>";
		writeString(out, str, depth);
	}


	/**
	 * Any column type other than 0 or 1 aborts with an IOException after the ColumnInfo opening
	 * tag and the earlier columns have already been written. The pre-decrement on the closing tag
	 * undoes the increment made for the children.
	 */
	void writeColumns(Writer out, DataSet ds, int depth)
		throws IOException {

		// ColumnHeader
		String str = "<ColumnInfo>";
		writeString(out, str, depth++);
		
		int count = ds.getColumnCount();
		
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			
			if (header.getType() == 0) {
				// Default Column
				writeDefaultColumnHeader(out, header, depth);
			}
			else if (header.getType() == 1) {
				// Constant Column
				writeConstantColumnHeader(out, ds, header, depth);
			}
			else {
				throw new IOException("Invalid column type: " + header.getType());
			}
		}

		str = "</ColumnInfo>";
		writeString(out, str, --depth);
	}


	void writeDefaultColumnHeader(Writer out, ColumnHeader header, int depth)
		throws IOException {

		String name = header.getName();

		int dataType = header.getDataType();
		String dataTypeStr = getDataType(dataType);

		int dataSize = header.getDataSize();
		
		StringBuffer buffer = new StringBuffer(64);
		buffer.append("<Column id=\"").append(name);
		buffer.append("\" type=\"").append(dataTypeStr);
		buffer.append("\" size=\"").append(dataSize);
		
		// Type 13 and binary columns are flagged base64 because writeRow writes their cells as
		// Base64 text.
		if (dataType == 13 || DataTypes.isBinary(dataType)) {
			buffer.append("\" encrypt=\"").append("base64");
		}

		buffer.append("\"/>");
		
		String str = buffer.toString();
		writeString(out, str, depth);
	}


	/**
	 * Both branches cast to ConstantColumnHeader, so a type 1 header that is not of that class
	 * fails with a ClassCastException.
	 */
	void writeConstantColumnHeader(Writer out, DataSet ds, ColumnHeader header, int depth)
		throws IOException {
		
		if (DataTypes.isBinary(header.getDataType())) {
			writeBinaryColumnHeader(out, ds, (ConstantColumnHeader)header, depth);
		}
		else {
			writeStringColumnHeader(out, ds, (ConstantColumnHeader)header, depth);
		}
	}


	/**
	 * The constant value goes into a value attribute, which is left out when null. Type 4 always
	 * yields "1" or "0", so that attribute is always present for type 4.
	 */
	void writeStringColumnHeader(Writer out, DataSet ds, ConstantColumnHeader header, int depth)
		throws IOException {

		String name = header.getName();

		int dataType = header.getDataType();
		String dataTypeStr = getDataType(dataType);
		
		int dataSize = header.getDataSize();
		
		String value = getStringValue(ds, header);
		int length = (value == null) ? 0 : value.length();

		StringBuffer buffer = new StringBuffer(length + 64);
		buffer.append("<ConstColumn id=\"").append(name);
		buffer.append("\" type=\"").append(dataTypeStr);
		buffer.append("\" size=\"").append(dataSize);

		if (value != null) {
			buffer.append("\" value=\"").append(value);
		}
		
		buffer.append("\"/>");
		
		String str = buffer.toString();
		writeString(out, str, depth);
	}


	/**
	 * With a value present, the Base64 text fills the value attribute and the element closes with
	 * an explicit end tag rather than self-closing.
	 */
	void writeBinaryColumnHeader(Writer out, DataSet ds, ConstantColumnHeader header, int depth)
		throws IOException {
		
		String name = header.getName();

		int dataType = header.getDataType();
		String dataTypeStr = getDataType(dataType);
		
		int dataSize = header.getDataSize();
		
		byte[] value = getBinaryValue(ds, header);

		if (value == null) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("<ConstColumn id=\"").append(name);
			buffer.append("\" type=\"").append(dataTypeStr);
			buffer.append("\" size=\"").append(dataSize);
			buffer.append("\"/>");

			String str = buffer.toString();
			
			writeString(out, str, depth); 
		}
		else {
			String prefix = "<ConstColumn id=\"" + name + "\" type=\"" + dataTypeStr + 
				"\" size=\"" + dataSize + "\" encrypt=\"base64\" value=\"";
			String suffix = "\"></ConstColumn>";
			
			writeBinary(out, value, prefix, suffix, depth);
		}
	}


	/**
	 * Same rules as the Variable overload, but the constant is read from the header against the
	 * given dataset.
	 */
	String getStringValue(DataSet ds, ConstantColumnHeader header) {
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


	byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header) {
		return header.getBlobValue(ds);
	}
	

	/**
	 * Save type resolution: the dataset's own value wins when it is non-zero. Otherwise the
	 * PlatformData value is used, and 2 is the fallback when there is no PlatformData or that
	 * value is also 0. Example: dataset 0 and data 3 give 3; dataset 0 and data null give 2.
	 */
	void writeRows(Writer out, PlatformData data, DataSet ds, int depth)
		throws IOException {
		
		// Rows
		String str = "<Rows>";
		writeString(out, str, depth++);

		int saveType = ds.getSaveType();

		if (saveType == 0) {
			if (data == null) {
				saveType = 2;
			}
			else {
				saveType = data.getSaveType();
			}
		}
		
		if (saveType == 0) {
			saveType = 2;
		}
		
		// Normal Row
		int count = ds.getRowCount();
		
        if (log.isDebugEnabled()) {
            log.debug("Writing rows: count=" + count);
        }

		// Getter index checking is switched off while the rows are read, and switched back on
		// afterwards only if it was on before.
		boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
		
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(false);
		}
		
		for (int i = 0; i < count; i++) {
			writeRow(out, ds, i, saveType, depth);
		}

		// Removed Row
		if (saveType == 1 || saveType == 4 || saveType == 5) {
			int removedCount = ds.getRemovedRowCount();
			
            if (log.isDebugEnabled()) {
                log.debug("Writing removed rows: removedCount=" + removedCount);
            }

			for (int i = 0; i < removedCount; i++) {
				writeRemovedRow(out, ds, i, depth);
			}
		}

		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(true);
		}

		depth--;
		
		str = "</Rows>";
		writeString(out, str, depth);
	}


	/**
	 * Save type 1 writes every row. Type 2 skips row type 3, type 3 skips row types 0 and 3, type
	 * 4 keeps only row type 3, and type 5 skips row type 0; any other save type writes every row.
	 * Example: save type 3 with row type 2 writes an update Row followed by its OrgRow.
	 */
	void writeRow(Writer out, DataSet ds, int row, int saveType, int depth)
		throws IOException {

		// row types: 1 = insert, 2 = update, 3 = delete, others = normal
		int rowType = ds.getRowType(row);
		
		if (saveType != 1) {
			if (saveType == 2) {
				if (rowType == 3) {
					return;
				}
			}
			else if (saveType == 3) {
				if (rowType == 0 || rowType == 3) {
					return;
				}
			}
			else if (saveType == 4) {
				if (rowType == 0 || rowType == 1 || rowType == 2) {
					return;
				}
			}
			else if (saveType == 5) {
				if (rowType == 0) {
					return;
				}
			}
		}

		String str = null;
		
		// Under save type 2 every row is a plain Row element, even an inserted or updated one, so
		// the row state is not carried.
		if (saveType == 2) {
			str = "<Row>";
			writeString(out, str, depth++);
		}
		else {
			if (rowType == 1) {
				str = "<Row type=\"insert\">";
				writeString(out, str, depth++);
			}
			else if (rowType == 2) {
				str = "<Row type=\"update\">";
				writeString(out, str, depth++);
			}
			else if (rowType == 3) {
				str = "<Row type=\"delete\">";
				writeString(out, str, depth++);
			}
			else {
				str = "<Row>";
				writeString(out, str, depth++);
			}
		}

		int count = ds.getColumnCount();
		
		// Constant columns are skipped because their value already sits in ColumnInfo. A null cell
		// writes no Col element at all, so absent columns mean null.
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (header.isConstant()) {
				continue;
			}
			
			String name = header.getName();

			int dataType = header.getDataType();
			
			// For type 13 the cell holds a file path: its bytes are loaded and written as Base64.
			// An unreadable file drops the Col element just as a null blob does.
			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				byte[] value = (dataType == 13) ?
					getBinaryValueFromFile(ds, row, i) : getBinaryValue(ds, row, i);
				
				if (value != null) {
					String prefix = "<Col id=\"" + name + "\">";
					String suffix = "</Col>";
					
					writeBinary(out, value, prefix, suffix, depth);
				}
			}
			else {
				String value = (dataType == 13) ? 
					getStringValueFromFile(ds, row, i) : getStringValue(ds, row, i);
				
				if (value != null) {
					str = "<Col id=\"" + name + "\">" + value + "</Col>";
					writeString(out, str, depth);
				}
			}
		}
			
		// Updated rows carry an OrgRow with the dataset's saved values under save types 1, 3 and
		// 5.
		if ((saveType == 1 || saveType == 3 || saveType == 5) && rowType == 2) {
			writeSavedRow(out, ds, row, depth);
		}
		
		depth--;
		
		str = "</Row>";
		writeString(out, str, depth);
	}


	/**
	 * Applies the same per-column rules as writeRow, but reads from the dataset's saved data with
	 * the same row index.
	 */
	void writeSavedRow(Writer out, DataSet ds, int row, int depth)
		throws IOException {

		String str = "<OrgRow>";
		writeString(out, str, depth++);

		int count = ds.getColumnCount();
		
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (header.isConstant()) {
				continue;
			}
			
			String name = header.getName();

			int dataType = header.getDataType();
			
			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				byte[] value = (dataType == 13) ? 
					getSavedBinaryValueFromFile(ds, row, i) : getSavedBinaryValue(ds, row, i);
				
				if (value != null) {
					String prefix = "<Col id=\"" + name + "\">";
					String suffix = "</Col>";
					
					writeBinary(out, value, prefix, suffix, depth);
				}
			}
			else {
				String value = (dataType == 13) ? 
					getSavedStringValueFromFile(ds, row, i) : getSavedStringValue(ds, row, i);
				
				if (value != null) {
					str = "<Col id=\"" + name + "\">" + value + "</Col>";
					writeString(out, str, depth);
				}
			}
		}
			
		depth--;
		
		str = "</OrgRow>";
		writeString(out, str, depth);
	}


	/**
	 * The row index counts into the removed rows, and the delete type is written whatever the save
	 * type is.
	 */
	void writeRemovedRow(Writer out, DataSet ds, int row, int depth)
		throws IOException {

		String str = "<Row type=\"delete\">";
		writeString(out, str, depth++);

		int count = ds.getColumnCount();
		
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (header.isConstant()) {
				continue;
			}
			
			String name = header.getName();
			
			int dataType = header.getDataType();
			
			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				byte[] value = (dataType == 13) ?
					getRemovedBinaryValueFromFile(ds, row, i) : getRemovedBinaryValue(ds, row, i);
				
				if (value != null) {
					String prefix = "<Col id=\"" + name + "\">";
					String suffix = "</Col>";
					
					writeBinary(out, value, prefix, suffix, depth);
				}
			}
			else {
				String value = (dataType == 13) ? 
					getRemovedStringValueFromFile(ds, row, i) : getRemovedStringValue(ds, row, i);
				
				if (value != null) {
					str = "<Col id=\"" + name + "\">" + value + "</Col>";
					writeString(out, str, depth);
				}
			}
		}
			
		depth--;
		
		str = "</Row>";
		writeString(out, str, depth);
	}


	/**
	 * Type 4 is read through getBoolean, so boolean cells always produce "1" or "0" and are never
	 * left out.
	 */
	String getStringValue(DataSet ds, int row, int col) {
		int dataType = ds.getColumn(col).getDataType();

		if (dataType == 4) {
			return ds.getBoolean(row, col) ? "1" : "0";
		}
		
		String value = ds.getString(row, col);
		
		if (dataType == 2) {
			value = encode(value);
		}
		
		return value;
	}


	byte[] getBinaryValue(DataSet ds, int row, int col) {
		return ds.getBlob(row, col);
	}


	/**
	 * The cell string is used as a file path. A null path or an unreadable file gives null, which
	 * drops the Col. The bytes are decoded with the platform default charset before encoding.
	 */
	String getStringValueFromFile(DataSet ds, int row, int col)
		throws IOException {

		String filename = ds.getString(row, col);
		byte[] content = loadFile(filename);

        if (log.isDebugEnabled()) {
            log.debug("Loading data from file: filename=" + filename + ", content=" + content);
        }

		return (content == null) ? null : encode(new String(content));
	}


	/**
	 * The raw file bytes are returned, and the caller Base64-encodes them.
	 */
	byte[] getBinaryValueFromFile(DataSet ds, int row, int col)
		throws IOException {

		String filename = ds.getString(row, col);
		byte[] content = loadFile(filename);

        if (log.isDebugEnabled()) {
            log.debug("Loading data from file: filename=" + filename + ", content=" + content);
        }

		return content;
	}


	/**
	 * Same mapping as getStringValue, but reads the saved values kept for an updated row.
	 */
	String getSavedStringValue(DataSet ds, int row, int col) {
		int dataType = ds.getColumn(col).getDataType();

		if (dataType == 4) {
			return ds.getSavedBooleanData(row, col) ? "1" : "0";
		}
		
		String value = ds.getSavedStringData(row, col);
		
		if (dataType == 2) {
			value = encode(value);
		}
		
		return value;
	}


	/**
	 * Saved blob data for the row, Base64-encoded by the caller when not null.
	 */
	byte[] getSavedBinaryValue(DataSet ds, int row, int col) {
		return ds.getSavedBlobData(row, col);
	}


	/**
	 * The saved cell string names the file, so the original file's content is written, not the
	 * current one.
	 */
	String getSavedStringValueFromFile(DataSet ds, int row, int col)
		throws IOException {

		String filename = ds.getSavedStringData(row, col);
		byte[] content = loadFile(filename);

        if (log.isDebugEnabled()) {
            log.debug("Loading saved data from file: filename=" + filename + ", content=" + content);
        }

		return (content == null) ? null : encode(new String(content));
	}


	byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int col)
		throws IOException {

		String filename = ds.getSavedStringData(row, col);
		byte[] content = loadFile(filename);

        if (log.isDebugEnabled()) {
            log.debug("Loading saved data from file: filename=" + filename + ", content=" + content);
        }
		
		return content;
	}


	/**
	 * Same mapping as getStringValue, but indexed into the removed rows.
	 */
	String getRemovedStringValue(DataSet ds, int row, int col) {
		int dataType = ds.getColumn(col).getDataType();

		if (dataType == 4) {
			return ds.getRemovedBooleanData(row, col) ? "1" : "0";
		}
		
		String value = ds.getRemovedStringData(row, col);
		
		if (dataType == 2) {
			value = encode(value);
		}
		
		return value;
	}


	byte[] getRemovedBinaryValue(DataSet ds, int row, int col) {
		return ds.getRemovedBlobData(row, col);
	}


	/**
	 * The file path comes from the removed row's string data; a missing or unreadable file yields
	 * null.
	 */
	String getRemovedStringValueFromFile(DataSet ds, int row, int col)
		throws IOException {
		
		String filename = ds.getRemovedStringData(row, col);
		byte[] content = loadFile(filename);

        if (log.isDebugEnabled()) {
            log.debug("Loading removed data from file: filename=" + filename + ", content=" + content);
        }

		return (content == null) ? null : encode(new String(content));
	}


	byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int col)
		throws IOException {

		String filename = ds.getRemovedStringData(row, col);
		byte[] content = loadFile(filename);

        if (log.isDebugEnabled()) {
            log.debug("Loading removed data from file: filename=" + filename + ", content=" + content);
        }

		return content;
	}


	/**
	 * Depth 0 writes no indent, depths 1 to 5 use one TABS entry, and deeper levels write one tab
	 * per level; depth 7, for example, writes seven single tabs. Every call ends with a line
	 * separator, so each element is one line.
	 */
	void writeString(Writer out, String str, int depth) 
		throws IOException {

		if (depth == 0) {
			out.write(str);
			out.write(NL);
		}
		else if (depth < 6) {
			out.write(TABS[depth]);
			out.write(str);
			out.write(NL);
		}
		else {
			for (int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			
			out.write(str);
			out.write(NL);
		}
	}


	/**
	 * The whole value is Base64-encoded into a single String in memory before writing. Prefix,
	 * text and suffix share one line with the same indent rules as writeString.
	 */
	void writeBinary(Writer out, byte[] value, String prefix, String suffix, int depth) 
		throws IOException {

		// option 8: encode without line breaks
		if (depth == 0) {
			out.write(prefix);
			String str = Base64.encodeBytes(value, 8);
			out.write(str);
			out.write(suffix);
			out.write(NL);
		}
		else if (depth < 6) {
			out.write(TABS[depth]);
			out.write(prefix);
			String str = Base64.encodeBytes(value, 8);
			out.write(str);
			out.write(suffix);
			out.write(NL);
		}
		else {
			for (int i = 0; i < depth; i++) {
				out.write(TABS[1]);
			}
			
			out.write(prefix);
			String str = Base64.encodeBytes(value, 8);
			out.write(str);
			out.write(suffix);
			out.write(NL);
		}
	}


	/**
	 * Codes 4, 5, 7 and 13 are replaced by 3, 8, 6 and 12 before the lookup, so each pair prints
	 * the same type name; other codes are looked up unchanged.
	 */
	String getDataType(int dataType) {
		if (dataType == 4) {
			return DataTypes.toStringType(3);
			
		}
		else if (dataType == 5) {
			return DataTypes.toStringType(8);
			
		}
		else if (dataType == 7) {
			return DataTypes.toStringType(6);
			
		}
		else if (dataType == 13) {
			return DataTypes.toStringType(12);
			
		}
		
		return DataTypes.toStringType(dataType);
	}


	String encode(String str) {
		return codec.encode(str);
	}


	/**
	 * A null path or a file that canRead rejects returns null instead of throwing. The file is
	 * read in BUFFER_SIZE chunks and held fully in memory, and the input stream is closed in the
	 * finally block.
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
            }
            finally {
            	in.close();
            }
        }
        else {
        	return null;
        }
	}


	/**
	 * Allocated once per instance and shared by every loadFile call on it.
	 */
	private byte[] getBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		
		return buffer;
	}

}
