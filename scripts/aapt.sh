#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that Maven lists (their classes join
# target/classes, or target/test-classes for test ones), moves pre-androidx ones to androidx with
# the jetifier, and builds R.java and the resource package with Debian's aapt. It also writes the
# file through which Robolectric finds the app's manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=$base/target
app_package=applock.privacy.security.onelab.oneapplock
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() { # AAR, folder its classes go to
    local aar=$1 dir
    dir=$out/aar/$(basename "$aar" .aar)
    # androidx's own AARs keep android/support names on purpose; others that use them are older.
    if [[ $aar != */androidx/* ]] && unzip -p "$aar" classes.jar > "$dir.jar" \
        && grep -aq 'android/support/' <(unzip -p "$dir.jar"); then
        if [ ! -f "$out/jetifier.classpath" ]; then
            mvn -q -B -f scripts/jetifier.xml dependency:build-classpath \
                -Dmdep.outputFile="$out/jetifier.classpath"
        fi
        java -cp "$(cat "$out/jetifier.classpath")" scripts/Jetify.java "$aar" "$dir.aar"
        aar=$dir.aar
    fi
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

res_args=(-S src/main/res)
packages=()
for aar in $(tr ':' ' ' < "$out/aar-main.classpath"); do
    unpack "$aar" "$out/classes"
    dir=$out/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in $(tr ':' ' ' < "$out/aar-test.classpath"); do
    unpack "$aar" "$out/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_package
PROPS
