/*
 * Runs the game's MIDlet lifecycle. The first startApp builds and starts a GameScreen for this
 * MIDlet, and every later start only puts the shared static screen back on the display. destroyApp
 * releases game state and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
  public static GameScreen screen;
  public static CMIDlet instance;
  public static int startCount;
  
  static {
      startCount = 0;
  }
  
  public final void startApp() {
	  if (startCount == 0) {
		  new GameScreen(this).start();
		  startCount++;
	  } else {
		  showScreen();
	  }
  }
  
  public final void pauseApp() {
  }
  
  public final void destroyApp(final boolean unconditional) {
	  GameScreen.cleanup();
	  instance = null;
	  screen = null;
  }
  
  public void bindInstance() {
	instance = this;
  }
  
  public void showScreen() {
	  if (screen == null) {
		  screen = new GameScreen();
	  }
	  // This uses the static instance, so bindInstance (called by initialize) must have run first.
	  Display.getDisplay(instance).setCurrent(screen);
  }
  
  public void initialize() {
	bindInstance();
  }
  
  public void resume() {
	showScreen();
  }
}
