/*
 * Checks the menu's screens by key presses through the Phone helper, asserting the screenState
 * each step reaches and the fields a screen changes. Phone.fresh gives a new menu on the language
 * screen, but the MIDlet and its in-memory record stores stay shared. A test that alters saved
 * settings, progress or cheat flags therefore sets them back or builds on that carry-over.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The menu's jobs, each driven with the phone's keys from the language screen.
 */
public class MenuTest {
    @Test
    public void startShowsTheIntroThenTheLanguageChosenThere() {
        // Phone.started takes the menu that CMIDlet shows. It begins in state 6 and stands on the
        // language screen, state 28, 110 frames later.
        Phone phone = Phone.started();
        assertEquals(6, phone.state());
        phone.frames(110);
        assertEquals(28, phone.state());
        // DOWN then FIRE picks the second language, tile base 1, for which readString(12402) gives
        // Kampagne.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.frames(1);
        assertEquals(2, phone.state());
        assertEquals(1, phone.menu.getTileBase());
        assertEquals("Kampagne", phone.menu.readString(12402));
    }

    @Test
    public void settingsTurnSoundAndVibrationOffAndKeepThem() {
        Phone phone = Phone.fresh().open(2);
        assertEquals(3, phone.state());
        // The two toggles turn both flags off. A second fresh menu reads them as off too, showing
        // they were stored, and the same presses turn them on again for later tests.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(phone.menu.hasSound);
        assertFalse(phone.menu.soundEnabled);
        Phone again = Phone.fresh();
        assertFalse(again.menu.hasSound);
        assertFalse(again.menu.soundEnabled);
        again.open(2).press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(again.menu.hasSound);
        assertTrue(again.menu.soundEnabled);
    }

    @Test
    public void resetProgressAsksAndLocksTheForts() {
        Phone phone = Phone.fresh();
        phone.menu.levelProgress[2] = 4;
        // Row 3 of the settings asks first, in state 27. RIGHT_SOFT cancels and keeps progress,
        // while LEFT_SOFT confirms and sets all four forts to 1.
        phone.open(2).press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(27, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        assertEquals(4, phone.menu.levelProgress[2]);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(3, phone.state());
        assertArrayEquals(new byte[] { 1, 1, 1, 1 }, phone.menu.levelProgress);
    }

    @Test
    public void cheatCodesOpenEveryFortAndUnlimitTheBattle() {
        Phone phone = Phone.fresh().open(0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.state());
        // One keypad digit sequence on the main menu sets progress 5 for every fort, and a second
        // sets unlimited. The test ends with resetSettings because the stores are shared with
        // later tests.
        phone.press(50, 54, 50, 50, 57, 50);
        assertArrayEquals(new byte[] { 5, 5, 5, 5 }, phone.menu.levelProgress);
        assertFalse(phone.menu.unlimited);
        phone.press(52, 54, 54, 51, 52, 51, 55);
        assertTrue(phone.menu.unlimited);
        phone.menu.resetSettings();
    }

    @Test
    public void helpPagesOpenAndGoBack() {
        Phone phone = Phone.fresh().open(3);
        assertEquals(9, phone.state());
        // Each of the five help rows opens page state 22 + row. DOWN, DOWN, RIGHT_SOFT goes back
        // to state 9, and DOWN moves to the next row.
        for (int page = 0; page < 5; page++) {
            phone.press(Phone.FIRE);
            phone.frames(2);
            assertEquals(22 + page, phone.state());
            phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
            assertEquals(9, phone.state());
            phone.press(Phone.DOWN);
        }
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Phone phone = Phone.fresh().open(4);
        assertEquals(4, phone.state());
        // The version is searched for in the about text, joined from the private menuItems field.
        String text = String.join("\n", (String[]) Phone.get(phone.menu, "menuItems"));
        assertTrue(text, text.contains("1.0.0"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.state());
    }

    @Test
    public void exitAsksFirstAndNoKeepsTheGame() {
        // Row 6 asks before quitting, in state 30; RIGHT_SOFT answers no and returns to state 2.
        Phone phone = Phone.fresh().open(6);
        assertEquals(30, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.state());
    }
}
