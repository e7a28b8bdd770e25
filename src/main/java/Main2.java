/*
 * Opens the ImageLoadingTestApplet in a plain frame, following the same sequence as Main. No size
 * is passed in, so frame.pack takes the applet's own preferred size. Any exception during setup
 * prints its trace and exits with status 1.
 */
import com.garmelin.SocialNetworkViz.BApplet;
import com.garmelin.SocialNetworkViz.ImageLoadingTestApplet;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class Main2 {

  public static void main(String[] args) {

    try {
      JFrame frame = new JFrame();
      JPanel panel = new JPanel();

      


      BApplet applet = new ImageLoadingTestApplet();
      applet.init();
      applet.start();

      panel.setLayout(new BorderLayout());
      panel.add(applet,BorderLayout.CENTER);

      frame.getContentPane().add(panel);
      frame.pack();
      frame.setTitle("Test of loadImage");
      frame.show();
      applet.requestFocus();
      frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      
      
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
