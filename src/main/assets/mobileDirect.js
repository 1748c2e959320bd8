// Page-side part of the bridges: the page registers a callback, passes its id to a native call,
// and the native helpers answer through these functions.
var mobileDirect = mobileDirect || {
    _callbacks: {},
    _nextId: 1,

    registerCallback: function (callback) {
        var id = mobileDirect._nextId++;
        mobileDirect._callbacks[id] = callback;
        return id;
    },

    // A value flagged as an array arrives as JSON text and is parsed before the callback gets it.
    _call: function (id, value, isArray, value2, isArray2) {
        var callback = mobileDirect._callbacks[id];
        if (callback) {
            callback(isArray ? JSON.parse(value) : value, isArray2 ? JSON.parse(value2) : value2);
        }
    },

    onFunctionResult: function (id, value, isArray, value2, isArray2) {
        mobileDirect._call(id, value, isArray, value2, isArray2);
        mobileDirect.unregisterCallback(id);
    },

    onFunctionResultWithoutUnregisterCallback: function (id, value, isArray, value2, isArray2) {
        mobileDirect._call(id, value, isArray, value2, isArray2);
    },

    unregisterCallback: function (id) {
        delete mobileDirect._callbacks[id];
    }
};
