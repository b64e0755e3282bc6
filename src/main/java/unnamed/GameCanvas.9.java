package unnamed;

import javax.microedition.lcdui.Canvas;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable {

	private boolean running;
	private static short[] shortTable;
	private static int[] intTable;
	private static short[] shortTable2;
	private short[] shortBuffer;
	private byte mode;
	private byte subMode;
	private byte prevMode;
	private byte prevSubMode;
	private byte cellFlags;        // HUD layout id, also tested as a flag mask
	private byte cellMode;         // Frame offset of the target gem icon
	private int hits;              // Target count for the bonus panel
	private int tickCount;
	private int tickLimit;
	private long timeLimit;        // Full length of the time bar
	static int keyCode;
	static int keyRepeat;
	private Cell[][] cells;
	private byte[][] boardData;
	private int[][] cellValues;
	private int rows;
	private int cols;
	private int state;
	private byte phase;
	private int stepCounter;       // Slide-in / slide-out step (0-6)
	private int experience;
	private int gemSlotCount;
	private int hudSlide;          // Side panel slide offset (-5..5)
	private int gemMask;           // Bit per collected gem slot
	private int gemFrameBase;
	private int bonusCount2;       // Progress towards hits
	private long deadline;         // Remaining time
	private long elapsedMillis;
	private long bonusTime;
	private int frameCounter;
	private int selRow;
	private int selCol;
	private int scoreDelta;        // Pending score animation (negative while counting up)
	private int scoreDeltaStep;
	private int baseScore;
	private int comboCount;
	public static boolean soundEnabled;
	private int blueCount;
	private int countB;
	private boolean actionTriggered;
	private AnimSprite fontImage;
	private int gaugeLevel;
	private boolean timeWarning;   // Time bar is blinking
	private com.ea.sdk.Text textBuffer;
	private com.ea.sdk.Text timeText;
	private int textScroll;
	private int endState;
	private short[] wrappedLines;  // Wrapped message lines, [0] holds the line count
	private int lineCount;
	private static int enabledHints;       // Bitfield of hints that may be shown
	static int activeStateFlags;           // Bitfield of hints already shown
	private static int currentHint;
	private static boolean currentIsPopup;
	private static int currentScreenId;    // String id of the current hint
	private static com.ea.sdk.Text currentText;
	private boolean canPlayAnim;
	private int savedX;
	private int messageY;
	private int facing;
	private int animId;
	private int animFrame;
	private int anchorX;
	private int anchorY;
	private int phaseTimer;
	private int cellCol;
	private int cellRow;
	private int directionMask;
	private int listHeight;        // Height of the message box
	private boolean blinking;
	private int hintTimer;
	private static int hintStage;
	private static int queuedFlags;        // Bitfield of hints waiting in the queue
	private int[][] eventQueue;
	private int eventCount;
	private static int speechState;        // 0 idle, 1 start, 2 rising, 4 staying, 6 falling
	private com.ea.sdk.Text speechLine;
	private com.ea.sdk.Text speechLine2;
	private static int speechScore;
	private short[] easeTable;
	private short[] comboBonus;
	private short[] comboTextIds;
	private int lastSpeechScore;
	private int easeIndex;
	private int speechX;
	private int speechY;

	// vn: Renders every cell on the board.
	// vi: Vẽ từng ô của lưới.
	private void drawGrid() {
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				cells[i][j].draw();
			}
		}
	}

	// vn: Marks or clears the dirty flag on all sprites.
	// vi: Đánh dấu hoặc xóa cờ dirty trên tất cả sprite.
	private void setCellsDirty(boolean v) {
		for (int i = rows - 1; i >= 0; i--) {
			for (int j = 0; j < cols; j++) {
				cells[i][j].sprite.setDirty(v);
			}
		}
	}

	// vn: Queues a one-shot canvas-mode event.
	// vi: Xếp 1 sự kiện Canvas chế độ vào hàng đợi.
	private void queueEvent(int[] t) {
		// Only the dialog event type 0x400000 gets past this gate when hints are off; every other
		// type is dropped.
		if (GameCore.hintsEnabled() || t[0] == 0x400000) {
			int type = t[0];
			// A type already waiting is never queued twice. Its bit is set before the capacity
			// check, so a type that found no room still counts as queued until startState clears
			// the bit.
			if ((queuedFlags & type) == 0) {
				queuedFlags |= type;
				// The queue holds at most 9 entries (16 - 7).
				if (eventCount < 16 - 7) {
					eventQueue[eventCount] = t;
					eventCount++;
				}
			}
		}
	}

	// vn: Pops the head event and starts its in-game state.
	// vi: Lấy sự kiện đầu hàng đợi và khởi chạy state tương ứng.
	private void pollEvent() {
		if (eventCount > 0) {
			// Column and row are read before startState runs, because case 16 there positions the
			// hint on cells[cellRow][cellCol].
			cellCol = eventQueue[0][1];
			cellRow = eventQueue[0][2];
			startState(eventQueue[0][0], false);
			// Later entries shift down one slot so the queue stays first-in, first-out.
			for (int i = 0; i < eventCount - 1; i++) {
				eventQueue[i] = eventQueue[i + 1];
			}
			eventCount--;
		}
	}

	// vn: Opens a dialog with the given caption resource and Y position.
	private void showDialog(int index, int y) {
		currentScreenId = index;
		com.ea.sdk.Text s = new com.ea.sdk.Text();
		com.ea.sdk.TextRenderer.loadString(currentScreenId, s);
		showPopup(s, y);
	}

	// vn: Queues a dialog text for the popup window; -1 uses the default Y position.
	private void showPopup(com.ea.sdk.Text pattern, int y) {
		if (y == -1){
			messageY = Loadable.textY;
		}else{
			messageY = y;
		}
		
		// This must be set before queueing, because startState does not load a string for 0x400000
		// and shows currentText as it is.
		currentText = pattern;
		
		int[] eventArray = new int[3];
		// 0x400000 skips the hints-enabled and already-shown checks in startState, so the same
		// dialog can appear again.
		eventArray[0] = 0x400000;
		queueEvent(eventArray);
	}

	// vn: Begins an in-game state transition for the given flag.
	// vi: Bắt đầu chuyển tiếp state game-play theo cờ tương ứng.
	private void startState(int mask, boolean resumeLock) {
		if (GameCore.hintsEnabled() || mask == 0x400000) {
			// Clearing the queued bit first lets this type be queued again later, even when the
			// state is not started below.
			queuedFlags &= ~mask;
			// A hint that is not enabled, or was already shown, is skipped. Dialogs (0x400000) are
			// exempt.
			if ((enabledHints & mask) == 0 || (activeStateFlags & mask) != 0) {
				if (mask != 0x400000) return;
			}
			
			hintTimer = 0;
			activeStateFlags |= mask;
			
			if (!resumeLock) hintStage = 1;   
			else hintStage = 5; 
			
			blinking = false;
			currentHint = mask; 
			currentIsPopup = resumeLock; 
			
			applyState(5);
			animId = -1; 
			animFrame = 1; 
			phaseTimer = 0; 
			facing = 0;
			canPlayAnim = true;

			switch (currentHint) {
				case 0:
					currentScreenId = -1;
					break;
				case 2:
					currentScreenId = 451;
					messageY = Loadable.textY;
					break;
				case 4:
					currentScreenId = 452;
					messageY = Loadable.textY;
					break;

				case 8:
					currentScreenId = 453;
					animId = 0;
					anchorX = Loadable.timeBarX + 51;
					anchorY = 14;
					messageY = Loadable.textY - 40;
					break;
				case 16:
					currentScreenId = 454;
					messageY = Loadable.textY + 20;
					spawnSprites();
					// The previous selection's animation is reset before selRow and selCol move to
					// the new cell.
					cells[selRow][selCol].sprite.setAnimation(0);
					selCol = cellCol;
					selRow = cellRow;
					anchorX = cells[cellRow][cellCol].x;
					anchorY = cells[cellRow][cellCol].y;
					// The two centre columns turn the animation off. For example, with cols = 8
					// these are columns 4 and 3.
					if (selCol == (cols >> 1) || selCol == ((cols >> 1) - 1)) {
						canPlayAnim = false;
					}
					// The anchor moves 11 or 22 px from the cell origin towards the side given by
					// directionMask.
					switch (directionMask) {
					case 1:
						anchorX += 11;
						animId = 5;
						break;
					case 4:
						anchorX += 22;
						anchorY += 11;
						animId = 4;
						break;
					case 2:
						anchorX += 11;
						anchorY += 22;
						animId = 2;
						break;
					case 8:
						anchorY += 11;
						animId = 3;
						break;
					}
					break;
				case 524288:
					currentScreenId = 580;
					animId = 6;
					anchorX = 10;
					anchorY = GameCore.screenHeight - 18;
					messageY = Loadable.textY - 50;
					break;
				case 1048576:
					currentScreenId = 581;
					animId = 6;
					anchorX = 10;
					anchorY = GameCore.screenHeight - 18;
					messageY = Loadable.textY - 50;
					break;
				case 2097152:
					currentScreenId = 582;
					animId = 6;
					anchorX = 10;
					anchorY = GameCore.screenHeight - 18;
					messageY = Loadable.textY - 50;
					break;
				case 4096:
					currentScreenId = 462;
					animId = 6;
					anchorX = 10;
					anchorY = GameCore.screenHeight - 18;
					messageY = Loadable.textY - 50;
					break;
				case 16384:
					currentScreenId = 464;
					animId = 1;
					messageY = pickTextY();
					break;
				case 32768:
					currentScreenId = 576;
					animId = 1;
					messageY = Loadable.textY;
					break;
				case 65536:
					currentScreenId = 577;
					animId = 1;
					messageY = Loadable.textY;
					break;
				case 131072:
					currentScreenId = 578;
					animId = 1;
					messageY = pickTextY();
					break;
				case 262144:
					currentScreenId = 579;
					animId = 1;
					messageY = pickTextY();
					break;
				case 32:
					currentScreenId = 455;
					animId = 1;
					messageY = pickTextY();
					phaseTimer = 0;
					break;
				case 64:
					currentScreenId = 456;
					animId = 0;
					anchorX = 53;
					anchorY = 17;
					messageY = Loadable.textY - 40;
					break;
				case 128:
					currentScreenId = 457;
					animId = 0;
					anchorX = 13;
					anchorY = 12;
					messageY = Loadable.textY - 40;
					break;
				case 256:
					currentScreenId = 458;
					animId = 0;
					anchorX = 57;
					anchorY = 22;
					messageY = Loadable.textY;
					break;
				case 512:
					currentScreenId = 459;
					animId = 1;
					messageY = Loadable.textY;
					break;
				case 1024:
					currentScreenId = 460;
					animId = 1;
					messageY = Loadable.textY;
					break;
				case 2048:
					currentScreenId = 461;
					animId = 1;
					messageY = Loadable.textY;
					break;
				default:
					messageY = Loadable.textY;
					break;
			}
			// The figure faces the other way when its anchor is left of the screen centre.
			if (animId != -1 && anchorX < (GameCore.screenWidth >> 1)) {
				facing = 1;
			}
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
			if (currentHint != 0x400000) {
				com.ea.sdk.TextRenderer.loadString(currentScreenId, currentText);
			} else {
				canPlayAnim = false;
			}
			// i is the lowest y the box may reach. It is 30 px above the anchor when the message
			// sits above an animated anchor, otherwise the screen bottom.
			int i = 0;
			if (messageY <= anchorY) {
				if (animId != -1) {
					i = anchorY - 30;
				} else {
					i = GameCore.screenHeight;
				}
			} else {
				i = GameCore.screenHeight;
			}
			if (messageY - 165 < 0) {
				canPlayAnim = false;
			}
			// The first wrap only counts lines. The box height is then clamped to fit above i, and
			// the text is wrapped again into the clamped height. The 10 * 2 and 20 are the top and
			// bottom padding.
			wrappedLines = GameCore.wrapText(Loadable.textWidth - 10 * 2, (i - (10 * 2 + messageY)), null, currentText,
					-1, 3, false, -1);
			lineCount = wrappedLines[0];
			// For example, 3 lines at a line height of 12 give a box 56 px tall.
			listHeight = lineCount * com.ea.sdk.TextRenderer.getFontHeight() + 20;
			if (messageY + listHeight > i) {
				listHeight = i - (10 * 2 + messageY);
			}
			wrappedLines = GameCore.wrapText(Loadable.textWidth - 10 * 2, listHeight - 20, null, currentText,
					-1, 3, false, -1);
		}
	}

	// Moves the message up when its anchor lies in the lower half of the screen.
	private int pickTextY() {
		int i = Loadable.textY;
		if (anchorY - 30 > (GameCore.screenHeight >> 1)){
			i = Loadable.textYHigh;
		}
		return i;
	}

	// vn: Drives in-game state progression after a state finishes.
	// vi: Đẩy tiến trình state sau khi state hiện tại kết thúc.
	private void advanceState() {
		switch (currentHint) {
		// These hints chain: 2 to 4 to 8 to 16, and 32 to 64 to 128.
		case 8:
			startState(0x10, false);
			break;

		case 2:
			startState(0x4, false);
			break;

		case 4:
			startState(0x8, false);
			break;

		case 64:
			startState(0x80, false);
			break;

		case 32:
			startState(0x40, false);
			break;

		default:
			// Any other hint ends by starting the next queued event; with an empty queue, hint
			// mode ends.
			if (eventCount > 0) {
				pollEvent();
			} else {
				hintStage = 0;
				savedX = Loadable.textWidth;
				applyState(0x4);
			}
			break;
		}
	}

	// vn: Advances the combo counter and triggers a speech on milestone counts.
	// vi: Tăng bộ đếm combo và kích hoạt phát câu thoại.
	private void tickPopupTimer() {
		comboCount += 1;
		if (mode != 2 && endState == -1) {
			int count = comboCount;
			com.ea.sdk.Text line = null;
			com.ea.sdk.Text prompt1 = null;
			boolean flag = false;
			int index = 0;
			GameCanvas g = this;
			// Below 70, every 5th combo is a milestone; from 70 to 140, every 10th. Above 140
			// there is none. The index is always count / 5, so count 80 uses entry 16 and the
			// tables need entries up to 28.
			if (count < 70) {
				flag = count % 5 == 0;
				index = count / 5;
			} else if (count <= 140) {
				flag = count % 10 == 0;
				index = count / 5;
			}

			if (flag) {
				short textId = g.comboTextIds[index];
				// An id of -2 means no text, but the speech still starts below and can carry the
				// bonus score.
				if (textId != -2) {
					line = new com.ea.sdk.Text(30, 0);
					
					com.ea.sdk.TextRenderer.loadString(textId, line);
					// String 597 takes the count as a number. Any other line gets string 598 as
					// its second line.
					if (textId == 597) {
						line = line.formatNumber(count);
					} else {
						prompt1 = new com.ea.sdk.Text();
						com.ea.sdk.TextRenderer.loadString(598, prompt1);
					}
				}
				com.ea.sdk.Text large = line;
				com.ea.sdk.Text prompt = prompt1;
				int count3 = count;
				g = this;
				int bonus = 0;
				// The same milestone test is repeated to look up the bonus. The table holds
				// thousands, so an entry of 3 awards 3000.
				if (count3 < 70) {
					flag = count3 % 5 == 0;
					index = count3 / 5;
				} else if (count3 <= 140) {
					flag = count3 % 10 == 0;
					index = count3 / 5;
				}
				if (flag) {
					bonus = g.comboBonus[index];
				}
				g.startSpeech(large, prompt, bonus * 1000);
			}
		}
	}

	// vn: Triggers a speech popup with an optional score.
	// vi: Bật hộp thoại (speech) kèm điểm thưởng.
	private void startSpeech(com.ea.sdk.Text line, com.ea.sdk.Text line2, int score) {
		// A new speech is ignored while one is still showing.
		if (speechState == 0) {
			speechLine = line;
			speechLine2 = line2;
			speechState = 0x1;
			if(score > 0) {
				speechScore = score;
				return;
			}
			speechScore = 0;
		}
	}

	// vn: Per-frame update of speech bubble animation state.
	// vi: Cập nhật từng frame của trạng thái animation hộp thoại.
	private void updateSpeech() {
		if (speechState != 0) {
			switch (speechState) {
			case 0x1: {
				// The bubble goes 88 px from the selected cell, on the opposite half of the
				// screen.
				if (cells[selRow][selCol].y > GameCore.screenHeight >> 1) {
					speechY = cells[selRow][selCol].y - 88;
				} else {
					speechY = cells[selRow][selCol].y + 88;
				}
				speechX = GameCore.screenWidth + 40;
				// Once the game has ended, a starting speech is cancelled instead of shown.
				if (endState == -1) {
					speechState = 0x2;
				} else {
					speechX = -40;
					speechState = 0;
					speechLine = null;
				}
				easeIndex = 0;
				break;
			}
			case 0x2: {
				if (easeIndex < easeTable.length) {
					// easeTable holds percentages of the travel distance. For example, with
					// screenWidth 240 and an entry of 50, x = Loadable.speechX + 80.
					speechX = Loadable.speechX + ((GameCore.screenWidth >> 1) + 40) * easeTable[easeIndex] / 100;
					easeIndex++;
				} else {
					// easeIndex is left on the last entry so the falling phase walks the table
					// backwards.
					easeIndex = easeTable.length - 1;
					speechX = Loadable.speechX;
					speechState = 0x4;
				}
				break;
			}
			case 0x4: {
				// The score is handed to a single effect and then zeroed, so it is awarded once.
				if (speechScore != 0) {
					BattleEffect effect = new BattleEffect();
					effect.init(11, 19, speechX - 25, (speechY + com.ea.sdk.TextRenderer.getFontHeight() - 4), 33, 7, speechScore);
					addEffect(effect);
					lastSpeechScore = speechScore;
					speechScore = 0;
				}
				speechState = 0x6;
				break;
			}
			case 0x6: {
				if (easeIndex > 0){
					// The minus sign makes the bubble leave towards the left edge.
					speechX = Loadable.speechX - ((GameCore.screenWidth >> 1) + 40) * easeTable[easeIndex] / 100;
					easeIndex--;
				}else{
					speechX = -40;
					speechState = 0;
					speechLine = null;
				}
				break;
			}
			}
		}
	}

	// vn: Draws the speech bubble band and its text.
	// vi: Vẽ từng đoạn text của bong bóng nói.
	private void drawBoard(com.ea.sdk.Graphics2 g) {
		switch (speechState) {
			case 0x2: // rising
			case 0x4: // staying
			case 0x6: // falling
			{
				
				g.setColor(0x3E0000);
				if (speechLine == null) {
					// The band is easeIndex px tall and centred on speechY + 32. With text, it is
					// raised 15 px.
					g.fillRect(0, speechY + 32 - (easeIndex >> 1), (GameCore.screenWidth),
							easeIndex);
				} else {
					g.fillRect(0, speechY + 32 - 15 - (easeIndex >> 1), (GameCore.screenWidth),
							easeIndex);
				}
				int textY = speechY;
				com.ea.sdk.TextRenderer.setFont(GameCore.fonts[5]);
				if (speechLine != null) {
					if (speechLine2 != null) {
						g.setColor(0xff0000);
						// Two lines are shifted up half a line so the pair is centred on speechY.
						// Anchor 0x11 is HCENTER | TOP.
						textY -= (com.ea.sdk.TextRenderer.getFontHeight() >> 1);
						com.ea.sdk.TextRenderer.drawText(speechLine, speechX, textY, 0x11);
						textY += com.ea.sdk.TextRenderer.getFontHeight();
						com.ea.sdk.TextRenderer.drawText(speechLine2, speechX, textY, 0x11);
					} else {
						g.setColor(0xff0000);
						com.ea.sdk.TextRenderer.drawText(speechLine, speechX, textY, 0x11);
					}
				}
				if (speechScore != 0) {
					textY += (com.ea.sdk.TextRenderer.getFontHeight() - 4);
					if (speechLine == null && speechLine2 == null) {
						textY = speechY + 32 - 8;
					}
					GameCore.drawNumber((long) (speechScore), (speechX - 25), textY);
				}
				System.out.println(speechLine + "m_sdkStringSpeech");
			}
		}
	}

	// vn: Draws the HUD panels selected by cellFlags.
	private void drawHud() {

		com.ea.sdk.Graphics2 g = FrameSet.getGraphics();
		FrameSet frame15 = AssetTable.frameSets[15];
		int offsetY = 0;
		int offsetX = 0;
		int slideOffset = 0;

		// Entering (state 3, phase 4), the offsets shrink to zero as stepCounter reaches 6;
		// leaving (state 11, phase 5), they grow with stepCounter. At step 2 of the entry, offsetX
		// = -44.
		if (state == 3 && phase == 4) {
			offsetX = -11 * (6 - stepCounter);
			offsetY = -3 * (6 - stepCounter);
			slideOffset = Loadable.slideStep * (6 - stepCounter);
		} else if (state == 11) {
			int step = phase == 5 ? stepCounter : 0;
			offsetX = -11 * step;
			offsetY = -3 * step;
			slideOffset = Loadable.slideStep * step;
		}

		if (testFlagMask(cellFlags, 8192)) {
			// Score panel background
			frame15.drawFrame(0, -1 + offsetX, 2, 0);

			// A negative scoreDelta counts up towards zero, so the displayed score rolls up to
			// baseScore. The colour alternates every 2 frames.
			if (scoreDelta < 0) {
				scoreDelta += scoreDeltaStep; 
				if (scoreDelta > 0) {
					scoreDelta = 0;
					scoreDeltaStep = 0;
				}
				if ((frameCounter % 4) < 2) {
					g.setColor(0xFFCF00);
				} else {
					g.setColor(0xFF6300);
				}
				g.fillRect(32, 6, 55, 10);
			}

			GameCore.drawNumber(((long) (baseScore + scoreDelta)), 33 + offsetX, 7);

			// Combo counter and gauge
			if (comboCount > 0) {
				frame15.drawFrame((comboCount % 6) + 3, -1, 2, 0);
				if (actionTriggered) {
					fontImage.draw(-1, 2, 0);
				}
				long value = comboCount;
				int digitX = 13;
				int digitY = 12;
				long value2 = value;
				// Center the digits around x = 13.
				char[] chars = String.valueOf(value).toCharArray();
				FrameSet digitsFrame = AssetTable.frameSets[18];
				// Below 100, the trailing glyph 11 counts as one more character when centring. For
				// value 7, charsLength = 2, so the digits start one digit width left of x = 13.
				int charsLength = chars.length + (value2 < 100 ? 1 : 0);
				int halfLength = charsLength >> 1;
				int digitWidth = digitsFrame.frameWidths[0] & 0xff;
				digitX -= (halfLength * digitWidth) + ((digitWidth >> 1) * (charsLength % 2));
				for (int idx = 0; idx < chars.length; idx++) {
					int digit = chars[idx] - '0';
					int width = digitsFrame.frameWidths[digit] & 0xff;
					digitsFrame.drawGlyph(digit, digitX, digitY, 0);
					digitX += width;
				}
				if (value2 < 100) {
					digitsFrame.drawGlyph(11, digitX, digitY, 0);
				}
				// The clip limits the gauge to x 30..83 even though the fill starts at 20. The old
				// clip is restored so later drawing is unaffected.
				int barWidth = gaugeLevel * 12 / 10;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.setClip(30, 19, 54, 6);
				g.setColor(0xFF7800);
				g.fillRect(20, 19, barWidth, 6);
				g.setColor(0xFFF6D4);
				g.fillRect(20, 20, barWidth, 1);
				g.setColor(0xFFB757);
				g.fillRect(20, 21, barWidth, 3);
				g.setColor(0xFF7800);
				g.fillRect(20, 22, barWidth, 1);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		} else if (testFlagMask(cellFlags, 4)) {
			int leftFrame = 12;
			int rightFrame = 14;
			if (state == 3) {
				hudSlide = 0;
			} else if (soundEnabled) {
				leftFrame = 12;
				rightFrame = 15;
				// The panels move 3 px per frame and are then held at -5 or 5.
				if (hudSlide > -5) {
					hudSlide -= 3;
				} else {
					hudSlide = -5;
				}
			} else {
				leftFrame = 13;
				rightFrame = 14;
				if (hudSlide < 5) {
					hudSlide += 3;
				} else {
					hudSlide = 5;
				}
			}

			int leftX = -17 + hudSlide;
			int rightX = 267 + hudSlide;
			int leftNumberX = leftX + 25;
			int rightNumberX = rightX + 10;
			FrameSet sideFrame = AssetTable.frameSets[88];
			sideFrame.drawFrame(0, leftX + 30, 60, 0);
			// The first matching flag picks the right-hand panel art. Without one, frame set 88 is
			// reused.
			if (testFlag(cellFlags, 1024)) {
				sideFrame = AssetTable.frameSets[89];
			} else if (testFlag(cellFlags, 2048)) {
				sideFrame = AssetTable.frameSets[90];
			} else if (testFlag(cellFlags, 4096)) {
				sideFrame = AssetTable.frameSets[91];
			}
			sideFrame.drawFrame(0, rightX - 15, 60, 0);
			frame15.drawFrame(leftFrame, leftX, 130, 0);
			frame15.drawFrame(rightFrame, rightX, 130, 0);
			GameCore.drawNumber((long) (blueCount), leftNumberX, 145);
			GameCore.drawNumber((long) (countB), rightNumberX, 145);
		}

		// Experience panel
		if (testFlag(cellFlags, 8)) {
			frame15.drawFrame(2, Loadable.scoreX + slideOffset, 2, 0);
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);

			FrameSet xpFrame = AssetTable.frameSets[52];
			xpFrame.drawFrame(0, Loadable.xpIconX + slideOffset, 4, 0);
			String a = ": ";
			com.ea.sdk.Text xpText = new com.ea.sdk.Text(new String(a + experience));
			com.ea.sdk.TextRenderer.drawText(xpText, Loadable.xpTextX + slideOffset, 5, 20);
		}

		// Gem slots
		if (testFlag(cellFlags, 64)) {
			frame15.drawFrame(1, Loadable.gemPanelX + slideOffset, 1, 0);
			int frameID = 45 + gemFrameBase;
			for (int i3 = 0; i3 < gemSlotCount; i3++) {
				FrameSet frameEff = AssetTable.frameSets[frameID + i3];
				if ((gemMask & (1 << i3)) != 0) {
					frameEff.drawFrame(9, Loadable.gemPanelX + 7 + slideOffset, 5, 0);
				} else {
					frameEff.drawFrame(28, Loadable.gemPanelX + 7 + slideOffset, 5, 0);
				}
			}
		}

		// Bit 9 - goal panel
		if (testFlag(cellFlags, 512)) {
			FrameSet frame = AssetTable.frameSets[15];
			int slide = 0;
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);

			// Start position depends on the layout; layouts 9, 10 and 12 are right-aligned.
			int panelX = Loadable.scoreX;
			if (cellFlags == 9) {
				com.ea.sdk.TextRenderer.loadString(446, textBuffer);
				// Right-aligned layouts end 30 px beyond the label width from the right screen
				// edge.
				panelX = GameCore.screenWidth - (com.ea.sdk.TextRenderer.getTextWidth(textBuffer) + 30);
			} else if (cellFlags == 0xa) {
				com.ea.sdk.TextRenderer.loadString(474, textBuffer);
				panelX = GameCore.screenWidth - (com.ea.sdk.TextRenderer.getTextWidth(textBuffer) + 30);
			} else if (cellFlags == 0xc) {
				com.ea.sdk.TextRenderer.loadString(475, textBuffer);
				panelX = GameCore.screenWidth - (com.ea.sdk.TextRenderer.getTextWidth(textBuffer) + 30);
			}
			// k is one sixth of the distance to bonusPanelX, so at step 6 the panel ends near
			// bonusPanelX, within integer rounding.
			int k = (Loadable.bonusPanelX - panelX) / 6;
			// Slide along with the HUD animation
			if ((state == 3) && (phase == 4)) {
				slide = k * (6 - stepCounter);
			} else if (state == 11) {
				int step = phase == 5 ? stepCounter : 0;
				slide = k * step;
			}

			frame.drawFrame(2, panelX + slide, 2, 0);

			if (cellFlags == 9) {

				com.ea.sdk.Text str = new com.ea.sdk.Text(20, 0);
				str.append(textBuffer);
				// The remaining count never goes below zero.
				int left = hits - bonusCount2 > 0 ? hits - bonusCount2 : 0;
				String a2 = " ";
				str.append(new com.ea.sdk.Text(a2 + left));
				com.ea.sdk.TextRenderer.drawText(str, panelX + slide + 9, 5, 20);

			} else if (cellFlags == 0xb) {

				FrameSet targetFrame = AssetTable.frameSets[45 + cellMode];
				targetFrame.drawFrame(0, panelX + slide + 8, 4, 0);
				// Progress shown never exceeds the target.
				int done = bonusCount2 > hits ? hits : bonusCount2;
				String a3 = ": ";
				String a4 = " / ";
				com.ea.sdk.Text progressText = new com.ea.sdk.Text(new String(
						a3 + done + a4 + hits));
				com.ea.sdk.TextRenderer.drawText(progressText, Loadable.xpTextX + slide, 5, 20);

			} else if (cellFlags == 0xa) {

				com.ea.sdk.Text str = new com.ea.sdk.Text(20, 0);
				str.append(textBuffer);
				int left = hits - bonusCount2 > 0 ? hits
						- bonusCount2 : 0;
				String a5 = " ";
				str.append(new com.ea.sdk.Text(a5 + left));
				com.ea.sdk.TextRenderer.drawText(str, panelX + slide + 9, 5, 20);

			} else if (cellFlags == 0xc) {

				com.ea.sdk.Text str = new com.ea.sdk.Text(20, 0);
				str.append(textBuffer);
				int left = hits - bonusCount2 > 0 ? hits - bonusCount2 : 0;
				String a6 = " ";
				str.append(new com.ea.sdk.Text(a6 + left));
				com.ea.sdk.TextRenderer.drawText(str, panelX + slide + 9, 5, 20);

			}

		}

		// Bit 14 - timer panel and time bar
		if (testFlag(cellFlags, 16384)) {
			// One hourglass empties per started minute. At 130 s elapsed, (129 / 60) = 2, leaving
			// 3. Java division truncates towards zero, so 0 s also gives 5.
			short slots = (short) (5 - (int) (((elapsedMillis / 1000) - 1) / 60));
			if (slots < 1) {
				slots = 0;
			}
			// In state 4, the display blinks during the last 5 s of each minute. (deadline / 125)
			// & 2 toggles every 250 ms.
			boolean blinkOn = (state == 4)
					& ((((elapsedMillis / 1000) % 60) >= 55) && (((deadline / 125) & 2) == 0));

			frame15.drawFrame(16, Loadable.timerIconX + slideOffset, 2, 0);
			// The time text is hidden in the blink-off phase, except when no hourglass is left.
			if (!blinkOn || (slots == 0)) {
				GameCore.drawString(timeText.toString(), Loadable.timerTextX + slideOffset, (2 * 10));
			}
			FrameSet frame3 = AssetTable.frameSets[9];
			for (int a7 = (0); a7 < 5; a7++) {
				frame3.drawFrame(20, Loadable.hourglassX + slideOffset + a7
						* 13 + 3, 5, 0);
				if (a7 < slots) {
					frame3.drawFrame(21, Loadable.hourglassX + slideOffset + a7
							* 13 + 3, 5, 0);
				}
				if (a7 == (slots - 1)) {
					if (blinkOn) {
						frame3.drawFrame(20, Loadable.hourglassX + slideOffset + a7
								* 13 + 2, 5, 0);
					}
				}
			}

			FrameSet frameLifeBarBg = AssetTable.frameSets[16];
			frameLifeBarBg.drawFrame(0, Loadable.timeBarX, offsetY + 5, 0);
			// timeLimit must be non-zero. The bar is at most 84 px, drawn in 2 px segments; half
			// the time left gives 42 px, or 21 segments.
			int barLength = (int) (84 * deadline / timeLimit);
			if (barLength < 0) {
				barLength = 0;
			}
			if (barLength > 0) {
				int max = barLength >> 1;
				int frameLife;
				// Under 5 s left, outside state 3, the bar flashes frame 20 every 250 ms, and
				// timeWarning follows the flash.
				if (state != 3 && ((deadline - 5000) < 0) && (((deadline / 125) & 2) == 0)) {
					frameLife = 20;
					timeWarning = true;
				} else {
					frameLife = 18;
					timeWarning = false;
				}
				int barX = Loadable.timeBarX + 10;
				int barY = offsetY + 9;
				for (int i4 = 0; i4 < max; i4++) {
					frameLifeBarBg.drawFrame(frameLife, barX, barY, 0);
					barX += 2;
				}
				// Bonus time is drawn backwards from the end of the main bar, with one extra
				// segment.
				if (bonusTime > 0) {
					barLength = (int) (84 * bonusTime / timeLimit);
					if (barLength < 0) {
						barLength = 0;
					}
					max = (barLength >> 1) + 1;
					frameLife = 19;
					for (int i5 = 0; i5 < max; i5++) {
						frameLifeBarBg.drawFrame(frameLife, barX, barY, 0);
						barX -= 2;
					}
				}
			}
		} else {
			// Status bars appear only when the timer panel is absent.
			if (testFlag(cellFlags, 128)) {
				paintStatusBars();
			}
		}
	}
}
