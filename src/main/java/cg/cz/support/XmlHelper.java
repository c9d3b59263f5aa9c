/*
 * Evaluates an XPath expression against XML text and returns its string value, parsing the text
 * anew on each call.
 */
package cg.cz.support;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** XPath over XML text.
 */
public class XmlHelper {

    public static String selectStringValueFromXml(String xml, String xpath, NsMapping[] nsMappings)
            throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
        // The default factory is not namespace-aware, so expressions match element names without
        // prefixes.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        XPath path = XPathFactory.newInstance().newXPath();
        // evaluate returns a string value: an empty string when nothing matches, and the first
        // node's text in document order when several nodes do.
        String result = path.evaluate(xpath, document);
        return result;
    }
}
