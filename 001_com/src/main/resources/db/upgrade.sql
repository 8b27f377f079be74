-- The server's status row, which the update processors set (6: migration invoked, 7: migration completed); a new install
-- starts in the completed state.
INSERT INTO ServerStatus (STATUS) VALUES (7);
