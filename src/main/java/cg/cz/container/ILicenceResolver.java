/*
 * Gets two licence settings of the tenant as text and sets the demo licence; every call can throw
 * SQLException.
 */
package cg.cz.container;

import java.sql.SQLException;

/** Licence settings of the tenant.
 */
public interface ILicenceResolver {

	String getDisableNevilMeddiLicenceCheck() throws SQLException;

	String getLicenceDemoDate() throws SQLException;

	void setLicenceDemo() throws SQLException;
}
