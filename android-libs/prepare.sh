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

# The HTTPS stand-in's files (stubs/standin/https), made here so that no binary is committed: its
# key for the host names of its "hosts" file, the trust store that the tests' JVM is pointed at
# (pom.xml), a client certificate for its mTLS bundle, and the APKs of its update API (the root
# folder's in the package that the update check expects, as the code names it; server s2's in
# another package).
standin=$out/standin
rm -rf "$standin" && mkdir -p "$standin/apk/s2"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", n++ ? "," : "", $i }' "$top/stubs/standin/https/hosts")
keytool -genkeypair -keystore "$standin/server.p12" -storepass standin -alias server -keyalg EC \
    -dname CN=stand-in -ext "SAN=$san" -validity 3650
keytool -exportcert -keystore "$standin/server.p12" -storepass standin -alias server -file "$standin/server.crt"
keytool -importcert -noprompt -keystore "$standin/trust.p12" -storepass standin -alias server -file "$standin/server.crt"
keytool -genkeypair -keystore "$standin/client.p12" -storepass standin -alias client -keyalg EC \
    -dname CN=client -validity 365
apk() {
    local dir
    dir=$(mktemp -d) && mkdir "$dir/assets"
    head -c 65536 /dev/urandom > "$dir/assets/pad"
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="9" android:versionName="%s"/>\n' \
        "$1" "$(basename "$2" .apk)" > "$dir/AndroidManifest.xml"
    aapt package -f -M "$dir/AndroidManifest.xml" -A "$dir/assets" -I "$framework" -F "$2"
    rm -rf "$dir"
}
apk "$(sed -n 's/.*val appPackageName = "\(.*\)"/\1/p' "$top/src/main/java/ak/im/sdk/manager/UpdateManager.kt")" "$standin/apk/9.0.0.apk"
apk ak.im.other "$standin/apk/s2/9.0.0.apk"
