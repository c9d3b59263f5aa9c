/*
 * Flattens one MEDDI documentation file and its folder into one JSON item for the AIS. The raw
 * file stays under "meddi", its name and creation time are copied, the folder's id, name and type
 * are added, and each link of the file becomes its own url key.
 */
package cg.cz.integration.client;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.meddi.dto.DocumentationFolderWrapper;
import cg.cz.integration.server.meddi.dto.LinkWrapper;
import cg.cz.support.JSONHelper;

import org.json.JSONObject;

/** A file of the MEDDI documentation of a patient, with its folder.
 */
public class DocumentationFileBuilder extends GenericBuilder
{
	public void importFromMeddiFile(DocumentationFolderWrapper folder, JSONObject file)
	{
		json.put("meddi", file);
		json.put("name", JSONHelper.NormalizeNull(file.optString("name")));
		json.put("dat", JSONHelper.utcToLocalDateTime(file.optString("createdAt")));
		json.put("folderid", JSONHelper.NormalizeNull(folder.getId()));
		json.put("foldername", JSONHelper.NormalizeNull(folder.getName()));
		json.put("foldertype", JSONHelper.NormalizeNull(folder.getType()));
		// With rel null every link is added as "url" plus its lower-cased relation, e.g. relation
		// "Download" gives key "urldownload".
		Helper.addUrlToObject(json, LinkWrapper.streamOf(file.optJSONArray("links")), null);
	}
}
