package cg.cz.integration;

/** Header values of one call from the AIS.
 */
public interface ICgmHeaderParams extends ICgmserverTenantDatabase {

	String getFunction();

	String getAuthUserId();
}
