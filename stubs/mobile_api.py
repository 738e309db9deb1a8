#!/usr/bin/env python3
"""Stand-in for the LandeTec mobile API, for local runs and tests; not the real server.

Answers /api/v1/mobile/* from catalog.json (beside this file) and per-session in-memory state
(header X-BM-Session, else session "anon"); pictures are solid-colour PNGs made on the fly.

    python3 stubs/mobile_api.py --port N [--host 127.0.0.1] [--min-supported-code 1] [--latest-code 1]

--port 0 picks a free port. The first stdout line is "LISTENING <port>"; log lines follow.
"""
import argparse
import colorsys
import difflib
import functools
import json
import math
import random
import re
import signal
import struct
import sys
import threading
import zlib
from collections import Counter
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlsplit

PREFIX = "/api/v1/mobile/"
DATA = json.loads((Path(__file__).with_name("catalog.json")).read_text(encoding="utf-8"))
DEPARTMENTS = DATA["departments"]
SUBCATS = {s["slug"]: dict(s, dept=d) for d in DEPARTMENTS for s in d["subcategories"]}
DEPTS = {d["slug"]: d for d in DEPARTMENTS}
PROMOS = {p["code"]: p for p in DATA["promos"]}
SELLER = DATA["seller"]
PVZ = {city: [dict(zip(DATA["pickup_point_columns"], row), city=city) for row in rows]
       for city, rows in DATA["pickup_points"].items()}


def _load_product(row):
    p = dict(zip(DATA["product_columns"], row))
    p["attributes"] = [{"name": n, "value": v} for n, v in p["attributes"]]
    p["reviews"] = [dict(zip(DATA["review_columns"], r)) for r in p["reviews"]]
    old = p["old_price_rub"]
    p["discount_pct"] = round(100 * (old - p["price_rub"]) / old) if old and old > p["price_rub"] else 0
    sub = SUBCATS[p["subcategory"]]
    p["category_name"] = sub["name"]  # cards always carry the subcategory's name
    p["dept"] = sub["dept"]
    return p


PRODUCTS = [_load_product(r) for r in DATA["products"]]
BY_ID = {p["id"]: p for p in PRODUCTS}
BY_SLUG = {p["slug"]: p for p in PRODUCTS}
POPULAR = sorted(PRODUCTS, key=lambda p: (-p["popularity"], p["id"]))
PAYMENT_METHODS, AD_CONFIG = DATA["payment_methods"], DATA["ad_config"]
KIT_RULE = "Скидка 3% на комплекты"
# Picture colour per department: hues spread evenly around the colour wheel.
DEPT_COLOR = {d["id"]: [round(255 * c) for c in colorsys.hsv_to_rgb(i / len(DEPARTMENTS), 0.5, 0.8)]
              for i, d in enumerate(DEPARTMENTS)}

OPTIONS = {"min_supported_code": 1, "latest_code": 1}
LOCK = threading.Lock()
SESSIONS = {}
ORDER_SEQ = [100000]


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def log(line):
    with LOCK:
        try:
            print(line, flush=True)
        except OSError:  # whoever read our output has gone; keep serving
            pass


def session(sid):
    with LOCK:
        return SESSIONS.setdefault(sid, {"cart": {}, "fav": [], "viewed": [], "orders": [], "events": []})


# ---------- text search ----------

def norm(s):
    return s.lower().replace("ё", "е").strip()


def haystack(p):
    return norm(" ".join([p["title"], p["trademark"], p["category_name"], p["dept"]["name"]]))


def stem(word):
    return word[:-1] if len(word) > 4 and word[-1] in "аяоеиыуюйь" else word


def matches(p, q):
    text = haystack(p)
    return all(stem(w) in text for w in norm(q).split())


VOCAB = sorted({w for p in PRODUCTS for w in re.findall(r"\w{4,}", haystack(p))})


def correct(q):
    """For a query matching nothing: unknown words swapped for close catalogue words, if that matches."""
    words = norm(q).split()
    if not words or any(matches(p, q) for p in PRODUCTS):
        return None
    fixed = " ".join(w if len(w) < 4 or any(stem(w) in v for v in VOCAB)
                     else (difflib.get_close_matches(w, VOCAB, 1, 0.8) or [w])[0] for w in words)
    return fixed if fixed != " ".join(words) and any(matches(p, fixed) for p in PRODUCTS) else None


# ---------- JSON shapes ----------

def image_url(host, p, n=0, w=None):
    return f"http://{host}/static/p/{p['id']}-{n}.png" + (f"?w={w}" if w else "")


