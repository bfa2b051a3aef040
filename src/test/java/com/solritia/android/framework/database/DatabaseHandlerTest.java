/*
 * Builds a SQLite file holding an item table with three rows and an empty note table, then
 * registers a database.1.* group through Configure and Commander so that a DatabaseHandler exists
 * for each table. The item handler then drives key and criteria reads, counts, inserts, updates,
 * deletes, transactions and a table switch. The tests rely on the ids SQLite assigns at set-up:
 * tea 1, cake 2, bun 3.
 */
package com.solritia.android.framework.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.solritia.android.framework.Commander;
import com.solritia.android.framework.CommanderTest;
import com.solritia.android.framework.Configure;
import com.solritia.android.framework.dataobject.DataObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A database.1.* group as GHWConfig.ini would carry it, registered the way Commander registers it, over a database
 * the test made at the save path (the class-path copy is then not needed).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    DatabaseHandler items;

    @Before
    public void registerTables() throws Exception {
        // The file lives under the per-test temporary folder, and database.1.save points at it.
        File save = new File(tmp.getRoot(), "data/shop.sqlite");
        save.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(save, null);
        db.execSQL("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT, qty INTEGER, price REAL, pic BLOB)");
        db.execSQL("CREATE TABLE note (id INTEGER PRIMARY KEY, body TEXT)");
        // Columns are name, qty, price, pic; cake has a null pic so reads of a NULL blob are
        // covered.
        Object[][] rows = {{"tea", 3, 1.5, new byte[]{1, 2, (byte) 0xff}}, {"cake", 0, 4.25, null}, {"bun", 7, 2.0, new byte[]{0}}};
        for (Object[] row : rows) {
            db.execSQL("INSERT INTO item (name, qty, price, pic) VALUES (?, ?, ?, ?)", row);
        }
        // Closed before registration so the handler opens the file on its own connection.
        db.close();

        // The helper is kept per db name for the whole run: each test gets its own name.
        String name = "t7shop" + System.nanoTime();
        Commander commander = Commander.instance();
        Properties p = CommanderTest.config();
        Map<String, String> group = new HashMap<>();
        group.put("database.1.db", name);
        group.put("database.1.path", "/assets/" + name + ".sqlite");
        group.put("database.1.helper", "sqlite");
        group.put("database.1.type", "sqlite");
        group.put("database.1.save", save.getPath());
        // The group sits in the shared Properties only while the loop runs; the finally removes
        // its keys even if addHandler throws, so later tests do not register it again.
        p.putAll(group);
        try {
            // Every map from getList("database") goes to addHandler; the checks below expect one
            // handler per table, named ghw.db.<name>.<table>.
            for (HashMap<String, String> m : Configure.instance().getList("database")) {
                commander.addHandler("database", m);
            }
        } finally {
            p.keySet().removeAll(group.keySet());
        }
        assertTrue(commander.handlerWithName("ghw.db." + name + ".note") instanceof DatabaseHandler);
        items = (DatabaseHandler) commander.handlerWithName("ghw.db." + name + ".item");
    }

    /**
     * Collects each row's name column in the order the handler returned the rows.
     */
    static List<Object> names(List<DataObject> rows) {
        List<Object> out = new ArrayList<>();
        for (DataObject row : rows) out.add(row.getVariable("name"));
        return out;
    }

    @Test
    public void rowsByKeyCriteriaAndCountWithTypedValuesAndBlobs() {
        DataObject tea = items.getDataByPrivateKey(1);
        assertEquals("tea", tea.getVariable("name"));
        // assertEquals on boxed values compares types too: qty must come back as an Integer and
        // the REAL price as a Float 1.5f, not Long or Double.
        assertEquals(3, tea.getVariable("qty"));
        assertEquals(1.5f, tea.getVariable("price"));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xff}, (byte[]) tea.getVariable("pic"));
        assertEquals(DataObject.Status.OLD, tea.getStatus());
        // A key with no row gives null rather than an empty object or an exception.
        assertNull(items.getDataByPrivateKey(99));

        // No criteria means every row, in id order.
        assertEquals(List.of("tea", "cake", "bun"), names(items.getDataByCriteria(null)));
        assertNull(items.getDataByCriteria(new Criteria("name", "cake")).get(0).getVariable("pic"));
        assertEquals(List.of("tea", "bun"), names(items.getDataByCriteria(new Criteria("qty", 0, ">"))));

        // Being SPECIAL, price < 2 compares numbers. That selects tea (1.5) but not bun (2.0); the
        // OR adds cake (qty 0), and name DESC orders them tea, cake.
        CriteriaCompo cheapOrEmpty = new CriteriaCompo(new Criteria("price", 2, "<", Criteria.TYPE.SPECIAL));
        cheapOrEmpty.add(new Criteria("qty", 0), "OR");
        cheapOrEmpty.orderBy = "`name` DESC";
        assertEquals(List.of("tea", "cake"), names(items.getDataByCriteria(cheapOrEmpty)));

        CriteriaGroup group = new CriteriaGroup(cheapOrEmpty);
        // ANDing name IN (tea, bun) onto the compo leaves only tea, and getCount applies the same
        // group.
        group.add(new CriteriaCompo(new Criteria("name", "tea,bun", "IN")), "AND");
        assertEquals(List.of("tea"), names(items.getDataByCriteria(group)));
        assertEquals(1, items.getCount(group));
        assertEquals(3, items.getCount(null));
    }

    @Test
    public void insertUpdateAndDeleteByDataObjectMapAndCriteria() {
        DataObject pie = new DataObject();
        pie.initVariable("name", "pie");
        pie.initVariable("qty", 2);
        pie.initVariable("price", "3.5");
        // A new object is inserted and the generated key, 4, is written back into its id variable.
        assertTrue(items.insertByDataObject(pie));
        assertEquals(4, pie.getVariable("id"));
        assertEquals(2, items.getDataByPrivateKey(4).getVariable("qty"));

        DataObject tea = items.getDataByPrivateKey(1);
        tea.setVariable("qty", 9);
        // A row read from the table is updated in place rather than added. Its pic was never set
        // and must survive the write.
        assertTrue(items.insertByDataObject(tea));
        DataObject saved = items.getDataByPrivateKey(1);
        assertEquals(9, saved.getVariable("qty"));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xff}, (byte[]) saved.getVariable("pic"));

        HashMap<String, Object> change = new HashMap<>();
        change.put("qty", 5);
        change.put("name", "O'Bun");
        // The map's values go only to rows matching the criteria, here bun (id 3); the apostrophe
        // in O'Bun must survive the write.
        assertTrue(items.updateByHashMap(change, new Criteria("name", "bun")));
        assertEquals(5, items.getDataByPrivateKey(3).getVariable("qty"));
        assertEquals("O'Bun", items.getDataByPrivateKey(3).getVariable("name"));

        assertTrue(items.deleteByDataObject(items.getDataByPrivateKey(4)));
        assertNull(items.getDataByPrivateKey(4));
        // After pie is deleted, qty >= 5 matches tea (9) and O'Bun (5), leaving only cake (0).
        assertTrue(items.deleteByCriteria(new Criteria("qty", 5, ">=")));
        assertEquals(List.of("cake"), names(items.getDataByCriteria(null)));
    }

    @Test
    public void refusedInsertFractionalUpdateAndSecondTable() {
        DataObject dup = new DataObject();
        dup.initVariable("id", 1);
        dup.initVariable("name", "dup");
        // An explicit id that collides with an existing primary key makes the insert return false
        // instead of throwing.
        assertFalse(items.insertByDataObject(dup));

        HashMap<String, Object> change = new HashMap<>();
        change.put("price", 2.75);
        assertTrue(items.updateByHashMap(change, new Criteria("id", 1)));
        // The double 2.75 reads back as the Float 2.75f.
        assertEquals(2.75f, items.getDataByPrivateKey(1).getVariable("price"));

        // The same handler now addresses note, so key 1 below is the note just inserted, not tea.
        items.setTableName("note");
        DataObject note = new DataObject();
        note.initVariable("body", "hi");
        assertTrue(items.insertByDataObject(note));
        assertEquals("hi", items.getDataByPrivateKey(1).getVariable("body"));
    }

    @Test
    public void rollbackUndoesAnInsertAndEndKeepsIt() {
        DataObject pie = new DataObject();
        pie.initVariable("name", "pie");
        items.begin();
        assertTrue(items.insertByDataObject(pie));
        // Inside the transaction the handler already counts the uncommitted row.
        assertEquals(4, items.getCount(null));
        items.rollback();
        assertEquals(List.of("tea", "cake", "bun"), names(items.getDataByCriteria(null)));

        DataObject tart = new DataObject();
        tart.initVariable("name", "tart");
        items.begin();
        assertTrue(items.insertByDataObject(tart));
        // end commits, so tart stays with id 4.
        items.end();
        assertEquals(List.of("tea", "cake", "bun", "tart"), names(items.getDataByCriteria(null)));
    }
}
