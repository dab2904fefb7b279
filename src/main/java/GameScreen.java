/**
 * Runs the game's menu, splash and loading screens from a single object, picking its behaviour
 * from the owner's current state on every call. Right after GameMidlet.setState creates or reuses
 * this screen, it calls refreshItems, which builds the text lines for that state. tickScreen,
 * drawScreen and onKeyPressed then switch on the same state value. Key handlers move on through
 * owner.setState, which usually swaps in a fresh screen, so cursor, tick and the other per-state
 * fields normally start at zero. Fonts and the stored score table come from the ScoreBoard, which
 * the owner also hands to LevelScreen.
 */
public final class GameScreen implements Screen
{
    /**
     * Supplies the current state and setState; drawPause also reads its screens array to reach the
     * level screen.
     */
    private GameMidlet owner;
    
	private ScoreBoard resources;
	
	/**
	 * A general counter whose meaning depends on the state: the splash timer, the blink phase, the
	 * pause slide-in step or the loading settle count.
	 */
	private int tick = 0;
	
	/**
	 * Lines for the current state: menu entries, wrapped text or high-score names.
	 */
	private String[] items;
	
	/**
	 * Filled only for name entry; drawHighScore reads the table into locals of the same names
	 * instead.
	 */
	private int[] itemScores;
	
	private byte[] itemLevels;
	
	/**
	 * Row where the new score is inserted during name entry.
	 */
	private byte selectedSlot;
	
	/**
	 * Selected menu index, top visible line in the scrolling texts, or the letter being edited
	 * during name entry.
	 */
	private int cursor;
	
	/**
	 * -9999 means no key is held. It starts at 0 with a zero timer, so nothing repeats until a key
	 * is pressed.
	 */
	private int lastKey;
	
	/**
	 * Counts ticks down to the next automatic repeat of lastKey.
	 */
	private int keyRepeatTimer;
	
	/**
	 * Text box size in pixels, used for wrapping width and for the row count.
	 */
	private int visibleWidth = 136;
	
	private int visibleHeight = 145;
	
	/**
	 * Lines that fit in visibleHeight, set only for the instructions and about states.
	 */
	private int visibleRows;
	
    /**
     * Each entry indexes the 37-character alphabet, so all zeros reads as "AAAAA".
     */
    private int[] nameLetters = new int[5];
    
    /**
     * Asks drawPause to paint the level beneath the pause panel once.
     */
    private boolean needsRedraw = false;
	
	/**
	 * Next loading step from 1 to 46; any value above 46 means loading is done.
	 */
	public int loadProgress = 1;
	
	/**
	 * Consumed once by the title menu, which then replays sound 0 and clears it.
	 */
	public static boolean resumeRequested;

	public GameScreen(GameMidlet mid, ScoreBoard r)
	{
		owner = mid;
		resources = r;
	}
    
