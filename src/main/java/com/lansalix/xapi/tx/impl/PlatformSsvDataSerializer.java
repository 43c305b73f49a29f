package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.DataSetList;
import com.lansalix.xapi.data.DataTypes;
import com.lansalix.xapi.data.PlatformData;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.data.VariableList;
import com.lansalix.xapi.tx.DataSerializer;
import com.lansalix.xapi.tx.DataTypeChanger;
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

/**
 * SSV 포맷으로 플랫폼 데이터를 출력한다.
 *
 */
public class PlatformSsvDataSerializer implements DataSerializer {

	private Log log = LogFactory.getLog(PlatformSsvDataSerializer.class);

	private static final int BUFFER_SIZE = 4096;

	private PlatformCodec platformCodec = new PlatformCodec();

	private byte[] buffer;

	private char rs = 0x1e;

	private char us = 0x1f;

	private char etx = 0x03;

	String uSeperator;

	String rSeperator;

	private static final String SSV_DATA_UNIT_SEPERATOR = "platform.tx.platformssv.unitseperator";

	private static final String SSV_DATA_RECORD_SEPERATOR = "platform.tx.platformssv.recordseperator";

	public void setProperty(String key, Object value)
	{

	}

	/**
	 * 지정된 출력 스트림에 데이터를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param data 데이터
	 * @param dataTypeChanger 데이터타입 변경가능자
	 * @param charset 인코딩 문자셋
	 * @exception PlatformException 데이터 출력시 에러가 발생한 경우
	 */
	public void writeData(OutputStream out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
		throws PlatformException
	{
		// Separators must be resolved before anything is written, since writeString and the column
		// and row writers append them without checking for null.
		getDataSeperator();

		if (log.isDebugEnabled()) {
			try{
				log.debug("Writing data: this="+this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
			} catch (UnsupportedEncodingException ex) {
				log.debug("UnsupportedEncodingException");
			}
		}

		try {
			// The writer is not closed here, so the caller keeps ownership of the stream; write
			// only flushes it.
			writeData((charset == null) ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charset), data, dataTypeChanger, charset);
		} catch (UnsupportedEncodingException ex) {
			if (log.isErrorEnabled()) {
				try {
					log.error("Unsupported charset: " + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null), ex);
				} catch (UnsupportedEncodingException exx) {
					log.error("UnsupportedEncodingException");
				}
			}
			throw new PlatformException("Unsupported charset: "+charset, ex);
		}
	}

