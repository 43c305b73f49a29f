/*
 * Holds a compile-time flag, set false, for debug logging; not instantiable.
 */
package com.lansalix.xapi.util;

public class PlatformLog
{
    public static final boolean IS_ENABLED_DEBUG_LOG = false;

    private PlatformLog()
    {
    }
}
