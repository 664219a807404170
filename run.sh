#!/bin/sh
# Starts the game in MicroEmulator from the built JAD (mvn package builds it). Extra arguments go
# to the emulator, e.g. --rms memory for a second copy. Without a display: xvfb-run -a ./run.sh
cd "$(dirname "$0")"
[ -f target/game.jar ] && [ -f target/classpath.txt ] || mvn -q -DskipTests package || exit 1
exec java -cp "target/game.jar:$(cat target/classpath.txt)" org.microemu.app.Main \
	--appclassloader system --quit "$@" com.ixritia.SonyEricssonK750.Game --propertiesjad target/game.jad