    /**
     * GameMidlet.setState calls this after every state change, even when it reuses a kept screen,
     * so each case rebuilds its lines from scratch.
     */
    public final void refreshItems()
    {
        switch (owner.getState())
        {
        case 2: // press any key
	        Sound.play(0, false);
            break;

        case 3: // title menu
            // Lock mode 1 is set by "Back to Title" in the pause menu, which keeps the level
            // screen alive, so only then is resuming offered.
            if (owner.getLockMode() == 1)
	    	{
				items = new String[] { "RESUME GAME", "NEW GAME", "CONTINUE", "HIGH SCORE", "SETTINGS", "INSTRUCTIONS", "ABOUT" };
	    	}
	    	else
            {
				items = new String[] { "NEW GAME", "CONTINUE", "HIGH SCORE", "SETTINGS", "INSTRUCTIONS", "ABOUT" };
			}
	    	if (resumeRequested)
            {
				Sound.play(0, false);
				resumeRequested = false;
			}
		    break;
		    
        case 4: // settings from the title
        case 5: // settings from the pause menu
            // The labels show the sound setting at entry. Toggling later edits only the label
            // until the right soft key applies it.
            items = new String[2];
	        items[0] = "Sound";
	        if (Sound.isEnabled())
            {
                items[0] = new StringBuffer().append(items[0]).append(" On").toString();
			}
            else
            {
                items[0] = new StringBuffer().append(items[0]).append(" Off").toString();
			}
            items[1] = "Vibration";
            // Vibration has a fixed label and no action.
            items[1] = new StringBuffer().append(items[1]).append(" N/A").toString();
            break;

        case 6: // pause menu
        {
            // Restarting tick replays the panel's slide-in.
            tick = 0;
			items = new String[] { "Resume Game", "Settings", "Back to Title" };
        }
            break;

        case 7: // high score
            items = resources.getNames();
            break;

        case 8: // instructions
        {
            // For example, a line height of 12 gives 145 / 14 = 10 rows.
            visibleRows = visibleHeight / (resources.bodyFont.getLineHeight() + 2);
            items = resources.bodyFont.wrap("An alien has wandered around the galaxy in his UFO. He lost his way and decided to make Earth his home planet. He decided to kill all humans and launch a large-scale destruction on The Earth!\n\nTurn giant creatures and advanced weapons into worthless rescue teams today!\n\n\nInstructions:\n\nAs a predator, your goal is to launch a large scale destruction campaign and capture The Earth.\n\nFly over the humans and devour them into your spaceship to increase the energy level of your UFO.\n\nManipulate background items such as cars to attack the rescue teams.\n\n\n\nKeypads:\n2/Up: Move Up\n8/ Down: Move Down\n4/ Left: Move Left\n6/ Right: Move Right\n5/ Fire: Launch / Close the cupule or to release any devoured items.\n".toCharArray(), visibleWidth);
        }
            break;

        case 9: // about
        {
            visibleRows = visibleHeight / (resources.bodyFont.getLineHeight() + 2);
            items = resources.bodyFont.wrap("Brightcore\nUFO Predator\nV.1.0.0\nProgram by Brightcore.\n(c) Brightcore 2006.\nAll Rights Reserved.\nhttp://corp.brightcore.example\n".toCharArray(), visibleWidth);
        }
            break;

        case 10: // name entry for a new high score
        {
            items = resources.getNames();
            itemScores = resources.getScores();
            itemLevels = resources.getLevels();
            // findSlot returns the row the new level and score should take in the table.
            selectedSlot = (byte) resources.findSlot(LevelScreen.level, GameState.score);
            // Shift the lower entries down to make room for the new one
            for (int i = (items.length - 1); i > selectedSlot; --i)
            {
                // Walks from the last row down to just past the slot, so the old last entry falls
                // off. With five rows and slot 1, rows 4, 3 and 2 take the values of rows 3, 2 and
                // 1.
                items[i] = items[i - 1];
                itemScores[i] = itemScores[i - 1];
                itemLevels[i] = itemLevels[i - 1];
            }
            // The placeholder matches nameLetters at all zeros.
            items[selectedSlot] = "AAAAA";
            itemLevels[selectedSlot] = LevelScreen.level;
            itemScores[selectedSlot] = GameState.score;
        }
            break;
        }
    }
    
    public final void onHide()
    {
    }

	public final void onShow()
	{
	}
	
	public final void checkPauseState()
	{
		// Only the pause state asks for the underlying game to be redrawn; the settings-from-pause
		// state returns early as well, but changes nothing.
		if (owner.getState() != 6 && owner.getState() != 5)
		{
			return;
		}
		
		if (owner.getState() == 6)
		{
			needsRedraw = true;
		}
	}
	