SLIDE_KEYS = ("id", "sku", "slug", "title", "price_rub", "old_price_rub", "discount_pct", "kit_qty",
              "category_name")
CARD_KEYS = SLIDE_KEYS + ("rating_avg", "review_count", "supplier_label")


def card(p, host, st, source):
    return {k: p[k] for k in CARD_KEYS} | {
        "image_url": image_url(host, p), "gallery_thumbs": [image_url(host, p, n) for n in range(3)],
        "in_cart_qty": st["cart"].get(p["id"], 0), "is_fav": p["id"] in st["fav"], "rec_source": source}


def cards(items, host, st, source):
    return [card(p, host, st, source) for p in items]


def subcats_json(dept):
    return [s | {"product_count": sum(p["subcategory"] == s["slug"] for p in PRODUCTS)}
            for s in dept["subcategories"]]


def departments_json():
    return [{"id": d["id"], "slug": d["slug"], "name": d["name"],
             "product_count": sum(p["dept"] is d for p in PRODUCTS), "subcategories": subcats_json(d)}
            for d in DEPARTMENTS]


def app_version():
    latest = OPTIONS["latest_code"]
    return {"min_supported_code": OPTIONS["min_supported_code"], "latest_code": latest,
            "latest_name": f"1.{latest - 1}.0",
            "update_url": "https://www.rustore.ru/catalog/app/ru.landetec.app",
            "changelog": "Исправления и улучшения" if latest > 1 else ""}


def int_param(q, name, default, lo=-10**18, hi=10**18):
    raw = q.get(name, "").strip()
    if not raw:
        return default
    if not re.fullmatch(r"-?\d{1,18}", raw):
        raise ApiError(400, f"Некорректный параметр {name}")
    return min(hi, max(lo, int(raw)))


# ---------- cart ----------

LINE_KEYS = ("slug", "sku", "title", "price_rub", "old_price_rub", "kit_qty")


def compute_cart(st, promo, host):
    lines, subtotal, kit_discount = [], 0, 0
    for pid, qty in st["cart"].items():
        p = BY_ID[pid]
        line = p["price_rub"] * qty
        subtotal += line
        if p["kit_qty"] > 1:
            kit_discount += (line * 3 + 50) // 100
        lines.append({"product_id": pid} | {k: p[k] for k in LINE_KEYS}
                     | {"qty": qty, "line_total_rub": line, "thumb": image_url(host, p, 0, 160)})
    rules = [KIT_RULE] if kit_discount else []
    code = (promo or "").strip().upper()
    promo_discount, valid, message = 0, False, ""
    if code:
        rule = PROMOS.get(code)
        if rule is None:
            message = "Промокод не найден"
        elif subtotal < rule["min_subtotal_rub"]:
            message = f"Промокод {code} действует при заказе от {rule['min_subtotal_rub']:,} ₽".replace(",", " ")
        else:
            valid = True
            if "percent" in rule:
                promo_discount = (subtotal * rule["percent"] + 50) // 100
            else:
                promo_discount = rule["amount_rub"]
            message = f"Промокод {code} применён: {rule['title']}"
            rules.append(f"Промокод {code}: {rule['title']}")
    discount = min(subtotal, kit_discount + promo_discount)
    return {"items": lines, "total_items": sum(st["cart"].values()), "subtotal_rub": subtotal,
            "discount_rub": discount, "delivery_rub": 0, "total_rub": subtotal - discount,
            "promo_code": code, "promo_valid": valid, "promo_message": message,
            "applied_rules": rules, "payment_methods": PAYMENT_METHODS}


def product_from_body(body):
    pid = body.get("product_id")
    if type(pid) is not int:
        raise ApiError(400, "Не указан товар")
    if pid not in BY_ID:
        raise ApiError(404, "Товар не найден")
    return pid


# ---------- endpoints ----------

