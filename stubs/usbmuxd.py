#!/usr/bin/env python3
# STAND-IN, not Apple's usbmuxd: it plays usbmuxd and the iOS devices behind it (lockdownd and the services it
# starts) from a JSON file of devices, so that ios-infra runs and is tested where no device or usbmuxd exists.
# Usage: python3 stubs/usbmuxd.py --socket PATH --devices FILE [--webinspector-socket PATH]
import argparse
import importlib
import json
import os
import plistlib
import shutil
import signal
import socket
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import uuid

from wire import drain, read_plist, recv_exact, write_plist

LOCKDOWN_PORT = 62078
FIRST_SERVICE_PORT = 49152
SERVICE_MODULES = ["afc", "webinspector", "mounter", "notification", "syslog_relay", "dtx"]
# services that AppleDeviceStore starts whose protocol the callers speak themselves: the connection is only held
HELD_SERVICES = ["com.apple.debugserver", "com.apple.mobile.installation_proxy", "com.apple.springboardservices",
                 "com.apple.mobile.MCInstall", "com.apple.mobileactivationd", "com.apple.dt.simulatelocation",
                 "com.apple.mobile.diagnostics_relay", "com.apple.mobile.screenshotr"]


def openssl(*args, stdin=None):
    return subprocess.run(["openssl"] + list(args), input=stdin, capture_output=True, check=True).stdout


def host_pair_record(folder, device, buid):
    """A real pair record of a host paired at start: root CA, host certificate and key, device certificate."""
    root_key, root_cert = os.path.join(folder, "root.key"), os.path.join(folder, "root.pem")
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", root_key, "-out", root_cert,
            "-subj", "/CN=Root Certification Authority", "-days", "3650")

    def signed(subject, key):
        csr = openssl("req", "-new", "-key", key, "-subj", subject)
        return openssl("x509", "-req", "-CA", root_cert, "-CAkey", root_key, "-set_serial", str(uuid.uuid4().int),
                       "-days", "3650", stdin=csr)

    host_key = os.path.join(folder, "host.key")
    openssl("genrsa", "-out", host_key, "2048")
    with open(root_cert, "rb") as f, open(root_key, "rb") as k, open(host_key, "rb") as h:
        root_pem, root_key_pem, host_key_pem = f.read(), k.read(), h.read()
    return {"HostID": str(uuid.uuid4()).upper(), "SystemBUID": buid, "RootCertificate": root_pem,
            "RootPrivateKey": root_key_pem, "HostCertificate": signed("/CN=Host", host_key),
            "HostPrivateKey": host_key_pem, "DeviceCertificate": signed("/CN=Device", device.key_file)}


def cms_content(signature, certificate):
    """What a CMS SignedData (DER) holds when certificate (DER) signed it, else None."""
    if not isinstance(certificate, bytes):
        return None
    with tempfile.NamedTemporaryFile(suffix=".pem") as signer:
        try:
            signer.write(openssl("x509", "-inform", "DER", stdin=certificate))
            signer.flush()
            return openssl("cms", "-verify", "-inform", "DER", "-noverify", "-nointern", "-certfile", signer.name,
                           stdin=signature)
        except subprocess.CalledProcessError:
            return None


def load_services():
    services = {name: lambda conn, device: drain(conn) for name in HELD_SERVICES}
    for module_name in SERVICE_MODULES:
        services.update(importlib.import_module(module_name).SERVICES)
    return services


class Device:
    def __init__(self, info, device_id, base, folder):
        self.info = info
        self.udid = info["udid"]
        self.device_id = device_id
        self.base = base
        self.values = json.loads(json.dumps(info.get("values", {})))
        self.state = {}
        self.lock = threading.Lock()
        self.paired_hosts = {}  # HostID: the root certificate (PEM) of that host's pair record
        self.ports = {}
        self.next_port = FIRST_SERVICE_PORT
        # its own RSA key: DevicePublicKey, and the TLS certificate it serves with
        self.key_file, self.cert_file = os.path.join(folder, "device.key"), os.path.join(folder, "device.pem")
        openssl("genrsa", "-out", self.key_file, "2048")
        openssl("req", "-x509", "-new", "-key", self.key_file, "-out", self.cert_file, "-subj", "/CN=" + self.udid,
                "-days", "3650")
        self.values.setdefault("", {})["DevicePublicKey"] = openssl("rsa", "-in", self.key_file, "-RSAPublicKey_out")

    def tls(self, conn, host_id):
        """Turns the connection to TLS as the device: only a certificate of the session host's root is taken."""
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(self.cert_file, self.key_file)
        context.verify_mode = ssl.CERT_REQUIRED
        if host_id in self.paired_hosts:
            context.load_verify_locations(cadata=self.paired_hosts[host_id])
        return context.wrap_socket(conn, server_side=True)

    def pair(self, record):
        self.paired_hosts[record["HostID"]] = record["RootCertificate"].decode()

    def path(self, rel):
        return os.path.join(self.base, rel)

    def open_port(self, service):
        with self.lock:
            port = self.next_port
            self.next_port += 1
            self.ports[port] = service
            return port


