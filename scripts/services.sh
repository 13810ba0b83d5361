#!/bin/bash
# Starts what the service and its tests need on this machine, when not running: PostgreSQL 15
# (user postgres, password postgres, on localhost:5432) and RabbitMQ (installed when absent).
set -e
export DEBIAN_FRONTEND=noninteractive
if ! command -v rabbitmq-server >/dev/null; then
  apt-get update -q && apt-get install -y -q rabbitmq-server
fi
pg_lsclusters -h | grep -q . || pg_createcluster 15 main
pg_lsclusters -h | grep -q online || pg_ctlcluster 15 main start
su postgres -c "psql -qc \"alter user postgres password 'postgres'\""
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
  for i in $(seq 30); do sleep 2; rabbitmqctl -q await_startup >/dev/null 2>&1 && break; done
  rabbitmqctl -q status >/dev/null
fi
