/*
 * Reports how far a user and workplace are set up for the integration and, where the role allows,
 * offers workplaces to map. post loads integration values for zam and prac and sets the
 * workplace-mapping and user-token statuses. When a token is known, it lets GetDoctorPoster add to
 * the same output. If no workplace is mapped and the current user's role is "V", it fetches remote
 * workplaces. It then splits them into unused child workplaces and all others, each paired with
 * its stored record. Any exception ends as status "unexpected" in the returned output.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.EnrollUserAndWorkspaceInputWrapper;
import cg.cz.integration.client.EnrollUserAndWorkspaceOutputBuilder;
import cg.cz.integration.client.InvitationStatusOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.CurrentUserDelayLoader;
import cg.cz.integration.server.meddi.CurrentUserDelayLoaderFactory;
import cg.cz.integration.server.meddi.IBackgroundJobProgress;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.GetWorkplacesOutputWrapper;
import cg.cz.integration.server.meddi.dto.UsedWorkspaceBuilder;
import cg.cz.integration.server.meddi.dto.UsedWorkspaceWrapper;
import cg.cz.integration.server.meddi.dto.WorkspaceWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollUserAndWorkspacePoster extends EnrollUserAndWorkspaceInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(EnrollUserAndWorkspacePoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final GetDoctorPoster getDoctorPoster;
    private final CurrentUserDelayLoader currentUserDelayLoader;

    public EnrollUserAndWorkspacePoster(IRepository repository, IMeddiCaller meddiCaller, CurrentUserDelayLoaderFactory currentUserDelayLoaderFactory, JSONObject json, IBackgroundJobProgress backgroundJobProgress, ICgmserverTenantDatabase tenant) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        // getZam() is usable here because super(json) has already stored the request.
        // backgroundJobProgress and tenant are only forwarded to GetDoctorPoster.
        currentUserDelayLoader = currentUserDelayLoaderFactory.create(getZam());
        getDoctorPoster = new GetDoctorPoster(repository, meddiCaller, currentUserDelayLoaderFactory, json, backgroundJobProgress, tenant);
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = post()
                .build();
        return result;
    }

    public EnrollUserAndWorkspaceOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+post|%s", this));
        EnrollUserAndWorkspaceOutputBuilder result = new EnrollUserAndWorkspaceOutputBuilder();
        try {
            // Apart from the catch block below, nothing in post changes this status.
            result.setStatus("notconfigured");
            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId("meddi", getZam(), getPrac());
            // This sets the initial mapping status. When a token is known but no workplace is
            // mapped, the branch below keeps it at "needed" or changes it to "notallowed".
            if (integrationValues.isWorkplace()) {
                result.setWorkplaceMappingStatus("mapped");
            } else {
                result.setWorkplaceMappingStatus("needed");
            }
            logger.info(integrationValues.toString());
            if (integrationValues.isUser()) {
                result.setUserStatus("tokenknown");
                // GetDoctorPoster receives the same result builder and integration values, so its
                // output is combined with the fields set here.
                getDoctorPoster.execute(result, integrationValues);
                if (!integrationValues.isWorkplace()) {
                    // The current user is loaded only on this path: a token is known and no
                    // workplace is mapped. A null user is handled like any role other than "V".
                    UserWrapper currentUserWrapper = currentUserDelayLoader.get();
                    if ((currentUserWrapper != null) && ("V".equals(currentUserWrapper.getRole()))) {
                        // The remote workplace list is fetched once and reused for both lists
                        // below.
                        GetWorkplacesOutputWrapper workplaces = meddiCaller.workplaces(integrationValues);
                        WorkspaceWrapper[] availableWorkplacesForAssign = resolveUnusedWorkplaces(workplaces);
                        result.appendAvailableWorkplacesForAssign(availableWorkplacesForAssign);
                        // Each resolve method calls getUsedWorkplaceIds on its own, so the
                        // repository is read twice on this path.
                        UsedWorkspaceBuilder[] usedWorkplacesForAssign = resolveUsedWorkplaces(workplaces);
                        result.appendUsedWorkplacesForAssign(usedWorkplacesForAssign);
                        // The status is already "needed" from the check above, because isWorkplace
                        // is false on this path. It is set again after both lists are appended.
                        result.setWorkplaceMappingStatus("needed");
                    } else {
                        result.setWorkplaceMappingStatus("notallowed");
                    }
                }
            } else {
                // Without a user token, an empty InvitationStatusOutputBuilder is attached and no
                // remote call is made.
                result.setUserStatus("tokenunknown");
                InvitationStatusOutputBuilder invitationStatusOutputBuilder = new InvitationStatusOutputBuilder();
                result.setInvitationStatus(invitationStatusOutputBuilder);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
            result.setStatus("unexpected");
        }
        logger.info(String.format("-post|%s", result));
        return result;
    }

    /**
     * Keeps remote workplaces that have a parent id and whose id is not already stored. For
     * example, with stored ids {"w2"} and remote w1 and w2 (both with parent p) plus p (no
     * parent), only w1 remains.
     */
    private WorkspaceWrapper[] resolveUnusedWorkplaces(GetWorkplacesOutputWrapper workplaces) throws SQLException {
        List<JSONObject> usedWorkplaces = repository.getUsedWorkplaceIds("meddi");
        Set<String> usedWorkplaceIds = usedWorkplaces.stream()
                .map(j -> new UsedWorkspaceWrapper(j).getId())
                .collect(Collectors.toSet());
        return workplaces.getWorkplaceStream()
                .filter(w -> filterUsedWorkspaces(w, usedWorkplaceIds))
                .toArray(WorkspaceWrapper[]::new);
    }

    /**
     * Returns the complement of resolveUnusedWorkplaces over the same remote list, each combined
     * with its stored record. In the example above this gives p and w2, and p is combined with
     * null. Collectors.toMap throws IllegalStateException if two stored records share an id, and
     * the catch in post turns that into status "unexpected".
     */
    private UsedWorkspaceBuilder[] resolveUsedWorkplaces(GetWorkplacesOutputWrapper workplaces) throws SQLException {
        List<JSONObject> usedWorkplaces = repository.getUsedWorkplaceIds("meddi");
        Map<String, UsedWorkspaceWrapper> usedWorkplaceMap = usedWorkplaces.stream()
                .map(j -> new UsedWorkspaceWrapper(j))
                .collect(Collectors.toMap(UsedWorkspaceWrapper::getId, Function.identity()));
        // keySet is a live view of the map, so the filter and the lookup below work on the same
        // ids.
        Set<String> usedWorkplaceIds = usedWorkplaceMap.keySet();
        return workplaces.getWorkplaceStream()
                .filter(w -> !filterUsedWorkspaces(w, usedWorkplaceIds))
                .map(w -> UsedWorkspaceBuilder.combine(w, usedWorkplaceMap.getOrDefault(w.getId(), null)))
                .toArray(UsedWorkspaceBuilder[]::new);
    }

        // true pro podrizene pracoviste, ktere jeste neni pouzite
        private boolean filterUsedWorkspaces(WorkspaceWrapper workspaceWrapper, Set<String> usedWorkplaceIds) {
            String parentWorkplaceId = workspaceWrapper.getParentWorkplaceId();
            // A null or empty parent id makes the result false, so top-level workplaces never
            // count as unused. The used-id lookup runs only when a parent exists.
            boolean result = (parentWorkplaceId != null) && (!"".equals(parentWorkplaceId));
            if (result) {
                String id = workspaceWrapper.getId();
                result = !usedWorkplaceIds.contains(id);
            }
            return result;
        }
}
