#!/usr/bin/env python3
"""A stand-in for the library's API server, which cannot be had here.

It serves the URLs that ru.cyvatix.core.utils.CoreDefined builds on its base address and does the
work from what the library sends: markers made from the install form, referrer postbacks, places
looked up in data/places.json, signed ticket searches over the daily schedule in data/flights.json,
and booking links for the order urls of a search it gave. It keeps its state in memory.

    python3 stubs/api_server.py --token PARTNER_TOKEN [--port 8765]
"""
import argparse
import datetime
import hashlib
import itertools
import json
import os
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
ATTRIBUTES = "search[params_attributes]"
MIN_CONNECTION = 40  # minutes between two flights of a one-stop itinerary

with open(os.path.join(DATA, "places.json")) as f:
    PLACES = json.load(f)
with open(os.path.join(DATA, "flights.json")) as f:
    SCHEDULE = json.load(f)
GATES = {gate["id"]: gate for gate in SCHEDULE["gates"]}

lock = threading.Lock()
referrers = {}  # marker id -> install referrer, None until the postback
searches = {}  # search id -> {order url: (gate, ticket)}
order_urls = itertools.count(1)


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def flights_on(date, origin, destination=None, after=None):
    """The scheduled flights of one day from origin, as FlightData, departing after `after`."""
    day = datetime.datetime.strptime(date, "%Y-%m-%d").replace(tzinfo=datetime.timezone.utc)
    found = []
    for flight in SCHEDULE["flights"]:
        if flight["origin"] != origin or destination not in (None, flight["destination"]):
            continue
        hours, minutes = map(int, flight["departs"].split(":"))
        departure = int((day + datetime.timedelta(hours=hours, minutes=minutes)).timestamp())
        if after is not None and departure < after + MIN_CONNECTION * 60:
            continue
        found.append({"origin": origin, "destination": flight["destination"], "departure": departure,
                      "arrival": departure + flight["duration"] * 60, "duration": flight["duration"],
                      "delay": 0 if after is None else (departure - after) // 60,
                      "airline": flight["airline"], "number": flight["number"], "price": flight["price"]})
    return found


def itineraries(date, origin, destination):
    """Direct flights, then one-stop pairs, from origin to destination on the date."""
    routes = [[f] for f in flights_on(date, origin, destination)]
    for first in flights_on(date, origin):
        if first["destination"] != destination:
            routes += [[first, second] for second in
                       flights_on(date, first["destination"], destination, after=first["arrival"])]
    return routes


def make_ticket(search_orders, direct, back):
    flights = direct + (back or [])
    airlines = {f["airline"] for f in flights}
    base = sum(f["price"] for f in flights)
    prices, urls = {}, {}
    for gate in SCHEDULE["gates"]:
        if airlines <= set(gate["airlines"]):
            prices[gate["id"]] = float(round(base * gate["factor"]))
            urls[gate["id"]] = next(order_urls)
    strip = lambda route: [{k: v for k, v in f.items() if k != "price"} for f in route]
    ticket = {"total": min(prices.values()), "native_prices": prices, "order_urls": urls,
              "main_airline": direct[0]["airline"], "direct_flights": strip(direct)}
    if back is not None:
        ticket["return_flights"] = strip(back)
    for gate_id, url in urls.items():
        search_orders[str(url)] = (GATES[gate_id], ticket)
    return ticket


def route_minutes(route):
    return (route[-1]["arrival"] - route[0]["departure"]) // 60


def bounds(values):
    return {"min": min(values), "max": max(values)} if values else {"min": 0, "max": 0}


