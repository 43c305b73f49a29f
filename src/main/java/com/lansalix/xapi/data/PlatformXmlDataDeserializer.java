/*
 * Turns an XML stream with Root, Parameters/Parameter, Dataset, ColumnInfo/Column/ConstColumn and
 * Rows/Row/OrgRow/Col elements into either a whole PlatformData or one caller-supplied DataSet.
 * Each readData overload reads the stream up to the first '>' to pick up a declared encoding, then
 * hands the full stream to read(), which runs a SAX parser with this object as the handler.
 * startElement and endElement dispatch on the element name to the start/end methods. Those methods
 * use the index field as a small state machine that decides whether characters() keeps text. Text
 * gathers in a buffer and is written into a Variable or a DataSet cell when the closing tag
 * arrives.
 */
package com.lansalix.xapi.data;

import com.lansalix.xapi.data.util.TypeConverter;
import com.lansalix.xapi.tx.PlatformException;
import com.lansalix.xapi.util.PlatformGlobals;
import com.lansalix.xapi.util.SequenceReader;
import com.lansalix.xapi.util.StringUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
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

/**
 * The parser is given this instance as its handler, so all state for one parse lives in these
 * instance fields and is shared by every callback.
 */
class PlatformXmlDataDeserializer extends DefaultHandler
{
	private Log log = LogFactory.getLog(PlatformXmlDataDeserializer.class);

	/**
	 * Property read in getSAXParser; the value "threadlocal" makes each thread keep and reuse one
	 * parser, and any other value creates a new parser per read.
	 */
	private static final String PARSER_FACTORY_KEY = "platform.tx.DataDeserializer.platformxml.parserfactory";

	// File
    private static final String PREFIX_FILE = "xapi_";
    private static final String SUFFIX_FILE = ".tmp";

	/**
	 * Parse states: UNDEFINED outside rows and parameters, VARIABLE inside Parameter,
	 * DATA_ROW/DATA_CELL inside Row and its Col, SAVED_DATA_ROW/SAVED_DATA_CELL inside OrgRow and
	 * its Col.
	 */
	static final int INDEX_UNDEFINED = 0;
	static final int INDEX_VARIABLE = 1;
	static final int INDEX_DATA_ROW = 2;
	static final int INDEX_DATA_CELL = 3;
	static final int INDEX_SAVED_DATA_ROW = 4;
	static final int INDEX_SAVED_DATA_CELL = 5;

	/**
	 * Static and created lazily on first use, so it is shared by every instance in the JVM.
	 */
	private static ThreadLocal parserThreadLocal;

	/**
	 * Copy of the system property, taken in init at the start of each readData call.
	 */
	private boolean isEmptyToNull;
	private int index;
	private PlatformData data;
	private Variable var;
	private DataSet ds;
	/**
	 * The DataSet's own settings as they were before loading, kept so that endDataSet can switch
	 * them back on after startDataSet turned them off.
	 */
	private boolean isStoreDataChanges;
	private boolean isCheckingSetterDataIndex;
	/**
	 * Raw type attribute of the open Row, turned into a row type code only when the row closes.
	 */
	private String rowType;
	private String columnName;

	/**
	 * SAX may split one element's text over several characters() calls, so the pieces are appended
	 * here and cleared after each Parameter or Col is committed.
	 */
	private StringBuffer value = new StringBuffer();

	public PlatformXmlDataDeserializer()
	{
		super();
	}

