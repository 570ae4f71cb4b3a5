#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and runs Debian's aapt over the app's and the AARs' resources:
# writes the R classes, the resource apk and the test config that Robolectric reads.
# Usage: resources.sh <target dir> (run by the pom at generate-sources, after the AARs are copied)
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$target/.." && pwd)
aars="$target/aars"; mkdir -p "$aars"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$aars/$name" ] || unzip -qo "$aar" -d "$aars/$name"
done
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for dir in "$aars"/*/; do
  dir=${dir%/}
  case "$(basename "$dir")" in
    monitor-*) dest="$target/test-classes" ;;
    *) dest="$target/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  [ "$dest" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt is older than these AARs: it reads ids only in the <item type="id"> form
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$package" in
      ''|androidx.lifecycle.runtime) ;;
      *) packages+=("$package") ;;
    esac
  fi
done
extra=$(IFS=:; echo "com.talvetix.twittershare${packages[*]:+:${packages[*]}}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talvetix.relevantradio
PROPS
