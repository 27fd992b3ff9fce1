#!/usr/bin/env python3
"""Stand-in for the WeCom (企业微信) sign-in service, for local runs and tests (not the real service).

  GET /connect/oauth2/authorize?userid=U   -> {"code": C}: the member U signs in and a one-time code is issued
  GET /cgi-bin/gettoken?corpid=..&corpsecret=..  -> an access token
  GET /cgi-bin/auth/getuserinfo?access_token=T&code=C -> {"errcode": 0, "userid": U}; the code is used up
Usage: python3 stubs/wecom/wecom_stub.py [port]   (default 9100)
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9100
CODES = {}
TOKENS = set()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == "/connect/oauth2/authorize" and q.get("userid"):
            code = secrets.token_hex(8)
            CODES[code] = q["userid"]
            body = {"code": code}
        elif url.path == "/cgi-bin/gettoken" and "corpid" in q:
            token = secrets.token_hex(16)
            TOKENS.add(token)
            body = {"errcode": 0, "errmsg": "ok", "access_token": token, "expires_in": 7200}
        elif url.path == "/cgi-bin/auth/getuserinfo":
            if q.get("access_token") not in TOKENS:
                body = {"errcode": 40014, "errmsg": "invalid access_token"}
            elif q.get("code") in CODES:
                body = {"errcode": 0, "errmsg": "ok", "userid": CODES.pop(q["code"])}
            else:
                body = {"errcode": 40029, "errmsg": "invalid code"}
        else:
            self.send_response(404)
            self.end_headers()
            return
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
