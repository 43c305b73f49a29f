/*
 * Serializes a PlatformData object into PlatformXML text: an XML declaration, a Root element in
 * the dataset namespace, a Parameters block for the variables, then one Dataset element per data
 * set holding ColumnInfo and Rows. writeData wraps the target, calls write and turns any
 * IOException into PlatformException. write drives a fixed call order: header, root, variables,
 * data sets, root close. Every writer method takes an explicit depth, which writeString,
 * writeBinary and writeDepth turn into leading tabs. String values pass through encode, binary
 * values become Base64 text, and cells whose source type is 13 are read from the file named by the
 * cell. An optional DataTypeChanger can replace each column's output type, and the instance keeps
 * a lazily made read buffer that loadFile reuses.
 */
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
 * <P>PlatformXML 형식의 데이터를 쓴다.</P>
 */
public class PlatformXmlDataSerializer implements DataSerializer {
    
    /**
     * Logger held per instance; each debug and error message below is built only after checking
     * the matching isDebugEnabled or isErrorEnabled flag, so message strings cost nothing when
     * that level is off.
     */
    private Log log = LogFactory.getLog(PlatformXmlDataSerializer.class);
    
    private static final boolean NULL_IS_SINGLE_TAG = true; 
    private static final boolean WRITE_NULL_VALUE = false;
    
    /**
     * Host line separator, so line endings of the produced XML follow the JVM's platform, for
     * example \r\n on Windows and \n on Linux.
     */
    private static final String NL  = System.getProperty("line.separator"); 
    /**
     * Prebuilt indentation strings for depths 0 to 5; index n holds n tabs. Deeper levels are
     * built by repeating index 1, so the indenting helpers expect a depth of at least 0.
     */
    private static final String[] TABS = {
        "", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"
    };
    
    /**
     * Default namespace placed on the Root element by writeBeginRoot.
     */
    private static final String XML_NS = "http://www.nexacroplatform.com/platform/dataset";
    private static final String VERSION = "5000"; 
    /**
     * Size in bytes of the shared read buffer used by loadFile; a 10,000-byte file is read in
     * chunks of 4096, 4096 and 1808 bytes.
     */
    private static final int BUFFER_SIZE = 1024 * 4;
    
    /**
     * Both codecs are used only through encode, for string values of variables, constant columns
     * and cells.
     */
    private PlatformCodec platformCodec = new PlatformCodec();
    private XmlCodec xmlCodec = new XmlCodec();
    
    // loadFile() 에서 사용하는 버퍼.
    private byte[] buffer; 
    
    
    // 지원하는 속성이 없다.
    public void setProperty(String key, Object value) {
    }
    
