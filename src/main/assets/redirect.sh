#!/system/bin/sh
# redirect.sh start <type> <basedir>
# redirect.sh stop [<type>] <basedir>
# Sends TCP to each redirected whitelist address ("flag;ip;host", flag 1) to the tunnel on 127.0.0.1:8443.

if [ -x /system/xbin/iptables ]; then
	IPTABLES=/system/xbin/iptables
else
	IPTABLES=/system/bin/iptables
fi

rule() {
	$IPTABLES -t nat "$1" OUTPUT -p tcp -d "$2" -j DNAT --to-destination 127.0.0.1:8443 </dev/null
}

case "$1" in
start)
	basedir=$3
	if [ ! -f "$basedir/whitelist.txt" ]; then
		echo "redirect.sh: $basedir/whitelist.txt not found" >&2
		exit 1
	fi
	while IFS=';' read -r flag ip host; do
		[ "$flag" = "1" ] || continue
		if ! rule -A "$ip"; then
			echo "redirect.sh: iptables failed for $ip" >&2
			exit 1
		fi
	done < "$basedir/whitelist.txt"
	;;
stop)
	eval basedir=\${$#}
	[ -f "$basedir/whitelist.txt" ] || exit 0
	while IFS=';' read -r flag ip host; do
		[ "$flag" = "1" ] || continue
		while rule -D "$ip" 2>/dev/null; do :; done
	done < "$basedir/whitelist.txt"
	exit 0
	;;
*)
	echo "usage: redirect.sh start|stop ..." >&2
	exit 2
	;;
esac
