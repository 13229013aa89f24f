-- Schema of the database bundled as assets/tulipAPP.db: the build makes the .db from this file
-- (sqlite3 src/main/assets/tulipAPP.db < src/main/db/tulipAPP.sql).
-- It stays at user_version 0: BTAdminDB sets 1 and its upgrades 2 to 17 add the rest.
CREATE TABLE settings (name VARCHAR(30) NOT NULL, value VARCHAR(200), PRIMARY KEY (name));
CREATE TABLE sequence (seq_name VARCHAR(30) NOT NULL, last_id INTEGER, PRIMARY KEY (seq_name));
CREATE TABLE causale (cod_causale VARCHAR(15), descr_causale VARCHAR(60));
CREATE TABLE timbratura (id_timbratura INTEGER, imei VARCHAR(20), cod_causale VARCHAR(15), se_attivo VARCHAR(1),
  inizio VARCHAR(40), data VARCHAR(10), ora VARCHAR(5), data_da VARCHAR(1), tipo VARCHAR(1), id_dispositivo VARCHAR(20),
  latitudine VARCHAR(20), longitudine VARCHAR(20), cid VARCHAR(20), lac VARCHAR(20), nro_cell VARCHAR(30), nota VARCHAR(200));

INSERT INTO sequence (seq_name, last_id) VALUES ('timbratura_seq', 0);
INSERT INTO settings (name, value) VALUES ('INVIODATI', 'WEB');
INSERT INTO settings (name, value) VALUES ('LOCALIZZAZIONE', 'N');
INSERT INTO settings (name, value) VALUES ('MODALITATIMBRATURA', 'A');
INSERT INTO settings (name, value) VALUES ('SMS_RECEIVER', '');
