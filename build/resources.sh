#!/usr/bin/env bash
# Called by the pom (generate-sources): puts the unpacked AARs' classes on the class path
# (target/classes), makes R.java with Debian's aapt from src/main/res and the AARs' res, and
# writes the resource package and the test config that Robolectric loads.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res_args=(-S src/main/res)
packages=()
for file in $t/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar=$t/aars/$name/
  if [ ! -f $t/classes/.aar-$name ]; then
    rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $t/classes
    done
    touch $t/classes/.aar-$name
  fi
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res_args+=(-S "$aar"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" -I "$framework_res" \
  --extra-packages "$extra" -F $t/resources.ap_
root=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.lorvavo.mobile.gm
PROPS
