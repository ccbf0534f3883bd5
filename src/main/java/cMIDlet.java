/*
 * Forwards the MIDlet lifecycle to one Game, which is created with the MIDlet, resumed on start,
 * suspended on pause, and asked to save before the app reports itself destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
    public static cMIDlet instance;
    public static Game game;
    public static long appId;
    
    public cMIDlet() {
        cMIDlet.instance = this;
        cMIDlet.game = new Game();
    }
    
    public void startApp() {
        cMIDlet.game.resume();
    }
    
    public void pauseApp() {
        cMIDlet.game.suspend();
    }
    
    public void destroyApp(final boolean unconditional) {
        cMIDlet.game.saveOnExit();
        this.notifyDestroyed();
    }
    
    static {
        cMIDlet.appId = 86789366528366200L;
    }
}
