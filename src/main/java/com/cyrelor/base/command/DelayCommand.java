/*
 * Tracks elapsed time against a fixed duration; it serves as a plain delay and as the timing base
 * for animate and group commands.
 */
package com.cyrelor.base.command;

import com.fasterxml.jackson.databind.JsonNode;

public class DelayCommand extends Command {

    protected DelayCommand(String id, JsonNode e) {
        super(id, e);
        this.duration = e.path("duration").asLong();
    }

    protected DelayCommand(String id, long duration) {
        super(id);
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the time left past either end, or Long.MAX_VALUE while strictly inside. Example:
     * duration 1000, elapsed 900 and dt 250 give 1150, so it returns 150 and finishes at 1000,
     * while elapsed 100 and dt -250 return -150 and rewind to 0.
     */
    public long advance(ViewController controller, long dt, boolean forward) {
        long result;
        // Update the cumulative time.
        elapsed += dt;
        if (elapsed >= duration) {
            result = elapsed - duration;
            finish(controller, true);
        } else if (elapsed <= 0) {
            result = elapsed;
            rewind(controller, false);
        } else {
            result = Long.MAX_VALUE;
        }
        return result;
    }

    @Override
    protected void rewind(ViewController controller, boolean forward) {
        elapsed = 0;
    }

    @Override
    protected void finish(ViewController controller, boolean forward) {
        elapsed = duration;
    }

    protected final long duration;
    public long elapsed = 0;

}
