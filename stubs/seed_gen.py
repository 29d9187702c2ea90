# Stands in for the backend's stored data at authoring time: writes stubs/seed.json and the placeholder PNGs in stubs/media (run: python3 stubs/seed_gen.py).
import json, math, struct, zlib, os
out = os.path.dirname(os.path.abspath(__file__))
os.makedirs(out + "/media", exist_ok=True)

def png(path, rgb, size=48):
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    open(path, "wb").write(data)

colours = {"red": (220, 60, 60), "orange": (240, 150, 40), "yellow": (235, 210, 60), "green": (70, 170, 90),
           "teal": (40, 160, 160), "blue": (60, 110, 210), "purple": (140, 80, 190), "pink": (236, 96, 160),
           "brown": (140, 95, 60), "gray": (128, 128, 128), "avatar-ana": (250, 120, 170), "avatar-ben": (90, 140, 230)}
for n, c in colours.items():
    png(f"{out}/media/{n}.png", c)

LAT, LNG = 40.7128, -74.0060
def at(north_km, east_km):
    return round(LAT + north_km / 111.32, 6), round(LNG + east_km / (111.32 * math.cos(math.radians(LAT))), 6)

ANA = "11111111-1111-4111-8111-111111111111"
BEN = "22222222-2222-4222-8222-222222222222"
def mid(n): return f"a0000000-0000-4000-8000-{n:012d}"

places = [
  # name, description, street, zip, north_km, east_km, author, tags, images
  ("Swift Bean Coffee", "Small-batch espresso bar with oat milk flat whites and window seats.", "12 Murray St", "10007", 0.3, 0.1, BEN, ["coffee", "espresso", "wifi"], ["brown", "orange"]),
  ("Nonna Rosa Pizza", "Wood-fired Neapolitan pizza by the slice and whole pies.", "88 Chambers St", "10007", 0.5, -0.2, BEN, ["pizza", "italian", "slices"], ["red", "yellow"]),
  ("Hudson Ramen House", "Rich tonkotsu and spicy miso ramen, late-night bowls.", "201 Greenwich St", "10007", 0.2, -0.6, ANA, ["ramen", "japanese", "noodles"], ["yellow"]),
  ("Little Dumpling Co", "Hand-folded pork and chive dumplings, soup dumplings on weekends.", "46 Mott St", "10013", 1.3, 0.7, BEN, ["dumplings", "chinese", "cheap eats"], ["orange"]),
  ("Battery Park Gardens", "Waterfront gardens with benches, harbour views and the Statue in sight.", "1 Battery Pl", "10004", -1.4, -0.7, BEN, ["park", "outdoors", "views"], ["green", "teal"]),
  ("Tribeca Sourdough Bakery", "Naturally leavened loaves, croissants and cardamom buns.", "130 Franklin St", "10013", 1.0, -0.4, BEN, ["bakery", "bread", "pastry"], ["brown"]),
  ("Taqueria Canal", "Al pastor tacos off the trompo, fresh salsas and horchata.", "310 Canal St", "10013", 1.6, 0.0, ANA, ["tacos", "mexican", "cheap eats"], ["orange", "red"]),
  ("Stone Street Tavern", "Cobblestone-street pub with craft beer and burgers.", "52 Stone St", "10004", -1.1, 0.4, BEN, ["bar", "beer", "burgers"], ["brown", "gray"]),
  ("Green Leaf Vegan Kitchen", "Plant-based bowls, vegan burgers and fresh juices.", "75 Warren St", "10007", 0.6, -0.5, BEN, ["vegan", "healthy", "juice"], ["green"]),
  ("Bagel Corner", "Hand-rolled, kettle-boiled bagels with schmear and lox.", "9 Park Pl", "10007", 0.4, 0.3, BEN, ["bagels", "breakfast", "coffee"], ["yellow", "brown"]),
  ("Gelato Fiume", "Pistachio and stracciatella gelato made every morning.", "140 Mulberry St", "10013", 2.0, 0.9, ANA, ["gelato", "dessert", "italian"], ["pink"]),
  ("Paper Lantern Books", "Independent bookstore with a reading nook and author evenings.", "21 Reade St", "10007", 0.7, 0.2, BEN, ["books", "bookstore", "events"], ["purple"]),
  ("Seaport Brunch Club", "Pancakes, shakshuka and bottomless coffee by the water.", "19 Fulton St", "10038", 0.0, 0.9, BEN, ["brunch", "breakfast", "coffee"], ["blue", "yellow"]),
  ("West Village Jazz Cellar", "Basement jazz club with nightly sets and cocktails.", "178 W 4th St", "10014", 3.8, -0.3, ANA, ["jazz", "music", "bar"], ["purple", "blue"]),
]
merchants = []
for i, (name, desc, street, zipc, n, e, author, tags, imgs) in enumerate(places, 1):
    lat, lng = at(n, e)
    merchants.append({"id": mid(i), "name": name, "description": desc, "street": street, "city": "New York", "state": "NY",
                      "zip": zipc, "country": "US", "lat": lat, "lng": lng, "author_user_id": author, "tags": tags,
                      "images": imgs, "created_at": f"2025-0{1 + i % 9}-{10 + i:02d}T12:00:00Z"})
