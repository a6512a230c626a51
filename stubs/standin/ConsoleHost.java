/*
 * The console host of the stand-in server in stubs/; not part of the plug-in jar. Loads the plug-in
 * into the server folder given as argument, reads one action a line from standard input (see
 * StandInServer.perform) and prints what each player is shown, ticking 20 times a second.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class ConsoleHost {
    private ConsoleHost() {}

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "StandIn-Console");
        reader.setDaemon(true);
        reader.start();

        long waitUntil = 0;
        long nextTick = System.currentTimeMillis();
        while (true) {
            for (String line; System.currentTimeMillis() >= waitUntil && (line = lines.poll()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("wait") && words.length > 1) {
                    waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                } else if (!server.perform(line)) {
                    System.exit(0);
                }
            }
            server.tick();
            nextTick += 50;
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
    }
}
