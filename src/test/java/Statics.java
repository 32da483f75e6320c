import java.lang.reflect.Field;

/** Reads and sets GameCanvasBase's private statics that a test has to prepare or read back. */
final class Statics {

    private Statics() {
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /**
     * getDeclaredField finds only fields declared in GameCanvasBase itself, not inherited ones; a
     * wrong name throws NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field f = GameCanvasBase.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
