/*
 * Short-lived battle visuals. `init` configures each effect by a numeric type, and `update` then
 * advances it once per tick while `render` draws it; both switch on the same type. Most types play
 * one Sequencer animation and die when it stops. Others fly along a fixed-point path, chain
 * several animations through `phase`, or draw a signed number from glyph modules. `init` must run
 * before `update` or `render`, since they use the sequencer and coordinates it sets up, and
 * callers learn that an effect has ended through `isAlive`.
 */
package unnamed;

import com.ea.sdk.Keys;

public final class BattleEffect {
   /**
    * Package-visible neighbour links so list code in this package can chain effects; both stay
    * null until the effect is linked.
    */
   BattleEffect next = null;
   BattleEffect previous = null;
   private int type;
   private int spriteIndex;
   private int x;
   private int y;
   private int dx;
   private int dy;
   /**
    * Per-type tick counter, reset by `init` and at each phase change. It is compared against fixed
    * lifetimes for types 7 and 11, the delay before vertical motion for types 1 and 12, and a
    * replay count for type 6.
    */
   private int frame;
   /**
    * Meaning depends on type: the number drawn for types 7 and 11, the animation id for types 4
    * and 6, and the frame set offset 45 + variant for the second phase of type 3.
    */
   private int variant;
   private boolean alive = false;
   /**
    * Stage of the multi-step types 1, 3, 12 and 15; `update` advances it and `render` may branch
    * on it.
    */
   private byte phase;
   private Sequencer animation;
   private Sequencer secondAnimation;
   private int animId = 0;
   private FrameSet sprite;

   public final void init(int type, int spriteIndex, int x, int y, int dx, int dy, int variant) {
      this.frame = 0;
      this.alive = true;
      this.type = type;
      this.spriteIndex = spriteIndex;
      this.x = x;
      this.y = y;
      this.dx = dx;
      this.dy = dy;
      this.variant = variant;
      // Types 7 and 11 leave this at -1 and so never get a Sequencer; they are drawn through
      // `drawNumber` instead.
      this.animId = -1;
      int frameCount;
      BattleEffect effect;
      // moving effects keep their position and speed in 8.8 fixed point
      switch(type) {
      case 1:
         this.sprite = AssetTable.frameSets[this.spriteIndex];
         frameCount = this.sprite.frameCount(5);
         // Operator precedence makes this ((0 - x) << 8) / frameCount, so the effect reaches x = 0
         // as the animation ends; for x = 100 and 20 frames, dx = -25600 / 20 = -1280, five pixels
         // left per tick.
         this.dx = (0 - x << 8) / frameCount;
         int groundY = GameCore.screenHeight - 22;
         // Vertical motion only starts after the fourth update, so the drop to groundY is spread
         // over the remaining frameCount - 4 ticks.
         this.dy = (groundY - y << 8) / (frameCount - 4);
         this.x = x << 8;
         this.y = y << 8;
         this.phase = 0;
         this.animId = 5;
         // Unless `GameCanvas.hasActiveItem(15)` reports true, a type 15 effect on frame set 81 is
         // placed at the ground line and handed to `GameCanvas.linkFirst`.
         if(!GameCanvas.hasActiveItem(15)) {
            effect = new BattleEffect();
            effect.init(15, 81, 0, groundY, 0, 0, 0);
            GameCanvas.linkFirst(effect);
         }
         break;
      case 2:
         this.animId = 2;
         break;
      case 3:
         frameCount = AssetTable.frameSets[this.spriteIndex].frameCount(0);
         this.animId = 0;
         // Travels from the start to (gemPanelX + 7, 5) over the length of animation 0, the same
         // point where phase 2 later restarts.
         this.dx = (Loadable.gemPanelX + 7 - x << 8) / frameCount;
         this.dy = (5 - y << 8) / frameCount;
         this.x = x << 8;
         this.y = y << 8;
         this.phase = 1;
         break;
      case 4:
         this.animId = this.variant;
         break;
      case 5:
         this.animId = 0;
         break;
      case 6:
         this.animId = this.variant;
         break;
      case 7:
         this.dy = 256;
         break;
      case 8:
         this.animId = 0;
         break;
      case 9:
         this.animId = 0;
         break;
      case 10:
         this.animId = 1;
         break;
      case 11:
         // Flies to (33, 7) in six steps; for x = 93, dx = (-60 << 8) / 6 = -2560, ten pixels per
         // tick.
         this.dx = (33 - x << 8) / 6;
         this.dy = (7 - y << 8) / 6;
         this.x = x << 8;
         this.y = y << 8;
         this.phase = 1;
         // A zero or negative value is never shown, because the effect is created already dead.
         if(this.variant <= 0) {
            this.alive = false;
         }
         break;
      case 12:
         this.sprite = AssetTable.frameSets[this.spriteIndex];
         // Same scheme as type 1 but aimed at (`Loadable.targetX`, 5), with one frame fewer for
         // the horizontal travel.
         frameCount = this.sprite.frameCount(5) - 1;
         this.dx = (Loadable.targetX - x << 8) / frameCount;
         this.dy = (5 - y << 8) / (frameCount - 4);
         this.x = x << 8;
         this.y = y << 8;
         this.phase = 0;
         this.animId = 5;
         break;
      case 13:
         this.animId = 1;
         break;
      case 14:
         this.animId = 0;
         break;
      case 15:
         this.phase = 0;
         this.animId = 0;
         break;
      case 16:
         // The frame set must be loaded before the play below.
         AssetTable.loadFrameSet(spriteIndex);
         this.animId = 0;
      }

      if(this.animId != -1) {
         this.animation = new Sequencer();
         this.animation.play(AssetTable.frameSets[this.spriteIndex], this.animId, true, false, false);
      }

   }

