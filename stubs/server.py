#!/usr/bin/env python3
"""Stand-in for the outside servers the app reaches: the radio stations (endless MP3 streams and
SHOUTcast v1 /7.html status pages), the RSS feeds, the YouTube Data API v3, plain audio files and the
web sites. Everything is served on loopback from the data files in stubs/data/.

Station i of data/stations.tsv lives on its own loopback host (127.0.1.i); everything else is on
127.0.0.1. Same port everywhere: PORT below, or env STUB_PORT, or the first argument.

    python3 stubs/server.py [port]
"""
import base64
import csv
import email.utils
import html
import json
import os
import socketserver
import struct
import sys
import threading
import time
import zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

PORT = 18917
MAIN_HOST = "127.0.0.1"
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
BLOCK = 8192              # audio bytes sent at a time
BURST_BLOCKS = 4          # blocks sent at once when a listener connects, then real-time pace
AUDIO_FILE_FRAMES = 40    # about one second of silence in each /audio file
PAGE_SIZE = 5             # items in one page of a YouTube answer


def read_tsv(name):
    with open(os.path.join(DATA, name), newline="", encoding="utf-8") as f:
        return list(csv.DictReader((line for line in f if not line.startswith("#")), delimiter="\t"))


def read_json(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


STATIONS = read_tsv("stations.tsv")
STATION_BY_HOST = {s["host"]: s for s in STATIONS}
STATION_BY_NAME = {s["name"]: s for s in STATIONS}
AUDIO = {a["name"]: a for a in read_tsv("audio.tsv")}
FEEDS = {k: v for k, v in read_json("feeds.json").items() if not k.startswith("_")}
CHANNELS = read_json("videos.json")["channels"]


# ---- MP3 and PNG bytes, made in code -------------------------------------------------------

MP3_BITRATES = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320]


