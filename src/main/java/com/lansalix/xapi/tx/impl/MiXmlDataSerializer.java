/*
 * Turns a PlatformData object into an XML document: a declaration, a root element, a params block
 * with one param entry per variable, then one dataset element per data set holding column
 * descriptions and record elements. Both public writeData methods end in write, which walks the
 * variables, then each data set's columns and rows, and passes an indent depth down every call.
 * Each line leaves through writeString, or through writeBinary for Base64 content. A
 * DataTypeChanger can remap column types per data set. Cells whose source type is 13 hold file
 * names, and the contents of those files are written in their place.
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
 * The only mutable state an instance holds is the file-read buffer, made lazily; every loadFile
 * call on the same instance reuses it.
 */
public class MiXmlDataSerializer implements DataSerializer {

    /**
     * Each debug message is built only inside an isDebugEnabled check, and charsets, names and
     * file names are URL-encoded before they go into a message.
     */
    private Log log = LogFactory.getLog(MiXmlDataSerializer.class);

    // -- Constants -----------------------------------------------------------

    private static final boolean NULL_IS_SINGLE_TAG = true;

    /**
     * Written after every line, so line endings in the output follow the platform of the JVM doing
     * the writing.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Indent strings indexed by depth, from 0 to 5 tabs. The deepest line this class writes is at
     * depth 4, a cell inside org_record, so every line it writes takes its indent from this table.
     */
    private static final String[] TABS = {
        "",
        "\t",
        "\t\t",
        "\t\t\t",
        "\t\t\t\t",
        "\t\t\t\t\t"
    };

    /**
     * Sets only the chunk size of each read in loadFile; files of any length are read in several
     * chunks.
     */
    private static final int BUFFER_SIZE = 4096;

    // -- Members -------------------------------------------------------------

    private PlatformCodec platformCodec = new PlatformCodec();

    /**
     * Used on its own by escape, and after platformCodec inside encode.
     */
    private XmlCodec xmlCodec = new XmlCodec();

    /**
     * Left null until getBuffer first allocates it, then kept for the life of the instance.
     */
    private byte[] buffer; // for file loading

    // -- Implementation of DataSerializer interface --------------------------

    /**
     * Currently it does nothing. This serializer supports no properties.
     */
    public void setProperty(String key, Object value) {
        // NOP: this serializer supports no properties.
    }

    /**
     * Implementation of the {@code DataSerializer} interface.
     */
    public void writeData(OutputStream out, PlatformData data,
            DataTypeChanger dataTypeChanger, String charset) throws PlatformException {

        // URLEncoder is used only to build the debug text. UTF-8 is supported on every Java
        // platform, so the catch branch is not expected to run.
        if (log.isDebugEnabled()) {
            try {
            	log.debug("Writing data: this=" + this
            			+ ", charset=" + (charset!=null?URLEncoder.encode(charset, "UTF-8"):null)
            	);
            } catch (UnsupportedEncodingException e) {
            	log.debug("UnsupportedEncodingException");
            }
        }

        // A charset the JVM does not support is reported as a PlatformException. A null charset
        // writes UTF-8, the XML default when the declaration has no encoding attribute.
        try {
            // The same charset value is passed on, so writeHeader names it in the declaration and
            // the bytes match that name. The writer is flushed at the end of write but never
            // closed, so the caller keeps ownership of the stream.
            writeData(new OutputStreamWriter(out, (charset == null) ? "UTF-8" : charset),
                    data, dataTypeChanger, charset);
        } catch (UnsupportedEncodingException ex) {
            // Only the OutputStreamWriter constructor can raise this exception here; I/O failures
            // during writing are turned into PlatformException inside the Writer overload instead.
            if (log.isErrorEnabled()) {
                log.error("Unsupported charset: ", ex);
            }
            throw
                new PlatformException("Unsupported charset: " + charset, ex);
        }
    }

    /**
     * Implementation of the {@code DataSerializer} interface.
     *
     * @see #writeData(OutputStream, PlatformData, DataTypeChanger, String)
     */
    public void writeData(Writer out, PlatformData data,
            DataTypeChanger dataTypeChanger, String charset) throws PlatformException {

        // The same guarded debug logging as the stream overload, repeated because callers can
        // enter here directly with their own Writer.
        if (log.isDebugEnabled()) {
            try {
            	log.debug("Writing data: this=" + this
            			+ ", charset=" + (charset!=null?URLEncoder.encode(charset, "UTF-8"):null)
            	);
            } catch (UnsupportedEncodingException e) {
            	log.debug("UnsupportedEncodingException");
            }
        }

        try {
            // Any IOException raised while writing, including the one writeColumns throws for an
            // unknown header type, is logged and rethrown as a PlatformException. Anything already
            // written to out stays there.
            write(out, data, dataTypeChanger, charset);
        } catch (IOException ex) {
            // A fixed label that appears only in the log line and in the exception message.
            String contentType = "MiXml";
            if (log.isErrorEnabled()) {
                log.error("Could not serialize: contentType=" + contentType, ex);
            }
            throw
                new PlatformException("Could not serialize: contentType=" + contentType, ex);
        }
    }

