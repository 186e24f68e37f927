#!/usr/bin/env bash
# Unpacks every aar copied by the build (<aars>/main, <aars>/test): its classes.jar goes into
# target/classes (test aars: target/test-classes). Then compiles src/main/res with every main aar's
# res/ (Debian's aapt) into target/resources.ap_ and writes R.java for the app and each library package.
# Args: <aars dir> <target dir>
set -euo pipefail
aars=$1; target=$2
cd "$(dirname "$0")/.."
args=(-S src/main/res); pkgs=()
for scope in main test; do
  out=$target/classes; [[ $scope == test ]] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$aars/$scope"/*.aar; do
    [[ -f $aar ]] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    [[ -f $d/classes.jar ]] && (cd "$out" && jar xf "$d/classes.jar")
    [[ $scope == main ]] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    [[ -d $d/res ]] && args+=(-S "$d/res")
  done
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
mkdir -p "$target/generated-sources/r"
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${args[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
