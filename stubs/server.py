#!/usr/bin/env python3
"""Stand-in for the shop's backend, its AI assistant and the banner service, for tests and tries.

Serves the wire contract of ../shared/design.md over HTTPS on 127.0.0.1:443 for both
gateway.example and banner-api.example. Seed data comes from seed.json; state lives in memory.
The "AI" answers with a short Markdown summary of the question and a placeholder image.
Usage: server.py CERT KEY
"""
import base64, json, os, re, secrets, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8"))
USERS = {u["login"]: dict(u) for u in SEED["users"]}
ORDERS = {o["id"]: dict(o) for o in SEED["orders"]}
SESSIONS = {}       # token -> login
MESSAGES = {}       # assistant message id -> {"login", "question", "rating", "comment"}
ASKED = {}          # (login, question) -> answer text
NOTIFICATIONS = []  # {"id", "title", "text", "url"}
LOCK = threading.Lock()
ANSWER_IMAGE = base64.b64encode(open(os.path.join(HERE, "answer.png"), "rb").read()).decode()


class Failure(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def answer_for(question):
    words = question.split()
    return ("## Ответ\n\nВаш вопрос: **%s**\n\n| Показатель | Значение |\n|---|---|\n| Слов | %d |\n| Символов | %d |\n\n"
            "- Подробности в карточке заказа: https://gateway.example/app\n" % (question, len(words), len(question)))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw.decode("utf-8")) if raw else {}
            if host == "banner-api.example":
                return self.banner(method, url)
            with LOCK:
                self.send_json(200, route(method, url.path, parse_qs(url.query), body, self.headers.get("Authorization", "")))
        except Failure as failure:
            self.send_json(failure.status, {"error": str(failure)})
        except (ValueError, AttributeError, TypeError):
            self.send_json(400, {"error": "Неверный запрос"})

    def banner(self, method, url):
        if method == "GET" and url.path == "/v1/unified/home-banner":
            lang = parse_qs(url.query).get("lang", ["ru"])[0]
            config = dict(SEED["banner"], alt_text=SEED["banner"]["alt_text"].get(lang, SEED["banner"]["alt_text"]["ru"]))
            return self.send_json(200, config)
        if method == "GET" and url.path == "/banner.png":
            return self.send(200, "image/png", open(os.path.join(HERE, "banner.png"), "rb").read())
        raise Failure(404, "Не найдено")

    def send_json(self, status, value):
        self.send(status, "application/json; charset=utf-8", json.dumps(value, ensure_ascii=False).encode("utf-8"))

    def send(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def route(method, path, query, body, authorization):
    if method == "POST" and path == "/v1/unified/auth/login":
        user = USERS.get(str(body.get("login", "")))
        if user is None or user["password"] != body.get("password"):
            raise Failure(401, "Неверный логин или пароль")
        token = secrets.token_hex(16)
        SESSIONS[token] = user["login"]
        return {"token": token, "role": user["role"]}
    login = SESSIONS.get(authorization[len("Bearer "):] if authorization.startswith("Bearer ") else "")
    if login is None:
        raise Failure(401, "Требуется вход")
    user = USERS[login]
    if method == "POST" and path == "/v1/unified/ai/ask":
        question = str(body.get("question", "")).strip()
        if not question:
            raise Failure(400, "Пустой вопрос")
        if (login, question) in ASKED:
            answer = ASKED[(login, question)] + "\nТокены не списаны.\n"
        elif user["tokens"] <= 0:
            raise Failure(402, "Недостаточно токенов")
        else:
            user["tokens"] -= 1
            answer = ASKED[(login, question)] = answer_for(question)
        message_id = len(MESSAGES) + 1
        MESSAGES[message_id] = {"login": login, "question": question, "rating": 0, "comment": ""}
        return {"assistant_message_id": message_id, "answer": answer, "rating": 0, "image": ANSWER_IMAGE}
    match = re.fullmatch(r"/v1/unified/ai/messages/(\d+)/rating", path)
    if method == "POST" and match:
        message = MESSAGES.get(int(match.group(1)))
        if message is None or message["login"] != login:
            raise Failure(404, "Сообщение не найдено")
        if body.get("rating") not in (1, -1):
            raise Failure(400, "Оценка должна быть 1 или -1")
        message.update(rating=body["rating"], comment=str(body.get("comment", ""))[:900])
        return {"rating": message["rating"]}
    match = re.fullmatch(r"/v1/unified/orders/(\d+)", path)
    if method == "GET" and match:
        if int(match.group(1)) not in ORDERS:
            raise Failure(404, "Заказ не найден")
        return ORDERS[int(match.group(1))]
    if method == "GET" and path == "/v1/unified/notifications":
        after = int(query.get("after", ["0"])[0])
        return {"items": [n for n in NOTIFICATIONS if n["id"] > after]}
    if path.startswith("/v1/unified/admin/") and user["role"] != "admin":
        raise Failure(403, "Только для администратора")
    if method == "GET" and path == "/v1/unified/admin/data":
        ratings = [{"id": i, "question": m["question"], "rating": m["rating"], "comment": m["comment"]}
                   for i, m in MESSAGES.items() if m["rating"] != 0]
        return {"orders": list(ORDERS.values()), "ratings": ratings}
    if method == "POST" and path == "/v1/unified/admin/action":
        order = ORDERS.get(body.get("order_id"))
        status = str(body.get("status", "")).strip()
        if order is None:
            raise Failure(404, "Заказ не найден")
        if not status:
            raise Failure(400, "Укажите статус")
        order["status"] = status
        number = len(NOTIFICATIONS) + 1
        NOTIFICATIONS.append({"id": number, "title": "Заказ №%d" % order["id"], "text": status,
                              "url": "https://gateway.example/app/orders/%d" % order["id"]})
        return {"order": order}
    raise Failure(404, "Не найдено")


if __name__ == "__main__":
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
