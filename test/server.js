// Test harness: starts a real CraftBukkit 1.8.8 server with the built plugin and connects real 1.8.8 clients.
// Run directly (`node test/server.js [JVM flags]`) it starts the server in run/ with the console on standard input.
const { spawn } = require('node:child_process')
const fs = require('node:fs')
const net = require('node:net')
const os = require('node:os')
const path = require('node:path')
const { Vec3 } = require('vec3')

const root = path.join(__dirname, '..')
const serverJar = path.join(root, 'target', 'server', 'craftbukkit.jar')
const pluginJar = path.join(root, 'target', 'TeamDeathMatch.jar')

function freePort () {
  return new Promise((resolve) => {
    const s = net.createServer().listen(0, '127.0.0.1', () => {
      const { port } = s.address()
      s.close(() => resolve(port))
    })
  })
}

const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms))

async function until (check, what, timeout = 20000) {
  const end = Date.now() + timeout
  for (;;) {
    const found = check()
    if (found) return found
    if (Date.now() > end) throw new Error('timed out waiting for ' + what)
    await sleep(50)
  }
}

// Lays out a server folder: eula, server.properties, the plugin, and optionally files of the plugin's (config.yml...).
async function prepare (dir, { files = {}, port } = {}) {
  fs.mkdirSync(path.join(dir, 'plugins', 'TeamDeathMatch'), { recursive: true })
  fs.writeFileSync(path.join(dir, 'eula.txt'), 'eula=true\n')
  if (!fs.existsSync(path.join(dir, 'server.properties')) || port) {
    fs.writeFileSync(path.join(dir, 'server.properties'), [
      'online-mode=false', 'server-ip=127.0.0.1', 'server-port=' + (port || 25565), 'level-type=FLAT',
      'generate-structures=false', 'spawn-monsters=false', 'spawn-animals=false', 'spawn-npcs=false'
    ].join('\n') + '\n')
  }
  fs.copyFileSync(pluginJar, path.join(dir, 'plugins', 'TeamDeathMatch.jar'))
  for (const name in files) fs.writeFileSync(path.join(dir, 'plugins', 'TeamDeathMatch', name), files[name])
}

function java (dir, jvmArgs, stdio) {
  return spawn('java', ['-Xmx1G', ...jvmArgs, '-cp', serverJar, 'org.bukkit.craftbukkit.Main', '--nojline'], { cwd: dir, stdio })
}

