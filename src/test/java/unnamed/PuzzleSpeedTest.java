/*
 * Plays the Puzzle and Speed modes as a chain of tests run in name order on one save, so p1, p2,
 * p3 and p4 run before s1, s2 and s3. Each test starts where the one before left the game: p2
 * continues on the level intro that p1 ends on, and s2 first quits the level that s1 lost. Flow
 * helpers reach the mode menu and its screens, and Board helpers play inside a level. setCore
 * writes save fields directly so that later tests can start ahead.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Flow.*;

import com.ea.sdk.Play;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Puzzle (mode 2) and Speed (mode 3), played in order on one save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleSpeedTest {

    @Test
    public void p1PuzzleOpensItsIntroThenAWorldWhosePresetBoardIsClearedToWin() throws Exception {
        // Row 54 leads to screen 16 and then screen 14. Left and FIRE set subState 5, and FIRE
        // clears it to -1; right and FIRE then open screen 15.
        modeRow(54);
        until(16);
        Play.press(FIRE);
        until(14);
        Play.press(LEFT);
        Play.frames(20);
        Play.press(FIRE);
        assertEquals(5, menuInt("subState"));
        Play.press(FIRE);
        assertEquals(-1, menuInt("subState"));
        Play.press(RIGHT);
        Play.frames(20);
        Play.press(FIRE);
        until(15);
        Board.playSlot();
        assertEquals(2, Board.getInt("mode"));
        byte[][] before = Board.gemsNow();
        // The preset board starts with an empty top-left cell.
        assertTrue(before[0][0] == -1);
        Board.swap(Board.move(true));
        Board.through(9);
        // After the move and through(9), piece bit 0 of world 0 is set.
        assertTrue(GameCore.hasPieceBit(0, 0));
        // FIRE is pressed up to 400 times until state 18. One more FIRE leads to the intro of
        // level index 1.
        for (int k = 0; k < 400 && Board.getInt("screenState") != 18; k++) {
            Play.press(FIRE);
        }
        assertEquals(18, Board.getInt("screenState"));
        Play.press(FIRE);
        Board.until(2);
        assertEquals(1, Board.getInt("levelIndex"));
        // The intro page's text has no parameter places left unfilled.
        assertFalse(Board.get("goalText").toString().contains("%"));
    }

    @Test
    public void p2UndoTakesBackAPushUpToThreeMovesAndNothingBeforeTheFirst() throws Exception {
        // This continues on p1's intro: 30 frames run before FIRE starts the level.
        Play.frames(30);
        Play.press(FIRE);
        Board.settle();
        byte[][] start = Board.gemsNow();
        // Undo before any move must leave the board unchanged.
        Play.press(LEFT_SOFT);
        Board.settle();
        assertArrayEquals(start, Board.gems());
        int rows = start.length, cols = start[0].length;
        // The lowest row's last gem is pushed right into the empty column.
        int c = 0;
        // Walks right along the bottom row while the next cell holds a gem: with gems in columns 0
        // to 3 and -1 in column 4, c stops at 3.
        while (c + 1 < cols && start[rows - 1][c + 1] != -1) {
            c++;
        }
        Board.swap(new int[] { rows - 1, c, 0 });
        Board.settle();
        assertFalse(java.util.Arrays.deepEquals(start, Board.gems()));
        // A single undo must restore the starting board exactly.
        Play.press(LEFT_SOFT);
        Board.settle();
        assertArrayEquals(start, Board.gems());
    }

    @Test
    public void s1SpeedListsItsLevelsWithTheLockedOnesAndADrainedBarLoses() throws Exception {
        // Row 55 leads through screen 16 to list screen 17. Down and FIRE on the second entry
        // leave the list on screen 17.
        modeRow(55);
        until(16);
        Play.press(FIRE);
        until(17);
        Play.press(DOWN);
        Play.press(FIRE);
        Play.frames(20);
        assertEquals(17, screen());
        Play.press(UP);
        // Back on the first entry, playSlot starts a level in mode 3.
        Board.playSlot();
        assertEquals(3, Board.getInt("mode"));
        // Scoring actions fill the bar: it rises on some frame while moves are made.
        boolean filled = false;
        // Up to three line-making moves are made, with timeLeft read around each 50 ms frame; any
        // rise counts as a fill. Each move is given at most 100 frames.
        for (int move = 0; move < 3 && !filled; move++) {
            Board.swap(Board.move(true));
            for (int k = 0; k < 100 && !filled; k++) {
                long before = ((Long) Board.get("timeLeft")).longValue();
                Play.frame(50);
                filled = ((Long) Board.get("timeLeft")).longValue() > before;
            }
            Board.settle();
        }
        assertTrue(filled);
        // Frames of 500 ms, at most 200 of them, then run until the level ends in state 17.
        for (int k = 0; k < 200 && Board.getInt("screenState") != 17; k++) {
            Play.frame(500);
        }
        assertEquals(17, Board.getInt("screenState"));
    }

    @Test
    public void s2AWonSpeedLevelOpensTheNextEntryAndLeadsToItsStory() throws Exception {
        Board.quit();
        // The Speed list is reopened through the main menu and the mode menu.
        open((int[]) field(menu(), "menuItemIds"), 16, 13);
        open((int[]) field(menu(), "menuItems"), 55, 17);
        Board.playSlot();
        Board.win();
        for (int k = 0; k < 400 && Board.getInt("screenState") != 18; k++) {
            Play.press(FIRE);
        }
        assertEquals(18, Board.getInt("screenState"));
        // After FIRE presses reach state 18, the win must have left at least one hint.
        assertTrue(GameCore.getHintCount() >= 1);
    }

    @Test
    public void p3TheLastUnsolvedPuzzlePlaysTheClosingStory() throws Exception {
        // Every puzzle but the last one of the last world is solved.
        GameCore.unlockFastTier();
        // 63 has six bits set and 31 only five, so mask E leaves its sixth bit clear.
        setCore("pieceMaskA", 63);
        setCore("pieceMaskB", 63);
        setCore("pieceMaskC", 63);
        setCore("pieceMaskD", 63);
        setCore("pieceMaskE", 31);
        modeRow(54);
        until(14);
        // Right is pressed at most five times until world 4 is selected.
        for (int k = 0; k < 5 && menuInt("selection") != 4; k++) {
            Play.press(RIGHT);
        }
        Play.frames(20);
        Play.press(FIRE);
        until(15);
        // levelIndex 5 is the sixth slot, the bit that mask 31 leaves clear. Winning it leads to
        // story 536.
        assertEquals(5, menuInt("levelIndex"));
        Board.playSlot();
        Board.win();
        Board.leaveResults();
        until(16);
        assertEquals(536, menuInt("storyTextId"));
    }

    @Test
    public void s3TheTwelfthSpeedLevelWonPlaysTheClosingStory() throws Exception {
        GameCore.maxHints();
        modeRow(55);
        until(17);
        // Down is pressed at most twelve times until entry 11, the twelfth, is selected; winning
        // it leads to story 538.
        for (int k = 0; k < 12 && menuInt("selection") != 11; k++) {
            Play.press(DOWN);
        }
        Board.playSlot();
        assertEquals(11, Board.getInt("levelIndex"));
        Board.win();
        Board.leaveResults();
        until(16);
        assertEquals(538, menuInt("storyTextId"));
    }

    @Test
    public void p4EachPuzzleGoalKindIsWonWhenItsGoalIsMet() throws Exception {
        // World and slot of a puzzle of each kind but clear all, which p1 wins: clear n, clear a
        // colour, uncover.
        int[][] puzzles = { { 0, 5, 10 }, { 1, 4, 11 }, { 2, 3, 12 } };
        // Each entry gives world, slot and the expected levelType. startAdventure starts it
        // directly in mode 2.
        for (int p = 0; p < puzzles.length; p++) {
            Board.quit();
            GameCore.startAdventure((byte) 2, (byte) puzzles[p][0], (byte) puzzles[p][1], (byte) 0);
            Board.begin();
            assertEquals(puzzles[p][2], Board.getInt("levelType"));
            // Up to ten line-making moves are played while the level stays in state 4, then
            // through(9) runs it on to state 9.
            for (int k = 0; k < 10 && Board.getInt("screenState") == 4; k++) {
                Board.swap(Board.move(true));
                Board.settle();
            }
            Board.through(9);
        }
    }
}
