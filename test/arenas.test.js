const { test, before, after } = require('node:test')
const assert = require('node:assert')
const { Vec3 } = require('vec3')
const { startServer, startGame, arenas, spawns, at, connect, until, sleep, sidebar } = require('./server')

let server, alice, bob

before(async () => ({ server, alice, bob } = await startGame()))
after(() => server.stop())

test('an op creates an arena, sets its spawns and deletes one', async () => {
  await alice.command('/tdm create arena1', /^Arena arena1 was created!$/)
  await alice.command('/tdm create arena1', /^Arena already exists!$/)
  await alice.command('/tdm create', /^usage: \/tdm create <name>$/)
  await alice.command('/tdm edit nowhere red_spawn', /^Arena not found!$/)
  for (const team of ['red', 'blue']) {
    server.send(`tp alice ${spawns[team].x} 4 ${spawns[team].z}`)
    await at(alice, spawns[team])
    await alice.command(`/tdm edit arena1 ${team}_spawn`, new RegExp(`^${team}_spawn set to current position for arena1$`))
  }
  await alice.command('/tdm create old', /^Arena old was created!$/)
  await alice.command('/tdm delete old', /^Arena was deleted!$/)
  await alice.command('/tdm join old', /^Arena not found!$/)
})

test('players join and leave an arena twice', async () => {
  server.send('tp alice 0 4 0')
  server.send('tp bob 3 4 3')
  await at(bob, new Vec3(3.5, 4, 3.5))
  for (let round = 0; round < 2; round++) {
    const first = round === 0 ? alice : bob
    const second = round === 0 ? bob : alice
    await first.command('/tdm join arena1', new RegExp(`^Player ${first.username} joined team red!$`))
    const from = first.lines.length
    await second.command('/tdm join', new RegExp(`^Player ${second.username} joined team blue!$`))
    await first.waitLine(new RegExp(`^Player ${second.username} joined team blue!$`), from)
    await at(first, spawns.red)
    await at(second, spawns.blue)
    await until(() => sidebar(second).length === 7, 'the sidebar')
    assert.deepStrictEqual(sidebar(second), ['You are on team blue!', 'Kills:', '  Red: 0', '  Blue: 0',
      '100 needed to win the match!    ', 'Your kills: 0', 'Your money: 0$'])
    const before = first.lines.length
    await second.command('/tdm leave', new RegExp(`^Player ${second.username} left the blue team!$`))
    await first.waitLine(new RegExp(`^Player ${second.username} left the blue team!$`), before)
    await until(() => sidebar(second).length === 0, 'no sidebar')
    const after = second.lines.length
    await first.command('/tdm leave', new RegExp(`^Player ${first.username} left the red team!$`))
    await sleep(500)
    assert.deepStrictEqual(second.lines.slice(after), [])
  }
  await at(bob, new Vec3(3.5, 4, 3.5))
  await at(alice, new Vec3(0.5, 4, 0.5))
  await bob.command('/tdm leave', /^You are not in a arena!$/)
  assert.doesNotMatch(server.log, /at deathmatch\.spigot/)
})

test('a player who quits the server leaves the arena', async () => {
  const carol = await connect(server, 'carol')
  await alice.command('/tdm join arena1', /^Player alice joined team red!$/)
  await carol.command('/tdm join arena1', /^Player carol joined team blue!$/)
  const from = alice.lines.length
  carol.quit()
  await alice.waitLine(/^Player carol left the blue team!$/, from)
  await alice.command('/tdm leave', /^Player alice left the red team!$/)
  assert.doesNotMatch(server.log, /at deathmatch\.spigot/)
})

test('blocks can not be broken or placed in an arena', async () => {
  server.send('give alice dirt 1')
  await until(() => alice.inventory.items().length, 'the dirt')
  await alice.command('/tdm join arena1', /^Player alice joined team red!$/)
  await at(alice, spawns.red)
  const ground = alice.blockAt(new Vec3(11, 3, 11))
  await alice.dig(ground, true)
  await alice.equip(alice.inventory.items().find((i) => i.name === 'dirt'), 'hand')
  await alice.placeBlock(alice.blockAt(new Vec3(10, 3, 11)), new Vec3(0, 1, 0)).catch(() => {})
  await sleep(500)
  assert.strictEqual(alice.blockAt(new Vec3(11, 3, 11)).name, 'grass')
  assert.strictEqual(alice.blockAt(new Vec3(10, 4, 11)).name, 'air')
  await alice.command('/tdm leave', /^Player alice left the red team!$/)
})

test('[DeathMatch] signs turn blue and join, open the shop and leave', async () => {
  server.send('tp alice 10 4 10')
  server.send('give alice sign 3')
  await until(() => alice.inventory.items().find((i) => i.name === 'sign') && alice.blockAt(new Vec3(12, 3, 8)), 'the signs')
  const lines = []
  alice._client.on('update_sign', (packet) => { if (packet.text1.includes('DeathMatch')) lines.push(packet.text1) })
  const place = async (x, z, command, arena) => {
    await alice.equip(alice.inventory.items().find((i) => i.name === 'sign'), 'hand')
    await alice.placeBlock(alice.blockAt(new Vec3(x, 3, z)), new Vec3(0, 1, 0))
    const sign = alice.blockAt(new Vec3(x, 4, z))
    alice._client.write('update_sign', { location: sign.position, text1: JSON.stringify('[DeathMatch]'),
      text2: JSON.stringify(command), text3: JSON.stringify(arena), text4: JSON.stringify('') })
    return sign
  }
  const join = await place(12, 10, 'join', 'arena1')
  const shop = await place(12, 12, 'shop', '')
  const leave = await place(12, 8, 'leave', '')
  await until(() => lines.length === 3, 'the signs from the server')
  for (const line of lines) assert.match(line, /"color":"blue","text":"\[DeathMatch\]"/)
  let from = alice.lines.length
  await alice.activateBlock(join)
  await alice.waitLine(/^Player alice joined team red!$/, from)
  const opened = new Promise((resolve) => alice.once('windowOpen', resolve))
  await alice.activateBlock(shop)
  assert.strictEqual((await opened).title, '"§6Shop"')
  alice.closeWindow(alice.currentWindow)
  from = alice.lines.length
  await alice.activateBlock(leave)
  await alice.waitLine(/^Player alice left the red team!$/, from)
})

test('each arena balances its own teams', async () => {
  await alice.command('/tdm create arena2', /^Arena arena2 was created!$/)
  for (const team of ['red', 'blue']) await alice.command(`/tdm edit arena2 ${team}_spawn`, /^\w+ set to current position/)
  await alice.command('/tdm join arena1', /^Player alice joined team red!$/)
  await bob.command('/tdm join arena2', /^Player bob joined team red!$/)
  await bob.command('/tdm leave', /^Player bob left the red team!$/)
  await alice.command('/tdm leave', /^Player alice left the red team!$/)
})

test('with autojoin a player who joins the server is put in an arena', async () => {
  const autojoin = await startServer({ files: {
    'config.yml': 'winkillcount: 100\nautojoin: true\narenascoreboard: true\n',
    'arenas.yml': arenas
  } })
  const dave = await connect(autojoin, 'dave')
  await dave.waitLine(/^Player dave joined team red!$/)
  await at(dave, spawns.red)
  await autojoin.stop()
})
