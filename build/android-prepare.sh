#!/usr/bin/env bash
# Unpacks the AAR dependencies' classes and resources and runs Debian's aapt once:
# R for the library (main generated sources) and for the AARs (test generated sources),
# plus the resource apk and Robolectric's test_config.properties.
# Usage: android-prepare.sh <target dir> <project base dir>
set -euo pipefail
T=$1; B=$2
FW=/usr/share/android-framework-res/framework-res.apk
for scope in main test; do
  out=$T/aar-classes/$scope; mkdir -p "$out"
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$T/aar-unpacked/$name
    # The real WebRTC classes are kept apart: main code compiles against them, while tests run
    # against the stand-in in stubs/webrtc.
    case $name in stream-webrtc-android*) dest=$T/aar-classes/webrtc ;; *) dest=$out ;; esac
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" "$dest"; unzip -q -o "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
  done
done
res_args=(); pkgs=()
for dir in "$T"/aar-unpacked/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
gen=$T/aapt-gen; rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]:-}")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
  -J "$gen" -F "$T/resources.ap_"
main_r=$T/generated-sources/r; test_r=$T/generated-test-sources/r
rm -rf "$main_r" "$test_r"; mkdir -p "$main_r/com/privator/core_av" "$test_r"
mv "$gen/com/privator/core_av/R.java" "$main_r/com/privator/core_av/"
cp -r "$gen"/. "$test_r"/
cfg=$T/test-classes/com/android/tools; mkdir -p "$cfg"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.privator.core_av\n' \
  "$T/resources.ap_" "$B/src/main/AndroidManifest.xml" > "$cfg/test_config.properties"