    // -- Serialize Operations ------------------------------------------------

    /**
     * Writes the given {@code PlatformData} to the given {@code Writer}.
     *
     * @param out the writer to create strings
     * @param data the platform data to be serialized
     * @param dataTypeChanger the data type changer for columns
     * @param charset a charset name
     * @throws IOException if an I/O error occurs
     */
    private void write(Writer out, PlatformData data,
            DataTypeChanger dataTypeChanger, String charset) throws IOException {

        // Depth is the number of tabs before a line: the declaration and root are at 0, while
        // params and each dataset are at 1.
        int depth = 0;

        writeHeader(out, data, charset, depth);

        writeBeginRoot(out, depth);

        depth++;

        writeVariableList(out, data, dataTypeChanger, depth);
        // The post-decrement passes 1 to writeDataSetList and leaves depth at 0, so </root> lines
        // up with <root>.
        writeDataSetList(out, data, dataTypeChanger, depth--);

        writeEndRoot(out, depth);

        // The OutputStreamWriter made by the byte-stream overload buffers characters, so without
        // this flush the tail of the document could stay in the writer and never reach the stream.
        out.flush();
    }

    /**
     * Writes this platform data header.
     *
     * @param out the writer
     * @param data the data set
     * @param charset the charset
     * @param depth the depth (number of indents)
     * @throws IOException if an I/O error occurs
     */
    private void writeHeader(Writer out, PlatformData data, String charset, int depth) throws IOException {
        if (charset == null) {
            // With no charset the declaration has no encoding attribute, and XML readers then
            // assume UTF-8, which is what the byte-stream overload writes for a null charset.
            writeString(out, "<?xml version=\"1.0\"?>", depth);
        } else {
            // The charset name is placed into the declaration exactly as given.
            writeString(out, "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>", depth);
        }
    }

    /**
     * Writes the begin tag &lt;root&gt;.
     *
     * @param out the writer
     * @param depth the depth (number of indents)
     * @throws IOException if an I/O error occurs
     */
    private void writeBeginRoot(Writer out, int depth) throws IOException {
        writeString(out, "<root>", depth);
    }

    /**
     * Writes the end tag &lt;/root&gt;.
     *
     * @param out the writer
     * @param depth the depth (number of indents)
     * @throws IOException if an I/O error occurs
     */
    private void writeEndRoot(Writer out, int depth) throws IOException {
        writeString(out, "</root>", depth);
    }

    /**
     * Writes variable list.
     *
     * @param out the writer
     * @param data the platform data
     * @param dataTypeChanger the data type changer
     * @param depth the depth (number of indents)
     * @throws IOException if an I/O error occurs
     */
    private void writeVariableList(Writer out, PlatformData data,
            DataTypeChanger dataTypeChanger, int depth) throws IOException {

        // Every variable becomes one param line, one level below <params>, in list order.
        VariableList varList = data.getVariableList();
        int count = varList.size();

        if (log.isDebugEnabled()) {
            log.debug("Writing VariableList: count=" + count);
        }

        // An empty list writes just <params/>, so the params element is present even when there
        // are no variables.
        if (count == 0) {
            if (NULL_IS_SINGLE_TAG) {
                writeString(out, "<params/>", depth);
            } else {
                writeString(out, "<params>", depth);
                writeString(out, "</params>", depth);
            }
        } else {
            // The post-increment writes <params> at the current depth and its children one level
            // deeper. The decrement that follows restores the level for </params>.
            writeString(out, "<params>", depth++);
            for (int i = 0; i < count; i++) {
                writeVariable(out, varList.get(i), dataTypeChanger, depth);
            }
            depth--;
            writeString(out, "</params>", depth);
        }
    }

    /**
     * Chooses by the variable's own type: types that DataTypes.isBinary accepts take the Base64
     * path, and every other type is written as text.
     */
    private void writeVariable(Writer out, Variable var,
            DataTypeChanger dataTypeChanger, int depth) throws IOException {

        if (DataTypes.isBinary(var.getType())) {
            writeBinaryVariable(out, var, depth);
        } else {
            writeStringVariable(out, var, depth);
        }
    }

