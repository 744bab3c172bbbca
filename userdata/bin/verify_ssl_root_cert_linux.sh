#!/bin/sh
# Checks that the root CA under userdata/certgen/X509CA/ca/ is in the user's NSS database
# (~/.pki/nssdb, which Chromium reads) and trusted there to sign websites' certificates: certutil
# then prints "certutil: certificate is valid".
CA="$(dirname "$0")/../certgen/X509CA/ca/new_ca.crt"
DB="sql:$HOME/.pki/nssdb"
[ -f "$CA" ] || { echo "$CA not found"; exit 1; }
BODY=$(grep -v -- ----- "$CA" | tr -d '\r\n')
certutil -L -n "Torlevia Root CA" -a -d "$DB" | tr -d '\r\n' | grep -qF "$BODY" || { echo "$CA is not in $DB"; exit 1; }
certutil -V -n "Torlevia Root CA" -u L -d "$DB"
