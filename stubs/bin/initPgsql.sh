#!/bin/sh
# Stand-in for the product's bin/initPgsql.sh: initPgsql.sh PGHOME METHOD, the postgres password (if any) in PGPASSWORD.
# With no PGHOME/data it runs initdb with that method and password; with one, it sets that method in its pg_hba.conf
# and, when a password is given, sets it. Runs PostgreSQL's programs as the postgres user when run as root.
set -e
home=$1
method=$2
as_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
cd "$home"
if [ ! -d data ]; then
    mkdir data
    pwfile=$(mktemp)
    printf '%s\n' "$PGPASSWORD" > "$pwfile"
    if [ "$(id -u)" = 0 ]; then chown postgres data "$pwfile"; fi
    as_postgres bin/initdb -D data -U postgres -E UTF8 --auth="$method" --pwfile="$pwfile" || { rm -f "$pwfile"; exit 1; }
    rm -f "$pwfile"
else
    as_postgres sed -i -E "/^[[:space:]]*(#|$)/! s/[^[:space:]]+[[:space:]]*$/$method/" data/pg_hba.conf
    if [ -n "$PGPASSWORD" ]; then
        password=$(printf '%s' "$PGPASSWORD" | sed "s/'/''/g")
        echo "ALTER USER postgres PASSWORD '$password';" | as_postgres bin/postgres --single -D data postgres > /dev/null
    fi
fi
