/*
 * Checks play inside a level. Most tests start on a board through Board.quickPlay or Board.setUp
 * and read level state by field name through Board.getInt and Board.get. Play key presses move the
 * cursor and pick gems, Play.frames advances the game, and Board.settle waits for falls and
 * refills before the board is compared. Board.gemsNow gives the board kept from before a move, and
 * Board.gems the board compared with it afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Board.*;

import com.ea.sdk.Play;

import org.junit.Test;

/** Quick Play and the actions inside a level. */
public class LevelTest {
    @Test
    public void setUpRowsWrapAndConfirmStartsTheLevelOfTheChosenStyle() throws Exception {
        // On the set-up screen, down moves to the avatar row, and left steps the choice back by
        // one, wrapping over four: from 0, (0 + 3) % 4 gives 3.
        setUp();
        MainMenuScreen menu = Flow.menu();
        Play.press(Flow.DOWN);
        int avatar = ((Byte) Flow.field(menu, "avatarChoice")).byteValue();
        Play.press(Flow.LEFT);
        assertEquals((avatar + 3) % 4, ((Byte) Flow.field(menu, "avatarChoice")).byteValue());
        // Up twice from row 1 goes to 0 and then wraps to 2, so the set-up has three rows.
        Play.press(Flow.UP);
        Play.press(Flow.UP);
        assertEquals(2, ((Byte) Flow.field(menu, "selection")).byteValue());
        Play.press(Flow.DOWN);
        // start(2) then starts the level, which must come up in mode 0 with levelType 6.
        start(2);
        assertEquals(0, getInt("mode"));
        assertEquals(6, getInt("levelType"));
    }

    @Test
    public void introWaitsForItsLoadingThenConfirmBuildsAFullBoard() throws Exception {
        setUp();
        // A FIRE on screen 2 before 30 frames have run leaves screenState at 2. After those
        // frames, FIRE leads through states 3 and 4.
        Play.press(Flow.FIRE);
        until(2);
        Play.press(Flow.FIRE);
        assertEquals(2, getInt("screenState"));
        Play.frames(30);
        Play.press(Flow.FIRE);
        until(3);
        until(4);
        settle();
        // No cell may be negative, the value that marks an empty cell.
        for (byte[] row : gems()) {
            for (int c = 0; c < row.length; c++) {
                assertTrue(row[c] >= 0);
            }
        }
    }

    @Test
    public void cursorWrapsAroundTheBoard() throws Exception {
        quickPlay();
        // From the top-left corner, left wraps to the last column and up wraps to the last row.
        cursorTo(0, 0);
        step(Flow.LEFT);
        assertEquals(getInt("cols") - 1, getInt("selCol"));
        step(Flow.UP);
        assertEquals(getInt("rows") - 1, getInt("selRow"));
    }

    @Test
    public void aSwapWithoutLineBouncesBackAndAFarPickIsDropped() throws Exception {
        quickPlay();
        byte[][] before = gemsNow();
        // move(false) gives a swap that makes no line. After it the gems must be where they were,
        // and no score is added.
        swap(move(false));
        settle();
        assertArrayEquals(before, gems());
        assertEquals(0, getInt("playerScore"));
        // Picks at (0, 0) and then (0, 2), two columns apart, must not swap: the first pick no
        // longer stands at (0, 0), and the board is unchanged.
        cursorTo(0, 0);
        Play.press(Flow.FIRE);
        Play.frames(2);
        cursorTo(0, 2);
        Play.press(Flow.FIRE);
        Play.frames(2);
        assertFalse(getInt("pickRow") == 0 && getInt("pickCol") == 0);
        assertArrayEquals(before, gems());
    }

    @Test
    public void aMatchScoresClearsAndRefillsWithoutReadyLines() throws Exception {
        quickPlay();
        swap(move(true));
        settle();
        assertTrue(getInt("playerScore") > 0);
        for (byte[] row : gems()) {
            for (int c = 0; c < row.length; c++) {
                assertTrue(row[c] >= 0);
            }
        }
        // When the board still has a move, checkNoLine must find no line of three left standing.
        // When move(true) is null, the assertion gets null directly.
        assertNull(move(true) == null ? null : checkNoLine());
    }

