#!/usr/bin/env bash
# Starts a real single-node Kafka broker (org.apache.kafka:kafka_2.13, KRaft) on 127.0.0.1:9092 for
# local runs of the Kafka output. The broker's class path is resolved by Maven from pom.xml beside
# this file and written to target/classpath.txt, which the console consumer can use too.
# Storage (log.dirs in server.properties) is formatted on the first start with a fixed cluster id,
# which later starts find there and keep; Ctrl-C stops the broker.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
cpfile="$dir/target/classpath.txt"
mvn -B -q -f "$dir/pom.xml" dependency:build-classpath -Dmdep.outputFile="$cpfile"
cp="$(cat "$cpfile")"
log="-Dlog4j2.configurationFile=$dir/log4j2.xml"
cluster_id=q-pIzUFWTpK6bpNuRXOAtw
java "$log" -cp "$cp" kafka.tools.StorageTool format --standalone --ignore-formatted \
    -t "$cluster_id" -c "$dir/server.properties"
exec java -Xmx1g "$log" -cp "$cp" kafka.Kafka "$dir/server.properties"
