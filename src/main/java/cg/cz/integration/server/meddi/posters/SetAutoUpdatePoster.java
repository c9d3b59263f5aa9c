/*
 * Stores a user's MEDDI auto-update flag and then asks the patient synchronization to reschedule.
 * invoke only builds the result of post; post validates the input, writes the flag for the
 * workplace and employee, and triggers the scheduler when one was supplied. Nothing is caught
 * here, so a validation or SQL failure leaves invoke as an exception rather than an error result.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IPoster;
import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.ISchedullePatientSynchronization;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetAutoUpdatePoster extends GenericInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(SetAutoUpdatePoster.class);
    private final IRepository repository;
    private final ISchedullePatientSynchronization schedullePatientSynchronization;

    public SetAutoUpdatePoster(IRepository repository, JSONObject json, ISchedullePatientSynchronization schedullePatientSynchronization) {
        super(json);
        this.repository = repository;
        this.schedullePatientSynchronization = schedullePatientSynchronization;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = this.post().build();
        return result;
    }

    public GenericOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GenericOutputBuilder result = new GenericOutputBuilder();
        this.validate();
        // A missing autoupdate key stores 0; the write comes before schedulle, so a failed write
        // skips the rescheduling.
        this.repository.setAutoUpdate("meddi", this.getPrac(), this.getZam(), this.json.optInt("autoupdate", 0));
        // The scheduler dependency is optional; with null the flag is only stored.
        if (this.schedullePatientSynchronization != null) {
            this.schedullePatientSynchronization.schedulle();
        }
        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
