// Lernwelt's speech calls for portal pages, run at document start after native-bridge.js: adds
// speechAvailability, speechSpeak and speechStop to window.BraroRenNative over the same transport.
(function () {
  'use strict';
  var bridge = window.BraroRenNative;
  if (!bridge) return;

  bridge.speechAvailability = function () {
    return bridge._call('speechAvailability', {});
  };

  // options: text, language, and optionally voiceURI, rate, pitch and volume. onEvent gets every
  // reply (start, boundary, end, error); the promise resolves with the one that has final true.
  bridge.speechSpeak = function (options, onEvent) {
    var fields = { text: options.text, language: options.language || 'de' };
    ['voiceURI', 'rate', 'pitch', 'volume'].forEach(function (key) {
      if (options[key] !== undefined) fields[key] = options[key];
    });
    return bridge._call('speechSpeak', fields, onEvent);
  };

  bridge.speechStop = function (targetId) {
    return bridge._call('speechStop', { targetId: targetId });
  };
})();
