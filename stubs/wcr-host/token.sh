#!/usr/bin/env bash
# Stand-in for the user's USB token: a fresh SoftHSM2 token "wcr" (../softhsm-token.sh) holding an RSA key
# and a certificate for it under one id. Prints the certificate's serial number (decimal).
# Usage: token.sh DIR PIN   (then run with SOFTHSM2_CONF=DIR/softhsm2.conf)
set -euo pipefail
rm -rf "$1/tokens"
conf=$(bash "$(dirname "$0")/../softhsm-token.sh" "$1" wcr "$2")
serial=$((RANDOM * 32768 + RANDOM + 1))
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$1/key.pem" -outform der -out "$1/cert.der" \
  -days 365 -set_serial "$serial" -subj "/CN=Test User/O=Example" 2>/dev/null
SOFTHSM2_CONF=$conf softhsm2-util --import "$1/key.pem" --token wcr --label user --id 01 --pin "$2" >/dev/null
SOFTHSM2_CONF=$conf pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --token-label wcr --login --pin "$2" \
  --write-object "$1/cert.der" --type cert --id 01 --label user >/dev/null 2>&1
rm "$1/key.pem"
echo "$serial"
