/*
 * The crash-reports command cannot run by itself; it only hands off to its "delete" sub command.
 * Delete opens a mover client and a copy client for the device and waits for the mover to
 * initialise. It then walks the copy client's tree from "/" and deletes files. The outcome for
 * each path goes into a map that is returned. Failures on single entries are recorded in that map,
 * and only setup failures surface as an ExecutionException.
 */
package com.torlelin.iosinfra.api.cmd;

import com.torlelin.iosinfra.afc.AFCClient;
import com.torlelin.iosinfra.afc.AFCERROR;
import com.torlelin.iosinfra.afc.AFCFileInfo;
import com.torlelin.iosinfra.afc.crashreport.CrashReportCopyMobile;
import com.torlelin.iosinfra.api.provider.AppleDeviceStore;
import com.torlelin.iosinfra.string.crashreport.CrashReportMover;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CrashReportsCommand implements Command {

    private final String udid;

    public CrashReportsCommand(String udid) {
        this.udid = udid;
    }

    @Override
    public Object execute() throws ExecutionException {
        // Running with no sub command is always an error, which IOSCtl prints as JSON with exit
        // code 1.
        throw new ExecutionException("Required sub command for crash-reports", null);
    }

    @Override
    public Command getSubCommand(String sub) {
        switch (sub) {
            case "delete":
                return new DeleteCrashReportsCommand(udid);
            default:
                throw new IllegalArgumentException("Unknown crash-reports sub command " + sub);
        }
    }

    private static class DeleteCrashReportsCommand implements Command {
        private final String udid;

        public DeleteCrashReportsCommand(String udid) {
            this.udid = udid;
        }

        @Override
        public Object execute() throws ExecutionException {
            // Try-with-resources closes both clients even if deletion fails, and each client gets
            // its own new work-stealing pool.
            try (CrashReportMover moveCli = AppleDeviceStore.INSTANCE.newCrashReportMover(udid, Executors.newWorkStealingPool())) {
                // The mover must finish initialising, within 30 seconds, before the copy client is
                // opened. A timeout or failure is caught below and wrapped.
                moveCli.tryToInit().get(30, TimeUnit.SECONDS);

                try (CrashReportCopyMobile copyMobileCli = AppleDeviceStore.INSTANCE.newCrashReportCopyMobile(udid, Executors.newWorkStealingPool())) {

                    Map<String, Object> status = new HashMap<>();

                    recursiveDelete(copyMobileCli, "/", status);

                    return status;
                }
            } catch (Exception e) {
                throw new ExecutionException("Failed to delete crash reports", e);
            }
        }

        /**
         * Depth-first walk in which each remote call is bounded to 5 seconds. Directories are
         * emptied but not removed themselves. Entries are keyed by full path, so a later put for
         * the same path replaces an earlier one.
         */
        void recursiveDelete(AFCClient client, String path, Map<String, Object> statusMap) {
            try {
                List<String> children = client.listDirectoryFiles(path).get(5, TimeUnit.SECONDS);

                for (String c : children) {
                    // Joins without doubling the slash: "/" plus "a" gives "/a", and "/a" plus "b"
                    // gives "/a/b".
                    String ac = path + (path.endsWith("/") ? "" : "/") + c;
                    // Skipping the self and parent entries stops the walk from recursing forever.
                    if (c.equals(".") || c.equals("..")) {
                        continue;
                    }

                    try {
                        AFCFileInfo fileInfo = client.getFileInfo(ac).get(5, TimeUnit.SECONDS);

                        if (fileInfo.isDirectory()) {
                            recursiveDelete(client, ac, statusMap);

                            // Written after the children are handled, whether or not every child
                            // was deleted.
                            statusMap.put(ac, "Done deleting contents of " + ac);
                        } else if (fileInfo.isFile()) {
                            try {
                                AFCERROR e = client.deletePath(ac, false).get(5, TimeUnit.SECONDS);
                                // A non-success code is turned into an exception so that the catch
                                // below records it like any other failure.
                                if (e != AFCERROR.SUCCESS) {
                                    throw new Exception(e.desc);
                                }

                                statusMap.put(ac, "Successfully deleted " + ac);
                            } catch (Exception e) {
                                statusMap.put(ac, "Failed to delete " + ac + ": " + e.getMessage());
                            }
                        } else {
                            statusMap.put(ac, "Skipping " + ac + ": not a file or directory");
                        }
                    } catch (Exception e) {
                        // Covers info lookup failures and timeouts; one entry failing does not
                        // stop its siblings.
                        statusMap.put(ac, "Cannot get info of " + ac + ": " + e.getMessage());
                    }
                }

            } catch (Exception e) {
                // A failure to list a directory is recorded under that directory's own path.
                statusMap.put(path, "Cannot list files in " + path + ": " + e.getMessage());
            }
        }

        @Override
        public Command getSubCommand(String sub) {
            // Delete has no sub commands, so any further word is rejected.
            throw new IllegalArgumentException("Unknown crash-reports delete sub command " + sub);
        }
    }
}
