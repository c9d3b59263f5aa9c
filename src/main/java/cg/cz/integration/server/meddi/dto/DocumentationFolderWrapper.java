/*
 * Read-only view over one documentation folder JSON object, giving its id, name, type and parent
 * folder id as strings.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class DocumentationFolderWrapper extends GenericInputWrapper {

    public DocumentationFolderWrapper(JSONObject json) {
        super(json);
    }

    public String getId() {
        String result =  json.optString("id");
        return result;
    }

    public String getName() {
        String result =  json.optString("name");
        return result;
    }

    public String getType() {
        String result =  json.optString("type");
        return result;
    }

    /**
     * Uses optString, so an object that lacks this key gives an empty string rather than null.
     * Callers must test for empty, not for null.
     */
    public String getParentDocumentationFolderId() {
        String result =  json.optString("parentDocumentationFolderId");
        return result;
    }

}
