#!/bin/bash
# Starts PostgreSQL and RabbitMQ when they are not running, creates the database 'station' from
# schema.sql when it does not exist, builds the service and starts it with Play's ProdServerStart,
# beside the job service stand-in. The upload, picture, pictogram and EDILABO folders default to data/
# at the project root (created here); a value given in the environment wins.
set -e
cd "$(dirname "$0")/.."
export UPLOAD_DIRECTORY="${UPLOAD_DIRECTORY:-$PWD/data}"
export PICTURES_DIRECTORY="${PICTURES_DIRECTORY:-$UPLOAD_DIRECTORY/pictures}"
export PICTO_DIRECTORY="${PICTO_DIRECTORY:-$UPLOAD_DIRECTORY/picto}"
export EXPORT_EDILABO_DIRECTORY="${EXPORT_EDILABO_DIRECTORY:-$UPLOAD_DIRECTORY/edilabo}"
export URL_UTILS="${URL_UTILS:-file://$UPLOAD_DIRECTORY}"
mkdir -p "$UPLOAD_DIRECTORY" "$PICTURES_DIRECTORY" "$PICTO_DIRECTORY" "$EXPORT_EDILABO_DIRECTORY"
scripts/services.sh
if ! su postgres -c "psql -tAc \"select 1 from pg_database where datname = 'station'\"" | grep -q 1; then
  su postgres -c "createdb station"
  su postgres -c "psql -q -d station" < src/main/resources/schema.sql
fi
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" fr.aquasys.job.JobService &
trap "kill $!" EXIT
java -cp "$CP" play.core.server.ProdServerStart
