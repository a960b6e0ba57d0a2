#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the app's resources with Debian's aapt.
# Called by the pom (generate-sources) as: link-resources.sh <target dir> <capacitor src/main>.
set -euo pipefail
target=$1
capacitor=$2
framework=/usr/share/android-framework-res/framework-res.apk

# Unpacks each AAR of $1 beside it and its jars into $2; prints its res folder and package.
unpack() {
    local aar dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' '*module-info.class'
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know <id name="x"/>.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
            echo "$dir/res $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
libraries=$(unpack "$target/aars/main" "$target/classes")
unpack "$target/aars/test" "$target/test-classes" > /dev/null

# androidx.core names android:lStar (API 31), which API 29's framework-res lacks: a stub
# package "android" that declares it at its real id is given as a second -I.
stub=$target/lstar-stub
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk"

resources=() packages=()
while read -r res package; do
    resources+=(-S "$res")
    packages+=("$package")
done <<< "$libraries"
rm -f "$target/resources.apk"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${resources[@]}" \
    -A src/main/assets -A "$capacitor/assets" \
    -I "$framework" -I "$stub.apk" -J "$target/generated-sources/r" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.apk" 2>&1 | grep -v 'ResourceType' || true
test -s "$target/resources.apk"
