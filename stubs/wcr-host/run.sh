#!/usr/bin/env bash
# Runs the web log-on applet as a browser did: the log-on server stand-in (AuthServer) on https://auth.example/wee/,
# a SoftHSM2 token (PIN 1234) whose certificate the server knows, the token driver named as the applet looks for it
# (%windir%\system32\eTPKCS11.dll, loaded as eTPKCS11.dll from LD_LIBRARY_PATH), and the applet in AppletHost.
# Usage, from the project folder: bash stubs/wcr-host/run.sh
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
run=$root/stubs/wcr-host/target/run
rm -rf "$run" && mkdir -p "$run/windir" "$run/lib"
mvn -q -f "$root/pom.xml" -pl wcr -am install -DskipTests dependency:build-classpath -Dmdep.outputFile="$run/cp"
cp=$root/wcr/target/classes:$(cat "$run/cp")
echo "$(bash "$root/stubs/wcr-host/token.sh" "$run/softhsm" 1234)=wcedb" > "$run/registry"
for f in eTPKCS11.dll pkcs11wrapper.dll jpkcs11.dll; do touch "$run/windir/\\system32\\$f"; done
ln -s /usr/lib/softhsm/libsofthsm2.so "$run/lib/eTPKCS11.dll"
export windir=$run/windir/ SOFTHSM2_CONF=$run/softhsm/softhsm2.conf LD_LIBRARY_PATH=$run/lib${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}
java -cp "$cp" applethost.AuthServer "$run" &
server=$!; trap 'kill $server' EXIT
while [ ! -e "$run/hosts" ]; do sleep 0.2; done
java -Djdk.net.hosts.file="$run/hosts" -Djavax.net.ssl.trustStore="$run/server.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit -cp "$cp" applethost.AppletHost wcr.applet.WcrApplet
