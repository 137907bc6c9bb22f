#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources) with the build folder and the JDK's home. Unpacks the
# AARs that Maven copied to <target>/aars, puts their classes into <target>/classes, links their
# resources with the app's (Debian's aapt2) into R classes and the resource apk that Robolectric
# reads, and builds the native stand-in from stubs/ with gcc.
set -euo pipefail
target=$1
java_home=$2
aapt2=aapt2
[ -x /usr/lib/android-sdk/build-tools/debian/aapt2 ] && aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/native" "$target/test-classes/com/android/tools"

resources=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        "$aapt2" compile --dir "$dir/res" -o "$work/$name.zip"
        resources+=(-R "$work/$name.zip")
    fi
done
"$aapt2" compile --dir src/main/res -o "$work/app.zip"
"$aapt2" link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    "${resources[@]}" -R "$work/app.zip" --auto-add-overlay --java "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --non-final-ids -o "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.mivovik.app
PROPS

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libRTMPStream.so" stubs/RTMPStream.c
