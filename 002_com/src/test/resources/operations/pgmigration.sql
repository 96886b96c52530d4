CREATE TABLE MetaTable (ARCHIVETABLENAME varchar(100), LOOKUPTABLENAME varchar(100), FROMTIME bigint, ENDTIME bigint);
INSERT INTO MetaTable VALUES ('StatsData1_1_2024','StatsData',100,200), ('StatsData1_2_2024','StatsData',200,-1),
	('Avail1_1_2024','DownTime',100,200), ('Intf1_1_2024','IfRaw',100,200), ('Intf1_1_2024','IfHourly',100,200);
CREATE TABLE MetaTable_125000 AS SELECT * FROM MetaTable WHERE ENDTIME<>-1;
UPDATE MetaTable_125000 SET ENDTIME=150 WHERE LOOKUPTABLENAME='StatsData';
INSERT INTO MetaTable_125000 VALUES ('StatsData1_1_2024','StatsData',150,200);
CREATE TABLE StatsData1_1_2024 (a int); CREATE TABLE StringData1_1_2024 (a int); CREATE TABLE StatsData_Hourly (a int); CREATE TABLE StatsDataS1 (a int);
DO $$ DECLARE t text; BEGIN
	FOREACH t IN ARRAY ARRAY['RawMetaTable','MEDIANET_MetaTable','APPFLOW_MetaTable','ArtFlow_MetaTable','QoSFlow_MetaTable','QoSDrop_MetaTable',
		'UrlFlow_MetaTable','WLCFlow_MetaTable','NFA_MetaTable','NBAR_MetaTable','QOS_MetaTable','MATCH_QOS_MetaTable','TopStatsMetaTable',
		'AvcAppMetaTable','WlcMetaTable','WLCTopStatsMetaTable','TopDboardMetaTable','TopDboard6HourMetaTable','TopDboard24HourMetaTable'] LOOP
		EXECUTE 'CREATE TABLE ' || t || ' (LOOKUP_TABLENAME varchar(100), END_INDEX bigint)';
		EXECUTE 'CREATE TABLE ' || t || '_125000 (LOOKUP_TABLENAME varchar(100), END_INDEX bigint)';
	END LOOP;
END $$;
INSERT INTO NFA_MetaTable VALUES ('NFA_T1',5), ('NFA_T2',-1);
INSERT INTO NFA_MetaTable_125000 VALUES ('NFA_T1',5), ('NFA_T3',7);
