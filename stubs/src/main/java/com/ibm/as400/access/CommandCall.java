/*
 * Parses the keywords, then looks up, creates, changes or deletes the profile while holding the
 * lock on that system's profile map, leaving one message per run and saving the store only on
 * success.
 */
package com.ibm.as400.access;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stands in for jt400's CommandCall: it runs the CL commands CRTUSRPRF, CHGUSRPRF and DLTUSRPRF on
 * the in-memory user profiles of an {@link AS400}. Parameters are written KEY(value); a value in
 * quotes is taken as it is (a doubled quote stands for one), any other is upper-cased as CL does,
 * and only a list parameter takes several values parted by blanks. The outcome is told, as on IBM i,
 * by the message list: CPC2204, CPC2205 or CPC2191 on success; CPF2214 (the profile exists), CPF2204
 * (not found) or CPF0001 (a command in error) with their help text on failure.
 */
public class CommandCall {

    private static final Set<String> LIST_PARAMETERS = Set.of("SPCAUT", "USROPT", "SETJOBATR", "SUPGRPPRF", "EIMASSOC");

    private final AS400 system;
    private AS400Message[] messageList = new AS400Message[0];

    public CommandCall(AS400 system) {
        this.system = system;
    }

    /**
     * Runs the command; true when it completed.
     */
    public boolean run(String command) {
        String text = command.trim();
        String name = text.split(" ", 2)[0].toUpperCase(Locale.ROOT);
        Map<String, String> parameters;
        try {
            parameters = parameters(text.substring(name.length()));
        } catch (IllegalArgumentException e) {
            return fail("CPF0001", "Error found on " + name + " command.", e.getMessage());
        }
        String profileName = parameters.remove("USRPRF");
        if (profileName == null || profileName.isEmpty()) {
            return fail("CPF0001", "Error found on " + name + " command.", "Parameter USRPRF is required.");
        }
        Map<String, Map<String, String>> profiles = system.profiles();
        synchronized (profiles) {
            Map<String, String> profile = profiles.get(profileName);
            if (name.equals("CRTUSRPRF")) {
                if (profile != null) {
                    return fail("CPF2214", "User profile " + profileName + " already exists.",
                            "A user profile with the name " + profileName + " exists on the system.");
                }
                profile = new TreeMap<>();
                profiles.put(profileName, profile);
                change(profile, parameters);
                return complete("CPC2204", "User profile " + profileName + " created.");
            }
            // Any other command name fails with CPF0001 here, where IBM i would run it.
            if (!name.equals("CHGUSRPRF") && !name.equals("DLTUSRPRF")) {
                return fail("CPF0001", "Error found on " + name + " command.", "Command " + name + " not found.");
            }
            if (profile == null) {
                return fail("CPF2204", "User profile " + profileName + " not found.",
                        "No user profile with the name " + profileName + " exists on the system.");
            }
            if (name.equals("DLTUSRPRF")) {
                profiles.remove(profileName);
                return complete("CPC2191", "Object " + profileName + " in QSYS type *USRPRF deleted.");
            }
            change(profile, parameters);
            return complete("CPC2205", "User profile " + profileName + " changed.");
        }
    }

    public AS400Message[] getMessageList() {
        return messageList;
    }

    private void change(Map<String, String> profile, Map<String, String> parameters) {
        // Keywords are stored as given, without checking them against the command, whereas IBM i
        // rejects a keyword that the command does not define.
        profile.putAll(parameters);
        if (parameters.containsKey("PASSWORD")) {
            profile.put("PasswordChangedDate", String.valueOf(System.currentTimeMillis()));
        }
    }

    private boolean complete(String id, String text) {
        system.save();
        messageList = new AS400Message[] {new AS400Message(id, text, "")};
        return true;
    }

    private boolean fail(String id, String text, String help) {
        messageList = new AS400Message[] {new AS400Message(id, text, help)};
        return false;
    }

    /**
     * Parses KEY(value) KEY('quoted value')...
     */
    private static Map<String, String> parameters(String text) {
        Map<String, String> parameters = new LinkedHashMap<>();
        int i = 0;
        while (true) {
            while (i < text.length() && text.charAt(i) == ' ') {
                i++;
            }
            if (i == text.length()) {
                return parameters;
            }
            // Only the keyword form is parsed: a positional value such as DLTUSRPRF JOE fails here
            // with CPF0001, though CL accepts positional parameters.
            int open = text.indexOf('(', i);
            if (open < 0) {
                throw new IllegalArgumentException("Parameter " + text.substring(i) + " has no value.");
            }
            String key = text.substring(i, open).trim().toUpperCase(Locale.ROOT);
            StringBuilder value = new StringBuilder();
            i = open + 1;
            if (i < text.length() && text.charAt(i) == '\'') {
                for (i++; ; i++) {
                    if (i >= text.length()) {
                        throw new IllegalArgumentException("Value of " + key + " has no closing quote.");
                    } else if (text.charAt(i) != '\'') {
                        value.append(text.charAt(i));
                    } else if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        value.append(text.charAt(++i));
                    } else {
                        break;
                    }
                }
                i++;
            } else {
                int close = text.indexOf(')', i);
                if (close < 0) {
                    throw new IllegalArgumentException("Value of " + key + " has no closing parenthesis.");
                }
                value.append(text.substring(i, close).trim().toUpperCase(Locale.ROOT));
                i = close;
                if (value.indexOf(" ") >= 0 && !LIST_PARAMETERS.contains(key)) {
                    throw new IllegalArgumentException("Parameter " + key + " takes one value, not " + value + ".");
                }
            }
            if (i >= text.length() || text.charAt(i) != ')') {
                throw new IllegalArgumentException("Value of " + key + " has no closing parenthesis.");
            }
            parameters.put(key, value.toString());
            i++;
        }
    }
}
