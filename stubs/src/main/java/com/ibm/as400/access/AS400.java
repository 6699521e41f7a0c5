package com.ibm.as400.access;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stands in for jt400's AS400, a sign-on to an IBM i system, since no IBM i can be had here. The
 * system it names is a set of user profiles in memory, shared by every sign-on to that system name
 * in this JVM: each profile is the CL parameters its commands set (keyword to value). The groups
 * PAYROLL and SALES are seed data. With the system property {@code as400.store} naming a file, the
 * profiles are read from it and written back after each change, so that separate runs share them.
 */
public class AS400 {

    /**
     * The command service.
     */
    public static final int COMMAND = 2;

    private static final Map<String, Map<String, Map<String, String>>> SYSTEMS = new HashMap<>();

    private final String systemName;
    private final String userId;
    private boolean connected = true;

    AS400(String systemName, String userId) {
        this.systemName = systemName.toUpperCase(Locale.ROOT);
        this.userId = userId.toUpperCase(Locale.ROOT);
    }

    public String getUserId() {
        return userId;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnectionAlive() {
        return connected;
    }

    void disconnectAllServices() {
        connected = false;
    }

    /**
     * The user profiles of this system by name, loaded or seeded on first use.
     */
    Map<String, Map<String, String>> profiles() {
        synchronized (SYSTEMS) {
            return SYSTEMS.computeIfAbsent(systemName, name -> load());
        }
    }

    private static Map<String, Map<String, String>> load() {
        Map<String, Map<String, String>> profiles = new TreeMap<>();
        String store = System.getProperty("as400.store");
        if (store != null && Files.exists(Path.of(store))) {
            Properties saved = new Properties();
            try (InputStream in = Files.newInputStream(Path.of(store))) {
                saved.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String key : saved.stringPropertyNames()) {
                int slash = key.indexOf('/');
                profiles.computeIfAbsent(key.substring(0, slash), name -> new TreeMap<>())
                        .put(key.substring(slash + 1), saved.getProperty(key));
            }
        } else {
            profiles.put("PAYROLL", new TreeMap<>(Map.of("GID", "101", "TEXT", "Payroll group")));
            profiles.put("SALES", new TreeMap<>(Map.of("GID", "102", "TEXT", "Sales group")));
        }
        return profiles;
    }

    /**
     * Writes the profiles back to the store file, where one is set.
     */
    void save() {
        String store = System.getProperty("as400.store");
        if (store == null) {
            return;
        }
        Properties saved = new Properties();
        synchronized (SYSTEMS) {
            profiles().forEach((name, profile) -> profile.forEach((key, value) -> saved.setProperty(name + "/" + key, value)));
        }
        try (OutputStream out = Files.newOutputStream(Path.of(store))) {
            saved.store(out, "IBM i stand-in user profiles");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
