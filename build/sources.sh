#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:  bash build/sources.sh <basedir> <outdir>
# Copies the sources that the build compiles into <outdir>: src/main/java and the library
# stand-ins under stubs/java, less the first-commit files that build/left-out.txt names
# (one path a line, relative to <basedir>; # starts a comment).
set -euo pipefail
base=${1:?basedir}
out=${2:?outdir}
list=${3:-$base/build/left-out.txt}
rm -rf "$out"
mkdir -p "$out"
cp -R "$base/src/main/java/." "$out/"
[ -d "$base/stubs/java" ] && cp -R "$base/stubs/java/." "$out/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$list" | while read -r f; do
  [ -n "$f" ] && rm -f "$out/${f#src/main/java/}"
done
exit 0
