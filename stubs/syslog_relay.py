# Part of the stand-in for usbmuxd and its devices (see usbmuxd.py): the syslog relay.
# Reads the device's "syslog" key: a list of lines, sent as text, each ending with "\n".
from wire import drain


def serve_syslog_relay(conn, device):
    try:
        for line in device.info.get("syslog", []):
            conn.sendall((line + "\n").encode("utf-8"))
    except OSError:
        return
    drain(conn)


SERVICES = {"com.apple.syslog_relay": serve_syslog_relay}
