#!/usr/bin/env bash
# Unpacks the AARs listed by maven-dependency-plugin:build-classpath, puts their classes into the
# output dirs, pre-processes their res/ for aapt v1 + API-29 framework-res, runs aapt (R.java for the
# app and every library package + resource APK), compiles R, writes Robolectric's test_config.properties.
# usage: aar-aapt.sh BASEDIR APP_PACKAGE
set -euo pipefail
base=$1; app_pkg=$2
t=$base/target
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
ex=$t/aars; work=$t/aapt; gen=$t/generated-sources/r
stamp=$t/aar-aapt.stamp

# up to date? (inputs: the AAR lists, app res/assets/manifest, these scripts; outputs still there)
if [ -f "$stamp" ] && [ -f "$t/classes/${app_pkg//.//}/R.class" ] && [ -f "$t/resources.ap_" ] \
   && [ -f "$t/test-classes/com/android/tools/test_config.properties" ] \
   && [ -z "$(find "$t/aars.list" "$t/aars-test.list" "$base/src/main/AndroidManifest.xml" "$base/src/main/res" \
              "$base/src/main/assets" "$base/stubs/res" "$base/stubs" "$base/build" -newer "$stamp" 2>/dev/null | head -n1)" ]; then
  echo "aar-aapt: up to date"; exit 0
fi
rm -f "$stamp"
rm -rf "$ex" "$work" "$gen"
mkdir -p "$ex" "$work/res" "$work/assets" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

# 1. unpack each AAR into its own dir (numbered: keeps the declaration order); classes.jar and
#    libs/*.jar go into the output dir (compile AARs) or the test output dir (test AARs)
unpack() { # list-file prefix classes-dest
  local list=$1 prefix=$2 dest=$3 i=0 f d j
  [ -s "$list" ] || return 0
  IFS=: read -ra files < "$list" || true   # no trailing newline
  for f in "${files[@]}"; do
    i=$((i+1)); d=$ex/$prefix$(printf %03d $i)-$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
  done
  rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
}
unpack "$t/aars.list" m "$t/classes"
unpack "$t/aars-test.list" t "$t/test-classes"

# 2. library res (compile AARs only), in declaration order; library package -> its R.txt files
sargs=(); declare -A rtxt=()
for d in "$ex"/m*/; do
  d=${d%/}; name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$work/res/$name"
    sargs+=(-S "$work/res/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && rtxt[$p]="${rtxt[$p]:-} $d/R.txt"
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$work/assets/"; fi
done
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$work/assets/"; fi

# 3. pre-process library res for aapt v1 against API-29 framework-res
bash "$base/build/res-fixup.sh" "$work/res"

# stand-ins (stubs/): their res come right after the app's; each stubs/PACKAGE.R.txt names a stand-in
# library package whose R gets the symbols listed there
stubres=(); [ -d "$base/stubs/res" ] && [ -n "$(ls -A "$base/stubs/res")" ] && stubres=(-S "$base/stubs/res")
for f in "$base"/stubs/*.R.txt; do [ -f "$f" ] && rtxt[$(basename "$f" .R.txt)]=" $f"; done

# 4. aapt: app R.java + R.txt (all ids), resource APK.
#    R_MODE=extra: aapt also writes the full R into every library package (--extra-packages): simple, ~15 s slower.
#    default: each library R holds only the symbols of its own R.txt, ids taken from the app's R.txt
#    (as AGP does); a symbol the fix-up removed gets id 0 instead of a NoSuchFieldError.
extra=(); [ "${R_MODE:-rtxt}" = extra ] && extra=(--extra-packages "$(printf '%s\n' "${!rtxt[@]}" | sort | paste -sd: -)")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${stubres[@]}" "${sargs[@]}" \
  -A "$work/assets" -J "$gen" --output-text-symbols "$work" -F "$t/resources.ap_" "${extra[@]}"
if [ "${R_MODE:-rtxt}" != extra ]; then
  for p in "${!rtxt[@]}"; do
    mkdir -p "$gen/${p//.//}"
    # shellcheck disable=SC2086
    awk -v pkg="$p" '
      FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[$2 " " $3] = v; next }
      seen[$2 " " $3]++ { next }
      { k = $2 " " $3
        if ($1 == "int[]") line = "public static final int[] " $3 " = " ((k in id) ? id[k] : "{ }") ";"
        else               line = "public static final int " $3 " = " ((k in id) ? id[k] : "0") ";"
        if (!($2 in body)) order[++n] = $2
        body[$2] = body[$2] "    " line "\n" }
      END { printf "package %s;\n\npublic final class R {\n", pkg
            for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
            print "}" }' "$work/R.txt" ${rtxt[$p]} > "$gen/${p//.//}/R.java"
  done
fi

# 5. compile all R classes at once (kotlinc/javac then see them as binaries)
find "$gen" -name '*.java' > "$work/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$t/classes" @"$work/r-sources.txt"

# 6. Robolectric: where the manifest, resource APK and assets are
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$work/assets
android_resource_apk=$t/resources.ap_
android_custom_package=$app_pkg
PROPS
touch "$stamp"
echo "aar-aapt: $(ls -d "$ex"/m* | wc -l) AARs, ${#rtxt[@]} library R packages (R_MODE=${R_MODE:-rtxt})"
