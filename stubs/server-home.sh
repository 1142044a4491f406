#!/bin/bash
# Stand-in for the product's installation as its upgrade leaves it: server-home.sh DIR PORT PASSWORD [SQL-FILE]
# makes DIR/server (conf/database_params.conf, bin/initPgsql.sh, pgsql/bin with this machine's PostgreSQL, logs/)
# and DIR/backup/pgsql_old (bin/, ext_conf/, data/ made with md5 and PASSWORD for postgres) holding the product's
# database: its owner role, pgcrypto, DBCredentialsAudit with the postgres row, and SQL-FILE loaded as the product's user.
# DIR and its parents must be enterable by the postgres user.
set -e
dir=$1 port=$2 password=$3 sql=$4
db=productdb user=produser userpass="$password-product"
here=$(cd "$(dirname "$0")" && pwd)
bindir=$(pg_config --bindir 2>/dev/null || true)
[ -x "$bindir/initdb" ] || bindir=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
old=$dir/backup/pgsql_old
mkdir -p "$dir/server/conf" "$dir/server/bin" "$dir/server/logs" "$dir/server/pgsql" "$old/ext_conf"
ln -s "$bindir" "$dir/server/pgsql/bin"
ln -s "$bindir" "$old/bin"
cp "$here/bin/initPgsql.sh" "$dir/server/bin/"
printf 'url=jdbc:postgresql://localhost:%s/%s\nusername=%s\npassword=%s\n' "$port" "$db" "$user" "$userpass" > "$dir/server/conf/database_params.conf"

PGPASSWORD=$password "$here/bin/initPgsql.sh" "$old" md5
echo "include_dir = '../ext_conf'" >> "$old/data/postgresql.conf"
as_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
as_postgres mkdir -p "$old/data/pg_log"
as_postgres "$old/bin/pg_ctl" -D "$old/data" -l "$old/data/pg_log/postgresql.log" -w -o "-p $port -k /tmp" start
trap 'as_postgres "$old/bin/pg_ctl" -D "$old/data" -m fast -w stop' EXIT
psql() {
    "$old/bin/psql" -h localhost -p "$port" -v ON_ERROR_STOP=1 -q "$@"
}
export PGPASSWORD=$password
psql -U postgres -d template1 -c "CREATE EXTENSION pgcrypto"
psql -U postgres -d postgres -c "CREATE ROLE $user LOGIN CREATEDB PASSWORD '$userpass'" -c "CREATE DATABASE $db OWNER $user"
export PGPASSWORD=$userpass
psql -U $user -d $db -c "CREATE TABLE DBCredentialsAudit (USERNAME varchar(100) PRIMARY KEY, PASSWORD bytea, LAST_MODIFIED_TIME timestamp)" \
    -c "INSERT INTO DBCredentialsAudit VALUES ('postgres', pgp_sym_encrypt('$password', 'mickey-standin-key'), now())"
if [ -n "$sql" ]; then
    psql -U $user -d $db -f "$sql"
fi
