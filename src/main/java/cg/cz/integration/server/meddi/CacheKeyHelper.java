/*
 * Builds string keys for cached meddi documents by joining segments with '|': the literal meddi, a
 * kind name, usually the workplace id, and a SHA-256 hex hash of the user token. The hash keeps
 * entries of different users of one workplace apart without the raw token appearing in the key.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.g2ais.IntegrationValues;

import org.apache.commons.codec.digest.DigestUtils;

public class CacheKeyHelper {

    /**
     * Value meddi|CasesDoctor|; buildCasesDoctorKey starts with it, so all cases-doctor keys can
     * be matched by this prefix.
     */
    public static String CASES_DOCTOR_PREFIX = String.format("%s|CasesDoctor|", "meddi");

    public static String buildImportPatientsResultKey(IntegrationValues cgvals, String jobId) {

        // Workplace W1 and job 42 give meddi|ImportPatientsResult|W1|42; with no token hash, every
        // user of the workplace shares this entry.
        String result = String.format("%s|ImportPatientsResult|%s|%s", "meddi", cgvals.getWorkplaceId(), jobId);
        return result;
    }

    public static String buildWorkplacesKey(IntegrationValues cgvals) {
        String tokenHash = calculateUserTokenHash(cgvals);
        String result = String.format("%s|Workplaces|%s|%s", "meddi", cgvals.getWorkplaceId(), tokenHash);
        return result;
    }

    public static String buildCurrentUserKey(IntegrationValues cgvals) {
        String tokenHash = calculateUserTokenHash(cgvals);
        // Has no workplace segment, so the entry follows the user token across workplaces.
        String result = String.format("%s|CurrentUser|%s", "meddi", tokenHash);
        return result;
    }

    public static String buildMembersKey(IntegrationValues cgvals) {
        String tokenHash = calculateUserTokenHash(cgvals);
        String result = String.format("%s|Members|%s|%s", "meddi", cgvals.getWorkplaceId(), tokenHash);
        return result;
    }

    public static String buildCalendarsKey(IntegrationValues cgvals) {
        String tokenHash = calculateUserTokenHash(cgvals);
        String result = String.format("%s|Calendars|%s|%s", "meddi", cgvals.getWorkplaceId(), tokenHash);
        return result;
    }

    public static String buildCasesDoctorKey(IntegrationValues cgvals, RelatedDoctorId relatedDoctorId) {
        String tokenHash = calculateUserTokenHash(cgvals);
        // relatedDoctorId is formatted with %s, so its toString() output becomes the last segment.
        String result = CASES_DOCTOR_PREFIX + String.format("%s|%s|%s",
                cgvals.getWorkplaceId(), tokenHash, relatedDoctorId);
        return result;
    }

    public static String calculateUserTokenHash(IntegrationValues cgvals) {
        // Stays empty when cgvals or its token is null, leaving an empty hash segment in the key.
        String tokenHash = "";
        if (cgvals != null) {
            String userToken = cgvals.getUserToken();
            if (userToken != null) {
                // Trimming first makes tokens that differ only in surrounding whitespace hash
                // alike.
                tokenHash = DigestUtils.sha256Hex(userToken.trim());
            }
        }
        return tokenHash;
    }

    public static String buildEventsDoctorKey(IntegrationValues cgvals, RelatedDoctorId relatedDoctorId) {
        String tokenHash = calculateUserTokenHash(cgvals);
        String result = String.format("%s|EventsDoctor|%s|%s|%s",
                "meddi", cgvals.getWorkplaceId(), tokenHash, relatedDoctorId);
        return result;
    }

    public static String buildNccMeddiLicenceCountKey(String aisType, String aisUrl, String corporateAccountSapId) {
        // Keyed by AIS type, URL and account id only, not by user or workplace.
        String result = String.format("%s|NccMeddiLicenceCount|%s|%s|%s", "meddi", aisType, aisUrl, corporateAccountSapId);
        return result;
    }

    public static String buildGetUsersKey() {
        // One fixed key, meddi|GetUsers, shared by every caller.
        String result = String.format("%s|GetUsers", "meddi" );
        return result;
    }

}
