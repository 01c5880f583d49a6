-- Stand-in for the host database: the tables that the task and the partner's queries read.
CREATE TABLE IF NOT EXISTS sysproperties (syskey VARCHAR(64) PRIMARY KEY, sysvalue VARCHAR(255));
CREATE TABLE IF NOT EXISTS part (num VARCHAR(32) PRIMARY KEY, description VARCHAR(255), price DECIMAL(10, 2));
MERGE INTO part VALUES ('B100', 'Bolt', 0.25), ('W200', 'Washer', NULL);
