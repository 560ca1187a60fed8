#!/usr/bin/env bash
# Build step run by Maven before compiling (see pom.xml). Maven copies the AAR dependencies into
# target/aar but puts none of them on a class path, so this step:
#   - unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
#     target/test-classes);
#   - links src/main/res and the AARs' res/ with Debian's aapt into the resource package that
#     Robolectric loads, and writes the R classes that the libraries read at run time.
# The app's own generated R is dropped: the committed R.java stays the one compiled.
set -euo pipefail
target=$1 framework=$2 apk=$3
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar/unpacked gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res_args=() packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    out=$target/test-classes
    [ -e "$target/aar/main/$name.aar" ] && out=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$out" = "$target/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt (API 29) reads neither the short <id name="x"/> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
            -e 's# android:lStar="[^"]*"##g' {} +
        res_args+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$apk"
rm -f "$gen/com/dalvinia/app/R.java"
