/*
 * Speaks the usbmuxd protocol over one channel: each message is a 16-byte little-endian header
 * (total length, version, message type, tag) followed by an XML plist. request gives each message
 * a fresh tag and a future in pending, and UsbmuxDecoder parses each reply and completes the
 * future with the same tag. Once a Connect succeeds, the channel carries the device service
 * instead. The decoder stops parsing, auto-read is switched off, and connect installs the
 * service's handlers and removes the decoder, so usbmuxd requests only make sense before that
 * point.
 */
package com.torlelin.iosinfra.usbmux;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.torlelin.iosinfra.api.service.AppleDeviceServiceException;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceClientFactory;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.channel.SslHandlerFactory;
import com.torlelin.iosinfra.lockdown.LockdownClient;
import com.torlelin.iosinfra.lockdown.LockdownClientFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class UsbmuxNettyClient implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(UsbmuxNettyClient.class);
    private static final String HANDLER_NAME = "usbmux";
    private static final int HEADER_LENGTH = 16;
    private static final int VERSION = 1;
    private static final int PLIST_MESSAGE = 8;
    /**
     * Bounds the waits in list, pair and connect; the pair-record calls wait without limit.
     */
    private static final int TIMEOUT_SECONDS = 10;
    private static final String MESSAGE_TYPE = "MessageType";
    private static final String NUMBER = "Number";
    private static final String PAIR_RECORD_ID = "PairRecordID";
    private static final String PAIR_RECORD_DATA = "PairRecordData";

    private final Channel channel;
    /**
     * Starts at 1; usbmuxd echoes the tag in its reply header.
     */
    private final AtomicInteger tags = new AtomicInteger(1);
    private final Map<Integer, CompletableFuture<NSDictionary>> pending = new ConcurrentHashMap<>();
    /**
     * Tag of the latest Connect, or -1 before any. It is volatile because request sets it and the
     * event-loop decoder reads it.
     */
    private volatile int connectTag = -1;

    public UsbmuxNettyClient(Channel channel) {
        this.channel = channel;
        // Auto-read is on so that replies arrive without explicit reads until a Connect succeeds.
        channel.pipeline().addLast(HANDLER_NAME, new UsbmuxDecoder());
        channel.config().setAutoRead(true);
    }

    public List<UsbmuxDevice> list() throws ExecutionException, InterruptedException, TimeoutException {
        return devices(request("ListDevices", new NSDictionary()).get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
    }

    /**
     * Expects DeviceList to be an array of dictionaries whose Properties hold DeviceID and
     * SerialNumber; any other shape throws ClassCastException or NullPointerException.
     */
    private static List<UsbmuxDevice> devices(NSDictionary deviceList) {
        List<UsbmuxDevice> devices = new ArrayList<>();
        for (NSObject entry : ((NSArray) deviceList.get("DeviceList")).getArray()) {
            NSDictionary properties = (NSDictionary) ((NSDictionary) entry).get("Properties");
            devices.add(new UsbmuxDevice(((NSNumber) properties.get("DeviceID")).intValue(),
                    properties.get("SerialNumber").toString()));
        }
        return devices;
    }

    public NSDictionary readPairRecord(UsbmuxDevice device) throws SAXException, InterruptedException, ExecutionException,
            ParseException, PropertyListFormatException, ParserConfigurationException, PairRecordDataMissing, IOException {
        return readPairRecord(device.getSerialNumber());
    }

    public NSDictionary readPairRecord(String udid) throws SAXException, InterruptedException, ExecutionException,
            ParseException, PropertyListFormatException, ParserConfigurationException, PairRecordDataMissing, IOException {
        NSDictionary request = new NSDictionary();
        request.put(PAIR_RECORD_ID, udid);
        NSDictionary reply = request("ReadPairRecord", request).get();
        // Any reply without NSData under PairRecordData ends here, whatever its result Number.
        if (!(reply.get(PAIR_RECORD_DATA) instanceof NSData)) {
            throw new PairRecordDataMissing("No pair record for " + udid);
        }
        // The stored bytes are parsed in whatever plist format they are in, and they must hold a
        // dictionary.
        return (NSDictionary) PropertyListParser.parse(((NSData) reply.get(PAIR_RECORD_DATA)).bytes());
    }

    public void savePairRecord(String udid, NSDictionary pairRecord) throws InterruptedException, ExecutionException {
        NSDictionary request = new NSDictionary();
        request.put(PAIR_RECORD_ID, udid);
        request.put(PAIR_RECORD_DATA, pairRecord.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        // Adds the DeviceID of the listed device with this serial. When none matches, no DeviceID
        // is sent; when several match, the last one wins.
        for (UsbmuxDevice device : devices(request("ListDevices", new NSDictionary()).get())) {
            if (udid.equals(device.getSerialNumber())) {
                request.put("DeviceID", device.getDeviceId());
            }
        }
        checkResult("SavePairRecord", request("SavePairRecord", request).get());
    }

    public void deletePairRecord(String udid) throws InterruptedException, ExecutionException {
        NSDictionary request = new NSDictionary();
        request.put(PAIR_RECORD_ID, udid);
        checkResult("DeletePairRecord", request("DeletePairRecord", request).get());
    }

    /**
     * Pairs over lockdown on this client's own channel and returns the record with the device's
     * EscrowBag added. Without pairData, a new record is built from the BUID and the device's
     * public key. If the device demands a challenge and a signer is given, the request is signed
     * and sent once more.
     */
    public NSDictionary pair(UsbmuxDevice device, NSDictionary pairData, NSDictionary pairingOptions,
                             PairingChallengeSigner pairingChallengeSigner) throws Exception {
        NSDictionary pairRecord = pairData;
        String buid = null;
        if (pairRecord == null) {
            // ReadBUID must come before connect, because connect hands the channel over to
            // lockdown.
            buid = request("ReadBUID", new NSDictionary()).get(TIMEOUT_SECONDS, TimeUnit.SECONDS).get("BUID").toString();
        }
        try (LockdownClient lockdown = connect(LockdownClientFactory.getServiceSpec(device), new LockdownClientFactory())) {
            if (pairRecord == null) {
                pairRecord = PairRecordFactory.newPairRecord(((NSData) lockdown.getValue("DevicePublicKey", null)).bytes(), buid);
            }
            NSDictionary devicePairRecord = new NSDictionary();
            // Only these five entries go to the device; the full record is what the method
            // returns.
            for (String key : new String[]{"DeviceCertificate", "HostCertificate", "RootCertificate", "HostID", "SystemBUID"}) {
                devicePairRecord.put(key, pairRecord.get(key));
            }
            NSDictionary options = new NSDictionary();
            // Copied so the added ExtendedPairingErrors flag leaves the caller's dictionary
            // unchanged.
            options.putAll(pairingOptions);
            options.put("ExtendedPairingErrors", true);
            NSDictionary request = new NSDictionary();
            request.put("Label", "ios-infra");
            request.put("Request", "Pair");
            request.put("PairRecord", devicePairRecord);
            request.put("PairingOptions", options);
            request.put("ProtocolVersion", "2");
            NSDictionary reply = (NSDictionary) lockdown.sendPlist(request).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if ("MCChallengeRequired".equals(String.valueOf(reply.get("Error"))) && pairingChallengeSigner != null) {
                NSData challenge = (NSData) ((NSDictionary) reply.get("ExtendedResponse")).get("PairingChallenge");
                NSDictionary challengeOptions = new NSDictionary();
                // The challenge response goes into a copy of the options, and the same request is
                // resent with it.
                challengeOptions.putAll(options);
                challengeOptions.put("ChallengeResponse", pairingChallengeSigner.sign(challenge.bytes()));
                request.put("PairingOptions", challengeOptions);
                reply = (NSDictionary) lockdown.sendPlist(request).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
            // Covers a challenge left unanswered for lack of a signer, and any error after the
            // second try.
            if (reply.get("Error") != null) {
                throw new AppleDeviceServiceException("Pair failed on " + device + ": " + reply.get("Error"), null);
            }
            NSDictionary record = new NSDictionary();
            // A new dictionary, so the pairData passed in is not modified.
            record.putAll(pairRecord);
            record.put("EscrowBag", reply.get("EscrowBag"));
            return record;
        }
    }

    /**
     * Connects this channel to the spec's port on the device, then sets the spec's channel.
     */
    public void connect(DeviceServiceSpec serviceSpec) throws Exception {
        connect(serviceSpec, null);
    }

    /**
     * Connects this channel to the spec's port on the device, sets the spec's channel and makes the client on it.
     */
    public <C extends DeviceServiceClient> C connect(DeviceServiceSpec serviceSpec, DeviceServiceClientFactory<C> factory)
            throws Exception {
        NSDictionary request = new NSDictionary();
        request.put("DeviceID", serviceSpec.getDevice().getDeviceId());
        // The port goes in with its two bytes swapped: 62078 is 0xF27E and is sent as 0x7EF2 =
        // 32498. The (short) cast keeps the bits of ports above 32767.
        request.put("PortNumber", Short.toUnsignedInt(Short.reverseBytes((short) serviceSpec.getPort())));
        // By the time this returns, the decoder has already turned auto-read off on the Result.
        checkResult("Connect to port " + serviceSpec.getPort(), request("Connect", request).get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        // reads are held from the Result on: the service's handlers go in before the decoder hands on what it holds
        SslHandler sslHandler = serviceSpec.isSsl() ? SslHandlerFactory.newSslHandler(channel, serviceSpec.getPairRecord()) : null;
        // One event-loop task, so no read is handled between adding SSL, creating the client and
        // removing the decoder. For that reason connect must not run on this channel's event loop.
        C client = channel.eventLoop().submit(() -> {
            if (sslHandler != null) {
                channel.pipeline().addAfter(HANDLER_NAME, "ssl", sslHandler);
            }
            serviceSpec.setChannel(channel);
            C serviceClient = factory == null ? null : factory.create(serviceSpec);
            // Removed last, after the SSL and service handlers are in place.
            channel.pipeline().remove(HANDLER_NAME);
            return serviceClient;
        }).get();
        if (sslHandler != null) {
            // Auto-read is off, so this read starts the handshake traffic. Without SSL, no read is
            // issued here and the service client has to request data itself.
            channel.read();
            sslHandler.handshakeFuture().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        return client;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public void close() {
        channel.close();
    }

    /**
     * Number 0 means success; a reply without Number throws NullPointerException.
     */
    private static void checkResult(String what, NSDictionary reply) throws ExecutionException {
        int number = ((NSNumber) reply.get(NUMBER)).intValue();
        if (number != 0) {
            throw new ExecutionException(what + " failed with usbmuxd result " + number, null);
        }
    }

    /**
     * Adds MessageType, ProgName and ClientVersionString to the caller's own dictionary, then
     * frames it: a 300-byte plist gets length 316 in its header.
     */
    private CompletableFuture<NSDictionary> request(String messageType, NSDictionary message) {
        int tag = tags.getAndIncrement();
        CompletableFuture<NSDictionary> future = new CompletableFuture<>();
        pending.put(tag, future);
        // Recorded so the decoder can recognize the Result that hands the channel over.
        if ("Connect".equals(messageType)) {
            connectTag = tag;
        }
        message.put(MESSAGE_TYPE, messageType);
        message.put("ProgName", "ios-infra");
        message.put("ClientVersionString", "ios-infra");
        byte[] plist = message.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        ByteBuf buf = Unpooled.buffer(HEADER_LENGTH + plist.length);
        buf.writeIntLE(HEADER_LENGTH + plist.length).writeIntLE(VERSION).writeIntLE(PLIST_MESSAGE).writeIntLE(tag)
                .writeBytes(plist);
        channel.writeAndFlush(buf).addListener(write -> {
            // The remove check keeps a failed write from completing a future the decoder already
            // completed.
            if (!write.isSuccess() && pending.remove(tag) != null) {
                future.completeExceptionally(write.cause());
            }
        });
        return future;
    }

    private class UsbmuxDecoder extends ByteToMessageDecoder {
        /**
         * Once true, decode leaves every byte buffered; those bytes belong to the service and pass
         * on when the decoder is removed.
         */
        private boolean connected;

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            // Waits for the header, then for the whole message length. ByteToMessageDecoder calls
            // decode again while bytes are consumed, so several messages in one read are all
            // handled.
            if (connected || in.readableBytes() < HEADER_LENGTH
                    || in.readableBytes() < in.getIntLE(in.readerIndex())) {
                return;
            }
            int length = in.readIntLE();
            in.skipBytes(8);
            int tag = in.readIntLE();
            byte[] plist = new byte[length - HEADER_LENGTH];
            in.readBytes(plist);
            NSDictionary reply = (NSDictionary) PropertyListParser.parse(plist);
            // Only a zero-result Result to the latest Connect switches the channel. Auto-read goes
            // off before the future completes, so connect finds it already off.
            if (tag == connectTag && "Result".equals(String.valueOf(reply.get(MESSAGE_TYPE)))
                    && ((NSNumber) reply.get(NUMBER)).intValue() == 0) {
                connected = true;
                ctx.channel().config().setAutoRead(false);
            }
            CompletableFuture<NSDictionary> future = pending.remove(tag);
            if (future != null) {
                future.complete(reply);
            } else {
                log.warn("usbmuxd message with unknown tag {}: {}", tag, reply);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            pending.values().forEach(f -> f.completeExceptionally(new IOException("usbmuxd connection closed")));
            pending.clear();
            super.channelInactive(ctx);
        }
    }
}
