/*
 * Maps a named dataset's column and its current int type code to the type code to use.
 */
package com.lansalix.xapi.tx;

public abstract interface DataTypeChanger
{
  public abstract int getDataType(String datasetName, String columnName, int dataType);
}
