/*
 * Builds ViewController, Step and ScriptLoader objects straight from small JSON scripts and checks
 * their timing rules. These cover easing curves and exact end values of animate commands,
 * start-only and hidden properties, and next-link chains for sequences and pages. They also cover
 * group children firing side by side and pause marks that cap how far a tick may advance. A
 * throwaway controller supplies targets and forward play. Each Step is then begun and advanced by
 * hand with explicit millisecond deltas, so no real clock is involved.
 */
package com.cyrelor.base.command;

import android.view.View;

import com.cyrelor.base.ScriptLoader;
import com.cyrelor.base.bundle.AssetProvider;
import com.cyrelor.base.element.Element;
import com.cyrelor.base.element.SoundElement;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.views.RootView;
import com.cyrelor.reader.TestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Script rules a page's steps rest on: built from JSON as Page/PageLoader build them and advanced
 * tick by tick as ViewController.update advances them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRulesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static JsonNode json(String s) throws Exception {
        // Single quotes become double quotes so JSON can be written in Java strings without
        // escapes; as a result, no value may contain an apostrophe.
        return MAPPER.readTree(s.replace('\'', '"'));
    }

    /**
     * A controller holding the targets and playing forward, as during ViewController.update; the
     * steps under test are built on their own.
     */
    private static ViewController controller(HashMap<String, Object> targets) throws Exception {
        // The controller's own script is one sequence holding a single 1 ms delay, enough for
        // playForward to start.
        ViewController vc = new ViewController(json("{'firstSequence':'s','sequences':{'s':"
                + "{'firstCommand':'d','commands':{'d':{'type':'delay','duration':1}}}}}"));
        vc.setTargets(targets);
        vc.setView(new RootView(RuntimeEnvironment.getApplication(), null));
        vc.playForward();
        return vc;
    }

    /** An element the animate commands below name "box". */
    private static ContainerView box() throws Exception {
        return new ContainerView(RuntimeEnvironment.getApplication(),
                Element.createElement("box", json("{'type':'container','scale':{'x':1,'y':1}}"),
                        new LinkedList<SoundElement>()), null, "p", "p");
    }

    private static HashMap<String, Object> targetsOf(ContainerView box) {
        HashMap<String, Object> targets = new HashMap<>();
        targets.put("box", box);
        return targets;
    }

    /**
     * Each easing name picks its curve: halfway through an animate command the element stands at
     * the curve's halfway value, an overshooting tick sets the end value exactly, and reverse play
     * retraces the curve.
     */
    @Test
    public void animateFollowsItsEasingAndEndsExactly() throws Exception {
        ContainerView box = box();
        ViewController vc = controller(targetsOf(box));

        String[] names = {"", "quadratic-in", "quadratic-out", "quadratic-in-out", "quintic-out",
                "quintic-in-out", "bounce-out", "bounce-in", "back-in", "unknown"};
        // Halfway values line up with names by index. The empty and unknown names both expect 0.5,
        // the straight-line value, and quadratic-in expects 0.5² = 0.25.
        float[] halfway = {0.5f, 0.25f, 0.75f, 0.5f, 0.96875f,
                0.5f, 0.71875f, 0.28125f, -0.0877f, 0.5f};
        for (int i = 0; i < names.length; i++) {
            Step step = new Step("s", json("{'firstCommand':'an','commands':{'an':{'type':'animate',"
                    + "'duration':1000,'target':{'id':'box'},'easing':{'type':'" + names[i] + "'},"
                    + "'start':{'rotation.z':0},'end':{'rotation.z':100}}}}"));
            step.begin(vc);
            // Right after begin, the element already stands at the start value of 0 degrees.
            assertEquals(names[i], 0f, box.getRotation(), 0.01f);
            // 500 of 1000 ms leaves the command running, so advance returns true.
            assertTrue(step.advance(vc, 500, true));
            assertEquals(names[i], 100 * halfway[i], box.getRotation(), 0.05f);
            // 500 + 700 = 1200 ms overshoots the 1000 ms duration. advance returns false and the
            // rotation is exactly 100, not extrapolated.
            assertFalse(step.advance(vc, 700, true));
            assertEquals(names[i], 100f, box.getRotation(), 0.001f);
        }
        // quadratic-in-out away from its midpoint: 2t^2 below, mirrored above.
        Step step = new Step("s", json("{'firstCommand':'an','commands':{'an':{'type':'animate',"
                + "'duration':1000,'target':{'id':'box'},'easing':{'type':'quadratic-in-out'},"
                + "'start':{'rotation.z':0},'end':{'rotation.z':100}}}}"));
        step.begin(vc);
        step.advance(vc, 250, true);
        // At t = 0.25, 2t² = 0.125, so the rotation is 12.5 degrees.
        assertEquals(12.5f, box.getRotation(), 0.05f);
        step.advance(vc, 500, true);
        // A further 500 ms puts t at 0.75, where 1 − 2(0.25)² = 0.875, so the rotation is 87.5.
        assertEquals(87.5f, box.getRotation(), 0.05f);
        // Played backward the same curve is retraced, and running off the start sets the start
        // value exactly.
        assertTrue(step.advance(vc, -500, false));
        // Going back 500 ms from 750 returns to 250 ms and the same 12.5 as on the way forward.
        assertEquals(12.5f, box.getRotation(), 0.05f);
        // Going back 400 ms from 250 would pass 0, so advance returns false and the rotation
        // clamps to the start value.
        assertFalse(step.advance(vc, -400, false));
        assertEquals(0f, box.getRotation(), 0.001f);
        // isFinished(false) asks about the backward direction, which has now run off its start.
        assertTrue(step.isFinished(false));
    }

    /**
     * A property the script leaves out of "end" keeps its start value, and "hidden" shows or hides
     * the element as its start and end values say.
     */
    @Test
    public void animateKeepsAStartOnlyValueAndHidesAsTold() throws Exception {
        ContainerView box = box();
        ViewController vc = controller(targetsOf(box));

        Step step = new Step("s", json("{'firstCommand':'an','commands':{'an':{'type':'animate',"
                + "'duration':100,'target':{'id':'box'},'start':{'rotation.z':30,'hidden':0},"
                + "'end':{'hidden':1}}}}"));
        step.begin(vc);
        assertEquals(View.VISIBLE, box.getVisibility());
        // 200 ms overshoots the 100 ms duration, so the command ends with its end values applied.
        assertFalse(step.advance(vc, 200, true));
        // rotation.z appears only in start, so it keeps 30 at the end.
        assertEquals(30f, box.getRotation(), 0.001f);
        // hidden 1 gives INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    /**
     * Steps follow their "next" links from the first sequence, and a bundle's pages theirs from
     * the first page: a sequence off the chain is not played, and a page chain that loops or
     * names a page the index lacks leaves the bundle unloaded.
     */
    @Test
    public void chainsKeepToTheirLinks() throws Exception {
        ViewController vc = new ViewController(json("{'firstSequence':'s','sequences':{"
                + "'s':{'firstCommand':'d','commands':{'d':{'type':'delay','duration':1}}},"
                + "'spare':{'firstCommand':'d','commands':{'d':{'type':'delay','duration':1}}}}}"));
        vc.setTargets(new HashMap<String, Object>());
        vc.setView(new RootView(RuntimeEnvironment.getApplication(), null));
        // The first playForward starts sequence s and returns true.
        assertTrue(vc.playForward());
        TestSupport.waitFor(() -> {
            vc.update();
            return vc.isIdle();
        });
        // Once s is done, playForward returns false: spare is never reached because nothing links
        // to it.
        assertFalse(vc.playForward());

        assertEquals(Arrays.asList("a", "b"),
                bundle("{'a':{'next':'b'},'b':{'next':null}}").getOrder());
        // A loop from b back to a leaves the bundle unloaded.
        assertFalse(bundle("{'a':{'next':'b'},'b':{'next':'a'}}").isLoaded());
        // A next naming x, which the index lacks, also leaves the bundle unloaded.
        assertFalse(bundle("{'a':{'next':'x'},'b':{'next':null}}").isLoaded());
    }

    /** A bundle loaded from an index with the given pages. */
    private static ScriptLoader bundle(String pages) throws Exception {
        final byte[] index = ("{'id':'b','size':'1024x768','firstPage':'a','pages':" + pages + "}")
                .replace('\'', '"').getBytes("UTF-8");
        ScriptLoader loader = new ScriptLoader(RuntimeEnvironment.getApplication(), "b",
                new AssetProvider() {
                    // The stub serves the index bytes for any path and returns null for every file
                    // and status.
                    @Override
                    public InputStream openIndex(String path) {
                        return new ByteArrayInputStream(index);
                    }

                    @Override
                    public InputStream openFile(String path, String file) {
                        return null;
                    }

                    @Override
                    public LoadStatus getStatus(String id) {
                        return null;
                    }
                });
        loader.load();
        return loader;
    }

    /**
     * A group runs its child chains side by side, each command firing at its own time, and the
     * command after the group starts when the group's duration is over. A pause sets a mark where
     * playback stops.
     */
    @Test
    public void commandsFireInTimeOrder() throws Exception {
        final List<String> fired = new ArrayList<>();
        // The clock is a one-element array so the loop can move it while the listeners, which need
        // a final reference, read it.
        final long[] now = {0};
        HashMap<String, Object> targets = new HashMap<>();
        for (final String id : new String[]{"A1", "A2", "B1", "END"}) {
            targets.put(id, new FireCommand.FireListener() {
                @Override
                public void onFire() {
                    // Each fire is recorded as id@time on the test's clock, so the list shows both
                    // order and timing.
                    fired.add(id + "@" + now[0]);
                }
            });
        }
        ViewController vc = controller(targets);

        // Timeline: A1 fires at 0 and A2 after a 300 ms delay, at 300. B1 fires after 100. The
        // group lasts 400, so the pause marks 400, and END fires after a further 200, at 600.
        Step step = new Step("s", json("{'firstCommand':'g','commands':{"
                + "'g':{'type':'group','duration':400,'children':['a1','b0'],'next':'p'},"
                + "'a1':{'type':'start','target':{'id':'A1'},'next':'a2d'},"
                + "'a2d':{'type':'delay','duration':300,'next':'a2'},"
                + "'a2':{'type':'start','target':{'id':'A2'}},"
                + "'b0':{'type':'delay','duration':100,'next':'b1'},"
                + "'b1':{'type':'start','target':{'id':'B1'}},"
                + "'p':{'type':'pause','next':'w'},"
                + "'w':{'type':'delay','duration':200,'next':'end'},"
                + "'end':{'type':'start','target':{'id':'END'}}}}"));
        step.begin(vc);
        // From 350 a tick of 160 stops on the pause's mark at 400.
        assertEquals(Long.MAX_VALUE, step.getAdvanceAmount(50));
        // Each pass moves the clock before advancing, so a command fired during a tick is stamped
        // with that tick's end time.
        while (now[0] < 350) {
            now[0] += 50;
            assertTrue(step.advance(vc, 50, true));
        }
        // At 350, a 160 ms tick would end at 510, past the mark at 400, so only 50 ms is allowed.
        assertEquals(50, step.getAdvanceAmount(160));
        while (now[0] < 600) {
            now[0] += 50;
            // Advancing by 50 ms without asking getAdvanceAmount moves on past the pause at 400.
            step.advance(vc, 50, true);
        }
        // Children fire in time order across chains, not in declaration order: B1 at 100 comes
        // before A2 at 300.
        assertEquals("[A1@0, B1@100, A2@300, END@600]", fired.toString());
        assertTrue(step.isFinished(true));
    }

    /**
     * Marks from a group's chains stop playback in time order, either way: fast backward stops at
     * the mark before, also from a mark or with the start within the tick, and forward from a mark
     * reached backward moves on.
     */
    @Test
    public void marksStopPlaybackInTimeOrderEitherWay() throws Exception {
        // Chain b marks 100 (a delay, then a pause) and chain a marks 200. The group lasts 300,
        // and a 100 ms delay follows it.
        ViewController vc = controller(new HashMap<String, Object>());
        Step step = new Step("s", json("{'firstCommand':'g','commands':{"
                + "'g':{'type':'group','duration':300,'children':['a','b'],'next':'end'},"
                + "'a':{'type':'delay','duration':200,'next':'ap'},'ap':{'type':'pause'},"
                + "'b':{'type':'delay','duration':100,'next':'bp'},'bp':{'type':'pause'},"
                + "'end':{'type':'delay','duration':100}}}"));
        step.begin(vc);
        // From 0, the nearest mark ahead is b's at 100.
        assertEquals(100, step.getAdvanceAmount(160));
        step.advance(vc, 100, true);
        // Standing on the mark at 100, the next forward mark, a's at 200, is 100 ms away.
        assertEquals(100, step.getAdvanceAmount(160));
        step.advance(vc, 100, true);
        // Going backward from 200 stops at the mark at 100.
        assertEquals(-100, step.getAdvanceAmount(-160));
        step.advance(vc, -100, false);
        // After moving forward to 150, a 160 ms backward tick would pass both the mark at 100 and
        // the start at 0. It stops at 100, giving −50.
        step.advance(vc, 50, true);
        assertEquals(-50, step.getAdvanceAmount(-160));
        step.advance(vc, -50, false);
        // From 100, a 50 ms forward tick ends at 150, before the mark at 200, so nothing limits
        // it.
        assertEquals(Long.MAX_VALUE, step.getAdvanceAmount(50));
    }
}
