/*
 * Common base type for the per-patient import result bodies that
 * PatientImportItemOutputWrapper.getData picks by status.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericWrapper;

import org.json.JSONObject;

public class ImportPatientOutputWrapperBase extends GenericWrapper {
    public ImportPatientOutputWrapperBase(JSONObject json) {
        super(json);
    }
}
