/**
 * An actor that idles in state 7, counting down on each update, then enters state 21, where a
 * nearby player can cause an enemy spawn; state 27 waits for its animation to end, plays effect
 * frame 10 and then stays in state 28. init must run before update, because update steps the
 * EnemyManager that init creates. setState picks the animation frame and refreshes width and
 * height from the measured sprite bounds.
 */
final class MainScreen extends Actor {
   protected final void init(int width, int height) {
      this.typeId = 15;
      this.kind = 12;
      super.resetFields();
      this.velocityX = 0;
      this.health = 1;
      this.posX = width;
      this.posY = height;
      this.moveX = 0;
      this.moveY = 0;
      this.solid = true;
      this.enemies = new EnemyManager(this, 2);
      this.enemies.init();
      this.setState(7);
   }

   protected final void onLeave() {
      GameDataLoader.unloadBlock(15, 0);
   }

   /**
    * Each tick advances the enemies and the actor by a fixed 80 and ignores elapsed.
    */
   protected final void update(int time, int elapsed, int x, int y) {
      if (this.enemies != null) {
         this.enemies.update(80);
      }

      super.step(80, x, y);
      switch(this.state) {
      case 7:
         if (hitTest(x, y, 10240, 3072)) {
            facePlayer(x);
         }

         // setState(7) sets the countdown to 2014. The first 26 updates each subtract 80, and the
         // 27th, seeing -66, moves to state 21.
         if (this.countdown >= 0) {
            this.countdown -= 80;
            break;
         }

         this.setState(21);
         break;
      case 21:
         switchState(7);
         // A spawn happens only while the player is inside the hit area and the animation is on
         // segment 7.
         if (hitTest(x, y, 10240, 3072) && this.animator.getSegmentIndex() == 7) {
            this.enemies.spawn(x, y);
         }
         break;
      case 27:
         if (this.animator.isFinished()) {
            this.effectAnimator.setFrameLooped(10, false);
            this.state = 28;
         }
         break;
      default:
         break;
      }

      this.bumped = false;
      // Once the actor is in state 28, grounded is no longer refreshed.
      if (this.state != 28) {
         this.grounded = this.stopMoving();
      }

   }

   protected final void setState(int newState) {
      this.prevState = this.state;
      this.state = newState;
      int frame = -1;
      int transition = -1;
      boolean loop = false;
      switch(this.state) {
      case 7:
         this.countdown = 2014;
         frame = 0;
         break;
      case 21:
         if (this.turn) {
            this.facingRight = !this.facingRight;
            this.turn = false;
         }

         frame = 0;
         loop = true;
         break;
      case 22:
         // The nested setState(27) overwrites prevState with 22.
         if (this.health <= 0) {
            this.setState(27);
         } else {
            this.state = this.prevState;
            transition = 2;
         }
         break;
      case 27:
         frame = 1;
         this.moveX = 0;
         this.moveY = 0;
         transition = 5;
         break;
      default:
         break;
      }

      if (frame != -1) {
         // Facing right picks the orientation argument 0, facing left 2 (mirrored);
         // transitions below use the same rule.
         this.animator.applyFrame(frame, loop, this.facingRight ? 0 : 2);
         this.animator.measureBounds();
         this.width = SpriteAnimator.bounds[4];
         this.height = SpriteAnimator.bounds[5];
      }

      if (transition != -1) {
         this.effectAnimator.applyFrame(transition, false, this.facingRight ? 0 : 2);
      }

   }
}
