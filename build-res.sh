#!/bin/sh
# Puts the AAR dependencies' classes on the class path and has Debian's aapt build R and the
# resource package that Robolectric reads. Run by Maven (exec-maven-plugin) in generate-sources.
# $1: build directory, $2: framework-res.apk given to aapt as -I.
set -e
cd "$(dirname "$0")"
out=$1
framework=$2
root=$(pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar/x"
res_args=""
packages=""
for scope in main test; do
    [ -d "$out/aar/$scope" ] || continue
    for aar in "$out/aar/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$out/aar/x/$name"
        if [ "$scope" = test ] && [ -f "$out/aar/main/$name.aar" ]; then continue; fi
        dest="$out/classes"
        [ "$scope" = test ] && dest="$out/test-classes"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
            done
        fi
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args="$res_args -S $dir/res"
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            packages="$packages:$package"
        fi
    done
done
[ -d src/main/res ] && res_args="-S src/main/res $res_args"
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
    -M src/main/AndroidManifest.xml $res_args $assets -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.beldabex.android
PROPS