// Starts a server in `dir` (a fresh folder by default) and resolves once it is ready.
async function startServer ({ files, dir, jvmArgs = [] } = {}) {
  dir = dir || fs.mkdtempSync(path.join(os.tmpdir(), 'tdm-'))
  const port = await freePort()
  await prepare(dir, { files, port })
  const proc = java(dir, jvmArgs, ['pipe', 'pipe', 'pipe'])
  process.on('exit', () => proc.kill('SIGKILL'))
  const server = {
    dir,
    port,
    log: '',
    send: (command) => proc.stdin.write(command + '\n'),
    // waits for a log line matching `re` after the offset `from`
    waitFor: (re, from = 0, timeout) => until(() => server.log.slice(from).match(re), re, timeout),
    file: (name) => fs.readFileSync(path.join(dir, 'plugins', 'TeamDeathMatch', name), 'utf8'),
    bots: [],
    stop: async () => {
      for (const bot of server.bots) bot.quit()
      if (proc.exitCode === null) {
        server.send('stop')
        await new Promise((resolve) => proc.once('exit', resolve))
      }
    }
  }
  proc.stdout.on('data', (d) => { server.log += d })
  proc.stderr.on('data', (d) => { server.log += d })
  await server.waitFor(/Done \(/, 0, 90000)
  return server
}

// Connects a 1.8.8 client; `bot.lines` collects the chat lines it reads.
async function connect (server, username) {
  const mineflayer = require('mineflayer')
  const bot = mineflayer.createBot({ host: '127.0.0.1', port: server.port, username, version: '1.8.8', auth: 'offline' })
  server.bots.push(bot)
  bot.lines = []
  bot.on('messagestr', (line) => bot.lines.push(line))
  await new Promise((resolve, reject) => { bot.once('spawn', resolve); bot.once('error', reject); bot.once('kicked', reject) })
  bot.physicsEnabled = false
  bot.on('error', () => {}) // the connection is reset when the server stops
  // waits for a chat line matching `re` read after the index `from`
  bot.waitLine = (re, from = 0, timeout) => until(() => bot.lines.slice(from).find((l) => re.test(l)), re, timeout)
  // runs a command and waits for the answer matching `re`
  bot.command = (command, re) => {
    const from = bot.lines.length
    bot.chat(command)
    return bot.waitLine(re, from)
  }
  // runs a command, or clicks a slot of the open inventory, that opens an inventory; resolves with it once
  // its slots have arrived
  bot.open = async (commandOrSlot) => {
    const opened = new Promise((resolve) => bot.once('windowOpen', resolve))
    if (typeof commandOrSlot === 'string') bot.chat(commandOrSlot)
    else bot.clickWindow(commandOrSlot, 0, 0).catch(() => {})
    const window = await opened
    await sleep(300)
    window.plainTitle = plain(JSON.parse(window.title))
    return window
  }
  // clicks the given empty slots and the last slot of its own inventory: the window stays open
  bot.stray = async (window, ...empty) => {
    for (const slot of [...empty, window.inventoryStart + 26]) bot.clickWindow(slot, 0, 0).catch(() => {})
    await sleep(500)
    if (bot.currentWindow !== window) throw new Error('the window ' + window.plainTitle + ' was closed')
  }
  return bot
}

// the attacker hits the victim, brought next to him, until he dies; resolves once he has respawned
async function kill (server, attacker, victim) {
  server.send(`tp ${victim.username} ${attacker.username}`)
  await until(() => victim.entity.position.distanceTo(attacker.entity.position) < 1, 'the victim')
  let dead = false
  victim.once('death', () => { dead = true })
  const respawned = new Promise((resolve) => victim.once('spawn', resolve))
  for (let hits = 0; !dead && hits < 20; hits++) {
    attacker._client.write('use_entity', { target: victim.entity.id, mouse: 1 })
    await sleep(600)
  }
  await respawned
}

// starts a server with alice, an op, and bob on it
async function startGame (options) {
  const server = await startServer(options)
  const alice = await connect(server, 'alice')
  const bob = await connect(server, 'bob')
  server.send('op alice')
  await server.waitFor(/Opped alice/)
  return { server, alice, bob }
}

// arenas.yml with arena1: its red spawn at 10.5 4 10.5, its blue spawn at -9.5 4 -9.5
const arenas = 'arenas:\n- arena1\narena:\n  arena1:\n    red_spawn: world:10.5:4.0:10.5:0.0:0.0\n' +
  '    blue_spawn: world:-9.5:4.0:-9.5:0.0:0.0\n'

const spawns = { red: new Vec3(10.5, 4, 10.5), blue: new Vec3(-9.5, 4, -9.5) }

// waits until the bot stands at `where`
const at = (bot, where) => until(() => bot.entity.position.distanceTo(where) < 1, bot.username + ' at ' + where)

const plain = (text) => text.replace(/§./g, '')

// the lines of the bot's sidebar, top first, without colour codes
function sidebar (bot) {
  const board = bot.scoreboard.sidebar
  return board ? board.items.sort((a, b) => b.value - a.value).map((i) => plain(i.name)) : []
}

module.exports = { startServer, startGame, arenas, spawns, at, connect, until, sleep, sidebar, plain, kill }

if (require.main === module) {
  const dir = path.join(root, 'run')
  prepare(dir).then(() => java(dir, process.argv.slice(2), 'inherit').on('exit', (code) => process.exit(code)))
}
