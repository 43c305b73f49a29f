/*
 * Holds an in-memory table: an ordered list of column headers with a name-to-index cache, a list
 * of rows, and optional change tracking. A typed setter resolves a column name to an index and
 * checks the indices. When tracking is on, it snapshots the row before its first change, converts
 * the value to the column's data type through the current converter, and stores it in the row, or
 * in the header for a constant column, before notifying listeners. Typed getters read the raw
 * cell, or a constant header's value, and hand it to the same converter. Tracking keeps three
 * structures in step: live rows tagged with a row type, a list of original snapshots aligned by
 * index with the live rows, and a list of deleted rows. Structural edits check these structures
 * first, and copying, equality, cloning and XML/SSV text round trips build on them.
 */
package com.lansalix.xapi.data;

import com.lansalix.xapi.data.datatype.DataType;
import com.lansalix.xapi.data.datatype.PlatformDataType;
import com.lansalix.xapi.tx.PlatformException;
import com.lansalix.xapi.util.PlatformGlobals;
import com.lansalix.xapi.util.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serializable, but the column map and logger are transient, so readObject recreates them after
 * deserialization.
 */
public class DataSet implements Cloneable, Serializable {
  private static final long serialVersionUID = -8554107363861310920L;
  /**
   * Obtained on demand by getLogger, which every logging branch calls first, because this field is
   * null after construction and is only set when needed.
   */
  private transient Log log;
  
  /**
   * The save-type codes are only stored by setSaveType and compared by equals within this class.
   */
  public static final int SAVE_TYPE_NONE = 0;
  
  public static final int SAVE_TYPE_ALL = 1;
  
  public static final int SAVE_TYPE_NORMAL = 2;
  
  public static final int SAVE_TYPE_UPDATED = 3;
  
  public static final int SAVE_TYPE_DELETED = 4;
  
  public static final int SAVE_TYPE_CHANGED = 5;
  
  /**
   * Uses the same value 4 as SAVE_TYPE_DELETED, so the two names are interchangeable.
   */
  public static final int SAVE_TYPE_REMOVED = 4;
  
  /**
   * Row-type codes kept on each DataRow: normal means unchanged since tracking began or stored
   * without tracking; inserted means added while tracking; updated means a snapshot of the
   * original sits at the same index in savedRowList; deleted is stamped by addRemovedRow on rows
   * in removedRowList.
   */
  public static final int ROW_TYPE_NORMAL = 0;
  
  public static final int ROW_TYPE_INSERTED = 1;
  
  public static final int ROW_TYPE_UPDATED = 2;
  
  public static final int ROW_TYPE_DELETED = 3;
  
  /**
   * Uses the same value 3 as ROW_TYPE_DELETED, so a removed row cannot be told apart from a
   * deleted one.
   */
  public static final int ROW_TYPE_REMOVED = 3;
  
  /**
   * getRowTypeName and setRowTypeName compare against string literals equal to these names, not
   * against the constants themselves.
   */
  public static final String ROW_TYPE_NAME_NORMAL = "normal";
  
  public static final String ROW_TYPE_NAME_INSERTED = "inserted";
  
  public static final String ROW_TYPE_NAME_UPDATED = "updated";
  
  public static final String ROW_TYPE_NAME_DELETED = "deleted";
  
  public static final String ROW_TYPE_NAME_REMOVED = "removed";
  
  public static final int DEFAULT_SAVE_TYPE = 2;
  
  /**
   * The constructor and the check methods pass literal copies of these property keys to
   * PlatformGlobals, so renaming a key here alone changes nothing.
   */
  private static final String NAME_CHECK_KEY = "platform.data.DataSet.namecheck";
  
  private static final String DUPLICATED_COLUMN_NAME_CHECK_KEY = "platform.data.DataSet.duplicatedcolumnnamecheck";
  
  private static final String CONVERTING_TO_DATATYPE_KEY = "platform.data.DataSet.convertingtodatatype";
  
  private static final String DEFAULT_DATA_CONVERTER_KEY = "platform.data.DataSet.defaultdataconverter";
  
  private static final String GETTER_DATA_INDEX_CHECK_KEY = "platform.data.DataSet.getterdataindexcheck";
  
  private static final String SETTER_DATA_INDEX_CHECK_KEY = "platform.data.DataSet.setterdataindexcheck";
  
  /**
   * Ordered ColumnHeader objects; a header's position is also the cell position in every DataRow,
   * saved snapshot and removed row.
   */
  protected List columnList;
  
  /**
   * Live rows in display order; each carries its own row-type code.
   */
  protected List rowList;
  
  /**
   * Cache from column name to Integer position. An empty map with a non-empty column list means
   * stale, and checkColumnMap rebuilds it on the next name lookup.
   */
  private transient Map columnMap;
  
  private String name;
  
  private String alias;
  
  /**
   * Passed to the converter for string and byte-array conversions; it is never validated.
   */
  private String charset;
  
  private int saveType;
  
  /**
   * Created on the first addDataSetListener; while null, every fire method returns at once.
   */
  private EventListenerList listenerList;
  
  /**
   * Starts true, so a newly built DataSet records changes from the start.
   */
  private boolean isStoreDataChanges = true;
  
  /**
   * Sparse list aligned with rowList: entry i is the original copy of live row i, or null when
   * that row has no snapshot. It may be shorter than rowList, and missing entries read as null.
   */
  private List savedRowList;
  
  /**
   * Rows deleted while tracking; addRemovedRow stamps each one with ROW_TYPE_DELETED.
   */
  private List removedRowList;
  
  /**
   * Getter index checks are off unless the getter property turns them on; setter checks default
   * on. The constructor overrides both field initializers with the property values.
   */
  private boolean isCheckingGetterDataIndex;
  
  private boolean isCheckingSetterDataIndex = true;
  
  /**
   * While false, any attempt to add, insert, set, copy or remove a column throws once hasData() is
   * true, which includes pending change history.
   */
  private boolean changeStructureWithData;
  
  /**
   * When true, setters convert values to the column's data type, and setColumnDataType reconverts
   * the cells that already exist.
   */
  private boolean isConvertingToDataType;
  
  private DataSetDataConverter dataConverter;
  
  /**
   * Cache for the converter built from the default-converter property, or for the built-in
   * fallback; used only while dataConverter is null.
   */
  private DataSetDataConverter defaultDataConverter;
  
  public DataSet() {
    // The cast picks the String constructor over any other single-argument overload; a null name
    // is accepted at construction.
    this((String)null);
  }
  
  public DataSet(String name) {
    this(name, null);
  }
  
