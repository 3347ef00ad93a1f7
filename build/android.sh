#!/usr/bin/env bash
# Android AARs and resources for a Maven build (no Gradle, no Android SDK).
#
#  android.sh aars APP_DIR LOCAL_REPO   (root pom, phase validate, before the app resolves)
#    Lists the app's dependency tree and, for every node whose POM has <packaging>aar</packaging>,
#    puts the AAR's classes.jar (merged with its libs/*.jar) into target/aar/repo as the jar of
#    the same coordinates, and unpacks its res/ and AndroidManifest.xml into target/aar/res/G.A/.
#    The app declares target/aar/repo as a repository, and .mvn/aar-handler makes Maven read
#    type aar as that jar and put it on the class path. Skipped while app/pom.xml is unchanged.
#  android.sh res APP_DIR               (app pom, phase generate-sources)
#    aapt compiles the app's (../src/main) and the AARs' resources: R.java for the app package and every AAR
#    package that has resources, target/AndroidManifest.xml, target/resources.ap_, and
#    Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
OUT=$ROOT/target/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP=$(cd "$2" && pwd)

aars() {
  local repo=$1 mvn=(mvn -B -q -Dmaven.repo.local="$1")
  local stamp; stamp=$(cat "$APP/pom.xml" "$0" | sha1sum | cut -c1-40)
  if [[ -f $OUT/stamp && $(cat "$OUT/stamp") == "$stamp" ]]; then echo "AARs up to date"; return; fi
  rm -rf "$OUT"; mkdir -p "$OUT/repo" "$OUT/res" "$OUT/fetch" "$OUT/tmp/empty"
  # The tree as the app build will see it (the handler is on); collecting it fetches POMs only.
  "${mvn[@]}" -f "$APP/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.9.0:tree \
    -DoutputFile="$OUT/tree.txt"
  sed -E 's/^[| +\\-]*//; s/ .*//' "$OUT/tree.txt" \
    | awk -F: 'NF==5 {print $1":"$2":"$4} NF==6 {print $1":"$2":"$5}' | sort -u \
    | while IFS=: read -r g a v; do
        grep -qs '<packaging>aar</packaging>' "$repo/${g//.//}/$a/$v/$a-$v.pom" && echo "$g:$a:$v"
      done > "$OUT/aars.txt" || true
  # Fetch the .aar files themselves, with the handler off (-Dmaven.ext.class.path= wins over .mvn).
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < "$OUT/aars.txt"
    echo '</dependencies></project>'; } > "$OUT/fetch/pom.xml"
  "${mvn[@]}" -Dmaven.ext.class.path= -f "$OUT/fetch/pom.xml" \
    org.apache.maven.plugins:maven-dependency-plugin:3.9.0:resolve
  while IFS=: read -r g a v; do
    local aar=$repo/${g//.//}/$a/$v/$a-$v.aar dir=$OUT/repo/${g//.//}/$a/$v t=$OUT/tmp/$g.$a
    mkdir -p "$dir" "$t"
    unzip -qo "$aar" -d "$t" -x 'jni/*' 'assets/*' 'META-INF/*' 2>/dev/null || true
    if compgen -G "$t/libs/*.jar" > /dev/null; then          # merge libs/*.jar into one jar
      mkdir -p "$t/c"; for j in "$t"/classes.jar "$t"/libs/*.jar; do unzip -qo "$j" -d "$t/c"; done
      jar cf "$dir/$a-$v.jar" -C "$t/c" .
    elif [[ -f $t/classes.jar ]]; then mv "$t/classes.jar" "$dir/$a-$v.jar"
    else jar cfM "$dir/$a-$v.jar" -C "$OUT/tmp/empty" .      # e.g. the empty AAR of a KMP root
    fi
    if [[ -d $t/res || -s $t/R.txt ]]; then
      mkdir -p "$OUT/res/$g.$a"; mv "$t/AndroidManifest.xml" "$OUT/res/$g.$a/"
      [[ -d $t/res ]] && mv "$t/res" "$OUT/res/$g.$a/"
    fi
  done < "$OUT/aars.txt"
  rm -rf "$OUT/tmp"
  # aapt (v1) reads neither <id name=".."/> nor attributes newer than the API 29 framework
  # Debian ships (androidx.core's android:lStar): rewrite the first, drop the second.
  aapt dump resources "$FRAMEWORK" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$OUT/framework-attrs.txt"
  grep -rhoE '<(attr|item) name="android:[A-Za-z0-9_]+"' "$OUT/res" | sed -E 's/.*android://; s/"//' | sort -u \
    | comm -23 - "$OUT/framework-attrs.txt" > "$OUT/dropped-attrs.txt"
  local sedargs=(-e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g') x
  for x in $(cat "$OUT/dropped-attrs.txt"); do sedargs+=(-e "/<attr name=\"android:$x\"[^>]*\/>/d" -e "/<item name=\"android:$x\"/d"); done
  find "$OUT/res" -path '*/res/values*/*.xml' -exec sed -i -E "${sedargs[@]}" {} +
  echo "$stamp" > "$OUT/stamp"
  echo "AARs: $(wc -l < "$OUT/aars.txt") made into jars under $OUT/repo; attributes dropped: $(cat "$OUT/dropped-attrs.txt")"
}

res() {
  local t=$APP/target pkg gen=$APP/target/generated-sources/aapt args=() pkgs=() d p src=$ROOT/src/main
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$src/AndroidManifest.xml" | head -1)
  mkdir -p "$gen" "$t/test-classes/com/android/tools"
  # The "merged" manifest: the app's, with Gradle's ${applicationId} filled in and the <activity>
  # elements of the AARs added (e.g. ComponentActivity of ui-test-manifest, which
  # createComposeRule launches). Robolectric reads the activities from the manifest in the .ap_.
  { sed -e "s/\${applicationId}/$pkg/g" -e '/<\/application>/,$d' "$src/AndroidManifest.xml"
    for d in "$OUT"/res/*/AndroidManifest.xml; do
      awk '/<activity[ >]|<activity$/ { on = 1; head = 1 }
        on { print
             if (head && (i = index($0, ">"))) { head = 0; if (substr($0, i - 1, 1) == "/") { on = 0; next } }
             if (!head && /<\/activity>/) on = 0 }' "$d"
    done
    sed -n '/<\/application>/,$p' "$src/AndroidManifest.xml"; } > "$t/AndroidManifest.xml"
  for d in "$OUT"/res/*/; do
    [[ -d $d/res ]] && args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [[ -n $p && $p != "$pkg" ]] && pkgs+=("$p")
  done
  aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -I "$FRAMEWORK" \
    -S "$src/res" "${args[@]}" -J "$gen" -F "$t/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
  printf '%s\n' "android_merged_manifest=$t/AndroidManifest.xml" "android_resource_apk=$t/resources.ap_" \
    "android_custom_package=$pkg" > "$t/test-classes/com/android/tools/test_config.properties"
}

case ${1:-} in aars | res) "$1" "${@:3}" ;; *) echo "usage: $0 aars APP_DIR LOCAL_REPO | res APP_DIR" >&2; exit 2 ;; esac
