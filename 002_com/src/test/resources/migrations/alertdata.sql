CREATE TABLE Alert (SOURCE VARCHAR(50), ENTITY VARCHAR(100), MMESSAGE VARCHAR(200));
INSERT INTO Alert VALUES ('router1', 'router1_ CPUUtilization :', 'CPU high Current Value=95 Threshold Value=80'),
	('server1', 'server1_ stat :', 'Service down Current Value=3'), ('myurl', 'myurl_Url', 'URL down');
CREATE TABLE Event (SOURCE VARCHAR(50), ENTITY VARCHAR(100));
INSERT INTO Event SELECT SOURCE, ENTITY FROM Alert;
CREATE TABLE PolledData (ID BIGINT, AGENT VARCHAR(50), NAME VARCHAR(50), THRESHOLD VARCHAR(5), THRESHOLDLIST VARCHAR(100));
INSERT INTO PolledData VALUES (5, 'router1', 'CPUUtilization', 'true', 'cpuT'), (6, 'server1', 'stat', 'true', 'Apache=1:IIS=2'),
	(7, 'myurl', 'stat', 'true', '');
CREATE TABLE ThresholdObjects (NAME VARCHAR(50), THRESHOLDVALUE VARCHAR(20));
INSERT INTO ThresholdObjects VALUES ('cpuT', '80');
CREATE TABLE ManagedObject (NAME VARCHAR(50), PARENTKEY VARCHAR(50));
INSERT INTO ManagedObject VALUES ('myurl', 'server1');
