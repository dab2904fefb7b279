import javax.microedition.midlet.MIDlet;

/**
 * Creates the game's screens and switches between them.
 */
public final class GameMidlet extends BaseCanvas
{
	private ScoreBoard store;
	
	private byte lockMode = 0;

	public GameMidlet(MIDlet midlet, byte state, short width, short height)
	{
		super(midlet, width, height);
        store = new ScoreBoard();
        setFrameRate(75);
        // There is one screen slot for each state number from 0 to 13.
        screens = new Screen[14];
		Sprites.load();
		
        // Initialise the Game
		setState(state);
	}

	public final synchronized void setState(byte state)
	{
        if (screens[currentState] != null)
        {
            screens[currentState].onHide();
        }
        // Lock mode 1 keeps the screen that is left, and so does a switch to the same state
        if (this.lockMode != 1 && state != currentState)
        {
	        screens[currentState] = null;
        }
		currentState = state;
        // Lock mode 2 reuses the screen already made for the new state, if one was kept
        if (this.lockMode != 2 || screens[state] == null)
        {
            switch (state)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
                screens[state] = new GameScreen(this, store);
                break;
              
            case 11:
                screens[state] = new LevelScreen(this, store);
                break;
            }
        }
        screens[state].refreshItems();
	}
    
    public final void setLockMode(byte mode)
    {
        this.lockMode = mode;
    }
    
    public final int getLockMode()
    {
        return lockMode;
    }
}
