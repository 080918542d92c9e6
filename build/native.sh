#!/bin/bash
# Builds each JNI stand-in stubs/native/<name>.c into <build dir>/native/lib<name>.so (surefire's
# java.library.path). A line "// LIBS: ..." in the source names the libraries it links.
set -e
cd "$(dirname "$0")/.."
T=$1
mkdir -p "$T/native"
J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  n=$(basename "$c" .c)
  libs=$(sed -n 's|^// LIBS: ||p' "$c")
  gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o "$T/native/lib$n.so" "$c" $libs
done
