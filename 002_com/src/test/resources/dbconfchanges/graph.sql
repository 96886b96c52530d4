CREATE TABLE PolledData (ID BIGINT PRIMARY KEY, NAME VARCHAR(100), POLICYNAME VARCHAR(100), OID VARCHAR(100), PROTOCOL VARCHAR(20), AGENT VARCHAR(100));
CREATE TABLE ManagedObject (MOID BIGINT PRIMARY KEY, TYPE VARCHAR(50), NAME VARCHAR(100), OWNERNAME VARCHAR(50));
CREATE TABLE OpManagerObject (NAME VARCHAR(100), OWNERNAME VARCHAR(50), OS VARCHAR(50));
CREATE TABLE MANAGEDOBJECTID (MOID BIGSERIAL PRIMARY KEY);
INSERT INTO PolledData VALUES (1, 'cpuload', 'Win-CPU', '.1.3.6.1.4.1.9.2.1.57', 'SNMP', 'win1'), (2, 'cpuload', 'Win-CPU', '.1.3.6.1.4.1.9.2.1.57', 'SNMP', 'linux1'),
 (3, 'CPUUtilization', 'Win-CPUUtilization', '.1.3.6.1.4.1.9.2.1.57', 'SNMP', 'win1'), (4, 'temp', 'Temp', '.1.3.6.1.4.1.99.1', 'SNMP', 'win1');
INSERT INTO ManagedObject VALUES (1, 'Windows', 'win1', 'NULL'), (2, 'Linux', 'linux1', 'NULL'), (3, 'Interface', 'IF-win1-1', 'NULL');
INSERT INTO OpManagerObject VALUES ('win1', 'NULL', 'Windows 2019'), ('linux1', 'NULL', 'Linux');
