#!/bin/sh
# aapt.sh [applicationId] -- run by Maven (exec-maven-plugin, generate-sources) in the project directory.
# In : target/aars.txt  ':'-separated list of all resolved .aar files (maven-dependency-plugin:build-classpath)
# Out: target/classes/                classes.jar + libs/*.jar of every AAR (seen by javac and surefire)
#      target/generated-sources/r/    R.java for the app package and for every library package
#      target/AndroidManifest.xml     app manifest with package=applicationId, class names made absolute
#      target/resources.ap_           compiled resources of app + all AARs (Robolectric binary resources)
#      target/test-classes/com/android/tools/test_config.properties   tells Robolectric about the above
set -e
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
B=$PWD/target
RES="-S src/main/res"; RESDIRS=src/main/res; ASSETS=""; PKGS=":pellarex.android.start_app_ads:pellarex.android.ad_mob:bratania.android.fad7"; n=0  # start_app_ads, ad_mob and fad7 keep their resources in the app's res
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
rm -rf "$B/aars"; mkdir -p "$B/aars" "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"
manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
for aar in $(tr ':' ' ' < "$B/aars.txt"); do
  n=$((n+1)); d="$B/aars/$n-$(basename "$aar" .aar)"  # $n: android.arch.core:runtime vs android.arch.lifecycle:runtime
  unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$B/classes"
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res" && RESDIRS="$RESDIRS $d/res"  # first -S / -A wins: app, then AARs in Maven's order
  [ -d "$d/assets" ] && ASSETS="$ASSETS -A $d/assets"
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(manifest_package "$d/AndroidManifest.xml")"  # library uses its own R class
done
# aapt v1 rejects an enum/flag <attr> defined in two -S dirs, even identically ("already defined with
# incompatible format"); Gradle's merger would have deduplicated it: keep the first, turn the others into references
awk 'FNR == 1 { if (out) close(out); out = (FILENAME ~ /^src\//) ? "" : FILENAME ".dedup"; ds = 0; skip = 0 }
  skip { if (/<\/attr>/) skip = 0; next }
  /<declare-styleable/ && !/\/>/ { ds = 1 }
  /<\/declare-styleable>/ { ds = 0 }
  /<attr [^>]*name="[^"]*"[^\/>]*>/ { a = $0; sub(/.*<attr [^>]*name="/, "", a); sub(/".*/, "", a)
    if (out != "" && (a in seen)) { if (!/<\/attr>/) skip = 1
      if (ds) { l = $0; sub(/<attr .*/, "", l); print l "<attr name=\"" a "\"/>" > out }; next }
    seen[a] = 1 }
  out != "" { print > out }' /dev/null $(for r in $RESDIRS; do find "$r" -path '*/values*/*.xml' | sort; done)
for f in $(find "$B/aars" -name '*.dedup'); do mv "$f" "${f%.dedup}"; done
PKG=$(manifest_package src/main/AndroidManifest.xml)   # package of R / of relative class names
APPID=${1:-$PKG}                                       # Android needs a '.' in it (package="app" is rejected)
sed -e "s/\([[:space:]]package=\"\)$PKG\"/\1$APPID\"/" \
    -e "s/\(android:\(name\|targetActivity\|backupAgent\)=\"\)\./\1$PKG./g" src/main/AndroidManifest.xml > "$B/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/AndroidManifest.xml" $RES $ASSETS \
  -I "$FRAMEWORK_RES" -J "$B/generated-sources/r" -F "$B/resources.ap_" --custom-package "$PKG" \
  ${PKGS:+--extra-packages "${PKGS#:}"}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$B/AndroidManifest.xml" "$B/resources.ap_" "$PKG" > "$B/test-classes/com/android/tools/test_config.properties"
