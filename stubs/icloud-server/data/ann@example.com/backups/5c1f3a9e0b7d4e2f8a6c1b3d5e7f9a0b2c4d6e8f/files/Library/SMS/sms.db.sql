CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT);
CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT, date INTEGER, is_from_me INTEGER, is_read INTEGER, error INTEGER, handle_id INTEGER, is_empty INTEGER, cache_has_attachments INTEGER);
INSERT INTO handle VALUES (1, '+15550100');
INSERT INTO handle VALUES (2, '+15550199');
INSERT INTO message (text, date, is_from_me, is_read, error, handle_id, is_empty, cache_has_attachments) VALUES ('Lunch at noon?', 457700000, 0, 1, 0, 1, 0, 0);
INSERT INTO message (text, date, is_from_me, is_read, error, handle_id, is_empty, cache_has_attachments) VALUES ('Sure, see you there', 457700300, 1, 1, 0, 1, 0, 0);
INSERT INTO message (text, date, is_from_me, is_read, error, handle_id, is_empty, cache_has_attachments) VALUES ('Call me back', 457786400, 0, 0, 0, 2, 0, 0);
