#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs' classes where javac and surefire see them,
# links the app's resources with the AARs' through aapt into R classes and a resource APK for
# Robolectric, and builds the engine stand-in's native library. $1 is the JDK's home.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native $T/aar-res
unpack() { # aar, classes folder
    unzip -qo "$1" classes.jar 'libs/*.jar' -d "$T/aar-tmp" 2>/dev/null || true
    for jar in "$T"/aar-tmp/classes.jar "$T"/aar-tmp/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x "META-INF/*" -d "$2" 2>/dev/null || true
    done
    rm -rf "$T/aar-tmp"
}
# The AARs' classes are unpacked once for each set of dependencies.
fresh=""
[ $T/aars.stamp -nt pom.xml ] || fresh=yes
res_args=""
packages=""
for aar in $T/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-res/$name
    if [ -n "$fresh" ]; then
        unpack "$aar" $T/classes
        rm -rf "$dir"
        unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
        # aapt v1 does not know <id name="x"/>.
        [ ! -d "$dir/res" ] || find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    [ ! -d "$dir/res" ] || res_args="$res_args -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
if [ -n "$fresh" ]; then
    for aar in $T/aars/support/*.aar; do
        unpack "$aar" $T/classes
    done
    for aar in $T/aars/test/*.aar; do
        unpack "$aar" $T/test-classes
    done
    touch $T/aars.stamp
fi
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res_args \
    --extra-packages "${packages#:}" -J $T/generated-sources/r -F $T/pokerx.apk
base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/pokerx.apk
android_custom_package=com.ddl.pokerx
PROPS
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/jni/cocos.c -o $T/native/libcocos.so
