# Part of the stand-in for usbmuxd and its devices (see usbmuxd.py): AFC, the crash report services, house arrest.
# Reads the device's keys "media" (folder served by com.apple.afc), "crash_reports" (folder served by
# com.apple.crashreportcopymobile) and "apps" ({bundle id: container folder} for com.apple.mobile.house_arrest:
# VendContainer serves the folder, VendDocuments its Documents sub-folder). Paths are relative to the devices file.
import errno
import os
import posixpath
import shutil
import stat
import struct

from wire import drain, read_plist, recv_exact, write_plist

MAGIC = b"CFA6LPAA"
HEADER = struct.Struct("<8sQQQQ")  # magic, entire length, this length, packet number, operation

OP_STATUS = 0x01
OP_DATA = 0x02
OP_READ_DIR = 0x03
OP_REMOVE_PATH = 0x08
OP_GET_FILE_INFO = 0x0A
OP_REMOVE_PATH_AND_CONTENTS = 0x22

E_INVALID_ARG = 7
E_OBJECT_NOT_FOUND = 8
E_OBJECT_IS_DIR = 9
E_PERM_DENIED = 10
E_NOT_SUPPORTED = 15
E_IO = 20
E_DIR_NOT_EMPTY = 33

ERRNO_CODES = {errno.ENOENT: E_OBJECT_NOT_FOUND, errno.ENOTDIR: E_INVALID_ARG, errno.EISDIR: E_OBJECT_IS_DIR,
               errno.EACCES: E_PERM_DENIED, errno.EPERM: E_PERM_DENIED, errno.ENOTEMPTY: E_DIR_NOT_EMPTY}


def send_packet(conn, number, operation, payload):
    conn.sendall(HEADER.pack(MAGIC, HEADER.size + len(payload), HEADER.size, number, operation) + payload)


def local_path(root, path):
    # normpath of an absolute path drops any ".." above "/", so the result stays inside root
    return os.path.normpath(os.path.join(root, posixpath.normpath("/" + path).lstrip("/")))


def file_info(target):
    st = os.lstat(target)
    fmt = "S_IFLNK" if stat.S_ISLNK(st.st_mode) else "S_IFDIR" if stat.S_ISDIR(st.st_mode) else "S_IFREG"
    birth = getattr(st, "st_birthtime", st.st_ctime)
    pairs = [("st_size", st.st_size), ("st_nlink", st.st_nlink), ("st_ifmt", fmt),
             ("st_mtime", st.st_mtime_ns), ("st_birthtime", int(birth * 1e9))]
    return b"".join(("%s\0%s\0" % pair).encode("utf-8") for pair in pairs)


def remove(root, target, contents):
    if target == root:
        raise PermissionError(errno.EPERM, "the served folder itself")
    if stat.S_ISDIR(os.lstat(target).st_mode):
        if contents:
            shutil.rmtree(target)
        else:
            os.rmdir(target)
    else:
        os.remove(target)


def serve_afc(conn, root):
    """Answers AFC packets on conn for the folder root until the peer closes."""
    root = os.path.normpath(root)
    while True:
        try:
            magic, entire, this, number, operation = HEADER.unpack(recv_exact(conn, HEADER.size))
            header_data = recv_exact(conn, this - HEADER.size)
            recv_exact(conn, entire - this)  # payload: none of the operations served here reads one
        except (EOFError, OSError, struct.error):
            return
        if magic != MAGIC:
            return
        target = local_path(root, header_data.split(b"\0")[0].decode("utf-8"))
        try:
            if operation == OP_READ_DIR:
                names = [".", ".."] + sorted(os.listdir(target))
                send_packet(conn, number, OP_DATA, b"".join(n.encode("utf-8") + b"\0" for n in names))
            elif operation == OP_GET_FILE_INFO:
                send_packet(conn, number, OP_DATA, file_info(target))
            elif operation in (OP_REMOVE_PATH, OP_REMOVE_PATH_AND_CONTENTS):
                remove(root, target, operation == OP_REMOVE_PATH_AND_CONTENTS)
                send_packet(conn, number, OP_STATUS, struct.pack("<Q", 0))
            else:
                send_packet(conn, number, OP_STATUS, struct.pack("<Q", E_NOT_SUPPORTED))
        except OSError as e:
            code = ERRNO_CODES.get(e.errno, E_IO)
            try:
                send_packet(conn, number, OP_STATUS, struct.pack("<Q", code))
            except OSError:
                return


def serve_media(conn, device):
    serve_afc(conn, device.path(device.info["media"]))


def serve_crash_report_copy(conn, device):
    serve_afc(conn, device.path(device.info["crash_reports"]))


def serve_crash_report_mover(conn, device):
    # a device moves its new crash reports into the copy folder, then says so; here they are in place already
    try:
        conn.sendall(b"ping")
    except OSError:
        return
    drain(conn)


def serve_house_arrest(conn, device):
    while True:
        request = read_plist(conn)
        if request is None:
            return
        command = request.get("Command")
        folder = device.info.get("apps", {}).get(request.get("Identifier"))
        if folder is None:
            write_plist(conn, {"Error": "ApplicationLookupFailed"})
        else:
            root = device.path(folder)
            write_plist(conn, {"Status": "Complete"})
            serve_afc(conn, os.path.join(root, "Documents") if command == "VendDocuments" else root)
            return


SERVICES = {
    "com.apple.afc": serve_media,
    "com.apple.crashreportcopymobile": serve_crash_report_copy,
    "com.apple.crashreportmover": serve_crash_report_mover,
    "com.apple.mobile.house_arrest": serve_house_arrest,
}
