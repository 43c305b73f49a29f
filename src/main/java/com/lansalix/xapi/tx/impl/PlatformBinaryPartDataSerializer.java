/*
 * Serializes variables and data sets into a binary stream of tagged, length-prefixed blocks. A
 * caller sets the output stream, calls writeVariable and writeDataSet in any mix, and calls
 * writeTail last. Variables are only queued in vl and are written as one block when a data set
 * follows or when the tail is written. A data set block is a marker pair, a length-prefixed header
 * section, then one length-prefixed record per kept row; an int zero is written after those rows
 * before the next block or at the tail. The field data remembers the last object passed in, and an
 * optional DataTypeChanger can remap each column's type code before headers and values are
 * written.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.data.VariableList;
import com.lansalix.xapi.tx.DataTypeChanger;
import com.lansalix.xapi.tx.PartDataSerializer;
import com.lansalix.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformBinaryPartDataSerializer implements PartDataSerializer
{
  private Log log = LogFactory.getLog(PlatformBinaryPartDataSerializer.class);

  private static final String CHARSET = "UTF-8";

  private static final int BUFFER_SIZE = 4096;

  private static final boolean COLUMN_SORT = false;

  /**
   * Encodes every non-file string value before its UTF-8 conversion in writeValue(String).
   */
  private PlatformCodec platformCodec = new PlatformCodec();

  /**
   * Variables queued by writeVariable; the list is cleared after writeDataSet writes it, but
   * writeTail writes it without clearing it.
   */
  private VariableList vl;
  /**
   * Caches the ordinary-column index array per data set, keyed by name and hashCode, so that rows
   * do not rescan headers; entries stay for the life of this serializer.
   */
  private Map columnIndexesMap = new HashMap();
  /**
   * writeDataSet and writeTail write here directly, so setOutputStream must be called before
   * either of them.
   */
  private DataOutputStream out;
  /**
   * Read buffer shared by both file-copy methods, created on first use.
   */
  private byte[] buffer;
  /**
   * Last Variable or DataSet passed in; it decides which closing bytes come before the next block
   * and whether writeDataSet writes headers.
   */
  private Object data;
  private DataTypeChanger dataTypeChanger;

  /**
   * Properties are accepted and ignored; nothing here changes the output.
   */
  public void setProperty(String name, Object value)
  {
  }


  /**
   * Ignored: names and string values are always encoded as UTF-8.
   */
  public void setCharset(String charset)
  {
  }

  public void setDataTypeChanger(DataTypeChanger dataTypeChanger)
  {
    this.dataTypeChanger = dataTypeChanger;
  }

  public void setOutputStream(OutputStream out)
    throws PlatformException
  {
    // An existing DataOutputStream is used as is, so writes go through without an extra wrapper.
    this.out = (out instanceof DataOutputStream ? (DataOutputStream)out : new DataOutputStream(out));
  }

  /**
   * Only byte output is supported; a character Writer always raises UnsupportedOperationException.
   */
  public void setWriter(Writer out)
    throws PlatformException
  {
    String contentType = "PlatformBinary";
    throw new UnsupportedOperationException("Unsupported content type: " + contentType);
  }

  /**
   * Nothing comes before the first block, because each block begins with its own marker.
   */
  public void writeHead()
    throws PlatformException
  {
  }

  public void writeTail()
    throws PlatformException
  {
    try {
      // Variables added after the last data set reach the stream only here, so leaving out
      // writeTail drops them.
      if ((this.data instanceof Variable)) {
        writeVariableList(this.out, this.vl, this.dataTypeChanger);
      } else if ((this.data instanceof DataSet))
      {
        // The last data set's rows are followed by this int zero, the same bytes writeDataSet
        // writes before starting a new block.
        this.out.writeInt(0);
      }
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
   * Nothing is written to the stream yet; setting data marks a pending variable list for the next
   * writeDataSet or writeTail.
   */
  public void writeVariable(Variable var) throws PlatformException
  {
    if (this.vl == null) {
      this.vl = new VariableList();
    }

    this.vl.add(var);

    this.data = var;
  }

  public void writeDataSet(DataSet ds)
    throws PlatformException
  {
    try
    {
      String name = ds.getName();
      String alias = ds.getAlias();
      if (this.log.isDebugEnabled()) {
        this.log.debug("Writing DataSet: name=" + (name != null ? URLEncoder.encode(name, "UTF-8") : null) + ", alias=" + (alias != null ? URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount=" + ds.getColumnCount() + ", rowCount=" + ds.getRowCount() + ", removedRowCount=" + ds.getRemovedRowCount());
      }

      // The same instance passed twice in a row skips the markers and headers and writes all of
      // its current rows again under the header already sent.
      if (this.data == ds)
      {
        int[] dataTypes = getTargetDataTypes(ds, this.dataTypeChanger);

        writeRowData(this.out, ds, dataTypes);
      }
      else {
        // Closes whatever came before: pending variables become their own block, or the previous
        // data set's rows get their int zero.
        if ((this.data instanceof Variable)) {
          writeVariableList(this.out, this.vl, this.dataTypeChanger);
          this.vl = null;
        } else if ((this.data instanceof DataSet))
        {
          this.out.writeInt(0);
        }

        // 65025 opens a data set block where 65040 opens a variable or constant-value block; both
        // are followed by 5000.
        this.out.writeShort(65025);

        this.out.writeShort(5000);

        // Types are computed once and passed to both the headers and the rows, so both describe
        // the same column types.
        int[] dataTypes = getTargetDataTypes(ds, this.dataTypeChanger);

        writeColumnHeaders(this.out, ds, dataTypes);
        writeRowData(this.out, ds, dataTypes);
      }

      this.out.flush();

      // data is only updated after the flush succeeds; an IOException leaves it pointing at the
      // previous object.
      this.data = ds;
    } catch (IOException ex) {
      String contentType = "PlatformBinary";
      if (this.log.isErrorEnabled()) {
        this.log.error("Could not serialize: contentType=" + contentType, ex);
      }
      throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
    }
  }

  /**
   * Writes one block: marker, 5000, then a length-prefixed body holding a short count and each
   * name/value pair. An empty list writes nothing, not even the marker.
   */
  private void writeVariableList(DataOutputStream out, VariableList vl, DataTypeChanger dataTypeChanger) throws IOException
  {
    int count = vl.size();
    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing VariableList: count=" + count);
    }
    if (count == 0) {
      return;
    }
    out.writeShort(65040);

    out.writeShort(5000);

    // The body is built in memory first because writeLength needs its byte size before the bytes
    // are written.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream bufferOut = new DataOutputStream(buffer);
    // Only the low 16 bits of the count are written; for example 70000 becomes 4464.
    bufferOut.writeShort(count);
    for (int i = 0; i < count; i++) {
      Variable var = vl.get(i);
      writeVariable(bufferOut, var, dataTypeChanger);
    }
    bufferOut.close();
    buffer.close();
    byte[] bin = buffer.toByteArray();
    writeLength(out, bin.length);
    out.write(bin);
  }

  /**
   * Each entry is a short-prefixed UTF-8 name followed by a value whose tag is chosen by the
   * variable's own type code.
   */
  private void writeVariable(DataOutputStream out, Variable var, DataTypeChanger dataTypeChanger) throws IOException
  {
    String name = var.getName();
    int dataType = var.getType();

    byte[] nameBytes = name.getBytes("UTF-8");
    out.writeShort(nameBytes.length);
    out.write(nameBytes);

    // Type codes 1 and 13, and any unknown code, give an empty value with tag 0.
    switch (dataType)
    {
    case 1:
      writeEmptyValue(out);
      break;
    case 2:
      writeValue(out, var.getString());
      break;
    case 3:
      writeValue(out, var.getInt());
      break;
    case 4:
      writeValue(out, var.getBoolean());
      break;
    case 5:
      writeValue(out, var.getLong());
      break;
    case 6:
      writeValue(out, var.getFloat());
      break;
    case 7:
      writeValue(out, var.getDouble());
      break;
    case 8:
      writeValue(out, var.getBigDecimal());
      break;
    case 9:
      writeDateValue(out, var.getDateTime());
      break;
    case 10:
      writeTimeValue(out, var.getDateTime());
      break;
    case 11:
      writeValue(out, var.getDateTime());
      break;
    case 12:
      writeValue(out, var.getBlob());
      break;
    case 13:
      writeEmptyValue(out);
      break;
    default:
      writeEmptyValue(out);
    }
  }

  /**
   * Alias, constant-value block and ordinary-column descriptors all sit inside one length prefix.
   */
  private void writeColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes)
    throws IOException
  {
    String alias = ds.getAlias();

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream bufferOut = new DataOutputStream(buffer);

    // A null alias throws NullPointerException here, before anything reaches out, because the
    // section is still being buffered.
    byte[] nameBytes = alias.getBytes("UTF-8");
    bufferOut.writeShort(nameBytes.length);
    bufferOut.write(nameBytes);

    writeConstantColumnHeaders(bufferOut, ds, dataTypes);

    writeDefaultColumnHeaders(bufferOut, ds, dataTypes);

    bufferOut.close();
    buffer.close();

    byte[] bin = buffer.toByteArray();
    writeLength(out, bin.length);
    out.write(bin);
  }

  /**
   * Non-constant columns are counted first because their count must be written before the
   * descriptors. Each descriptor holds the name, a type code mapped from the target type, the
   * header's data size, and a trailing 1.
   */
  private void writeDefaultColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes)
    throws IOException
  {
    int count = ds.getColumnCount();

    int n = 0;

    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);

      if (!header.isConstant()) {
        n++;
      }
    }

    out.writeShort(n);

    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);

      if (!header.isConstant()) {
        String name = header.getName();
        byte[] nameBytes = name.getBytes("UTF-8");
        out.writeShort(nameBytes.length);
        out.write(nameBytes);

        // dataTypes is indexed by column position, including constant columns, so i is used here
        // rather than the running count.
        int dataType = dataTypes[i];
        int dataSize = header.getDataSize();

        // Several target types share a code: 3 and 4 give 2, 6 and 7 give 3, 5 and 8 give 4, and
        // 12 and 13 give 8; 1 and unknown types give 0.
        switch (dataType)
        {
        case 1:
          out.writeShort(0);
          break;
        case 2:
          out.writeShort(1);
          break;
        case 3:
          out.writeShort(2);
          break;
        case 4:
          out.writeShort(2);
          break;
        case 5:
          out.writeShort(4);
          break;
        case 6:
          out.writeShort(3);
          break;
        case 7:
          out.writeShort(3);
          break;
        case 8:
          out.writeShort(4);
          break;
        case 9:
          out.writeShort(5);
          break;
        case 10:
          out.writeShort(6);
          break;
        case 11:
          out.writeShort(7);
          break;
        case 12:
          out.writeShort(8);
          break;
        case 13:
          out.writeShort(8);
          break;
        default:
          out.writeShort(0);
        }

        out.writeShort(dataSize);

        out.writeShort(1);
      }
    }
  }

  /**
   * Constant columns are written in the same block shape as a variable list. Unlike
   * writeVariableList, the marker is written even when no column is constant, which gives a
   * two-byte body holding count zero.
   */
  private void writeConstantColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes)
    throws IOException
  {
    out.writeShort(65040);

    out.writeShort(5000);

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream bufferOut = new DataOutputStream(buffer);

    int count = ds.getColumnCount();

    int n = 0;

    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);

      if (header.isConstant()) {
        n++;
      }
    }

    bufferOut.writeShort(n);
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);

      if (header.isConstant()) {
        ConstantColumnHeader constantHeader = (ConstantColumnHeader)header;
        String name = constantHeader.getName();
        byte[] nameBytes = name.getBytes("UTF-8");
        bufferOut.writeShort(nameBytes.length);
        bufferOut.write(nameBytes);

        int sourceDataType = constantHeader.getDataType();
        int dataType = dataTypes[i];
        // A source type of 13 always writes the string value, whatever the target. Otherwise a
        // target of 13 falls back to the source type; for example source 3 with target 13 writes
        // an int.
        if (sourceDataType == 13) {
          writeValue(bufferOut, constantHeader.getStringValue(ds));
        } else {
          if (dataType == 13) {
            dataType = sourceDataType;
          }

          switch (dataType)
          {
          case 1:
            writeEmptyValue(bufferOut);
            break;
          case 2:
            writeValue(bufferOut, constantHeader.getStringValue(ds));
            break;
          case 3:
            writeValue(bufferOut, constantHeader.getIntValue(ds));
            break;
          case 4:
            writeValue(bufferOut, constantHeader.getBooleanValue(ds));
            break;
          case 5:
            writeValue(bufferOut, constantHeader.getLongValue(ds));
            break;
          case 6:
            writeValue(bufferOut, constantHeader.getFloatValue(ds));
            break;
          case 7:
            writeValue(bufferOut, constantHeader.getDoubleValue(ds));
            break;
          case 8:
            writeValue(bufferOut, constantHeader.getBigDecimalValue(ds));
            break;
          case 9:
            writeDateValue(bufferOut, constantHeader.getDateTimeValue(ds));
            break;
          case 10:
            writeTimeValue(bufferOut, constantHeader.getDateTimeValue(ds));
            break;
          case 11:
            writeValue(bufferOut, constantHeader.getDateTimeValue(ds));
            break;
          case 12:
            writeValue(bufferOut, constantHeader.getBlobValue(ds));
            break;
          default:
            writeEmptyValue(bufferOut);
          }
        }
      }
    }

    bufferOut.close();
    buffer.close();

    byte[] bin = buffer.toByteArray();
    writeLength(out, bin.length);
    out.write(bin);
  }

  /**
   * Each row is its own length-prefixed record. A row that writeRow filters out produces zero
   * bytes and gets no length prefix, so it is absent from the stream.
   */
  private void writeRowData(DataOutputStream out, DataSet ds, int[] dataTypes)
    throws IOException
  {
    int saveType = ds.getSaveType();

    // A save type of 0 is handled exactly like save type 2.
    if (saveType == 0) {
      saveType = 2;
    }

    int count = ds.getRowCount();
    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing rows: count=" + count);
    }
    // Getter index checking is switched off while rows are read and switched back on at the end if
    // it was on before.
    boolean isCheckingGetterDataIndex = ds.isCheckingGetterDataIndex();
    if (isCheckingGetterDataIndex) {
      ds.setCheckingGetterDataIndex(false);
    }
    for (int i = 0; i < count; i++) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream bufferOut = new DataOutputStream(buffer);
      writeRow(bufferOut, ds, dataTypes, i, saveType);
      bufferOut.close();
      buffer.close();

      byte[] bin = buffer.toByteArray();
      if (bin.length > 0) {
        writeLength(out, bin.length);
        out.write(bin);
      }
    }

    // Removed rows follow the live rows only for save types 1, 4 and 5.
    if ((saveType == 1) || (saveType == 4) || (saveType == 5))
    {
      int removedCount = ds.getRemovedRowCount();
      if (this.log.isDebugEnabled()) {
        this.log.debug("Writing removed rows: removedCount=" + removedCount);
      }
      for (int i = 0; i < removedCount; i++) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream bufferOut = new DataOutputStream(buffer);
        writeRemovedRow(bufferOut, ds, dataTypes, i);
        bufferOut.close();
        buffer.close();

        byte[] bin = buffer.toByteArray();
        if (bin.length > 0) {
          writeLength(out, bin.length);
          out.write(bin);
        }
      }

    }

    if (isCheckingGetterDataIndex)
      ds.setCheckingGetterDataIndex(true);
  }

  /**
   * Row filter by save type: 1 keeps every row; 2 drops row type 3; 3 drops types 0 and 3; 4 drops
   * types 0, 1 and 2; 5 drops type 0; any other save type keeps every row. A dropped row writes
   * nothing, which writeRowData relies on.
   */
  private void writeRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row, int saveType) throws IOException
  {
    int rowType = ds.getRowType(row);

    if (saveType != 1) {
      if (saveType == 2) {
        if (rowType == 3)
          return;
      }
      else if (saveType == 3) {
        if ((rowType == 0) || (rowType == 3))
          return;
      }
      else if (saveType == 4) {
        if ((rowType == 0) || (rowType == 1) || (rowType == 2))
          return;
      }
      else if ((saveType == 5) && 
        (rowType == 0)) return;

    }

    int[] indexes = getColumnIndexes(ds);
    int count = indexes.length;

    // Save type 2 always flags a row as 1; otherwise row types 0, 1, 2 and 3 become flags 1, 2, 4
    // and 8, and unknown types become 1.
    if (saveType == 2) {
      out.writeShort(1);
    } else {
      switch (rowType)
      {
      case 0:
        out.writeShort(1);
        break;
      case 1:
        out.writeShort(2);
        break;
      case 2:
        out.writeShort(4);
        break;
      case 3:
        out.writeShort(8);
        break;
      default:
        out.writeShort(1);
      }
    }

    out.writeShort(count);

    for (int i = 0; i < count; i++) {
      int index = indexes[i];
      int sourceDataType = ds.getColumn(index).getDataType();
      int dataType = dataTypes[index];

      // A column with source type 13 holds a file path in its string value. The file's contents
      // are written as a string for target 2, as a blob for targets 12 or 13, and as an empty
      // value for any other target.
      if (sourceDataType == 13) {
        if (dataType == 2) {
          writeStringFromFile(out, ds.getString(row, index));
        } else if ((dataType == 12) || (dataType == 13)) {
          writeBlobFromFile(out, ds.getString(row, index));
        }
        else {
          writeEmptyValue(out);
        }
      } else {
        switch (dataType)
        {
        case 1:
          writeEmptyValue(out);
          break;
        case 2:
          writeValue(out, ds.getString(row, index));
          break;
        case 3:
          // Numeric and boolean cells are read as raw objects so that a null cell writes an empty
          // value instead of a converted default.
          writeIntValue(out, ds, row, index, ds.getObject(row, index));
          break;
        case 4:
          writeBooleanValue(out, ds, row, index, ds.getObject(row, index));
          break;
        case 5:
          writeLongValue(out, ds, row, index, ds.getObject(row, index));
          break;
        case 6:
          writeFloatValue(out, ds, row, index, ds.getObject(row, index));
          break;
        case 7:
          writeDoubleValue(out, ds, row, index, ds.getObject(row, index));
          break;
        case 8:
          writeValue(out, ds.getBigDecimal(row, index));
          break;
        case 9:
          writeDateValue(out, ds.getDateTime(row, index));
          break;
        case 10:
          writeTimeValue(out, ds.getDateTime(row, index));
          break;
        case 11:
          writeValue(out, ds.getDateTime(row, index));
          break;
        case 12:
          writeValue(out, ds.getBlob(row, index));
          break;
        case 13:
          writeValue(out, ds.getBlob(row, index));
          break;
        default:
          writeEmptyValue(out);
        }
      }
    }

    // With save types 1, 3 and 5, a row of type 2 also carries its saved values in the same
    // record, with no second flag.
    if (((saveType == 1) || (saveType == 3) || (saveType == 5)) && 
      (rowType == 2))
      writeSavedRow(out, ds, dataTypes, row);
  }

  /**
   * Follows writeRow's column loop, but reads saved values and writes no row flag; it is only
   * called from writeRow for rows of type 2.
   */
  private void writeSavedRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row)
    throws IOException
  {
    int[] indexes = getColumnIndexes(ds);
    int count = indexes.length;

    // The count of saved values that follow the current row.
    out.writeShort(count);

    for (int i = 0; i < count; i++) {
      int index = indexes[i];
      int sourceDataType = ds.getColumn(index).getDataType();
      int dataType = dataTypes[index];

      if (sourceDataType == 13) {
        if (dataType == 2) {
          writeStringFromFile(out, ds.getSavedStringData(row, index));
        } else if ((dataType == 12) || (dataType == 13)) {
          writeBlobFromFile(out, ds.getSavedStringData(row, index));
        }
        else {
          writeEmptyValue(out);
        }
      } else {
        switch (dataType)
        {
        case 1:
          writeEmptyValue(out);
          break;
        case 2:
          writeValue(out, ds.getSavedStringData(row, index));
          break;
        case 3:
          writeIntValue(out, ds, row, index, ds.getSavedData(row, index));
          break;
        case 4:
          writeBooleanValue(out, ds, row, index, ds.getSavedData(row, index));
          break;
        case 5:
          writeLongValue(out, ds, row, index, ds.getSavedData(row, index));
          break;
        case 6:
          writeFloatValue(out, ds, row, index, ds.getSavedData(row, index));
          break;
        case 7:
          writeDoubleValue(out, ds, row, index, ds.getSavedData(row, index));
          break;
        case 8:
          writeValue(out, ds.getSavedBigDecimalData(row, index));
          break;
        case 9:
          writeDateValue(out, ds.getSavedDateTimeData(row, index));
          break;
        case 10:
          writeTimeValue(out, ds.getSavedDateTimeData(row, index));
          break;
        case 11:
          writeValue(out, ds.getSavedDateTimeData(row, index));
          break;
        case 12:
          writeValue(out, ds.getSavedBlobData(row, index));
          break;
        case 13:
          writeValue(out, ds.getSavedBlobData(row, index));
          break;
        default:
          writeEmptyValue(out);
        }
      }
    }
  }

  /**
   * Removed rows are never filtered and always carry flag 8; their values come from the data set's
   * removed-row getters, indexed by removed-row position.
   */
  private void writeRemovedRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row) throws IOException
  {
    int[] indexes = getColumnIndexes(ds);
    int count = indexes.length;

    out.writeShort(8);

    out.writeShort(count);

    for (int i = 0; i < count; i++) {
      int index = indexes[i];
      int sourceDataType = ds.getColumn(index).getDataType();
      int dataType = dataTypes[index];

      if (sourceDataType == 13) {
        if (dataType == 2) {
          writeStringFromFile(out, ds.getRemovedStringData(row, index));
        } else if ((dataType == 12) || (dataType == 13)) {
          writeBlobFromFile(out, ds.getRemovedStringData(row, index));
        }
        else {
          writeEmptyValue(out);
        }
      } else {
        switch (dataType)
        {
        case 1:
          writeEmptyValue(out);
          break;
        case 2:
          writeValue(out, ds.getRemovedStringData(row, index));
          break;
        case 3:
          writeIntValue(out, ds, row, index, ds.getRemovedData(row, index));
          break;
        case 4:
          writeBooleanValue(out, ds, row, index, ds.getRemovedData(row, index));
          break;
        case 5:
          writeLongValue(out, ds, row, index, ds.getRemovedData(row, index));
          break;
        case 6:
          writeFloatValue(out, ds, row, index, ds.getRemovedData(row, index));
          break;
        case 7:
          writeDoubleValue(out, ds, row, index, ds.getRemovedData(row, index));
          break;
        case 8:
          writeValue(out, ds.getRemovedBigDecimalData(row, index));
          break;
        case 9:
          writeDateValue(out, ds.getRemovedDateTimeData(row, index));
          break;
        case 10:
          writeTimeValue(out, ds.getRemovedDateTimeData(row, index));
          break;
        case 11:
          writeValue(out, ds.getRemovedDateTimeData(row, index));
          break;
        case 12:
          writeValue(out, ds.getRemovedBlobData(row, index));
          break;
        case 13:
          writeValue(out, ds.getRemovedBlobData(row, index));
          break;
        default:
          writeEmptyValue(out);
        }
      }
    }
  }

  /**
   * Null gives tag 0; otherwise tag 21 with the codec-encoded string's UTF-8 bytes behind a
   * writeLength prefix.
   */
  private void writeValue(DataOutputStream out, String value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      String str = this.platformCodec.encode(value);
      out.writeShort(21);
      byte[] strBytes = str.getBytes("UTF-8");
      writeLength(out, strBytes.length);
      out.write(strBytes);
    }
  }

  /**
   * Tag 3 followed by a 4-byte big-endian int; booleans reuse tag 3 with 1 or 0.
   */
  private void writeValue(DataOutputStream out, int value)
    throws IOException
  {
    out.writeShort(3);
    out.writeInt(value);
  }

  private void writeValue(DataOutputStream out, boolean value) throws IOException
  {
    out.writeShort(3);
    int bool = value ? 1 : 0;
    out.writeInt(bool);
  }

  /**
   * Longs are written as decimal text under tag 40, the same tag BigDecimal uses; for example -42
   * gives length 3 and the default-charset bytes of "-42".
   */
  private void writeValue(DataOutputStream out, long value) throws IOException
  {
    out.writeShort(40);
    String longStr = String.valueOf(value);
    byte[] longBytes = longStr.getBytes();
    writeLength(out, longBytes.length);
    out.write(longBytes);
  }

  /**
   * Floats are widened to double and share tag 4 and the 8-byte layout with doubles.
   */
  private void writeValue(DataOutputStream out, float value) throws IOException
  {
    out.writeShort(4);
    out.writeDouble(value);
  }

  private void writeValue(DataOutputStream out, double value) throws IOException
  {
    out.writeShort(4);
    out.writeDouble(value);
  }

  private void writeValue(DataOutputStream out, BigDecimal value) throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(40);
      String decimalStr = value.toString();
      byte[] decimalBytes = decimalStr.getBytes();
      writeLength(out, decimalBytes.length);
      out.write(decimalBytes);
    }
  }

  /**
   * Dates, times and date-times all use tag 41, with epoch milliseconds written as a double; for
   * example getTime() of 1000 writes 1000.0.
   */
  private void writeDateValue(DataOutputStream out, Date value)
    throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(41);
      long dateLong = value.getTime();
      out.writeDouble(dateLong);
    }
  }

  private void writeTimeValue(DataOutputStream out, Date value) throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(41);
      long timeLong = value.getTime();
      out.writeDouble(timeLong);
    }
  }

  private void writeValue(DataOutputStream out, Date value) throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(41);
      long datetimeLong = value.getTime();
      out.writeDouble(datetimeLong);
    }
  }

  /**
   * Tag 26, then the raw bytes behind a writeLength prefix.
   */
  private void writeValue(DataOutputStream out, byte[] value) throws IOException
  {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(26);
      writeLength(out, value.length);
      out.write(value);
    }
  }

  private void writeEmptyValue(DataOutputStream out) throws IOException
  {
    out.writeShort(0);
  }

  /**
   * A null path or an unreadable file gives tag 0. Otherwise tag 21 and file.length() cast to int
   * form the prefix, and the contents are copied raw, without passing through platformCodec as
   * writeValue(String) does.
   */
  private void writeStringFromFile(DataOutputStream out, String filename)
    throws IOException
  {
    if (filename == null) {
      out.writeShort(0);
    } else {
      File file = new File(filename);
      if (file.canRead()) {
        out.writeShort(21);
        int len = (int)file.length();
        writeLength(out, len);
        // The stream is closed in finally, so a read failure still releases the file.
        FileInputStream in = new FileInputStream(file);
        byte[] buffer = getBuffer();
        try {
          int n = 0;
          while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
          }
          if (this.log.isDebugEnabled())
            this.log.debug("Load data from file: file=" + file);
        }
        finally {
          in.close();
        }
      } else {
        out.writeShort(0);
      }
    }
  }

  /**
   * Same as writeStringFromFile, but with tag 26, so the file's contents are written as a blob.
   */
  private void writeBlobFromFile(DataOutputStream out, String filename)
    throws IOException
  {
    if (filename == null) {
      out.writeShort(0);
    } else {
      File file = new File(filename);
      if (file.canRead()) {
        out.writeShort(26);
        int len = (int)file.length();
        writeLength(out, len);
        FileInputStream in = new FileInputStream(file);
        byte[] buffer = getBuffer();
        try {
          int n = 0;
          while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
          }
          if (this.log.isDebugEnabled())
            this.log.debug("Load data from file: file=" + file);
        }
        finally {
          in.close();
        }
      } else {
        out.writeShort(0);
      }
    }
  }

  // Short lengths fit in two bytes; longer ones are written as an int with the high bit set.
  private void writeLength(DataOutputStream out, int length)
    throws IOException
  {
    // For example, 100 is written as the two bytes 0x0064, while 40000 is written as the int
    // 0x80009C40; a reader can tell the two forms apart by the top bit of the first byte.
    if (length < 32768)
      out.writeShort(length);
    else
      out.writeInt(Integer.MIN_VALUE | length);
  }

  /**
   * Without a changer, each target type equals the column's own type. With one, each column's type
   * is looked up by data set alias, column name and source type. Constant columns get an entry
   * too, so the array lines up with column positions.
   */
  private int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger)
  {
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

  private int[] getColumnIndexes(DataSet ds) {
    // Two data sets with the same name and hashCode share one cached array.
    String id = ds.getName() + "@" + ds.hashCode();
    int[] indexes = (int[])this.columnIndexesMap.get(id);
    if (indexes == null) {
      indexes = getNormalColumnIndexes(ds);
      this.columnIndexesMap.put(id, indexes);
    }
    return indexes;
  }

  /**
   * The typed helpers below share one pattern: null writes tag 0, otherwise the data set's current
   * converter turns the raw object into the primitive before it is written.
   */
  private void writeIntValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value)
    throws IOException
  {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      int intValue = ds.getCurrentDataConverter().toInt(ds, rowIndex, columnIndex, value);
      writeValue(out, intValue);
    }
  }

  private void writeBooleanValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value)
    throws IOException
  {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      boolean booleanValue = ds.getCurrentDataConverter().toBoolean(ds, rowIndex, columnIndex, value);
      writeValue(out, booleanValue);
    }
  }

  private void writeLongValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value)
    throws IOException
  {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      long longValue = ds.getCurrentDataConverter().toLong(ds, rowIndex, columnIndex, value);
      writeValue(out, longValue);
    }
  }

  private void writeFloatValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value)
    throws IOException
  {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      float floatValue = ds.getCurrentDataConverter().toFloat(ds, rowIndex, columnIndex, value);
      writeValue(out, floatValue);
    }
  }

  private void writeDoubleValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value)
    throws IOException
  {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      double doubleValue = ds.getCurrentDataConverter().toDouble(ds, rowIndex, columnIndex, value);
      writeValue(out, doubleValue);
    }
  }

  /**
   * Insertion sort of ordinary column names, ignoring case: each name goes before the first entry
   * it sorts below, so equal names keep their input order. For example, b, A, a gives A, a, b.
   * Indexes are then looked up by name.
   */
  private int[] sortColumnIndexes(DataSet ds) {
    List list = new ArrayList();

    int count = ds.getColumnCount();

    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant()) {
        list.add(header.getName());
      }
    }
    List sorted = new ArrayList();
    Iterator iter = list.iterator();

    l1: while (iter.hasNext()) {
      String name = (String)iter.next();
      int size = sorted.size();
      for (int i = 0; i < size; i++) {
        String str = (String)sorted.get(i);

        if (name.compareToIgnoreCase(str) < 0) {
          sorted.add(i, name);
          continue l1;
        }
      }
      sorted.add(name);
    }

    int len = sorted.size();

    int[] indexes = new int[len];

    for (int i = 0; i < len; i++) {
      indexes[i] = ds.indexOfColumn(sorted.get(i).toString());
    }

    return indexes;
  }

  /**
   * Positions of non-constant columns in column order, copied into an array of exact size; for
   * example columns plain, constant, plain give {0, 2}.
   */
  private int[] getNormalColumnIndexes(DataSet ds)
  {
    int count = ds.getColumnCount();

    int[] list = new int[count];

    int n = 0;
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant()) {
        list[(n++)] = i;
      }
    }
    int[] indexes = new int[n];
    System.arraycopy(list, 0, indexes, 0, n);

    return indexes;
  }

  /**
   * 4096 bytes are allocated once and reused by every file copy of this instance.
   */
  private byte[] getBuffer()
  {
    if (this.buffer == null) {
      this.buffer = new byte[4096];
    }
    return this.buffer;
  }
}
