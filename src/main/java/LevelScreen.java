/**
 * Manages gameplay within a level: spawns enemies, handles player movement,
 * collision detection, scoring, camera panning, and level transitions (stage clear,
 * game over, etc.).
 */
public final class LevelScreen implements Screen {

   /**
    * Band positions for the closing bands. drawReveal reads 0..5, drawClosing and state 8 read
    * 6..13, and drawFade reads 14..25. The length must stay at least 26.
    */
   public static final byte[] offsets = {84,84,59,59,19,19,14,14,24,24,54,54,74,104,94,99,104,101,103,104,
		                                  104,104,104,102,93,84};

   /**
    * Counts frames only in the turret pan states 3 and 10 and is cleared on entering and leaving
    * them. drawScreen shows the turrets while bit 2 of it is clear, so they show for 4 frames and
    * hide for 4, and drawWarning uses it to blink its text.
    */
   private int frameCount=0;
   /**
    * Receives every screen change (setState) and lock mode change made by this screen.
    */
   private GameMidlet controller;
   /**
    * Supplies the fonts, the saved level that refreshItems reads in lock mode 3, and the qualifies
    * check used by checkLevelEnd. refresh is called on it after each level change.
    */
   private ScoreBoard app;
   /**
    * Holds the player's position, motion and input state. The score, fuel and time limit are
    * static fields of GameState, so they outlive this instance.
    */
   private GameState player;
   /**
    * Filled by spawnAll in three slices: type 0 humans first, then type 1, then type 2 flyers.
    * Entries are never replaced afterwards, and respawnHuman reuses them in place once they reach
    * state 4.
    */
   private Mover[] humans;
   /**
    * The index layout is fixed by the spawn order in spawnAll. updateWorld relies on the formation
    * block at formationStart and on traps and mines sitting after carrierIndex.
    */
   private Enemy[] enemies;
   /**
    * Holds 50 slots. Live bullets are kept packed in the first bulletCount slots: the update loops
    * shift later entries down over any dead one.
    */
   private Bullet[] bullets;
   /**
    * One turret, or two for type 1, built by buildTurrets.
    */
   private Turret[] turrets;

   /**
    * The screen phase read by tickScreen, drawScreen and onKeyPressed. Each transition sets
    * stateTimer to 0, except in state 12.
    */
   private byte state;
   /**
    * Cleared by startLevel and set when the turret warning begins. While it is false, turrets are
    * neither updated, collided, fired nor drawn, and enemy types 3, 4, 5, 6, 8 and 9 respawn.
    * While it is true those types stay gone.
    */
   private boolean scrolling;
   /**
    * World position of the view's left edge, kept within 0..1232 so the 176 px screen never leaves
    * the 1408 px field.
    */
   private int cameraX;
   /**
    * World position of the view's top edge. updateCamera adds a shake of -1, 0 or +1 to it each
    * call.
    */
   private int cameraY;
   /**
    * Ticks spent in the current state. State 12 holds it at -1 after its first tick, and
    * onKeyPressed uses that to let keys reach the player.
    */
   private int stateTimer;
   /**
    * Index 0..3 that picks the sky and ground images in drawBackdrop.
    */
   private byte backdrop;
   /**
    * Current level, kept within 1..99 by every increment. It is static, so it survives this screen
    * and is copied to app.level on each advance.
    */
   public static byte level=1;
   /**
    * Number of packed live entries at the front of bullets.
    */
   private byte bulletCount;
   /**
    * Base odds, out of the 5000 in chance, that an on-screen enemy fires on a given roll.
    */
   private short fireLimit;
   /**
    * Base odds used by chance for enemy aiming and bullet tracking.
    */
   private short aimInterval;
   /**
    * Added to fireLimit in chance. It grows by one on each failed roll and resets on success, so
    * the longer no enemy fires, the likelier the next shot.
    */
   private short fireCounter;
   /**
    * Works for aimInterval as fireCounter does for fireLimit. The enemy aim loop and the bullet
    * tracking loop both read and reset it.
    */
   private short aimTimer;
   /**
    * Index of the carrier enemy, or -1 when the level has none. It gates the trap drop in
    * updateWorld.
    */
   private byte carrierIndex;
   /**
    * First index of the three-enemy formation, or -1. updateWorld treats it and the next two
    * indexes as one block.
    */
   private byte formationStart;
   /**
    * Ticks left before the carrier may drop its next parked entry.
    */
   private byte cooldown;
   /**
    * Ticks left until fuel next drops by one. It is not reset by startLevel.
    */
   private short tickCounter;
   /**
    * Static tick value that updateCamera reduces modulo 3 to choose the vertical shake. startLevel
    * sets it to 0.
    */
   public static byte scrollTick;
   /**
    * -1 while fuel is at least 30. Otherwise it cycles 0..7 once per world tick and drives the
    * gauge blink in drawScore.
    */
   private byte blinkPhase=-1;

   /**
    * Starts in state 0, so the first tick runs the opening fade. The fire and aim odds set here
    * are replaced by startLevel.
    */
   public LevelScreen(GameMidlet controller, ScoreBoard scoreBoard) {
       state = 0;
       scrolling = true;
       cameraX = 0;
       cameraY = 0;
       backdrop = 0;
       fireLimit = 50;
       aimInterval = 50;
       fireCounter = 0;
       aimTimer = 0;
       this.controller = controller;
       app = scoreBoard;
       player = new GameState();
   }

   /**
    * Applies the controller's lock mode when the screen is entered. Mode 0 starts a new game at
    * level 1 with score 0. Mode 2 only clears the lock mode and leaves the current state as it
    * was. Mode 3 restarts at the saved level. Modes 0 and 3 go through state 5, so the closing
    * bands run before the level intro.
    */
   public final void refreshItems() {
	   switch (controller.getLockMode())
	   {
	   case 0:
		   GameScreen.resumeRequested=true;
		   level=1;
		   GameState.score=0;
		   state=5;
		   stateTimer=0;
		   return;
	   case 2:
		   GameScreen.resumeRequested=true;
		   controller.setLockMode((byte)0);
		   return;
	   case 3:
		   // keeps the level reached in the saved game
		   GameScreen.resumeRequested=true;
		   level=app.level;
		   state=5;
		   stateTimer=0;
		   GameState.score=0;
		   break;
	   default:
		   break;
	   }
   }

   /**
    * Clears the player's input and state whenever the screen is shown.
    */
   public final void onShow() {
      player.reset();
   }

   /**
    * Does the same as the right soft key during play: it stops all sound, sets lock mode 1 and
    * switches the controller to state 6. It also resets the player.
    */
   public final void checkPauseState() {
      Sound.stopAll();
      controller.setLockMode((byte)1);
      controller.setState((byte)6);
      player.reset();
   }

   public final void onHide() {
   }

   /**
    * Advances one tick of the state machine. Only states 2 and 4 break out of the switch and reach
    * updateWorld at the end. Every other state runs its own update and returns, so the world is
    * frozen or handled elsewhere there.
    */
   public final void tickScreen() {
       switch (this.state) {

           case 0:
        	   updateOpening();
               return;

           case 1:
              updateIntro();
              return;
           case 2:
              // When the time limit has run out, levels 1, 11, 21 and so on ((level - 1) % 10 ==
              // 0) end here and the next level starts through state 5. On other levels, play moves
              // to the turret phase once no enemy is in state 8.
              if (GameState.timeLimit <= 0) {
                  if ((level - 1) % 10 == 0) {
                      stateTimer = 0;
                      state = 5;
                      level = (byte) Math.min(level + 1, 99);
                      app.level=level;
                      app.refresh();
                      return;
                  }

                  int counter;
                  // The loop stops at the first enemy in state 8. Reaching the end of the array
                  // means no enemy is in that state.
                  for (counter = 0; counter < enemies.length && enemies[counter].state != 8; counter++) {}

                  if (counter == enemies.length) {
                	  stateTimer = 0;
                	  state = 3;
                	  frameCount=0;
                	  // Turning scrolling on here is what makes updateWorld start updating,
                	  // colliding and drawing the turrets from state 4 on.
                	  scrolling = true;
                	  return;
                  }
              }
              break;

           case 4:
              break;

           case 3:
        	   int viewX;
        	   int viewY;
        	   // pan from the player towards the first turret
        	   viewX=player.playerX + ((turrets[0].x - player.playerX) * Math.min(stateTimer, 10)) / 10;
        	   viewY=player.playerY + ((turrets[0].y - player.playerY) * Math.min(stateTimer, 10)) / 10;
        	   updateCamera(viewX,viewY);
               ++stateTimer;
               frameCount++;
               // State 3 lasts 31 ticks, stateTimer 0..30. Ten ticks pan, and the view then rests
               // on the turret while the warning banner is down.
               if (stateTimer > 30) {
           		state=10;
           		stateTimer=0;
           		return;
               }
               return;
           case 10:
        	   // pan back from the first turret to the player
        	   viewX=turrets[0].x + ((player.playerX - turrets[0].x) * Math.min(stateTimer, 10)) / 10;
        	   viewY=turrets[0].y + ((player.playerY - turrets[0].y) * Math.min(stateTimer, 10)) / 10;
        	   updateCamera(viewX,viewY);
               ++stateTimer;
               frameCount++;
               // The return pan takes 11 ticks. State 4 then runs the turret fight through
               // updateWorld.
               if (stateTimer > 10) {
            	   state=4;
            	   stateTimer=0;
            	   frameCount=0;
            	   return;
               }
               return;

           case 11:
              updateEnding();
              return;

           case 12:
              // The turret fight has ended. updateLevelEnd waits for every turret to finish its
              // state 6 or 19 sequence.
              updateLevelEnd();
              return;
           case 5:
              updateTransition();
              return;

           case 9:
              // Shows the arrest screen for 80 ticks, then decides between the score entry and the
              // menu. The right soft key sets stateTimer to 80 to skip the wait.
              if (this.stateTimer >= 10 * 8) {
            	  checkLevelEnd(GameState.score);
                  return;
              }

              ++this.stateTimer;
              return;

           case 8:
              // Shows the victory screen for 88 ticks, then closes the bands (state 5) into the
              // next level's opening. drawScreen animates the bands during the first 8 of these
              // ticks.
              if (this.stateTimer >= 88) {
                  this.stateTimer = 0;
                  this.state = 5;
                  return;
              }

              ++this.stateTimer;
              return;

           case 6:
              this.updateDeath();
              return;

           case 7:
              this.updateLevelClear();
              return;

           default:
              return;
       }

       // Reached only from states 2 and 4.
       this.updateWorld();
   }

