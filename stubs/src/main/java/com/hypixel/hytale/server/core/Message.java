/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core;

/** A chat message sent to a player. */
public class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public String getText() { return text; }
}