	/**
	 * 지정된 출력 스트림에 데이터를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param data 데이터
	 * @param dataTypeChanger 데이터타입 변경가능자
	 * @param charset 인코딩 문자셋
	 * @exception PlatformException 데이터 출력시 에러가 발생한 경우
	 */
	public void writeData(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
		throws PlatformException
	{
		// Repeated here because this overload can also be called directly with a Writer.
		getDataSeperator();

		if (log.isDebugEnabled()) {
			try {
				log.debug("Writing data: this="+this + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
			} catch (UnsupportedEncodingException ex) {
				log.debug("UnsupportedEncodingException");
			}
		}

		try {
			write(out, data, dataTypeChanger, charset);
		} catch (IOException ex) {
			String contentType="PlatformSsv";
			if (log.isErrorEnabled()) {
				log.error("Could not serialize: contentType="+contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType="+contentType, ex);
		}
	}

	/**
	 * 지정된 출력 스트림에 플랫폼 데이터를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param data 플랫폼 데이터
	 * @param dataTypeChanger 데이터타입 변경기
	 * @param charset 출력 인코딩
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void write(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
		throws IOException
	{
		// Output order is header, variables, then datasets; each piece ends with the record
		// separator.
		writeHeader(out, data, charset);
		writeVariableList(out, data, dataTypeChanger);
		writeDataSetList(out, data, dataTypeChanger);
		out.flush();
	}

	/**
	 * SSV 헤더를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param data 플랫폼 데이터
	 * @param charset 출력 인코딩
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeHeader(Writer out, PlatformData data, String charset)
		throws IOException
	{
		// With no charset the header is the bare "SSV" record; otherwise it is "SSV:" followed by
		// the charset name.
		if (charset == null) {
			writeString(out, "SSV");
		} else {
			writeString(out, "SSV:"+charset);
		}
	}

	/**
	 * VariableList 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param data 플랫폼 데이터
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeVariableList(Writer out, PlatformData data, DataTypeChanger dataTypeChanger)
		throws IOException
	{
		VariableList varList=data.getVariableList();
		int count=varList.size();
		if (log.isDebugEnabled()) {
			log.debug("Writing VariableList: count="+count);
		}
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				writeVariable(out, varList.get(i), dataTypeChanger);
			}
		}
	}

	/**
	 * Variable 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param variable 변수
	 * @param dataTypeChanger 데이터타입 변경기
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeVariable(Writer out, Variable variable, DataTypeChanger dataTypeChanger)
		throws IOException
	{
		if (DataTypes.isBinary(variable.getType())) {
			writeBinaryVariable(out, variable);
		} else {
			writeStringVariable(out, variable);
		}
	}

	/**
	 * Variable 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param variable 변수
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeStringVariable(Writer out, Variable variable)
		throws IOException
	{
		String name=variable.getName();
		String type=getDataType(variable.getType());
		String value=getStringValue(variable);

		int length=((value==null) ? 0 : value.length());
		StringBuffer buffer=new StringBuffer(length + 32);

		// A null string-type (2) value is written as ETX so it can be told apart from an empty
		// string; null values of other types end with '=' and nothing after it.
		if(value==null) {
			// 문자열 타입(2)의 null 값은 ETX로 표시
			if(variable.getType()==2) {
				buffer.append(name).append(':').append(type).append('=').append(etx);
			}
			else {
				buffer.append(name).append(':').append(type).append('=');
			}
		}
		else {
			buffer.append(name).append(':').append(type).append('=').append(value);
		}
		writeString(out, buffer.toString());
	}

	/**
	 * Variable 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param variable 변수
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeBinaryVariable(Writer out, Variable variable)
		throws IOException
	{
		String name=variable.getName();
		String type=getDataType(variable.getType());
		byte[] value=getBinaryValue(variable);

		if(value==null) {
			StringBuffer buffer=new StringBuffer(32);
			buffer.append(name).append(':').append(type).append('=');
			
			writeString(out, buffer.toString());
		}
		else {
			// A null binary value leaves nothing after '=', while a non-null one is Base64 text,
			// so an empty array and null can produce different output.
			String encoded=Base64.encodeBytes(value, 8);
			int length=((encoded==null) ? 0 : encoded.length());
			StringBuffer buffer=new StringBuffer(length + 32);

			buffer.append(name).append(':').append(type).append('=');
			
			if(encoded!=null) {
				buffer.append(encoded);
			}
			
			writeString(out, buffer.toString());
		}
	}

	/**
	 * Variable 값을 구한다.
	 *
	 * @param variable 변수
	 * @return 변수값
	 */
	private String getStringValue(Variable variable)
	{
		String value;

		int dataType=variable.getType();

		// Type 4 values are written as "1" or "0"; only type 2 text passes through the codec,
		// other types are written as returned by getString.
		if (dataType == 4) {
			value = (variable.getBoolean()) ? "1" : "0";
		} else {
			value = variable.getString();
			if(value==null) {
				return value;
			}
			if(dataType==2) {
				value = encode(value);
			}
		}

		return value;
	}

	/**
	 * Variable 값을 구한다.
	 *
	 * @param variable 변수
	 * @return 변수값
	 */
	private byte[] getBinaryValue(Variable variable)
	{
		return variable.getBlob();
	}

	/**
	 * DataSet 엘리먼트들을 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param data 플랫폼 데이터
	 * @param dataTypeChanger 데이터타입 변경기
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeDataSetList(Writer out, PlatformData data, DataTypeChanger dataTypeChanger)
		throws IOException
	{
		DataSetList dsList = data.getDataSetList();
		int count = dsList.size();

		if (log.isDebugEnabled()) {
			log.debug("Writing DataSetList: count=" + count);
		}

		// A blank record (just the record separator) is placed between datasets, but not before
		// the first one.
		for (int i = 0; i < count; i++) {
			if(i>0) {
				writeString(out, "");
			}
			writeDataSet(out, data, dsList.get(i), dataTypeChanger);
		}
	}

	/**
	 * DataSet 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param data 플랫폼 데이터
	 * @param ds 데이터셋
	 * @param dataTypeChanger 데이터타입 변경기
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeDataSet(Writer out, PlatformData data, DataSet ds, DataTypeChanger dataTypeChanger)
		throws IOException
	{
		String name=ds.getName();
		String alias=ds.getAlias();

		if (log.isDebugEnabled()) {
			log.debug("Writing DataSet: name=" + (name != null ? URLEncoder.encode(name, "UTF-8") : null) + ", alias=" + (alias != null ? URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount=" + ds.getColumnCount() + ", rowCount=" + ds.getRowCount() + ", removedRowCount=" + ds.getRemovedRowCount());
		}

		// The dataset is labelled by its alias, not its name; the same alias is passed to the data
		// type changer.
		writeString(out, "Dataset:"+alias);

		// 타겟 데이터타입 계산
		int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);

		writeColumns(out, ds, dataTypes);
		writeRows(out, data, ds, dataTypes);
	}

	/**
	 * ColumnInfo 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param ds 데이터셋
	 * @param dataTypes 출력시 타겟 데이터타입들
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeColumns(Writer out, DataSet ds, int[] dataTypes)
		throws IOException
	{
		int count = ds.getColumnCount();
		
		StringBuffer defaultBuffer=new StringBuffer();
		StringBuffer constantBuffer=new StringBuffer();

		// dataTypes must have one entry per column, in column order, as built by
		// getTargetDataTypes.
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);
			int dataType = dataTypes[i];

			// 0: 일반 컬럼, 1: 상수 컬럼
			if (header.getType() == 0) {
				writeDefaultColumnHeader(defaultBuffer, header, dataType);
			} else if (header.getType() == 1) {
				writeConstantColumnHeader(constantBuffer, ds, header, dataType);
			} else {
				// Column types other than 0 and 1 abort serialization with an IOException, which
				// writeData turns into a PlatformException.
				throw new IOException("Invalid column type: "+header.getType());
			}
		}

		// Constant columns go out as one "_Const_" record before the "_RowType_" record; either
		// record is left out when it has no columns.
		if (constantBuffer.length() > 0) {
			writeString(out, "_Const_" + constantBuffer.toString());
		}
		
		if(defaultBuffer.length() > 0) {
			writeString(out, "_RowType_" + defaultBuffer.toString());
		}
	}

	/**
	 * DefaultColumnHeader 엘리먼트를 출력한다.
	 *
	 * @param buffer 출력 버퍼
	 * @param header 컬럼 헤더
	 * @param dataType 출력시 타겟 데이터타입
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeDefaultColumnHeader(StringBuffer buffer, ColumnHeader header, int dataType)
		throws IOException
	{
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();

		// Each column entry starts with the unit separator, so the record begins "_RowType_"
		// directly followed by a separator and then name:type(size).
		buffer.append(uSeperator);
		buffer.append(name);
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
	}

	/**
	 * ConstantInfo 엘리먼트를 출력한다.
	 *
	 * @param buffer 출력 버퍼
	 * @param ds 데이터셋
	 * @param header 컬럼 헤더
	 * @param dataType 출력시 타겟 데이터타입
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header, int dataType)
		throws IOException
	{
		if (DataTypes.isBinary(dataType)) {
			writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
		} else {
			writeStringColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
		}
	}

	/**
	 * ConstantInfo 엘리먼트를 출력한다.
	 *
	 * @param buffer 출력 버퍼
	 * @param ds 데이터셋
	 * @param header 컬럼 헤더
	 * @param dataType 출력시 타겟 데이터타입
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeStringColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType)
		throws IOException
	{
		// 파일 타입(13)은 문자열 타입(2)으로 출력
		if (dataType == 13) {
			dataType = 2;
		}

		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		String value = getStringValue(ds, header);

		buffer.append(uSeperator);
		buffer.append(name);
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
		buffer.append('=');
		if(value != null) {
			buffer.append(value);
		}
	}

	/**
	 * ConstantInfo 엘리먼트를 출력한다.
	 *
	 * @param buffer 출력 버퍼
	 * @param ds 데이터셋
	 * @param header 컬럼 헤더
	 * @param dataType 출력시 타겟 데이터타입
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType)
		throws IOException
	{
		String name = header.getName();
		String dataTypeStr = getDataType(dataType);
		int dataSize = header.getDataSize();
		byte[] value = getBinaryValue(ds, header);

		buffer.append(uSeperator);
		buffer.append(name);
		buffer.append(':');
		buffer.append(dataTypeStr);
		buffer.append('(');
		buffer.append(dataSize);
		buffer.append(')');
		buffer.append('=');
		
		// The Base64 flag 8 is the same in every call in this class, so all binary output is
		// encoded the same way.
		if(value!=null) {
			String encoded = Base64.encodeBytes(value, 8);
			buffer.append(encoded);
		}
	}

	/**
	 * Constant Column 값을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param header 컬럼 헤더
	 * @return 지정 셀값
	 */
	private String getStringValue(DataSet ds, ConstantColumnHeader header)
	{
		String value;

		int dataType = header.getDataType();
		if (dataType == 4) {
			value = header.getBooleanValue(ds) ? "1" : "0";
		} else {
			value = header.getStringValue(ds);
			if(value == null) {
				return value;
			}
			if (dataType == 2) {
				value = encode(value);
			}
		}
		return value;
	}

	/**
	 * Constant Column 값을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param header 컬럼 헤더
	 * @return 지정 셀값
	 */
	private byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header)
	{
		return header.getBlobValue(ds);
	}

	/**
	 * Row 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param data 플랫폼 데이터
	 * @param ds 데이터셋
	 * @param dataTypes 출력시 타겟 데이터타입
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeRows(Writer out, PlatformData data, DataSet ds, int[] dataTypes)
		throws IOException
	{
		int saveType = ds.getSaveType();
		
		// 데이터셋에 saveType이 없으면 플랫폼 데이터의 값, 그것도 없으면 2를 사용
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

		// RowSetChecking 끄기
		boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(false);
		}

		// Row 출력
		for (int i = 0; i < count; i++) {
			writeRow(out, ds, dataTypes, i, saveType);
		}

		// Removed Row 출력
		if (saveType == 1
			|| saveType == 4
			|| saveType == 5) {

			int removedCount = ds.getRemovedRowCount();

			if (log.isDebugEnabled()) {
				log.debug("Writing removed rows: removedCount=" + removedCount);
			}

			for (int i = 0; i < removedCount; i++) {
				writeRemovedRow(out, ds, dataTypes, i);
			}
		}

		// RowSetChecking 켜기
		if (isCheckingGetterDataIndex) {
			ds.setCheckingGetterDataIndex(true);
		}
	}

	/**
	 * Row 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param ds 데이터셋
	 * @param dataTypes 각 컬럼별 타겟 데이터타입들
	 * @param row row index
	 * @param saveType saveType
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeRow(Writer out, DataSet ds, int[] dataTypes, int row, int saveType)
		throws IOException
	{
		int rowType = ds.getRowType(row);

		// saveType에 따른 작업 (rowType 0: 일반, 1: 추가, 2: 수정, 3: 삭제)
		if (saveType == 1) {
			// pass
		} else if (saveType == 2) {
			if (rowType == 3) {
				return;
			}
		} else if (saveType == 3) {
			if (rowType == 0
				|| rowType == 3) {
				return;
			}
		} else if (saveType == 4) {
			if (rowType == 0
				|| rowType == 1
				|| rowType == 2) {
				return;
			}
		} else if (saveType == 5) {
			if (rowType == 0) {
				return;
			}
		}
		
		StringBuffer buffer=new StringBuffer();

		// rowType 계산
		if (saveType == 2) {
			buffer.append('N');
		} else if (rowType == 1) {
			buffer.append('I');
		} else if (rowType == 2) {
			buffer.append('U');
		} else if (rowType == 3) {
			buffer.append('D');
		} else {
			buffer.append('N');
		}

		int count = ds.getColumnCount();

		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);

			// Constant columns were written once in the header, so rows carry only the normal
			// columns in header order.
			if (header.isConstant()) {
				continue;
			}

			int sourceDataType = header.getDataType();
			int dataType = dataTypes[i];

			// File-sourced columns (source type 13) are read from disk by file name; the target
			// type decides whether the content goes out as Base64 or encoded text.
			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				// Binary 경우
				byte[] value = (sourceDataType == 13) ? getBinaryValueFromFile(ds, row, i, dataType) : getBinaryValue(ds, row, i);
				if(value==null) {
					// Null cells are always written as separator plus ETX, so they differ from
					// empty strings.
					buffer.append(uSeperator).append(etx);
				}
				else {
					buffer.append(uSeperator);
					String encoded = Base64.encodeBytes(value, 8);
					buffer.append(encoded);
				}
			}
			else {
				// String 경우
				String value = (sourceDataType == 13) ? getStringValueFromFile(ds, row, i, dataType) : getStringValue(ds, row, i);
				if(value==null) {
					buffer.append(uSeperator).append(etx);
				}
				else {
					buffer.append(uSeperator);
					buffer.append(value);
				}
			}
		}

		writeString(out, buffer.toString());

		// 수정된 행은 원본 값도 출력
		if ((saveType == 1 || saveType == 3 || saveType == 5)
			&& rowType == 2) {

			writeSavedRow(out, ds, dataTypes, row);
		}
	}

	/**
	 * Row 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param ds 데이터셋
	 * @param dataTypes 각 컬럼별 타겟 데이터타입들
	 * @param row row index
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeSavedRow(Writer out, DataSet ds, int[] dataTypes, int row)
		throws IOException
	{
		StringBuffer buffer=new StringBuffer();

		// rowType 계산
		buffer.append('O');

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);

			if (header.isConstant()) {
				continue;
			}

			int sourceDataType = header.getDataType();
			int dataType = dataTypes[i];

			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				// Binary 경우
				byte[] value = (sourceDataType == 13) ? getSavedBinaryValueFromFile(ds, row, i, dataType) : getSavedBinaryValue(ds, row, i);
				if(value==null) {
					buffer.append(uSeperator).append(etx);
				}
				else {
					buffer.append(uSeperator);
					String encoded = Base64.encodeBytes(value, 8);
					buffer.append(encoded);
				}
			}
			else {
				// Text 경우
				String value = (sourceDataType == 13) ? getSavedStringValueFromFile(ds, row, i, dataType) : getSavedStringValue(ds, row, i);
				if(value==null) {
					buffer.append(uSeperator).append(etx);
				}
				else {
					buffer.append(uSeperator);
					buffer.append(value);
				}
			}
		}

		writeString(out, buffer.toString());
	}

	/**
	 * Row 엘리먼트를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param ds 데이터셋
	 * @param dataTypes 각 컬럼별 타겟 데이터타입들
	 * @param row row index
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeRemovedRow(Writer out, DataSet ds, int[] dataTypes, int row)
		throws IOException
	{
		StringBuffer buffer=new StringBuffer();

		// rowType 계산
		buffer.append('D');

		int count = ds.getColumnCount();
		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);

			// Constant Column은 무시
			if (header.isConstant()) {
				continue;
			}

			int sourceDataType = header.getDataType();
			int dataType = dataTypes[i];

			if (dataType == 13 || DataTypes.isBinary(dataType)) {
				// Binary 경우
				byte[] value = (sourceDataType == 13) ? getRemovedBinaryValueFromFile(ds, row, i, dataType) : getRemovedBinaryValue(ds, row, i);
				if(value==null) {
					buffer.append(uSeperator).append(etx);
				}
				else {
					buffer.append(uSeperator);
					String encoded = Base64.encodeBytes(value, 8);
					buffer.append(encoded);
				}
			}
			else {
				// Text 경우
				String value = (sourceDataType == 13) ? getRemovedStringValueFromFile(ds, row, i, dataType) : getRemovedStringValue(ds, row, i);
				if(value==null) {
					buffer.append(uSeperator).append(etx);
				}
				else {
					buffer.append(uSeperator);
					buffer.append(value);
				}
			}
		}

		writeString(out, buffer.toString());
	}

	/**
	 * 지정 셀값을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @return 지정 셀값
	 */
	private String getStringValue(DataSet ds, int row, int column)
	{
		String value;

		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			value = (ds.getBoolean(row, column)) ? "1" : "0";
		} else {
			value = ds.getString(row, column);
			if (dataType == 2) {
				value = encode(value);
			}
		}
		return value;
	}

	/**
	 * 지정 셀값을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @return 지정 셀값
	 */
	private byte[] getBinaryValue(DataSet ds, int row, int column)
	{
		return ds.getBlob(row, column);
	}

	/**
	 * 지정 셀값을 파일에서 읽어서 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @param dataType 데이터 타입
	 * @return String 셀값
	 * @throws IOException
	 */
	private String getStringValueFromFile(DataSet ds, int row, int column, int dataType)
		throws IOException
	{
		if (dataType == 2) {
			String filename = ds.getString(row, column);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			// File content is decoded with the platform default charset before being passed to the
			// codec, not with the output charset.
			return (content == null) ? null : encode(new String(content));
		}
		return null;
	}

	/**
	 * 지정 셀값을 파일에서 읽어서 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @param dataType 데이터 타입
	 * @return 셀값
	 * @throws IOException
	 */
	private byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType)
		throws IOException
	{
		// Only target types 12 and 13 load file content as binary; other binary types return null
		// and are written as ETX.
		if(!(dataType == 12 || dataType == 13)) {
			return null;
		}

		String filename = ds.getString(row, column);
		byte[] content = loadFile(filename);

		if (log.isDebugEnabled()) {
			log.debug("Loading data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
		}

		return content;
	}

	/**
	 * 저장된 셀값을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @return 지정 셀값
	 */
	private String getSavedStringValue(DataSet ds, int row, int column)
	{
		String value;

		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			value = (ds.getSavedBooleanData(row, column)) ? "1" : "0";
		} else {
			value = ds.getSavedStringData(row, column);
			if (dataType == 2) {
				value = encode(value);
			}
		}

		return value;
	}

	/**
	 * 저장된 셀값을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @return 지정 셀값
	 */
	private byte[] getSavedBinaryValue(DataSet ds, int row, int column)
	{
		return ds.getSavedBlobData(row, column);
	}

	/**
	 * 저장된 셀값을 파일에서 읽어서 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @param dataType 데이터 타입
	 * @return String 셀값
	 * @throws IOException
	 */
	private String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
		if (dataType == 2) {

			String filename = ds.getSavedStringData(row, column);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading saved data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			return (content == null) ? null : encode(new String(content));
		}
		return null;
	}

