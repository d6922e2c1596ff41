#!/usr/bin/env bash
# Starts the stand-in CA, OCSP responder and TSA (stubs/StandInServer.java) on localhost:8089,
# in the background, and waits until it answers. Run from the project root. Does nothing if it is up.
set -e
cd "$(dirname "$0")/.."
port=8089
up() { (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; }
if up; then echo "stand-ins already up on port $port"; exit 0; fi
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt
nohup java -cp "$(cat target/cp.txt)" stubs/StandInServer.java "$port" stubs/ca.jks > target/stubs.log 2>&1 &
pid=$!
echo $pid > target/stubs.pid
for i in $(seq 1 60); do
  up && { echo "stand-ins up on port $port (pid $pid, log: target/stubs.log)"; exit 0; }
  kill -0 $pid 2>/dev/null || break; sleep 1
done
echo "stand-ins did not start; see target/stubs.log" >&2; exit 1
