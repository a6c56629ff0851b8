#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) in the project root, after maven-dependency-plugin
# copied every AAR into target/aar/ and unpacked android-all 14's resource table into target/android/.
set -euo pipefail
t=$PWD/target
rm -rf "$t/r" && mkdir -p "$t/classes" "$t/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=${a%.aar}/ && rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "${d}res.zip" && res+=(-R "${d}res.zip"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
rm -f "$t/android.apk" && (cd "$t/android" && zip -q0 ../android.apk resources.arsc AndroidManifest.xml)
# Robolectric reads components from this manifest: the app's, plus the host activity that ui-test-manifest
# would merge in for createComposeRule().
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt2 compile --dir src/main/res -o "$t/app-res.zip"
aapt2 link --auto-add-overlay --manifest "$t/AndroidManifest.xml" -I "$t/android.apk" "${res[@]}" -R "$t/app-res.zip" \
  --extra-packages "$extra" --java "$t/r" -o "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.galridor.autobrightness
PROPS