    // ======================================================================
    // write data. 
    // ======================================================================
    public void writeData(OutputStream out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
            throws PlatformException
    {
        // The charset is URL-encoded with UTF-8 before it goes into the log text; the catch covers
        // only the checked exception that URLEncoder.encode declares.
        if (log.isDebugEnabled()) {
            try {
                log.debug("Writing data: this=" + this
                    + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            }catch(java.io.UnsupportedEncodingException e){
                log.debug("UnsupportedEncodingException");
            }
        }
        // A null charset falls back to UTF-8 for the bytes, while the inner call still receives
        // null, so writeHeader omits the encoding attribute; XML without an encoding declaration
        // defaults to UTF-8, so the two agree. The OutputStreamWriter is flushed by write but
        // never closed, so the caller keeps ownership of out.
        try {
            writeData(new OutputStreamWriter(out, (charset == null) ? "UTF-8" : charset), data, dataTypeChanger, charset);
        } catch (UnsupportedEncodingException ex) {
            // Only the OutputStreamWriter constructor can raise this here, because the inner
            // writeData already converts every IOException from writing into PlatformException;
            // nothing has been written when it happens.
            if (log.isErrorEnabled()) {
                try {
                    log.error("Unsupported charset: "
                        + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null), ex);
                }catch(java.io.UnsupportedEncodingException e){
                    log.error("UnsupportedEncodingException");
                }
            }
            throw new PlatformException("Unsupported charset: " + charset, ex);
        }
    }
    
    /**
     * Entry point for callers that already have a Writer. charset only fills the encoding
     * attribute of the XML declaration and does not encode characters, so it has to match whatever
     * encoding the Writer applies.
     */
    public void writeData(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
        throws PlatformException
    {
        if (log.isDebugEnabled()) {
            try {
                log.debug("Writing data: this=" + this
                    + ", charset=" + (charset != null ? URLEncoder.encode(charset, "UTF-8") : null));
            }catch(java.io.UnsupportedEncodingException e){
                log.debug("UnsupportedEncodingException");
            }
        }        
        try {
            write(out, data, dataTypeChanger, charset);
        } catch (IOException ex) {
            // Every IOException from write, including the one writeColumns raises for an unknown
            // column type, is logged and rethrown as PlatformException with this fixed content
            // type label.
            String contentType = "PlatformXml";
            if (log.isErrorEnabled()) {
                try {
                    log.error("Could not serialize: contentType=" + URLEncoder.encode(contentType, "UTF-8"), ex);
                }catch(java.io.UnsupportedEncodingException e){
                    log.error("UnsupportedEncodingException");
                }
            }
            throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
        }
    }

    /**
     * Depth starts at 0 for the declaration and Root, rises to 1 for their children, and must be
     * back at 0 before Root is closed.
     */
    protected void write(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
        throws IOException
    {
        int depth = 0;
        writeHeader(out, data, charset, depth);
        writeBeginRoot(out, depth);
        depth = depth + 1;
        writeVariableList(out, data, dataTypeChanger, depth);
        // depth-- passes 1 to writeDataSetList and leaves 0 for writeEndRoot, so the closing tag
        // lines up with the opening one.
        writeDataSetList(out, data, dataTypeChanger, depth--);
        writeEndRoot(out, depth);
        // Pushes buffered characters to the underlying target; the writer itself stays open.
        out.flush();
    }
    
    protected void writeHeader(Writer out, PlatformData data, String charset, int depth)
        throws IOException
    {
        // With charset null the declaration is just <?xml version="1.0"?>; otherwise charset is
        // inserted verbatim, e.g. encoding="UTF-8".
        if (charset == null) {
            writeString(out, "<?xml version=\"1.0\"?>", depth);
        } else {
            writeString(out, "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>", depth);
        }
    }
    
    protected void writeBeginRoot(Writer out, int depth)
        throws IOException
    {
        writeString(out, "<Root xmlns=\"" + XML_NS + "\">", depth);
    }
    
    protected void writeEndRoot(Writer out, int depth)
        throws IOException
    {
        writeString(out, "</Root>", depth);
    }
    
    protected void writeVariableList(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, int depth)
        throws IOException
    {
        // An empty list still produces the element, as the self-closing <Parameters/>, so Root
        // always has a Parameters child.
        VariableList varList = data.getVariableList(); 
        int count = varList.size(); 
        if (log.isDebugEnabled()) {
            log.debug("Writing VariableList: count=" + count);
        }
        
        // 변수가 없는 경우 별도 처리. 
        if (count == 0) {
            writeString(out, "<Parameters/>", depth);
            return;
        }
        
        // 각 변수를 직렬화 한다. 
        writeString(out, "<Parameters>", depth++);
        // Variables are written in list order, one line each, one level deeper than <Parameters>
        // because of the post-increment above.
        for (int i = 0; i < count; i++) {
            Variable var = varList.get(i); 
            writeVariable(out, var, dataTypeChanger, depth);
        }
        
        // Restores the depth used for <Parameters> so the open and close tags share indentation.
        depth = depth - 1; 
        writeString(out, "</Parameters>", depth);
    }
    
    protected void writeVariable(Writer out, Variable var, DataTypeChanger dataTypeChanger, int depth)
        throws IOException 
    {
        // Routing depends only on the variable's own type; the DataTypeChanger is not consulted
        // for variables, only for data set columns.
        if (DataTypes.isBinary(var.getType())) {
            writeBinaryVariable(out, var, depth);
        } else {
            writeStringVariable(out, var, depth);
        }
    }
    
    protected void writeStringVariable(Writer out, Variable var, int depth)
        throws IOException 
    {
        // value 조회. 
        String name = var.getName();
        // The declared type goes through getDataType, so some types are written under another
        // type's name; a type-4 variable appears with the name of type 3.
        String type = getDataType(var.getType());
        // May be null, in which case the parameter is written as a self-closing tag with no body,
        // e.g. <Parameter id="x" type="..."/>.
        String value = getStringValue(var);
        
        // Parameter 출력. 
        int length = (value == null ? 0 : value.length());
        // Capacity is the value length plus 64 for the tag text, name and type; StringBuffer grows
        // anyway if they are longer.
        StringBuffer buffer = new StringBuffer(length + 64);
        // The name and type are appended as they are, without passing through encode as the value
        // did.
        buffer.append("<Parameter id=\"").append(name);
        buffer.append("\" type=\"").append(type);
        if (value == null) {
            buffer.append("\"/>");
            writeString(out, buffer.toString(), depth);
        } else {
            buffer.append("\">").append(value);
            buffer.append("</Parameter>");
            writeString(out, buffer.toString(), depth);
        }
    }
    
    
    protected void writeBinaryVariable(Writer out, Variable var, int depth)
        throws IOException 
    {
        // value 조회. 
        String name = var.getName();
        String type = getDataType(var.getType());
        byte[] value = getBinaryValue(var);
        
        // A null blob gives a self-closing tag without the encrypt attribute; a non-null blob,
        // even an empty array, goes through writeBinary as Base64 between prefix and suffix.
        if (value == null) {
            StringBuffer buffer = new StringBuffer(64);
            buffer.append("<Parameter id=\"").append(name);
            buffer.append("\" type=\"").append(type);
            buffer.append("\"/>");
            writeString(out, buffer.toString(), depth);
        } else {
            // The encrypt="base64" attribute marks the body as Base64 text rather than encoded
            // string content.
            String prefix = "<Parameter id=\"" + name + "\" type=\"" + type + "\" encrypt=\"base64\">";
            String suffix = "</Parameter>";
            
            // Parameter 출력. 
            writeBinary(out, value, prefix, suffix, depth);
        }
    }
    
    
    /**
     * Same rule as the constant-column and cell variants: type 4 becomes "1" or "0", null stays
     * null, types 2 and 0 pass through encode, and every other type is written exactly as
     * getString returns it.
     */
    protected String getStringValue(Variable var) {
        
        int dataType = var.getType(); 
        // boolean 타입은 "1"/"0" 으로 출력.
        if (dataType == 4) {
            // The boolean getter returns a primitive, so a type-4 variable never yields null here
            // and never produces the self-closing form.
            return var.getBoolean() ? "1" : "0";
        }
        
        String value = var.getString();
        
        // NULL 값 처리. 
        if (value == null) {
            return value;
        }
        
        // 문자열 데이터 Platform 변환. (타입 2, 0 처리. )
        if ((dataType == 2) || (dataType == 0)) {
            value = encode(value);
        }
        
        return value;
    }

    /**
     * Returned as stored; null sends writeBinaryVariable to the self-closing form.
     */
    protected byte[] getBinaryValue(Variable var) {
        return var.getBlob();
    }
    
    protected void writeDataSetList(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, int depth)
        throws IOException 
    {
        // DataSet 리스트 조회. 
        DataSetList dsList = data.getDataSetList(); 
        // Data sets sit directly under Root with no wrapping element, in list order; an empty list
        // writes nothing at all.
        int count = dsList.size(); 
        if (log.isDebugEnabled()) {
            log.debug("Writing DataSetList: count=" + count);
        }
        
        // 각 데이터셋을 직렬화 한다. 
        for (int i = 0; i < count; i++) {
            DataSet ds = dsList.get(i); 
            writeDataSet(out, data, ds, dataTypeChanger, depth);
        }
    }
    
    protected void writeDataSet(Writer out, PlatformData data, DataSet ds, DataTypeChanger dataTypeChanger, int depth)
        throws IOException 
    {
        // DataSet 정보 조회. 
        String name = ds.getName(); 
        // The alias, not the name, becomes the Dataset id attribute, and it is also the key
        // getTargetDataTypes hands to the DataTypeChanger.
        String alias = ds.getAlias(); 
        if (log.isDebugEnabled()) {
            log.debug("Writing DataSet: name=" + (name != null ? URLEncoder.encode(name, "UTF-8") : null) 
                + ", alias=" + (alias != null ? URLEncoder.encode(alias, "UTF-8") : null) 
                + ", columnCount=" + ds.getColumnCount() 
                + ", rowCount=" + ds.getRowCount() 
                + ", removedRowCount=" + ds.getRemovedRowCount());
        }
        
        // Dataset 태그 기록. 
        writeString(out, "<Dataset id=\"" + alias + "\">", depth);
        
        // 컬럼 별 출력 데이터 타입을 조회. 
        int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);
        
        // 각 영역을 기록. 
        depth = depth + 1;
        // dataTypes is computed once per data set and shared by the column headers and every row,
        // so declared types and how cells are written agree.
        writeColumns(out, ds, dataTypes, depth);
        // depth-- hands the inner depth to writeRows and steps back, so </Dataset> lines up with
        // its opening tag.
        writeRows(out, data, ds, dataTypes, depth--);
        writeString(out, "</Dataset>", depth);
    }

    // ======================================================================
    //  ColumnInfo 기록. 
    // ====================================================================== 
    protected void writeColumns(Writer out, DataSet ds, int[] dataTypes, int depth)
        throws IOException 
    {
        // ColumnInfo 태그 기록. 
        writeString(out, "<ColumnInfo>", depth++);
        
        // 각 컬럼을 기록한다. (0: 일반 컬럼, 1: 상수 컬럼)
        int count = ds.getColumnCount();
        // Headers are collected in two buffers so all ConstColumn lines come before all Column
        // lines, whatever their order in the data set; order within each group is kept. Columns [a
        // regular, b constant, c regular] come out as b, a, c.
        StringBuffer defaultBuffer = new StringBuffer();
        StringBuffer constantBuffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);
            int dataType = dataTypes[i];
            // Any header type other than 0 or 1 throws IOException. <ColumnInfo> is already on the
            // output by then, but neither buffer has been written, and writeData(Writer) wraps the
            // exception in PlatformException.
            if (header.getType() == 0){
                writeDefaultColumnHeader(defaultBuffer, header, dataType, depth);            
            }else if(header.getType() == 1){
                writeConstantColumnHeader(constantBuffer, ds, header, dataType, depth);
            }else{
                throw new IOException("Invalid column type: " + header.getType());
            }
        }
        // The buffers already hold indentation from writeDepth and NL line endings, so they are
        // written raw rather than through writeString.
        if (constantBuffer.length() > 0){
            out.write(constantBuffer.toString());
        }
        if (defaultBuffer.length() > 0){
            out.write(defaultBuffer.toString());
        }
        // ColumnInfo 태그 기록. 
        depth = depth - 1;
        writeString(out, "</ColumnInfo>", depth);
    }