    /** Null when no line of three stands on the board. */
    private static Object checkNoLine() throws Exception {
        // Each row is scanned for three equal neighbours, then each column. The text returned
        // names where a line stands, so it shows up in a failing assertion.
        byte[][] b = gems();
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c + 2 < b[r].length; c++) {
                if (b[r][c] == b[r][c + 1] && b[r][c] == b[r][c + 2]) {
                    return "row " + r;
                }
            }
        }
        // Columns are counted from row 0's length.
        for (int c = 0; c < b[0].length; c++) {
            for (int r = 0; r + 2 < b.length; r++) {
                if (b[r][c] == b[r + 1][c] && b[r][c] == b[r + 2][c]) {
                    return "column " + c;
                }
            }
        }
        return null;
    }

    @Test
    public void idleShowsAMoveHintAndStarHidesTheGems() throws Exception {
        quickPlay();
        // 110 idle frames give the hint time to appear.
        Play.frames(110);
        assertTrue(((Boolean) get("hintEffectsShown")).booleanValue());
        // A pixel 11 right and 11 down from the board origin is sampled before STAR is held, while
        // it is held, and after it is released. It must change while STAR is held and come back
        // afterwards.
        int x = getInt("boardOriginX") + 11, y = getInt("boardOriginY") + 11;
        int gem = Play.pixel(x, y);
        Play.hold(Flow.STAR, true);
        Play.frames(2);
        int hidden = Play.pixel(x, y);
        Play.hold(Flow.STAR, false);
        Play.frames(2);
        assertTrue(gem != hidden);
        assertEquals(gem, Play.pixel(x, y));
    }

    /** Runs half-second frames until the time is up and the level waits on its fail message. */
    private static java.util.Set timeUp() throws Exception {
        // Each 500 ms frame adds the current lastTimeWarning, so the set gathers every warning
        // seen on the way. The loop is bounded at 2000 frames, and 100 more frames after state 17
        // let the message come up.
        java.util.Set warnings = new java.util.HashSet();
        for (int k = 0; k < 2000 && getInt("screenState") != 17; k++) {
            Play.frame(500);
            warnings.add(get("lastTimeWarning"));
        }
        until(17);
        Play.frames(100);
        return warnings;
    }

    @Test
    public void theClockWarnsThenTimeUpOffersRetryOrBackToTheSetUp() throws Exception {
        quickPlay();
        java.util.Set warnings = timeUp();
        // Warnings at 60000, 30000 and 10000 ms must all have been seen, and the set's text is the
        // failure message. A time-up must leave endReason at 2.
        assertTrue(warnings.toString(), warnings.contains(new Integer(60000)) && warnings.contains(new Integer(30000)) && warnings.contains(new Integer(10000)));
        assertEquals(2, getInt("endReason"));
        // FIRE on the fail message retries: begin starts the level again and time runs out a
        // second time. The right soft key then leads to screen 8.
        Play.press(Flow.FIRE);
        begin();
        timeUp();
        Play.press(Flow.RIGHT_SOFT);
        Flow.until(8);
    }

    @Test
    public void pauseMenuWrapsAndItsRowsOpenTheirScreens() throws Exception {
        quickPlay();
        // The right soft key opens state 6. Up from row 0 wraps to row 6, so the pause menu has
        // seven rows; two more presses reach row 4, whose FIRE opens state 16.
        Play.press(Flow.RIGHT_SOFT);
        assertEquals(6, getInt("screenState"));
        Play.press(Flow.UP);
        assertEquals(6, getInt("pauseMenuIndex"));
        Play.press(Flow.UP);
        Play.press(Flow.UP);
        Play.press(Flow.FIRE);
        assertEquals(16, getInt("screenState"));
        Play.press(Flow.RIGHT_SOFT);
        until(6);
        // Up and FIRE open state 14, where FIRE flips the sound setting.
        Play.press(Flow.UP);
        Play.press(Flow.FIRE);
        assertEquals(14, getInt("screenState"));
        boolean sound = GameCore.isSoundOn();
        Play.press(Flow.FIRE);
        assertEquals(!sound, GameCore.isSoundOn());
        Play.press(Flow.RIGHT_SOFT);
        until(6);
        // Two backs are needed: to the pause menu, then to play in state 4.
        Play.press(Flow.RIGHT_SOFT);
        until(4);
    }

    @Test
    public void theHostPausingTheMidletOpensThePauseMenuAndResumingItResumesTheGame() throws Exception {
        quickPlay();
        // Pausing from the host must set paused and open state 6. Resuming clears paused, and the
        // right soft key then returns to play.
        Play.pauseHost();
        assertTrue(GameCore.paused);
        assertEquals(6, getInt("screenState"));
        Play.resumeHost();
        assertFalse(GameCore.paused);
        Play.press(Flow.RIGHT_SOFT);
        until(4);
    }

    @Test
    public void developerPanelAddsCoinsAndScoreAndOneMoveWinsTheLevel() throws Exception {
        quickPlay();
        developerPanel();
        assertEquals(19, getInt("screenState"));
        assertTrue(Flow.selectedLabelShows());
        // In state 19, the third row adds 10 coins and the second row adds 5000 to the score, each
        // compared with the value read before the press.
        int coins = getInt("coins");
        int score = getInt("playerScore");
        Play.press(Flow.DOWN);
        Play.press(Flow.DOWN);
        Play.press(Flow.FIRE);
        assertEquals(coins + 10, getInt("coins"));
        Play.press(Flow.UP);
        Play.press(Flow.FIRE);
        assertEquals(score + 5000, getInt("playerScore"));
        Play.press(Flow.RIGHT_SOFT);
        until(6);
        Play.press(Flow.RIGHT_SOFT);
        until(4);
        // win and leaveResults finish the level, and the game then reaches screen 8.
        win();
        leaveResults();
        Flow.until(8);
    }
}
