CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, parent INTEGER, type INTEGER, title TEXT, url TEXT, icon BLOB, deleted INTEGER);
INSERT INTO bookmarks VALUES (0, NULL, 1, 'Root', NULL, NULL, 0);
INSERT INTO bookmarks VALUES (1, 0, 1, 'Work', NULL, NULL, 0);
INSERT INTO bookmarks VALUES (2, 1, 0, 'Example', 'http://example.com/', NULL, 0);
INSERT INTO bookmarks VALUES (3, 0, 0, 'News', 'http://news.example/', NULL, 0);
