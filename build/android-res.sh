#!/usr/bin/env bash
# Puts each AAR's classes on the class path and makes R with Debian's aapt from src/main/res plus the AARs' res.
# Called by Maven (initialize) with the build directory, after the AARs are copied to <build>/aars.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
mkdir -p "$out/classes" "$out/aar-res" "$out/generated-sources/r"
stamp="$out/aars/.classes-stamp"
if [[ ! -f $stamp || "$top/pom.xml" -nt $stamp ]]; then
  for a in "$out"/aars/*.aar; do rm -rf "${a%.aar}"; unzip -q "$a" -d "${a%.aar}"; done
  for d in "$out"/aars/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do [[ -f $j ]] && unzip -o -q "$j" -d "$out/classes"; done
  done
  # a class that stubs/ replaces is compiled from there, not taken from its AAR
  (cd "$top/stubs/java" && find . -name '*.java') | while read -r f; do rm -f "$out/classes/${f%.java}.class" "$out/classes/${f%.java}"\$*.class; done
  touch "$stamp"
fi
res=() pkgs=()
for d in "$out"/aars/*/; do
  [[ -d ${d}res ]] || continue
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)
  dst="$out/aar-res/$name"
  if [[ ! -d $dst ]]; then
    cp -r "${d}res" "$dst"
    find "$dst" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; s/ (android|app):lStar="[^"]*"//g; /<attr name="android:lStar"\/>/d' {} +
  fi
  res+=(-S "$dst")
  [[ $pkg == androidx.cardview ]] || pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$extra" -F "$out/resources.ap_"
