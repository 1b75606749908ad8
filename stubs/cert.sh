#!/usr/bin/env bash
# Makes stubs/api.p12 once: the self-signed certificate for api.example that the server stand-in serves and
# the app's JVM trusts (javax.net.ssl.trustStore in pom.xml's surefire argLine).
cd "$(dirname "$0")"
[ -e api.p12 ] || keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example -storetype PKCS12 -keystore api.p12 -storepass acts2us -noprompt
