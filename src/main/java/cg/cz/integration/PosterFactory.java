/*
 * Maps a request's function name to a new IPoster that will handle it, wiring each poster with
 * some of the dependencies the factory holds plus that call's header parameters and input JSON.
 * The constructor stores the shared dependencies once, and create is called per request to choose
 * which of them each poster receives. For many functions, a server built from the input JSON by
 * CgmserverClientSideImpl.create is used in place of the injected cgmserver, which serves as the
 * fallback when that call yields null. A name the switch does not know produces null, so callers
 * must check the result.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.container.ILicenceResolver;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.CurrentUserDelayLoaderFactory;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.ISchedullePatientSynchronization;
import cg.cz.integration.server.meddi.ISchedullePatientsImport;
import cg.cz.integration.server.meddi.posters.ActivateDemoPoster;
import cg.cz.integration.server.meddi.posters.AssignPatientPoster;
import cg.cz.integration.server.meddi.posters.AssignWorkspacePoster;
import cg.cz.integration.server.meddi.posters.DeletePatientPoster;
import cg.cz.integration.server.meddi.posters.EnrollUserAndWorkspacePoster;
import cg.cz.integration.server.meddi.posters.FinishCasePoster;
import cg.cz.integration.server.meddi.posters.GetDoctorPoster;
import cg.cz.integration.server.meddi.posters.GetPatientConflictsPoster;
import cg.cz.integration.server.meddi.posters.GetPatientPoster;
import cg.cz.integration.server.meddi.posters.GetPatientsImportStatusPoster;
import cg.cz.integration.server.meddi.posters.GetUserInvitationProposalPoster;
import cg.cz.integration.server.meddi.posters.ImportPatientPoster;
import cg.cz.integration.server.meddi.posters.ImportPatientsPoster;
import cg.cz.integration.server.meddi.posters.InvitePatientPoster;
import cg.cz.integration.server.meddi.posters.OpenCalendarPoster;
import cg.cz.integration.server.meddi.posters.RemoveUserPoster;
import cg.cz.integration.server.meddi.posters.SendUserInvitationPoster;
import cg.cz.integration.server.meddi.posters.SetAutoUpdatePoster;
import cg.cz.integration.server.meddi.posters.SetUserApiCodePoster;
import cg.cz.integration.server.meddi.posters.UndeletePatientPoster;
import cg.cz.integration.server.meddi.posters.UpdatePatientPoster;
import cg.cz.integration.server.meddi.posters.UploadFilePoster;

import cz.jalmenex.meddi.test.NowGenerator;

import org.json.JSONObject;

/*
 * Vytváří Poster podle názvu volané funkce.
 */
public class PosterFactory {

	/**
	 * These seven references are set once by the constructor and passed unchanged to posters, so
	 * posters from different create calls share the same instances.
	 */
	private final IRepository repository;
	private final IMeddiCaller meddiCaller;
	private final ICgmserver cgmserver;
	private final ISchedullePatientsImport schedulle;
	private final NowGenerator nowGenerator;
	private final ILicenceResolver licenceResolver;
	private final ISchedullePatientSynchronization schedullePatientSynchronization;
	
	public PosterFactory(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ISchedullePatientsImport schedulle, NowGenerator nowGenerator, ILicenceResolver licenceResolver, ISchedullePatientSynchronization schedullePatientSynchronization) {
		this.repository = repository;
		this.meddiCaller = meddiCaller;
		this.cgmserver = cgmserver;
		this.schedulle = schedulle;
		this.nowGenerator = nowGenerator;
		this.licenceResolver = licenceResolver;
		this.schedullePatientSynchronization = schedullePatientSynchronization;
	}
	
