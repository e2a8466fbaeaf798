/*
 * Top-level "list" command; it returns the device store's available devices and takes no sub
 * commands.
 */
package com.torlelin.iosinfra.api.cmd;

import com.torlelin.iosinfra.api.provider.AppleDeviceStore;

import java.util.concurrent.ExecutionException;

public class ListCommand implements Command {
    @Override
    public Object execute() throws ExecutionException {
        try {
            // Any failure is wrapped so that IOSCtl prints it as a JSON error with exit code 1.
            return AppleDeviceStore.INSTANCE.getAvailableDevices(true);
        } catch (Exception e) {
            throw new ExecutionException("Cannot list devices", e);
        }
    }

    @Override
    public Command getSubCommand(String sub) {
        throw new IllegalArgumentException("Unknown list sub command " + sub);
    }
}
