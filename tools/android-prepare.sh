#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the support library's classes from its
# AARs (copied into target/aar-files by maven-dependency-plugin) into one jar, and runs Debian's
# aapt to make R.java for the app and each library package, and the resource APK that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/aar-classes $t/generated-sources/r && mkdir -p $t/aar-classes $t/generated-sources/r
for f in $t/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    mkdir -p "$t/aar/$n" && unzip -qo "$f" -d "$t/aar/$n"
done
res=() pkgs=()
for aar in $t/aar/*/; do
    name=$(basename "$aar")
    [ "$name" = androidx.test.monitor ] && continue   # androidx.test:monitor goes on the test class path alone
    [ -f "$aar/classes.jar" ] && (cd $t/aar-classes && unzip -qo "../../$aar/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
(cd $t/aar-classes && jar cf ../aar-classes.jar .)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$extra" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
