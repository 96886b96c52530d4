CREATE TABLE Event (ID INT, TEXT VARCHAR(200), ENTITY VARCHAR(100), SEVERITY INT);
INSERT INTO Event VALUES (1, 'Link down ifIndex: 3, ifDescr: eth0', 'router1_linkDown_trap', 1),
	(2, 'Link up ifIndex: 5 .1.3.6.1.6.3.1.1.5.4', 'sw1_LinkUp (V2c)_trap', 5), (3, 'Node down', 'router1_Status', 1);
CREATE TABLE Alert (ENTITY VARCHAR(100), MMESSAGE VARCHAR(200), SEVERITY INT, MODTIME BIGINT);
INSERT INTO Alert VALUES ('router1_linkDown_trap', 'Link down ifIndex: 3, ifDescr: eth0', 1, 100),
	('sw1_LinkDown (V2c)_trap', 'Link down ifIndex: 5 .1.3.6.1.6.3.1.1.5.3', 1, 100), ('sw1_LinkUp (V2c)_trap', 'Link up ifIndex: 5 .1.3.6.1.6.3.1.1.5.4', 5, 200),
	('sw2_LinkDown (V2c)_trap', 'Link down ifIndex: 7', 1, 100);
