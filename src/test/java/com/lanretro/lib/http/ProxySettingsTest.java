/*
 * Runs ProxySettings.createFromEnvironment in a child JVM whose environment the test controls, and
 * checks the proxy name, user, password, flags and settings text it derives. main does the work
 * inside the child and prints every field on one line, split by "|". child starts that JVM on the
 * same class path with a chosen environment and returns what main printed. Each case then splits
 * that line and compares the parts.
 */
package com.lanretro.lib.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** createFromEnvironment reads only the environment, so each case runs in a child JVM. */
class ProxySettingsTest {

  public static void main(String[] args) {
    ProxySettings p = ProxySettings.createFromEnvironment();
    StringBuilder sb = new StringBuilder();
    ProxySettings.optionalAppendSettings(p, sb);
    // String.join writes a null user or password as "null", so a missing field shows up as that
    // word; a null result prints just "null".
    System.out.print(p == null ? "null" : String.join("|", p.getProxySettingName(), p.getProxyUser(),
        p.getProxyPassword(), p.isSchemeSecure() + "," + p.isForceInsecure() + "," + p.isSecure() + "," + p.getInsecureSettingValue(), sb));
  }

  static String child(Map<String, String> env) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
        + "java", "-cp", System.getProperty("java.class.path"), ProxySettingsTest.class.getName());
    // Drops every inherited variable whose name starts with http in any case, so HTTPS_PROXY or
    // http_proxy from the machine running the test cannot change the result.
    pb.environment().keySet().removeIf(k -> k.toLowerCase().startsWith("http"));
    pb.environment().putAll(env);
    // Standard error is discarded, so the returned text holds only what main printed.
    Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A nonzero exit means main threw, and the test fails here rather than on a half-empty line.
    assertEquals(0, p.waitFor());
    return out;
  }

  @Test
  void createFromEnvironment() throws Exception {
    // an empty lower case name does not hide the upper case one, https comes before http
    String out = child(Map.of("https_proxy", "", "HTTPS_PROXY", "https://bob:pa:ss@proxy.test:3128",
        "http_proxy", "http://other.test", "HTTPS_PROXY_INSECURE", "TRUE"));
    String[] f = out.split("\\|");
    // The user ends at the first colon and the rest is the password, so "bob:pa:ss" gives bob and
    // pa:ss; https sets the scheme flag, TRUE forces insecure mode, and secure ends up false.
    assertArrayEquals(new String[] {"HTTPS_PROXY", "bob", "pa:ss", "true,true,false,TRUE"}, new String[] {f[0], f[1], f[2], f[3]});
    assertTrue(f[4].contains("HTTP Proxy Host: https://proxy.test:3128"), f[4]);
    assertTrue(f[4].contains("User: bob") && f[4].contains("Insecure Environment Variable: HTTPS_PROXY_INSECURE"), f[4]);
    // The settings text names the user but leaves out the password.
    assertFalse(f[4].contains("pa:ss"), f[4]);

    f = child(Map.of("http_proxy", "http://proxy.test", "http_proxy_insecure", "yes")).split("\\|");
    // The raw value yes is reported, yet unlike TRUE it does not force insecure mode; with no
    // user, both user and password print as null.
    assertEquals("http_proxy|null|null|false,false,false,yes", String.join("|", f[0], f[1], f[2], f[3]));
    // A URL without a port must not show a -1 port in the text.
    assertTrue(f[4].contains("User not specified") && !f[4].contains(":-1"), f[4]);

    // no insecure variable: the getter gives null
    assertEquals("false,false,false,null", child(Map.of("HTTP_PROXY", "http://p.test")).split("\\|")[3]);
    // No proxy variable at all, or a URL with a space in the host, yields a null ProxySettings.
    assertEquals("null", child(Map.of()));
    assertEquals("null", child(Map.of("HTTP_PROXY", "http://bad host")));
  }
}
