package com.cyrelor.reader;

import com.cyrelor.reader.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.server();
    }

    @Test
    public void storeShowsTheRootCollection() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.texts(activity.getWindow().getDecorView()).size() > 3);
        final List<String> texts = TestSupport.texts(activity.getWindow().getDecorView());
        System.out.println(texts);
        assertTrue(texts.size() > 3);
    }
}
