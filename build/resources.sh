#!/usr/bin/env bash
# Links res/ and the AARs' resources with Debian's aapt into R classes and resources.ap_,
# puts each AAR's classes on the class path and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
rm -rf "$t/generated-sources/r" "$t/aar-res"
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res"
args=() pkgs=()
for file in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done
for aar in "$t"/aars/*/; do
  name=$(basename "$aar")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$t/classes"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$t/aar-res/$name"
    # This aapt takes ids only in the <item type="id"> form.
    find "$t/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$t/aar-res/$name")
  fi
done
for aar in "$t"/test-aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$t/test-classes"
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^de.quataro.android.ssp$' | paste -sd:)
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$t")/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=de.quataro.android.ssp
PROPS
