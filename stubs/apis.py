"""Stand-in for the two outside APIs that the gateway forwards to: the Lieu API on
localhost:8081 and the Membre API on localhost:8082. It keeps records in memory only.
Start it with: python3 stubs/apis.py"""
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def make_handler(resource, created_status):
    records = {}
    counter = [0]
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, value):
            body = json.dumps(value).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def route(self):
            """Returns (matched, id): id is None for the collection, an int for one record."""
            parts = [p for p in self.path.split("?")[0].split("/") if p]
            if not parts or parts[0] != resource or len(parts) > 2:
                return False, None
            if len(parts) == 1:
                return True, None
            return (True, int(parts[1])) if parts[1].isdigit() else (False, None)

        def body(self):
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

        def handle_one(self, method):
            matched, record_id = self.route()
            with lock:
                if matched and record_id is None and method == "GET":
                    return self.answer(200, list(records.values()))
                if matched and record_id is None and method == "POST":
                    counter[0] += 1
                    records[counter[0]] = dict(self.body(), id=counter[0])
                    return self.answer(created_status, records[counter[0]])
                if matched and record_id is not None and method == "DELETE":
                    return self.answer(200, records.pop(record_id, None) is not None)
                if record_id not in records or method == "POST":
                    return self.answer(404, {"error": "not found"})
                if method == "PUT":
                    records[record_id] = dict(self.body(), id=record_id)
                return self.answer(200, records[record_id])

        def do_GET(self):
            self.handle_one("GET")

        def do_POST(self):
            self.handle_one("POST")

        def do_PUT(self):
            self.handle_one("PUT")

        def do_DELETE(self):
            self.handle_one("DELETE")

    return Handler


if __name__ == "__main__":
    servers = [ThreadingHTTPServer(("localhost", 8081), make_handler("lieux", 200)),
               ThreadingHTTPServer(("localhost", 8082), make_handler("membres", 201))]
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("Lieu API on localhost:8081, Membre API on localhost:8082")
    servers[0].serve_forever()
