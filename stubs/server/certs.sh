#!/bin/sh
# Run-time TLS material and JVM hosts file for the server stand-in (stubs/server/Server.java).
# Usage: certs.sh <outdir> [password]   (password defaults to "changeit")
# Writes into <outdir> (kept while its hosts file names this year's api host):
#   server.p12      PKCS12 keystore for the server: a self-signed certificate whose SAN lists every host name
#                   the app uses (with this year's api<year>.book.learning.example), localhost and 127.0.0.1
#   server.crt      that certificate in PEM (for curl --cacert)
#   truststore.p12  PKCS12 truststore holding it (-Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStoreType=PKCS12)
#   hosts           "127.0.0.1 name" lines for -Djdk.net.hosts.file=... (it replaces DNS: localhost is listed too)
set -eu
out=${1:?usage: certs.sh <outdir> [password]}
pw=${2:-changeit}
year=$(date +%Y)
hosts="apis.learning.example api$year.book.learning.example cdn.learning.example cdn.books.example static.reader-app.example files.cdn-host.example"

mkdir -p "$out"
if [ -f "$out/truststore.p12" ] && grep -q " api$year\." "$out/hosts" 2>/dev/null; then exit 0; fi
rm -f "$out/server.p12" "$out/server.crt" "$out/truststore.p12" "$out/hosts"
san=""
for h in $hosts localhost; do san="$san,dns:$h"; done
san="${san#,},ip:127.0.0.1"

keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cdn.books.example \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pw" -keypass "$pw" -noprompt
keytool -exportcert -rfc -alias server -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pw" -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pw"

{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$out/hosts"
