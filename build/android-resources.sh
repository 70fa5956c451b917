#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AAR dependencies are copied to target/aar (the app's)
# and target/aar-test (the tests'). javac cannot read an AAR, so each one is unpacked: its classes
# go to target/classes (test-only AARs to target/test-classes), and its resources go with the
# app's through Debian's aapt, which writes R.java for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = AAR, $2 = where its classes go
    local dir="$target/unpacked/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$1" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt v1 knows API 29 at most and rejects some newer resource forms.
            find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -r {} +
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
    fi
    return 0
}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/unpacked"
resources=(-S src/main/res)
packages=()
# Material and AppCompat first: on a duplicate resource the first -S wins.
for aar in "$target"/aar/material-*.aar "$target"/aar/appcompat-[0-9]*.aar "$target"/aar/*.aar; do
    dir="$target/unpacked/$(basename "$aar" .aar)"
    case " ${resources[*]} " in *" $dir/res "*) continue ;; esac
    unpack "$aar" "$target/classes"
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar-test/*.aar; do
    [ -f "$target/aar/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# Nothing to do when neither the app's resources nor its manifest changed since the last R.
stamp="$target/resources.ap_"
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$stamp" | head -n 1)" ]; then
    exit 0
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${resources[@]}" -A src/main/assets -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$stamp"
