-- Schema of the MEDDI integration (PostgreSQL and H2 in MODE=PostgreSQL), run on every start.
CREATE SCHEMA IF NOT EXISTS integration;

CREATE TABLE IF NOT EXISTS integration.doctor (
    integrationsystem varchar NOT NULL,
    zam varchar NOT NULL,
    token varchar,
    tokenhash varchar,
    updated timestamp,
    PRIMARY KEY (integrationsystem, zam)
);

CREATE TABLE IF NOT EXISTS integration.doctorcloud (
    integrationsystem varchar NOT NULL,
    tokenhash varchar NOT NULL,
    doctorid varchar,
    updatedby varchar,
    updated timestamp,
    PRIMARY KEY (integrationsystem, tokenhash)
);

CREATE TABLE IF NOT EXISTS integration.workplace (
    integrationsystem varchar NOT NULL,
    prac varchar NOT NULL,
    workplaceid varchar,
    updated timestamp,
    updatedby varchar,
    PRIMARY KEY (integrationsystem, prac)
);

CREATE TABLE IF NOT EXISTS integration.patient (
    integrationsystem varchar NOT NULL,
    pac varchar NOT NULL,
    workplaceid varchar NOT NULL,
    patientid varchar,
    updated timestamp,
    updatedby varchar,
    PRIMARY KEY (integrationsystem, pac, workplaceid)
);

CREATE TABLE IF NOT EXISTS integration.patientupdate (
    integrationsystem varchar NOT NULL,
    pac varchar NOT NULL,
    workplaceid varchar NOT NULL,
    patientid varchar,
    updated timestamp,
    updatedby varchar,
    reftime timestamp,
    PRIMARY KEY (integrationsystem, pac, workplaceid)
);

CREATE TABLE IF NOT EXISTS integration.patientproblem (
    integrationsystem varchar NOT NULL,
    pac varchar NOT NULL,
    workplaceid varchar NOT NULL,
    patientid varchar,
    updated timestamp,
    updatedby varchar,
    problem text,
    reftime timestamp,
    sortkey varchar,
    jobid varchar,
    PRIMARY KEY (integrationsystem, pac, workplaceid)
);

CREATE TABLE IF NOT EXISTS integration.patientimport (
    integrationsystem varchar NOT NULL,
    jobid varchar NOT NULL,
    prac varchar,
    pacs varchar ARRAY,
    workplaceid varchar,
    updated timestamp,
    updatedby varchar,
    mode varchar,
    "range" varchar,
    invitation integer,
    imported timestamp,
    PRIMARY KEY (integrationsystem, jobid)
);

CREATE TABLE IF NOT EXISTS integration.userinvitation (
    integrationsystem varchar NOT NULL,
    zam varchar,
    workplaceid varchar,
    userid varchar,
    email varchar,
    updated timestamp,
    updatedby varchar,
    response text
);

CREATE TABLE IF NOT EXISTS integration.documentcache (
    docid varchar NOT NULL,
    doc text,
    updated timestamp,
    PRIMARY KEY (docid)
);

CREATE TABLE IF NOT EXISTS integration.manifest (
    "property" varchar NOT NULL,
    "value" varchar,
    PRIMARY KEY ("property")
);

CREATE TABLE IF NOT EXISTS integration.autoupdate (
    integrationsystem varchar NOT NULL,
    prac varchar NOT NULL,
    zam varchar,
    autoupdate integer,
    updated timestamp,
    PRIMARY KEY (integrationsystem, prac)
);
