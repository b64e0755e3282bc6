package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.Play;

import org.junit.Test;

public class ShuffleTest {
    @Test
    public void aMoveThatLeavesNoMoveShowsTheMessageAndReshuffles() throws Exception {
        Board.quickPlay();
        // A board planted with colours that repeat too far apart for any move, and three gems at
        // the top right that one swap lines up; what falls in after them leaves no move.
        byte[][] b = Board.gems(), spec = (byte[][]) Board.get("gemSpecs");
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c < b[0].length; c++) {
                b[r][c] = spec[(2 * r + c) % spec.length][0];
            }
        }
        b[0][4] = b[0][5] = b[1][6] = spec[5][0];
        Board.swap(new int[] { 0, 6, 1 });
        boolean shuffled = false;
        for (int k = 0; k < 600 && !(shuffled && Board.getInt("playPhase") == 1); k++) {
            Play.frame(50);
            shuffled |= Board.getInt("endPhase") == 3;
        }
        assertTrue(shuffled);
        assertNotNull(Board.move(true));
    }
}
