#!/bin/sh
# Prints one side of the conflicted file $1 as git keeps it: $2 is 1 (base), 2 (local) or 3
# (remote) (FlowchartsGitUtils.getMergeConflictedFile).
cd "$(dirname "$1")" || exit 1
git show ":$2:./$(basename "$1")"
