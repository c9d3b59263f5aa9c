/*
 * Supplies the tenant's AIS type and URL by running XPath queries on an XML manifest string passed
 * to the constructor. Each getter returns null when the manifest is null or when reading fails.
 */
package cg.cz.integration;

import cg.cz.support.NsMapping;
import cg.cz.support.XmlHelper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XmlBasedTenant implements ICgmserverTenantDatabase {

    private static final Logger logger = LoggerFactory.getLogger(XmlBasedTenant.class);

    private final String manifest;

    public XmlBasedTenant(String manifest) {
        this.manifest = manifest;
    }

    /**
     * Runs the XPath with an empty namespace mapping array. Parse, I/O, parser configuration and
     * XPath errors are logged and return null instead of being thrown.
     */
    private static String readXmlValue(String xml, String xpath) {

        String result = null;

        try {
            result = XmlHelper.selectStringValueFromXml(xml, xpath, new NsMapping[0]);
        } catch (SAXException e) {
            logger.error(String.format("Selhalo parsování xml %s", e));
        } catch (IOException e) {
            logger.error(String.format("Selhalo parsování xml %s", e));
        } catch (ParserConfigurationException e) {
            logger.error(String.format("Selhalo parsování xml %s", e));
        } catch (XPathExpressionException e) {
            logger.error(String.format("Selhalo parsování xml %s", e));
        }
        return result;
    }

    @Override
    public String getAisType() {
        String result = null;

        // A null manifest skips parsing and returns null.
        if (this.manifest != null) {
            result = readXmlValue(this.manifest, "/aisDb/aisType");
        }
        
        return result;
    }

    @Override
    public String getAisUrl() {
        String result = null;
        
        if(this.manifest != null){
            result = readXmlValue(this.manifest, "/aisDb/aisUrl");
        }
        return result;
    }

}
