#!/bin/sh
# The start: builds, then runs AppActivity under Robolectric and plays the game's script from
# standard input, one call a line (`EventName argument`); each answer is printed on a line that
# begins with its event name.
set -e
cd "$(dirname "$0")"
# Maven's input is closed (its own exec step would otherwise take the calls), its output goes to
# standard error.
mvn -B -q test-compile < /dev/null >&2
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.ddl.pokerx.ScriptConsole
