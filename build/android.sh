#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks each AAR that copy-dependencies put in target/aar/{main,test}: its classes.jar (and
#     libs/*.jar) into target/classes or target/test-classes, its res/ into target/aar/x/<name>;
#  2. rewrites those resources where Debian's aapt (Android 10) can't read them;
#  3. links src/main/res with them against framework-res.apk, writing R.java for the app and every
#     AAR package into target/generated-sources/r and the linked table into target/resources.ap_;
#  4. writes com/android/tools/test_config.properties for Robolectric;
#  5. compiles stubs/native-lib/native-lib.c into target/native/libnative-lib.so.
set -euo pipefail
target=$1 java_home=$2 framework=$3 android_all=$4
base=$(cd "$target/.." && pwd)
x=$target/aar/x
rm -rf "$x" "$target/generated-sources/r"
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

# aapt, with its warnings about the framework tables left out; its errors are shown in full.
aapt_quiet() {
  local out
  if ! out=$(aapt "$@" 2>&1); then echo "$out" >&2; return 1; fi
  echo "$out" | grep -vE 'ResourceType W|Package not found for resource #01|^$' >&2 || true
}

unpack_classes() { # aar dir, classes dir
  local d=$1 out=$2
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  return 0
}

# The currency converter library inside the app has its own R.
packages=(com.ralrovik.currencyflow) resdirs=()
for aar in "$target"/aar/main/*.aar; do
  d=$x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$target/classes"
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
done
for aar in "$target"/aar/test/*.aar; do
  d=$x/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$target/test-classes"
done

# aapt1 rewrites, on the unpacked copies only.
values=$(find "$x" -path '*/res/values*' -name '*.xml')
# <id name="x"/> is newer than aapt1: write it as an item.
# A percentage dimen is a fraction item to aapt1.
# format= on an android: attr redeclares the framework's attr: drop it.
perl -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
  s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
  s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g;
  s#<dimen name="([^"]+)">([-\d.]+%)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g' $values
# <macro name="m">v</macro> (material): inline v into each @macro/m, then drop the macros.
macros=$(grep -l '<macro ' $values || true)
if [ -n "$macros" ]; then
  perl -ne 'print "$1\t$2\n" while m#<macro name="([^"]+)">([^<]*)</macro>#g' $macros > "$x/macros.tsv"
  perl -i -e 'open(M, "<", shift) or die; my %m = map { chomp; split /\t/ } <M>;
    while (<>) { s#<macro name="[^"]+">[^<]*</macro>##g; s#\@macro/([\w.]+)#$m{$1} // die "macro $1"#ge; print }' \
    "$x/macros.tsv" $(grep -rl -e '<macro ' -e '@macro/' "$x" --include='*.xml')
fi

# Attrs and colours newer than framework-res.apk (API 29) that the AARs use (android:lStar,
# @android:color/system_*): a small extra framework package declaring just those names, with their
# real ids from android-all's android.R, passed to aapt as a second -I.
fw=$x/framework-extra
mkdir -p "$fw/res/values"
aapt dump resources "$framework" 2>/dev/null | grep -oE 'android:[a-z]+/[A-Za-z0-9_.]+' | sed 's#android:##; s#/# #' | sort -u > "$fw/known.txt"
grep -rhoE '(@android:[a-z]+/[A-Za-z0-9_]+|\?android:(attr/)?[A-Za-z0-9_]+|android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+")' "$x"/*/res \
  | sed -E 's#^@android:([a-z]+)/#\1 #; s#^\?android:(attr/)?#attr #; s#^android:([A-Za-z0-9_]+)=#attr \1#; s#^name="android:([^"]+)"#attr \1#' \
  | sort -u | comm -23 - "$fw/known.txt" > "$fw/missing.txt"
for type in $(cut -d' ' -f1 "$fw/missing.txt" | sort -u); do
  "$java_home/bin/javap" -constants -cp "$android_all" "android.R\$$type" > "$fw/R.$type.txt"
done
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  while read -r type name; do
    id=$(sed -n "s/.* $name = \(-\?[0-9]*\);/\1/p" "$fw/R.$type.txt")
    [ -n "$id" ] || { echo "android:$type/$name not in android-all" >&2; exit 1; }
    case $type in
      attr) echo "  <attr name=\"$name\" format=\"float\" />" ;;
      color) echo "  <color name=\"$name\">#FF808080</color>" ;;
      *) echo "android:$type/$name: unhandled type" >&2; exit 1 ;;
    esac
    printf '  <public type="%s" name="%s" id="0x%08x" />\n' "$type" "$name" "$id"
  done < "$fw/missing.txt"
  echo '</resources>'
} > "$fw/res/values/values.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />' > "$fw/AndroidManifest.xml"
aapt_quiet package -f -x -M "$fw/AndroidManifest.xml" -S "$fw/res" -I "$framework" -F "$fw/framework-extra.apk"

# Forward @id/x references in the AARs' layouts (aapt1 wants the id declared first).
mkdir -p "$x/forward-ids/res/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+"' "$x"/*/res | sort -u | sed -E 's#"@id/(.*)"#  <item type="id" name="\1" />#'
  echo '</resources>'
} > "$x/forward-ids/res/values/ids.xml"
resdirs+=(-S "$x/forward-ids/res")

link() { # extra aapt arguments
  aapt_quiet package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$framework" -I "$fw/framework-extra.apk" -F "$target/resources.ap_" "$@"
}
link

# Robolectric reads the linked resources through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solvavo.solvavo
PROPS

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libnative-lib.so" "$base/stubs/native-lib/native-lib.c"
