/*
 * Renders a PlatformData as a standalone XHTML page for inspection. The two public writeData entry
 * points wrap the target in a Writer, and write() emits the doctype, a head with meta, title,
 * style and script, then a body. The body holds the variable table and, for each data set, a
 * column-header table and a row table. Every line goes through write(Writer, String, int), which
 * adds tab indentation by depth and the platform line separator. Element tables alternate an "odd"
 * row class that the embedded stylesheet shades.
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

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 저장된 데이터를 HTML 형태로 출력하는 클래스임.
 */
public class PlatformHtmlDataSerializer implements DataSerializer {
    /**
     * Instance logger; debug and error messages are built only when that level is enabled, so
     * disabled logging skips the string concatenation and URL encoding.
     */
    private Log log = LogFactory.getLog(PlatformHtmlDataSerializer.class);

    /**
     * Platform line separator, so the same data produces different line endings on different
     * operating systems.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Indent prefixes by depth: entry n is n tabs, so TABS.length is 6 and depths 0 to 5 index it
     * directly. It must stay declared above STYLE and JAVA_SCRIPT, which read TABS[1] in their
     * initializers; moving it below them would be an illegal forward reference.
     */
    private static final String[] TABS = new String[] { 
        "", 
        "\t", 
        "\t\t", 
        "\t\t\t", 
        "\t\t\t\t",
        "\t\t\t\t\t", 
    };

    private static final String DOC_TYPE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";

    private static final String XML_NS = "http://www.w3.org/1999/xhtml";

    public PlatformHtmlDataSerializer() {
    }

    /**
     * Accepts and ignores every property; this serializer has no configurable options.
     */
    public void setProperty(String name, Object value) {
    }

    /**
     * Byte-stream entry point: wraps the stream in an OutputStreamWriter using charsetName and
     * delegates to the Writer overload, which also writes that same name into the meta tag. An
     * unknown charset name is logged and rethrown as PlatformException before anything is written.
     */
    public void writeData(OutputStream stream, PlatformData platformData, DataTypeChanger dataTypeChanger, String charsetName)
            throws PlatformException {
        if (log.isDebugEnabled()) {
            try {
                // The charset name is URL-encoded before logging so unusual characters are logged
                // as escapes rather than raw text. UTF-8 is always supported, but
                // URLEncoder.encode declares the checked exception, hence the catch.
                log.debug("Writing data: this=" + this + ", charset=" + (charsetName != null ? java.net.URLEncoder.encode(charsetName, "UTF-8") : null));
            } catch (UnsupportedEncodingException e) {
                log.debug("UnsupportedEncodingException");
            }
        }
        try {
            Writer writer = new OutputStreamWriter(stream, charsetName);
            writeData(writer, platformData, dataTypeChanger, charsetName);
        } catch (UnsupportedEncodingException ex) {
            if (log.isErrorEnabled()) {
                try {
                    log.error("Unsupported charset: " + (charsetName != null ? java.net.URLEncoder.encode(charsetName, "UTF-8") : null), ex);
                } catch (UnsupportedEncodingException e) {
                    log.error("UnsupportedEncodingException");
                }
            }
            throw new PlatformException("Unsupported charset: " + charsetName, ex);
        }
    }

    /**
     * Writer entry point: the writer already decides the encoding, so charsetName is only used for
     * the meta tag. Any IOException from the rendering chain is logged and wrapped in a
     * PlatformException labelled with the PlatformHtml content type.
     */
    public void writeData(Writer writer, PlatformData platformData, DataTypeChanger dataTypeChanger, String charsetName)
            throws PlatformException {
        if (log.isDebugEnabled()) {
            try {
                log.debug("Writing data: this=" + this + ", charset=" + (charsetName != null ? java.net.URLEncoder.encode(charsetName, "UTF-8") : null));
            } catch (UnsupportedEncodingException e) {
                log.debug("UnsupportedEncodingException");
            }
        }
        try {
            write(writer, platformData, charsetName);
        } catch (IOException ex) {
            String contentType = "PlatformHtml";
            if (log.isErrorEnabled())
                log.error("Could not serialize: contentType=" + contentType, ex);
            throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
        }
    }

    /**
     * Fixed order of the page: header, head, body, footer. The final flush pushes out whatever
     * OutputStreamWriter still holds in its encoder buffer; the writer and stream are not closed,
     * so the caller keeps ownership of them.
     */
    protected void write(Writer writer, PlatformData platformData, String charsetName) throws IOException {
        int depth = 0;
        writeHeader(writer, charsetName, depth);
        writeHtmlHead(writer, platformData, charsetName, depth);
        writeHtmlBody(writer, platformData, charsetName, depth);
        writeFooter(writer, charsetName, depth);
        writer.flush();
    }

