#!/bin/bash
# Unpacks the support libraries' AARs (classes onto the class path, res for aapt) and makes R with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=(); PKGS=()
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    case "$n" in
      androidx.test*) unzip -q -o "$d/classes.jar" -d $T/test-classes ;;
      *) unzip -q -o "$d/classes.jar" -d $T/classes ;;
    esac
  fi
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  ${EXTRA:+--extra-packages $EXTRA}
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_custom_package=com.elmevan.exsd
P
