CREATE TABLE BenchmarkUploadDetails (PROPERTY VARCHAR(50) PRIMARY KEY, STATUS VARCHAR(20));
INSERT INTO BenchmarkUploadDetails VALUES ('metrackupload', 'enable');