def ep_home(ctx):
    st, host = ctx["st"], ctx["host"]
    signals = list(st["cart"]) + st["fav"] + st["viewed"]
    liked_subs = {BY_ID[i]["subcategory"] for i in signals}
    singles = [p for p in PRODUCTS if p["kit_qty"] == 1]
    # Cold sessions get the best-rated singles; warm ones see their subcategories first.
    personal = sorted(singles, key=lambda p: (p["subcategory"] not in liked_subs, -p["rating_avg"],
                                              -p["review_count"], p["id"]))[:8]
    kits = [p for p in POPULAR if p["kit_qty"] > 1][:8]
    hits = sorted(PRODUCTS, key=lambda p: (-p["review_count"], p["id"]))[:8]
    stories = []
    for s in DATA["stories"]:
        slides = [{k: BY_ID[i][k] for k in SLIDE_KEYS} | {"image_url": image_url(host, BY_ID[i], 0, 480)}
                  for i in s["slides"]]
        stories.append({k: v for k, v in s.items() if k != "slides"}
                       | {"cover_url": f"http://{host}/static/s/{s['id']}.png", "slides": slides})
    return {
        "session_id": ctx["sid"], "cart_count": sum(st["cart"].values()), "fav_count": len(st["fav"]),
        "delivery_banner": f"ПВЗ в {len(PVZ)} городах · доставка {min(p['cost_rub'] for v in PVZ.values() for p in v)} ₽",
        "ozon_delivery_env": "sandbox", "rec_mode": "warm" if signals else "cold",
        "seller": SELLER, "app_version": app_version(), "ad_config": AD_CONFIG, "stories": stories,
        "departments": departments_json(), "promos": [{"code": p["code"], "title": p["title"]} for p in DATA["promos"]],
        "personal_feed": cards(personal, host, st, "personal_feed"),
        "kits": cards(kits, host, st, "kits"), "hits": cards(hits, host, st, "hits"),
    }


def native_slot(page, seed, size):
    """An internal promo block; its target rotates with the page number."""
    sale = [p["discount_pct"] for p in PRODUCTS if p["discount_pct"]]
    target, title, subtitle = [
        ("swipe", "Листайте карточки", f"{len(PRODUCTS)} товаров — лента учтёт ваши лайки"),
        ("catalog_discount", "Скидки и выгода", f"{len(sale)} товаров со скидкой до {max(sale)}%"),
        ("catalog_kits", "Выгодные комплекты", f"{sum(p['kit_qty'] > 1 for p in PRODUCTS)} наборов, −3% в корзине"),
    ][(page - 1) % 3]
    return {"insert_at": min(11, size), "slot_id": f"promo-{target}", "kind": "internal_promo", "badge": "Подборка",
            "title": title, "subtitle": subtitle, "cta": "Открыть", "target_screen": target,
            "block_id": f"feed-{seed}-{page}"}


def ep_feed(ctx):
    q, st = ctx["q"], ctx["st"]
    page, per_page = int_param(q, "page", 1, lo=1), int_param(q, "per_page", 20, lo=1, hi=60)
    seed = int_param(q, "seed", 0)
    rng = random.Random(seed)
    prefs = {norm(c) for c in q.get("pref_cats", "").split(",")}
    excluded = {x.strip() for x in q.get("exclude_ids", "").split(",")} - {""}
    groups = [[], []]  # products of the preferred categories first, each group shuffled by the seed
    for p in PRODUCTS:
        if str(p["id"]) not in excluded:
            groups[norm(p["category_name"]) not in prefs].append(p)
    ordered = []
    for g in groups:
        rng.shuffle(g)
        ordered += g
    # The client's exclude_ids already leave out the pages it has, so only a page without them is offset.
    start = 0 if excluded else (page - 1) * per_page
    items = ordered[start: start + per_page]
    out = {"page": page, "has_more": start + per_page < len(ordered), "ad_config": AD_CONFIG,
           "items": cards(items, ctx["host"], st, "feed")}
    if items:
        out["native_slot"] = native_slot(page, seed, len(items))
    return out


def resolve_category(slug):
    """Returns (title, filter, department) for a category slug."""
    if slug == "discount":
        return "Скидки", lambda p: p["discount_pct"] > 0, None
    if slug in DEPTS:
        return DEPTS[slug]["name"], lambda p: p["dept"]["slug"] == slug, DEPTS[slug]
    if slug in SUBCATS:
        return SUBCATS[slug]["name"], lambda p: p["subcategory"] == slug, SUBCATS[slug]["dept"]
    raise ApiError(404, "Категория не найдена")


def facet(items, key):
    return [{"value": v, "count": n} for v, n in sorted(Counter(p[key] for p in items).items(),
                                                      key=lambda kv: (-kv[1], kv[0]))]


SORTS = {
    "popular": lambda p: (-p["popularity"], p["id"]),
    "price_asc": lambda p: (p["price_rub"], p["id"]),
    "price_desc": lambda p: (-p["price_rub"], p["id"]),
    "discount": lambda p: (-p["discount_pct"], -p["popularity"], p["id"]),
    "new": lambda p: (p["created"], p["id"]),
}


