#!/bin/bash
# Stand-in for a WiFi network with a media server on it: a private network namespace with a veth
# pair, Debian's minidlna serving the given folder on it, and the app (UPnPLauncher) run inside it,
# so that no UPnP traffic reaches this machine's real interfaces. Run as root:
#   stubs/lan.sh <media folder> [steps, e.g. 0,1,back]
set -eu
cd "$(dirname "$0")/.."
media=$(realpath "$1") ns=upnp-lan dir=$PWD/target/lan
command -v minidlnad >/dev/null || apt-get install -y minidlna
mvn -q -f stubs clean install && mvn -q test
rm -rf "$dir" && mkdir -p "$dir"
pid=
trap '[ -z "$pid" ] || kill $pid; ip netns del $ns' EXIT
ip netns add $ns
ip -n $ns link set lo up
ip -n $ns link add veth0 type veth peer name veth1
ip -n $ns addr add 10.77.0.1/24 dev veth0
ip -n $ns link set veth1 up
ip -n $ns link set veth0 up
until ip -n $ns link show veth0 | grep -q 'state UP'; do sleep 0.2; done
printf 'media_dir=%s\nnetwork_interface=veth0\ninotify=no\ndb_dir=%s\nlog_dir=%s\n' "$media" "$dir" "$dir" > "$dir/minidlna.conf"
ip netns exec $ns minidlnad -S -f "$dir/minidlna.conf" &
pid=$!
timeout 120 sh -c "until grep -qs 'Scanning .* finished' '$dir/minidlna.log'; do sleep 0.5; done"
ip netns exec $ns mvn -o -q test -Dtest=UPnPLauncher -Dsurefire.failIfNoSpecifiedTests=false \
	-Dorg.teleal.cling.network.useInterfaces=veth0 -Dupnp.steps="${2:-}"
