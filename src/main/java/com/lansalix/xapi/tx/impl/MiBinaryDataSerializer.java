/*
 * Serializes a PlatformData into a big-endian binary stream made of a block count, one variable
 * block and then one block per dataset holding column headers, rows and a zero end marker. Each
 * value is a 2-byte type tag followed by its payload, and each name is UTF-8 with a length prefix.
 * Any section whose size must come before it is first built in a ByteArrayOutputStream and then
 * copied out behind a length from writeLength. Column types can be remapped through a
 * DataTypeChanger, the save type filters rows, and file-typed columns are streamed from disk. The
 * instance keeps a cache of sorted column indexes and one copy buffer across calls, so it carries
 * state between writeData calls.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.DataSetList;
import com.lansalix.xapi.data.PlatformData;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.data.VariableList;
import com.lansalix.xapi.tx.DataSerializer;
import com.lansalix.xapi.tx.DataTypeChanger;
import com.lansalix.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only the OutputStream form of DataSerializer produces output; the Writer form rejects every
 * call.
 */
public class MiBinaryDataSerializer implements DataSerializer {
	private Log log = LogFactory.getLog(MiBinaryDataSerializer.class);
	/**
	 * Days in the months before each month of a non-leap year, indexed by month minus one; for
	 * March, index 2 holds 59 = 31 + 28.
	 */
	private static final int[] MONTH_DAYS = {
		0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365
	};
	
	/**
	 * Every name and string value is encoded with this charset, whatever charset argument reaches
	 * writeData; that argument only appears in the debug log.
	 */
	private static final String CHARSET = "UTF-8";
	/**
	 * Size of the chunk used to copy file contents into the output.
	 */
	private static final int BUFFER_SIZE = 4 * 1024;
	
	/**
	 * Applied to each non-null string value before it is turned into UTF-8 bytes.
	 */
	private PlatformCodec platformCodec = new PlatformCodec();
	/**
	 * Maps a key built from dataset name and hash code to that dataset's sorted value column
	 * indexes. It lives as long as the serializer, so an array cached in one writeData call is
	 * reused by later calls with the same key.
	 */
	private Map<Object, int[]> columnIndexesMap = new HashMap<Object, int[]>();
	/**
	 * Created on first use by getBuffer and shared by both file copy methods.
	 */
	private byte[] buffer;
	
	/**
	 * 프로퍼티 설정
	 */
	@Override
	public void setProperty(String key, Object value) {}
	