    protected void writeHeader(Writer writer, String charsetName, int depth) throws IOException {
        write(writer, DOC_TYPE, depth);
        write(writer, "<html xmlns=\"" + XML_NS + "\" xml:lang=\"en\" lang=\"en\">", depth);
    }

    protected void writeFooter(Writer writer, String charsetName, int depth) throws IOException {
        write(writer, "</html>", depth);
    }

    /**
     * Emits meta before title, style and script. The script defines the init() function that the
     * body's onload attribute calls.
     */
    protected void writeHtmlHead(Writer writer, PlatformData platformData, String charsetName, int depth) throws IOException {
        write(writer, "<head>", depth);
        writeMeta(writer, charsetName, depth);
        writeTitle(writer, platformData, depth);
        writeStyle(writer, depth);
        writeJavaScript(writer, depth);
        write(writer, "</head>", depth);
    }

    /**
     * With a null charset the Content-Type meta carries only text/html, with no charset parameter.
     */
    protected void writeMeta(Writer writer, String charsetName, int depth) throws IOException {
        if (charsetName == null) {
            write(writer, "<meta http-equiv=\"Content-Type\" content=\"text/html\" />", depth);
        } else {
            write(writer, "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charsetName + "\" />", depth);
        }
    }

    protected void writeTitle(Writer writer, PlatformData platformData, int depth) throws IOException {
        // The title is the PlatformData's own toString() text, inserted as is.
        write(writer, "<title>" + platformData.toString() + "</title>", depth);
    }

    protected void writeStyle(Writer writer, int depth) throws IOException {
        int count = STYLE.length;
        for (int i = 0; i < count; i++) {
            write(writer, STYLE[i], depth);
        }
    }

    protected void writeJavaScript(Writer writer, int depth) throws IOException {
        int count = JAVA_SCRIPT.length;
        for (int i = 0; i < count; i++) {
            write(writer, JAVA_SCRIPT[i], depth);
        }
    }

    protected void writeHtmlBody(Writer writer, PlatformData platformData, String charsetName, int depth) throws IOException {
        // onload calls init() from JAVA_SCRIPT, whose body is a single empty statement, so loading
        // the page runs nothing.
        write(writer, "<body onload=\"init()\">", depth);
        writeDate(writer, depth);
        writeLine(writer, depth);
        writeVariableList(writer, platformData.getVariableList(), depth);
        writeLine(writer, depth);
        writeDataSetList(writer, platformData.getDataSetList(), depth);
        write(writer, "</body>", depth);
    }

    protected void writeDate(Writer writer, int depth) throws IOException {
        // Date.toString() uses the JVM default time zone, so the stamp changes on every call and
        // reflects server time.
        write(writer, "<p>Date: " + new Date() + "</p>", depth);
    }

    protected void writeLine(Writer writer, int depth) throws IOException {
        write(writer, "<hr />", depth);
    }

    /**
     * Builds a four-column table: Index, Name, DataType, Value. depth is raised after opening
     * table and tr so cells sit two levels deeper, then lowered back in step before each closing
     * tag; the pre- and post-increments must stay paired or closing tags drift in indentation.
     */
    protected void writeVariableList(Writer writer, VariableList varList, int depth) throws IOException {
        int count = varList.size();
        if (log.isDebugEnabled()) {
            log.debug("Writing VariableList: count=" + count);
        }
        write(writer, "<p>Variable count=" + count + "</p>", depth);
        write(writer, "<table>", depth++);
        write(writer, "<tr>", depth++);
        write(writer, "<th>Index</th>", depth);
        write(writer, "<th>Name</th>", depth);
        write(writer, "<th>DataType</th>", depth);
        write(writer, "<th>Value</th>", depth);
        depth--;
        write(writer, "</tr>", depth);
        for (int i = 0; i < count; i++) {
            writeVariable(writer, i, varList.get(i), depth);
        }
        depth--;
        write(writer, "</table>", depth);
    }

    /**
     * Odd indices get class "odd" so the stylesheet's tr.odd td rule shades alternate rows. For
     * example, index 0 gives a plain row and index 1 a shaded one. Name and value are escaped; the
     * type name comes from DataTypes.
     */
    protected void writeVariable(Writer writer, int index, Variable var, int depth) throws IOException {
        String name = var.getName();
        String type = DataTypes.toStringType(var.getType());
        String value = var.getString();
        if (index % 2 == 1) {
            write(writer, "<tr class=\"odd\">", depth++);
        } else {
            write(writer, "<tr>", depth++);
        }
        write(writer, "<td>" + index + "</td>", depth);
        write(writer, "<td>" + escapeHtml(name) + "</td>", depth);
        write(writer, "<td>" + type + "</td>", depth);
        write(writer, "<td>" + escapeHtml(value) + "</td>", depth);
        depth--;
        write(writer, "</tr>", depth);
    }

