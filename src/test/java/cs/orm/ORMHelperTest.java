/*
 * Robolectric tests of the reflective ORM against a fresh SQLite file database. Annotated fixture
 * classes cover column types, indexes, a static CREATOR, references stored by id, a parent-child
 * collection and fields kept as JSON text. setUp clears ORMHelper's table cache and installs a new
 * SQLiteOpenHelper before each test, so tables and the onCreateTable hook are created again. Tests
 * store through DBObject.store and check through ORMHelper.load, loadAll, read, toJSON and
 * readJSON, or through raw SQL via query.
 */
package cs.orm;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cs.U;

@RunWith(RobolectricTestRunner.class)
public class ORMHelperTest {
    public enum Kind { A, B, C }

    /**
     * NAME gets a plain index and CODE a unique one; the schema test expects them as PARENT_IDX0
     * and PARENT_UIDX0, and the unique CODE is what makes a second parent with code 1 fail to
     * store.
     */
    @DBTable(name = "PARENT", indeces = {"NAME"}, unique = {"CODE"})
    public static class Parent extends DBObject {
        // Set by onCreateTable; the first test expects it true after the first store of a Parent.
        static boolean tableHook;
        @DBField(name = "NAME") String name;
        @DBField(name = "CODE") int code;
        @DBField(name = "PRICE") double price;
        // Defaults to A while parent() sets C, so a read that skips KIND is told apart from one
        // that loads it.
        @DBField(name = "KIND") Kind kind = Kind.A;
        // Items live in CHILD, linked through its PARENT column to this parent's id; the list
        // starts empty so child() can add to it and a load can fill it.
        @DBCollection(itemClass = Child.class, linkField = "PARENT") List<Child> children = new ArrayList<>();

        public static void onCreateTable(SQLiteDatabase db) {
            tableHook = true;
        }

        @Override
        public String toString() {
            // The adapter test expects the row view to show the name, which this supplies.
            return name;
        }
    }

    /**
     * The unique LABEL lets the rollback test make a child insert fail by giving two children the
     * same label.
     */
    @DBTable(name = "CHILD", indeces = {}, unique = {"LABEL"})
    public static class Child extends DBObject {
        // Stored as the parent's id; the constructor sets it, and FieldHelper.NONE loads a
        // referenced object only while the field is still null, so a loaded child keeps the parent
        // it was built with.
        @DBField(name = "PARENT") Parent parent;
        @DBField(name = "LABEL") String label;

        public Child(Parent parent) {
            this.parent = parent;
        }
    }

    @DBTable(name = "EXTRA", indeces = {}, unique = {})
    public static class Extra extends DBObject {
        // Builds every loaded Extra in place of the constructor; origin records which of the two
        // ran.
        static final ClassCreator<Extra> CREATOR = cursor -> {
            Extra e = new Extra();
            e.origin = "creator";
            return e;
        };
        // Has no DBField, so nothing read from the row changes it: a loaded Extra shows "creator"
        // only if CREATOR built it.
        String origin = "constructor";
        // A byte array gets a BLOB column.
        @DBField(name = "DATA") byte[] data;
        // type replaces the column type derived from long; the schema test expects NUMERIC.
        @DBField(name = "AMOUNT", type = "NUMERIC") long amount;
        // A @DBTable reference: stored as owner.id() in an INTEGER column and loaded again by that
        // id.
        @DBField(name = "OWNER") Parent owner;
    }

    public static class Settings {
        static final int VERSION = 2;
        int level = 1;
        String mode = "a";
        float ratio = 1;
        Settings inner;
        @NotStored String session = "s";
    }

    @DBTable(name = "DOC", indeces = {}, unique = {})
    public static class Doc extends DBObject {
        // OBJ and ARR hold org.json values themselves; OBJ is expected in its column as the exact
        // text {"k":"v"}.
        @DBField(name = "OBJ", setter = JSONObjectHelper.class, getter = JSONObjectHelper.class) JSONObject obj;
        @DBField(name = "ARR", setter = JSONObjectHelper.class, getter = JSONObjectHelper.class) JSONArray arr;
        // Non-null in a new Doc, while spare starts null, so loading must handle both an existing
        // object and one that has to be created.
        @DBField(name = "SETTINGS", setter = JSONObjectHelper.class, getter = JSONObjectHelper.class) Settings settings = new Settings();
        @DBField(name = "SPARE", setter = JSONObjectHelper.class, getter = JSONObjectHelper.class) Settings spare;
    }

