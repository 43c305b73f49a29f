/*
 * Contract for writing a PlatformData to either a byte stream or a character writer, with a
 * DataTypeChanger and a charset name given; failures surface as PlatformException.
 */
package com.lansalix.xapi.tx;

import com.lansalix.xapi.data.PlatformData;

import java.io.OutputStream;
import java.io.Writer;

public abstract interface DataSerializer
{
  public abstract void setProperty(String name, Object value);

  public abstract void writeData(OutputStream out, PlatformData data, DataTypeChanger changer, String charset)
    throws PlatformException;

  public abstract void writeData(Writer writer, PlatformData data, DataTypeChanger changer, String charset)
    throws PlatformException;
}
