#!/usr/bin/env bash
# Unpacks the aar dependencies that Maven copied to target/aars, puts their classes where javac
# and surefire see them, and runs Debian's aapt v1 to make R and the resource apk.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/aapt"

res_args=()
asset_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
        # aapt v1 does not know the aapt2 shorthand <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Context without its hidden getUser(), read by javac only: deleted again after compiling (pom).
m2="${M2_REPO:-$HOME/.m2/repository}"
java -cp "$m2/org/ow2/asm/asm/9.11.1/asm-9.11.1.jar" "$root/build/HiddenApi.java" \
    "$m2/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar" "$target/classes"

attrs="$target/attrs.ap_"
aapt package -f -x -M "$root/build/attrs/AndroidManifest.xml" -S "$root/build/attrs/res" -F "$attrs"

# Cordova's own R (the code names org.apache.cordova.R) is wanted though its R.txt is empty.
extra=$(IFS=:; echo "org.apache.cordova:${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    "${asset_args[@]}" \
    -I "$framework" -I "$attrs" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" \
    -F "$target/app.ap_"
