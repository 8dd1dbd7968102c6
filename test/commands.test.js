const { test, before, after } = require('node:test')
const assert = require('node:assert')
const { startGame, sleep } = require('./server')

let server, op, player
before(async () => ({ server, alice: op, bob: player } = await startGame()))
after(() => server.stop())

test('the plugin enables and writes config.yml with its defaults', () => {
  assert.match(server.log, /\[TeamDeathMatch\] Enabling TeamDeathMatch v1\.0/)
  assert.match(server.file('config.yml'), /winkillcount: 100\nautojoin: false\narenascoreboard: true/)
  for (const name of ['arenas.yml', 'defaultkit.yml', 'shop.yml']) server.file(name)
})

test('/tdm shows an op every command and an ordinary player join, leave and shop', async () => {
  const helpOf = async (bot) => {
    const from = bot.lines.length
    await bot.command('/tdm', /^\/tdm shop : buy items/)
    await sleep(500)
    return bot.lines.slice(from).filter((l) => l.startsWith('/tdm')).map((l) => l.split(' ').slice(0, 2).join(' '))
  }
  assert.deepStrictEqual(await helpOf(op), ['/tdm join', '/tdm leave', '/tdm create', '/tdm edit', '/tdm reload',
    '/tdm apply', '/tdm delete', '/tdm dk', '/tdm shop', '/tdm shop'])
  assert.deepStrictEqual(await helpOf(player), ['/tdm join', '/tdm leave', '/tdm shop'])
})

test('an ordinary player may not create an arena', async () => {
  await player.command('/tdm create x', /^You do not have access to this command!$/)
  await op.command('/tdm join x', /^Arena not found!$/)
})

test('the console is told that /tdm is for players', async () => {
  const from = server.log.length
  server.send('tdm')
  await server.waitFor(/This command can only be used by players!/, from)
})

test('an unknown subcommand points to the help', async () => {
  await player.command('/tdm dance', /^To see the list of commands use '\/tdm'!$/)
})