def silent_frame(kbps):
    """One MPEG-1 Layer III frame, 44.1 kHz mono, whose side info and main data are all zero (silence)."""
    header = bytes([0xFF, 0xFB, MP3_BITRATES.index(kbps) << 4, 0xC4])
    return header + bytes(144000 * kbps // 44100 - 4)


def id3_tag(fields):
    """An ID3v2.3 tag with the given text frames (Latin-1 when possible, else UTF-16 with BOM)."""
    body = b""
    for frame_id, text in fields:
        try:
            data = b"\x00" + text.encode("latin-1")
        except UnicodeEncodeError:
            data = b"\x01" + text.encode("utf-16")
        body += frame_id.encode() + struct.pack(">I", len(data)) + b"\x00\x00" + data
    size = len(body)
    syncsafe = bytes([(size >> 21) & 0x7F, (size >> 14) & 0x7F, (size >> 7) & 0x7F, size & 0x7F])
    return b"ID3\x03\x00\x00" + syncsafe + body


def png(width, height, rgb):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# ---- Request handling ------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    server_version = "LoopbackStub/1.0"

    def do_GET(self):
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        path = unquote(url.path)
        station = STATION_BY_HOST.get(self.server.server_address[0])
        if station is not None:
            if path == "/7.html":
                return self.status_page(station)
            return self.stream(station)
        parts = path.strip("/").split("/")
        if parts[0] == "stream" and len(parts) == 2 and parts[1] in STATION_BY_NAME:
            return self.stream(STATION_BY_NAME[parts[1]])
        if parts[0] == "audio" and len(parts) == 2 and parts[1].endswith(".mp3"):
            return self.audio_file(parts[1][:-4])
        if parts[0] == "rss" and len(parts) == 2 and parts[1].endswith(".xml"):
            return self.rss(parts[1][:-4])
        if parts[0] == "youtube" and len(parts) == 3 and parts[1] == "v3":
            return self.youtube(parts[2])
        if parts[0] == "pages" and len(parts) in (2, 3) and parts[-1].endswith(".html"):
            return self.page(parts[1:])
        if parts[0] == "images" and len(parts) == 2 and parts[1].endswith(".png"):
            return self.image(parts[1][:-4])
        self.not_found()

    # -- plumbing

    def base_url(self):
        return "http://" + (self.headers.get("Host") or "%s:%d" % (MAIN_HOST, self.server.server_address[1]))

    def send(self, code, content_type, body, headers=()):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def not_found(self):
        self.send(404, "text/html; charset=utf-8",
                  "<html><body><h1>404 Not Found</h1><p>%s</p></body></html>" % html.escape(self.path))

    # -- stations

    def status_page(self, s):
        """SHOUTcast v1 status line; sent as HTML whatever the User-Agent."""
        fields = [s["currentlisteners"], s["streamstatus"], s["peaklisteners"], s["maxlisteners"],
                  s["uniquelisteners"], s["bitrate"], s["songtitle"]]
        self.send(200, "text/html", "<html><body>%s</body></html>" % ",".join(fields))

    def stream(self, s):
        """Endless silent MP3 at the station's bitrate."""
        kbps = int(s["bitrate"])
        frame = silent_frame(kbps)
        cycle = frame * (BLOCK // len(frame) + 2)
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("icy-name", s["name"])
        self.send_header("icy-br", str(kbps))
        self.end_headers()
        seconds_per_block = BLOCK / (kbps * 125.0)
        offset, sent, start = 0, 0, time.monotonic()
        try:
            while True:
                self.wfile.write(cycle[offset:offset + BLOCK])
                self.wfile.flush()
                offset = (offset + BLOCK) % len(frame)
                sent += 1
                delay = start + (sent - BURST_BLOCKS) * seconds_per_block - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass

    # -- audio files

    def audio_file(self, name):
        a = AUDIO.get(name)
        if a is None:
            return self.not_found()
        tag = id3_tag([("TIT2", a["title"]), ("TPE1", a["artist"]), ("TALB", a["album"]), ("TYER", a["year"])])
        self.send(200, "audio/mpeg", tag + silent_frame(128) * AUDIO_FILE_FRAMES)

    # -- RSS

    def rss(self, name):
        feed = FEEDS.get(name)
        if feed is None:
            return self.not_found()
        base = self.base_url()
        items = []
        for it in feed["items"]:
            link = "%s/pages/%s/%s.html" % (base, name, it["guid"])
            x = ["<title>%s</title>" % escape(it["title"]), "<link>%s</link>" % escape(link),
                 "<description>%s</description>" % escape(it["description"]),
                 '<guid isPermaLink="false">%s</guid>' % escape(it["guid"])]
            if "pubDate" in it:
                x.append("<pubDate>%s</pubDate>" % rfc822(it["pubDate"]))
            if "enclosure" in it:
                img = "%s/images/%s.png" % (base, it["enclosure"])
                x.append('<enclosure url=%s length="%d" type="image/png"/>' % (quoteattr(img), len(image_bytes(it["enclosure"], {}))))
            if "thumbnail" in it:
                img = "%s/images/%s.png?w=320&h=180" % (base, it["thumbnail"])
                x.append('<media:thumbnail url=%s width="320" height="180"/>' % quoteattr(img))
            items.append("<item>\n  " + "\n  ".join(x) + "\n</item>")
        body = ('<?xml version="1.0" encoding="UTF-8"?>\n'
                '<rss version="2.0" xmlns:media="http://search.yahoo.com/mrss/">\n<channel>\n'
                "<title>%s</title>\n<link>%s</link>\n<description>%s</description>\n<language>en</language>\n%s\n"
                "</channel>\n</rss>\n") % (escape(feed["title"]), escape(base + feed["link"]),
                                          escape(feed["description"]), "\n".join(items))
        self.send(200, "application/rss+xml; charset=utf-8", body)

    # -- web pages

    def page(self, parts):
        if len(parts) == 2:
            # an article of a feed: /pages/<Feed>/<guid>.html
            feed = FEEDS.get(parts[0], {"items": []})
            it = next((i for i in feed["items"] if i["guid"] + ".html" == parts[1]), None)
            if it is None:
                return self.not_found()
            body = ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>%s</title></head><body>\n"
                    "<h1>%s</h1>\n<p>%s</p>\n</body></html>\n") % ((html.escape(it["title"]),) * 2 + (html.escape(it["description"]),))
            return self.send(200, "text/html; charset=utf-8", body)
        name = os.path.basename(parts[0])
        try:
            with open(os.path.join(DATA, "pages", name), "rb") as f:
                body = f.read()
        except OSError:
            return self.not_found()
        self.send(200, "text/html; charset=utf-8", body)

    def image(self, name):
        try:
            self.send(200, "image/png", image_bytes(name, self.query))
        except ValueError:
            self.send(400, "text/plain", "w and h must be numbers")

    # -- YouTube Data API v3

    def youtube(self, endpoint):
        q = self.query
        if not q.get("key"):
            return self.api_error(400, "keyInvalid", "The request is missing a valid API key.")
        if endpoint not in ("channels", "playlistItems"):
            return self.api_error(404, "notFound", "Not Found")
        if not q.get("part"):
            return self.api_error(400, "required", "Required parameter: part")
        parts = q["part"].split(",")
        base = self.base_url()
        if endpoint == "channels":
            ids = q.get("id", "").split(",")
            found = [c for c in CHANNELS if c["id"] in ids]
            items = [channel_json(c, parts) for c in found]
            return self.api_page("youtube#channelListResponse", items)
        if not q.get("playlistId"):
            return self.api_error(400, "missingRequiredParameter", "No filter selected. Expected one of: playlistId, id")
        c = next((c for c in CHANNELS if "UU" + c["id"][2:] == q["playlistId"]), None)
        if c is None:
            return self.api_error(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.")
        items = [playlist_item_json(c, i, v, parts, base) for i, v in enumerate(c["videos"])]
        self.api_page("youtube#playlistItemListResponse", items)

    def api_page(self, kind, items):
        """One page of PAGE_SIZE items from the offset named by pageToken."""
        start = 0
        if self.query.get("pageToken"):
            start = token_offset(self.query["pageToken"])
            if start is None or start > len(items):
                return self.api_error(400, "invalidPageToken", "The request specifies an invalid page token.")
        out = {"kind": kind}
        if start + PAGE_SIZE < len(items):
            out["nextPageToken"] = page_token(start + PAGE_SIZE)
        out["items"] = items[start:start + PAGE_SIZE]
        self.send(200, "application/json; charset=UTF-8", json.dumps(out, indent=2))

    def api_error(self, code, reason, message):
        err = {"error": {"code": code, "message": message,
                         "errors": [{"message": message, "domain": "youtube.api", "reason": reason}]}}
        self.send(code, "application/json; charset=UTF-8", json.dumps(err, indent=2))


# ---- Data formatting -------------------------------------------------------------------------

def rfc822(iso):
    return email.utils.format_datetime(datetime.fromisoformat(iso.replace("Z", "+00:00")), usegmt=True)


def image_bytes(name, query):
    colour = zlib.crc32(name.encode()).to_bytes(4, "big")[1:]
    w = max(1, min(640, int(query.get("w", 160))))
    h = max(1, min(480, int(query.get("h", 90))))
    return png(w, h, colour)


def page_token(offset):
    return base64.urlsafe_b64encode(b"offset:%d" % offset).decode().rstrip("=")


def token_offset(token):
    try:
        text = base64.urlsafe_b64decode(token + "=" * (-len(token) % 4)).decode()
        return int(text[len("offset:"):]) if text.startswith("offset:") else None
    except ValueError:
        return None


def thumbnails(name, base):
    sizes = {"default": (120, 90), "medium": (320, 180)}
    return {k: {"url": "%s/images/%s.png?w=%d&h=%d" % (base, name, w, h), "width": w, "height": h}
            for k, (w, h) in sizes.items()}


def channel_json(c, parts):
    out = {"kind": "youtube#channel", "id": c["id"]}
    if "contentDetails" in parts:
        out["contentDetails"] = {"relatedPlaylists": {"likes": "", "uploads": "UU" + c["id"][2:]}}
    return out


def video_snippet(c, v, base):
    return {"publishedAt": v["publishedAt"], "channelId": c["id"], "title": v["title"],
            "description": v["description"], "thumbnails": thumbnails(v["id"], base), "channelTitle": c["title"]}


def playlist_item_json(c, position, v, parts, base):
    playlist = "UU" + c["id"][2:]
    out = {"kind": "youtube#playlistItem", "id": "%s.%s" % (playlist, v["id"])}
    if "snippet" in parts:
        out["snippet"] = dict(video_snippet(c, v, base), playlistId=playlist, position=position,
                              resourceId={"kind": "youtube#video", "videoId": v["id"]},
                              videoOwnerChannelTitle=c["title"], videoOwnerChannelId=c["id"])
    return out


# ---- Start ---------------------------------------------------------------------------------

class Server(ThreadingHTTPServer):
    def server_bind(self):
        # HTTPServer would look up the host's name here, which can stall for seconds on 127.0.1.x.
        socketserver.TCPServer.server_bind(self)
        self.server_name, self.server_port = self.server_address[:2]


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STUB_PORT", PORT))
    # 127.0.0.1 is bound first (a second copy stops here) but listens last, so once it answers every
    # station does. One listener per station host: Linux does not answer 127.0.1.x on a 127.0.0.1 socket.
    main_server = Server((MAIN_HOST, port), Handler, bind_and_activate=False)
    try:
        main_server.server_bind()
    except OSError as e:
        sys.exit("stub server: cannot listen on %s:%d: %s" % (MAIN_HOST, port, e))
    servers = []
    for s in STATIONS:
        try:
            servers.append(Server((s["host"], port), Handler))
        except OSError as e:
            print("stub server: cannot listen on %s:%d: %s" % (s["host"], port, e), file=sys.stderr)
    main_server.server_activate()
    servers.append(main_server)
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("stub server: %d stations and %s on port %d" % (len(servers) - 1, MAIN_HOST, port), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
