// Stand-in host for a Bukkit/Paper server: command-line entry point.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.plugin.Plugin;

/** Starts the server in the current directory and feeds it standard input, one line per command. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = StandInServer.start(new File(".").getAbsoluteFile(),
                Thread.currentThread().getContextClassLoader(), true);
        System.out.println("Ready: " + server.getVersion() + " with plug-ins "
                + Arrays.toString(Arrays.stream(server.getPluginManager().getPlugins()).map(Plugin::getName).toArray())
                + "; type help for commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.strip().equalsIgnoreCase("stop")) break;
            server.queueCommand(line);
        }
        // Stop on the main thread after the lines queued before it.
        server.queueCommand("stop");
        server.awaitStop();
        System.exit(0);
    }
}
