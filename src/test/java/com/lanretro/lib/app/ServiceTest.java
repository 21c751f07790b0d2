/*
 * Starts the service as a separate JVM and checks what it prints and the status it exits with.
 * Each test gets its own temp folder, which serves as the child's working folder and holds its
 * config, keys and output. The start, service and run helpers launch a class with the test's own
 * classpath and send its output to "out". The exit and await helpers then read that file, either
 * after the process ends or while it runs. Every child is remembered so @AfterEach can kill any
 * still running.
 */
package com.lanretro.lib.app;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service as its users start it: a child process running SimpleApplication. */
class ServiceTest {
    /**
     * Fresh per test; holds "out", the written "app.json" and any files the service creates, since
     * the child runs here.
     */
    @TempDir Path dir;
    /**
     * Every process a test starts goes here, so that stop can reach it even when an assertion
     * fails first.
     */
    final List<Process> children = new ArrayList<>();

    @AfterEach
    void stop() {
        // Kills each child without waiting for a clean shutdown, so a failed test leaves no
        // service behind.
        children.forEach(Process::destroyForcibly);
    }

    /** Starts the class in the temp folder with the environment and arguments; its output goes to the file "out". */
    Process start(Map<String, String> env, String main, String... args) throws Exception {
        // Uses the test JVM's own java binary and classpath, so the child can load test classes
        // such as OneShot as well as the library.
        final List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        // Stdout and stderr are merged into one file. Redirecting to a file truncates it, so each
        // start replaces the previous child's output; callers must read "out" before starting the
        // next process.
        final ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile());
        // The given variables are added on top of the environment the child inherits.
        pb.environment().putAll(env);
        children.add(pb.start());
        // The process just added is the last element of the list.
        return children.get(children.size() - 1);
    }

    Process service(Map<String, String> env, String... args) throws Exception {
        return start(env, "com.lanretro.lib.app.SimpleApplication", args);
    }

    /** Waits for the process to end with the status, and returns its output. */
    String exit(Process p, int status) throws Exception {
        // Fails if the process is still alive after 60 seconds; exitValue is read only once it has
        // ended.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "exited");
        assertEquals(status, p.exitValue());
        return Files.readString(dir.resolve("out"));
    }

    String run(int status, String... args) throws Exception {
        return exit(service(Map.of(), args), status);
    }

    /** Waits for the output to hold the text (or the process to end), and returns the output. */
    String await(Process p, String text) throws Exception {
        // Polls every 100 ms, at most 600 times (about 60 s), and stops early once the text
        // appears or the process dies. The output is returned either way, so the caller's
        // assertion reports what was actually printed.
        for (int i = 0; i < 600 && !Files.readString(dir.resolve("out")).contains(text) && p.isAlive(); i++) {
            Thread.sleep(100);
        }
        return Files.readString(dir.resolve("out"));
    }

    String config(String json) throws Exception {
        // Single quotes become double quotes, so configs can be written inline; values therefore
        // cannot contain an apostrophe. Each DIR becomes the temp folder path, so "{'name':
        // 'idle'}" is written as {"name": "idle"}. Returns the path of the written "app.json".
        return Files.writeString(dir.resolve("app.json"), json.replace('\'', '"').replace("DIR", dir.toString())).toString();
    }

    @Test
    void commandLine() throws Exception {
        // With no arguments the service prints its usage and exits 0; bad arguments below exit 2.
        assertTrue(run(0).startsWith("usage: com.lanretro.lib.app.SimpleApplication <options>"));
        assertTrue(run(0, "-h").contains("-c <filename>   configuration file"));
        assertTrue(run(2, "-c").contains("Invalid command line arguments: [-c]"));
        assertTrue(run(2, "-c", dir.resolve("none.json").toString()).contains("Missing file: "));
        // A folder passed as the config file fails later than a missing file, with a different
        // message.
        assertTrue(run(2, "-c", dir.toString()).contains("Unable to start"));
        assertTrue(run(2, "-c", config("{'name': 'bad', 'modules': [{'name': 'x', 'class': 'no.Such'}]}"))
                .contains("Failed to load the service's modules"));
    }

    @Test
    void exampleStopsOnSigterm() throws Exception {
        // The relative path resolves against the test JVM's working folder and is made absolute,
        // because the child runs in the temp folder.
        final Process p = service(Map.of(), "-c", Path.of("config/app.json").toAbsolutePath().toString());
        // The first stats line appears once the print module reports, and no message has been
        // consumed yet.
        assertTrue(await(p, "subfeature_name=print").contains("stats=[{counters=[{name=consumed, total=0"));
        // destroy sends SIGTERM on Unix, and a JVM ending on that signal exits with 143 (128 +
        // 15). Shutdown must still stop each module and log the final line.
        p.destroy();
        final String out = exit(p, 143);
        assertTrue(out.contains("stats has been terminated") && out.contains("print has been terminated"), out);
        assertTrue(out.endsWith("The service has stopped\n"), out);
    }

    @Test
    void noTerminateKeepsRunning() throws Exception {
        // With terminate false and no modules, the service must stay up until it is signalled.
        final Process p = service(Map.of(), "-c", config("{'name': 'idle', 'terminate': false}"));
        assertTrue(await(p, "The service has started").contains("The service has started"));
        // Gives it a second in which to exit on its own, if it wrongly would.
        Thread.sleep(1000);
        assertTrue(p.isAlive());
        p.destroy();
        assertTrue(exit(p, 143).endsWith("The service has stopped\n"));
    }

    /** A plug-in producer that sends one message and ends. */
    public static class OneShot extends ProducerModule {
        public OneShot(Settings config, Sink<Message> sink) {
            super(config, sink);
        }

        /**
         * Returning after a single put ends the producer, which lets the whole pipeline finish.
         */
        @Override
        protected void run(Thread thread) throws InterruptedException {
            put(new SimpleMessage(Map.of("a", 1)));
        }
    }

    @Test
    void quietPrinterEndsWithThePipeline() throws Exception {
        // OneShot feeds "print" through 'next'; 'verbose' false and an interval of 1 keep the
        // printer quiet. Once the producer ends, the service stops by itself with status 0.
        final Process p = service(Map.of(), "-c", config("""
                {'name': 'quiet', 'modules': [{'name': 'p', 'class': 'com.lanretro.lib.app.ServiceTest$OneShot', 'next': 'print'},
                  {'name': 'print', 'class': 'com.lanretro.lib.app.PrintModule', 'verbose': false, 'interval': 1}]}"""));
        assertTrue(exit(p, 0).contains("print has been terminated"));
    }

    @Test
    void cryptoGlobalModule() throws Exception {
        // A random 32-byte key is written as key 1 and named as the current key, and the same pair
        // is passed to the CryptoTools child.
        final byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        final String k = Base64.getEncoder().encodeToString(key);
        Files.writeString(dir.resolve("keys.properties"), "symc_icdx_key_1=" + k + "\nsymc_icdx_current_key=symc_icdx_key_1\n");
        // CryptoTools encrypts its argument, so "secret" is the encrypted form of the secret.txt
        // path. The output is read before the service below overwrites "out".
        final String secret = exit(start(Map.of("symc_icdx_key_1", k, "symc_icdx_current_key", "symc_icdx_key_1"),
                "com.lanretro.lib.crypto.CryptoTools", dir.resolve("secret.txt").toString()), 0).trim();
        // The encrypted value sits under "file_name" with its "_is_encrypted:" flag set, the form
        // the crypto global is given to read.
        Files.writeString(dir.resolve("enc.json"), "{\"file_name\": \"" + secret + "\", \"_is_encrypted:file_name\": true}");
        // keys_file and the rabbitmq_* variables tell the crypto global where the keys and the
        // queue config live. mq/rabbit.json does not exist beforehand; the service creates it, and
        // the print module then includes it.
        final Process p = service(Map.of("keys_file", dir.resolve("keys.properties").toString(),
                "rabbitmq_config_file", dir.resolve("mq/rabbit.json").toString(), "rabbitmq_username", "guest",
                "rabbitmq_password", "pw", "rabbitmq_port", "5672", "rabbitmq_vhost", "/"), "-c", config("""
                {'name': 'crypto', 'globals': [{'name': 'crypto', 'class': 'com.lanretro.lib.crypto.CryptoModule'}],
                 'modules': [{'name': 'print', 'class': 'com.lanretro.lib.app.PrintModule', 'verbose': false, 'interval': 1,
                              'include': ['DIR/mq/rabbit.json', 'enc.json']}]}"""));
        // Waits for the first stats line, which ends in "EPS]".
        final String out = await(p, "EPS]");
        assertTrue(out.contains(" consumed:          0 [       0 EPS]"), out);
        // Checks that a file now exists at the path that was only ever stored encrypted.
        assertTrue(Files.exists(dir.resolve("secret.txt")));
        final String mq = Files.readString(dir.resolve("mq/rabbit.json"));
        // The created queue config holds the password encrypted under key 1, not as plain text,
        // and flagged as encrypted.
        assertTrue(mq.contains("\"password\": \"1:symc_icdx_key_1:") && mq.contains("\"_is_encrypted:password\": true"), mq);
        // This service is stopped without checking its status; it must end before the next one
        // reuses "out".
        p.destroy();
        p.waitFor();

        // bare file names are made in the working folder
        exit(service(Map.of("keys_file", "new.properties", "rabbitmq_config_file", "rabbit.json", "rabbitmq_username", "guest",
                "rabbitmq_password", "pw", "rabbitmq_port", "5672", "rabbitmq_vhost", "/"), "-c",
                config("{'name': 'bare', 'globals': [{'name': 'crypto', 'class': 'com.lanretro.lib.crypto.CryptoModule'}]}")), 0);
        // The relative keys_file and rabbitmq_config_file names resolve against the child's
        // working folder, which is the temp folder.
        assertTrue(Files.exists(dir.resolve("new.properties")) && Files.exists(dir.resolve("rabbit.json")));
    }
}
