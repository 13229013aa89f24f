/*
 * Stand-in for RootTools' Shell (see RootTools.java): a shell process that runs the commands added to it.
 */
package com.stericson.RootTools.execution;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Shell {

    private final Process process;
    private final boolean debug;

    public Shell(String shell, boolean debug) throws IOException {
        this.process = new ProcessBuilder(shell).redirectErrorStream(true).start();
        this.debug = debug;
    }

    // the shell runs the command lines and exits
    public CommandCapture add(CommandCapture command) throws IOException {
        OutputStream in = process.getOutputStream();
        for (String line : command.getCommand()) {
            if (debug) System.out.println("RootTools: " + line);
            in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        in.close();
        return command;
    }
}
