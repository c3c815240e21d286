#!/usr/bin/env bash
# Sourced by .ci/run: installs Debian's PostgreSQL server when missing, starts a cluster on 127.0.0.1 and makes the
# tests' user and database; exports TREESQL_PG_URL, TREESQL_PG_USER and TREESQL_PG_PASSWORD, which the tests read.
export TREESQL_PG_USER="${TREESQL_PG_USER:-treesql}" TREESQL_PG_PASSWORD="${TREESQL_PG_PASSWORD:-treesql}"
export TREESQL_PG_URL="${TREESQL_PG_URL:-jdbc:postgresql://127.0.0.1:5432/treesql}"
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
pg_version=$(ls /usr/lib/postgresql | sort -V | tail -1)
grep -q "^$pg_version main" <<<"$(pg_lsclusters -h)" || pg_createcluster "$pg_version" main
grep -q "^$pg_version main .* online" <<<"$(pg_lsclusters -h)" ||
    pg_ctlcluster "$pg_version" main start -- -o "-c listen_addresses=127.0.0.1 -c port=5432"
pg_sql() { (cd / && su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""); }
[ "$(pg_sql "SELECT 1 FROM pg_roles WHERE rolname = '$TREESQL_PG_USER'")" = 1 ] ||
    pg_sql "CREATE USER $TREESQL_PG_USER PASSWORD '$TREESQL_PG_PASSWORD'"
[ "$(pg_sql "SELECT 1 FROM pg_database WHERE datname = 'treesql'")" = 1 ] || pg_sql "CREATE DATABASE treesql OWNER $TREESQL_PG_USER"
