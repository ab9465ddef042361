#!/usr/bin/env bash
# Links the app's resources with those of the AARs (unpacked by module aars) into target/resources.ap_
# and writes R.java for the app's packages and every AAR's package.
# usage: aapt.sh <project root> <app target dir> <framework-res.apk>
set -euo pipefail
root=$1; target=$2; framework=$3
aars=$root/aars/target/aars
# The app's own R packages: the manifest's, and those that the sources import R from.
packages=io.fenteno:io.fenteno.fenteno_flutter:com.cyvazo.sdk.wireframe:com.fentavio.storyly.monetization
res_args=(-S "$root/src/main/res")
mkdir -p "$target/aar-res"
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages=$packages:$pkg
  # Debian's aapt is the old one and framework-res.apk is API 29. In the copy that is linked:
  # attributes that came later (android:lStar, API 31) are left out, <id> becomes <item type="id">
  # and a framework attribute is not given a format again.
  rm -rf "$target/aar-res/$name"; cp -r "$dir/res" "$target/aar-res/$name"
  find "$target/aar-res/$name" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' \
    -e 's/<attr format="[a-zA-Z|]*" name="android:/<attr name="android:/' {} +
  res_args+=(-S "$target/aar-res/$name")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
