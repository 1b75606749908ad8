// Stand-in for the app's own server behind https://api.example/talk-api/, which is not here. It answers
// FriendWorker's news poll and PushService's token upload for the users of a JSON data file that a person
// can edit (stubs/api-data.json, or the file given as the first argument), read again on every request.
// It serves HTTPS on 127.0.0.1:443 with a self-signed certificate for api.example (stubs/cert.sh).
//   node stubs/api-server.js [data.json]
const fs = require('fs');
const https = require('https');
const path = require('path');
const { execFileSync } = require('child_process');

const dataFile = process.argv[2] || path.join(__dirname, 'api-data.json');
const store = path.join(__dirname, 'api.p12');
if (!fs.existsSync(store)) execFileSync('bash', [path.join(__dirname, 'cert.sh')]);

const routes = {
  // {u, s, after} -> {news: the user's items, but those whose numeric id is not above after}
  '/talk-api/f/poll': (user, q) => ({ news: user.news.filter((n) => !(Number(n.id) <= Number(q.after))) }),
  // {u, s, token} -> the token is recorded for the user in the data file
  '/talk-api/f/fcm': (user, q, data) => {
    user.token = q.token;
    fs.writeFileSync(dataFile, JSON.stringify(data, null, 2) + '\n');
    return {};
  },
};

https.createServer({ pfx: fs.readFileSync(store), passphrase: 'acts2us' }, (req, res) => {
  let body = '';
  req.on('data', (c) => { body += c; });
  req.on('end', () => {
    const route = req.method === 'POST' && routes[req.url];
    let status = 404;
    let out = {};
    try {
      if (route) {
        const q = JSON.parse(body);
        const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
        const user = Object.hasOwn(data.users, q.u) ? data.users[q.u] : null;
        if (!user || user.s !== q.s) status = 403;
        else { out = route(user, q, data); status = 200; }
      }
    } catch (e) { status = 400; out = { error: e.message }; }
    res.writeHead(status, { 'Content-Type': 'application/json' }).end(JSON.stringify(out));
  });
}).listen(443, '127.0.0.1', () => console.log(`api.example stand-in on 127.0.0.1:443 with ${dataFile}`));
