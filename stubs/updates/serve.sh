#!/usr/bin/env bash
# Stand-in update server: serves stubs/updates on http://localhost:PORT/ (default 8766). The file
# "latest" answers the update check: the latest version on its first line, then notes. Point the
# program at it with S101_CHECK_FOR_UPDATES_LOCAL_URL=http://127.0.0.1:PORT/latest
set -e
cd "$(dirname "$0")"
exec python3 -m http.server "${1:-8766}" --bind 127.0.0.1
