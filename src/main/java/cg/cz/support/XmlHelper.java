package cg.cz.support;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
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
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(nsMappings.length > 0);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        XPath path = XPathFactory.newInstance().newXPath();
        if (nsMappings.length > 0) {
            path.setNamespaceContext(new NamespaceContext() {
                @Override
                public String getNamespaceURI(String prefix) {
                    return Arrays.stream(nsMappings).filter(m -> m.getPrefix().equals(prefix)).map(NsMapping::getUri)
                            .findFirst().orElse(XMLConstants.NULL_NS_URI);
                }

                @Override
                public String getPrefix(String namespaceURI) {
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    return null;
                }
            });
        }
        String result = path.evaluate(xpath, document);
        return result;
    }
}
