#!/usr/bin/env bash
# Installs what the build needs beside Java and Maven when it is missing: Debian's aapt and the
# framework resources it compiles against.
set -euo pipefail
if command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
    exit 0
fi
sudo=""
[ "$(id -u)" = 0 ] || sudo=sudo
$sudo apt-get update -qq
$sudo apt-get install -y -qq aapt android-framework-res
