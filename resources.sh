#!/usr/bin/env bash
# Resource step of pom.xml: unpacks the Android libraries that Maven copied to target/libs (their
# classes into target/classes, where javac and surefire see them), then links the app's,
# Capacitor's ($1) and the libraries' resources and assets with Debian's aapt into
# target/resources.ap_ and the R classes of Capacitor and the libraries.
set -e
cd "$(dirname "$0")"
cap=$1 t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/aar $t/assets $t/generated-sources/r
res=(-S src/main/res -S "$cap/res") pkgs=()
for f in $t/libs/*; do
  d=$t/aar/$(basename "$f" .aar)
  case $f in
    *.jar) unzip -qo "$f" -x 'META-INF/versions/*' '*module-info.class' -d $t/classes ;;
    *.aar)
      unzip -qo "$f" -d "$d"
      [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -x 'META-INF/versions/*' '*module-info.class' -d $t/classes
      # Debian's aapt knows neither aapt2's <id name="x"/> nor API 31's android:lStar.
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
          -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
          -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
        res+=(-S "$d/res")
      fi
      [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")") ;;
  esac
done
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
