package unnamed;

import com.ea.sdk.Graphics2;
import com.ea.sdk.Keys;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.TextRenderer;
import javax.microedition.lcdui.Canvas;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private boolean paused;
  private static short[] shortTable;
  private static int[] intTable;
  private static byte[] byteTable;
  private static short[][] bitmapRows;
  private static short[] glyphWidths;
  private static short[][] bonusTable2;
  private short[] cellShorts;
  private static byte[] byteTable2;
  private static short[] levelData;
  private byte mode;
  private byte colorA;
  private byte cursorIndex;
  private byte variant;
  private byte kind2;
  private byte selection;
  private int moveLimit;
  private byte cursorX;
  private byte cursorY;
  private byte animTick;
  private byte animFrame;
  private byte cellFlags;
  private byte cellMode;
  private int hits;
  private long timeLimit;
  static int originX;
  static int originY;
  private Actor[][] cells;
  private byte[][] cellFlags2;
  private int rows;
  private int cols;
  private byte[][] cellData;
  private byte[] buffer;
  private int reserveCount;
  private int state;
  private int currentState;
  private int difficulty;
  private int delay;
  private byte phase;
  private int introTimer;
  private byte diagonal;
  private int stepCounter;
  private int boardOffsetY;
  private int comboCount;
  private int flashTimer;
  private int bankIndex;
  private int marks;
  private int bonusCount2;
  private long[][] history;
  private boolean noHint;
  private boolean bonusMode;
  private boolean active;
  private static int pageIndex;
  private static int entryCount;
  /**
   * Amount that confirming page i subtracts from boardOffsetY.
   */
  private int[] keyRepeats;
  private long elapsedTime;
  private long deadline;
  private long bonusTime;
  private int selRow;
  private int selCol;
  private int animStartX;
  private int animStartY;
  private int animEndX;
  private byte bonusType;
  private int boardWidth;
  private int boardHeight;
  private int baseScore;
  public static boolean soundEnabled;
  private long bonusTimer;
  private boolean bonusTimerActive;
  private String[] menuItems;
  private static boolean autoLevel;
  private static boolean musicLoaded;
  private int menuLast;
  private short[] infoTiles;
  private short[] bonusTiles;
  private static int clipFlags;
  static int activeStateFlags;
  private int gemSpawnDelay;
  /**
   * Head sentinel of the effect list; real items start at itemList.next.
   */
  private static BattleEffect itemList;
  
  /**
   * Applies the side effect for the item's type, then removes the item from the list. If the item
   * is not linked, this throws IllegalArgumentException after the side effect has already run.
   */
  private void unlinkEffect(BattleEffect paramBattleEffect)
  {
    if (paramBattleEffect.getType() == 1) {
      this.boardOffsetY += 1;
      if ((clipFlags & 0x1000) != 0 && (activeStateFlags & 0x1000) == 0) {
        startState(4096, false);
      }
    } else if (paramBattleEffect.getType() == 3) {
      // The shift amount is getVariant() - bankIndex, since - binds before <<. The loop then adds
      // one icon effect for each set bit among the low comboCount bits.
      this.flashTimer |= 1 << paramBattleEffect.getVariant() - this.bankIndex;
      int base = 45 + this.bankIndex;
      for (int n = 0; n < this.comboCount && this.flashTimer > 0; n++) {
        if ((this.flashTimer & 1 << n) != 0) {
          BattleEffect localBattleEffect2 = new BattleEffect();
          localBattleEffect2.init(4, base + n, Loadable.gemPanelX + 7, 5, 0, 0, 7);
          linkFirst(localBattleEffect2);
        }
      }
      // all four bits collected
      if (this.flashTimer == 15) {
        showDialog(532, GameCore.screenHeight >> 1);
      }
    } else if (paramBattleEffect.getType() == 6)
    {
      this.bonusTimerActive = false;
      if (!this.bonusMode) {
        this.bonusTimer = 0L;
      }
    } else if (paramBattleEffect.getType() == 9)
    {
      this.cells[paramBattleEffect.getDx()][paramBattleEffect.getDy()].motion.setActive(true);
    } else if (paramBattleEffect.getType() == 11)
    {
      // Example: gemSpawnDelay 160 adds 160 to baseScore and sets boardWidth to -160 and
      // boardHeight to 10. It is zeroed so the same amount is never added twice.
      int n = this.gemSpawnDelay;
      this.baseScore += n;
      this.boardWidth = (-n);
      this.boardHeight = (n >> 4);
      this.gemSpawnDelay = 0;
    } else if (paramBattleEffect.getType() == 12)
    {
      if (this.mode == 3) {
        // In mode 3 the deadline is extended but capped at timeLimit, while bonusTime is not
        // capped. Other modes take the same 3000 off elapsedTime, floored at 0.
        this.deadline += 3000L;
        this.bonusTime += 3000L;
        if (this.deadline > this.timeLimit) {
          this.deadline = this.timeLimit;
        }
      } else {
        this.elapsedTime -= 3000L;
        this.bonusType = 3;
        if (this.elapsedTime < 0L) {
          this.elapsedTime = 0L;
        }
      }
    }
    BattleEffect localBattleEffect1 = paramBattleEffect;
    // An item with both links null is not in the list. Because itemList is a head sentinel, a
    // linked item always has a previous, so the dereference below holds.
    if ((localBattleEffect1.next == null) && (localBattleEffect1.previous == null)) {
      throw new IllegalArgumentException("ListItem: remove item not in a list");
    }
    if (localBattleEffect1.next != null) {
      localBattleEffect1.next.previous = localBattleEffect1.previous;
    }
    localBattleEffect1.previous.next = localBattleEffect1.next;
    localBattleEffect1.next = null;
    localBattleEffect1.previous = null;
  }
  
  private void clearItems()
  {
    // The successor is fetched before unlinking because unlinkEffect nulls next. Each removal also
    // runs that type's side effect, so clearing the list can change score, timers and flags.
    BattleEffect localBattleEffect1 = itemList.next;
    while (localBattleEffect1 != null)
    {
      BattleEffect localBattleEffect2 = localBattleEffect1;
      localBattleEffect1 = getNext(localBattleEffect1);
      unlinkEffect(localBattleEffect2);
    }
  }
  
  /**
   * Inserts right after the head sentinel itemList, so the newest item is visited first. Throws if
   * the item still has a link.
   */
  static void linkFirst(BattleEffect paramBattleEffect)
  {
    if ((paramBattleEffect.next == null) && (paramBattleEffect.previous == null))
    {
      paramBattleEffect.next = itemList.next;
      if (paramBattleEffect.next != null) {
        paramBattleEffect.next.previous = paramBattleEffect;
      }
      paramBattleEffect.previous = itemList;
      itemList.next = paramBattleEffect;
    }
    else
    {
      throw new IllegalArgumentException("DoublyLinkedList: addFirst item already in list");
    }
  }
  
  private void tickEffects()
  {
    for (BattleEffect localBattleEffect = itemList.next; localBattleEffect != null; localBattleEffect = getNext(localBattleEffect)) {
      localBattleEffect.render();
    }
  }
  
  /**
   * Each snapshot holds two longs per row, then the selection word, then bonusCount2 as it was
   * before this call.
   */
  private void recordHistory()
  {
    // keep at most three snapshots, dropping the oldest
    if (this.marks == 3) {
      for (int n = 0; n < 2; n++) {
        System.arraycopy(this.history[(n + 1)], 0, this.history[n], 0, this.history[(n + 1)].length);
      }
      this.marks = 2;
    }
    for (int n = 0; n < this.rows; n++)
    {
      // four bits per cell, 15 for empty cells
      long l1 = 0L;
      for (int i3 = 0; i3 < this.cols; i3++) {
        if (this.cellFlags2[n][i3] >= 0) {
          // Column i3 uses bits 4*i3 upward, so colour 5 in column 2 adds 0x500.
          l1 |= (long) ((this.cellFlags2[n][i3] & 0xF) << (i3 << 2));
        } else {
          l1 |= (long) (15 << (i3 << 2));
        }
      }
      // one bit per cell whose actor is in action 2
      long l2 = 0L;
      for (int i3 = 0; i3 < this.cols; i3++)
      {
        Actor localActor;
        if ((localActor = this.cells[n][i3]).action == 2) {
          l2 |= (long) (1 << i3);
        }
      }
      this.history[this.marks][(n << 1)] = l1;
      this.history[this.marks][((n << 1) + 1)] = l2;
    }
    // selCol goes in the low byte and selRow in the next, so selCol 3 with selRow 4 stores 0x0403.
    // A value of -1 is stored as 0xFF.
    this.history[this.marks][(this.history[this.marks].length - 2)] = (this.selCol & 0xFF);
    long[] arrayOfLong1 = this.history[this.marks];
    int n = arrayOfLong1.length;
    arrayOfLong1[(n - 2)] |= (long) ((this.selRow & 0xFF) << 8);
    this.history[this.marks][(this.history[this.marks].length - 1)] = this.bonusCount2;
    if (this.cellFlags == 9) {
      this.bonusCount2 += 1;
    }
    this.marks += 1;
  }
  
  private static boolean hasAnyEntry()
  {
    if (entryCount >= 0) {
      return true;
    }
    return false;
  }
  
  private static boolean hasThreeEntries()
  {
    if (2 <= entryCount) {
      return true;
    }
    return false;
  }
  
  private static boolean hasTwoEntries()
  {
    if (1 <= entryCount) {
      return true;
    }
    return false;
  }
  
  /**
   * Together the entry checks hold exactly when entryCount >= 0. entryCount is the highest page
   * index, and -1 means there are no pages.
   */
  private boolean isPlayable()
  {
    return (this.mode == 1) && (entryCount != -1) && (!hasAnyFlag(this.cellFlags, 4)) && ((hasAnyEntry()) || (hasThreeEntries()) || (hasTwoEntries()));
  }
  
  private void handleInput()
  {
    if (!Keys.isPressed(4112) && !Keys.isPressed(32))
    {
      if (Keys.isPressed(32770)) {
        // The loop below stops only at a page whose amount is at most boardOffsetY. It is entered
        // only when page 0 qualifies, because otherwise it would never stop.
        if (this.keyRepeats[0] <= this.boardOffsetY) {
          do {
            // Wraps over pages 0 to entryCount.
            pageIndex = ((pageIndex + 1) % (entryCount + 1));
          } while (this.keyRepeats[pageIndex] > this.boardOffsetY);
          return;
        }
      }
      else if (Keys.isPressed(513)) {
        if (this.keyRepeats[0] <= this.boardOffsetY) {
          do {
            pageIndex -= 1;
            if (pageIndex < 0) {
              pageIndex = entryCount;
            }
          } while (this.keyRepeats[pageIndex] > this.boardOffsetY);
          return;
        }
      }
      else if (Keys.isPressed(524352)) {
        applyState(4);
        setBusy(true);
      }
    }
    else if (this.keyRepeats[pageIndex] <= this.boardOffsetY)
    {
      // Confirming spends the page's keyRepeats amount from boardOffsetY. Pages whose amount is
      // above it do nothing.
      this.boardOffsetY -= this.keyRepeats[pageIndex];
      this.noHint = true;
      switch (pageIndex)
      {
        case 0:
          activeStateFlags |= 524288;
          changeState(6);
          break;

        case 1:
          activeStateFlags |= 2097152;
          this.bonusMode = true;
          this.bonusTimer = 0L;
          clearSprites();
          spawnSprites();
          break;

        case 2:
          activeStateFlags |= 1048576;
          clearSprites();
          this.bonusMode = false;
          setDialogAction((byte)1);
          this.active = true;
          break;

        default:
          break;
      }
      setBusy(false);
      // -1 in either coordinate means no pending animation. The cell's motion is reset only when
      // the cell is not empty (-1).
      if ((this.animStartY != -1) && (this.animEndX != -1))
      {
        if (this.cellFlags2[this.animStartY][this.animEndX] != -1) {
          this.cells[this.animStartY][this.animEndX].motion.setState(2);
        }
        this.animEndX = -1;
        this.animStartY = -1;
        this.animStartX = 0;
      }
      applyState(4);
    }
  }
  
  /**
   * Every flag test returns false for index -1 without reading the table.
   */
  private static boolean hasAllFlags(int paramInt1, int paramInt2) {
    return (paramInt1 != -1) && ((shortTable[paramInt1] & paramInt2) == paramInt2);
  }
  
  private static boolean hasAnyFlag(int paramInt1, int paramInt2) {
    return (paramInt1 != -1) && ((shortTable[paramInt1] & paramInt2) != 0);
  }
  
  private static boolean hasAllIntFlags(int paramInt1, int paramInt2) {
    return (paramInt1 != -1) && ((intTable[paramInt1] & paramInt2) == paramInt2);
  }
  
  public static final boolean hasAnyIntFlag(int paramInt1, int paramInt2) {
    return (paramInt1 != -1) && ((intTable[paramInt1] & paramInt2) != 0);
  }
  
  public static final boolean hasAllByteFlags(int paramInt1, int paramInt2) {
    return (paramInt1 != -1) && ((byteTable[paramInt1] & paramInt2) == paramInt2);
  }
  
  private static boolean hasAnyByteFlag(int paramInt1, int paramInt2) {
    return (paramInt1 != -1) && ((byteTable[paramInt1] & paramInt2) != 0);
  }
  
  public final int getMode() {
    return this.mode;
  }
  
  /**
   * Scans a record stream for the first opcode 3 and returns its short. Other listed opcodes are
   * skipped by their payload size, which must match the data, and an unlisted opcode consumes only
   * its own byte. Returns -1 when no opcode 3 is found or anything fails.
   */
  public static int readBitmapValue(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    short s = -1;
    try
    {
      ResourceStream localObject = null;
      if (paramInt1 == 1) {
        // There are four slots per entry. paramInt2 zero picks slot 1, otherwise slot 2, so
        // paramInt4 3 with paramInt2 0 reads index 13.
        int bodyOffset = paramInt2 == 0 ? 1 : 2;
        localObject = new ResourceStream(bitmapRows[paramInt3][(paramInt4 << 2) + bodyOffset]);
        while (localObject.available() > 0) {
          byte imageOp = (byte) localObject.read();
          if (imageOp == 0) {
            localObject.skip(6L);
          } else if (imageOp == 1) {
            localObject.skip(2L);
          } else if (imageOp == 2) {
            localObject.skip(5L);
          } else if (imageOp == 4) {
            localObject.skip(2L);
          } else if (imageOp == 3) {
            s = localObject.readShort();
            break;
          }
        }
      } else if (paramInt1 == 2) {
        // There are three slots per entry here and two in kind 3 below.
        localObject = new ResourceStream(bonusTable2[paramInt3][(paramInt4 * 3)]);
        while (localObject.available() > 0) {
          byte imageOp = (byte) localObject.read();
          if (imageOp == 0) {
            localObject.skip(6L);
          } else if (imageOp == 10) {
            localObject.skip(6L);
          } else if (imageOp == 3) {
            s = localObject.readShort();
            break;
          }
        }
      } else if (paramInt1 == 3) {
        localObject = new ResourceStream(glyphWidths[(paramInt4 << 1)]);
        while (localObject.available() > 0) {
          byte imageOp = (byte) localObject.read();
          if (imageOp == 0) {
            localObject.skip(6L);
          } else if (imageOp == 1) {
            localObject.skip(2L);
          } else if (imageOp == 4) {
            localObject.skip(2L);
          } else if (imageOp == 3) {
            s = localObject.readShort();
            break;
          }
        }
      }
      // For a kind other than 1, 2 or 3, localObject is still null here. The exception is caught
      // and -1 is returned.
      localObject.close();
      System.gc();
    }
    catch (Exception ex) {
    }
    return s;
  }
  
  /**
   * Layout is 4 skipped bytes, width, height, then height rows of width bytes, indexed [y][x].
   * Sizes are signed bytes, so values above 127 make the allocation fail. Returns null on any
   * error.
   */
  private static byte[][] readGrid(int paramInt)
  {
    try
    {
      ResourceStream localObject = new ResourceStream(paramInt);
      localObject.skip(4L);
      byte width = (byte) localObject.read();
      byte height;
      byte[][] grid = new byte[height = (byte) localObject.read()][width];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          grid[y][x] = ((byte) localObject.read());
        }
      }
      return grid;
    }
    catch (Exception t) {
      return null;
    }
  }

  private void readHints(int paramInt) {
    this.moveLimit = -1;
    byte[] tileList1 = null;
    byte[] tileList2 = null;
    byte[] tileList3 = null;
    int limitCount = -1;
    try
    {
      // Reads slot 0 of the four slots per entry in bitmapRows.
      ResourceStream localObject = new ResourceStream(bitmapRows[this.colorA][(paramInt << 2)]);
      // number of directly preceding records with the same opcode
      int n = 0;
      byte prevCode = -1;
      while (localObject.available() > 0)
      {
        byte opcode = (byte) localObject.read();
        // Only a run of identical opcodes grows a list, and an interruption restarts it, so 5, 6,
        // 5 leaves one entry in tileList1.
        n = prevCode == opcode ? n + 1 : 0;
        prevCode = opcode;
        switch (opcode)
        {
          case 5: {
            byte[] tempBuffer = new byte[1];
            tempBuffer[0] = ((byte) localObject.read());
            if (n > 0) {
              byte[] sourceArray = tileList1;
              tileList1 = new byte[n + 1];
              System.arraycopy(sourceArray, 0, tileList1, 0, sourceArray.length);
              System.arraycopy(tempBuffer, 0, tileList1, sourceArray.length, tempBuffer.length);
            } else {
              tileList1 = tempBuffer;
            }
            break;
          }
          case 6: {
            byte[] tempBuffer = new byte[1];
            tempBuffer[0] = ((byte) localObject.read());
            if (n > 0) {
              byte[] sourceArray = tileList2;
              tileList2 = new byte[n + 1];
              System.arraycopy(sourceArray, 0, tileList2, 0, sourceArray.length);
              System.arraycopy(tempBuffer, 0, tileList2, sourceArray.length, tempBuffer.length);
            } else {
              tileList2 = tempBuffer;
            }
            break;
          }
          case 7: {
            byte[] tempBuffer = new byte[1];
            tempBuffer[0] = ((byte) localObject.read());
            if (n > 0) {
              byte[] sourceArray = tileList3;
              tileList3 = new byte[n + 1];
              System.arraycopy(sourceArray, 0, tileList3, 0, sourceArray.length);
              System.arraycopy(tempBuffer, 0, tileList3, sourceArray.length, tempBuffer.length);
            } else {
              tileList3 = tempBuffer;
            }
            break;
          }
          case 8: {
            localObject.skip(1L);
            break;
          }
          case 9: {
            localObject.skip(1L);
            // Opcode 9 layout is one skipped byte, the int, then two skipped bytes.
            limitCount = localObject.readInt();
            localObject.skip(2L);
            break;
          }
          default:
            break;
        }
      }
      localObject.close();
      System.gc();
    }
    catch (Exception localException1) { }
    // moveLimit is the last opcode 9 value read before the end of the stream or an error, or -1 if
    // there was none.
    this.moveLimit = limitCount;
  }
  
  private void readLevelMap(int paramInt) {
    this.cursorX = -1;
    this.cursorY = -1;
    this.animTick = -1;
    this.animFrame = -1;
    this.cellData = null;
    this.cellFlags = -1;
    this.hits = -1;
    this.timeLimit = 0L;
    this.cellMode = -1;
    // These locals shadow the static shortTable and byteTable, so only this method's copies are
    // filled here.
    short[] shortTable = null;
    byte[] byteTable = null;
    int[] intArray = null;
    long timeValue = 0L;
    int[] triplets = null;
    try
    {
      ResourceStream intBuffer = new ResourceStream(paramInt);
      // number of directly preceding records with the same opcode
      int readCount = 0;
      byte prevByte = -1;
      while (intBuffer.available() > 0) {
        byte currByte = (byte) intBuffer.read();
        if (prevByte == currByte) {
          readCount++;
        }
        else {
          readCount = 0;
        }
        prevByte = currByte;
        switch (currByte)
        {
          case 0: {
            short[] shorts;
            (shorts = new short[4])[0] = intBuffer.readShort();
            shorts[1] = intBuffer.readShort();
            shorts[2] = ((short) (intBuffer.read() & 0xFF));
            shorts[3] = ((short) (intBuffer.read() & 0xFF));
            // Only an unbroken run grows the array. If another opcode comes in between, a later
            // opcode 0 record starts over. The size is (readCount + 1) * 4 because + binds before
            // <<, so the third record of a run gives 12 shorts.
            if (readCount > 0) {
              short[] previous = shortTable;
              shortTable = new short[readCount + 1 << 2];
              System.arraycopy(previous, 0, shortTable, 0, previous.length);
              System.arraycopy(shorts, 0, shortTable, previous.length, shorts.length);
            }
            else {
              shortTable = shorts;
            }
            break;
          }
          case 1: {
            byte[] tempByte;
            (tempByte = new byte[2])[0] = (byte) intBuffer.read();
            tempByte[1] = (byte) intBuffer.read();
            if (readCount > 0) {
              byte[] previous = byteTable;
              byteTable = new byte[readCount + 1 << 1];
              System.arraycopy(previous, 0, byteTable, 0, previous.length);
              System.arraycopy(tempByte, 0, byteTable, previous.length, tempByte.length);
            }
            else {
              byteTable = tempByte;
            }
            break;
          }
          case 2: {
            (intArray = new int[3])[0] = ((byte) intBuffer.read());
            intArray[1] = -1;
            intArray[2] = intBuffer.readInt();
            break;
          }
          case 3: {
            intBuffer.skip(8L);
            break;
          }
          case 4: {
            // The product is at most 32767 * 1000, so it cannot overflow the int.
            timeValue = intBuffer.readShort() * 1000;
            break;
          }
          case 10: {
            (intArray = new int[3])[0] = ((byte) intBuffer.read());
            intArray[1] = ((byte) intBuffer.read());
            intArray[2] = intBuffer.readInt();
            break;
          }
          case 11: {
            int[] tempInt;
            (tempInt = new int[3])[0] = intBuffer.readInt();
            tempInt[1] = intBuffer.readInt();
            tempInt[2] = intBuffer.readInt();
            if (readCount > 0) {
              int[] previous = triplets;
              triplets = new int[(readCount + 1) * 3];
              System.arraycopy(previous, 0, triplets, 0, previous.length);
              System.arraycopy(tempInt, 0, triplets, previous.length, tempInt.length);
            }
            else {
              triplets = tempInt;
            }
            break;
          }
          case 12: {
            intBuffer.skip(4L);
            break;
          }
          case 13: {
            this.selRow = ((byte) intBuffer.read());
            this.selCol = ((byte) intBuffer.read());
            break;
          }
          default:
            break;
        }
      }
      intBuffer.close();
      System.gc();
    }
    catch (Exception localException1) { }
    try
    {
      // Needs at least two consecutive opcode 0 records, since indices 4 and 5 are the first two
      // shorts of the second record. With fewer, the exception is caught below and every later
      // field keeps its reset value.
      this.cursorX = ((byte) shortTable[0]);
      this.cursorY = ((byte) shortTable[1]);
      this.animTick = ((byte) shortTable[4]);
      this.animFrame = ((byte) shortTable[5]);
      if (this.mode == 0) {
        this.cellFlags = byteTable2[this.kind2];
        // triplets holds three values per kind2, and selection picks one of them.
        this.hits = triplets[(3 * this.kind2 + this.selection)];
        if (this.cellFlags == 0)
        {
          byte[] temp = byteTable;
          // Keeps only the first hits pairs, so hits 3 keeps 6 bytes. hits is then reset to 0.
          byteTable = new byte[this.hits << 1];
          System.arraycopy(temp, 0, byteTable, 0, this.hits << 1);
          this.hits = 0;
        }
        else if (this.cellFlags == 6)
        {
          byte[] temp = byteTable;
          // Drops the two pairs before the final pair. Example with 10 bytes: the new array has 6,
          // bytes 0-3 are kept and bytes 8-9 move to 4-5.
          byteTable = new byte[byteTable.length - 4];
          System.arraycopy(temp, 0, byteTable, 0, byteTable.length - 2);
          System.arraycopy(temp, temp.length - 2, byteTable, byteTable.length - 2, 2);
        }
        else
        {
          byte[] tempbyte = byteTable;
          byteTable = new byte[byteTable.length - 4];
          // Drops the last two pairs.
          System.arraycopy(tempbyte, 0, byteTable, 0, byteTable.length);
        }
      }
      if (byteTable != null)
      {
        this.cellData = new byte[byteTable.length >> 1][2];
        byte[] tempBuffer = byteTable;
        byte[][] tempBuffer2 = new byte[byteTable.length >> 1][2];
        for (int i3 = 0; i3 < tempBuffer.length; i3 += 2)
        {
          byte[] res;
          (res = new byte[2])[0] = tempBuffer[i3];
          res[1] = tempBuffer[(i3 + 1)];
          tempBuffer2[(i3 >> 1)] = res;
        }
        this.cellData = tempBuffer2;
      }
      // An opcode 2 or 10 record overrides the mode 0 values above. Opcode 2 always sets cellMode
      // to -1.
      if (intArray != null) {
        this.cellFlags = ((byte) intArray[0]);
        if ((this.variant == 1) && (hasAllFlags(this.cellFlags, 4))) {
          this.cellFlags = 3;
        }
        this.cellMode = ((byte) intArray[1]);
        this.hits = intArray[2];
      }
      if ((this.mode != 1) && (this.mode != 0)) {
        this.timeLimit = timeValue;
      }
      else
      {
        // Modes 0 and 1 get 30% more time, computed in long, so 60000 becomes 78000.
        this.timeLimit = (timeValue * 13L / 10L);
      }
      if (this.mode == 2)
      {
        // count the cells of each colour on the board
        byte[][] arrayOfByte = new byte[10][2];
        // Negative cells are empty and skipped. The table holds at most ten distinct values, and c
        // counts the rows in use.
        int c = 0;
        for (int i3 = 0; i3 < this.rows; i3++)
        {
          for (int i5 = 0; i5 < this.cols; i5++)
          {
            if (this.cellFlags2[i3][i5] >= 0)
            {
              boolean found = false;
              for (int n = 0; n < c; n++)
              {
                if (this.cellFlags2[i3][i5] == arrayOfByte[n][0])
                {
                  arrayOfByte[n][1] = ((byte) (arrayOfByte[n][1] + 1));
                  found = true;
                  break;
                }
              }
              if (!found)
              {
                arrayOfByte[c][0] = this.cellFlags2[i3][i5];
                arrayOfByte[c][1] = 1;
                c++;
              }
            }
          }
        }
        if (c > 0)
        {
          this.cellData = new byte[c][2];
          for (int i3 = 0; i3 < c; i3++) {
            this.cellData[i3][0] = arrayOfByte[i3][0];
            this.cellData[i3][1] = arrayOfByte[i3][1];
          }
        }
        // Mode 2 requires an opcode 2 or 10 record. cellFlags becomes 9 plus its first value, so
        // 0-3 map to 9-12.
        this.cellFlags = ((byte) (9 + intArray[0]));
        if (this.cellFlags == 9) {
          this.hits = intArray[2];
        } else if (this.cellFlags == 10) {
          this.cellMode = ((byte) intArray[1]);
          this.hits = intArray[2];
        } else if (this.cellFlags == 11) {
          this.cellMode = ((byte) intArray[1]);
          this.hits = intArray[2];
        } else if (this.cellFlags == 12) {
          this.hits = intArray[2];
        }
      }
      // Mode 3 always ends with cellFlags 13, whatever the records set.
      if (this.mode == 3) {
        this.cellFlags = 13;
      }
    }
    catch (Exception localException4)
    {
      System.out.println(new StringBuffer("exc in mapping :").append(localException4).toString());
    }
  }
  
  private void drawHintFrame(Graphics2 paramGraphics2, int paramInt)
  {
    switch (paramInt)
    {
    case 6: 
      drawHighlightBox(paramGraphics2, 13, 517);
      return;
    case 7: 
      drawHighlightBox(paramGraphics2, 9, 612);
      return;
    case 8: 
      drawHighlightBox(paramGraphics2, 595, 612);
      return;
    case 9: 
      drawHighlightBox(paramGraphics2, 14, 15);
      return;
    default: 
      return;
    }
  }
  
  private void handleMenuInput()
  {
    if (Keys.isPressed(32770)) {
      this.menuLast = ((this.menuLast + 1) % this.menuItems.length);
      return;
    }
    if (Keys.isPressed(513)) {
      // Adding the length before the modulo keeps the result non-negative, so 0 wraps to length -
      // 1.
      this.menuLast = ((this.menuLast + this.menuItems.length - 1) % this.menuItems.length);
      return;
    }
    if ((Keys.isPressed(4112)) || (Keys.isPressed(32)))
    {
      switch (this.menuLast) {
        case 0: {
          autoLevel = !autoLevel;
          return;
        }
        case 1: {
          if (hasAllFlags(this.cellFlags, 8192)) {
            this.baseScore += 5000;
          }
          return;
        }
        case 2: {
          this.boardOffsetY += 10;
          return;
        }
        case 3: {
          musicLoaded = !musicLoaded;
          break;
        }
        default:
          break;
      }
      return;
    }
    if (Keys.isPressed(524352)) {
      applyState(6);
    }
  }
  
  private void drawBonusPanel()
  {
    // Leaving still draws this frame's panel.
    if (Keys.isPressed(524352)) {
      applyState(6);
    }
    TextRenderer.setFont(GameCore.fonts[0]);
    // The text starts two font heights above the screen centre.
    GameCore.showScores(this.infoTiles, (GameCore.screenHeight >> 1) - (TextRenderer.getFontHeight() << 1), -1);
  }
  
  private void drawTilePanel()
  {
    GameCore.showScores(this.bonusTiles, Loadable.storyPanelHeight, 431);
    if ((Keys.isPressed(4112)) || (Keys.isPressed(32))) {
      GameCore.startAdventure(this.mode, this.colorA, this.cursorIndex, (byte) -1);
    }
  }
}
