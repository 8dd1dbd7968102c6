// STAND-IN for the spiget API (https://api.spiget.org), which the plugin's update check calls and which these
// machines can't reach. An HTTPS server on 127.0.0.1:443 that answers GET /v2/resources/30398/versions and
// /v2/resources/30398/updates (whatever the query string) with the JSON arrays in versions.json and updates.json
// of its data folder. At start it makes a key and a certificate for api.spiget.org with keytool, a trust store
// that holds the certificate and a hosts file that maps api.spiget.org to 127.0.0.1, and prints the JVM flags
// that point the server at it.
//   node stubs/spiget/server.js [data folder, default: this folder] [work folder, default: run/spiget]
const { execFileSync } = require('node:child_process')
const fs = require('node:fs')
const https = require('node:https')
const path = require('node:path')

const password = 'spiget-stand-in'
const files = { '/v2/resources/30398/versions': 'versions.json', '/v2/resources/30398/updates': 'updates.json' }

function keys (work) {
  fs.mkdirSync(work, { recursive: true })
  const keytool = (...args) => execFileSync('keytool', [...args, '-storepass', password, '-noprompt'], { stdio: 'pipe' })
  for (const name of ['key.p12', 'trust.p12', 'spiget.cer']) fs.rmSync(path.join(work, name), { force: true })
  keytool('-genkeypair', '-alias', 'spiget', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '2', '-dname',
    'CN=api.spiget.org', '-ext', 'SAN=dns:api.spiget.org', '-storetype', 'PKCS12', '-keystore', path.join(work, 'key.p12'))
  keytool('-exportcert', '-alias', 'spiget', '-keystore', path.join(work, 'key.p12'), '-file', path.join(work, 'spiget.cer'))
  keytool('-importcert', '-alias', 'spiget', '-file', path.join(work, 'spiget.cer'), '-storetype', 'PKCS12',
    '-keystore', path.join(work, 'trust.p12'))
  fs.writeFileSync(path.join(work, 'hosts'), '127.0.0.1 api.spiget.org\n')
  return fs.readFileSync(path.join(work, 'key.p12'))
}

// starts the stand-in; resolves with the JVM flags for the server and the HTTPS server itself
function start (data = __dirname, work = path.join(__dirname, '..', '..', 'run', 'spiget')) {
  const server = https.createServer({ pfx: keys(work), passphrase: password }, (req, res) => {
    const file = files[req.url.split('?')[0]]
    if (req.method !== 'GET' || !file) {
      res.writeHead(404).end()
      return
    }
    res.writeHead(200, { 'Content-Type': 'application/json' }).end(fs.readFileSync(path.join(data, file)))
  })
  const jvmArgs = ['-Djdk.net.hosts.file=' + path.join(work, 'hosts'), '-Djavax.net.ssl.trustStore=' + path.join(work, 'trust.p12'),
    '-Djavax.net.ssl.trustStorePassword=' + password]
  return new Promise((resolve) => server.listen(443, '127.0.0.1', () => resolve({ jvmArgs, server })))
}

module.exports = { start }

if (require.main === module) {
  start(process.argv[2] && path.resolve(process.argv[2]), process.argv[3] && path.resolve(process.argv[3]))
    .then(({ jvmArgs }) => console.log('spiget stand-in on https://127.0.0.1:443; start the server with:\n' +
      'node test/server.js ' + jvmArgs.join(' ')))
}
