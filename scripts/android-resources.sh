#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied into $1/aars: their classes go into $1/classes, and Debian's aapt
# compiles their resources with the app's into $1/resources.ap_ and R classes for every package. It then writes the
# test_config.properties through which Robolectric finds the app's resources, manifest and assets.
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
gen=$out/generated-sources/r
rm -rf "$out/aars/x" "$gen"
mkdir -p "$out/aars/x" "$out/classes" "$gen" "$out/test-classes/com/android/tools" src/main/assets
res=() pkgs=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aars/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jallazo.android.hourstracker
PROPS
