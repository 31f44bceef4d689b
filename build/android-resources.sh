#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths,
# makes R.java and the resource APK with Debian's aapt, tells Robolectric where they are,
# and makes the stub servers' self-signed certificate. Argument: Capacitor's src/main.
set -euo pipefail
capacitor="$1"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

unpack() { # aar folder, class path folder; prints "resdir package" for AARs with resources
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 reads <item type="id" name=.../>, not aapt2's <id name=.../>
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            echo "$dir/res $(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
}

res_args=() packages=com.getcapacitor.android
while read -r res package; do
    res_args+=(-S "$res")
    packages+=":$package"
done < <(unpack "$target/aars/main" "$target/classes")
unpack "$target/aars/test" "$target/test-classes" > /dev/null

rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r src/main/assets/. "$target/assets/"
cp "$capacitor/assets/native-bridge.js" "$target/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${res_args[@]}" \
    -A "$target/assets" -I "$framework" -F "$target/app.apk" -J "$target/generated-sources/r" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS

if [ ! -f "$target/stub-keystore.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore "$target/stub-keystore.p12" -storepass changeit -keypass changeit -dname "CN=stub" \
        -ext "SAN=dns:www.youtube.com,dns:suggestqueries.google.com,dns:i.ytimg.com,dns:media-cdn.example,dns:media.example,dns:localhost" > /dev/null 2>&1
fi
