/*
 * Handles one AIS call returning a doctor's MEDDI view. It loads the stored API key and workplace
 * for zam and prac, resolves the current MEDDI user and stores its id as the doctor id. It then
 * fills the answer with the parts named in the requested range: cases, events, calendars,
 * workplace detail and import status. The repository maps MEDDI patient and doctor ids back to AIS
 * records in batches. Any failure ends as an answer with error set and status unexpected rather
 * than a thrown exception.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.GetDoctorInputWrapper;
import cg.cz.integration.client.GetDoctorOutputBuilder;
import cg.cz.integration.client.WorkplaceDetailOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.ConsolidatedUserOutput;
import cg.cz.integration.server.meddi.CurrentUserDelayLoaderFactory;
import cg.cz.integration.server.meddi.IBackgroundJobProgress;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.MeddiHelper;
import cg.cz.integration.server.meddi.RelatedDoctorId;
import cg.cz.integration.server.meddi.dto.CalendarWrapper;
import cg.cz.integration.server.meddi.dto.CaseWrapper;
import cg.cz.integration.server.meddi.dto.EventWrapper;
import cg.cz.integration.server.meddi.dto.MemberWrapper;
import cg.cz.integration.server.meddi.dto.WorkspaceWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDoctorPoster extends GetDoctorInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(GetDoctorPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    /**
     * May be null; appendImportStatus then reports no last exception and no progress message.
     */
    private final IBackgroundJobProgress backgroundJobProgress;
    private final ICgmserverTenantDatabase tenant;

    public GetDoctorPoster(IRepository repository, IMeddiCaller meddiCaller, CurrentUserDelayLoaderFactory currentUserDelayLoaderFactory, JSONObject json, IBackgroundJobProgress backgroundJobProgress, ICgmserverTenantDatabase tenant) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.backgroundJobProgress = backgroundJobProgress;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GetDoctorOutputBuilder result = new GetDoctorOutputBuilder();
        try {
            // Starting status. Only a user whose MEDDI user is resolved and whose workplace is
            // configured reaches ok in execute.
            result.setStatus("notconfigured");
            IntegrationValues integrationValues = this.repository.getUserApiKeyAndWorkplaceId("meddi", this.getZam(), this.getPrac());
            if (integrationValues.isUser()) {
                this.execute(result, integrationValues);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
            result.setStatus("unexpected");
        }
        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }

    /*
     * requestedrange: prázdný = všechny části, jinak čárkami oddělený výčet z cases,events,calendars,workplace,import
     */
    public void execute(GetDoctorOutputBuilder result, IntegrationValues integrationValues) throws IOException, SQLException {
        // Example: " cases, ,events" gives {cases, events}. An empty requested range gives an
        // empty set, which selects every part.
        Set<String> range = Arrays.stream(this.getRequestedRange().split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        ConsolidatedUserOutput currentUser = MeddiHelper.resolveCurrentMeddiUserDetail(result, integrationValues, this.meddiCaller);
        if (currentUser != null) {
            // The MEDDI user id is stored before the configured check, so it is saved even when no
            // workplace is configured.
            this.repository.setDoctorId("meddi", this.getZam(), integrationValues.getUserToken(), currentUser.getId());
            if (integrationValues.isConfigured()) {
                // sestra vidí případy a události všech lékařů
                RelatedDoctorId doctorId = new RelatedDoctorId(currentUser.getIsNurse() ? "" : currentUser.getId());
                if (range.isEmpty() || range.contains("cases")) {
                    this.appendCases(result, integrationValues, doctorId);
                }
                if (range.isEmpty() || range.contains("events") || range.contains("calendars")) {
                    // Calendars are fetched once when either events or calendars are wanted. The
                    // same array then serves both parts: events use it to attach each event's
                    // calendar.
                    CalendarWrapper[] calendars = this.meddiCaller.calendars(integrationValues).getCalendarStream().toArray(CalendarWrapper[]::new);
                    if (range.isEmpty() || range.contains("events")) {
                        this.appendEvents(result, integrationValues, doctorId, calendars);
                    }
                    if (range.isEmpty() || range.contains("calendars")) {
                        Arrays.stream(calendars).forEach(result::appendCalendar);
                    }
                }
                if (range.isEmpty() || range.contains("workplace")) {
                    // When no workplace matches the stored workplace id, no workplace detail is
                    // set and the call still ends ok.
                    Optional<WorkspaceWrapper> workplace = this.meddiCaller.workplaces(integrationValues).getWorkplaceStream()
                            .filter(w -> integrationValues.getWorkplaceId().equals(w.getId())).findFirst();
                    if (workplace.isPresent()) {
                        WorkplaceDetailOutputBuilder workplaceDetail = new WorkplaceDetailOutputBuilder();
                        workplaceDetail.importFromMeddiWorkplace(workplace.get());
                        result.setWorkplaceDetail(workplaceDetail);
                    }
                }
                if (range.isEmpty() || range.contains("import")) {
                    this.appendImportStatus(result, integrationValues);
                }
                // Any exception in the parts above skips this line, and the answer then leaves
                // with status unexpected.
                result.setStatus("ok");
            }
        }
    }

    /**
     * Loads the cases, then resolves in batch the AIS patients for their MEDDI patient ids, and
     * the AIS doctors and MEDDI members for their doctor ids. Each case is then appended from map
     * lookups instead of one query per case. An id with no map entry yields null for that lookup.
     */
    private void appendCases(GetDoctorOutputBuilder result, IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException, SQLException {
        CaseWrapper[] cases = this.meddiCaller.casesDoctor(integrationValues, doctorId).getCaseStream().toArray(CaseWrapper[]::new);
        Map<String, JSONObject> aisPatients = this.repository.rlookupPatientIds("meddi", integrationValues.getWorkplaceId(), ids(Arrays.stream(cases).map(CaseWrapper::getPatientId)));
        String[] doctorIds = ids(Arrays.stream(cases).map(CaseWrapper::getDoctorId));
        Map<String, JSONObject> aisDoctors = this.repository.rlookupDoctorIds("meddi", doctorIds);
        Map<String, MemberWrapper> members = MeddiHelper.resolveMeddiMembers(integrationValues, this.meddiCaller, doctorIds);
        for (CaseWrapper c : cases) {
            result.appendCase(c, aisPatients.get(c.getPatientId()), c.getPatient(), aisDoctors.get(c.getDoctorId()), c.getPatientId(), members.get(c.getDoctorId()));
        }
    }

    /**
     * Uses the same batching as appendCases, plus a map from calendar id to the already fetched
     * calendars. When two calendars share an id, the first wins. An event whose calendar is not
     * listed gets null.
     */
    private void appendEvents(GetDoctorOutputBuilder result, IntegrationValues integrationValues, RelatedDoctorId doctorId, CalendarWrapper[] calendars) throws IOException, SQLException {
        EventWrapper[] events = this.meddiCaller.doctorEvents(integrationValues, doctorId).getEventStream().toArray(EventWrapper[]::new);
        Map<String, JSONObject> aisPatients = this.repository.rlookupPatientIds("meddi", integrationValues.getWorkplaceId(), ids(Arrays.stream(events).map(EventWrapper::getPatientId)));
        Map<String, JSONObject> aisDoctors = this.repository.rlookupDoctorIds("meddi", ids(Arrays.stream(events).map(EventWrapper::getDoctorId)));
        Map<String, CalendarWrapper> calendarMap = Arrays.stream(calendars).collect(Collectors.toMap(CalendarWrapper::getId, Function.identity(), (c1, c2) -> c1));
        for (EventWrapper e : events) {
            result.appendEvent(e, calendarMap.get(e.getCalendarId()), aisPatients.get(e.getPatientId()), e.getPatient(), aisDoctors.get(e.getDoctorId()));
        }
    }

    /**
     * Combines the stored collisions for prac, the count of not imported jobs and the date of the
     * last imported jobs for the workplace. When job progress is present, it adds the last
     * exception and progress message too.
     */
    private void appendImportStatus(GetDoctorOutputBuilder result, IntegrationValues integrationValues) throws SQLException {
        Exception lastException = null;
        String progressMessage = null;
        if (this.backgroundJobProgress != null) {
            IBackgroundJobProgressStatus status = this.backgroundJobProgress.getStatus(this.tenant, this.getPrac(), this.getZam(), null);
            lastException = status.getLastException();
            progressMessage = status.getProgressMessage();
        }
        result.setCollisionPacs(ServerHelper.findCollisions(this.repository, this.getPrac()), lastException,
                this.repository.getCountNotImportedJobs("meddi", this.getPrac(), integrationValues.getWorkplaceId()),
                this.repository.getDateLastImportedJobs("meddi", this.getPrac(), integrationValues.getWorkplaceId()),
                progressMessage);
    }

    /**
     * Drops null, empty and repeated ids, keeping first-seen order. Example: ["a", null, "", "b",
     * "a"] gives ["a", "b"].
     */
    private static String[] ids(Stream<String> ids) {
        return ids.filter(id -> id != null && !id.isEmpty()).distinct().toArray(String[]::new);
    }
}
