#!/usr/bin/env python3
"""Stand-in for the service's API and subscription server, for running the library on this machine.

Not the service itself: a small replacement, standard library only, listening on 127.0.0.1. Its data
is stubs/accounts.json; device bindings and access tokens live in memory for the run.
  GET /api/v1/info      the file's info object
  GET <config_path>     the account's config, by Basic, Bearer or a bound device fingerprint
  GET /sub/<login>      the account's VLESS links, one a line, Base64-encoded
Run: python3 stubs/api_server.py [--port 8080]
"""
import argparse, base64, json, os, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlencode, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")))
ACCOUNTS = {a["login"]: a for a in DATA["accounts"]}
TOKENS = {}    # access token -> login, issued in this run
BOUND = {}     # device fingerprint -> login


def vless_links(account):
    return ["vless://%s@%s:%d?%s#%s" % (account["uuid"], s["host"], s["port"], urlencode(s["params"]), quote(s["name"]))
            for s in DATA["servers"]]


def devices_of(login):
    return sum(1 for bound in BOUND.values() if bound == login)


def config_for(account):
    configs = {}
    if "marzban" in account["protocols"]:
        links = vless_links(account)
        configs["marzban"] = {"links": links, "primary_link": links[0] if links else None}
    if "custom" in account["protocols"]:
        configs["custom"] = {"token": account["custom_token"], "nodes": DATA["custom_nodes"]}
    if "amnezia" in account["protocols"]:
        configs["amnezia"] = {"nodes": DATA["amnezia_nodes"]}
    return {
        "config_schema_version": DATA["info"]["config_schema_version"],
        "expires_at": account["expires_at"],
        "devices_used": devices_of(account["login"]),
        "devices_limit": account["devices_limit"],
        "account": {k: account[k] for k in ("login", "email", "telegram_linked")},
        "available_protocols": account["protocols"],
        "default_protocol": account["default_protocol"],
        "configs": configs,
    }


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, content_type="application/json"):
        data = (json.dumps(body) if content_type == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        fingerprint = self.headers.get("X-Device-Fingerprint") or parse_qs(url.query).get("device_fingerprint", [""])[0]
        auth = self.headers.get("Authorization", "")
        kind, _, credential = auth.partition(" ")
        sys.stderr.write("%s %s UA=%s auth=%s fingerprint=%s\n" % (
            self.command, url.path, self.headers.get("User-Agent"), kind or "none", fingerprint[:12] or "-"))
        if url.path == "/api/v1/info":
            return self.send(200, DATA["info"])
        if url.path == DATA["info"]["config_path"]:
            return self.config(kind, credential, fingerprint)
        if url.path.startswith("/sub/") and url.path[5:] in ACCOUNTS:
            links = "\n".join(vless_links(ACCOUNTS[url.path[5:]]))
            return self.send(200, base64.b64encode(links.encode()).decode(), "text/plain")
        self.send(404, {"detail": "Not found"})

    def config(self, kind, credential, fingerprint):
        if kind == "Basic":
            login, _, password = base64.b64decode(credential).decode().partition(":")
            account = ACCOUNTS.get(login)
            if account is None or account["password"] != password:
                return self.send(401, {"detail": "Invalid login or password"})
            if BOUND.get(fingerprint) != login:
                if devices_of(login) >= account["devices_limit"]:
                    return self.send(403, {"detail": "Device limit reached (%d)" % account["devices_limit"]})
                BOUND[fingerprint] = login
            token = secrets.token_urlsafe(24)
            TOKENS[token] = login
            return self.send(200, dict(config_for(account), access_token=token))
        if kind == "Bearer":
            if credential not in TOKENS:
                return self.send(401, {"detail": "Unknown or expired token"})
            return self.send(200, config_for(ACCOUNTS[TOKENS[credential]]))
        if fingerprint in BOUND:
            return self.send(200, config_for(ACCOUNTS[BOUND[fingerprint]]))
        self.send(200, {"configs_unavailable": True})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the service's API server")
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    sys.stderr.write("API stand-in on http://127.0.0.1:%d\n" % port)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
