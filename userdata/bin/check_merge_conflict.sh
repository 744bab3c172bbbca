#!/bin/sh
# Lists the files with unresolved merge conflicts in the git repository that holds the file $1,
# one absolute path a line (FlowchartsGitUtils.checkForMergeConflictInGit).
cd "$(dirname "$1")" || exit 1
top=$(git rev-parse --show-toplevel) || exit 1
git diff --name-only --diff-filter=U | sed "s|^|$top/|"
