/*
 * setup stores the result of loadImage("test.jpg") in a field once, and each loop call passes that
 * field to image.
 */
package com.garmelin.SocialNetworkViz;

public class ImageLoadingTestApplet extends BApplet {
  
  BImage bimage;
  
  void setup() {
    size(100 ,100);
    
    
    System.out.println("graphics.getClass().getResource(\".\") => " + g.getClass().getResource("."));

    
    bimage = loadImage("test.jpg");
  }
  
  void loop() {
    background(255);
    image(bimage, 10, 20);
  }

}
