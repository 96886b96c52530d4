CREATE TABLE UserPasswordTable (USERNAME VARCHAR(50) PRIMARY KEY);
INSERT INTO UserPasswordTable VALUES ('admin'), ('guest'), ('ops');
CREATE TABLE TabUserDefinition (USERNAME VARCHAR(50) PRIMARY KEY, TABDEFINITIONID BIGINT);
INSERT INTO TabUserDefinition VALUES ('system', 4), ('admin', 1);
