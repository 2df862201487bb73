// Solrivia ad logic, run by the SDK's JS engine. It reaches the device and the network only
// through the native bridge (javaScriptEngineBridge); the ad server is the one named by the
// "solrivia.adServerUrl" local-storage setting.
var AD_SERVER_SETTING = 'solrivia.adServerUrl';
var DEFAULT_AD_SERVER = 'https://ads.sdk.example/v1';

var status = JSON.stringify({ loaded: true, version: '1.0.0' });

var javaScriptEngineBridge = (function () {
  var queue = [];
  var waiting = null;
  var replies = {};
  var nextId = 1;

  function flush() {
    if (waiting && queue.length) {
      var resolve = waiting;
      var batch = queue;
      waiting = null;
      queue = [];
      resolve(JSON.stringify(batch));
    }
  }

  return {
    // The native pump asks for queued calls; with none queued it waits on a promise.
    pullMessages: function () {
      if (queue.length) {
        var batch = queue;
        queue = [];
        return JSON.stringify(batch);
      }
      return new Promise(function (resolve) {
        waiting = resolve;
        flush();
      });
    },
    callResult: function (result) {
      var reply = replies[result.messageId];
      delete replies[result.messageId];
      if (reply) reply(result.payload);
    },
    call: function (method, props) {
      return new Promise(function (resolve) {
        var id = nextId++;
        replies[id] = resolve;
        queue.push({ id: id, method: method, props: props || {} });
        flush();
      });
    }
  };
})();

function bridge(method, props) {
  return javaScriptEngineBridge.call(method, props);
}

function parseJson(text) {
  try {
    return JSON.parse(text);
  } catch (e) {
    return {};
  }
}

function adServerUrl() {
  return bridge('localStorage.getItem', { key: AD_SERVER_SETTING }).then(function (reply) {
    return (reply && reply.value) || DEFAULT_AD_SERVER;
  });
}

// Sends body (as JSON) to the ad server path; resolves with { status, body } or rejects.
function request(path, body) {
  return adServerUrl().then(function (base) {
    return bridge('fetch', {
      resource: base + path,
      props: { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body || {}) }
    });
  }).then(function (reply) {
    if (reply.error) throw new Error(reply.error);
    return reply;
  });
}

var ad = { requestId: null, displayedBid: null };
// Numbers this engine's events in the order they happen; they may reach the server in another.
var eventSeq = 0;

function track(name, detail) {
  return request('/event', {
    name: name, seq: ++eventSeq, requestId: ad.displayedBid || ad.requestId, detail: detail || null, ts: Date.now()
  })
    .then(null, function () {});
}

var flags = {};

var initContext = {
  init: function (text) {
    var params = parseJson(text);
    if (!params.key || !String(params.key).trim()) return JSON.stringify({ error: 'key is empty' });
    return request('/init', { key: params.key, sdkPlugin: params.sdkPlugin }).then(function (reply) {
      var answer = parseJson(reply.body);
      if (reply.status !== 200 || answer.error) {
        return JSON.stringify({ error: answer.error || 'init refused with status ' + reply.status });
      }
      flags = answer.flags || {};
      return JSON.stringify({});
    }, function () {
      // Offline: the SDK starts without remote flags.
      return JSON.stringify({});
    });
  }
};

var solriviaFlagsService = {
  get: function (key) {
    return flags.hasOwnProperty(key) ? String(flags[key]) : null;
  }
};

var bidTokenService = {
  get: function (text) {
    var p = parseJson(text);
    return 'st1.' + encodeURIComponent(JSON.stringify({
      f: p.format, w: p.width, h: p.height, p: p.placementID, t: Date.now()
    }));
  }
};

function formatOf(params) {
  if (params.rewarded) return 'rewarded';
  var size = params.adSize || {};
  return size.height >= 480 ? 'interstitial' : 'banner';
}

