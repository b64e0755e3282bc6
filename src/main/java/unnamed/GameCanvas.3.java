package unnamed;

import javax.microedition.lcdui.Canvas;
import com.ea.sdk.Keys;
import com.ea.sdk.Text;

public final class GameCanvas extends Canvas implements Runnable {
   private boolean started;
   private static short[] textIds;
   private static int[] palette;
   private static short[][] bitmapRows;
   private static short[] glyphWidths;
   private static short[][] bonusTable2;
   private short[] cellShorts;
   private static byte[] stageBytes;
   private static short[] levelData;
   private byte mode;
   private byte colorA;
   private byte cursorIndex;
   private byte variant;
   private byte kind2;
   private byte slot;
   private boolean dirty;
   private byte cursorX;
   private byte cursorY;
   private byte animTick;
   private byte animFrame;
   private byte cellFlags;
   private long timeLimit;
   static int originX;
   static int originY;
   private Actor[][] cells;
   private byte[][] cellFlags2;
   private int[][] cellFlags3;
   private int rows;
   private int cols;
   private int[] rowCounts;
   private byte[][] cellData;
   private int currentState;
   private int difficulty;
   private byte phase;
   private int introTimer;
   private int stepCounter;
   private int boardOffsetY;
   private int bestMoves;
   private int cursorCol;
   private int chainCount;
   private int count16;
   private int markedCount;
   private int bonusCount;
   private int comboCount;
   private int flashTimer;
   private int countdownStart;
   private int blankCount;
   private int bankIndex;
   private int marks;
   private int bonusCount2;
   private long[][] history;
   private boolean animating;
   private boolean noHint;
   private boolean bonusMode;
   private boolean active;
   private static int entryCount;
   private long elapsedTime;
   private long deadline;
   private long elapsedMillis;
   private long bonusTime;
   private int initialTime;
   private long frameTime;
   private byte difficultyTier;
   private int animFrame2;
   private int selRow;
   private int selCol;
   private int dragX;
   private int dragY;
   private byte direction;
   private int animStartX;
   private int animStartY;
   private int animEndX;
   private boolean moving;
   private int hintX;
   private long flashTime;
   private long animTime;
   private long bonusState;
   private byte pendingEvent;
   private Sequencer dialog;
   private Sequencer backImage;
   private int baseScore;
   private int bonusBase;
   private int flashA;
   private int flashB;
   private int chain;
   private int buttonY;
   public static boolean soundEnabled;
   private static boolean autoHint;
   private boolean isLocked;
   private int blueCount;
   private int countB;
   private int helpY;
   private static int[] hintCounts;
   private int bonusOffset;
   private int delayStep;
   private Text titleText;
   private static int[] bonusCounts;
   private boolean actionTriggered;
   private Sequencer fontImage;
   private byte actionKind;
   private long gameStart;
   private boolean blinkOn;
   private long bonusTimer;
   private boolean cleared;
   private Text timeText;
   private short[] hudLayout;
   private boolean bonusPending;
   private int[] markedBits;
   private int gridLeft;
   private int gridTop;
   private int gridRight;
   private int gridBottom;
   private int hoverRow;
   private int hoverCol;
   private int hintDir;
   private int hintTimer;
   private boolean animating2;
   private short[] iconTiles;
   private short[] bonusTiles;
   private static int clipFlags;
   static int activeStateFlags;
   private static BattleEffect itemList;

