#!/usr/bin/env bash
# Starts the S3 stand-in, S3Proxy (a test dependency in pom.xml), with the
# settings file given (stubs/s3proxy.properties by default). At its first start
# it makes a self-signed certificate for 127.0.0.1, target/stubs/keystore.jks,
# for its HTTPS endpoint.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs/s3 target/stubs/download
[ -f target/stubs/keystore.jks ] ||
  keytool -genkeypair -alias s3proxy -keyalg RSA -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 \
    -validity 30 -keystore target/stubs/keystore.jks -storepass changeit -keypass changeit
[ -f target/cp.txt ] ||
  mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
exec java -Dlogback.configurationFile=src/test/resources/logback-test.xml -cp "$(cat target/cp.txt)" org.gaul.s3proxy.Main --properties "${1:-stubs/s3proxy.properties}"
