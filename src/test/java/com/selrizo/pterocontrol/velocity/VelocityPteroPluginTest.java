package com.selrizo.pterocontrol.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandInPanel;
import stubs.StandInProxy;

class VelocityPteroPluginTest {

    /**
     * The path is relative to the working directory. loadWith overwrites this file and the first
     * test deletes it, so all tests share one file.
     */
    static final Path CONFIG = Path.of("plugins/PteroControl/config.json");
    static StandInProxy proxy;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address. The key "key" is the one the config is given.
        int port = StandInPanel.start(0, "key", List.of("Survival", "Creative World")).getAddress().getPort();
        url = "http://127.0.0.1:" + port + "/";
        // This proxy has aliases on and serves say and every test that uses proxy directly.
        proxy = loadWith(true);
    }

    static StandInProxy loadWith(boolean aliases) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // Writes the config before loading, because the plug-in reads it while it starts. The url
        // keeps its trailing slash.
        Files.writeString(CONFIG, "{\"api_url\":\"" + url + "\",\"api_key\":\"key\",\"aliases\":" + aliases + "}");
        StandInProxy loaded = new StandInProxy();
        loaded.load(VelocityPteroPlugin.class);
        return loaded;
    }

    static String say(String line) {
        return String.join("\n", proxy.run(line, true));
    }

    /**
     * Panel entries pile up across tests in one static list, so each action test checks only the
     * newest entry.
     */
    static String received() {
        return StandInPanel.received.get(StandInPanel.received.size() - 1);
    }

    @Test
    void startUpWritesMissingConfigAndHonoursAliasesFalse() throws Exception {
        // With the config deleted, the plug-in writes a default one, which the next assertion
        // expects to contain aliases true. With those defaults, the panel's servers are not found.
        Files.delete(CONFIG);
        StandInProxy example = new StandInProxy();
        example.load(VelocityPteroPlugin.class);
        assertTrue(Files.readString(CONFIG).matches("\\{\"api_url\":.*,\"api_key\":.*,\"aliases\":true}"));
        assertEquals(List.of("§cServer not found."), example.run("pc start survival", true));

        // Reloading with aliases false leaves startserver unregistered, so the proxy reports it as
        // unknown while pc still reaches the panel.
        StandInProxy noAliases = loadWith(false);
        assertEquals(List.of("Unknown command: startserver"), noAliases.run("startserver survival", true));
        assertEquals(List.of("§aAction successful."), noAliases.run("pc stop survival", true));
    }

    @Test
    void pcPower() {
        assertEquals("§aAction successful.", say("pc start survival"));
        assertEquals("Survival: start", received());
    }

    @Test
    void pcRuncmdOnNameWithSpaces() {
        // The server name spans two words. The rest of the line, say hi, is sent as the command,
        // and the panel records the name with its own capitals.
        assertEquals("§aCommand executed.", say("pc runcmd creative world say hi"));
        assertEquals("Creative World: say hi", received());
    }

    @Test
    void pcSuggestions() {
        // A trailing tab asks for suggestions. "pc \t" reaches the command with the arguments
        // [""]. The sets ignore order, and the server names come back lowercased.
        assertEquals(List.of("start", "stop", "restart", "runcmd"), proxy.run("pc \t", true));
        assertEquals(Set.of("survival", "creative world"), Set.copyOf(proxy.run("pc start \t", true)));
        assertEquals(List.of("<command>"), proxy.run("pc runcmd survival \t", true));
    }

    @Test
    void aliasPower() {
        assertEquals("§aAction successful.", say("restartserver creative world"));
        assertEquals("Creative World: restart", received());
    }

    @Test
    void aliasRuncmd() {
        assertEquals("§aCommand executed.", say("runcmd survival op Steve"));
        assertEquals("Survival: op Steve", received());
    }

    @Test
    void aliasSuggestions() {
        assertEquals(Set.of("survival", "creative world"), Set.copyOf(proxy.run("stopserver \t", true)));
    }

    @Test
    void errorPaths() {
        assertEquals("§cUsage: /pc <start|stop|restart|runcmd> <server>", say("pc start"));
        assertEquals("§cUsage: /pc runcmd <server> <command>", say("pc runcmd survival"));
        assertEquals("§cUsage: /start <server>", say("startserver"));
        assertEquals("§cUsage: /runcmd <server> <command>", say("runcmd survival"));
        assertEquals("§cServer not found.", say("pc stop lobby"));
        assertEquals("§cServer not found.", say("runcmd lobby say hi"));
        assertEquals(List.of("§cYou don't have permission to control servers."), proxy.run("stopserver survival", false));
        assertEquals(List.of("§cYou don't have permission to run commands."), proxy.run("pc runcmd survival x", false));
        assertEquals("§cFailed", say("pc explode survival"));
        // A wrong key gets 401 from the panel, so getServers throws instead of returning a map.
        assertThrows(IllegalStateException.class, () -> new PteroAPI(url, "wrong").getServers());
    }
}
