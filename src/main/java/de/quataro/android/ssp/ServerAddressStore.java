/*
 * A lazily created singleton holding one current server address in a static field, plus a map of
 * addresses by port. setAddress replaces the current address and calls every registered listener,
 * in registration order, only when the value really changes. Null counts as a value there. The
 * port map is updated independently and only for a non-negative port with a non-null address.
 */
package de.quataro.android.ssp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import log.Logger;

/**
 * Speicher für Serveradressen, Singleton.
 */
public class ServerAddressStore {
    private static final String TAG = "ServerAddressStore";
    private List listeners = new LinkedList<>();
    private static String serverAddress;
    private HashMap addresses = new HashMap<>();

    public static synchronized ServerAddressStore getInstance() {
        if (null == instance) {
            instance = new ServerAddressStore();
        }
        return instance;
    }

    private static ServerAddressStore instance;

    public interface ServerAddressListener {
        void onAddressChanged(String address);
    }

    public void addListener(ServerAddressListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public synchronized String getAddress(int port) {
        return (String) addresses.get(port);
    }

    public synchronized void setAddress(int port, String address) {
        Logger.debug(TAG, "Server Adresse=" + ((null == address) ? "null" : address)
                + " vorher=" + ServerAddressStore.serverAddress);
        // Example: stored "a" and new "a" triggers no callback. Stored "a" and new null sets the
        // current address to null and passes null to the listeners.
        if (((null == address) ? null != ServerAddressStore.serverAddress : !address.equals(ServerAddressStore.serverAddress))) {
            Logger.debug(TAG, "Server Adresse aktualisiert zu " + address);
            ServerAddressStore.serverAddress = address;
            // Callbacks run while both the store's monitor and the listener list lock are held.
            synchronized (listeners) {
                for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
                    ((ServerAddressListener) iter.next()).onAddressChanged(ServerAddressStore.serverAddress);
                }
            }
        }
        // A null address clears the current address but leaves any entry for that port in place.
        if ((port >= 0) && (null != address)) {
            addresses.put(port, address);
        }
    }
}
