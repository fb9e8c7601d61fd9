#!/usr/bin/env bash
# Stand-in flavor site: copies flavors.xml to a temporary folder, zips the stand-in flavor
# stubs/flavors/javasrc there as javasrc-1.1.zip (folder javasrc-1.1, marked version 1.1, one above the copy in
# stubs/flavors, so that a check from that copy finds an update), and serves that folder on
# http://127.0.0.1:PORT/ (default 8765) until stopped. Give the GUI that address in
# "Flavors/Install..." (or in the welcome wizard).
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${1:-8765}"
SITE="$(mktemp -d)"
cp "$HERE/flavors.xml" "$SITE/"
mkdir "$SITE/build"
cp -r "$HERE/../flavors/javasrc" "$SITE/build/javasrc-1.1"
sed -i 's/name="javasrc" version="1.0"/name="javasrc" version="1.1"/' "$SITE/build/javasrc-1.1/metadata.xml"
(cd "$SITE/build" && python3 -c "import shutil; shutil.make_archive('../javasrc-1.1', 'zip', '.', 'javasrc-1.1')")
rm -r "$SITE/build"
cd "$SITE"
exec python3 -m http.server "$PORT" --bind 127.0.0.1
