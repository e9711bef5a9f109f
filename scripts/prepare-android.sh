#!/usr/bin/env bash
# Runs before compiling (Maven's generate-sources phase):
#  1. unpacks the AAR dependencies: their classes.jar into target/classes, their res/ for aapt;
#  2. runs Debian's aapt to make R (the game's package and the AARs' packages) and the resource
#     package that Robolectric loads (target/myojiSengokuEn.ap_, named in test_config.properties);
#  3. makes the self-signed localhost key of the game server's stand-in and the trust store the
#     tests use (surefire's argLine names them).
set -euo pipefail
cd "$(dirname "$0")/.."
password="${1:-changeit}"
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aars" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

mvn -q -o dependency:list -DincludeTypes=aar -DoutputAbsoluteArtifactFilename=true \
    -DoutputFile="$target/aars.txt" >/dev/null 2>&1 \
  || mvn -q dependency:list -DincludeTypes=aar -DoutputAbsoluteArtifactFilename=true -DoutputFile="$target/aars.txt"

res_args=()
packages=()
# Lines read "group:artifact:aar:version:scope:/path.aar". Test-scope AARs (Robolectric's
# androidx.test) only go onto the tests' class path.
while read -r scope aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ "$scope" = test ]; then
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*' 2>/dev/null
    continue
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done < <(grep -o ':[a-z]*:/[^ ]*\.aar' "$target/aars.txt" | sed 's/^:\([a-z]*\):/\1 /' | sort -u)
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" "${assets[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/myojiSengokuEn.ap_"

echo "android_resource_apk=$target/myojiSengokuEn.ap_" > "$target/test-classes/com/android/tools/test_config.properties"

if [ ! -f "$target/keystore.p12" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -keystore "$target/keystore.p12" -storetype PKCS12 -storepass "$password" -keypass "$password" >/dev/null 2>&1
  keytool -exportcert -alias localhost -keystore "$target/keystore.p12" -storepass "$password" \
    -file "$target/localhost.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias localhost -file "$target/localhost.cer" \
    -keystore "$target/truststore.p12" -storetype PKCS12 -storepass "$password" >/dev/null 2>&1
fi
