CREATE DATABASE IF NOT EXISTS prinotor;
CREATE USER IF NOT EXISTS 'prinotor'@'%' IDENTIFIED BY 'prinotor';
GRANT SELECT, INSERT, UPDATE ON prinotor.* TO 'prinotor'@'%';
USE prinotor;
CREATE TABLE IF NOT EXISTS parameter (field VARCHAR(32) NOT NULL, value VARCHAR(64));
CREATE TABLE IF NOT EXISTS counter (field VARCHAR(32) NOT NULL PRIMARY KEY, count INT NOT NULL);
INSERT IGNORE INTO counter (field, count) VALUES ('shift', 1);
-- DATETIME(1) reads back as "yyyy-MM-dd HH:mm:ss.0"; the print thread drops the last two characters.
CREATE TABLE IF NOT EXISTS shift (shift CHAR(8) NOT NULL, datetime DATETIME(1) NOT NULL);
CREATE TABLE IF NOT EXISTS cashin (denom INT NOT NULL, shift CHAR(8) NOT NULL, datetime DATETIME NOT NULL);
CREATE TABLE IF NOT EXISTS log_heartbeat (id_tabung VARCHAR(64) NOT NULL, heartbeat_at DATETIME NOT NULL);
