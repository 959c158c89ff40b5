#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class path and makes R.java and the resource APK with aapt.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=$(grep -v '^#' "$base/build/r-packages.txt" | tr '\n' ':')
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  # androidx.test (from Robolectric) serves the tests only
  case "$name" in *.monitor|*.espresso-idling-resource) classes="$target/test-aar-classes" ;; *) classes="$target/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # androidx.core's resources are support-compat's under the same names (some attrs in other formats,
    # which aapt refuses twice): its R is made from support-compat's
    [ "$name" = androidx.core.core ] || res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages$pkg:"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "${packages%:}"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=rashi.face.beauty.makeup.camera.onetapmakeover
PROPS