   /**
    * Sends the game to controller state 10 when the board accepts the current score for this
    * level, and to the menu otherwise. It reads GameState.score directly.
    */
   private void checkLevelEnd(int score) {
       if (this.app.qualifies(level, GameState.score)) {
           Sound.stopAll();
           this.controller.setState((byte)10);
           return;
       }
       this.returnToMenu();
   }

   private void returnToMenu() {
       this.controller.setState((byte)3);
   }

   /**
    * Mirrors tickScreen's states. States 2 and 4 draw the full game. States 3 and 10 draw the same
    * layers without turret overlays plus the sliding banner. States 5 and 11 draw only the closing
    * bands over whatever was last on screen. State 7 draws nothing.
    */
   public final void drawScreen(Graphics lcd) {
      switch (this.state) {
         case 0:
        	 drawFade(lcd);
        	 return;
         case 1:
        	 drawReveal(lcd);
        	 return;
         case 2:
         case 4:
        	 drawGame(lcd);
        	 return;
         case 3:
         case 10:
        	 drawBackdrop(lcd);
        	 // Bit 2 of frameCount blinks the turrets: they are visible on frames 0–3, hidden on
        	 // 4–7, and so on.
        	 if((frameCount>>2 & 1) == 0)
            	  this.drawTurrets(lcd);
             this.drawEnemies(lcd);
             drawPlayer(lcd);
             this.drawHumans(lcd);
             this.drawBullets(lcd);
             this.drawScore(lcd);

             if(state==3)
             {
            	 // The banner slides down from y -28 to 0 over the first 10 ticks. For example,
            	 // stateTimer 5 gives -28 + 5 * 28 / 10 = -14. Its 28 px height is the two 7 px
            	 // strips and the 14 px fill in drawWarning.
            	 drawWarning(lcd, 0, -28 + Math.min(10, stateTimer) * 28 / 10, frameCount);
            	 return;
             }
             // In state 10 the banner slides back up from 0 to -28 while the view pans back to the
             // player.
             drawWarning(lcd, 0, -(Math.min(stateTimer, 10)*28)/10,frameCount);
             return;
         case 5:
         case 11:
             drawClosing(lcd);
             return;
         case 6:
        	 drawOutOfFuel(lcd);
        	 return;
         case 7:
        	 return;
         case 8:
             lcd.setColor(0);
             lcd.fillRect(0, 0, 176, 208);
             // Centres the sprite horizontally at the top and puts the caption 5 px below its
             // height. State 9 uses the same layout with sprite 39.
             lcd.drawSprite(40, (176 - Sprites.widths[40]) >> 1, 0);
             app.fontSmall.drawString(lcd, (176 - app.fontSmall.measureString("The Earth is mine!")) >> 1, Sprites.heights[40] + 5,"The Earth is mine!");
             GameScreen.drawSoftKeys(lcd, null, "NEXT");
             // The bands open again during the first 8 ticks of state 8. After that only the
             // picture and soft keys are drawn.
             if (stateTimer >= 0 && stateTimer < 8) {
            	 // For stateTimer 0..7 this reads offsets 13 down to 6, which is drawClosing's
            	 // sequence in reverse.
            	 drawBandTop(lcd, offsets[6 + (8 - stateTimer - 1)]);
            	 drawBandBottom(lcd, 208 - offsets[6 + (8 - stateTimer - 1)]);
            	 return;
             }
             break;
         case 9:
        	 lcd.setColor(0);
        	 lcd.fillRect(0, 0, 176, 208);
        	 lcd.drawSprite(39, (176 - Sprites.widths[39]) >> 1, 0);
        	 app.fontSmall.drawString(lcd, (176 - app.fontSmall.measureString("You are under arrest!")) >> 1, Sprites.heights[39] + 5,"You are under arrest!");
             GameScreen.drawSoftKeys(lcd, null, "NEXT");
             break;
         case 12:
        	 drawStage(lcd);
        	 return;
         default:
        	 break;
      }
   }

   /**
    * Soft keys are handled first in states 2, 4, 8, 9 and 12. In the play states, right pauses
    * through controller state 6 and left returns to the menu, both with lock mode 1. In states 8
    * and 9, right skips the wait and left is ignored. The inner break only leaves the inner
    * switch, so in states 2 and 4 the same scan then reaches player.pressKey too.
    */
   public final void onKeyPressed(int scan) {
       if(state==8 || state==9 || state == 4 || state == 2 || state == 12)
       {
	       switch (scan)
	       {
	           case -7://soft right
	                if(state!=8 && state!=9)
	                {
	                	Sound.stopAll();
	                	controller.setLockMode((byte)1);
	                	controller.setState((byte)6);
	                	break;
	                }
	                // State 9 acts once stateTimer reaches 80 and state 8 once it reaches 88, so
	                // this ends the arrest screen on its next tick and leaves the victory screen 8
	                // more ticks.
	                stateTimer=10*8;
	                return;
	           case -6://soft left
	        	   if(state!=8 && state!=9)
	        	   {
	        		   controller.setLockMode((byte)1);
	        		   returnToMenu();
	        		   break;
	        	   }
	        	   return;
	           default:
	        	   break;
	       }
       }

       switch (this.state) {
           case 1:
        	   return;
           case 2:
           case 4:
        	   this.player.pressKey(scan);
        	   break;
           case 6:
           case 7:
        	   return;
           case 12:
        	   // Keys reach the player in state 12 only while stateTimer is negative.
        	   // updateLevelEnd holds it at -1 from its first tick, so only the first tick of
        	   // state 12 ignores input.
        	   if(stateTimer<0)
        	   {
        		   this.player.pressKey(scan);
        		   return;
        	   }
        	   break;
           default:
        	   break;
       }
   }

   /**
    * The soft keys never reach player.releaseKey, even though states 2 and 4 pass them to
    * pressKey.
    */
   public final void resetKey(int scan) {
       if (scan != -6 && scan != -7) {
           this.player.releaseKey(scan);
           return;
       }
   }

   /**
    * Runs 72 ticks of state 0. At tick 12, while drawFade still shows the intro strip, it plays
    * sound 1 and builds the level. At tick 72 it hands over to the 6-tick reveal in state 1.
    */
   public final void updateOpening() {
       if (++this.stateTimer >= 12) {
           if (this.stateTimer == 12) {
        	   Sound.play(1,false);
               this.startLevel();
               return;
           }

           if (this.stateTimer == 42) {
               return;
           }

           if (this.stateTimer >= 60 + 12) {
               this.state = 1;
               this.stateTimer = 0;
           }
       }
   }

   /**
    * Builds a fresh level: fuel, time limit, backdrop, enemies, humans, turrets and the player's
    * start, then centres the camera on the player. Scrolling is cleared so the level begins in the
    * normal play phase.
    */
   private void startLevel() {
       this.scrolling = false;
       GameState.fuel = 100;
       // (level - 1) % 10 * 4 / 10 maps the ten levels of each block to backdrops 0..3. Levels 1–3
       // give 0, 4–5 give 1, 6–8 give 2, and 9–10 give 3. drawBackdrop handles only 0..3.
       this.backdrop = (byte)((level - 1) % 10 * 4 / 10);
       // Level 1 gets 2500 + 500 = 3000. The cap of 10000 is reached from level 15.
       GameState.timeLimit = (short)Math.min(10000, 2500 + level * 500);
       LevelScreen.scrollTick = 0;
       // spawnFormation sets this only when a formation is spawned, so it must be cleared first,
       // or a value from the previous level would survive into a level without one.
       this.formationStart = -1;
       this.spawnAll(level);
       this.buildTurrets(level);
       this.resetPlayer();
       // The camera moves only after resetPlayer, so it starts on the player's spawn point at x
       // 704.
       this.updateCamera(this.player.playerX, this.player.playerY);
       // fireLimit is 45 at level 1 and caps at 725 from level 35. aimInterval is 50 at level 1
       // and caps at 700 from level 14.
       this.fireLimit = (short)(25 + Math.min(700, level * 20));
       this.aimInterval = (short)Math.min(700, level * 50);
   }