   private void updateMenu() {
      int judge;
      // helpY 9 means the popup opened below is showing. Only its two keys are checked, and the
      // rest of the menu is skipped.
      if (this.helpY == 9) {
         if (Keys.isPressed(4144)) {
            if (this.mode == 2) {
               GameCore.hintLevel = 15;

            } else if (this.mode == 3) {
               // Cursor 11 awards badge 3 and resets menuIndex only the first time. hintLevel
               // becomes 17 in mode 3 either way.
               if (this.cursorIndex == 11
                  && !GameCore.hasBadge(3, false)) {
                  GameCore.hintLevel = 17;
                  GameCore.setBadge(3, true);
                  GameCore.menuIndex = -1;
               }

               GameCore.hintLevel = 17;
            }

            GameCore.startMenu();

         } else if (Keys.isPressed(524352)) {
            GameCore.setSelection((byte)0, (byte)3);
            this.helpY = -1;
         }
         return;
      } else if (this.mode == 2) {
         // Screen height minus 117; a height of 320 gives 203.
         judge = GameCore.screenHeight
            - 32
            - 15
            - 70;
         GameCore.showScores(this.iconTiles, judge, -1);

      } else if (this.bonusOffset < 0) {
         // bonusOffset moves toward 0 by delayStep each call and is clamped there. delayStep is
         // cleared so the movement stops, and the selection is reset once on arrival.
         this.bonusOffset += this.delayStep;
         if (this.bonusOffset >= 0) {
            this.bonusOffset = 0;
            this.delayStep = 0;
            GameCore.setSelection((byte)0, (byte)-1);
         }
      }

      // The confirm key counts only once bonusOffset reaches 0; before that, the press falls to
      // the else branch.
      if (this.bonusOffset == 0 && Keys.isPressed(4144)) {
         if (this.dirty) {
            GameCore.startMenu();
            return;
         }

         if ((this.mode == 2 || this.mode == 3) && !this.dirty) {
            this.applyState(18);
            return;
         }
      } else {
         byte currentIndex;
         // Only selection column 3 opens the popup; helpY 9 then routes later calls to the branch
         // above.
         if (Keys.isPressed(524352) && (currentIndex = GameCore.selectionColumn) == 3) {
            GameCore.setSelection((byte)0, (byte)1);
            this.bonusTiles = GameCore.wrapTextWithNumber(
               GameCore.screenWidth,
               GameCore.screenHeight >> 1,
               14,
               15,
               0,
               3,
               false,
               -1
            );
            this.helpY = 9;
         }
      }
   }

