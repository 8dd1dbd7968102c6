const { test, before, after } = require('node:test')
const assert = require('node:assert')
const fs = require('node:fs')
const path = require('node:path')
const { startServer, spawns, at, connect, until, sidebar } = require('./server')

let server, alice
before(async () => {
  server = await startServer()
  alice = await connect(server, 'alice')
  server.send('op alice')
  await server.waitFor(/Opped alice/)
})
after(() => server.stop())

async function arena (name) {
  server.send('tp alice 10 4 10')
  await at(alice, spawns.red)
  await alice.command('/tdm create ' + name, /was created!$/)
  await alice.command(`/tdm edit ${name} red_spawn`, /^red_spawn set/)
  server.send('tp alice -10 4 -10')
  await at(alice, spawns.blue)
  await alice.command(`/tdm edit ${name} blue_spawn`, /^blue_spawn set/)
}
// adds an item to the kit or the shop from alice's hand
async function add (item, command) {
  server.send('clear alice')
  server.send(`give alice ${item} 1`)
  await until(() => alice.heldItem && alice.heldItem.name === item, item)
  await alice.command(command, /^added item!/)
}

test('/tdm reload applies a changed winkillcount and keeps what was made before and after it', async () => {
  await arena('arena1')
  await add('diamond_sword', '/tdm dk add 1')
  await add('iron_sword', '/tdm shop add 10')
  const config = path.join(server.dir, 'plugins', 'TeamDeathMatch', 'config.yml')
  fs.writeFileSync(config, fs.readFileSync(config, 'utf8').replace('winkillcount: 100', 'winkillcount: 5'))
  await alice.command('/tdm reload', /^reloaded configs!$/)
  await arena('arena2')
  await add('golden_apple', '/tdm dk add 2')
  await add('arrow', '/tdm shop add 5')
  await alice.command('/tdm join arena1', /^Player alice joined team red!$/)
  await until(() => sidebar(alice).includes('5 needed to win the match!    '), 'the new winkillcount')
  await alice.command('/tdm leave', /^Player alice left the red team!$/)
})

test('after /tdm save a deleted arena stays deleted', async () => {
  alice.chat('/tdm save')
  await alice.command('/tdm delete arena2', /^Arena was deleted!$/)
  await alice.command('/tdm join arena2', /^Arena not found!$/)
})

test('arenas, the kit and the shop are written at the stop and back after the next start', async () => {
  await alice.command('/tdm create arena3', /was created!$/) // its spawns are not set
  await server.stop()
  assert.match(server.file('arenas.yml'), /^arenas:\n- arena1\n- arena3\narena:\n/)
  server = await startServer({ dir: server.dir })
  alice = await connect(server, 'alice')
  server.send('clear alice')
  await until(() => !alice.heldItem, 'an empty hand')
  await alice.command('/tdm join arena1', /^Player alice joined team red!$/)
  await at(alice, spawns.red)
  await until(() => sidebar(alice).includes('5 needed to win the match!    '), 'the winkillcount')
  await until(() => alice.inventory.slots[36] && alice.inventory.slots[37], 'the kit')
  assert.deepStrictEqual([alice.inventory.slots[36].name, alice.inventory.slots[37].name], ['diamond_sword', 'golden_apple'])
  await alice.command('/tdm leave', /^Player alice left the red team!$/)
  await alice.command('/tdm join arena2', /^Arena not found!$/)
  const shop = await alice.open('/tdm shop edit')
  assert.deepStrictEqual(shop.slots.slice(0, 2).map((item) => item.name).sort(), ['arrow', 'iron_sword'])
  alice.closeWindow(shop)
})
