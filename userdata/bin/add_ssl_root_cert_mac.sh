#!/bin/sh
# Adds the root CA under userdata/certgen/X509CA/ca/ to the system keychain, trusted as a root
# (run with sudo, from this folder: CertificateImporter opens a Terminal for it).
security add-trusted-cert -d -r trustRoot -k /Library/Keychains/System.keychain "$(dirname "$0")/../certgen/X509CA/ca/new_ca.crt"
