#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin) in generate-sources with the manifest merger's class path as $1.
# Unpacks the libraries that maven-dependency-plugin copied to target/deps into target/classes, merges the
# app's manifest with theirs and links all resources and the assets with aapt into target/resources.apk,
# writing the libraries' R classes to target/generated-sources/r. The app's own R stays src/main/java/.../R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cp=$(tr ':' '\n' <<<"$1" | grep '\.jar$' | paste -sd:)
libs=() res=() pkgs=()
mkdir -p $t/classes $t/aar $t/generated-sources/r
# The libraries are unpacked again only when pom.xml changed since the last time.
unpack=true
[ $t/deps.stamp -nt pom.xml ] && unpack=false
for f in $t/deps/*; do
  n=$(basename "$f")
  if [[ $n == *.jar ]]; then
    $unpack && unzip -qo "$f" -d $t/classes
    continue
  fi
  d=$t/aar/${n%.aar}
  if $unpack; then
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $t/classes
    done
    # aapt1 knows neither <id name="x"/> nor android:lStar.
    [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec \
      sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  fi
  libs+=("$d/AndroidManifest.xml")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions
touch $t/deps.stamp
java -cp "$cp" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
  --libs "$(IFS=:; echo "${libs[*]}")" --placeholder applicationId=com.ralrovex.acts2us \
  --out $t/AndroidManifest.xml
aapt package -f -m -M $t/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.apk -J $t/generated-sources/r
rm -f $t/generated-sources/r/com/ralrovex/acts2us/R.java
