/*
 * Handles one posted request: it asks the factory for a poster for the request's function, runs
 * that poster, and adds a licence status object to the returned JSON under "licenceStatus". For
 * most functions the licence status is built before the poster runs. For "activatedemo" it is
 * built afterwards, so it reflects the state after that poster's work. The status is built from
 * the licence resolver's disable flag and demo date. Unless a demo is still running, it also uses
 * the licence count, the used doctors and a stored licence problem date. All date texts use the
 * pattern yyyy-MM-dd'T'HH:mm:ss.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.container.ILicenceResolver;
import cg.cz.container.INccCustomerDataResolver;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IDocumentRevoker;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.ISchedullePatientSynchronization;
import cg.cz.integration.server.meddi.ISchedullePatientsImport;
import cg.cz.support.JSONHelper;

import cz.jalmenex.meddi.test.NowGenerator;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerImpl {

    private static final Logger logger = LoggerFactory.getLogger(ServerImpl.class);

    private final PosterFactory posterFactory;
    private final INccCustomerDataResolver nccCustomerDataResolver;
    private final ILicenceResolver licenceResolver;
    private final IRepository repository;
    private final ICgmserver cgmserver;
    private final IDocumentRevoker revoker;
    private final NowGenerator nowGenerator;

    public ServerImpl(ICgmserver cgmserver, IRepository repository, IMeddiCaller meddiCaller
            , ISchedullePatientsImport schedullePatientsImport, INccCustomerDataResolver nccCustomerDataResolver
            , IDocumentRevoker revoker, NowGenerator nowGenerator
            , ILicenceResolver licenceResolver, ISchedullePatientSynchronization schedullePatientSynchronization
    ) {
        // The posters are built from the same repository, server, clock and licence resolver
        // instances that the licence check here uses.
        this.posterFactory = new PosterFactory(repository, meddiCaller, cgmserver, schedullePatientsImport, nowGenerator, licenceResolver, schedullePatientSynchronization);
        this.nccCustomerDataResolver = nccCustomerDataResolver;
        this.repository = repository;
        this.cgmserver = cgmserver;
        this.revoker = revoker;
        this.licenceResolver = licenceResolver;
        this.nowGenerator = nowGenerator;
    }

    /**
     * Returns false only for "activatedemo"; every other function name, including unknown ones,
     * preloads the status. A null function makes the string switch throw NullPointerException.
     */
    private static boolean isPreloadLicenceStatusPossible(String function) {
        boolean preloadLicenceStatus;
        switch (function) {
            case "activatedemo":
                preloadLicenceStatus = false;
                break;
            default:
                preloadLicenceStatus = true;
        }
        return preloadLicenceStatus;
    }

    public JSONObject post(ICgmHeaderParams cgmHeaderParams, JSONObject inputJson)  throws IOException, SQLException{
        
        // This runs first, so anything it clears for this input is cleared before both the licence
        // lookup and the poster run.
        ServerHelper.clearCacheIfNeeded(revoker, inputJson);

        JSONObject licenceStatus = null;

        boolean preloadLicenceStatus = isPreloadLicenceStatusPossible(cgmHeaderParams.getFunction());
        if (preloadLicenceStatus) {
            licenceStatus = buildLicenceStatus(cgmHeaderParams, inputJson);
        }

        IPoster poster = posterFactory.create(cgmHeaderParams.getFunction(), cgmHeaderParams, inputJson);

        JSONObject result = poster.invoke();

        // For activatedemo the status is built only after the poster has run, so it sees any
        // changes the poster made.
        if (!preloadLicenceStatus) {
            licenceStatus = buildLicenceStatus(cgmHeaderParams, inputJson);
        }
        // Any "licenceStatus" key that the poster put into its result is overwritten here.
        result.put("licenceStatus", licenceStatus);
        logger.info(result.toString());
        return result;
    }

    /**
     * There are three outcomes. Flag "1" gives a fixed licensed status. A demo date that has not
     * yet expired gives demoMode running and isLicenced true, without counting doctors. Otherwise
     * the licence count is checked against the used doctors and a problem date is looked up. The
     * later of the demo and problem expiry texts becomes expirationDate.
     */
    private JSONObject buildLicenceStatus(ICgmHeaderParams cgmHeaderParams, JSONObject inputJson) throws IOException, SQLException {
        JSONObject licenceStatus = new JSONObject();

        String disableNevilMeddiLicenceCheck = null;
        String licenceDemoDateText = null;

        // With no resolver, both texts stay null, so the code skips the demo branch and goes
        // straight to counting.
        if (licenceResolver != null) {
            disableNevilMeddiLicenceCheck = licenceResolver.getDisableNevilMeddiLicenceCheck();
            // The demo date is read only when the check is not disabled.
            if (!"1".equals(disableNevilMeddiLicenceCheck)) {
                licenceDemoDateText = licenceResolver.getLicenceDemoDate();
            }
        }

        // This branch writes only three fixed values; no expiry, demo or problem fields are added.
        if ("1".equals(disableNevilMeddiLicenceCheck)) {
            licenceStatus.put("isLicenced", true);
            licenceStatus.put("licenceCount", 999);
            licenceStatus.put("usedDoctors", 0);
        } else {
            String expirationDateText = null;
            boolean isLicenced = false;
            DemoMode demoMode = DemoMode.none;
            
            // An empty demo date text counts the same as none and leaves demoMode at none.
            if (licenceDemoDateText != null && licenceDemoDateText.length() > 0) {
                licenceStatus.put("licenceDemoDate", licenceDemoDateText);

                java.time.format.DateTimeFormatter formater = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                // Throws DateTimeParseException unless the text matches the pattern exactly; for
                // example, fractional seconds or a zone suffix will fail.
                LocalDateTime licenceDemoDate = LocalDateTime.parse(licenceDemoDateText, formater);

                // The demo runs for 35 days from the demo date at the same time of day; a demo
                // date at 08:00 expires at 08:00 thirty-five days later.
                LocalDateTime demoExpirationDateTime = licenceDemoDate.plusDays(35);
                String demoExpirationDateText = formater.format(demoExpirationDateTime);
                licenceStatus.put("demoExpirationDate", demoExpirationDateText);

                // Texts in this fixed-width pattern sort in time order, so a plain string
                // comparison keeps the later expiry.
                if (expirationDateText == null
                        || demoExpirationDateText.compareTo(expirationDateText) > 0) {
                    expirationDateText = demoExpirationDateText;
                }

                LocalDateTime now = nowGenerator.now();
                // "Not before now" keeps the demo running up to and including the exact expiry
                // instant.
                if (!demoExpirationDateTime.isBefore(now)) {
                    demoMode = DemoMode.running;
                    isLicenced = true;
                } else {
                    demoMode = DemoMode.expired;
                }
            }
            
            // A running demo skips the count and problem lookups, so licenceCount, usedDoctors and
            // the problem fields are absent from its status.
            if (demoMode != DemoMode.running) {
                Integer licenceCount = ServerHelper.resolveLicenceCount(nccCustomerDataResolver, inputJson);
                JSONArray usedDoctorArray = ServerHelper.resolveUsedDoctors(cgmHeaderParams, licenceCount, repository, cgmserver);

                licenceStatus.put("licenceCount", JSONHelper.NormalizeNull(licenceCount));
                licenceStatus.put("usedDoctors", usedDoctorArray);

                // A null count leaves isLicenced false. For example, a count of 3 with 3 used
                // doctors is licensed, while 2 with 3 is not; a null doctor array counts as 0.
                if (licenceCount != null) {
                    int usedDoctorArrayCount = usedDoctorArray == null ? 0 : usedDoctorArray.length();
                    if (licenceCount >= usedDoctorArrayCount) {
                        isLicenced = true;
                    }
                }

                // The result of the count check is passed to the repository together with the
                // product key "meddi".
                String licenceProblemDateText = repository.getLicenceProblemDate("meddi", isLicenced);
                licenceStatus.put("licenceProblemDate", JSONHelper.NormalizeNull(licenceProblemDateText));

                if (licenceProblemDateText != null && licenceProblemDateText.length() > 0) {
                    java.time.format.DateTimeFormatter formater = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    LocalDateTime licenceProblemDate = LocalDateTime.parse(licenceProblemDateText, formater);

                    // A problem date gives a 14-day window that ends at the same time of day; the
                    // later of this and the demo expiry is kept.
                    LocalDateTime licenceExpirationDateTime = licenceProblemDate.plusDays(14);
                    String licenceExpirationDateText = formater.format(licenceExpirationDateTime);
                    licenceStatus.put("licenceProblemExpirationDate", licenceExpirationDateText);

                    if (expirationDateText == null
                            || licenceExpirationDateText.compareTo(expirationDateText) > 0) {
                        expirationDateText = licenceExpirationDateText;
                    }
                }
            }

            // Stays null when there is neither a demo date nor a problem date.
            licenceStatus.put("expirationDate", expirationDateText);
            licenceStatus.put("demoMode", demoMode.toString());
            licenceStatus.put("isLicenced", isLicenced);
        }

        return licenceStatus;
    }

    /**
     * The constant names become the "demoMode" JSON values through toString, so renaming a
     * constant changes the output.
     */
    enum DemoMode {

        none,
        running,
        expired

    }

}
