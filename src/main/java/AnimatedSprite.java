import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite: one or more frames, cycled over time, drawn at a point (centred on it or from its top-left).
// Button backgrounds hold three frames: 0 normal, 1 focused, 2 locked.
public class AnimatedSprite
{
    private static final int FRAME_MS = 100;

    // images by id, so an id shared by several sprites loads once
    private static Hashtable cache;

    private final Image[] frames;
    private final boolean centred;
    private int frame;
    private int time;

    public static void enableCache()
    {
        cache = new Hashtable();
    }

    public static Image[] loadFrames(int id)
    {
        return loadFrames(new int[] { id });
    }

    public static Image[] loadFrames(int[] ids)
    {
        Image[] images = new Image[ids.length];
        for (int idx = 0; idx < ids.length; idx++)
            images[idx] = load(ids[idx]);
        return images;
    }

    private static Image load(int id)
    {
        if (cache == null)
            return Engine.loadImage(id);
        Integer key = new Integer(id);
        Image image = (Image) cache.get(key);
        if (image == null && (image = Engine.loadImage(id)) != null)
            cache.put(key, image);
        return image;
    }

    public AnimatedSprite(Image[] frames, boolean centred)
    {
        this.frames = frames;
        this.centred = centred;
    }

    public void animate(int ms)
    {
        if (frames.length < 2)
            return;
        time = (time + ms) % (FRAME_MS * frames.length);
        frame = time / FRAME_MS;
    }

    public void draw(Graphics g, int x, int y)
    {
        draw(g, x, y, frame);
    }

    // Draws the chosen frame (index into the frames) at the sprite's anchor
    public void draw(Graphics g, int x, int y, int index)
    {
        Image image = frames.length > 0 ? frames[index % frames.length] : null;
        if (image != null)
            g.drawImage(image, x, y, centred ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth()
    {
        return frames.length > 0 && frames[0] != null ? frames[0].getWidth() : 0;
    }

    public int getHeight()
    {
        return frames.length > 0 && frames[0] != null ? frames[0].getHeight() : 0;
    }

    // x and y offsets of the anchor from the top-left corner
    public int getAnchorX()
    {
        return centred ? getWidth() / 2 : 0;
    }

    public int getAnchorY()
    {
        return centred ? getHeight() / 2 : 0;
    }
}
