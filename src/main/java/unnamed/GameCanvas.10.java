package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Cells are 22 px squares placed from originX and originY. Effects live in a static list whose
 * head node itemList holds no effect; its next is the first real item.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private boolean paused;
    private static int[] intTable;
    private static short[] glyphWidths;
    private short[] cellShorts;
    private byte mode;
    private byte colorA;
    private byte cursorIndex;
    private byte animTick;
    private int energy;
    private int animTicks;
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
    private int state;
    private int currentState;
    private int difficulty;
    private byte phase;
    private int stepCounter;
    private boolean bonusMode;
    private boolean active;
    private long elapsedTime;
    private int initialTime;
    private int selRow;
    private int selCol;
    private int moveRow;
    private int extraLife;
    private int dragX;
    private int dragY;
    private byte frameIndex;
    private byte direction;
    private int animStartX;
    private int animStartY;
    private int animEndX;
    private boolean moving;
    private int hintX;
    private int animMode;
    private int animStage;
    private int animDirection;
    private int animOffsetY;
    private int animColor;
    private int lastKey;
    private int lastTouchX;
    private int idleCount;
    private int animPosX;
    private byte alertKind;
    private byte fadeDir;
    private long flashTime;
    private long animTime;
    private long bonusState;
    private byte bonusType;
    private Sequencer dialog;
    private Sequencer backImage;
    public static boolean soundEnabled;
    private int helpY;
    private static int[] hintCosts;
    private static int[] hintCounts;
    private int bonusOffset;
    private int panelHeight;
    private com.ea.sdk.Text titleText;
    private boolean blinkOn;
    private long bonusTimer;
    private int[] bonusItemIds;
    private static boolean autoLevel;
    private static boolean musicLoaded;
    private com.ea.sdk.Text textBuffer;
    private com.ea.sdk.Text timeText;
    private com.ea.sdk.Text detailText;
    private short[] iconTiles;
    private short[] goalTiles;
    private int goalCount;
    static int activeStateFlags;
    private int pendingRefresh;
    private static BattleEffect itemList;

    private void paintStatusBars() {
        com.ea.sdk.Graphics2 graphics = FrameSet.getGraphics();
        FrameSet barFrames = AssetTable.frameSets[16];
        int offsetX = 0;
        // The bar slides in by 3 px per remaining step. In state 3, phase 4, stepCounter 0 puts it
        // 18 px up and 6 puts it in place. In state 11, phase 5, it is shifted up by 3 px per
        // stepCounter.
        if (state == 3 && phase == 4) {
            offsetX = -3 * (6 - stepCounter);
        } else if (state == 11) {
            int stepsLeft = 0;
            if (phase == 5) {
                stepsLeft = stepCounter;
            }
            offsetX = stepsLeft * -3;
        }
        barFrames.draw(0, Loadable.timeBarX, offsetX + 5, 0);
        // This is the number of 7 px segments still to draw. Integer division truncates, so 950
        // left with initialTime 100 draws 9. initialTime must not be zero or this throws
        // ArithmeticException.
        int filled = (int) ((timeLimit - elapsedTime) / initialTime);
        if (alertKind == 1) {
            FrameSet alertFrames;
            (alertFrames = AssetTable.frameSets[13]).draw(0, Loadable.frameId, 5, 0);
            for (int seg = 0; seg < filled; seg++) {
                alertFrames.draw(1, Loadable.timeBarX + 10 + seg * 7, offsetX + 9, 0);
            }
            if (bonusState == 2L) {
                alertFrames.draw(1, Loadable.timeBarX + 10 + filled * 7, offsetX + 9, 0);
            }
            int timerW;
            // Width scales from 84 px at the start to 0 after 30000 ms, so animTime 15000 gives
            // 42. It is clamped so an overrun never gives a negative width.
            if ((timerW = (int) (84 - animTime * 84 / 30000L)) < 0) {
                timerW = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(Loadable.timeBarX + 10, 21, 86, 4);
            // The fill blinks during the last ten seconds
            if (30000L - animTime <= 10000L && (30000L - animTime >= 10000L || (animTime / 125L & 2L) != 0L)) {
                return;
            }
            graphics.setColor(3715811);
            graphics.fillRect(Loadable.timeBarX + 10 + 1, 22, timerW, 2);
            return;
        }
        if (alertKind == 2) {
            dialog.drawFrame(Loadable.frameId, 5, 0);
        }
        int frameA = 2;
        int frameB = 3;
        if (bonusState == 0L) {
            frameA = 2;
            frameB = 2;
        } else if (filled < timeLimit / initialTime / 4L) {
            frameA = 4;
            frameB = 5;
            if ((elapsedTime / 125L & 2L) == 0L) {
                barFrames.draw(1, Loadable.timeBarX, offsetX + 5, 0);
            }
        }
        if (bonusType > 0) {
            if (bonusType == 1) {
                graphics.setColor(15852615);
            } else if (bonusType == 2) {
                graphics.setColor(16750848);
            } else if (bonusType == 3) {
                graphics.setColor(6697216);
            }
            // bonusType counts down one per paint, so the flash lasts at most three frames. The
            // strip grows from 3 px (type 3) to 5 px (type 2) to 11 px (type 1), centred near y
            // 14.
            int barH = 11 / bonusType;
            graphics.fillRect(Loadable.timeBarX + 10 - 1, 14 - barH / 2 - 1, 86, barH);
            bonusType--;
        }
        // blinkOn is recomputed on every paint, so it only holds while fadeDir stays 1.
        if (fadeDir == 1 && (flashTime / 125L & 2L) == 0L) {
            blinkOn = true;
        } else {
            blinkOn = false;
        }
        for (int cell = 0; cell < filled; cell++) {
            // When bonusState is 2, the last filled segment uses frameB and a marker is drawn just
            // past it.
            if (cell == filled - 1 && bonusState == 2L) {
                barFrames.draw(frameB, Loadable.timeBarX + 10 + cell * 7, offsetX + 9, 0);
            } else {
                barFrames.draw(frameA, Loadable.timeBarX + 10 + cell * 7, offsetX + 9, 0);
            }
        }
        if (bonusState == 2L) {
            backImage.drawFrame(Loadable.timeBarX + 10 + filled * 7, offsetX + 9, 0);
        }
        if (bonusMode) {
            int barW;
            if ((barW = (int) (84 - bonusTimer * 84 / 30000L)) < 0) {
                barW = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(Loadable.timeBarX + 10, 22, 86, 4);
            // This is the same 30 s countdown as the alert timer but driven by bonusTimer and
            // drawn 1 px lower. It also blinks in the last 10 s.
            if (30000L - bonusTimer <= 10000L && (30000L - bonusTimer >= 10000L || (bonusTimer / 125L & 2L) != 0L)) {
                return;
            }
            graphics.setColor(3715811);
            graphics.fillRect(Loadable.timeBarX + 10 + 1, 23, barW, 2);
        }
    }

    private void drawStatus() {
        // Only difficulty -1 or 0 draws the player sprite.
        if (difficulty == -1 || difficulty == 0) {
            int px = originX + selCol * 22 + dragX;
            int py = originY + selRow * 22 + dragY;
            // On the first frame of a move the sprite sits half a cell (11 px) from moveRow and
            // extraLife toward the target. Directions are 1 up, 2 left, 3 right and 4 down. When
            // not moving, any leftover drag offset is cleared.
            if (moving && frameIndex == 0) {
                int dx = direction == 3 ? 1 : direction == 2 ? -1 : 0;
                int dy = direction == 4 ? 1 : direction == 1 ? -1 : 0;
                px = originX + extraLife * 22 + dx * 11;
                py = originY + moveRow * 22 + dy * 11;
            } else if (dragX != 0 || dragY != 0) {
                dragX = 0;
                dragY = 0;
                animStartX = 0;
            }
            FrameSet frames = AssetTable.frameSets[17];
            byte anim = 1;
            if (currentState != 1 && currentState != 2) {
                if (currentState == 6) {
                    anim = 5;
                }
            } else if (active) {
                anim = 6;
            } else if (moving) {
                anim = 4;
            } else {
                anim = 0;
            }
            // State 6 shows the fixed frame 6 unless animStartX is 2. Because animStartX is set
            // back to 0 after the anim 5 ending, that ending runs once and later paints fall
            // through here.
            if (currentState == 6 && animStartX != 2) {
                moving = false;
                frames.draw(6, px, py, 0);
                return;
            }
            if (frameIndex >= frames.frameCount(anim)) {
                if (moving) {
                    moving = false;
                    frameIndex = (byte) (frames.frameCount(anim) - 1);
                } else if (anim == 5) {
                    frameIndex = (byte) (frames.frameCount(anim) - 1);
                    if (cellFlags2[selRow][selCol] != -1 && !hasCellFlag(cellFlags2[selRow][selCol], 32)) {
                        animEndX = -1;
                        animStartY = -1;
                        for (int r = 0; r < rows; r++) {
                            rowCounts[r] = 0;
                        }
                        cellFlags3[selRow][selCol] |= 0x10;
                        // rowCounts holds one bit per column, so this needs cols of 32 or fewer.
                        rowCounts[selRow] |= 1 << selCol;
                        BattleEffect effect;
                        (effect = new BattleEffect()).init(5, 12, originX + selCol * 22, originY + selRow * 22, 0, 0, 0);
                        addEffect(effect);
                        cells[selRow][selCol].motion.setLooping(true);
                        changeState(3);
                    }
                    GameCore.selectLevel((short) 10, 1);
                    if (GameCore.isMusicOn()) {
                        GameCore.setVolume(200);
                    }
                    animStartX = 0;
                } else {
                    frameIndex = 0;
                }
            }
            // When this is true, animations 7 and up are used in place of the base set.
            if (soundEnabled && hasTimerFlag()) {
                anim += 7;
            }
            frames.drawFrame(anim, frameIndex, px, py, 0);
            frameIndex++;
        }
    }

    private static com.ea.sdk.Text concatWithNumber(com.ea.sdk.Text text, int number) {
        com.ea.sdk.Text source = text;
        // The suffix carries its own leading space, so 5 gives " 5".
        com.ea.sdk.Text suffix = new com.ea.sdk.Text(new StringBuffer(" ").append(number).toString());
        int totalWidth = source.a() + suffix.a();
        com.ea.sdk.Text joined;
        (joined = new com.ea.sdk.Text(totalWidth, 0)).append(source);
        joined.append(suffix);
        return joined;
    }

    private void drawList(com.ea.sdk.Graphics2 graphics) {
        graphics.setColor(1969920);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        int lineH = com.ea.sdk.TextRenderer.getFontHeight() + 1;
        int footerH = com.ea.sdk.TextRenderer.getFontHeight() + 3;
        // Each side margin is a tenth of the screen width, leaving innerW for the panel.
        int colW = GameCore.screenWidth / 10;
        int innerW = GameCore.screenWidth - (colW << 1);
        int midX = GameCore.screenWidth >> 1;
        // The panel is centred between a 32 px top band and a 15 px bottom band.
        int topY = 32 + (GameCore.screenHeight - 32 - 15 - panelHeight >> 1);
        int panelH = GameCore.screenHeight - 32 - 15 - 70;
        int listY;
        if (mode == 2) {
            listY = 47;
        } else {
            listY = topY;
        }
        FrameSet frames = AssetTable.frameSets[7];
        GameCore.drawGauge(7, 16, innerW, true, colW, listY);
        frames.draw(15, colW + 1, listY, 1);
        frames.draw(15, innerW + colW - 1, listY, 0);
        int yA = listY + frames.getHeight(16, 0);
        graphics.setColor(10457907);
        graphics.fillRect(colW, yA, innerW, footerH);
        graphics.setColor(16776960);
        com.ea.sdk.TextRenderer.drawText(titleText, midX, yA + 2, 17);
        int yB = yA + footerH;
        GameCore.drawGauge(7, 16, innerW, true, colW, yB);
        frames.draw(15, colW + 1, yB, 1);
        frames.draw(15, innerW + colW - 1, yB, 0);
        int yC = yB + frames.getHeight(16, 0);
        if (mode != 2) {
            System.out.println("-1");
            int lastIndex;
            // Mode 3 keeps only index 0 above the icon row, while other modes show indexes 0 to 3.
            // The remaining indexes are listed below the row, and entries set to -1 are skipped.
            if (mode == 3) {
                lastIndex = 0;
            } else {
                lastIndex = 3;
            }
            for (int idx = 0; idx <= lastIndex; idx++) {
                if (hintCounts[idx] != -1) {
                    if (mode == 3 && idx == 0) {
                        graphics.setColor(10457907);
                        graphics.fillRect(colW, yC, innerW, lineH);
                        int textX = midX - (com.ea.sdk.TextRenderer.getTextWidth(this.textBuffer) >> 1);
                        com.ea.sdk.TextRenderer.loadString(484, this.textBuffer);
                        graphics.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(this.textBuffer, textX, yC, 20);
                        int numX = textX + com.ea.sdk.TextRenderer.getTextWidth(this.textBuffer) + 2;
                        GameCore.drawText(timeText.toString(), numX, yC + 7);
                        yC += lineH;
                    } else if (idx == 3) {
                        graphics.setColor(10457907);
                        graphics.fillRect(colW, yC, innerW, lineH);
                        int textX = midX - (com.ea.sdk.TextRenderer.getTextWidth(this.textBuffer) >> 1);
                        com.ea.sdk.TextRenderer.loadString(hintCosts[idx], this.textBuffer);
                        graphics.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(this.textBuffer, textX, yC, 20);
                        int numX = textX + com.ea.sdk.TextRenderer.getTextWidth(this.textBuffer) + 2;
                        GameCore.drawNumber((long) (hintCounts[idx] + bonusOffset), numX, yC + 7);
                        yC += lineH;
                    } else {
                        com.ea.sdk.TextRenderer.loadString(hintCosts[idx], this.textBuffer);
                        com.ea.sdk.Text labeled = concatWithNumber(this.textBuffer, hintCounts[idx]);
                        graphics.setColor(6905896);
                        graphics.fillRect(colW, yC, innerW, lineH);
                        graphics.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(labeled, midX, yC, 17);
                        yC += lineH;
                    }
                }
            }
            graphics.setColor(6905896);
            graphics.fillRect(colW, yC, innerW, footerH);
            FrameSet iconFrames = AssetTable.frameSets[6];
            // Five 24 px icons make 120 px, centred in innerW.
            int iconX = colW + (innerW - 120 >> 1);
            for (int n = 0; n < 5; n++) {
                iconFrames.draw(4, iconX, yC + 1, 0);
                iconX += 24;
            }
            int barX = colW + (innerW - 120 >> 1);
            short bestCount;
            // The filled row is (bestScore + 1) * 24 px wide. pendingRefresh grows by a sixteenth
            // of that per paint, so with bestScore 3 it widens 6 px per frame.
            int rowWidth = ((bestCount = GameCore.bestScore) + 1) * 24;
            int countH = iconFrames.getHeight(5, 0);
            // The filled icons are revealed by a clip that widens every frame
            graphics.setClip(barX, yC + 3, pendingRefresh, countH);
            pendingRefresh += rowWidth >> 4;
            for (int n = 0; n < bestCount; n++) {
                iconFrames.draw(5, barX, yC + 1, 0);
                barX += 24;
            }
            // The clip must be restored to the full screen, or all later drawing would be cut to
            // the icon strip.
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            int yD = yC + footerH;
            GameCore.drawGauge(7, 18, innerW, true, colW, yD);
            yD += frames.getHeight(18, 0);
            if (mode == 3) {
                com.ea.sdk.TextRenderer.loadString(hintCosts[0], this.textBuffer);
                com.ea.sdk.Text labeled = concatWithNumber(this.textBuffer, hintCounts[0]);
                graphics.setColor(4078103);
                graphics.fillRect(colW, yD, innerW, lineH);
                graphics.setColor(16776960);
                com.ea.sdk.TextRenderer.drawText(labeled, midX, yD, 17);
                yD += lineH;
            }
            for (int idx = lastIndex + 1; idx < hintCounts.length; idx++) {
                // Index 10 is listed only when hasBonusSlot() is true.
                if (hintCounts[idx] != -1 && (idx != 10 || hasBonusSlot())) {
                    new com.ea.sdk.Text();
                    com.ea.sdk.TextRenderer.loadString(hintCosts[idx], this.textBuffer);
                    com.ea.sdk.Text labeled;
                    // For indexes 5 and 7 the count goes through the same call used for label ids
                    // and is joined with a single space. The others get a decimal number.
                    if (idx != 7 && idx != 5) {
                        labeled = concatWithNumber(this.textBuffer, hintCounts[idx]);
                    } else {
                        com.ea.sdk.Text numText = new com.ea.sdk.Text();
                        com.ea.sdk.TextRenderer.loadString(hintCounts[idx], numText);
                        com.ea.sdk.Text baseText = this.textBuffer;
                        com.ea.sdk.Text tailText = numText;
                        com.ea.sdk.Text headText = baseText;
                        int joinedW = baseText.a() + tailText.a();
                        com.ea.sdk.Text joined;
                        (joined = new com.ea.sdk.Text(joinedW + 1, 0)).append(headText);
                        joined.append(" ");
                        joined.append(tailText);
                        labeled = joined;
                    }
                    graphics.setColor(4078103);
                    graphics.fillRect(colW, yD, innerW, lineH);
                    graphics.setColor(16776960);
                    com.ea.sdk.TextRenderer.drawText(labeled, midX, yD, 17);
                    yD += lineH;
                }
            }
            // The side gauges span the panel height minus the header row and 16 px.
            int bottomH = panelHeight - footerH - 16;
            int sideY = topY + footerH + (frames.getHeight(16, 0) << 1);
            int rightX = colW + innerW - frames.getWidth(17, 0);
            GameCore.drawGauge(7, 17, bottomH, false, colW, sideY);
            GameCore.drawGauge(7, 17, bottomH, false, rightX, sideY);
            GameCore.drawGauge(7, 16, innerW, true, colW, yD);
            frames.draw(15, colW + 1, yD, 1);
            frames.draw(15, innerW + colW - 1, yD, 0);
            GameCore.showHint(true);
            GameCore.drawResults();
        } else {
            int rightW = frames.getWidth(17, 0);
            int rightX = colW + innerW - rightW;
            GameCore.drawPanelNumber(graphics, colW, yC, innerW - rightW, panelH, iconTiles, -1, energy, 0, 0, 4078103, 4078103, 1, false, -1, true, false);
            GameCore.drawGauge(7, 17, panelH, false, colW, yC);
            GameCore.drawGauge(7, 17, panelH, false, rightX, yC);
            int yE = yC + panelH;
            GameCore.drawGauge(7, 16, innerW, true, colW, yE);
            frames.draw(15, colW + 1, yE, 1);
            frames.draw(15, innerW + colW - 1, yE, 0);
            GameCore.showHint(true);
        }
        // helpY 9 draws the level select over the finished list.
        if (helpY == 9) {
            paintLevelSelect(graphics, 9);
        }
    }

    private void drawEffects(com.ea.sdk.Graphics2 graphics) {
        if (animMode != 0) {
            graphics.setColor(animColor);
            // The band is animOffsetY + 15 px tall, centred vertically.
            if (animOffsetY > 0) {
                graphics.fillRect(0, (GameCore.screenHeight - animOffsetY >> 1) - 7, GameCore.screenWidth, animOffsetY + 15);
            }
            com.ea.sdk.TextRenderer.setFont(GameCore.fonts[5]);
            graphics.setColor(16776960);
            if (lastTouchX != -1) {
                com.ea.sdk.TextRenderer.loadString(lastTouchX, textBuffer);
                // The wrapped text is centred vertically by its line count, goalCount. A
                // lastTouchX of -1 means there is no text.
                com.ea.sdk.TextRenderer.drawWrapped(textBuffer, goalTiles, 1, goalCount, animPosX, GameCore.screenHeight - com.ea.sdk.TextRenderer.getFontHeight() * goalCount >> 1, 1);
            }
            // A second strip with the lastKey text sits at three quarters of the screen height.
            if (animStage == 1 && lastKey != -1) {
                int lineY = (GameCore.screenHeight >> 1) + (GameCore.screenHeight >> 2);
                graphics.setColor(1708040);
                graphics.fillRect(0, lineY, GameCore.screenWidth, 21);
                graphics.setColor(2758406);
                graphics.fillRect(-5, lineY, GameCore.screenWidth + 5, 21);
                lineY += 2;
                graphics.setColor(16776960);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                com.ea.sdk.TextRenderer.loadString(lastKey, textBuffer);
                com.ea.sdk.TextRenderer.drawText(textBuffer, GameCore.screenWidth >> 1, lineY, 17);
            }
        }
    }

    private void setScreenState(int hintIndex) {
        // Both are reset first, so unknown indexes leave lastTouchX at -1 and start no animation.
        idleCount = -1;
        lastTouchX = -1;
        this.hintX = hintIndex;
        switch (hintIndex) {
            case 0:
                try {
                    // This blocks the calling thread for 100 ms, and an interrupt is ignored.
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {}
                GameCore.selectLevel((short) 8, 1);
                lastTouchX = 40;
                animDirection = 2;
                lastKey = -1;
                break;
            case 1:
                GameCore.selectLevel((short) 4, 1);
                lastTouchX = 599;
                lastKey = 49;
                animDirection = 2;
                break;
            case 2:
                lastTouchX = 41;
                animDirection = 2;
                lastKey = -1;
                break;
            case 3:
                GameCore.selectLevel((short) 4, 1);
                animDirection = 2;
                lastTouchX = 42;
                lastKey = 50;
                break;
            case 4:
                animDirection = 1;
                lastTouchX = 602;
                lastKey = -1;
                break;
            case 5:
                animDirection = 1;
                lastTouchX = 603;
                lastKey = -1;
                break;
            case 6:
                animDirection = 2;
                lastTouchX = 600;
                lastKey = -1;
                break;
            default:
                break;
        }
        // The text is wrapped to Loadable.textWidth - 20 px. Entry 0 of the result is the line count.
        if (lastTouchX > 0) {
            com.ea.sdk.TextRenderer.setFont(GameCore.fonts[5]);
            goalTiles = com.ea.sdk.TextRenderer.wrapText(com.ea.sdk.TextRenderer.loadString(lastTouchX, textBuffer), null, Loadable.textWidth - 20, (short) 124);
            goalCount = goalTiles[0];
            setAnimation(1, 0);
        }
    }

    private void paintChoiceList(com.ea.sdk.Graphics2 graphics, int[] items, int selected, int titleId) {
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
        int count = items.length;
        int lineH;
        int rowH = (lineH = com.ea.sdk.TextRenderer.getFontHeight()) + 2;
        // The block is two rows taller than the items, to hold the title row and padding.
        int blockH = (count + 2) * rowH;
        int top = GameCore.screenHeight - blockH >> 1;
        graphics.setColor(1708040);
        graphics.fillRect(0, top, GameCore.screenWidth, blockH);
        graphics.setColor(11769119);
        graphics.fillRect(0, top, GameCore.screenWidth, rowH);
        graphics.setColor(11769119);
        graphics.drawRect(-2, top, GameCore.screenWidth + 2, blockH);
        graphics.setColor(1708040);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        com.ea.sdk.TextRenderer.loadString(titleId, detailText);
        com.ea.sdk.TextRenderer.drawText(detailText, GameCore.screenWidth >> 1, top, 17);
        // Items start half a row below the title row.
        int itemsY = top + rowH + (rowH >> 1);
        com.ea.sdk.Text itemText = new com.ea.sdk.Text("");
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                graphics.setColor(10368552);
                graphics.fillRect(0, itemsY + i * rowH + 2, GameCore.screenWidth, rowH);
            }
            graphics.setColor(11769119);
            com.ea.sdk.TextRenderer.loadString(items[i], itemText);
            // This compares references, so only the bonusItemIds array itself gets on/off
            // suffixes, not an equal copy.
            if (items == bonusItemIds) {
                com.ea.sdk.Text lineText = new com.ea.sdk.Text(20, 0);
                if (items[i] == 23) {
                    com.ea.sdk.Text stateText = new com.ea.sdk.Text("");
                    // Items 23, 24 and 476 append text 26 or 27 from the vibration, music and
                    // sound settings. They are drawn from 30 px left of centre.
                    com.ea.sdk.TextRenderer.loadString(GameCore.isVibration() ? 26 : 27, stateText);
                    lineText.append(itemText);
                    lineText.append(stateText);
                } else if (items[i] == 24) {
                    com.ea.sdk.Text stateText = new com.ea.sdk.Text("");
                    com.ea.sdk.TextRenderer.loadString(GameCore.isMusicOn() ? 26 : 27, stateText);
                    lineText.append(itemText);
                    lineText.append(stateText);
                } else if (items[i] == 476) {
                    com.ea.sdk.Text stateText = new com.ea.sdk.Text("");
                    com.ea.sdk.TextRenderer.loadString(GameCore.isSfxOn() ? 26 : 27, stateText);
                    lineText.append(itemText);
                    lineText.append(stateText);
                }
                com.ea.sdk.TextRenderer.drawText(lineText, (GameCore.screenWidth >> 1) - 30, itemsY + i * rowH + 2, 20);
            } else {
                com.ea.sdk.TextRenderer.drawText(itemText, GameCore.screenWidth >> 1, itemsY + i * rowH + 2, 17);
            }
        }
    }

    private void paintSettingsMenu(com.ea.sdk.Graphics2 graphics, String[] labels, int selected) {
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
        int count = labels.length;
        int lineH;
        int rowH = (lineH = com.ea.sdk.TextRenderer.getFontHeight()) + 2;
        int blockH = (count + 2) * rowH;
        int top;
        int textY = (top = GameCore.screenHeight - blockH >> 1) + (rowH >> 1);
        graphics.setColor(1708040);
        // The background starts one row above top to make room for the M/R/L header line.
        graphics.fillRect(0, top - rowH, GameCore.screenWidth, blockH);
        graphics.setColor(11769119);
        graphics.drawRect(-5, top - rowH, GameCore.screenWidth + 5, blockH);
        graphics.a(0, textY, GameCore.screenWidth, textY);
        new com.ea.sdk.Text("");
        String header = new StringBuffer("M : ").append(mode).append("   R : ").append(colorA).append("   L : ").append(cursorIndex).toString();
        com.ea.sdk.Text headerText;
        com.ea.sdk.TextRenderer.drawText(headerText = new com.ea.sdk.Text(header), GameCore.screenWidth >> 1, textY - rowH, 17);
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                graphics.setColor(10368552);
                graphics.fillRect(0, textY + i * rowH + 2, GameCore.screenWidth, rowH);
            }
            String label = labels[i];
            // Rows 0 and 3 get an ON/OFF suffix from autoLevel and musicLoaded.
            if (i == 0) {
                label = new StringBuffer(String.valueOf(label)).append(autoLevel ? " : ON" : " : OFF").toString();
            }
            if (i == 3) {
                label = new StringBuffer(String.valueOf(label)).append(musicLoaded ? " : ON" : " : OFF").toString();
            }
            com.ea.sdk.Text labelText;
            com.ea.sdk.TextRenderer.drawText(labelText = new com.ea.sdk.Text(label), GameCore.screenWidth >> 1, textY + i * rowH + 2, 17);
        }
    }

    private static BattleEffect getNext(BattleEffect effect) {
        // Both links being null means the item is detached. A listed item always has a previous
        // link, at least to the head.
        if (effect.next == null && effect.previous == null) {
            throw new IllegalArgumentException("ListItem: getNext from item not in list");
        }
        return effect.next;
    }

    private void updateItems() {
        BattleEffect item = itemList.next;
        while (item != null) {
            item.update();
            BattleEffect current = item;
            // The next item is fetched before removal, so unlinking the current item does not end
            // the walk.
            item = getNext(item);
            if (!current.isAlive()) {
                removeEffect(current);
            }
        }
    }

    public static boolean hasActiveItem(int value) {
        // This returns true if any listed effect has type 15. The value argument is not read.
        for (BattleEffect item = itemList.next; item != null; item = item.next) {
            if (item.getType() == 15) {
                return true;
            }
        }
        return false;
    }
}
