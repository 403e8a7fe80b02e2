#!/bin/sh
# Installs Capacitor from the lock file, unpacks the AARs (classes onto the class path, res for
# aapt), then runs aapt: the R classes of Capacitor and the AARs, and the .ap_ Robolectric loads.
set -e
npm ci --silent
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res"
packages=
for aar in target/aars/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d target/classes
    [ -f "$d/res/values/values.xml" ] || continue
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    # aapt1 knows neither the <id> tag nor API 31's android:lStar.
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' \
        "$d/res/values/values.xml"
done
rm -rf target/assets && mkdir -p target/assets target/r && cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
# The compat color inflater still reads android:lStar's index: point it at the app's own lStar.
sed -i 's/\( *public static.* ColorStateListItem\)_lStar\(.*\)/&\n\1_android_lStar\2/' target/r/androidx/core/R.java
mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=fun.selvotra.app\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
