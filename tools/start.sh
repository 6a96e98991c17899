#!/usr/bin/env bash
# Starts the app under Robolectric and runs the given steps (see README): builds it, then runs
# com.pelralin.app.Launcher from the test classes on the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false ${JAVA_OPTS:-} \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.pelralin.app.Launcher "$@"
