#!/usr/bin/env bash
# Makes R and the resource package with aapt from the app's and the AARs' resources, unpacks
# the AARs' classes, and tells Robolectric where the app's manifest and resources are.
set -e
T=$PWD/target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES="-S src/main/res"
PKGS=com.stfalcon.chatkit
for scope in compile test; do
  for a in $T/aars/$scope/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aar/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$out"
    done
    if [ $scope = compile ]; then
      [ -d "$d/res" ] && RES="$RES -S $d/res"
      if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        PKGS="$PKGS:$p"
      fi
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $RES --extra-packages $PKGS -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" com.rentevio.jqkjnet.student \
  > $T/test-classes/com/android/tools/test_config.properties
