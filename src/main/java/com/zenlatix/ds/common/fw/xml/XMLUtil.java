/*
 * Parses XML from a stream or a file into a DOM and writes a DOM back out. A new default factory
 * is made on every call, so no parser or transformer is shared between calls.
 */
package com.zenlatix.ds.common.fw.xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads and writes DOM documents.
 */
public final class XMLUtil {

    private XMLUtil() {
        // NOP
    }

    public static Document parseStream(final InputStream stream) throws Exception {
        return newDocumentBuilder().parse(stream);
    }

    public static Document parseFile(final File file) throws Exception {
        return newDocumentBuilder().parse(file);
    }

    /**
     * Writes the document as XML. The stream is left open.
     */
    public static void print(final OutputStream out, final Document doc) throws Exception {
        // newTransformer() with no stylesheet is the identity transform, so it copies the tree
        // unchanged.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    }

    /**
     * The default factory is not namespace-aware and does not validate against a DTD or schema.
     */
    private static DocumentBuilder newDocumentBuilder() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

}