	/**
	 * The tick for the state
	 */
	public final void tickScreen()
	{
	    switch (owner.getState())
        {
        case 0:
            break;
            
        case 1:
            /// Track the time, and go to the loading screen at certain time
            ++tick;
            // The check runs after the increment, so the loading state starts on the 21st tick.
            if (tick > 20)
            {
                owner.setState((byte) 13);
               return;
            }
            break;
            
        case 2:
            /// Blink counter for the prompt
            ++tick;
            // tick cycles 0..9, and drawPressAnyKey shows the prompt while it is 6 or less: 7 of
            // every 10 ticks.
            tick %= 10;
            break;
            
        case 6:
            /// Drives the slide-in of the pause panel
            ++tick;
            break;
            
        case 7:
        case 8:
        case 9:
            /// Repeat the held key
            if (lastKey != -9999 && keyRepeatTimer > 0)
            {
                // onKeyPressed sets the timer back to 5, so a held key fires again every five
                // ticks until resetKey clears lastKey.
                --keyRepeatTimer;
                if (keyRepeatTimer == 0)
                {
                    onKeyPressed(lastKey);
                    return;
                }
            }
            break;
		            
        case 13:
        			{
        	    // Move on once loading has been finished for 10 ticks
        	    if (tick++ >= 10)
        	    {
        	        // The loop below zeroes tick on every step, so tick only climbs once
        	        // loadProgress is past 46. The switch to state 2 then comes on the eleventh
        	        // tick after loading ends.
        	        owner.setState((byte) 2);
        	    }
        	    // This below loads the resources.
                long slice = System.currentTimeMillis() + 500;
                // Loads as many steps as fit into about 500 ms per tick, so the loading screen
                // keeps redrawing between batches.
                while (loadProgress <= 46)
                {
            	    tick = 0;
            	    
            	    /// The last sprites are set up in one step
                    if (loadProgress >= 41)
                    {
                        // At step 41 one pass sets up sprites 41 to 46. The += 5 and the ++ below
                        // then take loadProgress to 47, which ends the loop.
                        owner.getSprites().tint(13, 41, 70, 252, 200, 102);
                        owner.getSprites().setColors(11, 42, new int[] { 0x6ac56a }, new int[] { 0xfffffe });
                        
                        owner.getSprites().tint(16, 43, 70, 16, 0, 0);
                        owner.getSprites().tint(16, 44, 60, 31, 0, 10);
                        owner.getSprites().tint(16, 45, 75, 31, 0, 10);
                        owner.getSprites().tint(1, 46, 60, 0, 0, 0);
                        
                        loadProgress += 5;
                    }
                    else
                    {
                        // Steps 1 to 40 each load the sprite with the same number.
                        owner.getSprites().loadSprite(loadProgress);
                    }
                    
                    ++loadProgress;
                    
                    /// Load for at most half a second per tick
                    if (System.currentTimeMillis() >= slice)
                    {
                        break;
                    }
                }
	        }
	        break;
        }
	}

	public final void drawScreen(Graphics g)
	{
	    // States 11 and 12 have no branch, so nothing is drawn for them here.
	    switch (owner.getState())
        {
        case 0:
            drawSoundPrompt(g);
            break;
            
        case 1:
            drawSplash(g);
            break;
            
        case 2:
            drawPressAnyKey(g);
            break;
            
        case 3:
            drawTitle(g);
            break;
            
        case 4:
        case 5:
        	drawSettings(g);
        	break;

        case 6:
            drawPause(g);
            break;
            
        case 7:
            drawHighScore(g);
            break;
            
        case 8:
            drawInstructions(g);
            break;
            
        case 9:
        	drawAbout(g);
        	break;
        	
        case 10:
        	drawNameEntry(g);
        	break;
                   
        case 13:
            drawLoading(g);
            break;
        }
	}
	
	private void drawSoundPrompt(Graphics g)
	{
	    g.setColor(0);
	    // Every layout in this class assumes a 176 by 208 pixel screen; 88 is its horizontal
	    // centre.
	    g.fillRect(0, 0, 176, 208);
	    // Centres one text line vertically: (208 - line height) / 2.
	    resources.bodyFont.drawAligned(g, 88, (208 - resources.bodyFont.getLineHeight()) >> 1, "Enable Sound?", (byte) 1);
	    drawSoftKeys(g, "YES", "NO");
	}
	
