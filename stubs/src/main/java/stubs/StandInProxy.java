// Stand-in for the Velocity proxy: loads a plug-in, runs console lines through its commands (Tab: suggestions).
package stubs;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, CommandManager {

    private final Map<String, Command> commands = new HashMap<>();

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        proxy.load(Class.forName(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.run(line, true).forEach(System.out::println);
        }
    }

    public void load(Class<?> type) throws Exception {
        // Binds only ProxyServer and Logger. Velocity's injector also supplies other values, such
        // as the plug-in's data directory.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(type));
        }).getInstance(type);
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                // Every public @Subscribe method gets a ProxyInitializeEvent, whatever event type
                // it takes. Velocity delivers only events matching each subscriber's parameter
                // type.
                method.invoke(plugin, new ProxyInitializeEvent());
            }
        }
    }

    /** Runs a line from a source with all permissions or none: gives its messages, or suggestions. */
    public List<String> run(String line, boolean permitted) {
        List<String> out = new ArrayList<>();
        String[] words = line.replace("\t", "").split(" ", -1);
        SimpleCommand command = (SimpleCommand) commands.get(words[0].toLowerCase());
        Invocation invocation = new Invocation(out, permitted, Arrays.copyOfRange(words, 1, words.length));
        if (command == null) {
            out.add("Unknown command: " + words[0]);
        } else if (line.endsWith("\t")) {
            out.addAll(command.suggest(invocation));
        } else {
            command.execute(invocation);
        }
        return out;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return () -> () -> Set.of(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        meta.getAliases().forEach(alias -> commands.put(alias, command));
    }

    record Invocation(List<String> out, boolean permitted, String[] arguments)
            implements SimpleCommand.Invocation, CommandSource {
        @Override
        public CommandSource source() {
            return this;
        }

        @Override
        public void sendMessage(Component message) {
            out.add(((TextComponent) message).content());
        }

        @Override
        public boolean hasPermission(String permission) {
            return permitted;
        }
    }
}
