package unnamed;

import javax.microedition.lcdui.Canvas;

// Canvas of the game screen: slide-in animation, score gauge and the drawing of each game state.
public final class GameCanvas extends Canvas implements Runnable {

	private boolean active;
	private static short[] layoutTable;
	private static int[] valueTable;
	private byte mode;
	private byte cursorIndex;
	private boolean dirty;
	private byte cursorX;
	private byte cursorY;
	private byte animTick;
	private byte animFrame;
	private byte cellFlags;
	private int energy;
	private int labelId;
	private int animTicks;
	private int boardCenter;
	static int originX;
	static int originY;
	private Cell[][] cells;
	private int rows;
	private int cols;
	private int[] counters;
	private int pendingCount;
	private int state;
	private int difficulty;
	private byte phase;
	private int introTimer;
	private int stepCounter;
	private int totalPoints;
	private int bestMoves;
	private static int pageIndex;
	private static int entryCount;
	private int[] keyCodes;
	private int[] keyRepeats;
	private int hintX;
	private int animMode;
	private int animStage;
	private int animDirection;
	private int animOffsetY;
	private int animStep2;
	private int animColor;
	private int idleCount;
	private int animPosX;
	private int animVelX;
	private int animTimer;
	private byte alertKind;
	private byte fadeDir;
	private long flashTime;
	private long animTime;
	private Sequencer dialog;
	private int boardOffsetY;
	private int boardHeight;
	private int baseScore;
	private int flashA;
	private int flashB;
	public static boolean soundEnabled;
	private boolean isMulti;
	private int helpX;
	private int helpY;
	private com.ea.sdk.Text titleText;
	private byte actionKind;
	private int gaugeLevel;
	private long gameStart;
	private boolean blinkOn;
	private static final int[] menuIds;
	private int[] bonusItemIds;
	private String[] bonusNames;
	private int menuFirst;
	private int menuLast;
	private com.ea.sdk.Text textBuffer;
	private short[] menuItems;
	private short[] hudLayout;
	private com.ea.sdk.Text hintText;
	private int cursorState;
	private short[] infoTiles;
	private com.ea.sdk.Sprite midiPlayer;
	private com.ea.sdk.Graphics2 currentSheet;
	private com.ea.sdk.Text detailText;
	private short[] iconTiles;
	private short[] bonusTiles;
	static int activeStateFlags;
	private static int currentKey;
	private static com.ea.sdk.Text currentText;
	private boolean canPlayAnim;
	private int savedX;
	private int messageY;
	private int facing;
	private int animId;
	private int animFrame3;
	private int anchorX;
	private int anchorY;
	private int cellCol;
	private int cellRow;
	private int fallSpeed;
	private int listHeight;
	private boolean blinking;
	private int frameCounter2;
	private static int bestLevel;
	private short[] scoreSteps;
	private short[] multiplierSteps;

	/**
	 * Stage 2 keeps the current animStage and mode 4 keeps the current animMode, so either half
	 * can be changed alone. Entering stage 1 also applies state 17.
	 */
	private void setAnimation(final int mode, final int stage) {
		if(stage != 2) {
			this.animStage = stage;
			if(this.animStage == 1) {
				applyState(17);
			}
		}
		if(mode != 4) {
			com.ea.sdk.TextRenderer.setFont(Game.fonts[5]);
			this.animMode = mode;
			animTimer = 0;
			switch(this.animMode) {
			default:
				break;
			case 1:
				animPosX = 0;
				// The slide-in covers half the screen in three ticks. On a 240 px screen animVelX
				// is 40, so starting from 0 it reaches 120, the centre, after three moves. With
				// hintX 0 it starts at the right edge and moves left.
				animVelX = (Game.screenWidth >> 1) / 3;
				if(hintX == 0) {
					animVelX = -animVelX;
					animPosX = Game.screenWidth; }
				animOffsetY = 0;
				if(animDirection == 1) {
					animColor = 3342336;
					animStep2 = 3; }
				else if(animDirection == 2) {
					animColor = 3342336;
					animStep2 = 6; }
				break;
			case 2:
				animPosX = Game.screenWidth >> 1;
				animVelX = 0;
				animStep2 = 0;
				break;
			case 3:
				animPosX = Game.screenWidth >> 1;
				// The slide-out moves a third of the screen per tick, so from the centre it leaves
				// the screen within the three moves before mode 0.
				animVelX = Game.screenWidth/3;
				if(hintX == 0){
					animVelX = -animVelX;	}
				if(animDirection == 1) {
					// Negative steps shrink animOffsetY while sliding out. updateAnimation clamps
					// it at 0.
					animStep2 = -3; }
				else if(animDirection == 2) {
					animStep2 = -6;
					animColor = 3342336; }
				break; }
		}
	}