   private void updateStage() {
      // Screen height minus 99; a height of 320 gives 221.
      int judge = GameCore.screenHeight
         - 32
         - 15
         - 12
         - 40;
      GameCore.scrollScores(this.hudLayout, judge, this.titleText);
      int index;
      // The stage is prepared one step per call; introTimer holds the current step.
      switch (this.introTimer) {
         case 0:
            index = -1;
            short target = -1;
            // Table strides differ per mode. bitmapRows has 4 entries per cursor index: the
            // loadRows id is at +3, and the loadStageData id is at +1 or +2. bonusTable2 has 3
            // entries: stage data, rows, then preset. glyphWidths and levelData have 2: stage
            // data, then rows.
            if (this.mode == 1) {
               this.moveCursor(this.cursorIndex);
               index = bitmapRows[this.colorA][(this.cursorIndex << 2) + 3];
            } else if (this.mode == 2) {
               index = bonusTable2[this.colorA][this.cursorIndex * 3 + 1];
               target = bonusTable2[this.colorA][this.cursorIndex * 3 + 2];
            } else if (this.mode == 3) {
               index = glyphWidths[(this.cursorIndex << 1) + 1];
            } else if (this.mode == 0) {
               index = levelData[(this.slot << 1) + 1];
            }

            byte[][] cells_;
            if ((cells_ = loadRows(index)) != null) {
               judge = cells_.length;
               index = cells_[0].length;
               this.rows = judge;
               this.cols = index;
               this.cells = new Actor[this.rows][this.cols];
               this.cellFlags2 = new byte[this.rows][this.cols];
               this.cellFlags3 = new int[this.rows][this.cols];
               this.rowCounts = new int[this.rows];
               // Centres the board at 22 px per column. The subtraction binds before the shift, so
               // width 240 with 8 columns gives (240 - 176) >> 1 = 32.
               originX = GameCore.screenWidth - this.cols * 22 >> 1;
               originY = 45;

               for (int i = 0; i < this.rows; i++) {
                  for (int j = 0; j < this.cols; j++) {
                     // -1 marks a cell with no gem type chosen yet.
                     this.cellFlags2[i][j] = -1;
                  }

                  this.rowCounts[i] = 0;
               }
            }

            if (target != -1) {
               // A preset replaces the freshly filled -1 array as a whole.
               this.cellFlags2 = loadRows(target);
            }

            this.markedCount = 0;
            this.bonusCount = 0;

            for (int i = 0; i < this.rows; i++) {
               for (int j = 0; j < this.cols; j++) {
                  byte value = cells_[i][j];
                  this.cells[i][j] = new Actor(i, j);
                  (this.cells[i][j]).action = value;
                  this.cellFlags3[i][j] = 0;
                  // In mode 0 with kind2 0 or 3, flag 32 cells become action 0 and are not counted
                  // in markedCount.
                  if (hasFlag(value, 32)) {
                     if (this.mode == 0
                        && (this.kind2 == 0 || this.kind2 == 3)) {
                        (this.cells[i][j]).action = 0;
                     } else {
                        this.markedCount++;
                        // The event is queued only when its bit is set in clipFlags and not yet in
                        // activeStateFlags. The event id is that same bit, 0x4000 = 16384. Its
                        // point is the cell's draw position plus 11, half the 22 px cell.
                        if ((clipFlags & 0x4000) != 0
                           && (activeStateFlags & 0x4000) == 0) {
                           int[] _arr = new int[3];
                           _arr[1] = this.cells[i][j].drawX + 11;
                           _arr[2] = this.cells[i][j].drawY + 11;
                           _arr[0] = 16384;
                           this.queueEvent(_arr);
                        }
                     }
                  } else if (hasFlag(value, 4)
                     && (clipFlags & 0x40000) != 0
                     && (activeStateFlags & 0x40000) == 0) {
                     int[] _arr = new int[3];
                     _arr[1] = this.cells[i][j].drawX + 11;
                     _arr[2] = this.cells[i][j].drawY + 11;
                     _arr[0] = 262144;
                     this.queueEvent(_arr);
                  }
               }
            }

            this.introTimer = 1;
            return;
         case 1:
            index = -1;
            if (this.mode == 1) {
               int _offset = 1;
               // Variant 2 reads the +2 column instead of +1.
               if (this.variant == 2) {
                  _offset = 2;
               }

               index = bitmapRows[this.colorA][(this.cursorIndex << 2) + _offset];
            } else if (this.mode == 2) {
               index = bonusTable2[this.colorA][this.cursorIndex * 3];
            } else if (this.mode == 3) {
               index = glyphWidths[this.cursorIndex << 1];
            } else if (this.mode == 0) {
               index = levelData[this.slot << 1];
            }

            this.loadStageData(index);
            this.introTimer = 2;
            return;
         case 2:
            // Mode 2 skips generation; its gem types come from the preset rows loaded in step 0.
            if (this.mode != 2) {
               index = 0;
               int r = 0;
               int count32 = 0;
               int count8 = 0;
               byte[][] groupA = null;
               byte[][] groupB = null;
               byte[][] group8 = null;
               byte[][] group32 = null;

               // Entries flagged 32 go only to group32. Otherwise flag 1 sends an entry to groupA,
               // and to group8 as well when flag 8 is also set. Flag 2 adds the entry to groupB
               // independently of both.
               for (int i = 0; i < this.cellData.length; i++) {
                  if (hasEntryFlag(this.cellData[i][0], 32)) {
                     // Each group array grows by one per match and copies the earlier rows over.
                     // The new inner byte[2] arrays are replaced by cellData rows at once.
                     if (++count32 == 1) {
                        group32 = new byte[1][2];
                        group32[0] = this.cellData[i];
                        // group32 holds the same row array as cellData[i], so setting [1] to 1
                        // writes into cellData as well.
                        group32[0][1] = 1;
                     } else {
                        byte[][] temp = group32;
                        group32 = new byte[count32][2];
                        System.arraycopy(temp, 0, group32, 0, count32 - 1);
                        group32[count32 - 1] = this.cellData[i];
                        group32[count32 - 1][1] = 1;
                     }
                  } else if (hasEntryFlag(this.cellData[i][0], 1)) {
                     if (++index == 1) {
                        groupA = new byte[1][2];
                        groupA[0] = this.cellData[i];
                     } else {
                        byte[][] temp = groupA;
                        groupA = new byte[index][2];
                        System.arraycopy(temp, 0, groupA, 0, index - 1);
                        groupA[index - 1] = this.cellData[i];
                     }

                     if (hasEntryFlag(this.cellData[i][0], 8)) {
                        if (++count8 == 1) {
                           group8 = new byte[1][2];
                           group8[0] = this.cellData[i];
                        } else {
                           byte[][] temp = group8;
                           group8 = new byte[count8][2];
                           System.arraycopy(temp, 0, group8, 0, count8 - 1);
                           group8[count8 - 1] = this.cellData[i];
                        }
                     }
                  }

                  if (hasEntryFlag(this.cellData[i][0], 2)) {
                     if (++r == 1) {
                        groupB = new byte[1][2];
                        groupB[0] = this.cellData[i];
                     } else {
                        byte[][] temp = groupB;
                        groupB = new byte[r][2];
                        System.arraycopy(temp, 0, groupB, 0, r - 1);
                        groupB[r - 1] = this.cellData[i];
                     }
                  }
               }

               if (count8 > 0) {
                  this.buildPool(group8);

                  for (int i = 0; i < this.rows; i++) {
                     for (int j = 0; j < this.cols; j++) {
                        if (hasFlag((this.cells[i][j]).action, 4)) {
                           this.cellFlags2[i][j] = this.nextGemType();
                        }
                     }
                  }
               }

               if (group32 != null) {
                  // bankIndex ends as the smallest id among the flag 32 entries.
                  this.bankIndex = group32[0][0];

                  for (int i = 0; i < group32.length; i++) {
                     if (this.bankIndex > group32[i][0]) {
                        this.bankIndex = group32[i][0];
                     }
                  }
               }

               this.comboCount = count32;
               int cellsPerRow;
               if (count32 > 0) {
                  this.buildPool(group32);
                  cellsPerRow = this.cells[0].length;
                  // group32Count is the spacing between evenly spread pieces. With 8 columns and 3
                  // pieces it is 2, so origin is 0 or 1 and the targets land near origin + 0, 2
                  // and 5. count32 must not exceed the column count, or the modulo divides by
                  // zero.
                  int group32Count = cellsPerRow / count32;
                  int origin = Math.abs(GameCore.random.nextInt()) % group32Count;
                  int lastIdx = -1;

                  for (int i = 0; i < count32; i++) {
                     int col;
                     do {
                        // Rows are drawn from 0..2 only, so the board needs at least three rows.
                        judge = Math.abs(GameCore.random.nextInt()) % 3;
                        col = origin + i * cellsPerRow / count32;
                        // Jitter is rand % spacing minus half the spacing; with spacing 2 that is
                        // -1 or 0. It is added only when the drawn row differs from the previous
                        // piece's row. The loop retries until the chosen cell isGrounded.
                        if (lastIdx != judge) {
                           col += Math.abs(GameCore.random.nextInt()) % group32Count
                              - (group32Count >> 1);
                           if (col < 0) {
                              col = 0;
                           }

                           if (col > cellsPerRow - 1) {
                              col = cellsPerRow - 1;
                           }

                           if (col < 0) {
                              col = 0;
                           } else if (col >= this.cols) {
                              col = this.cols - 1;
                           }
                        }
                     } while (!this.cells[judge][col].isGrounded());

                     // Remembers this piece's row, so the next piece's jitter depends on whether
                     // it lands in the same row.
                     lastIdx = judge;
                     this.cellFlags2[judge][col] = this.nextGemType();
                     if ((clipFlags & 1024) != 0 && (activeStateFlags & 1024) == 0) {
                        int[] _arr = new int[3];
                        _arr[1] = this.cells[judge][col].drawX + 11;
                        _arr[2] = this.cells[judge][col].drawY + 11;
                        _arr[0] = 1024;
                        this.queueEvent(_arr);
                     }
                  }
               }

               // groupA is built before fillBoard, and groupB only after it.
               this.buildPool(groupA);
               this.fillBoard();
               this.buildPool(groupB);
            }

            for (int i = 0; i < this.rows; i++) {
               for (int j = 0; j < this.cols; j++) {
                  (this.cells[i][j])
                     .setMotionAction(this.cellFlags2[i][j]);
               }
            }

            this.introTimer = 3;
            return;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            if (this.introTimer == 3) {
               // Step 3 rebuilds the set of needed asset ids from an empty bitmask.
               for (int i = 0; i < this.markedBits.length; i++) {
                  this.markedBits[i] = 0;
               }

               this.markCell(104);
               this.markCell(6);
               this.markCell(0);
               this.markCell(15);
               this.markCell(17);
               this.markCell(18);
               this.markCell(19);
               this.markCell(14);
               this.markCell(34);
               this.markCell(42);
               this.markCell(43);
               this.markCell(44);
               this.markCell(37);
               this.markCell(88);
               this.markCell(98);

               for (int i = 0; i < this.cellData.length; i++) {
                  // Entry ids map to asset ids offset by 45.
                  this.markCell(45 + this.cellData[i][0]);
               }

               this.cursorY = 0;
               this.animFrame = (byte)(this.cursorIndex * 3);
               if (this.mode == 0) {
                  this.cursorX = 25;
                  this.animTick = 31;
               } else if (this.mode == 3) {
                  this.cursorX = 25;
                  this.animTick = 32;
               } else if (this.mode == 2) {
                  // + binds before <<, so this is (colorA * 6 + cursorIndex) * 2; colorA 1 and
                  // cursorIndex 2 give 16.
                  this.cursorX = (byte)(20 + this.colorA);
                  this.animTick = 97;
                  this.animFrame = (byte)(this.colorA * 6
                     + this.cursorIndex << 1);
               } else {
                  this.cursorX = (byte)(20 + this.colorA);
                  this.animTick = (byte)(26 + this.colorA);
               }

               this.markCell(this.cursorX);
               this.markCell(this.animTick);
               this.markCell(33);
               index = 0;

               for (int i = 0; i < this.rows; i++) {
                  for (int j = 0; j < this.cols; j++) {
                     if (hasFlag((this.cells[i][j]).action, 4)) {
                        index = 1;
                        // Setting i and j to their bounds leaves both loops at the first match.
                        i = this.rows;
                        j = this.cols;
                     }
                  }
               }

               if (index != 0) {
                  this.markCell(35);
               }

               if (this.hasAnyCellFlag()) {
                  this.markCell(38);
                  this.markCell(41);
               }

               boolean found = false;

               for (int i = 0; i < this.rows; i++) {
                  for (int j = 0; j < this.cols; j++) {
                     if (found = checkFlag((this.cells[i][j]).action,
                              64)) {
                        i = this.rows;
                        j = this.cols;
                     }
                  }
               }

               if (found) {
                  this.markCell(40);
               }

               if (this.markedCount > 0) {
                  this.markCell(36);
               }

               if (this.comboCount > 0) {
                  this.markCell(79);
                  this.markCell(80);
               }

               index = 0;

               // The empty loop stops at the first entry whose id is 5, leaving index at 1;
               // otherwise index ends at 0.
               for (int i = 0; i < this.cellData.length && (index = this.cellData[i][0] == 5 ? 1 : 0) == 0; i++) {
               }

               if (index != 0) {
                  this.markCell(81);
               }

               if (testFlag(this.cellFlags, 16512)) {
                  this.markCell(9);
                  this.markCell(16);
               }

               if (this.hasTimerFlag()) {
                  this.markCell(39);
                  if (testFlag(this.cellFlags, 1024)) {
                     this.markCell(89);
                  } else if (testFlag(this.cellFlags, 2048)) {
                     this.markCell(90);
                  } else if (testFlag(this.cellFlags, 4096)) {
                     this.markCell(91);
                  }
               }

               entryCount = GameCore.highestTier();
               if (this.hasSlotThree()) {
                  this.markCell(11);
               }

               if (hasSlotOne() || this.hasAnyCellFlag()) {
                  this.markCell(12);
               }

               if (hasSlotTwo()) {
                  this.markCell(13);
               }

               // Every id in 0..104 that was not marked above is unloaded now. The marked ids keep
               // their bits so steps 4..11 load them. The i < 256 test never limits the loop,
               // since 105 is smaller.
               for (int i = 0; i < 256 && i < 105; i++) {
                  if (!this.isCellMarked(i)) {
                     AssetTable.unloadFrameSet(i);
                     this.unmarkCell(i);
                  }
               }

               // Set 33 is unloaded here while its mark stays set, so a later step passes it to
               // ensureTileLoaded again.
               AssetTable.unloadFrameSet(33);
            } else if (this.introTimer >= 4 && this.introTimer < 11) {
               // Steps 4 to 10 each load 13 ids: step 4 covers 0..12 and step 10 covers 78..90.
               // Step 11 takes the rest, 91..104. Each loaded id is unmarked, so markedBits is
               // empty once step 11 ends.
               judge = (index = (judge = this.introTimer - 4) * 13)
                  + 13;

               for (int i = index; i < judge; i++) {
                  if (this.isCellMarked(i)) {
                     ensureTileLoaded(i);
                     this.unmarkCell(i);
                  }
               }
            } else if (this.introTimer == 11) {
               index = (judge = this.introTimer - 4) * 13;

               for (int i = index; i < 105; i++) {
                  if (this.isCellMarked(i)) {
                     ensureTileLoaded(i);
                     this.unmarkCell(i);
                  }
               }
            }

            this.introTimer++;
            return;
         case 12:
            // Audio is stopped before the level slots start.
            GameCore.stopAudio();
            GameCore.startLevelSlot((short)1);
            GameCore.startLevelSlot((short)5);
            GameCore.startLevelSlot((short)6);
            GameCore.startLevelSlot((short)7);
            GameCore.startLevelSlot((short)10);
            GameCore.startLevelSlot((short)11);
            GameCore.startLevelSlot((short)13);
            this.introTimer = 13;
            return;
         case 13:
            // Step 13 only spends one call before step 14 runs.
            this.introTimer = 14;
            return;
         case 14:
            if (this.mode != 1 || this.variant == 2) {
               this.bonusPending = true;
            } else {
               this.bonusPending = GameCore.isFlagSet(this.colorA,
                  1);
            }

            // Resets per-game state before play; the static soundEnabled and autoHint are cleared
            // too.
            this.animating2 = false;
            this.actionKind = -1;
            this.gridLeft = 4;
            this.gridTop = 4;
            this.gridRight = 4;
            this.gridBottom = 4;
            this.hoverRow = -1;
            this.hoverCol = -1;
            this.hintDir = 0;
            this.hintTimer = 0;
            soundEnabled = false;
            autoHint = false;
            this.countdownStart = 0;
            this.blueCount = 0;
            this.countB = 0;
            this.bestMoves = 0;
            this.cursorCol = 0;
            this.blankCount = 0;
            this.bonusCount = 0;
            this.flashTimer = 0;
            this.hintX = -1;
            this.isLocked = false;
            this.difficulty = -1;
            this.baseScore = 0;
            this.bonusBase = 0;
            this.chainCount = 0;
            this.count16 = 0;
            this.flashA = 0;
            this.flashB = 0;
            this.chain = 0;
            this.buttonY = 0;
            if (this.mode != 2) {
               // selCol lies in cols/2 .. cols/2 + cols/2 - 2, so 8 columns give 4..6; selRow
               // works the same way. Rows and columns must both be at least 4, or the modulo
               // divides by zero. The loop retries until the cell is not free and has a motion
               // action.
               do {
                  this.selCol = (this.cols >> 1)
                     + Math.abs(GameCore.random.nextInt())
                        % (this.cols / 2 - 1);
                  this.selRow = (this.rows >> 1)
                     + Math.abs(GameCore.random.nextInt())
                        % (this.rows / 2 - 1);
               } while ((this.cells[this.selRow][this.selCol]).isFree()
                  || (this.cells[this.selRow][this.selCol]).motion.getAction() == -1);
            }

            this.direction = 0;
            this.animStartX = 0;
            this.dragX = 0;
            this.dragY = 0;
            this.animStartY = -1;
            this.animEndX = -1;
            this.stepCounter = 0;
            this.elapsedTime = 0L;
            // timeLimit * 7 / 84 is a twelfth, done in long arithmetic: 120000 gives 10000.
            this.initialTime = (int)(this.timeLimit * 7L / 84L);
            this.bonusState = 0L;
            this.bonusTimer = 0L;
            this.gameStart = 0L;
            this.flashTime = 0L;
            this.animTime = 0L;
            this.cleared = false;
            this.active = false;
            this.bonusMode = false;
            this.animating = false;
            this.moving = false;
            this.blinkOn = false;
            this.deadline = 15000L;
            this.elapsedMillis = 0L;
            this.bonusTime = 0L;
            this.actionTriggered = false;
            this.noHint = false;
            this.boardOffsetY = GameCore.getProgress();
            entryCount = GameCore.highestTier();
            hintCounts = new int[11];
            bonusCounts = new int[11];

            // All bonusCounts start at -1 except entries 3, 4 and 5, which start at 0.
            for (int i = 0; i < bonusCounts.length; i++) {
               bonusCounts[i] = -1;
            }

            bonusCounts[3] = 0;
            bonusCounts[5] = 0;
            bonusCounts[4] = 0;
            if (this.mode == 2) {
               // Each of the 3 history rows holds 2 * rows + 2 longs; 8 rows give 18.
               this.history = new long[3][(this.rows
                              << 1)
                     + 2];
               this.marks = 0;
               this.bonusCount2 = 0;
            } else if (this.mode == 3) {
               // elapsedMillis was just zeroed, so the text starts as "00:00". The format is mm:ss
               // with zero padding, e.g. 75000 ms gives "01:15".
               index = Math.max(0,
                  (int)(this.elapsedMillis / 1000L));
               int cell_ = index / 60;
               index %= 60;
               this.timeText = new Text(
                  new StringBuffer().append(cell_ < 10 ? "0" : "")
                     .append(cell_)
                     .append(":")
                     .append(index < 10 ? "0" : "")
                     .append(index)
                     .toString());
            }

            this.frameTime = 0L;
            this.animFrame2 = 0;
            this.difficultyTier = 0;
            // difficultyTier is a bit set. Bits 1 and 2 come together from cellFlags bit 128, 4
            // from the flag 5 test, 8 when an entry has flag 256, and 16 when markedCount is
            // positive.
            if (hasBits(this.cellFlags, 128)) {
               this.difficultyTier |= 1;
               this.difficultyTier |= 2;
            }

            if (testFlag(this.cellFlags, 5)) {
               this.difficultyTier |= 4;
            }

            if (this.hasBonusEntry()) {
               this.difficultyTier |= 8;
            }

            if (this.markedCount > 0) {
               this.difficultyTier |= 16;
            }

            this.setBusy(false);
            this.setDialogAction((byte)-1);
            this.resetTimer((byte)0);
            // itemList is static and kept between games; clearing next empties its chain.
            if (itemList == null) {
               itemList = new BattleEffect();
            }

            itemList.next = null;
            this.fontImage = new Sequencer();
            this.dialog = new Sequencer();
            if (hasBits(this.cellFlags, 128)) {
               this.backImage = new Sequencer();
            }

            // Only steps 14 and 15 break out to the selection and key check below; every other
            // step returns.
            this.introTimer = 15;
            break;
         case 15:
            break;
         default:
            return;
      }

      GameCore.setSelection((byte)0, (byte)-1);
      if (Keys.isPressed(4144)) {
         this.applyState(3);
      }
   }

