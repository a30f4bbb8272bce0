#!/usr/bin/env python3
"""Builds the two toponym databases the app bundles in src/main/assets (plain SQLite):

  Toponyms.db           toponyms(top_id, latitude, longitude, altitude, priority, type, lonzone,
                        easting, northing) and names(_id, top_id, lang_id, name, name_unaccented)
  ImportantToponyms.db  toponyms(name, altitude, priority, latitude, longitude, type)

type: 1 peak (CIMA), 2 hut (RIFUGIO), 3 pass (PASSO), 4 village (ABITATO), as
sources.DataSourceEntry.FilterType.getType()/code(). priority: 1 most important.
lang_id: 1 Italian, 2 German, 3 Ladin. Easting/northing: WGS84 UTM in the zone of the longitude,
as geo.CoordinateConverter.toUtm computes them.

Usage: python3 tools/make_toponym_dbs.py [assets dir]
"""
import math
import os
import sqlite3
import sys
import unicodedata

CIMA, RIFUGIO, PASSO, ABITATO = 1, 2, 3, 4
IT, DE, LAD = 1, 2, 3

# (names by lang_id, latitude, longitude, altitude m, priority, type, important)
PLACES = [
    # peaks
    ({IT: "Marmolada - Punta Penia"}, 46.4339, 11.8508, 3343, 1, CIMA, True),
    ({IT: "Piz Boè", DE: "Piz Boè", LAD: "Piz Boè"}, 46.5086, 11.8286, 3152, 1, CIMA, True),
    ({IT: "Sassolungo", DE: "Langkofel", LAD: "Saslonch"}, 46.5228, 11.7350, 3181, 1, CIMA, True),
    ({IT: "Catinaccio", DE: "Rosengartenspitze"}, 46.4642, 11.6361, 2981, 1, CIMA, False),
    ({IT: "Sass Rigais", DE: "Sass Rigais"}, 46.6086, 11.7533, 3025, 1, CIMA, False),
    ({IT: "Tofana di Mezzo"}, 46.5339, 12.0617, 3244, 1, CIMA, True),
    ({IT: "Monte Cristallo"}, 46.5708, 12.1972, 3221, 1, CIMA, True),
    ({IT: "Sorapiss"}, 46.5158, 12.2133, 3205, 2, CIMA, False),
    ({IT: "Cima Grande di Lavaredo", DE: "Große Zinne"}, 46.6186, 12.3058, 2999, 1, CIMA, True),
    ({IT: "Antelao"}, 46.4522, 12.2628, 3264, 1, CIMA, True),
    ({IT: "Monte Pelmo"}, 46.4289, 12.1364, 3168, 1, CIMA, True),
    ({IT: "Civetta"}, 46.3800, 12.0533, 3220, 1, CIMA, True),
    ({IT: "Cima della Vezzana"}, 46.2947, 11.8367, 3192, 2, CIMA, False),
    ({IT: "Ortles", DE: "Ortler"}, 46.5089, 10.5447, 3905, 1, CIMA, True),
    # passes
    ({IT: "Passo Pordoi", DE: "Pordoijoch", LAD: "Jouf de Pordoi"}, 46.4878, 11.8122, 2239, 1, PASSO, False),
    ({IT: "Passo Sella", DE: "Sellajoch", LAD: "Jouf de Sela"}, 46.5083, 11.7572, 2244, 1, PASSO, False),
    ({IT: "Passo Gardena", DE: "Grödner Joch", LAD: "Jëuf de Frea"}, 46.5494, 11.8078, 2121, 1, PASSO, False),
    ({IT: "Passo Campolongo", DE: "Campolongopass"}, 46.5197, 11.8733, 1875, 2, PASSO, False),
    ({IT: "Passo Falzarego"}, 46.5192, 12.0094, 2105, 1, PASSO, False),
    ({IT: "Passo Giau"}, 46.4836, 12.0533, 2236, 1, PASSO, False),
    ({IT: "Passo Costalunga", DE: "Karerpass"}, 46.4039, 11.6119, 1752, 2, PASSO, False),
    ({IT: "Passo Rolle"}, 46.2975, 11.7869, 1984, 1, PASSO, False),
    # huts
    ({IT: "Rifugio Capanna Fassa"}, 46.5089, 11.8289, 3152, 1, RIFUGIO, False),
    ({IT: "Rifugio Boè", DE: "Boèhütte"}, 46.5164, 11.8261, 2873, 1, RIFUGIO, False),
    ({IT: "Rifugio Vajolet", DE: "Vajolethütte"}, 46.4564, 11.6208, 2243, 1, RIFUGIO, False),
    ({IT: "Rifugio Re Alberto", DE: "Gartlhütte"}, 46.4647, 11.6272, 2621, 2, RIFUGIO, False),
    ({IT: "Rifugio Bolzano", DE: "Schlernhaus"}, 46.5047, 11.5667, 2457, 1, RIFUGIO, False),
    ({IT: "Rifugio Lagazuoi"}, 46.5278, 12.0078, 2752, 1, RIFUGIO, False),
    ({IT: "Rifugio Auronzo"}, 46.6125, 12.2953, 2320, 1, RIFUGIO, False),
    ({IT: "Rifugio Locatelli", DE: "Dreizinnenhütte"}, 46.6320, 12.3077, 2405, 1, RIFUGIO, False),
    ({IT: "Rifugio Castiglioni"}, 46.4608, 11.8619, 2044, 3, RIFUGIO, False),
    # villages and towns
    ({IT: "Bolzano", DE: "Bozen"}, 46.4983, 11.3548, 262, 1, ABITATO, True),
    ({IT: "Merano", DE: "Meran"}, 46.6711, 11.1594, 325, 1, ABITATO, True),
    ({IT: "Bressanone", DE: "Brixen"}, 46.7167, 11.6569, 560, 1, ABITATO, True),
    ({IT: "Brunico", DE: "Bruneck"}, 46.7967, 11.9361, 835, 1, ABITATO, True),
    ({IT: "Trento", DE: "Trient"}, 46.0667, 11.1214, 194, 1, ABITATO, True),
    ({IT: "Belluno"}, 46.1425, 12.2167, 390, 1, ABITATO, True),
    ({IT: "Cortina d'Ampezzo", DE: "Hayden", LAD: "Anpezo"}, 46.5369, 12.1356, 1224, 1, ABITATO, True),
    ({IT: "Ortisei", DE: "St. Ulrich in Gröden", LAD: "Urtijëi"}, 46.5747, 11.6717, 1236, 1, ABITATO, False),
    ({IT: "Selva di Val Gardena", DE: "Wolkenstein in Gröden", LAD: "Sëlva"}, 46.5556, 11.7603, 1563, 1, ABITATO, False),
    ({IT: "Canazei", LAD: "Cianacei"}, 46.4767, 11.7700, 1465, 1, ABITATO, False),
    ({IT: "Corvara in Badia", DE: "Corvara", LAD: "Corvara"}, 46.5500, 11.8731, 1568, 1, ABITATO, False),
    ({IT: "Arabba", LAD: "Rèba"}, 46.4969, 11.8747, 1602, 2, ABITATO, False),
    ({IT: "Castelrotto", DE: "Kastelruth", LAD: "Ciastel"}, 46.5667, 11.5597, 1060, 1, ABITATO, False),
    ({IT: "Tires", DE: "Tiers"}, 46.4681, 11.5275, 1028, 2, ABITATO, False),
    ({IT: "Nova Levante", DE: "Welschnofen"}, 46.4300, 11.5400, 1182, 2, ABITATO, False),
    ({IT: "Vigo di Fassa", LAD: "Vich"}, 46.4197, 11.6747, 1382, 2, ABITATO, False),
    ({IT: "Moena", LAD: "Moena"}, 46.3769, 11.6606, 1184, 1, ABITATO, False),
]

