/*
 * Tests GameScreen's helpers on one running docks level: bit reading, the loaded map and its tile
 * bits, rectangle checks, projectile slots, text wrapping, big-endian ints, animation steps and a
 * guard's attack. The level is started once for the whole class, and every test calls private
 * methods by reflection on that same screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, through GameScreen's and the engine's own methods, in the docks level. */
public class RulesTest {

    private static Phone phone;

    @BeforeClass
    public static void docks() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        GameScreen.unlockedLevel = 1;
        GameScreen.currentLevel = 1;
        phone.press(Phone.FIRE);
        phone.until(107, 100);
        phone.frames(5);
        phone.press(Phone.SOFT_LEFT);
        phone.until(100, 30);
    }

    /**
     * Invokes the first declared method with this name and argument count; boxed arguments are
     * unboxed by invoke. If two methods shared name and count, which one runs would depend on
     * getDeclaredMethods, which has no fixed order.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(phone.screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int tile(int col, int row) throws Exception {
        return (Integer) call("tileAt", col, row);
    }

    @Test
    public void bitReaderTakesBitsLowFirstAcrossBytes() throws Exception {
        // 0xB5 is 1011 0101: three bits from the low end give 101, or 5; the next five give 10110,
        // or 0x16; four from 0x0F give 1111, or 15.
        Phone.set(phone.screen, "bitData", new byte[] {(byte) 0xB5, (byte) 0x0F});
        Phone.set(phone.screen, "bitPos", 0);
        Phone.set(phone.screen, "bitCount", 0);
        assertEquals(5, call("readBits", 3));             // 101 of 1011 0101
        assertEquals(0x16, call("readBits", 5));          // the rest of the first byte
        assertEquals(0xF, call("readBits", 4));
        assertEquals(4, call("numBits", 16));
        assertEquals(0, call("numBits", 1));
    }

    @Test
    public void loaderBuildsTheMapAndItsTileBits() throws Exception {
        assertEquals(40, Phone.get(null, "mapWidth"));
        assertEquals(18, Phone.get(null, "mapHeight"));
        // lastUnit is the index of the last unit, so 1 means two.
        assertEquals(1, Phone.get(phone.screen, "lastUnit"));          // two guards
        assertEquals(421, ((int[]) Phone.get(phone.screen, "dialogZoneTextId"))[0]);
        assertEquals(1, tile(1, 14) & 1);                               // ground
        assertEquals(0, tile(3, 10) & 1);                               // air
        assertEquals(1, tile(22, 12) & 1);                              // the wall
        assertTrue((tile(15, 14) & 64) != 0);                           // the water
        assertTrue((tile(12, 13) & 0x400) != 0);                        // the checkpoint
        int[] col = (int[]) Phone.get(phone.screen, "unitCol");
        int[] row = (int[]) Phone.get(phone.screen, "unitRow");
        assertTrue((tile(col[0], row[0] - 1) & 2) != 0);               // the tile above a guard
    }

    @Test
    public void tileBitsStayInsideTheMap() throws Exception {
        // 65 is 64 | 1, the ground's bit together with the water's bit.
        assertEquals(65, tile(-1, 3));                                  // outside: solid and deadly
        assertEquals(65, tile(40, 3));
        call("setTileBits", 5, 5, 0x10);
        assertEquals(0x10, tile(5, 5) & 0x10);
        call("clearTileBits", 5, 5, 0x10);
        assertEquals(0, tile(5, 5) & 0x10);
        // A column past the 40-wide map is skipped without an exception.
        call("setTileBits", 99, 5, 1);                                  // ignored
    }

    @Test
    public void rectanglesAndPoints() throws Exception {
        // 0 to 10 and 9 to 14 share the strip from 9 to 10.
        assertEquals(true, call("rectsOverlap", 0, 0, 10, 10, 9, 9, 5, 5));
        assertEquals(false, call("rectsOverlap", 0, 0, 10, 10, 10, 0, 5, 5));   // edges touch only
        assertEquals(false, call("rectsOverlap", 0, 0, 0, 10, 0, 0, 5, 5));     // no width
        // A point on the far edge counts as inside, unlike rectangles that only touch.
        assertEquals(true, call("pointInRect", 10, 10, 0, 0, 10, 10));          // edges are inside
        assertEquals(false, call("pointInRect", 11, 10, 0, 0, 10, 10));
    }

    @Test
    public void projectilesTakeAmmoAndAreRemovedLastIntoPlace() throws Exception {
        // weaponAmmo is static; 2 rounds allow exactly two player shots of weapon 1.
        int[] ammo = (int[]) Phone.get(null, "weaponAmmo");
        Phone.set(phone.screen, "currentWeapon", 1);
        ammo[1] = 2;
        Phone.set(phone.screen, "lastProjectile", -1);
        call("spawnProjectile", 100, 200, 1, true, 0, false, 7);
        call("spawnProjectile", 300, 200, 1, false, 0, false, 8);
        call("spawnProjectile", 500, 200, 1, true, 0, false, 9);        // no ammo left: nothing
        assertEquals(0, ammo[1]);
        // lastProjectile is the last used slot, -1 for none: two shots fill slots 0 and 1.
        assertEquals(1, Phone.get(phone.screen, "lastProjectile"));
        int[] vx = (int[]) Phone.get(null, "projVelX");
        assertTrue(vx[0] > 0 && vx[1] < 0);
        call("spawnProjectile", 500, 200, 2, true, 0, true, 9);         // a unit's shot is free
        assertEquals(2, Phone.get(phone.screen, "lastProjectile"));
        // Removing slot 0 moves the last slot, the shot at x 500, into it; positions keep 8
        // fraction bits, hence 500 << 8.
        call("removeProjectile", 0);
        assertEquals(1, Phone.get(phone.screen, "lastProjectile"));
        assertEquals(500 << 8, ((int[]) Phone.get(null, "projX"))[0]);
        assertEquals(true, ((boolean[]) Phone.get(null, "projFromEnemy"))[0]);
        // Leaves no projectiles behind for the other tests on the shared level.
        Phone.set(phone.screen, "lastProjectile", -1);
    }

    @Test
    public void textIsWrappedAtWordsAndLineBreaks() throws Exception {
        String[] dialog = {"", "one two three four five six seven eight nine ten eleven twelve thirteen fourteen\nend", ""};
        Phone.set(null, "dialogLines", dialog);
        call("wrapText", new int[] {-1, -3, -3}, new byte[] {2, 2, 2}, 12, 30, 200, 200, 30, 0, 0);
        String[] lines = (String[]) Phone.get(null, "pageLines");
        int count = (Integer) Phone.get(null, "lineCount");
        assertTrue(count >= 3);
        StringBuilder all = new StringBuilder();
        for (int i = 1; i < count; i++) {
            assertTrue(lines[i], phone.screen.stringWidth(lines[i]) <= 200);
            all.append(lines[i]).append(' ');
        }
        assertEquals(dialog[1].replace('\n', ' '), all.toString().trim());
        assertEquals("end", lines[count - 1]);
    }

    @Test
    public void settingsIntsAreBigEndian() throws Exception {
        byte[] b = new byte[8];
        // writeInt returns the offset past its four bytes, highest first; -2 is 0xFFFFFFFE, hence
        // -1, -1, -1, -2.
        assertEquals(4, call("writeInt", 0x01020304, b, 0));
        assertEquals(8, call("writeInt", -2, b, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1, -1, -1, -2}, b);
        assertEquals(-2, call("readInt", b, 4));
        // isqrt rounds down: 3 * 3 = 9 ≤ 15 < 16.
        assertEquals(3, call("isqrt", 15));
        assertEquals(0, call("abs", 0));
    }

    @Test
    public void animationStepsBoxesAndEnd() throws Exception {
        BaseCanvas e = phone.screen;
        e.startAnimation(158, 28672, 0);                 // the player's walk: 12 frames of 100 ms, 6 px each
        // After 250 ms two whole frames have passed: 2 * 6 = 12 px in dx.
        assertTrue(e.advanceAnimation(158, 250));
        assertEquals(12, e.dx);
        assertFalse(e.advanceAnimation(158, 2000));      // over: it stays on its last frame
        short[] box = new short[5];
        assertEquals(1, e.getHitBox(box, 158, 0, 2));
        short x = box[0];
        short w = box[2];
        // Third argument 2 gives x = -x - w, the same span reflected about 0; fourth argument 4
        // finds no box and returns 0.
        e.getHitBox(box, 158, 2, 2);                      // mirrored as a rectangle
        assertEquals(-x - w, box[0]);
        assertEquals(0, e.getHitBox(box, 158, 0, 4));
    }

    @Test
    public void aGuardWhoSeesThePlayerComesAndStrikes() throws Exception {
        int[] anim = (int[]) Phone.get(phone.screen, "unitAnim");
        int[] unitX = (int[]) Phone.get(null, "unitX");
        // The guard stands 30 to the player's left with the player facing it; 60 frames allow it
        // to notice, close in and hit.
        Phone.set(phone.screen, "playerX", unitX[0] + 30);
        Phone.set(phone.screen, "facingRight", false);
        int health = (Integer) Phone.get(phone.screen, "health");
        boolean hurt = false;
        for (int f = 0; f < 60 && !hurt; f++) {
            phone.frames(1);
            hurt = (Integer) Phone.get(phone.screen, "health") < health;
        }
        assertTrue("the guard strikes", hurt);
        assertTrue(anim[0] != 2);
    }
}
