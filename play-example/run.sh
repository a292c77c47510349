#!/bin/sh
# Starts the example application on Play 1.5.0, from the repository's build: http://localhost:9000/
# (Play's arguments follow, e.g. --http.port=9001). JAVA_OPTS=-Dplay.id=fs keeps the box in
# play-example/libretto across restarts. Stop it with Ctrl-C or by its process id.
cd "$(dirname "$0")/.." || exit 1
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
exec java -Dfile.encoding=UTF-8 $JAVA_OPTS -Dapplication.path="$PWD/play-example" \
	-cp "target/play/framework/play-1.5.0.jar:target/classes:$(cat target/classpath.txt)" play.server.Server "$@"