	/**
	 * Fills the given PlatformData; a non-null data makes Parameter elements produce variables and
	 * makes each Dataset element create a new DataSet that is added to it.
	 */
	public void readData(Reader in, PlatformData data) throws PlatformException
	{
		if( log.isDebugEnabled() )
        {
			log.debug("Reading data: this=" + this);
		}

		setData(data);

		init();

		try
		{
            // readHeader consumes characters from in, so the header must be put back in front of
            // the remaining stream before parsing.
            char[] header = readHeader(in);
            String encoding = findEncoding(header);

            // Wraps the header buffer and the rest of the reader so the parser sees the characters
            // that were already read.
            Reader sin = new SequenceReader(new CharArrayReader(header), in);

			InputSource source = new InputSource(sin);
            // When no encoding is found, the InputSource gets none and the parser decides.
            if( encoding != null )
            {
    			source.setEncoding(encoding);
            }

			read(source);
		}
		catch( IOException ex )
        {
			String contentType = "PlatformXml";

			if( log.isErrorEnabled() )
            {
				log.error("Could not deserialize: contentType=" + contentType, ex);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
		}
	}

	/**
	 * Loads into an existing DataSet: data is set to null, which makes startVariable and
	 * endVariable skip Parameter elements and makes startDataSet reuse ds instead of creating one.
	 */
	public void readData(Reader in, DataSet ds) throws PlatformException
	{
		if( log.isDebugEnabled() )
        {
			log.debug("Reading data: this=" + this);
		}

		// Clears data left over from an earlier call, since the branches in the parse methods
		// depend on it being null here.
		setData(null);
		setCurrentDataSet(ds);

		init();

		try
		{
            char[] header = readHeader(in);
            String encoding = findEncoding(header);

            Reader sin = new SequenceReader(new CharArrayReader(header), in);

			InputSource source = new InputSource(sin);
            if( encoding != null )
            {
    			source.setEncoding(encoding);
            }

			read(source);
		}
		catch( IOException ex )
        {
			String contentType = "PlatformXml";

			if( log.isErrorEnabled() )
            {
				log.error("Could not deserialize: contentType=" + contentType, ex);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
		}
	}

	int getCurrentIndex()
	{
		return this.index;
	}

	void setCurrentIndex(int index)
	{
		this.index = index;
	}

	Variable getCurrentVariable()
	{
		return this.var;
	}

	void setCurrentVariable(Variable var)
	{
		this.var = var;
	}

	DataSet getCurrentDataSet()
	{
		return this.ds;
	}

	void setCurrentDataSet(DataSet ds)
	{
		this.ds = ds;
	}

	String getCurrentRowType()
	{
		return this.rowType;
	}

	void setCurrentRowType(String rowType)
	{
		this.rowType = rowType;
	}

	String getCurrentColumnName()
	{
		return this.columnName;
	}

	void setCurrentColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	String getCurrentValue()
	{
		return this.value.toString();
	}

	void addCurrentValue(char[] ch, int start, int length)
	{
		this.value.append(ch, start, length);
	}

	void clearCurrentValue()
	{
		value.setLength(0);
	}

	PlatformData getData()
	{
		return this.data;
	}

	void setData(PlatformData data)
	{
		this.data = data;
	}

	/**
	 * Every parser, configuration or I/O failure is logged and rethrown as a PlatformException
	 * carrying the cause.
	 */
	void read(InputSource source) throws PlatformException
	{
		try
		{
			SAXParser parser = getSAXParser();

			XMLReader reader = parser.getXMLReader();
            // Turns off external general and parameter entities and external DTD loading, so the
            // parser does not fetch outside resources named in the input.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// Passing this as the handler sends every SAX event to startElement, endElement and
			// characters below.
			parser.parse(source, this);
		}
		catch( ParserConfigurationException ex )
        {
			String contentType = "PlatformXml";

			if( log.isErrorEnabled() )
            {
				log.error("Could not deserialize: contentType=" + contentType, ex);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
		}
		catch( SAXException ex )
        {
			String contentType = "PlatformXml";

			if( log.isErrorEnabled() )
            {
				log.error("Could not deserialize: contentType=" + contentType, ex);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
		}
		catch( IOException ex )
        {
			String contentType = "PlatformXml";

			if( log.isErrorEnabled() )
            {
				log.error("Could not deserialize: contentType=" + contentType, ex);
			}

			throw new PlatformException("Could not deserialize: contentType=" + contentType, ex);
		}
	}

	//--------------------------------------------------------------------------
	// helper method
	//--------------------------------------------------------------------------
	private char[] readHeader(Reader in) throws IOException
	{
		// Reads one character at a time through the first '>', including it, so for input that
		// starts with an XML declaration only that declaration is taken.
		CharArrayWriter out = new CharArrayWriter();

		int ch;

		do
		{
			ch = in.read();
			out.write(ch);
    	}
		while( ch != -1 && ch != (int) '>' );

        out.close();

		return out.toCharArray();
	};

    private String findEncoding(char[] header)
    {
         return findEncoding(new String(header));
    }

    /**
     * Example: for <?xml version="1.0" encoding="UTF-8"?> the word encoding is found, then '=',
     * then the opening quote; the text up to the next quote is trimmed and returned as "UTF-8".
     */
    private String findEncoding(String header)
    {
        // Find encoding label
        int index = header.indexOf("encoding");
		if( index != -1 )
        {
			// The 8 skips the letters of "encoding" so that '=' is searched for after the word.
			int separator = header.indexOf('=', index + 8);
			if( separator != -1 )
            {
				// Only double quotes are looked for; a single-quoted value, an empty value or a
				// missing quote gives null.
				int begin = header.indexOf('\"', separator + 1);
				if( begin != -1 )
                {
					begin++;

					int end = header.indexOf('\"', begin);
					if( end != -1 )
                    {
						String encoding = header.substring(begin, end).trim();

						if( encoding.length() > 0 )
                        {
							return encoding;
						}
					}
				}
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------
	// implement DefaultHandler
	//--------------------------------------------------------------------------
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Rows, ColumnInfo, Parameters and Root need no work when they open, and names not listed
		// here are ignored.
		if( "Col".equals(qName) )
        {
			startDataSetCell(attributes);
		}
		else if( "Row".equals(qName) )
        {
			startDataSetRow(attributes);
		}
		else if( "OrgRow".equals(qName) )
        {
			startDataSetSavedRow(attributes);
		}
		else if( "Column".equals(qName) )
        {
			startDataSetDefaultColumn(attributes);
		}
		else if( "Parameter".equals(qName) )
        {
			startVariable(attributes);
		}
		else if( "ConstColumn".equals(qName) )
        {
			startDataSetConstantColumn(attributes);
		}
		else if( "Rows".equals(qName) ||
			     "ColumnInfo".equals(qName) )
        {
		}
		else if( "Dataset".equals(qName) )
        {
			startDataSet(attributes);
		}
		else if( "Parameters".equals(qName) ||
				 "Root".equals(qName) )
        {
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// The closing tags of containers (Rows, ColumnInfo, Parameters, Root) only reset the state
		// to UNDEFINED.
		if( "Col".equals(qName) )
        {
			endDataSetCell();
		}
		else if( "Row".equals(qName) )
        {
			endDataSetRow();
      }
      else if( "OrgRow".equals(qName) )
      {
        endDataSetSavedRow();
		}
		else if( "Column".equals(qName) )
        {
			endDataSetDefaultColumn();
		}
		else if( "Parameter".equals(qName) )
        {
			endVariable();
		}
		else if( "ConstColumn".equals(qName) )
        {
			endDataSetConstantColumn();
		}
		else if( "Rows".equals(qName) )
        {
			endDataSetRowList();
		}
		else if( "ColumnInfo".equals(qName) )
        {
			endDataSetColumnList();
		}
		else if( "Dataset".equals(qName) )
        {
			endDataSet();
		}
		else if( "Parameters".equals(qName) )
        {
			endVariableList();
		}
		else if( "Root".equals(qName) )
        {
			endData();
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Text is kept only inside a Parameter or a Col; whitespace and text between other
		// elements is dropped.
		int index = getCurrentIndex();
		if( index == INDEX_VARIABLE ||
			index == INDEX_DATA_CELL ||
			index == INDEX_SAVED_DATA_CELL )
        {
			addCurrentValue(ch, start, length);
		}
	}

	//--------------------------------------------------------------------------
	// parse method
	//--------------------------------------------------------------------------
	void endData()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	void endVariableList()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	/**
	 * When no PlatformData is set, the index is not moved to VARIABLE, so the parameter's text is
	 * not collected either.
	 */
	void startVariable(Attributes attributes)
	{
		if( getData() == null )
        {
			return;
		}

		String name = attributes.getValue("id");
		String typeStr = attributes.getValue("type");

		// The type string "binary" maps straight to code 12 instead of going through
		// DataTypes.toIntType; the same mapping is used for columns.
		int type = ("binary".equals(typeStr)) ? 12 : DataTypes.toIntType(typeStr);

		Variable var = new Variable(name, type);

		setCurrentVariable(var);
		setCurrentIndex(INDEX_VARIABLE);
	}

	void endVariable()
	{
		if( getData() == null )
        {
			return;
		}

		Variable var = getCurrentVariable();
		int dataType = var.getType();
		String value = getCurrentValue();
		// When isNull is true the variable is added without a value; otherwise binary types get
		// their text Base64-decoded and other types get the raw string.
		if( !isNull(value, dataType) )
        {
			if( DataTypes.isBinary(dataType) )
			{
				var.set(Base64.decode(value));
			}
			else
			{
				var.set(value);
			}
		}

		getData().addVariable(var);

		if( log.isDebugEnabled() )
        {
			log.debug("Adding Variable: " + var);
		}

		setCurrentVariable(null);
		clearCurrentValue();

		setCurrentIndex(INDEX_UNDEFINED);
	}

	/**
	 * With no PlatformData the caller's DataSet is used for every Dataset element; otherwise each
	 * element creates a new DataSet named by its id.
	 */
	void startDataSet(Attributes attributes)
	{
		DataSet ds = null;

		if( getData() == null )
        {
			ds = getCurrentDataSet();
		}
		else
        {
			String name = attributes.getValue("id");
			ds = new DataSet(name);

			setCurrentDataSet(ds);
		}

		// Change recording and the setter index check are switched off while rows are loaded and
		// switched back on in endDataSet only if they were on before.
		this.isStoreDataChanges = ds.isStoreDataChanges();
		this.isCheckingSetterDataIndex = ds.isCheckingSetterDataIndex();

		if( this.isStoreDataChanges )
		{
			ds.stopStoreDataChanges();
		}

		if( this.isCheckingSetterDataIndex )
		{
			ds.setCheckingSetterDataIndex(false);
		}
	}

	void endDataSet()
	{
		DataSet ds = getCurrentDataSet();

		if( this.isStoreDataChanges )
		{
			ds.startStoreDataChanges(true);
		}

		if( this.isCheckingSetterDataIndex )
		{
			ds.setCheckingSetterDataIndex(true);
		}

		// Only a newly created DataSet is added to the PlatformData and released; the caller's
		// DataSet stays current.
		if( getData() != null )
        {
			getData().addDataSet(ds);

			setCurrentDataSet(null);
		}

		if( log.isDebugEnabled() )
        {
			log.debug("Adding DataSet: " + ds);
		}

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void endDataSetColumnList()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startDataSetDefaultColumn(Attributes attributes)
	{
		DataSet ds = getCurrentDataSet();

		String name = attributes.getValue("id");

		// An already defined column is kept as is, so loading into a DataSet that already has
		// columns does not redefine them.
		if( ds.containsColumn(name) )
		{
			return;
		}

		String dataTypeStr = attributes.getValue("type");
		String dataSizeStr = attributes.getValue("size");

		int dataType = ("binary".equals(dataTypeStr)) ? 12 : DataTypes.toIntType(dataTypeStr);
		// The type's default size is passed as the fallback used for the size attribute.
		int dataSize = StringUtils.toInt(dataSizeStr, DataTypes.getDefaultSize(dataType));

		ds.addColumn(name, dataType, dataSize);
	}

	void endDataSetDefaultColumn()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startDataSetConstantColumn(Attributes attributes)
	{
		DataSet ds = getCurrentDataSet();

		String name = attributes.getValue("id");

		if( ds.containsColumn(name) )
		{
			return;
		}

		String dataTypeStr = attributes.getValue("type");
		String dataSizeStr = attributes.getValue("size");
		String valueStr = attributes.getValue("value");

		int dataType = ("binary".equals(dataTypeStr)) ? 12 : DataTypes.toIntType(dataTypeStr);
		int dataSize = StringUtils.toInt(dataSizeStr, DataTypes.getDefaultSize(dataType));

		// The value attribute is Base64-decoded for binary types and otherwise converted to the
		// column type by TypeConverter.
		Object value = (DataTypes.isBinary(dataType)) ? Base64.decode(valueStr) :
			                                            (Object) TypeConverter.convert(valueStr, dataType);

		ds.addConstantColumn(name, dataType, dataSize, value);
	}

	void endDataSetConstantColumn()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	void endDataSetRowList()
	{
		setCurrentIndex(INDEX_UNDEFINED);
	}

	/**
	 * newRow appends the row that later cells and endDataSetRow address as getRowCount() - 1.
	 */
	void startDataSetRow(Attributes attributes)
	{
		DataSet ds = getCurrentDataSet();

		setCurrentRowType(attributes.getValue("type"));

		ds.newRow();

		setCurrentIndex(INDEX_DATA_ROW);
	}

	void endDataSetRow()
	{
		DataSet ds = getCurrentDataSet();
		String rowType = getCurrentRowType();

		// "insert", "update" and "delete" give codes 1, 2 and 3; any other value, including a
		// missing attribute, gives 0.
		if( "insert".equals(rowType) )
        {
			ds.setRowType(ds.getRowCount() - 1, 1);
		}
		else if( "update".equals(rowType) )
        {
			ds.setRowType(ds.getRowCount() - 1, 2);
		}
		else if( "delete".equals(rowType) )
        {
			ds.setRowType(ds.getRowCount() - 1, 3);
		}
		else
        {
			ds.setRowType(ds.getRowCount() - 1, 0);
		}

		setCurrentIndex(INDEX_UNDEFINED);
	}

	void startDataSetSavedRow(Attributes attributes)
	{
		setCurrentIndex(INDEX_SAVED_DATA_ROW);
	}

	void endDataSetSavedRow()
	{
		// OrgRow sits inside a Row, so when it closes the state goes back to DATA_ROW for the
		// cells that follow.
		setCurrentIndex(INDEX_DATA_ROW);
		DataSet ds = getCurrentDataSet();
		int row = ds.getRowCount() - 1;

		// If the OrgRow had no cell that stored saved data, null is written to column 0 of the
		// row's saved data so an empty OrgRow still records a saved-data entry, as long as the set
		// has columns.
		if( !ds.hasSavedRow(row) )
		{
			if( ds.getColumnCount() > 0 )
			{
				ds.setSavedData(row, 0, null);
			}
		}
	}

	void startDataSetCell(Attributes attributes)
	{
		String columnName = attributes.getValue("id");
		setCurrentColumnName(columnName);

		// A Col outside a Row or OrgRow leaves the state unchanged, so its text is not collected
		// and nothing is stored for it.
		if( getCurrentIndex() == INDEX_DATA_ROW )
		{
			setCurrentIndex(INDEX_DATA_CELL);
		}
		else if( getCurrentIndex() == INDEX_SAVED_DATA_ROW )
		{
			setCurrentIndex(INDEX_SAVED_DATA_CELL);
		}
	}

	void endDataSetCell()
	{
		int index = getCurrentIndex();

		DataSet ds = getCurrentDataSet();

		String columnName = getCurrentColumnName();
		String value = getCurrentValue();

		// The column type decides decoding, so a Col whose id matches a column defined by the
		// earlier Column or ConstColumn elements is handled by that column's type.
		int dataType = ds.getColumn(columnName).getDataType();
		boolean isNull = isNull(value, dataType);

		if( index == INDEX_DATA_CELL )
		{
			// file columns keep the decoded content in a temporary file
			if( dataType == 13 )
            {
				try
				{
					// A temporary file is created and its path stored even when the value counts
					// as null, in which case the file stays empty.
					File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
					if(!isNull) writeValueToFile(Base64.decode(value), file);

					ds.set(ds.getRowCount() - 1, columnName, file.getAbsolutePath());
				}
				catch( IOException ex )
				{
					// The failure is only logged; the cell stays unset and parsing goes on with
					// the next element.
					int rowIndex = ds.getRowCount() - 1;

					if( log.isErrorEnabled() )
                    {
						log.error("Could not save: rowIndex=" + rowIndex + ", columnName=" + columnName, ex);
					}
				}
      }
      else
      {
				// A value that counts as null is skipped, leaving the cell as newRow created it.
				if(!isNull)
				{
					if( DataTypes.isBinary(dataType) )
					{
						ds.set(ds.getRowCount() - 1, columnName, Base64.decode(value));
					}
					else
					{
						ds.set(ds.getRowCount() - 1, columnName, value);
					}
				}
      }

			// Returning to the row state lets the next Col in the same Row be recognised.
			setCurrentIndex(INDEX_DATA_ROW);
		}
		else if( index == INDEX_SAVED_DATA_CELL )
		{
			// Same handling as for current data, but written to the row's saved data.
			if( dataType == 13 )
            {
				try
				{
					File file = File.createTempFile(PREFIX_FILE, SUFFIX_FILE);
					if(!isNull) writeValueToFile(Base64.decode(value), file);

					ds.setSavedData(ds.getRowCount() - 1, columnName, file.getAbsolutePath());
				}
				catch( IOException ex )
				{
					int rowIndex = ds.getRowCount() - 1;

					if( log.isErrorEnabled() )
                    {
						log.error("Could not save: rowIndex=" + rowIndex + ", columnName=" + columnName, ex);
					}
				}
			}
			else
            {
				if(!isNull)
				{
					if( DataTypes.isBinary(dataType) )
					{
						ds.setSavedData(ds.getRowCount() - 1, columnName, Base64.decode(value));
					}
					else
					{
						ds.setSavedData(ds.getRowCount() - 1, columnName, value);
					}
				}
            }

			setCurrentIndex(INDEX_SAVED_DATA_ROW);
		}

		// Clearing the name and buffer here keeps text from one cell out of the next.
		setCurrentColumnName(null);
		clearCurrentValue();
	}

	void writeValueToFile(byte[] value, File file) throws IOException
	{
		// The stream is closed in finally, so the file handle is released even when write fails.
		FileOutputStream out = new FileOutputStream(file);

		try
		{
			out.write(value);
		}
		finally
		{
			out.close();
		}

		if( log.isDebugEnabled() )
        {
			log.debug("Saving data to file: file=" + file);
		}
	}

	private boolean isNull(String value, int dataType)
	{
		// Example: with the property set to "true", a type 2 value of "" counts as null, while " "
		// or an empty value of another type does not.
		if( this.isEmptyToNull() && dataType == 2 && "".equals(value) )
        {
			return true;
		}

		return false;
	}

	private void init()
	{
		// Reading the property on each readData call means a change to it takes effect on the next
		// read.
		this.isEmptyToNull = this.getEmptyToNull();

		if( log.isDebugEnabled() )
        {
			log.debug("init: isEmptyToNull=" + this.isEmptyToNull);
		}
	}

	private boolean isEmptyToNull()
	{
		return this.isEmptyToNull;
	}

	private boolean getEmptyToNull()
	{
		String systemEmptyToNull = System.getProperty("xapi.deserializer.data.emptytonull");

		return "true".equals(systemEmptyToNull);
	}

	private SAXParser getSAXParser() throws FactoryConfigurationError, ParserConfigurationException, SAXException
	{
		// PlatformGlobals supplies the configured value; when it is not "threadlocal" a fresh
		// parser is built for every read.
		String parserFactory = PlatformGlobals.getStringProperty(PARSER_FACTORY_KEY);

		// reuse one parser per thread when configured
        if( "threadlocal".equals(parserFactory) )
        {
        	return getSAXParserFromThreadLocal();
		}

		return createSAXParser();
	}

	private SAXParser createSAXParser() throws FactoryConfigurationError, ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness and secure processing are set on the factory before newSAXParser,
		// since they apply only to parsers made afterwards.
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

		return factory.newSAXParser();
	}

	private SAXParser getSAXParserFromThreadLocal() throws FactoryConfigurationError, ParserConfigurationException, SAXException
	{
		// The ThreadLocal is created on first use here and then kept for the life of the class.
		if( parserThreadLocal == null )
        {
			parserThreadLocal = new ThreadLocal<>();
		}

		SAXParser parser = (SAXParser) parserThreadLocal.get();
		if( log.isDebugEnabled() )
        {
            log.debug("Getting SAXParser: thread=" + Thread.currentThread().getName() + ", parser=" + parser);
		}

		// The first call on a thread creates a parser and stores it; later calls on that thread
		// get the same parser back.
		if( parser == null )
        {
			parser = createSAXParser();
			parserThreadLocal.set(parser);
		}

		return parser;
	}

}
