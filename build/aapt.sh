#!/usr/bin/env bash
# Makes R.java (the app's and every library's package) and the resources file with Debian's aapt,
# unpacks the AARs' classes into the class folders, and writes Robolectric's test_config.properties.
# Run by Maven (exec plugin, generate-sources) from the project root; $1 is framework-res.apk.
set -euo pipefail
framework_res="$1"
root=$(pwd)
target="$root/target"
package=com.beltator.englishsongswithlyrics
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar/x"

res_args=(-S "$root/src/main/res")
extra=()
unpack() { # $1 aar folder, $2 class folder; adds library res and packages for main AARs
	for aar in "$target/aar/$1"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$target/aar/x/$(basename "$aar" .aar)"
		if [ ! -d "$dir" ]; then
			unzip -q -o "$aar" -d "$dir"
		fi
		for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
			if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
		done
		rm -rf "$2/META-INF"
		[ "$1" = main ] || continue
		lib_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
		if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
			res_args+=(-S "$dir/res")
			extra+=("$lib_package")
		elif [ -s "$dir/R.txt" ]; then
			extra+=("$lib_package")
		fi
	done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

extra_packages=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
	-M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
	-I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
	--extra-packages "$extra_packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
