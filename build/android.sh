#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpack the AAR dependencies, make R with aapt,
# and build the native-lib stand-in. Called by maven-antrun-plugin: android.sh BASEDIR TARGET JAVA_HOME
set -euo pipefail
base=$1 target=$2 jhome=$3

unpack() { # unpack AARS_DIR CLASSES_DIR
  local dir=$1 classes=$2
  mkdir -p "$classes"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    local out=${aar%.aar}
    [ -d "$out" ] && continue
    # test scope repeats the compile AARs, which are on the class path already
    [ "$dir" != "$target/aar" ] && [ -e "$target/aar/${aar##*/}" ] && { rm "$aar"; continue; }
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.kotlin_module' || [ $? -eq 11 ]; fi
    done
  done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res_args=() packages=com.adapter.oishi
for out in "$target"/aar/*/; do
  if [ -d "$out/res" ]; then res_args+=(-S "$out/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/native"
gcc -shared -fPIC -I"$jhome/include" -I"$jhome/include/linux" \
  -o "$target/native/libnative-lib.so" "$base/stubs/native/native-lib.c"
