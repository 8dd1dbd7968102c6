const { test } = require('node:test')
const assert = require('node:assert')
const { Vec3 } = require('vec3')
const { startGame, arenas, spawns, at, until, sidebar, kill } = require('./server')

const files = (settings) => ({
  'config.yml': settings,
  'arenas.yml': arenas,
  // the default kit: a diamond sword in the first hotbar slot
  'defaultkit.yml': "amount: 1\n'0':\n  place: 0\n  item:\n    type: 276\n    amount: 1\n    damage: '0'\n" +
    "    data: '0'\n    displayname: ''\n    enchantments: []\n    lore: []\n"
})
let server, alice, bob

// alice (red) and bob (blue) join arena1 from where they stand
async function play (settings) {
  ;({ server, alice, bob } = await startGame({ files: files(settings) }))
  server.send('tp alice 0 4 0')
  server.send('tp bob 3 4 3')
  await at(bob, new Vec3(3.5, 4, 3.5))
  await alice.command('/tdm join arena1', /^Player alice joined team red!$/)
  await bob.command('/tdm join arena1', /^Player bob joined team blue!$/)
}

// the last kill wins: both are back where they joined, with no sidebar, and out of the arena
async function win (from) {
  for (const bot of [alice, bob]) await bot.waitLine(/^Team red wins the game!$/, from.get(bot))
  await at(alice, new Vec3(0.5, 4, 0.5))
  await until(() => sidebar(alice).length === 0, 'no sidebar')
  await bob.command('/tdm leave', /^You are not in a arena!$/)
  await alice.command('/tdm shop', /^The shop is only accessable in arenas!$/)
  assert.doesNotMatch(server.log, /at deathmatch\.spigot/)
}

test('a match: kills, money, respawn with the kit and a win', async (t) => {
  await play('winkillcount: 3\nautojoin: false\narenascoreboard: true\n')
  t.after(() => server.stop())
  await t.test('a kill of the other team counts for the killer and his team', async () => {
    server.send('clear bob')
    const from = bob.lines.length
    await kill(server, alice, bob)
    for (const bot of [alice, bob]) await bot.waitLine(/^Player alice killed bob!$/, bot === bob ? from : 0)
    await until(() => sidebar(alice).includes('Your money: 20$'), 'the money')
    assert.deepStrictEqual(sidebar(alice).slice(1), ['Kills:', '  Red: 1', '  Blue: 0', '3 needed to win the match!    ',
      'Your kills: 1', 'Your money: 20$'])
    await until(() => sidebar(bob).includes('  Red: 1'), "the red team's kill on bob's sidebar")
  })
  await t.test('the victim respawns at his spawn with the kit', async () => {
    await at(bob, spawns.blue)
    await until(() => bob.inventory.slots[36] && bob.inventory.slots[36].name === 'diamond_sword', 'the kit')
  })
  await t.test('a team that reaches winkillcount wins and the arena starts over', async () => {
    const from = new Map([[alice, alice.lines.length], [bob, bob.lines.length]])
    await kill(server, alice, bob)
    await kill(server, alice, bob)
    await win(from)
    await alice.command('/tdm join arena1', /^Player alice joined team red!$/)
    await until(() => sidebar(alice).includes('Your kills: 0') && sidebar(alice).includes('  Red: 0'), 'a new match')
  })
})

test('a match without the sidebar', async (t) => {
  await play('winkillcount: 1\nautojoin: false\narenascoreboard: false\n')
  t.after(() => server.stop())
  const from = new Map([[alice, alice.lines.length], [bob, bob.lines.length]])
  const respawned = new Promise((resolve) => bob.once('spawn', resolve))
  server.send('kill bob') // a death with no killer counts for no one
  await respawned
  await kill(server, alice, bob)
  await alice.waitLine(/^Player alice killed bob!$/)
  await win(from)
})
