#!/usr/bin/env bash
# Called by pom.xml: unpacks each AAR that Maven copied, puts its classes on the class path and makes R
# and the resource package with Debian's aapt.
# Arguments: aar-dir build-dir classes-dir test-classes-dir gen-dir framework-res.apk
set -e
aars=$1 build=$2 classes=$3 testclasses=$4 gen=$5 framework=$6
base=$(cd "$(dirname "$0")" && pwd)
res=()
pkgs=''
cd "$aars"
for a in *.aar; do
    d="x/${a%.aar}"
    rm -rf "$d"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    # androidx.test (Robolectric's) goes only on the test class path, outside the scanned test classes.
    case "$a" in androidx.test.*) out="$build/test-libs";; *) out="$classes";; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
    done
    case "$a" in androidx.test.*) continue;; esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" -A "$base/src/main/assets" "${res[@]}" --extra-packages "${pkgs#:}" \
    -J "$gen" -F "$build/resources.ap_"
mkdir -p "$testclasses/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.allarix.rxdrone\n' \
    "$base/src/main/AndroidManifest.xml" "$build/resources.ap_" > "$testclasses/com/android/tools/test_config.properties"
