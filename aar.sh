#!/bin/bash
# Run by exec-maven-plugin (generate-sources, cwd = project dir) after maven-dependency-plugin
# has copied every AAR to target/aar/*.aar:
#  - each AAR's classes.jar (and libs/*.jar) is unzipped into target/classes, which both
#    the compiler and surefire have on their class path;
#  - the app's res/assets and every AAR's res/ go through ONE aapt run, which writes R.java
#    for the app package and (--extra-packages) for each library package that has res/,
#    and the compiled resources target/resources.ap_ that Robolectric loads
#    (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
T=target
args=(-S src/main/res)   # first -S wins; the AARs' res dirs are overlays
pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
mkdir -p "$T/generated-sources/r"
# --auto-add-overlay: without it aapt rejects resources that exist only in an overlay
# (e.g. glide's glide_custom_view_target_tag).
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
