#!/usr/bin/env bash
# Build step run by Maven (pom.xml, phase initialize):
# 1. unpacks every AAR that Maven copied and puts its classes into target/classes (both class
#    paths hold it);
# 2. runs Debian's aapt on the app's resources and those of each AAR that has any: it writes R.java
#    for the app and for each of those packages, and the resources apk that Robolectric loads;
# 3. writes com/android/tools/test_config.properties, which points Robolectric at that apk,
#    the manifest and the assets.
set -euo pipefail
aars=$1 rdir=$2 framework=$3 target=$4
base=$(cd "$(dirname "$0")/.." && pwd)

for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] && [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
done
classes=$target/classes
if [ ! -f "$classes/.aar-classes" ] || [ -n "$(find "$aars" -mindepth 2 -name classes.jar -newer "$classes/.aar-classes")" ]; then
    mkdir -p "$classes"
    for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && unzip -qo "$jar")
    done
    touch "$classes/.aar-classes"
fi

res=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$rdir"; mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -J "$rdir" -M "$base/src/main/AndroidManifest.xml" \
    "${res[@]}" -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
    -F "$target/resources.ap_"

config=$target/robolectric-config/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=dz.badis.tech.ostadi
PROPS
