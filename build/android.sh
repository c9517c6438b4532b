#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars, target/test-aars): their classes go into the
# compile output, their res/ to aapt, which writes the R classes of the AARs' packages and the
# resource package (.ap_) that Robolectric loads. Usage: build/android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
unpack() { # <aar folder> <classes folder>
  for aar in "$target/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$target/$2" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/$2" -x 'META-INF/MANIFEST.MF'
  done
}
rm -rf "$target/aar"
unpack aars classes
unpack test-aars test-classes
resources=() packages=()
for dir in "$target"/aar/*/; do
  # Only the app's AARs (not the test ones) reach aapt.
  [ -e "$target/aars/$(basename "$dir").aar" ] || continue
  if [ -d "$dir/res" ]; then
    # This aapt rejects <id name="…"/> in values.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
out="$target/generated-sources/r"
rm -rf "$out" && mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" -F "$target/app.ap_" -J "$out" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is committed; aapt's copy stays out of the compile.
rm -f "$out/com/eldevan/homeworkparent/R.java"
