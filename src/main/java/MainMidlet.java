/*
 * Forwards the device's start, pause and destroy lifecycle calls to one shared AppController,
 * built in the constructor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet{
	
    static MainMidlet instance;
    static long getDisplay = 0x12345678L;
    static AppController controller;


    public MainMidlet()
  {
    // Set before the controller is built, so MainMidlet.instance already exists while it constructs.
    instance = this;
    controller  = new AppController();
  
	
  }

  /**
   * The platform calls this at launch and again after each pause, so resumeGame serves both cases.
   */
  public final void startApp()
  {
	  controller.resumeGame();
  }

  public final void pauseApp()
  {
	  controller.pauseGame();
  }

  public final void destroyApp(boolean unconditional)
  {
	  controller.stopGame();  
    // Clears the screen first; notifyDestroyed then tells the platform the MIDlet is destroyed.
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }


}
