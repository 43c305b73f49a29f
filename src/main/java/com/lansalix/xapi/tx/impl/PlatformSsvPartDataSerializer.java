package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.DataTypes;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.tx.DataTypeChanger;
import com.lansalix.xapi.tx.PartDataSerializer;
import com.lansalix.xapi.tx.PlatformException;
import com.lansalix.xapi.util.PlatformGlobals;
import com.lansalix.xapi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformSsvPartDataSerializer implements PartDataSerializer {
	private Log log = LogFactory.getLog(PlatformSsvPartDataSerializer.class);

	private static final int BUFFER_SIZE = 4096;

	private PlatformCodec platformCodec = new PlatformCodec();

	private byte[] buffer;
	private char rs = '\u001e';
	private char us = '\u001f';
	private String charset;
	private DataTypeChanger dataTypeChanger;
	private Writer out;
	private Object data;
	// Marks a null string value in a row
	private char etx = '\u0003';
	private StringBuffer useperator;
	private StringBuffer rseperator;
	private static final String SSV_DATA_UNIT_SEPERATOR = "platform.tx.platformssv.unitseperator";
	private static final String SSV_DATA_RECORD_SEPERATOR = "platform.tx.platformssv.recordseperator";

	public void setProperty(String name, Object value) {
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
		this.dataTypeChanger = dataTypeChanger;
	}

	public void setOutputStream(OutputStream out) throws PlatformException {
		try {
			if (this.charset == null)
				this.out = new OutputStreamWriter(out);
			else
				this.out = new OutputStreamWriter(out, this.charset);
		} catch (UnsupportedEncodingException ex) {
			String contentType = "PlatformSsv";

			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	public void setWriter(Writer out) throws PlatformException {
		this.out = out;
	}

	public void writeHead() throws PlatformException {
		getDataSeperator();

		try {
			if (this.charset == null)
				writeString(this.out, "SSV");
			else
				writeString(this.out, "SSV:" + this.charset);
		} catch (IOException ex) {
			String contentType = "PlatformSsv";

			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	public void writeTail() throws PlatformException {
		getDataSeperator();

		try {
			if (this.data instanceof DataSet) {
				writeString(this.out, "");
			}

			this.out.flush();
		} catch (IOException ex) {
			String contentType = "PlatformSsv";

			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	public void writeVariable(Variable variable) throws PlatformException {
		getDataSeperator();

		try {
			if (DataTypes.isBinary(variable.getType())) {
				writeBinaryVariable(this.out, variable);
			} else {
				writeStringVariable(this.out, variable);
			}

			this.out.flush();
			this.data = variable;
		} catch (IOException ex) {
			String contentType = "PlatformSsv";

			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	public void writeDataSet(DataSet ds) throws PlatformException {
		getDataSeperator();

		try {
			String name = ds.getName();
			String alias = ds.getAlias();

			if (this.log.isDebugEnabled()) {
				this.log.debug("Writing DataSet: name=" + (name != null ? URLEncoder.encode(name, "UTF-8") : null) + ", alias="
						+ (alias != null ? URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount=" + ds.getColumnCount()
						+ ", rowCount=" + ds.getRowCount() + ", removedRowCount=" + ds.getRemovedRowCount());
			}

			if (this.data == ds) {
				int[] dataTypes = getTargetDataTypes(ds, this.dataTypeChanger);

				writeRowData(ds, dataTypes);
			} else {
				if (this.data instanceof DataSet) {
					writeString(this.out, "");
				}
				writeString(this.out, "Dataset:" + alias);

				int[] dataTypes = getTargetDataTypes(ds, this.dataTypeChanger);

				writeColumns(this.out, ds, dataTypes);
				writeRowData(ds, dataTypes);
			}

			this.out.flush();
			this.data = ds;
		} catch (IOException ex) {
			String contentType = "PlatformSsv";

			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	private void writeStringVariable(Writer out, Variable variable) throws IOException {
		String name = variable.getName();
		String type = getDataType(variable.getType());
		String value = getStringValue(variable);

		int length = value == null ? 0 : value.length();
		StringBuffer buffer = new StringBuffer(length + 32);
		if (value == null)
			buffer.append(name).append(':').append(type).append('=');
		else {
			buffer.append(name).append(':').append(type).append('=').append(value);
		}
		writeString(out, buffer.toString());
	}

	private void writeBinaryVariable(Writer out, Variable variable) throws IOException {
		String name = variable.getName();
		String type = getDataType(variable.getType());
		byte[] value = getBinaryValue(variable);

		if (value == null) {
			StringBuffer buffer = new StringBuffer(32);

			buffer.append(name).append(':').append(type).append('=');

			writeString(out, buffer.toString());
		} else {
			String encoded = Base64.encodeBytes(value, 8);

			int length = encoded == null ? 0 : encoded.length();
			StringBuffer buffer = new StringBuffer(length + 32);
			buffer.append(name).append(':').append(type).append('=');
			if (encoded != null) {
				buffer.append(encoded);
			}
			writeString(out, buffer.toString());
		}
	}

	private String getStringValue(Variable variable) {
		int dataType = variable.getType();
		if (dataType == 4) {
			return variable.getBoolean() ? "1" : "0";
		}
		String value = variable.getString();

		if (value == null) {
			return value;
		}

		if (dataType == 2) {
			return encode(value);
		}
		return value;
	}

	private byte[] getBinaryValue(Variable variable) {
		return variable.getBlob();
	}

	private void writeColumns(Writer out, DataSet ds, int[] dataTypes) throws IOException {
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
			writeString(out, "_Const_" + constantBuffer.toString());
		}
		if (defaultBuffer.length() > 0)
			writeString(out, "_RowType_" + defaultBuffer.toString());
	}

	private void writeDefaultColumnHeader(StringBuffer buffer, ColumnHeader header, int dataType)
			throws IOException {
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();

		buffer.append(this.useperator.toString());
		buffer.append(name);
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
	}

	private void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header,
			int dataType) throws IOException {
		if (DataTypes.isBinary(dataType))
			writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
		else
			writeStringColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
	}

	private void writeStringColumnHeader(StringBuffer buffer, DataSet ds,
			ConstantColumnHeader header, int dataType) throws IOException {
		if (dataType == 13)
			dataType = 2;
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		String value = getStringValue(ds, header);

		buffer.append(this.useperator.toString());
		buffer.append(name);
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
		buffer.append('=');
		if (value != null)
			buffer.append(value);
	}

	private void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds,
			ConstantColumnHeader header, int dataType) throws IOException {
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		byte[] value = getBinaryValue(ds, header);

		buffer.append(this.useperator.toString());
		buffer.append(name);
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
		buffer.append('=');
		if (value == null)
			return;
		String encoded = Base64.encodeBytes(value, 8);
		buffer.append(encoded);
	}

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

	private void writeRowData(DataSet ds, int[] dataTypes) throws IOException {
		int saveType = ds.getSaveType();
		if (saveType == 0) {
			saveType = 2;
		}
		int count = ds.getRowCount();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Writing rows: count=" + count);
		}

		boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(false);
		}
		for (int i = 0; i < count; i++) {
			writeRow(ds, dataTypes, i, saveType);
		}

		if ((saveType == 1) || (saveType == 4) || (saveType == 5)) {
			int removedCount = ds.getRemovedRowCount();

			if (this.log.isDebugEnabled()) {
				this.log.debug("Writing removed rows: removedCount=" + removedCount);
			}
			for (int i = 0; i < removedCount; i++) {
				writeRemovedRow(ds, dataTypes, i);
			}
		}
		if (isCheckingGetterDataIndex)
			ds.setCheckingGetterDataIndex(true);
	}

	private void writeRow(DataSet ds, int[] dataTypes, int row, int saveType) throws IOException {
		int rowType = ds.getRowType(row);

		if (saveType != 1) {
			if (saveType == 2) {
				if (rowType == 3)
					return;
			} else if (saveType == 3) {
				if ((rowType == 0) || (rowType == 3))
					return;
			} else if (saveType == 4) {
				if ((rowType == 0) || (rowType == 1) || (rowType == 2))
					return;
			} else {
				if (saveType == 5) {
					if (rowType == 0) {
						return;
					}
				}
			}
		}
		StringBuffer buffer = new StringBuffer();
		if (saveType == 2)
			buffer.append('N');
		else if (rowType == 1)
			buffer.append('I');
		else if (rowType == 2)
			buffer.append('U');
		else if (rowType == 3)
			buffer.append('D');
		else {
			buffer.append('N');
		}

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);

			if (!header.isConstant()) {
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				if ((dataType == 13) || (DataTypes.isBinary(dataType))) {
					byte[] value = sourceDataType == 13 ? getBinaryValueFromFile(ds, row, i, dataType)
							: getBinaryValue(ds, row, i);

					if (value == null) {
						buffer.append(this.useperator.toString());
					} else {
						buffer.append(this.useperator.toString());
						String encoded = Base64.encodeBytes(value, 8);
						buffer.append(encoded);
					}
				} else {
					String value = sourceDataType == 13 ? getStringValueFromFile(ds, row, i, dataType)
							: getStringValue(ds, row, i);

					if (value == null) {
						if (dataType == 2)
							buffer.append(this.useperator.toString()).append(this.etx);
						else
							buffer.append(this.useperator.toString());
					} else {
						buffer.append(this.useperator.toString());
						buffer.append(value);
					}
				}
			}
		}
		writeString(out, buffer.toString());

		if (((saveType == 1) || (saveType == 3) || (saveType == 5)) && (rowType == 2)) {
			writeSavedRow(ds, dataTypes, row);
		}
	}

	private void writeSavedRow(DataSet ds, int[] dataTypes, int row) throws IOException {
		StringBuffer buffer = new StringBuffer();

		buffer.append('O');

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);

			if (!header.isConstant()) {
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				if ((dataType == 13) || (DataTypes.isBinary(dataType))) {
					byte[] value = sourceDataType == 13 ? getSavedBinaryValueFromFile(ds, row, i, dataType)
							: getSavedBinaryValue(ds, row, i);

					if (value == null) {
						buffer.append(this.useperator.toString());
					} else {
						buffer.append(this.useperator.toString());
						String encoded = Base64.encodeBytes(value, 8);
						buffer.append(encoded);
					}
				} else {
					String value = sourceDataType == 13 ? getSavedStringValueFromFile(ds, row, i, dataType)
							: getSavedStringValue(ds, row, i);

					if (value == null) {
						if (dataType == 2)
							buffer.append(this.useperator.toString()).append(this.etx);
						else
							buffer.append(this.useperator.toString());
					} else {
						buffer.append(this.useperator.toString());
						buffer.append(value);
					}
				}
			}
		}
		writeString(out, buffer.toString());
	}

	private void writeRemovedRow(DataSet ds, int[] dataTypes, int row) throws IOException {
		StringBuffer buffer = new StringBuffer();

		buffer.append('D');

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);

			if (!header.isConstant()) {
				int sourceDataType = header.getDataType();
				int dataType = dataTypes[i];

				if ((dataType == 13) || (DataTypes.isBinary(dataType))) {
					byte[] value = sourceDataType == 13 ? getRemovedBinaryValueFromFile(ds, row, i, dataType)
							: getRemovedBinaryValue(ds, row, i);

					if (value == null) {
						buffer.append(this.useperator.toString());
					} else {
						buffer.append(this.useperator.toString());
						String encoded = Base64.encodeBytes(value, 8);
						buffer.append(encoded);
					}
				} else {
					String value = sourceDataType == 13 ? getRemovedStringValueFromFile(ds, row, i, dataType)
							: getRemovedStringValue(ds, row, i);

					if (value == null) {
						if (dataType == 2)
							buffer.append(this.useperator.toString()).append(this.etx);
						else
							buffer.append(this.useperator.toString());
					} else {
						buffer.append(this.useperator.toString());
						buffer.append(value);
					}
				}
			}
		}
		writeString(out, buffer.toString());
	}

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

	private String getStringValueFromFile(DataSet ds, int row, int column, int dataType)
			throws IOException {
		if (dataType == 2) {
			String filename = ds.getString(row, column);

			byte[] content = loadFile(filename);
			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading data from file: filename="
						+ (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
						+ ", content=" + content);
			}
			return content == null ? null : encode(new String(content));
		}
		return null;
	}

	private byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType)
			throws IOException {
		if ((dataType == 12) || (dataType == 13)) {
			String filename = ds.getString(row, column);

			byte[] content = loadFile(filename);
			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading data from file: filename="
						+ (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
						+ ", content=" + content);
			}
			return content;
		}
		return null;
	}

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

	private String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType)
			throws IOException {
		if (dataType == 2) {
			String filename = ds.getSavedStringData(row, column);

			byte[] content = loadFile(filename);
			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading saved data from file: filename="
						+ (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
						+ ", content=" + content);
			}
			return content == null ? null : encode(new String(content));
		}
		return null;
	}

	private byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column, int dataType)
			throws IOException {
		if ((dataType == 12) || (dataType == 13)) {
			String filename = ds.getSavedStringData(row, column);

			byte[] content = loadFile(filename);
			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading saved data from file: filename="
						+ (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
						+ ", content=" + content);
			}
			return content;
		}
		return null;
	}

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

	private String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType)
			throws IOException {
		if (dataType == 2) {
			String filename = ds.getRemovedStringData(row, column);

			byte[] content = loadFile(filename);
			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading removed data from file: filename="
						+ (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
						+ ", content=" + content);
			}

			return content == null ? null : encode(new String(content));
		}
		return null;
	}

	private byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column, int dataType)
			throws IOException {
		if ((dataType == 12) || (dataType == 13)) {
			String filename = ds.getRemovedStringData(row, column);

			byte[] content = loadFile(filename);
			if (this.log.isDebugEnabled()) {
				this.log.debug("Loading removed data from file: filename="
						+ (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)
						+ ", content=" + content);
			}
			return content;
		}
		return null;
	}

	private void writeString(Writer out, String text) throws IOException {
		out.write(text);
		out.write(this.rseperator.toString());
	}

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

	private String getDataType(int dataType) {
		if (dataType == 4)
			return DataTypes.toStringType(3);
		if (dataType == 5)
			return DataTypes.toStringType(8);
		if (dataType == 7)
			return DataTypes.toStringType(6);
		if (dataType == 13) {
			return DataTypes.toStringType(12);
		}
		return DataTypes.toStringType(dataType);
	}

	private String encode(String str) {
		if (str == null) {
			return str;
		}

		return this.platformCodec.encode(str);
	}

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

	private byte[] getBuffer() {
		if (this.buffer == null) {
			this.buffer = new byte[BUFFER_SIZE];
		}
		return this.buffer;
	}

	private void getDataSeperator() throws PlatformException {
		if (this.useperator == null) {
			this.useperator = new StringBuffer();

			String useruseperators = PlatformGlobals.getStringProperty("platform.tx.platformssv.unitseperator", null);

			if ((useruseperators == null) || (StringUtils.isEmpty(useruseperators)))
				this.useperator.append(this.us);
			else {
				loadDataSeparators(this.useperator, useruseperators);
			}
		}
		if (this.rseperator == null) {
			this.rseperator = new StringBuffer();

			String userrseperators = PlatformGlobals.getStringProperty("platform.tx.platformssv.recordseperator", null);

			if ((userrseperators == null) || (StringUtils.isEmpty(userrseperators)))
				this.rseperator.append(this.rs);
			else
				loadDataSeparators(this.rseperator, userrseperators);
		}
	}

	private List split(String str, char ch) {
		int start = 0;
		List list = new ArrayList();

		while (true) {
			int index = str.indexOf(ch, start);

			if (index == -1) {
				list.add(str.substring(start));
				return list;
			}

			int end = index;
			list.add(str.substring(start, end));

			start = end + 1;
		}
	}

	private void loadDataSeparators(StringBuffer target, String str) throws PlatformException {
		List list = split(str, ',');

		for (int index = 0; (index < list.size()) && (index <= 4); index++) {
			String codestr = list.get(index).toString().trim();

			if ((codestr != null) && (codestr.length() > 0)) {
				int intval;
				if (codestr.startsWith("0x"))
					intval = Integer.decode(codestr).intValue();
				else {
					intval = StringUtils.toInt(codestr);
				}

				if (!isValidSperator(intval)) {
					throw new PlatformException("Could not deserialize: seperator = " + intval);
				}

				target.append((char) intval);
			}
		}
	}

	private boolean isValidSperator(int separator) {
		if ((separator > 127) || (separator == 0) || (separator == 3) || (separator == 40)
				|| (separator == 41) || (separator == 58) || (separator == 61)) {
			return false;
		}
		return true;
	}
}