   /**
    * Rebuilds both actor arrays for a level. Humans and enemies are counted first, each array is
    * sized to the exact total, and each spawner then fills its slice, returning the next free
    * index. Level 1 gets only walkers and the two vehicle types.
    */
   private void spawnAll(byte lvl) {
       this.carrierIndex = -1;
       int[] humanCounts = new int[4];
       humanCounts[0] = this.countHumans(lvl);
       humanCounts[1] = this.countSecondHumans(lvl);
       humanCounts[2] = this.countFlyingHumans(lvl);
       this.humans = new Mover[humanCounts[0] + humanCounts[1] + humanCounts[2]];
       humanCounts[3] = this.spawnHumans(0, humanCounts[0]);
       humanCounts[3] = this.spawnSecondHumans(humanCounts[3], humanCounts[3] + humanCounts[1]);
       humanCounts[3] = this.spawnFlyingHumans(humanCounts[3], humanCounts[3] + humanCounts[2]);

       int[] counts = new int[11];
       counts[0] = this.countWalkers(lvl);
       counts[1] = this.countFirstVehicles(lvl);
       counts[2] = this.countSecondVehicles(lvl);
       if (lvl != 1) {
           counts[3] = this.countFirstPatrols(lvl);
           counts[4] = this.countSecondPatrols(lvl);
           counts[5] = this.countFormation(lvl);
           counts[6] = this.countFliers(lvl);
           counts[7] = this.countCarriers(lvl);
           counts[8] = this.countTraps(lvl);
           counts[9] = this.countMines(lvl);
       }

       // Each spawner below fills the slice that starts where the previous one returned, so the
       // order of these calls fixes the index layout. Carriers come first, so carrierIndex is 0
       // whenever any exist. The trap drop later searches only above carrierIndex for parked state
       // 22 entries, and traps and mines are placed after it.
       this.enemies = new Enemy[counts[0] + counts[1] + counts[2] + counts[3] + counts[4] + counts[5] + counts[6] + counts[7] + counts[8] + counts[9]];
       // The total above must equal the sum of the ranges filled, or a slot stays null.
       counts[10] = this.spawnCarriers(0, counts[7]);
       counts[10] = this.spawnFormation(counts[10], counts[10] + counts[5]);
       counts[10] = this.spawnFliers(counts[10], counts[10] + counts[6]);
       counts[10] = this.spawnMines(counts[10], counts[10] + counts[9]);
       counts[10] = this.spawnSecondPatrols(counts[10], counts[10] + counts[4]);
       counts[10] = this.spawnWalkers(counts[10], counts[10] + counts[0]);
       counts[10] = this.spawnFirstPatrols(counts[10], counts[10] + counts[3]);
       counts[10] = this.spawnTraps(counts[10], counts[10] + counts[8]);
       counts[10] = this.spawnFirstVehicles(counts[10], counts[10] + counts[1]);
       counts[10] = this.spawnSecondVehicles(counts[10], counts[10] + counts[2]);
       // All bullets of a level share this 50-slot pool. Turret and enemy shots are copied into it
       // in updateWorld.
       this.bullets = new Bullet[50];
       this.bulletCount = 0;
   }

   /**
    * Spawns type 0 humans in [from, to) and returns to. Each walks within ±span of its start, and
    * the start is drawn from [span, 1408 - span) so the range stays inside the field. For example,
    * span 30 gives starts 30..1377 and a range of startX - 30..startX + 30.
    */
   private int spawnHumans(int from, int to) {
       int counter;
       int spawning;
       int dir;
       int startX;
       for(counter = from; counter < to; ++counter) {
           spawning = 30 + Pseudo.nextInt(100);
           dir = Pseudo.nextInt(2) == 0 ? 1 : -1;
           startX = Pseudo.nextInt(1408 - spawning * 2);
           startX += spawning;
           this.humans[counter] = new Mover(0);
           // The y of 208 puts the human at the bottom of the world.
           this.humans[counter].reset(startX, 208, startX - spawning, startX + spawning, dir, 0);
           this.humans[counter].setState((byte)0);
       }

       return to;
   }

   private int spawnSecondHumans(int from, int to) {
       int counter;
       int spawning;
       int speed;
       int startX;
       for(counter = from; counter < to; ++counter) {
           spawning = 20 + Pseudo.nextInt(100);
           startX = Pseudo.nextInt(1408 - spawning * 2);
           startX += spawning;
           speed = Pseudo.nextInt(2) == 0 ? 1 : -1;
           this.humans[counter] = new Mover(1);
           this.humans[counter].reset(startX, 208, startX - spawning, startX + spawning, speed, 0);
           this.humans[counter].setState((byte)0);
       }

       return to;
   }

   /**
    * Spawns the type 2 humans. They start in state 1 rather than state 0 and move at ±5 instead of
    * ±1.
    */
   private int spawnFlyingHumans(int from, int to) {
       int counter;
       int spawning;
       int startX;
       int speed;
       for(counter = from; counter < to; ++counter) {
           startX = Pseudo.nextInt(1408);
           spawning = 56 + Pseudo.nextInt(81);
           this.humans[counter] = new Mover(2);
           speed = Pseudo.nextInt(2) == 0 ? 5 : -5;
           // Flying humans roam the whole field plus 28 px on each side, at a height of 56..136.
           this.humans[counter].reset(startX, spawning, -28, 1436, speed, 0);
           this.humans[counter].setState((byte)1);
       }

       return to;
   }

   /**
    * Spawns type 1 vehicles at y 204 with speed ±3 or ±4. Their range reaches one sprite extent
    * past each field edge, so they can drive fully out of either side.
    */
   private int spawnFirstVehicles(int from, int to) {
       int counter;

       int angle;
       for(counter = from; counter < to; ++counter) {
           int startX = Pseudo.nextInt(1408);
           angle = 3 + Pseudo.nextInt(2);
           if (Pseudo.nextInt(2) != 0) {
               angle = -angle;
           }

           this.enemies[counter] = new Enemy((byte)1);
           this.enemies[counter].reset(startX, 204, 0 - Sprites.extents[17], 1408 + Sprites.extents[17], (byte)angle, (byte)0);
           this.enemies[counter].setState((byte)0);
       }

       return to;
   }

   private int spawnSecondVehicles(int from, int to) {
       int counter;
       int angle;
       for(counter = from; counter < to; ++counter) {
           int startX = Pseudo.nextInt(1408);
           angle = 3 + Pseudo.nextInt(2);
           if (Pseudo.nextInt(2) != 0) {
               angle = -angle;
           }

           this.enemies[counter] = new Enemy((byte)2);
           this.enemies[counter].reset(startX, 204, 0 - Sprites.extents[18], 1408 + Sprites.extents[18], (byte)angle, (byte)0);
           this.enemies[counter].setState((byte)0);
       }

       return to;
   }

   /**
    * Spawns walkers at ±2. In respawnEnemy, walkers come back at y 204.
    */
   private int spawnWalkers(int from, int to) {
       int counter;
       int speed;
       for(counter = from; counter < to; ++counter) {
           int startX = Pseudo.nextInt(1408);
           if (Pseudo.nextInt(2) == 0) {
               speed = 2;
           } else {
               speed = -2;
           }

           this.enemies[counter] = new Enemy((byte)0);
           this.enemies[counter].reset(startX, 201, 0 - Sprites.extents[16], 1408 + Sprites.extents[16], (byte)speed, (byte)0);
           this.enemies[counter].setState((byte)0);
       }

       return to;
   }

   /**
    * The span picks a start in [span, 1408 - span), but the range given to reset is the whole
    * field. respawnEnemy gives a respawned patrol a range of ±span around its start instead. Each
    * patrol goes through state 0 and then state 14.
    */
   private int spawnFirstPatrols(int from, int to) {
       int startX;
       int counter;
       for(counter = from; counter < to; ++counter) {
           int speed;
           int span = 50 + Pseudo.nextInt(50);
           startX = Pseudo.nextInt(1408 - span * 2);
           startX += span;
           if (Pseudo.nextInt(2) == 0) {
               speed = 3;
           } else {
               speed = -3;
           }

           this.enemies[counter] = new Enemy((byte)3);
           this.enemies[counter].reset(startX, 204, 0, 1408, (byte)speed, (byte)0);
           this.enemies[counter].setState((byte)0);
           this.enemies[counter].setState((byte)14);
       }

       return to;
   }

   /**
    * Second patrols start at y 199 with speed ±2 and a span of 75..124 used for the start
    * position. Like the first patrols, their spawn range is the whole field.
    */
   private int spawnSecondPatrols(int from, int to) {
       int startX;
       int counter;
       for(counter = from; counter < to; ++counter) {
           int span = 75 + Pseudo.nextInt(50);
           startX = Pseudo.nextInt(1408 - span * 2);
           startX += span;
           int speed;
           if (Pseudo.nextInt(2) == 0) {
               speed = 2;
           } else {
               speed = -2;
           }

           this.enemies[counter] = new Enemy((byte)4);
           this.enemies[counter].reset(startX, 199, 0, 1408, (byte)speed, (byte)0);
           this.enemies[counter].setState((byte)0);
       }

       return to;
   }

