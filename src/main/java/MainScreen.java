final class MainScreen extends BaseScreen {
   protected final void startGame(int width, int height) {
      this.itemHeight = 15;
      this.itemSpacing = 12;
      super.initBase();
      this.selectedItem = 0;
      this.lives = 1;
      this.screenWidth = width;
      this.screenHeight = height;
      this.pageIndex = 0;
      this.pageOffset = 0;
      this.active = true;
      this.enemies = new EnemyManager(this, 2);
      this.enemies.init();
      this.setState(7);
   }

   protected final void onHide() {
      GameDataLoader.unloadBlock(15, 0);
   }

   /**
    * Every call advances by a fixed 80 time units regardless of elapsed.
    */
   protected final void handlePointer(int time, int elapsed, int x, int y) {
      if (this.enemies != null) {
         this.enemies.update(80);
      }

      super.processInput(80, x, y);
      switch(this.state) {
      case 7:
         if (isInRect(x, y, 10240, 3072)) {
            handleTap(x);
         }

         // State 7 counts its timer down from 2014 in steps of 80, then moves to state 21 after 26
         // ticks.
         if (this.timer >= 0) {
            this.timer -= 80;
            break;
         }

         this.setState(21);
         break;
      case 21:
         switchTo(7);
         if (isInRect(x, y, 10240, 3072) && this.animator.getSegmentIndex() == 7) {
            this.enemies.spawn(x, y);
         }
         break;
      case 27:
         if (this.animator.isFinished()) {
            ((ScreenHost)this).transitions.navigate(10, false);
            // State 28 is set directly to skip setState, so no frame or transition is applied and
            // the hint stops updating.
            this.state = 28;
         }
         break;
      default:
         break;
      }

      this.handled = false;
      if (this.state != 28) {
         this.hint = this.computeHint();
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
         this.timer = 2014;
         frame = 0;
         break;
      case 21:
         if (this.toggleRequested) {
            this.flipped = !this.flipped;
            this.toggleRequested = false;
         }

         frame = 0;
         loop = true;
         break;
      // State 22 never persists: it either chains into state 27 or restores the previous state and
      // plays transition 2.
      case 22:
         if (this.lives <= 0) {
            this.setState(27);
         } else {
            this.state = this.prevState;
            transition = 2;
         }
         break;
      case 27:
         frame = 1;
         this.pageIndex = 0;
         this.pageOffset = 0;
         transition = 5;
         break;
      default:
         break;
      }

      if (frame != -1) {
         // The flip flag picks the orientation argument, 0 when flipped and 2 otherwise;
         // transitions below use the same rule.
         this.animator.applyFrame(frame, loop, this.flipped ? 0 : 2);
         this.animator.measureBounds();
         this.spriteWidth = SpriteAnimator.bounds[4];
         this.spriteHeight = SpriteAnimator.bounds[5];
      }

      if (transition != -1) {
         ((ScreenHost)this).transitions.navigate(transition, false, this.flipped ? 0 : 2);
      }

   }
}
