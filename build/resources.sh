#!/usr/bin/env bash
# Puts the AARs named as arguments on the class path (their classes.jar and libs/*.jar unzipped
# into target/classes) and makes R and target/resources.ap_ with Debian's aapt (v1) from
# src/main/res and the AARs' resources. Called by the pom at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res_args=() packages=()
for aar in "$@"; do
  [[ $aar == *.aar ]] || continue
  dir=target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  # the old support libraries' resources clash with androidx's under aapt v1: their R is still made
  if [ -d "$dir/res" ] && [[ $pkg != android.support* ]]; then
    # what aapt v1 cannot read: <id name=…/>, redeclared android: attrs with a format, @id before @+id
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -J target/generated-sources/r -F target/resources.ap_
