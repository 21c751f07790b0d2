/*
 * Captures the local host name and address, and the operating system's name, architecture and
 * version, once at class initialisation as public constants. Two methods read the network
 * interfaces afresh on each call. Both of them look only at interfaces that are up.
 */
package com.lanretro.lib.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Utility to access data from the local system.
 *
 */
public final class Localhost {
    
    /**
     * Static initialisers run in textual order, so this field must stay above hostname and
     * address, which read it.
     */
    private static final InetAddress machine = getLocalHost();
    
    public static final String hostname = machine.getHostName();
    public static final String address = machine.getHostAddress();
    
    public static final String os_name;
    public static final String os_arch;
    public static final String os_version;
    
    static {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        
        os_name = bean.getName();
        os_arch = bean.getArch();
        os_version = bean.getVersion();
    }
    
    private Localhost() {
        // not called
    }

    private static InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch ( UnknownHostException ex ) {
            // When the local host name cannot be resolved, the loopback address is used so that
            // class initialisation still succeeds.
            return InetAddress.getLoopbackAddress();
        }
    }
    
    
    public static List<InetAddress> getInetAddresses () throws SocketException {

        List<InetAddress> addresses = new ArrayList<> ();
        
        Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
        
        while ( n.hasMoreElements() ) {
            
            NetworkInterface i = n.nextElement();
            
            // Addresses of interfaces that are down are skipped, so the list may be empty.
            if ( i.isUp() ) {
            
                Enumeration<InetAddress> all = i.getInetAddresses();
            
                while ( all.hasMoreElements() ) {
                    addresses.add ( all.nextElement() );
                }
            }
        }
        
        return addresses;
    }

    public static List<String> getMacAddresses () throws SocketException {
        Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
        List<String> addresses = new ArrayList<> ();

        while ( n.hasMoreElements() ) {
            NetworkInterface i = n.nextElement();

            if ( i.isUp() ) {

                byte[] mac = i.getHardwareAddress();

                // Interfaces with no hardware address, or one that cannot be read, give null and
                // are left out.
                if ( mac != null ) {
                    addresses.add(Bytes.toHexString ( mac ));
                }
            }
        }

        return addresses;
    }

}
