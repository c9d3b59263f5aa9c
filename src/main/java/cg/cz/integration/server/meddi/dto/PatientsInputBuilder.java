/*
 * Collects import entries into the "data" array of a bulk import request body.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;

import org.json.JSONArray;

public class PatientsInputBuilder extends GenericBuilder {

    JSONArray data;

    public PatientsInputBuilder() {

        // The array is put into the JSON once and then filled in place by addPatient.
        data = new JSONArray();
        json.put("data", data);
    }

    public void addPatient(ImportPatientInputBuilder patient) {
        data.put(patient.build());
    }

}
