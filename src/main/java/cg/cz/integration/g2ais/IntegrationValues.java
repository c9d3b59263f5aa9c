/*
 * Holds the user token and workplace id used as G2 credentials, with checks for whether each is
 * filled in. isConfigured needs both values to be non-null and non-empty. A value made only of
 * spaces still counts as filled.
 */
package cg.cz.integration.g2ais;

import cg.cz.support.LoggingHelper;

/**
 * konfigurační kredence pro systém G2
 */
public class IntegrationValues {
    private final String userToken;
    private final String workplaceId;

    public IntegrationValues(String userToken, String workplaceId) {
        this.userToken = userToken;
        this.workplaceId = workplaceId;
    }

    public boolean isConfigured() {
        boolean isUser = this.userToken != null && !("".equals(this.userToken));
        boolean isWorkplace = this.workplaceId != null && !("".equals(this.workplaceId));
        // Example: a token set with a null workplaceId gives isUser true and isWorkplace false, so
        // the result is false.
        boolean result = isUser && isWorkplace;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IntegrationValues{");
        // The token is passed through LoggingHelper.anonymizeUserToken before printing, while the
        // workplace id is printed unchanged.
        sb.append("userToken='").append(LoggingHelper.anonymizeUserToken(this.userToken)).append('\'');
        sb.append(", workplaceId='").append(this.workplaceId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getUserToken() {
        return userToken;
    }

    public String getWorkplaceId() {
        return workplaceId;
    }

    /**
     * zjistí vyplnění ID pracoviště
     */
    public boolean isWorkplace() {
        // Same test as the workplace half of isConfigured, read through the getter.
        boolean result = this.getWorkplaceId() != null && !("".equals(this.getWorkplaceId()));
        return result;
    }

    /**
     * zjistí vyplnění tokenu uživatele
     */
    public boolean isUser() {
        boolean result = this.getUserToken() != null && !("".equals(this.getUserToken()));
        return result;
    }

}