# far away: outside the 50 km search radius
merchants.append({"id": mid(15), "name": "Liberty Bell Cheesesteaks", "description": "Classic Philly cheesesteaks, wit or witout.",
                  "street": "600 Market St", "city": "Philadelphia", "state": "PA", "zip": "19106", "country": "US",
                  "lat": 39.9496, "lng": -75.1503, "author_user_id": BEN, "tags": ["cheesesteak", "sandwiches"],
                  "images": ["red"], "created_at": "2025-02-01T12:00:00Z"})

posts = []
texts = ["Best flat white downtown.", "Window seat with the laptop all afternoon.", "The oat milk cortado is perfect.",
         "Friendly baristas, quick service.", "Tried the single origin pour-over today.", "Cosy on a rainy morning.",
         "Great spot before work.", "Pastries sell out by 10, come early.", "Wifi is fast and free.",
         "Cold brew is strong!", "Busy at lunch but worth it.", "First visit, will be back."]
for k, t in enumerate(texts, 1):
    posts.append({"id": f"b0000000-0000-4000-8000-{k:012d}", "merchant_id": mid(1), "content": t,
                  "author_user_id": BEN if k % 3 else ANA, "post_timestamp": f"2025-06-{k:02d}T09:30:00Z",
                  "reactions_count": k % 4, "media": ["brown"] if k in (12, 9) else []})
posts.append({"id": "b0000000-0000-4000-8000-000000000013", "merchant_id": mid(2), "content": "Margherita straight from the oven.",
              "author_user_id": ANA, "post_timestamp": "2025-07-01T19:00:00Z", "reactions_count": 3, "media": ["red", "yellow"]})
posts.append({"id": "b0000000-0000-4000-8000-000000000014", "merchant_id": mid(2), "content": "Hidden by moderation.",
              "author_user_id": BEN, "post_timestamp": "2025-07-02T19:00:00Z", "reactions_count": 0, "media": [], "hidden": True})

seed = {
  "_about": "Stands in for the backend's stored data: accounts, legacy (migration-only) account, merchants around the anchor, posts, favourites, Google Places addresses. Written by seed_gen.py.",
  "anchor": {"lat": LAT, "lng": LNG},
  "accounts": [
    {"id": ANA, "firebase_uid": ANA, "email": "ana@besti.test", "password": "Passw0rd!", "name": "Ana Rivera", "phone": "+12125550101", "avatar": "avatar-ana"},
    {"id": BEN, "firebase_uid": BEN, "email": "ben@besti.test", "password": "Passw0rd!", "name": "Ben Okafor", "phone": "+12125550102", "avatar": "avatar-ben"},
  ],
  "legacy_accounts": [
    {"email": "legacy@besti.test", "password": "Legacy123!", "firebase_uid": "legacyFirebaseUid0001", "name": "Lena Legacy", "phone": "+12125550103"},
  ],
  "merchants": merchants,
  "posts": posts,
  "favorites": [{"user_id": ANA, "merchant_id": mid(1)}, {"user_id": ANA, "merchant_id": mid(5)}],
  "places_addresses": [
    {"place_id": "gp-350-5th-ave", "street_number": "350", "route": "5th Ave", "city": "New York", "state": "New York", "state_code": "NY", "zip": "10118", "country": "United States", "country_code": "US", "lat": 40.748817, "lng": -73.985428},
    {"place_id": "gp-20-w-34th-st", "street_number": "20", "route": "W 34th St", "city": "New York", "state": "New York", "state_code": "NY", "zip": "10001", "country": "United States", "country_code": "US", "lat": 40.748441, "lng": -73.985664},
    {"place_id": "gp-1-centre-st", "street_number": "1", "route": "Centre St", "city": "New York", "state": "New York", "state_code": "NY", "zip": "10007", "country": "United States", "country_code": "US", "lat": 40.713, "lng": -74.004},
    {"place_id": "gp-200-central-park-w", "street_number": "200", "route": "Central Park W", "city": "New York", "state": "New York", "state_code": "NY", "zip": "10024", "country": "United States", "country_code": "US", "lat": 40.781324, "lng": -73.973988},
    {"place_id": "gp-99-bedford-ave", "street_number": "99", "route": "Bedford Ave", "city": "Brooklyn", "state": "New York", "state_code": "NY", "zip": "11211", "country": "United States", "country_code": "US", "lat": 40.72077, "lng": -73.95548},
    {"place_id": "gp-500-main-st", "street_number": "500", "route": "Main St", "city": "Springfield", "state": "Illinois", "state_code": "IL", "zip": "62701", "country": "United States", "country_code": "US", "lat": 39.8017, "lng": -89.6436},
  ],
}
json.dump(seed, open(out + "/seed.json", "w"), indent=1)
print(len(merchants), "merchants")
