#!/usr/bin/env bash
# Expands the AAR libraries that Maven copied into target/aar-files/<main|test> into the class
# folders, and (for main) links the app's resources with the AARs' resources using aapt v1,
# writing the R classes and target/android/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
kind=$1
t=target
if [ "$kind" = test ]; then classes=$t/test-classes; else classes=$t/classes; fi
mkdir -p "$classes"
rm -rf "$t/aar/$kind"; mkdir -p "$t/aar/$kind"
res_args=(); packages=()
for aar in "$t"/aar-files/"$kind"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$t/aar/$kind/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
  done
  [ "$kind" = main ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects a few forms that aapt2 accepts: rewrite them on the copy.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/<id name="([^"]*)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then packages+=("$pkg"); fi
  fi
done
[ "$kind" = main ] || exit 0
mkdir -p "$t/generated-sources/r" "$t/android"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
stub_res=(); [ -d stubs/android/res ] && stub_res=(-S stubs/android/res)
extra=$(IFS=:; echo "${packages[*]}" | tr ' ' '\n' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${stub_res[@]}" "${res_args[@]}" \
  "${assets[@]}" --custom-package com.bravonor --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_"
