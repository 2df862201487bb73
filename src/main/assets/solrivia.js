// Page side of the creative <-> SDK channel, run when the creative has loaded: window.solrivia
// takes commands from the SDK and sends the creative's own through the "solriviaBridge" interface.
(function () {
  var handlers = [];
  window.solrivia = {
    receiveCommand: function (action, payload) {
      handlers.forEach(function (handler) { handler(action, payload); });
    },
    onCommand: function (handler) { handlers.push(handler); },
    sendCommand: function (action, payload) { solriviaBridge.sendCommand(action, payload || ''); },
    close: function () { solriviaBridge.close(); },
    setNativeCloseVisible: function (visible) { solriviaBridge.setNativeCloseVisible(!!visible); },
    switchScene: function (scene) { solriviaBridge.switchScene(scene); }
  };
})();