	/**
	 * Advances one tick: mode 1 slides in, 2 holds, 3 slides out and 0 idles. Modes 1 and 3 switch
	 * on the fourth tick.
	 */
	private void updateAnimation() {
		if(this.animMode != 0) {
			++animTimer;
			if(this.animMode == 1) {
				// The timer is checked before this tick's move, so three moves happen before the
				// switch to the centred hold.
				if(animTimer > 3) {
					setAnimation(2, 2); }
			}
			else if(this.animMode == 3) {
				if(animTimer > 3) {
					if(this.hintX == 1 || this.hintX == 3) {
						applyState(10); }
					setAnimation(0, 2); }
			}
			else if(this.animMode == 2) {
				// The hold never times out while animStage is 1 or state is 11. In that case only
				// a key ends it.
				if(animStage != 1 && this.state != 11) {
					// animDirection 3 holds for 15 ticks, the others for 5.
					int holdFrames = (this.animDirection == 3) ? 15 : 5;
					if(animTimer > holdFrames) {
						setAnimation(3, 2); }
				}
				if(this.animDirection == 2) {
					animStep2 = 0;
					// The pulse changes every two ticks over a five-step cycle, ten ticks in all.
					switch((animTimer >> 1) % 5) {
					case 0:
					case 3:
						animColor = 4194304;
						animOffsetY = 16;
						break;
					case 1:
					case 2:
						animColor = 3342336;
						animOffsetY = 14;
						break;
					case 4:
						animColor = 4724480;
						animOffsetY = 18;
						break; } }
			}
			if(animStage == 1 && animMode != 3) {
				// The first two key masks dismiss with idleCount 0. The third dismisses with
				// idleCount 1.
				if(!com.ea.sdk.Keys.isPressed(4112) && !com.ea.sdk.Keys.isPressed(32)) {
					if(com.ea.sdk.Keys.isPressed(524352)) {
						setAnimation(3, 2);
						this.idleCount = 1; }
				}
				else {
					setAnimation(3, 2);
					this.idleCount = 0; }
			}
			// This move still applies on the tick that switched modes, using whatever animVelX the
			// new mode left.
			animPosX += animVelX;
			animOffsetY += animStep2;
			if(animOffsetY < 0) {
				animOffsetY = 0; }
		}
	}

	private void setDialogAction(final byte alertKind) {
		this.alertKind = alertKind;
		if(this.alertKind != 0) {
			if(this.alertKind == 1) {
				animTime = 0L;
				Game.selectLevel((short)7, -1);

			}
			else if(this.alertKind == 2) {
				Game.playSound(16);
				dialog.start(Resources.frameSets[13], 0, true, false, false);
			}
		}
	}

	private void resetTimer(final byte fadeDir) {
		this.fadeDir = fadeDir;
		flashTime = 0L;
	}