	/**
	 * PlatformData -> OutputStream으로 기록
	 *
	 */
	@Override
	public void writeData(OutputStream out, PlatformData data, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {
		// The charset is URL-encoded only so that odd characters stay readable in the log line.
		if (log.isDebugEnabled()) {
			try {
				log.debug("Writing data: this=" + this + ", charset=" + (charset != null ? URLEncoder.encode(charset, CHARSET) : null));
			} catch (UnsupportedEncodingException e) {
				log.debug("UnsupportedEncodingException");
			}
		}
		
		// Only IOException is caught and rethrown as PlatformException with the cause kept;
		// runtime exceptions, such as NumberFormatException from toInts, pass through unchanged.
		try {
			write(out, data, dataTypeChanger);
		} catch (IOException ex) {
			String contentType = "MiBinary";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}
	
	/**
	 * The format is binary, so every call throws before anything is written to out.
	 */
	@Override
	public void writeData(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {
		String contentType = "MiBinary";
		throw new UnsupportedOperationException("Unsupported content type: " + contentType);
	}
	
	private void write(OutputStream out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
		// An existing DataOutputStream is reused rather than wrapped again; all shorts, ints and
		// doubles below go out big-endian.
		DataOutputStream stream = (out instanceof DataOutputStream) ? (DataOutputStream)out : new DataOutputStream(out);
		
		// num of PureDataSet
		int count = data.getDataSetCount();
		// The count covers the variable block plus one block per dataset, so two datasets give 3.
		stream.writeShort(count + 1);
		
		// write Variables
		writeVariableList(stream, data, dataTypeChanger);
		
		// write DataSets
		writeDataSetList(stream, data, dataTypeChanger);
		
		// The stream is flushed but not closed, so the caller keeps ownership of out.
		stream.flush();
	}
	
	/*
	 *; command type
	 *magic = PN_2BYTE uvalue; 
	 *if ( magic == SSV_V2Binary )
	 *	body_type = PN_2BYTE;	
	 *end if;
	 *	case ( body_type )
		 *	when ( SSBT_Variable )
		 */
	private void writeVariableList(DataOutputStream out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
		VariableList vl = data.getVariableList();
		int count = vl.size();
		
		if (log.isDebugEnabled()) {
			log.debug("Writing VariableList: count=" + count);
		}
		
		// The same pair of marker shorts also opens the constant column header block.
		out.writeShort(0xFE10);
		out.writeShort(0xFA0);
		
		// The body is built in memory because its byte length must be written before it. For
		// example, one int variable named a takes 2 (count) + 2 + 1 (name) + 2 + 4 (tag and int) =
		// 11 bytes, so writeLength emits 0x000B.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream bufferOut = new DataOutputStream(buffer);
		bufferOut.writeShort(count);
		
		for (int i = 0; i < count; i++) {
			Variable variable = vl.get(i);
			writeVariable(bufferOut, variable, dataTypeChanger);
		}
		
		bufferOut.close();
		buffer.close();
		
		byte[] bin = buffer.toByteArray();
		writeLength(out, bin.length);
		out.write(bin);
	}
	
	private void writeVariable(DataOutputStream out, Variable variable, DataTypeChanger dataTypeChanger) throws IOException {
		String name = variable.getName();
		int dataType = variable.getType();
		
		// variable name
		byte[] nameBytes = name.getBytes(CHARSET);
		// The length counts UTF-8 bytes, not characters.
		out.writeShort(nameBytes.length);
		out.write(nameBytes);
		
		// VARIANT type
		switch (dataType) {
			// Decimal goes out as its string form, and date, time and datetime all as the same
			// day-count double. File, null and unknown types carry only the null tag with no
			// payload.
			case 2: // string
				writeValue(out, variable.getString());
				break;
			case 3: // int
				writeValue(out, variable.getInt());
				break;
			case 4: // boolean
				writeValue(out, variable.getBoolean());
				break;
			case 5: // long
				writeValue(out, variable.getLong());
				break;
			case 6: // float
				writeValue(out, variable.getFloat());
				break;
			case 7: // double
				writeValue(out, variable.getDouble());
				break;
			case 8: // decimal
				writeValue(out, variable.getString());
				break;
			case 9: // date
				writeValue(out, variable.getDateTime());
				break;
			case 10: // time
				writeValue(out, variable.getDateTime());
				break;
			case 11: // datetime
				writeValue(out, variable.getDateTime());
				break;
			case 12: // blob
				writeValue(out, variable.getBlob());
				break;
			case 13: // file
				writeEmptyValue(out);
				break;
			case 1: // null
				writeEmptyValue(out);
				break;
			default:
				writeEmptyValue(out);
				break;
		}
	}
	
	private void writeDataSetList(DataOutputStream out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
		DataSetList dl = data.getDataSetList();
		int count = dl.size();
		
		if (log.isDebugEnabled()) {
			log.debug("Writing DataSetList: count=" + count);
		}
		
		// Datasets are written in list order, and each one carries its own markers and end marker.
		for (int i = 0; i < count; i++) {
			DataSet ds = dl.get(i);
			writeDataSet(out, data, ds, dataTypeChanger);
		}
	}
	
	private void writeDataSet(DataOutputStream out, PlatformData data, DataSet ds, DataTypeChanger dataTypeChanger) throws IOException {
		String name = ds.getName();
		String alias = ds.getAlias();
		
		if (log.isDebugEnabled()) {
			log.debug("Writing DataSet: name=" + (name != null ? URLEncoder.encode(name, CHARSET) : null) + ", alias=" + (alias != null ? URLEncoder.encode(alias, CHARSET) : null) + ", columnCount=" + ds.getColumnCount() + ", rowCount=" + ds.getRowCount() + ", removedRowCount=" + ds.getRemovedRowCount());
		}
		
		// The first marker differs from the one that opens the variable block.
		out.writeShort(0xFE01);
		out.writeShort(0xFA0);
		
		// Target types are worked out once per dataset and passed to both header and row writing,
		// so the declared types and the value tags agree.
		int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);
		writeColumnHeaders(out, ds, dataTypes);
		writeRows(out, data, ds, dataTypes);
		
		// Rows are only written when they produced bytes, so no row starts with a zero length and
		// these four zero bytes cannot be taken for a row.
		out.writeInt(0); // END
	}
	
	/*
	typedef struct {
		unsigned int ;	// for upper 16 bit datasize(bit0~15) for reuse withoutnberconvert
		unsigned short nDataSize;   // Datalength = nDataSize & 0x7FFF
		unsigned short nLength; 		// Func correspond length
		unsigned char szFuncName[0]; 	// Func Name  S(nLength(high - low : 2Byte
	}FNC_CALL_HEAD;
	*/
	private void writeColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes) throws IOException {
		// The alias, not the name, is written as the dataset name; a null alias makes getBytes
		// throw NullPointerException.
		String alias = ds.getAlias();
		
		// The header section is buffered for its length prefix. It holds the name, then the
		// constant header block with its own markers and length, then the value column headers.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream bufferOut = new DataOutputStream(buffer);
		
		// Dataset Name
		byte[] nameBytes = alias.getBytes(CHARSET);
		bufferOut.writeShort(nameBytes.length);
		bufferOut.write(nameBytes);
		
		// write ConstColumnHeader
		writeConstantColumnHeaders(bufferOut, ds, dataTypes);
		
		writeDefaultColumnHeaders(bufferOut, ds, dataTypes);
		
		bufferOut.close();
		buffer.close();
		
		byte[] bin = buffer.toByteArray();
		writeLength(out, bin.length);
		out.write(bin);
	}
	
	private void writeDefaultColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes) throws IOException {
		// The first pass only counts value columns, because the count must be written before the
		// entries.
		int count = ds.getColumnCount();
		int n = 0;
		
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (!header.isConstant()) {
				n++;	
			}
		}
		
