#!/usr/bin/env bash
# Makes R and the resources apk with Debian's aapt from src/main/res, src/main/assets and the androidx aars,
# and writes the test_config.properties through which Robolectric loads them. Run by Maven (generate-sources).
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aars-unpacked" "$t/generated-sources/r.tmp"
mkdir -p "$t/aars-unpacked" "$t/generated-sources/r.tmp" "$t/classes" "$t/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  d="$t/aars-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt 10 does not read <id name="x"/>; the same item written as <item type="id"> compiles.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Test-only aars (androidx.test, which Robolectric calls): their classes go to the test classpath.
for aar in "$t"/aars-test/*.aar; do
  [ -e "$t/aars/$(basename "$aar")" ] && continue
  unzip -q -o -p "$aar" classes.jar > "$t/test.jar" && unzip -q -o "$t/test.jar" -d "$t/test-classes" -x 'META-INF/*'
done
rm -f "$t/test.jar"
assets=()
[ -d src/main/assets ] && assets=(-A "$PWD/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$t/generated-sources/r.tmp" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" --auto-add-overlay ${extra:+--extra-packages "$extra"} -I "$framework" -F "$t/resources.ap_"
# R is swapped in at once, so that a compile running beside this never sees it missing.
rm -rf "$t/generated-sources/r" && mv "$t/generated-sources/r.tmp" "$t/generated-sources/r"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evmerex.tabaccomapp
PROPS
