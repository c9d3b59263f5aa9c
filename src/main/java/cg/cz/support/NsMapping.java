package cg.cz.support;

/** Namespace prefix of an XPath expression.
 */
public class NsMapping {
}