# WGS84 and UTM, the same series as geo.CoordinateConverter
A = 6378137.0
E2 = 0.00669438
EP2 = E2 / (1.0 - E2)
K0 = 0.9996


def to_utm(lat, lon):
    zone = int((lon + 180.0) / 6.0) + 1
    lon0 = math.radians((zone - 1) * 6 - 180 + 3)
    phi = math.radians(lat)
    n = A / math.sqrt(1.0 - E2 * math.sin(phi) ** 2)
    t = math.tan(phi) ** 2
    c = EP2 * math.cos(phi) ** 2
    a = (math.radians(lon) - lon0) * math.cos(phi)
    e4, e6 = E2 * E2, E2 * E2 * E2
    m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
             - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * math.sin(2 * phi)
             + (15 * e4 / 256 + 45 * e6 / 1024) * math.sin(4 * phi)
             - (35 * e6 / 3072) * math.sin(6 * phi))
    easting = K0 * n * (a + (1 - t + c) * a ** 3 / 6
                        + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * a ** 5 / 120) + 500000.0
    northing = K0 * (m + n * math.tan(phi) * (a * a / 2
                                              + (5 - t + 9 * c + 4 * c * c) * a ** 4 / 24
                                              + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * a ** 6 / 720))
    return zone, easting, northing


def unaccented(text):
    return "".join(ch for ch in unicodedata.normalize("NFD", text)
                   if not unicodedata.combining(ch)).lower()


def build(assets):
    os.makedirs(assets, exist_ok=True)
    main_path = os.path.join(assets, "Toponyms.db")
    important_path = os.path.join(assets, "ImportantToponyms.db")
    for path in (main_path, important_path):
        if os.path.exists(path):
            os.remove(path)

    db = sqlite3.connect(main_path)
    db.executescript("""
        CREATE TABLE toponyms (top_id INTEGER PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL,
            altitude REAL NOT NULL, priority INTEGER NOT NULL, type INTEGER NOT NULL,
            lonzone INTEGER NOT NULL, easting REAL NOT NULL, northing REAL NOT NULL);
        CREATE TABLE names (_id INTEGER PRIMARY KEY, top_id INTEGER NOT NULL REFERENCES toponyms(top_id),
            lang_id INTEGER NOT NULL, name TEXT NOT NULL, name_unaccented TEXT);
        CREATE INDEX names_top_id ON names (top_id);
        CREATE INDEX toponyms_zone_type ON toponyms (lonzone, type);
    """)
    important = sqlite3.connect(important_path)
    important.execute("""CREATE TABLE toponyms (name TEXT NOT NULL, altitude REAL NOT NULL,
        priority INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, type INTEGER NOT NULL)""")

    for top_id, (names, lat, lon, alt, priority, kind, is_important) in enumerate(PLACES, start=1):
        zone, easting, northing = to_utm(lat, lon)
        db.execute("INSERT INTO toponyms VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                   (top_id, lat, lon, alt, priority, kind, zone, round(easting, 1), round(northing, 1)))
        for lang_id in sorted(names):
            db.execute("INSERT INTO names (top_id, lang_id, name, name_unaccented) VALUES (?, ?, ?, ?)",
                       (top_id, lang_id, names[lang_id], unaccented(names[lang_id])))
        if is_important:
            first = names[min(names)]
            important.execute("INSERT INTO toponyms VALUES (?, ?, ?, ?, ?, ?)",
                              (first, alt, priority, lat, lon, kind))
    for conn in (db, important):
        conn.commit()
        conn.execute("VACUUM")
        conn.close()


if __name__ == "__main__":
    build(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets"))
