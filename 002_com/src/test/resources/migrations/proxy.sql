CREATE TABLE ProxyServerConfig (HOST VARCHAR(50), NOPROXY VARCHAR(200));
INSERT INTO ProxyServerConfig VALUES ('proxy.example', '127.0.0.1,*.corp');
