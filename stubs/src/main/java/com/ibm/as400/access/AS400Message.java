package com.ibm.as400.access;

/**
 * Stands in for jt400's AS400Message: a message that an IBM i command sends back, with its id, its
 * text and its help text (empty for a completion message).
 */
public class AS400Message {

    private final String id;
    private final String text;
    private final String help;

    AS400Message(String id, String text, String help) {
        this.id = id;
        this.text = text;
        this.help = help;
    }

    public String getID() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getHelp() {
        return help;
    }
}
