#!/usr/bin/env bash
# Builds the app and runs its tests, or with "start" runs the app's start (the host). Maven first
# resolves everything with the network; the run itself then goes offline inside a network
# namespace of its own, where the media host media.zalvanex.test has a public-range address on the
# namespace's loopback, so that the CDN stand-in can be reached under NativeSource's rule (public
# addresses, ports 80 and 443 only). Needs root (ip netns).
set -euo pipefail
cd "$(dirname "$0")/.."
goal=(test)
[ "${1:-}" = start ] && { goal=(test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dtest.output.file=false); shift; }
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
ns=zalvanex-$$
cleanup() { ip netns del "$ns" 2>/dev/null || true; rm -rf "/etc/netns/$ns"; }
trap cleanup EXIT
ip netns add "$ns"
ip netns exec "$ns" ip link set lo up
ip netns exec "$ns" ip addr add 192.88.99.7/32 dev lo
mkdir -p "/etc/netns/$ns"
printf '127.0.0.1 localhost\n192.88.99.7 media.zalvanex.test\n' > "/etc/netns/$ns/hosts"
ip netns exec "$ns" mvn -B -o "${goal[@]}" "$@"
