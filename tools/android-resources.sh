#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar/{main,test} on the class paths,
# packages the app's resources with theirs through Debian's aapt, makes R for the
# library packages, and tells Robolectric where the manifest and resources are.
set -euo pipefail
base=$1
target=$2
aars=$target/aar
gen=$target/generated-sources/r
apk=$target/resources.ap_
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=()
packages=()
for kind in main test; do
    dest=$target/classes
    [ "$kind" = test ] && dest=$target/test-classes
    for aar in "$aars/$kind"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -q "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        if [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # aapt v1 reads no <id> tag, and framework-res 29 has no android:lStar.
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
                -e '/android:lStar/d' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen"/*
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$extra" -F "$apk"
# The committed R.java is the app's R.
rm -f "$gen/com/brasara/tv/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.brasara.tv
EOF