	/**
	 * Builds a new poster on every call and caches nothing. Matching uses exact, case-sensitive
	 * string equality, so "GetPatient" reaches default and returns null.
	 */
	public IPoster create(String function, ICgmHeaderParams cgmHeaderParams, JSONObject inputJson) {
		IPoster result = null;
		switch (function) {
		case "senduserinvitation": {
			// The server parsed from the input JSON wins when present, otherwise the injected
			// cgmserver is used; the other cases that build a client-side server repeat this
			// choice.
			ICgmserver clientSideCgmserver = CgmserverClientSideImpl.create(inputJson);
			result = new SendUserInvitationPoster(repository, meddiCaller, clientSideCgmserver != null ? clientSideCgmserver : cgmserver, cgmHeaderParams, inputJson);
			break;
		}
		case "enrolluserandworkspace": {
			ICgmserver clientSideCgmserver = CgmserverClientSideImpl.create(inputJson);
			// Here the chosen server is not handed to the poster directly: it is wrapped with the
			// header parameters in a CurrentUserDelayLoaderFactory, which the poster receives
			// together with the patients import scheduler.
			CurrentUserDelayLoaderFactory currentUserDelayLoaderFactory = new CurrentUserDelayLoaderFactory(clientSideCgmserver != null ? clientSideCgmserver : cgmserver, cgmHeaderParams);
			result = new EnrollUserAndWorkspacePoster(repository, meddiCaller, currentUserDelayLoaderFactory, inputJson, schedulle, cgmHeaderParams);
			break;
		}
		case "getdoctor": {
			ICgmserver clientSideCgmserver = CgmserverClientSideImpl.create(inputJson);
			CurrentUserDelayLoaderFactory currentUserDelayLoaderFactory = new CurrentUserDelayLoaderFactory(clientSideCgmserver != null ? clientSideCgmserver : cgmserver, cgmHeaderParams);
			result = new GetDoctorPoster(repository, meddiCaller, currentUserDelayLoaderFactory, inputJson, schedulle, cgmHeaderParams);
			break;
		}
		// The function name is "assignworkplace" while the poster is AssignWorkspacePoster. This
		// poster and the next two get only the repository and input JSON, with no caller, server
		// or header parameters.
		case "assignworkplace":
			result = new AssignWorkspacePoster(repository, inputJson);
			break;
		case "removeuser":
			result = new RemoveUserPoster(repository, inputJson);
			break;
		case "setuserapicode":
			result = new SetUserApiCodePoster(repository, inputJson);
			break;
		// Two function names fall through to one case, so createpatient and enrollpatient both
		// build ImportPatientPoster.
		case "createpatient":
		case "enrollpatient": {
			ICgmserver clientSideCgmserver = CgmserverClientSideImpl.create(inputJson);
			result = new ImportPatientPoster(repository, meddiCaller, clientSideCgmserver != null ? clientSideCgmserver : cgmserver, cgmHeaderParams, inputJson);
			break;
		}
		case "opencalendar":
			result = new OpenCalendarPoster(repository, meddiCaller, inputJson);
			break;
		case "assignpatient": {
			ICgmserver clientSideCgmserver = CgmserverClientSideImpl.create(inputJson);
			// The assign, update and upload posters are the ones given nowGenerator.
			result = new AssignPatientPoster(repository, meddiCaller, clientSideCgmserver != null ? clientSideCgmserver : cgmserver, cgmHeaderParams, inputJson, nowGenerator);
			break;
		}
		case "getpatient": {
			ICgmserver clientSideCgmserver = CgmserverClientSideImpl.create(inputJson);
			result = new GetPatientPoster(repository, meddiCaller, clientSideCgmserver != null ? clientSideCgmserver : cgmserver, cgmHeaderParams, inputJson);
			break;
		}
		case "invitepatient":
			result = new InvitePatientPoster(repository, meddiCaller, inputJson);
			break;
		case "getuserinvitationproposal": {
			ICgmserver clientSideCgmserver = CgmserverClientSideImpl.create(inputJson);
			result = new GetUserInvitationProposalPoster(repository, clientSideCgmserver != null ? clientSideCgmserver : cgmserver, cgmHeaderParams, inputJson);
			break;
		}
		case "updatepatient": {
			ICgmserver clientSideCgmserver = CgmserverClientSideImpl.create(inputJson);
			result = new UpdatePatientPoster(repository, meddiCaller, clientSideCgmserver != null ? clientSideCgmserver : cgmserver, cgmHeaderParams, inputJson, nowGenerator);
			break;
		}
		case "deletepatient":
			result = new DeletePatientPoster(repository, meddiCaller, cgmHeaderParams, inputJson);
			break;
		case "undeletepatient":
			result = new UndeletePatientPoster(repository, meddiCaller, cgmHeaderParams, inputJson);
			break;
		// Receives the same patients import scheduler instance that getpatientsimportstatus gets
		// below, rather than the remote caller.
		case "importpatients":	
			result = new ImportPatientsPoster(repository, cgmHeaderParams, inputJson, schedulle);
			break;
		case "getpatientconflicts":
			// Unlike its neighbours, this case takes no server from the input JSON and always
			// passes the injected cgmserver.
			result = new GetPatientConflictsPoster(repository, meddiCaller, cgmserver, cgmHeaderParams, inputJson);
			break;
		case "finishcase":
			result = new FinishCasePoster(repository, meddiCaller, cgmHeaderParams, inputJson);
			break;
		case "uploadfile":
			
			result = new UploadFilePoster(repository, meddiCaller, cgmHeaderParams, inputJson, nowGenerator);
			break;			
		case "activatedemo":
			// Needs only the licence resolver and input, with no repository.
			result = new ActivateDemoPoster(licenceResolver, inputJson);
			break;
		case "setautoupdate":
			
			// The only poster given the patient synchronization scheduler.
			result = new SetAutoUpdatePoster(repository, inputJson, schedullePatientSynchronization);
			break;			
		case "getpatientsimportstatus":
			
			result = new GetPatientsImportStatusPoster(repository, cgmHeaderParams, inputJson, schedulle);
			break;				
			
		// An unrecognized function leaves result at null.
		default:
			break;
		}
		return result;
	}

}
