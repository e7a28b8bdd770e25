// Stand-in for the early Processing class BApplet: a component that runs setup() once and loop()
// a few times a second, drawing with Java2D into an offscreen image that it then shows.
package com.garmelin.SocialNetworkViz;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Stack;

import javax.imageio.ImageIO;

public class BApplet extends Canvas
{
    private static final String DATA_FOLDER = "bin" + File.separator + "data";

    public int width;
    public int height;
    public int mouseX;
    public int mouseY;
    public char key;
    public BGraphics g;

    private long startTime = System.currentTimeMillis();
    private int frameRate = 5;
    private Color backgroundColor = Color.white;
    private Color fillColor = Color.white;
    private Color strokeColor = Color.black;
    private float tintAlpha = 1;
    private float textSize = 12;
    private Stack matrices = new Stack();

    public BApplet()
    {
        MouseAdapter mouse = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                mouseX = e.getX();
                mouseY = e.getY();
                requestFocus();
                BApplet.this.mouseClicked();
            }

            public void mouseMoved(MouseEvent e)
            {
                mouseX = e.getX();
                mouseY = e.getY();
                BApplet.this.mouseMoved();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                key = e.getKeyChar();
                BApplet.this.keyPressed(e);
            }
        });
    }

    void setup()
    {
    }

    void loop()
    {
    }

    void mouseClicked()
    {
    }

    void mouseMoved()
    {
    }

    public void keyPressed(KeyEvent keyEvent)
    {
    }

    public void init()
    {
        setup();
    }

    /**
     * Runs loop() framerate times a second on a thread of its own, so frames keep coming while the
     * event thread is busy, and shows each frame once it is drawn.
     */
    public void start()
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        loop();
                        Graphics screen = getGraphics();

                        if (screen != null)
                        {
                            paint(screen);
                            screen.dispose();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        Thread.sleep(1000 / frameRate);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void paint(Graphics screen)
    {
        if (g != null)
            screen.drawImage(g.image, 0, 0, null);
    }

    public void update(Graphics screen)
    {
        paint(screen);
    }

    public void size(int w, int h)
    {
        width = w;
        height = h;
        g = new BGraphics(w, h);
        setPreferredSize(new Dimension(w, h));
    }

    public void framerate(float n)
    {
        frameRate = Math.max(1, (int)n);
    }

    public int millis()
    {
        return (int)(System.currentTimeMillis() - startTime);
    }

    public void background(int gray)
    {
        background(gray, gray, gray);
    }

    public void background(float r, float gr, float b)
    {
        backgroundColor = new Color((int)r, (int)gr, (int)b);
        clear();
    }

    public void clear()
    {
        g.g2.setColor(backgroundColor);
        g.g2.fillRect(0, 0, width, height);
    }

    public void fill(float r, float gr, float b)
    {
        fill(r, gr, b, 255);
    }

    public void fill(float r, float gr, float b, float a)
    {
        fillColor = new Color((int)r, (int)gr, (int)b, (int)a);
    }

    /**
     * A gray level when 0..255, otherwise a packed colour from color().
     */
    public void stroke(int c)
    {
        strokeColor = (c >= 0 && c <= 255) ? new Color(c, c, c) : new Color(c, true);
    }

    public void stroke(float r, float gr, float b, float a)
    {
        strokeColor = new Color((int)r, (int)gr, (int)b, (int)a);
    }

    /**
     * Only the alpha is used, to fade images; Processing's tint also multiplies image colours by
     * r, g and b.
     */
    public void tint(float r, float gr, float b, float a)
    {
        tintAlpha = a / 255.0f;
    }

    public int color(float r, float gr, float b, float a)
    {
        return ((int)a << 24) | ((int)r << 16) | ((int)gr << 8) | (int)b;
    }

    public void rect(float x, float y, float w, float h)
    {
        fillAndOutline(new Rectangle2D.Float(x, y, w, h));
    }

    public void ellipse(float x, float y, float w, float h)
    {
        fillAndOutline(new Ellipse2D.Float(x, y, w, h));
    }

    private void fillAndOutline(Shape shape)
    {
        g.g2.setColor(fillColor);
        g.g2.fill(shape);
        g.g2.setColor(strokeColor);
        g.g2.draw(shape);
    }

    public void bezier(float x1, float y1, float cx1, float cy1, float cx2, float cy2, float x2, float y2)
    {
        g.g2.setColor(strokeColor);
        g.g2.draw(new CubicCurve2D.Float(x1, y1, cx1, cy1, cx2, cy2, x2, y2));
    }

    public void image(BImage img, float x, float y)
    {
        if (img != null)
            image(img, x, y, img.width, img.height);
    }

    /**
     * Drawn from the image's current width, height and pixels, with the tint's alpha.
     */
    public void image(BImage img, float x, float y, float w, float h)
    {
        if (img == null)
            return;

        BufferedImage picture = new BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        Composite composite = g.g2.getComposite();
        g.g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, tintAlpha));
        g.g2.drawImage(picture, (int)x, (int)y, (int)w, (int)h, null);
        g.g2.setComposite(composite);
    }

    /**
     * Draws at baseline y in the fill colour; each newline moves down half a line.
     */
    public void text(String s, float x, float y)
    {
        g.g2.setColor(fillColor);
        g.g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.round(textSize)));
        String[] lines = s.split("\n", -1);

        for (int i = 0; i < lines.length; i++)
            g.g2.drawString(lines[i], x, y + i * textSize / 1.8f);
    }

    /**
     * The font is ignored, so text always uses Java's sans-serif font; in Processing, textFont
     * makes later text() calls draw in that font.
     */
    public void textFont(BFont font)
    {
    }

    public void textSize(float size)
    {
        textSize = size;
    }

    public void textMode(int mode)
    {
    }

    public void push()
    {
        matrices.push(g.g2.getTransform());
    }

    public void pop()
    {
        g.g2.setTransform((AffineTransform)matrices.pop());
    }

    /**
     * z is dropped and only the 2D transform moves, unlike Processing, where translate also moves
     * along z in 3D.
     */
    public void translate(float x, float y, float z)
    {
        g.g2.translate(x, y);
    }

    public void rotateZ(float angle)
    {
        g.g2.rotate(angle);
    }

    /**
     * z is ignored, so this gives the 2D position only; Processing's screenX also projects z.
     */
    public float screenX(float x, float y, float z)
    {
        return (float)g.g2.getTransform().transform(new Point2D.Float(x, y), null).getX();
    }

    public float screenY(float x, float y, float z)
    {
        return (float)g.g2.getTransform().transform(new Point2D.Float(x, y), null).getY();
    }

    public float sqrt(float a)
    {
        return (float)Math.sqrt(a);
    }

    public float sin(float a)
    {
        return (float)Math.sin(a);
    }

    public float cos(float a)
    {
        return (float)Math.cos(a);
    }

    public float atan2(float y, float x)
    {
        return (float)Math.atan2(y, x);
    }

    /**
     * Reads an image from the data folder; null, with a message, when it can't be read.
     */
    public BImage loadImage(String name)
    {
        try
        {
            BufferedImage picture = ImageIO.read(new File(DATA_FOLDER, name));
            int w = picture.getWidth();
            int h = picture.getHeight();
            return new BImage(w, h, picture.getRGB(0, 0, w, h, null, 0, w));
        }
        catch (Exception e)
        {
            System.out.println("Could not load image " + name + " from " + DATA_FOLDER);
            return null;
        }
    }

    /**
     * Only checks that the file exists and returns an empty BFont; Processing's loadFont reads the
     * glyphs from the file.
     */
    public BFont loadFont(String name)
    {
        if (!new File(DATA_FOLDER, name).exists())
        {
            System.out.println("Could not load font " + name + " from " + DATA_FOLDER);
            return null;
        }

        return new BFont();
    }
}
