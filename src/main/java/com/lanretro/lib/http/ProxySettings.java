/*
 * Reads HTTPS/HTTP proxy configuration from environment variables and holds it as an immutable
 * value. createFromEnvironment is the only way to get an instance. It picks the first non-empty of
 * four proxy variables, parses it as a URI, splits any user info into user and password, and reads
 * a matching insecure flag. It returns null when no variable is set or the value does not parse.
 * Callers then use the getters, or appendSettings or the null-tolerant optionalAppendSettings, to
 * write a readable summary that leaves out the password.
 */
package com.lanretro.lib.http;

import com.lanretro.lib.util.Pair;
import com.lanretro.lib.util.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable.
 */
public final class ProxySettings {
    private static final Logger logger = LoggerFactory.getLogger(ProxySettings.class);

    /**
     * Name of the environment variable that supplied the proxy, and its raw value; the value can
     * hold user credentials, which is why the logging code prints only the name.
     */
    private final Pair<String, String> proxySetting;
    /**
     * Null when no insecure variable is set. appendSettings and the insecure getters check this
     * first.
     */
    private final Pair<String, String> insecureSetting;
    /**
     * True only when the URI scheme is exactly "https"; isSecure() combines it with
     * isForceInsecure.
     */
    private final boolean isSecureScheme;
    private final URI proxyURI;
    private final String proxyUser;
    private final String proxyPassword;
    private final boolean isForceInsecure;

    private ProxySettings(Pair<String, String> proxySetting, Pair<String, String> insecureSetting,
                          boolean isSchemeSecure, URI proxyURI, String proxyUser,
                          String proxyPassword, boolean isForceInsecure) {
        // Only proxySetting is mandatory; insecureSetting may be null, and the URI and credential
        // fields are stored as given.
        this.proxySetting = Objects.requireNonNull(proxySetting, "proxySetting");
        this.insecureSetting = insecureSetting;
        this.isSecureScheme = isSchemeSecure;
        this.proxyURI = proxyURI;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.isForceInsecure = isForceInsecure;
    }

    public String getProxySettingName() {
        return proxySetting.name;
    }

    public String getProxySettingValue() {
        return proxySetting.value;
    }

    public String getInsecureSettingName() {
        return insecureSetting != null ? insecureSetting.name : null;
    }

    public String getInsecureSettingValue() {
        return insecureSetting != null ? insecureSetting.value : null;
    }

