#!/usr/bin/env bash
# Android build steps Maven has no plugin for; run by the pom (exec-maven-plugin, generate-sources)
# after maven-dependency-plugin copied the AARs to target/aars/{main,test}.
#  1. unzip every AAR; put its classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs): both output dirs are always on Maven's class paths;
#  2. aapt: R.java for the app package and for every library package that has resources
#     (same ids, like AGP's non-namespaced R classes) + target/android/resources.ap_;
#  3. Robolectric's com/android/tools/test_config.properties (what AGP writes for unit tests).
# Needs: aapt, android-framework-res (Debian), unzip (else falls back to the JDK's jar).
# usage: android-prep.sh BASEDIR
set -euo pipefail
B=$1; T=$B/target; A=$T/aars
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "android-prep: needs aapt and $FW: apt-get install -y aapt android-framework-res" >&2; exit 1; }
unz() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

stamp=$T/aars/.prep-stamp
key=$( (cd "$A" && ls -l main test 2>/dev/null) | md5sum | cut -c1-32)
if [ "$(cat "$stamp" 2>/dev/null)" != "$key" ]; then
  rm -rf "$A/x"
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for f in "$A/$scope"/*.aar; do
      [ -e "$f" ] || continue
      [ $scope = test ] && [ -e "$A/main/$(basename "$f")" ] && continue   # test = all scopes
      d=$A/x/$scope/$(basename "$f" .aar); unz "$f" "$d"
      [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$out"
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unz "$j" "$out"; done
    done
  done
  # aapt (v1) does not know aapt2's <id name=".."/> shorthand
  find "$A/x" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  echo "$key" > "$stamp"
fi

res=(); pk=()
for d in "$A"/x/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pk+=("$p")
  fi
done
mkdir -p "$T/generated-sources/r" "$T/android"
# aapt (API 29) knows no foregroundServiceType flag newer than 29 (specialUse): it gets a copy
# without that attribute; Robolectric reads the manifest itself.
sed -E 's#android:foregroundServiceType="[^"]*"##' "$B/src/main/AndroidManifest.xml" > "$T/android/AndroidManifest.xml"
# The APK's assets as AGP merges them: each AAR's (OkHttp's public-suffix list), then the app's own.
rm -rf "$T/android/assets"; mkdir -p "$T/android/assets"
for d in "$A"/x/main/*/assets "$B/src/main/assets"; do [ ! -d "$d" ] || cp -r "$d/." "$T/android/assets/"; done

extra=(); [ ${#pk[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pk[*]}")")
# Debian's framework-res.apk is API 29: a library resource file that aapt cannot compile against it
# (e.g. material3's values-v31 palette naming @android:color/system_*) is dropped, and aapt rerun.
for try in 1 2 3 4 5 6 7 8 9 10; do
  if aapt package -f -m --auto-add-overlay --no-version-vectors \
      -M "$T/android/AndroidManifest.xml" -I "$FW" -A "$T/android/assets" -S "$B/src/main/res" "${res[@]}" "${extra[@]}" \
      -J "$T/generated-sources/r" -F "$T/android/resources.ap_" 2> "$T/android/aapt.err"; then break; fi
  bad=$(grep -oE "^$A/x/[^:]+\.xml" "$T/android/aapt.err" | sort -u || true)
  # a styleable naming a framework attr newer than API 29 (android:lStar): declare a local
  # 'android_X' attr instead, which keeps the R field name (Styleable_android_X)
  attrs=$(grep -oE "unable to find attribute android:[A-Za-z_]+" "$T/android/aapt.err" | sed 's/.*android://' | sort -u || true)
  if { [ -z "$bad" ] && [ -z "$attrs" ]; } || [ $try = 10 ]; then cat "$T/android/aapt.err" >&2; exit 1; fi
  for f in $bad; do echo "android-prep: dropping library resource file aapt cannot build: ${f#$A/x/}" >&2; rm -f "$f"; done
  for a in $attrs; do echo "android-prep: framework attr android:$a unknown to aapt, declared locally as android_$a" >&2
    grep -rlE "<attr name=\"android:$a\"" "$A/x" --include='*.xml' | xargs -r sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g"
  done
done

app_pkg=$(grep -o 'package="[^"]*"' "$B/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_merged_assets=$T/android/assets
android_custom_package=$app_pkg
PROPS
