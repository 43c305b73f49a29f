/*
 * Looks up log message text by key in the "log-strings" resource set for a given class, optionally
 * filling in one to four parameters or an array of them. Each overload taking an object forwards
 * to the matching Class overload with that object's runtime class. Each Class overload then gets a
 * StringResource through getResource and hands it the key and parameters unchanged. This class
 * keeps no state of its own and calls getResource anew on every lookup.
 */
package com.lansalix.xapi.util;

public class LogResource
{
    private static final String BUNDLE_NAME = "log-strings";

    /**
     * The runtime class, not the declared type, picks the resources, so a subclass instance
     * resolves against its own class; a null loggable throws NullPointerException at getClass().
     */
    public static String getString(Object loggable, String key)
    {
        return getString(loggable.getClass(), key);
    }

    public static String getString(Object loggable, String key, Object[] parameters)
    {
        return getString(loggable.getClass(), key, parameters);
    }

    public static String getString(Object loggable, String key, Object parameter)
    {
        return getString(loggable.getClass(), key, parameter);
    }

    public static String getString(Object loggable, String key, Object parameter1, Object parameter2)
    {
        return getString(loggable.getClass(), key, parameter1, parameter2);
    }

    public static String getString(Object loggable, String key, Object parameter1, Object parameter2, Object parameter3)
    {
        return getString(loggable.getClass(), key, parameter1, parameter2, parameter3);
    }

    public static String getString(Object loggable, String key, Object parameter1, Object parameter2, Object parameter3, Object parameter4)
    {
        return getString(loggable.getClass(), key, parameter1, parameter2, parameter3, parameter4);
    }

    /**
     * Whatever StringResource returns or throws for a missing key or bundle passes straight
     * through to the caller.
     */
    public static String getString(Class loggable, String key)
    {
        return getResource(loggable).getString(key);
    }

    public static String getString(Class loggable, String key, Object[] parameters)
    {
        return getResource(loggable).getString(key, parameters);
    }

    public static String getString(Class loggable, String key, Object parameter)
    {
        return getResource(loggable).getString(key, parameter);
    }

    public static String getString(Class loggable, String key, Object parameter1, Object parameter2)
    {
        return getResource(loggable).getString(key, parameter1, parameter2);
    }

    public static String getString(Class loggable, String key, Object parameter1, Object parameter2, Object parameter3)
    {
        return getResource(loggable).getString(key, parameter1, parameter2, parameter3);
    }

    public static String getString(Class loggable, String key, Object parameter1, Object parameter2, Object parameter3, Object parameter4)
    {
        return getResource(loggable).getString(key, parameter1, parameter2, parameter3, parameter4);
    }

    private static StringResource getResource(Class loggable)
    {
        return StringResource.getResource(loggable, "log-strings");
    }

    /**
     * Private so the class serves only as a holder of static methods.
     */
    private LogResource()
    {
    }
}