    public URI getProxyURI() {
        return proxyURI;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public boolean isForceInsecure() {
        return isForceInsecure;
    }

    public boolean isSchemeSecure() {
        return isSecureScheme;
    }

    /**
     * Example: an https proxy with HTTPS_PROXY_INSECURE=true gives isSchemeSecure() true but
     * isSecure() false.
     */
    public boolean isSecure() {
        return isSecureScheme && !isForceInsecure;
    }

    /**
     * Writes a multi-line block that starts with a newline. The password itself is never appended,
     * only a note that one exists. The host line is rebuilt from scheme, host and port, so user
     * info is kept out of it.
     */
    public void appendSettings(StringBuilder sb) {
        Objects.requireNonNull(sb, "sb");

        sb.append("\nProxy settings:").append("\n    * HTTP Proxy Environment Variable: ")
                .append(proxySetting.name).append("\n    * HTTP Proxy Host: ");
        if (proxyURI.getScheme() != null) {
            sb.append(proxyURI.getScheme()).append("://");
        }
        sb.append(proxyURI.getHost());
        // getPort returns -1 when the URI has no explicit port, so no colon is written in that
        // case.
        if (proxyURI.getPort() != -1) {
            sb.append(':').append(proxyURI.getPort());
        }
        sb.append("\n    * HTTP Proxy User");
        if (proxyUser == null) {
            sb.append(" not specified");
        }
        else {
            sb.append(": ").append(proxyUser).append("\n    * HTTP Proxy Password (not shown)");
        }
        if (insecureSetting != null) {
            sb.append("\n    * HTTP Proxy Insecure Environment Variable: ")
                    .append(insecureSetting.name).append("\n    * HTTP Proxy Insecure Environment Value: ")
                    .append(insecureSetting.value).append("\n      Calculated HTTP Proxy Insecure Flag: ")
                    .append(isForceInsecure);
        }
    }

    /**
     * Checks the names in the given order and returns the first whose value is non-null and
     * non-empty, so an empty https_proxy falls through to HTTPS_PROXY; returns null when none
     * qualifies.
     */
    private static Pair<String, String> getFirstEnvironmentVariable(String... names) {
        for (final String name : Objects.requireNonNull(names, "names")) {
            final String value = System.getenv(name);
            if (value != null && !value.isEmpty()) {
                return new Pair<>(name, value);
            }
        }
        return null;
    }

    public static ProxySettings createFromEnvironment() {
        // Check if defined
        Pair<String, String> proxySetting = getFirstEnvironmentVariable("https_proxy", "HTTPS_PROXY",
                "http_proxy", "HTTP_PROXY");
        if (proxySetting == null) {
            logger.debug("No environment HTTPS / HTTP proxy setting");
            return null;
        }
        else if (logger.isDebugEnabled()) {
            // The value may carry user credentials, so only the name is logged
            logger.debug("Using \"{}\" from environment", proxySetting.name);
        }

        // Don't allow parsing errors to propagate
        final URI proxyURI;
        try {
            // A malformed value is logged and leads to a null result, the same outcome as having
            // no proxy variable at all.
            proxyURI = new URI(proxySetting.value);
        }
        catch (URISyntaxException e) {
            logger.warn("Failed to parse the \"{}\" environment variable, will ignore",
                    proxySetting.name, e);
            logger.debug("Not using HTTPS / HTTP proxy due to parsing problem");
            return null;
        }

        // See if secure scheme
        final boolean isSchemeSecure = "https".equals(proxyURI.getScheme());

        if (!isSchemeSecure) {
            logger.warn("Proxy is using {} scheme. COMMUNICATION WILL BE INSECURE to proxy server.",
                    proxyURI.getScheme());
        }
        // See if any user info on the proxy
        final String proxyUser;
        final String proxyPassword;
        final String userInfo = proxyURI.getUserInfo();
        if (userInfo != null && !userInfo.isEmpty()) {
            // The split is at the first colon, so a password may itself contain colons: "u:a:b"
            // gives user "u" and password "a:b", "bob:" gives an empty password, and "bob" alone
            // gives no password.
            final int i = userInfo.indexOf(':');
            if (i >= 0) {
                final int len = userInfo.length();
                proxyUser = userInfo.substring(0, i);
                proxyPassword = len <= i ? null : userInfo.substring(i + 1, len);
            }
            else {
                proxyUser = userInfo;
                proxyPassword = null;
            }
            if (logger.isInfoEnabled()) {
                logger.info("Using proxy user {}", Strings.doubleQuote(proxyUser));
            }
        }
        else {
            proxyUser = null;
            proxyPassword = null;
        }

        // Uses the same lookup order as the proxy variable, and is looked up independently of
        // which proxy variable was chosen.
        final Pair<String, String> insecureSetting = getFirstEnvironmentVariable("https_proxy_insecure",
                "HTTPS_PROXY_INSECURE", "http_proxy_insecure", "HTTP_PROXY_INSECURE");
        final boolean isInsecure;
        if (insecureSetting == null) {
            isInsecure = false;
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("Using \"{}\" from environment: {}", insecureSetting.name, insecureSetting.value);
            }
            // Never throws
            isInsecure = Boolean.parseBoolean(insecureSetting.value);
            if (isInsecure) {
                // With an https proxy this weakens the connection, so it is logged as a warning;
                // for other schemes the insecure-scheme warning above has already fired, and this
                // is logged at info.
                if (isSchemeSecure) {
                    logger.warn("TLS/SSL verification disabled due to \"{}\" environment variable. COMMUNICATION WILL " +
                            "BE INSECURE to proxy server.", insecureSetting.name);
                }
                else if (logger.isInfoEnabled()) {
                    logger.info("TLS/SSL verification disabled due to \"{}\" environment variable.",
                            insecureSetting.name);
                }
            }
        }
        return new ProxySettings(proxySetting, insecureSetting, isSchemeSecure, proxyURI, proxyUser,
                proxyPassword, isInsecure);
    }

    /**
     * Accepts the possibly null result of createFromEnvironment and writes nothing when it is
     * null.
     */
    public static void optionalAppendSettings(ProxySettings proxySettings, StringBuilder sb) {
        if (proxySettings != null) {
            proxySettings.appendSettings(sb);
        }
    }
}
