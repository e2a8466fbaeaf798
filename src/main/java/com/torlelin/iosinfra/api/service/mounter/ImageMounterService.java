/*
 * Drives the device's image mounter service over a binary plist channel to upload, mount and look
 * up disk images, and to hang up. Each command builds a dictionary with a Command key, sends it
 * with sendPlist, and settles its own CompletableFuture from the reply. An Error string, plus
 * DetailedError when present, turns into an exceptional completion. Uploading takes two steps: a
 * ReceiveBytes request declaring size, type and signature must be acknowledged before the raw file
 * is streamed in chunks. The chunked write handler added in the constructor is what lets that file
 * be written to the channel.
 */
package com.torlelin.iosinfra.api.service.mounter;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.torlelin.iosinfra.api.service.DeviceServiceSpec;
import com.torlelin.iosinfra.plist.SimpleBPlistClient;

import io.netty.handler.stream.ChunkedFile;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ImageMounterService extends SimpleBPlistClient {

    /**
     * Device path usable as the imagePath argument of mountImage.
     */
    public static final String IMAGE_PATH = "/var/mobile/Media/PublicStaging/staging.dimage";
    public static final String DEVELOPER_IMAGE_TYPE = "Developer";

    private final static String COMMAND = "Command";
    private final static String ERROR = "Error";
    private final static String STATUS = "Status";
    private final static String DETAILED_ERROR = "DetailedError";
    private final static String IMAGE_TYPE = "ImageType";
    private final static String IMAGE_SIGNATURE = "ImageSignature";

    public ImageMounterService(DeviceServiceSpec serviceSpec) {
        super(serviceSpec);
        // The pipeline must already contain a handler named "codec", or addBefore throws. The
        // ChunkedWriteHandler turns the ChunkedFile written by uploadDiskImage into a stream of
        // buffers.
        channel.pipeline().addBefore("codec", "streamer", new ChunkedWriteHandler());
    }

    public Future<Void> uploadDiskImage(String imageType, File imageFile, byte[] signature) {
        CompletableFuture<Void> f = new CompletableFuture<>();

        // An unreadable file fails the future at once, and nothing is sent.
        if(!imageFile.canRead()) {
            f.completeExceptionally(new IOException("Cannot read file " + imageFile));
            return f;
        }

        final NSDictionary recvBytes = new NSDictionary();
        recvBytes.put(COMMAND, "ReceiveBytes");
        recvBytes.put(IMAGE_SIGNATURE, signature);
        // The declared size is the full file length because the whole file is streamed once the
        // request is acknowledged.
        recvBytes.put("ImageSize", imageFile.length());
        recvBytes.put(IMAGE_TYPE, imageType);
        // Runs when the reply arrives; every branch completes f exactly once and then returns.
        sendPlist(recvBytes).whenComplete((o, t) -> {
            if(t != null) {
                f.completeExceptionally(t);
                return;
            }

            if(!(o instanceof NSDictionary)) {
                f.completeExceptionally(new Exception("Unexpected response type for ReceiveBytes"));
                return;
            }

            // Error is checked before Status, so an error reply fails even if it also carries a
            // status.
            if(((NSDictionary) o).get(ERROR) instanceof NSString) {
                String error = ((NSString) ((NSDictionary) o).get(ERROR)).getContent();
                String detailedError = null;

                if(((NSDictionary) o).get(DETAILED_ERROR) instanceof NSString) {
                    detailedError = ((NSString) ((NSDictionary) o).get(DETAILED_ERROR)).getContent();
                }

                // For example, Error "E" with DetailedError "D" gives the message "E: D"; without
                // DetailedError the message is just "E".
                f.completeExceptionally(new Exception(error + (detailedError != null ? ": " + detailedError : "")));
                return;
            }

            if(((NSDictionary) o).get(STATUS) == null) {
                f.completeExceptionally(new Exception("Unexpected response for ReceiveBytes: " + STATUS + " key missing"));
                return;
            }

            // toJavaObject turns an NSString into a String, so this is a text comparison; any
            // other status value fails the upload.
            if(!"ReceiveBytesAck".equals(((NSDictionary) o).get(STATUS).toJavaObject())) {
                f.completeExceptionally(new Exception("Unexpected response for ReceiveBytes: " + STATUS + " = " + ((NSDictionary) o).get(STATUS)));
                return;
            }

            try {
                // The file goes out in 65536-byte chunks; a 200000-byte file is sent as three full
                // chunks and one of 3392 bytes. The future completes when the write finishes, and
                // no device reply is awaited.
                sendMessage(new ChunkedFile(imageFile, 65536)).whenComplete((result, error) -> {
                    if(error != null) {
                        f.completeExceptionally(error);
                    } else {
                        f.complete(null);
                    }
                });
            } catch (Exception ex) {
                // Creating the ChunkedFile can throw IOException, for example if the file became
                // unreadable after the earlier check.
                f.completeExceptionally(ex);
            }
        });

        return f;
    }

    public Future<Void> mountImage(String imageType, String imagePath, byte[] signature) {
        final NSDictionary mountCommand = new NSDictionary();
        mountCommand.put(COMMAND, "MountImage");
        mountCommand.put("ImagePath", imagePath);
        mountCommand.put(IMAGE_SIGNATURE, signature);
        mountCommand.put(IMAGE_TYPE, imageType);
        CompletableFuture<Void> f = new CompletableFuture<>();
        // Reply handling matches uploadDiskImage, except that success requires Status "Complete".
        sendPlist(mountCommand).whenComplete((o, t) -> {
            if(t != null) {
                f.completeExceptionally(t);
                return;
            }

            if(!(o instanceof NSDictionary)) {
                f.completeExceptionally(new Exception("Unexpected response type for MountImage"));
                return;
            }

            if(((NSDictionary) o).get(ERROR) instanceof NSString) {
                String error = ((NSString) ((NSDictionary) o).get(ERROR)).getContent();
                String detailedError = null;

                if(((NSDictionary) o).get(DETAILED_ERROR) instanceof NSString) {
                    detailedError = ((NSString) ((NSDictionary) o).get(DETAILED_ERROR)).getContent();
                }

                f.completeExceptionally(new Exception(error + (detailedError != null ? ": " + detailedError : "")));
                return;
            }

            if(((NSDictionary) o).get(STATUS) == null) {
                f.completeExceptionally(new Exception("Unexpected response for MountImage: " + STATUS + " key missing"));
                return;
            }

            if(!"Complete".equals(((NSDictionary) o).get(STATUS).toJavaObject())) {
                f.completeExceptionally(
                        new Exception("Unexpected response for MountImage: " + STATUS + " = "
                                + ((NSDictionary) o).get(STATUS)));
                return;
            }

            f.complete(null);
        });

        return f;
    }

    public Future<byte[]> lookupImage(String imageType) {
        final NSDictionary lookupCommand = new NSDictionary();
        lookupCommand.put(COMMAND, "LookupImage");
        lookupCommand.put(IMAGE_TYPE, imageType);
        CompletableFuture<byte[]> f = new CompletableFuture<>();
        sendPlist(lookupCommand).whenComplete((o, t) -> {
            if(t != null) {
                f.completeExceptionally(t);
                return;
            }

            if(!(o instanceof NSDictionary)) {
                f.completeExceptionally(new Exception("Unexpected response type for LookupImage"));
                return;
            }

            if(((NSDictionary) o).get(ERROR) instanceof NSString) {
                String error = ((NSString) ((NSDictionary) o).get(ERROR)).getContent();
                String detailedError = null;

                if(((NSDictionary) o).get(DETAILED_ERROR) instanceof NSString) {
                    detailedError = ((NSString) ((NSDictionary) o).get(DETAILED_ERROR)).getContent();
                }

                f.completeExceptionally(new Exception(error + (detailedError != null ? ": " + detailedError : "")));
                return;
            }

            // Only the first element of the signature array is returned. A non-data element makes
            // the byte[] cast throw, which the catch below turns into an exceptional completion.
            if(((NSDictionary) o).get(IMAGE_SIGNATURE) instanceof NSArray) {
                try {
                    NSObject[] array = ((NSArray) ((NSDictionary) o).get(IMAGE_SIGNATURE)).getArray();
                    if(array != null && array.length > 0) {
                        f.complete((byte[]) array[0].toJavaObject());
                    } else {
                        // An empty array yields null, as does a missing signature key further
                        // down, so null means no image of this type was reported.
                        f.complete(null);
                    }
                } catch (Exception ex) {
                    f.completeExceptionally(ex);
                }

                return;
            }

            f.complete(null);
        });

        return f;
    }

    public Future<Void> hangup() {
        final NSDictionary hangupCommand = new NSDictionary();
        hangupCommand.put(COMMAND, "Hangup");

        CompletableFuture<Void> f = new CompletableFuture<>();
        sendPlist(hangupCommand).whenComplete((o, t) -> {
            if(t != null) {
                f.completeExceptionally(t);
                return;
            }

            if(!(o instanceof NSDictionary)) {
                f.completeExceptionally(new Exception("Unexpected response type for Hangup"));
                return;
            }

            if(((NSDictionary) o).get(ERROR) instanceof NSString) {
                String error = ((NSString) ((NSDictionary) o).get(ERROR)).getContent();
                String detailedError = null;

                if(((NSDictionary) o).get(DETAILED_ERROR) instanceof NSString) {
                    detailedError = ((NSString) ((NSDictionary) o).get(DETAILED_ERROR)).getContent();
                }

                f.completeExceptionally(new Exception(error + (detailedError != null ? ": " + detailedError : "")));
                return;
            }

            // Any dictionary reply without an Error counts as success; Status is not checked for
            // Hangup.
            f.complete(null);
        });

        return f;
    }
}