	private void setGaugeAction(final byte actionKind) {
		// Gauge actions are ignored unless hasFlagSet reports 8192 on cellFlags, the same guard
		// updateGauge uses.
		if(!hasFlagSet(cellFlags, 8192)) {
			return;
		}
		this.actionKind = actionKind;
		if(this.actionKind == 0) {
			gameStart = 0L;
			gaugeLevel = 0;
		}
		else if(this.actionKind == 1) {
			gameStart = 0L;
			gaugeLevel = 54;
		}
		else if(this.actionKind == 3) {

		}
		else if(this.actionKind == 2) {
			try {

				// flashA keeps the highest flashB seen, and it is raised before anything here can
				// throw.
				if(flashA < flashB) {
					flashA = flashB;
				}
				int combo = flashB;
				int skip = 0;
				int multiplierIndex = 0;
				int stepIndex = 0;
				// The combo selects two table entries. Below 70, multiples of 5 score nothing,
				// multiplierIndex = combo / 5 and stepIndex = combo % 5, so 23 gives scoreSteps[3]
				// * multiplierSteps[4]. From 70 to 140, multiples of 10 score nothing and
				// stepIndex = combo % 10, so 85 gives scoreSteps[5] * multiplierSteps[17]. Above
				// 140 both indices stay 0.
				if(combo < 70) {
					if(combo % 5 == 0) {
						skip = 1;
					}
					multiplierIndex = combo / 5;
					stepIndex = combo % 5;
				}
				else if(combo <= 140) {
					if(combo % 10 == 0) {
						skip = 1;
					}
					multiplierIndex = combo / 5;
					stepIndex = combo % 10;
				}
				int bonus;
				if(skip != 0) {
					bonus = 0;
				}
				else {
					// The lookups reach multiplierSteps[28] and scoreSteps[9]. If one throws, the
					// catch only prints, so baseScore, actionKind, gaugeLevel and flashB keep
					// their old values.
					bonus = scoreSteps[stepIndex] * multiplierSteps[multiplierIndex];
				}
				int points = bonus;
				baseScore = baseScore + points;
				// A bonus of 200 sets boardOffsetY to -200 and boardHeight to 50.
				boardOffsetY = -points;
				boardHeight = points >> 2;
				// -1 matches no branch in updateGauge, so the gauge stays still until another
				// action is set.
				this.actionKind = -1;
				gaugeLevel = 0;
				flashB = 0;
			}
			catch(Exception e) {
				System.out.println("buffer over eeeeeeee:" + e);
			}
			return;
		}
	}

	private void updateGauge(final long b) {
		if(!hasFlagSet(cellFlags, 8192)) {
			return;
		}
		try {

			if(actionKind == 0 && gameStart != 4000L) {
				if(gameStart < 4000L) {
					gameStart += 1000L;
				}
				else {
					gameStart = 4000L;
				}
				// The gauge fills over four calls: 1000, 2000, 3000 and 4000 give gaugeLevel 13,
				// 27, 40 and 54. b is not used here.
				gaugeLevel = (int)(gameStart * 54L / 4000L);;
			}
			else if(actionKind == 1) {
				// On difficulty 1 the drain moves 1000 per call, four calls in all. Otherwise it
				// moves by b, so b = 250 drains over 16 calls.
				int fastStep = (difficulty == 1) ? 1000 : 0;
				gameStart += (fastStep != 0) ? 1000L : b;
				if(gameStart > 4000L) {
					gameStart = 4000L;
				}
				gaugeLevel = (int)(54L - gameStart * 54L / 4000L);
				// Emptying the gauge awards the bonus in the same call.
				if(gameStart >= 4000L) {
					setGaugeAction((byte)2); }
			}
			else if(actionKind == 3) {

				// gaugeLevel is computed before gameStart drops, so it lags one step behind. Once
				// gameStart is no longer above 0 the gauge snaps back to full.
				gaugeLevel = (int)(54L - gameStart * 54L / 4000L);
				if(gameStart > 0L) {
					gameStart -= 1000L;
				}
				else {
					gameStart = 0L;
					gaugeLevel = 54;
				}
			}
		}
		catch(Exception ex) { }
	}