   /**
    * Spawns the whole block at once, all entering from the same edge at the same speed and stacked
    * 25 px apart from topY (43..92). For example, topY 60 gives rows at 60, 85 and 110. The
    * respawn code in updateWorld rebuilds exactly three rows, matching countFormation's size.
    */
   private int spawnFormation(int from, int to) {
       if (from < to) {
           int topY = 43 + Pseudo.nextInt(50);
           int speed;
           int startX;
           if (Pseudo.nextInt(2) == 0) {
               startX = 0 - Sprites.extents[Sprites.extents[30]];
               speed = 2;
           } else {
               startX = 1408 + Sprites.extents[Sprites.extents[30]];
               speed = -2;
           }

           // Recorded as a byte, so the formation must start below index 128. The carriers before
           // it keep that index small.
           this.formationStart = (byte)from;

           do {
               this.enemies[from] = new Enemy((byte)5);
               this.enemies[from].reset(startX, topY + (from - this.formationStart) * 25, 0 - Sprites.extents[30], 1408 + Sprites.extents[30], (byte)speed, (byte)0);
               this.enemies[from].setState((byte)0);
           } while(++from < to);
       }

       return to;
   }

   /**
    * Fliers enter from a random edge at ±3, at a height of 42..136.
    */
   private int spawnFliers(int from, int to) {
       int counter;

       int startX;
       int startY;
       int speed;
       for(counter = from; counter < to; ++counter) {
           startY = 42 + Pseudo.nextInt(95);
           this.enemies[counter] = new Enemy((byte)6);
           if (Pseudo.nextInt(2) == 0) {
               startX = -Sprites.extents[Sprites.extents[89]];
               speed = 3;
           } else {
               startX = 1408 + Sprites.extents[Sprites.extents[89]];
               speed = -3;
           }

           this.enemies[counter].reset(startX, startY, 0 - Sprites.extents[89], 1408 + Sprites.extents[89], (byte)speed, (byte)0);
           this.enemies[counter].setState((byte)0);
       }

       return to;
   }

   /**
    * Carriers fly at y 50 with speed ±4 and drop parked entries in updateWorld.
    */
   private int spawnCarriers(int from, int to) {
       int startX;
       int counter;
       int speed;
       if (from < to) {
           // carrierIndex stays -1, as set in spawnAll, when no carrier is spawned.
           this.carrierIndex = (byte)from;
       }

       for(counter = from; counter < to; ++counter) {
           this.enemies[counter] = new Enemy((byte)7);
           if (Pseudo.nextInt(2) == 0) {
               startX = -Sprites.extents[Sprites.extents[89]];
               speed = 4;
           } else {
               startX = 1408 + Sprites.extents[Sprites.extents[89]];
               speed = -4;
           }

           this.enemies[counter].reset(startX, 50, 0 - Sprites.extents[57], 1408 + Sprites.extents[57], (byte)speed, (byte)0);
           this.enemies[counter].setState((byte)0);
       }

       return to;
   }

   /**
    * Traps are parked in state 22 with a zero range and no speed. They stay out of play until the
    * carrier drop in updateWorld moves one under the carrier and sets state 23.
    */
   private int spawnTraps(int from, int to) {
       int counter;
       int startX;
       for(counter = from; counter < to; ++counter) {
           startX = Pseudo.nextInt(1408);
           this.enemies[counter] = new Enemy((byte)8);
           this.enemies[counter].reset(startX, 0, 0, 0, (byte)0, (byte)0);
           this.enemies[counter].setState((byte)22);
       }

       return to;
   }

   /**
    * Mines are parked in state 22 like traps. Because they sit at lower indexes than the traps,
    * the drop loop takes mines first.
    */
   private int spawnMines(int from, int to) {
       int counter;
       int startX;
       for(counter = from; counter < to; ++counter) {
           startX = Pseudo.nextInt(1408);
           this.enemies[counter] = new Enemy((byte)9);
           this.enemies[counter].reset(startX, 0, 0, 0, (byte)0, (byte)0);
           this.enemies[counter].setState((byte)22);
       }

       return to;
   }

   private int countHumans(int lvl) {
       // Level 1 gives 10 + 5 = 15, level 8 gives 10 + 3 = 13, and from level 20 on the count
       // stays at 10.
       return 10 + Math.max(0, 5 - (lvl >> 2));
   }

   private int countSecondHumans(int lvl) {
       return 10 + Math.max(0, 5 - (lvl >> 2));
   }

   private int countFlyingHumans(int lvl) {
       if (lvl <= 10) {
           return 3;
       } else {
           return lvl <= 20 ? 2 : 1;
       }
   }

   private int countWalkers(int lvl) {
       // Level 1 gives 2 + nextInt(3). From level 8 on, 3 - (lvl >> 2) is at most 1, so the bound
       // is 1 and the count is fixed at 2.
       return 2 + Pseudo.nextInt(Math.max(1, 3 - (lvl >> 2)));
   }

   private int countFirstVehicles(int lvl) {
       return 2 + Pseudo.nextInt(Math.max(1, 3 - (lvl >> 2)));
   }

   private int countSecondVehicles(int lvl) {
       return 2 + Pseudo.nextInt(Math.max(1, 3 - (lvl >> 2)));
   }

   private int countFirstPatrols(int lvl) {
       // Levels 2–3 give 1 patrol and level 4 onwards give 2. spawnAll never calls this for level
       // 1.
       return Math.min(2, lvl >> 1);
   }

   private int countSecondPatrols(int lvl) {
       return Math.min(2, lvl >> 1);
   }

   private int countFormation(int lvl) {
       // The size must stay 0 or 3, because updateWorld always handles formationStart,
       // formationStart + 1 and formationStart + 2 together.
       if (lvl < 6) {
           return 0;
       } else {
           return 3;
       }
   }

   private int countFliers(int lvl) {
       if (lvl < 8) {
           return 0;
       } else {
           return 1;
       }
   }

   private int countCarriers(int lvl) {
       if (lvl > 2) {
           return 1;
       } else {
           return 0;
       }
   }

   private int countTraps(int lvl) {
       if (lvl < 3) {
           return 0;
       } else {
           // (lvl - 1) >> 1 gives 1 at levels 3–4 and 2 from level 5. In countMines, (lvl - 3)
           // >> 1 gives 1 at levels 5–6 and 2 from level 7.
           return Math.min(2, lvl - 1 >> 1);
       }
   }

   private int countMines(int lvl) {
       if (lvl < 5) {
           return 0;
       } else {
           return Math.min(2, lvl - 3 >> 1);
       }
   }

   /**
    * Chooses the turret type from the level's place in its block of ten. Remainder 0 (levels 1,
    * 11, ...) matches no case and keeps type 0. For example, level 3 has remainder 2, giving type
    * 1 and two turrets. Types 0 and 2 sit near the ground (y 194 and 192), and types 1 and 3 sit
    * at y 104.
    */
   private void buildTurrets(int lvl) {
       int type = 0;
       switch((lvl - 1) % 10) {
           case 1:
           case 5:
               type = 0;
               break;
           case 2:
           case 6:
               type = 1;
               break;
           case 3:
           case 7:
           case 9:
               type = 2;
               break;
           case 4:
           case 8:
               type = 3;
               break;
       }

       if (type == 1) {
           this.turrets = new Turret[2];
       } else {
           this.turrets = new Turret[1];
       }

       for(int counter = 0; counter < this.turrets.length; ++counter) {
           this.turrets[counter] = new Turret((byte)type);
           int radius = 0;
           int velY=0;
           int startY = 104;
           // A random direction sets the sign of radius for types 0, 1 and 2. Type 3 always gets
           // 5.
           boolean up = (Pseudo.nextInt(2) & 1) == 0;
           int startX = 704;
           switch(type) {
               case 0:
                   radius = up ? -3 : 3;
                   startY = 194;
                   break;
               case 1:
                   // two turrets side by side, moving in opposite directions
                   radius = up ? -1 : 1;
                   velY = 3;
                   // The first type 1 turret is set up here at x 704 with the opposite radius. The
                   // second is set up after the switch, 50 px to one side, with the other radius.
                   this.turrets[counter].setup(704, 104, -radius, 3);
                   if (-radius < 0) {
                       startX += 50;
                   } else {
                       startX -= 50;
                   }

                   // Moving counter here makes the setup after the switch fill the second slot.
                   // The loop's own increment then ends the loop after this one pass.
                   ++counter;
                   this.turrets[counter] = new Turret((byte)type);
                   break;
               case 2:
                   radius = up ? 4 : -4;
                   startY = 192;
                   break;
               case 3:
                   radius = 5;
                   break;
               default:
                   break;
           }

           this.turrets[counter].setup(startX, startY, radius, velY);
       }

   }

