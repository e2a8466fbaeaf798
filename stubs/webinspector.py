# Part of the stand-in for usbmuxd and its devices (see usbmuxd.py): the web inspector (com.apple.webinspector).
#
# Reads the device's "webinspector" key in the devices file:
#   {"applications": [{"id": "PID:176", "name": "Safari", "bundle_id": "com.apple.mobilesafari",
#                      "active": 1 (optional, WIRIsApplicationActiveKey; default 1),
#                      "pages": [{"id": 1, "title": "...", "url": "...", "type": "WIRTypeWeb" (optional),
#                                 "targets": true (optional: the page has a target: its own connection
#                                 speaks only the Target domain and the rest goes through Target.sendMessageToTarget)}]}],
#    "drivers": [{"id": "...", "name": "..."}] (optional)}
# Messages both ways: a u32 big-endian length and a binary plist {"__selector", "__argument"}.
# Each connection keeps its own sockets (senders); answers go out on that connection only.
import json
import plistlib

import wire

MethodNotFound, ServerError = -32601, -32000


def _send(conn, selector, argument):
    wire.write_plist(conn, {"__selector": selector, "__argument": argument}, fmt=plistlib.FMT_BINARY)


def _application(app):
    return {"WIRApplicationIdentifierKey": app["id"],
            "WIRApplicationNameKey": app.get("name", ""),
            "WIRApplicationBundleIdentifierKey": app.get("bundle_id", ""),
            "WIRIsApplicationProxyKey": False,
            "WIRIsApplicationReadyKey": True,
            "WIRIsApplicationActiveKey": app.get("active", 1),
            "WIRRemoteAutomationEnabledKey": False}


def _page(page):
    return {"WIRPageIdentifierKey": page["id"],
            "WIRTitleKey": page.get("title", ""),
            "WIRURLKey": page.get("url", ""),
            "WIRTypeKey": page.get("type", "WIRTypeWeb")}


def _error(msg_id, code, message):
    return {"id": msg_id, "error": {"code": code, "message": message}}


def _answer(data, target_id, send):
    """Answers one inspector protocol message (bytes); target_id is the page's target when it speaks the Target
    domain, else None. Calls send(reply_dict) for each message the page sends back."""
    msg = json.loads(data.decode("utf-8"))
    msg_id, method = msg["id"], msg["method"]
    if (method.split(".")[0] == "Target") != (target_id is not None):
        # a page with targets speaks only the Target domain; the page's target, and a page without, all but it
        send(_error(msg_id, MethodNotFound, "'%s' domain was not found" % method.split(".")[0]))
    elif method == "Target.exists":
        send({"id": msg_id, "result": {}})
    elif method == "Target.sendMessageToTarget":
        params = msg.get("params") or {}
        if params.get("targetId") != target_id:
            send(_error(msg_id, ServerError, "Missing target for given targetId"))
            return
        send({"id": msg_id, "result": {}})
        # the target itself has no Target domain: its answers come back wrapped
        _answer(str(params.get("message", "")).encode("utf-8"), None, lambda reply: send(
            {"method": "Target.dispatchMessageFromTarget",
             "params": {"targetId": target_id, "message": json.dumps(reply, separators=(",", ":"))}}))
    else:  # any other method: a result built from what was asked
        result = {"method": method}
        if msg.get("params") is not None:
            result["params"] = msg["params"]
        send({"id": msg_id, "result": result})


def serve(conn, device):
    config = device.info.get("webinspector", {})
    apps = {app["id"]: app for app in config.get("applications", [])}
    sockets = {}  # sender -> (application id, page)

    def page_of(app_id, page_id):
        return next((p for p in apps.get(app_id, {}).get("pages", []) if p["id"] == page_id), None)

    def target_of(page):
        return "page-%d" % page["id"] if page.get("targets") else None

    def send_data(app_id, sender, reply):
        _send(conn, "_rpc_applicationSentData:", {
            "WIRApplicationIdentifierKey": app_id,
            "WIRDestinationKey": sender,
            "WIRMessageDataKey": json.dumps(reply, separators=(",", ":")).encode("utf-8")})

    while True:
        msg = wire.read_plist(conn)
        if msg is None:
            return
        selector = msg.get("__selector")
        arg = msg.get("__argument", {})
        app_id = arg.get("WIRApplicationIdentifierKey")
        sender = arg.get("WIRSenderKey")
        if selector == "_rpc_reportIdentifier:":
            _send(conn, "_rpc_reportConnectedApplicationList:", {
                "WIRApplicationDictionaryKey": {i: _application(a) for i, a in apps.items()}})
            if "drivers" in config:
                _send(conn, "_rpc_reportConnectedDriverList:", {"WIRDriverDictionaryKey": {
                    d["id"]: {"WIRDriverIdentifierKey": d["id"], "WIRDriverNameKey": d.get("name", "")}
                    for d in config["drivers"]}})
        elif selector == "_rpc_forwardGetListing:" and app_id in apps:
            _send(conn, "_rpc_applicationSentListing:", {
                "WIRApplicationIdentifierKey": app_id,
                "WIRListingKey": {str(p["id"]): _page(p) for p in apps[app_id].get("pages", [])}})
        elif selector == "_rpc_forwardSocketSetup:":
            page = page_of(app_id, arg.get("WIRPageIdentifierKey"))
            if page is None or sender is None:
                continue  # as a device does: a page it does not have gets no socket
            sockets[sender] = (app_id, page)
            if target_of(page):
                send_data(app_id, sender, {"method": "Target.targetCreated", "params": {"targetInfo": {
                    "targetId": target_of(page), "type": "page", "isPaused": bool(arg.get("WIRAutomaticallyPause"))}}})
        elif selector == "_rpc_forwardSocketData:" and sender in sockets:
            app_id, page = sockets[sender]
            _answer(arg.get("WIRSocketDataKey", b""), target_of(page), lambda reply: send_data(app_id, sender, reply))
        elif selector == "_rpc_forwardDidClose:":
            sockets.pop(sender, None)


SERVICES = {"com.apple.webinspector": serve}
