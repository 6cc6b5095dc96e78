#!/bin/bash
# Run by Maven (generate-sources): makes R.java and the resource APK with Debian's aapt, unpacks
# the classes of the AARs onto the class paths and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
T="$PWD/target"
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
for kind in main test; do
    out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
    for aar in "$T/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        unzip -qo -d "$T/aar-tmp" "$aar" classes.jar
        unzip -qo -d "$out" "$T/aar-tmp/classes.jar"
    done
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=ru.pelraro.mrgservice.advertising
PROPS
