// Lernwelt's bridge for portal pages, run at document start: defines window.BraroRenNative over
// the app's _BraroRenNativeTransport. The page declares its policy in window.BraroRenNativePolicy,
// an object with the booleans present, blocked, microphone and camera.
(function () {
  'use strict';
  var transport = window._BraroRenNativeTransport;
  if (!transport || window.BraroRenNative) return;

  var pending = {};
  var count = 0;
  var streams = [];

  transport.onmessage = function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (error) { return; }
    var handler = reply && pending[reply.id];
    if (handler) handler(reply);
  };

  // Posts {id, action, ...fields} and hands each reply for that id to onReply; the promise
  // resolves with the reply that ends the call: one with final true, or one that is no event.
  function call(action, fields, onReply) {
    count += 1;
    var id = 'p' + Date.now().toString(36) + '-' + count;
    var message = { id: id, action: action };
    Object.keys(fields || {}).forEach(function (key) { message[key] = fields[key]; });
    var promise = new Promise(function (resolve) {
      pending[id] = function (reply) {
        if (onReply) onReply(reply);
        if (reply.final === true || !('event' in reply)) {
          delete pending[id];
          resolve(reply);
        }
      };
    });
    promise.id = id;
    transport.postMessage(JSON.stringify(message));
    return promise;
  }

  var media = window.navigator && window.navigator.mediaDevices;
  if (media && media.getUserMedia) {
    var getUserMedia = media.getUserMedia.bind(media);
    media.getUserMedia = function (constraints) {
      return getUserMedia(constraints).then(function (stream) {
        streams.push(stream);
        return stream;
      });
    };
  }

  function language(options) {
    return (options && options.language) || 'de';
  }

  window.BraroRenNative = {
    pagePolicy: function () {
      var declared = window.BraroRenNativePolicy;
      var policy = {};
      if (declared && typeof declared === 'object') {
        ['present', 'blocked', 'microphone', 'camera'].forEach(function (key) {
          if (key in declared) policy[key] = declared[key];
        });
      }
      return JSON.stringify(policy);
    },
    stopMedia: function () {
      streams.splice(0).forEach(function (stream) {
        stream.getTracks().forEach(function (track) { track.stop(); });
      });
    },
    availability: function (options) {
      return call('availability', { language: language(options) });
    },
    generate: function (options) {
      return call('generate', { language: language(options), messages: options.messages });
    },
    cancel: function (targetId) {
      return call('cancel', { targetId: targetId });
    },
    _call: call
  };
})();
