#!/bin/sh
# Starts and stops the stand-in web server (stubs/server/StandInServer.java), which stands in for
# the web sites the app reads, and prints the JVM arguments that point a run at it:
#   sh stubs/server.sh start   start it (if not running), wait until it listens, print the args
#   sh stubs/server.sh args    print the args of the running server
#   sh stubs/server.sh stop    stop it
# Sites are folders of stubs/www named by host; the self-signed certificate made at each start
# covers every one of them. The Pachi book and Ray resource zips are made from stubs/data.
# Keys, port and pid live in stubs/.run (outside target/).
set -e
dir=$(cd "$(dirname "$0")" && pwd)
run="$dir/.run"
password=standin

args() {
    echo "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$(cat "$run/port") -Dhttps.proxyHost=127.0.0.1" \
         "-Dhttps.proxyPort=$(cat "$run/port") -Djavax.net.ssl.trustStore=$run/trust.jks" \
         "-Djavax.net.ssl.trustStorePassword=$password"
}

running() {
    [ -f "$run/pid" ] && kill -0 "$(cat "$run/pid")" 2>/dev/null
}

case "$1" in
start)
    if running; then
        args
        exit 0
    fi
    mkdir -p "$run" "$dir/www/files.example/resources/Pachi" "$dir/www/downloads.example/Ray"
    # The two resource zips are made from stubs/data at each start.
    (cd "$dir/data/pachi-book" && jar cfM "$dir/www/files.example/resources/Pachi/Book.zip" .)
    (cd "$dir/data/ray-resource" && jar cfM "$dir/www/downloads.example/Ray/Resource.zip" .)
    rm -f "$run/port" "$run/keys.p12" "$run/trust.jks" "$run/cert.pem"
    san=$(ls "$dir/www" | sed 's/^/dns:/' | paste -sd, -)
    keytool -genkeypair -alias standin -keyalg EC -groupname secp256r1 -dname CN=stand-in -validity 3650 \
        -ext "SAN=$san" -keystore "$run/keys.p12" -storetype PKCS12 -storepass $password -keypass $password \
        >/dev/null 2>&1
    keytool -exportcert -alias standin -keystore "$run/keys.p12" -storepass $password -rfc -file "$run/cert.pem" \
        >/dev/null 2>&1
    keytool -importcert -noprompt -alias standin -file "$run/cert.pem" -keystore "$run/trust.jks" -storetype JKS \
        -storepass $password >/dev/null 2>&1
    nohup java "$dir/server/StandInServer.java" "$dir/www" "$run/keys.p12" $password "$run/port" \
        >"$run/log" 2>&1 </dev/null &
    echo $! >"$run/pid"
    i=0
    until [ -s "$run/port" ]; do
        i=$((i + 1))
        if [ $i -gt 600 ] || ! running; then
            echo "stand-in server did not start, see $run/log" >&2
            exit 1
        fi
        sleep 0.1
    done
    args
    ;;
args)
    running && args
    ;;
stop)
    if running; then
        kill "$(cat "$run/pid")"
    fi
    rm -f "$run/pid" "$run/port"
    ;;
*)
    echo "usage: $0 start|args|stop" >&2
    exit 2
    ;;
esac