		out.writeShort(n);
		
		// Entries follow column index order, skipping constants; dataTypes is indexed by that same
		// column index.
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (header.isConstant()) {
				continue;	
			}
			
			String name = header.getName();
			byte[] nameBytes = name.getBytes(CHARSET);

			out.writeShort(nameBytes.length);
			out.write(nameBytes);
			
			int dataType = dataTypes[i];
			int dataSize = header.getDataSize();
			
			// column type
			switch (dataType) {
				// Header type codes differ from the value tags: string and decimal give 1, int and
				// boolean 2, float and double 4, long 5, the three date types 8, blob and file 9,
				// and null or unknown 0. Each code is followed by the column's declared size and a
				// fixed property value of 1.
				case 1: // null
					out.writeShort(0);
					break;
				case 2: // string
					out.writeShort(1);
					break;
				case 3: // int
					out.writeShort(2);
					break;
				case 4: // boolean
					out.writeShort(2);
					break;
				case 5: // long
					out.writeShort(5);
					break;
				case 6: // float
					out.writeShort(4);
					break;
				case 7: // double
					out.writeShort(4);
					break;
				case 8: // decimal
					out.writeShort(1);
					break;
				case 9: // date
					out.writeShort(8);
					break;
				case 10: // time
					out.writeShort(8);
					break;
				case 11: // datetime
					out.writeShort(8);
					break;
				case 12: // blob
					out.writeShort(9);
					break;
				case 13: // file
					out.writeShort(9);
					break;
				default:
					out.writeShort(0);
					break;
			}
			
			// column size
			out.writeShort(dataSize);
			
