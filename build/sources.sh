#!/bin/bash
# Copies src/main/java to <build dir>/src, less the files and folders held out of the build (pom.xml, heldOut),
# and empties the class folders so that no class of an earlier build stands in for a held-out file.
set -e
cd "$(dirname "$0")/.."
T=$1; shift
rm -rf "$T/src" "$T/classes" "$T/test-classes" && mkdir -p "$T" && cp -a src/main/java "$T/src"
for p in $*; do rm -rf "${T:?}/src/$p"; done
