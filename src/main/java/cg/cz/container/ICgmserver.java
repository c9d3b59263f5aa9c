/*
 * Declares four G2 calls made on an AIS. Each takes the tenant, which carries only the AIS type
 * and URL, and a JSON input builder that holds the request fields. Each returns a wrapper over the
 * JSON answer, and any failure of the call surfaces as IOException.
 */
package cg.cz.container;

import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUsersInputBuilder;
import cg.cz.integration.g2ais.dto.GetUsersOutputWrapper;

import java.io.IOException;

/** G2 functions of the AIS.
 */
public interface ICgmserver {

	/**
	 * The request fields travel in the builder; inputParams only picks the AIS that the call goes
	 * to.
	 */
	GetUsersOutputWrapper GetUsers(ICgmserverTenantDatabase inputParams, GetUsersInputBuilder input) throws IOException;

	GetPacsIVOutputWrapper GetPacsIV(ICgmserverTenantDatabase inputParams, GetPacsIVInputBuilder input) throws IOException;

	GetPacsOutputWrapper GetPacs(ICgmserverTenantDatabase inputParams, GetPacsInputBuilder input) throws IOException;

	GetUpdatedPacsOutputWrapper GetUpdatedPacs(ICgmserverTenantDatabase inputParams, GetUpdatedPacsInputBuilder input) throws IOException;
}