    private void writeStringVariable(Writer out, Variable var, int depth) throws IOException {

        // The name is escaped for use in an attribute, and type is the name toMiType gives. For
        // example, a variable "a" of type 3 with value "5" gives <param id="a"
        // type="INT">5</param>.
        String name = escape(var.getName());
        String type = toMiType(var.getType());
        // The value arrives already escaped or encoded, so it is appended as is. It can be null
        // only when the variable's string is null.
        String value = getStringValue(var);
        int length = (value == null) ? 0 : value.length();
        // to prevent this StringBuffer from resizing itself:
        // markup characters + lengths + escapes
        StringBuffer buffer = new StringBuffer(length + 64);
        buffer.append("<param id=\"").append(name);
        buffer.append("\" type=\"").append(type);
        // Type 4 always yields "1" or "0", so this branch is reached only for a null string of
        // another type.
        if (value == null) {
            if (NULL_IS_SINGLE_TAG) {
                buffer.append("\"/>");
            } else {
                buffer.append("\">");
                buffer.append("</param>");
            }
        } else {
            buffer.append("\">").append(value);
            buffer.append("</param>");
        }
        writeString(out, buffer.toString(), depth);
    }

    private void writeBinaryVariable(Writer out, Variable var, int depth) throws IOException {

        // A null blob gives a self-closing param with no encrypt attribute. Any other blob is
        // written through writeBinary, Base64 text on one line between the prefix and the suffix.
        String name = escape(var.getName());
        String type = toMiType(var.getType());
        byte[] value = getBinaryValue(var);

        if (value == null) { // un-encoded
            // to prevent this StringBuffer from resizing itself:
            // markup characters + lengths
            StringBuffer buffer = new StringBuffer(64);
            buffer.append("<param id=\"").append(name);
            buffer.append("\" type=\"").append(type);
            if (NULL_IS_SINGLE_TAG) {
                buffer.append("\"/>");
            } else {
                buffer.append("\">");
                buffer.append("</param>");
            }
            writeString(out, buffer.toString(), depth);
        } else { // encoded
            // The encrypt="base64" attribute tells the reader that the element content is Base64
            // text, not raw characters.
            String prefix = "<param id=\"" + name + "\" type=\"" + type + "\" encrypt=\"base64\">";
            String suffix = "</param>";
            writeBinary(out, value, prefix, suffix, depth);
        }
    }

    /**
     * Type 4 is read through getBoolean and becomes "1" or "0", so it is never null. Other types
     * are read as strings, and a null passes up unchanged so the caller can write a self-closing
     * tag. Type 2 goes through encode, which applies the platform codec and then the XML codec.
     * All other types go through escape only.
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
        return escape(value);
    }

    /**
     * The blob is returned as stored; a null leads to a self-closing tag.
     */
    private byte[] getBinaryValue(Variable var) {
        return var.getBlob();
    }

    /**
     * Writes all data sets of the given {@code PlatformData}.
     *
     * @param out the writer
     * @param data the platform data to be serialized
     * @param dataTypeChanger the data type changer for columns
     * @param depth the depth (number of indents)
     * @throws IOException if an I/O error occurs
     */
    private void writeDataSetList(Writer out, PlatformData data,
            DataTypeChanger dataTypeChanger,
            int depth) throws IOException {

        // Data sets are written in list order, each directly under root. An empty list writes
        // nothing between </params> and </root>.
        DataSetList dsList = data.getDataSetList();
        int count = dsList.size();

        if (log.isDebugEnabled()) {
            log.debug("Writing DataSetList: count=" + count);
        }

        for (int i = 0; i < count; i++) {
            writeDataSet(out, data, dsList.get(i), dataTypeChanger, depth);
        }
    }

    /**
     * The id attribute carries the escaped alias, not the name; the name is used only in the debug
     * message.
     */
    private void writeDataSet(Writer out, PlatformData data, DataSet ds,
            DataTypeChanger dataTypeChanger,
            int depth) throws IOException {

        String name = ds.getName();
        String alias = ds.getAlias();

        if (log.isDebugEnabled()) {
        	log.debug("Writing DataSet: name=" + (name!=null?URLEncoder.encode(name, "UTF-8"):null)
        			+ ", alias=" + (alias!=null?URLEncoder.encode(alias, "UTF-8"):null)
        			+ ", columnCount=" + ds.getColumnCount()
        			+ ", rowCount=" + ds.getRowCount()
        			+ ", removedRowCount=" + ds.getRemovedRowCount()
        			);
        }

        writeString(out, "<dataset id=\"" + escape(alias) + "\">", depth);

        // Target types are computed once per data set and shared by the column headers and every
        // row, so the changer is asked once per column rather than once per cell.
        int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);

        depth++;

        writeColumns(out, ds, dataTypes, depth);
        // Rows are written one level inside the dataset. The post-decrement leaves depth at the
        // dataset's own level for </dataset>.
        writeRows(out, data, ds, dataTypes, depth--);

