#!/usr/bin/env bash
# Does for the Maven build what it cannot do itself (see ../shared/ANDROID-BUILD.md): unpacks the
# AARs' classes into target/classes, compiles the app's resources with Debian's aapt over the
# AARs' resources, writes the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r $T/android-lstar
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/android-lstar/res/values \
    $T/robolectric-config/com/android/tools
resargs=()
pkgs=()
for aar in $T/aars/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt wants <item type="id"/> where some AARs write <id/>.
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        resargs+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# The API-29 framework lacks android:lStar, which core's styleables name: declare it at its id.
cat > $T/android-lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/android-lstar/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/android-lstar/AndroidManifest.xml -S $T/android-lstar/res \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/android-lstar.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -I $T/android-lstar.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_ \
    2> >(grep -v 'is beyond type entryCount' >&2)
# The app compiles its own R.java, whose numbers res/values/public.xml pins.
rm -f $T/generated-sources/r/com/prilelor/escort/R.java

cat > $T/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.prilelor.escort
PROPS
