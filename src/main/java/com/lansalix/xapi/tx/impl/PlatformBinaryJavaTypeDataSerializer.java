package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.data.VariableList;
import com.lansalix.xapi.tx.JavaTypeDataConverter;
import com.lansalix.xapi.tx.JavaTypeDataSerializer;
import com.lansalix.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Java 타입 데이터를 플랫폼 바이너리 형식 데이터로 구성하는 클래스.
 * 
 */
public class PlatformBinaryJavaTypeDataSerializer implements JavaTypeDataSerializer {

	private Log log = LogFactory.getLog(PlatformBinaryJavaTypeDataSerializer.class);

	private static final String CHARSET = "UTF-8";

	private PlatformCodec platformCodec = new PlatformCodec();

	private VariableList vl;

	private JavaTypeDataConverter dataConverter;

	private DataOutputStream out;

	/**
	 * Records which write call came last: Variable, DataSet, ColumnHeader, ConstantColumnHeader,
	 * or Object after a row. The next call and writeTail use it to decide what pending block must
	 * be written first. It stays null until the first write.
	 */
	private Object dataClass;
	private String dsName;
	private List columnHeaders = new ArrayList();
	private List constantColumnHeaders = new ArrayList();

	/**
	 * 생성자.
	 */
	public PlatformBinaryJavaTypeDataSerializer() {
	}

	/**
	 * 속성을 설정한다.
	 * 
	 * @param key
	 *            - 속성명
	 * @param value
	 *            - 속성값
	 */
	public void setProperty(String key, Object value) {
		// 아무 작업도 하지 않음.
	}

	/**
	 * 캐릭터셋을 설정한다.
	 * 
	 * @param charset
	 *            - 캐릭터셋명
	 */
	public void setCharset(String charset) {
		// 아무 작업도 하지 않음.
	}

	/**
	 * 데이터 생성기를 설정한다.
	 * 
	 * @param dataConverter
	 *            - 데이터 생성기
	 */
	public void setDataConverter(JavaTypeDataConverter dataConverter) {
		this.dataConverter = dataConverter;
	}

