#!/usr/bin/env bash
# Prepares this machine for bwreports, as root and re-runnable: PostgreSQL, the role beanweb, the
# database swmanager with its schema, and that database's output folder under the web root.
set -e
cd "$(dirname "$0")"
if ! dpkg -s postgresql >/dev/null 2>&1
then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
SELECT 'CREATE ROLE beanweb LOGIN PASSWORD ''DB_PASSWORD''' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'beanweb') \gexec
SELECT 'CREATE DATABASE swmanager OWNER beanweb' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'swmanager') \gexec
SQL
PGPASSWORD=DB_PASSWORD PGOPTIONS=--client-min-messages=warning psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U beanweb -d swmanager -f schema.sql
mkdir -p /srv/mestrado/sbd/swmanager/var/www/html/reports/swmanager