   // Asset ids are kept as single bits in markedBits.
   private void markCell(int index) {
      // The word is index / 32 and the bit is index % 32, so id 45 sets bit 13 of word 1. Ids up
      // to 104 need four ints.
      int n = index / 32;
      index %= 32;
      markedBits[n] |= 1 << index;
   }

   private void unmarkCell(int index) {
      int n = index / 32;
      index %= 32;
      markedBits[n] &= ~(1 << index);
   }

   private boolean isCellMarked(int index) {
      int n = index / 32;
      int shift = index % 32;
      return (markedBits[n] & 1 << shift) != 0;
   }

   /**
    * Loads a frame set only when its slot is null, so repeated calls for the same id do nothing
    * more.
    */
   private static void ensureTileLoaded(int index) {
      if (AssetTable.frameSets[index] == null) {
         AssetTable.loadFrameSet(index);
      }
   }

   private boolean hasTimerFlag() {
      return testFlag(this.cellFlags, 4);
   }

   /**
    * True if any cell's action passes checkFlag with 24; the scan stops at the first match.
    */
   private boolean hasAnyCellFlag() {
      boolean result = false;

      for (int i = 0; i < this.rows; i++) {
         for (int j = 0; j < this.cols; j++) {
            if (result = checkFlag((this.cells[i][j]).action, 24)) {
               i = this.rows;
               j = this.cols;
            }
         }
      }

      return result;
   }

   /**
    * True at the first entry with flag 256; false for an empty cellData.
    */
   private boolean hasBonusEntry() {
      for (int i = 0; i < this.cellData.length; i++) {
         if (hasEntryFlag(this.cellData[i][0], 256)) {
            return true;
         }
      }

      return false;
   }
}
