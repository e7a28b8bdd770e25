// Stand-in for the early Processing class BGraphics: the offscreen image a BApplet draws into.
package com.garmelin.SocialNetworkViz;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class BGraphics
{
    public boolean depthTest = true;
    BufferedImage image;
    Graphics2D g2;

    BGraphics(int width, int height)
    {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }
}
