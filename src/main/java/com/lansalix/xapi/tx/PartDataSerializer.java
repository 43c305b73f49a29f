/*
 * Declares a contract for writing Variable and DataSet values to either a byte stream or a
 * character writer, with setters for properties, charset and a DataTypeChanger; as an interface it
 * fixes only signatures and enforces no call order.
 */
package com.lansalix.xapi.tx;

import com.lansalix.xapi.data.DataSet;
import com.lansalix.xapi.data.Variable;

import java.io.OutputStream;
import java.io.Writer;

public abstract interface PartDataSerializer
{
    /**
     * Untyped key/value setting; which keys are accepted is left to each implementation.
     */
    public abstract void setProperty(String paramString, Object paramObject);

    public abstract void setCharset(String paramString);

    void setDataTypeChanger(DataTypeChanger paramDataTypeChanger);

    /**
     * Two output targets are offered, a byte stream here or a character writer below, and each may
     * raise PlatformException.
     */
    void setOutputStream(OutputStream paramOutputStream)
            throws PlatformException;

    void setWriter(Writer paramWriter)
            throws PlatformException;

    /**
     * Head and tail take no arguments, so whatever they emit depends only on state set through the
     * setters above.
     */
    void writeHead()
            throws PlatformException;

    void writeTail()
            throws PlatformException;

    void writeVariable(Variable paramVariable)
            throws PlatformException;

    void writeDataSet(DataSet paramDataSet)
            throws PlatformException;
}