	/**
	 * Draws the current state onto currentSheet, then copies midiPlayer onto g. Every state that
	 * does not set footerDrawn gets the footer at the end.
	 */
	public final void renderState(final com.ea.sdk.Graphics2 g) {
		com.ea.sdk.TextRenderer.setGraphics(currentSheet);
		FrameSet.setGraphics(currentSheet);
		// Set when a state has already drawn the footer itself.
		boolean footerDrawn = false;
		switch(state) {
		case 2: {
			// Loading screen with a progress bar filled in 16 steps.
			currentSheet.setColor(0);
			currentSheet.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			Game.showHint(true);
			com.ea.sdk.TextRenderer.setFont(Game.fonts[3]);
			final int panelWidth = Game.screenWidth - 8;
			final int panelHeight = Game.screenHeight - 32 - 15 - 12 - 40;
			Game.drawPanel(currentSheet, 4, 52, panelWidth, panelHeight, hudLayout, titleText, hintText, 0, 3, 2758406, 11769119, 0, isMulti, helpX, true, false);
			final int barY = Game.screenHeight - 15 - 12 - 10;
			currentSheet.setColor(11769119);
			currentSheet.drawRect(4, barY, panelWidth, 12);
			currentSheet.drawRect(4 + 1, barY + 1, panelWidth - 2, 12);
			final int barWidth = panelWidth - 5;
			// Each of the 16 steps adds barWidth / 16, and the last step fills barWidth outright
			// to take up the remainder. On a 240 px screen barWidth is 227 and each step is 14, so
			// step 15 reaches 210 and step 16 jumps to 227.
			int fillWidth = (introTimer + 1) * (barWidth / 16);
			if(introTimer + 1 == 16) {
				fillWidth = barWidth;
			}
			currentSheet.fillRect(4 + 2 + 1, barY + 3, fillWidth, 8);
			// The loading text is hidden on the final step.
			if(introTimer + 1 != 16) {
				final com.ea.sdk.Text text = new com.ea.sdk.Text("");
				com.ea.sdk.TextRenderer.setFont(Game.fonts[3]);
				com.ea.sdk.TextRenderer.loadString(6, text);
				com.ea.sdk.TextRenderer.drawText(text, Game.screenWidth >> 1, Game.screenHeight - com.ea.sdk.TextRenderer.getFontHeight() - 1, 17);
			}
			break;
		}
		case 10: {
			this.drawBackground();
			this.drawHud();
			this.drawCursor(0);
			this.drawGrid();
			// footerDrawn is set so the check after the switch does not draw the footer a second
			// time.
			footerDrawn = true;
			this.drawFooter();
			this.setCellsDirty(false);
			this.drawBoard(this.currentSheet);
			this.drawEffects(this.currentSheet);
			break;
		}
		case 3: {
			final com.ea.sdk.Graphics2 sheet = this.currentSheet;
			this.drawBackground();
			// The phases reveal the intro in layers. The grid shows from phase 1 and blocked cells
			// alone in phase 2. Phase 3 repeats the overlay cursor frame stepCounter times, and
			// from phase 4 the HUD and plain cursor appear.
			if(this.phase >= 4) {
				this.drawHud();
			}
			if(this.phase >= 1) {
				this.drawGrid();
			}
			if(this.phase == 3) {
				for(int i = 0; i < this.stepCounter; ++i) {
					this.drawCursor(1);
				}
			}
			else if(this.phase > 3) {
				this.drawCursor(0);
			}
			if(this.phase >= 5) {
				this.setCellsDirty(false);
			}
			if(this.phase == 2) {
				for(int j = 0; j < this.rows; ++j) {
					for(int k = 0; k < this.cols; ++k) {
						if(this.cells[j][k].isBlocked()) {
							this.cells[j][k].draw();
						}
					}
				}
			}
			if(this.phase == 8 || this.phase == 9) {
				this.drawEffects(sheet);
			}
			this.drawOverlays();
			this.drawBoard(this.currentSheet);
			break;
		}
		case 4: {
			this.drawBackground();
			this.drawHud();
			this.drawCursor(0);
			this.drawGrid();
			footerDrawn = true;
			this.drawFooter();
			final boolean keyHeld = com.ea.sdk.Keys.isDown(131072);
			this.setCellsDirty(keyHeld);
			this.drawStatus();
			this.drawOverlays();
			this.drawBoard(this.currentSheet);
			this.drawEffects(this.currentSheet);
			break;
		}
		case 18: {
			final com.ea.sdk.Graphics2 sheet2 = this.currentSheet;
			this.drawBackground();
			Game.showHint(false);
			final int panelWidth = Game.screenWidth;
			com.ea.sdk.TextRenderer.setFont(Game.fonts[3]);
			int drawY6 = 132;
			Resources.frameSets[88].paintFrame(1, Game.screenWidth, 92, 0);
			Game.drawPanelNumber(sheet2, 0, drawY6, panelWidth, Loadable.storyPanelHeight, this.bonusTiles, 431, this.boardCenter, 0, 3, 2233609, 5386256, 0, false, -1, true, true);
			break;
		}
		case 16: {
			this.drawBackground();
			this.drawHud();
			this.drawBoard(this.currentSheet);
			this.drawCursor(0);
			this.drawGrid();
			final com.ea.sdk.Graphics2 sheet3 = this.currentSheet;
			int drawY7 = 0;
			int fontHeight = 0;
			com.ea.sdk.TextRenderer.setFont(Game.fonts[3]);
			final int titleHeight = com.ea.sdk.TextRenderer.getFontHeight() + 2;
			fontHeight = Game.screenHeight >> 1;
			drawY7 = Game.screenHeight >> 2;
			sheet3.setColor(1708040);
			sheet3.fillRect(0, drawY7, Game.screenWidth, fontHeight);
			sheet3.setColor(11769119);
			sheet3.fillRect(0, drawY7, Game.screenWidth, titleHeight);
			sheet3.setColor(11769119);
			sheet3.drawRect(-2, drawY7, Game.screenWidth + 2, fontHeight);
			sheet3.setColor(0);
			com.ea.sdk.TextRenderer.setFont(Game.fonts[0]);
			com.ea.sdk.TextRenderer.loadString(58, this.detailText);
			com.ea.sdk.TextRenderer.drawText(this.detailText, Game.screenWidth >> 1, drawY7 + 2, 17);
			final com.ea.sdk.Text[] array = new com.ea.sdk.Text[2];
			array[0] = new com.ea.sdk.Text();
			array[1] = new com.ea.sdk.Text();
			switch(this.mode) {
			case 3: {
				this.cursorState = 592;
				com.ea.sdk.TextRenderer.loadString(this.cursorState, this.detailText);
				this.detailText = this.detailText.concat(com.ea.sdk.TextRenderer.loadString(615, (com.ea.sdk.Text)null));
				break;
			}
			case 0: {
				this.cursorState = 594;
				com.ea.sdk.TextRenderer.loadString(this.cursorState, this.detailText);
				this.detailText = this.detailText.concat(com.ea.sdk.TextRenderer.loadString(615, (com.ea.sdk.Text)null));
				break;
			}
			case 1: {
				this.cursorState = 593;
				break;
			}
			case 2: {
				this.cursorState = 591;
				break;
			}
			default: {
				this.cursorState = 59;
				break;
			}
			}
			// Modes 3 and 0 append string 615 directly. The other modes fill strings 614 and 615
			// into the loaded text with format.
			if(this.mode != 3 && this.mode != 0) {
				com.ea.sdk.TextRenderer.loadString(this.cursorState, this.detailText);
				com.ea.sdk.TextRenderer.loadString(614, array[0]);
				com.ea.sdk.TextRenderer.loadString(615, array[1]);
				this.detailText = this.detailText.format(array);
			}
			final com.ea.sdk.Graphics2 sheet4 = sheet3;
			final int panelX = Game.screenWidth - Loadable.boxWidth >> 1;
			final int panelY = drawY7 + (com.ea.sdk.TextRenderer.getFontHeight() - 2 << 1);
			final int panelWidth = Loadable.boxWidth;
			final int panelHeight = fontHeight - (com.ea.sdk.TextRenderer.getFontHeight() << 1);
			Game.drawPanel(sheet4, panelX, panelY, panelWidth, panelHeight, this.infoTiles, null, this.detailText, 0, 3, 2758406, 11769119, 1, false, -1, false, false);
			break;
		}
		case 12: {
			this.drawBackground();
			this.drawHud();
			this.drawBoard(this.currentSheet);
			this.drawCursor(0);
			this.drawGrid();
			this.drawHelpLine(this.currentSheet, this.helpY);
			break;
		}
		case 5: {
			final com.ea.sdk.Graphics2 sheet5 = this.currentSheet;
			this.drawBackground();
			this.drawHud();
			if(this.blinking && this.frameCounter2 % 6 < 2) {
				this.drawCursor(1);
			}
			else {
				this.drawCursor(0);
			}
			this.drawGrid();
			this.setCellsDirty(false);
			this.drawBoard(sheet5);
			switch(bestLevel) {
			case 2:
			case 6: {
				Resources.frameSets[98].paintFrame(0, this.savedX, this.messageY, 0);
				Resources.frameSets[98].paintFrame(0, -this.savedX, this.messageY + this.fallSpeed, 0);
				if(this.canPlayAnim) {
					final FrameSet set = Resources.frameSets[88];
					if(this.facing == 0) {
						set.paintFrame(2, this.savedX + Loadable.arrowOffset, this.messageY, 0);
						break;
					}
					set.paintFrame(2, this.savedX + (Loadable.textWidth - Loadable.arrowOffset), this.messageY, 1);
					break;
				}
				else {
					break;
				}
			}
			case 3:
			case 5: {
				sheet5.setColor(1708040);
				sheet5.fillRect(this.savedX, this.messageY, Loadable.textWidth, this.fallSpeed);
				Resources.frameSets[98].paintFrame(0, this.savedX, this.messageY, 0);
				Resources.frameSets[98].paintFrame(0, -this.savedX, this.messageY + this.fallSpeed, 0);
				if(this.canPlayAnim) {
					final FrameSet set = Resources.frameSets[88];
					if(this.facing == 0) {
						set.paintFrame(2, this.savedX + Loadable.arrowOffset, this.messageY, 0);
						break;
					}
					set.paintFrame(2, this.savedX + (Loadable.textWidth - Loadable.arrowOffset), this.messageY, 1);
				}
				break;
			}
			case 4: {
				// Animations other than 6 go under the panel. Animation 6 is painted after it, so
				// it shows on top.
				if(this.animId != 6 && this.animId != -1) {
					Resources.frameSets[98].paintAnimation(this.animId, this.animFrame3, this.anchorX, this.anchorY, 0);
				}
				if(GameCanvas.currentKey == 16 && this.frameCounter2 % 5 < 2) {
					sheet5.setColor(16772642);
					// The 22 px box outlines the cell at cellRow, cellCol while currentKey is 16,
					// blinking for two frames in every five.
					sheet5.drawRect(this.cells[this.cellRow][this.cellCol].drawX, this.cells[this.cellRow][this.cellCol].drawY, 22, 22);
				}
				sheet5.setColor(1708040);
				sheet5.fillRect(this.savedX, this.messageY, Loadable.textWidth, this.fallSpeed);
				Resources.frameSets[98].paintFrame(0, this.savedX, this.messageY, 0);
				Resources.frameSets[98].paintFrame(0, -this.savedX, this.messageY + this.fallSpeed, 0);
				if(this.canPlayAnim) {
					final FrameSet set2 = Resources.frameSets[88];
					if(this.facing == 0) {
						set2.paintFrame(2, this.savedX + Loadable.arrowOffset, this.messageY, 0);
					}
					else {
						set2.paintFrame(2, this.savedX + (Loadable.textWidth - Loadable.arrowOffset), this.messageY, 1);
					}
				}
				com.ea.sdk.TextRenderer.setFont(Game.fonts[0]);
				Game.drawPanel(sheet5, 10, 10 + this.messageY, Loadable.textWidth - 20, this.listHeight - 20, this.iconTiles, null, GameCanvas.currentText, 0, 3, 2758406, 11769119, 0, false, -1, false, false);
				if(this.animId == 6 && this.animId != -1) {
					Resources.frameSets[98].paintAnimation(this.animId, this.animFrame3, this.anchorX, this.anchorY, 0);
				}
				break;
			}
			}
			break;
		}
		case 6: {
			this.drawBackground();
			this.drawHud();
			this.drawCursor(0);
			this.drawGrid();
			this.drawBoard(this.currentSheet);
			this.paintChoiceList(this.currentSheet, GameCanvas.menuIds, this.menuFirst, 611);
			break;
		}
		case 9: {
			this.drawList(this.currentSheet);
			break;
		}
		case 7: {
			this.drawBackground();
			this.drawHud();
			this.drawCursor(0);
			this.drawGrid();
			this.drawStatus();
			this.drawOverlays();
			this.drawBoard(this.currentSheet);
			footerDrawn = true;
			this.drawFooter();
			final com.ea.sdk.Graphics2 sheet6 = this.currentSheet;
			// Table frame: top piece, one row piece per entry plus two, bottom pieces.
			final FrameSet frame = Resources.frameSets[11];
			final int topHeight = frame.getFrameHeight(0, 0);
			final int rowHeight = frame.getFrameHeight(1, 0);
			final int bottomHeight = frame.getFrameHeight(2, 0) - 2;
			final int footHeight = frame.getFrameHeight(2, 1);
			final int rowCount = GameCanvas.entryCount + 2;
			final int rowWidth = frame.getFrameWidth(1, 0);
			// The table is laid out upward from the bottom edge: top piece, entryCount + 2 row
			// pieces, bottom piece and foot.
			final int tableTop = Game.screenHeight - (topHeight + rowCount * rowHeight + bottomHeight + footHeight);
			frame.paintFrame(0, 0, tableTop, 0);
			int pieceY = tableTop + topHeight;
			for(int row = 0; row < rowCount; ++row) {
				frame.paintFrame(1, 0, pieceY, 0);
				pieceY += rowHeight;
			}
			frame.paintFrame(2, 0, pieceY, 0);
			frame.paintFrame(4, 17, pieceY + 13, 0);
			int lineY = tableTop + 15;
			com.ea.sdk.TextRenderer.setFont(Game.fonts[0]);
			final int textX = 15;
			final com.ea.sdk.Text text2 = new com.ea.sdk.Text(20, 0);
			final com.ea.sdk.Text text3 = new com.ea.sdk.Text(new StringBuffer().append("  ").append(this.totalPoints).toString());
			com.ea.sdk.TextRenderer.loadString(47, this.textBuffer);
			text2.append(this.textBuffer);
			text2.append(text3);
			com.ea.sdk.TextRenderer.drawText(text2, textX, lineY, 20);
			frame.paintFrame(3, textX + com.ea.sdk.TextRenderer.getTextWidth(text2) + 3, lineY, 0);
			lineY += 25;
			// Lists entryCount + 1 entries 25 px apart, so keyCodes and keyRepeats need at least
			// that many elements. The row at pageIndex gets a highlight bar.
			for(int k = 0; k < GameCanvas.entryCount + 1; ++k) {
				if(k == GameCanvas.pageIndex) {
					sheet6.setColor(4335882);
					sheet6.fillRect(4, lineY + k * 25 - 1, rowWidth - 8, 23);
				}
				// Entries not yet reached by the player's points use the second font.
				if(this.totalPoints < this.keyRepeats[k]) {
					com.ea.sdk.TextRenderer.setFont(Game.fonts[1]); }
				else {
					com.ea.sdk.TextRenderer.setFont(Game.fonts[0]); }
				sheet6.setColor(16776960);
				final com.ea.sdk.Text text4 = new com.ea.sdk.Text(20, 0);
				final com.ea.sdk.Text text5 = new com.ea.sdk.Text(new StringBuffer().append("  ").append(this.keyRepeats[k]).toString());
				com.ea.sdk.TextRenderer.loadString(this.keyCodes[k], this.textBuffer);
				text4.append(this.textBuffer);
				text4.append(text5);
				com.ea.sdk.TextRenderer.drawText(text4, textX, lineY + k * 25, 20);
				frame.paintFrame(3, textX + com.ea.sdk.TextRenderer.getTextWidth(text4) + 3, lineY + k * 25, 0);
			}
			break;
		}
		case 11: {
			this.drawBackground();
			if(this.phase < 6) {
				this.drawHud();
				this.drawCursor(0);
			}
			if(this.phase == 6) {
				for(int step = 0; step < 6 - this.stepCounter; ++step) {
					this.drawCursor(1);
				}
			}
			this.drawGrid();
			footerDrawn = true;
			this.drawFooter();
			this.setCellsDirty(false);
			this.drawOverlays();
			this.drawBoard(this.currentSheet);
			this.drawEffects(this.currentSheet);
			break;
		}
		case 15: {
			this.drawBackground();
			this.drawHud();
			this.drawBoard(this.currentSheet);
			this.drawCursor(0);
			this.drawGrid();
			final com.ea.sdk.Graphics2 sheet7 = this.currentSheet;
			final int margin = 2;
			int fontHeight2 = 0;
			com.ea.sdk.TextRenderer.setFont(Game.fonts[3]);
			final int drawY11 = com.ea.sdk.TextRenderer.getFontHeight();
			final int lineHeight = drawY11 + margin;
			final int listOffset = lineHeight << 1;
			// menuItems[0] serves as the line count. The box is 60 px plus one line height per
			// item and is centred vertically.
			fontHeight2 = 60 + lineHeight * this.menuItems[0];
			final int drawY12 = (Game.screenHeight >> 1) - (fontHeight2 >> 1);
			sheet7.setColor(1708040);
			sheet7.fillRect(0, drawY12, Game.screenWidth, fontHeight2);
			sheet7.setColor(11769119);
			sheet7.drawRect(-2, drawY12, Game.screenWidth + 2, fontHeight2);
			com.ea.sdk.TextRenderer.setFont(Game.fonts[0]);
			com.ea.sdk.TextRenderer.loadString(60, this.detailText);
			com.ea.sdk.TextRenderer.drawText(this.detailText, Game.screenWidth >> 1, drawY12 + margin, 17);
			com.ea.sdk.TextRenderer.setFont(Game.fonts[3]);
			Game.drawPanelNumber(sheet7,
				4, drawY12 + listOffset, Game.screenWidth - 4 * margin, 100, this.menuItems, -1, this.labelId, 0, 3, 2758406, 11769119, 1, this.isMulti, this.helpX, false, false);
			break;
		}
		case 19: {
			this.drawBackground();
			this.drawHud();
			this.drawBoard(this.currentSheet);
			this.drawCursor(0);
			this.drawGrid();
			this.paintSettingsMenu(this.currentSheet, this.bonusNames, this.menuLast);
			break;
		}
		case 17: {
			this.drawBackground();
			this.drawHud();
			this.drawCursor(0);
			this.drawGrid();
			this.setCellsDirty(false);
			this.drawOverlays();
			this.drawBoard(this.currentSheet);
			this.drawEffects(this.currentSheet);
			break;
		}
		case 14: {
			this.drawBackground();
			this.drawHud();
			this.drawBoard(this.currentSheet);
			this.drawCursor(0);
			this.drawGrid();
			this.paintChoiceList(this.currentSheet, this.bonusItemIds, this.menuLast, 57);
			break;
		}
		}
		if(!footerDrawn) {
			this.drawFooter();
		}
		g.drawImage(this.midiPlayer, 0, 0, 20);
		System.out.println("m_stateLevel-->" + this.state);
	}

