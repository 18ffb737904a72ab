# Packs the stand-in release archives of this folder reproducibly (sorted entries, mtime 0, owner 0:0,
# gzip without a name or time): python3 pack.py <out.tar.gz> <name in archive>=<file> ...
import gzip
import io
import os
import sys
import tarfile

out, entries = sys.argv[1], sorted(a.split("=", 1) for a in sys.argv[2:])
buf = io.BytesIO()
with tarfile.open(fileobj=buf, mode="w") as tar:
    for name, path in entries:
        info = tarfile.TarInfo(name)
        info.size, info.mode = os.path.getsize(path), 0o755 if os.access(path, os.X_OK) else 0o644
        with open(path, "rb") as f:
            tar.addfile(info, f)
with open(out, "wb") as raw, gzip.GzipFile(filename="", mode="wb", fileobj=raw, mtime=0) as gz:
    gz.write(buf.getvalue())
