const { test, before, after } = require('node:test')
const assert = require('node:assert')
const fs = require('node:fs')
const path = require('node:path')
const { startGame, arenas, until } = require('./server')

let server, alice, bob
before(async () => ({ server, alice, bob } = await startGame({ files: { 'arenas.yml': arenas } })))
after(() => server.stop())

// gives alice an item and adds it to the kit's hotbar slot
async function add (item, slot) {
  server.send('clear alice')
  server.send(`give alice ${item} 1`)
  await until(() => alice.heldItem && alice.heldItem.name === item, item)
  await alice.command('/tdm dk add ' + slot, /^added item!$/)
}
const names = (window) => window.slots.slice(0, 18).map((item) => item.name)

test('/tdm dk add puts the item in hand into a hotbar slot of the kit', async () => {
  await add('diamond_sword', 1)
  await add('golden_apple', 2)
  await add('iron_helmet', 9)
  await alice.command('/tdm dk add one', /^please enter a number!$/)
  server.send('clear alice')
  await until(() => !alice.heldItem, 'an empty hand')
  await alice.command('/tdm dk add 3', /^You can't add air to the kit!$/)
  const kit = await alice.open('/tdm dk edit')
  assert.strictEqual(kit.plainTitle, 'Edit kit')
  assert.deepStrictEqual(names(kit).slice(0, 3), ['diamond_sword', 'golden_apple', 'stained_glass_pane'])
  assert.strictEqual(names(kit)[8], 'iron_helmet')
  alice.closeWindow(kit)
})

test('the kit editor moves, renames, deletes and saves items', async () => {
  await alice.open('/tdm dk edit')
  let options = await alice.open(0)
  assert.deepStrictEqual(options.slots.slice(0, 9).map((item) => item && item.customName.replace(/§./g, '')),
    ['Delete', 'Move', 'Rename', null, null, null, null, null, 'Accept'])
  await alice.open(1) // Move
  let kit = await alice.open(4) // to the fifth hotbar slot
  assert.deepStrictEqual(names(kit).slice(0, 5), ['stained_glass_pane', 'golden_apple', 'stained_glass_pane',
    'stained_glass_pane', 'diamond_sword'])
  await alice.open(4)
  const rename = alice.waitLine(/^To Rename please enter new name in chat!$/, alice.lines.length)
  alice.clickWindow(2, 0, 0).catch(() => {})
  await rename
  const from = bob.lines.length
  const renamed = new Promise((resolve) => alice.once('windowOpen', resolve))
  await alice.command('&cBlade', /^Renamed to Blade$/)
  kit = await renamed
  await until(() => kit.slots[4].customName, 'the name')
  assert.strictEqual(kit.slots[4].customName, '§r§cBlade')
  await alice.open(1) // the golden apple
  kit = await alice.open(0) // Delete
  assert.strictEqual(names(kit)[1], 'stained_glass_pane')
  await alice.open(4)
  kit = await alice.open(8) // Accept
  alice.closeWindow(kit)
  const saved = server.file('defaultkit.yml')
  assert.match(saved, /amount: 2\n/)
  assert.match(saved, /place: 4\n  item:\n    type: 276\n    amount: 1\n    damage: '0'\n    data: '0'\n    displayname: '&r&cBlade'/)
  assert.doesNotMatch(saved, /type: 322/)
  assert.ok(!bob.lines.some((line) => line.includes('Blade')), 'the new name is not shown in chat')
  assert.ok(!alice.lines.some((line) => line.includes('&cBlade')), 'the new name is not shown in chat')
  assert.strictEqual(from, bob.lines.length)
})

test('a player who joins an arena gets the kit, armour into the armour slots', async () => {
  await bob.command('/tdm join arena1', /^Player bob joined team red!$/)
  await until(() => bob.inventory.slots[40], 'the kit')
  assert.strictEqual(bob.inventory.slots[40].name, 'diamond_sword')
  assert.strictEqual(bob.inventory.slots[40].customName, '§r§cBlade')
  await until(() => bob.inventory.slots[5], 'the helmet')
  assert.strictEqual(bob.inventory.slots[5].name, 'iron_helmet')
  assert.strictEqual(bob.inventory.slots[44], null)
  await bob.command('/tdm leave', /^Player bob left the red team!$/)
})

test('/tdm apply reads defaultkit.yml and shop.yml edited by hand', async () => {
  const folder = path.join(server.dir, 'plugins', 'TeamDeathMatch')
  fs.writeFileSync(path.join(folder, 'defaultkit.yml'), server.file('defaultkit.yml').replace('type: 276', 'type: 267'))
  fs.writeFileSync(path.join(folder, 'shop.yml'), "amount: 1\n'0':\n  price: 7\n  item:\n    type: 260\n    amount: 1\n" +
    "    damage: '0'\n    data: '0'\n    displayname: ''\n    enchantments: []\n    lore: []\n")
  await alice.command('/tdm apply', /^Changes have been applied!$/)
  const kit = await alice.open('/tdm dk edit')
  assert.strictEqual(names(kit)[4], 'iron_sword')
  alice.closeWindow(kit)
  const shop = await alice.open('/tdm shop edit')
  assert.strictEqual(shop.slots[0].name, 'apple')
  alice.closeWindow(shop)
})

test('clicks in her own inventory, and options closed without a choice, change nothing', async () => {
  server.send('replaceitem entity alice slot.inventory.26 stick') // her inventory's last slot
  await until(() => alice.inventory.slots[35], 'the stick')
  await alice.stray(await alice.open('/tdm dk edit'))
  alice.closeWindow(await alice.open(4)) // the sword's options, closed
  await alice.open('/tdm dk edit')
  const options = await alice.open(8) // the helmet's options
  assert.match(options.plainTitle, /^Item: /)
  await alice.stray(options)
  await alice.stray(await alice.open(1)) // Move
  assert.deepStrictEqual(names(await alice.open(7)).slice(4, 9), ['iron_sword', 'stained_glass_pane',
    'stained_glass_pane', 'iron_helmet', 'stained_glass_pane'])
  assert.doesNotMatch(server.log, /at deathmatch\.spigot/)
})
