#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven resolved (their classes onto
# the class path, their res/ to aapt), compiles the app's resources with Debian's aapt into R classes and
# target/resources.ap_, and writes the file through which Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# unpack AAR $1 into $aars, its jars into class folder $2; prints the folder
unpack() {
  local aar=$1 classes=$2 dir
  dir=$aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$classes" -x 'module-info.class' 'META-INF/versions/*' 2> /dev/null \
      || [ $? -eq 11 ]  # 11: nothing to leave out
  done
  echo "$dir"
}

main=$(tr ':' '\n' < "$target/aar-main.txt" | grep . || true)
resdirs=() packages=()
for aar in $main; do
  dir=$(unpack "$aar" "$target/classes")
  [ -d "$dir/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # keep the first commit's androidx.cardview.R: aapt is not asked for that package
  [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
  # what Debian's aapt rejects in the libraries' resources
  rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v[4-9][0-9]*
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
    -e 's#"@id/#"@+id/#g' {} +
  resdirs+=(-S "$dir/res")
done
for aar in $(tr ':' '\n' < "$target/aar-test.txt" | grep . || true); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" \
  -J "$gen" --custom-package com.soldevio.bodytracker --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.soldevio.bodytracker
PROPS
