import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sib extends MIDlet{
	
    static Sib instance;
    static long getDisplay = 0x12345678L;
    static AppController controller;


    public Sib()
  {
    // Set before the controller is built, so Sib.instance already exists while it constructs.
    instance = this;
    controller  = new AppController();
  
	
  }

  public final void startApp()
  {
	  controller.start();
  }

  public final void pauseApp()
  {
	  controller.pause();
  }

  public final void destroyApp(boolean unconditional)
  {
	  controller.destroy();  
    Display.getDisplay(this).setCurrent(null);
    // Reported last, after the controller and display are released.
    notifyDestroyed();
  }


}
