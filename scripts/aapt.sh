#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (v1):
#   - R.java for the app package and every library package -> target/generated-sources/r
#   - binary resources apk for Robolectric                  -> target/resources.ap_
#   - Robolectric's com/android/tools/test_config.properties -> target/test-classes
# usage: scripts/aapt.sh <framework.jar|framework-res.apk>   (run from the project root)
set -euo pipefail
FRAMEWORK="${1:?framework jar/apk}"
ROOT="$(pwd)"
T="$ROOT/target"
APP_PKG=kr.co.dorvira
MANIFEST="$ROOT/src/main/AndroidManifest.xml"
GEN="$T/generated-sources/r"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt" >&2; exit 1; }

# resource dirs, highest priority first: app, in-project library, then AARs
RES_ARGS=(-S "$ROOT/src/main/res")
PKGS=(kr.co.braterex.twice)
for d in "$T"/aar/*/ "$T"/aar-test/*/; do
  [ -d "$d" ] || continue
  m="$d/AndroidManifest.xml"
  # a library needs its own R class only if it has symbols (non-empty R.txt)
  if [ -f "$m" ] && [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$m" | head -1 | sed 's/package="//;s/"//')
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "${d%/}/res"); fi
done
# aapt v1 rejects a layout's @id/x when x's @+id/x is in a layout compiled later:
# declare every @+id up front in a generated values file (lowest priority)
IDS="$T/generated-res/ids/values"; mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i=1; i<${#RES_ARGS[@]}; i+=2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES_ARGS[$i]}" 2>/dev/null || true; done \
    | sed 's|@+id/||' | sort -u | sed 's|.*|  <item type="id" name="&"/>|'
  echo '</resources>'; } > "$IDS/ids.xml"
RES_ARGS+=(-S "$T/generated-res/ids")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=()
[ -d "$ROOT/src/main/assets" ] && ASSET_ARGS=(-A "$ROOT/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$T/resources.ap_"

# Robolectric binary-resources config (read from the test class path)
CFG="$T/test-classes/com/android/tools"
mkdir -p "$CFG"; ASSETS="$ROOT/src/main/assets"; [ -d "$ASSETS" ] || { ASSETS="$T/assets"; mkdir -p "$ASSETS"; }
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs, $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra R packages"
