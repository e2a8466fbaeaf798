# Part of the stand-in for usbmuxd and its devices (see usbmuxd.py): the DTX services.
#
# "com.apple.accessibility.axAuditDaemon.remoteserver" sends, once connected, the events listed for the device
# under "accessibility" in the devices file, in that order, then reads until the host closes:
#   "accessibility": [{"selector": "hostInspectorCurrentElementChanged:", "argument": {...}}, ...]
# Each event is one DTX message: the selector NSKeyedArchived as the payload, the argument NSKeyedArchived as
# the one auxiliary value. A message longer than FRAGMENT_SIZE goes in several fragments, the first of them
# the header alone, as a device sends it.
# The instruments remoteserver family and testmanagerd accept a connection and read until the host closes.
import plistlib
import struct

from wire import drain

DTX_MAGIC = 0x1F3D5B79
FRAGMENT_SIZE = 1024
MESSAGE_TYPE_INVOCATION = 2
AUX_MAGIC = 0x1F0
AUX_SEPARATOR = 10
AUX_OBJECT = 2


def archive(value):
    """NSKeyedArchiver binary plist of a JSON value: dicts as NSDictionary, lists as NSArray."""
    objects = ["$null"]
    classes = {}

    def class_uid(name):
        if name not in classes:
            classes[name] = plistlib.UID(len(objects))
            objects.append({"$classname": name, "$classes": [name, "NSObject"]})
        return classes[name]

    def add(v):
        if v is None:
            return plistlib.UID(0)
        uid = plistlib.UID(len(objects))
        if isinstance(v, dict):
            entry = {}
            objects.append(entry)
            entry["NS.keys"] = [add(k) for k in v]
            entry["NS.objects"] = [add(x) for x in v.values()]
            entry["$class"] = class_uid("NSDictionary")
        elif isinstance(v, list):
            entry = {}
            objects.append(entry)
            entry["NS.objects"] = [add(x) for x in v]
            entry["$class"] = class_uid("NSArray")
        else:
            objects.append(v)
        return uid

    root = add(value)
    return plistlib.dumps({"$archiver": "NSKeyedArchiver", "$version": 100000, "$top": {"root": root},
                           "$objects": objects}, fmt=plistlib.FMT_BINARY)


def dtx_header(fragment, count, length, identifier):
    return struct.pack("<IIHHIIIII", DTX_MAGIC, 32, fragment, count, length, identifier, 0, 0, 0)


def send_message(conn, identifier, selector, argument):
    value = archive(argument)
    entries = struct.pack("<III", AUX_SEPARATOR, AUX_OBJECT, len(value)) + value
    aux = struct.pack("<QQ", AUX_MAGIC, len(entries)) + entries
    sel = archive(selector)
    body = struct.pack("<IIQ", MESSAGE_TYPE_INVOCATION, len(aux), len(aux) + len(sel)) + aux + sel
    if len(body) <= FRAGMENT_SIZE:
        conn.sendall(dtx_header(0, 1, len(body), identifier) + body)
        return
    chunks = [body[i:i + FRAGMENT_SIZE] for i in range(0, len(body), FRAGMENT_SIZE)]
    conn.sendall(dtx_header(0, len(chunks) + 1, len(body), identifier))
    for index, chunk in enumerate(chunks, 1):
        conn.sendall(dtx_header(index, len(chunks) + 1, len(chunk), identifier) + chunk)


def serve_accessibility(conn, device):
    try:
        for identifier, event in enumerate(device.info.get("accessibility", []), 1):
            send_message(conn, identifier, event["selector"], event.get("argument", {}))
    except OSError:
        return
    drain(conn)


def serve_instruments(conn, device):
    drain(conn)


SERVICES = {
    "com.apple.accessibility.axAuditDaemon.remoteserver": serve_accessibility,
    "com.apple.instruments.remoteserver": serve_instruments,
    "com.apple.instruments.remoteserver.DVTSecureSocketProxy": serve_instruments,
    "com.apple.testmanagerd.lockdown": serve_instruments,
    "com.apple.testmanagerd.lockdown.secure": serve_instruments,
}
