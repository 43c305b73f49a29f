/*
 * Declares the conversions between a DataSet's cell values and Java types. Every method also
 * receives the data set, row and column of the value, so an implementation can convert per cell.
 * The to* methods read a stored value out as one Java type. The convert overloads take a value of
 * a given Java type and produce an object for an int dataType code, with charset variants for text
 * and byte conversions.
 */
package com.lansalix.xapi.data;

import java.math.BigDecimal;
import java.util.Date;

public abstract interface DataSetDataConverter
{
  /**
   * Row value for the header rather than a data row; the same -1 is declared as
   * DataSetEvent.HEADER_ROW.
   */
  public static final int HEADER_ROW = -1;

  public abstract Object toObject(DataSet dataSet, int row, int column, Object value);

  public abstract String toString(DataSet dataSet, int row, int column, Object value);

  public abstract String toString(DataSet dataSet, int row, int column, Object value, int dataType);

  /**
   * The charset names the encoding used when the value passes between text and bytes.
   */
  public abstract String toString(DataSet dataSet, int row, int column, Object value, int dataType, String charset);

  public abstract int toInt(DataSet dataSet, int row, int column, Object value);

  public abstract boolean toBoolean(DataSet dataSet, int row, int column, Object value);

  public abstract long toLong(DataSet dataSet, int row, int column, Object value);

  public abstract float toFloat(DataSet dataSet, int row, int column, Object value);

  public abstract double toDouble(DataSet dataSet, int row, int column, Object value);

  public abstract BigDecimal toBigDecimal(DataSet dataSet, int row, int column, Object value);

  public abstract Date toDateTime(DataSet dataSet, int row, int column, Object value);

  public abstract byte[] toBlob(DataSet dataSet, int row, int column, Object value);

  public abstract byte[] toBlob(DataSet dataSet, int row, int column, Object value, String charset);

  /**
   * Overload resolution picks this Object form only when no typed overload below matches the
   * argument's static type; the primitive forms take values without boxing.
   */
  public abstract Object convert(DataSet dataSet, int row, int column, Object value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, Object value, int dataType, String charset);

  public abstract Object convert(DataSet dataSet, int row, int column, String value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, String value, int dataType, String charset);

  public abstract Object convert(DataSet dataSet, int row, int column, int value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, boolean value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, long value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, float value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, double value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, BigDecimal value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, Date value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, byte[] value, int dataType);

  public abstract Object convert(DataSet dataSet, int row, int column, byte[] value, int dataType, String charset);
}