def search(query, token):
    values = [query[key] for key in sorted(query) if key.startswith(ATTRIBUTES)]
    if query.get("signature") != md5(":".join([token, query.get("search[marker]", "")] + values)):
        return 403, {"error": "wrong signature"}
    origin = query.get(ATTRIBUTES + "[origin_iata]")
    destination = query.get(ATTRIBUTES + "[destination_iata]")
    return_date = query.get(ATTRIBUTES + "[return_date]")
    outbound = itineraries(query.get(ATTRIBUTES + "[depart_date]"), origin, destination)
    inbound = itineraries(return_date, destination, origin) if return_date else [None]
    search_id, orders = uuid.uuid4().hex, {}
    tickets = [make_ticket(orders, direct, back) for direct in outbound for back in inbound
               if back is None or back[0]["departure"] > direct[-1]["arrival"]]
    tickets = [t for t in tickets if t["native_prices"]]
    with lock:
        searches[search_id] = orders
    routes = [t["direct_flights"] for t in tickets] + [t["return_flights"] for t in tickets if "return_flights" in t]
    codes = {f[k] for r in routes for f in r for k in ("origin", "destination")}
    names = {p["code"]: {"name": p["name"], "city": p["city_name"], "country": p["country_name"]} for p in PLACES}
    used = {f["airline"] for r in routes for f in r}
    gates = {g for t in tickets for g in t["native_prices"]}
    day_minutes = lambda ts: ts % 86400 // 60
    return 200, {
        "search_id": search_id,
        "params_attributes": {"origin_iata": origin, "destination_iata": destination},
        "tickets": tickets,
        "airports": {code: names.get(code) for code in codes},
        "airlines": {code: SCHEDULE["airlines"][code] for code in used},
        "gates_info": [{k: GATES[g][k] for k in ("id", "label", "currency_code", "rates", "mobile_version")}
                       for g in sorted(gates)],
        "currency_rates": SCHEDULE["currency_rates"],
        "filters_boundary": {
            "total": bounds([t["total"] for t in tickets]),
            "flight_duration": bounds([route_minutes(r) for r in routes]),
            "stop_duration": bounds([f["delay"] for r in routes for f in r[1:]]),
            "direct_flight_departure_time": bounds([day_minutes(t["direct_flights"][0]["departure"]) for t in tickets]),
            "return_flight_departure_time": bounds([day_minutes(t["return_flights"][0]["departure"])
                                                    for t in tickets if "return_flights" in t]),
        },
    }


def buy(search_id, order_url, query):
    with lock:
        order = searches.get(search_id, {}).get(order_url)
    if order is None:
        return 404, {"error": "no order url %s in search %s" % (order_url, search_id)}
    gate, ticket = order
    flights = ",".join(f["airline"] + f["number"] for f in ticket["direct_flights"] + ticket.get("return_flights", []))
    link = gate["booking_url"] + "?" + urlencode({"flights": flights, "price": ticket["native_prices"][gate["id"]],
                                                   "marker": query.get("marker", ""), "unique": query.get("unique", "0")})
    return 200, {"url": link, "method": "GET"}


class Handler(BaseHTTPRequestHandler):
    token = None

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = url.path.strip("/").split("/")
        if parts == ["places"]:
            term = query.get("term", "").lower()
            self.answer(200, [p for p in PLACES if any(p[k].lower().startswith(term) for k in ("code", "name", "city_name"))])
        elif parts == ["searches"]:
            self.answer(*search(query, self.token))
        elif len(parts) == 4 and parts[0] == "searches" and parts[2] == "order_urls":
            self.answer(*buy(parts[1], parts[3], query))
        elif parts == ["marker", "referrer"]:
            with lock:
                known = query.get("token") in referrers
                if known:
                    referrers[query["token"]] = query.get("referrer")
            self.answer(200 if known else 404, {} if known else {"error": "unknown marker"})
        elif len(parts) == 2 and parts[0] == "marker":
            with lock:
                known, referrer = parts[1] in referrers, referrers.get(parts[1])
            marker = ("%s.mobile_app_%s" if referrer else "%smobile_app_%s") % (referrer or "", parts[1])
            self.answer(200 if known else 404, {"marker": marker} if known else {"error": "unknown marker"})
        else:
            self.answer(404, {"error": "no such url"})

    def do_POST(self):
        if urlparse(self.path).path != "/marker":
            return self.answer(404, {"error": "no such url"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        marker_id = md5(form.get("device", "") + form.get("installed_at", ""))
        with lock:
            referrers.setdefault(marker_id, None)
        self.answer(200, {"marker": "mobile_app_" + marker_id})


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the API server, on loopback.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--token", required=True, help="the partner token the app's manifest gives")
    args = parser.parse_args()
    Handler.token = args.token
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print("stand-in API server on http://localhost:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
