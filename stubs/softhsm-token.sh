#!/usr/bin/env bash
# Stand-in helper: makes a SoftHSM2 configuration and one initialised token, standing in for the
# user's USB token or hardware security module.
# Usage: softhsm-token.sh DIR LABEL USER_PIN [SO_PIN]
# Writes DIR/softhsm2.conf and the token under DIR/tokens; run with SOFTHSM2_CONF=DIR/softhsm2.conf.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
rm -rf "$dir/tokens" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
SOFTHSM2_CONF="$dir/softhsm2.conf" softhsm2-util --init-token --free --label "$2" --pin "$3" --so-pin "${4:-$3}" >/dev/null
echo "$dir/softhsm2.conf"
