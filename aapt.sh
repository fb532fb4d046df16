#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) right after maven-dependency-plugin has
# written target/aars.txt: the ':'-separated paths of every AAR dependency.
# Needs the Debian packages aapt, android-framework-res and unzip.
#  1. unpacks each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes;
#  2. runs aapt over src/main/res and every AAR's res/: R.java for the app and every library package
#     (target/generated-sources/r) and target/app.ap_ (binary manifest, resources, assets), which
#     Robolectric loads through src/test/resources/com/android/tools/test_config.properties.
set -eu
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
res=""
pkgs=""
for a in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(pkg "$d/AndroidManifest.xml")"
done
app=$(pkg src/main/AndroidManifest.xml)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(echo "$pkgs" | tr ':' '\n' | grep -v -x -e '' -e "$app" | sort -u | paste -sd: -)" \
  -J $T/generated-sources/r -F $T/app.ap_