class Usbmuxd:
    def __init__(self, devices_file):
        base = os.path.dirname(os.path.abspath(devices_file))
        with open(devices_file, encoding="utf-8") as f:
            infos = json.load(f)
        self.folder = folder = tempfile.mkdtemp(prefix="usbmuxd-stand-in-")
        self.devices = [Device(info, i + 1, base, tempfile.mkdtemp(dir=folder)) for i, info in enumerate(infos)]
        self.services = load_services()
        self.buid = str(uuid.uuid4()).upper()
        self.pair_records = {}
        for device in self.devices:
            if device.info.get("paired"):
                record = host_pair_record(tempfile.mkdtemp(dir=folder), device, self.buid)
                device.pair(record)
                self.pair_records[device.udid] = plistlib.dumps(record)

    def device(self, device_id):
        return next((d for d in self.devices if d.device_id == device_id), None)

    # usbmuxd protocol: 16-byte little-endian header (length, version, type, tag) and an XML plist

    def serve(self, conn):
        try:
            while True:
                length, _, _, tag = struct.unpack("<IIII", recv_exact(conn, 16))
                request = plistlib.loads(recv_exact(conn, length - 16))
                if request.get("MessageType") == "Connect":
                    self.connect(conn, tag, request)
                    return
                self.reply(conn, tag, self.handle(request))
        except (EOFError, OSError):
            pass
        finally:
            conn.close()

    @staticmethod
    def reply(conn, tag, message):
        data = plistlib.dumps(message)
        conn.sendall(struct.pack("<IIII", 16 + len(data), 1, 8, tag) + data)

    @staticmethod
    def result(number):
        return {"MessageType": "Result", "Number": number}

    def handle(self, request):
        kind = request.get("MessageType")
        if kind == "ListDevices":
            return {"DeviceList": [{"DeviceID": d.device_id, "MessageType": "Attached",
                                    "Properties": {"SerialNumber": d.udid, "DeviceID": d.device_id,
                                                   "ConnectionType": "USB"}} for d in self.devices]}
        if kind == "ReadBUID":
            return {"BUID": self.buid}
        record_id = request.get("PairRecordID")
        if kind == "ReadPairRecord":
            if record_id not in self.pair_records:
                return self.result(2)
            return {"PairRecordData": self.pair_records[record_id]}
        if kind == "SavePairRecord":
            self.pair_records[record_id] = request["PairRecordData"]
            return self.result(0)
        if kind == "DeletePairRecord":
            return self.result(0 if self.pair_records.pop(record_id, None) is not None else 2)
        return self.result(1)

    def connect(self, conn, tag, request):
        device = self.device(request.get("DeviceID"))
        if device is None:
            self.reply(conn, tag, self.result(2))
            return
        port = struct.unpack("<H", struct.pack(">H", request["PortNumber"]))[0]
        if port == LOCKDOWN_PORT:
            self.reply(conn, tag, self.result(0))
            Lockdown(self, device, conn).serve()
            return
        with device.lock:
            service, service_ssl, host_id = device.ports.pop(port, (None, False, None))
        if service is not None:
            self.reply(conn, tag, self.result(0))
            self.services[service](device.tls(conn, host_id) if service_ssl else conn, device)
            return
        try:
            target = socket.create_connection(("127.0.0.1", port))
        except OSError:
            self.reply(conn, tag, self.result(3))
            return
        self.reply(conn, tag, self.result(0))
        pipe(conn, target)


