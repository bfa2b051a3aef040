/*
 * Checks that Commander finds handlers by name and that Configure resolves plain, numbered and
 * grouped keys. The tests add keys straight into the Properties object held by the Configure
 * singleton, read through config(). The added keys are removed in finally blocks. The singleton
 * outlives each test, so keys left behind would leak into later tests.
 */
package com.solritia.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solritia.android.framework.request.RequestHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The handler registry built from /assets/GHWConfig.ini, and the config look-ups it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CommanderTest {
    /** The loaded GHWConfig.ini, to add keys a deployment's file would carry. */
    public static Properties config() throws Exception {
        // Reflection reaches the private properties field. The object returned is the live one, so
        // puts change later look-ups until they are removed.
        Field f = Configure.class.getDeclaredField("properties");
        f.setAccessible(true);
        return (Properties) f.get(Configure.instance());
    }

    @Test
    public void requestHandlerIsFoundThroughItsGeneratorAndRenewedEachCall() {
        IGHWHandler first = Commander.instance().handlerWithName("ghw.request");
        IGHWHandler second = Commander.instance().handlerWithName("ghw.request");
        assertTrue(first instanceof RequestHandler);
        assertTrue(second instanceof RequestHandler);
        // Each look-up builds a new handler rather than returning a cached one.
        assertNotSame(first, second);
        assertTrue(Commander.instance().allHandlerName().contains("ghw.request"));
        // An unregistered name yields null instead of throwing.
        assertNull(Commander.instance().handlerWithName("ghw.nothing"));
        assertEquals("com.ixdebex.saboten", Configure.instance().getString("package.name"));
    }

    @Test
    public void getReadsPlainAndNumberedKeysAndGetListGroupsThem() throws Exception {
        Properties p = config();
        Map<String, String> added = new HashMap<>();
        added.put("t7.list.1", "a");
        added.put("t7.list.2", "b");
        added.put("t7.list.4", "d");            // after the gap: not read
        added.put("t7group.1.db", "x");
        added.put("t7group.1.save", "/data/x.sqlite");
        added.put("t7group.2.db", "y");
        p.putAll(added);
        try {
            Configure c = Configure.instance();
            assertEquals("slide_in_right", c.get("fragment.anim.enter.in"));
            // A numbered key reads .1, .2 and so on and stops at the first missing number. Here 1
            // and 2 are read, and 4 is not.
            assertEquals(Arrays.asList("a", "b"), c.get("t7.list"));
            assertNull(c.get("t7.none"));
            Map<String, String> one = new HashMap<>();
            one.put("db", "x");
            one.put("save", "/data/x.sqlite");
            // getList groups prefix.N.field keys into one map per N. Entry 2 has only its db
            // field.
            assertEquals(Arrays.asList(one, Map.of("db", "y")), c.getList("t7group"));
            // A prefix with no keys gives null, not an empty list.
            assertNull(c.getList("t7none"));
        } finally {
            // Removes only the keys this test added.
            p.keySet().removeAll(added.keySet());
        }
    }

    @Test
    public void getListReadsTenEntriesAndPassesOverOtherKeysOfItsPrefix() throws Exception {
        Properties p = config();
        Map<String, String> added = new HashMap<>();
        // Ten entries check that index 10 is read and lands last, after 9.
        for (int i = 1; i <= 10; i++) added.put("t8group." + i + ".db", "d" + i);
        // A key of the prefix that has no number is passed over, and the size stays 10.
        added.put("t8group.name", "shops");
        p.putAll(added);
        try {
            List<HashMap<String, String>> list = Configure.instance().getList("t8group");
            assertEquals(10, list.size());
            assertEquals(Map.of("db", "d1"), list.get(0));
            assertEquals(Map.of("db", "d10"), list.get(9));
        } finally {
            p.keySet().removeAll(added.keySet());
        }
    }
}
