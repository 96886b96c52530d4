CREATE TABLE Dashboard (DASHBOARDID INT, DASHBOARDNAME VARCHAR(100));
INSERT INTO Dashboard VALUES (1, 'Network Overview'), (2, 'Overview'), (3, 'Top 10'), (4, 'My Dashboard');
