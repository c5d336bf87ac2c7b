/* Stand-in for the game server's plugin API (stubs/), written from the calls of FenmenexStructures; not the game's code. */
package com.hypixel.hytale.server.core.command.system;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** One run of a command: who typed it, the words given for its arguments, and where replies go. */
public class CommandContext {
    private final PlayerRef sender;
    private final Consumer<Message> replies;
    final Map<String, String> inputs = new HashMap<>();

    CommandContext(PlayerRef sender, Consumer<Message> replies) {
        this.sender = sender;
        this.replies = replies;
    }

    public PlayerRef getSender() { return sender; }

    /** The word typed for the argument with this name. */
    public String getInput(String argumentName) { return inputs.get(argumentName); }

    public void sendMessage(Message message) {
        replies.accept(message);
    }
}
