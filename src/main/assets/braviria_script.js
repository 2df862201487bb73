<script>
(function () {
  // The page's side of the bridges: AptEvent sends the page's events to the SDK, APTVideo drives
  // the native player; both hand the SDK's events to the listeners added with on().
  function wrapper(nativeName, methods) {
    var listeners = {};
    var self = {
      on: function (name, fn) { (listeners[name] = listeners[name] || []).push(fn); },
      onEvent: function (name, data) { (listeners[name] || []).forEach(function (fn) { fn(data); }); }
    };
    methods.forEach(function (m) {
      self[m] = function () { var n = window[nativeName]; return n[m].apply(n, arguments); };
    });
    return self;
  }
  window.AptEvent = wrapper("APTEventAndroid", []);
  window.AptEvent.trigger = function (name, data) {
    APTEventAndroid.triggerEvent(name, data ? JSON.stringify(data) : null, Date.now(), null);
  };
  window.APTVideo = wrapper("APTVideoAndroid", ["loadFile", "loadUri", "play", "pause", "resume", "show", "hide",
    "mute", "unmute", "setVolume", "getVolume", "setLoop", "getCurrentTime", "getDuration"]);
})();
</script>
