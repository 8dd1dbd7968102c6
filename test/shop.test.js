const { test, before, after } = require('node:test')
const assert = require('node:assert')
const { startGame, arenas, until, sidebar, plain, kill } = require('./server')

let server, alice, bob
before(async () => ({ server, alice, bob } = await startGame({ files: { 'arenas.yml': arenas } })))
after(() => server.stop())

// the top inventory's items by plain name (or item name), with their slots
const slotOf = (window, name) => window.slots.slice(0, window.inventoryStart)
  .findIndex((item) => item && (item.customName ? plain(item.customName) : item.name) === name)

test('/tdm shop add puts the item in hand up for sale', async () => {
  for (const [give, name, price] of [['diamond_sword 1 0 {display:{Name:"Blade"}}', 'diamond_sword', 30],
    ['golden_apple 1', 'golden_apple', 10], ['arrow 1', 'arrow', 5]]) {
    server.send('clear alice')
    server.send('give alice ' + give)
    await until(() => alice.heldItem && alice.heldItem.name === name, name)
    await alice.command('/tdm shop add ' + price, new RegExp(`^added item! price is ${price}$`))
  }
  await alice.command('/tdm shop add ten', /^please enter a number!$/)
  server.send('clear alice')
  await until(() => !alice.heldItem, 'an empty hand')
  await alice.command('/tdm shop add 3', /^You can't add air to the shop!$/)
})

test('the shop editor changes prices, renames and deletes items', async () => {
  server.send('replaceitem entity alice slot.inventory.26 stick')
  await until(() => alice.inventory.slots[35], 'the stick')
  const changePrice = async (name, clicks, preview) => {
    await alice.stray(await alice.open('/tdm shop edit'), 8)
    const options = await alice.open(slotOf(alice.currentWindow, name))
    assert.match(options.plainTitle, /^Shopitem: /)
    await alice.stray(options, 4)
    const prices = await alice.open(2)
    await alice.stray(prices, 0)
    assert.strictEqual(plain(prices.slots[4].customName), 'Preview ' + (name === 'arrow' ? 5 : name === 'golden_apple' ? 10 : 30) + '$')
    for (const slot of clicks) {
      const before = prices.slots[4].customName
      await alice.clickWindow(slot, 0, 0).catch(() => {})
      await until(() => prices.slots[4].customName !== before, 'the preview')
    }
    assert.strictEqual(plain(prices.slots[4].customName), `Preview ${preview}$`)
    return alice.open(8) // Accept
  }
  let shop = await changePrice('Blade 30$', [6, 3], 39) // +10, -1
  assert.notStrictEqual(slotOf(shop, 'Blade 39$'), -1)
  shop = await changePrice('golden_apple', [5], 11) // +1
  await alice.open(slotOf(shop, 'Blade 39$'))
  const rename = alice.waitLine(/^To Rename please enter new name in chat!$/, alice.lines.length)
  alice.clickWindow(1, 0, 0).catch(() => {})
  await rename
  const renamed = new Promise((resolve) => alice.once('windowOpen', resolve))
  await alice.command('&cSabre', /^Renamed to Sabre$/)
  shop = await renamed
  await until(() => slotOf(shop, 'Sabre 39$') !== -1, 'the new name')
  await alice.open(slotOf(shop, 'arrow'))
  shop = await alice.open(0) // Delete
  assert.strictEqual(slotOf(shop, 'arrow'), -1)
  await alice.open(slotOf(shop, 'golden_apple'))
  alice.closeWindow(await alice.open(8)) // Accept: writes shop.yml
  const saved = server.file('shop.yml')
  assert.match(saved, /^amount: 2\n/)
  assert.match(saved, /price: 39\n  item:\n    type: 276\n    amount: 1\n(.*\n){2}    displayname: '&cSabre 39\$'/)
  assert.match(saved, /price: 11\n  item:\n    type: 322\n    amount: 1\n/)
  assert.doesNotMatch(server.log, /at deathmatch\.spigot/)
})

test('players buy items with the money of their kills', async () => {
  await bob.command('/tdm shop', /^The shop is only accessable in arenas!$/)
  await alice.command('/tdm join arena1', /^Player alice joined team red!$/)
  await bob.command('/tdm join arena1', /^Player bob joined team blue!$/)
  server.send('give alice diamond_sword 1')
  await until(() => alice.heldItem, 'a sword')
  for (let i = 0; i < 3; i++) await kill(server, alice, bob)
  await until(() => sidebar(alice).includes('Your money: 60$'), 'the money')
  const shop = await alice.open('/tdm shop')
  const from = alice.lines.length
  await alice.stray(shop, 8)
  assert.deepStrictEqual(alice.lines.slice(from), [])
  alice.closeWindow(shop)
  assert.doesNotMatch(server.log, /at deathmatch\.spigot/)
  const buy = async (name, answer) => {
    const shop = await alice.open('/tdm shop')
    assert.strictEqual(shop.plainTitle, 'Shop')
    const from = alice.lines.length
    alice.clickWindow(slotOf(shop, name), 0, 0).catch(() => {})
    await alice.waitLine(answer, from)
  }
  await buy('Sabre 39$', /^You have successfully purchased an item for 39\$$/)
  await until(() => sidebar(alice).includes('Your money: 21$'), 'the money left')
  await until(() => alice.inventory.items().find((item) => item.customName === '§cSabre 39$'), 'the sabre')
  await buy('golden_apple', /^You have successfully purchased an item for 11\$$/)
  await until(() => sidebar(alice).includes('Your money: 10$'), 'the money left')
  await buy('Sabre 39$', /^You do not have enough money to purchase this item!$/)
  assert.ok(sidebar(alice).includes('Your money: 10$'))
})
