#!/usr/bin/env bash
# Makes the stub tracking server's self-signed certificate for localhost (keystore.p12) and a trust
# store holding it (truststore.p12), which the tests hand to the JVM as javax.net.ssl.trustStore.
set -euo pipefail
d=target/stub-server
[[ -f $d/truststore.p12 ]] && exit 0
mkdir -p "$d"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$d/keystore.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias localhost -keystore "$d/keystore.p12" -storepass changeit -file "$d/localhost.cer"
keytool -importcert -noprompt -alias localhost -file "$d/localhost.cer" \
  -keystore "$d/truststore.p12" -storetype PKCS12 -storepass changeit
