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

        def handle_one(self):
            parts = [p for p in self.path.split("?")[0].split("/") if p]
            record_id = int(parts[1]) if len(parts) == 2 and parts[0] == resource and parts[1].isdigit() else None
            length = int(self.headers.get("Content-Length", 0))
            data = json.loads(self.rfile.read(length) or b"{}") if self.command in ("POST", "PUT") else None
            with lock:
                if parts == [resource] and self.command == "GET":
                    return self.answer(200, list(records.values()))
                if parts == [resource] and self.command == "POST":
                    counter[0] += 1
                    records[counter[0]] = dict(data, id=counter[0])
                    return self.answer(created_status, records[counter[0]])
                if record_id is not None and self.command == "DELETE":
                    return self.answer(200, records.pop(record_id, None) is not None)
                if record_id not in records or self.command == "POST":
                    return self.answer(404, {"error": "not found"})
                if self.command == "PUT":
                    records[record_id] = dict(data, id=record_id)
                return self.answer(200, records[record_id])

        do_GET = do_POST = do_PUT = do_DELETE = handle_one

    return Handler


if __name__ == "__main__":
    membres = ThreadingHTTPServer(("localhost", 8082), make_handler("membres", 201))
    threading.Thread(target=membres.serve_forever, daemon=True).start()
    print("Lieu API on localhost:8081, Membre API on localhost:8082")
    ThreadingHTTPServer(("localhost", 8081), make_handler("lieux", 200)).serve_forever()
