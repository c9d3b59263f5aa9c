/*
 * Holds a G2 server client, a repository and a Meddi caller given at construction. processAll logs
 * an entry marker and an exit marker and performs no other step.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientSynchronizationJobItemImpl {
	private final Logger logger = LoggerFactory.getLogger(PatientSynchronizationJobItemImpl.class);
	
	private final ICgmserver cgmserver;
	private final IRepository repository;
	private final IMeddiCaller meddiCaller;

	public PatientSynchronizationJobItemImpl(ICgmserver cgmserver, IRepository repository, IMeddiCaller meddiCaller)
	{
		this.cgmserver = cgmserver;
		this.repository = repository;
		this.meddiCaller = meddiCaller;
	}

	public void processAll() throws SQLException
	{
		logger.info("+processAll");
		logger.info("-processAll");
	}

}
