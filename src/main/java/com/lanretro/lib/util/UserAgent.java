/*
 * Builds a user-agent string from the running application's name and version, caching it after the
 * first success.
 */
package com.lanretro.lib.util;

import com.lanretro.lib.app.Application;

public final class UserAgent
{
    // "<name>/<version>" of the application, or "SymLib" when there is none
    public final static String get()
    {
        String userAgent = cachedUserAgent;
        if (userAgent == null)
        {
            Application app = Application.instance();
            // This fallback is not cached, so a later call can still pick up the application.
            if (app == null)
                return "SymLib";

            String version = app.version;
            if ((version == null) || (version.isEmpty()))
                userAgent = app.name;
            else
                userAgent = app.name + "/" + version;

            cachedUserAgent = userAgent;
        }

        return userAgent;
    }

    private UserAgent() { }

    private volatile static String cachedUserAgent;
}
