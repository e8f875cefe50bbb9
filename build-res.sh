#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes into target/classes) and runs aapt:
# R for the app and the five library packages, and the resource file that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
aar=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r"
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -f "$d.done" ] && continue
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || [ $? = 11 ]; fi
  touch "$d.done"
done
res() { ls -d "$aar"/com.android.support.$1-*/res; }
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$(res appcompat-v7)" -S "$(res support-compat)" -S "$(res recyclerview-v7)" \
  -S "$(res coordinatorlayout)" -S "$(res support-media-compat)" --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