	/**
	 * 출력 스트림을 설정한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void setOutputStream(OutputStream out) throws PlatformException {
		// An existing DataOutputStream is used as is and other streams are wrapped. Every later
		// write in this class goes through this field, so it must be set before any write call.
		this.out = (out instanceof DataOutputStream ? ((DataOutputStream) out)
				: new DataOutputStream(out));
	}

	/**
	 * 출력 Writer를 설정한다. 이 형식에서는 지원하지 않는다.
	 * 
	 * @param out
	 *            - 출력 Writer
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void setWriter(Writer out) throws PlatformException {
		String contentType = "PlatformBinary";
		throw new UnsupportedOperationException("Unsupported content type: " + contentType);
	}

	/**
	 * 문서의 선두를 설정한다.
	 * 
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void writeHead() throws PlatformException {
		// 아무 작업도 하지 않음.
	}

	/**
	 * 문서의 말미를 설정한다.
	 * 
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void writeTail() throws PlatformException {
		try {

			// Flushes whatever the last call left pending. Variables are written as one list, and
			// an open DataSet gets its headers if no row followed, then a zero int. If nothing was
			// written (dataClass is null), only the flush happens.
			if (this.dataClass == Variable.class) {

				writeVariableList(this.out, this.vl, this.dataConverter);

			} else if ((this.dataClass == DataSet.class) || (this.dataClass == ColumnHeader.class)
					|| (this.dataClass == ConstantColumnHeader.class)) {

				writeColumnHeaders(this.out, this.dsName,
						this.columnHeaders, this.constantColumnHeaders,
						this.dataConverter);

				// A zero int ends the DataSet's sequence of length-prefixed blocks.
				this.out.writeInt(0);

			} else if (this.dataClass == Object.class) {

				this.out.writeInt(0);
			}

			// The stream is flushed but not closed; the caller owns it.
			this.out.flush();

		} catch (IOException ex) {

			String contentType = "PlatformBinary";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	/**
	 * Variable를 설정한다.
	 * 
	 * @param name
	 *            - Variable명
	 * @param dataType
	 *            - 데이터타입
	 * @param value
	 *            - 변수값
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void writeVariable(String name, int dataType, Object value) throws PlatformException {
		// Variables are collected in memory and written together as one block when a DataSet
		// starts or at writeTail. The count and total length must be known first.
		if (this.vl == null) {
			this.vl = new VariableList();
		}

		Variable variable = new Variable(name, dataType);
		// The value is kept as given. Conversion to the declared type happens later through
		// dataConverter when the variable is written.
		variable.setConvertingToDataType(false);
		variable.set(value);

		this.vl.add(variable);

		this.dataClass = Variable.class;
	}

	/**
	 * DataSet을 설정한다.
	 * 
	 * @param name
	 *            - DataSet명
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void writeDataSet(String name) throws PlatformException {
		try {
			String alias = name;
			if (this.log.isDebugEnabled()) {
				this.log.debug("Writing DataSet: name=" + name + ", alias=" + alias);
			}

			// Before a new DataSet header starts, anything still buffered from the previous call
			// is written out. Pending variables are written here, and a previous DataSet has its
			// headers written and is then closed with a zero int.
			if (this.dataClass == Variable.class) {

				writeVariableList(this.out, this.vl, this.dataConverter);
				this.vl = null;

			} else if (this.dataClass == DataSet.class) {

				writeColumnHeaders(this.out, this.dsName,
						this.columnHeaders, this.constantColumnHeaders,
						this.dataConverter);
				// The header lists are kept here, unlike in the header branch below. A DataSet
				// with no header calls yet therefore writes with whatever lists remain.
				this.dsName = null;

				this.out.writeInt(0);

			} else if ((this.dataClass == ColumnHeader.class)
					|| (this.dataClass == ConstantColumnHeader.class)) {

				// The headers were never written because no row followed them, so they are written
				// now. The lists are then cleared so the next DataSet starts empty.
				writeColumnHeaders(this.out, this.dsName,
						this.columnHeaders, this.constantColumnHeaders,
						this.dataConverter);
				this.dsName = null;
				this.constantColumnHeaders.clear();
				this.columnHeaders.clear();

				this.out.writeInt(0);

			} else if (this.dataClass == Object.class) {

				// The headers were already written when the first row came, so here the state is
				// only reset and the DataSet is closed.
				this.dsName = null;
				this.constantColumnHeaders.clear();
				this.columnHeaders.clear();
				this.out.writeInt(0);
			}

			this.out.writeShort(65025);
			this.out.writeShort(5000);

			// The name is only stored here. It is written later with the column headers, which are
			// sent when the first row arrives or the DataSet is closed. Header calls must
			// therefore come after this one.
			this.dsName = name;

			this.dataClass = DataSet.class;

		} catch (IOException ex) {

			String contentType = "PlatformBinary";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	/**
	 * DataSet 컬럼 정보를 설정한다.
	 * 
	 * @param name
	 *            - 컬럼명
	 * @param dataType
	 *            - 데이터타입
	 * @param dataSize
	 *            - 데이터사이즈
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void writeDataSetHeader(String name, int dataType, int dataSize)
			throws PlatformException {
		ColumnHeader columnHeader = new ColumnHeader(name, dataType,
				dataSize);
		this.columnHeaders.add(columnHeader);

		this.dataClass = ColumnHeader.class;
	}

	/**
	 * 상수 컬럼 데이터의 컬럼 정보를 설정한다.
	 * 
	 * @param name
	 *            - 컬럼명
	 * @param dataType
	 *            - 데이터타입
	 * @param dataSize
	 *            - 데이터사이즈
	 * @param value
	 *            - 상수값
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void writeDataSetConstantHeader(String name, int dataType,
			int dataSize, Object value) throws PlatformException {
		ConstantColumnHeader ch = new ConstantColumnHeader(name, value,
				dataType, dataSize);
		this.constantColumnHeaders.add(ch);

		this.dataClass = ConstantColumnHeader.class;
	}

	/**
	 * DataSet 로우 데이터를 설정한다.
	 * 
	 * @param values
	 *            - 로우 데이터
	 * @throws PlatformException
	 *             - 작업중 예외가 발생한 경우
	 */
	public void writeDataSetRow(Object[] values) throws PlatformException {
		try {
			// Headers are written just once, before the first row. After that dataClass is Object,
			// so later rows skip this branch.
			if ((this.dataClass == ColumnHeader.class)
					|| (this.dataClass == ConstantColumnHeader.class)) {

				writeColumnHeaders(this.out, this.dsName,
						this.columnHeaders, this.constantColumnHeaders,
						this.dataConverter);
			}

			writeRowData(this.out, this.columnHeaders,
					values, this.dataConverter);

			// Marks that rows have started, so the header block is not repeated and closing only
			// writes the zero int terminator.
			this.dataClass = Object.class;

		} catch (IOException ex) {

			String contentType = "PlatformBinary";
			if (this.log.isErrorEnabled()) {
				this.log.error("Could not serialize: contentType=" + contentType, ex);
			}
			throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
		}
	}

