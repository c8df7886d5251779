#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  bash build/sources.sh <basedir> <outdir>
#                                   [<list>] [<testoutdir>] [<test mode>]
# Copies the sources that the build compiles into <outdir>: src/main/java and the library
# stand-ins under stubs/java, less the first-commit files that build/left-out.txt names
# (one path a line, relative to <basedir>; # starts a comment); and src/test/java into <testoutdir>,
# less the tests that the list names. With <test mode> true, BuildConfig.TEST_MODE is on.
set -euo pipefail
base=${1:?basedir}
out=${2:?outdir}
list=${3:-$base/build/left-out.txt}
tests=${4:-$out-test}
testmode=${5:-false}
rm -rf "$out" "$tests"
mkdir -p "$out" "$tests"
[ -d "$base/src/test/java" ] && cp -Rp "$base/src/test/java/." "$tests/"
cp -Rp "$base/src/main/java/." "$out/"
[ -d "$base/stubs/java" ] && cp -Rp "$base/stubs/java/." "$out/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$list" | while read -r f; do
  case "$f" in
    src/test/java/*) rm -f "$tests/${f#src/test/java/}" ;;
    ?*) rm -f "$out/${f#src/main/java/}" ;;
  esac
done
if [ "$testmode" = true ]; then
  sed -i 's/TEST_MODE = false;/TEST_MODE = true;/' "$out/com/obdaro/android/mln/BuildConfig.java"
fi
exit 0
