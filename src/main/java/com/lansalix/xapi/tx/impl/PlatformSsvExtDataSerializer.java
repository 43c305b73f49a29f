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
 * SSV 데이터 직렬화기
 */
public class PlatformSsvExtDataSerializer implements DataSerializer {

    private Log log = LogFactory.getLog(PlatformSsvExtDataSerializer.class);

    /******************************
     * Fields
     ******************************/

    private static final int BUFFER_SIZE = 4096;

    // 문자열 코덱
    private PlatformCodec platformCodec = new PlatformCodec();

    // 파일 로딩용 버퍼
    private byte[] buffer;

    // 특정 문자 정의
    private char rs = 0x1E; // row separator
    private char us = 0x1F; // unit separator
    private char etx = 0x03; // null 을 대체하기 위한 문자

    // 실제 row seperator, unit seperator 가 사용될 문자열
    private StringBuffer useperator; // unit separator
    private StringBuffer rseperator; // A String representing separator.

    private static final String SSV_DATA_UNIT_SEPERATOR = "platform.tx.platformssv.unitseperator";
    private static final String SSV_DATA_RECORD_SEPERATOR = "platform.tx.platformssv.recordseperator";


    public void setProperty(String key, Object value) {
        // empty method
    }

    public void writeData(OutputStream out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
            throws PlatformException {
        getDataSeperator();

        if (log.isDebugEnabled()) {
            try {
                log.debug("Writing data: this=" + this + ", charset="
                        + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            } catch (UnsupportedEncodingException e) {
                log.debug("UnsupportedEncodingException");
            }
        }
        try {
            writeData((charset == null) ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charset), data, dataTypeChanger, charset);
        } catch (UnsupportedEncodingException ex) {
            if (log.isErrorEnabled()) {
                try {
                    log.error("Unsupported charset: " + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null),
                            ex);
                } catch (UnsupportedEncodingException e) {
                    log.error("UnsupportedEncodingException");
                }
            }
            throw new PlatformException("Unsupported charset: " + charset, ex);
        }
    }

