#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied into target/aar/{main,test}, puts their classes
# on the class path, and runs Debian's aapt over the app's resources and theirs, making R.
set -euo pipefail
FRAMEWORK_RES="$1"
T=target
rm -rf "$T/aar/unpacked" "$T/generated-sources/r" "$T/test-aar-classes"
mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"
RES_ARGS=()
PACKAGES=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar/unpacked/$name"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  abs=$(realpath "$aar"); (cd "$dir" && jar xf "$abs")
  dest="$T/classes"
  case "$aar" in "$T"/aar/test/*) [ -e "$T/aar/main/$name.aar" ] || dest="$T/test-aar-classes" ;; esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$j" ] || continue
    abs=$(realpath "$j"); (cd "$dest" && jar xf "$abs")
  done
  rm -rf "$dest/META-INF"
  if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> in values files
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" -J "$T/generated-sources/r" -F "$T/app.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
