#!/usr/bin/env bash
# Builds the plug-in, assembles the Eclipse 2024-12 runtime (the pinned bundles from Maven Central
# plus the project's bundles) in target/runtime and starts it.
#   bash eclipse.sh start <workspace>    the Eclipse IDE workbench on that workspace folder
#   bash eclipse.sh test [Name,Name]     all tests (or the named *Test classes) inside the workbench;
#                                        prints "N passed, N failed", exits non-zero on a failure
# Uses $DISPLAY, or starts Xvfb when there is none.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
cmd=${1:-}
case "$cmd" in
  start) [ $# -ge 2 ] || { echo "usage: bash eclipse.sh start <workspace>" >&2; exit 2; } ;;
  test) ;;
  *) echo "usage: bash eclipse.sh start <workspace> | test [TestClass,...]" >&2; exit 2 ;;
esac

mvn -B -q ${MVN_OFFLINE:+-o} package
rt=$root/target/runtime
plugins=$rt/plugins

# Jars the workbench needs that carry no OSGi manifest on Maven Central get one: name, version, packages.
bundlify() { # jar symbolic-name version
  local jar=$1 bsn=$2 ver=$3 tmp pkgs
  unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^X-Generated-By: eclipse.sh' && return 0
  tmp=$(mktemp -d)
  (cd "$tmp" && unzip -q -o "$jar" && rm -f META-INF/MANIFEST.MF META-INF/*.SF META-INF/*.RSA META-INF/*.DSA)
  if [ "$ver" = keep ]; then # keep the manifest, only rename the bundle
    unzip -p "$jar" META-INF/MANIFEST.MF | sed "s/^Bundle-SymbolicName: .*/Bundle-SymbolicName: $bsn/" | grep -v '^\s*$' > "$tmp.mf"
    echo 'X-Generated-By: eclipse.sh' >> "$tmp.mf"
    jar cfm "$jar" "$tmp.mf" -C "$tmp" .
    rm -rf "$tmp" "$tmp.mf"
    return 0
  fi
  pkgs=$(cd "$tmp" && find . -name '*.class' | sed 's#^\./##; s#/[^/]*$##' | sort -u | tr / . | sed "s/\$/;version=\"$ver\"/" | paste -sd, | sed 's/,/,\n /g')
  printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: %s\nDynamicImport-Package: *\nX-Generated-By: eclipse.sh\n' \
    "$bsn" "$ver" "$pkgs" > "$tmp.mf"
  jar cfm "$jar" "$tmp.mf" -C "$tmp" .
  rm -rf "$tmp" "$tmp.mf"
}
bundlify "$plugins"/batik-css-1.17.jar org.apache.batik.css 1.17.0
bundlify "$plugins"/batik-util-1.17.jar org.apache.batik.util 1.17.0
bundlify "$plugins"/batik-i18n-1.17.jar org.apache.batik.i18n 1.17.0
bundlify "$plugins"/batik-constants-1.17.jar org.apache.batik.constants 1.17.0
bundlify "$plugins"/xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0
bundlify "$plugins"/xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.0
bundlify "$plugins"/commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0

# Eclipse Collections (NatTable) finds its implementation through ServiceLoader, which in OSGi sees
# the implementation only when the API bundle may load from it: make the two bundles buddies.
addheader() { # jar "Header: value"
  unzip -p "$1" META-INF/MANIFEST.MF | grep "^${2%%:*}:" >/dev/null && return 0
  printf '%s\n' "$2" > "$1.mf"; jar ufm "$1" "$1.mf"; rm -f "$1.mf"
}
addheader "$plugins"/eclipse-collections-api-10.4.0.jar "Eclipse-BuddyPolicy: registered"
addheader "$plugins"/eclipse-collections-10.4.0.jar "Eclipse-RegisterBuddy: org.eclipse.collections.api"
# org.eclipse.jdt.core.manipulation requires the GFM tables extension under another name
bundlify "$plugins"/commonmark-ext-gfm-tables-0.28.0.jar org.commonmark-gfm-tables keep

# The OSGi configuration: every jar but the framework, with the start levels the workbench needs.
osgi=$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar)
project_jars=("$root"/001_core/target/de.alvivik.jinto.core-*.jar "$root"/002_ui/target/de.alvivik.jinto.ui-*.jar)
[ "$cmd" = test ] && project_jars+=("$root"/tests/target/de.alvivik.jinto.tests-*.jar)
config=$rt/config-$cmd
rm -rf "$config"; mkdir -p "$config"
bundles=()
for jar in "$plugins"/*.jar "${project_jars[@]}"; do
  [ "$jar" = "$osgi" ] && continue
  case $(basename "$jar") in
    org.eclipse.equinox.common-*|org.apache.felix.scr-*) suffix='@2\:start' ;;
    org.eclipse.core.runtime-*|org.eclipse.equinox.event-*) suffix='@start' ;;
    *) suffix='' ;;
  esac
  bundles+=("reference\\:file\\:$jar$suffix")
done
application=org.eclipse.ui.ide.workbench
[ "$cmd" = test ] && application=de.alvivik.jinto.tests.app
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=$application"
  echo "osgi.parentClassloader=app"
  echo "org.osgi.framework.bootdelegation=org.junit,org.junit.*,org.hamcrest,org.hamcrest.*"
} > "$config/config.ini"

# A display: $DISPLAY, or a private Xvfb.
if [ -z "${DISPLAY:-}" ]; then
  n=90; while [ -e /tmp/.X$n-lock ] || [ -e /tmp/.X11-unix/X$n ]; do n=$((n + 1)); done
  Xvfb :$n -screen 0 1600x1000x24 -nolisten tcp >/dev/null 2>&1 &
  xvfb=$!; trap 'kill $xvfb 2>/dev/null || true' EXIT
  export DISPLAY=:$n
  for _ in $(seq 50); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done
  echo "Xvfb on DISPLAY=:$n"
fi

classpath=$osgi
if [ "$cmd" = test ]; then
  workspace=$rt/test-workspace; rm -rf "$workspace"
  classpath=$classpath:$(ls "$rt"/test-lib/junit-*.jar):$(ls "$rt"/test-lib/hamcrest-core-*.jar)
  test_filter=${2:-}
else
  workspace=$(realpath -m "$2"); mkdir -p "$workspace"
  test_filter=
fi
set +e
java -Djinto.tests="$test_filter" -cp "$classpath" org.eclipse.core.runtime.adaptor.EclipseStarter \
  -configuration "$config" -data "$workspace" -consoleLog
rc=$?
set -e
if [ "$cmd" = test ] && [ $rc -ne 0 ]; then echo "tests failed (exit code $rc)"; fi
exit $rc
