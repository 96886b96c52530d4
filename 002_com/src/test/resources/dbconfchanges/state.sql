CREATE TABLE ManagedObject (MOID BIGINT PRIMARY KEY, NAME VARCHAR(100), STATE INTEGER, STATUS INTEGER, MANAGED VARCHAR(5), PARENTKEY VARCHAR(100), CLASSNAME VARCHAR(50));
CREATE TABLE OpManagerObject (NAME VARCHAR(100), DEBOUNCECOUNT INTEGER);
CREATE TABLE IpAddress (NAME VARCHAR(100), PARENTNODE VARCHAR(100));
CREATE TABLE MaintenanceDevices (MD_NAME VARCHAR(100));
CREATE TABLE availability_statistics (ID BIGINT, UPTIME BIGINT);
CREATE TABLE AvailabilityElementID (ELEMENTID BIGINT);
CREATE TABLE DownTimeStart (ELEMENTID BIGINT, STARTTIME BIGINT);
CREATE TABLE DependentUnavailableStart (ELEMENTID BIGINT, STARTTIME BIGINT);
CREATE TABLE OnHoldStart (ELEMENTID BIGINT, STARTTIME BIGINT);
CREATE TABLE MaintenanceStart (ELEMENTID BIGINT, STARTTIME BIGINT);
CREATE TABLE ParentDownStart (ELEMENTID BIGINT, STARTTIME BIGINT);
INSERT INTO ManagedObject VALUES
 (1, 'down1', 1, 1, 'true', NULL, 'Node'), (2, 'IF-down1-1', 1, 5, 'true', NULL, 'SnmpInterface'), (3, 'down1_HTTP', 1, 5, 'true', 'down1', 'InetService'),
 (4, 'dep1', 1, 5, 'true', NULL, 'Node'), (5, 'up1', 1, 5, 'true', NULL, 'Node'), (6, 'IF-up1-1', 1, 5, 'false', NULL, 'SnmpInterface'),
 (7, 'maint1', 1, 5, 'false', NULL, 'Node'), (8, 'off1', 1, 5, 'false', NULL, 'Node'), (9, 'off1_SMTP', 1, 5, 'true', 'off1', 'InetService');
INSERT INTO OpManagerObject VALUES ('down1', 2), ('dep1', -1), ('up1', 0), ('maint1', 0), ('off1', 0);
INSERT INTO IpAddress VALUES ('IF-down1-1', 'down1'), ('IF-up1-1', 'up1');
INSERT INTO MaintenanceDevices VALUES ('maint1');
INSERT INTO availability_statistics VALUES (1, 0), (2, 5);
INSERT INTO AvailabilityElementID VALUES (1), (2), (3), (4), (5), (6), (7), (8), (9);
