#!/usr/bin/env bash
# Called by the pom (generate-sources). Puts the classes of every AAR dependency on the class paths
# (main AARs into target/classes, test-only AARs into target/test-classes) and compiles the app's
# resources with Debian's aapt, together with each AAR's res, into R and a resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
work=$target/android
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1: aar, $2: class output folder
  local dir=$work/aar/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$work/aar/$(basename "$aar" .aar)
  if compgen -G "$dir/res/*" >/dev/null; then
    # Debian's aapt (v1) reads only <item type="id"> and knows no android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<id name="([^"]*)"\s*>\s*<\/id>/<item type="id" name="\1"\/>/g' \
      -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"/d' \
      -e 's/ android:lStar="[^"]*"//g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [[ -e $target/aars/main/$(basename "$aar") ]] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$work/resources.ap_" \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brinovel
PROPS
