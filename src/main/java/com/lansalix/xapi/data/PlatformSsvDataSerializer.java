/*
 * Serializes a PlatformData or a single DataSet into text records, each ending in a record
 * separator character, whose fields each start with a unit separator character. A full document is
 * an SSV header record, one name:type=value record per variable, then each dataset: a Dataset
 * record, its constant and default column header records, and one record per row led by a status
 * letter. Which rows appear, and which letter they carry, depend on a save type taken from the
 * dataset or, when that is 0, from the PlatformData. Binary values become Base64, data type 2
 * strings go through PlatformCodec, null data type 2 values carry the ETX marker, and data type 13
 * cells are read as file names whose content is embedded. Any IOException, including an unknown
 * column type, reaches callers of the public writeData methods as a PlatformException.
 */
package com.lansalix.xapi.data;

import com.lansalix.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PlatformSsvDataSerializer
{
  /**
   * Every debug call below is guarded by isDebugEnabled, so message strings are only built when
   * debug logging is on.
   */
  private Log log = LogFactory.getLog(PlatformSsvDataSerializer.class);

  private static final int BUFFER_SIZE = 4096;

  /**
   * Applied by encode to data type 2 strings of variables, constant columns and cells.
   */
  private PlatformCodec platformCodec;

  /**
   * Created on first use by getBuffer and then reused by every file load on this instance.
   */
  private byte[] buffer;

  // record separator, unit separator and the null-string marker of the SSV format
  private char rs;
  private char us;
  private char etx;

  /**
   * Fixes the three separator characters and creates the codec; the file buffer is the only other
   * state, so one instance can write several documents in turn.
   */
  public PlatformSsvDataSerializer()
  {
    this.platformCodec = new PlatformCodec();

    this.rs = '\036';
    this.us = '\037';
    this.etx = '\003';
  }

  /**
   * Delegates to write and turns any IOException into a PlatformException after logging it at
   * error level; records already written stay in the writer.
   */
  public void writeData(Writer writer, PlatformData data)
    throws PlatformException
  {
    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing data: this=" + this);
    }

    try
    {
      write(writer, data);
    } catch (IOException ex) {
      String contentType = "PlatformSsv";
      if (this.log.isErrorEnabled()) {
        this.log.error("Could not serialize: contentType=" + contentType, ex);
      }
      throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
    }
  }

  /**
   * Same error handling as the PlatformData overload, but no header and no variables are written,
   * only the dataset.
   */
  public void writeData(Writer writer, DataSet dataSet)
    throws PlatformException
  {
    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing data: this=" + this);
    }

    try
    {
      write(writer, dataSet);
    } catch (IOException ex) {
      String contentType = "PlatformSsv";
      if (this.log.isErrorEnabled()) {
        this.log.error("Could not serialize: contentType=" + contentType, ex);
      }
      throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
    }
  }

  /**
   * Readers depend on this order: header first, then all variables, then the datasets; the flush
   * pushes buffered output through before returning.
   */
  void write(Writer writer, PlatformData data)
    throws IOException
  {
    writeHeader(writer, data);
    writeVariableList(writer, data);
    writeDataSetList(writer, data);
    writer.flush();
  }

  /**
   * Passes null as the PlatformData, so writeRows uses the dataset's own save type, or 2 when that
   * is 0.
   */
  void write(Writer writer, DataSet dataSet) throws IOException {
    writeDataSet(writer, null, dataSet);
    writer.flush();
  }

  /**
   * The header record is the literal SSV alone; data is not consulted.
   */
  void writeHeader(Writer writer, PlatformData data) throws IOException {
    writeString(writer, "SSV");
  }

  /**
   * One record per variable in list order; an empty list writes nothing.
   */
  void writeVariableList(Writer writer, PlatformData data) throws IOException
  {
    VariableList varList = data.getVariableList();

    int count = varList.size();

    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing VariableList: count=" + count);
    }

    if (count > 0) {
      for (int i = 0; i < count; i++) {
        writeVariable(writer, varList.get(i));
      }
    }
  }

  void writeVariable(Writer writer, Variable var) throws IOException
  {
    if (DataTypes.isBinary(var.getType()))
    {
      writeBinaryVariable(writer, var);
    }
    else {
      writeStringVariable(writer, var);
    }
  }

  /**
   * Builds name:T=value with T from getDataType. Example: a data type 2 variable a with a null
   * value gives a:T= followed by the ETX marker, while a null of any other type gives a:T= with
   * nothing after the equals sign.
   */
  void writeStringVariable(Writer writer, Variable var) throws IOException
  {
    String name = var.getName();

    String type = getDataType(var.getType());
    String value = getStringValue(var);

    int length = value == null ? 0 : value.length();
    StringBuffer buffer = new StringBuffer(length + 32);

    if (value == null) {
      if (var.getType() == 2) {
        buffer.append(name).append(':').append(type).append('=').append(this.etx);
      } else {
        buffer.append(name).append(':').append(type).append('=');
      }
    } else {
      buffer.append(name).append(':').append(type).append('=').append(value);
    }

    writeString(writer, buffer.toString());
  }

  /**
   * A null blob writes name:T= with an empty value and no ETX marker, unlike a null data type 2
   * string.
   */
  void writeBinaryVariable(Writer writer, Variable var) throws IOException
  {
    String name = var.getName();

    String type = getDataType(var.getType());
    byte[] value = getBinaryValue(var);

    if (value == null) {
      StringBuffer buffer = new StringBuffer(32);
      buffer.append(name).append(':').append(type).append('=');

      writeString(writer, buffer.toString());

      return;
    }

    // Base64 with option flag 8; the null check below guards the case where encodeBytes returns
    // null.
    String encoded = Base64.encodeBytes(value, 8);

    int length = encoded == null ? 0 : encoded.length();
    StringBuffer buffer = new StringBuffer(length + 32);

    buffer.append(name).append(':').append(type).append('=');

    if (encoded != null) {
      buffer.append(encoded);
    }

    writeString(writer, buffer.toString());
  }

  /**
   * Data type 4 is read through getBoolean and written as 1 or 0, so it never yields null. A null
   * string is returned unchanged so the caller can choose between the marker and an empty value,
   * and only data type 2 passes through the codec.
   */
  String getStringValue(Variable var)
  {
    int dataType = var.getType();

    if (dataType == 4) {
      return var.getBoolean() ? "1" : "0";
    }

    String value = var.getString();
    if (value == null) {
      return value;
    }

    if (dataType == 2)
    {
      return encode(value);
    }

    return value;
  }

  byte[] getBinaryValue(Variable var)
  {
    return var.getBlob();
  }

  /**
   * From the second dataset on, an empty record, a lone record separator, is written first, so
   * consecutive datasets are split by a blank record.
   */
  void writeDataSetList(Writer writer, PlatformData data) throws IOException
  {
    DataSetList dsList = data.getDataSetList();

    int count = dsList.size();

    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing DataSetList: count=" + count);
    }

    for (int i = 0; i < count; i++) {
      if (i > 0) {
        writeString(writer, "");
      }

      writeDataSet(writer, data, dsList.get(i));
    }
  }

  /**
   * The dataset record carries the alias, not the name; the name is only logged.
   */
  void writeDataSet(Writer writer, PlatformData data, DataSet ds) throws IOException
  {
    String name = ds.getName();
    String alias = ds.getAlias();

    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing DataSet: name=" + name + ", alias=" + alias + ", columnCount=" + ds.getColumnCount() + ", rowCount=" + ds.getRowCount() + ", removedRowCount=" + ds.getRemovedRowCount());
    }

    writeString(writer, "Dataset:" + alias);

    writeColumns(writer, ds);

    writeRows(writer, data, ds);
  }

  /**
   * Gathers columns into two buffers so that all constant columns share one _Const_ record,
   * written before the single _RowType_ record whatever the declared column order. With no
   * constant columns no _Const_ record is written; with no default columns no _RowType_ record.
   */
  void writeColumns(Writer writer, DataSet ds) throws IOException
  {
    int count = ds.getColumnCount();

    StringBuffer defaultBuffer = new StringBuffer();
    StringBuffer constantBuffer = new StringBuffer();

    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);

      if (header.getType() == 0) {
        writeDefaultColumnHeader(defaultBuffer, header);
      }
      else if (header.getType() == 1) {
        writeConstantColumnHeader(constantBuffer, ds, header);
      }
      else {
        // Any column type other than 0 or 1 stops the whole write partway; writeData turns this
        // into a PlatformException.
        throw new IOException("Invalid column type: " + header.getType());
      }
    }

    if (constantBuffer.length() > 0) {
      writeString(writer, "_Const_" + constantBuffer.toString());
    }

    if (defaultBuffer.length() > 0) {
      writeString(writer, "_RowType_" + defaultBuffer.toString());
    }
  }

  /**
   * Appends US then name:T(size); for example a column id of size 10 adds US id:T(10), T coming
   * from getDataType.
   */
  void writeDefaultColumnHeader(StringBuffer buffer, ColumnHeader header) throws IOException
  {
    String name = header.getName();
    int dataType = header.getDataType();
    String dataTypeStr = getDataType(dataType);
    int dataSize = header.getDataSize();

    buffer.append(this.us);
    buffer.append(name);
    buffer.append(':');
    buffer.append(dataTypeStr);
    buffer.append('(');
    buffer.append(dataSize);
    buffer.append(')');
  }

  /**
   * Casts to ConstantColumnHeader; a type 1 header of another class would throw ClassCastException
   * here.
   */
  void writeConstantColumnHeader(StringBuffer buffer, DataSet ds, ColumnHeader header) throws IOException
  {
    if (DataTypes.isBinary(header.getDataType())) {
      writeBinaryColumnHeader(buffer, ds, (ConstantColumnHeader)header);
    }
    else {
      writeStringColumnHeader(buffer, ds, (ConstantColumnHeader)header);
    }
  }

  /**
   * Same as the default header plus = and the constant value; a null value leaves the field ending
   * in = with no ETX marker.
   */
  void writeStringColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header) throws IOException
  {
    String name = header.getName();
    int dataType = header.getDataType();
    String dataTypeStr = getDataType(dataType);
    int dataSize = header.getDataSize();
    String value = getStringValue(ds, header);

    buffer.append(this.us);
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

  /**
   * A null blob leaves the field ending in =; otherwise the value is Base64 with the same flag as
   * row fields.
   */
  void writeBinaryColumnHeader(StringBuffer buffer, DataSet ds, ConstantColumnHeader header) throws IOException
  {
    String name = header.getName();
    int dataType = header.getDataType();
    String dataTypeStr = getDataType(dataType);
    int dataSize = header.getDataSize();
    byte[] value = getBinaryValue(ds, header);

    buffer.append(this.us);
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

  /**
   * Same conversion rules as for variables, but the value is read from the header against the
   * dataset.
   */
  String getStringValue(DataSet ds, ConstantColumnHeader header)
  {
    int dataType = header.getDataType();

    if (dataType == 4) {
      return header.getBooleanValue(ds) ? "1" : "0";
    }

    String value = header.getStringValue(ds);
    if (value == null) {
      return value;
    }

    if (dataType == 2)
    {
      return encode(value);
    }

    return value;
  }

  byte[] getBinaryValue(DataSet ds, ConstantColumnHeader header)
  {
    return header.getBlobValue(ds);
  }

  /**
   * Resolves the save type in steps: the dataset's, else the PlatformData's (2 when there is
   * none), else 2. Example: a lone dataset with save type 0 is written under 2, so every row is
   * marked N and rows of type 3 are left out.
   */
  void writeRows(Writer writer, PlatformData data, DataSet ds) throws IOException
  {
    int saveType = ds.getSaveType();
    if (saveType == 0) {
      saveType = data == null ? 2 : data.getSaveType();
    }

    if (saveType == 0) {
      saveType = 2;
    }

    int count = ds.getRowCount();

    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing rows: count=" + count);
    }

    // Getter index checking is switched off for both row loops and switched back on afterwards
    // only if it was on before.
    boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
    if (isCheckingGetterDataIndex)
      ds.setCheckingGetterDataIndex(false);
    int removedCount;
    for (int i = 0; i < count; i++) {
      writeRow(writer, ds, i, saveType);
    }

    // Removed rows come after all regular rows, and only for save types 1, 4 and 5.
    if ((saveType == 1) || (saveType == 4) || (saveType == 5))
    {
      removedCount = ds.getRemovedRowCount();

      if (this.log.isDebugEnabled()) {
        this.log.debug("Writing removed rows: removedCount=" + removedCount);
      }

      for (int i = 0; i < removedCount; i++) {
        writeRemovedRow(writer, ds, i);
      }
    }

    if (isCheckingGetterDataIndex) {
      ds.setCheckingGetterDataIndex(true);
    }
  }

  /**
   * Each row record is a status letter followed by one US-prefixed field per non-constant column,
   * in column order; constant values appear only in the _Const_ record.
   */
  void writeRow(Writer writer, DataSet ds, int row, int saveType) throws IOException
  {
    int rowType = ds.getRowType(row);

    // skip rows that the save type does not include
    if (saveType != 1)
    {
      // Save type 1 keeps every row; 2 drops row type 3; 3 drops types 0 and 3; 4 drops types 0, 1
      // and 2; 5 drops type 0; any other save type keeps every row.
      if (saveType == 2) {
        if (rowType == 3)
          return;
      } else {
        if (saveType == 3) {
          if ((rowType == 0) || (rowType == 3)) {
            return;
          }
        } else {
          if (saveType == 4) {
            if ((rowType == 0) || (rowType == 1) || (rowType == 2)) {
              return;
            }
          }
          else if ((saveType == 5) &&
            (rowType == 0)) {
            return;
          }
        }
      }
    }

    StringBuffer buffer = new StringBuffer();

    // Under save type 2 every row is marked N whatever its row type; other save types map row type
    // 1 to I, 2 to U, 3 to D and anything else to N.
    if (saveType == 2) {
      buffer.append('N');
    } else {
      if (rowType == 1) {
        buffer.append('I');
      }
      else if (rowType == 2) {
        buffer.append('U');
      }
      else if (rowType == 3) {
        buffer.append('D');
      } else {
        buffer.append('N');
      }
    }

    int count = ds.getColumnCount();
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant())
      {
        // Both variables hold the same value; a data type 13 column takes the binary branch, and
        // its cell string is used as the file name for getBinaryValueFromFile.
        int sourceDataType = header.getDataType();
        int dataType = header.getDataType();

        if ((dataType == 13) || (DataTypes.isBinary(dataType)))
        {
          byte[] value = sourceDataType == 13 ? getBinaryValueFromFile(ds, row, i, dataType) : getBinaryValue(ds, row, i);

          // A null blob, including one from a missing or unreadable file, still writes the US so
          // later fields keep their positions.
          if (value == null) {
            buffer.append(this.us);
          }
          else {
            buffer.append(this.us);

            String encoded = Base64.encodeBytes(value, 8);

            buffer.append(encoded);
          }
        } else {
          String value = sourceDataType == 13 ? getStringValueFromFile(ds, row, i, dataType) : getStringValue(ds, row, i);

          // A null data type 2 value gets the ETX marker after the US, which sets it apart from an
          // empty string; other nulls leave an empty field.
          if (value == null) {
            if (dataType == 2) {
              buffer.append(this.us).append(this.etx);
            } else {
              buffer.append(this.us);
            }
          }
          else {
            buffer.append(this.us);

            buffer.append(value);
          }
        }
      }
    }
    writeString(writer, buffer.toString());

    // For save types 1, 3 and 5 a row of type 2 is followed at once by an O record holding its
    // saved values, so the two records are adjacent.
    if (((saveType == 1) || (saveType == 3) || (saveType == 5)) &&
      (rowType == 2)) {
      writeSavedRow(writer, ds, row);
    }
  }

  /**
   * Same field layout as writeRow but filled from the getSaved helpers and led by O.
   */
  void writeSavedRow(Writer writer, DataSet ds, int row) throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append('O');

    int count = ds.getColumnCount();
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant())
      {
        int sourceDataType = header.getDataType();
        int dataType = header.getDataType();

        if ((dataType == 13) || (DataTypes.isBinary(dataType)))
        {
          byte[] value = sourceDataType == 13 ? getSavedBinaryValueFromFile(ds, row, i, dataType) : getSavedBinaryValue(ds, row, i);

          if (value == null) {
            buffer.append(this.us);
          }
          else {
            buffer.append(this.us);
            String encoded = Base64.encodeBytes(value, 8);

            buffer.append(encoded);
          }
        }
        else {
          String value = sourceDataType == 13 ? getSavedStringValueFromFile(ds, row, i, dataType) : getSavedStringValue(ds, row, i);

          if (value == null) {
            if (dataType == 2) {
              buffer.append(this.us).append(this.etx);
            } else {
              buffer.append(this.us);
            }
          }
          else {
            buffer.append(this.us);

            buffer.append(value);
          }
        }
      }
    }
    writeString(writer, buffer.toString());
  }

  /**
   * Same layout led by D; row here indexes the removed-row store from 0, not positions among the
   * regular rows.
   */
  void writeRemovedRow(Writer writer, DataSet ds, int row) throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append('D');

    int count = ds.getColumnCount();
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant())
      {
        int sourceDataType = header.getDataType();
        int dataType = header.getDataType();

        if ((dataType == 13) || (DataTypes.isBinary(dataType)))
        {
          byte[] value = sourceDataType == 13 ? getRemovedBinaryValueFromFile(ds, row, i, dataType) : getRemovedBinaryValue(ds, row, i);

          if (value == null) {
            buffer.append(this.us);
          }
          else {
            buffer.append(this.us);
            String encoded = Base64.encodeBytes(value, 8);

            buffer.append(encoded);
          }
        }
        else {
          String value = sourceDataType == 13 ? getRemovedStringValueFromFile(ds, row, i, dataType) : getRemovedStringValue(ds, row, i);

          if (value == null) {
            if (dataType == 2) {
              buffer.append(this.us).append(this.etx);
            } else {
              buffer.append(this.us);
            }
          }
          else {
            buffer.append(this.us);

            buffer.append(value);
          }
        }
      }
    }

    writeString(writer, buffer.toString());
  }

  /**
   * There is no null check before encode here; encode returns null for null, so null data type 2
   * cells still reach writeRow as null.
   */
  String getStringValue(DataSet ds, int row, int column)
  {
    int dataType = ds.getColumn(column).getDataType();

    if (dataType == 4) {
      return ds.getBoolean(row, column) ? "1" : "0";
    }

    String value = ds.getString(row, column);
    if (dataType == 2)
    {
      return encode(value);
    }

    return value;
  }

  byte[] getBinaryValue(DataSet ds, int row, int column)
  {
    return ds.getBlob(row, column);
  }

  // the cell holds a file name whose content is written instead
  String getStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException
  {
    if (dataType != 2) {
      return null;
    }

    String filename = ds.getString(row, column);
    byte[] content = loadFile(filename);

    if (this.log.isDebugEnabled()) {
      this.log.debug("Loading data from file: filename=" + filename + ", content=" + content);
    }

    return content == null ? null : encode(new String(content));
  }

  /**
   * Only data types 12 and 13 load the file named by the cell string; a null name or an unreadable
   * file gives null.
   */
  byte[] getBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException
  {
    if ((dataType != 12) && (dataType != 13)) {
      return null;
    }

    String filename = ds.getString(row, column);
    byte[] content = loadFile(filename);

    if (this.log.isDebugEnabled()) {
      this.log.debug("Loading data from file: filename=" + filename + ", content=" + content);
    }

    return content;
  }

  /**
   * Mirrors getStringValue for a row's saved copy, read by writeSavedRow.
   */
  String getSavedStringValue(DataSet ds, int row, int column) {
    int dataType = ds.getColumn(column).getDataType();

    if (dataType == 4) {
      return ds.getSavedBooleanData(row, column) ? "1" : "0";
    }

    String value = ds.getSavedStringData(row, column);
    if (dataType == 2)
    {
      return encode(value);
    }

    return value;
  }

  byte[] getSavedBinaryValue(DataSet ds, int row, int column)
  {
    return ds.getSavedBlobData(row, column);
  }

  /**
   * Mirrors getStringValueFromFile, but the file name comes from the saved copy of the cell.
   */
  String getSavedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException
  {
    if (dataType != 2) {
      return null;
    }

    String filename = ds.getSavedStringData(row, column);
    byte[] content = loadFile(filename);

    if (this.log.isDebugEnabled()) {
      this.log.debug("Loading saved data from file: filename=" + filename + ", content=" + content);
    }

    return content == null ? null : encode(new String(content));
  }

  byte[] getSavedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException
  {
    if ((dataType != 12) && (dataType != 13)) {
      return null;
    }

    String filename = ds.getSavedStringData(row, column);
    byte[] content = loadFile(filename);

    if (this.log.isDebugEnabled()) {
      this.log.debug("Loading saved data from file: filename=" + filename + ", content=" + content);
    }

    return content;
  }

  /**
   * Mirrors getStringValue for removed rows, where row indexes the removed-row store.
   */
  String getRemovedStringValue(DataSet ds, int row, int column) {
    int dataType = ds.getColumn(column).getDataType();

    if (dataType == 4) {
      return ds.getRemovedBooleanData(row, column) ? "1" : "0";
    }

    String value = ds.getRemovedStringData(row, column);
    if (dataType == 2)
    {
      return encode(value);
    }

    return value;
  }

  byte[] getRemovedBinaryValue(DataSet ds, int row, int column)
  {
    return ds.getRemovedBlobData(row, column);
  }

  /**
   * Mirrors getStringValueFromFile, taking the file name from the removed row.
   */
  String getRemovedStringValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException
  {
    if (dataType != 2) {
      return null;
    }

    String filename = ds.getRemovedStringData(row, column);
    byte[] content = loadFile(filename);

    if (this.log.isDebugEnabled()) {
      this.log.debug("Loading removed data from file: filename=" + filename + ", content=" + content);
    }

    return content == null ? null : encode(new String(content));
  }

  byte[] getRemovedBinaryValueFromFile(DataSet ds, int row, int column, int dataType) throws IOException
  {
    if ((dataType != 12) && (dataType != 13)) {
      return null;
    }

    String filename = ds.getRemovedStringData(row, column);
    byte[] content = loadFile(filename);

    if (this.log.isDebugEnabled()) {
      this.log.debug("Loading removed data from file: filename=" + filename + ", content=" + content);
    }

    return content;
  }

  /**
   * Every record ends with RS, including the header and the blank separator record; fields are
   * prefixed with US, never terminated, so a record with three fields holds three US characters.
   */
  void writeString(Writer writer, String str) throws IOException {
    writer.write(str);
    writer.write(this.rs);
  }

  /**
   * Four types are written under another type's name: 4 as 3, 5 as 8, 7 as 6 and 13 as 12; every
   * other type goes to DataTypes.toStringType unchanged.
   */
  String getDataType(int dataType) {
    if (dataType == 4)
      return DataTypes.toStringType(3);
    if (dataType == 5)
      return DataTypes.toStringType(8);
    if (dataType == 7)
      return DataTypes.toStringType(6);
    if (dataType == 13) {
      return DataTypes.toStringType(12);
    }

    return DataTypes.toStringType(dataType);
  }

  /**
   * Null passes through so callers can still tell a missing value from an empty one.
   */
  String encode(String str)
  {
    if (str == null) {
      return str;
    }

    return this.platformCodec.encode(str);
  }

  /**
   * Returns null rather than throwing when the name is null or File.canRead is false; the whole
   * file is held in memory, and the input stream is closed in finally even if a read fails.
   */
  private byte[] loadFile(String filename)
    throws IOException
  {
    if (filename == null) {
      return null;
    }

    File file = new File(filename);
    if (!file.canRead()) {
      return null;
    }

    FileInputStream in = new FileInputStream(file);

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    byte[] buffer = getBuffer();
    try {
      for (;;) {
        int n = in.read(buffer);
        if (n == -1) {
          break;
        }

        out.write(buffer, 0, n);
      }

      // Closing a ByteArrayOutputStream has no effect, and toByteArray still works afterwards.
      out.close();

      return out.toByteArray();
    }
    finally {
      in.close();
    }
  }

  /**
   * Allocates 4096 bytes once per instance; loadFile is its only caller.
   */
  private byte[] getBuffer() {
    if (this.buffer == null) {
      this.buffer = new byte[4096];
    }

    return this.buffer;
  }
}
