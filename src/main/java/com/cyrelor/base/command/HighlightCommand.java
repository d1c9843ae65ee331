/*
 * A zero-length command that passes time straight through and, when rewound (as when a chain steps
 * onto it), shows a highlight in the given color on its target view.
 */
package com.cyrelor.base.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.elements.ContainerView;

public final class HighlightCommand extends Command {

    public HighlightCommand(String id, JsonNode e) {
        super(id, e);

        targetId = e.path("target").path("id").asText();

        color = -1;

        if (e.hasNonNull("color")) {
            // The text is parsed as a long and narrowed to int, so eight hex digits with the top
            // bit set wrap to a negative int instead of failing to parse.
            color = (int) Long.parseLong(e.path("color").asText().replaceFirst("0x", "").trim(), 16);
        }
    }

    public long getDuration() {
        return 0L;
    }

    public long advance(ViewController controller, long dt, boolean forward) {
        return dt;
    }

    protected void rewind(ViewController controller, boolean forward) {
        ((ContainerView) controller.targets.get(targetId)).showHighlight(color);
    }

    protected void finish(ViewController controller, boolean forward) {
        // no op
    }

    public final String targetId;
    public int color;

}
