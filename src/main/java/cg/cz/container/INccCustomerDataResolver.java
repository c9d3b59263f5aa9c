package cg.cz.container;

import java.io.IOException;
import java.net.URISyntaxException;

/** Customer data of NCC: the count of MEDDI licences.
 */
public interface INccCustomerDataResolver {

	Integer resolveMeddiLicenceCount(String aisType, String aisUrl, String corporateAccountSapId) throws URISyntaxException, IOException;
}
