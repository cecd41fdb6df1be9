#!/bin/sh
# Starts the stand-in Minecraft/Forge client with the mod (needs a display: run it under `xvfb-run -a`).
usage="usage: xvfb-run -a ./run.sh [-Dprop=value ...] [--vulkan] [--shaderpack] [--no-yacl] [--gameDir DIR] [--script FILE]  (type help once it is ready)"
cd "$(dirname "$0")" || exit 1
yacl=stubs/yacl/target/classes
jvm=
for a in "$@"; do
    case "$a" in
        -D*) jvm="$jvm $a" ;;
        --no-yacl) yacl= ;;
        -h|--help) echo "$usage"; exit 0 ;;
    esac
done
if [ ! -d mod/target/classes/mobius ] || [ ! -d stubs/minecraft/target/classes/net ]; then
    mvn -B -q package -DskipTests || exit 1
fi
deps=stubs/minecraft/target/host-classpath.txt
if [ ! -s "$deps" ]; then
    mvn -B -q -pl stubs/minecraft dependency:build-classpath -Dmdep.outputFile="$PWD/$deps" >&2 || exit 1
fi
cp="mod/target/classes:stubs/minecraft/target/classes:stubs/iris/target/classes${yacl:+:$yacl}:$(cat "$deps")"
exec java $jvm -cp "$cp" net.minecraft.client.main.Main "$@"