	private void drawSplash(Graphics g)
	{
	    g.setColor(0xffffff);
	    g.fillRect(0, 0, 176, 208);
        g.drawSprite(0, 28, 78);
    }
	
	private void drawPressAnyKey(Graphics g)
	{
	    g.drawSprite(1, 0, 0);
	    g.drawSprite(6, 7, 0);
	    if (tick <= 6)
	    {
	        resources.bodyFont.drawAligned(g, 88, 167, "Press Any Key", (byte) 1);
	    }
	}
	
	private void drawTitle(Graphics g)
	{
	    g.drawSprite(1, 0, 0);       
	    g.drawSprite(6, 7, 0);    
        g.setColor(0);
        int y = 164;
        // The bar is two pixels taller than sprite 3, which is drawn one pixel inside it.
        g.fillRect(0, y, 176, Sprites.heights[3] + 2);
        g.drawSprite(3, 0, y + 1);
        // Only the selected title entry is shown; the arrows hint at entries above or below it.
        resources.titleFont.drawAligned(g, 88, y + 3, items[cursor], (byte) 1);
        if (cursor > 0)
        {
            g.drawRegion(7, 84, y - 5, 7, 5, 0, 0);
        }
        if (cursor < items.length - 1)
        {
            g.drawRegion(7, 84, y + 18, 7, 5, 0, -5);
        }
        
        drawSoftKeys(g, "SELECT", "EXIT");
    }
    
    private void drawSettings(Graphics g)
    {
    	// State 4 draws a full-screen list over the background. State 5 draws the same list as a
    	// bottom panel laid out like the pause menu.
    	if (owner.getState() == 4)
    	{
            g.drawSprite(46, 0, 0);
            drawHeader(g, "SETTINGS");
            int y = 62 + 38;
            for (int i = 0; i < items.length; ++i)
            {
                // (176 - text width) / 2 centres each entry horizontally.
                int x = 176 - resources.listFont.measureString(items[i]);
                x = (x >> 1);
                if (i != cursor)
                {
                    resources.listFont.drawString(g, x, y, items[i]);
                }
                else
                {
                    g.drawSprite(3, 0, y - 3);
                    resources.selectedFont.drawString(g, x, y, items[i]);
                }
                
                y += 5 + resources.listFont.getLineHeight();
            }
        }
        else
        {
        	g.setColor(0);
            // The panel covers rows 120 to 207, the lower part of the screen.
            g.fillRect(0, 120, 176, 88);     
            int y = 120;
            resources.titleFont.drawAligned(g, 88, y + 1, "SETTINGS", (byte) 1);
            y += 22;
	        for (int i = 0; i < items.length; ++i)
	        {
	            if (i != cursor)
	            {
	                resources.listFont.drawAligned(g, 88, y, items[i], (byte) 1);
	            }
	            else
	            {
	                g.drawRegion(3, 0, y - 3, Sprites.widths[3], Sprites.heights[3], 0, 0);
	                resources.selectedFont.drawAligned(g, 88, y, items[i], (byte) 1);
	            }
	            
	            y += resources.listFont.getLineHeight() + 5 + 4;
	        }
    	}
        drawSoftKeys(g, "SELECT", "CONFIRM");
    }
    
    private void drawPause(Graphics g)
    {
        // Redraw the game below the pause panel once
        if (needsRedraw)
        {
            // Paints the kept level screen once as a backdrop; the panel is then drawn over it.
            if (owner.screens[11] != null)
            {
                owner.screens[11].drawScreen(g);
            }
            
            needsRedraw = false;
        }
        // After five ticks the slide is complete and the full menu is drawn.
        if (tick >= 5)
        {
	        g.setColor(0);
	        g.fillRect(0, 120, 176, 88);     
            int y = 120;
            resources.titleFont.drawAligned(g, 88, y + 1, "PAUSED", (byte) 1);
            y += 19;
	        for (int i = 0; i < items.length; ++i)
	        {
	            if (i != cursor)
	            {
	                resources.listFont.drawAligned(g, 88, y, items[i], (byte) 1);
	            }
	            else
	            {
	                g.drawRegion(3, 0, y - 3, Sprites.widths[3], Sprites.heights[3], 0, 0);
	                resources.selectedFont.drawAligned(g, 88, y, items[i], (byte) 1);
	            }
	            
	            y += resources.listFont.getLineHeight() + 5 + 4;
	        }
        
	        drawSoftKeys(g, "SELECT", null);
	        return;
        }
        g.setColor(0);
        // The black area grows by 88/5 pixels per tick. At tick 2 it is 2 * 88 / 5 = 35 pixels
        // tall, measured up from the bottom edge.
        int h = tick * 88 / 5;
        g.fillRect(0, 208 - h, 176, h);
    }
    