   /**
    * Puts the player at the middle of the 1408 px field, x 704, at y 54, stops all motion and
    * timers, and clears any locked target. The player passes through state 0 into state 14.
    */
   private void resetPlayer() {
	   player.playerX = 704;
	   player.playerY = 54;
	   player.velX = 0;
	   player.velY = 0;
	   player.setState((byte)0);
	   player.fireDelay = 0;
	   player.reloadTimer = 0;
	   player.setState((byte)14);
       player.lockedTarget = null;
   }

   /**
    * Draws the level intro strip with the bands around it. The bands use offsets 14..25 and hold
    * at index 25 from stateTimer 11 on.
    */
   private void drawFade(Graphics lcd) {
	   drawLevelIntro(lcd);
	   drawBandTop(lcd, offsets[14 + Math.min(stateTimer, 11)]);
	   drawBandBottom(lcd, 208 - offsets[14 + Math.min(stateTimer, 11)]);
   }

   /**
    * The edge sprite 12 ends exactly at y. Sprite 11 is then stacked upwards until a tile starts
    * above the top of the screen, so the band covers everything above y.
    */
   private void drawBandTop(Graphics lcd, int y) {
   	int colH = Sprites.heights[12];
   	int startY = y - colH;
   	Sprites.drawSprite(lcd, 12, 0, startY, 0);

   	for (int steps = Sprites.heights[11], i = startY - steps; i > -steps; i -= steps) {
   		Sprites.drawSprite(lcd, 11, 0, i, 0);
       }
   }

   /**
    * The same band mirrored: sprite 12 is drawn with transform 2 starting at y, then sprite 11
    * tiles downwards to the bottom of the 208 px screen.
    */
   private void drawBandBottom(Graphics lcd, int y) {
   Sprites.drawSprite(lcd, 12, 0, y, 2);

   int columnH = Sprites.heights[12];
   int startY = y + columnH;

   int steps = Sprites.heights[11];
   for (int i = startY; i < 208; i += steps) {
       Sprites.drawSprite(lcd, 11, 0, i, 2);
   }
}
   /**
    * Fills a 40 px black strip from y 84 and centres the two text lines inside it. "LOADING......"
    * blinks, shown for 5 ticks and hidden for 5.
    */
   private void drawLevelIntro(Graphics lcd) {
	   lcd.resetClip();
       lcd.setColor(0);
       lcd.fillRect(0, 84, 176, 40);
       int lineHeight = app.fontBig.getLineHeight() + app.fontHud.getLineHeight() + 5;
       int drawY = 84 + ((40 - lineHeight) >> 1);
	   app.fontBig.drawString(lcd, (176 - app.fontBig.measureString("LEVEL "+level)) >> 1, drawY,"LEVEL "+level);
       if((stateTimer % 10)<5)
    	   app.fontHud.drawString(lcd, (176 - app.fontHud.measureString("LOADING......")) >> 1, drawY+app.fontBig.getLineHeight()+5,"LOADING......");
   }

   /**
    * The reveal lasts 6 ticks, matching the six entries 0..5 that drawReveal reads, and then play
    * begins in state 2.
    */
   private void updateIntro() {
       if (++this.stateTimer >= 6 ) {
           this.state = 2;
           this.stateTimer = 0;
       }
   }

   private void drawReveal(Graphics lcd) {
       drawBackdrop(lcd);
       drawEnemies(lcd);
       drawPlayer(lcd);
       drawHumans(lcd);
       drawBullets(lcd);
       drawScore(lcd);
       drawBandTop(lcd, offsets[0 + Math.min(stateTimer, 5)]);
       drawBandBottom(lcd, 208 - offsets[0 + Math.min(stateTimer, 5)]);
   }

   /**
    * Runs state 5 for 8 ticks and then returns to state 0, which rebuilds the level at its tick
    * 12.
    */
   public final void updateTransition() {
       if (++stateTimer >= 8) {
           state = 0;
           stateTimer = 0;
       }
   }

   /**
    * Indexes offsets 6..13 without clamping. This stays in range only because updateTransition and
    * updateEnding leave states 5 and 11 on the same tick that stateTimer reaches 8.
    */
   private void drawClosing(Graphics lcd) {
       drawBandTop(lcd, offsets[6 + stateTimer]);
       drawBandBottom(lcd, 208 - offsets[6 + stateTimer]);
   }

   /**
    * The ending after every tenth level plays the closing bands and then the victory screen in
    * state 8.
    */
   public final void updateEnding() {
       if (++stateTimer >= 8) {
           state = 8;
           stateTimer = 0;
       }
   }

   /**
    * Keeps humans, enemies and bullets moving after the fuel runs out, with no collisions, firing
    * or input. While the player is in state 24 the camera follows it. Once it is in state 25, the
    * screen switches to the arrest screen after 10 ticks and plays sound 2.
    */
   private void updateDeath() {
       for (int index = 0; index < humans.length; index++) {
           humans[index].update(player);
       }
       for (int index = 0; index < enemies.length; index++) {
           // States 9 and 10 are skipped here as they are in updateWorld.
           if (enemies[index].state != 10 && enemies[index].state != 9) {
               enemies[index].update();
           }
       }
       // update live bullets, compacting dead ones out of the list
       int index = 0;
       while (index < bulletCount) {
           if (bullets[index] != null && bullets[index].state != 0) {
               bullets[index].setView(bullets[index].x - cameraX, bullets[index].y - cameraY);
               bullets[index].update();
               index++;
               continue;
           }
           for (int next = index; next < bulletCount - 1; next++) {
               bullets[next] = bullets[next + 1];
           }
           bullets[bulletCount - 1] = null;
           bulletCount--;
       }
       if (player.state == 24) {
           player.update();
           updateCamera(player.playerX, player.playerY);
           return;
       }
       if (player.state == 25) {
           // The player is frozen in state 25 for 10 ticks, then the arrest screen (state 9)
           // follows. drawOutOfFuel turns the screen white from tick 5.
           if (stateTimer < 10) {
               stateTimer++;
               return;
           }
           state = 9;
           stateTimer = 0;
           Sound.play(2, false);
       }
   }

   /**
    * During the last 5 ticks of state 25 the whole screen is filled white, and before that the
    * normal game view is drawn.
    */
   private void drawOutOfFuel(Graphics lcd) {
       if (player.state == 25 && stateTimer >= 5) {
           lcd.setColor(0xFFFFFF);
           lcd.fillRect(0, 0, 176, 208);
           return;
       }
       drawGame(lcd);
   }

   /**
    * After 7 ticks of state 7, the state is set to 0 and checkLevelEnd moves the controller on.
    */
   private void updateLevelClear() {
       if (++stateTimer >= 7) {
           state = 0;
           stateTimer = 0;
           checkLevelEnd(GameState.score);
       }
   }

   /**
    * Waits until every turret is in state 6 or 19, then advances the level. Levels 10, 20 and so
    * on go to the ending (state 11), and all others go to state 5. For example, clearing level 10
    * sets level 11 and plays the victory screen. Until then the world keeps running.
    */
   private void updateLevelEnd() {
       int index;
       for (index = 0; index < turrets.length && (turrets[index].state == 6 || turrets[index].state == 19); index++) {}
       if (index == turrets.length) {
           if (level % 10 != 0) {
               state = 5;
           } else {
               state = 11;
           }
           stateTimer = 0;
           level = (byte) Math.min(level + 1, 99);
           app.level = level;
           app.refresh();
           return;
       }
       // In state 12 the turret phase check at the end of updateWorld does not apply, so state 12
       // cannot be set again from here.
       updateWorld();
       // These two steps leave stateTimer at -1, which lets onKeyPressed pass keys to the player.
       stateTimer = -2;
       stateTimer++;
   }

   private void drawStage(Graphics lcd) {
       drawGame(lcd);
   }

