#!/bin/bash
# Builds the stand-in native libraries in stubs/ with gcc against the JDK's JNI headers into
# <target>/native, which the tests put on java.library.path.
set -e
target="$1"
jdk="$2"
[ -f "$jdk/include/jni.h" ] || jdk="$(dirname "$jdk")"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libvpaiscanner.so" stubs/vpaiscanner.c
