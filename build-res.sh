#!/usr/bin/env bash
# Run by Maven before compiling: unpacks each AAR that maven-dependency-plugin copied to
# target/aar, puts its classes on the class path (androidx.test ones on the test class path only),
# and has Debian's aapt make R.java and the resources APK that Robolectric loads.
set -eu
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  out=$t/classes
  case $a in */androidx.test.*) out=$t/test-classes ;; esac
  [ ! -f "$d/classes.jar" ] || (cd "$out" && jar xf "$d/classes.jar")
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.apk" \
  "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
