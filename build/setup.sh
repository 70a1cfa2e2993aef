#!/usr/bin/env bash
# Installs what the build, the tests and the start need on a fresh Debian machine (run as root).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq openjdk-17-jdk-headless maven aapt android-framework-res unzip \
  iproute2 util-linux iputils-ping > /dev/null
# The device's ping, which the app runs as /system/bin/ping, is Debian's iputils ping.
mkdir -p /system/bin
ln -sf "$(command -v ping)" /system/bin/ping
