#!/bin/sh
# Builds the game and opens it in MicroEmulator's window (128x128 screen, saves kept in files),
# with the chapter server (stubs/ChapterServer.java, a stand-in for the game's download server)
# serving the folder chapters/ on 127.0.0.1:8765 beside it.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mkdir -p chapters
java -cp target/rpg-stubs.jar ChapterServer 8765 chapters &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765 \
	-cp "$(cat target/emulator.classpath):target/rpg-stubs.jar" org.microemu.app.Main \
	--resizableDevice 128 128 --rms file --appclassloader relaxed target/rpg.jad
