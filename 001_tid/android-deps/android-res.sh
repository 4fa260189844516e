#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars (classes into <target>/classes, res/ beside them),
# then compiles 001_tid's res/ and the AARs' res/ with aapt2 and links them against Debian's framework-res:
# R.java for com.skt.tid.tid and every library package, <target>/res.apk and the manifest Robolectric reads.
set -euo pipefail
target=$1 main=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/flat"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/flat"
packages=()
zips=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
        zips+=(-R "$target/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir "$main/res" -o "$target/flat/tid.zip"
rm -f "$target/classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${packages[*]}")
# Debian's aapt2 predates <queries>: it links a copy without them; Robolectric reads the whole manifest.
sed '/<queries>/,/<\/queries>/d' "$main/AndroidManifest.xml" > "$target/AndroidManifest-aapt.xml"
aapt2 link -I "$framework" --manifest "$target/AndroidManifest-aapt.xml" "${zips[@]}" -R "$target/flat/tid.zip" \
    --auto-add-overlay --java "$target/generated-sources/r" --extra-packages "$extra" -o "$target/res.apk"
cp "$main/AndroidManifest.xml" "$target/AndroidManifest.xml"
