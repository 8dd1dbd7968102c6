const { test } = require('node:test')
const assert = require('node:assert')
const fs = require('node:fs')
const os = require('node:os')
const path = require('node:path')
const { startServer, connect } = require('./server')
const spiget = require('../stubs/spiget/server')

// starts the spiget stand-in with the given versions, and a server pointed at it
async function serve (versions) {
  const data = fs.mkdtempSync(path.join(os.tmpdir(), 'spiget-'))
  fs.writeFileSync(path.join(data, 'versions.json'), JSON.stringify(versions.map((name) => ({ name }))))
  fs.writeFileSync(path.join(data, 'updates.json'), JSON.stringify(versions.map((name) => ({ title: 'Release ' + name }))))
  const api = await spiget.start(data, path.join(data, 'work'))
  const server = await startServer({ jvmArgs: api.jvmArgs })
  return { server, close: async () => { await server.stop(); api.server.close() } }
}

test('a newer version is told on the console and to ops who join', async (t) => {
  const { server, close } = await serve(['1.0', '2.0'])
  t.after(close)
  await server.waitFor(/\[TeamDeathMatch\] New update found!\nNew version: 2\.0\n/)
  let alice = await connect(server, 'alice')
  server.send('op alice')
  await server.waitFor(/Opped alice/)
  alice.quit()
  await server.waitFor(/alice left the game/)
  alice = await connect(server, 'alice')
  await alice.waitLine(/^download: https:\/\/www\.spigotmc\.org\/resources\/team-deathmatch-tdm\.30398\/$/)
  const notice = alice.lines.indexOf('New update found!')
  assert.deepStrictEqual(alice.lines.slice(notice, notice + 2), ['New update found!', 'New version: 2.0'])
  const bob = await connect(server, 'bob')
  await bob.command('/tdm dance', /^To see the list of commands use/)
  assert.ok(!bob.lines.some((line) => line.includes('update')))
})

test('no newer version: the console says so', async (t) => {
  const { server, close } = await serve(['0.9', '1.0'])
  t.after(close)
  await server.waitFor(/\[TeamDeathMatch\] No new updates found!/)
  assert.doesNotMatch(server.log, /New update found/)
})
