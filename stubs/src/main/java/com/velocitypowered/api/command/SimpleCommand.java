// Stand-in for Velocity's API.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    /**
     * This is abstract here, whereas Velocity's default returns an empty list.
     */
    List<String> suggest(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
