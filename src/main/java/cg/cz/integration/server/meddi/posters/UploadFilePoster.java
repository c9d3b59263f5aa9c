/*
 * Uploads one file into a MEDDI patient's documentation in three remote steps: find or create the
 * folder, create the file entry, then send its content. invoke first validates the request and
 * resolves the MEDDI connection and patient id through GetPatientPoster's helpers, turning a
 * missing one into an IllegalStateException. Every exception in this flow is caught into an error
 * result. resolveFolderId reuses the first listed folder whose name matches exactly and creates a
 * folder only when none does.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.client.GetPatientInputWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.DocumentationFolderWrapper;

import cz.jalmenex.meddi.test.NowGenerator;

import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Vloží soubor (obsah v base64) do složky dokumentace pacienta v MEDDI; chybějící složku založí.
 * Bez názvu složky se použije dnešní datum.
 */
public class UploadFilePoster extends GetPatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(UploadFilePoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final NowGenerator nowGenerator;

    public UploadFilePoster(IRepository repository, IMeddiCaller meddiCaller, ICgmHeaderParams params, JSONObject json, NowGenerator nowGenerator) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.nowGenerator = nowGenerator;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        // The file content is not logged; only the identifiers and the file name are.
        logger.info(String.format("+invoke|%s|%s|%s|%s", this.getPrac(), this.getZam(), this.getPac(), this.json.optString("uploadfilename")));
        GenericOutputBuilder result = new GenericOutputBuilder();
        try {
            this.validate();
            IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(this.repository, this.getPrac(), this.getZam());
            if (!integrationValues.isConfigured()) {
                throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
            }
            String patientId = GetPatientPoster.resolvePatientId(this.repository, this.getPrac(), this.getPac());
            if (patientId == null) {
                throw new IllegalStateException("Pacient není v MEDDI.");
            }
            String folderName = this.json.optString("uploadfoldername");
            // optString returns an empty string for a missing key, so an absent folder name and an
            // empty one both fall back to the current date.
            if ("".equals(folderName)) {
                // ISO_LOCAL_DATE gives yyyy-MM-dd text, so same-day uploads without a folder name
                // reach the same folder through the name match in resolveFolderId.
                folderName = DateTimeFormatter.ISO_LOCAL_DATE.format(this.nowGenerator.now());
            }
            String folderId = this.resolveFolderId(integrationValues, patientId, folderName);
            // createFile must come first, because the file id it returns addresses the content
            // upload on the next line.
            String fileId = this.meddiCaller.createFile(integrationValues, patientId, folderId, this.json.optString("uploadfilename")).getFileId();
            // The content is passed as the request's base64 text, without decoding here.
            this.meddiCaller.uploadFile(integrationValues, patientId, folderId, fileId, this.json.optString("uploadfilecontent"));
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }

    private String resolveFolderId(IntegrationValues integrationValues, String patientId, String folderName) throws IOException {
        // The folder listing is requested with false as its flag. Names compare exactly and
        // case-sensitively, and among duplicates the first in stream order wins.
        String result = this.meddiCaller.documentations(integrationValues, patientId, false).getFolderStream()
                .filter(f -> folderName.equals(f.getName()))
                .map(DocumentationFolderWrapper::getId)
                .findFirst()
                .orElse(null);
        if (result == null) {
            // The folder type comes from uploadfoldertype and defaults to documentation; the new
            // folder's id is used directly, without listing the folders again.
            result = this.meddiCaller.createFolder(integrationValues, patientId, folderName, this.json.optString("uploadfoldertype", "documentation")).getId();
        }
        return result;
    }
}
