#!/usr/bin/env bash
# Runs at generate-sources: puts the classes of every AAR dependency on the class path, runs
# Debian's aapt once over the app's and the AARs' resources (R.java for the app, the packages in
# EXTRA_PACKAGES and the AARs; a resource APK with the assets for Robolectric), and writes
# Robolectric's test_config.properties.
# Environment (set by pom.xml): MANIFEST RES_DIR ASSETS_DIR FRAMEWORK_RES EXTRA_PACKAGES AAR_DIR
# CLASSES_DIR TEST_CLASSES_DIR GEN_DIR APK TEST_CONFIG
set -euo pipefail

work="$AAR_DIR/unpacked"
stamp="$(dirname "$APK")/prep.stamp"
inputs=$( { cat "$0" "$MANIFEST"; echo "$EXTRA_PACKAGES"
            { find "$RES_DIR" "$ASSETS_DIR" "$AAR_DIR/main" "$AAR_DIR/test" -type f 2>/dev/null || true; } | sort | xargs -r -d '\n' md5sum; } | md5sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$inputs" ] && [ -f "$APK" ] && [ -f "$TEST_CONFIG" ]; then
    echo "android-prep: up to date"
    exit 0
fi

rm -rf "$work" "$GEN_DIR"
mkdir -p "$work" "$GEN_DIR" "$(dirname "$APK")" "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$(dirname "$TEST_CONFIG")"

res_args=()
asset_args=()
packages="$EXTRA_PACKAGES"
for scope in main test; do
    [ "$scope" = main ] && out="$CLASSES_DIR" || out="$TEST_CLASSES_DIR"
    for aar in "$AAR_DIR/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$work/$scope/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x "META-INF/*" module-info.class -d "$out" >/dev/null 2>&1
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
        [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
        if { [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; } || [ -s "$dir/R.txt" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$pkg" ] && packages="${packages:+$packages:}$pkg"
        fi
    done
done

# aapt 1 reads neither <id name=".."/> nor attributes newer than the framework it links against.
if [ ${#res_args[@]} -gt 0 ]; then
    aapt dump resources "$FRAMEWORK_RES" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$work/framework-attrs.txt"
    python3 - "$work/framework-attrs.txt" "$work" <<'PY'
import os, re, sys
known = set(open(sys.argv[1]).read().split())
for root, _, files in os.walk(sys.argv[2]):
    if '/res/' not in root + '/':
        continue
    for name in files:
        if not name.endswith('.xml'):
            continue
        path = os.path.join(root, name)
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id\s+name=', '<item type="id" name=', text)
        new = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r'\1/>', new)
        def missing(m):
            return m.group(1) not in known
        # declare-styleable entries become app attributes of the same R name
        new = re.sub(r'<attr name="android:(\w+)"\s*/>',
                     lambda m: '<attr name="android_%s" format="reference|color|dimension|float|integer|string|boolean"/>' % m.group(1)
                     if missing(m) else m.group(0), new)
        # style items and XML attributes that name them are dropped
        new = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                     lambda m: '' if missing(m) else m.group(0), new)
        new = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: '' if missing(m) else m.group(0), new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)
PY
fi

assets=()
[ -d "$ASSETS_DIR" ] && assets=(-A "$ASSETS_DIR")
rm -f "$APK"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$RES_DIR" "${res_args[@]}" \
    "${assets[@]}" "${asset_args[@]}" -I "$FRAMEWORK_RES" -J "$GEN_DIR" -F "$APK" \
    ${packages:+--extra-packages "$packages"}
[ -s "$APK" ] || { echo "android-prep: aapt wrote no $APK" >&2; exit 1; }

# The app keeps its own Manifest class (permission names); aapt's copy would clash with it.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)
rm -f "$GEN_DIR/${app_pkg//.//}/Manifest.java"

cat > "$TEST_CONFIG" <<CFG
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$app_pkg
CFG
echo "$inputs" > "$stamp"
echo "android-prep: R classes and $APK written"
