#!/bin/bash
# Unpacks the AARs that Maven copied to <build dir>/aar, puts their classes into the build output, and
# generates R.java for the app, its SDK packages and each library package, and the resource apk (with the assets)
# that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=$1
mkdir -p "$T/classes" "$T/generated-sources/r"
# Debian's framework-res.apk (API 29) lacks android:lStar, which androidx.core 1.9 (ContextCompat.registerReceiver
# with RECEIVER_NOT_EXPORTED) needs; aapt reads the framework resources of android-all 13 zipped into an apk.
(cd "$T/framework" && [ -f framework-res.apk ] || jar cf0M framework-res.apk AndroidManifest.xml resources.arsc)
S=(); P=(com.syvonix.lib.applet com.syvonix.mop.plugins)
for f in "$T"/aar/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "$f"); fi
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$T/classes" && jar xf "$j"); done
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && P+=("$p")
done
aapt package -f -m $([ -d src/main/assets ] && echo -A src/main/assets) --auto-add-overlay --no-version-vectors -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" -A src/main/assets -I "$T/framework/framework-res.apk" --extra-packages "$(IFS=:; echo "${P[*]}")" -F "$T/resources.ap_"