        writeString(out, "</dataset>", depth);
    }

    /**
     * Two passes put every constant header, as a column element, before every default header, as a
     * colinfo element, whatever order they have in the data set. The index i stays the data set's
     * column index, so dataTypes[i] always matches. For example, columns [default A, constant B,
     * default C] produce column B, then colinfo A, then colinfo C.
     */
    private void writeColumns(Writer out, DataSet ds, int[] dataTypes,
            int depth) throws IOException {

        int count = ds.getColumnCount();
        int dataType;

        // write constant column headers
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);

            if (header.getType() != 0) {
                if (header.getType() != 1) {
                    // A header type other than 0 or 1 stops the first pass with an IOException.
                    // Constant headers that come before it have already been written, and
                    // writeData turns the exception into a PlatformException.
                    throw new IOException("Invalid column type: " + header.getType());
                }
                dataType = dataTypes[i];
                // The cast assumes every header of type 1 is a ConstantColumnHeader; any other
                // class would throw ClassCastException.
                writeConstantColumnHeader(out, ds,
                        (ConstantColumnHeader) header, dataType, depth);
            }
        }

        // write default column headers
        for (int i = 0; i < count; i++) {
            // The second pass writes only headers of type 0. Type 1 headers were handled above,
            // and any other type has already thrown.
            ColumnHeader header = ds.getColumn(i);
            if (header.getType() == 0) {
                dataType = dataTypes[i];
                writeDefaultColumnHeader(out, header, dataType, depth);
            }
        }
    }

    private void writeDefaultColumnHeader(Writer out,
            ColumnHeader header, int dataType, int depth) throws IOException {

        // The name is escaped below, while the type and size come from the target type and the
        // header's data size.
        String name = header.getName();
        String dataTypeStr = toMiType(dataType);
        int dataSize = header.getDataSize();

        // to prevent this StringBuffer from resizing itself:
        // markup characters + lengths
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("<colinfo id=\"").append(escape(name));
        buffer.append("\" type=\"").append(dataTypeStr);
        buffer.append("\" size=\"").append(dataSize);
        // Target type 13 or any binary type adds encrypt="base64", matching the Base64 cells that
        // writeRow writes for those types. For example, a column "doc" with target type 13 and
        // size 0 gives <colinfo id="doc" type="BLOB" size="0" encrypt="base64"/>.
        if (dataType == 13 || DataTypes.isBinary(dataType)) {
            buffer.append("\" encrypt=\"").append("base64");
        }
        buffer.append("\"/>");
        writeString(out, buffer.toString(), depth);
    }

    private void writeConstantColumnHeader(Writer out, DataSet ds,
            ConstantColumnHeader header, int dataType, int depth) throws IOException {

        // Branches on the header's source type, while the type attribute comes from the target
        // dataType passed in. A header whose source type is binary takes the binary path even if
        // the changer mapped it to a text type.
        if (DataTypes.isBinary(header.getDataType())) {
            writeBinaryColumnHeader(out, ds, header, dataType, depth);
        } else {
            writeStringColumnHeader(out, ds, header, dataType, depth);
        }
    }

    private void writeStringColumnHeader(Writer out, DataSet ds,
            ConstantColumnHeader header, int dataType, int depth) throws IOException {

        if (dataType == 13) {
            dataType = 2; // the file-backed type is written as a string
        }

        String name = escape(header.getName());
        String dataTypeStr = toMiType(dataType);
        int dataSize = header.getDataSize();
        // The value is chosen by the header's source type, so the choice between escape and encode
        // follows the stored value, not the target type.
        String value = getStringValue(ds, header);
        int length = (value == null) ? 0 : value.length();

        // to prevent this StringBuffer from resizing itself:
        // markup characters + lengths + escapes
        StringBuffer buffer = new StringBuffer(length + 64);
        buffer.append("<column id=\"").append(name);
        buffer.append("\" type=\"").append(dataTypeStr);
        buffer.append("\" size=\"").append(dataSize);
        // A null constant value gives a self-closing column element that still carries its type
        // and size.
        if (value == null) {
            if (NULL_IS_SINGLE_TAG) {
                buffer.append("\"/>");
            } else {
                buffer.append("\">");
                buffer.append("</column>");
            }
        } else {
            buffer.append("\">").append(value);
            buffer.append("</column>");
        }
        writeString(out, buffer.toString(), depth);
    }

    private void writeBinaryColumnHeader(Writer out, DataSet ds,
            ConstantColumnHeader header, int dataType, int depth) throws IOException {

        // The name is escaped for the attribute. The type and size attributes are built the same
        // way as in the text variant.
        String name = escape(header.getName());
        String dataTypeStr = toMiType(dataType);
        int dataSize = header.getDataSize();
        byte[] value = getBinaryValue(ds, header);

        // A null blob is written without an encrypt attribute, because there is no content to
        // decode.
        if (value == null) { // un-encoded
            // to prevent this StringBuffer from resizing itself:
            // markup characters + lengths
            StringBuffer buffer = new StringBuffer(64);
            buffer.append("<column id=\"").append(name);
            buffer.append("\" type=\"").append(dataTypeStr);
            buffer.append("\" size=\"").append(dataSize);
            if (NULL_IS_SINGLE_TAG) {
                buffer.append("\"/>");
            } else {
                buffer.append("\">");
                buffer.append("</column>");
            }
            writeString(out, buffer.toString(), depth);
        } else { // encoded
            String prefix = "<column id=\"" + name + "\" type=\"" + dataTypeStr + "\" size=\"" + dataSize + "\" encrypt=\"base64\">";
            String suffix = "</column>";
            writeBinary(out, value, prefix, suffix, depth);
        }
    }

    /**
     * Follows the same rules as the variable version: type 4 becomes "1" or "0", a null string
     * passes through, type 2 is encoded, and everything else is escaped.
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
        return escape(value);
    }

    /**
     * The constant's blob is returned as stored for this data set.
     */
    private byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header) {
        return header.getBlobValue(ds);
    }

    /**
     * The save type is resolved in order: the data set's own value, then the platform data's, then
     * 2. For example, a data set with 0 and platform data with 3 gives 3, and both 0 gives 2.
     */
    private void writeRows(Writer out, PlatformData data, DataSet ds,
            int[] dataTypes, int depth) throws IOException {

        int saveType = ds.getSaveType();
        if (saveType == 0) {
            saveType = data.getSaveType();
        }
        if (saveType == 0) {
            saveType = 2;
        }

        // Row indexes run from 0 to count - 1 and are passed to writeRow, which may skip some of
        // them by row type.
        int count = ds.getRowCount();
        if (log.isDebugEnabled()) {
            log.debug("Writing rows: count=" + count);
        }

        // Index checking on the data set's getters is turned off for the loops below. It is turned
        // back on afterwards only if it was on before, so its earlier setting is kept when the
        // method finishes normally.
        boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
        if (isCheckingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(false);
        }

        for (int i = 0; i < count; i++) {
            writeRow(out, ds, dataTypes, i, saveType, depth);
        }

        // write removed rows for the save types that carry them
        if (saveType == 1
                || saveType == 4
                || saveType == 5) {

            // Removed rows come after all current rows. Each is indexed 0 to removedCount - 1 in
            // the removed-row store and is always written as a delete record.
            int removedCount = ds.getRemovedRowCount();
            if (log.isDebugEnabled()) {
                log.debug("Writing removed rows: removedCount=" + removedCount);
            }
            for (int i = 0; i < removedCount; i++) {
                writeRemovedRow(out, ds, dataTypes, i, depth);
            }
        }

        if (isCheckingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(true);
        }
    }

    private void writeRow(Writer out, DataSet ds, int[] dataTypes, int row,
            int saveType, int depth) throws IOException {

        // The row type drives both filtering and the type attribute. It is read once and used for
        // both.
        int rowType = ds.getRowType(row);

        // skip rows that the save type excludes
        if (saveType != 1) {
            // Rows kept per save type: 1 keeps all; 2 drops type 3; 3 drops types 0 and 3; 4 drops
            // types 0, 1 and 2; 5 drops type 0. An unlisted save type keeps every row. For
            // example, save type 3 keeps a type 2 row and writes it as an update with its original
            // values.
            if (saveType == 2) {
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
        }

        // write begin record tag
        if (saveType == 2) {
            // Under save type 2 every kept record has no type attribute, so the row type only
            // filters. Other save types mark row types 1, 2 and 3 as insert, update and delete,
            // and leave any other row type untagged.
            writeString(out, "<record>", depth++);
        } else if (rowType == 1) {
            writeString(out, "<record type=\"insert\">", depth++);
        } else if (rowType == 2) {
            writeString(out, "<record type=\"update\">", depth++);
        } else if (rowType == 3) {
            writeString(out, "<record type=\"delete\">", depth++);
        } else {
            writeString(out, "<record>", depth++);
        }

        // write column data
        int count = ds.getColumnCount();
        // One element per non-constant column, named with the column name as given, one level
        // below <record>. Constant columns appear once in the header section instead.
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);
            if (header.isConstant()) {
                continue;
            }
            String name = header.getName();
            int sourceDataType = header.getDataType();
            int dataType = dataTypes[i];
            // The target type decides whether the cell is Base64 or text. The source type decides
            // where the value comes from: source 13 means the cell holds a file name, and the
            // file's content is read. For example, source 13 with target 13 loads the file's bytes
            // and writes them as Base64, while source 13 changed to target 2 loads the file and
            // writes it as encoded text.
            if (dataType == 13 || DataTypes.isBinary(dataType)) {
                byte[] value = (sourceDataType == 13)
                        ? getBinaryValueFromFile(ds, row, i, dataType)
                        : getBinaryValue(ds, row, i);
                // A null value, including one from a null file name, an unreadable file or a
                // target type the file loaders do not handle, gives a self-closing element.
                if (value == null) {
                    writeString(out, "<" + name + "/>", depth);
                } else {
                    String prefix = "<" + name + ">";
                    String suffix = "</" + name + ">";
                    writeBinary(out, value, prefix, suffix, depth);
                }
            } else {
                String value = (sourceDataType == 13)
                        ? getStringValueFromFile(ds, row, i, dataType)
                        : getStringValue(ds, row, i);
                if (value == null) {
                    writeString(out, "<" + name + "/>", depth);
                } else {
                    writeString(out, "<" + name + ">" + value + "</" + name + ">", depth);
                }
            }
        }

        // write original value for update type row
        if ((saveType == 1
                        || saveType == 3
                        || saveType == 5)
                && rowType == 2) {
            writeSavedRow(out, ds, dataTypes, row, depth);
        }

        // write end record tag
        depth--;
        writeString(out, "</record>", depth);
    }

    private void writeSavedRow(Writer out, DataSet ds, int[] dataTypes, int row,
            int depth) throws IOException {

        // Cells follow the same rules as writeRow but read the row's saved values. With the record
        // at depth 2, org_record sits at 3 and its cells at 4.
        writeString(out, "<org_record>", depth++);

        int count = ds.getColumnCount();
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);
            // Constant columns have no per-row saved values here, so they are skipped, just as in
            // the current-value loop.
            if (header.isConstant()) {
                continue;
            }
            String name = header.getName();
            int sourceDataType = header.getDataType();
            int dataType = dataTypes[i];
            if (dataType == 13 || DataTypes.isBinary(dataType)) {
                byte[] value = (sourceDataType == 13)
                        ? getSavedBinaryValueFromFile(ds, row, i, dataType)
                        : getSavedBinaryValue(ds, row, i);
                if (value == null) {
                    writeString(out, "<" + name + "/>", depth);
                } else {
                    String prefix = "<" + name + ">";
                    String suffix = "</" + name + ">";
                    writeBinary(out, value, prefix, suffix, depth);
                }
            } else {
                String value = (sourceDataType == 13)
                        ? getSavedStringValueFromFile(ds, row, i, dataType)
                        : getSavedStringValue(ds, row, i);
                if (value == null) {
                    writeString(out, "<" + name + "/>", depth);
                } else {
                    writeString(out, "<" + name + ">" + value + "</" + name + ">", depth);
                }
            }
        }

        depth--;
        writeString(out, "</org_record>", depth);
    }

    private void writeRemovedRow(Writer out, DataSet ds, int[] dataTypes,
            int row, int depth) throws IOException {

        // Always tagged as delete, whatever the save type. Values come from the removed-row store,
        // indexed by position among removed rows rather than current rows.
        writeString(out, "<record type=\"delete\">", depth++);
        int count = ds.getColumnCount();
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);
            if (header.isConstant()) {
                continue; // ignore constant headers
            }
            String name = header.getName();
            int sourceDataType = header.getDataType();
            int dataType = dataTypes[i];
            if (dataType == 13 || DataTypes.isBinary(dataType)) {
                byte[] value = (sourceDataType == 13)
                        ? getRemovedBinaryValueFromFile(ds, row, i, dataType)
                        : getRemovedBinaryValue(ds, row, i);
                if (value == null) {
                    writeString(out, "<" + name + "/>", depth);
                } else {
                    String prefix = "<" + name + ">";
                    String suffix = "</" + name + ">";
                    writeBinary(out, value, prefix, suffix, depth);
                }
            } else {
                String value = (sourceDataType == 13)
                        ? getRemovedStringValueFromFile(ds, row, i, dataType)
                        : getRemovedStringValue(ds, row, i);
                if (value == null) {
                    writeString(out, "<" + name + "/>", depth);
                } else {
                    writeString(out, "<" + name + ">" + value + "</" + name + ">", depth);
                }
            }
        }
        depth--;
        writeString(out, "</record>", depth);
    }

    /**
     * The type tested is the column's source type, not the target type. A null from getString
     * passes through encode or escape and stays null. Type 4 is never null.
     */
    private String getStringValue(DataSet ds, int row, int column) {
        int dataType = ds.getColumn(column).getDataType();
        if (dataType == 4) {
            return ds.getBoolean(row, column) ? "1" : "0";
        }
        String value = ds.getString(row, column);
        if (dataType == 2) {
            value = encode(value);
        } else {
            value = escape(value);
        }
        return value;
    }

    /**
     * The cell's blob is returned as stored; null leads to an empty element.
     */
    private byte[] getBinaryValue(DataSet ds, int row, int column) {
        return ds.getBlob(row, column);
    }

    private String getStringValueFromFile(DataSet ds, int row, int column,
            int dataType) throws IOException {

        // The cell holds a file path. Only a target type of 2 loads the file. The bytes are
        // decoded with the platform default charset through new String(byte[]) and then encoded
        // like any type 2 text. Any other target returns null, and the cell is written empty.
        if (dataType == 2) {
            String filename = ds.getString(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
    	    	log.debug("Loading data from file: filename=" + (filename!=null?URLEncoder.encode(filename, "UTF-8"):null)
    	    			+ ", content=" + content
    	    	);
            }
            return (content == null) ? null : encode(new String(content));
        }

        return null;
    }

    private byte[] getBinaryValueFromFile(DataSet ds, int row, int column,
            int dataType) throws IOException {

        // Target types 12 and 13 load the file bytes unchanged for Base64 output. Any other binary
        // target returns null, so the cell is written as an empty element.
        if (dataType == 12 || dataType == 13) {
            String filename = ds.getString(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
    	    	log.debug("Loading data from file: filename=" + (filename!=null?URLEncoder.encode(filename, "UTF-8"):null)
    	    			+ ", content=" + content
    	    	);
            }
            return content;
        }

        return null;
    }

    /**
     * Mirrors getStringValue but reads the row's saved data, including getSavedBooleanData for
     * type 4.
     */
    private String getSavedStringValue(DataSet ds, int row, int column) {
        int dataType = ds.getColumn(column).getDataType();
        if (dataType == 4) {
            return ds.getSavedBooleanData(row, column) ? "1" : "0";
        }
        String value = ds.getSavedStringData(row, column);
        if (dataType == 2) {
            value = encode(value);
        } else {
            value = escape(value);
        }
        return value;
    }

    /**
     * The saved blob is returned as stored.
     */
    private byte[] getSavedBinaryValue(DataSet ds, int row, int column) {
        return ds.getSavedBlobData(row, column);
    }

    /**
     * Mirrors getStringValueFromFile, except that the path comes from the row's saved string data.
     */
    private String getSavedStringValueFromFile(DataSet ds, int row, int column,
            int dataType) throws IOException {

        if (dataType == 2) {
            String filename = ds.getSavedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
    	    	log.debug("Loading saved data from file: filename=" + (filename!=null?URLEncoder.encode(filename, "UTF-8"):null)
    	    			+ ", content=" + content
    	    	);
            }
            return (content == null) ? null : encode(new String(content));
        }

        return null;
    }

    /**
     * Mirrors getBinaryValueFromFile, except that the path comes from the saved string data.
     */
    private byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column,
            int dataType) throws IOException {

        if (dataType == 12 || dataType == 13) {
            String filename = ds.getSavedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
    	    	log.debug("Loading saved data from file: filename=" + (filename!=null?URLEncoder.encode(filename, "UTF-8"):null)
    	    			+ ", content=" + content
    	    	);
            }
            return content;
        }

        return null;
    }

    /**
     * Mirrors getStringValue but reads from the removed-row store, with the row index taken among
     * removed rows.
     */
    private String getRemovedStringValue(DataSet ds, int row, int column) {
        int dataType = ds.getColumn(column).getDataType();
        if (dataType == 4) {
            return ds.getRemovedBooleanData(row, column) ? "1" : "0";
        }
        String value = ds.getRemovedStringData(row, column);
        if (dataType == 2) {
            value = encode(value);
        } else {
            value = escape(value);
        }
        return value;
    }

    /**
     * The removed row's blob is returned as stored.
     */
    private byte[] getRemovedBinaryValue(DataSet ds, int row, int column) {
        return ds.getRemovedBlobData(row, column);
    }

    /**
     * Mirrors getStringValueFromFile, except that the path comes from the removed row's string
     * data.
     */
    private String getRemovedStringValueFromFile(DataSet ds, int row, int column,
            int dataType) throws IOException {

        if (dataType == 2) {
            String filename = ds.getRemovedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
    	    	log.debug("Loading removed data from file: filename=" + (filename!=null?URLEncoder.encode(filename, "UTF-8"):null)
    	    			+ ", content=" + content
    	    	);
            }
            return (content == null) ? null : encode(new String(content));
        }

        return null;
    }

    /**
     * Mirrors getBinaryValueFromFile, except that the path comes from the removed row's string
     * data.
     */
    private byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column,
            int dataType) throws IOException {

        if (dataType == 12 || dataType == 13) {
            String filename = ds.getRemovedStringData(row, column);
            byte[] content = loadFile(filename);
            if (log.isDebugEnabled()) {
    	    	log.debug("Loading removed data from file: filename=" + (filename!=null?URLEncoder.encode(filename, "UTF-8"):null)
    	    			+ ", content=" + content
    	    	);
            }
            return content;
        }

        return null;
    }

    // -- Writer operations ---------------------------------------------------

    private void writeString(Writer out, String str, int depth) throws IOException {
        // Each call writes exactly one line: indent, text, then NL. Depth 0 writes no indent, and
        // depths 1 to 5 take the matching TABS entry. At depth 6 or more the loop writes TABS[0],
        // the empty string, so such lines carry no indent.
        if (depth == 0) {
            out.write(str);
            out.write(NL);
        } else if (depth < 6) {
            out.write(TABS[depth]);
            out.write(str);
            out.write(NL);
        } else {
            for (int i = 0; i < depth; i++) {
                out.write(TABS[0]);
            }
            out.write(str);
            out.write(NL);
        }
    }

    /**
     * Uses the same indent rules as writeString, but puts the prefix, the whole Base64 text and
     * the suffix on one line. Every branch calls Base64.encodeBytes with option 8, so the encoded
     * value is held in memory as a single string.
     */
    private void writeBinary(Writer out, byte[] value, String prefix, String suffix, int depth) throws IOException {
        if (depth == 0) {
            // un-indented
            out.write(prefix);
            String encoded = Base64.encodeBytes(value, 8);
            out.write(encoded);
            out.write(suffix);
            out.write(NL);
        } else if (depth < 6) {
            // indent by table
            out.write(TABS[depth]);
            out.write(prefix);
            String encoded = Base64.encodeBytes(value, 8);
            out.write(encoded);
            out.write(suffix);
            out.write(NL);
        } else {
            for (int i = 0; i < depth; i++) {
                out.write(TABS[0]);
            }
            out.write(prefix);
            String encoded = Base64.encodeBytes(value, 8);
            out.write(encoded);
            out.write(suffix);
            out.write(NL);
        }
    }

    // -- Utility methods -----------------------------------------------------

    /**
     * Returns the target data types for columns in a data set. The types for
     * constant columns are returned too. Types of columns may be changed as
     * needed by the data type changer.
     *
     * @param ds the data set having columns
     * @param dataTypeChanger the data type changer
     * @return an array of column data types
     */
    private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {
        // Without a changer, each entry is the header's source type. With a changer, it receives
        // the data set alias (the value written as the dataset id), the column name and the source
        // type, and its answer is used for headers, cells and the Base64 decision. The array is
        // indexed like the data set's columns, constant ones included.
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
     * Maps a numeric type to the name written in type attributes. 0, 1, 2 and 8 give STRING; 3 and
     * 4 give INT; 5 gives CURRENCY; 6 and 7 give DECIMAL; 9 to 11 give DATE; 12 and 13 give BLOB.
     * Any other value, negatives included, falls through to STRING.
     */
    private String toMiType(int type) {
        switch (type) {
            case 0:
                return "STRING";
            case 1:
                return "STRING";
            case 2:
                return "STRING";
            case 3:
                return "INT";
            case 4:
                return "INT";
            case 5:
                return "CURRENCY";
            case 6:
                return "DECIMAL";
            case 7:
                return "DECIMAL";
            case 8:
                return "STRING";
            case 9:
                return "DATE";
            case 10:
                return "DATE";
            case 11:
                return "DATE";
            case 12:
                return "BLOB";
            case 13:
                return "BLOB";
        }
        return "STRING";
    }

    // -- Codec operations ----------------------------------------------------

    private String encode(String str) {
        // Null stays null. Otherwise the platform codec runs first and the XML codec last, so the
        // XML encoding applies to the platform codec's output.
        if (str == null) {
            return str;
        }
        return xmlCodec.encode(platformCodec.encode(str));
    }

    /**
     * XML codec only. It is used for names, aliases and every text value except type 2, and null
     * stays null.
     */
    private String escape(String str) {
        return (str == null) ? null : xmlCodec.encode(str);
    }

    // -- File operations -----------------------------------------------------

    /**
     * Loads the content of a file into a byte array. This method returns
     * {@code null} if the file name is {@code null} or the file cannot be
     * read.
     *
     * @param filename a file name
     * @return the content of the given file
     * @throws IOException if an I/O error occurs
     */
    private byte[] loadFile(String filename) throws IOException {
        // A null file name returns null, and the callers then write an empty element.
        if (filename == null) {
            return null;
        }
        File file = new File(filename);
        // A file that is missing or cannot be read returns null instead of throwing. An error
        // during reading still propagates as an IOException, after finally has closed the input.
        if (file.canRead()) {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The shared buffer is filled up to 4096 bytes per read, and only the n bytes actually
            // read are appended. The loop ends when read returns -1.
            byte[] buffer = getBuffer();
            try {
                for (;;) {
                    int n = in.read(buffer);
                    if (n == -1) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            out.close();
            return out.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Allocates on the first call only, so instances that never load a file never allocate the
     * buffer.
     */
    private byte[] getBuffer() {
        if (buffer == null) {
            buffer = new byte[BUFFER_SIZE];
        }
        return buffer;
    }
}
