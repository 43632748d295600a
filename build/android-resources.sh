#!/usr/bin/env bash
# Puts the support library AARs that Maven copied into target/aar to use: their classes.jar goes
# into target/classes (test-only AARs into target/test-classes), and Debian's aapt compiles the
# app's and the libraries' resources into target/resources.ap_ and makes an R class for each.
set -euo pipefail
cd "$(dirname "$0")/.."
resDirs=()
packages=()
unpack() {
    local scope=$1 classes=$2 aar dir
    mkdir -p "$classes"
    for aar in target/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar/"$scope"-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            # Exit code 11: the jar has no META-INF to leave out
            unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]
        fi
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && resDirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack main target/classes
unpack test target/test-classes
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resDirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F target/resources.ap_
