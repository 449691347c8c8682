#!/usr/bin/env bash
# Unpacks the aar libraries Maven copied, puts their classes on the class path and compiles the
# app's resources with theirs by Debian's aapt: R sources for the app and each library package,
# and the resource apk that Robolectric reads through test_config.properties.
# Arguments: aar folder, R source folder, classes folder, test classes folder.
set -euo pipefail
aars=$1 rdir=$2 classes=$3 testclasses=$4
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$classes" "$testclasses" "$rdir"
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I "$framework" -J "$rdir" \
    --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sky.camera.pro.skycamerapro
EOF
