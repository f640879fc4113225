#!/bin/bash
# Makes the stand-in servers' self-signed certificate: <target>/standin/standin.p12 (PKCS12, password
# "standin") for every host name in stubs/servers/hosts. The HTTPS stand-in serves with it and the test
# and run JVMs trust it through -Djavax.net.ssl.trustStore. Made again when the hosts file changes.
set -e
hosts=stubs/servers/hosts
ks="$1/standin/standin.p12"
[ -f "$ks" ] && [ "$ks" -nt "$hosts" ] && exit 0
mkdir -p "$1/standin"
rm -f "$ks"
san=$(awk '!/^#/ && NF >= 2 && $2 != "localhost" { printf "%sdns:%s", sep, $2; sep = "," }' "$hosts")
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=VPai stand-in servers" -ext "SAN=$san" \
    -keystore "$ks" -storetype PKCS12 -storepass standin -keypass standin
