package com.lanretro.lib.app;

import com.lanretro.lib.msg.SimpleSettings;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class SimpleApplication {

    private static final Logger lifecycle = LoggerFactory.getLogger("lifecycle");

    private SimpleApplication() {
    }

    public static void main(final String... args) {
        try {
            Application.instance(SimpleSettings.load(parseArgs(args))).init();
        } catch (final NoSuchFileException e) {
            MDC.put("status_id", "2");
            lifecycle.error(Application.Started, "Missing file: {}", e.getFile());
            System.exit(Module.EINVAL);
        } catch (final IOException e) {
            MDC.put("status_id", "2");
            lifecycle.error(Application.Started, "Unable to start, error: {}", e.getMessage());
            System.exit(Module.EINVAL);
        } catch (final Exception e) {
            MDC.put("status_id", "2");
            lifecycle.error(Application.Started, "Service failure", e);
            System.exit(Module.ERROR);
        }
    }

    public static String parseArgs(final String... args) {
        // Only this exact form is accepted, e.g. {"-c", "app.yml"} returns "app.yml"; "-c" alone
        // or extra arguments fall through to the error exit.
        if (args.length == 2 && "-c".equals(args[0])) {
            return args[1];
        }
        // No arguments, or "-h" alone, prints usage and exits with OK.
        if (args.length == 0 || (args.length == 1 && "-h".equals(args[0]))) {
            printUsage();
            System.exit(Module.OK);
        }
        MDC.put("status_id", "2");
        lifecycle.error(Application.Started, "Invalid command line arguments: {}", Arrays.toString(args));
        System.exit(Module.EINVAL);
        // System.exit does not return; this line only satisfies the compiler.
        return null;
    }

    private static void printUsage() {
        System.out.format("usage: %s <options>%n"
                + "\t-c <filename>   configuration file%n"
                + "\t-h              prints this help%n"
                + "%nNote, use Control-C or 'kill <pid>' to terminate the service.%n",
                SimpleApplication.class.getCanonicalName());
    }

}
