# Part of the stand-in for usbmuxd and its devices (see usbmuxd.py): the notification proxy.
# Needs no key in the devices file; each connection relays the names it observes.
from wire import read_plist, write_plist


def serve_notification_proxy(conn, device):
    observed = set()
    try:
        while True:
            req = read_plist(conn)
            if req is None:
                return
            command = req.get("Command")
            if command == "ObserveNotification":
                observed.add(req.get("Name"))
            elif command == "PostNotification":
                if req.get("Name") in observed:
                    write_plist(conn, {"Command": "RelayNotification", "Name": req.get("Name")})
            elif command == "Shutdown":
                write_plist(conn, {"Command": "ProxyDeath"})
                return
    except OSError:
        return


SERVICES = {"com.apple.mobile.notification_proxy": serve_notification_proxy}