	/**
	 * VariableList 데이터를 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param variableList
	 *            - VariableList
	 * @param dataConverter
	 *            - 자바 타입 데이터 생성기
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeVariableList(DataOutputStream out, VariableList variableList,
			JavaTypeDataConverter dataConverter) throws IOException {
		// With no variables nothing is written, not even the block marker.
		int count = variableList.size();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Writing VariableList: count=" + count);
		}

		if (count == 0) {
			return;
		}

		out.writeShort(65040);
		out.writeShort(5000);

		// The body is built in a buffer first so its byte length can be written before it.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream bufferOut = new DataOutputStream(buffer);

		// The count is written as a short, so only its low 16 bits are kept.
		bufferOut.writeShort(count);

		for (int i = 0; i < count; i++) {
			Variable variable = variableList.get(i);

			writeVariable(bufferOut, variable, dataConverter);
		}

		bufferOut.close();
		buffer.close();
		byte[] bin = buffer.toByteArray();

		writeLength(out, bin.length);
		out.write(bin);
	}

	/**
	 * Variable 데이터를 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param variable
	 *            - Variable
	 * @param dataConverter
	 *            - 자바 타입 데이터 생성기
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeVariable(DataOutputStream out, Variable variable,
			JavaTypeDataConverter dataConverter) throws IOException {
		String name = variable.getName();
		int dataType = variable.getType();

		// Names are written as a two-byte UTF-8 byte count followed by the bytes. A null name
		// throws NullPointerException.
		byte[] nameBytes = name.getBytes(CHARSET);
		out.writeShort(nameBytes.length);
		out.write(nameBytes);

		Object value = variable.getObject();
		// Type codes not listed, including 1 and 13, are written as an empty value.
		switch (dataType) {
		case 2: // BasicType.STRING:
			String strValue = dataConverter.toString(value);
			writeValue(out, strValue);
			break;
		case 3: // BasicType.INT:
			int intValue = dataConverter.toInt(value);
			writeValue(out, intValue);
			break;
		case 4: // BasicType.BOOLEAN:
			boolean boolValue = dataConverter.toBoolean(value);
			writeValue(out, boolValue);
			break;
		case 5: // BasicType.LONG:
			long longValue = dataConverter.toLong(value);
			writeValue(out, longValue);
			break;
		case 6: // BasicType.FLOAT:
			float floatValue = dataConverter.toFloat(value);
			writeValue(out, floatValue);
			break;
		case 7: // BasicType.DOUBLE:
			double doubleValue = dataConverter.toDouble(value);
			writeValue(out, doubleValue);
			break;
		case 8: // BasicType.DECIMAL:
			BigDecimal decimalValue = dataConverter.toBigDecimal(value);
			writeValue(out, decimalValue);
			break;
		case 9: // BasicType.DATE:
			Date dateValue = dataConverter.toDateTime(value);
			writeDateValue(out, dateValue);
			break;
		case 10: // BasicType.TIME:
			Date timeValue = dataConverter.toDateTime(value);
			writeTimeValue(out, timeValue);
			break;
		case 11: // BasicType.DATETIME:
			Date datetimeValue = dataConverter.toDateTime(value);
			writeValue(out, datetimeValue);
			break;
		case 12: // BasicType.BLOB:
			byte[] blobValue = dataConverter.toBlob(value);
			writeValue(out, blobValue);
			break;
		default:
			writeEmptyValue(out);
		}
	}

	/**
	 * DataSet 컬럼 헤더 데이터를 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param dataSetName
	 *            - DataSet명
	 * @param headers
	 *            - 컬럼 헤더 목록
	 * @param constantHeaders
	 *            - 상수 컬럼 헤더 목록
	 * @param dataConverter
	 *            - 자바 타입 데이터 생성기
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeColumnHeaders(DataOutputStream out, String dataSetName, List headers,
			List constantHeaders, JavaTypeDataConverter dataConverter) throws IOException {

		// dataSetName must not be null here, or getBytes throws NullPointerException.
		String alias = dataSetName;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream bufferOut = new DataOutputStream(buffer);

		byte[] nameBytes = alias.getBytes(CHARSET);
		bufferOut.writeShort(nameBytes.length);
		bufferOut.write(nameBytes);

		// Constant columns are written before the normal columns; a reader depends on this order.
		writeConstantColumnHeaders(bufferOut, constantHeaders, dataConverter);
		writeDefaultColumnHeaders(bufferOut, headers);

		bufferOut.close();
		buffer.close();
		byte[] bin = buffer.toByteArray();

		writeLength(out, bin.length);
		out.write(bin);
	}

	/**
	 * DataSet의 기본 컬럼 헤더 데이터를 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param headers
	 *            - 컬럼 헤더 목록
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeDefaultColumnHeaders(DataOutputStream out, List headers)
			throws IOException {
		// Each column is written as its name, a short type code from the switch below, its size as
		// a short, and a trailing 1.
		int count = headers.size();

		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			ColumnHeader header = (ColumnHeader) headers.get(i);

			String name = header.getName();
			byte[] nameBytes = name.getBytes(CHARSET);
			out.writeShort(nameBytes.length);
			out.write(nameBytes);

			int dataType = header.getDataType();
			int dataSize = header.getDataSize();
			// Several declared types share one code: INT and BOOLEAN write 2, FLOAT and DOUBLE
			// write 3, and LONG and DECIMAL write 4. Types 1, 13 and unknown types write 0.
			switch (dataType) {
			case 1:
				out.writeShort(0);
				break;
			case 2: // BasicType.STRING:
				out.writeShort(1);
				break;
			case 3: // BasicType.INT:
				out.writeShort(2);
				break;
			case 4: // BasicType.BOOLEAN:
				out.writeShort(2);
				break;
			case 5: // BasicType.LONG:
				out.writeShort(4);
				break;
			case 6: // BasicType.FLOAT:
				out.writeShort(3);
				break;
			case 7: // BasicType.DOUBLE:
				out.writeShort(3);
				break;
			case 8: // BasicType.DECIMAL:
				out.writeShort(4);
				break;
			case 9: // BasicType.DATE:
				out.writeShort(5);
				break;
			case 10: // BasicType.TIME:
				out.writeShort(6);
				break;
			case 11: // BasicType.DATETIME:
				out.writeShort(7);
				break;
			case 12: // BasicType.BLOB:
				out.writeShort(8);
				break;
			case 13:
				out.writeShort(0);
				break;
			default:
				out.writeShort(0);
			}

			out.writeShort(dataSize);
			out.writeShort(1);
		}
	}

	/**
	 * 상수 컬럼 헤더 목록을 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param headers
	 *            - 컬럼 헤더 목록
	 * @param dataConverter
	 *            - 자바 타입 데이터 생성기
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeConstantColumnHeaders(DataOutputStream out, List headers,
			JavaTypeDataConverter dataConverter) throws IOException {
		// The constant block always gets its marker and length, even when there are no constant
		// columns. In that case its body is just a zero count.
		out.writeShort(65040);
		out.writeShort(5000);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream bufferOut = new DataOutputStream(buffer);

		int count = headers.size();
		bufferOut.writeShort(count);
		for (int i = 0; i < count; i++) {
			ConstantColumnHeader header = (ConstantColumnHeader) headers.get(i);

			String name = header.getName();
			byte[] nameBytes = name.getBytes(CHARSET);

			bufferOut.writeShort(nameBytes.length);
			bufferOut.write(nameBytes);

			int dataType = header.getDataType();
			Object value = header.getValue();
			switch (dataType) {
			case 1:
				writeEmptyValue(bufferOut);
				break;
			case 2: // BasicType.STRING:
				String strValue = dataConverter.toString(value);
				writeValue(bufferOut, strValue);
				break;
			case 3: // BasicType.INT:
				int intValue = dataConverter.toInt(value);
				writeValue(bufferOut, intValue);
				break;
			case 4: // BasicType.BOOLEAN:
				boolean boolValue = dataConverter.toBoolean(value);
				writeValue(bufferOut, boolValue);
				break;
			case 5: // BasicType.LONG:
				long longValue = dataConverter.toLong(value);
				writeValue(bufferOut, longValue);
				break;
			case 6: // BasicType.FLOAT:
				float floatValue = dataConverter.toFloat(value);
				writeValue(bufferOut, floatValue);
				break;
			case 7: // BasicType.DOUBLE:
				double doubleValue = dataConverter.toDouble(value);
				writeValue(bufferOut, doubleValue);
				break;
			case 8: // BasicType.DECIMAL:
				BigDecimal decimalValue = dataConverter.toBigDecimal(value);
				writeValue(bufferOut, decimalValue);
				break;
			case 9: // BasicType.DATE:
				Date dateValue = dataConverter.toDateTime(value);
				writeDateValue(bufferOut, dateValue);
				break;
			case 10: // BasicType.TIME:
				Date timeValue = dataConverter.toDateTime(value);
				writeTimeValue(bufferOut, timeValue);
				break;
			case 11: // BasicType.DATETIME:
				Date datetimeValue = dataConverter.toDateTime(value);
				writeValue(bufferOut, datetimeValue);
				break;
			case 12: // BasicType.BLOB:
				byte[] blobValue = dataConverter.toBlob(value);
				writeValue(bufferOut, blobValue);
				break;
			case 13:
				writeEmptyValue(bufferOut);
				break;
			default:
				writeEmptyValue(bufferOut);
			}
		}

		bufferOut.close();
		buffer.close();
		byte[] bin = buffer.toByteArray();

		writeLength(out, bin.length);
		out.write(bin);
	}

	/**
	 * 로우 데이터를 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param headers
	 *            - 컬럼 헤더 목록
	 * @param values
	 *            - 로우 데이터값 목록
	 * @param dataConverter
	 *            - 자바 타입 데이터 생성기
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeRowData(DataOutputStream out, List headers, Object[] values,
			JavaTypeDataConverter dataConverter) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream bufferOut = new DataOutputStream(buffer);

		writeRow(bufferOut, headers, values, dataConverter);

		bufferOut.close();
		buffer.close();
		byte[] bin = buffer.toByteArray();

		// Because writeRow always writes at least four bytes, this length check always passes.
		if (bin.length > 0) {
			writeLength(out, bin.length);
			out.write(bin);
		}
	}

	/**
	 * 로우 데이터를 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param headers
	 *            - 컬럼 헤더 목록
	 * @param values
	 *            - 로우 데이터값 목록
	 * @param dataConverter
	 *            - 자바 타입 데이터 생성기
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeRow(DataOutputStream out, List headers, Object[] values,
			JavaTypeDataConverter dataConverter) throws IOException {
		// values must have at least as many entries as there are normal columns, or
		// ArrayIndexOutOfBoundsException is thrown. Extra entries are ignored. Constant columns
		// take no value in a row.
		int count = headers.size();

		// Each row starts with a short 1 and then the column count.
		out.writeShort(1);
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			ColumnHeader header = (ColumnHeader) headers.get(i);

			int dataType = header.getDataType();
			Object value = values[i];
			switch (dataType) {
			case 1:
				writeEmptyValue(out);
				break;
			case 2: // BasicType.STRING:
				String strValue = dataConverter.toString(value);
				writeValue(out, strValue);
				break;
			case 3: // BasicType.INT:
				int intValue = dataConverter.toInt(value);
				writeValue(out, intValue);
				break;
			case 4: // BasicType.BOOLEAN:
				boolean boolValue = dataConverter.toBoolean(value);
				writeValue(out, boolValue);
				break;
			case 5: // BasicType.LONG:
				long longValue = dataConverter.toLong(value);
				writeValue(out, longValue);
				break;
			case 6: // BasicType.FLOAT:
				float floatValue = dataConverter.toFloat(value);
				writeValue(out, floatValue);
				break;
			case 7: // BasicType.DOUBLE:
				double doubleValue = dataConverter.toDouble(value);
				writeValue(out, doubleValue);
				break;
			case 8: // BasicType.DECIMAL:
				BigDecimal decimalValue = dataConverter.toBigDecimal(value);
				writeValue(out, decimalValue);
				break;
			case 9: // BasicType.DATE:
				Date dateValue = dataConverter.toDateTime(value);
				writeDateValue(out, dateValue);
				break;
			case 10: // BasicType.TIME:
				Date timeValue = dataConverter.toDateTime(value);
				writeTimeValue(out, timeValue);
				break;
			case 11: // BasicType.DATETIME:
				Date datetimeValue = dataConverter.toDateTime(value);
				writeValue(out, datetimeValue);
				break;
			case 12: // BasicType.BLOB:
				byte[] blobValue = dataConverter.toBlob(value);
				writeValue(out, blobValue);
				break;
			case 13:
				writeEmptyValue(out);
				break;
			default:
				writeEmptyValue(out);
			}
		}
	}

	/**
	 * 문자열 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, String value) throws IOException {
		// A null string is written as a zero type code with no length or bytes. A non-null string
		// is first passed through platformCodec, so the bytes written are those of the encoded
		// text.
		if (value == null) {
			out.writeShort(0);
		} else {
			String str = this.platformCodec.encode(value);
			out.writeShort(21);

			byte[] strBytes = str.getBytes(CHARSET);
			writeLength(out, strBytes.length);
			out.write(strBytes);
		}
	}

	/**
	 * 정수 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, int value) throws IOException {
		// The type code is a short followed by a four-byte big-endian int.
		out.writeShort(3);
		out.writeInt(value);
	}

	/**
	 * 불리언 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, boolean value) throws IOException {
		// A boolean is written as the int 1 or 0 under the same code as an int.
		out.writeShort(3);

		int bool = value ? 1 : 0;
		out.writeInt(bool);
	}

	/**
	 * long 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, long value) throws IOException {
		out.writeShort(40);

		// A long is written as its decimal text, so -5 becomes the two bytes "-5" with a length of
		// 2. getBytes() uses the platform charset, which gives the same bytes for these ASCII
		// digits.
		String longStr = String.valueOf(value);
		byte[] longBytes = longStr.getBytes();
		writeLength(out, longBytes.length);

		out.write(longBytes);
	}

	/**
	 * float 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, float value) throws IOException {
		// The float is widened to a double and written in eight bytes under the same code as
		// double.
		out.writeShort(4);
		out.writeDouble(value);
	}

	/**
	 * double 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, double value) throws IOException {
		out.writeShort(4);
		out.writeDouble(value);
	}

	/**
	 * BigDecimal 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, BigDecimal value) throws IOException {
		if (value == null) {
			out.writeShort(0);
		} else {
			out.writeShort(40);

			// toString may use exponent notation, so 1E+3 is written as the text "1E+3", not
			// "1000".
			String decimalStr = value.toString();
			byte[] decimalBytes = decimalStr.getBytes();
			writeLength(out, decimalBytes.length);

			out.write(decimalBytes);
		}
	}

	/**
	 * Date 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeDateValue(DataOutputStream out, Date value) throws IOException {
		if (value == null) {
			out.writeShort(0);
		} else {
			out.writeShort(41);

			// Milliseconds since the epoch are written as a double. This is exact up to 2^53
			// milliseconds, far beyond any real date. DATE, TIME and DATETIME all use this same
			// layout.
			long dateLong = value.getTime();
			out.writeDouble(dateLong);
		}
	}

	/**
	 * Date 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeTimeValue(DataOutputStream out, Date value) throws IOException {
		if (value == null) {
			out.writeShort(0);
		} else {
			out.writeShort(41);

			long timeLong = value.getTime();
			out.writeDouble(timeLong);
		}
	}

	/**
	 * Date 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, Date value) throws IOException {
		if (value == null) {
			out.writeShort(0);
		} else {
			out.writeShort(41);

			long datetimeLong = value.getTime();
			out.writeDouble(datetimeLong);
		}
	}

	/**
	 * byte 배열 값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param value
	 *            - 값
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeValue(DataOutputStream out, byte[] value) throws IOException {
		if (value == null) {
			out.writeShort(0);
		} else {
			// The bytes are written unchanged after the length. Lengths of 32768 or more use the
			// four-byte form.
			out.writeShort(26);

			writeLength(out, value.length);
			out.write(value);
		}
	}

	/**
	 * 빈스트링값으로 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeEmptyValue(DataOutputStream out) throws IOException {
		// A lone zero type code with no payload stands for null or empty of any type.
		out.writeShort(0);
	}

	/**
	 * 길이 정보를 작성한다.
	 * 
	 * @param out
	 *            - 출력 스트림
	 * @param length
	 *            - 길이
	 * @throws IOException
	 *             - 작업 중 예외가 발생한 경우
	 */
	private void writeLength(DataOutputStream out, int length) throws IOException {
		// The limit is 32768 so that a two-byte length never has its top bit set.
		if (length < 32768) {
			out.writeShort(length);
		} else {
			// A length of 32768 or more is written as four bytes with the top bit set, because
			// 0xFFFFFFFF << 31 is 0x80000000. For example, 40000 (0x9C40) becomes 0x80009C40.
			// Shorter lengths take two bytes whose top bit is always clear, so a reader can tell
			// the two forms apart from the first bit.
			out.writeInt(length | (0xFFFFFFFF << Integer.SIZE - 1));
		}
	}
}
