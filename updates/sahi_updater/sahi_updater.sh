#!/bin/sh
# Applies an unzipped update, or rolls one back (VersionUpdater runs it with these arguments):
#   $1 install folder   $2 unzipped update (or the backup to roll back to)   $3 backup folder
#   $4 rollback   $5 userdata   $6 H2 database file   $7 modes, "/" separated
#   $8 running from Proxy   $9 the server's stop URL   $10 on a Mac   $11 move support jars
#   $12 updater files in the update
# net.sf.torlevia.installer.ApplyUpdates does the work, on the classpath the README's start uses
# (target/classes and target/cp.txt under the install folder). It runs on its own, since it stops
# the server first; its output goes to <userdata>/logs/sahi_updater.log.
mkdir -p "$5/logs"
nohup java -cp "$1/target/classes:$(cat "$1/target/cp.txt")" -DsahiDir="$1" -DupdatesDir="$2" -DbackupDir="$3" -Drollback="$4" \
	-DuserdataDir="$5" -DdbFileName="$6" -DavailableModes="$7" -DisRunningFromProxy="$8" -DstopSahiURL="$9" \
	-DmoveSupportJars="${11}" net.sf.torlevia.installer.ApplyUpdates > "$5/logs/sahi_updater.log" 2>&1 &
