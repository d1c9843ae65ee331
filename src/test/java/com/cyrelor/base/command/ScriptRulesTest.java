package com.cyrelor.base.command;

import com.cyrelor.base.element.Element;
import com.cyrelor.base.element.SoundElement;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.views.RootView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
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
        return MAPPER.readTree(s.replace('\'', '"'));
    }

    /**
     * A controller holding the targets and playing forward, as during ViewController.update; the
     * steps under test are built on their own.
     */
    private static ViewController controller(HashMap<String, Object> targets) throws Exception {
        ViewController vc = new ViewController(json("{'firstSequence':'s','sequences':{'s':"
                + "{'firstCommand':'d','commands':{'d':{'type':'delay','duration':1}}}}}"));
        vc.setTargets(targets);
        vc.setView(new RootView(RuntimeEnvironment.getApplication(), null));
        vc.playForward();
        return vc;
    }

    /**
     * Each easing name picks its curve: halfway through an animate command the element stands at
     * the curve's halfway value, an overshooting tick sets the end value exactly, and reverse play
     * retraces the curve.
     */
    @Test
    public void animateFollowsItsEasingAndEndsExactly() throws Exception {
        ContainerView box = new ContainerView(RuntimeEnvironment.getApplication(),
                Element.createElement("box", json("{'type':'container','scale':{'x':1,'y':1}}"),
                        new LinkedList<SoundElement>()), null, "p", "p");
        HashMap<String, Object> targets = new HashMap<>();
        targets.put("box", box);
        ViewController vc = controller(targets);

        String[] names = {"", "quadratic-in", "quadratic-out", "quadratic-in-out", "quintic-out",
                "quintic-in-out", "bounce-out", "bounce-in", "back-in", "unknown"};
        float[] halfway = {0.5f, 0.25f, 0.75f, 0.5f, 0.96875f,
                0.5f, 0.71875f, 0.28125f, -0.0877f, 0.5f};
        for (int i = 0; i < names.length; i++) {
            Step step = new Step("s", json("{'firstCommand':'an','commands':{'an':{'type':'animate',"
                    + "'duration':1000,'target':{'id':'box'},'easing':{'type':'" + names[i] + "'},"
                    + "'start':{'rotation.z':0},'end':{'rotation.z':100}}}}"));
            step.begin(vc);
            assertEquals(names[i], 0f, box.getRotation(), 0.01f);
            assertTrue(step.advance(vc, 500, true));
            assertEquals(names[i], 100 * halfway[i], box.getRotation(), 0.05f);
            assertFalse(step.advance(vc, 700, true));
            assertEquals(names[i], 100f, box.getRotation(), 0.001f);
        }
        // quadratic-in-out away from its midpoint: 2t^2 below, mirrored above.
        Step step = new Step("s", json("{'firstCommand':'an','commands':{'an':{'type':'animate',"
                + "'duration':1000,'target':{'id':'box'},'easing':{'type':'quadratic-in-out'},"
                + "'start':{'rotation.z':0},'end':{'rotation.z':100}}}}"));
        step.begin(vc);
        step.advance(vc, 250, true);
        assertEquals(12.5f, box.getRotation(), 0.05f);
        step.advance(vc, 500, true);
        assertEquals(87.5f, box.getRotation(), 0.05f);
        // Played backward the same curve is retraced, and running off the start sets the start
        // value exactly.
        assertTrue(step.advance(vc, -500, false));
        assertEquals(12.5f, box.getRotation(), 0.05f);
        assertFalse(step.advance(vc, -400, false));
        assertEquals(0f, box.getRotation(), 0.001f);
        assertTrue(step.isFinished(false));
    }

    /**
     * A group runs its child chains side by side, each command firing at its own time, and the
     * command after the group starts when the group's duration is over. A pause sets a mark where
     * playback stops.
     */
    @Test
    public void commandsFireInTimeOrder() throws Exception {
        final List<String> fired = new ArrayList<>();
        final long[] now = {0};
        HashMap<String, Object> targets = new HashMap<>();
        for (final String id : new String[]{"A1", "A2", "B1", "END"}) {
            targets.put(id, new FireCommand.FireListener() {
                @Override
                public void onFire() {
                    fired.add(id + "@" + now[0]);
                }
            });
        }
        ViewController vc = controller(targets);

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
        while (now[0] < 350) {
            now[0] += 50;
            assertTrue(step.advance(vc, 50, true));
        }
        assertEquals(50, step.getAdvanceAmount(160));
        while (now[0] < 600) {
            now[0] += 50;
            step.advance(vc, 50, true);
        }
        assertEquals("[A1@0, B1@100, A2@300, END@600]", fired.toString());
        assertTrue(step.isFinished(true));
    }
}
