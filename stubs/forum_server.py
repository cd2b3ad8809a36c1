#!/usr/bin/env python3
"""Stand-in forum server for this app's tests and local start.

The real app talks to an outside forum server over XML-RPC. This small
server plays that part with canned data from a JSON file (users, threads,
conversations), so the app can be tested and started without the real one.
Written for this app only; it implements just the calls the app makes.

Usage: python3 forum_server.py [PORT] [DATA_FILE]
  PORT defaults to 18081, DATA_FILE to forum-data.json beside this script.
Standard library only. Everything changed at run time (sessions, new
conversations) lives in memory; the data file is only read at start.
"""
import json
import os
import secrets
import sys
from datetime import datetime
from xmlrpc.server import SimpleXMLRPCServer

NOT_SIGNED_IN = {"result": False, "result_text": "Not signed in"}
CONFIG_FLAGS = ("guest_search", "sign_up", "messages", "conversations", "people", "statistics")
STAT_FIELDS = ("total_threads", "total_posts", "total_members",
               "active_members", "total_online", "guest_online")

data = {}
sessions = {}  # session token -> user name


def text(value):
    """Arguments may arrive as str or as bytes (base64 on the wire)."""
    if isinstance(value, (bytes, bytearray)):
        return bytes(value).decode("utf-8")
    return "" if value is None else str(value)


def find_user(username):
    for user in data["users"]:
        if user["username"] == username:
            return user
    return None


def session_user(session):
    name = sessions.get(text(session))
    return find_user(name) if name else None


def user_struct(user):
    return {"user_id": user["user_id"], "username": user["username"],
            "icon_url": user.get("icon_url", "")}


def get_config():
    config = data.get("config", {})
    return {flag: bool(config.get(flag, False)) for flag in CONFIG_FLAGS}


def login(username, password):
    user = find_user(text(username))
    if user is None or user["password"] != text(password):
        return {"result": False, "result_text": "Wrong user name or password"}
    token = secrets.token_hex(16)
    sessions[token] = user["username"]
    return {"result": True, "result_text": "", "session": token, **user_struct(user)}


def logout_user(session):
    return {"result": sessions.pop(text(session), None) is not None}


def get_user_info(session):
    user = session_user(session)
    if user is None:
        return dict(NOT_SIGNED_IN)
    return {"result": True, **user_struct(user)}


def get_board_stat():
    stats = {
        "total_threads": len(data.get("threads", [])),
        "total_posts": sum(int(t.get("posts", 0)) for t in data.get("threads", [])),
        "total_members": len(data["users"]),
        "active_members": sum(1 for u in data["users"] if u.get("active")),
        "total_online": len(set(sessions.values())),
        "guest_online": int(data.get("guests_online", 0)),
    }
    fields = data.get("stats_fields", STAT_FIELDS)
    return {"result": True, **{k: v for k, v in stats.items() if k in fields}}


def conversation_struct(conv):
    participants = {}
    for name in conv["participants"]:
        user = find_user(name) or {}
        participants[name] = {"username": name.encode("utf-8"),
                              "icon_url": user.get("icon_url", "")}
    return {
        "conv_id": conv["conv_id"],
        "conv_subject": conv["title"].encode("utf-8"),
        "author_name": conv["author"],
        "last_conversation_time": datetime.fromisoformat(conv["date"]),
        "participants": participants,
    }


def get_conversations(session, start, last):
    user = session_user(session)
    if user is None:
        return dict(NOT_SIGNED_IN)
    mine = [c for c in data["conversations"] if user["username"] in c["participants"]]
    mine.sort(key=lambda c: datetime.fromisoformat(c["date"]), reverse=True)
    start, last = max(int(start), 0), int(last)
    page = mine[start:last + 1] if last >= start else []
    return {"result": True, "conversation_count": len(mine),
            "list": [conversation_struct(c) for c in page]}


def new_conversation(session, user_names, subject, body):
    user = session_user(session)
    if user is None:
        return dict(NOT_SIGNED_IN)
    names = [text(n) for n in (user_names or [])]
    unknown = [n for n in names if find_user(n) is None]
    if unknown:
        return {"result": False, "result_text": "Unknown user: " + ", ".join(unknown)}
    participants = [user["username"]]
    participants += [n for n in dict.fromkeys(names) if n != user["username"]]
    used = [int(c["conv_id"][1:]) for c in data["conversations"] if c["conv_id"][1:].isdigit()]
    conv_id = "c%d" % (max(used, default=0) + 1)
    data["conversations"].append({
        "conv_id": conv_id, "title": text(subject), "text": text(body),
        "author": user["username"], "participants": participants,
        "date": datetime.now().replace(microsecond=0).isoformat(),
    })
    return {"result": True, "conv_id": conv_id}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18081
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(
        os.path.dirname(os.path.abspath(__file__)), "forum-data.json")
    with open(path, encoding="utf-8") as f:
        data.update(json.load(f))
    data.setdefault("users", [])
    data.setdefault("conversations", [])

    server = SimpleXMLRPCServer(("127.0.0.1", port), logRequests=False,
                                allow_none=True, use_builtin_types=True)
    for fn in (get_config, login, logout_user, get_user_info, get_board_stat,
               get_conversations, new_conversation):
        server.register_function(fn)
    print("forum server ready on %d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
