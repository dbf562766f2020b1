#!/usr/bin/env bash
# Puts the AARs' classes on the class path and compiles the app's resources (with src/main/assets) with Debian's aapt,
# generating R for cn.gartezo.app and for each library whose R.txt is not empty.
# Called by Maven (generate-sources); run from the project root.
set -euo pipefail
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r"
res_args=() packages=()
for aar in $(find "$T/aar" -name '*.aar' | sort); do
	name=$(dirname "${aar#$T/aar/}" | tr / _)
	out="$T/aar-res/$name"
	mkdir -p "$out"
	unzip -q -o "$aar" -d "$out" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' 'libs/*' 2>/dev/null || true
	dest="$T/classes"
	case "$aar" in */androidx/test/*) dest="$T/test-classes" ;; esac
	[ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest" -x 'META-INF/*' || true
	for jar in "$out"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' || true; done
	case "$aar" in */androidx/test/*) continue ;; esac
	[ -d "$out/res" ] && res_args+=(-S "$out/res")
	if [ -s "$out/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	-S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
	-J "$T/generated-sources/r" -F "$T/resources.ap_"
here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$here/$T/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_custom_package=cn.gartezo.app
PROPS