    public static class NoTable extends DBObject {
    }

    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // A fresh database for each test: drop the table cache that a real process keeps for its one database.
        Field helpers = ORMHelper.class.getDeclaredField("HELPERS");
        // HELPERS is not public, so the field is opened by reflection before it is cleared.
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        // Both callbacks are empty: the tables appear only when the ORM, given this helper, first
        // stores a class.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "orm.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) { }
            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        ORMHelper.setSQLiteHelper(helper);
        // The same helper's database serves the raw queries of query() and the read test.
        db = helper.getWritableDatabase();
    }

    /**
     * price 2.5 and kind C differ from Parent's defaults (0 and A), so a load that misses a column
     * fails the asserts.
     */
    private static Parent parent(String name, int code) {
        Parent p = new Parent();
        p.name = name;
        p.code = code;
        p.price = 2.5;
        p.kind = Kind.C;
        return p;
    }

    /**
     * Links both ways, child to parent and parent's list to child, the shape the ORM stores and
     * loads.
     */
    private static Child child(Parent p, String label) {
        Child c = new Child(p);
        c.label = label;
        p.children.add(c);
        return c;
    }

    private Map<String, String> query(String sql, int key, int value) {
        Map<String, String> rows = new HashMap<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.put(c.getString(key), c.getString(value));
        }
        return rows;
    }

    @Test
    public void storesLoadsUpdatesAndDeletes() throws Exception {
        Parent p = parent("alpha", 1);
        // Checked again through isUsed after the load, proving the flag came back from the row.
        p.setUsed(false);
        assertTrue(p.store());
        assertTrue(p.id() > 0);
        assertTrue(Parent.tableHook);

        // U.pair builds a KeyPair filter, here NAME equal to "alpha".
        Parent loaded = ORMHelper.load(Parent.class, U.pair("NAME", "alpha"));
        assertEquals(p.id(), loaded.id());
        assertEquals(1, loaded.code);
        assertEquals(2.5, loaded.price, 0);
        assertEquals(Kind.C, loaded.kind);
        assertFalse(loaded.isUsed());

        // read fills only the columns the cursor has: NAME comes from the row, while KIND, not
        // selected, keeps its default A instead of the stored C.
        Parent read = new Parent();
        try (Cursor c = db.rawQuery("SELECT NAME, CODE FROM PARENT", null)) {
            c.moveToFirst();
            assertTrue(ORMHelper.read(read, c));
        }
        assertEquals("alpha", read.name);
        assertEquals(Kind.A, read.kind);

        p.name = "beta";
        // A second store of an object that has an id updates its row, so loadAll still finds one
        // row, now named beta.
        assertTrue(p.store());
        assertEquals(1, ORMHelper.loadAll(Parent.class).size());
        assertEquals("beta", ORMHelper.load(Parent.class, U.pair(DBObject.ID_FLD_NAME, p.id())).name);

        assertTrue(p.delete());
        assertNull(ORMHelper.load(Parent.class, U.pair(DBObject.ID_FLD_NAME, p.id())));
    }

    @Test
    public void tableColumnsAndIndexesFollowTheFields() {
        assertTrue(new Extra().store());
        assertTrue(parent("a", 1).store());
        Map<String, String> types = query("PRAGMA table_info(PARENT)", 1, 2);
        assertEquals("TEXT", types.get("NAME"));
        assertEquals("INTEGER", types.get("CODE"));
        assertEquals("REAL", types.get("PRICE"));
        assertEquals("INTEGER", types.get("KIND"));
        // USED backs the inherited setUsed and isUsed, not a field Parent declares.
        assertEquals("INTEGER", types.get("USED"));
        assertEquals("INTEGER", types.get("_id"));
        Map<String, String> extra = query("PRAGMA table_info(EXTRA)", 1, 2);
        assertEquals("BLOB", extra.get("DATA"));
        assertEquals("NUMERIC", extra.get("AMOUNT"));
        assertEquals("INTEGER", extra.get("OWNER"));
        Map<String, String> indexes = query("PRAGMA index_list(PARENT)", 1, 2);
        // The third index_list column is the unique flag: 1 for the unique CODE index, 0 for the
        // NAME index.
        assertEquals("1", indexes.get("PARENT_UIDX0"));
        assertEquals("0", indexes.get("PARENT_IDX0"));

        // the unique index refuses a second CODE 1, and says why
        assertFalse(parent("b", 1).store());
        // The failed store leaves its exception behind as the last error.
        assertNotNull(ORMHelper.getLastError());
    }

    @Test
    public void filtersByEqualityLikeAndNull() {
        parent("apple", 1).store();
        parent("apricot", 2).store();
        parent("banana", 3).store();
        parent(null, 4).store();
        // A value holding % is matched as a pattern: "ap%" finds apple and apricot but not banana.
        assertEquals(2, ORMHelper.loadAll(Parent.class, U.pair("NAME", "ap%")).size());
        // A null value matches rows whose column is null, here the parent with code 4.
        assertEquals(4, ORMHelper.load(Parent.class, U.pair("NAME", null)).code);
        assertEquals(1, ORMHelper.loadAll(Parent.class, U.pair("NAME", null), U.pair("CODE", 4)).size());
        // Several pairs must all hold: banana has code 3, so NAME banana with CODE 1 matches
        // nothing.
        assertEquals(0, ORMHelper.loadAll(Parent.class, U.pair("NAME", "banana"), U.pair("CODE", 1)).size());
        assertEquals(4, ORMHelper.loadAll(Parent.class).size());
    }

    @Test
    public void creatorBuildsAndReferencesAreLoadedById() {
        Parent owner = parent("owner", 9);
        owner.store();
        Extra e = new Extra();
        e.data = new byte[]{1, 2, 3};
        e.owner = owner;
        assertTrue(e.store());

        Extra loaded = ORMHelper.loadAll(Extra.class).get(0);
        // CREATOR, not the constructor, built the loaded Extra, and owner was loaded from PARENT
        // by its stored id.
        assertEquals("creator", loaded.origin);
        assertArrayEquals(new byte[]{1, 2, 3}, loaded.data);
        assertEquals("owner", loaded.owner.name);
    }

    @Test
    public void classWithoutTableFailsWithReason() throws Exception {
        try (Cursor c = db.rawQuery("SELECT 1", null)) {
            // Reading into a class without @DBTable throws, so fail() is reached only if read
            // returns.
            ORMHelper.read(new NoTable(), c);
            fail();
        } catch (Exception expected) {
        }
        assertFalse(ORMHelper.save(new NoTable()));
        // The failure is reported by false and by a last error whose message contains "No defined
        // storage".
        assertTrue(ORMHelper.getLastError().getMessage().contains("No defined storage"));
        assertFalse(new NoTable().delete());
        assertTrue(ORMHelper.loadAll(NoTable.class).isEmpty());
        // A later successful save resets the last error to null.
        assertTrue(ORMHelper.save(parent("ok", 1)));
        assertNull(ORMHelper.getLastError());
    }

    @Test
    public void collectionsAreStoredSyncedLoadedAndDeleted() {
        Parent p = parent("family", 1);
        Child first = child(p, "first");
        child(p, "second");
        // Storing the parent also inserts each child with PARENT set to the parent's new id.
        assertTrue(p.store());
        assertEquals(2, query("SELECT _id, PARENT FROM CHILD WHERE PARENT=" + p.id(), 0, 1).size());

        // Removing a child from the list and storing again deletes its row, leaving one.
        p.children.remove(first);
        assertTrue(p.store());
        assertEquals(1, query("SELECT _id, LABEL FROM CHILD", 0, 1).size());

        Parent loaded = ORMHelper.load(Parent.class, U.pair(DBObject.ID_FLD_NAME, p.id()));
        assertEquals(1, loaded.children.size());
        assertEquals("second", loaded.children.get(0).label);
        // The child's parent is the loaded Parent itself, not a second copy loaded by id.
        assertSame(loaded, loaded.children.get(0).parent);

        // Deleting the parent also deletes its children's rows.
        assertTrue(loaded.delete());
        assertTrue(query("SELECT _id, LABEL FROM CHILD", 0, 1).isEmpty());
    }

    @Test
    public void failedChildRollsBackTheFirstSaveAndItsIds() {
        Parent p = parent("twins", 1);
        Child a = child(p, "same");
        Child b = child(p, "same");
        // The second "same" label breaks CHILD's unique index, so the whole store fails and no
        // Parent row remains.
        assertFalse(p.store());
        // The ids handed out during the failed store are reset to 0 as well, so the next store can
        // insert these objects afresh.
        assertEquals(0, p.id());
        assertEquals(0, a.id());
        assertTrue(ORMHelper.loadAll(Parent.class).isEmpty());

        b.label = "other";
        // With distinct labels the same objects now store, giving one parent and two children.
        assertTrue(p.store());
        assertEquals(1, ORMHelper.loadAll(Parent.class).size());
        assertEquals(2, query("SELECT _id, LABEL FROM CHILD", 0, 1).size());
    }

    @Test
    public void jsonRoundTripKeepsFieldsAndCollections() throws Exception {
        Parent p = parent("json", 7);
        p.setUsed(false);
        Child c = child(p, "kid");
        p.store();

        // toJSON carries the id, the fields, the used flag and the children; readJSON into a new
        // Parent restores them all, the child's id included.
        JSONObject json = ORMHelper.toJSON(p);
        Parent back = new Parent();
        ORMHelper.readJSON(back, json);
        assertEquals(p.id(), back.id());
        assertEquals("json", back.name);
        assertEquals(7, back.code);
        assertEquals(Kind.C, back.kind);
        assertFalse(back.isUsed());
        assertEquals(1, back.children.size());
        assertEquals("kid", back.children.get(0).label);
        assertEquals(c.id(), back.children.get(0).id());
    }

    @Test
    public void jsonHelperKeepsFieldsAsJsonText() throws Exception {
        Doc d = new Doc();
        d.obj = new JSONObject().put("k", "v");
        d.arr = new JSONArray().put(1).put("two");
        d.settings.level = 5;
        d.settings.mode = "b";
        d.settings.session = "changed";
        d.settings.ratio = 0.25f;
        d.settings.inner = new Settings();
        d.settings.inner.mode = "inner";
        d.spare = new Settings();
        d.spare.level = 9;
        assertTrue(d.store());
        // The JSONObject is stored as its text, exactly as JSONObject prints it.
        assertEquals("{\"k\":\"v\"}", query("SELECT _id, OBJ FROM DOC", 0, 1).values().iterator().next());

        // Load without a filter returns a Doc; only one is stored here.
        Doc loaded = ORMHelper.load(Doc.class);
        assertEquals("v", loaded.obj.getString("k"));
        assertEquals("two", loaded.arr.getString(1));
        assertEquals(5, loaded.settings.level);
        assertEquals("b", loaded.settings.mode);
        assertEquals("s", loaded.settings.session);
        // a float, a static constant and objects in fields that are null in a new instance
        assertEquals(0.25f, loaded.settings.ratio, 0);
        assertEquals("inner", loaded.settings.inner.mode);
        assertEquals(9, loaded.spare.level);
    }

    @Test
    public void adapterListsStoredObjects() {
        Parent a = parent("one", 1);
        Parent b = parent("two", 2);
        a.store();
        b.store();
        // The adapter lists every stored Parent in store order: item 1 is b, whose id is the item
        // id and whose name the row view shows.
        ORMAdapter<Parent> adapter = new ORMAdapter<>(RuntimeEnvironment.getApplication(), Parent.class);
        assertEquals(2, adapter.getCount());
        assertEquals(b.id(), adapter.getItemId(1));
        assertEquals("two", ((TextView) adapter.getView(1, null, null)).getText().toString());
    }
}
