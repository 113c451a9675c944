#!/usr/bin/env python3
"""Stand-in for the outside servers the KeikoPOS server calls; not the real services.

- GET /api/activation/lookup: the activation (licence) server; it always refuses.
- POST /api/whatsapp/otp and /api/whatsapp/message: appends each message to the outbox file
  (one JSON line each) and answers success with its number.
- POST /v1/chat/completions: the OCR vision API. It needs a Bearer key, base64-decodes the
  data-URL image and reads it as text lines: "noNota: ...", "supplier: ...", and an item a line as
  "barcode;nama;qty;hargaSatuan" (a fifth field, if any, is the unit), answered as a chat completion.

Usage: python3 stubs/gateway.py PORT [OUTBOX]   (loopback only; OUTBOX defaults to outbox.jsonl)
"""
import base64
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

OUTBOX = sys.argv[2] if len(sys.argv) > 2 else "outbox.jsonl"


def read_invoice(text):
    result = {"noNota": None, "supplier": None, "items": []}
    for line in text.splitlines():
        key, sep, value = line.partition(":")
        if sep and key.strip() in ("noNota", "supplier"):
            result[key.strip()] = value.strip() or None
        elif line.count(";") >= 3:
            fields = [f.strip() for f in line.split(";")]
            item = {"barcode": fields[0] or None, "nama": fields[1], "qty": float(fields[2]), "hargaSatuan": float(fields[3])}
            if len(fields) > 4:
                item["satuan"] = fields[4]
            result["items"].append(item)
    return result


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if urlparse(self.path).path == "/api/activation/lookup":
            return self.reply(404, {"error": "Kode aktivasi tidak ditemukan"})
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if path in ("/api/whatsapp/otp", "/api/whatsapp/message"):
            with open(OUTBOX, "a+") as outbox:
                outbox.write(json.dumps(dict(body, kind=path.rsplit("/", 1)[1])) + "\n")
                outbox.seek(0)
                number = len(outbox.readlines())
            return self.reply(200, {"success": True, "id": number})
        if path == "/v1/chat/completions":
            if not self.headers.get("Authorization", "").startswith("Bearer ") or len(self.headers["Authorization"]) <= 7:
                return self.reply(401, {"error": "missing API key"})
            try:
                parts = body["messages"][0]["content"]
                url = next(p["image_url"]["url"] for p in parts if p.get("type") == "image_url")
                text = base64.b64decode(url.split(",", 1)[1]).decode("utf-8")
            except (KeyError, IndexError, StopIteration, ValueError) as e:
                return self.reply(400, {"error": f"bad request: {e}"})
            content = json.dumps(read_invoice(text))
            return self.reply(200, {"choices": [{"message": {"role": "assistant", "content": content}}]})
        self.reply(404, {"error": "not found"})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
