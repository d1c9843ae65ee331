/*
 * Runs several command chains side by side under one clock. Each child id names the head of a
 * chain, and link pads short chains with a delay so each spans the group. Every advance steps each
 * chain by the same dt before moving the group's own timer. For each chain the current command is
 * tracked; when it reports leftover time, the next command (or the previous one, going backward)
 * is reset to its edge and given the remainder. Rewind and finish set every chain to its first or
 * last command.
 */
package com.cyrelor.base.command;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class GroupCommand extends DelayCommand {

    /**
     * The arrays are sized here but filled only by link, so they hold nulls until then.
     */
    protected GroupCommand(String id, JsonNode e) {
        super(id, e);
        for (JsonNode child : e.path("children")) {
            children.add(child.asText());
        }
        childCount = children.size();
        firstChildren = new Command[childCount];
        currentChildren = new Command[childCount];
        lastChildren = new Command[childCount];
    }

    @Override
    public final void link(HashMap<String,Command> commands) {
        super.link(commands);

        for (int i = 0; i < childCount; i++) {
            Command child = commands.get(children.get(i));
            child.link(commands);

            firstChildren[i] = child;
            currentChildren[i] = child;

            // Sums durations from the head to the tail, leaving child on the tail. Example: a
            // group of 1000 with a chain of 300 and 400 totals 700, so a padding delay of 300 is
            // appended.
            long total = 0;
            while (child.next != null) {
                total += child.getDuration();
                child = child.next;
            }
            total += child.getDuration();

            // If this child is not long enough to fill the whole group duration, pad it.
            if (total < duration) {
                DelayCommand padding = new DelayCommand("padding", duration - total);
                padding.previous = child;
                child.next = padding;
                child = padding;
            }

            lastChildren[i] = child;
        }
    }

    @Override
    protected void rewind(ViewController controller, boolean forward) {
        for (int i = 0; i < childCount; i++) {
            currentChildren[i] = firstChildren[i];
            currentChildren[i].rewind(controller, forward);
        }
        super.rewind(controller, forward);
    }

    @Override
    protected void finish(ViewController controller, boolean forward) {
        for (int i = 0; i < childCount; i++) {
            currentChildren[i] = lastChildren[i];
            currentChildren[i].finish(controller, forward);
        }
        super.finish(controller, forward);
    }

    @Override
    public long advance(ViewController controller, long dt, boolean forward) {
        for (int i = 0; i < childCount; i++) {
            advanceChild(controller, i, dt, forward);
        }
        return super.advance(controller, dt, forward);
    }

    /**
     * Leftover time is passed on recursively, so one large step can cross several short commands,
     * and a zero remainder stops there. Example: current A of 500 at 400 with dt 250 returns 150,
     * so B is rewound and advanced by 150. Past the tail the slot becomes null and is skipped
     * until rewind or finish resets it.
     */
    private void advanceChild(ViewController controller, int i, long dt, boolean forward) {
        Command child = currentChildren[i];

        if (child == null) {
            return;
        }

        long retval = child.advance(controller, dt, forward);
        if (retval == Long.MAX_VALUE) {
            // no op
        } else if (forward) {
            currentChildren[i] = child.next;
            if (currentChildren[i] != null) {
                child.next.rewind(controller, true);
                if (retval != 0) {
                    advanceChild(controller, i, retval, true);
                }
            }
        } else {
            currentChildren[i] = child.previous;
            if (currentChildren[i] != null) {
                child.previous.finish(controller, false);
                if (retval != 0) {
                    advanceChild(controller, i, retval, false);
                }
            }
        }
    }

    /**
     * Each chain starts when the group starts, so its marks need no offset.
     */
    public LinkedList<Long> getTimes() {
        LinkedList<Long> result = new LinkedList<>();
        for (int i = 0; i < childCount; i++) {
            // Collect the times of each child chain, starting from its first command.
            for (Long t : firstChildren[i].getTimes()) {
                result.add(t);
            }
        }
        // The times of the parent are also needed.
        result.addAll(super.getTimes());
        // The chains' marks interleave in time, so they are put in time order.
        Collections.sort(result);
        return result;
    }

    public final int childCount;
    public final LinkedList<String> children = new LinkedList<>();
    public final Command[] firstChildren;
    public final Command[] currentChildren;
    public final Command[] lastChildren;

}
