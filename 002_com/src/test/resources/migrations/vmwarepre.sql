CREATE TABLE ManagedObject (MOID BIGINT, NAME VARCHAR(50));
INSERT INTO ManagedObject VALUES (1, 'vm-live'), (2, 'vm-stale'), (3, 'esx-stale'), (4, 'ds-stale'), (5, 'ds-live');
CREATE TABLE MANAGEDOBJECTID (MOID BIGINT);
INSERT INTO MANAGEDOBJECTID VALUES (1), (2), (3), (4), (5);
CREATE TABLE VwENTITYMOMAPPING (MOID BIGINT, ENTITY_ID BIGINT, ENTITY_TYPE VARCHAR(50));
INSERT INTO VwENTITYMOMAPPING VALUES (1, 11, 'VirtualMachine'), (2, 12, 'VirtualMachine'), (3, 13, 'HostSystem'), (4, 14, 'Datastore'),
	(5, 15, 'Datastore'), (-1, 16, 'Network'), (-1, 17, 'Folder');
CREATE TABLE VwVMProps (VM_ID BIGINT);
INSERT INTO VwVMProps VALUES (11);
CREATE TABLE VwHOSTPROPS (VHOST_ID BIGINT);
CREATE TABLE VwDATASTOREPROPS (VDATASTORE_ID BIGINT);
INSERT INTO VwDATASTOREPROPS VALUES (15);
CREATE TABLE VwNETWORKPROPS (NETWORK_ID BIGINT);
INSERT INTO VwNETWORKPROPS VALUES (16);
CREATE TABLE VwFOLDERPROPS (FOLDER_ID BIGINT);
CREATE TABLE PolledData (ID BIGINT, PARENTOBJ VARCHAR(50), PROTOCOL VARCHAR(30), OWNERNAME VARCHAR(50), REPORTSERVER VARCHAR(50), ACTIVE VARCHAR(5));
INSERT INTO PolledData VALUES (1, 'vm-live', 'VIWebService', 'o', 'r', 'true'), (2, 'vm-stale', 'VIWebService', 'o', 'r', 'true'),
	(3, 'vm-stale', 'WMI', 'o', 'r', 'true'), (4, 'ds-stale', 'VIWebService', 'o', 'r', 'true');
CREATE TABLE OpManagerObject (NAME VARCHAR(50), CATEGORY VARCHAR(30), VIRTUALTYPE VARCHAR(30));
INSERT INTO OpManagerObject VALUES ('vm-live', 'VirtualMachine', 'VMware-VM'), ('vm-stale', 'VirtualMachine', 'VMware-VM'), ('esx-stale', 'VirtualDevice', 'VMware-Host');