   public final boolean isAlive() {
      return this.alive;
   }

   public final void render() {
      // Types 1, 3, 11 and 12 store 8.8 fixed-point coordinates and shift them down by 8 here; the
      // other types hold plain pixels.
      switch(this.type) {
      case 1:
         if(this.phase == 0) {
            this.animation.drawFrame(this.x >> 8, this.y >> 8, 0);
         }
         break;
      case 2:
         this.animation.drawFrame(this.x, this.y, 0);
         break;
      case 3:
         if(this.phase == 2) {
            this.animation.drawFrame(this.x >> 8, this.y >> 8, 0);
            // In phase 2 the second animation is pinned to part 9 of the current frame, so it
            // follows the main animation at the panel position.
            int[] anchor = this.sprite.getPartPosition(9, this.x >> 8, this.y >> 8, 0);
            this.secondAnimation.drawFrame(anchor[0], anchor[1], 0);
         } else {
            this.animation.drawFrame(this.x >> 8, this.y >> 8, 0);
         }
         break;
      case 4:
      case 5:
         this.animation.drawFrame(this.x, this.y, 0);
         break;
      case 6:
         // Type 6 is hidden while key 131072 is held or during the second player's turn.
         if(!Keys.isDown(131072) && !GameCanvas.secondPlayerTurn) {
            this.animation.drawFrame(this.x, this.y, 0);
         }
         break;
      case 7:
         this.drawNumber(this.variant, this.x, this.y);
         break;
      case 8:
      case 9:
      case 10:
         this.animation.drawFrame(this.x, this.y, 0);
         break;
      case 11:
         this.drawNumber(this.variant, this.x >> 8, this.y >> 8);
         break;
      case 12:
         this.animation.drawFrame(this.x >> 8, this.y >> 8, 0);
         break;
      case 13:
      case 14:
      case 15:
      case 16:
         this.animation.drawFrame(this.x, this.y, 0);
      }

   }

   public final int getType() {
      return this.type;
   }

   public final int getDx() {
      return this.dx;
   }

   public final int getDy() {
      return this.dy;
   }

   public final int getVariant() {
      return this.variant;
   }

