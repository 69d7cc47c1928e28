#!/usr/bin/env bash
# Starts or stops the local stand-ins for the app's servers: the Couchbase Sync
# Gateway (stubs/sync-gateway) and the image host (stubs/image-host).
#   bash stubs/run.sh start   # installs node packages if missing, starts both, waits for the ports
#   bash stubs/run.sh stop
#   bash stubs/run.sh with CMD...   # starts both, runs CMD, stops both, exits with CMD's status
# Env: SYNC_GATEWAY_PORT (4984), IMAGE_HOST_PORT (80), IMAGE_DIR (target/images),
#      STUBS_RUN_DIR (target/stubs: pid files and logs).
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
repo="$(dirname "$here")"
export SYNC_GATEWAY_PORT="${SYNC_GATEWAY_PORT:-4984}"
export IMAGE_HOST_PORT="${IMAGE_HOST_PORT:-80}"
export IMAGE_DIR="${IMAGE_DIR:-$repo/target/images}"
run_dir="${STUBS_RUN_DIR:-$repo/target/stubs}"

stop_one() {
  local pid_file="$run_dir/$1.pid"
  [ -f "$pid_file" ] || return 0
  local pid; pid="$(cat "$pid_file")"
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f "$pid_file"
}

start_one() { # name port
  nohup node "$here/$1/server.js" >"$run_dir/$1.log" 2>&1 &
  echo $! >"$run_dir/$1.pid"
  for _ in $(seq 150); do
    kill -0 "$(cat "$run_dir/$1.pid")" 2>/dev/null || break
    # Ours is up once it logged that it listens and the port answers.
    if grep -q 'stand-in:' "$run_dir/$1.log" && (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null; then
      return 0
    fi
    sleep 0.2
  done
  echo "stubs: $1 did not come up on port $2" >&2
  cat "$run_dir/$1.log" >&2
  return 1
}

case "${1:-}" in
  start)
    mkdir -p "$run_dir" "$IMAGE_DIR"
    [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund --loglevel=error)
    stop_one sync-gateway; stop_one image-host
    start_one sync-gateway "$SYNC_GATEWAY_PORT"
    start_one image-host "$IMAGE_HOST_PORT"
    echo "stubs: sync gateway on 127.0.0.1:$SYNC_GATEWAY_PORT, image host on 127.0.0.1:$IMAGE_HOST_PORT serving $IMAGE_DIR"
    ;;
  stop)
    stop_one sync-gateway; stop_one image-host
    ;;
  with)
    shift
    trap 'bash "$here/run.sh" stop' EXIT
    bash "$here/run.sh" start
    "$@"
    ;;
  *)
    echo "usage: $0 start|stop|with CMD..." >&2; exit 2 ;;
esac
