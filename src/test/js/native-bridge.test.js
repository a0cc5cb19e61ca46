// Job 13: the joined asset scripts, as MainActivity joins them, give a portal page BraroRenNative.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const assets = path.join(__dirname, '../../main/assets');
const script = fs.readFileSync(path.join(assets, 'native-bridge.js'), 'utf8') + '\n'
    + fs.readFileSync(path.join(assets, 'native-speech.js'), 'utf8');

test('the page gets its policy and a speech call posts its message and streams the replies', async () => {
  const posted = [];
  const window = { _BraroRenNativeTransport: { postMessage: (message) => posted.push(message) } };
  vm.runInNewContext(script, { window });
  const bridge = window.BraroRenNative;
  assert.strictEqual(bridge.pagePolicy(), '{}');
  window.BraroRenNativePolicy = { present: false, blocked: false, camera: true, other: 1 };
  assert.deepStrictEqual(JSON.parse(bridge.pagePolicy()), { present: false, blocked: false, camera: true });

  const events = [];
  const spoken = bridge.speechSpeak({ text: 'Hallo', language: 'de-DE', rate: 1.2 },
      (reply) => events.push(reply.event));
  const message = JSON.parse(posted[0]);
  assert.match(message.id, /^[A-Za-z0-9_-]{1,80}$/);
  assert.deepStrictEqual(message, { id: message.id, action: 'speechSpeak', text: 'Hallo', language: 'de-DE', rate: 1.2 });
  const reply = (fields) => window._BraroRenNativeTransport.onmessage(
      { data: JSON.stringify(Object.assign({ id: message.id, ok: true }, fields)) });
  reply({ event: 'start' });
  reply({ event: 'end', final: true });
  assert.strictEqual(JSON.stringify(await spoken),
      JSON.stringify({ id: message.id, ok: true, event: 'end', final: true }));
  assert.deepStrictEqual(events, ['start', 'end']);
});
