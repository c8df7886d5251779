#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  bash build/aapt.sh <basedir> <builddir>
# Needs: unzip, aapt and android-framework-res (Debian packages).
#
# Inputs written earlier by maven-dependency-plugin:build-classpath (phase initialize):
#   <builddir>/aar-compile.txt  every AAR of scope compile, in Maven's resolution order
#   <builddir>/aar-test.txt     every AAR of scope test (a superset of the above)
# Does:
#   1. unpacks each AAR under <builddir>/aar/NN-name/
#   2. unzips its classes.jar (and libs/*.jar) into <builddir>/classes, test-only AARs into
#      <builddir>/test-classes, so javac, kotlinc and surefire see them (Maven puts no AAR on a class path).
#      The first AAR in Maven's order wins a class that two AARs both hold (as on a class path):
#      support-compat 28 and androidx.core 1.0.0 share android.support.v4.os.ResultReceiver & co.
#   3. runs aapt once over src/main/res plus every AAR's res/, generating R.java for the app package and
#      for every AAR package (--extra-packages) into <builddir>/generated-sources/r, and the resource APK
#      <builddir>/app-resources.apk that Robolectric loads (see com/android/tools/test_config.properties).
set -euo pipefail

base=${1:?basedir}
out=${2:?builddir}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
gen=$out/generated-sources/r
# res of AARs whose package matches this are left out of aapt: androidx.core 1.0.0 and
# androidx.coordinatorlayout 1.0.0 (dragged in by play-services 17/ads 19) are twins of
# support-compat/coordinatorlayout 28.0.0 and redefine their attrs with other formats
# ("Attribute ... already defined with incompatible format"). Their classes still go on the
# class path, and their R classes are still generated (--extra-packages) from the twins' symbols.
# androidx AARs without a support twin (androidx.browser) keep their res.
skip_res_pkgs=${AAPT_SKIP_RES_PKGS:-'^androidx\.(core|coordinatorlayout)$'}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "aapt.sh: '$tool' not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "aapt.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
# unzip a jar's classes without overwriting (first wins), skipping META-INF;
# unzip exits 11 (and cautions) when a jar has no META-INF to skip
unjar() {
  local rc=0
  unzip -qq -n "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || rc=$?
  [ "$rc" -eq 0 ] || [ "$rc" -eq 11 ] || { echo "aapt.sh: unzip of $1 failed ($rc)" >&2; return 1; }
}
mapfile -t main_aars < <(split "$out/aar-compile.txt")
mapfile -t test_aars < <(split "$out/aar-test.txt")

rm -rf "$out/aar" "$out/aar-classes" "$out/aar-test-classes" "$gen"
mkdir -p "$out/aar" "$out/aar-classes" "$out/aar-test-classes" "$out/classes" "$out/test-classes" "$gen"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
declare -A seen_pkg=(["$app_pkg"]=1 [com.obdaro.android.mln]=1 [com.ixrotor.android.mln.views]=1 [com.ixrotor.android.mln.streams]=1 [com.bradanor.velocityweather]=1)
declare -A is_main=()
res_args=()
# the app's own packages that have an R class of their own (com.ixrotor.android.mln.content.R is
# a first-commit file and stays out of this list)
pkgs=(com.obdaro.android.mln com.ixrotor.android.mln.views com.ixrotor.android.mln.streams com.bradanor.velocityweather)
n=0
for f in "${main_aars[@]}"; do
  is_main[$f]=1
  n=$((n + 1))
  d=$out/aar/$(printf '%02d' "$n")-$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  unjar "$d/classes.jar" "$out/aar-classes"
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$out/aar-classes"; fi; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    if [[ $p =~ $skip_res_pkgs ]]; then echo "aapt.sh: leaving out the res of $(basename "$f") ($p)"; else res_args+=(-S "$d/res"); fi
  fi
  if [ -n "$p" ] && [ -z "${seen_pkg[$p]:-}" ]; then seen_pkg[$p]=1; pkgs+=("$p"); fi
done
for f in "${test_aars[@]}"; do
  [ -n "${is_main[$f]:-}" ] && continue
  d=$out/aar/test-$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  unjar "$d/classes.jar" "$out/aar-test-classes"
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$out/aar-test-classes"; fi; done
done
# staged fresh each build, then copied over whatever an earlier build left in classes/ and test-classes/
cp -R "$out/aar-classes/." "$out/classes/"
cp -R "$out/aar-test-classes/." "$out/test-classes/"

extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

# -S order = precedence: the app's res first, then the AARs in Maven's order (left wins);
# every -S after the first is an overlay, hence --auto-add-overlay.
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" \
  -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$out/app-resources.apk"
set +x
# the app's packages keep their own Manifest class (com.obdaro.android.mln.Manifest is a first-commit file)
for p in com.obdaro.android.mln com.ixrotor.android.mln.views com.ixrotor.android.mln.streams com.bradanor.velocityweather; do
  rm -f "$gen/${p//.//}/Manifest.java"
done
