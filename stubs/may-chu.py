#!/usr/bin/env python3
"""Stand-in for the game's update server, a static file host, for runs on this machine.

Lays out in a temporary folder the site that CapNhat reads under one base folder:
cap-nhat/danh-sach.txt ("md5 TAB size TAB path" of every file under GAME_DIR), cap-nhat/f/<md5>
copies and, with --apk, that APK and apk-moi.txt describing it; then serves the site on
127.0.0.1:PORT and prints the data URL to give the app as its "urls" setting.
"""
import argparse
import functools
import hashlib
import http.server
import os
import shutil
import tempfile


def md5(path):
    h = hashlib.md5()
    with open(path, "rb") as f:
        for khoi in iter(lambda: f.read(1 << 16), b""):
            h.update(khoi)
    return h.hexdigest()


p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
p.add_argument("game_dir")
p.add_argument("port", type=int)
p.add_argument("--apk", help="new APK to offer")
p.add_argument("--versionCode", type=int, default=43)
p.add_argument("--versionName", default="1.28")
p.add_argument("--batBuoc", choices=["0", "1"], default="0")
p.add_argument("--ghiChu", default="")
a = p.parse_args()

site = tempfile.mkdtemp(prefix="mu-site-")
thu_muc_f = os.path.join(site, "cap-nhat", "f")
os.makedirs(thu_muc_f)
dong = []
for goc, _, ten in os.walk(a.game_dir):
    for t in sorted(ten):
        duong_dan = os.path.join(goc, t)
        m = md5(duong_dan)
        shutil.copyfile(duong_dan, os.path.join(thu_muc_f, m))
        rel = os.path.relpath(duong_dan, a.game_dir).replace(os.sep, "/")
        dong.append(f"{m}\t{os.path.getsize(duong_dan)}\t{rel}\n")
with open(os.path.join(site, "cap-nhat", "danh-sach.txt"), "w", encoding="utf-8") as f:
    f.writelines(dong)
if a.apk:
    shutil.copyfile(a.apk, os.path.join(site, "moi.apk"))
    with open(os.path.join(site, "apk-moi.txt"), "w", encoding="utf-8") as f:
        f.write(f"versionCode={a.versionCode}\nversionName={a.versionName}\nurl=moi.apk\n"
                f"md5={md5(a.apk)}\nsize={os.path.getsize(a.apk)}\nbatBuoc={a.batBuoc}\n"
                "ghiChu=" + a.ghiChu.replace("\n", "\\n") + "\n")

print(f"http://127.0.0.1:{a.port}/data.zip", flush=True)
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=site)
http.server.ThreadingHTTPServer(("127.0.0.1", a.port), handler).serve_forever()