    /**
     * Each data set is preceded by a horizontal rule, so with zero data sets only the count
     * paragraph is written.
     */
    protected void writeDataSetList(Writer writer, DataSetList dsList, int depth) throws IOException {
        int count = dsList.size();
        if (log.isDebugEnabled()) {
            log.debug("Writing DataSetList: count=" + count);
        }
        write(writer, "<p>DataSet count=" + count + "</p>", depth);
        for (int i = 0; i < count; i++) {
            writeLine(writer, depth);
            writeDataSet(writer, i, dsList.get(i), depth);
        }
    }

    protected void writeDataSet(Writer writer, int index, DataSet ds, int depth) throws IOException {
        String name = ds.getName();
        String alias = ds.getAlias();
        if (log.isDebugEnabled()) {
            log.debug("Writing DataSet: name=" + (name != null ? java.net.URLEncoder.encode(name, "UTF-8") : null) + ", alias="
                    + (alias != null ? java.net.URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount=" + ds.getColumnCount() + ", rowCount="
                    + ds.getRowCount() + ", removedRowCount=" + ds.getRemovedRowCount());
        }
        // The visible heading uses the alias, not the name; the name appears only in the debug
        // log.
        write(writer, "<p>DataSet index=" + index + ", name=" + escapeHtml(alias) + "</p>", depth);
        writeColumns(writer, ds, depth);
        writeRows(writer, ds, depth);
    }

    /**
     * Lists column metadata, one row per column, including constant columns, which writeRow later
     * leaves out of the data table.
     */
    protected void writeColumns(Writer writer, DataSet ds, int depth) throws IOException {
        int count = ds.getColumnCount();
        write(writer, "<p>Header column=" + count + "</p>", depth);
        write(writer, "<table>", depth);
        write(writer, "<tr>", depth++);
        write(writer, "<th>Index</th>", depth);
        write(writer, "<th>Name</th>", depth);
        write(writer, "<th>Type</th>", depth);
        write(writer, "<th>DataType</th>", depth);
        write(writer, "<th>DataSize</th>", depth);
        write(writer, "<th>Value</th>", depth);
        depth--;
        write(writer, "</tr>", depth);
        for (int i = 0; i < count; i++) {
            writeColumnHeader(writer, i, ds, ds.getColumn(i), depth);
        }
        write(writer, "</table>", depth);
    }

    protected void writeColumnHeader(Writer writer, int index, DataSet ds, ColumnHeader header, int depth) throws IOException {
        String name = header.getName();
        String type = (header.isConstant() ? "constant" : "normal");
        String dataType = DataTypes.toStringType(header.getDataType());
        int dataSize = header.getDataSize();
        // Only constant columns have a value, read through ConstantColumnHeader against this data
        // set. Normal columns pass null, which escapeHtml renders as the text "null".
        Object value = (header.isConstant() ? ((ConstantColumnHeader) header).getStringValue(ds) : null);
        if (index % 2 == 1) {
            write(writer, "<tr class=\"odd\">", depth++);
        } else {
            write(writer, "<tr>", depth++);
        }
        write(writer, "<td>" + index + "</td>", depth);
        write(writer, "<td>" + escapeHtml(name) + "</td>", depth);
        write(writer, "<td>" + type + "</td>", depth);
        write(writer, "<td>" + dataType + "</td>", depth);
        write(writer, "<td>" + dataSize + "</td>", depth);
        write(writer, "<td>" + escapeHtml(value) + "</td>", depth);
        depth--;
        write(writer, "</tr>", depth);
    }

    /**
     * The data set's getter index checking is switched off while rows are read, and switched back
     * on only if it was on beforehand, so a data set that had it off is left unchanged.
     */
    protected void writeRows(Writer writer, DataSet ds, int depth) throws IOException {
        int columnCount = ds.getColumnCount();
        int rowCount = ds.getRowCount();
        if (log.isDebugEnabled()) {
            log.debug("Writing rows: columnCount=" + columnCount + ", rowCount=" + rowCount);
        }
        write(writer, "<p>Data row=" + rowCount + "</p>", depth);
        write(writer, "<table>", depth++);

        boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();

        if (isCheckingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(false);
        }

        // Row -1 is the header pass that writes column names as th cells. Since -1 % 2 is -1 in
        // Java, it never takes the odd class.
        writeRow(writer, -1, ds, -1, depth);
        for (int i = 0; i < rowCount; i++) {
            writeRow(writer, i, ds, i, depth);
        }

        if (isCheckingGetterDataIndex) {
            ds.setCheckingGetterDataIndex(true);
        }

        depth--;
        write(writer, "</table>", depth);
    }

    /**
     * index drives the odd/even class while row selects header (-1) or data; both receive the same
     * value from writeRows. Constant columns are skipped in both passes, so header and data cells
     * stay aligned. Unlike the other tables, cells here are written at the same depth as their tr.
     */
    protected void writeRow(Writer writer, int index, DataSet ds, int row, int depth) throws IOException {
        if (index % 2 == 1) {
            write(writer, "<tr class=\"odd\">", depth);
        } else {
            write(writer, "<tr>", depth);
        }
        int count = ds.getColumnCount();
        for (int i = 0; i < count; i++) {
            ColumnHeader header = ds.getColumn(i);
            if (!header.isConstant()) {
                if (row == -1) {
                    write(writer, "<th>" + escapeHtml(header.getName()) + "</th>", depth);
                } else {
                    // Values come from getString(row, i) and are escaped. For example, a cell
                    // holding a<b is written as a&lt;b.
                    write(writer, "<td>" + escapeHtml(ds.getString(row, i)) + "</td>", depth);
                }
            }
        }
        write(writer, "</tr>", depth);
    }

    /**
     * Writes one line: the indent for depth, the text, then NL. Depth 0 writes no prefix, and
     * depths 1 to 5 use the matching TABS entry.
     */
    protected void write(Writer writer, String str, int depth) throws IOException {
        if (depth == 0) {
            writer.write(str);
            writer.write(NL);
        } else if (depth < TABS.length) {
            writer.write(TABS[depth]);
            writer.write(str);
            writer.write(NL);
        } else {
            for (int i = 0; i < depth; i++) {
                writer.write(TABS[0]);
            }
            writer.write(str);
            writer.write(NL);
        }
    }

    // HTML 특수 문자를 엔터티로 바꿈. null은 "null"로 출력함.
    private static String escapeHtml(Object obj) {
        // String.valueOf lets any object be passed; the builder starts at the input length because
        // escaping only grows the text.
        String str = String.valueOf(obj);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Covers the five characters that are special in markup and quoted attributes. For
            // example, Tom's "A&B" becomes Tom&#39;s &quot;A&amp;B&quot;.
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Stylesheet lines, each written at the depth of the head. The CDATA and comment markers
     * around the rules let the same block be read by both XML and HTML parsers. The tr.odd td rule
     * shades the rows that the writers mark with class "odd".
     */
    private static final String[] STYLE = new String[] { 
        "<style type=\"text/css\">", 
        "<!--/*--><![CDATA[/*><!--*/", 
        "body {",
        TABS[1] + "font-family:Verdana, Helvetica, sans-serif;", 
        "}", 
        "table, tr, th, td {", 
        TABS[1] + "margin:0;", 
        TABS[1] + "padding:0;", 
        TABS[1] + "border:0;", 
        TABS[1] + "outline:0;", 
        TABS[1] + "vertical-align:baseline;", 
        "}", 
        "table {", 
        TABS[1] + "border-collapse:collapse;", 
        TABS[1] + "border-spacing:0;", 
        TABS[1] + "empty-cells:show;",
        TABS[1] + "border:1px solid #bbb;", 
        TABS[1] + "margin:0.5em 0.25em;", 
        "}", 
        "th, td {", 
        TABS[1] + "padding:0.25em 0.5em;", 
        "}", 
        "th {", 
        TABS[1] + "border:1px solid #bbb;", 
        TABS[1] + "background-color:#d7d7d7;",
        "}", 
        "td {", 
        TABS[1] + "border:1px solid #bbb;", 
        "}", 
        "tr.odd td {", 
        TABS[1] + "background-color:#eee;",
        "}", 
        "/*]]>*/-->", 
        "</style>", 
    };

    /**
     * Script block defining init() for the body's onload handler, wrapped in the same
     * CDATA/comment guard as the style block so it parses as XHTML or HTML.
     */
    private static final String[] JAVA_SCRIPT = new String[] { 
        "<script type=\"text/javascript\">", 
        "<!--//--><![CDATA[//><!--", 
        "function init() {",
        TABS[1] + ";", 
        "}", 
        "//--><!]]>", 
        "</script>", 
    };
}
