#!/usr/bin/env bash
# Packages one app (run in apps/<App>): its manifest from the template, its own res/ over
# apps/common/res, and apps/common/assets, with aapt into target/resources.ap_. The ids stay those of
# the app's committed R.java: a public.xml is generated from it for every name that a resource defines.
set -e
app=$1
here=$(cd "$(dirname "$0")" && pwd)
gen=target/gen-res/values
mkdir -p $gen target/gen-r
sed "s/@APP@/$app/g" "$here/AndroidManifest.xml" > target/AndroidManifest.xml
dirs=(); [ -d res ] && dirs+=(res); dirs+=("$here/common/res")
defined() { # type name: does any res dir define it?
	local d
	for d in "${dirs[@]}"; do
		case $1 in
		string|array|style) grep -qsE "<(string|string-array|integer-array|array|style) name=\"$2\"" "$d"/values*/*.xml ;;
		*) ls "$d/$1"*/"$2".* >/dev/null 2>&1 ;;
		esac && return 0
	done
	return 1
}
# R.java's entries as "T type" and "N name value" lines; values may be hex, decimal or an expression of
# names written before them (e.g. apk_menu+1).
entries() {
	sed -nE 's/.*class ([a-z]+)[[:space:]]*\{.*/T \1/p; s/.*int[[:space:]]+([A-Za-z0-9_]+)[[:space:]]*=[[:space:]]*([^;]+);.*/N \1 \2/p' "$1" |
	while read k a b; do
		if [ $k = T ]; then echo T $a; continue; fi
		b=$(sed -E 's/(^|[^0-9A-Za-z_])([A-Za-z_][A-Za-z0-9_]*)/\1R_\2/g' <<< "$b")
		declare "R_$a=$((b))"; v=R_$a; echo N $a ${!v}
	done
}
{
	echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
	entries src/main/java/com/quarilio/$app/R.java |
	while read k a b; do
		if [ $k = T ]; then type=$a; continue; fi
		if [ $type = id ]; then echo "  <item type=\"id\" name=\"$a\"/>"; elif ! defined $type $a; then continue; fi
		printf '  <public type="%s" name="%s" id="0x%08x"/>\n' $type $a $b
	done
	echo '</resources>'
} > $gen/public.xml
opts=(); for d in "${dirs[@]}"; do opts+=(-S "$d"); done
aapt package -f --auto-add-overlay -M target/AndroidManifest.xml "${opts[@]}" -S target/gen-res \
	-A "$here/common/assets" -I /usr/share/android-framework-res/framework-res.apk \
	-F target/resources.ap_ -J target/gen-r
# Every id aapt gave must be the one in R.java.
ids() { entries "$1" | sed -nE 's/^N (.*) (.*)/\1=\2/p' | sort; }
[ -s target/gen-r/R.java ]
bad=$(comm -23 <(ids target/gen-r/R.java) <(ids src/main/java/com/quarilio/$app/R.java))
[ -z "$bad" ] || { echo "ids differ from R.java: $bad" >&2; exit 1; }
