#!/usr/bin/env bash
# Does for Maven what Android's build would do: puts the AARs' classes (copied by Maven into target/aars)
# in target/classes, merges the assets, and makes R and target/resources.ap_ with Debian's aapt; then
# writes Robolectric's build-system file and the local HTTPS host's files (hosts, certificates).
set -euo pipefail
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/aapt" "$T/host"
mkdir -p "$T/aar" "$T/classes" "$T/assets" "$T/generated-sources/aapt" "$T/host" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res")
packages=()
for aar in "$T"/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses the <id name="x"/> shorthand and the API 31 attributes that aren't in its framework.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<item name="android:windowSplashScreen[^"]*">.*?</item>\s*##gs; s#<attr name="android:lStar"\s*/>##g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
done
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
sed 's/\${applicationId}/ir.galdedor.radif/' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$T/assets" -J "$T/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --custom-package com.getcapacitor.android -F "$T/resources.ap_"
# androidx.core reads ColorStateListItem_android_lStar: put android:lStar (0x01010647) back in its sorted place.
find "$T/generated-sources/aapt" -name R.java -exec perl -0pi -e \
  's#(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)#$1 0x01010647,#; s#(ColorStateListItem_alpha = )2;#${1}3;#; s#(ColorStateListItem_lStar = )3;#${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;#' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=ir.galdedor.radif
PROPERTIES

# galdedor.ir resolves to this machine, where stubs/GaldedorHost serves HTTPS with a self-signed certificate.
printf '127.0.0.1 galdedor.ir localhost\n' > "$T/host/hosts"
keytool -genkeypair -keystore "$T/host/server.p12" -storepass radif-host -alias galdedor.ir -keyalg RSA -keysize 2048 \
  -dname CN=galdedor.ir -ext san=dns:galdedor.ir,dns:localhost -startdate "2026/01/01 00:00:00" -validity 3650 2>/dev/null
keytool -exportcert -keystore "$T/host/server.p12" -storepass radif-host -alias galdedor.ir -file "$T/host/server.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$T/host/truststore.p12" -storepass radif-host -alias galdedor.ir -file "$T/host/server.crt" 2>/dev/null
ln -sf "$(ls /usr/lib/*/faketime/libfaketime.so.1 | head -n 1)" "$T/host/libfaketime.so.1"
