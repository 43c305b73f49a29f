/*
 * Contract for reading a PlatformData from either a byte stream or a character reader, with a
 * DataTypeChanger and a charset name passed to each read.
 */
package com.lansalix.xapi.tx;

import com.lansalix.xapi.data.PlatformData;

import java.io.InputStream;
import java.io.Reader;

public abstract interface DataDeserializer
{
  public abstract void setProperty(String name, Object value);

  public abstract PlatformData readData(InputStream in, DataTypeChanger changer, String charset)
    throws PlatformException;

  public abstract PlatformData readData(Reader reader, DataTypeChanger changer, String charset)
    throws PlatformException;
}
