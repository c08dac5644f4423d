#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) after it has copied the androidx AARs to target/aar:
# puts each AAR's classes on the classpath and compiles all resources with Debian's aapt into
# target/app.ap_, the resources apk that Robolectric loads. aapt also writes the R classes of the
# androidx packages; the app's own R stays the committed src/main/java/com/m3u/ipv4vpn/R.java.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/classes target/generated-sources/r target/aar-x
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# The API 29 framework that aapt knows lacks these two newer attributes, so its copy goes without.
sed -E 's/ android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml >target/AndroidManifest.xml
aapt package -f --auto-add-overlay --non-constant-id \
  -M target/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F target/app.ap_ -m -J target/generated-sources/r
rm target/generated-sources/r/com/m3u/ipv4vpn/R.java
