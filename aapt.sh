#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks each AAR, puts their classes on the class paths,
# makes R and the resources apk with Debian's aapt, and tells Robolectric where they are.
set -e
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x/aar $t/aar-x/aar-test $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  unzip -qo "$a" -d "$t/aar-x/$(basename "$(dirname "$a")")/$(basename "$a" .aar)"
done
for j in $t/aar-x/aar/*/classes.jar; do unzip -qo "$j" -d $t/classes; done
for j in $t/aar-x/aar-test/*/classes.jar; do unzip -qo "$j" -d $t/test-classes; done
res=()
for r in $t/aar-x/aar/*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mitezo.appvolumecontrol\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