	/**
	 * 저장된 셀값을 파일에서 읽어서 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @param dataType 데이터 타입
	 * @return 셀값
	 * @throws IOException
	 */
	private byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column, int dataType)
		throws IOException
	{
		if(!(dataType == 12 || dataType == 13)) {
			return null;
		}

		String filename = ds.getSavedStringData(row, column);
		byte[] content = loadFile(filename);

		if (log.isDebugEnabled()) {
			log.debug("Loading saved data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
		}

		return content;
	}

	/**
	 * 삭제된 셀값을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @return 셀값
	 */
	private String getRemovedStringValue(DataSet ds, int row, int column) {
		String value;

		int dataType = ds.getColumn(column).getDataType();
		if (dataType == 4) {
			value = ds.getRemovedBooleanData(row, column) ? "1" : "0";
		} else {
			value = ds.getRemovedStringData(row, column);
			if (dataType == 2) {
				value = encode(value);
			}
		}

		return value;
	}

	/**
	 * 삭제된 셀값을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @return 셀값
	 */
	private byte[] getRemovedBinaryValue(DataSet ds, int row, int column)
	{
		return ds.getRemovedBlobData(row, column);
	}

	/**
	 * 삭제된 셀값을 파일에서 읽어서 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @param dataType 데이터 타입
	 * @return String 셀값
	 * @throws IOException
	 */
	private String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType)
		throws IOException
	{
		if (dataType == 2) {
			String filename = ds.getRemovedStringData(row, column);
			byte[] content = loadFile(filename);

			if (log.isDebugEnabled()) {
				log.debug("Loading removed data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
			}

			return (content == null) ? null : encode(new String(content));
		}
		return null;
	}

	/**
	 * 삭제된 셀값을 파일에서 읽어서 구한다.
	 *
	 * @param ds 데이터셋
	 * @param row 행 index
	 * @param column 열 index
	 * @param dataType 데이터 타입
	 * @return 셀값
	 * @throws IOException
	 */
	private byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column, int dataType)
		throws IOException
	{
		if(!(dataType == 12 || dataType == 13)) {
			return null;
		}

		String filename = ds.getRemovedStringData(row, column);
		byte[] content = loadFile(filename);

		if (log.isDebugEnabled()) {
			log.debug("Loading removed data from file: filename=" + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
		}

		return content;
	}

	/**
	 * 문자열과 레코드 구분자를 출력한다.
	 *
	 * @param out 출력 스트림
	 * @param str 문자열
	 * @exception java.io.IOException I/O 에러가 발생한 경우
	 */
	private void writeString(Writer out, String str)
		throws IOException
	{
		out.write(str);
		// Every record ends with the record separator, including the last one written.
		out.write(rSeperator);
	}

	/**
	 * 각 컬럼별 타겟 데이터타입들을 구한다.
	 *
	 * @param ds 데이터셋
	 * @param dataTypeChanger 데이터타입 변경기
	 * @return 각 컬럼별 타겟 데이터타입들
	 */
	private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger)
	{
		int count = ds.getColumnCount();
		int[] dataTypes = new int[count];

		for (int i = 0; i < count; i++) {
			ColumnHeader header = ds.getColumn(i);

			// With no changer each column keeps its own type; otherwise the changer picks the type
			// from the dataset alias, column name and source type.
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
	 * 지정된 타입의 표현값을 구한다.
	 *
	 * @param dataType 데이터타입
	 * @return 지정된 타입의 표현값
	 */
	private String getDataType(int dataType)
	{
		// Some internal types are written under another type's name: 4 as 3, 5 as 8, 7 as 6 and 13
		// as 12.
		if (dataType == 4) {
			return DataTypes.toStringType(3);
		} else if (dataType == 5) {
			return DataTypes.toStringType(8);
		} else if (dataType == 7) {
			return DataTypes.toStringType(6);
		} else if (dataType == 13) {
			return DataTypes.toStringType(12);
		} else {
			return DataTypes.toStringType(dataType);
		}
	}

	/**
	 * 문자열 인코딩처리를 한다.
	 * @param str 문자열
	 * @return 인코딩된 문자열
	 */
	private String encode(String str)
	{
		if(str == null) {
			return str;
		}
		return platformCodec.encode(str);
	}

	private byte[] loadFile(String filename)
		throws IOException
	{
		if (filename == null) {
			return null;
		}

		File file = new File(filename);
		// A file that is missing or unreadable gives null, which is written as ETX, not an error.
		if (file.canRead()) {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The read buffer is shared across calls on this instance, so one instance must not
			// load files on two threads at once.
			byte[] buffer = getBuffer();

			try {
				while (true) {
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
		} else {
			return null;
		}
	}

	private byte[] getBuffer()
	{
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}
		return buffer;
	}
	
	/**
	 * Resolves the unit and record separators once per instance: the configured property if set,
	 * otherwise US (0x1f) and RS (0x1e); later calls keep the cached strings.
	 */
	void getDataSeperator() throws PlatformException
	{
		if (StringUtils.isEmpty(uSeperator)) {
			StringBuffer usBuffer = new StringBuffer();
			String useruseperators = PlatformGlobals.getStringProperty(SSV_DATA_UNIT_SEPERATOR, null);
			if (StringUtils.isEmpty(useruseperators)) {
				usBuffer.append(us);
			}
			else {
				loadDataSeparators(usBuffer, useruseperators);
			}
			uSeperator = usBuffer.toString();
		}
		
		if (StringUtils.isEmpty(rSeperator)) {
			StringBuffer rsBuffer = new StringBuffer();
			String userrseperators = PlatformGlobals.getStringProperty(SSV_DATA_RECORD_SEPERATOR, null);
			if (StringUtils.isEmpty(userrseperators)) {
				rsBuffer.append(rs);
			}
			else {
				loadDataSeparators(rsBuffer, userrseperators);
			}
			rSeperator = rsBuffer.toString();
		}
	}
	
	/**
	 * Splits on every occurrence, keeping empty pieces and a trailing piece; "a,,b" gives ["a",
	 * "", "b"] and "a," gives ["a", ""].
	 */
	private List split(String str, char ch)
	{
		int start = 0;
		int end = 0;
		List list = new ArrayList();
		
		while(true) {
			end = str.indexOf(ch, start);
			if(end == -1) {
				list.add(str.substring(start));
				break;
			}
			list.add(str.substring(start,end));
			start = end + 1;
		}
		return list;
	}
	
	private void loadDataSeparators(StringBuffer buf, String str) throws PlatformException
	{
		List list = split(str, ',');

		// At most the first five comma-separated codes are used, so a separator string is one to
		// five characters long; empty entries such as "0x1e,,0x1f" are skipped.
		for(int index = 0; index < list.size() && index <= 4; index++) {
			String codestr = list.get(index).toString().trim();
			if(codestr != null && codestr.length() > 0) {
				int intval = 0;
				// Integer.decode handles the "0x" prefix, so "0x1e" gives 30; any other text goes
				// through StringUtils.toInt.
				if(codestr.startsWith("0x")) {
					intval = Integer.decode(codestr).intValue();
				}
				else {
					intval = StringUtils.toInt(codestr);
				}
				
				if(!isValidSperator(intval)) {
					// An out-of-range or reserved code stops the whole write with
					// PlatformException before any output is produced, because the separators are
					// resolved first.
					throw new PlatformException("Could not deserialize: seperator = " + intval);
				}
				else {
					buf.append((char)intval);
				}
			}
		}
	}
	
	private boolean isValidSperator(int val)
	{
		// Accepts only 1..0x7f, excluding 3 (the ETX null marker) and 40, 41, 58, 61, which are
		// '(', ')', ':' and '=' used in column headers and variables; any of these as a separator
		// would make the output ambiguous.
		if(val <= 0x7f
			&& val != 0 
			&& val != 3 
			&& val != 40
			&& val != 41
			&& val != 58
			&& val != 61
		) {
			return true;
		}
		
		return false;
	}
}
