CREATE TABLE NTServicesDefinition (NAME varchar(50));
INSERT INTO NTServicesDefinition VALUES ('DHCP Client');
CREATE TABLE EventLogRule (ID int);
INSERT INTO EventLogRule VALUES (5);
CREATE TABLE TCPServicesDefinition (SERVICENAME varchar(50), PORTNUMBER int);
INSERT INTO TCPServicesDefinition VALUES ('HTTP', 80);
