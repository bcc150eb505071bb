/*
 * Sets up a Velocity proxy plugin that starts and stops game servers and sends console commands to
 * them through a PteroAPI client. On proxy initialization, loadConfig reads a JSON config,
 * creating it first if it is absent. It then builds the client and fetches a map from server names
 * to identifiers. After that, the /pc command and, if enabled, four alias commands are registered.
 * Each command checks permissions and resolves a possibly multi-word server name against that
 * shared map. It then calls runCommand or powerAction and reports success or failure to the
 * sender.
 */
package com.selrizo.pterocontrol.velocity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(id = "pterocontrol", name = "PteroControl", version = "1.0.0")
public class VelocityPteroPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private PteroAPI client;

    /**
     * Filled from client.getServers() and keyed by server name; the value is what runCommand and
     * powerAction receive. If loadConfig fails before that call, the map stays empty and every
     * lookup reports "Server not found".
     */
    private Map<String, String> servers = new HashMap<>();
    /**
     * Starts true and is overwritten by the config's "aliases" flag.
     */
    private boolean aliasesEnabled = true;

    @Inject
    public VelocityPteroPlugin(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        // Must run before registration, because the alias check below reads aliasesEnabled and the
        // commands use client and servers.
        loadConfig();

        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("pc").build(),
                new PteroCommand()
        );

        if (aliasesEnabled) {
            server.getCommandManager().register(
                    server.getCommandManager().metaBuilder("startserver").build(),
                    new AliasCommand("start")
            );
            server.getCommandManager().register(
                    server.getCommandManager().metaBuilder("stopserver").build(),
                    new AliasCommand("stop")
            );
            server.getCommandManager().register(
                    server.getCommandManager().metaBuilder("restartserver").build(),
                    new AliasCommand("restart")
            );
            server.getCommandManager().register(
                    server.getCommandManager().metaBuilder("runcmd").build(),
                    new AliasCommand("runcmd")
            );
        }

        logger.info("PteroControl started.");
    }

    private void loadConfig() {
        try {
            // A relative path, so it resolves against the proxy process's working directory.
            Path f = Paths.get("plugins/PteroControl/config.json");

            // On first run, a default config with the three expected keys is written, then
            // execution falls through so that it is read back and parsed like any existing file.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());

                JsonObject c = new JsonObject();
                c.addProperty("api_url", "https://panel.example.com/");
                c.addProperty("api_key", "USER-API-KEY-HERE");
                c.addProperty("aliases", true);

                Files.writeString(f, new Gson().toJson(c));
            }

            // A missing key makes conf.get return null and throws. Like any I/O or parse error,
            // this is only printed at the catch, and startup continues with whatever fields were
            // assigned before the failure.
            JsonObject conf = new Gson().fromJson(Files.readString(f), JsonObject.class);

            client = new PteroAPI(
                    conf.get("api_url").getAsString(),
                    conf.get("api_key").getAsString()
            );

            aliasesEnabled = conf.get("aliases").getAsBoolean();

            // The server list is fetched once here; servers added later are not seen until the
            // config is loaded again.
            servers = client.getServers();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class PteroCommand implements SimpleCommand {

        @Override
        public void execute(Invocation inv) {
            String[] args = inv.arguments();

            // args[0] is the action and args[1] onward hold the server name, plus the command for
            // runcmd.
            if (args.length < 2) {
                inv.source().sendMessage(Component.text("§cUsage: /pc <start|stop|restart|runcmd> <server>"));
                return;
            }

            String action = args[0].toLowerCase();

            if (action.equals("runcmd") && !inv.source().hasPermission("pterocontrol.runcmd")) {
                inv.source().sendMessage(Component.text("§cYou don't have permission to run commands."));
                return;
            }

            // Any action other than runcmd needs the power permission, including unrecognized
            // words, which pass to powerAction unchanged.
            if (!action.equals("runcmd")
                    && !inv.source().hasPermission("pterocontrol.power")) {
                inv.source().sendMessage(Component.text("§cYou don't have permission to control servers."));
                return;
            }

            if (action.equals("runcmd")) {
                if (args.length < 3) {
                    inv.source().sendMessage(Component.text("§cUsage: /pc runcmd <server> <command>"));
                    return;
                }

                // Server names may contain spaces: take the shortest argument prefix that names a server,
                // the remaining arguments form the command
                String name = null;
                String cmd = null;
                // Example: for arguments [runcmd, my, lobby, say, hi], i=2 tries "my" and i=3
                // tries "my lobby". If that name exists, cmd becomes "say hi". When the match uses
                // every remaining argument, cmd is an empty string.
                for (int i = 2; i <= args.length; i++) {
                    String possibleName = String.join(" ", Arrays.copyOfRange(args, 1, i)).toLowerCase();
                    if (servers.containsKey(possibleName)) {
                        name = possibleName;
                        cmd = String.join(" ", Arrays.copyOfRange(args, i, args.length));
                        break;
                    }
                }
                if (name == null) {
                    inv.source().sendMessage(Component.text("§cServer not found."));
                    return;
                }

                boolean ok = client.runCommand(servers.get(name), cmd);
                inv.source().sendMessage(Component.text(ok ? "§aCommand executed." : "§cFailed"));
                return;
            }

            String name = null;
            // Arguments after the first matching name are ignored, so "/pc stop lobby now" stops
            // "lobby".
            for (int i = 1; i <= args.length; i++) {
                String possibleName = String.join(" ", Arrays.copyOfRange(args, 1, i)).toLowerCase();
                if (servers.containsKey(possibleName)) {
                    name = possibleName;
                    break;
                }
            }
            if (name == null) {
                inv.source().sendMessage(Component.text("§cServer not found."));
                return;
            }

            boolean ok = client.powerAction(servers.get(name), action);
            inv.source().sendMessage(Component.text(ok ? "§aAction successful." : "§cFailed"));
        }

        @Override
        public List<String> suggest(Invocation inv) {
            // Offers the action words while the first argument is being typed.
            if (inv.arguments().length <= 1) {
                return List.of("start", "stop", "restart", "runcmd");
            }
            if (inv.arguments().length == 2) {
                // Returns every server name unfiltered, and only at the second argument position,
                // so later words of a multi-word name get no suggestions.
                return new ArrayList<>(servers.keySet());
            }
            // A fixed hint text rather than real completions.
            if (inv.arguments().length >= 3 && inv.arguments()[0].equalsIgnoreCase("runcmd")) {
                return List.of("<command>");
            }
            return new ArrayList<>();
        }
    }

    /**
     * Runs one fixed action under its own command label. Here args[0] is already the start of the
     * server name, so every index is one lower than in PteroCommand.
     */
    private class AliasCommand implements SimpleCommand {
        private final String action;

        public AliasCommand(String action) {
            this.action = action;
        }

        @Override
        public void execute(Invocation inv) {
            String[] args = inv.arguments();

            if (args.length == 0) {
                inv.source().sendMessage(Component.text("§cUsage: /" + action + " <server>"));
                return;
            }

            if (action.equals("runcmd") && !inv.source().hasPermission("pterocontrol.runcmd")) {
                inv.source().sendMessage(Component.text("§cYou don't have permission to run commands."));
                return;
            }

            // Only these three actions need the power permission; the action comes from the
            // constructor calls in onInit, which use exactly these plus runcmd.
            if ((action.equals("start") || action.equals("stop") || action.equals("restart"))
                    && !inv.source().hasPermission("pterocontrol.power")) {
                inv.source().sendMessage(Component.text("§cYou don't have permission to control servers."));
                return;
            }

            if (action.equals("runcmd")) {
                if (args.length < 2) {
                    inv.source().sendMessage(Component.text("§cUsage: /runcmd <server> <command>"));
                    return;
                }

                // Server names may contain spaces: take the shortest argument prefix that names a server,
                // the remaining arguments form the command
                String name = null;
                String cmd = null;
                // Same shortest-prefix search, starting at args[0]. For [my, lobby, say, hi], "my
                // lobby" matches and cmd is "say hi".
                for (int i = 1; i <= args.length; i++) {
                    String possibleName = String.join(" ", Arrays.copyOfRange(args, 0, i)).toLowerCase();
                    if (servers.containsKey(possibleName)) {
                        name = possibleName;
                        cmd = String.join(" ", Arrays.copyOfRange(args, i, args.length));
                        break;
                    }
                }
                if (name == null) {
                    inv.source().sendMessage(Component.text("§cServer not found."));
                    return;
                }

                boolean ok = client.runCommand(servers.get(name), cmd);
                inv.source().sendMessage(Component.text(ok ? "§aCommand executed." : "§cFailed"));
                return;
            }

            String name = null;
            // Candidate names are args[0..i], so the first one tried is the single word args[0].
            for (int i = 0; i < args.length; i++) {
                String possibleName = String.join(" ", Arrays.copyOfRange(args, 0, i + 1)).toLowerCase();
                if (servers.containsKey(possibleName)) {
                    name = possibleName;
                    break;
                }
            }
            if (name == null) {
                inv.source().sendMessage(Component.text("§cServer not found."));
                return;
            }

            boolean ok = client.powerAction(servers.get(name), action);
            inv.source().sendMessage(Component.text(ok ? "§aAction successful." : "§cFailed"));
        }

        @Override
        public List<String> suggest(Invocation inv) {
            // Suggests all server names at every argument position, including after the name for
            // runcmd.
            return new ArrayList<>(servers.keySet());
        }
    }
}
