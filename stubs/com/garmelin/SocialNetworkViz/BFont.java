// Stand-in for the early Processing class BFont: it reads no .vlw glyphs; BApplet draws text in
// Java's sans-serif font at the current text size.
package com.garmelin.SocialNetworkViz;

public class BFont
{
}
