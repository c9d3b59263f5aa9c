package cg.cz.support;

/** Namespace prefix of an XPath expression.
 */
public class NsMapping {

    private final String prefix;
    private final String uri;

    public NsMapping(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
