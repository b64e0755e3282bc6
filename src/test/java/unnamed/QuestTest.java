/*
 * Plays the Quest mode as tests run in name order on one save, a1 to a7, each starting where the
 * one before left off. a2 wins the levels that a1 entered, and a5 starts the quest again, clearing
 * that progress. a6 sets the tier masks directly to reach the last world. Flow helpers move
 * through the mode menu, world screen 14 and map screen 15, and Board helpers play and finish
 * levels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Flow.*;

import com.ea.sdk.Play;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quest: the world screen, the maps, and the Silver, Hidden and Gold quests, played in order on one save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    @Test
    public void a1NewQuestShowsTheIntroThenWorldsAndTheMapLeadIntoTheFirstLevel() throws Exception {
        // Row 51 leads to story 16 and world screen 14, where left from world 0 wraps to 4. FIRE
        // on world 4 leaves the screen at 14.
        modeRow(51);
        until(16);
        Play.press(FIRE);
        until(14);
        Play.press(LEFT);
        assertEquals(4, menuInt("selection"));
        Play.press(FIRE);
        Play.frames(10);
        assertEquals(14, screen());
        // Right returns to world 0, and FIRE opens map 15 with its detail shown; FIRE closes the
        // detail.
        Play.press(RIGHT);
        Play.press(FIRE);
        until(15);
        assertTrue(((Boolean) field(menu(), "showingDetail")).booleanValue());
        Play.press(FIRE);
        assertFalse(((Boolean) field(menu(), "showingDetail")).booleanValue());
        // Right on the map keeps levelIndex at 0, and key 48 shows the detail again.
        Play.press(RIGHT);
        assertEquals(0, menuInt("levelIndex"));
        Play.press(48);
        assertTrue(((Boolean) field(menu(), "showingDetail")).booleanValue());
        Play.press(FIRE);
        // The first level of the first world opens with the tutorial tips.
        Play.press(FIRE);
        until(16);
        // The story, the loading and the tips are passed in turn; through(5) goes past state 5
        // into play in mode 1, world 0, slot 0.
        Play.press(FIRE);
        Board.until(2);
        Play.frames(30);
        Play.press(FIRE);
        Board.through(5);
        Board.settle();
        assertEquals(1, Board.getInt("mode"));
        assertEquals(0, Board.getInt("worldIndex"));
        assertEquals(0, Board.getInt("levelIndex"));
    }

    @Test
    public void a2WinningEverySilverLevelRecordsThemAndOpensTheNextWorld() throws Exception {
        modeRow(51);
        until(16);
        Play.press(FIRE);
        until(14);
        Play.press(FIRE);
        until(15);
        // Each slot below levelLimit(0, 1) is won in order and must record its star. After the
        // last slot, screen 21 follows instead of the map.
        for (int slot = 0; slot < GameCore.levelLimit(0, 1); slot++) {
            assertEquals(slot, menuInt("levelIndex"));
            Board.playSlot();
            Board.win();
            Board.leaveResults();
            assertTrue(GameCore.checkStarSlot(0, slot, 0));
            if (slot + 1 < GameCore.levelLimit(0, 1)) {
                until(15);
            }
        }
        until(21);
        // That win sets flag 0 of world 0. FIRE shows unlockedItem 0, and a second FIRE leads to
        // screen 18 with item 0 unlocked. Back on screen 14, right must find canAdvance set.
        assertTrue(GameCore.isFlagSet(0, 0));
        Play.press(FIRE);
        Play.frames(20);
        assertEquals(0, menuInt("unlockedItem"));
        Play.press(FIRE);
        until(18);
        assertTrue(GameCore.isUnlocked(0));
        Play.press(RIGHT_SOFT);
        until(14);
        Play.press(RIGHT);
        assertTrue(((Boolean) field(menu(), "canAdvance")).booleanValue());
    }

    @Test
    public void a3TheHiddenQuestShowsItsGoalAndItsPopupWhenTheGroupIsMadeAndSavesTheFlag() throws Exception {
        modeRow(52);
        until(14);
        map(0);
        Board.playSlot();
        // Map 0 now starts variant 1, whose goal text holds "Quest goal".
        assertEquals(1, Board.getInt("variant"));
        assertTrue(((com.ea.sdk.Text) Board.get("goalText")).toString().indexOf("Quest goal") >= 0);
        // A row of the board planted so that one swap makes a group of five.
        byte[][] b = Board.gems();
        // a is the top-left gem; o is b[1][1], or b[1][0] when b[1][1] equals a.
        byte a = b[0][0], o = (byte) (a == b[1][1] ? b[1][0] : b[1][1]);
        // Row 0 becomes a a o a a, with a below the o at (1, 2), so swapping (0, 2) down makes
        // five in a row.
        b[0][0] = b[0][1] = b[1][2] = b[0][3] = b[0][4] = a;
        b[0][2] = o;
        Board.swap(new int[] { 0, 2, 1 });
        // Frames run until rewardAlreadyGiven is set or 300 frames pass; flag 1 of world 0 must
        // then be saved.
        for (int k = 0; k < 300 && !((Boolean) Board.get("rewardAlreadyGiven")).booleanValue(); k++) {
            Play.frame(50);
        }
        assertTrue(GameCore.isFlagSet(0, 1));
    }

    @Test
    public void a4AVersusLevelAlternatesTurnsWithTheComputerAndOwnsMatchedCells() throws Exception {
        modeRow(52);
        until(14);
        map(1);
        // The last slot of world 1 is played, and its levelTypeFlags entry must have bit 4 set.
        toSlot(GameCore.levelLimit(1, 1) - 1);
        Board.playSlot();
        assertTrue((((short[]) Play.get(GameCanvas.class, "levelTypeFlags"))[Board.getInt("levelType")] & 4) != 0);
        // After one move, frames run, at most 600, until the second player's turn has begun and
        // ended; both sides must then own cells.
        Board.swap(Board.move(true));
        boolean computer = false;
        for (int k = 0; k < 600 && !(computer && !GameCanvas.secondPlayerTurn); k++) {
            Play.frame(50);
            computer |= GameCanvas.secondPlayerTurn;
        }
        assertTrue(computer && !GameCanvas.secondPlayerTurn);
        assertTrue(Board.getInt("playerOneCells") > 0 && Board.getInt("playerTwoCells") > 0);
    }

    @Test
    public void a5ANewQuestWhileOneIsPlayedAsksFirstAndOnConfirmStartsAgain() throws Exception {
        modeRow(51);
        // With a quest in progress, row 51 first shows subState 2. The right soft key cancels it
        // to -1; FIRE asks again and a second FIRE confirms, which clears slot 0's star and world
        // 0's flag.
        assertEquals(2, menuInt("subState"));
        Play.press(RIGHT_SOFT);
        assertEquals(-1, menuInt("subState"));
        Play.press(FIRE);
        assertEquals(2, menuInt("subState"));
        Play.press(FIRE);
        until(16);
        assertFalse(GameCore.checkStarSlot(0, 0, 0));
        assertFalse(GameCore.isFlagSet(0, 0));
    }

    @Test
    public void a6TheGoldQuestOfTheLastWorldEndsWithTheFinalStory() throws Exception {
        // Every world's Silver and Hidden quests, and the Gold quests of worlds 0 to 3, are done.
        GameCore.unlockTierOne();
        GameCore.unlockTierTwo();
        // 15 sets bits 0 to 3, one for each of worlds 0 to 3.
        setCore("tierMaskC", 15);
        modeRow(52);
        until(14);
        map(4);
        // Map 4 opens in subMode 2, and each slot plays variant 2. Every slot but the last returns
        // to map 15, and the last leads to screen 21. Flag 2 of world 4 is then set, and FIRE
        // leads to story 534.
        assertEquals(2, menuInt("subMode"));
        int slots = GameCore.levelLimit(4, 1);
        for (int slot = 0; slot < slots; slot++) {
            Board.playSlot();
            assertEquals(2, Board.getInt("variant"));
            Board.win();
            Board.leaveResults();
            until(slot + 1 < slots ? 15 : 21);
        }
        assertTrue(GameCore.isFlagSet(4, 2));
        Play.press(FIRE);
        until(16);
        assertEquals(534, menuInt("storyTextId"));
    }

    @Test
    public void a7ItemsAreBoughtWithCoinsOnTheLeftSoftKey() throws Exception {
        modeRow(52);
        until(14);
        map(0);
        Board.playSlot();
        Board.developerPanel();
        // The developer panel's third row adds coins; the two backs then return to play.
        Play.press(DOWN);
        Play.press(DOWN);
        Play.press(FIRE);
        Play.press(RIGHT_SOFT);
        Board.until(6);
        Play.press(RIGHT_SOFT);
        Board.settle();
        int coins = Board.getInt("coins");
        // The left soft key opens state 7. Down selects row 1, and FIRE buys it for 3 coins, turns
        // on the hint item and returns to state 4.
        Play.press(LEFT_SOFT);
        assertEquals(7, Board.getInt("screenState"));
        Play.press(DOWN);
        assertEquals(1, Board.getInt("shopIndex"));
        Play.press(FIRE);
        assertEquals(coins - 3, Board.getInt("coins"));
        assertTrue(((Boolean) Board.get("hintItemActive")).booleanValue());
        assertEquals(4, Board.getInt("screenState"));
    }
}