def ep_catalog(ctx):
    q, st = ctx["q"], ctx["st"]
    text = q.get("q", "").strip()
    slug = q.get("category_slug", "").strip()
    sort = q.get("sort", "popular")
    title, dept, items = "Каталог", None, list(PRODUCTS)
    if slug:
        title, keep, dept = resolve_category(slug)
        items = [p for p in items if keep(p)]
    corrected = None
    if text:
        title = f"Поиск: {text}"
        found = [p for p in items if matches(p, text)]
        corrected = None if found else correct(text)
        items = [p for p in items if matches(p, corrected)] if corrected else found
    pmin, pmax = int_param(q, "price_min", None), int_param(q, "price_max", None)
    items = [p for p in items if (pmin is None or p["price_rub"] >= pmin) and (pmax is None or p["price_rub"] <= pmax)]
    if q.get("kits_only") == "true":
        items = [p for p in items if p["kit_qty"] > 1]
    if q.get("single_only") == "true":
        items = [p for p in items if p["kit_qty"] == 1]
    facets = {"colors": facet(items, "color"), "materials": facet(items, "material")}
    for key in ("color", "material"):
        if q.get(key, "").strip():
            items = [p for p in items if norm(p[key]) == norm(q[key])]
    items.sort(key=SORTS.get(sort, SORTS["popular"]), reverse=(sort == "new"))
    page, per_page = int_param(q, "page", 1, lo=1), int_param(q, "per_page", 24, lo=1, hi=60)
    subs = subcats_json(dept) if dept else []
    return {"title": title, "total": len(items), "page": page,
            "total_pages": max(1, math.ceil(len(items) / per_page)), "corrected_query": corrected,
            "subcategories": subs, "facets": facets,
            "items": cards(items[(page - 1) * per_page: page * per_page], ctx["host"], st, "catalog")}


def ep_suggest(ctx):
    text = ctx["q"].get("q", "").strip()
    out = {"query": text, "corrected": None, "categories": [], "products": []}
    if not text:
        return out
    corrected = correct(text)
    found = [p for p in POPULAR if matches(p, corrected or text)]
    per_sub = Counter(p["subcategory"] for p in found)
    out["corrected"] = corrected
    out["categories"] = [{"slug": s, "name": SUBCATS[s]["name"], "count": n}
                         for s, n in sorted(per_sub.items(), key=lambda kv: (-kv[1], kv[0]))]
    out["products"] = [{"id": p["id"], "slug": p["slug"], "title": p["title"], "price_rub": p["price_rub"],
                        "thumb": image_url(ctx["host"], p, 0, 160), "category": p["category_name"]}
                       for p in found[:6]]
    return out


def ep_product(ctx, slug):
    p = BY_SLUG.get(slug)
    if p is None:
        raise ApiError(404, "Товар не найден")
    st, host = ctx["st"], ctx["host"]
    with LOCK:
        st["viewed"] = ([p["id"]] + [i for i in st["viewed"] if i != p["id"]])[:20]
    others = [o for o in POPULAR if o["id"] != p["id"]]
    similar = sorted((o for o in others if o["dept"] is p["dept"]),
                     key=lambda o: o["subcategory"] != p["subcategory"])[:6]
    # complementary: the most popular product of each other department
    complementary = sorted((next(o for o in POPULAR if o["dept"] is d) for d in DEPARTMENTS if d is not p["dept"]),
                           key=POPULAR.index)
    attrs = [{"name": "Цвет", "value": p["color"]}, {"name": "Материал", "value": p["material"]}]
    if p["kit_qty"] > 1:
        attrs.append({"name": "Штук в комплекте", "value": str(p["kit_qty"])})
    out = card(p, host, st, ctx["q"].get("rec_src", ""))
    out.update({
        "stock_qty": p["stock_qty"], "weight_g": p["weight_g"], "trademark": p["trademark"],
        "description": p["description"], "seller_badge": f"Продавец: {p['supplier_label']}",
        "category_slug": p["subcategory"],
        "gallery": [{"thumb": image_url(host, p, n, 160), "card": image_url(host, p, n, 480),
                     "zoom": image_url(host, p, n, 1080)} for n in range(3)],
        "attributes": attrs + p["attributes"], "reviews": p["reviews"],
        "similar": cards(similar, host, st, "similar"),
        "complementary": cards(complementary[:6], host, st, "complementary"),
    })
    return out