   /**
    * Runs one tick of play in a fixed order: the player and camera, humans and enemies with turret
    * shock waves, bullets, turrets, collisions, shooting, aiming, rescues, target lock, trap
    * drops, respawns, fuel, and finally the check for the end of the turret phase. Each stage sees
    * positions already moved earlier in the same tick.
    */
   private void updateWorld() {
       player.update();
       updateCamera(player.playerX, player.playerY);

       // humans bounce when a type 2 turret stamps next to them
       for (int human = 0; human < humans.length; human++) {
           humans[human].update(player);
           for (int t = 0; t < turrets.length; t++) {
               if (turrets[t].type == 2) {
                   // A type 2 turret impact of ±8 lifts type 0 and 1 humans within 4 px by 15. An
                   // impact of ±16 reaches 8 px and lifts them by 20.
                   if (Math.abs(turrets[t].impact) == 8) {
                       if ((humans[human].type == 0 || humans[human].type == 1) && humans[human].x >= turrets[t].x - 4 && humans[human].x <= turrets[t].x + 4) {
                           humans[human].y -= 15;
                           humans[human].setState((byte)1);
                       }
                   } else if (Math.abs(turrets[t].impact) == 16 && (humans[human].type == 0 || humans[human].type == 1) && humans[human].x >= turrets[t].x - 8
                           && humans[human].x <= turrets[t].x + 8) {
                       humans[human].y -= 20;
                       humans[human].setState((byte)1);
                   }
               }
           }
       }

       for (int e = 0; e < enemies.length; e++) {
           // Enemies in state 9 or 10 are out of play: they are not moved, not collided, not drawn
           // in state 10, and are respawned from state 10.
           if (enemies[e].state != 10 && enemies[e].state != 9) {
               enemies[e].update();
               for (int t = 0; t < turrets.length; t++) {
                   if (turrets[t].type == 2) {
                       if (Math.abs(turrets[t].impact) == 8) {
                           // Only ground types 0–4 and 8 are lifted. A trap already falling in
                           // state 23 is left alone, and setting timer to 1 is what marks a lifted
                           // enemy.
                           if ((enemies[e].type == 1 || enemies[e].type == 2 || enemies[e].type == 3 || enemies[e].type == 4 || enemies[e].type == 8
                                   || enemies[e].type == 0) && enemies[e].state != 23 && enemies[e].x >= turrets[t].x - 4
                                   && enemies[e].x <= turrets[t].x + 4) {
                               enemies[e].y -= 15;
                               enemies[e].timer = 1;
                           }
                       } else if (Math.abs(turrets[t].impact) == 16 && (enemies[e].type == 1 || enemies[e].type == 2 || enemies[e].type == 3
                               || enemies[e].type == 4 || enemies[e].type == 8 || enemies[e].type == 0) && enemies[e].state != 23
                               && enemies[e].x >= turrets[t].x - 8 && enemies[e].x <= turrets[t].x + 8) {
                           enemies[e].y -= 20;
                           enemies[e].timer = 1;
                       }
                   }
               }
           }
       }

       // update live bullets, compacting dead ones out of the list
       int index = 0;
       while (index < bulletCount) {
           if (bullets[index] != null && bullets[index].state != 0) {
               bullets[index].setView(bullets[index].x - cameraX, bullets[index].y - cameraY);
               bullets[index].update();
               index++;
               continue;
           }
           for (int next = index; next < bulletCount - 1; next++) {
               bullets[next] = bullets[next + 1];
           }
           bullets[bulletCount - 1] = null;
           bulletCount--;
       }

       // Turrets move and act only once the turret phase has begun.
       if (scrolling) {
           for (int t = 0; t < turrets.length; t++) {
               turrets[t].update(player);
           }
       }

       for (int e = 0; e < enemies.length; e++) {
           // Player contact is skipped for enemies in states 8, 9 and 10 and while the player is
           // in state 26.
           if (enemies[e].state != 8 && enemies[e].state != 9 && enemies[e].state != 10 && player.state != 26) {
               enemies[e].collidePlayer(player);
           }
           if (scrolling) {
               for (int t = 0; t < turrets.length; t++) {
                   // An enemy in state 5 that is swung hard on a long rope (|swingAngle| > 45,
                   // ropeLength ≥ 50) and overlaps a live turret damages it by 10 and becomes
                   // state 8. Any other enemy uses its own hitTurret test.
                   if (enemies[e].state != 5) {
                       enemies[e].hitTurret(turrets[t]);
                   } else if (turrets[t].state != 19 && turrets[t].state != 6 && turrets[t].state != 3 && turrets[t].state != 36 && player.mode == 15
                           && Math.abs(player.swingAngle) > 45 && player.ropeLength >= 50 && Sprites.intersects(enemies[e].x, enemies[e].y, enemies[e].width, enemies[e].height,
                           enemies[e].depth, turrets[t].x, turrets[t].y, turrets[t].width, turrets[t].height, turrets[t].height)) {
                       turrets[t].damage(enemies[e].x, enemies[e].y, 10);
                       enemies[e].setState((byte)8);
                   }
               }
           }
       }

       for (int first = 0; first < enemies.length; first++) {
           // Each unordered pair is visited twice, once in each order, so hitEnemy sees both
           // orderings. A pair collides when either is a trap that has fallen for more than 15
           // ticks, or when exactly one is in state 8 with phase < 2 and neither is in state 5.
           // Otherwise a state 5 enemy swung on the rope turns both into state 8 when they
           // overlap.
           for (int second = enemies.length - 1; second >= 0; second--) {
               if (first != second && enemies[first].state != 10 && enemies[second].state != 10 && enemies[first].state != 9 && enemies[second].state != 9) {
                   if (enemies[first].state == 23 && enemies[first].timer > 15 || enemies[second].state == 23 && enemies[second].timer > 15 || (enemies[first].state == 8
                           && enemies[first].phase < 2 && enemies[second].state != 8 || enemies[second].state == 8 && enemies[second].phase < 2 && enemies[first].state != 8)
                           && enemies[first].state != 5 && enemies[second].state != 5) {
                       enemies[first].hitEnemy(enemies[second]);
                   } else if ((enemies[first].state == 5 || enemies[second].state == 5) && player.mode == 15 && Math.abs(player.swingAngle) > 45 && player.ropeLength >= 50
                           && Sprites.intersects(enemies[first].x, enemies[first].y, enemies[first].width, enemies[first].height, enemies[first].depth, enemies[second].x, enemies[second].y,
                           enemies[second].width, enemies[second].height, enemies[second].depth)) {
                       enemies[first].setState((byte)8);
                       enemies[second].setState((byte)8);
                   }
               }
           }
       }

       // Only unspent bullets that are not in state 0 or 3 can hit the player.
       for (int b = 0; b < bulletCount; b++) {
           if (bullets[b] != null && !bullets[b].spent && bullets[b].state != 0 && bullets[b].state != 3 && player.state != 26) {
               bullets[b].hitPlayer(player);
           }
       }

       if (scrolling) {
           for (int t = 0; t < turrets.length; t++) {
               if (player.state != 26) {
                   turrets[t].collidePlayer(player);
               }
               Bullet[] shots;
               // At most the remaining capacity is copied, so a full pool drops the extra shots.
               // For example, bulletCount 48 with 3 shots copies 2.
               if (bulletCount < bullets.length && (shots = turrets[t].fire(player)) != null) {
                   for (int s = 0; s < Math.min(shots.length, bullets.length - bulletCount); s++) {
                       bullets[bulletCount + s] = shots[s];
                   }
                   bulletCount += Math.min(shots.length, bullets.length - bulletCount);
               }
           }
       }

       for (int e = 0; e < enemies.length; e++) {
           // Only enemies whose screen position is not off screen take part in aiming. An
           // off-screen enemy in state 11 is moved to state 13 instead.
           if (!Bullet.offScreen(enemies[e].x - cameraX, enemies[e].y - cameraY)) {
               // Formation members aim every tick while the block's first member is on screen. The
               // skip of 2 keeps the other two members from also rolling chance.
               if (e == formationStart) {
                   enemies[e].aim(player);
                   enemies[e + 1].aim(player);
                   enemies[e + 2].aim(player);
                   e += 2;
               } else if (chance(aimTimer, aimInterval)) {
                   // Each step the formation block at formationStart aims all three members at
                   // once, so the indexes formationStart + 1 and formationStart + 2 must exist.
                   // spawnFormation is only given a block of size 0 or 3 (countFormation), which
                   // keeps that true.
                   enemies[e].aim(player);
                   aimTimer = 0;
               } else {
                   aimTimer++;
               }
           } else if (enemies[e].state == 11) {
               enemies[e].setState((byte)13);
           }
       }

       for (int e = 0; e < enemies.length; e++) {
           if (!Bullet.offScreen(enemies[e].x - cameraX, enemies[e].y - cameraY)) {
               // An enemy may fire only while at least two slots are free. A successful roll
               // resets fireCounter even if fire returns null.
               if (bulletCount < bullets.length - 1) {
                   if (chance(fireCounter, fireLimit)) {
                       Bullet[] shots;
                       if ((shots = enemies[e].fire(player)) != null) {
                           for (int s = 0; s < shots.length; s++) {
                               bullets[bulletCount + s] = shots[s];
                           }
                           bulletCount += shots.length;
                       }
                       fireCounter = 0;
                   } else {
                       fireCounter++;
                   }
               }
           }
       }

       // This loop walks all 50 slots rather than bulletCount, and it shares aimTimer with the
       // enemy aim loop, so a success here also delays the next enemy aim roll.
       for (int b = 0; b < bullets.length; b++) {
           if (bullets[b] != null) {
               if (chance(aimTimer, aimInterval)) {
                   bullets[b].track(player);
                   aimTimer = 0;
               }
           }
       }

       for (int human = 0; human < humans.length; human++) {
           // Humans can be collected only while the player is in mode 14.
           if (player.mode == 14) {
               player.collide(humans[human]);
           }
       }

       // Locks onto the first enemy, by index, that acquireTarget accepts. While a target is held,
       // only holdTarget runs, so no other enemy is checked.
       if (player.lockedTarget == null) {
           for (int e = 0; e < enemies.length; e++) {
               player.acquireTarget(enemies[e]);
               if (player.lockedTarget != null) {
                   break;
               }
           }
       } else {
           player.holdTarget();
       }

       // the carrier drops a waiting trap every 50 ticks while inside the field
       if (carrierIndex != -1 && enemies[carrierIndex].x > Sprites.hitWidths[94] + 10 && enemies[carrierIndex].x < 1408 - Sprites.hitWidths[94] - 10) {
           if (cooldown == 0) {
               // Takes the lowest-index parked entry after the carrier. When none is left,
               // cooldown stays 0 and the search repeats every tick.
               for (int e = carrierIndex + 1; e < enemies.length; e++) {
                   if (enemies[e].state == 22) {
                       // The drop point depends on the carrier's heading, so the dropped entry
                       // lines up with the same part of the sprite whether it faces left or right.
                       if (enemies[carrierIndex].speed < 0) {
                           enemies[e].x = enemies[carrierIndex].x - Sprites.hitOffsets[94] + Sprites.hitWidths[94];
                       } else {
                           enemies[e].x = enemies[carrierIndex].x - Sprites.hitOffsets[94];
                       }
                       enemies[e].y = enemies[carrierIndex].y;
                       enemies[e].setState((byte)23);
                       cooldown = 50;
                       break;
                   }
               }
           } else {
               cooldown--;
           }
       }

       for (int e = 0; e < enemies.length; e++) {
           // A thrown enemy (state 8, phase < 2) hits humans with code 7. An enemy held on the
           // rope in state 5 hits them with code 6 only while swung past 20 degrees.
           if (enemies[e].state == 8 && enemies[e].phase < 2) {
               for (int human = 0; human < humans.length; human++) {
                   humans[human].checkHit(enemies[e], (byte)7, player);
               }
           } else if (enemies[e].state == 5 && player.mode == 15 && Math.abs(player.swingAngle) > 20) {
               for (int human = 0; human < humans.length; human++) {
                   humans[human].checkHit(enemies[e], (byte)6, player);
               }
           }
       }

       // Only humans in state 4 are respawned, and they reappear away from the view.
       for (int human = 0; human < humans.length; human++) {
           respawnHuman(humans[human]);
       }

       for (int e = 0; e < enemies.length; e++) {
           if (e == formationStart) {
               // the formation comes back only once all three members are gone
               if (enemies[e].state == 10 && enemies[e + 1].state == 10 && enemies[e + 2].state == 10) {
                   int row = 0;
                   int topY = 43 + Pseudo.nextInt(50);
                   int startX;
                   int speed;
                   if (Pseudo.nextInt(2) == 0) {
                       startX = 0 - Sprites.extents[Sprites.extents[30]];
                       speed = 2;
                   } else {
                       startX = 1408 + Sprites.extents[Sprites.extents[30]];
                       speed = -2;
                   }
                   do {
                       enemies[e + row].reset(startX, topY + row * 25, 0 - Sprites.extents[30], 1408 + Sprites.extents[30], (byte)speed, (byte)0);
                       enemies[e + row].setState((byte)0);
                   } while (++row < 3);
               }
               e += 2;
           } else if (enemies[e].state == 9) {
               if (enemies[e].x < cameraX - 200 || enemies[e].x > cameraX + 176 + 200) {
                   enemies[e].setState((byte)10);
               }
           } else {
               respawnEnemy(enemies[e]);
           }
       }

       if (--tickCounter <= 0) {
           GameState.fuel--;
           // Sets the ticks per fuel unit. Level 1 gives (15 - 1) * 5 = 70, and from level 5 the
           // value stays at 50. Full fuel of 100 therefore lasts about 7000 ticks at level 1.
           tickCounter = (short)Math.max((15 - level) * 5, 50);
       }
       if (GameState.fuel <= 0) {
           // Running out of fuel hands over to updateDeath in state 6, with the player in state
           // 24.
           state = 6;
           stateTimer = 0;
           player.setState((byte)24);
           return;
       }
       if (GameState.fuel < 30) {
           if (blinkPhase == -1) {
               blinkPhase = 0;
           } else {
               blinkPhase = (byte)((blinkPhase + 1) % 8);
           }
       } else {
           blinkPhase = -1;
       }
       // Ends the turret fight. A type 1 pair shares one health pool, so both turrets are set to
       // state 3 together. When every turret is in state 6, 19, 36 or 3, the screen moves to state
       // 12.
       if (scrolling && state == 4) {
           if (state == 4 && turrets[0].type == 1 && Turret.sharedHealth <= 0) {
               turrets[0].setState((byte)3);
               turrets[1].setState((byte)3);
           }
           int t;
           for (t = 0; t < turrets.length && (turrets[t].state == 6 || turrets[t].state == 19 || turrets[t].state == 36 || turrets[t].state == 3); t++) {}
           if (t == turrets.length) {
               state = 12;
               stateTimer = 0;
           }
       }
   }

