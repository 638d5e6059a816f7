#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources):
# - unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go to
#   target/classes (test-only AARs to target/test-classes), their res is linked with the app's;
# - pins the ids of the hand-kept R.java with a public.xml made from it, for each name that src/main/res defines;
# - runs Debian's aapt: library R classes to target/generated-sources/aapt, resources to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar/x" "$T/res" "$GEN"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$GEN"

unpack() { # aar, classes dir
    local dir="$T/aar/x/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

packages=()
resdirs=()
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/aar/x/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        # aapt v1 reads older res syntax only
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|(<attr name="android:[^"]*")\s+format="[^"]*"|\1|g' \
            -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    fi
done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# The app's res with a public.xml that keeps R.java's ids
cp -r src/main/res "$T/res"
python3 - "$T/res" src/main/java/com/syreria/app/remoteshooter/R.java <<'PY'
import os, re, sys
res, rjava = sys.argv[1], sys.argv[2]
# every id that a layout or menu names is declared once, so that public.xml can pin it
ids = set()
for d in os.listdir(res):
    if not d.startswith('values'):
        for f in os.listdir(os.path.join(res, d)):
            ids.update(re.findall(r'"@\+?id/(\w+)"', open(os.path.join(res, d, f), encoding='utf-8', errors='replace').read()))
with open(os.path.join(res, 'values', 'ids_generated.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
            + ''.join('    <item type="id" name="%s" />\n' % i for i in sorted(ids)) + '</resources>\n')
defined = {}
for d in os.listdir(res):
    kind = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        if kind != 'values':
            defined[(kind, f.split('.')[0])] = f.split('.')[0]
            continue
        text = open(os.path.join(res, d, f), encoding='utf-8').read()
        for tag, t, name in re.findall(r'<(\w+)(?:\s+type="(\w+)")?\s+name="([^"]+)"', text):
            if tag == 'declare-styleable':
                continue
            kind2 = t if tag == 'item' and t else {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
            defined[(kind2, name.replace('.', '_'))] = name
out, kind = [], None
for line in open(rjava, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
    if m and (kind, m.group(1)) in defined:
        out.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, defined[(kind, m.group(1))], int(m.group(2)) & 0xffffffff))
with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(out) + '\n</resources>\n')
PY

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T/res" "${resdirs[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"
# R.java under src/main/java stays the app's R
rm -f "$GEN/com/syreria/app/remoteshooter/R.java"
