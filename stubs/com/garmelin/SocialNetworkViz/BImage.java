// Stand-in for the early Processing class BImage: an image as ARGB pixels.
package com.garmelin.SocialNetworkViz;

public class BImage
{
    public int width;
    public int height;
    public int[] pixels;

    public BImage(int width, int height, int[] pixels)
    {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
