/*
 * Describes a change to a DataSet as an inclusive row range plus one column, with -1 meaning every
 * column; all constructors chain to the four-argument one.
 */
package com.lansalix.xapi.data;

import java.util.EventObject;

public class DataSetEvent extends EventObject
{
  private static final long serialVersionUID = -2313453009224035681L;
  public static final int HEADER_ROW = -1;
  public static final int ALL_COLUMNS = -1;
  private int column;
  private int firstRow;
  private int lastRow;

  public DataSetEvent(DataSet source)
  {
    // Default covers rows 0 through Integer.MAX_VALUE and all columns, so it spans the whole data
    // set whatever its size.
    this(source, 0, 2147483647, -1);
  }

  public DataSetEvent(DataSet source, int row)
  {
    this(source, row, row, -1);
  }

  public DataSetEvent(DataSet source, int firstRow, int lastRow) {
    this(source, firstRow, lastRow, -1);
  }

  public DataSetEvent(DataSet source, int firstRow, int lastRow, int column) {
    super(source);

    this.firstRow = firstRow;
    this.lastRow = lastRow;
    this.column = column;
  }

  public int getFirstRow() {
    return this.firstRow;
  }

  public int getLastRow() {
    return this.lastRow;
  }

  public int getColumn() {
    return this.column;
  }
}
