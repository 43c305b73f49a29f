/*
 * Parses a license XML stream with SAX into a License whose features are keyed by element path,
 * such as product.name or date.term. load2 (bytes) and load3 (characters) first read through the
 * first '>', look there for a double-quoted encoding value, and replay that header ahead of the
 * remaining input so the parser sees the whole document; without a declared encoding UTF-8 is
 * used. parseLicense resets the handler's fields and drives the callbacks below, which share the
 * element stack, text buffer and capture flag, so one instance must parse one stream at a time.
 */
package com.lansalix.xapi.license.check;

import com.lansalix.xapi.license.License;
import com.lansalix.xapi.util.SequenceReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseXmlLoader extends DefaultHandler {

    private Log log = LogFactory.getLog(LicenseXmlLoader.class);

    /**
     * qNames of open elements, innermost last; endElement reads the entry below the top to tell
     * which parent a name element belongs to.
     */
    private List elementStack;
    private StringBuffer textBuffer;
    /**
     * True while inside an element whose text is wanted; set false when any other element starts.
     */
    private boolean capturingText;
    /**
     * Created when the license element starts and null before that, so callbacks ignore earlier
     * content; parseLicense returns it, or null if no license element appears.
     */
    private License license;

    public LicenseXmlLoader() {
        this.elementStack = new ArrayList();
        this.textBuffer = new StringBuffer();
    }

    public License load2(InputStream in) throws IOException {
        String xmlEncoding = "UTF-8";

        // Consumes bytes through the first '>', normally the end of the XML declaration; the
        // SequenceInputStream then plays them back before the rest of the stream.
        byte[] bytes = readHeaderBytes(in);
        String dec = detectEncoding(bytes); // detect encoding from <?xml ?> header
        SequenceInputStream sin = new SequenceInputStream(new ByteArrayInputStream(bytes), in);

        InputSource ins = new InputSource(sin);

        if (log.isTraceEnabled()) {
            log.trace("load(): encoding=" + dec);
        }

        // No declaration, or a single-quoted value, yields null, and then UTF-8 is set.
        if (dec == null) {
            ins.setEncoding(xmlEncoding);
        } else {
            ins.setEncoding(dec);
        }

        return parseLicense(ins);
    }

    public License load3(Reader ir) throws IOException {
        String xmlEncoding = "UTF-8";

        char[] cb = readHeaderChars(ir);
        String dec = detectEncoding(cb); // detect encoding from <?xml ?> header
        SequenceReader sir = new SequenceReader(new CharArrayReader(cb), ir);

        InputSource ins = new InputSource(sir);

        if (dec == null) {
            ins.setEncoding(xmlEncoding);
        } else {
            ins.setEncoding(dec);
        }

        return parseLicense(ins);
    }

    // ~ DefaultHandler overrides
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
        // Pushed for every element, even before license exists, so stack depth follows the
        // nesting.
        this.elementStack.add(qName);

        // The version attribute is stored as license.version; UserKeyGenerator parses this value
        // as a number.
        if ("license".equals(qName)) {
            this.license = new License();
            this.license.addFeature("license.version", attrs.getValue("version"));
        }

        if (this.license == null) {
            return;
        }

        // Each captured element clears the buffer first so text left from an earlier element does
        // not carry into this one.
        if ("name".equals(qName) || "version".equals(qName) || "function".equals(qName)) {
            this.textBuffer.setLength(0);
            this.capturingText = true;
        } else if ("developerCount".equals(qName) || "rootDomain".equals(qName) || "targetPlatform".equals(qName)) {
            this.textBuffer.setLength(0);
            this.capturingText = true;
        } else if ("cpuCoreCount".equals(qName) || "ipAddress".equals(qName)) {
            this.textBuffer.setLength(0);
            this.capturingText = true;
        } else if ("activation".equals(qName)) {
            this.textBuffer.setLength(0);
            this.capturingText = true;
        } else if ("term".equals(qName)) {
            this.textBuffer.setLength(0);
            this.capturingText = true;

            String unit = attrs.getValue("unit"); // month | year | null
            // Any other unit value, or a missing attribute, leaves date.term.unit unset.
            if ("month".equals(unit) || "year".equals(unit)) {
                this.license.addFeature("date.term.unit", unit);
            }
        } else if ("key".equals(qName)) {
            this.textBuffer.setLength(0);
            this.capturingText = true;
        } else {
            this.capturingText = false;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (this.license == null) {
            return;
        }

        // The element being closed is still on top of the stack, so size - 2 is its parent; a name
        // under a parent other than product or customer is dropped.
        if ("name".equals(qName)) {
            Object fp = this.elementStack.get(this.elementStack.size() - 2);
            if ("product".equals(fp)) {
                if (log.isTraceEnabled()) {
                    log.trace("endElement(): productName=" + this.textBuffer);
                }
                this.license.addFeature("product.name", this.textBuffer.toString());
            } else if ("customer".equals(fp)) {
                if (log.isTraceEnabled()) {
                    log.trace("endElement(): customerName=" + this.textBuffer);
                }
                this.license.addFeature("customer.name", this.textBuffer.toString());
            }

        } else if ("version".equals(qName)) {
            this.license.addFeature("product.version", this.textBuffer.toString());

        } else if ("function".equals(qName)) {
            this.license.addFeature("product.function", this.textBuffer.toString());
        } else if ("developerCount".equals(qName)) {
            this.license.addFeature("customer.developerCount", this.textBuffer.toString());
        } else if ("rootDomain".equals(qName)) {
            this.license.addFeature("customer.rootDomain", this.textBuffer.toString());
        } else if ("targetPlatform".equals(qName)) {
            this.license.addFeature("customer.targetPlatform", this.textBuffer.toString());
        } else if ("cpuCoreCount".equals(qName)) {
            this.license.addFeature("server.cpuCoreCount", this.textBuffer.toString());
        } else if ("ipAddress".equals(qName)) {
            this.license.addFeature("server.ipAddress", this.textBuffer.toString());

        } else if ("activation".equals(qName)) {
            this.license.addFeature("date.activation", this.textBuffer.toString());
        } else if ("term".equals(qName)) {
            this.license.addFeature("date.term", this.textBuffer.toString());

        } else if ("key".equals(qName)) {
            this.license.addFeature("key", this.textBuffer.toString());

        }

        // Popped only after the lookup above, which needs the closing element still on the stack.
        this.elementStack.remove(this.elementStack.size() - 1);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so chunks are appended rather than
        // assigned.
        if (this.capturingText) {
            this.textBuffer.append(ch, start, length);
        }
    }

    // ~ Internal
    private License parseLicense(InputSource ins) throws IOException {
        try {
            // Clears state left by an earlier parse on this instance.
            this.elementStack.clear();
            this.license = null;

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Called before newSAXParser so the parser is created with these features already off.
            disableExternalEntities(factory);
            SAXParser parser = factory.newSAXParser();
            parser.parse(ins, this);

            return this.license;
        } catch (ParserConfigurationException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not load license", e);
            }

            // Parser setup and XML errors are logged and rethrown as IOException carrying only the
            // message, so callers handle one exception type.
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not load license", e);
            }

            throw new IOException(e.getMessage());
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("Could not load license", e);
            }
            throw e;
        }
    }

    // license files need no external entities or DTDs
    private void disableExternalEntities(SAXParserFactory factory) {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        };
        // Each feature is set on its own so one the parser rejects does not stop the others from
        // being turned off.
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (Exception e) {
                // parser does not support this feature
            }
        }
    }

    private byte[] readHeaderBytes(InputStream in) throws IOException {
        ByteArrayOutputStream sos = new ByteArrayOutputStream();

        int c;
        // Reads one value at a time and stops after '>' or at end of stream; the value that ends
        // the loop is written too.
        do {
            c = in.read();
            sos.write(c);
        } while (c != -1 && c != '>');

        return sos.toByteArray();
    }

    private char[] readHeaderChars(Reader ir) throws IOException {
        CharArrayWriter cos = new CharArrayWriter();

        int c;
        do {
            c = ir.read();
            cos.write(c);
        } while (c != -1 && c != '>');

        return cos.toCharArray();
    }

    /**
     * Decodes the header bytes with the platform default charset before searching them.
     */
    private String detectEncoding(byte[] bytes) {
        String header = new String(bytes);
        return findEncodingDeclaration(header);
    }

    private String detectEncoding(char[] chars) {
        String header = new String(chars);
        return findEncodingDeclaration(header);
    }

    /**
     * Finds the word encoding, then the next '=', then the text between the next pair of double
     * quotes, trimmed. Example: encoding = " UTF-8 " gives UTF-8; an empty value or a missing
     * quote gives null.
     */
    private String findEncodingDeclaration(String header) {
        int off = header.indexOf("encoding");
        if (off != -1) {
            // Starting at off + 8 skips the eight letters of the word itself.
            off = header.indexOf('=', off + 8);

            if (off != -1) {
                off = header.indexOf('\"', off + 1);

                if (off != -1) {
                    int closeQuote = header.indexOf('\"', off + 1);

                    if (closeQuote != -1) {
                        String enc = header.substring(off + 1, closeQuote).trim();
                        if (enc.length() > 0) {
                            return enc;
                        }
                    }
                }
            }
        }

        return null;
    }

}
