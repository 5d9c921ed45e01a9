/*
 * Runs the game's menu screens as a per-frame state machine. drawContent is called once per frame
 * and switches on screenState. On the first frame of a state it builds a list with showMenuItems,
 * and on every frame it polls runMenu or runListMenu, turning the result into nextState, which
 * takes effect at the start of the next frame. showMenuItems sets the shared layout fields that
 * the run methods read, and leaveMenu clears them, records the row to preselect and releases the
 * screen's sprites. Campaign and match battles are delegated to a Game whose update result picks
 * the follow-up screen. Per-level fort progress and two sound flags are persisted through
 * loadSettings and saveSettings.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class WormsFortsMenu extends GameScreen {

	/**
	 * Set to 2 by the constructor and never changed afterwards.
	 */
	public final int playerCount;
	
	/**
	 * Set only by applyFont; null for any index other than -1 and -2.
	 */
	public static Font menuFont;
	public static int fontColor;
	/**
	 * Sprite drawn at the top of the current list. When hasIcon is set, its height decides where
	 * the rows start.
	 */
	private Sprite iconSprite;
	private int titleId;
	private int subtitleId;
	/**
	 * Rows of the list on screen, set by showMenuItems and nulled by leaveMenu. The weapons and
	 * challenges lists contain null rows, which runListMenu skips.
	 */
	private String menuItems[];
	/**
	 * Selects font 1 instead of 0 and the blinking font 2 for the selected row. It also makes
	 * showMenuItems restore savedIndex.
	 */
	private boolean hasIcon;
	/**
	 * Cursor row for lists. On text pages and in runListMenu it is used as the first visible row
	 * instead.
	 */
	private int selectedIndex;
	/**
	 * Row a later list with an icon reselects once. Written by leaveMenu and cleared after use.
	 */
	private int savedIndex;
	/**
	 * Top of the list area: the y passed to showMenuItems, or the icon height plus 5 on icon
	 * lists.
	 */
	private int itemsTopY;
	/**
	 * Rows that fit between itemsTopY and menuY, capped at the list length. It is one less when
	 * the list scrolls.
	 */
	private int visibleCount;
	/**
	 * Y of the first visible row, centred in the free space.
	 */
	private int firstItemY;
	/**
	 * Index of the list row drawn in the first visible slot.
	 */
	private int scrollOffset;
	private int[] itemIds;
	public boolean soundEnabled = true;
	/**
	 * Forts unlocked per level, four levels. Reset gives 1 each, the key sequence gives 5, and
	 * campaign wins raise it one at a time up to 5. The fort menu gets one row per unlocked fort.
	 */
	public byte[] levelProgress = new byte[4];
	/**
	 * Live only in states 7 and 8. It is released and nulled as soon as update returns a nonzero
	 * state.
	 */
	private Game battle;
	/**
	 * Outputs of setGlyph, read by the text drawing code.
	 */
	public static int glyphColumn;
	public static int glyphRow;
	/**
	 * Current screen. nextState 0 means stay, and any other value replaces screenState on the next
	 * frame, with the old value kept in previousState.
	 */
	private int screenState;
	private int nextState;
	/**
	 * Read by the difficulty screen to tell whether it was reached from the intro (6) or from
	 * settings.
	 */
	private int previousState;
	/**
	 * Computed once at construction from the inherited menuY, so later changes to menuY do not
	 * move it.
	 */
	private int centerY = (menuY / 2) + 20;
	/**
	 * Intro frame counter. It only advances while not paused, and drawIntro changes slides at 36,
	 * 72 and 108.
	 */
	private int waitTicks;
	/**
	 * Fort and level chosen in the menus, both 0-based after the menu result has had 2 subtracted.
	 */
	private int fortIndex;
	private int levelIndex;
	public boolean paused;
	/**
	 * When set, the next drawContent call only draws the splash and returns. The state change
	 * queued with it is applied one frame later.
	 */
	private boolean redrawPending;
	private boolean initialized = false;
	/**
	 * Passed to each new Game. Flipped after each campaign win and between match rounds.
	 */
	private boolean isPlayerOneTurn = true;
	/**
	 * 0 while choosing, then 1, 3 or 5. A side needs (roundLimit >> 1) + 1 wins; for 5 rounds that
	 * is 3.
	 */
	private char roundLimit = 0;
	private char player1Wins = 0;
	private char player2Wins = 0;
	public Random random = new Random(System.currentTimeMillis());
	/**
	 * Sprite used by the list screens 23 to 25. leaveMenu releases it together with the three
	 * extra sprites.
	 */
	private Sprite mainIconSprite;
	private Sprite arrowSprite;
	/**
	 * Rows of the buildings text that get an icon. Slot j holds the row for sprite frame j, or -1
	 * if no row matched.
	 */
	private int[] highlightIndexes;
	public boolean gameStarted = false;
	/**
	 * Difficulty (tile base) in force when state 28 was entered, restored if the player backs out.
	 */
	public int savedDifficulty = 0;
	private Sprite extraSprite1;
	private Sprite extraSprite2;
	private Sprite extraSprite3;
	private boolean hidden;
	public boolean unlimited = false;
	/**
	 * Position reached within comboSequences[comboIndex]. 255 in comboIndex means no sequence is
	 * in progress.
	 */
	public int comboStep = 0;
	public int comboIndex = 255;
	// Key code sequences recognised on the main menu
	public final int[][] comboSequences = { { 50, 54, 50, 50, 57, 50 },
			{ 52, 54, 54, 51, 52, 51, 55 }, };
	
	/**
	 * Starts in the intro. nextState equals screenState, so the first drawContent sees a
	 * transition and builds the intro list.
	 */
	public WormsFortsMenu(CMIDlet dlet) {
		super(dlet);
		this.playerCount = 2;
		this.screenState = 6;
		this.nextState = this.screenState;
		this.previousState = this.screenState;
		this.initialized = false;
		this.soundEnabled = true;
		this.isPlayerOneTurn = true;
		this.roundLimit = 0;
		this.player1Wins = 0;
		this.player2Wins = 0;
		this.savedDifficulty = 0;
		this.gameStarted = false;
		random = new Random(System.currentTimeMillis());
		this.setTileBase(0);
	}
	
	/**
	 * Index -1 gives small proportional white text, -2 the same font in black. Anything else
	 * clears the font and uses black.
	 */
	public static void applyFont(int fontIndex) {
		switch (fontIndex) {
		case -1:
			menuFont = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fontColor = 0x00FFFFFF;
			break;
		case -2:
			menuFont = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fontColor = 0x00000000;
			break;
		default:
			menuFont = null;
			fontColor = 0x00000000;
			break;
		}
	}
	
	/**
	 * Frees the list icon, arrow, the three slots and everything else loaded, then asks for a
	 * collection before a battle allocates its own assets.
	 */
	public void releaseResources() {
		iconSprite = releaseTile(iconSprite);
		arrowSprite = releaseTile(arrowSprite);
		releaseSlot(0);
		releaseSlot(1);
		releaseSlot(2);
		releaseAll();
		System.gc();
	}
	
	/**
	 * Clears the screen to the menu background and centres a two-line message. The first line sits
	 * one text height above the middle and the second starts at the middle.
	 */
	public void drawSplash() {
		applyViewport();
		graphics.setColor(2439364);
		graphics.fillRect(0, 0, width, height);
		int fontIndex = 0;
		final String title[] = formatString(962674, null);
		drawTextAligned(
				title[0], fontIndex, true, 0, false, (height >> 1)
						- getTextHeight(fontIndex));
		drawTextAligned(title[1], fontIndex,
				true, 0, false, height >> 1);
	}
	
	/**
	 * Called once per frame. The order matters: splash shortcut, lazy setup, state transition,
	 * background music, then the handler for the current screen, which sets nextState for the next
	 * frame.
	 */
	public void drawContent() {
		// Any playing sound or any action clears the paused and hidden flags, so input resumes a
		// paused menu.
		if ((countPlayingSounds() != 0) || (super.prevAction != 0)) {
			this.hidden = false;
			this.paused = false;
		}
		// A pending splash takes a whole frame, so heavy screens (battles, help pages) show it
		// before they are built.
		if (this.redrawPending) {
			this.drawSplash();
			this.redrawPending = false;
			return;
		}
		// Sprites and the saved record are loaded on the first frame rather than in the
		// constructor.
		if (initialized == false) {
			initMenu(true);
			this.loadSettings();
			initialized = true;
		}
		// The flag is true only on the first frame of a screen, and the handlers use it to build
		// their list just once.
		final boolean gotNextState = (this.nextState != 0);
		if (gotNextState) {
			this.previousState = this.screenState;
			this.screenState = this.nextState;
		}
		// Track 139 is restarted on every menu screen whenever it has stopped. It is not started
		// during the intro and battles (6, 7, 8) or while paused or hidden.
		if ((this.screenState != 6) && (this.screenState != 7) && (this.screenState != 8)
				&& !isSoundPlaying(139) && !this.paused && !this.hidden) {
			playSound(139);
		}
		if (this.paused) {
			hideNotify();
		}
		// Cleared before the handler so that a frame without a decision keeps the current screen.
		this.nextState = 0;
		switch (this.screenState) {
		// runMenu returns 2 plus the row. Rows 0 to 6 lead to campaign level select (10), match
		// rounds (18), settings (3), help (9), about (4), state 29 and exit confirmation (30).
		// Back is not handled, so the main menu cannot be left that way.
		case 2: // Main menu
			if (gotNextState) {
				this.isPlayerOneTurn = true;
				final String[] menuListItems_menu = new String[7];
				menuListItems_menu[0] = readString(12402);
				menuListItems_menu[1] = readString(20594);
				menuListItems_menu[2] = readString(28786);
				menuListItems_menu[3] = readString(36978);
				menuListItems_menu[4] = readString(45170);
				menuListItems_menu[5] = readString(979058);
				menuListItems_menu[6] = readString(53362);
				showMenuItems(menuListItems_menu, 3, 159858, -1, true,
						this.centerY, true);
			}
			// Runs on every main-menu frame so that keys pressed here feed the combo tracker.
			this.checkCheatCode();
			this.nextState = 0;
			final int tempResultIndex_menu = this.runMenu();
			switch (tempResultIndex_menu) {
			case 2:
				this.nextState = 10;
				this.leaveMenu(false, 0);
				break;
			case 3:
				this.nextState = 18;
				this.leaveMenu(false, 0);
				break;
			case 4:
				this.nextState = 3;
				this.leaveMenu(false, 0);
				break;
			case 5:
				this.nextState = 9;
				this.leaveMenu(false, 0);
				break;
			case 6:
				this.nextState = 4;
				this.leaveMenu(false, 0);
				break;
			case 7:
				this.nextState = 29;
				this.leaveMenu(false, 0);
				break;
			case 8:
				this.nextState = 30;
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// Rows: difficulty, sound, second sound flag, reset. Passing getTileBase to leaveMenu
		// records the current difficulty row.
		case 3: // Settings
			if (gotNextState) {
				this.showSettings(true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				this.nextState = 2;
				this.leaveMenu(false, 2);
				break;
			case 2:
				this.nextState = 28;
				this.leaveMenu(false, this.getTileBase());
				break;
			case 3:
				// Sound is stopped before the flag flips. The list is rebuilt with resetSelection
				// false so the cursor stays put, then the new value is saved.
				this.stopAllSounds();
				super.hasSound = !super.hasSound;
				this.showSettings(false);
				this.saveSettings();
				break;
			case 4:
				this.soundEnabled = !this.soundEnabled;
				this.showSettings(false);
				this.saveSettings();
				break;
			case 5:
				this.nextState = 27;
				this.leaveMenu(false, 0);
				this.saveSettings();
				break;
			}
			break;
		// The list text is formatted with the MIDlet-Version application property as its argument.
		case 4: // About
			if (gotNextState) {
				this
						.showMenu(
								143474,
								new String[] { super.midlet
										.getAppProperty("MIDlet-Version") },
								-1, -1, 151666, false, 0, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				this.nextState = 2;
				this.leaveMenu(false, 4);
				break;
			}
			break;
		case 5: // Exit
			this.stopAllSounds();
			super.midlet.exit();
			break;
		// Intro list with icon 5 and one row. The counter restarts so drawIntro's slide timing
		// begins at zero.
		case 6: // Intro
			if (gotNextState) {
				final String menuListItems_intro[] = new String[1];
				menuListItems_intro[0] = readString(45170);
				this.showMenuItems(menuListItems_intro, 5, -1, -1, true, 0,
						true);
				this.waitTicks = 0;
			}
			// The intro only advances through the value drawIntro returns (28 after the
			// last slide).
			this.nextState = this.drawIntro();
			if (!this.paused) {
				++this.waitTicks;
			}
			break;
		// All menu sprites are freed and a collection is forced before Game allocates. Type 0 is
		// the campaign mode of the constructor call.
		case 7: // Campaign battle
			if (gotNextState) {
				this.stopSound(139);
				this.releaseResources();
				this.releaseAll();
				System.gc();
				random = new Random(System.currentTimeMillis());
				this.battle = new Game((char) 0, (char) this.levelIndex, this, this.fortIndex, this.isPlayerOneTurn);
			}
			// Nonzero from update ends the battle. 13 is handled as a win and every other code
			// returns to the main menu.
			this.nextState = this.battle.update();
			if (this.nextState != 0) {
				this.battle.release();
				this.battle = null;
				System.gc();
				if (this.nextState == 13) {
					// Progress rises only when the fort won is the newest unlocked one and fewer
					// than 5 are open. E.g. progress 2 and fortIndex 1 give 3, while replaying
					// fort 0 changes nothing.
					if (this.levelProgress[this.levelIndex] < 5
							&& this.levelProgress[this.levelIndex] == this.fortIndex + 1) {
						++this.levelProgress[this.levelIndex];
					}
					this.isPlayerOneTurn = !this.isPlayerOneTurn;
					// Winning fort 4 once all five are open leads to the level-complete screen 16.
					// Any other win goes to 15.
					if (this.fortIndex == 4 && this.levelProgress[this.levelIndex] == 5) {
						this.nextState = 16;
					} else {
						this.nextState = 15;
					}
				} else {
					this.nextState = 2;
				}
				// Progress is saved whatever the outcome, before the screen is refreshed.
				this.saveSettings();
				this.refreshScreen();
			}
			break;
		// Type 1 game for a match round. Result 13 counts for player one and 12 for player two.
		// Any other result abandons the match and reselects row 1 of the main menu.
		case 8: // Match battle
			if (gotNextState) {
				this.stopSound(139);
				this.releaseResources();
				random = new Random(System.currentTimeMillis());
				this.battle = new Game((char) 1, (char) this.levelIndex, this, this.fortIndex, this.isPlayerOneTurn);
			}
			this.nextState = this.battle.update();
			if (this.nextState != 0) {
				this.battle.release();
				this.battle = null;
				if (this.nextState == 13) {
					++this.player1Wins;
					this.nextState = 19;
				} else if (this.nextState == 12) {
					++this.player2Wins;
					this.nextState = 19;
				} else {
					this.nextState = 2;
					this.leaveMenu(false, 1);
				}
				this.refreshScreen();
			}
			break;
		// Help menu: five rows open pages 22 to 26, each behind a splash frame. Back reselects the
		// help row on the main menu.
		case 9:
			if (gotNextState) {
				final String[] menuListItems_menu2 = new String[5];
				menuListItems_menu2[0] = readString(823410);
				menuListItems_menu2[1] = readString(831602);
				menuListItems_menu2[2] = readString(839794);
				menuListItems_menu2[3] = readString(847986);
				menuListItems_menu2[4] = readString(856178);
				this.showMenuItems(menuListItems_menu2, 3, 159858, 151666,
						true, this.centerY, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				this.nextState = 2;
				this.leaveMenu(false, 3);
				break;
			case 2:
				this.redrawPending = true;
				this.nextState = 22;
				this.leaveMenu(false, 0);
				break;
			case 3:
				this.redrawPending = true;
				this.nextState = 23;
				this.leaveMenu(false, 0);
				break;
			case 4:
				this.redrawPending = true;
				this.nextState = 24;
				this.leaveMenu(false, 0);
				break;
			case 5:
				this.redrawPending = true;
				this.nextState = 25;
				this.leaveMenu(false, 0);
				break;
			case 6:
				this.redrawPending = true;
				this.nextState = 26;
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// One level list serves both modes. State 10 (campaign) continues to fort select 14, state
		// 11 (match) to round setup 17, and Back returns to 2 or 18.
		case 10:
		case 11:
			if (gotNextState) {
				final String menuListItems_playerVsPlayer[] = new String[4];
				menuListItems_playerVsPlayer[0] = readString(692338);
				menuListItems_playerVsPlayer[1] = readString(675954);
				menuListItems_playerVsPlayer[2] = readString(684146);
				menuListItems_playerVsPlayer[3] = readString(700530);
				showMenuItems(menuListItems_playerVsPlayer, 3, 159858,
						151666, true, this.centerY, true);
			}
			this.levelIndex = this.runMenu();
			this.nextState = 0;
			switch (this.levelIndex) {
			case 1: // Back
				if (this.screenState == 10) {
					this.nextState = 2;
				} else {
					this.nextState = 18;
				}
				this.leaveMenu(false, 0);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				// The menu result 2..5 becomes level 0..3.
				this.levelIndex -= 2;
				if (this.screenState == 10) {
					this.nextState = 14;
				} else {
					this.nextState = 17;
				}
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// One row per unlocked fort, each labelled with a fixed text and its number. E.g. progress
		// 3 gives rows 1 to 3, and results 2 to 4 map to forts 0 to 2.
		case 14:
			if (gotNextState) {
				final String[] menuListItems_level = new String[this.levelProgress[this.levelIndex]];
				for (int iter = 0; iter < menuListItems_level.length; ++iter) {
					menuListItems_level[iter] = this.readString(807026) + " " + (iter + 1);
				}
				this.showMenuItems(menuListItems_level, 3, 159858, 151666,
						true, this.centerY, true);
			}
			this.fortIndex = this.runMenu();
			this.nextState = 0;
			switch (this.fortIndex) {
			case 1: // Back
				this.nextState = 10;
				// Backing out reselects the level that was chosen.
				this.leaveMenu(false, this.levelIndex);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				this.fortIndex -= 2;
				this.nextState = 7;
				this.redrawPending = true;
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// Shown after a campaign win. Confirm moves to the next fort, then to fort 0 of the next
		// level, and after level 3 to the main menu.
		case 15:
			if (gotNextState) {
				this.showMenuItems(this.formatText(new StringBuffer(this
						.readString(708722)), null), 3, -1, -1, false,
						this.centerY, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 2:
				if (this.fortIndex < 4) {
					++this.fortIndex;
					this.nextState = 7;
				} else if (this.levelIndex < 3) {
					++this.levelIndex;
					this.fortIndex = 0;
					this.nextState = 7;
				} else {
					this.nextState = 2;
				}
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// Level complete. levelIndex is advanced on entry. Below 4 the message is formatted with
		// the next level's name; at 4 only the first 2 or 3 lines are shown, depending on the tile
		// base.
		case 16:
			if (gotNextState) {
				final StringBuffer sb = new StringBuffer(this
						.readString(716914));
				String[] lines = null;
				++this.levelIndex;
				if (this.levelIndex < 4) {
					switch (this.levelIndex) {
					case 0:
						lines = this.formatText(sb, this.formatString(692338, null));
						break;
					case 1:
						lines = this.formatText(sb, this.formatString(675954, null));
						break;
					case 2:
						lines = this.formatText(sb, this.formatString(684146, null));
						break;
					case 3:
						lines = this.formatText(sb, this.formatString(700530, null));
						break;
					}
				} else {
					final String[] allLines = this.formatText(sb, null);
					final int variant = this.getTileBase();
					if (variant != 3 && variant != 4) {
						lines = new String[2];
					} else {
						lines = new String[3];
					}
					// Copies just the leading wrapped lines into the shorter array.
					for (int i = 0; i < lines.length; ++i) {
						lines[i] = allLines[i];
					}
				}
				this.showMenuItems(lines, 3, -1, -1, false,
						this.centerY, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 2:
				// Confirm starts fort 0 of the new level. After the last level it resets both
				// indices and returns to the main menu.
				if (this.levelIndex < 4) {
					this.fortIndex = 0;
					this.nextState = 7;
				} else {
					this.nextState = 2;
					this.fortIndex = 0;
					this.levelIndex = 0;
				}
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// Has no screen of its own. Each time it is entered it either starts the next round or
		// sends a decided match to the winner screen.
		case 17:
			boolean nextRound = true;
			// Majority rule: with roundLimit 3, (3 >> 1) + 1 = 2 wins end the match.
			if (this.player1Wins >= (this.roundLimit >> 1) + 1) {
				this.nextState = 20;
				nextRound = false;
			} else if (this.player2Wins >= (this.roundLimit >> 1) + 1) {
				this.nextState = 21;
				nextRound = false;
			}
			if (nextRound) {
				// Picks a random unlocked fort of the chosen level. The remainder lies in
				// -(n-1)..(n-1) and negatives are flipped, e.g. -7 % 3 = -1 becomes fort 1.
				this.fortIndex = (this.random.nextInt() % this.levelProgress[this.levelIndex]);
				if (this.fortIndex < 0) {
					this.fortIndex *= -1;
				}
				// The first round picks the starting side from the sign of a random int; later
				// rounds alternate.
				if (this.player1Wins == 0 && this.player2Wins == 0) {
					if (this.random.nextInt() < 0) {
						this.isPlayerOneTurn = false;
					} else {
						this.isPlayerOneTurn = true;
					}
				} else {
					this.isPlayerOneTurn = !this.isPlayerOneTurn;
				}
				this.nextState = 8;
				this.redrawPending = true;
			} else {
				// nextState was already set to 20 or 21 above.
				this.leaveMenu(false, 0);
			}
			break;
		// Win counters reset each time the rounds screen is entered.
		case 18: // Rounds
			if (gotNextState) {
				this.roundLimit = 0;
				this.player1Wins = 0;
				this.player2Wins = 0;
				final String menuListItems_rounds[] = new String[3];
				menuListItems_rounds[0] = this.readString(233586);
				menuListItems_rounds[1] = this.readString(241778);
				menuListItems_rounds[2] = this.readString(249970);
				this.showMenuItems(menuListItems_rounds, 3, 159858, 151666, true, this.centerY, true);
			}
			this.nextState = 0;
			// The raw menu result is stored briefly in roundLimit, then replaced by the real limit
			// 1, 3 or 5.
			this.roundLimit = (char) this.runMenu();
			switch (this.roundLimit) {
			case 1: // Back
				this.nextState = 2;
				this.leaveMenu(false, 1);
				break;
			case 2:
				this.roundLimit = 1;
				this.nextState = 11;
				this.leaveMenu(false, 0);
				break;
			case 3:
				this.roundLimit = 3;
				this.nextState = 11;
				this.leaveMenu(false, 0);
				break;
			case 4:
				this.roundLimit = 5;
				this.nextState = 11;
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// Shows rounds played out of the limit and each player's win count, with empty rows as
		// spacing.
		case 19: // Round result
			if (gotNextState) {
				final String menuListItems_round[] = new String[8];
				menuListItems_round[0] = this.readString(725106);
				menuListItems_round[1] = String.valueOf(this.player1Wins + this.player2Wins) + "/" + (int) this.roundLimit;
				menuListItems_round[2] = "";
				menuListItems_round[3] = this.readString(553074);
				menuListItems_round[4] = this.readString(733298) + " " + (int) this.player1Wins;
				menuListItems_round[5] = "";
				menuListItems_round[6] = this.readString(561266);
				menuListItems_round[7] = this.readString(733298) + " " + (int) this.player2Wins;
				this.showMenuItems(menuListItems_round, 3, -1, -1, false, this.centerY, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				// Once either side has a majority, Back is ignored and only confirm continues.
				if (this.player1Wins >= (this.roundLimit >> 1) + 1 || this.player2Wins >= (this.roundLimit >> 1) + 1) {
					break;
				}
				this.nextState = 2;
				this.leaveMenu(false, 0);
				break;
			case 2:
				// Screen 17 decides whether another round follows or the winner is shown.
				this.nextState = 17;
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// State 20 names player one as winner and 21 names player two, both from the same
		// template. Confirm returns to the main menu.
		case 20:
		case 21: // Match winner
			if (gotNextState) {
				final StringBuffer sb = new StringBuffer(this
						.readString(610418));
				if (this.screenState == 20) {
					this.showMenuItems(this.formatText(sb, this
							.formatString(553074, null)), 3, 798834, -1,
							false, this.centerY, true);
				} else {
					this.showMenuItems(this.formatText(sb, this
							.formatString(561266, null)), 3, 798834, -1,
							false, this.centerY, true);
				}
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 2:
				this.nextState = 2;
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// Every '%' in the help text is replaced by the first character of Game.helpDigit as a
		// string.
		case 22:
			if (gotNextState) {
				String help = this.readString(864370);
				final String s2 = "" + Game.helpDigit;
				help = help.replace('%', s2.charAt(0));
				this.showMenuItems(this.formatText(new StringBuffer(help),
						null), -1, -1, 151666, false,
						this.getTextHeight(0) * 2, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				this.nextState = 9;
				this.leaveMenu(false, 0);
				break;
			}
			break;
		// Weapons list: wrapped intro lines, one empty row, then 15 slots where only 2, 6, 10 and
		// 14 hold names. runListMenu draws icons for those rows and skips the null ones.
		case 23:
			if (gotNextState) {
				this.mainIconSprite = this.getTile(53);
				this.extraSprite1 = this.getTile(54);
				this.extraSprite2 = this.getTile(55);
				this.extraSprite3 = this.getTile(56);
				final String[] firstPart_weapons = this
						.formatString(872562, null);
				final String[] secondPart_weapons = new String[15];
				secondPart_weapons[2] = this.readString(479346);
				secondPart_weapons[6] = this.readString(487538);
				secondPart_weapons[10] = this.readString(495730);
				secondPart_weapons[14] = this.readString(503922);
				final String[] weaponsList = new String[firstPart_weapons.length
						+ secondPart_weapons.length + 1];
				for (int i = 0; i < firstPart_weapons.length; ++i) {
					weaponsList[i] = firstPart_weapons[i];
				}
				weaponsList[firstPart_weapons.length] = "";
				for (int i = 0; i < secondPart_weapons.length; ++i) {
					weaponsList[i + firstPart_weapons.length + 1] = secondPart_weapons[i];
				}
				this.showMenuItems(weaponsList, -1, -1, 151666, false,
						this.getTextHeight(0) * 2, true);
			}
			this.nextState = 0;
			switch (this.runListMenu()) {
			case 1: // Back
				this.nextState = 9;
				this.leaveMenu(false, 1);
				break;
			}
			break;
		// Buildings page: eleven paragraphs joined with blank lines and wrapped. One paragraph has
		// '%' replaced as on the help page.
		case 24:
			if (gotNextState) {
				this.mainIconSprite = this.getTile(81);
				final StringBuffer sb = new StringBuffer("");
				sb.append(this.readString(880754));
				sb.append("\n \n");
				sb.append(this.readString(520306));
				sb.append("\n \n");
				sb.append(this.readString(888946));
				sb.append("\n \n");
				sb.append(this.readString(536690));
				sb.append("\n \n");
				sb.append(this.readString(905330));
				sb.append("\n \n");
				sb.append(this.readString(528498));
				sb.append("\n \n");
				sb.append(this.readString(897138));
				sb.append("\n \n");
				sb.append(this.readString(544882));
				sb.append("\n \n");
				sb.append(this.readString(913522).replace('%',
						("" + Game.helpDigit).charAt(0)));
				sb.append("\n \n");
				sb.append(this.readString(512114));
				sb.append("\n \n");
				sb.append(this.readString(921714));
				final String[] buildingsList = this
						.formatText(sb, null);
				this.showMenuItems(buildingsList, -1, -1, 151666, false,
						this.getTextHeight(0) * 2, true);
				// Each slot keeps the first wrapped row equal to one of five headings. A heading
				// only matches if it fits on one line; otherwise its slot stays -1 and no icon is
				// drawn.
				this.highlightIndexes = new int[5];
				for (int i = 0; i < this.highlightIndexes.length; ++i) {
					this.highlightIndexes[i] = -1;
				}
				for (int i = 0; i < buildingsList.length; ++i) {
					if (buildingsList[i].equals(this.readString(520306))) {
						if (this.highlightIndexes[2] < 0) {
							this.highlightIndexes[2] = i;
						}
					} else if (buildingsList[i]
							.equals(this.readString(512114))) {
						if (this.highlightIndexes[0] < 0) {
							this.highlightIndexes[0] = i;
						}
					} else if (buildingsList[i]
							.equals(this.readString(536690))) {
						if (this.highlightIndexes[1] < 0) {
							this.highlightIndexes[1] = i;
						}
					} else if (buildingsList[i]
							.equals(this.readString(528498))) {
						if (this.highlightIndexes[3] < 0) {
							this.highlightIndexes[3] = i;
						}
					} else if (buildingsList[i]
							.equals(this.readString(544882))) {
						if (this.highlightIndexes[4] < 0) {
							this.highlightIndexes[4] = i;
						}
					}
				}
			}
			this.nextState = 0;
			switch (this.runListMenu()) {
			case 1: // Back
				this.nextState = 9;
				this.leaveMenu(false, 2);
				break;
			}
			break;
		// Challenges list: intro lines, an empty row, then 96 slots. challengeRow returns its
		// argument, so entry n lands at 4n + 2 (0 at 2, 1 at 6, 23 at 94) and the other slots stay
		// null.
		case 25:
			if (gotNextState) {
				this.mainIconSprite = this.getTile(52);
				final String[] firstPart_challenges = this
						.formatString(929906, null);
				final String[] secondPart_challenges = new String[96];
				secondPart_challenges[challengeRow(0) + 2] = this.readString(430194);
				secondPart_challenges[challengeRow(1) * 2 + 4] = this
						.readString(282738);
				secondPart_challenges[challengeRow(2) * 2 + 6] = this
						.readString(381042);
				secondPart_challenges[challengeRow(3) * 2 + 8] = this
						.readString(290930);
				secondPart_challenges[challengeRow(4) * 2 + 10] = this
						.readString(331890);
				secondPart_challenges[challengeRow(5) * 2 + 12] = this
						.readString(389234);
				secondPart_challenges[challengeRow(6) * 2 + 14] = this
						.readString(307314);
				secondPart_challenges[challengeRow(7) * 2 + 16] = this
						.readString(340082);
				secondPart_challenges[challengeRow(8) * 2 + 18] = this
						.readString(299122);
				secondPart_challenges[challengeRow(9) * 2 + 20] = this
						.readString(348274);
				secondPart_challenges[challengeRow(10) * 2 + 22] = this
						.readString(397426);
				secondPart_challenges[challengeRow(11) * 2 + 24] = this
						.readString(446578);
				secondPart_challenges[challengeRow(12) * 2 + 26] = this
						.readString(356466);
				secondPart_challenges[challengeRow(13) * 2 + 28] = this
						.readString(405618);
				secondPart_challenges[challengeRow(14) * 2 + 30] = this
						.readString(454770);
				secondPart_challenges[challengeRow(15) * 2 + 32] = this
						.readString(315506);
				secondPart_challenges[challengeRow(16) * 2 + 34] = this
						.readString(364658);
				secondPart_challenges[challengeRow(17) * 2 + 36] = this
						.readString(413810);
				secondPart_challenges[challengeRow(18) * 2 + 38] = this
						.readString(462962);
				secondPart_challenges[challengeRow(19) * 2 + 40] = this
						.readString(323698);
				secondPart_challenges[challengeRow(20) * 2 + 42] = this
						.readString(372850);
				secondPart_challenges[challengeRow(21) * 2 + 44] = this
						.readString(422002);
				secondPart_challenges[challengeRow(22) * 2 + 46] = this
						.readString(438386);
				secondPart_challenges[challengeRow(23) * 2 + 48] = this
						.readString(471154);
				final String[] challengesList = new String[firstPart_challenges.length
						+ secondPart_challenges.length + 1];
				for (int i = 0; i < firstPart_challenges.length; ++i) {
					challengesList[i] = firstPart_challenges[i];
				}
				challengesList[firstPart_challenges.length] = "";
				for (int i = 0; i < secondPart_challenges.length; ++i) {
					challengesList[i + firstPart_challenges.length + 1] = secondPart_challenges[i];
				}
				this.showMenuItems(challengesList, -1, -1, 151666, false,
						this.getTextHeight(0) * 2, true);
			}
			this.nextState = 0;
			switch (this.runListMenu()) {
			case 1: // Back
				this.nextState = 9;
				this.leaveMenu(false, 3);
				break;
			}
			break;
		// Two paragraphs separated by a blank line, shown as a text page.
		case 26:
			if (gotNextState) {
				final StringBuffer sb = new StringBuffer(this
						.readString(938098));
				sb.append("\n \n");
				sb.append(this.readString(946290));
				this.showMenuItems(this
						.formatText(sb, null), -1, -1,
						151666, false, this.getTextHeight(0) * 2, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				this.nextState = 9;
				this.leaveMenu(false, 4);
				break;
			}
			break;
		// Reset confirmation. Confirm restores the defaults and saves them; either choice returns
		// to settings with row 3 preselected.
		case 27: // Reset
			if (gotNextState) {
				final StringBuffer sb = new StringBuffer(this
						.readString(127090));
				this.showMenuItems(this
						.formatText(sb, null), 3, 61554, 69746,
						false, this.centerY, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				this.nextState = 3;
				this.leaveMenu(false, 3);
				break;
			case 2:
				this.resetSettings();
				this.saveSettings();
				this.leaveMenu(false, 3);
				this.nextState = 3;
				break;
			}
			break;
		// The current difficulty is remembered and becomes the cursor row. Moving the cursor
		// changes the tile base at once through showDifficultyMenu.
		case 28:
			if (gotNextState) {
				this.savedDifficulty = this.getTileBase();
				this.selectedIndex = this.savedDifficulty;
				this.showDifficultyMenu();
			}
			this.nextState = 0;
			final int difficulty = this.runMenu();
			switch (difficulty) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// Row r sets tile base r (0 to 4). Reached from the intro it continues to the main
				// menu, otherwise back to settings.
				this.setTileBase(0 + difficulty - 2);
				if (this.previousState == 6) {
					this.nextState = 2;
				} else {
					this.nextState = 3;
				}
				this.leaveMenu(false, 0);
				break;
			case 1: // Back
				// From the intro Back does nothing but save. From settings it restores the
				// remembered difficulty.
				if (this.previousState != 6) {
					this.setTileBase(this.savedDifficulty);
					this.nextState = 3;
					this.leaveMenu(false, 0);
				}
				this.saveSettings();
				break;
			}
			break;
		// Text page opened from the main menu. Back reselects main-menu row 5.
		case 29:
			if (gotNextState) {
				this.showMenu(987250, null, -1, -1, 151666, false, 0, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				this.nextState = 2;
				this.leaveMenu(false, 5);
				break;
			}
			break;
		// Confirm stops all sound and moves to state 5, which exits the MIDlet.
		case 30: // Exit confirmation
			if (gotNextState) {
				String[] entry = this.formatString(217202, null);
				this.showMenuItems(entry, -1, 61554,
						69746, false, this.getTextHeight(0) * 2, true);
			}
			this.nextState = 0;
			switch (this.runMenu()) {
			case 1: // Back
				this.nextState = 2;
				this.leaveMenu(false, 6);
				break;
			case 2:
				this.nextState = 5;
				this.stopAllSounds();
				this.leaveMenu(false, 0);
				break;
			}
			break;
		}
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public static int normalize(final int value) {
		return 0 + value;
	}
	
	/**
	 * Splits a character code into a 5-bit glyph column and a row above it, then remaps rows. E.g.
	 * char 70 gives column 6, row 2-1 = 1. Char 161 gives column 1, row 4, then is forced to row 3,
	 * column 23.
	 */
	public static void setGlyph(int ch, int fontId) {
		WormsFortsMenu.glyphColumn = (ch & 31);
		WormsFortsMenu.glyphRow = ch >> 5;
		if (WormsFortsMenu.glyphRow >= 1) {
			--WormsFortsMenu.glyphRow;
		}
		if (WormsFortsMenu.glyphRow >= 5) {
			WormsFortsMenu.glyphRow -= 2;
		} else if (ch == 161) {
			WormsFortsMenu.glyphRow = 3;
			WormsFortsMenu.glyphColumn = 23;
		} else if (ch == 191) {
			WormsFortsMenu.glyphRow = 4;
			WormsFortsMenu.glyphColumn = 23;
		}
		// Applies after the row remap. E.g. 146 gives column 18 and row 4 - 1 = 3, then the column
		// is forced to 7. Char 200 gives row 6 - 1 - 2 = 3, column 8.
		if (ch == 146) {
			WormsFortsMenu.glyphColumn = 7;
		}
	}
	
	/**
	 * Acts only in state 28. It is called on every cursor move from runMenu, applying the
	 * highlighted difficulty immediately and rebuilding the list without resetting the cursor.
	 * From the intro no Back subtitle is shown.
	 */
	public void showDifficultyMenu() {
		if (this.screenState == 28) {
			this.setTileBase(this.selectedIndex);
			final String[] menuListItems = new String[5];
			menuListItems[0] = this.readString(176242);
			menuListItems[1] = this.readString(184434);
			menuListItems[2] = this.readString(192626);
			menuListItems[3] = this.readString(209010);
			menuListItems[4] = this.readString(200818);
			if (this.previousState == 6) {
				this.showMenuItems(menuListItems, 3, 159858, -1, true,
						this.centerY, false);
			} else {
				this.showMenuItems(menuListItems, 3, 159858, 151666, true,
						this.centerY, false);
			}
		}
	}
	
	/**
	 * With resetSelection set, the selection and the remembered row restart at the top.
	 */
	public void initMenu(boolean resetSelection) {
		if (resetSelection) {
			this.selectedIndex = (this.savedIndex = 0);
		}
		// Loads the three shared slots and the scroll arrow used by every list.
		this.loadSlot(1);
		this.loadSlot(0);
		this.loadSlot(2);
		this.arrowSprite = this.getTile(7);
	}
	
	/**
	 * savedIndex is the row to preselect on the next list built with an icon. E.g. leaving
	 * Settings with 2 reselects the third main-menu row. With release false the icon reference is
	 * only dropped, not released.
	 */
	public void leaveMenu(boolean release, int savedIndex) {
		if (release) {
			this.iconSprite = this.releaseTile(this.iconSprite);
			this.releaseSlot(0);
			this.releaseSlot(1);
			this.releaseSlot(2);
		} else {
			this.iconSprite = null;
		}
		// Drops the list and its ids so the next screen builds its own.
		this.itemIds = null;
		this.savedIndex = savedIndex;
		this.menuItems = null;
		// Each list-screen sprite is released only if the screen loaded it.
		if (this.mainIconSprite != null) {
			this.mainIconSprite = this.releaseTile(this.mainIconSprite);
		}
		if (this.extraSprite1 != null) {
			this.extraSprite1 = this.releaseTile(this.extraSprite1);
		}
		if (this.extraSprite2 != null) {
			this.extraSprite2 = this.releaseTile(this.extraSprite2);
		}
		if (this.extraSprite3 != null) {
			this.extraSprite3 = this.releaseTile(this.extraSprite3);
		}
	}
	
	/**
	 * Formats one text id with its arguments into rows, then lays them out like showMenuItems.
	 */
	public void showMenu(int textId, String[] args, int iconIndex, int titleId,
			int subTitleId, boolean withIcon, int y, boolean resetSelection) {
		this.showMenuItems(this.formatString(textId, args), iconIndex, titleId,
				subTitleId, withIcon, y, resetSelection);
	}
	
	/**
	 * Sets the shared layout for the run methods. E.g. with menuY 200, itemsTopY 50, row height 15
	 * and 12 items: free space 148 fits 9 rows, cut to 8 because the list scrolls, and firstItemY
	 * = 51 + (148 - 120) / 2 = 65.
	 */
	public void showMenuItems(String[] menuItems, int iconIndex, int titleId,
			int subTitleId, boolean withIcon, int y, boolean resetSelection) {
		this.arrowSprite = this.getTile(7);
		this.menuItems = menuItems;
		this.titleId = titleId;
		this.subtitleId = subTitleId;
		if (iconIndex >= 0) {
			this.iconSprite = this.getTile(iconIndex);
		} else {
			this.iconSprite = null;
		}
		this.hasIcon = withIcon;
		this.itemsTopY = y;
		// With withIcon the list starts below the icon. This needs iconIndex >= 0, since
		// iconSprite.height is read.
		if (this.hasIcon) {
			this.itemsTopY = this.iconSprite.height + 5;
		}
		this.loadSlot(1);
		this.loadSlot(0);
		this.loadSlot(2);
		// Icon lists use font 1 for their rows, other lists font 0.
		final int fontIndex = this.hasIcon ? 1 : 0;
		if (withIcon) {
			this.loadSlot(2);
		}
		final int rowH = this.getTextHeight(fontIndex);
		final int tempY = this.itemsTopY + 1;
		final int freeSpace = super.menuY - 1 - tempY;
		this.visibleCount = freeSpace / rowH;
		if (this.visibleCount > this.menuItems.length) {
			this.visibleCount = this.menuItems.length;
		}
		// One row is given up whenever not every item fits, leaving space for the arrows.
		if (this.visibleCount != this.menuItems.length) {
			--this.visibleCount;
		}
		this.firstItemY = tempY + (freeSpace - this.visibleCount * rowH) / 2;
		if (withIcon) {
			this.itemIds = new int[this.menuItems.length];
		}
		// A fresh list starts at row 0. Lists with an icon restore savedIndex once, falling back
		// to 0 if it is past the end, and then clear it.
		if (resetSelection) {
			this.selectedIndex = 0;
			this.scrollOffset = 0;
			if (withIcon) {
				this.selectedIndex = this.savedIndex;
				if (this.selectedIndex > this.menuItems.length - 1) {
					this.selectedIndex = 0;
				}
				this.savedIndex = 0;
			}
		}
		// Drawing uses the whole screen again after any narrower viewport.
		this.setViewport(0, 0, width, height);
	}
	
	/**
	 * Redraws the current intro slide each frame, with tile 5 on a different background from the
	 * others. It advances by tick count: tile 5 until 36, tile 4 until 72, tile 6 until 108, then
	 * it returns 28 (difficulty).
	 */
	public char drawIntro() {
		if (this.hasIcon) {
			if (this.iconSprite == this.getTile(4)) {
				this.graphics.setColor(2439364);
				this.graphics.fillRect(0, 0, width, height);
				this.drawTile(this.iconSprite, 0, 0, true, 0, true,
						0);
			} else if (this.iconSprite == this.getTile(5)) {
				this.graphics.setColor(11665408);
				this.graphics.fillRect(0, 0, width, height);
				this.drawTile(this.iconSprite, 0, 0, true, 0, true,
						0);
			} else if (this.iconSprite == this.getTile(6)) {
				this.graphics.setColor(2439364);
				this.graphics.fillRect(0, 0, width, height);
				this.drawTile(this.iconSprite, 0, 0, true, 0, true,
						0);
			} else if (this.iconSprite == this.getTile(3)) {
				this.graphics.setColor(2439364);
				this.graphics.fillRect(0, 0, width, height);
				this.drawTile(this.iconSprite, 0, 0, true, 0, true,
						0);
			}
		} else {
			this.graphics.setColor(16777215);
			this.graphics.fillRect(0, 0, width, height);
		}
		// While paused the slide is only redrawn; no change is made and 0 keeps the intro.
		if (this.paused) {
			return 0;
		}
		if (this.waitTicks == 72) {
			// The old slide is released before the next is loaded so only one full-screen image is
			// held.
			this.iconSprite = this.releaseTile(this.iconSprite);
			this.iconSprite = this.getTile(6);
			System.gc();
		} else if (this.waitTicks == 36) {
			this.iconSprite = this.releaseTile(this.iconSprite);
			this.iconSprite = this.getTile(4);
			System.gc();
		} else if (this.waitTicks == 108) {
			this.arrowSprite = this.getTile(7);
			this.iconSprite = this.releaseTile(this.iconSprite);
			System.gc();
			return 28;
		}
		return 0;
	}
	
	/**
	 * Reads fields in exactly the order saveSettings writes them: three booleans, then one byte
	 * per level. With no record, defaults are written instead.
	 */
	public void loadSettings() {
		if (this.loadRecord("rms_wormsforts")) {
			super.hasSound = this.readRecordBool();
			super.pending = this.readRecordBool();
			this.soundEnabled = this.readRecordBool();
			for (int i = 0; i < this.levelProgress.length; ++i) {
				this.levelProgress[i] = (byte) this.readRecordByte();
			}
		} else {
			this.resetSettings();
		}
		this.clearRecordBuffer();
	}
	
	public void saveSettings() {
		this.newRecordBuffer();
		this.writeBool(super.hasSound);
		this.writeBool(super.pending);
		this.writeBool(this.soundEnabled);
		for (int i = 0; i < this.levelProgress.length; ++i) {
			this.writeByte(this.levelProgress[i]);
		}
		this.saveRecord("rms_wormsforts");
	}
	
	/**
	 * Sound flags on, pending off, one fort per level; the defaults are saved immediately.
	 */
	public void resetSettings() {
		super.hasSound = true;
		super.pending = false;
		this.soundEnabled = true;
		for (int i = 0; i < this.levelProgress.length; ++i) {
			this.levelProgress[i] = 1;
		}
		this.saveSettings();
	}
	
	/**
	 * Opens all five forts on every level and saves.
	 */
	private void unlockLevels() {
		for (int i = 0; i < this.levelProgress.length; ++i) {
			this.levelProgress[i] = 5;
		}
		this.saveSettings();
	}
	
	/**
	 * Acts only in state 3. Each sound row shows its label followed by one of two state texts,
	 * rebuilt whenever a flag changes.
	 */
	public void showSettings(boolean resetSelection) {
		if (this.screenState == 3) {
			final String[] menuListItems = new String[4];
			menuListItems[0] = this.readString(86130);
			if (!super.hasSound) {
				menuListItems[1] = this.readString(77938) + " " + this.readString(110706);
			} else {
				menuListItems[1] = this.readString(77938) + " " + this.readString(102514);
			}
			if (!this.soundEnabled) {
				menuListItems[2] = this.readString(766066) + " " + this.readString(110706);
			} else {
				menuListItems[2] = this.readString(766066) + " " + this.readString(102514);
			}
			menuListItems[3] = this.readString(118898);
			this.showMenuItems(menuListItems, 3, 159858, 151666, true,
					this.centerY, resetSelection);
		}
	}
	
	// Returns 2 + selection on confirm, 1 on back, 0 otherwise
	public int runMenu() {
		// Every 12th frame the result screens 15, 16 and 19 set their title. Round results also
		// show the Back subtitle while the match is undecided.
		if ((this.screenState == 19 || this.screenState == 15
				|| this.screenState == 16) && super.frame % 12 == 0) {
			this.titleId = 798834;
			if (this.screenState == 19
					&& this.player1Wins < (this.roundLimit >> 1) + 1
					&& this.player2Wins < (this.roundLimit >> 1) + 1) {
				this.subtitleId = 151666;
			}
		}
		this.setMenu((this.titleId != -1) ? this.readString(this.titleId)
				: null, (this.subtitleId != -1) ? this
				.readString(this.subtitleId) : null, true, 16777215, false);
		// Lists keep the cursor in view, e.g. 8 visible rows with cursor 10 scroll to 3. Text
		// pages (22, 26, 29, 4, 19) use selectedIndex as the top row, clamped so the last page is
		// full: 20 rows and 8 visible stop at 12.
		if (this.screenState != 22 && this.screenState != 26
				&& this.screenState != 29 && this.screenState != 4
				&& this.screenState != 19) {
			if (this.scrollOffset > this.selectedIndex) {
				this.scrollOffset = this.selectedIndex;
			} else if (this.scrollOffset < this.selectedIndex
					- (this.visibleCount - 1)) {
				this.scrollOffset = this.selectedIndex
						- (this.visibleCount - 1);
			}
		} else {
			if (this.selectedIndex + this.visibleCount >= this.menuItems.length) {
				this.selectedIndex = this.menuItems.length
						- this.visibleCount;
			}
			this.scrollOffset = this.selectedIndex;
		}
		this.graphics.setColor(2439364);
		this.graphics.fillRect(0, 0, width, height);
		if (this.iconSprite != null) {
			this.drawTile(this.iconSprite, 0, 0, true, 0, false, 5);
		}
		// Up and down arrows appear only when rows are hidden above or below.
		if (this.visibleCount < this.menuItems.length) {
			if (this.scrollOffset != 0) {
				this.arrowSprite.draw(width - this.arrowSprite.width >> 1,
						this.firstItemY - this.arrowSprite.height - 2, 0, 0);
			}
			if (this.scrollOffset + this.visibleCount < this.menuItems.length) {
				this.arrowSprite.draw(width - this.arrowSprite.width >> 1,
						super.menuY - this.arrowSprite.height - 2, 1, 0);
			}
		}
		final int focusedFontIndex = this.hasIcon ? 1 : 0;
		// On icon lists the selected row alternates between font 2 and font 1 every two frames,
		// since bit 1 of the frame counter changes every two frames.
		final int selectedFontIndex = this.hasIcon
				&& ((super.frame & 0x2) == 0x0) ? 2 : focusedFontIndex;
		final int rowH = this.getTextHeight(focusedFontIndex);
		int stringId = -1;
		int headerY = 15;
		// headerY is the y of the header line, placed below the icon. These states need iconSprite
		// set.
		if (this.screenState == 14) {
			stringId = 659570;
			headerY += this.iconSprite.height;
		} else if (this.screenState == 3) {
			stringId = 28786;
			headerY += this.iconSprite.height;
		} else if (this.screenState == 10 || this.screenState == 11) {
			stringId = 667762;
			headerY += this.iconSprite.height;
		} else if (this.screenState == 9) {
			stringId = 815218;
			headerY += this.iconSprite.height;
		} else if (this.screenState == 22) {
			stringId = 823410;
			headerY = 5;
		} else if (this.screenState == 26) {
			stringId = 856178;
			headerY = 5;
		} else if (this.screenState == 28) {
			stringId = 168050;
			headerY += this.iconSprite.height;
		} else if (this.screenState == 18) {
			stringId = 225394;
			headerY += this.iconSprite.height;
		}
		if (stringId != -1) {
			this.drawTextAligned(this.readString(stringId),
					focusedFontIndex, true, 0, false, headerY);
		}
		for (int i = 0; i < this.visibleCount; ++i) {
			final int index = this.scrollOffset + i;
			if (index < this.menuItems.length) {
				int tempFontIndex = focusedFontIndex;
				if (index == this.selectedIndex) {
					tempFontIndex = selectedFontIndex;
				}
				this.drawTextAligned(this.menuItems[index],
						tempFontIndex, true, 0, false, i * rowH
								+ this.firstItemY);
			}
		}
		// Action 1 moves the cursor up and action 2 down, within the list. Each move lets the
		// difficulty screen apply its new selection.
		if (super.prevAction == 1) {
			if (this.selectedIndex > 0) {
				--this.selectedIndex;
				this.showDifficultyMenu();
			}
		} else if (super.prevAction == 2) {
			if (this.selectedIndex < this.menuItems.length - 1) {
				++this.selectedIndex;
				this.showDifficultyMenu();
			}
		}
		// Action 10 confirms everywhere. Action 5 confirms only on real lists, not on text pages
		// or screens 15 and 16. Result screens return 2 whatever row is selected.
		if (super.prevAction == 10
				|| (super.prevAction == 5 && this.screenState != 22
						&& this.screenState != 26 && this.screenState != 4
						&& this.screenState != 29 && this.screenState != 15
						&& this.screenState != 16)) {
			if (this.screenState != 19 && this.screenState != 16
					&& this.screenState != 15) {
				return 2 + this.selectedIndex;
			}
			return 2;
		}
		// Back is ignored on the post-win screens 15 and 16, so only confirm leaves them.
		if (super.prevAction == 11 && this.screenState != 16
				&& this.screenState != 15) {
			return 1;
		}
		return 0;
	}
	
	public int challengeRow(final int row) {
		return row;
	}
	
	/**
	 * Draws the weapons, challenges and buildings pages. selectedIndex is the top row, clamped to
	 * a full last page, and only action 10 and 11 produce a result.
	 */
	private int runListMenu() {
		this.setMenu((this.titleId != -1) ? this.readString(this.titleId)
				: null, (this.subtitleId != -1) ? this
				.readString(this.subtitleId) : null, true, 16777215, false);
		if (this.selectedIndex + this.visibleCount >= this.menuItems.length) {
			this.selectedIndex = this.menuItems.length - this.visibleCount;
		}
		this.scrollOffset = this.selectedIndex;
		final int focusedFontIndex = 0;
		final int rowH = this.getTextHeight(focusedFontIndex);
		this.graphics.setColor(2439364);
		this.graphics.fillRect(0, 0, width, height);
		int headerS = 0;
		// headerS is the first list row where icon rows begin: 7 for challenges, and for weapons
		// 28 to 34 depending on the tile base.
		if (this.screenState == 25) {
			this.drawTextAligned(this.readString(847986), focusedFontIndex, true, 0, false, 5);
			headerS = 7;
		} else if (this.screenState == 23) {
			this.drawTextAligned(this.readString(831602), focusedFontIndex, true, 0, false, 5);
			switch (this.getTileBase()) {
			case 0:
				headerS = 30;
				break;
			case 2:
				headerS = 30;
				break;
			case 1:
				headerS = 34;
				break;
			case 3:
				headerS = 32;
				break;
			case 4:
				headerS = 28;
				break;
			}
		} else if (this.screenState == 24) {
			this.drawTextAligned(this.readString(839794), focusedFontIndex, true, 0, false, 5);
		}
		if (this.visibleCount < this.menuItems.length) {
			if (this.scrollOffset != 0) {
				this.arrowSprite.draw(width - this.arrowSprite.width >> 1,
						this.firstItemY - this.arrowSprite.height - 2, 0, 0);
			}
			if (this.scrollOffset + this.visibleCount < this.menuItems.length) {
				this.arrowSprite.draw(width - this.arrowSprite.width >> 1,
						super.menuY - this.arrowSprite.height - 2, 1, 0);
			}
		}
		final int infoX = this.mainIconSprite.width + 7;
		for (int i = 0; i < this.visibleCount; ++i) {
			final int index = this.scrollOffset + i;
			int xOffset = 0;
			switch (this.screenState) {
			case 23:
			case 25:
				// Past the first two visible rows, rows at an even distance from headerS get icons
				// two rows above their text, with frame (index - headerS) >> 2, e.g. headerS + 8
				// uses frame 2. Rows at an odd distance draw nothing.
				if (i >= 2 && index >= headerS) {
					if ((index - headerS) % 2 == 0) {
						if (this.menuItems[index] != null) {
							if (index < this.menuItems.length) {
								if (this.screenState == 25) {
									xOffset = width - this.mainIconSprite.width >> 1;
									this.mainIconSprite.draw(xOffset, i
											* rowH + this.firstItemY - rowH
											* 2, index - headerS >> 2, 0);
								} else {
									// Weapons icons start left of centre, and each extra sprite
									// follows 2 px after the previous one.
									xOffset = (width >> 1) - this.mainIconSprite.width * 2 - 8;
									this.mainIconSprite.draw(xOffset + 5, i
											* rowH + this.firstItemY - rowH
											* 2, index - headerS >> 2, 0);
								}
								xOffset += this.mainIconSprite.width + 7;
								if (this.extraSprite1 != null) {
									this.extraSprite1.draw(xOffset, i
											* rowH + this.firstItemY - rowH
											* 2, index - headerS >> 2, 0);
									xOffset += this.extraSprite1.width + 2;
								}
								if (this.extraSprite2 != null) {
									this.extraSprite2.draw(xOffset, i
											* rowH + this.firstItemY - rowH
											* 2, index - headerS >> 2, 0);
									xOffset += this.extraSprite2.width + 2;
								}
								if (this.extraSprite3 != null) {
									this.extraSprite3.draw(xOffset, i
											* rowH + this.firstItemY - rowH
											* 2, index - headerS >> 2, 0);
									xOffset += this.extraSprite3.width + 7;
								}
								this.drawTextAligned(this.menuItems[index],
										focusedFontIndex, true, 0, false, i
												* rowH + this.firstItemY);
							}
						}
					}
					break;
				}
				// Rows before headerS, or in the first two visible slots, are plain text; null
				// rows are skipped.
				if (index < this.menuItems.length && this.menuItems[index] != null) {
					this.drawTextAligned(this.menuItems[index],
							focusedFontIndex, true, 0, false, i * rowH
									+ this.firstItemY);
				}
				break;
			// Frame j of the page sprite is drawn at the left edge of the row recorded in
			// highlightIndexes[j].
			case 24:
				if (index < this.menuItems.length) {
					for (int j = 0; j < this.highlightIndexes.length; ++j) {
						if (index == this.highlightIndexes[j]) {
							this.mainIconSprite
									.draw(1, i * rowH + this.firstItemY, j, 0);
						}
					}
					this.drawTextAligned(this.menuItems[index],
							focusedFontIndex, true, 0, false, i * rowH
									+ this.firstItemY);
					break;
				}
				break;
			}
		}
		// Cursor movement here does not call showDifficultyMenu, unlike runMenu.
		if (super.prevAction == 1) {
			if (this.selectedIndex > 0) {
				--this.selectedIndex;
			}
		} else if (super.prevAction == 2
				&& this.selectedIndex < this.menuItems.length - 1) {
			++this.selectedIndex;
		}
		if (super.prevAction == 10) {
			return 2 + this.selectedIndex;
		}
		if (super.prevAction == 11) {
			return 1;
		}
		return 0;
	}
	
	// Tracks key sequences typed on the main menu
	public void checkCheatCode() {
		if (super.prevKey == 0) {
			return;
		}
		if (this.comboIndex == 255) {
			for (int i = 0; i < this.comboSequences.length; ++i) {
				if (super.prevKey == this.comboSequences[i][0]) {
					this.comboIndex = i;
					this.comboStep = 1;
					return;
				}
			}
			return;
		}
		if (super.prevKey == this.comboSequences[this.comboIndex][this.comboStep]) {
			++this.comboStep;
			if (this.comboStep >= this.comboSequences[this.comboIndex].length) {
				if (this.comboIndex == 0) {
					this.unlockLevels();
				} else if (this.comboIndex == 1) {
					this.unlimited = true;
				}
				this.comboStep = 0;
				this.comboIndex = 255;
			}
		} else {
			this.comboIndex = 255;
			this.comboStep = 0;
		}
	}
	
	/**
	 * Stops sound and pauses a battle in progress. When the battle's phase is 0 it queues a splash
	 * and re-entry into the current state, which builds a new Game on the next frame. Then both
	 * flags are set and the MIDlet reports it is paused.
	 */
	public void hideNotify() {
		this.stopAllSounds();
		if (this.battle != null) {
			if (this.battle.phase != 0) {
				this.battle.pause();
			} else {
				this.redrawPending = true;
				this.nextState = this.screenState;
			}
		}
		this.paused = true;
		this.hidden = true;
		super.midlet.notifyPaused();
	}
	
	/**
	 * Clears only paused. hidden stays set until a sound plays or an action arrives in
	 * drawContent.
	 */
	public void showNotify() {
		this.paused = false;
	}
}
