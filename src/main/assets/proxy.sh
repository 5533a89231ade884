#!/system/bin/sh
# proxy.sh start <basedir> <type> <ip> <port> <auth> <method> <key> <binfile> <user> <pass>
# proxy.sh stop [<basedir>]
# Runs the tunnel program on 127.0.0.1:8443 towards ip:port, or ends it.

LISTEN=127.0.0.1:8443

stop() {
	pidfile="$1/chinatunnel.pid"
	if [ -f "$pidfile" ]; then
		kill "$(cat "$pidfile")" 2>/dev/null
		rm -f "$pidfile"
	fi
	return 0
}

case "$1" in
start)
	basedir=$2 type=$3 ip=$4 port=$5 auth=$6 method=$7 key=$8 binfile=$9
	shift 9
	user=$1 pass=$2
	prog="$basedir/files/$binfile"
	if [ ! -f "$prog" ]; then
		echo "proxy.sh: $prog not found" >&2
		exit 1
	fi
	chmod 755 "$prog"
	stop "$basedir"
	if [ "$auth" = "true" ]; then
		set -- -u "$user" -P "$pass"
	else
		set --
	fi
	"$prog" -l "$LISTEN" -t "$type" -s "$ip:$port" -m "$method" -k "$key" "$@" </dev/null >/dev/null 2>&1 &
	pid=$!
	echo "$pid" > "$basedir/chinatunnel.pid"
	sleep 1
	if ! kill -0 "$pid" 2>/dev/null; then
		rm -f "$basedir/chinatunnel.pid"
		echo "proxy.sh: $binfile exited at start" >&2
		exit 1
	fi
	exit 0
	;;
stop)
	# without basedir, the script's own folder is <basedir>/files
	stop "${2:-$(dirname "$0")/..}"
	;;
*)
	echo "usage: proxy.sh start|stop ..." >&2
	exit 2
	;;
esac
