#!/usr/bin/env bash
# Build step run by Maven in generate-sources, after the AARs are copied to target/aars:
# puts each AAR's classes on the class path (target/classes), makes R and the resources file
# with Debian's aapt, tells Robolectric where they are, and makes the TLS certificate of the
# API stand-in (stubs/) that the tests and the start trust.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
aars="$target/aars"
classes="$target/classes"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$target/generated-sources/r"

res=(-S "$base/src/main/res")
packages=(com.jalrania.platyFramework com.jalrania.dortatorFramework)
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -f "$dir/.unpacked" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    touch "$dir/.unpacked"
  fi
  case "$(basename "$dir")" in com.android.support.*|android.arch.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dortator.goodposts
PROPS

tls="$target/stub-tls"
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$tls/server.p12" -storepass changeit -file "$tls/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$tls/stub.cer" \
    -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit
fi