   /**
    * Keeps the target 104 px from the view's left edge, clamped to 0..1232. For example, a player
    * at x 50 gives cameraX 0, and one at x 704 gives cameraX 600. Vertically, the view moves up
    * when the target comes within 69 px of the top, never past 0. The shake is added after the
    * clamping.
    */
   private void updateCamera(int x, int y) {
       if (x - cameraX < 104) {
           cameraX = Math.max(0, x - 104);
       } else if (x - cameraX > 104) {
           cameraX = Math.min(1232, x - 104);
       }
       if (y - cameraY < 69) {
           cameraY = Math.max(0, y - 69);
       } else if (y - cameraY > 138) {
           cameraY = Math.min(0, y - 138);
       }
       int shake = scrollTick % 3;
       cameraY += shake == 1 ? -1 : shake == 2 ? 1 : 0;
   }

   /**
    * The layers are drawn back to front, with turret overlays over the actors and the HUD last.
    */
   private void drawGame(Graphics lcd) {
       drawBackdrop(lcd);
       if (scrolling) {
           drawTurrets(lcd);
       }
       drawEnemies(lcd);
       drawPlayer(lcd);
       drawHumans(lcd);
       drawBullets(lcd);
       for (int index = 0; index < turrets.length; index++) {
           turrets[index].drawOverlay(lcd, turrets[index].x - cameraX, turrets[index].y - cameraY);
       }
       drawScore(lcd);
   }

   /**
    * Maps backdrop 0..3 to sky sprites 16, 43, 44 and 45 and to ground sprite 17 + backdrop. The
    * sky tiles use sprite 16's size for every backdrop and only fill the world above y 87. The
    * ground strip sits at the bottom of the 208 px world and is skipped when the view is so low
    * that 208 + cameraY ≤ 37.
    */
   private void drawBackdrop(Graphics lcd) {
       int img = 0;
       if (backdrop == 0)
  		  img = 16;
  	  else if (backdrop == 1)
  		  img = 43;
  	  else if (backdrop == 2)
  		  img = 44;
  	  else if (backdrop == 3)
  		  img = 45;

       // Shifts the tile grid by cameraX modulo 176 so the sky scrolls with the camera.
       int beginX = -(cameraX % 176);
       int beginY = -(Sprites.heights[16] - (87 - cameraY) % Sprites.heights[16]);
       for (int x = beginX; x < 176; x += Sprites.widths[16])
           for (int y = beginY; y < 208 && cameraY + y < 87; y += Sprites.heights[16])
        	   lcd.drawSprite(img, x, y);

       	int groundY = 208-Sprites.heights[17+backdrop];
	   if (!(208 + cameraY <= 37))
	   {
		   int screenY = groundY-cameraY;
		   for (int x = beginX; x < 176; x += Sprites.widths[17+backdrop]) {
			   lcd.drawSprite(17+backdrop, x, screenY);
		   }
	   }

   }

   /**
    * Draws the HUD: the fuel gauge and the score, zero-padded to six digits and centred in a 36 px
    * field at x 131.
    */
   private void drawScore(Graphics lcd) {
      String s = GameState.score+"";
      for(;s.length()<6;) s="0"+s;
      // Scales fuel 0..100 to a gauge of 0..97 px. For example, fuel 50 gives 48.
      int fuel = GameState.fuel * 97 / 100;
      Sprites.drawSprite(lcd, 10, 0, 0, 0);
      if(state!=6)
      {
    	  // Fuel of 30 or more keeps the gauge steady. Fuel of 11..29 shows it while blinkPhase is
    	  // 0..3 of its 8-step cycle. Fuel of 10 or less shows it while blinkPhase % 4 < 2, a
    	  // blink twice as fast. In state 6 only sprite 8 is drawn.
    	  if(GameState.fuel>=30)
    	  {
    		  lcd.drawRegion(15, 9, 4, 7 + fuel, 10, 0, -23);
    		  lcd.drawRegion(15, 16 + fuel, 5, 11, 9, -104, -24);
    	  }
    	  else
    	  {
    		  // low fuel: the gauge blinks, faster when nearly empty
    		  if(GameState.fuel>10)
    		  {
    			  if(blinkPhase<4)
    			  {
    				  Sprites.drawSprite(lcd, 8, 42, 5, 0);
    		          lcd.drawRegion(15, 9, 4, 7 + fuel, 10, 0, -23);
    		          lcd.drawRegion(15, 16 + fuel, 5, 11, 9, -104, -24);
    		      }
    		  }
    		  else
    		  {
    			  if((blinkPhase%4)<2)
    			  {
    				  Sprites.drawSprite(lcd, 8, 42, 5, 0);
    		          lcd.drawRegion(15, 9, 4, 7 + fuel, 10, 0, -23);
    		          lcd.drawRegion(15, 16 + fuel, 5, 11, 9, -104, -24);
    			  }
    		  }
    	  }
      }
      else
      Sprites.drawSprite(lcd, 8, 42, 5, 0);
      int textX=(36-app.fontHud.measureString(s))>>1;
      app.fontHud.drawString(lcd, 131+textX, 9, s);
   }