			// column propery
			out.writeShort(1);
		}
	}
	
	/*
	typedef struct {
		u_int Length;
		PNCMDHEADER cmd;
	*	if ( cmd == ColHeader ) 
	*/
	private void writeConstantColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes) throws IOException {
		// These markers go into the header buffer passed in, so the outer header length counts
		// them.
		out.writeShort(0xFE10);
		out.writeShort(0xFA0);
		
		// The constant entries are buffered again so that their own length can sit between the
		// markers and the entries.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream bufferOut = new DataOutputStream(buffer);
		
		int count = ds.getColumnCount();
		int n = 0;
		
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (header.isConstant()) {
				n++;	
			}
		}
		
		// The count comes first, so the loop above only counts constant columns.
		bufferOut.writeShort(n);
		
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (!header.isConstant()) {
				continue;	
			}
			
			// The cast relies on isConstant being true only for ConstantColumnHeader instances;
			// any other header would throw ClassCastException here.
			ConstantColumnHeader constantHeader = (ConstantColumnHeader)header;
			
			// constant Name
			String name = constantHeader.getName();
			byte[] nameBytes = name.getBytes(CHARSET);
			bufferOut.writeShort(nameBytes.length);
			bufferOut.write(nameBytes);
			
			// constant type
			int sourceDataType = constantHeader.getDataType();
			int dataType = dataTypes[i];
			
			// A constant whose source type is file is always sent as its string value with a
			// string tag. A file target over any other source falls back to the source type, so
			// the constant keeps a real value instead of the null tag.
			if (sourceDataType == 13) {
				writeValue(bufferOut, constantHeader.getStringValue(ds));
				continue;
			} else {
				if (dataType == 13) {
					dataType = sourceDataType;
				}
			}
			
			// Same type-to-value mapping as for variables, with values read from the constant
			// header for this dataset.
			switch (dataType) {
				case 1: // null
					writeEmptyValue(bufferOut);
					break;
				case 2: // string
					writeValue(bufferOut, constantHeader.getStringValue(ds));
					break;
				case 3: // int
					writeValue(bufferOut, constantHeader.getIntValue(ds));
					break;
				case 4: // boolean
					writeValue(bufferOut, constantHeader.getBooleanValue(ds));
					break;
				case 5: // long
					writeValue(bufferOut, constantHeader.getLongValue(ds));
					break;
				case 6: // float
					writeValue(bufferOut, constantHeader.getFloatValue(ds));
					break;
				case 7: // double
					writeValue(bufferOut, constantHeader.getDoubleValue(ds));
					break;
				case 8: // decimal
					writeValue(bufferOut, constantHeader.getStringValue(ds));
					break;
				case 9: // date
					writeValue(bufferOut, constantHeader.getDateTimeValue(ds));
					break;
				case 10: // time
					writeValue(bufferOut, constantHeader.getDateTimeValue(ds));
					break;
				case 11: // datetime
					writeValue(bufferOut, constantHeader.getDateTimeValue(ds));
					break;
				case 12: // blob
					writeValue(bufferOut, constantHeader.getBlobValue(ds));
					break;
				case 13: // file
					writeEmptyValue(bufferOut);
					break;
				default:
					writeEmptyValue(bufferOut);
					break;
			}
		}
		
		bufferOut.close();
		buffer.close();
		
		byte[] bin = buffer.toByteArray();
		writeLength(out, bin.length);
		out.write(bin);
	}
	
	/*
	typedef struct {
		u_int Length;                   // DATA Length
		PNCMDHEADER Cdhead;
		PNCDSVALUE dsvalue;
		unsigned char szFuncName[0]; 	// Array Data 
	} FNC_CALL_HEAD;
	*/
	private void writeRows(DataOutputStream out, PlatformData data, DataSet ds, int[] dataTypes) throws IOException {
		// A save type of 0 is not set: it falls back to the platform data's save type and then to
		// 2. For example, dataset 0 and data 3 give 3, and both 0 give 2.
		int saveType = ds.getSaveType();
		
		// 0: not set on the data set, fall back to the platform data, then to 2
		if (saveType == 0) {
			saveType = data.getSaveType();
		}
		
		if (saveType == 0) {
			saveType = 2;
		}
		
		int count = ds.getRowCount();
		if (log.isDebugEnabled()) {
			log.debug("Writing rows: count=" + count);
		}
		
		// Getter index checking is switched off while rows are read and switched back on
		// afterwards, but only if it was on when the method started.
		boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(false);
		}
		
		// Each row is buffered for its length prefix. A row that writeRow skips leaves zero bytes
		// and gets no length at all.
		for (int i = 0; i < count; i++) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream bufferOut = new DataOutputStream(buffer);
			writeRow(bufferOut, ds, dataTypes, i, saveType);
			bufferOut.close();
			buffer.close();
			
			byte[] bin = buffer.toByteArray();
			if (bin.length > 0) {
				writeLength(out, bin.length);
				out.write(bin);
			}
		}
		
		// Removed rows follow the live rows only for save types 1, 4 and 5.
		if (saveType == 1 || saveType == 4 || saveType == 5) {
			int removedCount = ds.getRemovedRowCount();
			if (log.isDebugEnabled()) {
				log.debug("Writing removed rows: removedCount=" + removedCount);
			}
			
			for (int i = 0; i < removedCount; i++) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream bufferOut = new DataOutputStream(buffer);
				writeRemovedRow(bufferOut, ds, dataTypes, i);
				bufferOut.close();
				buffer.close();
				
				byte[] bin = buffer.toByteArray();
				if (bin.length > 0) {
					writeLength(out, bin.length);
					out.write(bin);
				}
			}
		}
		
		// Restores the checking flag turned off above.
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(true);
		}
	}
	
	/*
	typedef struct {
	u_char nRowType;
	else {  //DSRT_Insert, DSRT_Update, DSRT_NormalAll
	unsigned short nValNum;

	PNCDSVALUE value[0];
	}
	*/
	private void writeRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row, int saveType) throws IOException {
		// Save type filter: 1 keeps every row, 2 drops row type 3, 3 drops types 0 and 3, 4 drops
		// types 0, 1 and 2, and 5 drops type 0. For example, with save type 3 and rows of types 0,
		// 1, 2 and 3, only the middle two are written.
		int rowType = ds.getRowType(row);
		
		// skip rows that the save type excludes
		if (saveType == 1) {
			// no control
		} else if (saveType == 2) {
			if (rowType == 3) {
				return;
			}
		} else if (saveType == 3) {
			if (rowType == 0 || rowType == 3) {
				return;
			}
		} else if (saveType == 4) {
			if (rowType == 0 || rowType == 1 || rowType == 2) {
				return;
			}
		} else if (saveType == 5) {
			if (rowType == 0) {
				return;
			}
		}
		
		// get sorted indexes
		int[] indexes = getColumnIndexes(ds);
		// Values follow the non-constant columns sorted by name ignoring case, and the cached
		// array is shared by every row of this dataset.
		int count = indexes.length;
		
		// writes row type
		if (saveType == 2) {
			// Save type 2 flags every written row 0x0001. Other save types map row types 0, 1, 2
			// and 3 to 0x0001, 0x0002, 0x0004 and 0x0008, and any unknown type to 0x0001.
			out.writeShort(0x0001);
		} else {
			switch (rowType) {
				case 0:
					out.writeShort(0x0001);
					break;
				case 1:
					out.writeShort(0x0002);
					break;
				case 2:
					out.writeShort(0x0004);
					break;
				case 3:
					out.writeShort(0x0008);
					break;
				default:
					out.writeShort(0x0001);
					break;
			}
		}
		
		// write column values
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			int index = indexes[i];
			int sourceDataType = ds.getColumn(index).getDataType();
			int dataType = dataTypes[index];
			
			// For a file source column the cell holds a path. A string target streams the file as
			// a string, a blob or file target streams it as a blob, and any other target writes
			// only the null tag.
			if (sourceDataType == 13) {
				if (dataType == 2) {
					writeStringFromFile(out, ds.getString(row, index));
				} else if (dataType == 12 || dataType == 13) {
					writeBlobFromFile(out, ds.getString(row, index));
				} else {
					writeEmptyValue(out);
				}
				continue;
			}
			
			// VARIANT type
			switch (dataType) {
				// Same mapping as for variables, except that a file target reads the cell as a
				// blob.
				case 1: // null
					writeEmptyValue(out);
					break;
				case 2: // string
					writeValue(out, ds.getString(row, index));
					break;
				case 3: // int
					writeValue(out, ds.getInt(row, index));
					break;
				case 4: // boolean
					writeValue(out, ds.getBoolean(row, index));
					break;
				case 5: // long
					writeValue(out, ds.getLong(row, index));
					break;
				case 6: // float
					writeValue(out, ds.getFloat(row, index));
					break;
				case 7: // double
					writeValue(out, ds.getDouble(row, index));
					break;
				case 8: // decimal
					writeValue(out, ds.getString(row, index));
					break;
				case 9: // date
					writeValue(out, ds.getDateTime(row, index));
					break;
				case 10: // time
					writeValue(out, ds.getDateTime(row, index));
					break;
				case 11: // datetime
					writeValue(out, ds.getDateTime(row, index));
					break;
				case 12: // blob
					writeValue(out, ds.getBlob(row, index));
					break;
				case 13: // file
					writeValue(out, ds.getBlob(row, index));
					break;
				default:
					writeEmptyValue(out);
					break;
			}
		}
		
		// With save type 1, 3 or 5, a row of type 2 is followed directly by a second value list
		// taken from the saved data of the same row.
		if ((saveType == 1 || saveType == 3 || saveType == 5) && rowType == 2) {
			writeSavedRow(out, ds, dataTypes, row);
		}
	}
	
	/*
	    typedef struct {
	   else {  //DSRT_Update : Saved Info  존재 
	   		unsigned short nValNum;	// Usually 0, but may have a value and a constant- saved value will be contained.
			PNCDSVALUE value[0];  	// value[n-1]
		}
	 */
	private void writeSavedRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row) throws IOException {
		// get sorted indexes
		int[] indexes = getColumnIndexes(ds);
		// The count written is 0, and the values that follow carry no count of their own. Their
		// number equals the count in the row just written, since both lists come from the same
		// cached index array.
		int count = indexes.length;
		
		// (saved) writes nValNum
		out.writeShort(0);
		
		// write column values
		for (int i = 0; i < count; i++) {
			int index = indexes[i];
			int sourceDataType = ds.getColumn(index).getDataType();
			int dataType = dataTypes[index];
			
			// Same file handling as in writeRow, but the path comes from the saved data.
			if (sourceDataType == 13) {
				if (dataType == 2) {
					writeStringFromFile(out, ds.getSavedStringData(row, index));
				} else if (dataType == 12 || dataType == 13) {
					writeBlobFromFile(out, ds.getSavedStringData(row, index));
				} else {
					writeEmptyValue(out);
				}
				
				continue;
			}
			
			// VARIANT type
			switch (dataType) {
				case 1: // null
					writeEmptyValue(out);
					break;
				case 2: // string
					writeValue(out, ds.getSavedStringData(row, index));
					break;
				case 3: // int
					writeValue(out, ds.getSavedIntData(row, index));
					break;
				case 4: // boolean
					writeValue(out, ds.getSavedBooleanData(row, index));
					break;
				case 5: // long
					writeValue(out, ds.getSavedLongData(row, index));
					break;
				case 6: // float
					writeValue(out, ds.getSavedFloatData(row, index));
					break;
				case 7: // double
					writeValue(out, ds.getSavedDoubleData(row, index));
					break;
				case 8: // decimal
					writeValue(out, ds.getSavedStringData(row, index));
					break;
				case 9: // date
					writeValue(out, ds.getSavedDateTimeData(row, index));
					break;
				case 10: // time
					writeValue(out, ds.getSavedDateTimeData(row, index));
					break;
				case 11: // datetime
					writeValue(out, ds.getSavedDateTimeData(row, index));
					break;
				case 12: // blob
					writeValue(out, ds.getSavedBlobData(row, index));
					break;
				case 13: // file
					writeValue(out, ds.getSavedBlobData(row, index));
					break;
				default:
					writeEmptyValue(out);
					break;
			}
		}		
	}
	
	/*
	typedef struct {
		unsigned char nRowType;              
		PNCDSVALUE value[0];   // value (row)
	} ;
	 */
	private void writeRemovedRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row) throws IOException {
		// get sorted indexes
		int[] indexes = getColumnIndexes(ds);
		// Removed rows are always flagged 0x0008, whatever type they had, and are not filtered by
		// row type.
		int count = indexes.length;
		
		// writes row type
		out.writeShort(0x0008);
		
		// write column values
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			int index = indexes[i];
			int sourceDataType = ds.getColumn(index).getDataType();
			int dataType = dataTypes[index];
			
			if (sourceDataType == 13) {
				if (dataType == 2) {
					writeStringFromFile(out, ds.getRemovedStringData(row, index));
				} else if (dataType == 12 || dataType == 13) {
					writeBlobFromFile(out, ds.getRemovedStringData(row, index));
				} else {
					writeEmptyValue(out);
				}
				
				continue;
			}
			
			// VARIANT type
			switch (dataType) {
				case 1: // null
					writeEmptyValue(out);
					break;
				case 2: // string
					writeValue(out, ds.getRemovedStringData(row, index));
					break;
				case 3: // int
					writeValue(out, ds.getRemovedIntData(row, index));
					break;
				case 4: // boolean
					writeValue(out, ds.getRemovedBooleanData(row, index));
					break;
				case 5: // long
					writeValue(out, ds.getRemovedLongData(row, index));
					break;
				case 6: // float
					writeValue(out, ds.getRemovedFloatData(row, index));
					break;
				case 7: // double
					writeValue(out, ds.getRemovedDoubleData(row, index));
					break;
				case 8: // decimal
					writeValue(out, ds.getRemovedStringData(row, index));
					break;
				case 9: // date
					writeValue(out, ds.getRemovedDateTimeData(row, index));
					break;
				case 10: // time
					writeValue(out, ds.getRemovedDateTimeData(row, index));
					break;
				case 11: // datetime
					writeValue(out, ds.getRemovedDateTimeData(row, index));
					break;
				case 12: // blob
					writeValue(out, ds.getRemovedBlobData(row, index));
					break;
				case 13: // file
					writeValue(out, ds.getRemovedBlobData(row, index));
					break;
				default:
					writeEmptyValue(out);
					break;
			}
		}
	}
	
	/*
	unsigned short nStrLen_high, nStrLen_low;
	char szStr[0] ;   // string data(nStrLen)
	 if( type == VT_NULL ) {
		nStrLen_high = nStrLen_low = 0 ;
		nStrLen = 0 ;
	} else {
		type = VT_BSTRING;
		nStrLen = strlen(str);
		nStrLen_high = (u_short)(( nStrLen & 0xFFFF0000 ) % 0x0xFFFF);
		nStrLen_low = (u_short)(( nStrLen & 0x0000FFFF ) ) ;
		
		value.flag1 = type;
		value.str_low = nStrLen_low;
		value.str_high = nStrLen_high;
	}
	*/
	private void writeValue(DataOutputStream out, String value) throws IOException {
		// A null string is the tag alone, 2 bytes. Otherwise the length is taken after
		// platformCodec.encode and counts UTF-8 bytes, so an encoded text of é gives 2.
		if (value == null) {
			out.writeShort(0x0000); // VT_NULL
		} else {
			value = platformCodec.encode(value);
			out.writeShort(0x0008); // VT_BSTR
			byte[] strBytes = value.getBytes(CHARSET);
			writeLength(out, strBytes.length);
			out.write(strBytes);
		}
	}
	
	/*
	    value.flag1 = VT_INT;
        value.num = value1;
        memcpy(&pDataSet->value[n] ,&value , sizeof(int) + sizeof(u_short)) ;
        nWriteSize += sizeof(int) + sizeof(u_short);
     */
	private void writeValue(DataOutputStream out, int value) throws IOException {
		// Always 6 bytes: the tag and a 4-byte int.
		out.writeShort(0x0003); // VT_INT
		out.writeInt(value);
	}
	
	/*
		value.flag1 = VT_BOOL;
        value.num = (int)value1;
        memcpy(&pDataSet->value[n] ,&value , sizeof(int) + sizeof(u_short)) ;
        nWriteSize += sizeof(int) + sizeof(u_short);
	 */
	private void writeValue(DataOutputStream out, boolean value) throws IOException {
		// A boolean shares the int tag, with true sent as 1 and false as 0.
		out.writeShort(0x0003); // VT_INT
		int booleanValue = value ? 1 : 0;
		out.writeInt(booleanValue);
	}
	
	/*
		    u_int ints[2] = {0} ;
			type = VT_DECIMAL ;
			ints = toInts(value1);
			value.flag1 = type;
			value.value_high = ints[0];
			value.value_low = ints[1]; 
			memcpy(&pDataSet->value[n] ,&value , sizeof(double) + sizeof(u_short)) ;
			nWriteSize += sizeof(double) + sizeof(u_short) ;
	 */
	private void writeValue(DataOutputStream out, long value) throws IOException {
		// A long is sent as a fixed-point value with four decimal places, for example 7 gives high
		// 0 and low 70000. Values beyond about plus or minus 922337203685477 no longer fit a long
		// after scaling by 10000, so toInts throws NumberFormatException.
		out.writeShort(0x0006); // VT_DECIMAL
		// Going through the decimal string keeps the BigDecimal exact for every long value.
		int[] longInts = toInts(new BigDecimal(String.valueOf(value)));
		out.writeInt(longInts[0]); // uint_high
		out.writeInt(longInts[1]); // uint_low
	}
	
	/*
		value.flag1 = VT_FLOAT;
        value.num = value1;
        memcpy(&pDataSet->value[n] ,&value , sizeof(float) + sizeof(u_short)) ;
        nWriteSize += sizeof(float) + sizeof(u_short) ;
	 */
	private void writeValue(DataOutputStream out, float value) throws IOException {
		// The float is widened and written as 8 bytes under the same tag as a double, so 10 bytes
		// in all.
		out.writeShort(0x0005); // VT_FLOAT
		out.writeDouble(value);
	}
	
	/*
		value.flag1 = VT_DOUBLE ;
        value.num = value1;
        memcpy(&pDataSet->value[n] ,&value , sizeof(double) + sizeof(u_short)) ;
        nWriteSize += sizeof(double) + sizeof(u_short) ;
	 */
	private void writeValue(DataOutputStream out, double value) throws IOException {
		out.writeShort(0x0005); // VT_DOUBLE
		out.writeDouble(value);
	}
	
	/*
	    double tmp = toDouble(value.num);
		    value.flag1 = VT_DATE;
		    // Endianness conversion
		    memcpy(&tmpData, (unsigned char*)&tmp, sizeof(double)) ;	
		    tmpData[0] = value.num ;
		    tmpData[1] = value.value_high;
		    tmp = *(double*)tmpData ;     
		    memcpy(&pDataSet->value[n] ,&value , sizeof(double) + sizeof(u_short));
		    nWriteSize += sizeof(double) + sizeof(u_short); 
	 */
	private void writeValue(DataOutputStream out, Date value) throws IOException {
		// A null date is the tag alone; otherwise the tag and an 8-byte day count follow.
		if (value == null) {
			out.writeShort(0x0000); // VT_NULL
		} else {
			out.writeShort(0x0007); // VT_DATE
			double dateDouble = toDouble(value);
			out.writeDouble(dateDouble);
		}
	}
	
	private void writeValue(DataOutputStream out, byte[] value) throws IOException {
		if (value == null) {
			out.writeShort(0x0000); // VT_NULL
		} else {
			// The byte count goes through writeLength, so blobs of 0x8000 bytes or more get the
			// 4-byte form.
			out.writeShort(0x000D); // VT_BLOB
			writeLength(out, value.length);
			out.write(value);
		}
	}
	
	private void writeEmptyValue(DataOutputStream out) throws IOException {
		out.writeShort(0x0000); // VT_NULL
	}
	
	/**
	 * The file contents are copied raw, without platformCodec or any charset conversion. A null
	 * path, or a file that cannot be read, gives the null tag instead of an exception.
	 */
	private void writeStringFromFile(DataOutputStream out, String filename) throws IOException {
		if (filename == null) {
			out.writeShort(0x0000); // VT_NULL
		} else {
			final File file = new File(filename);
			
			if (file.canRead()) {
				out.writeShort(0x0008); // VT_BSTR
				// The length is taken from the file size before copying, so it must match the
				// bytes that the loop then copies.
				int len = (int)file.length();
				writeLength(out, len);
				final FileInputStream in = new FileInputStream(file);
				final byte[] buffer = getBuffer();
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					if (log.isDebugEnabled()) {
						log.debug("Load data from file: file=" + file);
					}
				} finally {
					// The file is closed even if a read or write fails.
					in.close();
				}
			} else {
				out.writeShort(0x0000); // VT_NULL
			}
		}
	}
	
	/**
	 * Same as writeStringFromFile, but the contents are tagged as a blob.
	 */
	private void writeBlobFromFile(DataOutputStream out, String filename) throws IOException {
		if (filename == null) {
			out.writeShort(0x0000); // VT_NULL
		} else {
			final File file = new File(filename);
			
			if (file.canRead()) {
				out.writeShort(0x000D); // VT_BLOB
				int len = (int)file.length();
				writeLength(out, len);
				final FileInputStream in = new FileInputStream(file);
				final byte[] buffer = getBuffer();
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					if (log.isDebugEnabled()) {
						log.debug("Load data from file: file=" + file);
					}
				} finally {
					in.close();
				}
			} else {
				out.writeShort(0x0000); // VT_NULL
			}
		}
	}
	
	// short lengths take 2 bytes; longer ones 4 bytes with the high bit set
	private void writeLength(DataOutputStream out, int length) throws IOException {
		// Lengths below 0x8000 never set the top bit of the first short, so that bit tells which
		// form follows. For example, 100 is written as 0x0064 and 40000 as 0x80009C40.
		if (length < 0x8000) {
			out.writeShort(length);
		} else {
			out.writeInt(length | 0x80000000);
		}
	}
	
	/**
	 * Builds one target type per column index. The DataTypeChanger gets the dataset alias, the
	 * column name and the source type, and returns the type to write.
	 */
	private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {
		int count = ds.getColumnCount();
		int[] dataTypes = new int[count];
		
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			
			// With no changer every column keeps its own declared type.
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
	
	private int[] getColumnIndexes(DataSet ds) {
		// The key combines name and hash code, so two datasets sharing a name still get separate
		// entries. Columns of a dataset must not change between writes with this serializer, since
		// its cached order is never rebuilt.
		String id = ds.getName() + "@" + ds.hashCode();
		int[] indexes = columnIndexesMap.get(id);
		
		if (indexes == null) {
			indexes = sortColumnIndexes(ds);
			columnIndexesMap.put(id, indexes);
		}
		
		return indexes;
	}
	
	// indexes of the non-constant columns, ordered by name ignoring case
	private int[] sortColumnIndexes(DataSet ds) {
		// Only value columns take part; constant columns are written in the header block instead.
		List list = new ArrayList(); 
		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			if (!header.isConstant()) {
				list.add(header.getName());
			}
		}
		
		List sorted = new ArrayList();
		
		// Insertion sort: each name goes before the first sorted name that compares greater
		// ignoring case, so equal names keep their original order. For example, b, A, c becomes A,
		// b, c.
		nextItem:
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			String name = (String)iter.next();
			
			int size = sorted.size();
			for (int i = 0; i < size; i++) {
				String sortedName = (String)sorted.get(i);
				if (name.compareToIgnoreCase(sortedName) < 0) {
					sorted.add(i, name);
					continue nextItem;
				}
			}
			
			sorted.add(name);
		}
		
		int len = sorted.size();
		int[] indexes = new int[len];
		for (int i = 0; i < len; i++) {
			// Sorted names are turned back into column positions through indexOfColumn.
			indexes[i] = ds.indexOfColumn(sorted.get(i).toString());
		}
		
		return indexes;
	}
	
	private byte[] getBuffer() {
		// Allocated once and then reused by every later file copy of this instance.
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		return buffer;
	}
	
	// fixed-point value with 4 decimal places, split into high and low 32 bits
	private int[] toInts(BigDecimal decimal) {
		// Scales by 10000 and splits the result into high and low 32 bits. For example, 12 becomes
		// 120000, with high 0 and low 120000.
		int[] values = new int[2];
		
		// A scale of 4 is kept as it is; any other scale is rounded half up, so 1.23456 becomes
		// 1.2346.
		String text = (decimal.scale() == 4) ? decimal.toString() : decimal.setScale(4, BigDecimal.ROUND_HALF_UP).toString();
		int index = text.indexOf('.');
		if (index >= 0) {
			// Dropping the point gives the value times 10000, so 1.2346 becomes 12346.
			text = text.substring(0, index) + text.substring(index + 1, text.length());
		}
		long value = Long.parseLong(text);
		
        // For a negative value the high word is sign-filled, so -1 gives high -1 and low -10000.
        values[0] = (int)(value >> 32);
        values[1] = (int)(0xFFFFFFFFL & value);
        
        return values;
	}
	
	private double toDouble(Date value) {
		// Calendar.getInstance uses the default time zone, so the fields below are local
		// wall-clock values.
		Calendar cal = Calendar.getInstance();
		cal.setTime(value);		
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		return toDouble(year, month, day, hour, minute, second);
	}
	
	// day count with the time of day as fraction
	private double toDouble(int year, int month, int day, int hour, int minute, int second) {
		// year & 3 tests divisibility by 4, and the Gregorian century rule applies.
		boolean leapYear = (((year & 3) == 0) && ((year % 100 != 0) || (year % 400 == 0)));
		// Counts days from the year, its leap days and the days before the month. For 2024-03-01
		// this is 738760 + 506 - 20 + 5 + 59 + 1 = 739311.
		long nDate = (long)year * 365 + year / 4 - year / 100 + year / 400 + MONTH_DAYS[month - 1] + day;
		// year / 4 already counts this year's leap day, which has not yet happened in January or
		// February. So 2024-02-29 gives 739311 - 1 = 739310, one day before March 1.
		if (month <= 2 && leapYear) {
			nDate--;
		}
		// The time of day becomes a fraction of 86400 seconds, so 12:00:00 gives 0.5 and
		// 2024-03-01 at noon ends as 739311.5.
		double dblTime = (double)((long)hour * 3600 + (long)minute * 60 + (long)second) / 86400.0;
		// A negative day count has the fraction subtracted, so the time moves the value away from
		// zero.
		return (double)nDate + (nDate >= 0 ? dblTime : - dblTime);
	}

}
