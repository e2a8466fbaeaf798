/*
 * Receives DTX messages and turns each one into a reflective call on the spec's handler.
 * DTXDecoder waits for 32-byte headers and joins fragmented messages by identifier. It hands each
 * whole body to onMessage, which reads the auxiliary arguments and the selector. Both are
 * NSKeyedArchiver binary plists, unpacked by unarchive and resolve. dispatch then maps the
 * selector to a handler method taking one NSDictionary and runs it through callHandler. No encoder
 * is installed, so this pipeline only decodes.
 */
package com.torlelin.iosinfra.dtx;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.UID;
import com.torlelin.iosinfra.api.service.DeviceServiceClient;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTXClient extends DeviceServiceClient {
    private static final Logger log = LoggerFactory.getLogger(DTXClient.class);
    /**
     * Fragment header fields read here: fragment index at offset 8, fragment count at 10, body
     * length at 12 and message identifier at 16, all little-endian.
     */
    private static final int HEADER_LENGTH = 32;
    /**
     * The body starts with 16 bytes: 4 skipped, a little-endian auxiliary length, then 8 more
     * skipped.
     */
    private static final int PAYLOAD_HEADER_LENGTH = 16;
    /**
     * Auxiliary entry type tags; a separator entry carries no value and is skipped.
     */
    private static final int AUX_SEPARATOR = 10;
    private static final int AUX_OBJECT = 2;
    private static final int AUX_INT = 3;
    private static final int AUX_LONG = 4;

    public DTXClient(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        // Installed in the constructor so the decoder is present before init turns auto-read on.
        init(ImmutableMap.of("decoder", new DTXDecoder()));
    }

    private void onMessage(byte[] message) {
        // A body too short to hold its own payload header is dropped silently.
        if (message.length < PAYLOAD_HEADER_LENGTH) {
            return;
        }
        ByteBuf buf = Unpooled.wrappedBuffer(message);
        buf.skipBytes(4);
        int auxiliaryLength = buf.readIntLE();
        buf.skipBytes(8);
        // If the stated auxiliary length exceeds what remains, readSlice throws. DTXDecoder.handle
        // catches that and logs it, and the message is lost.
        List<NSObject> auxiliary = readAuxiliary(buf.readSlice(auxiliaryLength));
        // A message with nothing after its auxiliary block has no selector and is not dispatched.
        if (!buf.isReadable()) {
            return;
        }
        NSObject selector = unarchive(ByteBufUtil.getBytes(buf));
        // Only the first auxiliary value becomes the argument. For auxiliaries [dictionary,
        // number] the dictionary is passed; with no auxiliaries the argument is null.
        dispatch(selector.toString(), auxiliary.isEmpty() ? null : auxiliary.get(0));
    }

    private void dispatch(String selector, NSObject argument) {
        Method method = null;
        if (handler != null) {
            try {
                // Each colon becomes '$', so selector "foo:bar:" looks up a public method foo$bar$
                // taking exactly one NSDictionary, inherited methods included.
                method = handler.getClass().getMethod(selector.replace(':', '$'), NSDictionary.class);
            } catch (NoSuchMethodException e) {
                // logged below
            }
        }
        if (method == null) {
            log.warn("Skipping selector {}: no handler method for it", selector);
            return;
        }
        // Copied into an effectively final local so the lambda can capture it.
        Method handlerMethod = method;
        callHandler(() -> {
            try {
                // Lets a public method declared in a non-public class, such as an anonymous
                // handler, be invoked reflectively.
                handlerMethod.setAccessible(true);
                handlerMethod.invoke(handler, argument);
            } catch (IllegalAccessException e) {
                log.warn("Unable to invoke selector {} on handler", selector, e);
            } catch (InvocationTargetException e) {
                // Logs the exception thrown inside the handler method itself rather than the
                // reflection wrapper.
                log.warn("Unable to invoke selector {} on handler", selector, e.getCause());
            }
        });
    }

    /**
     * Returns an empty list for an empty block. Otherwise it skips 8 bytes and reads a
     * little-endian long giving the length of the entries that follow.
     */
    private static List<NSObject> readAuxiliary(ByteBuf aux) {
        List<NSObject> values = new ArrayList<>();
        if (!aux.isReadable()) {
            return values;
        }
        aux.skipBytes(8);
        ByteBuf entries = aux.readSlice((int) aux.readLongLE());
        // Each entry is a 4-byte type, then its value. An object entry holds a 4-byte length and
        // that many archive bytes, an int holds 4 bytes, a long holds 8, and a separator holds
        // nothing. Example: type 10, then type 2 with length 200 and 200 bytes, yields one
        // unarchived object.
        while (entries.isReadable()) {
            int type = entries.readIntLE();
            if (type == AUX_OBJECT) {
                values.add(unarchive(ByteBufUtil.getBytes(entries.readSlice(entries.readIntLE()))));
            } else if (type == AUX_INT) {
                values.add(new NSNumber(entries.readIntLE()));
            } else if (type == AUX_LONG) {
                values.add(new NSNumber(entries.readLongLE()));
            } else if (type != AUX_SEPARATOR) {
                // Thrown out of onMessage, where handle logs it and the whole message is dropped.
                throw new IllegalArgumentException("Unknown DTX auxiliary type " + type);
            }
        }
        return values;
    }

    /**
     * Parses a keyed archive and resolves the object that $top.root points to. Any parse, cast or
     * lookup failure is rethrown as IllegalArgumentException.
     */
    private static NSObject unarchive(byte[] data) {
        try {
            NSDictionary archive = (NSDictionary) BinaryPropertyListParser.parse(data);
            NSObject[] objects = ((NSArray) archive.get("$objects")).getArray();
            return resolve(objects, ((NSDictionary) archive.get("$top")).get("root"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an NSKeyedArchiver plist", e);
        }
    }

    private static NSObject resolve(NSObject[] objects, NSObject reference) {
        // Plain values such as strings and numbers are already concrete and come back unchanged.
        if (!(reference instanceof UID)) {
            return reference;
        }
        int index = 0;
        // UID bytes form a big-endian index into $objects; bytes 0x01 0x02 give 258.
        for (byte b : ((UID) reference).getBytes()) {
            index = (index << 8) | (b & 0xFF);
        }
        // Index 0 is the archive's $null placeholder, so it resolves to null.
        NSObject object = index == 0 ? null : objects[index];
        // Objects without NS.objects, such as strings or class descriptions, are returned without
        // further resolution.
        if (!(object instanceof NSDictionary) || !((NSDictionary) object).containsKey("NS.objects")) {
            return object;
        }
        NSDictionary archived = (NSDictionary) object;
        NSObject[] values = ((NSArray) archived.get("NS.objects")).getArray();
        // With values but no keys, the object is treated as an array, and each element is resolved
        // recursively.
        if (!archived.containsKey("NS.keys")) {
            NSArray array = new NSArray(values.length);
            for (int i = 0; i < values.length; i++) {
                array.setValue(i, resolve(objects, values[i]));
            }
            return array;
        }
        NSObject[] keys = ((NSArray) archived.get("NS.keys")).getArray();
        NSDictionary dictionary = new NSDictionary();
        for (int i = 0; i < keys.length; i++) {
            // Keys and values are paired by position, and each resolved key is turned into a
            // string with toString.
            dictionary.put(resolve(objects, keys[i]).toString(), resolve(objects, values[i]));
        }
        return dictionary;
    }

    /**
     * Joins the fragments of each message (by identifier) and hands each whole message on.
     */
    private class DTXDecoder extends ByteToMessageDecoder {
        /**
         * One buffer per message still being joined, keyed by identifier. The decoder belongs to a
         * single channel and runs on its event loop.
         */
        private final Map<Integer, ByteArrayOutputStream> partials = new HashMap<>();

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            // Waits for a full header before reading anything.
            if (in.readableBytes() < HEADER_LENGTH) {
                return;
            }
            // Absolute gets leave the reader index alone, so nothing is consumed until header and
            // body have both arrived.
            int start = in.readerIndex();
            int fragmentIndex = in.getUnsignedShortLE(start + 8);
            int fragmentCount = in.getUnsignedShortLE(start + 10);
            int identifier = in.getIntLE(start + 16);
            // The first fragment of a multi-fragment message carries no body here, so its length
            // field is not used. Every later fragment, or a single-fragment message, reads its
            // length.
            boolean headerOnly = fragmentCount > 1 && fragmentIndex == 0;
            int length = headerOnly ? 0 : in.getIntLE(start + 12);
            // Waits for the whole body; decode is called again when more bytes arrive.
            if (in.readableBytes() < HEADER_LENGTH + length) {
                return;
            }
            in.skipBytes(HEADER_LENGTH);
            byte[] body = new byte[length];
            in.readBytes(body);
            if (fragmentCount <= 1) {
                handle(body);
            } else if (headerOnly) {
                // Starts a fresh buffer; a repeated identifier replaces any buffer still
                // unfinished for it.
                partials.put(identifier, new ByteArrayOutputStream());
            } else {
                // A fragment must follow the header-only fragment with the same identifier;
                // otherwise get returns null and writeBytes throws. Fragments are appended in
                // arrival order.
                partials.get(identifier).writeBytes(body);
                // With a count of 3, fragment 0 opens the buffer, fragments 1 and 2 append to it,
                // and index 2 completes the message.
                if (fragmentIndex == fragmentCount - 1) {
                    handle(partials.remove(identifier).toByteArray());
                }
            }
        }

        /**
         * Catches runtime failures so one bad message is logged and the decoder keeps reading
         * later ones.
         */
        private void handle(byte[] message) {
            try {
                onMessage(message);
            } catch (RuntimeException e) {
                log.warn("Unable to read DTX message", e);
            }
        }
    }
}
