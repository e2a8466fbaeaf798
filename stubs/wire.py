# Part of the stand-in for usbmuxd and its devices (see usbmuxd.py): framing shared by its services.
import plistlib
import struct


def recv_exact(conn, n):
    """Reads exactly n bytes; raises EOFError when the peer closes first."""
    buf = b""
    while len(buf) < n:
        chunk = conn.recv(n - len(buf))
        if not chunk:
            raise EOFError()
        buf += chunk
    return buf


def read_plist(conn):
    """Reads one u32 big-endian length and the plist (XML or binary) after it; None when the peer closed."""
    try:
        size = struct.unpack(">I", recv_exact(conn, 4))[0]
        return plistlib.loads(recv_exact(conn, size))
    except (EOFError, OSError):
        return None


def write_plist(conn, obj, fmt=plistlib.FMT_XML):
    data = plistlib.dumps(obj, fmt=fmt)
    conn.sendall(struct.pack(">I", len(data)) + data)


def drain(conn):
    """Accepts a connection and keeps it open, reading until the peer closes."""
    try:
        while conn.recv(65536):
            pass
    except OSError:
        pass
