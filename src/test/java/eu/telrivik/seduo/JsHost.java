package eu.telrivik.seduo;

import static org.junit.Assert.fail;

import eu.telrivik.seduo.start.Start;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Boots the app through the start and records what JavaScript would receive, line by line.
 */
public class JsHost extends ExternalResource {
    public final Start start = new Start();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Override
    protected void before() {
        originalOut = System.out;
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        start.boot();
    }

    @Override
    protected void after() {
        System.setOut(originalOut);
    }

    /** Plays lines of a calls file. */
    public void play(String... lines) throws Exception {
        for (String line : lines) {
            start.play(line);
        }
    }

    public String[] lines() {
        synchronized (System.out) {
            return output.toString(StandardCharsets.UTF_8).split("\n");
        }
    }

    /** How many lines hold every part. */
    public long count(String... parts) {
        return Arrays.stream(lines()).filter(line -> Arrays.stream(parts).allMatch(line::contains)).count();
    }

    /** The first line holding every part, letting the app run up to ten seconds for it. */
    public String await(String... parts) throws InterruptedException {
        for (int waited = 0; waited < 10_000; waited += 50) {
            for (String line : lines()) {
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    return line;
                }
            }
            start.waitFor(50);
        }
        fail("No line with " + Arrays.toString(parts) + " in:\n" + String.join("\n", lines()));
        return null;
    }
}
