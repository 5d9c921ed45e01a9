/*
 * Drives whole battles through the Phone helper by pressing keys and painting frames, then checks
 * the menu's screen state and saved progress. Each test opens a main menu row, starts the battle
 * with two FIRE presses, and reads the Game and its worms by reflection through Phone.get. Turns
 * are told apart by game.altMode, which is false while side 1 plays. After each scripted move,
 * untilTurnPasses paints frames until that flag flips or the battle screen (state 7 or 8) is left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The battles, started from the main menu and played with the phone's keys.
 */
public class BattleTest {
    /**
     * These are the MIDP key codes of keypad 1 and 0. BUILD opens the building list, and MAP
     * toggles a view that changes a sampled sky pixel.
     */
    private static final int BUILD = 49, MAP = 48;

    /** Runs frames until the other side is on turn, at most 300. */
    static void untilTurnPasses(Phone phone, Game game) {
        // Remembers the side on turn. The loop stops when altMode differs, after 300 frames, or
        // once the state leaves 7 to 8, so a finished battle does not spin all 300 frames.
        boolean side = game.altMode;
        for (int i = 0; i < 300 && game.altMode == side && phone.state() >= 7 && phone.state() <= 8; i++) {
            phone.frames(1);
        }
    }

    @Test
    public void campaignPhonePlaysSide2MapAndPauseWork() {
        // Row 0 is the campaign; the two FIRE presses and two frames reach state 7 with side 1
        // (altMode false) on turn.
        Phone phone = Phone.fresh().open(0);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.frames(2);
        assertEquals(7, phone.state());
        Game game = phone.battle();
        assertFalse(game.altMode);
        // BUILD then FIRE takes the first entry of the building list, which puts kind 4 into slot
        // 0 of the player's blocks.
        phone.press(BUILD, Phone.FIRE);
        assertEquals(4, game.blocks[0].kind);
        // There are two waits: one for the phone's side to play, one for play to come back. By
        // then the phone has built its own kind 4 in altBlocks[0].
        untilTurnPasses(phone, game);
        untilTurnPasses(phone, game);
        assertFalse(game.altMode);
        assertEquals(4, game.altBlocks[0].kind);

        // The pixel is sampled so MAP can be checked as a toggle: the first press changes it and
        // the second restores it.
        int sky = phone.pixel(88, 60);
        phone.press(MAP);
        assertNotEquals(sky, phone.pixel(88, 60));
        phone.press(MAP);
        assertEquals(sky, phone.pixel(88, 60));
        // Keypad 3 is pressed twice, then one frame is painted; bit 0x80 of the latched keys must
        // then read clear.
        phone.press(51, 51);
        phone.frames(1);
        assertEquals(0, phone.menu.latchKeys() & 0x80);

        // RIGHT_SOFT then FIRE must leave the battle running in state 7. RIGHT_SOFT, DOWN, FIRE
        // returns to the main menu, state 2.
        phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(7, phone.state());
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.frames(1);
        assertEquals(2, phone.state());
    }

    /**
     * The player builds the Stronghold and, three slots away, a cannon tower, and fires at the
     * phone's Stronghold from it, climbing back on when the phone's shots throw the worm off.
     * The phone's three shots in between cannot ruin the Stronghold, so the player wins.
     */
    @Test
    public void campaignWinOpensTheNextFortAndSavesProgress() {
        Phone phone = Phone.fresh();
        // Progress is set to 1 for fort 0 before opening, so the final assert shows the win
        // raising it to 2.
        phone.menu.levelProgress[0] = 1;
        phone.open(0).press(Phone.FIRE, Phone.FIRE);
        phone.frames(2);
        Game game = phone.battle();
        int turns = 0;
        // At most 30 rounds run; only rounds with side 1 on turn play a move and count in turns.
        for (int turn = 0; turn < 30 && phone.state() == 7; turn++) {
            if (!game.altMode) {
                // Index 0 of the worms array is side 1's worm.
                Walker worm = (Walker) ((Object[]) Phone.get(game, "worms"))[0];
                if (turns == 0) {
                    phone.press(BUILD, Phone.FIRE);
                } else if (turns == 1) {
                    // On the second turn the worm walks to x 88, then BUILD, DOWN, FIRE takes the
                    // second list entry, kind 0, into slot 3.
                    walkTo(phone, worm, 88);
                    phone.press(BUILD, Phone.DOWN, Phone.FIRE);
                    assertEquals(0, game.blocks[3].kind);
                } else {
                    // To fire from the tower the worm must stand attached between x 80 and 100. If
                    // not, it walks to 48 and UP with 20 frames puts it back on, and it steps back
                    // to 88 if it ended past 90.
                    if (!worm.attached || worm.pixelX < 80 || worm.pixelX > 100) {
                        walkTo(phone, worm, 48);
                        phone.press(Phone.UP);
                        phone.frames(20);
                    }
                    if (worm.pixelX > 90) {
                        walkTo(phone, worm, 88);
                    }
                    phone.press(Phone.FIRE, Phone.FIRE);
                    // FIRE twice starts aiming, then RIGHT or LEFT is pressed until the private
                    // power field reads 16, within 30 presses, before the last FIRE shoots.
                    for (int i = 0; i < 30 && (Integer) Phone.get(game, "power") != 16; i++) {
                        phone.press((Integer) Phone.get(game, "power") < 16 ? Phone.RIGHT : Phone.LEFT);
                    }
                    phone.press(Phone.FIRE);
                }
                turns++;
            }
            untilTurnPasses(phone, game);
        }
        // Six side 1 turns are played: two builds and four shots. The win leads to state 15 and
        // raises fort 0's progress to 2.
        assertEquals(6, turns);
        phone.frames(2);
        assertEquals(15, phone.state());
        assertEquals(2, phone.menu.levelProgress[0]);
    }

