#!/usr/bin/env bash
# Builds the Android side of the project at generate-sources: puts each AAR's classes into the
# output classes folder, compiles the AARs' and the app's resources with aapt2 and links one
# resource apk (for Robolectric) with the R classes of every package that has resources.
# Usage: resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$out/aar-work
classes=$out/classes
gen=$out/generated-sources/r
mkdir -p "$work" "$classes" "$gen"

packages=()
res_zips=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then
      # exit code 11: the jar holds nothing outside META-INF
      unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
      # kotlinc finds top-level functions (the -ktx extensions) through these module files
      unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
    fi
    if [ -d "$dir/res" ]; then
      # android:lStar is API 31; the framework apk that aapt2 links against is API 29.
      find "$dir/res" -name 'values*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
      aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    fi
    touch "$dir/.done"
  fi
  if [ -f "$dir/res.zip" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    res_zips+=(-R "$dir/res.zip")
  fi
done

# The other R package of the app, beside the manifest's (com.braviria).
packages+=(dortanex.tech.dsp)
app_zip=$work/app-res.zip
rm -f "$app_zip"
aapt2 compile --dir "$base/src/main/res" -o "$app_zip"

assets=()
if [ -d "$base/src/main/assets" ]; then
  assets=(-A "$base/src/main/assets")
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$out/resources.ap_" -I "$framework" \
  --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  --extra-packages "$extra" --java "$gen" "${assets[@]}" \
  "${res_zips[@]}" -R "$app_zip"
