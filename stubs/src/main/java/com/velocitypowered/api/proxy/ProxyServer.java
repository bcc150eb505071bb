// Stand-in for Velocity's API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;

public interface ProxyServer {
    CommandManager getCommandManager();
}
