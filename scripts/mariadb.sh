#!/bin/sh
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the
# database and user that config.yml's defaults name.
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS privatemessages;
CREATE USER IF NOT EXISTS 'privatemessages'@'localhost' IDENTIFIED BY 'privatemessages';
GRANT ALL PRIVILEGES ON privatemessages.* TO 'privatemessages'@'localhost';"
