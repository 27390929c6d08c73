#!/usr/bin/env bash
# Makes R and the resource apk with Debian's aapt, unpacks the aars, and tells Robolectric where
# the manifest, resources and assets are. Run by Maven in generate-sources; $1 is framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
for a in shimmer monitor; do
  rm -rf $t/aar/$a && mkdir -p $t/aar/$a && unzip -qo $t/aar/$a.aar -d $t/aar/$a
done
unzip -qo $t/aar/shimmer/classes.jar -d $t/classes -x 'META-INF/*'
# the app's assets with the stand-ins' (stubs/assets), and the native capture library's stand-in
rm -rf $t/assets && mkdir -p $t/assets $t/jni && cp -a src/main/assets/. stubs/assets/. $t/assets/
jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -DFB0="\"$PWD/stubs/device/fb0.png\"" \
  -o $t/jni/libscreencapjni.so stubs/jni/screencapjni.c
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -S $t/aar/shimmer/res --auto-add-overlay -A $t/assets -I "$1" \
  --extra-packages com.zalvibex.library.accountmanager:com.romainpiel.shimmer -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.zalvibex.classroom
P
