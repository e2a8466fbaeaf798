/*
 * Command-line entry point. It splits the arguments into flags and words, resolves the words into
 * a chain of Commands, runs the result and prints it. A parse error prints plain text and exits
 * with 2. An execution error prints JSON with status "error" and exits with 1. Success prints JSON
 * with status "success" and the value, then exits with 0.
 */
package com.torlelin.iosinfra.api.cmd;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class IOSCtl {

    public static void main(String[] args) {
        Command c = null;

        try {
            c = processCommand(args);
        } catch (IllegalArgumentException illegalArgumentException) {
            System.out.println("Something went wrong...\n" +
                    illegalArgumentException.getMessage());
            // Exiting here means c is never null when execution is reached.
            System.exit(2);
        }

        try {
            Object o = c.execute();

            Gson gson = new Gson();
            String s = gson.toJson(ImmutableMap.of("status", "success", "value", o));

            System.out.println(s);

            System.exit(0);
        } catch (ExecutionException e) {
            Gson gson = new Gson();
            String s = gson.toJson(ImmutableMap.of("status", "error", "description", e.getMessage()));

            System.out.println(s);

            System.exit(1);
        }
    }

    /**
     * Two passes. The first takes -U's following argument as the udid and collects every other
     * argument as a word. The second picks the top command from the first word, and each later
     * word swaps in that command's sub command. Example: "crash-reports -U abc delete" gives udid
     * "abc" and words [crash-reports, delete], which resolve to the delete command.
     */
    private static Command processCommand(String[] args) throws IllegalArgumentException {

        CMDFlag lastFlag = null;
        String udid = null;
        Command c = null;
        List<String> words = new ArrayList<>();

        for (String arg : args) {
            // A pending flag consumes this argument as its value, even if it starts with "-".
            if (lastFlag != null) {
                if (lastFlag == CMDFlag.UDID) {
                    // A second -U is rejected, and the message quotes its value rather than the
                    // flag.
                    if (udid != null) {
                        throw new IllegalArgumentException("Unsupported duplicated flag " + arg);
                    }

                    udid = arg;
                    lastFlag = null;
                }
            } else {
                if (arg.startsWith("-")) {
                    switch (arg) {
                        case "-U":
                            lastFlag = CMDFlag.UDID;
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown flag " + arg);
                    }
                } else {
                    words.add(arg);
                }
            }
        }

        // A -U with no following argument leaves lastFlag set.
        if (lastFlag != null) {
            throw new IllegalArgumentException("Missing flag parameters for " + lastFlag.flag);
        }

        for (String arg : words) {
            if (c == null) {
                switch (arg) {
                    case "list":
                        c = new ListCommand();
                        break;
                    case "crash-reports":
                        // udid is null when -U was not given and is passed on unchanged.
                        c = new CrashReportsCommand(udid);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown command " + arg);
                }
            } else {
                c = c.getSubCommand(arg);
            }
        }

        // Reached when no words were given, such as with no arguments or only "-U abc".
        if (c == null) {
            throw new IllegalArgumentException("No command");
        }

        return c;
    }

    /**
     * Holds the flag letter without its dash, used only in error messages.
     */
    private enum CMDFlag {
        UDID("U");

        private final String flag;

        CMDFlag(String flag) {
            this.flag = flag;
        }
    }
}