    // ======================================================================
    //  DefaultColumnHeader 기록. 
    // ====================================================================== 
    protected void writeDefaultColumnHeader(StringBuffer buffer, ColumnHeader header, int dataType, int depth)
        throws IOException 
    {
        String name = header.getName();
        // The declared type is the target type from dataTypes mapped through getDataType; size is
        // the header's own data size, unchanged by the changer.
        String dataTypeStr = getDataType(dataType);
        int dataSize = header.getDataSize();  
        writeDepth(buffer,  depth);
        
        buffer.append("<Column id=");
        buffer.append('\"').append(name).append('\"');
        buffer.append(" type=");
        buffer.append('\"').append(dataTypeStr).append('\"');
        buffer.append(" size=");
        buffer.append('\"').append(dataSize);
        // Type 13 and binary target types add an encrypt attribute. The closing quote of size is
        // deferred so the attribute can be spliced in, giving size="10"/> or size="10"
        // encrypt="base64"/>.
        if (dataType == 13 || DataTypes.isBinary(dataType)) { 
        	buffer.append("\" encrypt=\"").append("base64");
        }
        buffer.append('\"');
        buffer.append("/>").append(NL);
    }
    
    /**
     * A header of type 1 is cast to ConstantColumnHeader, so it has to be that subclass or the
     * cast throws ClassCastException. Binary target types take the Base64 form, all others the
     * text form.
     */
    protected void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header, int dataType, int depth)
    throws IOException 
    {
        if (DataTypes.isBinary(dataType)) {
            writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType, depth);
        } else {
            writeStringColumnHeader(buffer, ds, (ConstantColumnHeader) header, dataType, depth);
        }
    }

    // ======================================================================
    //  StringColumnHeader 기록. 
    // ====================================================================== 
    protected void writeStringColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType, int depth)
        throws IOException 
    {
        // ColumnHeader 정보 조회. (타입 13 은 문자열 타입 2 로 출력)
        if (dataType == 13) {
            // Only the declared type is affected; getDataType alone would name 13 as 12, and the
            // value below is still formatted from the header's own type.
            dataType = 2;
        }
        String name = header.getName();
        String dataTypeStr = getDataType(dataType);
        int dataSize = header.getDataSize(); 
        // The value depends on the header's source type, not the target type, so a DataTypeChanger
        // changes the declared type here but not how the constant is formatted.
        String value = getStringValue(ds, header);       
        
        // Column 태그 기록. 
        writeDepth(buffer,  depth);
        buffer.append("<ConstColumn id=");
        buffer.append('\"').append(name).append('\"');
        buffer.append(" type=");
        buffer.append('\"').append(dataTypeStr).append('\"');
        buffer.append(" size=");
        buffer.append('\"').append(dataSize).append('\"');
        // A null constant omits the value attribute entirely instead of writing an empty one.
        if(value != null){
            buffer.append(" value=");
            buffer.append('\"').append(value).append('\"');
        }
        buffer.append("/>");
        buffer.append(NL);
    }
    
    // ======================================================================
    //  BinaryColumnHeader 기록. 
    // ====================================================================== 
    protected void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header, int dataType, int depth)
        throws IOException 
    {
        String name = header.getName();
        String dataTypeStr = getDataType(dataType);
        int dataSize = header.getDataSize(); 
        // A null blob writes the element without encrypt or value; otherwise the Base64 text sits
        // inside the value attribute, and the element is closed with an explicit end tag instead
        // of a self-closing one.
        byte[] value = getBinaryValue(ds, header);
        
        writeDepth(buffer,  depth);
        if(value == null){
            buffer.append("<ConstColumn id=");
            buffer.append('\"').append(name).append('\"');
            buffer.append(" type=");
            buffer.append('\"').append(dataTypeStr).append('\"');
            buffer.append(" size=");
            buffer.append('\"').append(dataSize).append('\"');
            buffer.append("/>");
        }else{
            buffer.append("<ConstColumn id=\"" + name + "\" type=\"" + dataTypeStr + "\" size=\"" + dataSize + "\" encrypt=\"base64\" value=\"");
            String encoded = Base64.encodeBytes(value, 8);
            buffer.append(encoded);
            buffer.append("\"></ConstColumn>");
        }
        buffer.append(NL);
    }
       
    
    /**
     * Reads the constant for this data set from the header: type 4 becomes "1" or "0", null stays
     * null, types 2 and 0 go through encode.
     */
    protected String getStringValue(DataSet ds, ConstantColumnHeader header) {
        
        int dataType = header.getDataType(); 
        // boolean 타입은 "1"/"0" 으로 출력.
        if (dataType == 4) {
            return header.getBooleanValue(ds) ? "1" : "0";
        }
        
        String value = header.getStringValue(ds);
        
        // NULL 값 처리. 
        if (value == null) {
            return value;
        }
        
        // 문자열 데이터 Platform 변환. (타입 2, 0 처리. )
        if ((dataType == 2) || (dataType == 0)) {
            value = encode(value);
        }
        
        return value;
    }
    /**
     * Blob constant for this data set; null selects the short ConstColumn form.
     */
    protected byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header) {
        return header.getBlobValue(ds);
    }
    // ======================================================================
    //  Rows 기록. 
    // ====================================================================== 
    protected void writeRows(Writer out, PlatformData data, DataSet ds, int[] dataTypes, int depth)
        throws IOException 
    {
        // Rows 태그 기록. 
        writeString(out, "<Rows>", depth++);
        
        // SaveRow 출력 범위 결정. (0 이면 PlatformData 의 값, 그래도 0 이면 2)
        int saveType = ds.getSaveType();
        // Example: data set 0 with PlatformData 3 gives 3; both 0 give 2; data set 4 gives 4
        // whatever PlatformData holds.
        if (saveType == 0) {
            saveType = data.getSaveType();
        }
        if (saveType == 0) {
            saveType = 2;
        }
        
        // 각 로우를 출력. 
        int count = ds.getRowCount(); 
        if (log.isDebugEnabled()) {
            log.debug("Writing rows: count=" + count);
        }
        // The check is switched off only when it was on and switched back on afterwards, so a data
        // set that had it off keeps it off.
        boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex(); 
        if (isCheckingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(false); // 출력하는 동안 데이터 인덱스 확인을 중단한다.
        }
        // writeRow decides for each row whether it is written, so count is only an upper bound on
        // the Row elements produced.
        for (int i = 0; i < count; i++) {
            writeRow(out, ds, dataTypes, i, saveType, depth);
        }
        
        // 삭제 데이터 출력. 
        if ((saveType == 1)
                || (saveType == 4)
                || (saveType == 5)) {
            // Removed rows follow the live rows, and only for save types 1, 4 and 5; each goes
            // through writeRemovedRow as a delete Row, indexed 0 to removedCount-1 within the
            // removed-row storage.
            int removedCount = ds.getRemovedRowCount(); 
            if (log.isDebugEnabled()) {
                log.debug("Writing removed rows: removedCount=" + removedCount);
            }
            for (int i = 0; i < removedCount; i++) {
                writeRemovedRow(out, ds, dataTypes, i, depth);
            }
        }
        if (isCheckingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(true); // 데이터 인덱스 확인을 복원한다.
        }
        // Rows 태그 기록. 
        depth = depth - 1;
        writeString(out, "</Rows>", depth);
    }

    /**
     * Returns without writing anything when saveType filters the row out: 1 writes every row, 2
     * drops row type 3, 3 drops types 0 and 3, 4 drops types 0, 1 and 2, 5 drops type 0, and any
     * other save type writes every row.
     */
    protected void writeRow(Writer out, DataSet ds, int[] dataTypes, int row, int saveType, int depth)
        throws IOException 
    {
        // SaveRow 체크. 
        int rowType = ds.getRowType(row);
        if (saveType == 1) {
            // 모든 로우 출력.
        } else if (saveType == 2) {
            if (rowType == 3) {
                return;
            }
        } else if (saveType == 3) {
            if ((rowType == 0) || (rowType == 3)) {
                return;
            }
        } else if (saveType == 4) {
            if ((rowType == 0)
                    || (rowType == 1)
                    || (rowType == 2)) {
                return;
            }
        } else if (saveType == 5) {
            if (rowType == 0) {
                return;
            }
        }
        
        // Row 태그 기록. 
        if (saveType == 2) {
            // Under save type 2 each written row is a plain <Row> with no type attribute.
            // Otherwise row types 1, 2 and 3 become insert, update and delete, and anything else,
            // such as 0, is a plain <Row>.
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
        
        // 각 컬럼을 기록. 
        int count = ds.getColumnCount();
        // Constant columns are skipped because their single value was already written in
        // ColumnInfo.
        for (int i = 0; i < count; i++) {
            
            // Column 노드 출력 여부. 
            ColumnHeader header = ds.getColumn(i);
            if (header.isConstant()) {
                continue;
            }
            
            String name = header.getName();
            // The source type decides where a value comes from, with 13 reading the file named by
            // the cell. The target type from dataTypes decides whether the value is written as
            // Base64 or as text.
            int sourceDataType = header.getDataType();
            int dataType = dataTypes[i];
            
            // 데이터 정보 로드 및 출력. (원본 타입 13 은 파일에서 읽어온다.)
            if ((dataType == 13) || DataTypes.isBinary(dataType)) {
                
                // 바이너리 데이터 처리. 
                byte[] value = (sourceDataType == 13 ? getBinaryValueFromFile(ds, row, i, dataType) : getBinaryValue(ds, row, i));
                // A null value omits the Col element entirely; that is how nulls appear in rows.
                if (value != null) {
                	String prefix = "<Col id=\"" + name + "\">";
                	String suffix = "</Col>";
                	writeBinary(out, value, prefix, suffix, depth);
                }
            } else {
                
                // 문자열 데이터 처리. 
                String value = (sourceDataType == 13 ? getStringValueFromFile(ds, row, i, dataType) : getStringValue(ds, row, i));
                if (value != null) {
                 	// Text cells are written on one line; the value is already encoded, but the
                 	// column name is inserted as is.
                 	writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
                }
            }
        }
        
        // SavedRow 출력. 
        if ((saveType == 1)
                || (saveType == 3)
                || (saveType == 5)) {
            // For save types 1, 3 and 5, an update row also carries an OrgRow built from the saved
            // getters, placed after its current columns and before </Row>.
            if (rowType == 2) {
                writeSavedRow(out, ds, dataTypes, row, depth);
            }
        }

        // Row 태그 기록. 
        depth = depth - 1;
        writeString(out, "</Row>", depth);
    }

    /**
     * Follows writeRow's column loop but reads every value through the getSaved getters; constant
     * columns and null values produce no Col here either.
     */
    protected void writeSavedRow(Writer out, DataSet ds, int[] dataTypes, int row, int depth)
        throws IOException 
    {
        // OrgRow 태그 기록. 
        writeString(out, "<OrgRow>", depth++);
        
        // 각 컬럼을 기록. 
        int count = ds.getColumnCount();
        for (int i = 0; i < count; i++) {
            
            // Column 노드 출력 여부. 
            ColumnHeader header = ds.getColumn(i);
            if (header.isConstant()) {
                continue;
            }
            
            String name = header.getName();
            int sourceDataType = header.getDataType();
            int dataType = dataTypes[i];
            
            // 데이터 정보 로드 및 출력. 
            if ((dataType == 13) || DataTypes.isBinary(dataType)) {
                
                // 바이너리 데이터 처리. 
                byte[] value = (sourceDataType == 13 ? getSavedBinaryValueFromFile(ds, row, i, dataType) : getSavedBinaryValue(ds, row, i));
                if (value != null) {
                	String prefix = "<Col id=\"" + name + "\">";
                	String suffix = "</Col>";
                	writeBinary(out, value, prefix, suffix, depth);
                }
            } else {
                
                // 문자열 데이터 처리. 
                String value = (sourceDataType == 13 ? getSavedStringValueFromFile(ds, row, i, dataType) : getSavedStringValue(ds, row, i));
                if (value != null) {
                 	writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
                }
            }
        }
        
        // OrgRow 태그 기록. 
        depth = depth - 1;
        writeString(out, "</OrgRow>", depth);
    }

    /**
     * Writes one entry of the removed-row storage, always as a delete Row and never with an
     * OrgRow; row indexes removed rows, not live ones.
     */
    protected void writeRemovedRow(Writer out, DataSet ds, int[] dataTypes, int row, int depth)
        throws IOException 
    {
        // Row 태그 기록. 
        writeString(out, "<Row type=\"delete\">", depth++);
        
        // 각 컬럼을 기록. 
        int count = ds.getColumnCount();
        for (int i = 0; i < count; i++) {
            
            // Column 노드 출력 여부. 
            ColumnHeader header = ds.getColumn(i);
            if (header.isConstant()) {
                continue;
            }
            
            String name = header.getName();
            int sourceDataType = header.getDataType();
            int dataType = dataTypes[i];
            
            // 데이터 정보 로드 및 출력. 
            if ((dataType == 13) || DataTypes.isBinary(dataType)) {
                
                // 바이너리 데이터 처리. 
                byte[] value = (sourceDataType == 13 ? getRemovedBinaryValueFromFile(ds, row, i, dataType) : getRemovedBinaryValue(ds, row, i));
                if (value != null) {
                	String prefix = "<Col id=\"" + name + "\">";
                	String suffix = "</Col>";
                	writeBinary(out, value, prefix, suffix, depth);
                }
            } else {
                
                // 문자열 데이터 처리. 
                String value = (sourceDataType == 13 ? getRemovedStringValueFromFile(ds, row, i, dataType) : getRemovedStringValue(ds, row, i));
                if (value != null) {
                 	writeString(out, "<Col id=\"" + name + "\">" + value + "</Col>", depth);
                }
            }
        }
        
        // Row 태그 기록. 
        depth = depth - 1;
        writeString(out, "</Row>", depth);
    }
    
    // ======================================================================
    //  String Value 조회. 
    // ====================================================================== 
    protected String getStringValue(DataSet ds, int row, int column) {
        
        // The column's source type, not the target type, picks boolean or encoded output. A null
        // string comes back as null because encode passes null through, and the Col is then
        // omitted.
        int dataType = ds.getColumn(column).getDataType(); 
        // boolean 타입은 "1"/"0" 으로 출력.
        if (dataType == 4) {
            return ds.getBoolean(row, column) ? "1" : "0";
        }
        
        String value = ds.getString(row, column);
        
        // 문자열 데이터 Platform 변환. (타입 2, 0 처리. )
        if ((dataType == 2) || (dataType == 0)) {
            value = encode(value);
        }
        
        return value;
    }
    
    /**
     * Returns the cell's blob as stored; null suppresses the Col element.
     */
    protected byte[] getBinaryValue(DataSet ds, int row, int column) {
        return ds.getBlob(row, column);
    }
    
    // ======================================================================
    //  파일로부터 문자형 변수 조회. 
    // ====================================================================== 
    protected String getStringValueFromFile(DataSet ds, int row, int column, int dataType) 
        throws IOException 
    {
        
        // 문자열 변수 타입인 경우 처리. (파일에서 읽어온다. )
        if (dataType == 2) {
            // The cell holds a file name; the file's bytes are decoded with the JVM default
            // charset and encoded like any text cell. A null name or a file that cannot be read
            // gives null, and the Col is skipped.
            String filename = ds.getString(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading data from file: filename=" 
                    + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null) + ", content=" + content);
            }
            return (content == null ? null : encode(new String(content)));
        }
        
        // Target types other than 2 yield null, so a file-sourced column mapped to a type that is
        // neither string nor binary writes no Col at all.
        return null;
    }
    
    // ======================================================================
    //  파일로부터 바이너리 변수 조회. 
    // ====================================================================== 
    protected byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType) 
        throws IOException 
    {
        
        // 바이너리 타입인 경우 처리. (파일에서 읽어온다. )
        if ((dataType == 12) || (dataType == 13)) {
            // Target types 12 and 13 return the file's raw bytes, which the caller writes as
            // Base64; any other target type returns null.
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
    
    // ======================================================================
    //  String Value 조회. 
    // ====================================================================== 
    protected String getSavedStringValue(DataSet ds, int row, int column) {
        
        // Unlike the live-cell version, only type 2 goes through encode; a type 0 saved value is
        // returned as stored.
        int dataType = ds.getColumn(column).getDataType(); 
        // boolean 타입은 "1"/"0" 으로 출력.
        if (dataType == 4) {
            return ds.getSavedBooleanData(row, column) ? "1" : "0";
        }
        
        String value = ds.getSavedStringData(row, column);
        
        // 문자열 데이터 Platform 변환. 
        if ((dataType == 2)) {
            value = encode(value);
        }
        
        return value;
    }

    /**
     * Saved blob of the cell; null suppresses the Col in OrgRow.
     */
    protected byte[] getSavedBinaryValue(DataSet ds, int row, int column) {
        return ds.getSavedBlobData(row, column);
    }
    
    // ======================================================================
    //  파일로부터 문자형 변수 조회. 
    // ====================================================================== 
    protected String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType) 
        throws IOException 
    {
        
        // 문자열 변수 타입인 경우 처리. (파일에서 읽어온다. )
        if (dataType == 2) {
            // Same file rule as getStringValueFromFile, with the file name taken from the cell's
            // saved value.
            String filename = ds.getSavedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading saved data from file: filename=" 
                    + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)  + ", content=" + content);
            }
            return (content == null ? null : encode(new String(content)));
        }
        
        return null;
    }

    
    // ======================================================================
    //  파일로부터 바이너리 변수 조회. 
    // ====================================================================== 
    protected byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) 
        throws IOException 
    {
        
        // 바이너리 타입인 경우 처리. (파일에서 읽어온다. )
        if ((dataType == 12) || (dataType == 13)) {
            // Same as getBinaryValueFromFile, but the file name comes from the cell's saved value.
            String filename = ds.getSavedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading saved data from file: filename=" 
                    + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)  + ", content=" + content);
            }
            return content;
        }
        
        return null;
    }  
    // ======================================================================
    //  String Value 조회. 
    // ====================================================================== 
    protected String getRemovedStringValue(DataSet ds, int row, int column) {
        
        // Removed-row counterpart of getSavedStringValue: booleans become "1" or "0", and only
        // type 2 is encoded.
        int dataType = ds.getColumn(column).getDataType(); 
        // boolean 타입은 "1"/"0" 으로 출력.
        if (dataType == 4) {
            return ds.getRemovedBooleanData(row, column) ? "1" : "0";
        }
        
        String value = ds.getRemovedStringData(row, column);
        
        // 문자열 데이터 Platform 변환. 
        if ((dataType == 2)) {
            value = encode(value);
        }
        
        return value;
    }

    /**
     * Blob from the removed-row storage; null suppresses the Col.
     */
    protected byte[] getRemovedBinaryValue(DataSet ds, int row, int column) {
        return ds.getRemovedBlobData(row, column);
    }
    
    // ======================================================================
    //  파일로부터 문자형 변수 조회. 
    // ====================================================================== 
    protected String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType) 
        throws IOException 
    {
        
        // 문자열 변수 타입인 경우 처리. (파일에서 읽어온다. )
        if (dataType == 2) {
            // The file name comes from the removed row's stored string; the content is decoded and
            // encoded as in getStringValueFromFile.
            String filename = ds.getRemovedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading removed data from file: filename=" 
                    + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)  + ", content=" + content);
            }
            return (content == null ? null : encode(new String(content)));
        }
        
        return null;
    }

    // ======================================================================
    //  파일로부터 바이너리 변수 조회. 
    // ====================================================================== 
    protected byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) 
        throws IOException 
    {
        
        // 바이너리 타입인 경우 처리. (파일에서 읽어온다. )
        if ((dataType == 12) || (dataType == 13)) {
            // Raw bytes of the file named in the removed row, for target types 12 and 13 only.
            String filename = ds.getRemovedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
                log.debug("Loading removed data from file: filename=" 
                    + (filename != null ? URLEncoder.encode(filename, "UTF-8") : null)  + ", content=" + content);
            }
            return content;
        }
        
        return null;
    }
    
    // ======================================================================
    //  문자열 출력. 
    // ====================================================================== 
    protected void writeString(Writer out, String str, int depth)
        throws IOException 
    {
        // Writes depth tabs, then str, then the platform line separator. Depth 2 writes two tabs
        // before str; depth 7 repeats a single tab seven times.
        if (depth == 0) {                                 // 현재 depth : root
            out.write(str);
            out.write(NL);
        } else if (depth < 6) {                           // 미리 만든 탭 문자열 사용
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
    
    
    // 바이너리 값은 줄바꿈 옵션(8)으로 Base64 인코딩하여 출력한다.
    protected void writeBinary(Writer out, byte[] value, String prefix, String suffix, int depth)
        throws IOException 
    { 
        // Indentation goes only before the prefix; any line breaks the encoder puts into the
        // Base64 text are not indented.
        if (depth == 0) {                                 // 현재 depth : root
            out.write(prefix);
            String encoded = Base64.encodeBytes(value, 8);
            out.write(encoded);
            out.write(suffix);
            out.write(NL);
        } else if (depth < 6) {                           // 미리 만든 탭 문자열 사용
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
    
    protected void writeDepth(StringBuffer buffer, int depth)
    { 
        // Used for the buffered column header lines; it adds the same tabs writeString would, with
        // no text and no line ending.
        if (depth == 0) {                                 // 현재 depth : root
        } else if (depth < 6) {                           // 미리 만든 탭 문자열 사용
            buffer.append(TABS[depth]);
        } else {
            for (int i = 0; i < depth; i++) {
                buffer.append(TABS[1]);
            }
        }
    }
    
    // ======================================================================
    //  직렬화 시 사용할 컬럼 별 데이터 타입 설정. 
    // ======================================================================
    protected int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {        
        
        // 모든 컬럼의 데이터 타입 조회. 
        int count = ds.getColumnCount(); 
        // Index i of the result is the output type for column i. Without a changer the source type
        // is kept; otherwise the changer gets alias, column name and source type and its answer
        // replaces it. Returning 2 for a column stored as 13 makes writeRow read the file as text
        // and declare the column with type 2's name.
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
    
    // ======================================================================
    //  출력할 데이터 타입 문자열 조회. (일부 타입은 다른 타입으로 출력)
    // ====================================================================== 
    protected String getDataType(int dataType) {
        
        // Four types are declared under another type's name: 4 as 3, 5 as 8, 7 as 6 and 13 as 12;
        // all others go to DataTypes.toStringType unchanged.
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

    // ======================================================================
    //  문자열 인코딩. 
    // ====================================================================== 
    protected String encode(String str) {
        // Null passes through unchanged, so callers can encode possibly-null values without
        // checking first.
        if (str == null) {
            return str;
        }
        // PlatformCodec runs first and XmlCodec escapes its output, so the XML escaping applies to
        // whatever the platform encoding produced.
        return xmlCodec.encode(platformCodec.encode(str));
    }

    // ======================================================================
    //  파일 로드.
    // ======================================================================
    private byte[] loadFile(String filename)
        throws IOException 
    {
        // Returns null for a null name and for a file that canRead rejects, including one that
        // does not exist; callers treat either case as a null value.
        if (filename == null) {
            return  null;
        }
        
        File file = new File(filename);
        if (file.canRead()) {
            // The whole file is copied into memory. The input stream is closed in finally even
            // when a read fails, and the byte array is taken from the ByteArrayOutputStream after
            // it is closed.
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = getBuffer();
                for (int n = 0; (n = in.read(buffer)) != -1;) {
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
     * Allocates the buffer on first use and keeps it in the field, so one instance reuses a single
     * buffer for every file read.
     */
    private byte[] getBuffer() {
        if (buffer == null) {
            buffer = new byte[BUFFER_SIZE]; 
        }
        return buffer; 
    }
        
} // PlatformXmlDataSerializer
