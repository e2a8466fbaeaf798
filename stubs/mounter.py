# Part of the stand-in for usbmuxd and its devices (see usbmuxd.py): the developer image mounter.
# Needs no key in the devices file; what it receives and mounts lives in device.state["mounter"].
from wire import read_plist, recv_exact, write_plist

STAGING_PATH = "/var/mobile/Media/PublicStaging/staging.dimage"


def _state(device):
    return device.state.setdefault("mounter", {"received": {}, "mounted": {}})


def _failed(error, detail):
    return {"Error": error, "DetailedError": detail}


def _receive_bytes(conn, device, req):
    image_type, size, signature = req.get("ImageType"), req.get("ImageSize"), req.get("ImageSignature")
    if not isinstance(image_type, str) or not isinstance(size, int) or size < 0 or not isinstance(signature, bytes):
        return _failed("InvalidArgument", "ReceiveBytes needs ImageType, ImageSize and ImageSignature")
    write_plist(conn, {"Status": "ReceiveBytesAck"})
    image = recv_exact(conn, size)
    with device.lock:
        _state(device)["received"][image_type] = {"path": STAGING_PATH, "signature": signature, "image": image}
    return {"Status": "Complete"}


def _mount_image(device, req):
    image_type, path, signature = req.get("ImageType"), req.get("ImagePath"), req.get("ImageSignature")
    with device.lock:
        state = _state(device)
        staged = state["received"].get(image_type)
        if staged is None:
            return _failed("ImageMountFailed", "No image of type %s has been received" % image_type)
        if staged["path"] != path:
            return _failed("ImageMountFailed", "No image is staged at %s" % path)
        if staged["signature"] != signature:
            return _failed("ImageMountFailed", "The signature does not match the image received")
        state["mounted"][image_type] = state["received"].pop(image_type)
    return {"Status": "Complete"}


def _lookup_image(device, req):
    with device.lock:
        mounted = _state(device)["mounted"].get(req.get("ImageType"))
    return {"ImageSignature": [mounted["signature"]] if mounted else []}


def serve_image_mounter(conn, device):
    try:
        while True:
            req = read_plist(conn)
            if req is None:
                return
            command = req.get("Command")
            if command == "ReceiveBytes":
                reply = _receive_bytes(conn, device, req)
            elif command == "MountImage":
                reply = _mount_image(device, req)
            elif command == "LookupImage":
                reply = _lookup_image(device, req)
            else:  # Hangup
                write_plist(conn, {"Status": "Complete"})
                return
            write_plist(conn, reply)
    except (EOFError, OSError):
        return


SERVICES = {"com.apple.mobile.mobile_image_mounter": serve_image_mounter}
