/*
 * Links a local patient (pac) at a workplace (prac) and employee (zam) to a remote patient id, and
 * may then push the patient's data onward. post first checks that the integration is configured
 * and that the three keys are non-empty. It then stores the link through assignPatient. When a row
 * changed and prac has sync info registered, it runs the UpdatePatientPoster built from the same
 * request. Every check throws IllegalStateException straight to the caller.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.AssignPatientInputWrapper;
import cg.cz.integration.client.AssignPatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;

import cz.jalmenex.meddi.test.NowGenerator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignPatientPoster extends AssignPatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(AssignPatientPoster.class);
    private final IRepository repository;
    private final UpdatePatientPoster updatePatientPoster;

    public AssignPatientPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ICgmHeaderParams params, JSONObject json, NowGenerator nowGenerator) {
        super(json);
        this.repository = repository;
        // The update poster is built once per request from the same JSON and collaborators. It
        // runs only from post, after the assignment changed a row.
        this.updatePatientPoster = new UpdatePatientPoster(repository, meddiCaller, cgmserver, params, json, nowGenerator);
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = post()
                .build();
        return result;
    }

    public AssignPatientOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        AssignPatientOutputBuilder result = new AssignPatientOutputBuilder();
        // The configuration lookup runs before the key checks below, so it receives getZam() and
        // getPrac() even when they are null or empty.
        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId("meddi", getZam(), getPrac());
        if (!integrationValues.isConfigured()) {
            throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
        }
        String prac = getPrac();
        if ((prac == null) || ("".equals(prac))) {
            throw new IllegalStateException("Nebyl uvedeno Prac.");
        }
        String zam = getZam();
        if ((zam == null) || ("".equals(zam))) {
            throw new IllegalStateException("Nebyl uvedeno Zam.");
        }
        String pac = getPac();
        if ((pac == null) || ("".equals(pac))) {
            throw new IllegalStateException("Nebyl uvedeno Pac.");
        }
        // patientId is not checked. DeletePatientPoster uses this same assignPatient call with
        // null to clear a link.
        String patientId = getPatientId();
        int res = repository.assignPatient("meddi", prac, zam, pac, patientId);
        // A positive return is treated as the assignment having changed at least one record. With
        // 0, no update is sent.
        if (res > 0) {
            Map<String, JSONObject> patientSyncInfos = repository.getPatientSyncInfos("meddi");
            // The sync-info map is keyed by workplace, so the update runs only for workplaces that
            // have an entry under "meddi".
            if (patientSyncInfos.containsKey(getPrac())) {
                updatePatientPoster.post();
            }
        }
        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
