/*
 * Tests JsonRegistry and JsonModel with a minimal Model whose name is the JSON key it stands for.
 * One test covers a payload of several newline-separated messages that is split and handed to
 * listeners, with nested objects turned into registered models. Another covers parse returning
 * null for unknown keys, for several top-level keys and for text that is not JSON. The last covers
 * mergeFrom.
 */
package est.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import est.connection.json.JsonModel;
import est.connection.json.JsonRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import est.taxi.android.HostRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
@Config(application = android.app.Application.class) // the socket layer needs no App
public class JsonRegistryTest {

    /**
     * createEmpty returns a new, empty Model under the same name. ConnectionManagerTest also uses
     * this class to build its report.
     */
    static class Model extends JsonModel {
        final String name;
        Model(String name) { this.name = name; }
        public JsonModel createEmpty() { return new Model(name); }
        public String getName() { return name; }
        /**
         * -1 is the default for a missing key, which is how the merge test tells that a key was
         * removed.
         */
        int value(String key) { return getInt(key, -1); }
    }

    @Test
    public void dispatchesEachMessageOfOnePayloadToItsListener() {
        List<JsonModel> got = new ArrayList<>();
        // register returns the registry, so the calls chain. "inner" gets a listener that does
        // nothing: it is registered only so the nested object becomes a Model, and it adds nothing
        // to got.
        JsonRegistry registry = new JsonRegistry()
                .register(new Model("cmd-result"), got::add)
                .register(new Model("fact"), got::add)
                .register(new Model("inner"), m -> { });

        // Two messages separated by a newline, each an object with one top-level key.
        registry.dispatch("{\"cmd-result\":{\"ok\":1}}\n{\"fact\":{\"inner\":{\"x\":5}}}");

        assertEquals(2, got.size());
        assertEquals(1, ((Model) got.get(0)).value("ok"));
        // a nested object becomes the registered model of its key
        Object inner = got.get(1).getJson().opt("inner");
        assertTrue(inner instanceof Model);
        assertEquals(5, ((Model) inner).value("x"));
    }

    @Test
    public void rejectsUnknownOrMalformedMessages() {
        JsonRegistry registry = new JsonRegistry().register(new Model("a"), m -> { });
        assertNull(registry.parse("{\"b\":{}}"));
        // Rejected even though "a" is known, because a message must have exactly one top-level
        // key.
        assertNull(registry.parse("{\"a\":{},\"b\":{}}"));
        assertNull(registry.parse("not json"));
    }

    @Test
    public void mergeFromOverwritesAndRemovesNulls() {
        Model target = new Model("m");
        target.loadFromString("{\"a\":1,\"b\":2}");
        Model update = new Model("m");
        update.loadFromString("{\"a\":3,\"b\":null,\"c\":4}");
        // a is overwritten by 3, b is removed because the update holds null for it, and c is
        // added.
        target.mergeFrom(update);
        assertEquals(3, target.value("a"));
        assertEquals(-1, target.value("b"));
        assertEquals(4, target.value("c"));
        // replace evens out the key order, since a JSON object's key order is not fixed.
        assertEquals("{\"m\":{\"a\":3,\"c\":4}}", target.toJsonString().replace("{\"c\":4,\"a\":3}", "{\"a\":3,\"c\":4}"));
    }
}
