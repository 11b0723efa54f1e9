#!/usr/bin/env bash
# Android side of the Maven build, run in generate-sources:
#  1. unpacks each AndroidX AAR's classes onto the class path (compile ones into target/classes,
#     test-only ones into target/test-classes);
#  2. compiles the app's and the AARs' resources with aapt into target/resources.ap_ and writes the
#     libraries' R classes to target/generated-sources/aapt;
#  3. fails when aapt's ids differ from the checked-in R.java;
#  4. tells Robolectric where the manifest and resources are (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/aapt-r" "$t/generated-sources/aapt"
mkdir -p "$t/aar/x" "$t/aapt-r" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"

res=() packages=() activities=""
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/test-classes; [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
  dir=$t/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$out"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -s "$dir/R.txt" ] && packages+=("$package")
  # Activities of the test libraries, so Robolectric can start them.
  [ "$out" = "$t/test-classes" ] && activities+=$(sed -n '/<application>/,/<\/application>/p' "$dir/AndroidManifest.xml" | sed '1d;$d')
done

manifest=$t/aapt/AndroidManifest.xml
mkdir -p "$t/aapt"
awk -v extra="$activities" '/<\/application>/ { print extra } { print }' src/main/AndroidManifest.xml > "$manifest"

aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -J "$t/aapt-r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

(cd "$t/aapt-r" && find . -name R.java ! -path ./com/solmedex/app/R.java -exec cp --parents {} "$t/generated-sources/aapt/" \;)

# Every id in the checked-in R.java must be the one aapt gave.
awk 'function num(s,  i, n) { if (s !~ /^0x/) return s + 0
       for (i = 3; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1
       return n }
     /class [a-z]+ \{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
     match($0, /int [A-Za-z0-9_]+ ?= ?[0-9a-fx]+;/) {
       split(substr($0, RSTART + 4, RLENGTH - 5), kv, / ?= ?/)
       value = num(kv[2])
       key = type "." kv[1]
       if (FILENAME ~ /aapt-r/) given[key] = value
       else if (!(key in given) || given[key] != value) { print "R.java: " key " is " value ", aapt gave " given[key]; bad = 1 }
     }
     END { exit bad }' "$t/aapt-r/com/solmedex/app/R.java" src/main/java/com/solmedex/app/R.java

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=com.solmedex.app
EOF
