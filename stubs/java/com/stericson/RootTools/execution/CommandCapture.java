/*
 * Stand-in for RootTools' CommandCapture (see RootTools.java): the command lines to run.
 */
package com.stericson.RootTools.execution;

public class CommandCapture {

    private final String[] command;

    public CommandCapture(int id, String... command) {
        this.command = command;
    }

    public String[] getCommand() {
        return command;
    }
}
