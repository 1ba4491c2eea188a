#!/usr/bin/env bash
# Unpacks the aars (classes and resources), writes R with aapt, the resource package
# target/resources.ap_ and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x
res_args=() pkgs=()
for kind in main test; do
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$aar" -d "$d"; fi
    dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.renbera.general \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# general/Manifest.java is checked in; aapt's own copy would clash with it
find $T/generated-sources/r -name Manifest.java -delete
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renbera.general
PROPS
# The stand-in server's self-signed certificate (keystore) and the trust store the app's JVM uses.
if [ ! -f $T/server.p12 ]; then
  keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=mobileapp.example \
    -ext SAN=dns:mobileapp.example,dns:dev.mobileapp.example -keystore $T/server.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore $T/server.p12 -storepass changeit -file $T/server.crt
  rm -f $T/truststore.p12
  keytool -importcert -noprompt -alias server -file $T/server.crt -keystore $T/truststore.p12 -storetype PKCS12 \
    -storepass changeit
fi
