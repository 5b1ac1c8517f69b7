#!/bin/bash
# Starts a redis-server and the naming-server stand-in on loopback, then runs the example.
set -e
cd "$(dirname "$0")/.."
REDIS_PORT=${REDIS_PORT:-6390}
BNS_PORT=${BNS_PORT:-8090}
KEY=example-key
MVN="mvn -q -B -Dstyle.color=never -Dorg.slf4j.simpleLogger.defaultLogLevel=warn"

await() {
    for i in $(seq 150); do
        (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0
        sleep 0.2
    done
    echo "nothing listens on port $1" >&2
    return 1
}

$MVN test-compile
mkdir -p target
redis-server --port "$REDIS_PORT" --bind 127.0.0.1 --save "" --appendonly no > target/example-redis.log 2>&1 &
REDIS=$!
$MVN exec:java -Dexec.mainClass=com.baidu.driver4j.bns.stub.NamingServerStub \
    -Dexec.args="$BNS_PORT $KEY" > target/example-naming.log 2>&1 &
NAMING=$!
trap 'kill $REDIS $NAMING 2>/dev/null' EXIT
await "$REDIS_PORT"
await "$BNS_PORT"
$MVN exec:java -Dexec.mainClass=com.baidu.driver4j.example.BdrpExample \
    -Dexec.args="http://127.0.0.1:$BNS_PORT/webfoot/index.php $KEY $REDIS_PORT"
