package com.lansalix.xapi.tx;

import java.io.OutputStream;
import java.io.Writer;

/**
 * This interface defines serialized Variables and DataSets of the response data in the corresponding format.
 */
public interface JavaTypeDataSerializer {

	void setProperty(String name, Object value);
	
	void setCharset(String charset);
	void setDataConverter(JavaTypeDataConverter converter);

	/**
	 * Attaching an output target may fail with PlatformException; the plain setters above declare
	 * no checked exception.
	 */
	void setOutputStream(OutputStream outputStream) throws PlatformException;
	void setWriter(Writer writer) throws PlatformException;
	
	void writeHead() throws PlatformException;
	void writeTail() throws PlatformException;

	/**
	 * type is a bare int, so nothing here restricts it to a known set of codes.
	 */
	void writeVariable(String name, int type, Object value) throws PlatformException;

	void writeDataSet(String id) throws PlatformException;
	void writeDataSetHeader(String columnInfo, int rowNum, int bufferType) throws PlatformException;    // DataSet ConstantColumn : NO
	void writeDataSetConstantHeader(String columnInfo, int rowNum, int bufferType, Object constantColumnInfoList) throws PlatformException; // DataSet ConstantColumn : YES
	void writeDataSetRow(Object[] values) throws PlatformException;

}
