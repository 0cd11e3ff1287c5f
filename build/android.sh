#!/usr/bin/env bash
# Android build steps Maven cannot do by itself; called by exec-maven-plugin.
#
#  android.sh libs BUILDDIR
#     (module android-libs, phase generate-resources) unpack every AAR that
#     maven-dependency-plugin copied to BUILDDIR/aar: classes.jar + libs/*.jar are extracted
#     into BUILDDIR/classes (so the module's "jar" = all AAR classes, which the reactor puts on
#     the app's compile and test class path), res/ is kept in BUILDDIR/aars/NAME/res and
#     rewritten where aapt v1 does not understand AAPT2 syntax.
#  android.sh app BASEDIR BUILDDIR LIBS_BUILDDIR FRAMEWORK_RES GEN_DIR "SKIP_R_PACKAGES" "EXTRA_R_PACKAGES"
#     (module app, phase generate-sources) runs Debian's aapt v1: R.java for the app package
#     every library package and the app's own module packages (EXTRA_R_PACKAGES), and
#     BUILDDIR/android/resources.ap_ for Robolectric;
#     test-only AARs (BUILDDIR/android/aar-test) -> BUILDDIR/android/test-classes.
set -euo pipefail
unpack_classes() { # AAR_DIR DEST
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  return 0
}
mode=$1; shift
case $mode in
libs)
  out=$1; lib=$out/aars
  rm -rf "$lib"; mkdir -p "$lib" "$out/classes"
  for aar in "$out"/aar/*.aar; do
    [ -e "$aar" ] || continue
    d=$lib/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    unpack_classes "$d" "$out/classes"
    [ -d "$d/res" ] || continue
    # aapt v1 does not know these AAPT2-era forms:
    #  <id name="x"/>                          -> <item type="id" name="x"/>
    #  <attr format=".." name="android:x"/>    -> <attr name="android:x"/>  (styleables)
    #  forward reference "@id/x" in a layout   -> "@+id/x"
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  done
  ;;
app)
  base=$1 out=$2 libout=$3 fw=$4 gen=$5 skip=" ${6:-} " own=${7:-}
  AAPT=${AAPT:-aapt}
  command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
  [ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }
  rm -rf "$gen" "$out/android/test-classes" "$out/android/test-aars"
  mkdir -p "$gen" "$out/android/test-classes"
  res=() pkgs=()
  for d in "$libout"/aars/*/; do
    d=${d%/}
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # an R class for every AAR with a non-empty R.txt (its classes reference PKG.R)
    if [ -s "$d/R.txt" ] && [[ "$skip" != *" $pkg "* ]]; then pkgs+=("$pkg"); fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  done
  for aar in "$out"/android/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    d=$out/android/test-aars/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    unpack_classes "$d" "$out/android/test-classes"
  done
  extra=$(printf '%s\n' "${pkgs[@]}" $own | sort -u | paste -sd: -)
  assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
  mkdir -p "$out/android"
  set -x
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    -I "$fw" \
    -J "$gen" --extra-packages "$extra" \
    -F "$out/android/resources.ap_"
  ;;
*) echo "usage: $0 libs|app ..." >&2; exit 2 ;;
esac