	/**
	 * Draws a centred box sized for bonusTiles[0] + 2 lines. String drawY2 is the title, and
	 * string drawY3 is drawn with bonusTiles, start 1 and count bonusTiles[0].
	 */
	private void drawHighlightBox(final com.ea.sdk.Graphics2 sheet, final int drawY2, final int drawY3) {
		int fontHeight = 0;
		com.ea.sdk.TextRenderer.setFont(Game.fonts[3]);
		final int textHeight = com.ea.sdk.TextRenderer.getFontHeight();
		final int lineHeight = textHeight + 2;
		fontHeight = bonusTiles[0] + 2;
		final int drawY4 = (Game.screenHeight >> 1) - (lineHeight * fontHeight >> 1);
		sheet.setColor(1708040);
		sheet.fillRect(0, drawY4, Game.screenWidth, lineHeight * fontHeight);
		sheet.setColor(11769119);
		sheet.fillRect(0, drawY4, Game.screenWidth, textHeight);
		sheet.setColor(11769119);
		sheet.drawRect(-2, drawY4, Game.screenWidth + 2, lineHeight * fontHeight);
		sheet.setColor(16776960);
		com.ea.sdk.TextRenderer.setFont(Game.fonts[0]);
		com.ea.sdk.TextRenderer.loadString(drawY2, detailText);
		com.ea.sdk.TextRenderer.drawText(detailText, Game.screenWidth >> 1, drawY4, 17);
		sheet.setColor(16776960);
		com.ea.sdk.TextRenderer.setFont(Game.fonts[3]);
		com.ea.sdk.TextRenderer.loadString(drawY3, detailText);
		com.ea.sdk.TextRenderer.drawWrapped(detailText, bonusTiles, 1, bonusTiles[0], Game.screenWidth >> 1, drawY4 + (lineHeight >> 1) + lineHeight, 17);
	}

	private void drawBackground() {
		Resources.frameSets[cursorX].paintFrame(cursorY, 0, 0, 0);
	}

	/**
	 * The cursor is painted at the board centre, 22 px per cell, so 8 columns put it at originX +
	 * 88. n offsets the frame from animFrame, and blinkOn adds frame animFrame + 2 on top.
	 */
	private void drawCursor(final int n) {
		Resources.frameSets[animTick].paintFrame((n + animFrame), originX + (cols * 22 >> 1), originY + (rows * 22 >> 1), 0);
		if(blinkOn) {
			Resources.frameSets[animTick].paintFrame((2 + animFrame), originX +
				(cols * 22 >> 1), originY + (rows * 22 >> 1), 0);
		}
	}

}
