package unnamed;

/**
 * Layout constants for a 320x240 screen (GameCore.screenWidth/screenHeight defaults).
 * Implemented by AssetTable and ResourceReader; everything else reads Loadable.NAME.
 * Assumed sizes (no sprite data available): HUD row y 0..32, board from y 45
 * (GameCanvas.boardOriginY), menu header ~30 px at the top, soft-key footer ~15 px at the bottom,
 * content font ~14 px.
 */
public interface Loadable {

    // ---- In-game HUD, top row (y 0..32). Score panel of set 15 frame 0 sits at x -1..~92
    // (GameCanvas.drawHud: digits from 33, flash 32..87, gauge clip 30..84).

    /**
     * x of the XP panel (set 15 frame 2) and of the goal panel in layout 11: first free x right of
     * the score panel.
     */
    int scoreX = 98;
    /**
     * x of the XP icon (set 52 frame 0, y 4); the flying XP gem lands here. scoreX + 8, like the
     * goal icon at panelX + 8.
     */
    int xpIconX = 106;
    /**
     * x of the ": n" text after the XP icon / goal icon (y 5); icon ~18 px wide, text ends ~176.
     */
    int xpTextX = 126;
    /**
     * x of the gem-slot panel (set 15 frame 1, y 1); gems at +7, y 5. Same middle slot as the XP
     * panel (never shown together).
     */
    int gemPanelX = 98;
    /**
     * x of the timer panel background/icon (set 15 frame 16, y 2), level type 13; same middle slot.
     */
    int timerIconX = 98;
    /**
     * x base of the 5 hourglasses (drawn at +3 + 13*i, y 5: 121..~185), right of the timer icon.
     */
    int hourglassX = 118;
    /** x of the time digits (y 20), under the first hourglass. */
    int timerTextX = 121;
    /** x of the alert icon (set 13 frame 0, y 5), just left of the time bar. */
    int alertIconX = 194;
    /**
     * x of the time bar frame (set 16 frame 0, y 5); segments fill x+10 .. x+96, so the bar ends
     * ~314.
     */
    int timeBarX = 214;
    /**
     * x end point (y 5) of the time-bonus gem flight (effect type 12 adds 3 s): centre of the bar
     * fill, timeBarX + 51.
     */
    int targetX = 265;
    /** x where the goal panel starts/ends its slide: the right screen edge (off screen). */
    int bonusPanelX = 320;
    /**
     * px per step of the right-hand HUD panels' slide: (bonusPanelX - scoreX) / 6 = 37, so at step
     * 0 they start at x 320.
     */
    int slideStep = 37;

    // ---- In-game message box, speech band, banner.

    /**
     * Width of the hint/message box, its slide distance, and the banner wrap base (wrap = 300): the
     * full screen width.
     */
    int textWidth = 320;
    /**
     * Default y of the message box: leaves 3 lines (<= 70 px) above y 220 at textY, textY + 20 and
     * textY - 40/-50.
     */
    int textY = 130;
    /** y of the message box when its anchor is in the lower half: just under the HUD row (y 32). */
    int textYHigh = 34;
    /**
     * x offset of the guide figure (set 88 frame 2) from the box's left edge (mirrored: textWidth -
     * 40).
     */
    int arrowOffset = 40;
    /**
     * Rest x (HCENTER) of the speech text: with speechEase[0] = 100 the entry starts at speechX +
     * 200 = screenWidth + 40.
     */
    int speechX = 160;
    /** Initial speechY (set before any use): screen bottom, off screen. */
    int bottom = 240;
    /**
     * Width of the centred mode-info box (x 10..310), same 10 px inset as the message box's text
     * panel.
     */
    int boxWidth = 300;

    // ---- Story / completion panels (full width, from y 120 or 132, above the ~15 px footer).

    /**
     * Height of the story panel (text 431/539): y 132 + 88 = 220 in GameCanvas.renderState, 120 +
     * 88 = 208 in MainMenuScreen.
     */
    int storyPanelHeight = 88;
    /** Height of the completion panel (text 431) at y 120: ends at 220. */
    int completePanelHeight = 100;

    // ---- Menus (MainMenuScreen).

    /** y of the menu title, under the ~30 px header. */
    int menuTitleY = 36;
    /**
     * y of the first 20 px menu row (= menuTitleY + 26): 7 rows end at 202, 6 rows at 182 (above
     * the rate bar).
     */
    int menuTop = 62;
    /** y of a text page's title; the page itself starts at pageTitleY + 26 = 62. */
    int pageTitleY = 36;
    /** Height of a text page: 62 + 150 = 212, bottom cap above the footer. */
    int pageHeight = 150;
    /** Width of a text page fill from panelX + 1 = 19 to the right edge 320. */
    int pageWidth = 302;
    /**
     * Left shift of text pages from the right-menu position 320 - 142 = 178, so the page rests at x
     * 18 (title at 177).
     */
    int sidePanelOffset = 160;
    /** Width of the world-name box centred on x 160 (70..250); arrows at 52 and 254. */
    int worldLabelWidth = 180;
    /**
     * x of unselected record names (selected row text at 10; header label at rankTextX - 10 = 10).
     */
    int rankTextX = 20;
    /** Span uncovered by the loading strip at full progress (51): the full screen width. */
    int loadingBarSpan = 320;
}
