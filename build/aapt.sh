#!/bin/sh
# Compiles the app's Android resources with Debian's aapt (v1): unpacks each AAR once (its classes into
# target/classes), writes one R class per package that the sources or AARs import, the resources apk,
# and the test_config.properties through which Robolectric finds them.
# Usage: sh build/aapt.sh AAR1:AAR2:... /usr/share/android-framework-res/framework-res.apk
set -e
AARS="$1"
FRAMEWORK="$2"
T="$(pwd)/target"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES=""
PKGS="cn.garlavik.aq.res:cn.garlavik.aq.resource:cn.garlavik.aq.resources:cn.garlavik.lib.base"
OLDIFS="$IFS"
IFS=:
for a in $AARS; do
    IFS="$OLDIFS"
    n=$(basename "$a" .aar)
    d="$T/aar/$n"
    if [ ! -f "$d/.done" ]; then
        rm -rf "$d" && mkdir -p "$d"
        (cd "$d" && jar xf "$a")
        if [ -d "$d/res" ]; then
            find "$d/res" -name '*.xml' | while read -r f; do
                sed -i -e 's/<id name=/<item type="id" name=/g' \
                       -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' \
                       -e 's/="@id\//="@+id\//g' "$f"
            done
        fi
        if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && jar xf "$d/classes.jar"); fi
        for j in "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
        done
        touch "$d/.done"
    fi
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then PKGS="$PKGS:$pkg"; fi
    IFS=:
done
IFS="$OLDIFS"
ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$PKGS"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=cn.garlavik.aq
PROPS
