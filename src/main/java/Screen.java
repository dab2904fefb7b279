/**
 * One state's screen: GameMidlet keeps one in each state slot and BaseCanvas runs the current one.
 */
public interface Screen
{
    void refreshItems();

    void onHide();

    void onShow();

    void checkPauseState();

    void tickScreen();

    void drawScreen(Graphics g);

    void onKeyPressed(int code);

    void resetKey(int code);
}
