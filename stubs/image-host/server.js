// Stand-in for the image host (http://www.sample-host.example) the app loads
// images from: GET /images/<imageId> answers the file <imageId> (or <imageId>.png,
// .jpg, .jpeg, .gif, .webp) from IMAGE_DIR, which runs and tests fill; 404 when missing.
'use strict';

const fs = require('fs');
const http = require('http');
const path = require('path');

const PORT = Number(process.env.IMAGE_HOST_PORT || 80);
const DIR = path.resolve(process.env.IMAGE_DIR || path.join(__dirname, '..', '..', 'target', 'images'));
const EXTS = ['', '.png', '.jpg', '.jpeg', '.gif', '.webp'];

// Content type from the file's first bytes, else from its name; image/png otherwise.
function contentType(file, head) {
  if (head[0] === 0xff && head[1] === 0xd8) return 'image/jpeg';
  if (head.toString('latin1', 0, 4) === 'GIF8') return 'image/gif';
  if (head.toString('latin1', 8, 12) === 'WEBP') return 'image/webp';
  if (/\.jpe?g$/i.test(file)) return 'image/jpeg';
  return 'image/png';
}

function findFile(id) {
  for (const ext of EXTS) {
    const file = path.join(DIR, id + ext);
    try {
      if (fs.statSync(file).isFile()) return file;
    } catch (e) { /* try the next name */ }
  }
  return null;
}

http.createServer((req, res) => {
  const m = /^\/images\/([^/?]+)/.exec(req.url);
  let id = null;
  try {
    id = m && decodeURIComponent(m[1]);
  } catch (e) { /* malformed escape: not found */ }
  const file = id && !id.includes('/') && !id.includes('\\') && !id.startsWith('.') ? findFile(id) : null;
  if (!file || (req.method !== 'GET' && req.method !== 'HEAD')) {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    return res.end('not found\n');
  }
  const data = fs.readFileSync(file);
  res.writeHead(200, { 'Content-Type': contentType(file, data.subarray(0, 12)), 'Content-Length': data.length });
  res.end(req.method === 'HEAD' ? undefined : data);
}).listen(PORT, '127.0.0.1', () => {
  console.log(`image host stand-in: http://127.0.0.1:${PORT}/images/<id> from ${DIR}`);
});
