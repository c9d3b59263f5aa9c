/*
 * Collects built patient objects into the "data" array of a bulk update request body, in the order
 * they are added.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;

import org.json.JSONArray;

public class PatientsUpdateBuilder extends GenericBuilder {

    JSONArray data;

    public PatientsUpdateBuilder() {

        data = new JSONArray();
        json.put("data", data);
    }

    public void addPatient(PatientInputBuilder patient) {
        data.put(patient.build());
    }

}
