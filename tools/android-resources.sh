#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AAR libraries where javac,
# kotlinc and Robolectric find them, links the app's resources with the libraries' ones through
# Debian's aapt into target/resources.ap_, compiles the R classes it makes, and writes the
# test_config.properties that points Robolectric at the linked resources.
# Arguments: the AAR lists that maven-dependency-plugin's build-classpath wrote, the runtime ones
# and all of them (test scope).
set -euo pipefail
main_list=$1
all_list=$2
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
aars=$target/aars
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack_classes() { # aar, its unpacked folder, destination of its classes
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$2" 2>/dev/null || true
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
    done
    return 0
}

res_args=()
packages=()
for aar in $(tr ':' ' ' < "$main_list"); do
    dir=$aars/$(basename "$aar" .aar)
    unpack_classes "$aar" "$dir" "$target/classes"
    [ -d "$dir/res" ] || continue
    # aapt v1 does not take three forms that today's libraries write: <id name="x"/>, a format on
    # an android: attribute, and a forward @id/ reference in a layout.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# AARs that only the tests use (androidx.test:monitor, brought by Robolectric).
for aar in $(tr ':' '\n' < "$all_list" | grep -vxF -f <(tr ':' '\n' < "$main_list")); do
    unpack_classes "$aar" "$aars/$(basename "$aar" .aar)" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/r-sources.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.eldetra.apps.linternapantalla
PROPS