def ep_barcode(ctx, code):
    code = code.strip()
    found = [p for p in PRODUCTS if p["sku"].lower() == code.lower() or p["barcode"] == code]
    return {"query": code, "found": bool(found), "items": cards(found, ctx["host"], ctx["st"], "barcode")}


def ep_cart_set(ctx):
    body, st = ctx["body"], ctx["st"]
    pid = product_from_body(body)
    qty = body.get("qty")
    if type(qty) is not int:
        raise ApiError(400, "Не указано количество")
    with LOCK:
        if qty <= 0:
            st["cart"].pop(pid, None)
        else:
            st["cart"][pid] = min(qty, 20)
        return {"item_qty": st["cart"].get(pid, 0), "cart_count": sum(st["cart"].values())}


def ep_cart(ctx):
    with LOCK:
        return compute_cart(ctx["st"], ctx["q"].get("promo", ""), ctx["host"])


def ep_favorites(ctx):
    st = ctx["st"]
    return {"items": cards([BY_ID[i] for i in reversed(st["fav"])], ctx["host"], st, "favorites")}


def ep_fav_toggle(ctx):
    st = ctx["st"]
    pid = product_from_body(ctx["body"])
    with LOCK:
        active = pid not in st["fav"]
        if active:
            st["fav"].append(pid)
        else:
            st["fav"].remove(pid)
        return {"active": active, "fav_count": len(st["fav"])}


def ep_pvz(ctx):
    city = ctx["q"].get("city", "").strip()
    return {"city": city, "points": PVZ.get(city, [])}


def ep_checkout(ctx):
    body, st = ctx["body"], ctx["st"]
    text = lambda k: str(body.get(k) or "").strip()
    method = text("payment_method")
    for failed, status, detail in [
        (not st["cart"], 400, "Корзина пуста"),
        (not text("customer_name"), 422, "Укажите имя получателя"),
        (len(re.sub(r"\D", "", text("customer_phone"))) < 10, 422, "В телефоне должно быть не меньше 10 цифр"),
        ("@" not in text("customer_email"), 422, "Укажите корректный e-mail"),
        (body.get("consent_pdn") is not True, 422, "Нужно согласие на обработку персональных данных"),
        (method and method not in [m["id"] for m in PAYMENT_METHODS if m["enabled"]], 422,
         "Этот способ оплаты недоступен"),
    ]:
        if failed:
            raise ApiError(status, detail)
    point = next((p for v in PVZ.values() for p in v if p["pvz_id"] == text("pvz_id")), {})
    with LOCK:
        cart = compute_cart(st, text("promo_code"), ctx["host"])
        ORDER_SEQ[0] += 1
        order = {"order_number": f"LT-{ORDER_SEQ[0]}", "status": "created", "total_rub": cart["total_rub"],
                 "delivery_city": text("delivery_city") or point.get("city", ""),
                 "pvz_address": text("pvz_address") or point.get("address", ""), "items_count": cart["total_items"],
                 "created_at": datetime.now(timezone.utc).isoformat(timespec="seconds"),
                 "items": [{k: line[k] for k in ("product_id", "title", "qty", "line_total_rub")}
                           for line in cart["items"]]}
        st["orders"].append(order)
        st["cart"].clear()
    return {k: order[k] for k in ("order_number", "status", "total_rub", "delivery_city", "pvz_address")} \
        | {"ozon_delivery_env": "sandbox"}


def ep_orders(ctx):
    return {"orders": list(reversed(ctx["st"]["orders"]))}


def ep_health(ctx):
    # The stand-in has no delivery-service token; pickup points come from catalog.json.
    return {"ozon_delivery": {"configured": bool(PVZ), "env": "sandbox", "token_ok": False,
                              "client_name": "stub-directory"},
            "seller": SELLER, "app_version": app_version()}


def ep_events(ctx):
    body, st = ctx["body"], ctx["st"]
    events = body.get("events")
    if not isinstance(events, list):
        raise ApiError(400, "Нет списка событий")
    events = [e for e in events if isinstance(e, dict)]
    platform = str(body.get("platform", ""))
    with LOCK:
        st["events"] = (st["events"] + events)[-2000:]
    kinds = Counter(str(e.get("event_type") or e.get("event") or e.get("type") or "?") for e in events)
    for kind, n in kinds.items():
        log(f"events: session={ctx['sid']} platform={platform} {kind} x{n}")
    return {"accepted": len(events)}


def ep_stub_events(ctx):
    # For tests only: not part of the app's API; shows what this session has sent to events/batch.
    return {"events": ctx["st"]["events"]}