def pipe(a, b):
    """Joins two sockets until either side closes."""
    def copy(src, dst):
        try:
            while True:
                data = src.recv(65536)
                if not data:
                    break
                dst.sendall(data)
        except OSError:
            pass
        for s in (src, dst):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass

    other = threading.Thread(target=copy, args=(b, a), daemon=True)
    other.start()
    copy(a, b)
    other.join()
    b.close()


class Lockdown:
    """lockdownd on one connection: u32 big-endian length and a plist, both ways."""

    def __init__(self, usbmuxd, device, conn):
        self.usbmuxd = usbmuxd
        self.device = device
        self.conn = conn
        self.session = None
        self.host_id = None

    def serve(self):
        while True:
            request = read_plist(self.conn)
            if request is None:
                return
            name = request.get("Request")
            handler = getattr(self, "do_" + str(name), None)
            reply = handler(request) if handler else {"Error": "UnsupportedRequest"}
            reply["Request"] = name
            write_plist(self.conn, reply)
            if reply.get("EnableSessionSSL"):
                self.conn = self.device.tls(self.conn, self.host_id)

    def do_GetValue(self, request):
        domain = self.device.values.get(request.get("Domain", ""), {})
        if "Key" not in request:
            return {"Value": domain}
        if request["Key"] not in domain:
            return {"Error": "MissingValue"}
        return {"Value": domain[request["Key"]]}

    def do_SetValue(self, request):
        self.device.values.setdefault(request.get("Domain", ""), {})[request["Key"]] = request["Value"]
        return {}

    def do_StartSession(self, request):
        if request.get("HostID") not in self.device.paired_hosts:
            return {"Error": "InvalidHostID"}
        self.session = str(uuid.uuid4()).upper()
        self.host_id = request["HostID"]
        return {"SessionID": self.session, "EnableSessionSSL": bool(self.device.info.get("ssl"))}

    def do_StopSession(self, request):
        self.session = None
        return {}

    def do_StartService(self, request):
        service = request.get("Service")
        if service not in self.usbmuxd.services:
            return {"Error": "InvalidService"}
        service_ssl = bool(self.device.info.get("ssl")) and service in self.device.info.get("ssl_services", [])
        return {"Service": service, "Port": self.device.open_port((service, service_ssl, self.host_id)),
                "EnableServiceSSL": service_ssl}

    def do_Pair(self, request):
        record = request.get("PairRecord", {})
        if not all(key in record for key in ("HostID", "RootCertificate", "HostCertificate", "DeviceCertificate")):
            return {"Error": "InvalidPairRecord"}
        if self.device.info.get("supervised"):
            options = request.get("PairingOptions", {})
            response = options.get("ChallengeResponse")
            challenge = self.device.state.pop("PairingChallenge", None)
            if response is None:
                challenge = os.urandom(32)
                self.device.state["PairingChallenge"] = challenge
                return {"Error": "MCChallengeRequired", "ExtendedResponse": {"PairingChallenge": challenge}}
            if challenge is None or cms_content(response, options.get("SupervisorCertificate")) != challenge:
                return {"Error": "ChallengeResponseInvalid"}
        self.device.pair(record)
        return {"EscrowBag": os.urandom(32)}


def listen(path, serve):
    if os.path.exists(path):
        os.unlink(path)
    server = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    server.bind(path)
    server.listen(64)

    def accept():
        while True:
            conn, _ = server.accept()
            threading.Thread(target=serve, args=(conn,), daemon=True).start()

    threading.Thread(target=accept, daemon=True).start()


def main():
    parser = argparse.ArgumentParser(description="Stand-in for usbmuxd and the iOS devices behind it")
    parser.add_argument("--socket", required=True, help="Unix socket path to listen on")
    parser.add_argument("--devices", required=True, help="JSON file of devices")
    parser.add_argument("--webinspector-socket", help="also serve one device's web inspector on this Unix socket")
    args = parser.parse_args()
    usbmuxd = Usbmuxd(args.devices)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        run(args, usbmuxd)
    finally:
        shutil.rmtree(usbmuxd.folder, ignore_errors=True)


def run(args, usbmuxd):
    listen(args.socket, usbmuxd.serve)
    if args.webinspector_socket:
        device = next(d for d in usbmuxd.devices if "webinspector" in d.info)

        def serve_webinspector(conn):
            try:
                usbmuxd.services["com.apple.webinspector"](conn, device)
            finally:
                conn.close()

        listen(args.webinspector_socket, serve_webinspector)
    print("ready", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