   public final void update() {
      switch(this.type) {
      case 1:
         ++this.frame;
         if(this.phase == 0) {
            this.animation.tick();
            this.x += this.dx;
            // Matches the frameCount - 4 divisor in `init`: vertical motion waits until the fifth
            // update.
            if(this.frame > 4) {
               this.y += this.dy;
            }

            if(!this.animation.isActive()) {
               this.alive = false;
            }
         }
         break;
      case 2:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 3:
         ++this.frame;
         if(this.phase == 1) {
            this.animation.tick();
            this.x += this.dx;
            this.y += this.dy;
            if(!this.animation.isActive()) {
               // When the flight animation ends, the effect switches to animation 5 of frame set
               // 45 + variant and adds an overlay from frame set 79, snapped to the end point;
               // 1280 is 5 << 8.
               this.frame = 0;
               this.phase = 2;
               this.sprite = AssetTable.frameSets[45 + this.variant];
               this.animation.play(AssetTable.frameSets[45 + this.variant], 5, true, false, false);
               this.secondAnimation = new Sequencer();
               this.secondAnimation.play(AssetTable.frameSets[79], 1, true, false, false);
               this.x = Loadable.gemPanelX + 7 << 8;
               this.y = 1280;
            }
         } else if(this.phase == 2) {
            this.animation.tick();
            this.secondAnimation.tick();
            if(!this.animation.isActive()) {
               this.alive = false;
            }
         }
         break;
      case 4:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 5:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 6:
         this.animation.tick();
         if(!this.animation.isActive()) {
            ++this.frame;
            // Each finished cycle counts once; with dy zero the effect dies after the eighth
            // cycle, while a nonzero dy keeps it replaying.
            if(this.frame >= 8 && this.dy == 0) {
               this.alive = false;
            } else {
               this.animation.play(AssetTable.frameSets[this.spriteIndex], this.animId, true, false, false);
            }
         }
         break;
      case 7:
         ++this.frame;
         // Rising number whose speed grows by 156/256 pixel per tick; from dy = 256 the first
         // ticks lift y by 1, 2, 2 and 3 pixels, and the effect dies on the tenth update.
         this.dy += 156;
         this.y -= this.dy >> 8;
         if(this.frame >= 10) {
            this.alive = false;
         }
         break;
      case 8:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 9:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 10:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 11:
         ++this.frame;
         this.x += this.dx;
         this.y += this.dy;
         // Six steps bring it to about the target; the seventh update moves once more and then
         // ends the effect.
         if(this.frame >= 7) {
            this.alive = false;
         }
         break;
      case 12:
         ++this.frame;
         if(this.phase == 0) {
            this.animation.tick();
            this.x += this.dx;
            if(this.frame > 4) {
               this.y += this.dy;
            }

            if(!this.animation.isActive()) {
               this.alive = false;
            }
         }
         break;
      case 13:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 14:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 15:
         this.animation.tick();
         ++this.frame;
         // Plays animation 0 of its own frame set from `init`, then animations 1 and 2 of frame
         // set 81, resetting frame at each switch and dying after the last.
         if(this.phase == 0) {
            if(!this.animation.isActive()) {
               this.frame = 0;
               this.phase = 1;
               this.animation.play(AssetTable.frameSets[81], 1, true, false, false);
            }
         } else if(this.phase == 1) {
            if(!this.animation.isActive()) {
               this.frame = 0;
               this.phase = 2;
               this.animation.play(AssetTable.frameSets[81], 2, true, false, false);
            }
         } else if(this.phase == 2 && !this.animation.isActive()) {
            this.alive = false;
         }
         break;
      case 16:
         this.animation.tick();
         if(!this.animation.isActive()) {
            this.alive = false;
         }
      }

   }

   /**
    * Draws a sign glyph followed by the decimal digits of the absolute value, advancing drawX by
    * each glyph's width; zero draws nothing. For -42 it draws modules 13, 4 and 2.
    */
   private void drawNumber(long value, int drawX, int drawY) {
      if(value != 0L) {
         char[] digits = String.valueOf(Math.abs(value)).toCharArray();
         // Types 7 and 11 never set sprite in `init`, so it is fetched here before any glyph is
         // drawn.
         this.sprite = AssetTable.frameSets[this.spriteIndex];
         // modules 0-9 are the digits, 13 and 11 the sign drawn in front
         int module = value < 0L?13:11;
         // Masking with 255 reads the stored width as an unsigned byte, 0 to 255.
         int width = this.sprite.glyphWidths[module] & 255;
         this.sprite.drawFrame(module, drawX, drawY, 0);
         drawX += width;

         for(int i = 0; i < digits.length; ++i) {
            // Subtracting 48 turns the characters '0' to '9' into modules 0 to 9.
            module = digits[i] - 48;
            width = this.sprite.glyphWidths[module] & 255;
            this.sprite.drawFrame(module, drawX, drawY, 0);
            drawX += width;
         }
      }

   }
}
