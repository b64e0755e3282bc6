package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   private static short[] sharedShorts;
   private static int[] sharedInts;
   private short[] localShorts;
   private static byte[] sharedBytes;
   private static short[] extraShorts;
   private byte gameMode;
   static int canvasWidth;
   static int canvasHeight;
   private Cell[][] cells;
   private byte[][] gems;
   private int[][] cellFlags;
   private int rows;
   private int cols;
   private int[] matchMask;
   private byte[][] gemTypes;
   private byte[] gemPool;
   private int poolIndex;
   private int cascadeCount;
   private int cascadeTimer;
   private boolean active;
   private int targetRow;
   private int targetCol;
   private int selectedRow;
   private int selectedCol;
   private int firstMatchCount;
   private int secondMatchCount;
   private int largestMatch;
   private byte subState;
   private int matchedCount;
   private int specialMatchedCount;
   public static boolean enabled;
   private static int[] matchStats;
   private int[] possibleMoves;
   private int[] groupMask;
   private int groupSize;

   // Each entry of spec is {gem, count}; the pool holds every gem count times.
   private void fillPool(byte[][] spec) {
      int total = 0;

      for(int n = 0; n < spec.length; ++n) {
         total += spec[n][1];
      }

      this.gemPool = new byte[total];
      // poolIndex marks the last undrawn slot of the current round; draws move from the end
      // downward.
      this.poolIndex = total - 1;
      int pos = 0;

      for(int n = 0; n < spec.length; ++n) {
         byte gem = spec[n][0];
         byte count = spec[n][1];

         for(byte c = 0; c < count; ++c) {
            this.gemPool[pos++] = gem;
         }
      }

   }

   private byte drawFromPool() {
      byte drawn;
      // When only slot 0 is left, it is handed out and the index jumps back to the end. So every
      // slot is drawn exactly once per round before any repeats. The pool must hold at least one
      // gem.
      if(this.poolIndex == 0) {
         drawn = this.gemPool[this.poolIndex];
         this.poolIndex = this.gemPool.length - 1;
      } else {
         // pick lies in 0..poolIndex-1, so the returned slot is always swapped with a different,
         // earlier slot.
         int pick = Math.abs(Display2.random.nextInt()) % this.poolIndex;
         byte swap = this.gemPool[this.poolIndex];
         this.gemPool[this.poolIndex] = this.gemPool[pick];
         this.gemPool[pick] = swap;
         drawn = this.gemPool[this.poolIndex];
         --this.poolIndex;
      }

      return drawn;
   }

   private void fillEmptyCells() {
      boolean noMoves;
      do {
         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               Cell cell = this.cells[row][col];
               if(this.gems[row][col] == -1 && cell.isGrounded()) {
                  byte gem;
                  boolean verticalRun;
                  boolean horizontalRun;

                  // Draw until the gem fits the cell below it and does not form a ready-made run of three.
                  do {
                     boolean fits;
                     do {
                        // Every rejected draw still uses up a pool slot, so the gems placed are
                        // not exactly one pool round.
                        gem = this.drawFromPool();
                        // Gems with flag 16 or 128 are refused on the bottom row and above a cell
                        // whose action is -1. Gems with flag 64 or 128 are refused above a cell
                        // whose action has flag 8.
                        fits = !this.hasEnough(gem)
                              && (!(hasFlag(gem, 16) && (row >= this.rows - 1 || this.cells[row + 1][col].action == -1))
                              & !(hasFlag(gem, 64) && row < this.rows - 1 && isFlagSet(this.cells[row + 1][col].action, 8))
                              & !(hasFlag(gem, 128) && row < this.rows - 1 && isFlagSet(this.cells[row + 1][col].action, 8))
                              & !(hasFlag(gem, 128) && (row >= this.rows - 1 || this.cells[row + 1][col].action == -1)));
                     } while(!fits);

                     // The three tests cover the new gem being the bottom, middle or top of a
                     // vertical three. Cells both above and below are read.
                     verticalRun = row > 1 && gem == this.gems[row - 1][col] && gem == this.gems[row - 2][col]
                           || row > 0 && row < this.rows - 1 && gem == this.gems[row - 1][col] && gem == this.gems[row + 1][col]
                           || row < this.rows - 2 && gem == this.gems[row + 1][col] && gem == this.gems[row + 2][col];
                     // Same for the gem being the right, middle or left end of a horizontal three.
                     horizontalRun = col > 1 && gem == this.gems[row][col - 1] && gem == this.gems[row][col - 2]
                           || col > 0 && col < this.cols - 1 && gem == this.gems[row][col - 1] && gem == this.gems[row][col + 1]
                           || col < this.cols - 2 && gem == this.gems[row][col + 1] && gem == this.gems[row][col + 2];
                  } while(verticalRun || horizontalRun);

                  this.gems[row][col] = gem;
                  this.addGemCount(gem, 1);
               }
            }
         }

         // If the refilled board offers no move, every grounded cell without gem flag 32 is
         // cleared and the board is refilled. The loop ends only once findPossibleMoves succeeds.
         noMoves = !this.findPossibleMoves();
         if(noMoves) {
            this.resetCells(true);
         }
      } while(noMoves);

   }

   private void resetCells(boolean clear) {
      this.cascadeCount = 0;
      this.cascadeTimer = 0;

      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            // Gems carrying flag 32 survive a reset in either mode.
            if(this.cells[row][col].isGrounded() & !hasFlag(this.gems[row][col], 32)) {
               if(clear) {
                  this.cells[row][col].reset(row, col);
                  this.gems[row][col] = -1;
               } else {
                  // With clear false, the gems stay and only each cell's motion is restarted.
                  this.cells[row][col].motion.start(10);
               }
            }
         }
      }

   }

   // Walks one line from (startCol, startRow) and returns a bit mask of the positions in runs of three or more.
   private int scanLine(int startCol, int startRow, int stepCol, int stepRow, byte[][] board) {
      // A start outside the board gives 0. Mask bits are indexed by column for a horizontal scan
      // and by row for a vertical one, so lines must fit in an int.
      if(startCol >= 0 && startCol < this.cols && startRow >= 0 && startRow < this.rows) {
         byte runLength = 1;
         byte current = board[startRow][startCol];
         int mask;
         if(stepCol != 0) {
            mask = 1 << startCol;
         } else {
            mask = 1 << startRow;
         }

         int col = startCol + stepCol;
         int row = startRow + stepRow;

         do {
            byte previous = current;
            current = board[row][col];
            // A cell joins the run only if it matches the previous gem, its action has flag 1, and
            // neither gem is -1.
            if(previous == current && isFlagSet(this.cells[row][col].action, 1) && previous != -1 && current != -1) {
               ++runLength;
               if(stepCol != 0) {
                  mask |= 1 << col;
               } else {
                  mask |= 1 << row;
               }
            } else {
               // A run shorter than three is erased: col - stepCol * back walks back over exactly
               // the runLength cells just ended. Example: A A A B B C across six columns keeps
               // bits 0 to 2. It erases the B pair at 3 and 4 and the lone C at 5, returning 7.
               if(runLength < 3) {
                  for(int back = 1; back <= runLength; ++back) {
                     if(stepCol != 0) {
                        mask &= ~(1 << col - stepCol * back);
                     } else {
                        mask &= ~(1 << row - stepRow * back);
                     }
                  }
               }

               if(stepCol != 0) {
                  mask |= 1 << col;
               } else {
                  mask |= 1 << row;
               }

               runLength = 1;
            }

            col += stepCol;
            row += stepRow;
         } while(col >= 0 && col < this.cols && row >= 0 && row < this.rows);

         // After the loop, col and row sit one past the edge, so the same walk erases a short
         // final run.
         if(runLength < 3) {
            for(int back = 1; back <= runLength; ++back) {
               if(stepCol != 0) {
                  mask &= ~(1 << col - stepCol * back);
               } else {
                  mask &= ~(1 << row - stepRow * back);
               }
            }
         }

         return mask;
      } else {
         return 0;
      }
   }

   private boolean trySwap() {
      // Accepts any target within one row and one column of the selection.
      if(this.targetCol >= this.selectedCol - 1 && this.targetCol <= this.selectedCol + 1 && this.targetRow >= this.selectedRow - 1 && this.targetRow <= this.selectedRow + 1) {
         this.matchMask = new int[this.rows];
         byte selectedGem = this.gems[this.selectedRow][this.selectedCol];
         // The swap is tentative: both gems are put back before returning, so the board is
         // unchanged. matchMask, cellFlags and the counters set by evaluateMatches keep their new
         // values.
         byte targetGem = this.gems[this.targetRow][this.targetCol];
         this.gems[this.selectedRow][this.selectedCol] = targetGem;
         this.gems[this.targetRow][this.targetCol] = selectedGem;
         boolean matched;
         if(matched = this.evaluateMatches(0)) {
            int low;
            int high;
            if(this.targetCol == this.selectedCol) {
               if(this.targetRow < this.selectedRow) {
                  low = this.targetRow;
                  high = this.selectedRow;
               } else {
                  low = this.selectedRow;
                  high = this.targetRow;
               }

               // Flag 16 is kept only on matched cells. Each such cell also puts flag 16 on the
               // swapped cell on its side: cells at or above low mark (low, targetCol), and cells
               // at or below high mark (high, targetCol).
               for(int row = 0; row < this.rows; ++row) {
                  for(int col = 0; col < this.cols; ++col) {
                     if((this.cellFlags[row][col] & 16) != 0) {
                        this.cellFlags[row][col] &= -17;
                        if((this.matchMask[row] & 1 << col) != 0) {
                           if(row < low) {
                              this.cellFlags[row][col] |= 16;
                              this.cellFlags[low][this.targetCol] |= 16;
                           } else if(row == low) {
                              if(col < this.targetCol) {
                                 this.cellFlags[row][col] |= 16;
                                 this.cellFlags[row][this.targetCol] |= 16;
                              } else if(col == this.targetCol) {
                                 this.cellFlags[row][col] |= 16;
                              } else {
                                 this.cellFlags[row][col] |= 16;
                                 this.cellFlags[row][this.targetCol] |= 16;
                              }
                           } else if(row > high) {
                              this.cellFlags[row][col] |= 16;
                              this.cellFlags[high][this.targetCol] |= 16;
                           } else if(row == high) {
                              if(col < this.targetCol) {
                                 this.cellFlags[row][col] |= 16;
                                 this.cellFlags[row][this.targetCol] |= 16;
                              } else if(col == this.targetCol) {
                                 this.cellFlags[row][col] |= 16;
                              } else {
                                 this.cellFlags[row][col] |= 16;
                                 this.cellFlags[row][this.targetCol] |= 16;
                              }
                           }
                        }
                     }
                  }
               }
            } else {
               if(this.targetCol < this.selectedCol) {
                  low = this.targetCol;
                  high = this.selectedCol;
               } else {
                  low = this.selectedCol;
                  high = this.targetCol;
               }

               // Same rule for a horizontal swap, mirrored onto targetRow. Cells at or left of low
               // mark (targetRow, low), and cells at or right of high mark (targetRow, high).
               for(int row = 0; row < this.rows; ++row) {
                  for(int col = 0; col < this.cols; ++col) {
                     if((this.cellFlags[row][col] & 16) != 0) {
                        this.cellFlags[row][col] &= -17;
                        if((this.matchMask[row] & 1 << col) != 0) {
                           if(col < low) {
                              this.cellFlags[row][col] |= 16;
                              this.cellFlags[this.targetRow][low] |= 16;
                           } else if(col == low) {
                              if(row < this.targetRow) {
                                 this.cellFlags[row][col] |= 16;
                                 this.cellFlags[this.targetRow][col] |= 16;
                              } else if(row == this.targetRow) {
                                 this.cellFlags[row][col] |= 16;
                              } else {
                                 this.cellFlags[row][col] |= 16;
                                 this.cellFlags[this.targetRow][col] |= 16;
                              }
                           } else if(col > high) {
                              this.cellFlags[row][col] |= 16;
                              this.cellFlags[this.targetRow][high] |= 16;
                           } else if(col == high) {
                              if(row < this.targetRow) {
                                 this.cellFlags[row][col] |= 16;
                                 this.cellFlags[this.targetRow][col] |= 16;
                              } else if(row == this.targetRow) {
                                 this.cellFlags[row][col] |= 16;
                              } else {
                                 this.cellFlags[row][col] |= 16;
                                 this.cellFlags[this.targetRow][col] |= 16;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         this.gems[this.selectedRow][this.selectedCol] = selectedGem;
         this.gems[this.targetRow][this.targetCol] = targetGem;
         return matched;
      } else {
         return false;
      }
   }

   /**
    * matchMask must already hold rows entries. With no run anywhere, returns false having zeroed
    * matchMask and leaving cellFlags and counters untouched. Mode 1 counts gem 15 as an ordinary
    * match.
    */
   private boolean evaluateMatches(int mode) {
      for(int row = 0; row < this.rows; ++row) {
         this.matchMask[row] = 0;
      }

      int[] colMatches = new int[this.cols];
      int[] rowMatches = new int[this.rows];
      boolean colFound = false;
      boolean rowFound = false;

      for(int col = 0; col < this.cols; ++col) {
         colMatches[col] = this.scanLine(col, 0, 0, 1, this.gems);
         colFound |= colMatches[col] != 0;
      }

      for(int row = 0; row < this.rows; ++row) {
         rowMatches[row] = this.scanLine(0, row, 1, 0, this.gems);
         rowFound |= rowMatches[row] != 0;
      }

      if(rowFound | colFound) {
         this.matchedCount = 0;
         this.specialMatchedCount = 0;

         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               // A cell is matched if it lies in a run in its row or in its column.
               this.matchMask[row] |= rowMatches[row] & 1 << col | ((colMatches[col] & 1 << row) != 0 ? 1 : 0) << col;
               if((this.matchMask[row] & 1 << col) != 0) {
                  // Cells whose action has flag 4 get flags 128 and 16 and are left out of both
                  // counts.
                  if(isFlagSet(this.cells[row][col].action, 4)) {
                     this.cellFlags[row][col] |= 128;
                     this.cellFlags[row][col] |= 16;
                  } else if(this.gems[row][col] == 15 && mode != 1) {
                     ++this.specialMatchedCount;
                  } else {
                     ++this.matchedCount;
                  }

                  this.cellFlags[row][col] |= 16;
               } else {
                  this.cellFlags[row][col] = 0;
               }
            }
         }

         this.groupMask = new int[this.rows];
         System.arraycopy(this.matchMask, 0, this.groupMask, 0, this.rows);
         boolean valid = true;
         // With active set, only validity is reported: matchMask and cellFlags are wiped. In mode
         // 0 the swap is valid only if one of the two swapped cells is matched.
         if(this.active) {
            if(mode == 0) {
               valid = (this.matchMask[this.selectedRow] & 1 << this.selectedCol) != 0 || (this.matchMask[this.targetRow] & 1 << this.targetCol) != 0;
            }

            for(int row = 0; row < this.rows; ++row) {
               this.matchMask[row] = 0;

               for(int col = 0; col < this.cols; ++col) {
                  this.cellFlags[row][col] = 0;
               }
            }
         } else if(this.gameMode != 2 && (mode == 2 || mode == 0)) {
            this.firstMatchCount = 0;
            this.secondMatchCount = 0;

            for(int row = 0; row < this.rows; ++row) {
               for(int col = 0; col < this.cols; ++col) {
                  if((this.matchMask[row] & 1 << col) != 0) {
                     if(mode == 0) {
                        // The board is still swapped here. So these count every matched cell,
                        // connected or not, holding the gem now at each swap position.
                        if(this.gems[row][col] == this.gems[this.selectedRow][this.selectedCol]) {
                           ++this.firstMatchCount;
                        }

                        if(this.gems[row][col] == this.gems[this.targetRow][this.targetCol]) {
                           ++this.secondMatchCount;
                        }
                     } else if((this.groupMask[row] & 1 << col) != 0) {
                        // makeMark clears a group's bits, so later cells of the same group skip
                        // this branch. largestMatch ends as the size of the last group visited in
                        // row-major order.
                        this.groupSize = 0;
                        this.makeMark(row, col);
                        this.largestMatch = this.groupSize;
                        // 7 or more goes to slot 3, 5 or 6 to slot 5, exactly 4 to slot 4; threes
                        // are not tallied. matchStats is static, so tallies are shared across
                        // instances.
                        if(this.groupSize >= 7) {
                           ++matchStats[3];
                        } else if(this.groupSize >= 5) {
                           ++matchStats[5];
                        } else if(this.groupSize >= 4) {
                           ++matchStats[4];
                        }
                     }

                     if(this.gems[row][col] == 15) {
                        this.cells[row][col].alternate = true;
                     }
                  }
               }
            }

            if(mode == 0) {
               if(this.firstMatchCount >= 7) {
                  ++matchStats[3];
               } else if(this.firstMatchCount >= 5) {
                  ++matchStats[5];
               } else if(this.firstMatchCount >= 4) {
                  ++matchStats[4];
               }

               if(this.secondMatchCount >= 7) {
                  ++matchStats[3];
               } else if(this.secondMatchCount >= 5) {
                  ++matchStats[5];
               } else if(this.secondMatchCount >= 4) {
                  ++matchStats[4];
               }

               if(this.firstMatchCount > this.secondMatchCount) {
                  this.largestMatch = this.firstMatchCount;
               } else {
                  this.largestMatch = this.secondMatchCount;
               }
            }
         }

         if(mode != 0 && valid && !this.active) {
            for(int row = 0; row < this.rows; ++row) {
               for(int col = 0; col < this.cols; ++col) {
                  if((this.cellFlags[row][col] & 16) != 0) {
                     this.cellFlags[row][col] &= -17;
                     if(row == 0 && col == 0) {
                        this.cellFlags[row][col] |= 16;
                     } else if(row == 0 && (this.matchMask[row] & 1 << col - 1) == 0) {
                        this.cellFlags[row][col] |= 16;
                     } else if(col == 0 && (this.matchMask[row - 1] & 1 << col) == 0) {
                        this.cellFlags[row][col] |= 16;
                     } else if(col > 0 && (this.matchMask[row] & 1 << col - 1) == 0 && (this.matchMask[row - 1] & 1 << col) == 0) {
                        this.cellFlags[row][col] |= 16;
                     }

                     if((this.cellFlags[row][col] & 16) == 0) {
                        if(row > 0 && (this.matchMask[row - 1] & 1 << col) != 0) {
                           this.cellFlags[row][col] |= 16;
                        }

                        if(col > 0 && (this.matchMask[row] & 1 << col - 1) != 0) {
                           this.cellFlags[row][col] |= 16;
                        }
                     }

                     if(row < this.rows - 1 && (this.matchMask[row + 1] & 1 << col) != 0) {
                        this.cellFlags[row][col] |= 16;
                     }

                     if(col < this.cols - 1 && (this.matchMask[row] & 1 << col + 1) != 0) {
                        this.cellFlags[row][col] |= 16;
                     }
                  }
               }
            }
         }

         return valid;
      } else {
         return false;
      }
   }

   // Counts the connected matched cells holding the same gem, clearing them from groupMask.
   private void makeMark(int row, int col) {
      // The rightward step reuses the loop; up, down and left recurse, so stack depth grows with
      // group size.
      while(true) {
         byte gem = this.gems[row][col];
         ++this.groupSize;
         // The bit is cleared before neighbours are visited, so each cell is counted once even
         // where paths meet.
         this.groupMask[row] &= ~(1 << col);
         if(row > 0 && (this.groupMask[row - 1] & 1 << col) != 0 && this.gems[row - 1][col] == gem) {
            this.makeMark(row - 1, col);
         }

         if(row < this.rows - 1 && (this.groupMask[row + 1] & 1 << col) != 0 && this.gems[row + 1][col] == gem) {
            this.makeMark(row + 1, col);
         }

         if(col > 0 && (this.groupMask[row] & 1 << col - 1) != 0 && this.gems[row][col - 1] == gem) {
            this.makeMark(row, col - 1);
         }

         if(col >= this.cols - 1 || (this.groupMask[row] & 1 << col + 1) == 0 || this.gems[row][col + 1] != gem) {
            return;
         }

         ++col;
      }
   }

   private boolean findPossibleMoves() {
      boolean found = false;
      byte[][] moveDirs = new byte[this.rows][this.cols];
      // Stays null when no move is found.
      this.possibleMoves = null;
      // Only kinds listed in gemTypes are searched. Each kind's gem is the first byte of its
      // entry.
      int kindCount = this.gemTypes.length;
      byte[] gemKinds = new byte[kindCount];

      for(int k = 0; k < kindCount; ++k) {
         gemKinds[k] = this.gemTypes[k][0];
      }

      for(int k = 0; k < kindCount; ++k) {
         // Masks are padded by two cells on each side so the shifted windows stay in range.
         int[] rowBits = new int[this.rows + 4];
         int[] colBits = new int[this.cols + 4];

         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               if(this.gems[row][col] == gemKinds[k]) {
                  rowBits[row + 2] |= 1 << col + 2;
               }
            }
         }

         for(int col = 0; col < this.cols; ++col) {
            for(int row = 0; row < this.rows; ++row) {
               if(this.gems[row][col] == gemKinds[k]) {
                  colBits[col + 2] |= 1 << row + 2;
               }
            }
         }

         // Direction bits are recorded on the gem's own cell: 1 moves it up a row, 2 down, 8 left
         // and 4 right.
         for(int r = 2; r < this.rows + 2; ++r) {
            if(rowBits[r] != 0) {
               for(int c = 2; c < this.cols + 2; ++c) {
                  if((rowBits[r] & 1 << c) != 0) {
                     // r > 2 means a real row exists above. The zero padding makes the shifted
                     // windows read as empty instead of running out of range.
                     if(r > 2) {
                        // For a cell of this kind at padded (r, c), bit 2 of rowWindow is column c
                        // of the row above. It is forced set because the moved gem lands there.
                        // Three adjacent set bits among columns c-2..c+2 mean the move makes a
                        // horizontal run. Example: same-kind gems at row 3, columns 0 and 1, and
                        // this gem at row 4, column 2 give r = 6 and c = 4. Then rowBits[5] =
                        // 0b1100, and (0b1100 | 0b10000) >> 2 = 7, so direction bit 1 is set on
                        // row 4, column 2.
                        int rowWindow = (rowBits[r - 1] & 31 << c - 2 | 1 << c) >> c - 2;
                        // colWindow covers the two rows above the landing cell plus the landing
                        // cell itself. The gem's own row is left out because the other gem moves
                        // into it.
                        int colWindow = (colBits[c] & 7 << r - 3 | 1 << r - 1) >> r - 3;
                        if((colWindow & 7) == 7 || (rowWindow & 7) == 7 || (rowWindow >> 1 & 7) == 7 || (rowWindow >> 2 & 7) == 7) {
                           // The move counts only if both the moving cell and the cell it swaps
                           // with are grounded.
                           if(this.cells[r - 3][c - 2].isGrounded() && this.cells[r - 2][c - 2].isGrounded()) {
                              moveDirs[r - 2][c - 2] |= 1;
                              found = true;
                           }
                        }
                     }

                     if(c > 2) {
                        int rowWindow = (rowBits[r] & 7 << c - 3 | 1 << c - 1) >> c - 3;
                        int colWindow = (colBits[c - 1] & 31 << r - 2 | 1 << r) >> r - 2;
                        if((rowWindow & 7) == 7 || (colWindow & 7) == 7 || (colWindow >> 1 & 7) == 7 || (colWindow >> 2 & 7) == 7) {
                           if(this.cells[r - 2][c - 3].isGrounded() && this.cells[r - 2][c - 2].isGrounded()) {
                              moveDirs[r - 2][c - 2] |= 8;
                              found = true;
                           }
                        }
                     }

                     // r < rows + 1 means a real row exists below.
                     if(r < this.rows + 1) {
                        int rowWindow = (rowBits[r + 1] & 31 << c - 2 | 1 << c) >> c - 2;
                        int colWindow = (colBits[c] & 7 << r + 1 | 1 << r + 1) >> r + 1;
                        if((colWindow & 7) == 7 || (rowWindow & 7) == 7 || (rowWindow >> 1 & 7) == 7 || (rowWindow >> 2 & 7) == 7) {
                           if(this.cells[r - 2][c - 2].isGrounded() && this.cells[r - 1][c - 2].isGrounded()) {
                              moveDirs[r - 2][c - 2] |= 2;
                              found = true;
                           }
                        }
                     }

                     // c < cols + 1 means a real column exists to the right.
                     if(c < this.cols + 1) {
                        int rowWindow = (rowBits[r] & 7 << c + 1 | 1 << c + 1) >> c + 1;
                        int colWindow = (colBits[c + 1] & 31 << r - 2 | 1 << r) >> r - 2;
                        if((rowWindow & 7) == 7 || (colWindow & 7) == 7 || (colWindow >> 1 & 7) == 7 || (colWindow >> 2 & 7) == 7) {
                           if(this.cells[r - 2][c - 2].isGrounded() && this.cells[r - 2][c - 1].isGrounded()) {
                              moveDirs[r - 2][c - 2] |= 4;
                              found = true;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if(found) {
         // Each entry packs direction bits, row and column as 0xDRC.
         this.possibleMoves = new int[0];

         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               if(moveDirs[row][col] != 0) {
                  int[] old = this.possibleMoves;
                  this.possibleMoves = new int[old.length + 1];
                  System.arraycopy(old, 0, this.possibleMoves, 0, old.length);
                  // Row and column get four bits each, so only boards up to 16 by 16 decode back
                  // correctly. The direction bits take the next four.
                  this.possibleMoves[old.length] = (moveDirs[row][col] & 0xf) << 8 | (row & 0xf) << 4 | col & 0xf;
               }
            }
         }

         int remaining = this.possibleMoves.length;
         // Fisher-Yates shuffle, so the order of hints changes between calls. pick may equal the
         // decremented remaining, so a move can stay in place.
         while(remaining > 1) {
            int pick = Math.abs(Display2.random.nextInt()) % remaining;
            --remaining;
            int swap = this.possibleMoves[remaining];
            this.possibleMoves[remaining] = this.possibleMoves[pick];
            this.possibleMoves[pick] = swap;
         }

         // Bring the first move on a cell whose action is 0 to the front.
         for(int i = 0; i < this.possibleMoves.length; ++i) {
            // Row comes from bits 4 to 7 and column from bits 0 to 3, matching the packing above.
            int row = (this.possibleMoves[i] & 0xff) >> 4;
            int col = this.possibleMoves[i] & 0xf;
            if(this.cells[row][col].action == 0) {
               if(i != 0) {
                  int swap = this.possibleMoves[0];
                  this.possibleMoves[0] = this.possibleMoves[i];
                  this.possibleMoves[i] = swap;
               }

               return found;
            }
         }

         return found;
      }

      return found;
   }

}
