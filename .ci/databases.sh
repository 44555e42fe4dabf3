#!/usr/bin/env bash
# Starts a MariaDB and a PostgreSQL server on 127.0.0.1 for the storage tests, each with database
# `teams` and user `teams` / password `teams`, and exports TEAMS_MARIADB_* and TEAMS_POSTGRES_*.
# Needs root (apt-get, and the servers run as the mysql and postgres users). No systemd needed.
#
#   source .ci/databases.sh        # start (or reuse) both servers, export the variables
#   teams_db_stop                  # stop the servers this shell started
#   bash .ci/databases.sh          # start them, print the exports; they keep running
#   bash .ci/databases.sh stop     # stop servers running from the data folder
#
# Data lives in $TEAMS_DB_DIR (default /tmp/teams-db). A server already answering on our socket
# is reused; one of someone else's on the port is provisioned through its default admin access.

TEAMS_DB_DIR="${TEAMS_DB_DIR:-/tmp/teams-db}"
export TEAMS_MARIADB_HOST=127.0.0.1 TEAMS_MARIADB_PORT="${TEAMS_MARIADB_PORT:-3306}"
export TEAMS_MARIADB_DB=teams TEAMS_MARIADB_USER=teams TEAMS_MARIADB_PASSWORD=teams
export TEAMS_POSTGRES_HOST=127.0.0.1 TEAMS_POSTGRES_PORT="${TEAMS_POSTGRES_PORT:-5432}"
export TEAMS_POSTGRES_DB=teams TEAMS_POSTGRES_USER=teams TEAMS_POSTGRES_PASSWORD=teams
TEAMS_DB_STARTED=""

teams_db_log() { echo "[databases] $*" >&2; }

teams_db_port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

teams_db_as() { local user="$1"; shift; (cd / && runuser -u "$user" -- "$@"); }

teams_db_pg_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }

