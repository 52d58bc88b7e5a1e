#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# app's, Capacitor's and the libraries' resources with aapt2 into target/resources.ap_, writes the
# libraries' R classes, hands the linked resources to Robolectric and readies the API stand-in.
set -euo pipefail
T=$PWD/target L=$T/libs CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/flat" "$T/gen" && mkdir -p "$T/flat" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
flats=() pkgs=com.getcapacitor.android
for f in "$L"/*.aar "$L"/*.jar; do
  name=$(basename "${f%.*}")
  case $name in
    android-all-*) continue ;;
    monitor-*|espresso-idling-resource-*) out=$T/test-classes ;;
    *) out=$T/classes ;;
  esac
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d "$out"; continue; fi
  d=$L/$name && rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [[ -f $j ]]; then unzip -qo "$j" -d "$out"; fi
  done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [[ -d $d/res ]]; then aapt2 compile --dir "$d/res" -o "$T/flat/$name.zip"; flats+=("$T/flat/$name.zip"); fi
done
rm -f "$T/classes/module-info.class"
aapt2 compile --dir "$CAP/res" -o "$T/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
# The checked-in R.java stays the app's R: its ids are kept by aapt2's stable ids.
cat > "$T/stable-ids.txt" <<IDS
com.quadarix.livreur:drawable/ic_stat_courier = 0x7f070062
com.quadarix.livreur:string/app_name = 0x7f0d001c
com.quadarix.livreur:style/AppTheme = 0x7f0e0005
com.quadarix.livreur:style/AppTheme.NoActionBar = 0x7f0e0006
IDS
aapt2 link -I "$L/android-all-14-robolectric-10818077.jar" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${flats[@]}" "$T/flat/capacitor.zip" -R "$T/flat/app.zip" --stable-ids "$T/stable-ids.txt" \
  --java "$T/gen" --extra-packages "$pkgs" --non-final-ids -A "$CAP/assets" -o "$T/resources.ap_"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
(cd "$T/gen" && find . -name R.java ! -path './com/quadarix/livreur/*' -exec cp --parents {} "$T/generated-sources/r" \;)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$CAP/assets
android_custom_package=com.quadarix.livreur
CFG
# The delivery API stand-in (stubs/): its certificate, trusted by the test JVM, and the API's name
# mapped to this machine.
if [[ ! -f $T/trust.p12 ]]; then
  keytool -genkeypair -keystore "$T/api.p12" -storepass changeit -alias api -keyalg RSA -validity 3650 \
    -dname CN=api.courier.example -ext san=dns:api.courier.example
  keytool -exportcert -keystore "$T/api.p12" -storepass changeit -alias api -file "$T/api.crt"
  keytool -importcert -noprompt -keystore "$T/trust.p12" -storepass changeit -alias api -file "$T/api.crt"
fi
echo "127.0.0.1 api.courier.example localhost" > "$T/hosts"
