CREATE TABLE SharedStateFolderDetails (BATCHID BIGINT, PASSWORD VARCHAR(100));
INSERT INTO SharedStateFolderDetails VALUES (1, 'it''s'), (2, ''), (3, NULL);