    private void drawHighScore(Graphics g)
    {
        g.drawSprite(46, 0, 0);
        drawHeader(g, "HIGH SCORE");
        // Reads the levels and scores directly from the ScoreBoard on each draw; the fields of the
        // same names stay untouched.
        byte[] itemLevels = resources.getLevels();
        int[] itemScores = resources.getScores();
        int y = 50;
        for (int i = 0; i < items.length; ++i)
        {
            // Rank and score use alignment code 2 at x 29 and x 160, while name and level use code
            // 0 at x 35 and x 89.
            resources.listFont.drawAligned(g, 29, y, new StringBuffer().append(i+1).append(".").toString(), (byte) 2);
            resources.listFont.drawAligned(g, 35, y, items[i], (byte) 0);
            resources.listFont.drawAligned(g, 89, y, new StringBuffer().append("LV").append(itemLevels[i]).toString(), (byte) 0);
            resources.listFont.drawAligned(g, 160, y, new StringBuffer().append("").append(itemScores[i]).toString(), (byte) 2);
            y += 6 + resources.listFont.getLineHeight();
        }
        drawSoftKeys(g, null, "BACK");
    }
    
    private void drawInstructions(Graphics g)
    {
        g.drawSprite(46, 0, 0);
        drawHeader(g, "INSTRUCTIONS");
        drawScrollList(g, 20, 40, visibleWidth, visibleHeight, 2);
        drawSoftKeys(g, null, "BACK");
    }
    
    private void drawAbout(Graphics g)
    {
        g.drawSprite(46, 0, 0);
        drawHeader(g, "ABOUT");
        drawScrollList(g, 20, 40, visibleWidth, visibleHeight, 2);
        drawSoftKeys(g, null, "BACK");
    }
    
