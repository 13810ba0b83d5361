#!/bin/bash
# Starts PostgreSQL and RabbitMQ when they are not running, creates the database 'station' from
# schema.sql when it does not exist, builds the service and starts it with Play's ProdServerStart,
# beside the job service stand-in.
set -e
cd "$(dirname "$0")/.."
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
