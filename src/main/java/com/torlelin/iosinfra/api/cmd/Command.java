/*
 * A runnable CLI command that can also resolve named sub commands beneath it.
 */
package com.torlelin.iosinfra.api.cmd;

import java.util.concurrent.ExecutionException;

public interface Command {
    Object execute() throws ExecutionException;

    Command getSubCommand(String sub);
}
