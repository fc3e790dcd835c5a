#!/bin/sh
# Makes velykoslav.map (the offline map the server stand-in serves) from velykoslav.osm with
# Debian's osmosis and its mapsforge map writer:
#   apt-get install -y osmosis libmapsforge-java libtrove3-java
set -e
cd "$(dirname "$0")"
conf=$(mktemp)
cp /etc/osmosis/plexus.conf "$conf"
for jar in mapsforge-map-writer mapsforge-core mapsforge-map guava jts-core trove4j; do
    echo "load /usr/share/java/$jar.jar" >> "$conf"
done
java -cp /usr/share/java/plexus-classworlds.jar -Dclassworlds.conf="$conf" org.codehaus.classworlds.Launcher \
    --rx file=velykoslav.osm --mapfile-writer file=velykoslav.map bbox=49.16,32.52,49.24,32.67
rm "$conf"