teams_db_install() {
    local missing=()
    command -v mariadbd >/dev/null || missing+=(mariadb-server)
    command -v mysql >/dev/null || missing+=(mariadb-client)
    [ -n "$(teams_db_pg_bin)" ] || missing+=(postgresql)
    command -v psql >/dev/null || missing+=(postgresql-client)
    [ ${#missing[@]} -eq 0 ] && return 0
    teams_db_log "installing ${missing[*]}"
    apt-get update -qq || return 1
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null || return 1
}

teams_db_start_mariadb() {
    local dir="$TEAMS_DB_DIR/mariadb" sock="$TEAMS_DB_DIR/mariadb/mysqld.sock"
    local admin=(mysql --no-defaults --socket="$sock" -uroot)
    if ! mysqladmin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1; then
        if teams_db_port_open "$TEAMS_MARIADB_PORT"; then
            teams_db_log "port $TEAMS_MARIADB_PORT is taken by another server; provisioning it as root"
            admin=(mysql --no-defaults -uroot -h127.0.0.1 -P"$TEAMS_MARIADB_PORT")
            "${admin[@]}" -e 'SELECT 1' >/dev/null 2>&1 || admin=(mysql -uroot)
        else
            if [ ! -f "$dir/.initialized" ]; then
                rm -rf "$dir" && mkdir -p "$dir/data" && chown -R mysql:mysql "$dir"
                mariadb-install-db --no-defaults --user=mysql --datadir="$dir/data" \
                    --auth-root-authentication-method=socket --skip-test-db >"$dir/install.log" 2>&1 \
                    || { cat "$dir/install.log" >&2; return 1; }
                touch "$dir/.initialized"
            fi
            rm -f "$sock" "$sock.lock"
            setsid mariadbd --no-defaults --user=mysql --datadir="$dir/data" --socket="$sock" \
                --pid-file="$dir/mariadbd.pid" --bind-address=127.0.0.1 --port="$TEAMS_MARIADB_PORT" \
                --log-error="$dir/error.log" </dev/null >/dev/null 2>&1 &
            TEAMS_DB_STARTED="$TEAMS_DB_STARTED mariadb"
            local i
            for i in $(seq 1 60); do
                mysqladmin --no-defaults --socket="$sock" -uroot ping >/dev/null 2>&1 && break
                [ "$i" = 60 ] && { tail -n 20 "$dir/error.log" >&2; return 1; }
                sleep 1
            done
        fi
    fi
    "${admin[@]}" <<'SQL'
CREATE DATABASE IF NOT EXISTS teams;
CREATE USER IF NOT EXISTS 'teams'@'%' IDENTIFIED BY 'teams';
CREATE USER IF NOT EXISTS 'teams'@'localhost' IDENTIFIED BY 'teams';
GRANT ALL PRIVILEGES ON teams.* TO 'teams'@'%';
GRANT ALL PRIVILEGES ON teams.* TO 'teams'@'localhost';
FLUSH PRIVILEGES;
SQL
}

teams_db_start_postgres() {
    local bin dir="$TEAMS_DB_DIR/postgres" sockdir="$TEAMS_DB_DIR/postgres/run"
    bin="$(teams_db_pg_bin)"
    local admin=(teams_db_as postgres "$bin/psql" -X -q -h "$sockdir" -p "$TEAMS_POSTGRES_PORT" -U postgres -d postgres)
    if ! teams_db_as postgres "$bin/pg_ctl" -D "$dir/data" status >/dev/null 2>&1; then
        if teams_db_port_open "$TEAMS_POSTGRES_PORT"; then
            teams_db_log "port $TEAMS_POSTGRES_PORT is taken by another server; provisioning it as postgres"
            admin=(teams_db_as postgres "$bin/psql" -X -q -p "$TEAMS_POSTGRES_PORT" -d postgres)
        else
            if [ ! -f "$dir/.initialized" ]; then
                rm -rf "$dir" && mkdir -p "$dir/data" && chown -R postgres:postgres "$dir"
                teams_db_as postgres "$bin/initdb" -D "$dir/data" -U postgres --auth-local=trust \
                    --auth-host=scram-sha-256 >"$dir/initdb.log" 2>&1 || { cat "$dir/initdb.log" >&2; return 1; }
                touch "$dir/.initialized"
            fi
            mkdir -p "$sockdir" && chown postgres:postgres "$sockdir"
            teams_db_as postgres "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w -t 60 start \
                -o "-c listen_addresses=127.0.0.1 -p $TEAMS_POSTGRES_PORT -k $sockdir" >/dev/null \
                || { tail -n 20 "$dir/server.log" >&2; return 1; }
            TEAMS_DB_STARTED="$TEAMS_DB_STARTED postgres"
        fi
    fi
    "${admin[@]}" -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE teams LOGIN' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'teams')\gexec
ALTER ROLE teams LOGIN PASSWORD 'teams';
SELECT 'CREATE DATABASE teams OWNER teams' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'teams')\gexec
GRANT ALL PRIVILEGES ON DATABASE teams TO teams;
SQL
}

teams_db_wait() {
    local i
    for i in $(seq 1 60); do
        if MYSQL_PWD=teams mysql --no-defaults -h127.0.0.1 -P"$TEAMS_MARIADB_PORT" -uteams teams -e 'SELECT 1' >/dev/null 2>&1 \
            && PGPASSWORD=teams psql -X -h 127.0.0.1 -p "$TEAMS_POSTGRES_PORT" -U teams -d teams -c 'SELECT 1' >/dev/null 2>&1; then
            teams_db_log "MariaDB on 127.0.0.1:$TEAMS_MARIADB_PORT and PostgreSQL on 127.0.0.1:$TEAMS_POSTGRES_PORT answer as teams/teams"
            return 0
        fi
        sleep 1
    done
    teams_db_log "the servers do not answer as teams/teams"
    return 1
}

teams_db_start() {
    mkdir -p "$TEAMS_DB_DIR" && chmod 755 "$TEAMS_DB_DIR"
    teams_db_install || return 1
    teams_db_start_mariadb || return 1
    teams_db_start_postgres || return 1
    teams_db_wait
}

# Stops the servers this shell started (all of ours with "all").
teams_db_stop() {
    local which="${1:-$TEAMS_DB_STARTED}" bin
    bin="$(teams_db_pg_bin)"
    if [ "$which" = all ] || [[ " $which " == *" postgres "* ]]; then
        [ -d "$TEAMS_DB_DIR/postgres/data" ] && teams_db_as postgres "$bin/pg_ctl" -D "$TEAMS_DB_DIR/postgres/data" -m fast -w stop >/dev/null 2>&1 || true
    fi
    if [ "$which" = all ] || [[ " $which " == *" mariadb "* ]]; then
        mysqladmin --no-defaults --socket="$TEAMS_DB_DIR/mariadb/mysqld.sock" -uroot shutdown >/dev/null 2>&1 || true
    fi
    TEAMS_DB_STARTED=""
    return 0
}

if [ "${BASH_SOURCE[0]}" = "$0" ]; then
    set -euo pipefail
    if [ "${1:-start}" = stop ]; then
        teams_db_stop all
    else
        teams_db_start
        env | grep -E '^TEAMS_(MARIADB|POSTGRES)_' | sed 's/^/export /'
    fi
fi
