#!/usr/bin/env python3
"""Stand-in for the race API, which can't be had here: a small working replacement (standard
library only) that serves stubs/data.json and keeps posted resultados in memory.
Usage: api_server.py [PORT]  (0 picks a free port; the port is printed on the first line)."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    CARRERAS = json.load(f)["carreras"]
RESULTADOS = {}  # (idCarrera, codigoFase) -> [resultado, ...]


def carrera(id_text):
    return next((c for c in CARRERAS if str(c["idCarrera"]) == id_text), None)


def filtrar(items, query):
    dorsal = query.get("dorsal")
    return [i for i in items if dorsal is None or str(i["dorsal"]) == dorsal[0]]


def resultados_de(parts):
    """The in-memory list of carreras/{id}/fases/{codigoFase}/resultados, or None."""
    if len(parts) != 5 or parts[0] != "carreras" or parts[2:5:2] != ["fases", "resultados"]:
        return None
    c = carrera(parts[1])
    if c is None or not any(f["codigo"] == parts[3] for f in c["fases"]):
        return None
    return RESULTADOS.setdefault((c["idCarrera"], parts[3]), [])


def leer(parts, query):
    """The body of a GET, or None for an unknown code, race, fase or path."""
    if len(parts) == 3 and parts[:2] == ["carreras", "codigo"]:
        c = next((c for c in CARRERAS if c["codigo"] == parts[2]), None)
        return c and {"idCarrera": c["idCarrera"], "tipoCarrera": c["tipoCarrera"]}
    resultados = resultados_de(parts)
    if resultados is not None:
        return {"resultados": filtrar(resultados, query)}
    c = carrera(parts[1]) if len(parts) == 3 and parts[0] == "carreras" else None
    if c is not None and parts[2] in ("fases", "inscritos", "puntos") and parts[2] in c:
        return {parts[2]: filtrar(c[parts[2]], query) if parts[2] == "inscritos" else c[parts[2]]}
    return None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def parts(self):
        return [unquote(p) for p in urlparse(self.path).path.strip("/").split("/")]

    def do_GET(self):
        body = leer(self.parts(), parse_qs(urlparse(self.path).query))
        self.answer(404, {"error": "no encontrado"}) if body is None else self.answer(200, body)

    def do_POST(self):
        resultados = resultados_de(self.parts())
        if resultados is None:
            return self.answer(404, {"error": "no encontrado"})
        try:
            resultado = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            int(resultado["dorsal"])
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": "resultado inválido"})
        resultados.append(resultado)
        self.answer(201, resultado)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8000), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