   private void drawTurrets(Graphics lcd) {
       if (this.scrolling) {
           for(int index = 0; index < this.turrets.length; ++index) {
        	   this.turrets[index].draw(lcd, this.turrets[index].x- this.cameraX, this.turrets[index].y - this.cameraY, this.app.fontBig);
           }

       }
   }

   private void drawPlayer(Graphics lcd) {
	   player.draw(lcd, player.playerX - cameraX, player.playerY - cameraY);
   }

   private void drawHumans(Graphics lcd) {
       for(int index = 0; index < this.humans.length; ++index) {
           this.humans[index].draw(lcd, this.humans[index].x - this.cameraX, this.humans[index].y - this.cameraY);
       }

   }

   private void drawEnemies(Graphics lcd) {
       for(int index = 0; index < this.enemies.length; ++index) {
           if (this.enemies[index].state != 10) {
               this.enemies[index].draw(lcd, this.enemies[index].x - this.cameraX, this.enemies[index].y - this.cameraY, this.app.fontBig);
           }
       }

   }

   private void drawBullets(Graphics lcd) {
       if (this.bullets != null) {
           for(int index = 0; index < this.bullets.length; ++index) {
               if (this.bullets[index] != null && this.bullets[index].state != 0) {
                   this.bullets[index].draw(lcd, this.bullets[index].x - this.cameraX, this.bullets[index].y - this.cameraY, this.app.fontBig);
               }
           }

       }
   }

   /**
    * Succeeds when the Pseudo.nextInt(5000) draw falls below limit + counter. For example,
    * fireLimit 45 with fireCounter 0 accepts draws 0..44, and each failed roll widens that by one.
    */
   private boolean chance(int counter, int limit) {
       return Pseudo.nextInt(5000) < limit + counter;
   }

   /**
    * Respawns a human only from state 4, with the same ranges and speeds as the spawners. The
    * loops redraw x until it lies at or below cameraX - 150 or at or above cameraX + 326, so the
    * human never appears inside the view plus a 150 px margin.
    */
   private void respawnHuman(Mover human) {
       if (human.state != 4) {
           return;
       }
       int startX = 0;
       int startY = 0;
       int speed = 0;
       int minX = 0;
       int maxX = 0;
       switch(human.type) {
           case 0:
           {
               int span = 30 + Pseudo.nextInt(100);

        	   // pick a spot outside the visible area
        	   while((startX = span + Pseudo.nextInt(1408 - span * 2)) > this.cameraX - 150 && startX < this.cameraX + 176 + 150) {}

               startY = 208;
               speed = Pseudo.nextInt(2) == 0 ? 1 : -1;
               minX = startX - span;
               maxX = startX + span;
               human.setState((byte)0);
               break;
           }
           case 1:
           {
               int span = 20 + Pseudo.nextInt(100);

               while((startX = span + Pseudo.nextInt(1408 - span * 2)) > this.cameraX - 150 && startX < this.cameraX + 176 + 150) {}

               startY = 208;
               speed = Pseudo.nextInt(2) == 0 ? 1 : -1;
               minX = startX - span;
               maxX = startX + span;
               human.setState((byte)0);
               break;
           }
           case 2:
               while((startX = Pseudo.nextInt(1408)) > this.cameraX - 150 && startX < this.cameraX + 176 + 150) {}

               startY = 56 + Pseudo.nextInt(81);
               speed = Pseudo.nextInt(2) == 0 ? 5 : -5;
               minX = -28;
               maxX = 1436;
               human.setState((byte)1);
               break;
           default:
               break;
       }
       human.reset(startX, startY, minX, maxX, speed, 0);
   }

   /**
    * Respawns an enemy only from state 10. Types 0, 1, 2 and 7 always come back. Types 3, 4, 6, 8
    * and 9 come back only while scrolling is false, so the turret phase thins the field. Type 5 is
    * never handled here, because the formation block in updateWorld rebuilds it.
    */
   private void respawnEnemy(Enemy enemy) {
       int startY;
       int speed;
       int startX;
       int span;
       if (enemy.state != 10) {
           return;
       }
       switch(enemy.type) {
           case 0:
               // pick a spot outside the visible area
               while((startX = Pseudo.nextInt(1408)) > this.cameraX - 150 && startX < this.cameraX + 176 + 150) {}

               if (Pseudo.nextInt(2) == 0) {
                   speed = 2;
               } else {
                   speed = -2;
               }

               enemy.reset(startX, 204, 0 - Sprites.extents[16], 1408 + Sprites.extents[16], (byte)speed, (byte)0);
               enemy.setState((byte)0);
               return;
           case 1:
               while((startX = Pseudo.nextInt(1408)) > this.cameraX - 150 && startX < this.cameraX + 176 + 150) {}

               speed = 3 + Pseudo.nextInt(2);
               if (Pseudo.nextInt(2) != 0) {
                   speed = -speed;
               }

               enemy.reset(startX, 204, 0 - Sprites.extents[17], 1408 + Sprites.extents[17], (byte)speed, (byte)0);
               enemy.setState((byte)0);
               return;
           case 2:
               while((startX = Pseudo.nextInt(1408)) > this.cameraX - 150 && startX < this.cameraX + 176 + 150) {}

               speed = 3 + Pseudo.nextInt(2);
               if (Pseudo.nextInt(2) != 0) {
                   speed = -speed;
               }

               enemy.reset(startX, 204, 0 - Sprites.extents[18], 1408 + Sprites.extents[18], (byte)speed, (byte)0);
               enemy.setState((byte)0);
               return;
           case 3:
               if (this.scrolling) {
                   return;
               }

               span = 50 + Pseudo.nextInt(50);

               while((startX = span + Pseudo.nextInt(1408 - span * 2)) > this.cameraX - 150 && startX < this.cameraX + 176 + 150) {}

               if (Pseudo.nextInt(2) == 0) {
                   speed = 3;
               } else {
                   speed = -3;
               }

               // Unlike spawnFirstPatrols, a respawned patrol gets a range of ±span around its
               // start.
               enemy.reset(startX, 204, startX - span, startX + span, (byte)speed, (byte)0);
               enemy.setState((byte)0);
               enemy.setState((byte)14);
               return;
           case 4:
               if (this.scrolling) {
                   return;
               }

               span = 75 + Pseudo.nextInt(50);

               while((startX = span + Pseudo.nextInt(1408 - span * 2)) > this.cameraX - 150 && startX < this.cameraX + 176 + 150) {}

               if (Pseudo.nextInt(2) == 0) {
                   speed = 2;
               } else {
                   speed = -2;
               }

               enemy.reset(startX, 204, startX - span, startX + span, (byte)speed, (byte)0);
               enemy.setState((byte)0);
               return;
           case 5:
               if (this.scrolling) {
                   return;
               }
               break;
           case 6:
               if (this.scrolling) {
                   return;
               }

               startY = 42 + Pseudo.nextInt(95);
               if (Pseudo.nextInt(2) == 0) {
                   startX = -Sprites.extents[Sprites.extents[89]];
                   speed = 3;
               } else {
                   startX = 1408 + Sprites.extents[Sprites.extents[89]];
                   speed = -3;
               }

               enemy.reset(startX, startY, 0 - Sprites.extents[89], 1408 + Sprites.extents[89], (byte)speed, (byte)0);
               enemy.setState((byte)0);
               return;
           case 7:
               // The carrier re-enters from a random edge and is the only airborne type that
               // respawns during the turret phase.
               if (Pseudo.nextInt(2) == 0) {
                   startX = -Sprites.extents[Sprites.extents[89]];
                   speed = 4;
               } else {
                   startX = 1408 + Sprites.extents[Sprites.extents[89]];
                   speed = -4;
               }

               enemy.reset(startX, 50, 0 - Sprites.extents[57], 1408 + Sprites.extents[57], (byte)speed, (byte)0);
               enemy.setState((byte)0);
               return;
           case 8:
               if (this.scrolling) {
                   return;
               }

               // Traps and mines return to the parked state 22 so the carrier can drop them again.
               enemy.reset(0, 0, 0, 0, (byte)0, (byte)0);
               enemy.setState((byte)22);
               return;
           case 9:
               if (this.scrolling) {
                   return;
               }

               enemy.reset(0, 0, 0, 0, (byte)0, (byte)0);
               enemy.setState((byte)22);
               break;
           default:
               break;
       }
   }

   /**
    * Draws a 28 px banner at (x, y): a 7 px image strip, a 14 px black fill and a second 7 px
    * strip. "WARNING" is centred on the 176 px width, shown for 3 frames and hidden for 3.
    */
   public final void drawWarning(Graphics lcd, int x, int y, int frame)
   {
   	 lcd.drawRegion(14, x, y, 176, 7, 0, -17);

       lcd.resetClip();
       lcd.setColor(0);
       lcd.fillRect(x, y + 7, 176, 14);
       lcd.drawRegion(14, x, y + 14 + 7, 176, 7, 0, -17);

       if (((frame / 3) & 1) == 0)
       	 app.fontBig.drawAligned(lcd, 176>>1, 9+y, "WARNING", (byte) 1);
   }

}
