// Stand-in for the Bukkit API's org.bukkit.event.Event: the event types and the priority that
// QuickStrasse registers for.
package org.bukkit.event;

public abstract class Event {
    private final Type type;

    protected Event(Type type) {
        this.type = type;
    }

    public final Type getType() {
        return type;
    }

    public enum Type {
        PLAYER_JOIN,
        PLAYER_QUIT,
        PLAYER_MOVE,
        PLAYER_TELEPORT
    }

    public enum Priority {
        Normal
    }
}
