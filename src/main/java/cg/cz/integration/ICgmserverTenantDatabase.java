package cg.cz.integration;

/** Identifies the AIS (tenant) that a call belongs to.
 */
public interface ICgmserverTenantDatabase {

	String getAisType();

	String getAisUrl();
}
