/*
 * Checks the rules behind battles by calling game classes directly on a match battle that battle()
 * starts from the menu. It covers weapon and building availability in CharSelector, blast damage
 * and knockback on Walker, landing, falling off and drowning, and formatted help text lengths per
 * language. Tests that change the shared unlimited flag or tile base set them back at the end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the battle and the help pages rest on, on a match battle started from the menu.
 */
public class RulesTest {
    private static Game battle() {
        // The match row, two FIRE presses and three frames leave a fully set up Game, as in the
        // match battle test.
        Phone phone = Phone.fresh().open(1);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.frames(3);
        return phone.battle();
    }

    @Test
    public void ammunitionCountsDownAndALostBuildingTakesItToNone() {
        // This is a weapon selector (second argument true). Group 0 offers nothing until char 0
        // gets count 2, after which it is selected.
        CharSelector weapons = new CharSelector(battle(), true);
        weapons.enableGroup(0);
        assertEquals(-1, weapons.getSelectedChar());
        weapons.setCharCount(0, 2);
        weapons.enableGroup(0);
        assertEquals(0, weapons.getSelectedChar());
        // After one decrement char 0 is still available. resetGroup takes it to none, yet its
        // entry remains, a new count makes it available again, and group 1 does not offer it.
        weapons.decrementCharCount(0);
        assertTrue(weapons.isCharAvailable((char) 0, false));
        weapons.resetGroup(0);
        assertFalse(weapons.isCharAvailable((char) 0, true));
        assertTrue(weapons.hasCharEntry((char) 0));
        weapons.setCharCount(0, 2);
        assertTrue(weapons.isCharAvailable((char) 0, false));
        weapons.enableGroup(1);
        assertFalse(weapons.isCharAvailable((char) 0, false));
    }

    @Test
    public void afterTheSecondCheatCodeEveryWeaponFiresWithoutABuilding() {
        Phone phone = Phone.fresh();
        // unlimited is set before the battle opens and cleared at the end. With it, group -1 of
        // side 1's arsenal offers all 24 weapons.
        phone.menu.unlimited = true;
        phone.open(1).press(Phone.FIRE, Phone.FIRE);
        phone.frames(3);
        CharSelector weapons = ((CharSelector[]) Phone.get(phone.battle(), "arsenals"))[0];
        weapons.enableGroup(-1);
        for (int k = 0; k < 24; k++) {
            assertTrue("weapon " + k, weapons.isCharAvailable((char) k, false));
        }
        phone.menu.unlimited = false;
    }

    @Test
    public void buildListOffersTheStrongholdFirstThenEveryKindWhileItStands() {
        Game game = battle();
        // This is a build selector for side 1 with every char count at -1. At the start only chars
        // 4 and 9 are offered; with kind 4 in slot 0 and game.unlocked all ten are; with kind -1
        // only char 9 is.
        game.altMode = false;
        CharSelector builds = new CharSelector(game, false);
        for (int ch = 0; ch < 10; ch++) {
            builds.setCharCount(ch, -1);
        }
        builds.enableGroup(0);
        for (int ch = 0; ch < 10; ch++) {
            assertEquals("char " + ch, ch == 4 || ch == 9, builds.isCharAvailable((char) ch, false));
        }
        game.blocks[0].kind = 4;
        game.unlocked = true;
        builds.enableGroup(0);
        for (int ch = 0; ch < 10; ch++) {
            assertTrue("char " + ch, builds.isCharAvailable((char) ch, false));
        }
        game.blocks[0].kind = -1;
        builds.enableGroup(0);
        for (int ch = 0; ch < 10; ch++) {
            assertEquals("char " + ch, ch == 9, builds.isCharAvailable((char) ch, false));
        }
    }

    @Test
    public void blastHurtsByDistanceKnocksAwayAndTrapsTheDead() {
        Game game = battle();
        Walker hit = new Walker(100, 100, game.sprites[0], false, game);
        // Positions are shifted by 8, as in 100 << 8. A blast with arguments 20 and 40 at the
        // worm's own spot takes life from 100 to 60 and throws it up and to the right.
        hit.applyBlast(100 << 8, 100 << 8, 20, 40, false, hit);
        assertEquals(60, hit.life);
        assertTrue(game.blastHit);
        assertTrue(hit.falling);
        assertTrue(hit.velocityX > 0 && hit.velocityY < 0);
        Walker edge = new Walker(100, 100, game.sprites[0], false, game);
        // A blast 21 pixels to the right costs 17 life and pushes left; at 40 pixels nothing is
        // lost. A dead worm hit while blocks[2].state is 5 becomes trapped.
        edge.applyBlast(121 << 8, 100 << 8, 20, 40, false, hit);
        assertEquals(83, edge.life);
        assertTrue(edge.velocityX < 0);
        Walker away = new Walker(100, 100, game.sprites[0], false, game);
        away.applyBlast(140 << 8, 100 << 8, 20, 40, false, hit);
        assertEquals(100, away.life);
        away.life = 0;
        game.blocks[2].state = 5;
        away.applyBlast(140 << 8, 100 << 8, 20, 40, false, hit);
        assertTrue(away.trapped);
    }

    @Test
    public void wormsLandOnBuildingsFallOffTheirEdgeAndDrown() {
        Game game = battle();
        // Slot 1 gets a building (kind 0, state 1). A worm dropped above it lands attached, 8
        // pixels above the slot's top.
        game.useAltBlocks = false;
        Collision slot = game.blocks[1];
        slot.kind = 0;
        slot.state = 1;
        Walker worm = new Walker(slot.left + 10, 40, game.sprites[0], false, game);
        worm.falling = true;
        for (int i = 0; i < 100 && worm.falling; i++) {
            worm.advance();
        }
        assertTrue(worm.attached);
        assertEquals(slot.top - 8, worm.pixelY);
        // Ten moves of 512 each walk the worm off the edge to rest at y 120, still alive. A worm
        // falling at x 150 ends with life 0 and sprite 7.
        for (int i = 0; i < 10; i++) {
            worm.move(512, 0);
            while (worm.falling) {
                worm.advance();
            }
        }
        assertEquals(128 - 8, worm.pixelY);
        assertTrue(worm.life > 0);
        Walker diver = new Walker(150, 100, game.sprites[0], false, game);
        diver.falling = true;
        for (int i = 0; i < 100 && diver.falling; i++) {
            diver.advance();
        }
        assertEquals(0, diver.life);
        assertSame(game.sprites[7], diver.sprite);
    }

    @Test
    public void helpTextsPutTheGroupIconsBesideTheirNamesInEveryLanguage() {
        Phone phone = Phone.fresh();
        // These are the expected lengths of one formatted text per language, each counted as
        // length plus 3; a second text gives 7 in all five languages.
        int[] headerS = { 30, 34, 30, 32, 28 };
        for (int language = 0; language < 5; language++) {
            phone.menu.setTileBase(language);
            assertEquals(headerS[language], phone.menu.formatString(872562, null).length + 3);
            assertEquals(7, phone.menu.formatString(929906, null).length + 3);
        }
        // Tile base 0, the first language, is restored for later tests.
        phone.menu.setTileBase(0);
    }
}
