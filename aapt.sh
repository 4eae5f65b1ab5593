#!/usr/bin/env bash
# Does for Maven what Android's build would: puts each AAR's classes where javac and surefire see them,
# links the app's and the AARs' resources with Debian's aapt into one APK with the R classes, and tells
# Robolectric where the APK and the manifest are.
set -eu
cd target
res=()
for f in aar/*.aar; do
  aar=${f%.aar}
  unzip -qo "$f" -d "$aar"
  [ ! -f "$aar/classes.jar" ] || unzip -qo "$aar/classes.jar" -d classes
  [ -d "$aar/res" ] || continue
  # aapt v1 reads neither <id name="X"/> nor the API 31 attribute android:lStar.
  [ ! -f "$aar/res/values/values.xml" ] ||
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g; /android:lStar/d' "$aar/res/values/values.xml"
  res+=(-S "$aar/res")
done
mkdir -p gen classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F classes/app.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.karumi.dexter
cat > classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/classes/app.ap_
android_custom_package=com.dortarix.bletrigger
END
