#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project root.
# Unpacks the AARs that dependency:copy-dependencies put in target/aars/<scope>/,
# adds their classes to target/classes (test scope: target/test-classes),
# and runs aapt: R classes in target/generated-sources/r, resources in target/resources.ap_.
set -euo pipefail

T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
res=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out="$T/classes"
  if [ "$scope" = test ]; then out="$T/test-classes"; fi
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.customtabs:android.support.coordinatorlayout:android.support.v7.recyclerview \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
