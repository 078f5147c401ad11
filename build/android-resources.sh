#!/usr/bin/env bash
# Android part of the Maven build, without an Android SDK (run by exec-maven-plugin in generate-sources).
#
#  1. Unpacks the AARs that maven-dependency-plugin copied to target/aar-files/{main,all}:
#     classes.jar and libs/*.jar of main AARs go into target/classes (on the javac, kotlinc and
#     surefire class paths), those of test-only AARs (androidx.test:monitor, ...) into target/test-classes.
#  2. Compiles the res/ folders of the main AARs and src/main/res with Debian's aapt2 and links them
#     against the Android 10 framework-res.apk (plus a stub for android:attr/lStar, API 31)
#     into target/aapt/resources.ap_ (read by Robolectric via test_config.properties).
#     Resource ids listed in src/main/stable-ids.txt are pinned (--stable-ids).
#  3. Writes R.java for every library package that has an R.txt to target/generated-sources/aapt
#     (same ids as the linked table) and checks that each resource of the hand-written app R.java
#     that the app has keeps its id in the table.
#
# Usage: android-resources.sh <project basedir> <build directory> <app package>
# Needs: aapt2 and /usr/share/android-framework-res/framework-res.apk
#        (Debian: apt-get install -y aapt android-framework-res), and the JDK's jar tool.
set -euo pipefail

basedir=$(cd "$1" && pwd)
target=$2
app_pkg=$3
mkdir -p "$target"
target=$(cd "$target" && pwd)

framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt2=${AAPT2:-aapt2}
jar=jar
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/jar" ]; then jar=$JAVA_HOME/bin/jar; fi

command -v "$aapt2" >/dev/null || { echo "ERROR: aapt2 not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "ERROR: $framework missing (apt-get install -y android-framework-res)" >&2; exit 1; }

manifest=$basedir/src/main/AndroidManifest.xml
app_res=$basedir/src/main/res
stable_ids=$basedir/src/main/stable-ids.txt
app_r=$basedir/src/main/java/${app_pkg//.//}/R.java

aar=$target/aar               # unpacked AARs
work=$target/aapt             # compiled resources, linked apk, ids
gen=$target/generated-sources/aapt
rm -rf "$aar" "$work" "$gen"
mkdir -p "$aar" "$work/compiled" "$work/r" "$gen" "$target/classes" "$target/test-classes"

# ---- 1. unpack AARs --------------------------------------------------------------------------
unpack_jars() { # <unpacked aar dir> <destination dir>
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && "$jar" xf "$j")
  done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}

main_aars=()
for f in "$target"/aar-files/all/*.aar; do
  [ -f "$f" ] || continue
  name=$(basename "$f" .aar)
  mkdir -p "$aar/$name"
  (cd "$aar/$name" && "$jar" xf "$f")
  if [ -f "$target/aar-files/main/$name.aar" ]; then
    main_aars+=("$name")
    unpack_jars "$aar/$name" "$target/classes"
  else
    unpack_jars "$aar/$name" "$target/test-classes"
  fi
done
echo "android-resources: unpacked ${#main_aars[@]} main AARs into target/classes"

# ---- 2. compile and link resources -----------------------------------------------------------
# framework-res.apk is API 29; androidx.core >= 1.7 declares android:lStar (API 31).
# A stub package "android" that declares only that attribute with its real public id lets aapt2 link.
stub=$work/android-stub
mkdir -p "$stub/res/values"
cat > "$stub/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
"$aapt2" compile --dir "$stub/res" -o "$stub/res.zip"
"$aapt2" link -x --allow-reserved-package-id --manifest "$stub/AndroidManifest.xml" \
  -o "$work/android-stub.apk" "$stub/res.zip"

overlays=()
r_packages=()
for name in "${main_aars[@]}"; do
  d=$aar/$name
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    "$aapt2" compile --dir "$d/res" -o "$work/compiled/$name.zip"
    overlays+=(-R "$work/compiled/$name.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && r_packages+=("$pkg")
  fi
done
"$aapt2" compile --dir "$app_res" -o "$work/compiled/app.zip"

link_args=(-I "$framework" -I "$work/android-stub.apk"
  --manifest "$manifest" -o "$work/resources.ap_"
  --auto-add-overlay --no-version-vectors
  --java "$work/r" --custom-package "$app_pkg"
  --emit-ids "$work/ids.txt" --output-text-symbols "$work/R.txt"
  --warn-manifest-validation)   # this aapt2 (Android 10) does not know <queries> (API 30)
[ -f "$stable_ids" ] && link_args+=(--stable-ids "$stable_ids")
[ -d "$basedir/src/main/assets" ] && link_args+=(-A "$basedir/src/main/assets")
if [ ${#r_packages[@]} -gt 0 ]; then
  link_args+=(--extra-packages "$(IFS=:; echo "${r_packages[*]}")")
fi
# library resources are overlays in alphabetical order, the app's resources come last and win
"$aapt2" link "${link_args[@]}" "${overlays[@]}" -R "$work/compiled/app.zip"
echo "android-resources: linked $work/resources.ap_ (R for ${#r_packages[@]} library packages)"

# ---- 3. R classes ----------------------------------------------------------------------------
app_r_dir=${app_pkg//.//}
for pkg in "${r_packages[@]}"; do
  p=${pkg//.//}
  mkdir -p "$gen/$p"
  cp "$work/r/$p/R.java" "$gen/$p/R.java"
done

# every resource of the hand-written R that the app has must have the same id in the linked table
fields() { # R.java -> "type/name=0x..." lines
  awk '
    match($0, /class [A-Za-z_][A-Za-z0-9_]* *\{/) { t = substr($0, RSTART + 6, RLENGTH - 6); sub(/ *\{$/, "", t) }
    match($0, /int [A-Za-z_][A-Za-z0-9_]* *= *0[xX][0-9a-fA-F]+/) {
      s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); split(s, kv, "=")
      print t "/" kv[1] "=" tolower(kv[2])
    }' "$1" | LC_ALL=C sort -t= -k1,1
}
if [ -f "$app_r" ]; then
  fields "$app_r" > "$work/app-R.fields"
  fields "$work/r/$app_r_dir/R.java" > "$work/linked-R.fields"
  differ=$(LC_ALL=C join -t= "$work/app-R.fields" "$work/linked-R.fields" | awk -F= '$2 != $3')
  if [ -n "$differ" ]; then
    echo "ERROR: ids in $app_r differ from the linked resources (name=R.java id=linked id):" >&2
    echo "$differ" >&2
    exit 1
  fi
  echo "android-resources: $(LC_ALL=C join -t= "$work/app-R.fields" "$work/linked-R.fields" | wc -l) ids of the hand-written R match the linked table"
fi
