/*
 * Static string helpers: int parsing with a fallback value, blank checks, splitting on a single
 * char, and left padding. toInt relies on isEmpty to skip parsing null or blank input, and its
 * parse failures fall back to the default too.
 */
package com.lansalix.xapi.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringUtils
{
    //////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTORS
    //
    //////////////////////////////////////////////////////////////////////////

    private StringUtils()
    {
    }
    
    //////////////////////////////////////////////////////////////////////////
    //
    // PUBLIC METHODS
    //
    //////////////////////////////////////////////////////////////////////////

    public static int toInt( String str )
    {
        return toInt( str, 0 );
    }
    
    public static int toInt( String str, int defaultValue )
    {
        // isEmpty trims, so whitespace-only input returns the default without a parse attempt; "
        // 5" is not empty, but parseInt rejects its space and the default is returned too.
        if( !isEmpty(str) )
        {
            try
            {
                return Integer.parseInt( str );
            }
            catch( NumberFormatException e )
            {
                Log log = LogFactory.getLog( StringUtils.class );
                if (log.isDebugEnabled())
                {
                    try 
                    {
                        // The failing text is URL-encoded as UTF-8 before it is logged, and only
                        // when debug logging is on.
                        log.debug("Converting to type int failed: str=" + URLEncoder.encode( str, "UTF-8") );
                    } 
                    catch (UnsupportedEncodingException e1) 
                    {
                        log.debug("UnsupportedEncodingException");
                    }
                }
            }
        }
        return defaultValue;
    }

    public static boolean isEmpty( String str )
    {
        return isEmpty( str, true );
    }
    
    /**
     * With doTrim false, a whitespace-only string such as " " counts as not empty.
     */
    public static boolean isEmpty( String str, boolean doTrim )
    {
        if( str == null || str.length() == 0 )
        {
            return true;
        }
        
        if( doTrim )
        {
            return str.trim().length() == 0;
        }
        
        return false;
    }

    /**
     * Null gives null and "" gives an empty list; empty fields are kept, so splitting "a,,b" on
     * ',' gives ["a", "", "b"] and "a," gives ["a", ""].
     */
    public static List split( String text, char delim )
    {
        if( text == null )
        {
            return null;
        }

        int length = text.length();
        if( length == 0 )
        {
            return new ArrayList();
        }

        List list = new ArrayList();
        int i1 = 0;

        // Text without the delimiter becomes a one-element list holding the whole string.
        if( text.indexOf( delim ) != -1 )
        {
            while( true )
            {
                int i2 = text.indexOf( delim, i1 );
                if( i2 == -1 )
                {
                    list.add( text.substring( i1, length ) );
                    break;
                }
                list.add( text.substring( i1, i2 ) );
                i1 = i2+1;
            }
        }
        else
        {
            list.add( text );
        }

        return list;
    }
    
    public static String leftPad( final String str, final int size, final char padChar )
    {
        // Strings as long as size or longer are returned unchanged, not cut; e.g. leftPad("7", 3,
        // '0') pads with diff 2 to give "007".
        final int diff = size - str.length();
        if( diff > 0 )
        {
            StringBuffer output = new StringBuffer(size);
            for( int i=0; i<diff; i++ )
            {
                output.append(padChar);
            }
            
            return output.append( str ).toString();
        }
        
        return str;
    }
    
} // class
