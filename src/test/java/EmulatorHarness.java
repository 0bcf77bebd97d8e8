import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device, as README's start command does (the MIDlet class
 * loader serves the resources as a phone does; the record store is in memory) and plays it through the
 * device's keys. The game's classes live in the MIDlet's class loader, so tests read and call them by
 * name. Each test class runs in a JVM of its own (see the pom), so the game starts fresh for each.
 */
public abstract class EmulatorHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7;

    protected static MIDlet midlet;
    /** The running GameCanvas. */
    protected static Object game;

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static synchronized void start() {
        if (game != null) {
            return;
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", System.getProperty("app.classes", "target/classes"), "GameAppBase"});
        waitFor("the MIDlet starts", new Condition() {
            public boolean holds() throws Exception {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && get(midlet, "canvas") != null;
            }
        });
        game = get(midlet, "canvas");
    }

    protected static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    protected static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception stillStarting) {
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            frames(1);
        }
    }

    /** Waits about n frames (the game paces frames at 40 ms). */
    protected static void frames(int n) {
        try {
            Thread.sleep(40L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key as the device does, then waits until the game has painted three more frames (or has ended). */
    protected static void key(int code) {
        final int painted = num(game, "frameCount");
        display().keyPressed(code);
        display().keyReleased(code);
        waitFor("three frames after a key", new Condition() {
            public boolean holds() {
                int now = num(game, "frameCount");
                return now >= painted + 3 || now < painted || get(game, "gameThread") == null;
            }
        });
    }

    protected static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    protected static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        frames(3);
    }

    // ---- the game's classes, by name ----

    protected static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** A field of an object, or a static field when target is a class name such as "BaseScene". */
    protected static Object get(Object target, String name) {
        try {
            if (target instanceof String) {
                return field(type((String) target), name).get(null);
            }
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field by "Class.field", followed through further ".field" steps. */
    protected static Object get(String path) {
        String[] parts = path.split("\\.");
        Object value = get(parts[0], parts[1]);
        for (int i = 2; i < parts.length; i++) {
            value = get(value, parts[i]);
        }
        return value;
    }

    protected static int num(String path) {
        return ((Number) get(path)).intValue();
    }

    protected static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    protected static Object at(Object array, int index) {
        return Array.get(array, index);
    }

    protected static void set(Object target, String name, Object value) {
        try {
            Field f = target instanceof String ? field(type((String) target), name) : field(target.getClass(), name);
            if (f.getType() == byte.class) {
                value = Byte.valueOf(((Number) value).byteValue());
            } else if (f.getType() == short.class) {
                value = Short.valueOf(((Number) value).shortValue());
            }
            f.set(target instanceof String ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name (the first with that name and argument count); target is an object or a class name. */
    protected static Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target instanceof String ? type((String) target) : target.getClass();
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The scene the canvas draws now. */
    protected static Object scene() {
        return get(game, "scene");
    }

    protected static int menuState() {
        return num("BaseScene.menuState");
    }

    /** Waits until the given scene (a GameCanvas field: startScreen, gameScreen, battleScene) shows menuState. */
    protected static void waitForState(final String sceneField, final int state) {
        // A scene may set its state a moment before the loader takes the screen, so the state must
        // hold on two polls a few frames apart.
        final Condition shown = new Condition() {
            public boolean holds() {
                return scene() == get(game, sceneField) && menuState() == state;
            }
        };
        waitFor(sceneField + " in state " + state, new Condition() {
            public boolean holds() throws Exception {
                if (!shown.holds()) {
                    return false;
                }
                frames(3);
                return shown.holds();
            }
        });
    }
}
