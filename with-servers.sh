#!/usr/bin/env bash
# Runs a command with the app's two servers up on this machine, then stops them: installs what is
# missing, points the code's host names at this machine, starts the chat server (Debian's prosody
# with stubs/prosody.cfg.lua) and the site server stand-in (stubs/SiteServer.java).
# Usage, from anywhere: bash with-servers.sh mvn -B test
set -u
cd "$(dirname "$0")"
missing=""
command -v aapt > /dev/null || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v prosody > /dev/null || missing="$missing prosody"
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing > /dev/null || exit 1
fi
grep -q "wp.truckstop.example" /etc/hosts || echo "127.0.0.1 chat.example rt.truckstop.example wp.truckstop.example" >> /etc/hosts

# Stops the two servers by the ids in their pid files (the site server's holds the stand-in last
# started, here or by a test), and waits until their ports are closed.
stop() {
  for pidfile in /tmp/truckstop-site-server.pid /tmp/truckstop-prosody/prosody.pid; do
    [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2> /dev/null
    rm -f "$pidfile"
  done
  for port in 5222 80; do
    for _ in $(seq 60); do (: < /dev/tcp/127.0.0.1/$port) 2> /dev/null || break; sleep 0.5; done
  done
}
stop
mkdir -p /tmp/truckstop-prosody
prosody --config "$PWD/stubs/prosody.cfg.lua" -F > /tmp/truckstop-prosody.log 2>&1 &
java stubs/SiteServer.java > /tmp/truckstop-site-server.log 2>&1 &
echo $! > /tmp/truckstop-site-server.pid
for port in 5222 80; do
  for _ in $(seq 60); do (: < /dev/tcp/127.0.0.1/$port) 2> /dev/null && break; sleep 0.5; done
done
"$@"
status=$?
stop
exit $status
