#!/usr/bin/env bash
# Unpacks the AARs that pom.xml here fetches (classes.jar into one jar, res/ kept) and runs aapt
# over the app's resources and theirs, writing R classes and the resource APK that Robolectric
# loads. Runs before the main Maven build, whose system-scope jar must exist when it starts.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
out=$here/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aars" "$out/merged" "$out/r"
mvn -q -B -f "$here/pom.xml" dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$out/libs"
mkdir -p "$out/aars" "$out/merged" "$out/r"
res_args=() packages=()
for aar in "$out"/libs/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$out/aars/$name"
    [ -f "$out/aars/$name/classes.jar" ] && unzip -q -o "$out/aars/$name/classes.jar" -d "$out/merged"
    if [ -d "$out/aars/$name/res" ] && [ -n "$(ls -A "$out/aars/$name/res")" ]; then
        # Debian's aapt reads an id only in its <item type="id"> form.
        find "$out/aars/$name/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$out/aars/$name/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/aars/$name/AndroidManifest.xml" | head -n 1)")
done
(cd "$out/merged" && jar cf "$out/android-libs.jar" .)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$out/r" -F "$out/resources.apk"
