/*
 * Serializes a PlatformData object into a length-prefixed binary stream. The stream holds the
 * variable list first, then each dataset as a header block followed by one record per row. write
 * drives the whole flow. Each section is built in an in-memory DataOutputStream so that its byte
 * count can go in front of it through writeLength. Every value starts with a short type tag, and a
 * lone short 0 marks a null or empty value. Each instance keeps a per-dataset column-index cache
 * and one reusable 4096-byte copy buffer across calls.
 */
package com.lansalix.xapi.tx.impl;

import com.lansalix.xapi.data.ColumnHeader;
import com.lansalix.xapi.data.ConstantColumnHeader;
import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.DataSetList;
import com.lansalix.xapi.data.PlatformData;
import com.lansalix.xapi.data.Variable;
import com.lansalix.xapi.data.VariableList;
import com.lansalix.xapi.tx.DataSerializer;
import com.lansalix.xapi.tx.DataTypeChanger;
import com.lansalix.xapi.tx.PlatformException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformBinaryDataSerializer
  implements DataSerializer
{
  private Log log = LogFactory.getLog(PlatformBinaryDataSerializer.class);
  private static final String CHARSET = "UTF-8";
  private static final int BUFFER_SIZE = 4096;
  private static final boolean COLUMN_SORT = false;
  
  /**
   * Encodes every non-null String value in writeValue(String) before it is converted to UTF-8
   * bytes. Strings streamed from files do not go through it.
   */
  private PlatformCodec platformCodec = new PlatformCodec();
  
  /**
   * Caches the non-constant column indexes per dataset, keyed by name plus "@" plus hashCode. The
   * row, saved-row and removed-row writers all read from it, so they use the same column order.
   */
  private Map columnIndexesMap = new HashMap();

  /**
   * Scratch array for copying file contents, created lazily by getBuffer and reused by both file
   * writers.
   */
  private byte[] buffer;

  public void setProperty(String key, Object value) {}

  /**
   * The charset argument is only URL-encoded into the debug log. All names and strings are written
   * as UTF-8 regardless of its value.
   */
  public void writeData(OutputStream out, PlatformData data, DataTypeChanger dataTypeChanger, String charset)
    throws PlatformException
  {
    if (this.log.isDebugEnabled()) {
      try {
        this.log.debug("Writing data: this=" + this + ", charset=" + ((charset != null) ? URLEncoder.encode(charset, "UTF-8") : null));
      } catch (UnsupportedEncodingException e) {
        this.log.debug("UnsupportedEncodingException");
      } 
    }
    
    try {
      write(out, data, dataTypeChanger);
    } catch (IOException ex) {
      
      String contentType = "PlatformBinary";
      if (this.log.isErrorEnabled()) {
        this.log.error("Could not serialize: contentType=" + contentType, ex);
      }
      throw new PlatformException("Could not serialize: contentType=" + contentType, ex);
    } 
  }

  /**
   * Character writers are not supported for this binary format, and this overload always throws
   * UnsupportedOperationException.
   */
  public void writeData(Writer out, PlatformData data, DataTypeChanger dataTypeChanger, String charset) throws PlatformException {
    String contentType = "PlatformBinary";
    throw new UnsupportedOperationException("Unsupported content type: " + contentType);
  }

  protected void write(OutputStream out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
    // The caller's stream is wrapped only when it is not already a DataOutputStream. It is flushed
    // at the end but never closed, so closing it stays the caller's job.
    DataOutputStream stream = (out instanceof DataOutputStream) ? (DataOutputStream)out : new DataOutputStream(out);

    // The variable section must come before the dataset sections, because the stream layout is
    // positional.
    writeVariableList(stream, data, dataTypeChanger);
    
    writeDataSetList(stream, data, dataTypeChanger);
    
    stream.flush();
  }

  protected void writeVariableList(DataOutputStream out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
    VariableList vl = data.getVariableList();
    int count = vl.size();
    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing VariableList: count=" + count);
    }
    
    // With no variables, nothing at all is written for this section, not even the leading marker
    // shorts.
    if (count == 0) {
      return;
    }
    
    out.writeShort(65040);
    out.writeShort(5000);

    // The variables are buffered first so that their total byte count is known and can be written
    // in front of them.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream bufferOut = new DataOutputStream(buffer);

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

  protected void writeVariable(DataOutputStream out, Variable var, DataTypeChanger dataTypeChanger) throws IOException {
    String name = var.getName();
    int dataType = var.getType();

    // Variable names are written as a short UTF-8 byte count followed by the bytes. For example,
    // "id" becomes 0x0002 'i' 'd'.
    byte[] nameBytes = name.getBytes("UTF-8");
    out.writeShort(nameBytes.length);
    out.write(nameBytes);
    // The value encoding depends on the variable's own type. Types 1 and 13 and any unknown type
    // write only the empty marker. Types 9, 10 and 11 all produce the same date encoding.
    switch (dataType) {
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
        break;
    } 
  }

  protected void writeDataSetList(DataOutputStream out, PlatformData data, DataTypeChanger dataTypeChanger) throws IOException {
    DataSetList dl = data.getDataSetList();
    int count = dl.size();
    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing DataSetList: count=" + count);
    }
    // Datasets are written one after another in list order. An empty list writes nothing.
    for (int i = 0; i < count; i++) {
      DataSet ds = dl.get(i);
      writeDataSet(out, data, ds, dataTypeChanger);
    } 
  }

  protected void writeDataSet(DataOutputStream out, PlatformData data, DataSet ds, DataTypeChanger dataTypeChanger) throws IOException {
    String name = ds.getName();
    String alias = ds.getAlias();
    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing DataSet: name=" + ((name != null) ? URLEncoder.encode(name, "UTF-8") : null) + ", alias=" + ((alias != null) ? URLEncoder.encode(alias, "UTF-8") : null) + ", columnCount=" + ds.getColumnCount() + ", rowCount=" + ds.getRowCount() + ", removedRowCount=" + ds.getRemovedRowCount());
    }

    // A dataset section is a two-short marker, the length-prefixed header block, the row records,
    // and then an int 0 after the last record.
    out.writeShort(65025);
    out.writeShort(5000);

    // The target types are computed once per dataset and indexed by column position, constant
    // columns included. The header, row, saved-row and removed-row writers all share this array.
    int[] dataTypes = getTargetDataTypes(ds, dataTypeChanger);

    writeColumnHeaders(out, ds, dataTypes);

    writeRows(out, data, ds, dataTypes);

    // This four-byte zero follows the last row or removed-row record.
    out.writeInt(0);
  }

  protected void writeColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes) throws IOException {
    // The header block uses the dataset alias, not its name, as the label written at its start.
    String alias = ds.getAlias();

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream bufferOut = new DataOutputStream(buffer);
    
    byte[] nameBytes = alias.getBytes("UTF-8");
    bufferOut.writeShort(nameBytes.length);
    bufferOut.write(nameBytes);
    
    // Constant columns are written before the regular columns, inside the same length-prefixed
    // block.
    writeConstantColumnHeaders(bufferOut, ds, dataTypes);
    
    writeDefaultColumnHeaders(bufferOut, ds, dataTypes);
    
    bufferOut.close();
    buffer.close();

    byte[] bin = buffer.toByteArray();
    writeLength(out, bin.length);
    out.write(bin);
  }

  protected void writeDefaultColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes) throws IOException {
    int count = ds.getColumnCount();
    int n = 0;
    
    // The first pass only counts the non-constant columns, because the count has to be written
    // before any of their headers.
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant()) {
        n++;
      }
    } 
    
    out.writeShort(n);
    
    // Columns are walked in declared order with constants skipped, which is the same order
    // getNormalColumnIndexes produces. That keeps each row's values aligned with these headers.
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant()) {
        String name = header.getName();
        
        byte[] nameBytes = name.getBytes("UTF-8");
        out.writeShort(nameBytes.length);
        out.write(nameBytes);

        int dataType = dataTypes[i];
        int dataSize = header.getDataSize();

        // Maps the target type to a header type code. Several types share a code: 3 and 4 give 2,
        // 6 and 7 give 3, 5 and 8 give 4, and 12 and 13 give 8. Type 1 and unknown types give 0.
        switch (dataType) {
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
            break;
        } 
        
        // Each header ends with the column's declared data size and then a fixed short 1.
        out.writeShort(dataSize);
        out.writeShort(1);
      } 
    } 
  }

  protected void writeConstantColumnHeaders(DataOutputStream out, DataSet ds, int[] dataTypes) throws IOException {
    // This marker goes into the enclosing header buffer ahead of this method's own length prefix,
    // so it is counted in the outer block's length but not in the inner one.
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
    
    // Each constant column writes its name followed by a single typed value. The cast relies on
    // isConstant() columns being ConstantColumnHeader instances.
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

        // A constant whose source type is 13 is always written as its string value, whatever the
        // target type says.
        if (sourceDataType == 13) {
          writeValue(bufferOut, constantHeader.getStringValue(ds));
        } else {

          // A target type of 13 falls back to the source type. For example, a source-type-3
          // constant whose target is 13 is written as an int.
          if (dataType == 13) {
            dataType = sourceDataType;
          }
          switch (dataType) {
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
              break;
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

  protected void writeRows(DataOutputStream out, PlatformData data, DataSet ds, int[] dataTypes) throws IOException {
    // The save type is resolved in order: the dataset's value, then the PlatformData value, and
    // finally 2 when both are 0.
    int saveType = ds.getSaveType();
    if (saveType == 0) {
      saveType = data.getSaveType();
    }
    if (saveType == 0) {
      saveType = 2;
    }

    int count = ds.getRowCount();
    if (this.log.isDebugEnabled()) {
      this.log.debug("Writing rows: count=" + count);
    }
    
    // Getter index checking is switched off while rows are read and switched back on after both
    // loops, but only if it was on to begin with.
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
      // writeRow returns before writing anything for rows that the save type filters out. Those
      // rows leave an empty buffer and get no record, not even a length.
      if (bin.length > 0) {
        writeLength(out, bin.length);
        out.write(bin);
      } 
    } 
    
    // Removed rows are only sent for save types 1, 4 and 5. Each one becomes its own
    // length-prefixed record.
    if (saveType == 1 || saveType == 4 || saveType == 5) {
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
    
    if (isCheckingGetterDataIndex) {
      ds.setCheckingGetterDataIndex(true);
    }
  }

  protected void writeRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row, int saveType) throws IOException {
    int rowType = ds.getRowType(row);

    // Filters rows by row type. Save type 1 keeps every row. Type 2 drops row type 3. Type 3 drops
    // 0 and 3. Type 4 drops 0, 1 and 2. Type 5 drops 0. Any other save type keeps every row.
    switch (saveType) {
      case 1:
        break;

      case 2:
        if (rowType == 3) {
          return;
        }
        break;

      case 3:
        if (rowType == 0 || rowType == 3) {
          return;
        }
        break;

      case 4:
        if (rowType == 0 || rowType == 1 || rowType == 2) {
          return;
        }
        break;

      case 5:
        if (rowType == 0) {
          return;
        }
        break;
    } 

    // The cached index array holds only non-constant columns, because constant values are already
    // carried in the header.
    int[] indexes = getColumnIndexes(ds);
    int count = indexes.length;

    // Under save type 2 every row is flagged 1. Other save types map row type 0, 1, 2 and 3 to 1,
    // 2, 4 and 8, and any other row type to 1.
    if (saveType == 2) {
      out.writeShort(1);
    } else {
      
      switch (rowType) {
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
          break;
      } 
    } 
    // The column count comes right after the row flag, and the values follow in cached index
    // order.
    out.writeShort(count);

    for (int i = 0; i < count; i++) {
      
      int index = indexes[i];
      int sourceDataType = ds.getColumn(index).getDataType();
      int dataType = dataTypes[index];

      // For source type 13 the cell's string is a file path. A target of 2 streams the file as a
      // string, a target of 12 or 13 streams it as a blob, and any other target writes the empty
      // marker.
      if (sourceDataType == 13) {

        if (dataType == 2) {
          writeStringFromFile(out, ds.getString(row, index));
        } else {

          if (dataType == 12 || dataType == 13) {
            writeBlobFromFile(out, ds.getString(row, index));
          } else {
            writeEmptyValue(out);
          } 
        } 
      } else {

        switch (dataType) {
          case 1:
            writeEmptyValue(out);
            break;

          case 2:
            writeValue(out, ds.getString(row, index));
            break;

          case 3:
            // The numeric and boolean writers receive the raw cell object, so that a null cell
            // becomes the empty marker instead of a converted default.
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
            break;
        } 
      } 
    } 
    // Rows with row type 2 under save types 1, 3 or 5 also get their saved values, appended inside
    // the same record.
    if ((saveType == 1 || saveType == 3 || saveType == 5) && rowType == 2) {
      writeSavedRow(out, ds, dataTypes, row);
    }
  }

  protected void writeSavedRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row) throws IOException {
    int[] indexes = getColumnIndexes(ds);
    int count = indexes.length;

    // The saved-values part repeats the column count but has no row-type flag. It follows the same
    // per-column encoding as writeRow, using the dataset's saved-data getters.
    out.writeShort(count);

    for (int i = 0; i < count; i++) {
      
      int index = indexes[i];
      int sourceDataType = ds.getColumn(index).getDataType();
      int dataType = dataTypes[index];

      if (sourceDataType == 13) {

        if (dataType == 2) {
          writeStringFromFile(out, ds.getSavedStringData(row, index));
        } else {

          if (dataType == 12 || dataType == 13) {
            writeBlobFromFile(out, ds.getSavedStringData(row, index));
          } else {
            writeEmptyValue(out);
          } 
        } 
      } else {

        switch (dataType) {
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
            break;
        } 
      } 
    } 
  }

  protected void writeRemovedRow(DataOutputStream out, DataSet ds, int[] dataTypes, int row) throws IOException {
    int[] indexes = getColumnIndexes(ds);
    int count = indexes.length;

    // Every removed-row record is flagged 8, whatever its row type, and then uses the same column
    // layout as current rows, read through the removed-data getters.
    out.writeShort(8);
    out.writeShort(count);

    for (int i = 0; i < count; i++) {
      
      int index = indexes[i];
      int sourceDataType = ds.getColumn(index).getDataType();
      int dataType = dataTypes[index];

      if (sourceDataType == 13) {

        if (dataType == 2) {
          writeStringFromFile(out, ds.getRemovedStringData(row, index));
        } else {

          if (dataType == 12 || dataType == 13) {
            writeBlobFromFile(out, ds.getRemovedStringData(row, index));
          } else {
            writeEmptyValue(out);
          } 
        } 
      } else {

        switch (dataType) {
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
            break;
        } 
      } 
    } 
  }

  protected void writeValue(DataOutputStream out, String value) throws IOException {
    if (value == null) {
      out.writeShort(0);
    } else {
      
      // The length is taken from the UTF-8 bytes of the encoded string, not of the original value,
      // so the two can differ whenever encoding changes the text.
      String str = this.platformCodec.encode(value);
      out.writeShort(21);
      
      byte[] strBytes = str.getBytes("UTF-8");
      writeLength(out, strBytes.length);
      out.write(strBytes);
    } 
  }

  /**
   * Int values are written as the tag 3 followed by a four-byte big-endian int. For example, 5
   * becomes 0x0003 0x00000005.
   */
  protected void writeValue(DataOutputStream out, int value) throws IOException {
    out.writeShort(3);
    out.writeInt(value);
  }

  protected void writeValue(DataOutputStream out, boolean value) throws IOException {
    out.writeShort(3);
    // Booleans reuse the int tag 3 with the value 1 or 0, so the output cannot be told apart from
    // the ints 1 and 0.
    int bool = (value) ? 1 : 0;
    out.writeInt(bool);
  }

  protected void writeValue(DataOutputStream out, long value) throws IOException {
    out.writeShort(40);
    String longStr = String.valueOf(value);
    
    // Longs are sent as decimal text using the platform default charset. For example, -12 becomes
    // the tag 40, length 3, and the bytes "-12".
    byte[] longBytes = longStr.getBytes();
    writeLength(out, longBytes.length);
    out.write(longBytes);
  }

  protected void writeValue(DataOutputStream out, float value) throws IOException {
    out.writeShort(4);
    // Going through the float's shortest decimal string keeps the value as printed. For example,
    // 0.1f is written as the double 0.1, not 0.10000000149011612.
    double dbl = Double.parseDouble(String.valueOf(value));
    out.writeDouble(dbl);
  }

  protected void writeValue(DataOutputStream out, double value) throws IOException {
    out.writeShort(4);
    out.writeDouble(value);
  }

  protected void writeValue(DataOutputStream out, BigDecimal value) throws IOException {
    if (value == null) {
      out.writeShort(0);
    } else {
      
      out.writeShort(40);
      // BigDecimal.toString can produce exponent notation. For example, new BigDecimal("1E+3") is
      // sent as the four bytes "1E+3".
      String decimalStr = value.toString();
      
      byte[] decimalBytes = decimalStr.getBytes();
      writeLength(out, decimalBytes.length);
      out.write(decimalBytes);
    } 
  }

  protected void writeDateValue(DataOutputStream out, Date value) throws IOException {
    if (value == null) {
      out.writeShort(0);
    } else {
      
      out.writeShort(41);
      // The local-time-adjusted millis are widened to a double and written as eight bytes after
      // the tag 41. The date, time and datetime writers all produce identical output.
      long dateLong = reviseTimeValue(value.getTime());
      out.writeDouble(dateLong);
    } 
  }

  protected void writeTimeValue(DataOutputStream out, Date value) throws IOException {
    if (value == null) {
      out.writeShort(0);
    } else {
      
      out.writeShort(41);
      long timeLong = reviseTimeValue(value.getTime());
      out.writeDouble(timeLong);
    } 
  }

  protected void writeValue(DataOutputStream out, Date value) throws IOException {
    if (value == null) {
      out.writeShort(0);
    } else {
      
      out.writeShort(41);
      long datetimeLong = reviseTimeValue(value.getTime());
      out.writeDouble(datetimeLong);
    } 
  }

  /**
   * A non-null blob is written as the tag 26, its length and its raw bytes. An empty array still
   * writes the tag and a zero length.
   */
  protected void writeValue(DataOutputStream out, byte[] value) throws IOException {
    if (value == null) {
      out.writeShort(0);
    } else {
      out.writeShort(26);
      writeLength(out, value.length);
      out.write(value);
    } 
  }

  protected void writeEmptyValue(DataOutputStream out) throws IOException {
    out.writeShort(0);
  }

  protected void writeStringFromFile(DataOutputStream out, String filename) throws IOException {
    if (filename == null) {
      out.writeShort(0);
    } else {
      
      // A missing or unreadable path writes the same empty marker as a null path, so the record
      // stays well formed.
      File file = new File(filename);
      if (file.canRead()) {
        out.writeShort(21);
        // The length is taken from the file size before the file is read, and the loop then copies
        // every byte it reads. File bytes are sent as they are, without the codec encoding applied
        // to in-memory strings.
        int len = (int)file.length();
        writeLength(out, len);
        
        // The finally block closes the input stream even if a read or write fails partway through.
        FileInputStream in = new FileInputStream(file);
        byte[] buffer = getBuffer();
        try {
          while (true) { int n = in.read(buffer);
            if (n == -1)
              break; 
            out.write(buffer, 0, n); }
          
          if (this.log.isDebugEnabled()) {
            this.log.debug("Load data from file: file=" + file);
          }
        } finally {
          
          in.close();
        } 
      } else {
        
        out.writeShort(0);
      } 
    } 
  }

  /**
   * Works the same way as writeStringFromFile, but tags the content 26 so that it is read back as
   * binary.
   */
  protected void writeBlobFromFile(DataOutputStream out, String filename) throws IOException {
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
          while (true) { int n = in.read(buffer);
            if (n == -1)
              break; 
            out.write(buffer, 0, n); }
          
          if (this.log.isDebugEnabled()) {
            this.log.debug("Load data from file: file=" + file);
          }
        } finally {
          
          in.close();
        } 
      } else {
        
        out.writeShort(0);
      } 
    } 
  }

  /**
   * Two worked cases: a length of 100 is written as the two bytes 0x0064, and a length of 40000 is
   * written as the four bytes 0x80009C40.
   */
  protected void writeLength(DataOutputStream out, int length) throws IOException {
    // short lengths fit in two bytes; longer ones are written as an int with the high bit set
    if (length < 32768) {
      out.writeShort(length);
    } else {
      out.writeInt(Integer.MIN_VALUE | length);
    } 
  }
  
  protected int[] getTargetDataTypes(DataSet ds, DataTypeChanger dataTypeChanger) {
    int count = ds.getColumnCount();
    int[] dataTypes = new int[count];
    
    // Without a changer each column keeps its declared type. With one, the changer can override
    // the type per dataset alias and column name.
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

  protected int[] getColumnIndexes(DataSet ds) {
    // The cache key combines the name and hashCode. Later calls on this serializer for the same
    // key reuse the stored array without scanning the columns again.
    String id = ds.getName() + "@" + ds.hashCode();
    int[] indexes = (int[])this.columnIndexesMap.get(id);
    if (indexes == null) {
      indexes = getNormalColumnIndexes(ds);
      
      this.columnIndexesMap.put(id, indexes);
    } 
    return indexes;
  }

  private void writeIntValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value) throws IOException {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      
      // The dataset's current converter turns the raw cell object into an int before the standard
      // tag-and-int encoding is applied.
      int intValue = ds.getCurrentDataConverter().toInt(ds, rowIndex, columnIndex, value);
      writeValue(out, intValue);
    } 
  }

  private void writeBooleanValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value) throws IOException {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      
      boolean booleanValue = ds.getCurrentDataConverter().toBoolean(ds, rowIndex, columnIndex, value);
      writeValue(out, booleanValue);
    } 
  }

  private void writeLongValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value) throws IOException {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      
      long longValue = ds.getCurrentDataConverter().toLong(ds, rowIndex, columnIndex, value);
      writeValue(out, longValue);
    } 
  }

  private void writeFloatValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value) throws IOException {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      
      float floatValue = ds.getCurrentDataConverter().toFloat(ds, rowIndex, columnIndex, value);
      writeValue(out, floatValue);
    } 
  }

  private void writeDoubleValue(DataOutputStream out, DataSet ds, int rowIndex, int columnIndex, Object value) throws IOException {
    if (value == null) {
      writeEmptyValue(out);
    } else {
      
      double doubleValue = ds.getCurrentDataConverter().toDouble(ds, rowIndex, columnIndex, value);
      writeValue(out, doubleValue);
    } 
  }
  
  private int[] sortColumnIndexes(DataSet ds) {
    List list = new ArrayList();
    int count = ds.getColumnCount();
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant()) {
        list.add(header.getName());
      }
    } 
    // insertion sort of the column names, ignoring case
    List sorted = new ArrayList();
    for (Iterator iter = list.iterator(); iter.hasNext(); ) {
      String name = (String)iter.next();

      boolean inserted = false;
      int size = sorted.size();
      for (int i = 0; i < size; i++) {
        String str = (String)sorted.get(i);
        if (name.compareToIgnoreCase(str) < 0) {
          sorted.add(i, name);
          inserted = true;
          break;
        } 
      } 
      if (!inserted) {
        sorted.add(name);
      }
    } 

    int len = sorted.size();
    int[] indexes = new int[len];
    for (int i = 0; i < len; i++) {
      indexes[i] = ds.indexOfColumn(sorted.get(i).toString());
    }
    return indexes;
  }
  
  private int[] getNormalColumnIndexes(DataSet ds) {
    int count = ds.getColumnCount();
    // Collects the positions of non-constant columns in declared order. For example, columns [A
    // constant, B, C] give [1, 2].
    int[] list = new int[count];
    int n = 0;
    for (int i = 0; i < count; i++) {
      ColumnHeader header = ds.getColumn(i);
      if (!header.isConstant()) {
        list[n++] = i;
      }
    } 
    
    int[] indexes = new int[n];
    System.arraycopy(list, 0, indexes, 0, n);
    return indexes;
  }

  /**
   * Adds the default time zone's raw and DST offset in effect at the given instant, so every date,
   * time and datetime is sent as local wall-clock millis; e.g. 0L in a zone at UTC+9 with no DST
   * becomes 32400000.
   */
  private long reviseTimeValue(long time) {
    return time + TimeZone.getDefault().getOffset(time);
  }

  private byte[] getBuffer() {
    // Allocated on first use and then kept, so both file writers on one instance share a single
    // 4096-byte copy buffer.
    if (this.buffer == null) {
      this.buffer = new byte[4096];
    }
    return this.buffer;
  }
}