    public void writeData(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
            throws PlatformException {
        getDataSeperator();

        if (log.isDebugEnabled()) {
            try {
                log.debug("Writing data: this=" + this + ", charset="
                        + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            } catch (UnsupportedEncodingException e) {
                log.debug("UnsupportedEncodingException");
            }
        }
        try {
            write(out, data, dataTypeChanger, charset);
        } catch (IOException ex) {
            String contentType = "PlatformSsv";
            if (log.isErrorEnabled()) {
                try {
                    log.error("Could not serialize: contentType=" + URLEncoder.encode(contentType, "UTF-8"), ex);
                } catch (UnsupportedEncodingException e) {
                    log.error("UnsupportedEncodingException");
                }
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
        }
    }

    private void write(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
            throws IOException {
        out.write("<!--[if lt IE 9]><comment><![endif]--><noscript>");
        writeHeader(out, data, charset);
        writeVariableList(out, data, dataTypeChanger);
        writeDataSetList(out, data, dataTypeChanger);
        out.write("</noscript></comment>");
        out.flush();
    }

    private void writeHeader(Writer out, PlatformData data, String charset) throws IOException {
        // Header 부분 write
        if (charset == null) {
            writeString(out, "SSV");
        } else {
            writeString(out, "SSV:" + charset);
        }
    }

    private void writeVariableList(Writer out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
        VariableList varList = data.getVariableList();
        int count = varList.size();
        if (log.isDebugEnabled()) {
            log.debug("Writing VariableList: count=" + count);
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                writeVariable(out, varList.get(i), dataTypeChanger);
            }
        }
    }

    private void writeVariable(Writer out, Variable variable, DataTypeChanger dataTypeChanger) throws IOException {
        if (DataTypes.isBinary(variable.getType())) {
            writeBinaryVariable(out, variable);
        } else {
            writeStringVariable(out, variable);
        }
    }

    private void writeStringVariable(Writer out, Variable variable) throws IOException {
        String name = variable.getName();
        String type = getDataType(variable.getType());
        String value = getStringValue(variable);

        int length = (value == null) ? 0 : value.length();

        StringBuffer buffer = new StringBuffer(length + 32);

        if (value == null) {
            if (variable.getType() == 2) {
                buffer.append(name).append(':').append(type).append('=').append(etx);
            } else {
                buffer.append(name).append(':').append(type).append('=');
            }
        } else {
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
            int length = (encoded == null) ? 0 : encoded.length();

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

    private void writeDataSetList(Writer out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
        DataSetList dsList = data.getDataSetList();
        int count = dsList.size();
        if (log.isDebugEnabled()) {
            log.debug("Writing DataSetList: count=" + count);
        }
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                writeString(out, "");
            }
            writeDataSet(out, data, dsList.get(i), dataTypeChanger);
        }
    }

    private void writeDataSet(Writer out, PlatformData data, DataSet ds, DataTypeChanger dataTypeChanger)
            throws IOException {
        String name = ds.getName();
        String alias = ds.getAlias();

        if (log.isDebugEnabled()) {
            log.debug("Writing DataSet: name=" + (name != null ? URLEncoder.encode(name, "UTF-8") : null) + ", alias="
                    + (alias != null ? URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount="
                    + ds.getColumnCount() + ", rowCount=" + ds.getRowCount() + ", removedRowCount="
                    + ds.getRemovedRowCount());
        }
        // 이름
        writeString(out, "Dataset:" + alias);

        // 데이터타입 구하기
        int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);

        // 컬럼 헤더 부분
        writeColumns(out, ds, dataTypes);

        // 데이터 부분
        writeRows(out, data, ds, dataTypes);
    }

    /**
     * Writes the column definition and the constant column definition of the specified DataSet to the output stream.
     *
     * @param out      the output stream.
     * @param ds       the specified DataSet.
     * @param dataTypes column data types
     * @throws IOException if an I/O error has occurred.
     */
    private void writeColumns(Writer out, DataSet ds, int[] dataTypes) throws IOException {
        int count = ds.getColumnCount();
        StringBuffer defaultBuffer = new StringBuffer();
        StringBuffer constantBuffer = new StringBuffer();

        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);

            // dynamic data 타입을 고려
            int dataType = dataTypes[i];

            if (header.getType() == 0) {
                // 일반 컬럼
                writeDefaultColumnHeader(defaultBuffer, header, dataType);
            } else if (header.getType() == 1) {
                // 상수 컬럼
                writeConstantColumnHeader(constantBuffer, ds, header, dataType);
            } else {
                throw new IOException("Invalid column type: " + header.getType());
            }
        }

        if (constantBuffer.length() > 0) {
            writeString(out, "_Const_" + constantBuffer.toString());
        }

        if (defaultBuffer.length() > 0) {
            writeString(out, "_RowType_" + defaultBuffer.toString());
        }
    }


    private void writeDefaultColumnHeader(StringBuffer buffer, ColumnHeader header, int dataType) throws IOException {
        String name = header.getName();
        String dataTypeStr = getDataType(dataType);
        int dataSize = header.getDataSize();

        buffer.append(useperator.toString());
        buffer.append(name);
        buffer.append(':');
        buffer.append(dataTypeStr);
        buffer.append('(');
        buffer.append(dataSize);
        buffer.append(')');
    }

    private void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header, int dataType)
            throws IOException {
        if (DataTypes.isBinary(dataType)) {
            writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
        } else {
            writeStringColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType);
        }
    }

    private void writeStringColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType)
            throws IOException {
        if (dataType == 13) {
            dataType = 2;
        }
        String name = header.getName();
        String dataTypeStr = getDataType(dataType);
        int dataSize = header.getDataSize();
        String value = getStringValue(ds, header);

        buffer.append(useperator.toString());
        buffer.append(name);
        buffer.append(':');
        buffer.append(dataTypeStr);
        buffer.append('(');
        buffer.append(dataSize);
        buffer.append(')');
        buffer.append('=');

        if (value != null) {
            buffer.append(value);
        }
    }

    private void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType)
            throws IOException {
        String name = header.getName();
        String dataTypeStr = getDataType(dataType);
        int dataSize = header.getDataSize();
        byte[] value = getBinaryValue(ds, header);

        buffer.append(useperator.toString());
        buffer.append(name);
        buffer.append(':');
        buffer.append(dataTypeStr);
        buffer.append('(');
        buffer.append(dataSize);
        buffer.append(')');
        buffer.append('=');

        if (value != null) {
            String encoded = Base64.encodeBytes(value, 8);
            buffer.append(encoded);
        }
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

    /**
     * [Rowtype(N/I/U/D) [][''..]] [O[''..]] D[''..] 행단위 출력
     *
     * @param out
     * @param data
     * @param ds
     * @param dataTypes column data types
     * @throws IOException
     */
    private void writeRows(Writer out, PlatformData data, DataSet ds, int[] dataTypes) throws IOException {
        // SaveType
        int saveType = ds.getSaveType();
        if (saveType == 0) {
            saveType = data.getSaveType();
        }
        if (saveType == 0) {
            // default 값
            saveType = 2;
        }

        int count = ds.getRowCount();

        if (log.isDebugEnabled()) {
            log.debug("Writing rows: count=" + count);
        }

        boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
        if (isCheckingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(false);
        }
        for (int i = 0; i < count; i++) {
            writeRow(out, ds, dataTypes, i, saveType);
        }
        if (saveType == 1 //
                || saveType == 4 //
                || saveType == 5) {
            int removedCount = ds.getRemovedRowCount();
            if (log.isDebugEnabled()) {
                log.debug("Writing removed rows: removedCount=" + removedCount);
            }
            for (int i = 0; i < removedCount; i++) {
                writeRemovedRow(out, ds, dataTypes, i);
            }
        }
        if (isCheckingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(true);
        }
    }

    private void writeRow(Writer out, DataSet ds, int[] dataTypes, int row, int saveType) throws IOException {
        int rowType = ds.getRowType(row);

        // saveType 에 따라 출력하지 않을 rowType 을 거름
        if (saveType != 1) {
            if (saveType == 2) {
                if (rowType == 3) {
                    // return nothing
                    return;
                }
            } else if (saveType == 3) {
                if (rowType == 0 || rowType == 3) {
                    // return nothing
                    return;
                }
            } else if (saveType == 4) {
                if (rowType == 0 || //
                        rowType == 1 || //
                        rowType == 2) {
                    // return nothing
                    return;
                }
            } else if (saveType == 5) {
                if (rowType == 0) {
                    // return nothing
                    return;
                }
            }
        }

        StringBuffer buffer = new StringBuffer();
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
            if (!header.isConstant()) {
                int sourceDataType = header.getDataType();
                int dataType = dataTypes[i]; // converted data type

                if (dataType == 13 || DataTypes.isBinary(dataType)) {
                    byte[] value = (sourceDataType == 13)
                            ? getBinaryValueFromFile(ds, row, i, dataType) //
                            : getBinaryValue(ds, row, i);
                    if (value == null) {
                        buffer.append(useperator.toString());
                    } else {
                        buffer.append(useperator.toString());
                        String encoded = Base64.encodeBytes(value, 8);
                        buffer.append(encoded);
                    }
                } else {
                    String value = (sourceDataType == 13)
                            ? getStringValueFromFile(ds, row, i, dataType) //
                            : getStringValue(ds, row, i);
                    if (value == null) {
                        if (dataType == 2) {
                            buffer.append(useperator.toString()).append(etx);
                        } else {
                            buffer.append(useperator.toString());
                        }
                    } else {
                        buffer.append(useperator.toString());
                        buffer.append(value);
                    }
                }
            }
        }

        writeString(out, buffer.toString());

        if ((saveType == 1 //
                || saveType == 3 //
                || saveType == 5) //
                && rowType == 2) {
            writeSavedRow(out, ds, dataTypes, row);
        }
    }

    private void writeSavedRow(Writer out, DataSet ds, int[] dataTypes, int row) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append('O');
        int count = ds.getColumnCount();
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);
            if (!header.isConstant()) {
                int sourceDataType = header.getDataType();
                int dataType = dataTypes[i]; // converted data type

                if (dataType == 13 || DataTypes.isBinary(dataType)) {
                    byte[] value = (sourceDataType == 13)
                            ? getSavedBinaryValueFromFile(ds, row, i, dataType) //
                            : getSavedBinaryValue(ds, row, i);
                    if (value == null) {
                        buffer.append(useperator.toString());
                    } else {
                        buffer.append(useperator.toString());
                        String encoded = Base64.encodeBytes(value, 8);
                        buffer.append(encoded);
                    }
                } else {
                    String value = (sourceDataType == 13)
                            ? getSavedStringValueFromFile(ds, row, i, dataType) //
                            : getSavedStringValue(ds, row, i);
                    if (value == null) {
                        if (dataType == 2) {
                            buffer.append(useperator.toString()).append(etx);
                        } else {
                            buffer.append(useperator.toString());
                        }
                    } else {
                        buffer.append(useperator.toString());
                        buffer.append(value);
                    }
                }
            }
        }
        writeString(out, buffer.toString());
    }

    private void writeRemovedRow(Writer out, DataSet ds, int[] dataTypes, int row) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append('D');
        int count = ds.getColumnCount();
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);
            if (!header.isConstant()) {
                int sourceDataType = header.getDataType();
                int dataType = dataTypes[i]; // converted data type

                if (dataType == 13 || DataTypes.isBinary(dataType)) {
                    byte[] value = (sourceDataType == 13)
                            ? getRemovedBinaryValueFromFile(ds, row, i, dataType) //
                            : getRemovedBinaryValue(ds, row, i);
                    if (value == null) {
                        buffer.append(useperator.toString());
                    } else {
                        buffer.append(useperator.toString());
                        String encoded = Base64.encodeBytes(value, 8);
                        buffer.append(encoded);
                    }
                } else {
                    String value = (sourceDataType == 13)
                            ? getRemovedStringValueFromFile(ds, row, i, dataType) //
                            : getRemovedStringValue(ds, row, i);
                    if (value == null) {
                        if (dataType == 2) {
                            buffer.append(useperator.toString()).append(etx);
                        } else {
                            buffer.append(useperator.toString());
                        }
                    } else {
                        buffer.append(useperator.toString());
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

    private String getStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
        if (dataType == 2) {
            String filename = ds.getString(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading data from file: filename="
                        + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
            }
            return (content == null) ? null : encode(new String(content));
        }
        return null;
    }

    private byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
        if (dataType == 12 || dataType == 13) {
            String filename = ds.getString(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading data from file: filename="
                        + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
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

    private String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
        if (dataType == 2) {
            String filename = ds.getSavedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading saved data from file: filename="
                        + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
            }
            return (content == null) ? null : encode(new String(content));
        }
        return null;
    }

    private byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
        if (dataType == 12 || dataType == 13) {
            String filename = ds.getSavedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading saved data from file: filename="
                        + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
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


    private String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
        if (dataType == 2) {
            String filename = ds.getRemovedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading removed data from file: filename="
                        + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
            }
            return (content == null) ? null : encode(new String(content));
        }
        return null;
    }

    private byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException {
        if (dataType == 12 || dataType == 13) {
            String filename = ds.getRemovedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading removed data from file: filename="
                        + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
            }
            return content;
        }
        return null;
    }

    private void writeString(Writer out, String text) throws IOException {
        out.write(text);
        out.write(rseperator.toString()); // rseperator 에 담은 Char 로 추가함.
    }

    private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {
        int count = ds.getColumnCount();
        int[] dataTypes = new int[count];
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);
            if (dataTypeChanger == null) {
                dataTypes[i] = header.getDataType();
            } else {// datatype 변환 함수에 넣어서 datatype를 변경 //
                String dsName = ds.getAlias();
                String columnName = header.getName();
                int dataType = header.getDataType();
                dataTypes[i] = dataTypeChanger.getDataType(dsName, columnName, dataType);
            }
        }
        return dataTypes;
    }

    // 출력용 타입 문자열로 변환 (일부 타입은 다른 타입으로 대체)
    private String getDataType(int dataType) {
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
     * 문자열 인코딩
     *
     * @param text
     * @return
     */
    private String encode(String text) {
        if (text == null) {
            return text;
        }
        return platformCodec.encode(text);
    }

    /**
     * 파일 읽기
     *
     * @param filename
     * @return byte[]
     * @throws IOException
     */
    private byte[] loadFile(String filename) throws IOException {
        if (filename == null) {
            return null;
        }
        File file = new File(filename);
        if (file.canRead()) {
            FileInputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = getBuffer();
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
        }
        return null;
    }

    /**
     * 버퍼 리턴
     *
     * @return byte[]
     */
    private byte[] getBuffer() {
        if (buffer == null) {
            buffer = new byte[BUFFER_SIZE];
        }
        return buffer;
    }

    private void getDataSeperator() throws PlatformException {
        if (useperator == null) {
            useperator = new StringBuffer();
            String useruseperators = PlatformGlobals.getStringProperty(SSV_DATA_UNIT_SEPERATOR, null);
            if (useruseperators == null || StringUtils.isEmpty(useruseperators)) {
                // unit Seperator 일 경우 0x1F 를 characeter 로 사용
                useperator.append(us);
            } else {
                loadDataSeparators(useperator, useruseperators);
            }
        }

        if (rseperator == null) {
            rseperator = new StringBuffer();
            String userrseperators = PlatformGlobals.getStringProperty(SSV_DATA_RECORD_SEPERATOR, null);
            if (userrseperators == null || StringUtils.isEmpty(userrseperators)) {
                // record seperator 일 경우 0x1E 를 characeter 로 사용
                rseperator.append(rs);
            } else {
                loadDataSeparators(rseperator, userrseperators);
            }
        }
    }

    private List split(String target, char separator) {
        int start = 0;
        List list = new ArrayList();
        while (true) {
            int end = target.indexOf(separator, start);
            if (end == -1) {
                list.add(target.substring(start));
                break;
            } else {
                list.add(target.substring(start, end));
            }
            start = end + 1;
        }
        return list;
    }

    // 콤마로 구분된 문자 코드(10진수 또는 0x 16진수)를 구분자로 추가
    private void loadDataSeparators(StringBuffer target, String sep) throws PlatformException {
        List list = new ArrayList();
        list = split(sep, ',');

        for (int index = 0; index < list.size(); index++) {
            if (index > 4) {
                break;
            }
            String codestr = list.get(index).toString().trim();

            if (codestr != null && codestr.length() > 0) {
                int intval = 0;
                if (codestr.startsWith("0x")) {
                    intval = Integer.decode(codestr).intValue();
                } else {
                    intval = StringUtils.toInt(codestr);
                }
                if (!isValidSperator(intval)) {
                    throw new PlatformException("Could not deserialize: seperator = " + intval);
                }
                target.append((char) intval);
            }
        }
    }

    private boolean isValidSperator(int value) {

        int success = 1;
        if (value > 0x7F) {
            success = -1; // ascii code が0x7F以上
        }
        if ((char) value == '\0') {
            success = -1; // ascii 0x00
        }
        if ((char) value == '\u0003') {
            success = -1; // ascii 0x03
        }
        if ((char) value == '(') {
            success = -1; // ascii 0x28
        }
        if ((char) value == ')') {
            success = -1; // ascii 0x29
        }
        if ((char) value == ':') {
            success = -1; // ascii 0x3A
        }
        if ((char) value == '=') {
            success = -1; // ascii 0x3D
        }
        return success == 1;
    }

}
