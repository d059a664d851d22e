#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the class path (target/classes) and links the app's and the
# libraries' resources with Debian's aapt: R for every package, the resource apk, and the
# test_config.properties through which Robolectric reads that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aar-files/*.aar; do
    d=$t/aars/$(basename "$a" .aar)
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
for d in $t/aars/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    [ -n "$p" ] && pkgs+=("$p")
    # The old support libraries lend their classes only; androidx holds the same resources.
    case "$d" in *-28.0.0*) continue ;; esac
    [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] && res+=(-S "$d"res)
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.valmevo.radiobelgium | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
top=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$top/$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.valmevo.radiobelgium
P
