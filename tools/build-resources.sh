#!/usr/bin/env bash
# Compiles the app's and its libraries' resources with Debian's aapt, makes their R classes, puts the
# libraries' classes beside the app's, tells Robolectric where the resources are, and makes the server
# stand-in's certificate and hosts file. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/stubs"

res_dirs=()
packages=()
for aar in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    # -n: what is there stays, so the project's own com.android.volley.RequestQueue keeps replacing Volley's.
    [ -f "$d/classes.jar" ] && unzip -qn "$d/classes.jar" -d "$t/classes"
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qn "$jar" -d "$t/classes"; done
    # The old support library is there for slidinguppanel's classes only, not its resources.
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $d != */support-* ]]; then
        # This aapt is older than the libraries: rewrite the forms it cannot read.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_dirs+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.dordafen.metro.kyiv
EOF

# The server stand-in's self-signed certificate for the app's hosts, and a hosts file that sends them here.
hosts="transit-maps.example subway-maps.example flights.example scheme-tiles.example guides-media.example media.example vendor-site.example"
if [ ! -f "$t/stubs/trust.p12" ]; then
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -keystore "$t/stubs/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=${san%,}" >/dev/null 2>&1
    keytool -exportcert -keystore "$t/stubs/server.p12" -storepass changeit -alias stub -file "$t/stubs/stub.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -keystore "$t/stubs/trust.p12" -storetype PKCS12 -storepass changeit \
        -alias stub -file "$t/stubs/stub.cer" >/dev/null 2>&1
fi
for h in $hosts; do echo "127.0.0.1 $h"; done > "$t/stubs/hosts"
