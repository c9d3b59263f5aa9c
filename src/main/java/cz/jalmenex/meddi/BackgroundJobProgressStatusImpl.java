/*
 * Combines up to three status layers (global, per tenant, and per tenant plus prac) into one
 * read-only view of a background job. The progress message is the newest line from any non-null
 * layer, judged by its timestamp. The last exception is taken from the most specific layer that
 * has one. Any layer may be null, and a null layer is simply skipped.
 */
package cz.jalmenex.meddi;

import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;

class BackgroundJobProgressStatusImpl implements IBackgroundJobProgressStatus {

    private final boolean inProcess;
    private final InternalStatus globalItem;
    private final InternalStatus perTenantItem;
    private final InternalStatus perTenantPracItem;

    public BackgroundJobProgressStatusImpl(boolean inProcess, InternalStatus globalItem, InternalStatus perTenantItem, InternalStatus perTenantPracItem) {
        this.inProcess = inProcess;
        this.globalItem = globalItem;
        this.perTenantItem = perTenantItem;
        this.perTenantPracItem = perTenantPracItem;
    }

    @Override
    public String getProgressMessage() {
        TimestampedLine[] lines = new TimestampedLine[] {
                this.globalItem != null ? this.globalItem.getProgressMessage() : null,
                this.perTenantItem != null ? this.perTenantItem.getProgressMessage() : null,
                this.perTenantPracItem != null ? this.perTenantPracItem.getProgressMessage() : null
        };
        // vybere nejnovejsi zpravu
        TimestampedLine line = null;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] != null) {
                // Strict less-than means a tie keeps the earlier array entry, so global beats
                // tenant, which beats prac. For example, timestamps global 5, tenant 9 and prac 7
                // select the tenant line.
                if (line == null || line.getTimestamp() < lines[i].getTimestamp()) {
                    line = lines[i];
                }
            }
        }
        String result;
        // If no layer has a message, an empty string is returned instead of null.
        if (line!= null)
            result = line.getLine();
        else
            result = "";

        return result;
    }

    @Override
    public boolean inProgress() {
        return this.inProcess;
    }

    @Override
    public Exception getLastException() {
        // The search goes from prac to tenant to global and stops at the first non-null exception,
        // so a prac-level error hides a global one.
        Exception result = null;
        if (result == null)
            result = perTenantPracItem != null ? perTenantPracItem.getLastException() : null;
        if (result == null)
            result = perTenantItem != null ? perTenantItem.getLastException() : null;
        if (result == null)
            result = globalItem != null ? globalItem.getLastException() : null;
        return result;
    }

    //TODO: metody jsou neimplementovane
    @Override
    public Exception getNewRequestLastException() {
        Exception result = null;
        return result;
    }

    //TODO: metody jsou neimplementovane
    @Override
    public String getNewRequestProgressMessage() {
        String result = null;
        return result;
    }
}
