-- indoors.db, the database inside a map file (.idm): the tables and columns BuildingDbReader reads.
CREATE TABLE building (id INTEGER PRIMARY KEY, latorigin REAL, lonorigin REAL, name TEXT, description TEXT, rotation REAL);
CREATE TABLE floor (id INTEGER PRIMARY KEY, name TEXT, description TEXT, level INTEGER, mmheight INTEGER, mmwidth INTEGER, mmleftorigin INTEGER, mmtoporigin INTEGER);
CREATE TABLE map (id INTEGER PRIMARY KEY, floor_id INTEGER REFERENCES floor(id), maxTileSize INTEGER, mmPerPixelBase REAL);
CREATE TABLE tiles (id INTEGER PRIMARY KEY, map_id INTEGER REFERENCES map(id), countHorizontalTiles INTEGER, countVerticalTiles INTEGER, sumPixHeight INTEGER, sumPixWidth INTEGER, tileSize INTEGER);
CREATE TABLE edge (id INTEGER PRIMARY KEY, floor_id INTEGER REFERENCES floor(id));
CREATE TABLE edgepoint (id INTEGER PRIMARY KEY, edge_id INTEGER REFERENCES edge(id), x INTEGER, y INTEGER, sortOrder INTEGER);
CREATE TABLE zone (id INTEGER PRIMARY KEY, floor_id INTEGER REFERENCES floor(id), name TEXT, description TEXT, speed REAL, zonetype INTEGER);
CREATE TABLE zonepoint (id INTEGER PRIMARY KEY, zone_id INTEGER REFERENCES zone(id), x INTEGER, y INTEGER, sortOrder INTEGER);
CREATE TABLE waypoint (id INTEGER PRIMARY KEY, x INTEGER, y INTEGER, floor_id INTEGER REFERENCES floor(id));
CREATE TABLE waypointlink (id INTEGER PRIMARY KEY, cost REAL, from_id INTEGER REFERENCES waypoint(id), to_id INTEGER REFERENCES waypoint(id));
CREATE TABLE device (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE metadata (name TEXT, value TEXT);
