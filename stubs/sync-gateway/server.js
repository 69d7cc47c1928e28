// Stand-in for the Couchbase Sync Gateway that the app replicates with
// (http://sync-server.example:4984/production). express-pouchdb over an
// in-memory PouchDB does the CouchDB-compatible work; this file only adds what
// Couchbase Lite 1.4's replicator asks beyond it: the _changes parameters it
// POSTs as a JSON body, and the channel filter sync_gateway/bychannel.
// Empty at start: runs and tests put documents in over HTTP
// (PUT /production/<id>, POST /production/_bulk_docs). Data lives in memory only.
'use strict';

const http = require('http');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-adapter-http'))
  .plugin(require('pouchdb-mapreduce'))
  .plugin(require('pouchdb-replication'))
  .defaults({ adapter: 'memory' });
const expressPouchDB = require('express-pouchdb');

const PORT = Number(process.env.SYNC_GATEWAY_PORT || 4984);
const DB = process.env.SYNC_GATEWAY_DB || 'production';
const USER = process.env.SYNC_GATEWAY_USER || 'mobileUser';
const PASSWORD = process.env.SYNC_GATEWAY_PASSWORD || 'YOUR_SYNC_PASSWORD';
const GOOD_AUTH = 'Basic ' + Buffer.from(USER + ':' + PASSWORD).toString('base64');

// Sync Gateway's channel filter: a document passes when its "channels" meet the
// channels asked for ("*" asks for all). Deletions carry no body, so they pass.
const BYCHANNEL = function (doc, req) {
  if (doc._deleted) return true;
  var asked = String(req.query.channels || '').split(',');
  var chans = [].concat(doc.channels || []);
  return chans.some(function (c) {
    return asked.indexOf('*') >= 0 || asked.indexOf(String(c)) >= 0;
  });
};

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

// Couchbase Lite sends the changes feed's options as a JSON body of POST _changes;
// express-pouchdb reads them from the query string only, so move them there.
function changesBodyToQuery(req, res, next) {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let body;
    try {
      body = raw.trim() ? JSON.parse(raw) : {};
    } catch (e) {
      return send(res, 400, { error: 'bad_request', reason: 'invalid JSON body' });
    }
    const url = new URL(req.url, 'http://localhost');
    for (const [key, value] of Object.entries(body)) {
      url.searchParams.set(key, typeof value === 'string' ? value : JSON.stringify(value));
    }
    req.method = 'GET';
    req.url = url.pathname + url.search;
    delete req.headers['content-length'];
    delete req.headers['content-type'];
    delete req.headers['transfer-encoding'];
    next();
  });
}

async function main() {
  const app = expressPouchDB({ mode: 'minimumForPouchDB' });
  await app.setPouchDB(PouchDB);
  const db = new PouchDB(DB);
  await db.put({
    _id: '_design/sync_gateway',
    filters: { bychannel: BYCHANNEL.toString() },
  });

  const server = http.createServer((req, res) => {
    const auth = req.headers.authorization;
    if (auth && auth !== GOOD_AUTH) {
      res.setHeader('WWW-Authenticate', 'Basic realm="' + DB + '"');
      return send(res, 401, { error: 'Unauthorized', reason: 'Invalid login' });
    }
    const path = req.url.split('?')[0];
    if (/\/_changes$/.test(path)) {
      // Heartbeat newlines of a long-poll must reach the client, not sit in gzip.
      delete req.headers['accept-encoding'];
      if (req.method === 'POST') return changesBodyToQuery(req, res, () => app(req, res));
    }
    app(req, res);
  });
  server.listen(PORT, '127.0.0.1', () => {
    console.log(`sync gateway stand-in: http://127.0.0.1:${PORT}/${DB}`);
  });
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
