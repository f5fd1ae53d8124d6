#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): unpacks the androidx/material AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes; androidx.test:monitor into target/test-classes), rewrites their res/ for
# Debian's aapt 1 and builds one resource table for the app and every library.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
libs=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"

if [ ! -f "$libs/.done" ]; then
  rm -rf "$libs"
  mkdir -p "$libs"
  for f in "$target"/aars/*.aar; do
    d=$libs/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    case "$d" in */monitor-*) out=$target/test-classes ;; *) out=$target/classes ;; esac
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then
      # aapt 1 rejects three forms that aapt 2 accepts.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch "$libs/.done"
fi

res_args=()
packages=()
for d in "$libs"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res_args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R.java (src/main/java), whose numbers res/values/public.xml pins.
rm -f "$gen/com/zenvolor/app/R.java"