ROUTES = {
    ("GET", "home"): ep_home, ("GET", "feed"): ep_feed, ("GET", "catalog"): ep_catalog,
    ("GET", "search/suggest"): ep_suggest, ("POST", "cart/set"): ep_cart_set, ("GET", "cart"): ep_cart,
    ("GET", "favorites"): ep_favorites, ("POST", "favorites/toggle"): ep_fav_toggle,
    ("GET", "delivery/pvz"): ep_pvz, ("POST", "checkout"): ep_checkout, ("GET", "orders"): ep_orders,
    ("GET", "health"): ep_health, ("POST", "events/batch"): ep_events,
}
PREFIX_ROUTES = {"products": ep_product, "barcode": ep_barcode}


# ---------- pictures ----------

@functools.lru_cache(maxsize=256)
def png(width, height, rgb):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def picture(path, q):
    """Colour for /static/p/<id>-<n>.png or /static/s/<story>.png, or None."""
    m = re.fullmatch(r"/static/p/(\d+)-([0-2])\.png", path)
    if m and int(m.group(1)) in BY_ID:
        p, n = BY_ID[int(m.group(1))], int(m.group(2))
        shift = (p["id"] * 7) % 25 - 12 + (0, 30, -30)[n]
        return tuple(max(0, min(255, c + shift)) for c in DEPT_COLOR[p["dept"]["id"]])
    m = re.fullmatch(r"/static/s/([\w-]+)\.png", path)
    story = next((s for s in DATA["stories"] if m and s["id"] == m.group(1)), None)
    return tuple(bytes.fromhex(story["accent_hex"].lstrip("#"))) if story else None


# ---------- HTTP ----------

class Handler(BaseHTTPRequestHandler):
    server_version = "LandeTecStub/1"

    def log_message(self, fmt, *args):
        log(fmt % args)

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            if method == "GET" and url.path.startswith("/static/"):
                rgb = picture(url.path, q)
                if rgb is None:
                    raise ApiError(404, "Не найдено")
                w = int_param(q, "w", 96, lo=16, hi=1080)
                return self.send(200, png(w, w * 5 // 4, rgb), "image/png")
            self.send(200, self.api(method, url.path, q))
        except ApiError as e:
            self.send(e.status, {"detail": e.detail})
        except Exception as e:  # a bug in the stand-in should still answer in the API's error shape
            log(f"error: {e!r}")
            self.send(500, {"detail": "Внутренняя ошибка сервера"})

    def api(self, method, path, q):
        sid = self.headers.get("X-BM-Session", "").strip() or "anon"
        host = self.headers.get("Host") or "%s:%s" % self.server.server_address[:2]
        ctx = {"sid": sid, "st": session(sid), "host": host, "q": q, "body": {}}
        if path == "/__stub/events" and method == "GET":
            return ep_stub_events(ctx)
        if not path.startswith(PREFIX):
            raise ApiError(404, "Не найдено")
        route = path[len(PREFIX):].strip("/")
        if method == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            try:
                ctx["body"] = json.loads(self.rfile.read(length) or b"{}")
            except ValueError:
                raise ApiError(400, "Некорректный JSON")
            if not isinstance(ctx["body"], dict):
                raise ApiError(400, "Ожидается JSON-объект")
        if (method, route) in ROUTES:
            return ROUTES[(method, route)](ctx)
        head, _, rest = route.partition("/")
        if method == "GET" and head in PREFIX_ROUTES and rest and "/" not in rest:
            return PREFIX_ROUTES[head](ctx, unquote(rest))
        if any(r == route for _, r in ROUTES):
            raise ApiError(405, "Метод не поддерживается")
        raise ApiError(404, "Не найдено")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--min-supported-code", type=int, default=1)
    ap.add_argument("--latest-code", type=int, default=1)
    args = ap.parse_args()
    if args.latest_code < args.min_supported_code:
        ap.error("--latest-code must not be below --min-supported-code")
    OPTIONS.update(min_supported_code=args.min_supported_code, latest_code=args.latest_code)
    ThreadingHTTPServer.request_queue_size = 128  # the default backlog of 5 resets bursts of clients
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True

    def stop(signum, frame):
        threading.Thread(target=server.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    log(f"LISTENING {server.server_address[1]}")
    try:
        server.serve_forever()
    finally:
        server.server_close()
        log("stopped")
    return 0


if __name__ == "__main__":
    sys.exit(main())
