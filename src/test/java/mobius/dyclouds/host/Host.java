/*
 * Starts net.minecraft.client.main.Main in a child JVM on this JVM's classpath and drives it
 * through a line protocol. Commands go to the child's stdin, each answer is the stdout lines up to
 * a blank line, and stderr is written to host.log in the game dir. The constructor blocks until
 * the child prints a line starting with ready and keeps the earlier lines in startup. After that,
 * run, status and click exchange one command at a time, and close asks the child to quit.
 */
package mobius.dyclouds.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Runs the stand-in host (net.minecraft.client.main.Main) as a child JVM and talks to it through its commands. */
final class Host implements AutoCloseable {
    final Path gameDir;
    /**
     * Stdout lines printed before ready, such as the registration messages that tests count.
     */
    final List<String> startup = new ArrayList<>();
    private final Process process;
    private final BufferedReader out;
    private final Writer in;

    /** {@code config} (JSON, may be null) is written as the config file before the start. */
    Host(Path gameDir, String config, boolean yacl, String... flags) throws IOException {
        this.gameDir = gameDir;
        // The config must be written before launch so the child reads it at startup; with null the
        // child creates its own file.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        // With yacl false, every classpath entry whose path contains yacl is dropped, so the child
        // starts without that library.
        String cp = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> yacl || !e.contains("yacl")).collect(Collectors.joining(File.pathSeparator));
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Flags starting with -D must come before -cp and the main class to act as JVM options;
        // every other flag, such as --vulkan, is passed to Main after the game dir.
        Arrays.stream(flags).filter(f -> f.startsWith("-D")).forEach(cmd::add); // JVM system properties
        cmd.addAll(List.of("-cp", cp, "net.minecraft.client.main.Main", "--gameDir", gameDir.toString()));
        Arrays.stream(flags).filter(f -> !f.startsWith("-D")).forEach(cmd::add);
        process = new ProcessBuilder(cmd).redirectError(gameDir.resolve("host.log").toFile()).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        for (String line; !(line = line()).startsWith("ready"); ) startup.add(line);
        // Discards the one line that follows ready, before any command is sent.
        line();
    }

    Path configFile() { return gameDir.resolve("config/dynamic-clouds.json"); }

    /** Sends one command; returns its answer (the lines up to the blank line that ends it). */
    List<String> run(String command) throws IOException {
        in.write(command + "\n");
        in.flush();
        List<String> answer = new ArrayList<>();
        // readLine blocks until the child writes, so run returns only once the blank line ending
        // the answer arrives.
        for (String line; !(line = line()).isEmpty(); ) answer.add(line);
        return answer;
    }

    String status() throws IOException { return String.join("\n", run("status")); }

    /** Clicks the centre of the open screen's first widget whose label starts with {@code label}. */
    List<String> click(String label) throws IOException {
        for (String w : run("screen")) {
            // The quote before the label means the label must begin the quoted widget text, so
            // "Done" does not match a label that merely contains it.
            if (w.contains("widget") && w.contains("\"" + label)) {
                // Keeps the four numbers after the closing quote: "x=10 y=20 w=100 h=20" becomes
                // 10, 20, 100, 20, and the click lands at 10 + 50 = 60, 20 + 10 = 30.
                int[] v = Arrays.stream(w.replaceAll(".*\" x=(\\d+) y=(\\d+) w=(\\d+) h=(\\d+).*", "$1 $2 $3 $4").split(" "))
                        .mapToInt(Integer::parseInt).toArray();
                return run("click " + (v[0] + v[2] / 2) + " " + (v[1] + v[3] / 2));
            }
        }
        throw new AssertionError("no widget " + label);
    }

    private String line() throws IOException {
        String line = out.readLine();
        // End of stdout means the child has exited; host.log is put into the exception to show
        // why.
        if (line == null) throw new IOException("host ended:\n" + Files.readString(gameDir.resolve("host.log")));
        return line;
    }

    @Override
    public void close() throws Exception {
        // A child that has already exited is skipped; a live one gets quit and 20 s to exit before
        // it is killed.
        if (process.isAlive()) {
            in.write("quit\n");
            in.flush();
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
