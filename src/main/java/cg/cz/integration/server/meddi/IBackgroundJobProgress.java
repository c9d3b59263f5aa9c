/*
 * Looks up a background job's progress by tenant, prac, zam and import request id.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.ICgmserverTenantDatabase;

public interface IBackgroundJobProgress {

    IBackgroundJobProgressStatus getStatus(ICgmserverTenantDatabase tenant, String prac, String zam, String importRequestId);
}
