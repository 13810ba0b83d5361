#!/bin/bash
# Starts what the service and its tests need on this machine, when not running: PostgreSQL 15
# (user postgres, password postgres, on localhost:5432) and RabbitMQ (installed when absent).
set -e
export DEBIAN_FRONTEND=noninteractive
if ! command -v rabbitmq-server >/dev/null; then
  apt-get update -q && apt-get install -y -q rabbitmq-server
fi
pg_lsclusters -h | grep -q . || pg_createcluster 15 main
# a machine restored from a snapshot may keep the socket lock of a postmaster that no longer runs
if ! pg_lsclusters -h | grep -q online; then
  rm -f /var/run/postgresql/.s.PGSQL.5432.lock
  pg_ctlcluster 15 main start
fi
su postgres -c "psql -qc \"alter user postgres password 'postgres'\""
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
  for i in $(seq 30); do sleep 2; rabbitmqctl -q await_startup >/dev/null 2>&1 && break; done
  rabbitmqctl -q status >/dev/null
fi