    /** Walks the worm to x, ending facing right. */
    static void walkTo(Phone phone, Walker worm, int x) {
        // The direction is fixed once. The key stays held while the worm falls or has not yet
        // reached x, up to 100 frames.
        int key = worm.pixelX > x ? Phone.LEFT : Phone.RIGHT;
        phone.menu.keyPressed(key);
        for (int i = 0; i < 100 && (worm.falling || (key == Phone.LEFT ? worm.pixelX > x : worm.pixelX < x)); i++) {
            phone.frames(1);
        }
        // After release, two frames let the worm settle. A left walk is followed by one RIGHT
        // press so the worm ends facing right.
        phone.menu.keyReleased(key);
        phone.frames(2);
        if (key == Phone.LEFT) {
            phone.press(Phone.RIGHT);
        }
    }

    /**
     * Side 1 builds its Stronghold and a cannon tower and shoots side 2's Stronghold to a ruin;
     * side 2 builds its Stronghold, then walks into the water each turn.
     */
    @Test
    public void matchIsPlayedToItsWinner() {
        // Row 1 opens the match setup, state 18; FIRE twice and three frames start the battle in
        // state 8.
        Phone phone = Phone.fresh().open(1);
        assertEquals(18, phone.state());
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.frames(3);
        assertEquals(8, phone.state());
        Game game = phone.battle();
        int turns1 = 0, turns2 = 0;
        for (int turn = 0; turn < 30 && phone.state() == 8; turn++) {
            if (!game.altMode) {
                if (turns1 == 0) {
                    phone.press(BUILD, Phone.FIRE);
                } else if (turns1 == 1) {
                    // Side 1's worm is held RIGHT until x 40. The key is released inside the loop
                    // at 40, but frames keep running while the worm still falls.
                    Walker worm = (Walker) ((Object[]) Phone.get(game, "worms"))[0];
                    phone.menu.keyPressed(Phone.RIGHT);
                    for (int i = 0; i < 60 && (worm.pixelX < 40 || worm.falling); i++) {
                        phone.frames(1);
                        if (worm.pixelX >= 40) {
                            phone.menu.keyReleased(Phone.RIGHT);
                        }
                    }
                    phone.menu.keyReleased(Phone.RIGHT);
                    // The second list entry, kind 0, is built in slot 1 at that spot.
                    phone.press(BUILD, Phone.DOWN, Phone.FIRE);
                    assertEquals(0, game.blocks[1].kind);
                } else {
                    // From the third turn on, side 1 shoots; only its first shot adds one RIGHT
                    // press to the aim.
                    phone.press(Phone.FIRE, Phone.FIRE);
                    if (turns1 == 2) {
                        phone.press(Phone.RIGHT);
                    }
                    phone.press(Phone.FIRE);
                }
                turns1++;
            } else {
                if (turns2 == 0) {
                    phone.press(BUILD, Phone.FIRE);
                } else {
                    // Index 1 is side 2's worm, which walks left until its life is 0; this ends
                    // each of side 2's later turns.
                    Walker worm = (Walker) ((Object[]) Phone.get(game, "worms"))[1];
                    phone.menu.keyPressed(Phone.LEFT);
                    for (int i = 0; i < 200 && worm.life > 0; i++) {
                        phone.frames(1);
                    }
                    phone.menu.keyReleased(Phone.LEFT);
                }
                turns2++;
            }
            untilTurnPasses(phone, game);
        }
        // Side 1 takes six turns. State 19 shows the result with player1Wins 1, and FIRE then
        // moves on to state 20.
        assertEquals(6, turns1);
        phone.frames(2);
        assertEquals(19, phone.state());
        assertEquals(1, (int) (Character) Phone.get(phone.menu, "player1Wins"));
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertEquals(20, phone.state());
    }
}
