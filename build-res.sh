#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR's classes next to the project's own (the test
# AARs' next to the tests'), then has aapt write R for this app and each AAR's package, and the
# resource apk that Robolectric loads.
# Usage: build-res.sh TARGET_DIR AAR_DIR FRAMEWORK_RES_APK
set -e
out=$1 aars=$2 framework=$3
res="-S src/main/res" pkgs=""
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
unpack() { # aar, where its classes go
  local d=${1%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
}
for aar in "$aars"/main/*.aar; do
  unpack "$aar" "$out/classes"
  d=${aar%.aar}
  mkdir -p "$d/res"
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml \
  $res -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
