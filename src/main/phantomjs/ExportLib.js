/*
 * ExportLib.js: the export server that each pooled PhantomJS instance runs (see Server.java):
 *   phantomjs --config=config.json ExportLib.js -port N -libpath <dir> -modulepath <dir>
 * Each request is a POST form with one field, jsondata: the JSON of CustomExport.getInputParameter().
 * The answer is read by Server.exportFromPhantomServer.
 */
var system = require('system');
var fs = require('fs');
var webpage = require('webpage');

/** Same values as ServerConfig.JS_SIDE_HANDLEABLE_ERROR_TOKEN and ServerConfig.RESULT_IS_FILE */
var HANDLEABLE_ERROR_TOKEN = '$&!%HANDLEABLE_ERROR&^%$';
var RESULT_IS_FILE = '$&!%RESULT_IS_FILE&^%$';

function argument(name) {
    var i = system.args.indexOf(name);
    return i > 0 ? system.args[i + 1] : null;
}

var port = argument('-port');
var modulePath = argument('-modulepath');
// Modules can phantom.injectJs their helpers from the lib folder.
phantom.libraryPath = argument('-libpath');

/** Answers the request in progress; an instance serves one request at a time. */
var answer = null;

// Anything unexpected answers a non-200 status, so the Java side invalidates this instance.
phantom.onError = function (message) {
    if (answer) {
        answer(500, 'text/plain', message);
    }
};

/** Calls next once condition() holds, or after max ms. */
function waitUntil(condition, max, next) {
    var start = Date.now();
    (function check() {
        if (condition() || Date.now() - start >= max) {
            next();
        } else {
            setTimeout(check, 50);
        }
    })();
}

function exportPage(p) {
    var page = webpage.create();
    var handleableError = function (reason) {
        answer(200, 'text/plain', HANDLEABLE_ERROR_TOKEN + reason);
    };
    var format = (p.outType || 'png').toLowerCase();
    var jsexecution = p.jsexecution || {};
    var jsfiles = jsexecution.jsfiles || [];
    var included = 0;
    var loading = {};
    var opened = false;

    page.onResourceRequested = function (request) {
        loading[request.id] = true;
    };
    page.onResourceReceived = page.onResourceError = function (resource) {
        if (resource.stage !== 'start') {
            delete loading[resource.id];
        }
    };
    page.onInitialized = function () {
        page.evaluate(function () {
            window.BROWSER_PHANTOMJS = true;
        });
    };
    var pageSettings = p.pageSettings || {};
    for (var key in pageSettings) {
        page.settings[key] = pageSettings[key];
    }
    if (p.viewPortWidth) {
        page.viewportSize = { width: p.viewPortWidth, height: page.viewportSize.height };
    }
    if (p.pdfConfig) {
        page.paperSize = { format: p.pdfConfig.paperformat, orientation: p.pdfConfig.orientation, margin: p.pdfConfig.margin };
    }

    var render = function () {
        if (format === 'html') {
            return answer(200, 'text/html', page.content);
        }
        if (p.selector) {
            var rect = page.evaluate(function (selector) {
                var element = document.querySelector(selector);
                return element && element.getBoundingClientRect();
            }, p.selector);
            if (!rect) {
                return handleableError('no element matches the selector ' + p.selector);
            }
            page.clipRect = rect;
        } else if (p.clipRectObject) {
            var clip = p.clipRectObject;
            page.clipRect = { left: clip.x, top: clip.y, width: clip.width, height: clip.height };
        }
        if (p.isBase64 === 'true') {
            return answer(200, 'text/plain', page.renderBase64(format));
        }
        page.render(p.filename, { format: format, quality: p.quality });
        answer(200, 'text/plain', RESULT_IS_FILE + p.filename);
    };
    var runScripts = function () {
        if (jsexecution.functionbody) {
            page.evaluateJavaScript('function () {' + jsexecution.functionbody + '}');
        }
        waitUntil(function () {
            return !p.waitFor || page.evaluate(function () {
                return window.status;
            }) === 'ready';
        }, p.maxWaitingTimeForCondition, render);
    };
    var includeFiles = function () {
        (function next() {
            if (included < jsfiles.length) {
                page.includeJs(jsfiles[included], function () {
                    included++;
                    next();
                });
            }
        })();
        // Without jsfiles this waits the whole time, for the page's own external scripts.
        waitUntil(function () {
            return jsfiles.length > 0 && included === jsfiles.length;
        }, p.maxWaitForAllExteralJsFilesToLoad, runScripts);
    };
    var loaded = function (status) {
        if (opened) {
            return;
        }
        opened = true;
        if (status !== 'success') {
            return handleableError('the page did not open: ' + (p.URLSOURCE || 'HTMLSOURCE'));
        }
        waitUntil(function () {
            return Object.keys(loading).length === 0;
        }, p.maxWaitForAllResourcesToLoad, includeFiles);
    };

    var previous = answer;
    answer = function (status, type, body) {
        previous(status, type, body);
        setTimeout(function () {
            page.close();
        }, 0);
    };
    if (p.LOADMODULE) {
        var file = modulePath + p.LOADMODULE.NAME + '.js';
        if (!fs.exists(file)) {
            return handleableError('no module ' + file);
        }
        var exportModule = require(fs.absolute(file));
        if (typeof exportModule[p.LOADMODULE.PAGE] !== 'function') {
            return handleableError('the module ' + file + ' has no method ' + p.LOADMODULE.PAGE);
        }
        // The module's method builds the page, then calls loaded('success') or loaded('fail').
        exportModule[p.LOADMODULE.PAGE](page, p, loaded);
    } else if (p.HTMLSOURCE) {
        page.onLoadFinished = loaded;
        page.setContent(p.HTMLSOURCE, 'file://' + fs.workingDirectory + '/');
    } else {
        page.open(p.URLSOURCE || 'about:blank', loaded);
    }
}

var listening = require('webserver').create().listen(port, function (request, response) {
    answer = function (status, type, body) {
        answer = null;
        response.statusCode = status;
        response.setHeader('Content-Type', type);
        response.write(body);
        response.close();
    };
    try {
        exportPage(JSON.parse(request.post.jsondata));
    } catch (e) {
        // PhantomJS drops what this callback throws, so it is answered here.
        phantom.onError(String(e));
    }
});
console.log(listening ? 'ready on port ' + port : 'could not listen on port ' + port);
if (!listening) {
    phantom.exit(1);
}
