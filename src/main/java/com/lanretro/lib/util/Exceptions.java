/*
 * Turns throwables into text for logs and users: the whole cause chain on one line, a stack trace
 * cut to a given depth, or a short message chosen by exception type.
 */
package com.lanretro.lib.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

import javax.net.ssl.SSLException;

public final class Exceptions {
    private Exceptions() {
    }

    public static String details(final Throwable t) {
        if (t == null)
            return null;

        StringBuilder sb = new StringBuilder();
        Throwable cause = t;
        boolean isFirst = true;

        // Walks getCause until null, so an IOException "x" caused by a SocketException "y" gives
        // "java.io.IOException: x, caused by java.net.SocketException: y".
        do {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(", caused by ");
            }

            sb.append(cause.getClass().getName());
            sb.append(": ");
            sb.append(cause.getMessage());

            cause = cause.getCause();            
        } while (cause != null);

        return sb.toString();
    }
    
    public static String partialStackTrace(final Throwable t, int depth) {
        final StackTraceElement[] stackTrace = t.getStackTrace();
        StringBuilder sb = new StringBuilder();
        
        for(int i=0; i<depth && i<stackTrace.length; ++i) {
            sb.append("\n\tat ").append(stackTrace[i]);
        }
        
        // With depth 2 and five frames, two "at" lines are followed by "... 3 not shown".
        if (depth < stackTrace.length) {
            sb.append("\n\t... ").append(stackTrace.length - depth).append(" not shown");            
        }
        
        return sb.toString();        
    }

    public static String friendlyMessage(Exception exception) {
        Objects.requireNonNull(exception, "exception");

        // Order matters: ConnectException is a SocketException, and all of these types are
        // IOExceptions, so the specific checks must come first or the more general message would
        // be chosen.
        if (exception instanceof UnknownHostException)
            return "Unknown host: " + exception.getMessage();
        
        else if (exception instanceof ConnectException)
            return "Problem establishing network connection: " + exception.getMessage();
        
        else if (exception instanceof SocketException)
            return "Problem accessing network connection: " + exception.getMessage();

        else if (exception instanceof SSLException)
            return "SSL problem: " + exception.getMessage();
        
        else if (exception instanceof IOException)
            return "I/O problem: " + exception.getMessage();
        
        else
            return "Unexpected problem: " + exception.getMessage();
    }    
}
