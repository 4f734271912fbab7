#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run in generate-sources after the AARs are copied to
# target/aars: fetch Capacitor's Android library from npm, unpack every AAR's classes onto the class
# path, link the resources with Debian's aapt into the resource apk that Robolectric loads, generate
# the libraries' R classes and point Robolectric at the manifest and that apk.
set -euo pipefail
capacitor_version=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=$t/capacitor/package/capacitor/src/main

if [ ! -f $t/capacitor/package/package.json ]; then
  mkdir -p $t/capacitor
  (cd $t/capacitor && npm pack --silent "@capacitor/android@$capacitor_version" >/dev/null \
    && tar xzf "capacitor-android-$capacitor_version.tgz")
fi

rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
packages=com.getcapacitor.android
resources=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes -x 'META-INF/*'; fi
  done
  packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
  if [ -d "$dir/res" ]; then
    # <id name="x"/> is AAPT2's form; aapt v1 reads <item type="id" name="x"/>.
    find "$dir/res" -path '*values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
done

# Attributes newer than Debian's framework-res (API 29), declared with their real ids.
mkdir -p $t/framework-attrs
aapt package -f -x -M stubs/framework-attrs/AndroidManifest.xml -S stubs/framework-attrs/res \
  -F $t/framework-attrs/attrs.apk

cp -r src/main/assets/. $t/assets/
cp -r $capacitor/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S $capacitor/res "${resources[@]}" \
  -A $t/assets -I $framework -I $t/framework-attrs/attrs.apk \
  -J $t/generated-sources/r --extra-packages "$packages" -F $t/resources.ap_
# The app's own R is the committed src/main/java/ua/velrito/sales/R.java.
rm $t/generated-sources/r/ua/velrito/sales/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ua.velrito.sales
PROPERTIES
