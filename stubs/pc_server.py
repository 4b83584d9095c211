#!/usr/bin/env python3
"""Stand-in for the PC-side server that the remote control app talks to. The real server injects
mouse and keyboard input into a desktop and opens media and programs; this one prints each command
it receives instead, and answers the app's questions from this machine.

Usage: python3 stubs/pc_server.py PORT APPS.json MEDIA_FOLDER...
It listens on 127.0.0.1:PORT for the app's lines (one JSON object each) and answers mediaexplore
from the disk, appexplore from APPS.json, and mediaopen and play_media with media_status.
"""
import json
import os
import socketserver
import sys
import time

PORT, APPS, FOLDERS = int(sys.argv[1]), sys.argv[2], sys.argv[3:]


def explore(path):
    if path == "/":
        dirs = [{"name": os.path.basename(os.path.normpath(f)), "path": f} for f in FOLDERS]
        return {"root": True, "packet": {"path": "/", "dirs": dirs, "files": []}}
    dirs, files = [], []
    for entry in sorted(os.scandir(path), key=lambda e: e.name):
        if entry.is_dir():
            dirs.append(entry.name)
        else:
            st = entry.stat()
            files.append({"name": entry.name, "ext": os.path.splitext(entry.name)[1].lstrip("."),
                          "lm": time.strftime("%Y-%m-%d %H:%M", time.localtime(st.st_mtime)),
                          "size": st.st_size})
    return {"root": False, "packet": {"path": path, "dirs": dirs, "files": files}}


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        for line in self.rfile:
            print(line.decode("utf-8").strip(), flush=True)
            message = json.loads(line)
            command, params = message.get("command"), message.get("params", {})
            if command == "mediaexplore":
                reply = {"command": "mediaexplore", "params": explore(params["path"])}
            elif command == "appexplore":
                with open(APPS, encoding="utf-8") as f:
                    reply = {"command": "appexplore", "params": {"apps": json.load(f)}}
            elif command in ("mediaopen", "play_media"):
                path = params.get("path") or message.get("path")
                reply = {"command": "media_status", "media_info": os.path.basename(path)}
            else:
                continue
            self.wfile.write((json.dumps(reply, ensure_ascii=False) + "\n").encode("utf-8"))


socketserver.ThreadingTCPServer.allow_reuse_address = True
with socketserver.ThreadingTCPServer(("127.0.0.1", PORT), Handler) as server:
    print("listening on 127.0.0.1:%d" % PORT, flush=True)
    server.serve_forever()
