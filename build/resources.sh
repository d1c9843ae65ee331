#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/, puts their classes on the class path and makes
# R and the resource APK with Debian's aapt. "test" unpacks the test-scope AARs only.
set -euo pipefail
T=target
if [ "${1:-}" = test ]; then
  mkdir -p $T/test-classes
  for a in $T/test-aar/*.aar; do
    [ -e "$a" ] || continue
    d=$T/test-aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*'
  done
  exit 0
fi
mkdir -p $T/classes $T/generated-sources/r
pkgs=com.cyrelor.base res=()
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/resources.ap_
# aapt stores no directory entries, and Robolectric lists an asset directory's subdirectories from
# those entries only (AssetManager.list("intro") gave "phone/index.json" instead of "phone")
jar --update --no-manifest --file $T/resources.ap_ -C src/main assets
# an AAR's own assets (the drawer library's icon font) go in beside the app's
for d in $T/aar-x/*; do
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then
    jar --update --no-manifest --file $T/resources.ap_ -C "$d" assets
  fi
done
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
P
