#!/usr/bin/env bash
# Android build step for Maven: unpacks the AARs that the pom copied to target/aars (their classes
# onto target/classes, their res for aapt), then has Debian's aapt make R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=()
for aar in "$t"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$t/aar/$n"
  unzip -qo "$t/aar/$n/classes.jar" -d "$t/classes"
  if unzip -qo "$aar" 'res/*' -d "$t/aar/$n" 2>/dev/null; then res+=(-S "$t/aar/$n/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.recyclerview:androidx.fragment:androidx.activity:androidx.customview:androidx.drawerlayout:androidx.loader:androidx.vectordrawable:androidx.vectordrawable.animated:androidx.viewpager
