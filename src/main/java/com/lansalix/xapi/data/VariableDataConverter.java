/*
 * Declares the contract for turning a value bound to a Variable into other Java forms: typed
 * getters such as toInt or toDateTime, and convert overloads that take the source in one of
 * several typed forms and choose the result by an int type code.
 */
package com.lansalix.xapi.data;

import java.math.BigDecimal;
import java.util.Date;

public abstract interface VariableDataConverter
{
  public abstract Object toObject(Variable variable, Object value);

  public abstract String toString(Variable variable, Object value);

  /**
   * Unlike the plain toString, this overload lets the caller pick the conversion target through
   * the int type code.
   */
  public abstract String toString(Variable variable, Object value, int type);

  /**
   * The charset argument names the text encoding used wherever characters and bytes are converted.
   */
  public abstract String toString(Variable variable, Object value, int type, String charset);

  public abstract int toInt(Variable variable, Object value);

  public abstract boolean toBoolean(Variable variable, Object value);

  public abstract long toLong(Variable variable, Object value);

  public abstract float toFloat(Variable variable, Object value);

  public abstract double toDouble(Variable variable, Object value);

  public abstract BigDecimal toBigDecimal(Variable variable, Object value);

  public abstract Date toDateTime(Variable variable, Object value);

  public abstract byte[] toBlob(Variable variable, Object value);

  public abstract byte[] toBlob(Variable variable, Object value, String charset);

  /**
   * The result is declared as Object, so callers must cast it to match the type code they passed.
   */
  public abstract Object convert(Variable variable, Object value, int type);

  public abstract Object convert(Variable variable, Object value, int type, String charset);

  /**
   * Java chooses among these overloads by the argument's static type, so a String held in an
   * Object variable reaches the Object overload.
   */
  public abstract Object convert(Variable variable, String value, int type);

  public abstract Object convert(Variable variable, String value, int type, String charset);

  public abstract Object convert(Variable variable, int value, int type);

  public abstract Object convert(Variable variable, boolean value, int type);

  public abstract Object convert(Variable variable, long value, int type);

  public abstract Object convert(Variable variable, float value, int type);

  public abstract Object convert(Variable variable, double value, int type);

  public abstract Object convert(Variable variable, BigDecimal value, int type);

  public abstract Object convert(Variable variable, Date value, int type);

  public abstract Object convert(Variable variable, byte[] value, int type);

  public abstract Object convert(Variable variable, byte[] value, int type, String charset);
}