    private void drawNameEntry(Graphics g)
    {
        g.drawSprite(46, 0, 0);
        drawHeader(g, "HIGH SCORE");
        int y = 50;
        Font f;
        for (int i = 0; i < items.length; ++i)
        {
            if (i != selectedSlot)
            {
                f = resources.listFont;
                f.drawAligned(g, 45, y, items[i], (byte) 0);
            }
            else
            {
                f = resources.selectedFont;
                g.drawSprite(3, 0, y - 3);
                // Each letter gets a fixed cell one pixel wider than 'W', so the markers line up
                // whichever letters are chosen.
                int charWidth = f.advanceOf('W') + 1;
                for (int j = 0; j < nameLetters.length; ++j)
                {
                    // Centres each chosen letter in its own cell.
                    f.drawAligned(g, 45 + j * charWidth + (charWidth >> 1), y, new StringBuffer().append("").append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(nameLetters[j])).toString(), (byte) 1);
                }
                // Markers above and below the letter being edited
                g.drawRegion(8, 45 + cursor * charWidth + 2, y - 2 - 2, 4, 2, 0, 0);
                // The bottom marker sits one pixel below the line, mirroring the top one placed
                // four pixels above it.
                g.drawRegion(8, 45 + cursor * charWidth + 2, y + f.getLineHeight() + 1, 4, 2, 0, -2);
            }
            
            // Rank, level and score use the row's font, so the whole new entry appears in the
            // selected font.
            f.drawAligned(g, 39, y, new StringBuffer().append(i+1).append(".").toString(), (byte) 2);
            f.drawAligned(g, 99, y, new StringBuffer().append("LV").append(itemLevels[i]).toString(), (byte) 0);
            f.drawAligned(g, 165, y, new StringBuffer().append("").append(itemScores[i]).toString(), (byte) 2);
            y += 6 + f.getLineHeight();
        }
        drawSoftKeys(g, "CONFIRM", null);
    }
    
    private void drawScrollList(Graphics g, int x, int y, int w, int h, int lineSpacing)
    {
        // Center the text vertically when it fits on one page
        if (visibleRows > items.length)
        {
            // For example, 7 lines at 14 pixels each in a 145-pixel box move down by (145 - 98) >>
            // 1 = 23.
            y += (h - items.length * (resources.bodyFont.getLineHeight() + lineSpacing)) >> 1;
        }
        
    	// Draws at most visibleRows lines, starting from the line at cursor.
    	for (int index = cursor; index < cursor + visibleRows && index < items.length; ++index)
        {
        	resources.bodyFont.drawString(g, x, y + (index - cursor) * (resources.bodyFont.getLineHeight() + lineSpacing), items[index]);
        }
        
        if (cursor > 0)
        {
            g.drawRegion(7, 165, 31 + 5, 7, 5, 0, 0);
        }
        // The down arrow appears while lines remain below the last visible row.
        if (cursor < items.length - visibleRows)
        {
            g.drawRegion(7, 165, 175 + 5, 7, 5, 0, -5);
        }
    }
    
    public static final void drawSoftKeys(Graphics g, String leftKey, String rightKey)
	{
        if (leftKey != null)
        {
            g.resetClip();
            g.drawSprite(2, 0, 208 - Sprites.heights[2]);
            // The shift binds looser than the minus, so this is (12 - line height) / 2, which
            // centres the label in a 12-pixel band two pixels below the sprite's top.
            ScoreBoard.softKeyFont.drawAligned(g, 33, 208 - Sprites.heights[2] + 2 + (12 - ScoreBoard.softKeyFont.getLineHeight() >> 1), leftKey, (byte) 1);
        }
        if (rightKey != null)
        {
            Sprites.drawSprite(g, 2, 176 - Sprites.widths[2], 208 - Sprites.heights[2], 1);
            ScoreBoard.softKeyFont.drawAligned(g, 176 - Sprites.widths[2] + 38, 208 - Sprites.heights[2] + 2 + (12 - ScoreBoard.softKeyFont.getLineHeight() >> 1), rightKey, (byte) 1);
        }
	}
	
	public final void resetKey(int code)
    {
        // Stops the repeat in tickScreen.
        lastKey = -9999;
    }
    
	public final void onKeyPressed(int code)
	{
        // Every press is recorded so the scrolling states can repeat it while it is held.
        lastKey = code;
        keyRepeatTimer = 5;
        switch (owner.getState())
        {
        case 0:
            handleSoundPromptKey(code);
            break;
            
        case 1:
            break;
            
        case 2:
            owner.setState((byte) 3);
            break;
            
        case 3:
            handleTitleKey(code);
            break;
            
        case 4:
        case 5:
        	handleSettingsKey(code);
        	break;

        case 6:        
            handlePauseKey(code);
            break;
            
        case 7:
        case 8:
        case 9:
            handleInstructionKey(code);
            break;
            
        case 10:
            handleNameKey(code);
            break;
            
        // State 12 only takes keys: the left soft key clears the table, and any key goes back.
        case 12:
            handleHighScoreKey(code);
            break;
        }
    }
    
    private void handlePauseKey(int code)
    {
    	switch (code)
        {
        case -6: // left soft key
        case -5: // fire
        case 53: // key 5
            // Dispatches on the entry's text rather than its index, so reordering the list needs
            // no change here.
            final String itemName = items[cursor];
            if (itemName.equals("Resume Game"))
            {
                // Lock mode 2 makes setState reuse the level screen kept in slot 11.
                owner.setLockMode((byte) 2);
	        	owner.setState((byte) 11);
            }
            else if (itemName.equals("Settings"))
            {
        		owner.setState((byte) 5);
            }
            else if (itemName.equals("Back to Title"))
            {
                // Lock mode 1 keeps the level screen when leaving it, which adds RESUME GAME to
                // the title menu.
                owner.setLockMode((byte) 1);
		        owner.setState((byte) 3);
		    }
            break; 
            
        case -1: // up
        case 50: // key 2
            if (cursor > 0)
            {
                --cursor;
            }
            break;
            
        case -2: // down
        case 56: // key 8
            if (cursor < items.length - 1)
            {
                ++cursor;
            }
            break;
        }
    }
    
    private void handleInstructionKey(int code)
    {
        switch (code)
        {
        case -7: // right soft key
            owner.setState((byte) 3);
            break;
            
        case -1: // up
        case 50: // key 2
            if (cursor > 0)
            {
                --cursor;
            }
            break;
            
        case -2: // down
        case 56: // key 8
            // Stops when the last line reaches the bottom row. If every line fits, the limit is
            // zero or below, so the text never scrolls.
            if (cursor < items.length - visibleRows)
            {
                ++cursor;
            }
            break;
        }
    }
    
    private void handleSoundPromptKey(int code)
    {
        switch (code)
        {
        case -7: // right soft key
            // Either answer sets the sound flag, then moves on to the splash.
            Sound.setEnabled(false);
            owner.setState((byte) 1);
            break;
        case -6: // left soft key
            Sound.setEnabled(true);
            owner.setState((byte) 1);
            break;
       }
    }
    
    private void handleTitleKey(int code)
    {
        switch (code)
        {
        case -7: // right soft key
            // Handing control back to the owner ends this screen's input handling here.
            owner.goBack();
            return;

        case -6: // left soft key
        case -5: // fire
        case 53: // key 5
        	final String itemName = items[cursor];
        	if (itemName.equals("RESUME GAME"))
            {
	        	owner.setLockMode((byte) 2);
	        	// Music stops before each of the three ways into the level.
	        	Sound.stopMidi();
        		owner.setState((byte) 11);
        	}
        	else if (itemName.equals("NEW GAME"))
            {
                // Lock mode 0 lets setState build a new level screen.
                owner.setLockMode((byte) 0);
                Sound.stopMidi();
		        owner.setState((byte) 11);
        	}
        	else if (itemName.equals("CONTINUE"))
            {
                // Lock mode 3 neither keeps the screen being left nor reuses a stored one.
                owner.setLockMode((byte) 3);
                Sound.stopMidi();
		        owner.setState((byte) 11);
        	}
        	else if (itemName.equals("HIGH SCORE"))
			{
				owner.setState((byte) 7);
			}
			else if (itemName.equals("SETTINGS"))
			{
				owner.setState((byte) 4);
			}
			else if (itemName.equals("INSTRUCTIONS"))
			{
				owner.setState((byte) 8);
			}
			else if (itemName.equals("ABOUT"))
			{
				owner.setState((byte) 9);
			}
			break;
			
		case -1: // up
		case 50: // key 2
            if (cursor > 0)
            {
                --cursor;
            }
            break;
            
        case -2: // down
        case 56: // key 8
            if (cursor < items.length - 1)
            {
                ++cursor;
            }
            break;
        }
    }
    
    private void handleSettingsKey(int code)
    {
        boolean currentSetting;
    	switch (code)
        {
        case -7: // right soft key: apply and leave
            // Applies the label only when it disagrees with the current setting. For example, with
            // sound off and the label toggled to "Sound On", sound is enabled.
            if (!(currentSetting = Sound.isEnabled()) && items[0].endsWith(" On"))
            {
                Sound.setEnabled(true);
	        }
            else if (currentSetting && items[0].endsWith(" Off"))
            {
                Sound.setEnabled(false);
	        }
            
            switch (owner.getState())
        	{
	        	case 4:
		            // Plays sound 0 only when sound was just switched on from the title settings.
		            if (!currentSetting && items[0].endsWith(" On"))
		            {
		                Sound.play(0, false);
					}
                    owner.setState((byte) 3);
		        	break;
		        	
		        case 5:
	        		owner.setState((byte) 6);
		        	break;
        	}
        	return;

        case -6: // left soft key
        case -5: // fire
        case 53: // key 5
            switch (cursor)
            {
            case 0:
				// Only flips the label; nothing takes effect until the right soft key.
				if (items[0].endsWith(" Off"))
                {
					items[0] = "Sound On";
				}
				else
				{
					items[0] = "Sound Off";
				}
				break;
	            
			case 1:
				// The vibration entry has no action.
				break;
            }
            break; 
            
        case -1: // up
        case 50: // key 2
            if (cursor > 0)
            {
                --cursor;
            }
            break;
            
        case -2: // down
        case 56: // key 8
            if (cursor < items.length - 1)
            {
                ++cursor;
            }
            break;
        }
    }
    
   private void handleNameKey(int code)
    {
        switch (code)
        {
        case -3: // left
        case 52: // key 4
            if (cursor > 0)
            {
                --cursor;
            }
            break;
            
        case -4: // right
        case 54: // key 6
            // Keeps the edited position within the five name letters, 0 to 4.
            if (cursor < nameLetters.length -1)
            {
                ++cursor;
            }
            break;
            
        case -2: // down: next letter
        case 56: // key 8
            // Steps forward and wraps from the space at index 36 back to 'A' at 0.
            nameLetters[cursor] = (nameLetters[cursor] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length();
            break;
            
        case -1: // up: previous letter
        case 50: // key 2
            // Adding the length before subtracting 1 keeps the value non-negative, so 'A' (0)
            // steps back to the space (36).
            nameLetters[cursor] = (nameLetters[cursor] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length() - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".length();
            break;
            
        case -6: // left soft key
        case -5: // fire
        case 53: // key 5
            String name = "";
            for (int i = 0; i < nameLetters.length; ++i)
            {
                // Builds the five-character name from the letter indexes.
                name = new StringBuffer().append(name).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(nameLetters[i])).toString();
            }
            items[selectedSlot] = name;
            // Stores the entry in the ScoreBoard, then shows the high-score table.
            resources.insertEntry(name, LevelScreen.level, GameState.score);
            owner.setState((byte) 7);
            break;
        }
    }
    
    private void handleHighScoreKey(int code)
    {
        switch (code)
        {
        case -6: // left soft key
            // Clears the stored table; then any key, this one included, goes back.
            resources.reset();
            break;
        }
        owner.goBack();
    }
    
    public final void drawHeader(Graphics gr, String str)
    {
    	gr.drawSprite(4, 0, 22);
        // Right-aligns the header so its text ends at x 100; a 60-pixel title starts at x 40.
        int x = 100 - resources.titleFont.measureString(str);
        resources.titleFont.drawString(gr, x, 20, str);
    }
    
    private void drawLoading(Graphics g)
    {
        g.setColor(0x0);
        g.fillRect(0, 0, 176, 208);
        // For example, step 23 gives 23 * 100 / 46 = 50 percent. Once loading ends at 47 it reads
        // 102.
        final int percentage = loadProgress * 100 / 46;
        if (loadProgress <= 46)
        {
            resources.bodyFont.drawAligned(g, 88, 104 - Sprites.heights[10], new StringBuffer().append("Loading...").append(percentage).append("%").toString(), (byte) 1);
        }
        else
        {
            resources.bodyFont.drawAligned(g, 88, 104 - Sprites.heights[10], "Finished", (byte) 1);
        }
        g.resetClip();
        g.setColor(0xffffff);
        g.drawRect(36, 108, 103, 9);
        // The bar's filled width in pixels equals the percentage.
        g.fillRect(38, 110, percentage, 6);
    }
}
