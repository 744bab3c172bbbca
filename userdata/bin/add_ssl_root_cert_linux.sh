#!/bin/sh
# Adds the root CA under userdata/certgen/X509CA/ca/ to the user's NSS database (~/.pki/nssdb,
# which Chromium reads), trusted to sign websites' certificates, with NSS's certutil (Debian's
# libnss3-tools); certutil makes the database if there is none. Prints nothing when it succeeds.
CA="$(dirname "$0")/../certgen/X509CA/ca/new_ca.crt"
mkdir -p "$HOME/.pki/nssdb"
certutil -A -n "Torlevia Root CA" -t "C,," -i "$CA" -d "sql:$HOME/.pki/nssdb"
