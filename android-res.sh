#!/usr/bin/env bash
# Run by Maven: unpacks the AARs, has Debian's aapt make their R classes and the resources apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$T/classes"
  [ -d "$d/res" ] || continue
  # Debian's aapt (v1) rejects <id name="x"/> in values; <item type="id" name="x"/> says the same.
  sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values/values.xml 2>/dev/null || true
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
rm -rf "$T/gen" "$T/assets" && mkdir -p "$T/gen" "$T/assets" "$T/classes/com/android/tools"
cp -r "$CAP/assets/." src/main/assets/. "$T/assets"
aapt package -f -m -J "$T/gen" -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$pkgs" -F "$T/resources.ap_"
rm "$T/gen/com/cyverix/app/R.java"  # the app's R is src/main/java/com/cyverix/app/R.java
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.cyverix.app
PROPS
