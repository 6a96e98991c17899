#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for (run by Maven in generate-sources):
# fetches Capacitor 3.9.0 from npm, unpacks the AARs that Maven copied to target/aar (classes into
# target/classes, resources for aapt), links the resources with aapt into target/app.apk with the
# R classes of every library package, and tells Robolectric where the apk, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
cap=$t/capacitor/package/capacitor/src/main
if [ ! -d "$cap" ]; then
  mkdir -p "$t/capacitor"
  (cd "$t/capacitor" && npm pack --silent @capacitor/android@3.9.0 >/dev/null && tar xzf capacitor-android-3.9.0.tgz)
fi

mkdir -p "$t/classes" "$t/aar-unpacked"
res_args=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    # aapt 1 takes ids only as <item type="id">.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/app.apk" -J "$t/generated-sources/r" --extra-packages "$packages"
# The app keeps its own R.java.
rm -f "$t/generated-sources/r/com/pelralin/app/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_merged_assets=$cap/assets
android_custom_package=com.pelralin.app
PROPS
