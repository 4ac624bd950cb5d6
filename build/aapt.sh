#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes go to target/classes, the test
# monitor's to target/test-classes), then links the app's resources with theirs through Debian's aapt:
# R.java for com.aldevex and for each AAR package, target/resources.ap_ for Robolectric, and the
# test_config.properties that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=$top/target
mkdir -p "$out/classes" "$out/test-classes"
for f in "$out"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; unzip -q -o "$f" -d "$d"
  # Debian's aapt knows ids only in their long form
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
  [ -f "$d/classes.jar" ] || continue
  case "$d" in */monitor) dest=$out/test-classes ;; *) dest=$out/classes ;; esac
  unzip -q -o "$d/classes.jar" -d "$dest"
done
res=(-S src/main/res)
pkgs=()
for d in "$out"/aar/*/; do
  case "$d" in */monitor/) continue ;; esac
  [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.aldevex
PROPS
