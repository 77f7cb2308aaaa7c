#!/usr/bin/env bash
# Installs what the build needs besides JDK 17 and Maven: Debian's aapt (v1, native for amd64 and
# arm64) and framework-res.apk of API 29 for aapt -I. Idempotent; tools/AndroidRes.java also calls it.
set -euo pipefail
if command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
SUDO=""
if [ "$(id -u)" != 0 ]; then SUDO="sudo"; fi
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get update -qq
$SUDO apt-get install -y -qq --no-install-recommends aapt android-framework-res >/dev/null
aapt version
