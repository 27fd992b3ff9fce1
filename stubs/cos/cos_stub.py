#!/usr/bin/env python3
"""Stand-in for Tencent COS object storage, for local runs and tests (not the real service).

Stores the body of each PUT under a folder (the object key is the request path) and
removes it on DELETE; GET returns a stored object. No signature check.
Usage: python3 stubs/cos/cos_stub.py [port] [folder]   (defaults: 9000, ./cos-data)
"""
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9000
ROOT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "cos-data")


class Handler(BaseHTTPRequestHandler):
    def _path(self):
        key = unquote(urlparse(self.path).path).lstrip("/")
        path = os.path.abspath(os.path.join(ROOT, key))
        return path if key and path.startswith(ROOT + os.sep) else None

    def _reply(self, status, body=b""):
        self.send_response(status)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("ETag", '"stub"')
        self.end_headers()
        self.wfile.write(body)

    def do_PUT(self):
        path = self._path()
        if path is None:
            return self._reply(400)
        length = int(self.headers.get("Content-Length", 0))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(self.rfile.read(length))
        self._reply(200)

    def do_GET(self):
        path = self._path()
        if path is None or not os.path.isfile(path):
            return self._reply(404)
        with open(path, "rb") as f:
            self._reply(200, f.read())

    def do_DELETE(self):
        path = self._path()
        if path is not None and os.path.isfile(path):
            os.remove(path)
        self._reply(204)


if __name__ == "__main__":
    os.makedirs(ROOT, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
