#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts the classes of the support-library AARs on the class path
# (in the classes folder), makes R with Debian's aapt from src/main/res and the AARs' res, and writes the
# resources apk and test_config.properties that Robolectric reads.
set -euo pipefail
out=$(cd "$1" && pwd)
base=$(pwd)
res=(-S src/main/res)
pkgs=()
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
rm -rf "$out/aar"
for f in "$out"/aar-files/*.aar; do
  aar="$out/aar/$(basename "$f" .aar)"; mkdir -p "$aar" && (cd "$aar" && unzip -qo "$f")
  [ -f "$aar/classes.jar" ] && (cd "$out/classes" && unzip -qo "$aar/classes.jar")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.valvinix.ajerureCobranzaSanycer
PROPS
