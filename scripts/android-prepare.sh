#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that copy-dependencies left in
# target/aar, links the app's resources with theirs through Debian's aapt, and tells Robolectric where the
# linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" src/main/assets
pkgs=()
res=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  # Test-only libraries bring no resources that the app links.
  case "$name" in androidx.test*|*ui-test*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    # aapt v1 reads neither <id name=".."/> nor android:lStar, which the API 29 framework lacks.
    find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$T/aar-res/$name")
    pkgs+=("$pkg")
  fi
done
# Tests and runs see the app's assets together with the stand-in host's engine bundle (stubs/).
rm -rf "$T/assets" && mkdir -p "$T/assets" && cp -r src/main/assets/. "$T/assets/"
[ -d stubs/build/assets ] && cp -r stubs/build/assets/. "$T/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
# The API 29 framework that aapt links against lacks these newer manifest attributes.
sed -e '/android:localeConfig/d' -e '/android:foregroundServiceType/d' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" --extra-packages "$extra" \
  -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# The committed R.java fixes the app's own ids.
rm -f "$T/generated-sources/r/dev/gna/wbpanel/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=dev.gna.wbpanel
PROPS
