// MRAID 3.0 shim served in place of mraid.js: window.mraid for the creative, backed by the
// native "jsBridge" interface. The native side calls mraid.onReady/onStateChange/... back.
(function () {
  var bridge = window.jsBridge;
  var listeners = {};
  var state = 'loading';
  var viewable = false;
  var size = { width: 0, height: 0 };

  function fire(event, args) {
    (listeners[event] || []).slice().forEach(function (listener) {
      listener.apply(null, args || []);
    });
  }

  function read(name) {
    try {
      return JSON.parse(bridge[name]() || '{}');
    } catch (e) {
      return {};
    }
  }

  window.mraid = {
    getVersion: function () { return '3.0'; },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
    },
    getPlacementType: function () { return bridge.getPlacementType(); },
    supports: function (feature) { return bridge.supports(feature); },
    getMaxSize: function () { return read('getMaxSize'); },
    getScreenSize: function () { return read('getScreenSize'); },
    getDefaultPosition: function () { return read('getDefaultPosition'); },
    getCurrentPosition: function () { return read('getCurrentPosition'); },
    getLocation: function () { return read('getLocation'); },
    getCurrentAppOrientation: function () { return read('getCurrentAppOrientation'); },
    getSize: function () { return size; },
    open: function (url) { bridge.open(url); },
    close: function () { bridge.close(); },
    expand: function (url) { if (url) bridge.expand(url); else bridge.expand(); },
    resize: function () { bridge.resize(); },
    unload: function () { bridge.unload(); },
    useCustomClose: function (custom) { bridge.shouldUseCustomClose(String(custom)); },
    setOrientationProperties: function (properties) {
      bridge.onOrientationPropertiesChanged(JSON.stringify(properties));
    },
    createCalendarEvent: function (parameters) { bridge.createCalendarEvent(JSON.stringify(parameters)); },
    storePicture: function (url) { bridge.storePicture(url); },
    playVideo: function (url) { bridge.playVideo(url); },

    // Called by the native side.
    onReady: function () { fire('ready'); },
    onStateChange: function (newState) { state = newState; fire('stateChange', [newState]); },
    onViewableChange: function (isViewable) { viewable = isViewable; fire('viewableChange', [isViewable]); },
    onSizeChange: function (width, height) { size = { width: width, height: height }; fire('sizeChange', [width, height]); },
    onError: function (message, action) { fire('error', [message, action]); },
    nativeCallComplete: function () {}
  };
})();
