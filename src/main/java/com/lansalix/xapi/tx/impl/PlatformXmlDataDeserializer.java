/*
 * Turns a PlatformXml document into a PlatformData object by running a SAX parse with this class
 * as the handler. Each readData entry point reads the text up to the first '>' to look for an
 * encoding declaration, puts that header back in front of the rest of the input, and passes the
 * result to read, which configures the parser and runs it. The start and end element callbacks act
 * as a small state machine: the index field records whether the parser is inside a parameter, a
 * row, a current cell or a saved-row cell, and characters buffers text only in the states that
 * carry text. Root creates the result, each Parameter becomes a variable, and each Dataset
 * collects its column definitions before its Rows, whose Col values are written into the newest
 * row or into that row's saved data. All parse state lives in instance fields, so one instance
 * handles one parse at a time.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.DataTypes;
import com.lansalix.xapi.data.PlatformData;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.data.util.TypeConverter;
import com.lansalix.xapi.tx.DataDeserializer;
import com.lansalix.xapi.tx.DataTypeChanger;
import com.lansalix.xapi.tx.PlatformException;
import com.lansalix.xapi.util.PlatformGlobals;
import com.lansalix.xapi.util.SequenceReader;
import com.lansalix.xapi.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PlatformXmlDataDeserializer extends DefaultHandler
  implements DataDeserializer
{
	private Log log = LogFactory.getLog(PlatformXmlDataDeserializer.class);
	private static final boolean REMOVE_ENCODING_TAG = false;

  private static final String PARSER_FACTORY_KEY = "platform.tx.DataDeserializer.platformxml.parserfactory";

  private static final String PREFIX_FILE = "xapi_";

  private static final String SUFFIX_FILE = ".tmp";
  /**
   * These values are the states held in index. Text is collected only in INDEX_VARIABLE,
   * INDEX_DATA_CELL and INDEX_SAVED_DATA_CELL, and ending a cell returns to the enclosing row
   * state: 3 goes back to 2 and 5 goes back to 4.
   */
  protected static final int INDEX_UNDEFINED = 0;
  protected static final int INDEX_VARIABLE = 1;
  protected static final int INDEX_DATA_ROW = 2;
  protected static final int INDEX_DATA_CELL = 3;
  protected static final int INDEX_SAVED_DATA_ROW = 4;
  protected static final int INDEX_SAVED_DATA_CELL = 5;
  /**
   * Static and created lazily on the first thread-local request, so every instance on a thread
   * shares one parser when the parser-factory setting is "threadlocal".
   */
  private static ThreadLocal parserThreadLocal;
  /**
   * Per-instance settings filled through setProperty; init reads them once at the start of each
   * parse, through getEmptyToNull.
   */
  private Map properties;
  private boolean isEmptyToNull;
  private int index;
  private PlatformData data;
  private Variable var;
  private DataSet ds;
  private int[] dataTypes;
  /**
   * Hold the dataset's own change-tracking and index-checking flags as found in startDataSet. Both
   * are switched off while rows load, and endDataSet turns each back on only if it was on at the
   * start.
   */
  private boolean isStoreDataChanges;
  private boolean isCheckingSetterDataIndex;
  private String rowType;
  private String columnName;
  /**
   * SAX may deliver one element's text in several characters calls, so the pieces are appended
   * here and the buffer is cleared after each variable or cell consumes it.
   */
  private StringBuffer value = new StringBuffer();
  /**
   * Set from an empty="true" attribute only when empty-to-null is enabled; while it is set, isNull
   * reports true whatever the text.
   */
  private boolean isEmpty;
  private DataTypeChanger dataTypeChanger;

  private Object getProperty(String key)
  {
    return (this.properties == null) ? null : this.properties.get(key);
  }

  public void setProperty(String key, Object value)
  {
    if (this.properties == null) {
      this.properties = new HashMap();
    }
    this.properties.put(key, value);
  }

  /**
   * An encoding named in the document's own declaration takes precedence over the charset
   * argument, which is used only when the header names none. For example, encoding="UTF-8" in the
   * header with charset "ISO-8859-1" decodes as UTF-8.
   */
  public PlatformData readData(InputStream in, DataTypeChanger dataTypeChanger, String charset)   throws PlatformException
  {
    if (this.log.isDebugEnabled()) {
      try {
        this.log.debug("Reading data: this=" + this + ", charset=" + ((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null));
      }
      catch (UnsupportedEncodingException localUnsupportedEncodingException) {
        this.log.debug("UnsupportedEncodingException");
      }
    }
    // Runs first so that isEmptyToNull reflects the current properties before the decision to wrap
    // the stream.
    init();
    try {
      // The header bytes are consumed from in here, so they must be replayed ahead of the
      // remaining stream below; otherwise the parser would never see the declaration or the start
      // of the first tag.
      byte[] header = readHeader(in);
      String encoding = findEncoding(header);
      if (encoding == null) {
        encoding = charset;
      }
      InputStream ein = in;
      // Only the bytes after the header pass through EmptyElementInputStream; the header is
      // replayed unwrapped.
      if (isEmptyToNull()) {
        ein = new EmptyElementInputStream(in);
        ein = new BufferedInputStream(ein);
      }
      InputStream sin = new SequenceInputStream(new ByteArrayInputStream(
        header), ein);

      Reader reader = new InputStreamReader(sin, 
        encoding);
      InputSource source = new InputSource(reader);

      source.setEncoding(encoding);
      return read(source, dataTypeChanger);
    }
    catch (IOException ex) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled())
        this.log.error("Could not deserialize: contentType=" + contentType, 
          ex);
      throw new PlatformException("Could not deserialize: contentType=" + 
        contentType, ex);
    }
  }

  /**
   * The characters arrive already decoded, so the encoding found in the header, or the charset
   * argument, is only recorded on the InputSource and is not used to decode. The finally block
   * closes ein, which is in itself when no wrapper was added.
   */
  public PlatformData readData(Reader in, DataTypeChanger dataTypeChanger, String charset) throws PlatformException
  {
    if (this.log.isDebugEnabled()) {
      try {
        this.log.debug("Reading data: this=" + this + ", charset=" + ((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null));
      }
      catch (UnsupportedEncodingException localUnsupportedEncodingException) {
        this.log.debug("UnsupportedEncodingException");
      }
    }
    init();
    Reader ein = null;
    try {
      char[] header = readHeader(in);
      String encoding = findEncoding(header);
      ein = in;
      if (isEmptyToNull()) {
        ein = new EmptyElementReader(in);
        ein = new BufferedReader(ein);
      }

      // Puts the header characters back in front of the rest of the reader so the parser sees the
      // whole document.
      Reader sin = new SequenceReader(new CharArrayReader(header), ein);
      InputSource source = new InputSource(sin);
      if (encoding == null)
        source.setEncoding(charset);
      else {
        source.setEncoding(encoding);
      }
      return read(source, dataTypeChanger);
    }
    catch (IOException ex) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled())
        this.log.error("Could not deserialize: contentType=" + contentType, 
          ex);
      throw new PlatformException("Could not deserialize: contentType=" + 
        contentType, ex);
    }
    finally
    {
      if (ein != null)
        try {
          ein.close();
        }
        catch (IOException localIOException3) {
        }
    }
  }

  /**
   * These protected accessors expose the shared parse state to the start and end hooks below and
   * to any subclass that overrides them.
   */
  protected int getCurrentIndex()
  {
    return this.index;
  }

  protected void setCurrentIndex(int index) {
    this.index = index;
  }

  protected Variable getCurrentVariable() {
    return this.var;
  }

  protected void setCurrentVariable(Variable var) {
    this.var = var;
  }

  protected DataSet getCurrentDataSet() {
    return this.ds;
  }

  protected void setCurrentDataSet(DataSet ds) {
    this.ds = ds;
  }

  protected int[] getCurrentDataTypes() {
    return this.dataTypes;
  }

  protected void setCurrentDataTypes(int[] dataTypes) {
    this.dataTypes = dataTypes;
  }

  protected String getCurrentRowType() {
    return this.rowType;
  }

  protected void setCurrentRowType(String rowType) {
    this.rowType = rowType;
  }

  protected String getCurrentColumnName() {
    return this.columnName;
  }

  protected void setCurrentColumnName(String columnName) {
    this.columnName = columnName;
  }

  protected boolean getCurrentIsEmpty() {
    return this.isEmpty;
  }

  protected void setCurrentIsEmpty(boolean isEmpty) {
    this.isEmpty = isEmpty;
  }

  protected String getCurrentValue() {
    return this.value.toString();
  }

  protected void addCurrentValue(char[] ch, int start, int length) {
    this.value.append(ch, start, length);
  }

  protected void clearCurrentValue() {
    this.value.setLength(0);
  }

  protected PlatformData getData() {
    return this.data;
  }

  protected void setData(PlatformData data) {
    this.data = data;
  }

  protected DataTypeChanger getDataTypeChanger() {
    return this.dataTypeChanger;
  }

  protected void setDataTypeChanger(DataTypeChanger dataTypeChanger) {
    this.dataTypeChanger = dataTypeChanger;
  }

  /**
   * Turns off DOCTYPE declarations, external DTD loading, and external general and parameter
   * entities on the XMLReader, then parses with this object as the handler. The return value is
   * whatever the last Root element stored through startData. Parser-configuration, SAX and I/O
   * failures are each logged and rethrown as PlatformException.
   */
  protected PlatformData read(InputSource source, DataTypeChanger dataTypeChanger)
    throws PlatformException
  {
    try
    {
      setDataTypeChanger(dataTypeChanger);

      SAXParser parser = getSAXParser();
      XMLReader reader = parser.getXMLReader();

      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      parser.parse(source, this);

      return getData();
    }
    catch (ParserConfigurationException ex) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled())
        this.log.error("Could not deserialize: contentType=" + contentType, ex);
      throw new PlatformException("Could not deserialize: contentType=" + 
        contentType, ex);
    }
    catch (SAXException ex) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled())
        this.log.error("Could not deserialize: contentType=" + contentType, ex);
      throw new PlatformException("Could not deserialize: contentType=" + 
        contentType, ex);
    }
    catch (IOException ex) {
      String contentType = "PlatformXml";
      if (this.log.isErrorEnabled())
        this.log.error("Could not deserialize: contentType=" + contentType, ex);
      throw new PlatformException("Could not deserialize: contentType=" + 
        contentType, ex);
    }
  }

  // Reads up to and including the first '>' so the XML declaration can be inspected.
  private byte[] readHeader(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int ch;
    do {
      // Reading one byte at a time leaves everything after the '>' unread in the stream for the
      // parser.
      ch = in.read();
      out.write(ch);
    }
    while ((ch != -1) && (ch != 62));
    out.close();
    return out.toByteArray();
  }

  /**
   * Character counterpart of the stream header reader, used by the Reader entry point; it stops
   * after '>' or at the end of input.
   */
  private char[] readHeader(Reader in)
    throws IOException
  {
    CharArrayWriter out = new CharArrayWriter();
    int ch;
    do {
      ch = in.read();
      out.write(ch);
    }
    while ((ch != -1) && (ch != 62));
    out.close();
    return out.toCharArray();
  }

  private String findEncoding(byte[] header) {
    return findEncoding(new String(header));
  }

  private String findEncoding(char[] header) {
    return findEncoding(new String(header));
  }

  /**
   * Finds "encoding", then the first '=' after those eight characters, then the value between the
   * next pair of double quotes. For example, <?xml version="1.0" encoding=" UTF-8 "?> yields
   * "UTF-8" after trimming. A single-quoted value, a missing quote or a blank value returns null.
   */
  private String findEncoding(String header) {
    int index = header.indexOf("encoding");
    if (index != -1) {
      int separator = header.indexOf('=', index + 8);
      if (separator != -1) {
        int begin = header.indexOf('"', separator + 1);
        if (begin != -1) {
          begin++;
          int end = header.indexOf('"', begin);
          if (end != -1) {
            String encoding = header.substring(begin, end).trim();
            if (encoding.length() > 0)
              return encoding;
          }
        }
      }
    }
    return null;
  }

  /**
   * Locates the value the same way as findEncoding and drops the whole encoding="..." clause. For
   * example, <?xml version="1.0" encoding="UTF-8"?> becomes <?xml version="1.0"?>, with no space
   * kept before "?>".
   */
  private byte[] removeEncoding(byte[] b) {
    String header = new String(b);
    int index = header.indexOf("encoding");
    if (index != -1) {
      int separator = header.indexOf('=', index + 8);
      if (separator != -1) {
        int begin = header.indexOf('"', separator + 1);
        if (begin != -1) {
          begin++;
          int end = header.indexOf('"', begin);
          if (end != -1) {
            String pre = header.substring(0, index).trim();
            String post = header.substring(end + 1).trim();
            if ("?>".equals(post)) {
              return (pre + post).getBytes();
            }
            return (pre + ' ' + post).getBytes();
          }
        }
      }
    }
    return b;
  }

  /**
   * Dispatches on the qualified name; unknown elements are ignored. ColumnInfo and Parameters have
   * no start action, but their end handlers reset the state.
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    if ("Col".equals(qName))
      startDataSetCell(attributes);
    else if ("Row".equals(qName))
      startDataSetRow(attributes);
    else if ("OrgRow".equals(qName))
      startDataSetSavedRow(attributes);
    else if ("Column".equals(qName))
      startDataSetDefaultColumn(attributes);
    else if ("Parameter".equals(qName))
      startVariable(attributes);
    else if ("ConstColumn".equals(qName))
      startDataSetConstantColumn(attributes);
    else if ("Rows".equals(qName))
      startDataSetRowList(attributes);
    else if ("ColumnInfo".equals(qName))
    {
    }
    else if ("Dataset".equals(qName))
      startDataSet(attributes);
    else if ("Parameters".equals(qName))
    {
    }
    else if ("Root".equals(qName))
      startData();
  }

  /**
   * Most end handlers return the state to 0. The exceptions are cells, which return to their row
   * state, and OrgRow, which returns to the row state 2.
   */
  public void endElement(String uri, String localName, String qName) 
    throws SAXException
  {
    if ("Col".equals(qName))
      endDataSetCell();
    else if ("Row".equals(qName))
      endDataSetRow();
    else if ("OrgRow".equals(qName))
      endDataSetSavedRow();
    else if ("Column".equals(qName))
      endDataSetDefaultColumn();
    else if ("Parameter".equals(qName))
      endVariable();
    else if ("ConstColumn".equals(qName))
      endDataSetConstantColumn();
    else if ("Rows".equals(qName))
      endDataSetRowList();
    else if ("ColumnInfo".equals(qName))
      endDataSetColumnList();
    else if ("Dataset".equals(qName))
      endDataSet();
    else if ("Parameters".equals(qName))
      endVariableList();
    else if ("Root".equals(qName))
      endData();
  }

  /**
   * Text outside a parameter or cell, such as whitespace between Row elements, is dropped because
   * the state there is 0, 2 or 4.
   */
  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    int index = getCurrentIndex();

    if ((index == 1) || (index == 3) || 
      (index == 5))
      addCurrentValue(ch, start, length);
  }

  /**
   * Each Root element replaces the result object, so getData holds the data built since the latest
   * Root.
   */
  protected void startData()
  {
    setData(new PlatformData());
  }

  protected void endData() {
    setCurrentIndex(0);
  }

  protected void endVariableList() {
    setCurrentIndex(0);
  }

  /**
   * The type attribute is mapped through getDataType; the variable is built here but is only added
   * to the data in endVariable.
   */
  protected void startVariable(Attributes attributes) {
    String name = attributes.getValue("id");
    String typeStr = attributes.getValue("type");
    int type = getDataType(typeStr);
    boolean isEmpty = "true".equals(attributes.getValue("empty"));

    if (isEmptyToNull())
      setCurrentIsEmpty(isEmpty);
    Variable var = new Variable(name, type);

    setCurrentVariable(var);
    setCurrentIndex(1);
  }

  /**
   * When isNull is true the variable is still added, with no value set. A binary value is passed
   * through Base64.decode, and any other type is set from the raw text.
   */
  protected void endVariable() {
    Variable var = getCurrentVariable();
    int dataType = var.getType();
    String value = getCurrentValue();

    if (!isNull(value, dataType)) {
      if (DataTypes.isBinary(dataType))
        var.set(Base64.decode(value));
      else
        var.set(value);
    }
    getData().addVariable(var);

    if (this.log.isDebugEnabled()) {
      this.log.debug("Adding Variable: " + var);
    }

    setCurrentVariable(null);
    clearCurrentValue();
    setCurrentIsEmpty(false);
    setCurrentIndex(0);
  }

  /**
   * Change tracking and setter index checking are switched off while the dataset loads. Row types
   * come from each Row's type attribute instead.
   */
  protected void startDataSet(Attributes attributes) {
    String name = attributes.getValue("id");
    DataSet ds = new DataSet(name);
    this.isStoreDataChanges = ds.isStoreDataChanges();
    this.isCheckingSetterDataIndex = ds.isCheckingSetterDataIndex();
    if (this.isStoreDataChanges)
      ds.stopStoreDataChanges();
    if (this.isCheckingSetterDataIndex)
      ds.setCheckingSetterDataIndex(false);
    setCurrentDataSet(ds);
  }

  /**
   * Restores only the flags that startDataSet found on, then hands the dataset to the result. The
   * dataset must therefore be complete before its end tag.
   */
  protected void endDataSet() {
    DataSet ds = getCurrentDataSet();
    if (this.isStoreDataChanges)
      ds.startStoreDataChanges(true);
    if (this.isCheckingSetterDataIndex)
      ds.setCheckingSetterDataIndex(true);
    getData().addDataSet(ds);

    if (this.log.isDebugEnabled()) {
      this.log.debug("Adding DataSet: " + ds);
    }
    setCurrentDataSet(null);
    setCurrentIndex(0);
  }

  protected void endDataSetColumnList() {
    setCurrentIndex(0);
  }

  /**
   * The size attribute is passed to StringUtils.toInt with the type's default size as the fallback
   * argument.
   */
  protected void startDataSetDefaultColumn(Attributes attributes) {
    DataSet ds = getCurrentDataSet();
    String name = attributes.getValue("id");
    String dataTypeStr = attributes.getValue("type");
    String dataSizeStr = attributes.getValue("size");
    int dataType = getDataType(dataTypeStr);
    int dataSize = StringUtils.toInt(dataSizeStr, 
      DataTypes.getDefaultSize(dataType));

    ds.addColumn(name, dataType, dataSize);
  }

  protected void endDataSetDefaultColumn() {
    setCurrentIndex(0);
  }

  /**
   * The value attribute is Base64-decoded for binary types; for all other types it goes through
   * TypeConverter.convert with the mapped type.
   */
  protected void startDataSetConstantColumn(Attributes attributes) {
    DataSet ds = getCurrentDataSet();
    String name = attributes.getValue("id");
    String dataTypeStr = attributes.getValue("type");
    String dataSizeStr = attributes.getValue("size");
    String valueStr = attributes.getValue("value");
    int dataType = getDataType(dataTypeStr);
    int dataSize = StringUtils.toInt(dataSizeStr, 
      DataTypes.getDefaultSize(dataType));
    Object value = 
      DataTypes.isBinary(dataType) ? 
      Base64.decode(valueStr) : 
      TypeConverter.convert(valueStr, dataType);
    ds.addConstantColumn(name, dataType, dataSize, value);
  }

  protected void endDataSetConstantColumn() {
    setCurrentIndex(0);
  }

  /**
   * The source types are captured here, so every Column and ConstColumn must come before Rows. The
   * array is indexed by column position and may replace column headers through getSourceDataTypes.
   */
  protected void startDataSetRowList(Attributes attributes) {
    int[] dataTypes = getSourceDataTypes(getCurrentDataSet(), 
      getDataTypeChanger());

    setCurrentDataTypes(dataTypes);
  }

  protected void endDataSetRowList() {
    setCurrentDataTypes(null);
    setCurrentIndex(0);
  }

  /**
   * Appends a new row, so later cells and endDataSetRow address it as getRowCount() - 1.
   */
  protected void startDataSetRow(Attributes attributes) {
    DataSet ds = getCurrentDataSet();

    setCurrentRowType(attributes.getValue("type"));
    ds.newRow();
    setCurrentIndex(2);
  }

  /**
   * The type attribute selects the row type: "insert" gives 1, "update" 2, "delete" 3, and
   * anything else, including a missing attribute, gives 0.
   */
  protected void endDataSetRow() {
    DataSet ds = getCurrentDataSet();
    String rowType = getCurrentRowType();
    if ("insert".equals(rowType)) {
      ds.setRowType(ds.getRowCount() - 1, 1);
    }
    else if ("update".equals(rowType)) {
      ds.setRowType(ds.getRowCount() - 1, 2);
    }
    else if ("delete".equals(rowType)) {
      ds.setRowType(ds.getRowCount() - 1, 3);
    }
    else {
      ds.setRowType(ds.getRowCount() - 1, 0);
    }

    setCurrentIndex(0);
  }

  /**
   * Cells that follow until the OrgRow end tag go into the saved data of the current row rather
   * than its current values.
   */
  protected void startDataSetSavedRow(Attributes attributes) {
    setCurrentIndex(4);
  }

  protected void endDataSetSavedRow() {
    setCurrentIndex(2);
    DataSet ds = getCurrentDataSet();
    int row = ds.getRowCount() - 1;
    // When the OrgRow held no cells, a null saved value is written in column 0 of the row; this
    // step is skipped when the dataset has no columns.
    if ((!ds.hasSavedRow(row)) && (ds.getColumnCount() > 0)) {
      ds.setSavedData(row, 0, null);
    }
  }

  /**
   * The Col state depends on the enclosing element: state 2 (row) becomes 3 and state 4 (saved
   * row) becomes 5. In any other state the index is left as it is, and endDataSetCell then only
   * clears the cell fields.
   */
  protected void startDataSetCell(Attributes attributes) {
    String columnName = attributes.getValue("id");
    boolean isEmpty = "true".equals(attributes.getValue("empty"));
    if (isEmptyToNull())
      setCurrentIsEmpty(isEmpty);
    setCurrentColumnName(columnName);

    if (getCurrentIndex() == 2)
      setCurrentIndex(3);
    else if (getCurrentIndex() == 4)
      setCurrentIndex(5);
  }

  protected void endDataSetCell()
  {
    int index = getCurrentIndex();
    DataSet ds = getCurrentDataSet();
    int[] dataTypes = getCurrentDataTypes();
    String columnName = getCurrentColumnName();
    String value = getCurrentValue();

    int columnIndex = ds.indexOfColumn(columnName);
    // dataType is the type the XML was written with, captured at Rows; targetDataType is the
    // possibly changed header type, which decides where the value goes.
    int dataType = dataTypes[columnIndex];
    int targetDataType = ds.getColumn(columnIndex).getDataType();

    boolean isNull = isNull(value, dataType);
    if (index == 3) {
      // For target type 13, only source types 2 and 12 are handled. The decoded bytes are written
      // to a new temporary file, and its absolute path becomes the cell value; a null value still
      // creates an empty file whose path is stored. Any other source type leaves the cell unset.
      if (targetDataType == 13) {
        if ((dataType == 2) || (dataType == 12)) {
          try {
            File file = File.createTempFile("xapi_", ".tmp");

            if (!isNull) {
              writeValueToFile(Base64.decode(value), file);
            }
            ds.set(ds.getRowCount() - 1, columnName, file.getAbsolutePath());
          }
          catch (IOException ex) {
            int rowIndex = ds.getRowCount() - 1;
            if (this.log.isErrorEnabled())
              this.log.error("Could not save: rowIndex=" + rowIndex + 
                ", columnIndex=" + columnIndex, ex);
          }
        }
      } else if (!isNull) {
        if (DataTypes.isBinary(dataType))
          ds.set(ds.getRowCount() - 1, columnName, Base64.decode(value));
        else {
          ds.set(ds.getRowCount() - 1, columnName, value);
        }
      }
      setCurrentIndex(2);
    }
    else if (index == 5) {
      if (targetDataType == 13) {
        if ((dataType == 2) || (dataType == 12)) {
          try {
            File file = File.createTempFile("xapi_", ".tmp");
            if (!isNull) {
              writeValueToFile(Base64.decode(value), file);
            }

            ds.setSavedData(ds.getRowCount() - 1, columnName, 
              file.getAbsolutePath());
          }
          catch (IOException ex) {
            int rowIndex = ds.getRowCount() - 1;
            if (this.log.isErrorEnabled())
              this.log.error("Could not save: rowIndex=" + rowIndex + 
                ", columnIndex=" + columnIndex, ex);
          }
        }
      } else if (!isNull) {
        if (DataTypes.isBinary(dataType))
          ds.setSavedData(ds.getRowCount() - 1, columnName, 
            Base64.decode(value));
        else
          ds.setSavedData(ds.getRowCount() - 1, columnName, value);
      }
      setCurrentIndex(4);
    }

    setCurrentColumnName(null);
    clearCurrentValue();
    setCurrentIsEmpty(false);
  }

  /**
   * Returns each column's declared type and, where the changer asks for a different type, swaps in
   * a new header with that type and the same name and size. For example, a column declared as
   * binary (12) that the changer maps to 13 gives dataTypes[i] = 12 and a header of type 13, so
   * its cells are stored as temporary file paths. Constant columns are left unchanged when the new
   * type is 13.
   */
  protected int[] getSourceDataTypes(DataSet ds, DataTypeChanger dataTypeChanger)
  {
    int count = ds.getColumnCount();
    int[] dataTypes = new int[count];
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      int sourceDataType = header.getDataType();
      dataTypes[i] = sourceDataType;

      if (dataTypeChanger != null) {
        String dsName = ds.getAlias();
        String columnName = header.getName();
        int dataType = dataTypeChanger.getDataType(dsName, columnName, 
          sourceDataType);

        if (dataType != sourceDataType) {
          int dataSize = header.getDataSize();

          if (header.isConstant())
          {
            if (dataType != 13) {
              Object value = ((ConstantColumnHeader)header).getValue();

              ColumnHeader newHeader = new ConstantColumnHeader(columnName, 
                value, dataType, dataSize);
              ds.setColumn(i, newHeader);
            }
          } else {
            ColumnHeader newHeader = new ColumnHeader(columnName, dataType, dataSize);
            ds.setColumn(i, newHeader);
          }
        }
      }
    }
    return dataTypes;
  }

  /**
   * The stream is closed in finally even if the write fails; the exception still reaches the
   * caller.
   */
  protected void writeValueToFile(byte[] value, File file) 
    throws IOException
  {
    FileOutputStream out = new FileOutputStream(file);
    try {
      out.write(value);
    }
    finally {
      out.close();
    }

    if (this.log.isDebugEnabled())
      this.log.debug("Saving data to file: file=" + file);
  }

  /**
   * For example, with empty-to-null on, an empty text of type 2 is null while an empty text of
   * another type is set as "". With the option off, only the empty flag counts, and that flag is
   * never set when the option is off.
   */
  private boolean isNull(String value, int dataType)
  {
    if (getCurrentIsEmpty())
      return true;
    if ((isEmptyToNull()) && (dataType == 2) && ("".equals(value))) {
      return true;
    }
    return false;
  }

  private void init()
  {
    this.isEmptyToNull = getEmptyToNull();

    if (this.log.isDebugEnabled())
      this.log.debug("init: isEmptyToNull=" + this.isEmptyToNull);
  }

  private boolean isEmptyToNull()
  {
    return this.isEmptyToNull;
  }

  /**
   * The instance property wins only when it is exactly the String "true" or "false"; anything
   * else, including a non-String value, falls back to the system property, and a missing system
   * property means false.
   */
  private boolean getEmptyToNull()
  {
    Object emptyToNull = getProperty("deserializer.data.emptytonull");
    if ("true".equals(emptyToNull))
      return true;
    if ("false".equals(emptyToNull)) {
      return false;
    }
    String systemEmptyToNull = System.getProperty("xapi.deserializer.data.emptytonull");
    return "true".equals(systemEmptyToNull);
  }

  /**
   * "binary" and "float" are matched without regard to case before the general lookup in
   * DataTypes.toIntType.
   */
  private int getDataType(String str)
  {
    if ("binary".equalsIgnoreCase(str))
      return 12;
    if ("float".equalsIgnoreCase(str)) {
      return 7;
    }
    return DataTypes.toIntType(str);
  }

  /**
   * Reuses one parser per thread when the global property equals "threadlocal"; otherwise every
   * parse builds a fresh parser.
   */
  private SAXParser getSAXParser() throws FactoryConfigurationError,
    ParserConfigurationException, SAXException
  {
    String parserFactory = 
      PlatformGlobals.getStringProperty("platform.tx.DataDeserializer.platformxml.parserfactory");

    if ("threadlocal".equals(parserFactory)) {
      return getSAXParserFromThreadLocal();
    }
    return createSAXParser();
  }

  /**
   * Namespace awareness is on, DOCTYPE declarations are refused and external general entities are
   * off at the factory level; read sets further features on each XMLReader.
   */
  private SAXParser createSAXParser() throws FactoryConfigurationError,
    ParserConfigurationException, SAXException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);

    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

    return factory.newSAXParser();
  }

  /**
   * A thread's first call creates and stores a parser, and later calls on the same thread return
   * that same instance.
   */
  private SAXParser getSAXParserFromThreadLocal()
    throws FactoryConfigurationError, ParserConfigurationException, 
    SAXException
  {
    if (parserThreadLocal == null) {
      parserThreadLocal = new ThreadLocal();
    }
    SAXParser parser = (SAXParser)parserThreadLocal.get();

    if (this.log.isDebugEnabled()) {
      this.log.debug("Getting SAXParser: thread=" + 
        Thread.currentThread().getName() + ", parser=" + parser);
    }
    if (parser == null) {
      parser = createSAXParser();
      parserThreadLocal.set(parser);
    }
    return parser;
  }
}
