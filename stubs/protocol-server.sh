#!/usr/bin/env bash
# Stand-in for the protocol database's web service that ExportProtoClass and ExportProtoDefine
# read with -url: it serves the JSON files of a folder over HTTP on this machine only.
# usage: stubs/protocol-server.sh [port] [folder]   (defaults: 8000, this stubs/ folder)
port="${1:-8000}"
folder="${2:-$(dirname "$0")}"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$folder"
