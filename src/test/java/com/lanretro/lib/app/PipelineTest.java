/*
 * Runs the application end to end: each test writes a JSON config into a temporary folder, starts
 * a Supervisor from it, pushes messages into module queues and polls the output files until the
 * expected text appears. start writes and loads the config, feed parses JSON text into messages
 * carrying a reply-to header and queues them, and await polls a file. After each test, stop closes
 * every queue that was fed and shuts the supervisor down; tests that shut down themselves set sup
 * to null so this does not happen twice. The last test builds keystores with keytool and checks
 * which server certificates the default TLS context accepts once the application is running.
 */
package com.lanretro.lib.app;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.crypto.CryptoModule;
import com.lanretro.lib.msg.JsonMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.IntegerCounter;
import com.lanretro.lib.stats.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PipelineTest {
    /**
     * Replaces "P." in config text, so module classes can be written as P.PrintModule.
     */
    static final String P = "com.lanretro.lib.app.";
    @TempDir Path dir;
    Supervisor sup;
    /**
     * Each sink that feed touches is kept here so stop can close it after the test.
     */
    final List<Sink<Message>> inputs = new ArrayList<>();

    @AfterEach
    void stop() {
        // The fed queues are closed before the supervisor is shut down.
        inputs.forEach(Sink::close);
        if (sup != null) sup.shutdown();
    }

    /** Writes the config (' for ", DIR for the temp folder, P. for the app package) and starts it. */
    Supervisor start(String json) throws Exception {
        // The temp folder is passed in the folder list; this is how relative names such as
        // cls.properties and q.json are found there.
        sup = new Supervisor(SimpleSettings.load(write("app.json", json).toString()), List.of(dir), getClass().getClassLoader());
        sup.init();
        return sup;
    }

    Path write(String name, String text) throws Exception {
        // The replacements run in order: every single quote becomes a double quote, then DIR
        // becomes the folder path, then P. becomes the package. For example, 'P.PrintModule'
        // becomes "com.lanretro.lib.app.PrintModule" in double quotes.
        return Files.writeString(dir.resolve(name), text.replace('\'', '"').replace("DIR", dir.toString()).replace("P.", P));
    }

    static String q(String s) {
        return s.replace('\'', '"');
    }

    /** Waits for the file to hold the text, and returns its content. */
    String await(String file, String text) throws Exception {
        final Path f = dir.resolve(file);
        // Polls up to 300 times at 100 ms each, about 30 seconds. Even on timeout it returns
        // whatever the file holds, so the caller's assertion shows the real content; a missing
        // file yields "".
        for (int i = 0; i < 300 && !(Files.exists(f) && Files.readString(f).contains(text)); i++) {
            Thread.sleep(100);
        }
        return Files.exists(f) ? Files.readString(f) : "";
    }

    /** Puts messages (JSON text, as parsed data) into a module's queue; closing it (after the test) stops the pipeline. */
    Sink<Message> feed(String module, Object... msgs) throws Exception {
        final Sink<Message> sink = sup.getModuleSink(module);
        for (Object m : msgs) {
            // A string is parsed as JSON after the quote replacement and wrapped with a reply-to
            // metadata entry of r. The metadata is a mutable HashMap; the plugin test shows a
            // trace header being added to it further down the pipeline.
            sink.put(m instanceof Message ? (Message) m : SimpleMessage.message(JsonParser.parse(q((String) m)), new HashMap<>(Map.of("reply-to", "r"))));
        }
        inputs.add(sink);
        return sink;
    }

    @Test
    void configurationForms() throws Exception {
        // Covers each way a module's config can be put together: load, include of a list, a
        // first_found include, file, and include of a single name.
        write("cls.properties", "class=P.PrintModule\n");
        write("out.properties", "file_name=DIR/o1\nverbose=true\n");
        write("pat.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<!DOCTYPE properties SYSTEM 'http://java.sun.com/dtd/properties.dtd'>\n"
                + "<properties><entry key='pattern'>v=${v}</entry></properties>");
        write("q.json", "{'name': 'other', 'queue_size': 3, 'file_name': 'DIR/o2'}");
        write("m3.json", "{'class': 'P.PrintModule', 'file_name': 'DIR/o3'}");
        write("m4.properties", "class=P.PrintModule\nfile_name=DIR/o4\n");
        // ${PATH} is filled from the environment, as the check on sup.name shows, and the unset
        // variable must not stop loading.
        start("""
            {'name': '${PATH}', 'id': '${NO_SUCH_VARIABLE}', 'modules': [
              {'name': 'm1', 'load': 'cls.properties', 'include': ['out.properties', 'pat.xml']},
              {'name': 'm2', 'class': 'P.PrintModule', 'include': {'first_found': ['none.json', 'q.json']}},
              {'name': 'm3', 'file': 'm3.json'},
              {'name': 'm4', 'include': 'm4.properties'}
            ]}""");
        assertEquals("supervisor@" + System.getenv("PATH"), sup.name);
        assertEquals("[m1, m2, m3, m4]", sup.modules().toString());
        // Capacity 3 comes from q.json, the second first_found candidate, because none.json does
        // not exist.
        final QueueRef m2 = (QueueRef) sup.getModuleSink("m2");
        assertEquals(3, m2.capacity());
        // m2's queue is closed without any data. o2 existing at the end shows that its PrintModule
        // still opened the file_name taken from q.json.
        m2.close();
        feed("m1", "{'v': 1}");
        feed("m3", "{'v': 3}");
        feed("m4", "{'v': 4}");
        // m1 prints with the pattern from pat.xml, giving "v=1". m3 and m4 have no pattern, so
        // they print the map's toString.
        assertEquals("v=1\n", await("o1", "v=1"));
        assertEquals("{v=3}\n", await("o3", "v"));
        assertEquals("{v=4}\n", await("o4", "v"));
        assertTrue(Files.exists(dir.resolve("o2")));
    }

    @Test
    void configErrors() {
        // Each row holds a one-module config and the prefix that the InvalidConfigError message
        // must start with.
        final String[][] cases = {
            {"{'name': 'x', 'class': 'no.Such'}", "Unable to load config: x"},
            {"{'name': 'x'}", "Missing class name"},
            {"{'name': 'x', 'class': 'java.lang.String'}", "java.lang.String is not a Module"},
            {"{'name': 'x', 'class': 'P.ManageModule', 'next': 5}", "Invalid 'next' value: 5"},
            {"{'name': 'x', 'class': 'P.ManageModule', 'next': {'demux': 'p'}}", "Invalid 'next' value"},
            {"{'name': 'x', 'class': 'P.PrintModule', 'include': 'none.json'}", "Unable to load config: x"},
            {"{'name': 'x', 'class': 'P.PrintModule', 'include': {'first': ['a.json']}}", "Invalid include object"}};
        for (String[] c : cases) {
            // Each case calls start, which assigns sup before init throws.
            final Throwable e = assertThrows(InvalidConfigError.class, () -> start("{'name': 't', 'modules': [" + c[0] + "]}"));
            assertTrue(e.getMessage().startsWith(c[1]), e.getMessage());
        }
        // Clearing sup keeps stop from shutting down a supervisor whose init failed.
        sup = null;
    }

    @Test
    void nextForms() throws Exception {
        write("flt.json", "{'when': 'a == 3'}");
        final PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while the config is loaded. The empty next entry ''
        // sends output to System.out, and the captured buffer is what the last assertion reads.
        // finally restores the real stream for other tests.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // Expected routing. cast sends a>1 to p1 (written as 'P1', so names are matched
            // regardless of case) and a>2 to both System.out and bc. demux stops at the first
            // match, so a=2 and a=3 go to d1 and only a=1 falls to d2. The inline filter keeps
            // a==2, and the filter loaded from flt.json keeps a==3.
            start("""
                {'name': 't', 'modules': [
                  {'name': 'p1', 'class': 'P.PrintModule', 'file_name': 'DIR/p1'},
                  {'name': 'in', 'class': 'P.ManageModule', 'next': {'cast': [
                     {'when': 'a > 1', 'next': 'P1'}, {'when': 'a > 2', 'next': ['', 'DIR/bc']}]}},
                  {'name': 'dm', 'class': 'P.ManageModule', 'next': {'demux': [
                     {'when': 'a > 1', 'next': 'DIR/d1'}, {'next': 'DIR/d2'}]}},
                  {'name': 'fl', 'class': 'P.ManageModule', 'next': {'filters': {'when': 'a == 2'}, 'next': 'DIR/f1'}},
                  {'name': 'ff', 'class': 'P.ManageModule', 'next': {'filters': 'flt.json', 'next': 'DIR/f2'}}
                ]}""");
        } finally {
            System.setOut(out);
        }
        // Each queue is closed right after its three messages so the pipelines can wind down.
        for (String m : List.of("in", "dm", "fl", "ff")) feed(m, "{'a': 1}", "{'a': 2}", "{'a': 3}").close();
        // inputs is cleared because these queues are already closed.
        inputs.clear();
        // p1 is a PrintModule and prints the map's toString, while the file targets named in next
        // write compact JSON.
        assertEquals("{a=2}\n{a=3}\n", await("p1", "a=3"));
        assertEquals("{\"a\":3}\n", await("bc", "3"));
        assertEquals("{\"a\":2}\n{\"a\":3}\n", await("d1", "3"));
        assertEquals("{\"a\":1}\n", await("d2", "1"));
        assertEquals("{\"a\":2}\n", await("f1", "2"));
        assertEquals("{\"a\":3}\n", await("f2", "3"));
        assertEquals("{\"a\":3}\n", buf.toString(StandardCharsets.UTF_8));
        // After shutdown every module must report that it stopped; sup is cleared so stop does not
        // shut it down again.
        sup.shutdown();
        for (Module m : sup.modules()) assertFalse(((RunnableModule) m).isRunning(), m + " stopped");
        sup = null;
    }

    /** A consumer that counts the heartbeats it sees. */
    public static class Probe extends ConsumerModule<Message> {
        /**
         * The latch is static and shared by every Probe. Each idle() call counts it down, and the
         * heartbeat test waits for two calls.
         */
        static final CountDownLatch beats = new CountDownLatch(2);

        public Probe(com.lanretro.lib.msg.Settings config, Source<Message> source) {
            super(config, source);
        }

        @Override
        protected void consume(Message msg) {
        }

        @Override
        protected void idle() {
            beats.countDown();
        }
    }

    @Test
    void heartbeat() throws Exception {
        // The filter would reject any data without a==1, but heartbeats are control messages and
        // pass every guard, so Probe still sees them. At a 1-second interval, two beats come well
        // within the 30-second wait.
        start("""
            {'name': 't', 'modules': [
              {'name': 'hb', 'class': 'P.HeartbeatModule', 'interval_seconds': 1, 'next': {'filters': {'when': 'a == 1'}, 'next': 'probe'}},
              {'name': 'probe', 'class': 'P.PipelineTest$Probe'}
            ]}""");
        assertTrue(Probe.beats.await(30, TimeUnit.SECONDS));
        sup.shutdown();
        // Index 1 is probe, the second module in the config.
        assertFalse(((RunnableModule) sup.modules().get(1)).isRunning());
        sup = null;
    }

    @Test
    void print() throws Exception {
        start("""
            {'name': 't', 'modules': [
              {'name': 'p', 'class': 'P.PrintModule', 'file_name': 'DIR/out', 'pattern': '${host} ${sev} ${time}', 'date_format': 'yyyy'}
            ]}""");
        // The second message is a JSON array and the third is a composite with events. The
        // expected lines show that each array item prints on its own line, and each event prints
        // with the composite's fields unless it overrides them: host c for the first event, host d
        // for the second. The date_format pattern renders device_time.
        feed("p", "{'host': 'a', 'sev': 1, 'device_time': 1714557600000}", "[{'host': 'b', 'sev': 2, 'device_time': 1684000000000}]",
                "{'composite': 2, 'host': 'c', 'device_time': 1714557600000, 'events': [{'sev': 3}, {'sev': 4, 'host': 'd'}]}");
        assertEquals("a 1 2024\nb 2 2023\nc 3 2024\nd 4 2024\n", await("out", "d 4"));
    }

    /** A consumer that merges another collection's counters into its own. */
    public static class Merged extends ConsumerModule<Message> {
        public Merged(com.lanretro.lib.msg.Settings config, Source<Message> source) {
            super(config, source);
            final Statistics extra = new Statistics("extra");
            extra.add(new IntegerCounter("merged"));
            // The extra collection's counters are merged in; statsCollector checks that "merged"
            // then shows up in the collector's output.
            addAll(extra);
        }

        @Override
        protected void consume(Message msg) {
        }
    }

    @Test
    void statsCollector() throws Exception {
        // The top-level stats block adds a collector named old after the declared modules; the
        // assertions show that its sink writes to Old.json.
        start("""
            {'name': 't', 'stats': {'name': 'old', 'interval': 1, 'sink': 'DIR/Old'}, 'modules': [
              {'name': 'p', 'class': 'P.PrintModule', 'file_name': 'DIR/p'},
              {'name': 'x', 'class': 'P.PipelineTest$Merged'},
              {'name': 's', 'class': 'P.StatsCollectorModule', 'interval': 1, 'next': 'DIR/s'}
            ]}""");
        // One message makes p's consumed counter reach 1. feed("x") sends nothing and only
        // registers x's queue so it is closed later.
        feed("p", "{'a': 1}");
        feed("x");
        // The collector's output must show p's consumed total of 1 under p's subfeature name.
        assertTrue(await("s", q("'name':'consumed','total':1")).contains(q("'subfeature_name':'p'")));
        assertTrue(await("s", q("'name':'merged'")).contains(q("'name':'merged'")));
        // The added stats module comes last, after the three declared ones.
        assertEquals("[p, x, s, old]", sup.modules().toString());
        final String old = await("Old.json", "\n");
        assertTrue(old.contains(q("'subfeature_name':'p'")) && old.contains(q("'subfeature_name':'s'")), old);
    }

    @Test
    void severityStats() throws Exception {
        start("""
            {'name': 't', 'modules': [
              {'name': 'sev', 'class': 'P.SeverityStatsModule', 'interval': 1, 'next': 'DIR/sev'},
              {'name': 'fw', 'class': 'P.ForwarderStatsModule', 'interval': 1, 'next': 'DIR/fw'}
            ]}""");
        // Severity 3 is counted twice under Minor. Severity 9 and the message with no severity
        // both count as Unknown, making a total of 2.
        feed("sev", "{'severity_id': 3}", "{'severity_id': 3}", "{'severity_id': 9}", "{}");
        feed("fw", "{'a': 1}");
        final String sev = await("sev", q("'name':'Unknown','total':2"));
        assertTrue(sev.contains(q("'name':'Minor','total':2")), sev);
        // The forwarder module's output carries a stats field whose value is null.
        assertTrue(await("fw", "stats").contains(q("'stats':null")));
    }

    @Test
    void fanIn() throws Exception {
        start("""
            {'name': 't', 'modules': [
              {'name': 'm', 'class': 'P.PrintModule', 'file_name': 'DIR/m'},
              {'name': 'a', 'class': 'P.ManageModule', 'next': 'm'},
              {'name': 'b', 'class': 'P.ManageModule', 'next': 'm'}
            ]}""");
        // a is closed and its message awaited before b is fed, which fixes the order of m's
        // output. It also shows that m keeps running after one upstream queue closes.
        feed("a", "{'a': 1}").close();
        await("m", "a=1");
        feed("b", "{'b': 1}", "{'b': 2}").close();
        inputs.clear();
        assertEquals("{a=1}\n{b=1}\n{b=2}\n", await("m", "b=2"));
    }

    @Test
    void applicationStatus() throws Exception {
        start("""
            {'name': 't', 'modules': [
              {'name': 'p', 'class': 'P.PrintModule', 'file_name': 'DIR/p'},
              {'name': 'st', 'class': 'P.ApplicationStatusModule', 'next': 'DIR/st'},
              {'name': 'sc', 'class': 'P.StatsCollectorModule', 'interval': 1, 'next': 'DIR/s'}
            ]}""");
        feed("p");
        // Three requests: verbose gives full status with stats and OS details, the plain one gives
        // memory figures without stats, and the JSON array is not a request object, so it yields
        // an error line.
        feed("st", "{'verbose': true}", "{}", "[1]");
        // Waits for the error line, which is written last.
        final String[] out = await("st", "Unable").split("\n");
        assertEquals(3, out.length);
        assertTrue(out[0].contains(q("'stats':[{'counters':[{'name':'consumed','total':0}")) && out[0].contains("os_name"), out[0]);
        assertTrue(out[1].contains("free_memory") && !out[1].contains("stats"), out[1]);
        assertTrue(out[2].startsWith(q("{'message':'Unable to decode the request")), out[2]);
        assertTrue(await("s", q("'subfeature_name':'st'")).contains(q("'subfeature_name':'st'")));
    }

    @Test
    void manage() throws Exception {
        start("""
            {'name': 't', 'modules': [
              {'name': 'm', 'class': 'P.ManageModule', 'next': 'DIR/m'}
            ]}""");
        // The JsonMessage holding "{bad" fails to decode, and the array fails the cast to a map;
        // each failure produces an error line after the good message.
        feed("m", "{'id': 5, 'type_id': 17}", new JsonMessage("{bad"), "[1]");
        final String out = await("m", "cannot be cast");
        assertTrue(out.startsWith(q("{'id':5,'type_id':17}\n{'message':'Unable to decode the request: Unexpected character ")
                + "'b' at byte 1\"}\n" + q("{'message':'Unable to decode the request: class java.util.ArrayList")), out);
    }

    @Test
    void statsD() throws Exception {
        // A loopback UDP socket on a free port stands in as the StatsD receiver, and its port is
        // put into the config.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(30000);
            start("""
                {'name': 't', 'modules': [
                  {'name': 'sd', 'class': 'P.StatsDMetricsModule', 'hostname': '127.0.0.1', 'port': PORT, 'prefix': 'App'}
                ]}""".replace("PORT", "" + peer.getLocalPort()));
            feed("sd", "{'feature_name': 'Log Parser', 'message': 'Disk  Full', 'count': 3}", "{'feature_name': 'f', 'message': 'm'}");
            final DatagramPacket p = new DatagramPacket(new byte[512], 512);
            peer.receive(p);
            // Prefix and names are lowercased, and spaces become hyphens, with the double space in
            // "Disk  Full" collapsing to one. The count field gives the value 3.
            assertEquals("app.log-parser.disk-full:3|c", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            peer.receive(p);
            // A message without a count is sent with the value 1.
            assertEquals("app.f.m:1|c", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void plugin() throws Exception {
        final Path src = Files.createDirectories(dir.resolve("src/plug")).resolve("Meta.java");
        // Meta copies the message data and adds its metadata, sorted by key, as a string under
        // "meta".
        Files.writeString(src, """
            package plug;
            import com.lanretro.lib.msg.*;
            import com.lanretro.lib.queue.*;
            import java.util.*;
            public class Meta extends com.lanretro.lib.app.TransformerModule<Message, Message> {
                public Meta(Settings c, Source<Message> in, Sink<Message> out) { super(c, in, out); }
                protected void consume(Message m) throws InterruptedException {
                    final Map<String, Object> d = new HashMap<>(m.toMap());
                    d.put("meta", new TreeMap<>(m.metadata()).toString());
                    put(SimpleMessage.withMeta(d, m.metadata()));
                }
            }""");
        // Compiles the plugin with the test classpath into DIR/plugins; exit code 0 means it
        // compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.resolve("plugins").toString(), src.toString()));
        // m1 finds the class through the glob DIR/plug*, which matches the plugins folder, and m2
        // through the plain folder. m1's x-headers copies the id field into a trace header.
        start("""
            {'name': 't', 'modules': [
              {'name': 'm1', 'class': 'plug.Meta', 'path': ['DIR/plug*'], 'x-headers': {'trace': 'id'}, 'next': 'm2'},
              {'name': 'm2', 'class': 'plug.Meta', 'path': ['DIR/plugins'], 'next': 'DIR/out'}
            ]}""");
        feed("m1", "{'id': 7}");
        // The output shows the metadata m2 received: reply-to from feed, plus trace=7 copied from
        // id by m1.
        assertEquals(q("{'meta':'{reply-to=r, trace=7}','id':7}\n"), await("out", "trace"));
    }

    @Test
    void embedded() throws Exception {
        Files.createDirectories(dir.resolve("conf"));
        write("conf/print.json", "{'class': 'P.PrintModule', 'file_name': 'DIR/out'}");
        final Path app = Files.createDirectories(dir.resolve("app")).resolve("app.json");
        // The config sits in DIR/app, and print.json in DIR/conf is found through the path
        // setting. allow_self-signed_certs is the setting the TLS checks below depend on.
        Files.writeString(app, q("""
            {'name': 'emb', 'version': '1.2', 'path': 'conf', 'allow_self-signed_certs': true,
             'globals': [{'name': 'Crypto', 'class': 'com.lanretro.lib.crypto.CryptoModule'}],
             'modules': [{'name': 'Print', 'include': 'print.json'}]}"""));
        // init changes the default uncaught-exception handler, so the previous one is restored in
        // finally for the tests that follow.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        final Application main = Application.instance(SimpleSettings.load(app.toString()));
        try {
            main.init();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertSame(main, Application.instance());
        assertEquals("1.2", main.version);
        // The module declared as Print is listed in lower case.
        assertEquals(Set.of("print"), main.getModules());
        // The global declared as Crypto is looked up as "crypto".
        assertTrue(Application.dependsOn("crypto") instanceof CryptoModule);
        final Sink<Message> sink = main.getModuleSink("print");
        sink.put(new SimpleMessage(Map.of("a", 1)));
        sink.close();
        assertEquals("{a=1}\n", await("out", "a"));
        // a self-signed server certificate is now trusted by the default TLS context, one from an unknown CA is not
        keytool("self", "-genkeypair", "-keyalg", "RSA", "-alias", "a", "-dname", "CN=self");
        // The chain store gets a CA key (bc:c marks it as a CA), then a leaf whose certificate the
        // CA signs. Deleting the CA entry leaves the leaf with an issuer the client does not know.
        keytool("chain", "-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=ca", "-ext", "bc:c");
        keytool("chain", "-genkeypair", "-keyalg", "RSA", "-alias", "a", "-dname", "CN=leaf");
        keytool("chain", "-certreq", "-alias", "a", "-file", dir.resolve("csr").toString());
        keytool("chain", "-gencert", "-alias", "ca", "-infile", dir.resolve("csr").toString(), "-outfile", dir.resolve("cer").toString());
        keytool("chain", "-importcert", "-alias", "a", "-file", dir.resolve("cer").toString());
        keytool("chain", "-delete", "-alias", "ca");
        // The self-signed handshake succeeds and the client reads the byte 1 that the server
        // writes.
        assertEquals(1, tls("self"));
        // A leaf certificate from the unknown CA must still fail the handshake.
        assertThrows(SSLHandshakeException.class, () -> tls("chain"));
    }

    void keytool(String ks, String... args) throws Exception {
        final List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-keystore", dir.resolve(ks + ".p12").toString(), "-storepass", "secret"));
        // Runs the running JDK's keytool against DIR/<ks>.p12, with output shown in the test log;
        // any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** Serves TLS on loopback with the keystore's key, and returns the byte a default client reads. */
    int tls(String ks) throws Exception {
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password opens both the keystore and its key entries.
        kmf.init(KeyStore.getInstance(dir.resolve(ks + ".p12").toFile(), "secret".toCharArray()), "secret".toCharArray());
        final SSLContext server = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave those to the defaults; only the server's own
        // key matters here.
        server.init(kmf.getKeyManagers(), null, null);
        // The server listens on a free loopback port with a backlog of 1, enough for the one
        // client.
        try (ServerSocket ss = server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Thread t = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.startHandshake();
                    s.getOutputStream().write(1);
                } catch (Exception e) {
                    // the client reports it
                }
            });
            // As a daemon thread, the server cannot keep the JVM alive if accept never returns.
            t.setDaemon(true);
            t.start();
            try (Socket c = SSLContext.getDefault().getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
                // The read timeout makes a hung handshake fail the test instead of blocking it.
                c.setSoTimeout(30000);
                return c.getInputStream().read();
            } finally {
                // The join is bounded, so a server thread that never finishes cannot stall the
                // test.
                t.join(30000);
            }
        }
    }
}
