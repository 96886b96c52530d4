CREATE TABLE ThresholdObjects (NAME VARCHAR(50), CATEGORY VARCHAR(50), MMESSAGE VARCHAR(200), CLEARMESSAGE VARCHAR(200));
INSERT INTO ThresholdObjects VALUES ('SM_CPU', 'SelfMonitoring', 'Process CPU high', 'Process CPU normal'),
 ('SM_DISK', 'SelfMonitoring', 'Disk Free Space low', 'Disk Free Space normal'), ('CPU', 'Server', 'Process CPU high', 'Process CPU normal');
