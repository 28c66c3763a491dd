#!/usr/bin/env bash
# Собирает заглушки и coremod, кладёт jar в <папка игры>/mods и запускает заглушку игры с ним.
# Действия игрока — со стандартного ввода. Использование: bash start.sh <папка игры>
set -euo pipefail
game=$(mkdir -p "${1:-game}/mods" && cd "${1:-game}" && pwd)
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml install >&2
mvn -B -q -DskipTests package >&2
cp target/classtransformer-1.0.jar "$game/mods/"
exec java -Djava.library.path=/usr/lib/jni -Djava.awt.headless=true -Djava.util.logging.SimpleFormatter.format='[%4$s] %5$s%6$s%n' -cp "stubs/target/classtransformer-stubs-1.0.jar:$(cat stubs/target/classpath.txt)" \
  net.minecraft.launchwrapper.Launch "$game"
