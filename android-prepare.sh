#!/usr/bin/env bash
# Android part of the Maven build; run by exec-maven-plugin in phase generate-sources.
#   args: <project basedir> <package of the generated R class> [<build directory> [<backend stand-in's address>]]
# Needs Debian packages aapt, android-framework-res and (for speed) unzip:
#   apt-get update && apt-get install -y aapt android-framework-res unzip
# Input:  <build dir>/aar-files/{compile,runtime,test}/*.aar  (copied by maven-dependency-plugin copy-dependencies)
# Output: AAR classes      -> target/classes (main AARs), target/test-classes (test-only AARs)
#         R.java (app + every library package) -> target/generated-sources/aapt
#         packaged resources target/aapt/resources.ap_
#         Robolectric config target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
base=$(cd "$1" && pwd); rpkg=$2
t=${3:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "android-prepare.sh: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1
fi

extract() { # jar dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# 0. unpack the AARs: target/aar/main/<name>/ (compile+runtime scope), target/aar/test/<name>/ (test only)
rm -rf "$t/aar"
for scope in compile runtime test; do
  to=main; [ "$scope" = test ] && to=test
  for f in "$t"/aar-files/$scope/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); mkdir -p "$t/aar/$to/$n"; extract "$f" "$t/aar/$to/$n"
  done
done
rm -rf "$t/aar-files"   # copy-dependencies refills it each build, so no AAR of an older version lingers

# 1. AAR classes.jar (+ libs/*.jar) onto the class path, by extracting into the output folders
for scope in main test; do
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  mkdir -p "$dest"
  for d in "$t"/aar/$scope/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then extract "$j" "$dest"; fi
    done
  done
done

rm -f "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"

# 1b. make AAR resources readable by aapt v1 (they were written for aapt2)
compat_res() { # res dir
  # folders for API 30+ (values-v31, values-night-v34, ...) may use symbols the API-29 framework lacks: drop them
  find "$1" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$1" -path '*/values*/*.xml' -type f -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
    -e '/<item name="android:lStar">/d' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  # a framework attribute may not be given a format again (constraintlayout): drop the format
  find "$1" -path '*/values*/*.xml' -type f -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  # <macro> is aapt2-only (material): put each macro's value in place of its @macro/ uses, then drop the macros
  local macros; macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$1" || true)
  if [ -n "$macros" ]; then
    printf '%s\n' "$macros" | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1"|\2"|g;s|>@macro/\1<|>\2<|g#' > "$1/../macros.sed"
    grep -rlE '@macro/|<macro ' "$1" | xargs -r sed -i -E -f "$1/../macros.sed" -e '/<macro name=/d'
  fi
  # aapt v1 wants an id declared before a layout refers to it: let each reference declare it
  find "$1" -path '*/layout*/*.xml' -type f -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  # android:lStar (API 31) is unknown to the API-29 framework-res.apk: drop its uses
  { grep -rl 'android:lStar=' "$1" || true; } | xargs -r sed -i -E 's#android:lStar="[^"]*"##g'
}

# 2. resources: app res first (wins), then every main AAR's res as overlay; R for app + all library packages
res_args=(); pkgs=()
for d in "$t"/aar/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then compat_res "${d}res"; res_args+=(-S "${d}res"); fi
  if [ -s "$d/R.txt" ] && [ -n "$p" ]; then pkgs+=("$p"); fi
done
pkgs+=(com.teltania.android)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$t/generated-sources/aapt"; mkdir -p "$t/generated-sources/aapt" "$t/aapt/manifest"
# 2a. manifest given to aapt (Robolectric takes the components from the one packed in resources.ap_):
#     src/main/AndroidManifest.xml plus the children of <application> in src/test/AndroidManifest.xml, if that
#     exists (test-only components, e.g. androidx.activity.ComponentActivity for createComposeRule).
#     aapt insists on the file name AndroidManifest.xml.
manifest=$base/src/main/AndroidManifest.xml
if [ -f "$base/src/test/AndroidManifest.xml" ]; then
  awk '/<\/application>/{f=0} f{print} /<application[ >]/{f=1}' "$base/src/test/AndroidManifest.xml" > "$t/aapt/test-components.xml"
  awk -v add="$t/aapt/test-components.xml" '/<\/application>/{while ((getline l < add) > 0) print l} {print}' \
    "$manifest" > "$t/aapt/manifest/AndroidManifest.xml"
  manifest=$t/aapt/manifest/AndroidManifest.xml
fi

app_res=(); [ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$fw" \
  "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -J "$t/generated-sources/aapt" --custom-package "$rpkg" --extra-packages "$extra" \
  -F "$t/aapt/resources.ap_"

# 3. tell Robolectric where the packaged resources and the manifest are
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/aapt/resources.ap_
android_custom_package=$rpkg
PROPS

# 4. the sources to build: links to the .java and .kt files under src/main/java, less those that pom.xml
#    leaves out (<exclude>, paths below src/main/java); BUILD_INCLUDE may name some of those to build all the same
rm -rf "$t/sources"; mkdir -p "$t/sources"
excluded=$(grep -o '<exclude>[^<]*</exclude>' "$base/pom.xml" | sed -e 's#<exclude>##' -e 's#</exclude>##' || true)
(cd "$base/src/main/java" && find . -name '*.kt' -o -name '*.java' | sed 's#^\./##') | while read -r f; do
  if printf '%s\n' "$excluded" | grep -qxF "$f" && ! printf '%s\n' ${BUILD_INCLUDE:-} | grep -qxF "$f"; then continue; fi
  mkdir -p "$t/sources/$(dirname "$f")"; ln -s "$base/src/main/java/$f" "$t/sources/$f"
done

# 5. a throwaway TLS certificate for the backend stand-in (stubs/backend), for the hosts it answers, and a trust
#    store holding it
if [ ! -f "$t/backend/trust.p12" ]; then
  mkdir -p "$t/backend"
  san=$(grep -v '^#' "$base/stubs/backend/hosts" | tr -s ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 30 -dname CN=backend -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$t/backend/tls.p12" -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias backend -keystore "$t/backend/tls.p12" -storepass changeit -file "$t/backend/tls.cer" >/dev/null
  keytool -importcert -noprompt -alias backend -file "$t/backend/tls.cer" -storetype PKCS12 \
    -keystore "$t/backend/trust.p12" -storepass changeit >/dev/null
fi
sed "s/^127\.0\.0\.1 /${4:-127.0.0.1} /" "$base/stubs/backend/hosts" > "$t/backend/hosts"
