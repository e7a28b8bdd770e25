/*
 * Launches the LiveJournal network browser as a desktop window. It sizes an LJNet to the screen
 * minus a margin and runs its init and start. It then places it in the centre of a panel, shows
 * the frame and gives the applet keyboard focus.
 */
import com.garmelin.SocialNetworkViz.BApplet;
import com.garmelin.SocialNetworkViz.LJNet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class Main {

  public static void main(String[] args) {

    try {
      JFrame frame = new JFrame();
      JPanel panel = new JPanel();

      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      // The margins are 8 pixels wide and 60 tall, so a 1920x1080 screen gives a 1912x1020 applet.
      Dimension displaySize = new Dimension(screen.width-8,screen.height-60);

      BApplet applet = new LJNet(displaySize);
      applet.init();
      applet.start();

      panel.setLayout(new BorderLayout());
      panel.add(applet,BorderLayout.CENTER);

      frame.getContentPane().add(panel);
      frame.pack();
      frame.setTitle("Social Network Browser: LiveJournal");
      frame.show();
      applet.requestFocus();
      frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      
      
    } catch (Exception e) {
      // Any exception thrown while building the window prints its trace and ends the process with
      // status 1.
      e.printStackTrace();
      System.exit(1);
    }
  }
}
