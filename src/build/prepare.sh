#!/usr/bin/env bash
# Build step run by Maven (initialize): expands the AARs Maven copied to target/aar into the class folders,
# makes R classes and the resource apk with Debian's aapt, writes Robolectric's test_config.properties and
# the Kotlin-only copy of the sources that kapt reads.
set -euo pipefail
T=target
rm -rf "$T/classes" "$T/aar-x" "$T/gen-r" "$T/kapt-src" "$T/assets"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x" "$T/gen-r" "$T/assets"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar-x/$n"
  unzip -q -o "$aar" -d "$d"
  dest="$T/classes"
  case "$n" in androidx.test.*|*ui-test-*) dest="$T/test-classes" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 knows neither the <id name=".."/> shorthand nor API 31's lStar attribute.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
find src/main/java -name '*.kt' | while read -r f; do mkdir -p "$T/kapt-src/$(dirname "${f#src/main/java/}")"; cp "$f" "$T/kapt-src/${f#src/main/java/}"; done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen-r" --extra-packages "$extra" -F "$T/rower-res.apk"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$T/assets
android_resource_apk=$root/$T/rower-res.apk
android_custom_package=pl.daltevo.app
PROPS
