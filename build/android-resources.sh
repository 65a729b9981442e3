#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes (the test
# AARs into target/test-classes), their res into target/aar-res. Debian's aapt then packages the
# app's res with them into target/resources.apk and writes the AARs' R classes.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res" "$t/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  x="$t/aar-x/$name"
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  case $name in
    monitor-*|espresso-idling-resource-*) dest="$t/test-classes" ;;
    *) dest="$t/classes" ;;
  esac
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$dest"
  done
  [[ $dest == "$t/classes" ]] || continue
  if [[ -d $x/res ]] && [[ -n $(ls -A "$x/res") ]]; then
    cp -r "$x/res" "$t/aar-res/$name"
    # Android 10's aapt knows neither <id name=.../> in values nor API-31 android:lStar.
    find "$t/aar-res/$name" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' \
      -e 's/ android:lStar="[^"]*"//g' {} +
    res_args+=(-S "$t/aar-res/$name")
  fi
  if [[ -s $x/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
  -F "$t/resources.apk" -J "$t/generated-sources/r" \
  --custom-package "${packages[0]}" ${extra:+--extra-packages "$extra"}
