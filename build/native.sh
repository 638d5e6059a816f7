#!/usr/bin/env bash
# The camera stand-in's native part of the Maven build (generate-sources): compiles the C sources
# in stubs/camera with gcc and the JDK's JNI headers for this machine (x86_64 or aarch64) into
# target/native/libFTLPTPIP.so (socket transport, the camera's network end) and
# target/native/libFFIR.so (the Java_SDK_* natives of ControlFFIR, linked against the first).
# The tests and the start command find them through -Djava.library.path=target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
SRC=stubs/camera
OUT=target/native

# The JDK: JAVA_HOME when it has the JNI headers, else the one javac belongs to
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$jdk/include/jni.h" ] || { echo "native.sh: no jni.h under $jdk/include" >&2; exit 1; }

mkdir -p "$OUT"
CFLAGS=(-shared -fPIC -O2 -Wall -pthread)
gcc "${CFLAGS[@]}" -Wl,-soname,libFTLPTPIP.so -o "$OUT/libFTLPTPIP.so" "$SRC/ptpip.c"
gcc "${CFLAGS[@]}" -I"$jdk/include" -I"$jdk/include/linux" -Wl,-soname,libFFIR.so -o "$OUT/libFFIR.so" \
    "$SRC/ffir.c" "$SRC/card.c" -L"$OUT" -lFTLPTPIP -Wl,-rpath,'$ORIGIN'