function sceneOf(html, bid, params, app) {
  var template = [];
  if (formatOf(params) !== 'banner') template.push({ type: 'Button', action: 'CLOSE' });
  if (bid.adChoicesUrl) template.push({ type: 'AdChoicesOverlay', url: bid.adChoicesUrl });
  var privacy = params.privacyParams || {};
  return {
    type: 'WebView',
    baseUrl: bid.baseUrl || null,
    html: html,
    timeoutMsec: 10000,
    template: template,
    mraidEnv: { appId: app.bundle || '', ifa: '', limitAdTracking: false, coppa: !!privacy.coppaEnabled },
    clickBrowser: bid.clickBrowser || 0
  };
}

var adService = {
  load: function (params) {
    var app = {};
    return bridge('appDataService.getAppData').then(function (appData) {
      app = appData || {};
      return request('/bid', {
        key: app.key, bundle: app.bundle, sdkVersion: app.sdkVersion, format: formatOf(params), request: params
      });
    }).then(function (reply) {
      var answer = parseJson(reply.body);
      if (reply.status !== 200 || answer.error || !answer.bid) {
        return JSON.stringify({ error: answer.error || 'no bid (status ' + reply.status + ')' });
      }
      var bid = answer.bid;
      ad.requestId = answer.id;
      var scenes = [sceneOf(bid.adm, bid, params, app)];
      if (bid.endCardAdm) scenes.push(sceneOf(bid.endCardAdm, bid, params, app));
      return JSON.stringify({
        responseInfo: { price: bid.price, requestId: answer.id, bidId: bid.id, expSec: bid.exp },
        scenes: scenes,
        fallbackScene: bid.fallbackAdm ? sceneOf(bid.fallbackAdm, bid, params, app) : undefined
      });
    }, function (e) {
      return JSON.stringify({ error: String((e && e.message) || e) });
    });
  },
  onAdLoad: function () { track('load'); },
  onAdDisplay: function () { track('display'); },
  onAdClick: function () { track('click'); },
  onAdClose: function () { track('close'); },
  onAdError: function (error) { track('error', error); },
  // The engine closes right after this call, so the event is sent before it returns.
  onDestroy: function () { return track('destroy'); },
  onSceneError: function (scene, error) { track('scene-error', scene + ': ' + error); },
  onSceneClick: function (scene, url) { track('scene-click', scene + ': ' + url); },
  onSceneElementClick: function (scene, element) { track('element-click', scene + ': ' + element); },
  notifyBidWin: function (requestId) {
    request('/win', { requestId: requestId }).then(null, function () {});
  },
  notifyBidLoss: function (winnerNetwork, winnerPrice, requestId) {
    request('/loss', { requestId: requestId, winner: winnerNetwork, price: winnerPrice }).then(null, function () {});
  },
  setDisplayedBid: function (requestId) {
    ad.displayedBid = requestId;
    track('displayed-bid', requestId);
  },
  releaseBid: function (requestId) {
    request('/release', { requestId: requestId }).then(null, function () {});
  },
  sendEvent: function (name, code, error, detail, ts, source) {
    request('/event', {
      name: name, seq: ++eventSeq, code: code === undefined ? null : code, error: error || null, detail: detail || null,
      ts: ts || Date.now(), source: source || 'js'
    }).then(null, function () {});
  }
};

// Messages from the creative page: each is acknowledged back to the page.
var webViewChannel = {
  receiveCommand: function (action, payload) {
    track('creative-command', action);
    bridge('webViewChannel.sendCommand', { action: 'ack', payload: action });
  }
};

// Events of a dialog the bundle loaded through adDialog.load.
var adDialog = {
  fireClick: function (scene, button) { adService.onSceneElementClick(scene, button); },
  fireWebViewClick: function (scene, url) { adService.onSceneClick(scene, url); },
  fireWebViewError: function (scene, error) { adService.onSceneError(scene, error); },
  fireDialogClose: function () { adService.onAdClose(); }
};

bridge('webViewChannel.subscribe');

// The script's own result: its status, not the pending subscription.
status;
