/*
 * Returns a calendar URL for the client to open. With a getPac value it maps the patient to its
 * remote id, loads the remote patient and returns its "createEvent" link. Without one it loads the
 * calendar list and returns the "self" link of the default calendar. Missing configuration is
 * thrown as IllegalStateException, while a missing patient or link just leaves the URL unset or
 * null.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IPoster;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.OpenCalendarInputWrapper;
import cg.cz.integration.client.OpenCalendarOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.GetCalendarsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.LinkWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenCalendarPoster extends OpenCalendarInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(OpenCalendarPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;

    public OpenCalendarPoster(IRepository repository, IMeddiCaller meddiCaller, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = this.post().build();
        return result;
    }

    public OpenCalendarOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        OpenCalendarOutputBuilder result = new OpenCalendarOutputBuilder();
        IntegrationValues integrationValues = this.repository.getUserApiKeyAndWorkplaceId("meddi", this.getZam(), this.getPrac());
        // Checked before either branch, so no remote call is made without credentials.
        if( !integrationValues.isConfigured()) {
            throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
        }
        String pac = this.getPac();
        // A null or empty pac selects the global calendar branch.
        if( pac != null && !"".equals(pac)) {
            String patientId = this.repository.lookupPatientId("meddi", this.getPrac(), this.getPac());
            GetPatientOutputWrapper patient = this.meddiCaller.patient(integrationValues, patientId);
            // A null patient leaves the URL unset.
            if (patient != null) {
                String href = Helper.urlFromLinkStream(patient.getLinksStream(), "createEvent");
                result.setUrl(href);
            }
        } else {
            GetCalendarsOutputWrapper calendars = this.meddiCaller.calendars(integrationValues);
            resolveGlobalKalendarUrl(result, calendars);
        }
        logger.info(String.format("-invoke|%s", result));
        return result;
    }

    /**
     * Keeps calendars of type "default", flattens their links and takes the first with rel "self";
     * if none matches, the URL is set to null. For example, calendars [personal, default{self:h1}]
     * give h1.
     */
    private void resolveGlobalKalendarUrl(OpenCalendarOutputBuilder result,GetCalendarsOutputWrapper calendars) throws IOException{
        String href = null;
        Optional<LinkWrapper> firstLink = calendars.getCalendarStream()
                .filter(c ->"default".equals(c.getType()))
                .flatMap((c)-> c.getLinksStream())
                .filter(l ->"self".equals(l.getRel()))
                .findFirst();

        if( firstLink.isPresent()) {
            href = firstLink.get().getHref();
        }
        result.setUrl(href);
    }

}