  /**
   * The order matters: the flags come from properties first, then the name and alias are
   * validated, then the map is created before setColumnList, which clears it.
   */
  public DataSet(String name, String alias) {
    this.name = name;
    this.alias = alias;
    this.saveType = 0;
    this.isConvertingToDataType = PlatformGlobals.getBooleanProperty("platform.data.DataSet.convertingtodatatype", true);
    this.isCheckingGetterDataIndex = PlatformGlobals.getBooleanProperty("platform.data.DataSet.getterdataindexcheck", false);
    this.isCheckingSetterDataIndex = PlatformGlobals.getBooleanProperty("platform.data.DataSet.setterdataindexcheck", true);
    // The false flag lets a null name through here, whereas setName rejects null.
    checkName(name, false);
    checkAlias(alias);
    // Must be assigned before setColumnList, because that method calls columnMap.clear().
    this.columnMap = new HashMap();
    setColumnList(createColumnList());
    setRowList(createRowList());
    // With the field's initial true value this creates both savedRowList and removedRowList, and
    // the column-resizing loops call size() on them directly.
    if (isStoreDataChanges())
      startStoreDataChanges(); 
  }
  
  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    // Unlike the constructor, a null name is rejected here with IllegalArgumentException.
    checkName(name, true);
    this.name = name;
  }
  
  public String getAlias() {
    // Falls back to the name, so new DataSet("orders") reports the alias "orders" until setAlias
    // is called.
    return (this.alias == null) ? getName() : this.alias;
  }
  
  public void setAlias(String alias) {
    checkAlias(alias);
    this.alias = alias;
  }
  
  public String getCharset() {
    return this.charset;
  }
  
  public void setCharset(String charset) {
    this.charset = charset;
  }
  
  public boolean isCheckingGetterDataIndex() {
    return this.isCheckingGetterDataIndex;
  }
  
  public void setCheckingGetterDataIndex(boolean isChecking) {
    this.isCheckingGetterDataIndex = isChecking;
  }
  
  public boolean isCheckingSetterDataIndex() {
    return this.isCheckingSetterDataIndex;
  }
  
  public void setCheckingSetterDataIndex(boolean isChecking) {
    this.isCheckingSetterDataIndex = isChecking;
  }
  
  public boolean canChangeStructureWithData() {
    return this.changeStructureWithData;
  }
  
  public void setChangeStructureWithData(boolean changeStructureWithData) {
    this.changeStructureWithData = changeStructureWithData;
  }
  
  public boolean isConvertingToDataType() {
    return this.isConvertingToDataType;
  }
  
  public void setConvertingToDataType(boolean isConvertingToDataType) {
    this.isConvertingToDataType = isConvertingToDataType;
  }
  
  public int getSaveType() {
    return this.saveType;
  }
  
  public void setSaveType(int saveType) {
    this.saveType = saveType;
  }
  
  public DataSetDataConverter getDataConverter() {
    return this.dataConverter;
  }
  
  public void setDataConverter(DataSetDataConverter dataConverter) {
    this.dataConverter = dataConverter;
  }
  
  /**
   * An explicit converter always wins. Otherwise the default converter is resolved once per
   * instance and cached, so later calls return the same object without touching the property
   * again.
   */
  public DataSetDataConverter getCurrentDataConverter() {
    if (this.dataConverter == null) {
      if (this.defaultDataConverter == null) {
        // The property value is treated as a fully qualified class name that is loaded
        // reflectively.
        String type = PlatformGlobals.getStringProperty("platform.data.DataSet.defaultdataconverter");
        if (!StringUtils.isEmpty(type))
          try {
            Class<?> clazz = Class.forName(type);
            // Needs a public no-argument constructor. Any Throwable, such as a missing class or a
            // ClassCastException for the wrong type, is caught and logged.
            this.defaultDataConverter = (DataSetDataConverter)clazz.newInstance();
            getLogger();
            if (this.log.isDebugEnabled())
              this.log.debug("Creating DataSetDataConverter: type=" + URLEncoder.encode(type, "UTF-8") + ", defaultDataConverter=" + this.defaultDataConverter); 
          } catch (Throwable ex) {
            getLogger();
            if (this.log.isErrorEnabled())
              try {
                this.log.error("Creating DataSetDataConverter failed: type=" + URLEncoder.encode(type, "UTF-8"), ex);
              } catch (UnsupportedEncodingException uee) {
                this.log.error("UnsupportedEncodingException");
              }  
          }  
        // Reached when the property is empty or loading failed. The fallback is then cached, so a
        // failing class name is not retried on later calls.
        if (this.defaultDataConverter == null)
          this.defaultDataConverter = new DefaultDataSetDataConverter(); 
      } 
      return this.defaultDataConverter;
    } 
    return this.dataConverter;
  }
  
  /**
   * Yields 0 for an unknown or null name, because getColumn returns null for index -1.
   */
  public int getColumnDataType(String name) {
    ColumnHeader header = getColumn(name);
    return (header == null) ? 0 : header.getDataType();
  }
  
  public int getColumnDataType(int index) {
    ColumnHeader header = getColumn(index);
    return (header == null) ? 0 : header.getDataType();
  }
  
  /**
   * Unlike the getter, an unknown name is an error here rather than a 0 result.
   */
  public void setColumnDataType(String name, int dataType) {
    int index = indexOfColumn(name);
    if (index == -1)
      throw new IllegalArgumentException("Unknown column header name: " + name); 
    setColumnDataType(index, dataType);
  }
  
  public void setColumnDataType(int index, int dataType) {
    ColumnHeader header = getColumn(index);
    if (header == null)
      throw new IllegalArgumentException("Unknown column header index: " + index); 
    // Returning early on an unchanged type avoids reconverting every cell in all three row lists.
    if (header.getDataType() == dataType)
      return; 
    // The header gets its new type before conversion, so a converter that inspects the header
    // during convert already sees the target type.
    header.setDataType(dataType);
    if (isConvertingToDataType())
      changeColumnDataType(index, dataType); 
  }
  
  /**
   * Converts live rows, snapshots and deleted rows alike, so later comparisons between an updated
   * row and its original compare values of the same type.
   */
  private void changeColumnDataType(int index, int dataType) {
    changeColumnDataType(this.rowList, index, dataType, this.charset);
    changeColumnDataType(this.savedRowList, index, dataType, this.charset);
    changeColumnDataType(this.removedRowList, index, dataType, this.charset);
  }
  
  /**
   * A null list gives a count of -1, so the loop is skipped. Null entries, which are gaps in
   * savedRowList, are left untouched. The row index given to the converter is the position inside
   * the list being processed.
   */
  private void changeColumnDataType(List list, int index, int dataType, String charset) {
    DataSetDataConverter converter = getCurrentDataConverter();
    int count = (list == null) ? -1 : list.size();
    for (int i = 0; i < count; i++) {
      DataRow row = (DataRow)list.get(i);
      if (row != null) {
        Object value = row.get(index);
        Object converted = converter.convert(this, i, index, value, dataType, charset);
        row.set(index, converted);
      } 
    } 
  }
  
  /**
   * An unknown or null name maps to -1, which getColumn(int) rejects, so the result is null and a
   * debug entry is logged instead of an exception.
   */
  public ColumnHeader getColumn(String name) {
    int index = indexOfColumn(name);
    ColumnHeader header = getColumn(index);
    if (header == null) {
      getLogger();
      if (this.log.isDebugEnabled())
        try {
          this.log.debug("getColumn(String): header=" + header + ", name=" + ((name != null) ? URLEncoder.encode(name, "UTF-8") : null) + ", index=" + index);
        } catch (UnsupportedEncodingException ex) {
          this.log.debug("UnsupportedEncodingException");
        }  
    } 
    return header;
  }
  
  /**
   * Accepts only indices from 0 to size-1; anything else returns null, including an append
   * position.
   */
  public ColumnHeader getColumn(int index) {
    boolean contains = containsColumn(index);
    if (contains)
      return (ColumnHeader)this.columnList.get(index); 
    getLogger();
    if (this.log.isDebugEnabled())
      this.log.debug("getColumn(int): index=" + index + ", contains=" + contains); 
    return null;
  }
  
  /**
   * The duplicate check passes -1, so any existing column with the same name conflicts. The map
   * entry uses the size read before the header is appended, which is the new header's index: with
   * 3 columns the new one maps to 3.
   */
  public void addColumn(ColumnHeader header) {
    checkDuplicatedColumn(header, -1, "add");
    // Appends an empty cell to every stored row, but only when data exists and structure changes
    // are allowed; otherwise it throws before anything is changed.
    increaseColumn(-1, "add");
    int size = this.columnList.size();
    String name = header.getName();
    this.columnMap.put(name, new Integer(size));
    this.columnList.add(header);
    fireDataSetStructureChanged();
  }
  
  /**
   * The column size comes from the type's default in DataTypes.
   */
  public void addColumn(String name, int dataType) {
    addColumn(name, dataType, DataTypes.getDefaultSize(dataType));
  }
  
  public void addColumn(String name, int dataType, int dataSize) {
    addColumn(createColumnHeader(name, dataType, dataSize));
  }
  
  public void addColumn(String name, DataType dataType) {
    addColumn(name, dataType, PlatformDataType.getDefaultSize(dataType));
  }
  
  public void addColumn(String name, DataType dataType, int dataSize) {
    addColumn(createColumnHeader(name, dataType, dataSize));
  }
  
  /**
   * The data type is inferred from the runtime class of the value by DataTypes.findType.
   */
  public void addConstantColumn(String name, Object value) {
    addConstantColumn(name, DataTypes.findType(value), value);
  }
  
  public void addConstantColumn(String name, int dataType, Object value) {
    addConstantColumn(name, dataType, DataTypes.getDefaultSize(dataType), value);
  }
  
  /**
   * A constant column keeps one value in its header. Getters return it for every row, and setters
   * overwrite it for every row at once.
   */
  public void addConstantColumn(String name, int dataType, int dataSize, Object value) {
    addColumn(createConstantColumnHeader(name, dataType, dataSize, value));
  }
  
  public void addConstantColumn(String name, DataType dataType, Object value) {
    addConstantColumn(name, dataType, PlatformDataType.getDefaultSize(dataType), value);
  }
  
  public void addConstantColumn(String name, DataType dataType, int dataSize, Object value) {
    addColumn(createConstantColumnHeader(name, dataType, dataSize, value));
  }
  
  /**
   * The index must already exist, because columnList.get throws otherwise. Passing the header that
   * is already there returns without checks or events.
   */
  public void setColumn(int index, ColumnHeader header) {
    ColumnHeader oldHeader = (ColumnHeader)this.columnList.get(index);
    if (oldHeader == header) {
      getLogger();
      if (this.log.isDebugEnabled())
        this.log.debug("Same header: " + header); 
      return;
    } 
    // Passing the index lets a header with the same name replace itself at the same position
    // without tripping the duplicate check.
    checkDuplicatedColumn(header, index, "set");
    // Blanks the cell at this index in every row, so values of the old column do not appear under
    // the new header.
    clearColumn(index, "set");
    String oldName = oldHeader.getName();
    // The old name is removed before the new one is put, so a rename leaves no stale entry
    // pointing to this index.
    this.columnMap.remove(oldName);
    String name = header.getName();
    this.columnMap.put(name, new Integer(index));
    this.columnList.set(index, header);
    fireDataSetStructureChanged();
  }
  
  /**
   * The duplicate check passes -1 because the new header takes no existing position.
   * increaseColumn(index) widens every row at that position before the header list changes.
   */
  public void insertColumn(int index, ColumnHeader header) {
    checkDuplicatedColumn(header, -1, "insert");
    increaseColumn(index, "insert");
    int size = this.columnList.size();
    // When size equals index, the header goes at the end and no existing index moves, so one put
    // is enough.
    if (size == 0 || size == index) {
      String name = header.getName();
      this.columnMap.put(name, new Integer(index));
    } else {
      // indices shift; the map is rebuilt lazily by checkColumnMap()
      this.columnMap.clear();
    } 
    this.columnList.add(index, header);
    fireDataSetStructureChanged();
  }
  
  public ColumnHeader removeColumn(String name) {
    return removeColumn(indexOfColumn(name));
  }
  
  /**
   * The data guard comes before the bounds check, so with data present and structure changes
   * disabled even an out-of-range index throws.
   */
  public ColumnHeader removeColumn(int index) {
    // hasData() also counts pending snapshots and removed rows, so a set whose live rows were all
    // deleted while tracking still blocks removal.
    boolean hasData = hasData();
    boolean changeStructureWithData = canChangeStructureWithData();
    if (hasData && !changeStructureWithData)
      throw new IllegalStateException("Unable to remove column: hasData=true, changeStructureWithData=false, index=" + index); 
    boolean contains = containsColumn(index);
    if (contains) {
      // Without any data there are no cells to drop, so only the header list changes.
      if (hasData)
        decreaseColumn(index); 
      ColumnHeader removedHeader = (ColumnHeader)this.columnList.remove(index);
      // Every index after the removed one shifts down by one, so the whole cache is discarded and
      // rebuilt lazily.
      this.columnMap.clear();
      fireDataSetStructureChanged();
      return removedHeader;
    } 
    getLogger();
    if (this.log.isDebugEnabled())
      this.log.debug("removeColumn(int): index=" + index + ", contains=" + contains); 
    return null;
  }
  
  /**
   * Null and empty names return -1 without touching or rebuilding the map.
   */
  public int indexOfColumn(String name) {
    if (name == null || "".equals(name))
      return -1; 
    checkColumnMap();
    Object index = this.columnMap.get(name);
    return (index == null) ? -1 : ((Integer)index).intValue();
  }
  
  public boolean containsColumn(String name) {
    if (name == null || "".equals(name))
      return false; 
    checkColumnMap();
    return (this.columnMap.get(name) != null);
  }
  
  public int getColumnCount() {
    return this.columnList.size();
  }
  
  /**
   * Builds a new header from the source's name, type, size and constant value, so the two data
   * sets never share a header object, although a constant value object is passed by reference.
   */
  public void copyColumn(ColumnHeader source) {
    if (hasData() && !canChangeStructureWithData())
      throw new IllegalStateException("Unable to copy column: hasData=true, changeStructureWithData=false"); 
    String name = source.getName();
    int dataType = source.getDataType();
    int dataSize = source.getDataSize();
    Object value = source.getValue();
    // Keeps the source's constant-ness, so a constant column stays constant in the copy.
    ColumnHeader header = source.isConstant() ? createConstantColumnHeader(name, dataType, dataSize, value) : createColumnHeader(name, dataType, dataSize);
    addColumn(header);
  }
  
  /**
   * Replaces the header at index through setColumn, which blanks that column's cells when data
   * exists.
   */
  public void copyColumn(int index, ColumnHeader source) {
    if (hasData() && !canChangeStructureWithData())
      throw new IllegalStateException("Unable to copy column: hasData=true, changeStructureWithData=false, index=" + index); 
    String name = source.getName();
    int dataType = source.getDataType();
    int dataSize = source.getDataSize();
    Object value = source.getValue();
    ColumnHeader header = source.isConstant() ? createConstantColumnHeader(name, dataType, dataSize, value) : createColumnHeader(name, dataType, dataSize);
    setColumn(index, header);
  }
  
  /**
   * With no data there are no rows to widen, so nothing happens. With data it throws unless
   * structure changes are allowed; the command word only labels the message.
   */
  private void increaseColumn(int index, String command) {
    if (hasData())
      if (!canChangeStructureWithData())
        throw new IllegalStateException("Unable to " + command + " column: hasData=true, changeStructureWithData=false, index=" + index);  
      else
        increaseColumn(index);  
  }
  
  /**
   * An index of -1 appends a cell to each row; any other index inserts one there. All three lists
   * are widened so snapshots and removed rows stay aligned with the headers, and null gaps are
   * skipped.
   */
  private void increaseColumn(int index) {
    int rowCount = this.rowList.size();
    int i;
    for (i = 0; i < rowCount; i++) {
      Object obj = this.rowList.get(i);
      if (obj != null)
        if (index == -1) {
          ((DataRow)obj).increase();
        } else {
          ((DataRow)obj).increase(index);
        }  
    } 
    // savedRowList is used without a null check, so this relies on it having been created, as
    // startStoreDataChanges does.
    int savedRowCount = this.savedRowList.size();
    for (i = 0; i < savedRowCount; i++) {
      Object obj = this.savedRowList.get(i);
      if (obj != null)
        if (index == -1) {
          ((DataRow)obj).increase();
        } else {
          ((DataRow)obj).increase(index);
        }  
    } 
    int removedRowCount = this.removedRowList.size();
    for (i = 0; i < removedRowCount; i++) {
      Object obj = this.removedRowList.get(i);
      if (obj != null)
        if (index == -1) {
          ((DataRow)obj).increase();
        } else {
          ((DataRow)obj).increase(index);
        }  
    } 
  }
  
  /**
   * The counterpart of increaseColumn: drops the cell at index, or the last cell for -1, from
   * every live, saved and removed row.
   */
  private void decreaseColumn(int index) {
    int rowCount = this.rowList.size();
    int i;
    for (i = 0; i < rowCount; i++) {
      Object obj = this.rowList.get(i);
      if (obj != null)
        if (index == -1) {
          ((DataRow)obj).decrease();
        } else {
          ((DataRow)obj).decrease(index);
        }  
    } 
    int savedRowCount = this.savedRowList.size();
    for (i = 0; i < savedRowCount; i++) {
      Object obj = this.savedRowList.get(i);
      if (obj != null)
        if (index == -1) {
          ((DataRow)obj).decrease();
        } else {
          ((DataRow)obj).decrease(index);
        }  
    } 
    int removedRowCount = this.removedRowList.size();
    for (i = 0; i < removedRowCount; i++) {
      Object obj = this.removedRowList.get(i);
      if (obj != null)
        if (index == -1) {
          ((DataRow)obj).decrease();
        } else {
          ((DataRow)obj).decrease(index);
        }  
    } 
  }
  
  /**
   * Same guard as increaseColumn, used before a header is replaced in place.
   */
  private void clearColumn(int index, String command) {
    if (hasData())
      if (!canChangeStructureWithData())
        throw new IllegalStateException("Unable to " + command + " column: hasData=true, changeStructureWithData=false, index=" + index);  
      else
        clearColumn(index);  
  }
  
  /**
   * Nulls the cell rather than removing it, so the row width and the other column positions stay
   * unchanged.
   */
  private void clearColumn(int index) {
    int rowCount = this.rowList.size();
    int i;
    for (i = 0; i < rowCount; i++) {
      Object obj = this.rowList.get(i);
      if (obj != null)
        ((DataRow)obj).set(index, null); 
    } 
    int savedRowCount = this.savedRowList.size();
    for (i = 0; i < savedRowCount; i++) {
      Object obj = this.savedRowList.get(i);
      if (obj != null)
        ((DataRow)obj).set(index, null); 
    } 
    int removedRowCount = this.removedRowList.size();
    for (i = 0; i < removedRowCount; i++) {
      Object obj = this.removedRowList.get(i);
      if (obj != null)
        ((DataRow)obj).set(index, null); 
    } 
  }
  
  /**
   * Returns null for any index outside the live rows; callers that dereference the result need a
   * valid index.
   */
  DataRow getRow(int index) {
    boolean contains = containsRow(index);
    if (contains)
      return (DataRow)this.rowList.get(index); 
    getLogger();
    if (this.log.isDebugEnabled())
      this.log.debug("getRow(int): index=" + index + ", contains=" + contains); 
    return null;
  }
  
  /**
   * While tracking, a normal row becomes updated and the replaced row object itself becomes the
   * snapshot. An inserted row stays inserted. An updated row keeps its existing snapshot, so the
   * first original survives repeated replacements.
   */
  void setRow(int index, DataRow row) {
    // The index must exist because rowList.get throws otherwise, and the identity check makes
    // re-setting the same object a silent no-op.
    DataRow oldRow = (DataRow)this.rowList.get(index);
    if (oldRow == row) {
      getLogger();
      if (this.log.isDebugEnabled())
        this.log.debug("Same row: " + row); 
      return;
    } 
    if (isStoreDataChanges()) {
      int oldRowType = oldRow.getType();
      if (oldRowType == ROW_TYPE_NORMAL) {
        row.setType(ROW_TYPE_UPDATED);
        setSavedRow(index, oldRow);
      } else if (oldRowType == ROW_TYPE_INSERTED) {
        row.setType(ROW_TYPE_INSERTED);
      } else if (oldRowType == ROW_TYPE_UPDATED) {
        row.setType(ROW_TYPE_UPDATED);
      } else {
        getLogger();
        if (this.log.isWarnEnabled())
          this.log.warn("Invalid row type: oldRowType=" + oldRowType); 
      } 
    } else {
      // Without tracking, the replacement row always ends up normal, whatever type it carried.
      row.setType(ROW_TYPE_NORMAL);
    } 
    this.rowList.set(index, row);
    fireDataSetDataUpdated(index, index);
  }
  
  /**
   * While tracking, new rows are tagged inserted and get no snapshot, so their presence alone does
   * not make hasDataChanges() true.
   */
  void addRow(DataRow row) {
    if (isStoreDataChanges()) {
      row.setType(ROW_TYPE_INSERTED);
      this.rowList.add(row);
    } else {
      row.setType(ROW_TYPE_NORMAL);
      this.rowList.add(row);
    } 
    // The new row's index is size-1 after the append, and the event covers that single row.
    fireDataSetRowInserted(this.rowList.size() - 1, this.rowList.size() - 1);
  }
  
  void insertRow(int index, DataRow row) {
    if (isStoreDataChanges()) {
      row.setType(ROW_TYPE_INSERTED);
      this.rowList.add(index, row);
      // Inserts a null slot at index so later snapshots shift down with their live rows; if
      // savedRowList is shorter than index nothing changes, because missing slots already read as
      // null.
      insertSavedRow(index, null);
    } else {
      row.setType(ROW_TYPE_NORMAL);
      this.rowList.add(index, row);
    } 
    fireDataSetRowInserted(index, index);
  }
  
  public void removeRow(int index) {
    removeRow(index, false);
  }
  
  /**
   * isSave forces the tracked handling even when tracking is off; setRowType uses it so a row
   * marked deleted is still kept in removedRowList.
   */
  private void removeRow(int index, boolean isSave) {
    boolean contains = containsRow(index);
    if (contains) {
      DataRow removedRow = (DataRow)this.rowList.remove(index);
      if (isStoreDataChanges() || isSave) {
        int rowType = removedRow.getType();
        // A normal row has no snapshot, so the live row itself becomes the deleted record, and its
        // null slot is removed so the following snapshots keep their alignment.
        if (rowType == ROW_TYPE_NORMAL) {
          addRemovedRow(removedRow);
          removeSavedRow(index);
        } else if (rowType == ROW_TYPE_INSERTED) {
          removeSavedRow(index);
        } else if (rowType == ROW_TYPE_UPDATED) {
          // For an updated row the original values go to the removed list rather than the edited
          // ones.
          DataRow savedRow = removeSavedRow(index);
          addRemovedRow(savedRow);
        } else {
          getLogger();
          if (this.log.isWarnEnabled())
            this.log.warn("Invalid row type: " + rowType); 
        } 
      } else {
        // Even untracked removals drop the matching slot, keeping any snapshots of the rows that
        // follow aligned.
        removeSavedRow(index);
      } 
      fireDataSetRowRemoved(index, index);
    } else {
      getLogger();
      if (this.log.isDebugEnabled())
        this.log.debug("removeRow(int): index=" + index + ", contains=" + contains); 
    } 
  }
  
  /**
   * Returns the new row's index; with 5 rows before the call it returns 5.
   */
  public int newRow() {
    addRow(createRow());
    return getRowCount() - 1;
  }
  
  /**
   * The index may range from 0 to getRowCount(); the list throws outside that range.
   */
  public int newRow(int index) {
    insertRow(index, createRow());
    return index;
  }
  
  /**
   * The width is the column count at creation time; later column changes resize the row only
   * through increaseColumn or decreaseColumn.
   */
  DataRow createRow() {
    return new DataRow(getColumnCount());
  }
  
  public int getRowCount() {
    return this.rowList.size();
  }
  
  /**
   * Copies the source's cells and row type, but fires no event and makes no snapshot; copyData
   * relies on this to reproduce rows as they are.
   */
  void copyRow(DataRow source) {
    DataRow row = createRow();
    row.copyFrom(source);
    row.setType(source.getType());
    this.rowList.add(row);
  }
  
  /**
   * Replaces the row at index in place, keeping the source's type, without events or snapshots.
   */
  void copyRow(int index, DataRow source) {
    DataRow row = createRow();
    row.copyFrom(source);
    row.setType(source.getType());
    this.rowList.set(index, row);
  }
  
  /**
   * The index must refer to a live row, because getRow returns null for any other index.
   */
  public int getRowType(int index) {
    return getRow(index).getType();
  }
  
  /**
   * While tracking, the target type drives the snapshot list: moving to updated adds a blank
   * snapshot, moving away from updated clears it, and deleted removes the live row into
   * removedRowList according to its current type. Without tracking the type is set directly.
   */
  public void setRowType(int index, int rowType) {
    DataRow row = getRow(index);
    if (isStoreDataChanges()) {
      int oldRowType = row.getType();
      if (oldRowType == ROW_TYPE_NORMAL) {
        if (rowType == ROW_TYPE_NORMAL)
          return; 
        if (rowType == ROW_TYPE_INSERTED) {
          row.setType(ROW_TYPE_INSERTED);
        } else if (rowType == ROW_TYPE_UPDATED) {
          row.setType(ROW_TYPE_UPDATED);
          // newSavedRow stores a blank row, not a copy of the current values, so the original must
          // be supplied through setSavedData if it is needed.
          newSavedRow(index);
        } else if (rowType == ROW_TYPE_DELETED) {
          removeRow(index);
        } 
      } else if (oldRowType == ROW_TYPE_INSERTED) {
        if (rowType == ROW_TYPE_NORMAL) {
          row.setType(ROW_TYPE_NORMAL);
        } else if (rowType == ROW_TYPE_INSERTED) {
          return;
        } 
        if (rowType == ROW_TYPE_UPDATED) {
          row.setType(ROW_TYPE_UPDATED);
          newSavedRow(index);
        } else if (rowType == ROW_TYPE_DELETED) {
          removeRow(index);
        } 
      } else if (oldRowType == ROW_TYPE_UPDATED) {
        if (rowType == ROW_TYPE_NORMAL) {
          row.setType(ROW_TYPE_NORMAL);
          // clearSavedRow nulls the slot instead of removing it, so the snapshots of the later
          // rows keep their positions.
          clearSavedRow(index);
        } else if (rowType == ROW_TYPE_INSERTED) {
          row.setType(ROW_TYPE_INSERTED);
          clearSavedRow(index);
        } else if (rowType == ROW_TYPE_UPDATED) {
          return;
        } 
        if (rowType == ROW_TYPE_DELETED)
          removeRow(index); 
      } 
    } else if (rowType == ROW_TYPE_NORMAL || rowType == ROW_TYPE_INSERTED || rowType == ROW_TYPE_UPDATED) {
      row.setType(rowType);
    } else if (rowType == ROW_TYPE_DELETED) {
      // isSave true keeps a deleted record even though tracking is off, unlike removeRow(int).
      removeRow(index, true);
    } 
  }
  
  /**
   * Checks in the order normal, inserted, updated, deleted; any other code throws
   * IllegalArgumentException.
   */
  public String getRowTypeName(int index) {
    int rowType = getRowType(index);
    if (rowType == ROW_TYPE_NORMAL)
      return "normal"; 
    if (rowType == ROW_TYPE_INSERTED)
      return "inserted"; 
    if (rowType == ROW_TYPE_UPDATED)
      return "updated"; 
    if (rowType == ROW_TYPE_DELETED)
      return "deleted"; 
    if (rowType == ROW_TYPE_REMOVED)
      return "removed"; 
    throw new IllegalArgumentException("Invalid row type: index=" + index + ", rowType=" + rowType);
  }
  
  /**
   * Unknown names, including null, throw IllegalArgumentException; "removed" resolves to the same
   * code as "deleted".
   */
  public void setRowTypeName(int index, String rowType) {
    if ("normal".equals(rowType)) {
      setRowType(index, ROW_TYPE_NORMAL);
    } else if ("inserted".equals(rowType)) {
      setRowType(index, ROW_TYPE_INSERTED);
    } else if ("updated".equals(rowType)) {
      setRowType(index, ROW_TYPE_UPDATED);
    } else if ("deleted".equals(rowType)) {
      setRowType(index, ROW_TYPE_DELETED);
    } else if ("removed".equals(rowType)) {
      setRowType(index, ROW_TYPE_REMOVED);
    } else {
      throw new IllegalArgumentException("Invalid row type: index=" + index + ", rowType=" + rowType);
    } 
  }
  
  /**
   * With getter checks on, an unknown name throws IllegalArgumentException. With them off, it
   * resolves to -1, and the converter receives null. The same pattern holds for every name-based
   * getter below.
   */
  public Object getObject(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getObject(rowIndex, indexOfColumn(columnName));
  }
  
  public String getString(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getString(rowIndex, indexOfColumn(columnName));
  }
  
  /**
   * The default is used only when the converter returns null for the cell.
   */
  public String getString(int rowIndex, String columnName, String defaultValue) {
    String value = getString(rowIndex, columnName);
    return (value == null) ? defaultValue : value;
  }
  
  public int getInt(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getInt(rowIndex, indexOfColumn(columnName));
  }
  
  public boolean getBoolean(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getBoolean(rowIndex, indexOfColumn(columnName));
  }
  
  public long getLong(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getLong(rowIndex, indexOfColumn(columnName));
  }
  
  public float getFloat(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getFloat(rowIndex, indexOfColumn(columnName));
  }
  
  public double getDouble(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getDouble(rowIndex, indexOfColumn(columnName));
  }
  
  public BigDecimal getBigDecimal(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getBigDecimal(rowIndex, indexOfColumn(columnName));
  }
  
  public BigDecimal getDecimal(int rowIndex, String columnName) {
    return getBigDecimal(rowIndex, columnName);
  }
  
  public Date getDateTime(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getDateTime(rowIndex, indexOfColumn(columnName));
  }
  
  public byte[] getBlob(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getBlob(rowIndex, indexOfColumn(columnName));
  }
  
  /**
   * getValue supplies the raw cell, or the constant header's value, and the converter decides what
   * object to return.
   */
  public Object getObject(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toObject(this, rowIndex, columnIndex, value);
  }
  
  /**
   * The column's data type, or 0 for an unknown column, and the charset let the converter format
   * bytes or typed values as text.
   */
  public String getString(int rowIndex, int columnIndex) {
    Object obj = getValue(rowIndex, columnIndex);
    ColumnHeader header = getColumn(columnIndex);
    int dataType = (header == null) ? 0 : header.getDataType();
    String charset = getCharset();
    return getCurrentDataConverter().toString(this, rowIndex, columnIndex, obj, dataType, charset);
  }
  
  public String getString(int rowIndex, int columnIndex, String defaultValue) {
    String value = getString(rowIndex, columnIndex);
    return (value == null) ? defaultValue : value;
  }
  
  public int getInt(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toInt(this, rowIndex, columnIndex, value);
  }
  
  public boolean getBoolean(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex, value);
  }
  
  public long getLong(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toLong(this, rowIndex, columnIndex, value);
  }
  
  public float getFloat(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toFloat(this, rowIndex, columnIndex, value);
  }
  
  public double getDouble(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toDouble(this, rowIndex, columnIndex, value);
  }
  
  public BigDecimal getBigDecimal(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toBigDecimal(this, rowIndex, columnIndex, value);
  }
  
  public BigDecimal getDecimal(int rowIndex, int columnIndex) {
    return getBigDecimal(rowIndex, columnIndex);
  }
  
  public Date getDateTime(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toDateTime(this, rowIndex, columnIndex, value);
  }
  
  public byte[] getBlob(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return getCurrentDataConverter().toBlob(this, rowIndex, columnIndex, value, getCharset());
  }
  
  /**
   * With setter checks on, which is the default, an unknown name throws IllegalArgumentException.
   * With them off it resolves to -1, and the index-based setter then returns without storing
   * anything. The same holds for every name-based setter below.
   */
  public void set(int rowIndex, String columnName, Object value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, String value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, int value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, boolean value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, long value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, float value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, double value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, BigDecimal value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, Date value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  public void set(int rowIndex, String columnName, byte[] value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    set(rowIndex, indexOfColumn(columnName), value);
  }
  
  /**
   * Checks the indices, looks up the header and row, and returns silently if either is missing. It
   * then snapshots the row while tracking, converts the value, stores it, and fires a cell-level
   * update event.
   */
  public void set(int rowIndex, int columnIndex, Object value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    // The snapshot must be taken before the write, otherwise the saved copy would already hold the
    // new value.
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      String charset = getCharset();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType, charset);
    } else {
      obj = value;
    } 
    // A constant column has no per-row cell, so the value replaces the header's single value and
    // changes what every row reads.
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * The String overload passes the charset to the converter, as the Object and byte[] overloads
   * do; the primitive overloads do not.
   */
  public void set(int rowIndex, int columnIndex, String value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      String charset = getCharset();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType, charset);
    } else {
      obj = value;
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Without conversion the primitive is boxed, so set(0, 1, 5) stores an Integer holding 5.
   */
  public void set(int rowIndex, int columnIndex, int value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
    } else {
      obj = new Integer(value);
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Without conversion, the shared Boolean.TRUE or Boolean.FALSE instance is stored.
   */
  public void set(int rowIndex, int columnIndex, boolean value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
    } else {
      obj = value ? Boolean.TRUE : Boolean.FALSE;
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Same flow as the int overload; without conversion a Long wrapper is stored.
   */
  public void set(int rowIndex, int columnIndex, long value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
    } else {
      obj = new Long(value);
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Same flow; without conversion a Float wrapper is stored.
   */
  public void set(int rowIndex, int columnIndex, float value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
    } else {
      obj = new Float(value);
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Same flow; without conversion a Double wrapper is stored.
   */
  public void set(int rowIndex, int columnIndex, double value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
    } else {
      obj = new Double(value);
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Same flow; without conversion the BigDecimal reference is stored as given.
   */
  public void set(int rowIndex, int columnIndex, BigDecimal value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
    } else {
      obj = value;
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Same flow; without conversion the Date reference itself is stored, so later changes to that
   * Date object show up in the cell.
   */
  public void set(int rowIndex, int columnIndex, Date value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType);
    } else {
      obj = value;
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Same flow, with the charset passed to the converter; without conversion the array reference is
   * stored as given.
   */
  public void set(int rowIndex, int columnIndex, byte[] value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    DataRow row = getRow(rowIndex);
    if (header == null || row == null)
      return; 
    if (isStoreDataChanges())
      saveRow(rowIndex); 
    Object obj = null;
    if (isConvertingToDataType()) {
      DataSetDataConverter converter = getCurrentDataConverter();
      int dataType = header.getDataType();
      String charset = getCharset();
      obj = converter.convert(this, rowIndex, columnIndex, value, dataType, charset);
    } else {
      obj = value;
    } 
    if (header.isConstant()) {
      header.setValue(obj);
    } else {
      row.set(columnIndex, obj);
    } 
    fireDataSetDataUpdated(rowIndex, rowIndex, columnIndex);
  }
  
  /**
   * Counts pending change history as data. After removing the only normal row while tracking,
   * rowList is empty but removedRowList holds one row, so this still returns true.
   */
  public boolean hasData() {
    return hasData(true);
  }
  
  public boolean hasData(boolean includeChangedData) {
    boolean hasNormalData = !this.rowList.isEmpty();
    if (includeChangedData)
      return (hasNormalData || hasDataChanges()); 
    return hasNormalData;
  }
  
  /**
   * Discards all change history along with the rows.
   */
  public void clearData() {
    clearData(false);
  }
  
  /**
   * With preserveChangedData and tracking on, the original values of normal and updated rows are
   * moved to removedRowList as deleted (3), inserted rows are dropped, and snapshots are cleared.
   * Without it, all change history is discarded first.
   */
  public void clearData(boolean preserveChangedData) {
    if (preserveChangedData) {
      int count = getRowCount();
      if (count > 0) {
        if (isStoreDataChanges()) {
          for (int i = 0; i < count; i++) {
            DataRow row = getRow(i);
            int rowType = row.getType();
            if (rowType == ROW_TYPE_NORMAL) {
              // addRemovedRow re-tags the live row as deleted; inserted rows fall through both
              // branches and are dropped.
              addRemovedRow(row);
            } else if (rowType == ROW_TYPE_UPDATED) {
              addRemovedRow(getSavedRow(i));
            } 
          } 
          // Ensures the list exists before clear() is called, because tracking may have been
          // started without it.
          checkSavedRowList();
          this.savedRowList.clear();
        } 
        this.rowList.clear();
        // One event covers the whole former range, for example rows 0 to 9 when 10 rows were
        // present.
        fireDataSetRowRemoved(0, count - 1);
      } 
    } else {
      // clearDataChanges runs before the rows are dropped; its reset of row types to normal
      // touches rows that are discarded right after.
      clearDataChanges();
      int count = getRowCount();
      if (count > 0) {
        this.rowList.clear();
        fireDataSetRowRemoved(0, count - 1);
      } 
    } 
  }
  
  /**
   * Clearing data first means the structure can be dropped even when changeStructureWithData is
   * false. The structure event fires only if there were columns.
   */
  public void clear() {
    clearData();
    int count = this.columnList.size();
    if (count == 0)
      return; 
    this.columnList.clear();
    this.columnMap.clear();
    fireDataSetStructureChanged();
  }
  
  /**
   * Replaces the target's columns, and by default its data, with copies of this set's.
   */
  public void copyTo(DataSet target) {
    copyTo(target, true);
  }
  
  public void copyTo(DataSet target, boolean copyData) {
    copy(this, target, copyData);
  }
  
  public void copyFrom(DataSet source) {
    copyFrom(source, true);
  }
  
  public void copyFrom(DataSet source, boolean copyData) {
    copy(source, this, copyData);
  }
  
  /**
   * preserveData defaults to false, so the target's existing rows and change history are cleared
   * before this set's rows are appended.
   */
  public void copyDataTo(DataSet target) {
    copyDataTo(target, false);
  }
  
  public void copyDataTo(DataSet target, boolean preserveData) {
    copyData(this, target, preserveData);
  }
  
  public void copyDataFrom(DataSet source) {
    copyDataFrom(source, false);
  }
  
  public void copyDataFrom(DataSet source, boolean preserveData) {
    copyData(source, this, preserveData);
  }
  
  public void startStoreDataChanges() {
    startStoreDataChanges(false);
  }
  
  /**
   * Creates the change lists if needed. Unless preserveData is true, clears existing history,
   * which resets every live row to normal, so the current contents become the new baseline.
   */
  public void startStoreDataChanges(boolean preserveData) {
    this.isStoreDataChanges = true;
    if (this.savedRowList == null)
      this.savedRowList = createRowList(); 
    if (this.removedRowList == null)
      this.removedRowList = createRowList(); 
    if (!preserveData)
      clearDataChanges(); 
  }
  
  public void stopStoreDataChanges() {
    stopStoreDataChanges(true);
  }
  
  /**
   * The default keeps the recorded history so it can still be read after tracking stops; only
   * later edits go unrecorded.
   */
  public void stopStoreDataChanges(boolean preserveData) {
    if (this.isStoreDataChanges)
      this.isStoreDataChanges = false; 
    if (!preserveData)
      clearDataChanges(); 
  }
  
  public boolean isStoreDataChanges() {
    return this.isStoreDataChanges;
  }
  
  /**
   * Inserted rows alone do not count: after newRow() on a fresh tracked set this returns false
   * while hasData() returns true.
   */
  public boolean hasDataChanges() {
    return (hasSavedData() || hasRemovedData());
  }
  
  public void clearDataChanges() {
    clearSavedData();
    clearRemovedData();
  }
  
  /**
   * The savepoint methods are plain aliases for starting and stopping change tracking with the
   * same preserveData defaults.
   */
  public void setSavepoint() {
    startStoreDataChanges();
  }
  
  public void setSavepoint(boolean preserveData) {
    startStoreDataChanges(preserveData);
  }
  
  public void releaseSavepoint() {
    stopStoreDataChanges();
  }
  
  public void releaseSavepoint(boolean preserveData) {
    stopStoreDataChanges(preserveData);
  }
  
  public boolean hasSavepoint() {
    return isStoreDataChanges();
  }
  
  void rollback() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * hasChangedData and clearChangedData are aliases for hasDataChanges and clearDataChanges.
   */
  public boolean hasChangedData() {
    return hasDataChanges();
  }
  
  public void clearChangedData() {
    clearDataChanges();
  }
  
  /**
   * Returns null when no list exists or when index is past its end, which covers rows that have
   * never been snapshotted.
   */
  DataRow getSavedRow(int index) {
    if (this.savedRowList == null || index >= this.savedRowList.size()) {
      getLogger();
      if (this.log.isDebugEnabled()) {
        int savedRowCount = (this.savedRowList == null) ? -1 : this.savedRowList.size();
        this.log.debug("getSavedRow(int): index=" + index + ", savedRowCount=" + savedRowCount);
      } 
      return null;
    } 
    return (DataRow)this.savedRowList.get(index);
  }
  
  /**
   * Pads the gap with nulls before storing: with a list of size 2 and index 5, count is 3, so
   * nulls fill positions 2 to 4 and the row lands at 5.
   */
  void setSavedRow(int index, DataRow row) {
    checkSavedRowList();
    int count = index - this.savedRowList.size();
    if (count < 0) {
      this.savedRowList.set(index, row);
    } else if (count > 0) {
      for (int i = 0; i < count; i++)
        this.savedRowList.add(null); 
      this.savedRowList.add(row);
    } else {
      this.savedRowList.add(row);
    } 
  }
  
  /**
   * A null insert shifts entries only when index falls inside the list. A non-null row beyond the
   * end is padded into place like setSavedRow, with nulls for any gap.
   */
  void insertSavedRow(int index, DataRow row) {
    checkSavedRowList();
    int delta = index - this.savedRowList.size();
    if (row == null) {
      if (delta < 0)
        this.savedRowList.add(index, null); 
    } else if (delta < 0) {
      this.savedRowList.add(index, row);
    } else {
      for (int i = 0; i < delta; i++)
        this.savedRowList.add(null); 
      this.savedRowList.add(row);
    } 
  }
  
  /**
   * Removing, not nulling, shifts the following snapshots down by one, matching the shift in
   * rowList when a live row is removed.
   */
  DataRow removeSavedRow(int index) {
    if (this.savedRowList == null || index >= this.savedRowList.size()) {
      getLogger();
      if (this.log.isDebugEnabled()) {
        int savedRowCount = (this.savedRowList == null) ? -1 : this.savedRowList.size();
        this.log.debug("removeSavedRow(int): index=" + index + ", savedRowCount=" + savedRowCount);
      } 
      return null;
    } 
    return (DataRow)this.savedRowList.remove(index);
  }
  
  /**
   * Returns the previous snapshot, or null when the index is beyond the list.
   */
  DataRow clearSavedRow(int index) {
    if (this.savedRowList == null || index >= this.savedRowList.size()) {
      getLogger();
      if (this.log.isDebugEnabled()) {
        int savedRowCount = (this.savedRowList == null) ? -1 : this.savedRowList.size();
        this.log.debug("clearSavedRow(int): index=" + index + ", savedRowCount=" + savedRowCount);
      } 
      return null;
    } 
    return (DataRow)this.savedRowList.set(index, null);
  }
  
  /**
   * Stores a blank row of the current column width as the snapshot and returns it so callers can
   * fill it.
   */
  DataRow newSavedRow(int index) {
    DataRow row = createRow();
    setSavedRow(index, row);
    return row;
  }
  
  /**
   * True only for a non-null entry; positions beyond the list count as having no snapshot.
   */
  public boolean hasSavedRow(int index) {
    if (this.savedRowList == null || index >= this.savedRowList.size())
      return false; 
    return (this.savedRowList.get(index) != null);
  }
  
  /**
   * Counts non-null entries rather than list size, so [null, row, null] gives 1.
   */
  public int getSavedRowCount() {
    int count = (this.savedRowList == null) ? 0 : this.savedRowList.size();
    if (count == 0)
      return 0; 
    int n = 0;
    for (int i = 0; i < count; i++) {
      if (this.savedRowList.get(i) != null)
        n++; 
    } 
    return n;
  }
  
  /**
   * Stores a copy with the source's type at index, padding with nulls if needed.
   */
  void copySavedRow(int index, DataRow source) {
    DataRow row = createRow();
    row.copyFrom(source);
    row.setType(source.getType());
    setSavedRow(index, row);
  }
  
  /**
   * Resets every live row to normal, including inserted ones, before dropping the snapshots;
   * removedRowList is left as it is.
   */
  public void clearSavedData() {
    if (this.savedRowList != null) {
      int rowCount = getRowCount();
      for (int i = 0; i < rowCount; i++)
        getRow(i).setType(ROW_TYPE_NORMAL); 
      this.savedRowList.clear();
    } 
  }
  
  public boolean hasSavedData() {
    return (getSavedRowCount() > 0);
  }
  
  /**
   * The saved-data getters mirror the live getters but read the snapshot at the same row index.
   */
  public Object getSavedData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedData(rowIndex, indexOfColumn(columnName));
  }
  
  public String getSavedStringData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedStringData(rowIndex, indexOfColumn(columnName));
  }
  
  public String getSavedStringData(int rowIndex, String columnName, String defaultValue) {
    String value = getSavedStringData(rowIndex, columnName);
    return (value == null) ? defaultValue : value;
  }
  
  public int getSavedIntData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedIntData(rowIndex, indexOfColumn(columnName));
  }
  
  public boolean getSavedBooleanData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedBooleanData(rowIndex, indexOfColumn(columnName));
  }
  
  public long getSavedLongData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedLongData(rowIndex, indexOfColumn(columnName));
  }
  
  public float getSavedFloatData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedFloatData(rowIndex, indexOfColumn(columnName));
  }
  
  public double getSavedDoubleData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedDoubleData(rowIndex, indexOfColumn(columnName));
  }
  
  public BigDecimal getSavedBigDecimalData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedBigDecimalData(rowIndex, indexOfColumn(columnName));
  }
  
  public BigDecimal getSavedDecimalData(int rowIndex, String columnName) {
    return getSavedBigDecimalData(rowIndex, columnName);
  }
  
  public Date getSavedDateTimeData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedDateTimeData(rowIndex, indexOfColumn(columnName));
  }
  
  public byte[] getSavedBlobData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getSavedBlobData(rowIndex, indexOfColumn(columnName));
  }
  
  /**
   * A constant column returns the header's current value, since constants are not stored per row.
   * A row without a snapshot gives null to the converter.
   */
  public Object getSavedData(int rowIndex, int columnIndex) {
    if (isCheckingGetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    if (header == null)
      return null; 
    if (header.isConstant())
      return header.getValue(); 
    DataRow row = getSavedRow(rowIndex);
    return (row == null) ? null : row.get(columnIndex);
  }
  
  /**
   * Formats the snapshot value with the live column's current data type and charset.
   */
  public String getSavedStringData(int rowIndex, int columnIndex) {
    Object obj = getSavedData(rowIndex, columnIndex);
    ColumnHeader header = getColumn(columnIndex);
    int dataType = (header == null) ? 0 : header.getDataType();
    String charset = getCharset();
    return getCurrentDataConverter().toString(this, rowIndex, columnIndex, obj, dataType, charset);
  }
  
  public String getSavedStringData(int rowIndex, int columnIndex, String defaultValue) {
    String value = getSavedStringData(rowIndex, columnIndex);
    return (value == null) ? defaultValue : value;
  }
  
  public int getSavedIntData(int rowIndex, int columnIndex) {
    Object value = getSavedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toInt(this, rowIndex, columnIndex, value);
  }
  
  public boolean getSavedBooleanData(int rowIndex, int columnIndex) {
    Object value = getSavedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex, value);
  }
  
  public long getSavedLongData(int rowIndex, int columnIndex) {
    Object value = getSavedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toLong(this, rowIndex, columnIndex, value);
  }
  
  public float getSavedFloatData(int rowIndex, int columnIndex) {
    Object value = getSavedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toFloat(this, rowIndex, columnIndex, value);
  }
  
  public double getSavedDoubleData(int rowIndex, int columnIndex) {
    Object value = getSavedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toDouble(this, rowIndex, columnIndex, value);
  }
  
  public BigDecimal getSavedBigDecimalData(int rowIndex, int columnIndex) {
    Object value = getSavedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toBigDecimal(this, rowIndex, columnIndex, value);
  }
  
  public BigDecimal getSavedDecimalData(int rowIndex, int columnIndex) {
    return getSavedBigDecimalData(rowIndex, columnIndex);
  }
  
  public Date getSavedDateTimeData(int rowIndex, int columnIndex) {
    Object value = getSavedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toDateTime(this, rowIndex, columnIndex, value);
  }
  
  public byte[] getSavedBlobData(int rowIndex, int columnIndex) {
    Object value = getSavedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toBlob(this, rowIndex, columnIndex, value);
  }
  
  public void setSavedData(int rowIndex, String columnName, Object value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    setSavedData(rowIndex, indexOfColumn(columnName), value);
  }
  
  /**
   * Creates a blank snapshot when none exists. The value is stored raw without conversion, and the
   * live row's type and listeners are untouched.
   */
  public void setSavedData(int rowIndex, int columnIndex, Object value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    DataRow row = getSavedRow(rowIndex);
    if (row == null)
      row = newSavedRow(rowIndex); 
    row.set(columnIndex, value);
  }
  
  /**
   * Returns null when no list exists or when index is past its end.
   */
  DataRow getRemovedRow(int index) {
    if (this.removedRowList == null || index >= this.removedRowList.size()) {
      getLogger();
      if (this.log.isDebugEnabled()) {
        int removedRowCount = (this.removedRowList == null) ? -1 : this.removedRowList.size();
        this.log.debug("getRemovedRow(int): index=" + index + ", removedRowCount=" + removedRowCount);
      } 
      return null;
    } 
    return (DataRow)this.removedRowList.get(index);
  }
  
  /**
   * Every row added here is re-tagged deleted, whatever type it had.
   */
  void addRemovedRow(DataRow row) {
    checkRemovedRowList();
    row.setType(ROW_TYPE_DELETED);
    this.removedRowList.add(row);
  }
  
  /**
   * Appends a blank row without setting its type and returns its index in the removed list.
   */
  public int newRemovedRow() {
    checkRemovedRowList();
    DataRow row = createRow();
    this.removedRowList.add(row);
    return this.removedRowList.size() - 1;
  }
  
  public int getRemovedRowCount() {
    return (this.removedRowList == null) ? 0 : this.removedRowList.size();
  }
  
  /**
   * The copied source type is immediately replaced by deleted inside addRemovedRow.
   */
  void copyRemovedRow(DataRow source) {
    DataRow row = createRow();
    row.copyFrom(source);
    row.setType(source.getType());
    addRemovedRow(row);
  }
  
  /**
   * Leaves live row types and snapshots unchanged.
   */
  public void clearRemovedData() {
    if (this.removedRowList != null)
      this.removedRowList.clear(); 
  }
  
  public boolean hasRemovedData() {
    return (getRemovedRowCount() > 0);
  }
  
  /**
   * The removed-data getters mirror the live getters but index into removedRowList.
   */
  public Object getRemovedData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedData(rowIndex, indexOfColumn(columnName));
  }
  
  public String getRemovedStringData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedStringData(rowIndex, indexOfColumn(columnName));
  }
  
  public String getRemovedStringData(int rowIndex, String columnName, String defaultValue) {
    String value = getRemovedStringData(rowIndex, columnName);
    return (value == null) ? defaultValue : value;
  }
  
  public int getRemovedIntData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedIntData(rowIndex, indexOfColumn(columnName));
  }
  
  public boolean getRemovedBooleanData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedBooleanData(rowIndex, indexOfColumn(columnName));
  }
  
  public long getRemovedLongData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedLongData(rowIndex, indexOfColumn(columnName));
  }
  
  public float getRemovedFloatData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedFloatData(rowIndex, indexOfColumn(columnName));
  }
  
  public double getRemovedDoubleData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedDoubleData(rowIndex, indexOfColumn(columnName));
  }
  
  public BigDecimal getRemovedBigDecimalData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedBigDecimalData(rowIndex, indexOfColumn(columnName));
  }
  
  public BigDecimal getRemovedDecimalData(int rowIndex, String columnName) {
    return getRemovedBigDecimalData(rowIndex, columnName);
  }
  
  public Date getRemovedDateTimeData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedDateTimeData(rowIndex, indexOfColumn(columnName));
  }
  
  public byte[] getRemovedBlobData(int rowIndex, String columnName) {
    if (isCheckingGetterDataIndex())
      checkColumnName(columnName); 
    return getRemovedBlobData(rowIndex, indexOfColumn(columnName));
  }
  
  /**
   * Bounds are checked against the removed list, not the live rows; constant columns still return
   * the header value.
   */
  public Object getRemovedData(int rowIndex, int columnIndex) {
    if (isCheckingGetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRemovedRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    if (header == null)
      return null; 
    if (header.isConstant())
      return header.getValue(); 
    DataRow row = getRemovedRow(rowIndex);
    return (row == null) ? null : row.get(columnIndex);
  }
  
  public String getRemovedStringData(int rowIndex, int columnIndex) {
    Object obj = getRemovedData(rowIndex, columnIndex);
    ColumnHeader header = getColumn(columnIndex);
    int dataType = (header == null) ? 0 : header.getDataType();
    String charset = getCharset();
    return getCurrentDataConverter().toString(this, rowIndex, columnIndex, obj, dataType, charset);
  }
  
  public String getRemovedStringData(int rowIndex, int columnIndex, String defaultValue) {
    String value = getRemovedStringData(rowIndex, columnIndex);
    return (value == null) ? defaultValue : value;
  }
  
  public int getRemovedIntData(int rowIndex, int columnIndex) {
    Object value = getRemovedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toInt(this, rowIndex, columnIndex, value);
  }
  
  public boolean getRemovedBooleanData(int rowIndex, int columnIndex) {
    Object value = getRemovedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toBoolean(this, rowIndex, columnIndex, value);
  }
  
  public long getRemovedLongData(int rowIndex, int columnIndex) {
    Object value = getRemovedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toLong(this, rowIndex, columnIndex, value);
  }
  
  public float getRemovedFloatData(int rowIndex, int columnIndex) {
    Object value = getRemovedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toFloat(this, rowIndex, columnIndex, value);
  }
  
  public double getRemovedDoubleData(int rowIndex, int columnIndex) {
    Object value = getRemovedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toDouble(this, rowIndex, columnIndex, value);
  }
  
  public BigDecimal getRemovedBigDecimalData(int rowIndex, int columnIndex) {
    Object value = getRemovedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toBigDecimal(this, rowIndex, columnIndex, value);
  }
  
  public BigDecimal getRemovedDecimalData(int rowIndex, int columnIndex) {
    return getRemovedBigDecimalData(rowIndex, columnIndex);
  }
  
  public Date getRemovedDateTimeData(int rowIndex, int columnIndex) {
    Object value = getRemovedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toDateTime(this, rowIndex, columnIndex, value);
  }
  
  public byte[] getRemovedBlobData(int rowIndex, int columnIndex) {
    Object value = getRemovedData(rowIndex, columnIndex);
    return getCurrentDataConverter().toBlob(this, rowIndex, columnIndex, value);
  }
  
  public void setRemovedData(int rowIndex, String columnName, Object value) {
    if (isCheckingSetterDataIndex())
      checkColumnName(columnName); 
    setRemovedData(rowIndex, indexOfColumn(columnName), value);
  }
  
  /**
   * Stores the value raw without conversion; the row must already exist in the removed list.
   */
  public void setRemovedData(int rowIndex, int columnIndex, Object value) {
    if (isCheckingSetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRemovedRowIndex(rowIndex);
    } 
    DataRow row = getRemovedRow(rowIndex);
    row.set(columnIndex, value);
  }
  
  /**
   * Creates the listener list on first use; the same listener can be registered more than once.
   */
  public void addDataSetListener(DataSetListener listener) {
    if (this.listenerList == null)
      this.listenerList = new EventListenerList(); 
    getLogger();
    if (this.log.isDebugEnabled())
      this.log.debug("addDataSetListener: " + listener); 
    this.listenerList.add(DataSetListener.class, listener);
  }
  
  /**
   * With no listeners registered, it only logs and returns.
   */
  public void removeDataSetListener(DataSetListener listener) {
    if (this.listenerList == null || this.listenerList.getListenerCount() == 0) {
      int listenerCount = (this.listenerList == null) ? -1 : this.listenerList.getListenerCount();
      getLogger();
      if (this.log.isDebugEnabled())
        this.log.debug("removeDataSetListener: listenerCount=" + listenerCount + ", listener=" + listener); 
      return;
    } 
    getLogger();
    if (this.log.isDebugEnabled())
      this.log.debug("removeDataSetListener=" + listener); 
    this.listenerList.remove(DataSetListener.class, listener);
  }
  
  /**
   * Logs and returns null if clone throws CloneNotSupportedException.
   */
  public DataSet getClone() {
    try {
      return (DataSet)clone();
    } catch (CloneNotSupportedException ex) {
      getLogger();
      if (this.log.isErrorEnabled())
        this.log.error("Could not clone", ex); 
      return null;
    } 
  }
  
  /**
   * The lists are new, but the rows and headers in them are shared with the original. columnMap is
   * copied. Listeners and converters are shared, because super.clone copies references.
   */
  public Object clone() throws CloneNotSupportedException {
    // The casts require every list to be an ArrayList, as createColumnList and createRowList
    // produce here. The lists are copied shallowly.
    DataSet ds = (DataSet)super.clone();
    ds.columnList = (List)((ArrayList)this.columnList).clone();
    ds.columnMap = new HashMap(this.columnMap);
    ds.rowList = (List)((ArrayList)this.rowList).clone();
    ds.savedRowList = (this.savedRowList == null) ? null : (List)((ArrayList)this.savedRowList).clone();
    ds.removedRowList = (this.removedRowList == null) ? null : (List)((ArrayList)this.removedRowList).clone();
    return ds;
  }
  
  /**
   * Compares configuration flags, name, alias, charset and both converter fields, then the headers
   * and the live, saved and removed rows; listeners take no part.
   */
  public boolean equals(Object obj) {
    if (obj instanceof DataSet) {
      DataSet another = (DataSet)obj;
      return (equalsName(another) && 
        equalsAlias(another) && 
        equalsCharset(another) && 
        this.saveType == another.saveType && 
        this.isStoreDataChanges == another.isStoreDataChanges && 
        this.isCheckingGetterDataIndex == another.isCheckingGetterDataIndex && 
        this.isCheckingSetterDataIndex == another.isCheckingSetterDataIndex && 
        this.changeStructureWithData == another.changeStructureWithData && 
        this.isConvertingToDataType == another.isConvertingToDataType && 
        equalsDataConverter(another) && 
        equalsDefaultDataConverter(another) && 
        equalsStructure(another) && 
        equalsData(another));
    } 
    return false;
  }
  
  /**
   * Headers are compared pairwise by position with ColumnHeader.equals, so the same columns in
   * another order are not equal.
   */
  public boolean equalsStructure(DataSet another) {
    if (another == null)
      return false; 
    if (getColumnCount() != another.getColumnCount())
      return false; 
    int columnCount = getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      if (!getColumn(i).equals(another.getColumn(i)))
        return false; 
    } 
    return true;
  }
  
  public boolean equalsData(DataSet another) {
    return equalsData(another, true);
  }
  
  public boolean hasSameSchemaWith(DataSet another) {
    return equalsStructure(another);
  }
  
  /**
   * Compares only live values by their toString forms, so Integer 5 and String "5" match; row
   * types, snapshots and removed rows are ignored.
   */
  public boolean hasSameDataWith(DataSet another) {
    if (another == null)
      return false; 
    if (getColumnCount() != another.getColumnCount())
      return false; 
    if (getRowCount() != another.getRowCount())
      return false; 
    int rowCount = getRowCount();
    int columnCount = getColumnCount();
    for (int i = 0; i < rowCount; i++) {
      for (int j = 0; j < columnCount; j++) {
        Object obj = getValue(i, j);
        Object anotherObj = another.getValue(i, j);
        if (obj == null || anotherObj == null) {
          if (obj != anotherObj)
            return false; 
        } else if (!obj.toString().equals(anotherObj.toString())) {
          return false;
        } 
      } 
    } 
    return true;
  }
  
  /**
   * Reads through the XML deserializer directly into this instance. On PlatformException it logs
   * and returns false, and any rows already read stay in place.
   */
  public boolean loadXml(String xml) {
    StringReader in = new StringReader(xml);
    try {
      PlatformXmlDataDeserializer deserializer = new PlatformXmlDataDeserializer();
      deserializer.readData(in, this);
      return true;
    } catch (PlatformException ex) {
      getLogger();
      if (this.log.isErrorEnabled())
        this.log.error("Could not load xml", ex); 
      return false;
    } finally {
      in.close();
    } 
  }
  
  /**
   * Returns null rather than throwing when serialization fails.
   */
  public String saveXml() {
    StringWriter out = new StringWriter();
    try {
      PlatformXmlDataSerializer serializer = new PlatformXmlDataSerializer();
      serializer.writeData(out, this);
      return out.toString();
    } catch (PlatformException ex) {
      getLogger();
      if (this.log.isErrorEnabled())
        this.log.error("Could not save xml", ex); 
      return null;
    } finally {
      try {
        out.close();
      } catch (IOException iOException) {}
    } 
  }
  
  /**
   * Same pattern as loadXml, using the SSV deserializer.
   */
  public boolean loadSsv(String ssv) {
    StringReader in = new StringReader(ssv);
    try {
      PlatformSsvDataDeserializer deserializer = new PlatformSsvDataDeserializer();
      deserializer.readData(in, this);
      return true;
    } catch (PlatformException ex) {
      getLogger();
      if (this.log.isErrorEnabled())
        this.log.error("Could not load ssv", ex); 
      return false;
    } finally {
      in.close();
    } 
  }
  
  /**
   * Same pattern as saveXml, using the SSV serializer.
   */
  public String saveSsv() {
    StringWriter out = new StringWriter();
    try {
      PlatformSsvDataSerializer serializer = new PlatformSsvDataSerializer();
      serializer.writeData(out, this);
      return out.toString();
    } catch (PlatformException ex) {
      getLogger();
      if (this.log.isErrorEnabled())
        this.log.error("Could not save ssv", ex); 
      return null;
    } finally {
      try {
        out.close();
      } catch (IOException iOException) {}
    } 
  }
  
  /**
   * EventListenerList keeps alternating class and listener entries, so the loop steps back two at
   * a time and notifies the most recently added listener first.
   */
  protected void fireDataSetStructureChanged() {
    if (this.listenerList == null || this.listenerList.getListenerCount() == 0)
      return; 
    DataSetEvent e = new DataSetEvent(this);
    Object[] listeners = this.listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == DataSetListener.class)
        ((DataSetListener)listeners[i + 1]).structureChanged(e); 
    } 
  }
  
  /**
   * A column of -1 marks a whole-row update, as setRow reports.
   */
  protected void fireDataSetDataUpdated(int firstRow, int lastRow) {
    if (this.listenerList == null || this.listenerList.getListenerCount() == 0)
      return; 
    fireDataSetDataUpdated(firstRow, lastRow, -1);
  }
  
  protected void fireDataSetDataUpdated(int firstRow, int lastRow, int column) {
    if (this.listenerList == null || this.listenerList.getListenerCount() == 0)
      return; 
    DataSetEvent e = new DataSetEvent(this, firstRow, lastRow, column);
    Object[] listeners = this.listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == DataSetListener.class)
        ((DataSetListener)listeners[i + 1]).dataUpdated(e); 
    } 
  }
  
  protected void fireDataSetRowInserted(int firstRow, int lastRow) {
    if (this.listenerList == null || this.listenerList.getListenerCount() == 0)
      return; 
    DataSetEvent e = new DataSetEvent(this, firstRow, lastRow);
    Object[] listeners = this.listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == DataSetListener.class)
        ((DataSetListener)listeners[i + 1]).rowInserted(e); 
    } 
  }
  
  protected void fireDataSetRowRemoved(int firstRow, int lastRow) {
    if (this.listenerList == null || this.listenerList.getListenerCount() == 0)
      return; 
    DataSetEvent e = new DataSetEvent(this, firstRow, lastRow);
    Object[] listeners = this.listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == DataSetListener.class)
        ((DataSetListener)listeners[i + 1]).rowRemoved(e); 
    } 
  }
  
  protected List getColumnList() {
    return this.columnList;
  }
  
  /**
   * Clearing the map makes the next name lookup rebuild positions from the new list.
   */
  protected void setColumnList(List columnList) {
    this.columnList = columnList;
    this.columnMap.clear();
  }
  
  List getRowList() {
    return this.rowList;
  }
  
  /**
   * Snapshots and removed rows are not adjusted, so the caller keeps savedRowList aligned with the
   * new rows.
   */
  void setRowList(List rowList) {
    this.rowList = rowList;
  }
  
  List getSavedRowList() {
    return this.savedRowList;
  }
  
  void setSavedRowList(List savedRowList) {
    this.savedRowList = savedRowList;
  }
  
  List getRemovedRowList() {
    return this.removedRowList;
  }
  
  void setRemovedRowList(List removedRowList) {
    this.removedRowList = removedRowList;
  }
  
  protected List createColumnList() {
    return new ArrayList();
  }
  
  List createRowList() {
    return new ArrayList();
  }
  
  /**
   * Header factories are protected so a subclass can supply its own ColumnHeader types for all add
   * and copy paths.
   */
  protected ColumnHeader createColumnHeader(String name, int dataType, int dataSize) {
    return new ColumnHeader(name, dataType, dataSize);
  }
  
  protected ColumnHeader createColumnHeader(String name, DataType dataType, int dataSize) {
    return new ColumnHeader(name, dataType, dataSize);
  }
  
  protected ConstantColumnHeader createConstantColumnHeader(String name, int dataType, int dataSize, Object value) {
    return new ConstantColumnHeader(name, value, dataType, dataSize);
  }
  
  protected ConstantColumnHeader createConstantColumnHeader(String name, DataType dataType, int dataSize, Object value) {
    return new ConstantColumnHeader(name, value, dataType, dataSize);
  }
  
  /**
   * A constant header short-circuits before the row lookup, so with index checks off an
   * out-of-range row still yields the constant value.
   */
  private Object getValue(int rowIndex, int columnIndex) {
    if (isCheckingGetterDataIndex()) {
      checkColumnIndex(columnIndex);
      checkRowIndex(rowIndex);
    } 
    ColumnHeader header = getColumn(columnIndex);
    if (header == null)
      return null; 
    if (header.isConstant())
      return header.getValue(); 
    DataRow row = getRow(rowIndex);
    return (row == null) ? null : row.get(columnIndex);
  }
  
  /**
   * Only a normal row gets a snapshot; inserted and updated rows keep what they have, so the first
   * original survives repeated edits. Other types are logged as a warning.
   */
  private void saveRow(int rowIndex) {
    DataRow row = getRow(rowIndex);
    int rowType = row.getType();
    if (rowType == ROW_TYPE_NORMAL) {
      DataRow oldRow = null;
      try {
        // The clone is taken before the type changes, so the snapshot keeps type normal while the
        // live row becomes updated.
        oldRow = (DataRow)row.clone();
        row.setType(ROW_TYPE_UPDATED);
        setSavedRow(rowIndex, oldRow);
      } catch (CloneNotSupportedException ex) {
        getLogger();
        if (this.log.isErrorEnabled())
          this.log.error("Could not clone: row=" + row, ex); 
        // If cloning fails, the cells are copied into a new row of the same size, which still
        // yields a usable snapshot.
        oldRow = new DataRow(row.size());
        row.copyTo(oldRow);
        row.setType(ROW_TYPE_UPDATED);
        setSavedRow(rowIndex, oldRow);
      } 
    } else if (rowType != ROW_TYPE_INSERTED && rowType != ROW_TYPE_UPDATED) {
      getLogger();
      if (this.log.isWarnEnabled())
        this.log.warn("saveRow(int): rowIndex=" + rowIndex + ", rowType=" + rowType); 
    } 
  }
  
  private void copy(DataSet source, DataSet target, boolean copyData) {
    // Clearing the target first, including its change history, leaves it with no data, so
    // copyColumn's data guard cannot throw.
    target.clear();
    int columnCount = source.getColumnCount();
    for (int i = 0; i < columnCount; i++)
      target.copyColumn(source.getColumn(i)); 
    if (copyData)
      copyData(source, target, true); 
  }
  
  /**
   * Saved snapshots are copied to the same index as their live row in the target, offset by the
   * number of rows the target already held.
   */
  private void copyData(DataSet source, DataSet target, boolean preserveData) {
    if (!preserveData)
      target.clearData(); 
    int rowCount = source.getRowCount();
    // With 2 rows already in the target, the snapshot of source row 0 goes to target saved index
    // 2.
    int base = target.getRowCount();
    for (int i = 0; i < rowCount; i++) {
      target.copyRow(source.getRow(i));
      DataRow savedRow = source.getSavedRow(i);
      if (savedRow != null)
        target.copySavedRow(base + i, savedRow); 
    } 
    int removedRowCount = source.getRemovedRowCount();
    for (int i = 0; i < removedRowCount; i++)
      target.copyRemovedRow(source.getRemovedRow(i)); 
  }
  
  private boolean equalsName(DataSet another) {
    return (this.name == null) ? ((another.name == null)) : this.name.equals(another.name);
  }
  
  private boolean equalsAlias(DataSet another) {
    return (this.alias == null) ? ((another.alias == null)) : this.alias.equals(another.alias);
  }
  
  private boolean equalsCharset(DataSet another) {
    return (this.charset == null) ? ((another.charset == null)) : this.charset.equals(another.charset);
  }
  
  private boolean equalsDataConverter(DataSet another) {
    return (this.dataConverter == null) ? ((another.dataConverter == null)) : this.dataConverter.equals(another.dataConverter);
  }
  
  private boolean equalsDefaultDataConverter(DataSet another) {
    return (this.defaultDataConverter == null) ? ((another.defaultDataConverter == null)) : this.defaultDataConverter.equals(another.defaultDataConverter);
  }
  
  /**
   * Updated rows also compare their snapshots, and removed rows are compared pairwise in order.
   */
  private boolean equalsData(DataSet another, boolean isCheckingSavedData) {
    if (another == null)
      return false; 
    if (getColumnCount() != another.getColumnCount())
      return false; 
    if (getRowCount() != another.getRowCount())
      return false; 
    if (isCheckingSavedData && 
      getRemovedRowCount() != another.getRemovedRowCount())
      return false; 
    int rowCount = getRowCount();
    int i;
    for (i = 0; i < rowCount; i++) {
      if (!getRow(i).equals(another.getRow(i)))
        return false; 
      if (isCheckingSavedData && getRow(i).getType() == ROW_TYPE_UPDATED)
        if (!getSavedRow(i).equals(another.getSavedRow(i)))
          return false;  
    } 
    if (isCheckingSavedData) {
      int removedRowCount = getRemovedRowCount();
      for (i = 0; i < removedRowCount; i++) {
        if (!getRemovedRow(i).equals(another.getRemovedRow(i)))
          return false; 
      } 
    } 
    return true;
  }
  
  /**
   * Empty names always fail. A name of only spaces fails, as "   " does, while " a" passes because
   * trimming leaves text. The strict character rule applies only when the name-check property is
   * true.
   */
  private void checkName(String name, boolean checkNull) {
    if (name == null) {
      if (checkNull)
        throw new IllegalArgumentException("No name specified"); 
      return;
    } 
    if ("".equals(name))
      throw new IllegalArgumentException("No name specified"); 
    if (name.charAt(0) == ' ' && 
      "".equals(name.trim()))
      throw new IllegalArgumentException("Invalid name: \"" + name + "\""); 
    if (PlatformGlobals.getBooleanProperty("platform.data.DataSet.namecheck", false))
      checkNaming(name); 
  }
  
  private void checkAlias(String alias) {
    if (alias == null)
      return; 
    if ("".equals(alias))
      throw new IllegalArgumentException("No alias specified"); 
    if (alias.charAt(0) == ' ' && 
      "".equals(alias.trim()))
      throw new IllegalArgumentException("Invalid alias: \"" + alias + "\""); 
    if (PlatformGlobals.getBooleanProperty("platform.data.DataSet.namecheck", false))
      checkNaming(alias); 
  }
  
  /**
   * The first character must be an ASCII letter, '_' or '$'; later ones may also be digits or '-'.
   * So "order-1" passes and "1order" fails. Empty names never reach here because checkName and
   * checkAlias reject them first.
   */
  private void checkNaming(String name) {
    if (name == null)
      return; 
    char[] chars = name.toCharArray();
    int count = chars.length;
    char ch = chars[0];
    if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != '_' && ch != '$')
      throw new IllegalArgumentException("Invalid name: \"" + name + "\""); 
    for (int i = 1; i < count; i++) {
      ch = chars[i];
      if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != '_' && ch != '$' && ch != '-')
        throw new IllegalArgumentException("Invalid name: \"" + name + "\""); 
    } 
  }
  
  private void checkSavedRowList() {
    if (this.savedRowList == null)
      this.savedRowList = createRowList(); 
  }
  
  private void checkRemovedRowList() {
    if (this.removedRowList == null)
      this.removedRowList = createRowList(); 
  }
  
  /**
   * Rebuilds only when columns exist and the cache is empty. If duplicate names were allowed, the
   * later position overwrites the earlier one.
   */
  private void checkColumnMap() {
    if (!this.columnList.isEmpty() && this.columnMap.isEmpty()) {
      Iterator iter = this.columnList.iterator();
      int i = 0;
      while (iter.hasNext()) {
        ColumnHeader header = (ColumnHeader)iter.next();
        String name = header.getName();
        this.columnMap.put(name, new Integer(i));
        i++;
      } 
    } 
  }
  
  private boolean containsColumn(int index) {
    return containsColumn(index, false);
  }
  
  /**
   * With increase true, the size itself counts as a valid insertion position: 3 columns accept 0
   * to 3 instead of 0 to 2.
   */
  private boolean containsColumn(int index, boolean increase) {
    int max = increase ? this.columnList.size() : (this.columnList.size() - 1);
    return (index >= 0 && index <= max);
  }
  
  private boolean containsRow(int index) {
    return (index >= 0 && index < this.rowList.size());
  }
  
  private boolean containsRemovedRow(int index) {
    return (index >= 0 && index < getRemovedRowCount());
  }
  
  private void checkColumnName(String columnName) {
    if (!containsColumn(columnName))
      throw new IllegalArgumentException("Invalid column name: " + columnName); 
  }
  
  private void checkColumnIndex(int columnIndex) {
    if (!containsColumn(columnIndex))
      throw new IndexOutOfBoundsException("Invalid column index value: columnIndex=" + columnIndex + ", columnCount=" + getColumnCount()); 
  }
  
  /**
   * On by default through the property. The index argument lets setColumn keep a header's name at
   * its own position.
   */
  private void checkDuplicatedColumn(ColumnHeader header, int index, String command) {
    if (PlatformGlobals.getBooleanProperty("platform.data.DataSet.duplicatedcolumnnamecheck", true)) {
      String name = header.getName();
      int duplicatedIndex = indexOfColumn(name);
      if (duplicatedIndex != -1 && duplicatedIndex != index)
        throw new IllegalStateException("Unable to " + command + " column: duplicatedName=" + name + ", duplicatedIndex=" + duplicatedIndex); 
    } 
  }
  
  private void checkRowIndex(int rowIndex) {
    if (!containsRow(rowIndex))
      throw new IndexOutOfBoundsException("Invalid row index value: rowIndex=" + rowIndex + ", rowCount=" + getRowCount()); 
  }
  
  private void checkRemovedRowIndex(int rowIndex) {
    if (!containsRemovedRow(rowIndex))
      throw new IndexOutOfBoundsException("Invalid removed row index value: removedRowIndex=" + rowIndex + ", removedRowCount=" + getRemovedRowCount()); 
  }
  
  /**
   * The map starts empty and checkColumnMap rebuilds it from the deserialized column list on the
   * first name lookup.
   */
  private void readObject(ObjectInputStream in) throws Exception {
    in.defaultReadObject();
    this.log = LogFactory.getLog(DataSet.class);
    this.columnMap = new HashMap();
  }
  
  /**
   * Lazily creates the logger, since the transient field is null after construction.
   */
  private void getLogger() {
    if (this.log == null)
      this.log = LogFactory.getLog(DataSet.class); 
  }
}
