/*
 * Prints a diagnostic report for the jar that holds this class. info writes the jar's manifest,
 * then, when Commons Logging's LogFactory can be loaded, loads the license through
 * License.getInstance(0) and writes the messages collected in LicenseLoader.messages, followed by
 * the license features or the exception's stack trace. When LogFactory is missing it writes a
 * short note in place of the license part. Output goes to the caller's Writer and is flushed at
 * the end; main sends the report to standard output.
 */
package com.lansalix.xapi.util;

import com.lansalix.xapi.license.codec.LicenseLoader;
import com.lansalix.xapi.license.InvalidLicenseException;
import com.lansalix.xapi.license.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;

public class JarInfo
{
    //////////////////////////////////////////////////////////////////////////
    //
    // PUBLIC METHODS
    //
    //////////////////////////////////////////////////////////////////////////

    public void info( OutputStream out )
    throws IOException
    {
        // The wrapper uses the platform's default charset and is never closed, so the caller's
        // stream stays open; info flushes it before returning.
        info( new OutputStreamWriter(out) );
    }

    public void info( Writer out )
    throws IOException
    {
        // write manifest
        infoManifest( out );

        // The license step runs only if the LogFactory class is loadable; otherwise the
        // missing-library note replaces it.
        if( checkClasspath() )
        {
            // write info
            infoLicense( out );
        }
        else
        {
            infoClasspath( out );
        }
        
        out.flush();
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE METHODS
    //
    //////////////////////////////////////////////////////////////////////////

    private void infoManifest( Writer out )
    throws IOException
    {
        String nl = System.getProperty( "line.separator" );

        // separator
        out.write( "--- Manifest ---" );
        out.write( nl );

        // open manifest of the jar containing this class
        final URL infoURL = getClass().getResource( "/com/lansalix/xapi/util/JarInfo.class" );
        final String protocol = infoURL.getProtocol();
        final String host = infoURL.getHost();
        final String file = infoURL.getFile();
        // No '!' means the class was not loaded from a jar, so there is no manifest to read; info
        // still goes on to the license part after this return.
        int bang = file.indexOf( '!' );
        if( bang == -1 )
        {
            out.write( "File not found" );
            out.flush();
            return;
        }
        // Keeps the file part up to and including '!' and appends the manifest path, e.g.
        // "file:/lib/x.jar!/META-INF/MANIFEST.MF", under the original protocol and host.
        final URL url = new URL( protocol, 
                                 host,
                                 file.substring( 0, bang+1 ) + "/META-INF/MANIFEST.MF" );
        final InputStream in = url.openStream();
        // The manifest is decoded with the platform's default charset.
        final Reader reader = new InputStreamReader( in );
        try
        {
            // read manifest
            char[] ch = new char[1024];
            // Copies the manifest in 1024-char chunks until read returns -1.
            while( true )
            {
                final int length = reader.read( ch );
                if( length == -1 )
                {
                    break;
                }
                out.write( ch, 0, length );
            }
            // flush stream
            out.flush();
        }
        finally
        {
            // close stream
            try { reader.close(); } catch( IOException e ) {}
            // Both the reader and the stream beneath it are closed, and close failures are
            // ignored.
            try { in.close();     } catch( IOException e ) {}
        }
    }

    private void infoLicense( Writer out )
    throws IOException
    {
        try
        {
            // load license
            final License license = License.getInstance( 0 );
            // The loader's messages are written in both the success and failure paths, ahead of
            // the license or the exception, so whatever was recorded while loading appears in
            // either case.
            writeLogs( out, LicenseLoader.messages );
            writeLicense( out, license );
        }
        catch( InvalidLicenseException e )
        {
            writeLogs( out, LicenseLoader.messages );
            writeThrowable( out, e );
        }
    }

    /**
     * Writes nothing at all for an empty list; otherwise a header, one toString() line per entry,
     * then a blank line.
     */
    private void writeLogs( Writer out, List logs ) 
    throws IOException
    {
        final int count = logs.size();
        if( count > 0 )
        {
            String nl = System.getProperty( "line.separator" );

            out.write( "--- Log ---" );
            out.write( nl );
            
            for( int i=0; i<count; i++ )
            {
                out.write( logs.get( i ).toString() );
                out.write( nl );
            }
            out.write( nl );
        }
    }

    private void writeLicense( Writer out, License license ) 
    throws IOException
    {
        String nl = System.getProperty( "line.separator" );

        // separator
        out.write( "--- License ---" );
        out.write( nl );

        // write standard features
        final String[] keys = new String[] 
        {
            "product.name",
            "product.version",
            "product.function",
            "customer.name",
            "server.cpuCoreCount",
            "server.ipAddress",
            "date.activation",
            "date.term",
            "date.term.unit",
            "customer.targetPlatform"
        };
        // Each key is printed as "key: value", and a feature the license lacks is printed with an
        // empty value.
        final int count = keys.length;
        for( int i = 0; i < count; i++ )
        {
            final String key = keys[i];
            String value = license.getFeature( key );
            if( value == null )
                value = "";
            out.write( key );
            out.write( ": " );
            out.write( value );
            out.write( nl );
        }

        // report expired license for platform
        if (    "nexacro platform".equals(license.getProductName())
             && license.isValidTime() == false
           )
        {
            // This note appears only for the one product name checked above when isValidTime()
            // returns false, and no line separator follows it.
            out.write( nl );
            out.write( "License has expired" );
        }
    }

    private void writeThrowable( Writer out, Throwable th )
    throws IOException
    {
        String nl = System.getProperty( "line.separator" );
        
        // separator
        out.write( "--- Exception ---" );
        // The full stack trace of the exception follows the header.
        out.write( nl );
        
        // write stack trace
        out.write( toString(th) );
    }
    
    private boolean checkClasspath()
    {
        try
        {
            // Catching Throwable means a linkage error while loading the class also gives false,
            // not just ClassNotFoundException.
            Class.forName( "org.apache.commons.logging.LogFactory" );
            return true;
        }
        catch( Throwable e )
        {
            return false;
        }
    }

    private void infoClasspath( Writer out ) 
    throws IOException
    {
        String nl = System.getProperty( "line.separator" );
        out.write( "--- Log ---" );
        out.write( nl );
        
        out.write( "Apache Commons Logging not found.");
    }

    /**
     * Renders printStackTrace output into a String through a PrintWriter over a StringWriter.
     */
    private String toString( Throwable th )
    throws IOException
    {
        StringWriter out = new StringWriter();
        PrintWriter pout = new PrintWriter( out );

        th.printStackTrace( pout );

        pout.close();
        out.close();

        return out.toString();
    }

    /////////////////////
    //
    //  MAIN FUNCTION
    //
    /////////////////////
    public static void main( String[] args )
    throws IOException
    {
        // Runs the report against standard output.
        new JarInfo().info( System.out );
    }

}
