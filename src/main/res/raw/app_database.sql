CREATE TABLE poi (id INTEGER PRIMARY KEY, name TEXT NOT NULL, subtype_id INTEGER NOT NULL);
INSERT INTO poi (id, name, subtype_id) VALUES (1001, 'The Main Stage', 31);
INSERT INTO poi (id, name, subtype_id) VALUES (1002, 'Food Court', 31);
INSERT INTO poi (id, name, subtype_id) VALUES (1003, 'Art Tent', 32);
INSERT INTO poi (id, name, subtype_id) VALUES (1004, 'bridge Lounge', 32);
INSERT INTO poi (id, name, subtype_id) VALUES (1005, 'Parking Lot', 40);
