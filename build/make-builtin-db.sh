#!/usr/bin/env bash
# Makes the built-in makeup database (schema only) from the code's own create commands:
# src/main/assets/makeup/youcammakeup.sqlite. Needs a built target/classes and sqlite3.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
out="$base/src/main/assets/makeup/youcammakeup.sqlite"
mkdir -p "$(dirname "$out")"
rm -f "$out"
java -cp "$base/target/classes" "$base/build/BuiltInSchema.java" | sqlite3 "$out"
sqlite3 "$out" "PRAGMA integrity_check; PRAGMA user_version;"
