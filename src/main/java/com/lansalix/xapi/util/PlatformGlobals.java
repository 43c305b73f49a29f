/*
 * Keeps a process-wide name-to-value registry in one static HashMap, shared by every caller of the
 * static accessors. At class initialisation the map is filled from "x-api.properties" found
 * through the thread's context class loader; a missing or unreadable file leaves it empty. Typed
 * getters accept either a String or the matching wrapper type and fall back to a default when the
 * name is absent or the value can't be converted. Typed setters store wrapper objects, so later
 * reads go through the non-String branches.
 */
package com.lansalix.xapi.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlatformGlobals
{
    //////////////////////////////////////////////////////////////////////////
    //
    // CLASS VARIABLES
    //
    //////////////////////////////////////////////////////////////////////////

    /////////////////////
    // PRIVATE CONSTANTS
    /////////////////////
    
    private static final String PROPERTIES_NAME          = "x-api.properties";

    /**
     * Because the String default is null, getStringProperty(name) returns null for an absent name.
     */
    private static final String  DEFAULT_VALUE_STRING  = null;
    private static final char    DEFAULT_VALUE_CHAR    = ' ';
    private static final int     DEFAULT_VALUE_INT     = 0;
    private static final boolean DEFAULT_VALUE_BOOLEAN = false;

    /////////////////////
    // PRIVATE MEMBER VARIABLES
    /////////////////////
    private static Map map = new HashMap();

    //////////////////////////////////////////////////////////////////////////
    //
    // CLASS INITIALIZER
    //
    //////////////////////////////////////////////////////////////////////////
    static
    {
        // Runs once when the class is first used; if the resource isn't found, getResource gives
        // null and load returns without touching the map.
        load( getResource(PROPERTIES_NAME) );
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTORS
    //
    //////////////////////////////////////////////////////////////////////////
    
    /** Creates a new instance of this class. */
    private PlatformGlobals()
    {
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // PUBLIC STATIC METHODS
    //
    //////////////////////////////////////////////////////////////////////////
    
    public static Object getProperty( String name )
    {
        // A null result means the name is absent or maps to null; the two cases can't be told
        // apart here.
        return map.get( name );
    }

    public static void setProperty( String name, Object value )
    {
        map.put( name, value );
    }

    public static void removeProperty( String name )
    {
        map.remove( name );
    }

    // String
    public static String getStringProperty( String name )
    {
        return getStringProperty(name, DEFAULT_VALUE_STRING);
    }

    public static String getStringProperty( String name, String dftValue )
    {
        // Any non-null value is returned through toString(), e.g. an Integer 5 gives "5".
        final Object value = getProperty( name );
        return (   value == null 
                 ? dftValue 
                 : value.toString()
               );
    }

    // char
    public static char getCharProperty( String name )
    {
        return getCharProperty(name, DEFAULT_VALUE_CHAR);
    }

    public static char getCharProperty( String name, char dftValue )
    {
        final Object value = getProperty( name );
        if( value instanceof String )
        {
            String str = value.toString();
            // Only strings longer than one char are trimmed, so a lone " " still returns ' ',
            // while " x " trims to "x" and returns 'x'.
            if( str.length() > 1 )
            {
                str = str.trim();
            }
            // After trimming the string must be exactly one char; "ab" or "" returns the default.
            if( str.length() == 1 )
            {
                return str.charAt( 0 );
            }
        }
        else if( value instanceof Character )
        {
            return ((Character)value).charValue();
        }
        return dftValue;
    }

    // int
    public static int getIntProperty( String name )
    {
        return getIntProperty(name, DEFAULT_VALUE_INT);
    }

    public static int getIntProperty( String name, int dftValue )
    {
        final Object value = getProperty(name);
        if( value instanceof String )
        {
            try
            {
                // parseInt does not trim, so " 7" fails, is ignored, and falls through to the
                // default.
                return Integer.parseInt( value.toString() );
            }
            catch( NumberFormatException e )
            {
                // ignore
            }
        }
        else if( value instanceof Integer )
        {
            // Other Number types such as Long are not converted and return the default.
            return ((Integer)value).intValue();
        }
        return dftValue;
    }

    public static void setProperty( String name, int value )
    {
        // The value is stored as an Integer, which getIntProperty reads back through its Integer
        // branch.
        setProperty( name, new Integer(value) );
    }

    // boolean
    public static boolean getBooleanProperty( String name )
    {
        return getBooleanProperty(name, DEFAULT_VALUE_BOOLEAN);
    }
    
    public static boolean getBooleanProperty( String name, boolean dftValue )
    {
        final Object value = getProperty(name);
        if( value instanceof String )
        {
            // Any String gives a definite answer: only "true", "on" or "yes", in any case, give
            // true, and every other string, such as "no" or "1", gives false instead of the
            // default.
            String str = value.toString().toLowerCase();
            return (    "true".equals(str)
                     || "on".equals(str)
                     || "yes".equals(str)
                   );
        }
        else if( value instanceof Boolean )
        {
            return ((Boolean)value).booleanValue();
        }
        // The default applies only when the name is absent or holds a value that is neither a
        // String nor a Boolean.
        return dftValue;
    }

    public static void setProperty( final String name, boolean value )
    {
        setProperty( name, value 
                           ? Boolean.TRUE
                           : Boolean.FALSE
                   );
    }


    //////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE STATIC METHODS
    //
    //////////////////////////////////////////////////////////////////////////

    private static void load( URL resource )
    {
        // Null means the properties file was not found on the class path.
        if( resource == null )
            return;

        InputStream in  = null;
        try
        {
            in = resource.openStream();

            Properties properties = new Properties();
            properties.load( in );

            // Properties loaded from a file hold String keys and values, so typed getters parse
            // these entries through their String branches.
            map.putAll( properties );
        }
        catch( IOException e )
        {
            // ignore this error
            Log log = LogFactory.getLog( PlatformGlobals.class );
            // A failed read is reported only at trace level, and the map keeps whatever entries it
            // already held.
            if( log.isTraceEnabled() ) {
                log.trace("Could not load properties file", e );
            }
        }
        finally
        {
            if( in != null )
            {
                try { in.close(); } catch( IOException e ) {}
            }
        }
    }

    private static URL getResource( String name )
    {
        // If the thread has no context class loader, getResource throws a NullPointerException,
        // which the catch below turns into null.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try
        {
            return loader.getResource( name );
        }
        catch( Throwable th )
        {
            Log log = LogFactory.getLog( PlatformGlobals.class );
            // ignore
            if( log.isTraceEnabled() ) {
                log.trace("Could not find properties file",  th );
            }
            return null;
        }
    }

} // class
