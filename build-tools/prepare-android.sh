#!/usr/bin/env bash
# Explodes the AARs copied by dependency:copy-dependencies, makes their res aapt-v1-compatible, runs Debian aapt (v1).
# Outputs: $TARGET/aar-classes (main AAR classes), $TARGET/test-aar-classes (test-only AAR classes),
#          $TARGET/generated-sources/r/**/R.java (app + every library package, non-final ids),
#          $TARGET/resources.ap_ (resource table + compiled res + manifest) for Robolectric.
set -euo pipefail
: "${APP_PACKAGE:?}" "${FRAMEWORK_RES:?}" "${BASEDIR:?}" "${TARGET:?}"
for scope in main test; do
  [ -d "$TARGET/aar-files/$scope" ] || continue
  if [ "$scope" = main ]; then classes="$TARGET/aar-classes"; aars="$TARGET/aars"; else classes="$TARGET/test-aar-classes"; aars="$TARGET/test-aars"; fi
  mkdir -p "$classes" "$aars"
  for f in "$TARGET/aar-files/$scope"/*.aar; do
    # the test copy also holds every main AAR (excludeScope=compile does not filter): keep only test-only ones
    [ "$scope" = test ] && [ -f "$TARGET/aar-files/main/$(basename "$f")" ] && continue
    d="$aars/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes"; done
      # aapt v1 compatibility fixes for aapt2-era values.xml:
      #  <id name="x"/>  -> <item type="id" name="x"/>        (lifecycle-runtime/viewmodel, savedstate 2.3.x/1.1.0)
      #  <attr format="float" name="android:alpha"/> -> <attr name="android:alpha"/>   (constraintlayout 2.0.4)
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
      fi
    fi
  done
done
GEN="$TARGET/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
args=(-S "$BASEDIR/src/main/res")            # first -S = app res, wins over library res
pkgs=()
for d in "$TARGET"/aars/*/; do
  d="${d%/}"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then                  # library has resources -> its code needs <pkg>.R
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && pkgs+=("$pkg")
  fi
done
# aapt v1 cannot resolve forward references (@id/x before @+id/x, e.g. material 1.4.0 timepicker layouts):
# pre-declare every id used anywhere in the res XML
IDS="$TARGET/generated-res/ids"
mkdir -p "$IDS/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$BASEDIR/src/main/res" "$TARGET"/aars/*/res 2>/dev/null \
    | sed -E 's#@\+?id/##' | sort -u | sed -E 's#(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$IDS/values/ids.xml"
args+=(-S "$IDS")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
[ -d "$BASEDIR/src/main/assets" ] && args+=(-A "$BASEDIR/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_" \
  --extra-packages "$extra" \
  "${args[@]}"
