CREATE TABLE TopoObject (NAME VARCHAR(50), OWNERNAME VARCHAR(50), COMMUNITY VARCHAR(100), WRITECOMMUNITY VARCHAR(100), ISNODE VARCHAR(5), ISINTERFACE VARCHAR(5));
INSERT INTO TopoObject VALUES ('router1', 'NULL', 'public', 'private', 'true', 'false'), ('IF-10.0.0.1', 'NULL', 'x', 'y', 'false', 'true'),
	('net-10.0.0.0', 'NULL', 'netro', 'netrw', 'false', 'false');
CREATE TABLE IpAddress (NAME VARCHAR(50), PARENTNODE VARCHAR(50));
INSERT INTO IpAddress VALUES ('IF-10.0.0.1', 'router1');
