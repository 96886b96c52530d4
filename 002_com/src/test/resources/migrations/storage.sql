CREATE TABLE ManagedObject (MOID BIGINT PRIMARY KEY, NAME VARCHAR(50), OWNERNAME VARCHAR(50), PARENTKEY VARCHAR(50), TYPE VARCHAR(50));
INSERT INTO ManagedObject VALUES (1, 'raid1', 'NULL', NULL, 'RAID'), (2, 'port1', 'NULL', 'ctrl1', 'RAIDControllerPort'),
	(3, 'ctrl1', 'NULL', 'raid1', 'RAIDController'), (4, 'swport1', 'NULL', 'sw1', 'FCSwitchPort'),
	(10, 'disk1', 'NULL', NULL, 'DISK'), (11, 'disk2', 'NULL', 'NULL', 'DISK'), (12, 'disk3', 'NULL', 'ctrl1', 'DISK');
CREATE TABLE OpManagerObject (NAME VARCHAR(50), CATEGORY VARCHAR(50));
INSERT INTO OpManagerObject VALUES ('raid1', 'RAID'), ('sw1', 'FCSwitch');
CREATE TABLE SANDiskDrive (DISK_ID BIGINT, PARENT_ID BIGINT);
INSERT INTO SANDiskDrive VALUES (10, 1);
