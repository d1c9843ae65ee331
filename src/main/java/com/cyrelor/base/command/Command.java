/*
 * Base of the timeline commands. create picks a subclass from the JSON type, and each command
 * records its successor's id so that link can turn ids into a doubly linked chain. Subclasses
 * supply a duration and the advance, rewind and finish methods that move their own clock, and
 * getTimes walks the chain to gather time marks relative to this command's start.
 */
package com.cyrelor.base.command;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class Command {

    /**
     * An unknown type becomes a plain DelayCommand, so the element still takes up its duration in
     * the chain.
     */
    public static Command create(String id, JsonNode e) {
        String type = e.path("type").asText();
        Command result;
        switch (type) {
            case "pause":
                result = new PauseCommand(id, e);
                break;

            case "delay":
                result = new DelayCommand(id, e);
                break;

            case "start":
            case "start-sound":
                result = new FireCommand(id, e);
                break;

            case "stop":
            case "stop-sound":
                result = new NotifyCommand(id, e);
                break;

            case "animate":
                result = new AnimateCommand(id, e);
                break;

            case "highlight":
                result = new HighlightCommand(id, e);
                break;

            // Start multiple commands in parallel
            case "group":
                result = new GroupCommand(id, e);
                break;

            default:
                Log.i("Command", "ignoring unrecognized element type=" + type);
                result = new DelayCommand(id, e);
                break;
        }
        return result;
    }

    protected Command(String id, JsonNode e) {
        this.id = id;

        displayName = e.path("name").asText();

        // hasNonNull treats both an absent key and a JSON null as having no successor.
        nextId = e.hasNonNull("next") ? e.path("next").asText() : null;

        next = null;

        previous = null;
    }

    /**
     * Used for commands built in code, such as GroupCommand's padding: the name doubles as the id,
     * and there are no neighbours.
     */
    protected Command(String displayName) {
        this.id = displayName;

        this.displayName = displayName;

        nextId = null;

        next = null;

        previous = null;
    }

    /**
     * Must run after every command is in the map; it sets both directions, pointing the
     * successor's previous back at this command.
     */
    public void link(HashMap<String,Command> commands) {
        if (nextId != null) {
            next = commands.get(nextId);
            next.previous = this;
        }
    }

    /**
     * @return the duration of this command.
     */
    public abstract long getDuration();

    /**
     * Callers such as GroupCommand read Long.MAX_VALUE as still running and any other result as
     * time left over for the neighbouring command.
     */
    public abstract long advance(ViewController controller, long dt, boolean forward);

    protected abstract void rewind(ViewController controller, boolean forward);

    @SuppressWarnings("UnusedParameters")
    protected abstract void finish(ViewController controller, boolean forward);

    /**
     * Adds no mark for this command itself: it takes its successor's marks and shifts each by its
     * own duration. Example: for A(500) → B(300) → C, if C reports a mark at 0, B gives [300] and
     * A gives [800].
     */
    public LinkedList<Long> getTimes() {
        LinkedList<Long> result = new LinkedList<>();
        if (next != null) {
            long total = getDuration();
            for (Long t : next.getTimes()) {
                result.add(t + total);
            }
        }
        return result;
    }

    public final String id;
    public final String displayName;

    public final String nextId;
    public Command next;
    public Command previous;

}
