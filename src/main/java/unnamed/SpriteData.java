/*
 * Static store for 2D sprite data: a palette, a table of source rectangles, per-sequence frame
 * tables and a row of images, each filled by its own loader from the resource cache. A frame is a
 * list of primitives; each is a short array whose element 0 is a kind code and whose other
 * elements hold coordinates, sizes or an index. drawFrame paints the primitives relative to an
 * origin, the measuring methods take their bounding extents, and getFramePoint finds kind-7
 * points. Animator reads frame counts and durations from here. The loaders must run before drawing
 * or measuring, and a tile draws only once its image is loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData
{
    private static final int NUM_IMAGES = 1;
    private static final int MAX_IMAGES = 20;

    /**
     * Palette stored as packed RGB triples, three bytes per colour; its length comes from
     * ResourceIndex.sizes[14].
     */
    private static byte[] bytes;

    /**
     * Frame durations per sequence, in the same units that Animator.advance adds to its tick; the
     * length of each row is the sequence's frame count.
     */
    private static short[][] frameDurations;

    private static short[][][][] frameTable; // sequence -> frame -> primitive -> values

    /**
     * One row per rectangle: the image slot, then the source x, y, width and height for
     * drawRegion.
     */
    private static short[][] spriteRects;

    /**
     * Only row 0 is used. A slot's position matches the position of its code in KeyTableA.codes2,
     * and element 0 of a sprite rect names the slot.
     */
    private static Image[][] images = new Image[NUM_IMAGES][MAX_IMAGES];

    private SpriteData() {
    }

    public final static boolean loadPalette(final ResourceCache v) {

        // Returns false when the stream holds fewer bytes than the size table promises, because
        // readFully then throws.
        final DataInputStream dataInputStream = new DataInputStream(v.openStream(14));
        SpriteData.bytes = new byte[ResourceIndex.sizes[14]];

        try {
            dataInputStream.readFully(SpriteData.bytes);
            dataInputStream.close();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public final static void setPaletteColor(final Graphics g, final int color_i) {
        // Bytes are signed, so each is masked to 0..255. Example: colour 2 reads bytes 6, 7 and 8.
        final int n = color_i * 3;
        g.setColor(
            SpriteData.bytes[n] & 0xFF,
            SpriteData.bytes[n + 1] & 0xFF,
            SpriteData.bytes[n + 2] & 0xFF
        );
    }

    public final static boolean loadSpriteRects(final ResourceCache v) {
        try {
            // Each of the 115 records is 9 bytes, an unsigned byte for the slot followed by four
            // shorts, so the stream must hold at least 1035 bytes.
            final short[][] array = new short[115][5];
            final DataInputStream dataInputStream = new DataInputStream(v.openStream(20));
            for (int i = 0; i < array.length; ++i) {
                final short[] array2 = array[i];
                array2[0] = (short)dataInputStream.readUnsignedByte();
                array2[1] = dataInputStream.readShort();
                array2[2] = dataInputStream.readShort();
                array2[3] = dataInputStream.readShort();
                array2[4] = dataInputStream.readShort();
            }
            dataInputStream.close();
            SpriteData.spriteRects = array;
            return true;
        } catch (IOException e) {
            SpriteData.spriteRects = null;
            return false;
        }
    }

    /**
     * The stream holds, per sequence, a byte frame count; per frame, a duration short, a byte
     * primitive count and then the primitives, each a kind byte followed by its payload. Counts
     * are signed bytes, so a value above 127 turns negative and the array allocation fails. The
     * tables are replaced only after all 80 sequences parse; any failure returns false and keeps
     * the old tables.
     */
    public final static boolean loadFrames(final ResourceCache v) {
        try {
            final short[][] array = new short[80][];
            final short[][][][] sequences = new short[80][][][];
            final DataInputStream dataInputStream = new DataInputStream(v.openStream(1));

            for (short n = 0; n != 80; ++n) {
                final byte count = dataInputStream.readByte();
                final short[] array2 = new short[count];
                final short[][][] array3 = new short[count][][];
                array[n] = array2;
                sequences[n] = array3;
                for (short n2 = 0; n2 != array2.length; ++n2) {
                    array2[n2] = dataInputStream.readShort();
                    final short[][] array5 = new short[dataInputStream.readByte()][];
                    array3[n2] = array5;
                    for (short n3 = 0; n3 != array5.length; ++n3) {
                        final short b = dataInputStream.readByte();
                        short[] array6 = null;
                        switch (b)
                        {
                            case 0:
                            case 11:
                                // For tiles, the rectangle index comes first in the stream but is
                                // stored at index 3, after the x and y that follow it.
                                array6 = new short[4];
                                array6[3] = dataInputStream.readShort();
                                array6[1] = dataInputStream.readShort();
                                array6[2] = dataInputStream.readShort();
                                break;

                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 1:
                            case 2:
                                array6 = new short[5];
                                array6[1] = dataInputStream.readShort();
                                array6[2] = dataInputStream.readShort();
                                array6[3] = dataInputStream.readShort();
                                array6[4] = dataInputStream.readShort();
                                break;

                            // A line's four shorts are the start x and y and the end x and y, all
                            // relative to the frame origin.
                            case 8:
                                array6 = new short[5];
                                array6[1] = dataInputStream.readShort();
                                array6[2] = dataInputStream.readShort();
                                array6[3] = dataInputStream.readShort();
                                array6[4] = dataInputStream.readShort();
                                break;

                            case 10:
                                // One palette index, read as a signed byte.
                                array6 = new short[2];
                                array6[1] = dataInputStream.readByte();
                                break;

                            case 7:
                                array6 = new short[3];
                                array6[1] = dataInputStream.readShort();
                                array6[2] = dataInputStream.readShort();
                                break;
                        }
                        // A kind code outside the cases above leaves array6 null, so this store
                        // throws and the whole load returns false.
                        array6[0] = b;
                        array5[n3] = array6;
                    }
                }
            }
            dataInputStream.close();
            SpriteData.frameDurations = array;
            SpriteData.frameTable = sequences;
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }

    /**
     * Looks up code n among the first 20 entries of KeyTableA.codes2 to find its slot. An unknown
     * code gives false, and an already filled slot gives true without reloading. Otherwise the
     * result says whether ResourceCache.createImage returned an image. Example: if codes2[3]
     * equals n, the image goes into slot 3.
     */
    public final static boolean loadImage(final ResourceCache v, final int n) {
        int n2;
        for (n2 = 0; n2 < MAX_IMAGES && n != KeyTableA.codes2[n2]; ++n2) { }
        if (MAX_IMAGES == n2) {
            return false;
        }
        if (SpriteData.images[0][n2] != null) {
            return true;
        }
        SpriteData.images[0][n2] = ResourceCache.createImage(n);
        return SpriteData.images[0][n2] != null;
    }

    /**
     * Uses the same slot lookup as loadImage and returns true for any known code, even when the
     * slot was already empty.
     */
    public final static boolean unloadImage(final int n) {
        int n2;
        for (n2 = 0; n2 < MAX_IMAGES && n != KeyTableA.codes2[n2]; ++n2) { }
        if (MAX_IMAGES == n2) {
            return false;
        }
        SpriteData.images[0][n2] = null;
        return true;
    }

    public final static Animator newAnimator() {
        return new Animator();
    }

    public final static void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n < 0) {
            return;
        }
        // The clip is saved because kind-1 primitives intersect it with clipRect; it is restored
        // after the loop so that later drawing is not cut off.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final short[][] spriteRects = SpriteData.spriteRects;
        final Image[] array = SpriteData.images[0];
        final short[][] array2 = SpriteData.frameTable[n][n2];
        for (int i = 0, array2Length = array2.length; i != array2Length; ++i) {
            final short[] array3;
            final short b = (array3 = array2[i])[0];
            // Kind 2 draws nothing, and kind 7 only marks a point for getFramePoint, so both are
            // skipped here.
            if (b != 0) { // if not plain image tile
                if (b != 11) { // if not mirrored image tile
                    if (b == 2) {
                        continue;
                    }
                    if (b == 7) { // point
                        continue;
                    }
                }
            }
            if (b == 0 || b == 11) {
                final int n5 = n3 + array3[1];
                final int n6 = n4 + array3[2];
                final short[] array4 = spriteRects[array3[3]];
                // Element 0 of the rect is masked to an unsigned slot index; a tile whose image is
                // not loaded is skipped.
                final Image image = array[array4[0] & 0xFFFF];
                if (image != null) {
                    // Transform 2 is Sprite.TRANS_MIRROR, used for kind 11, and anchor 20 is TOP |
                    // LEFT, so the offset places the tile's top-left corner.
                    graphics.drawRegion(image, array4[1], array4[2], array4[3], array4[4],
                        (b == 0) ? 0 : 2, n5, n6, 20);
                }
            } else {
                final short[] array5 = array3;
                final int n7 = n4;
                final int n8 = n3;
                final Graphics graphics2 = graphics;
                switch (array5[0])
                {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    {
                        final int n9 = n8 + array5[1];
                        final int n10 = n7 + array5[2];
                        final short n11 = array5[3];
                        final short n12 = array5[4];
                        switch (array5[0])
                        {
                            case 3: {
                                // Outlines are drawn one pixel smaller because drawRect and
                                // drawArc cover width + 1 by height + 1 pixels. A 10 by 10 entry
                                // therefore outlines the same 10 by 10 pixels that kind 4 fills.
                                graphics2.drawRect(n9, n10, n11 - 1, n12 - 1);
                                continue;
                            }
                            case 4: {
                                graphics2.fillRect(n9, n10, n11, n12);
                                continue;
                            }
                            case 5: {
                                graphics2.drawArc(n9, n10, n11 - 1, n12 - 1, 0, 360);
                                continue;
                            }
                            case 6: {
                                graphics2.fillArc(n9, n10, n11, n12, 0, 360);
                                continue;
                            }
                        }
                        continue;
                    }
                    case 1: {
                        graphics2.clipRect(n8 + array5[1], n7 + array5[2], array5[3], array5[4]);
                        continue;
                    }
                    case 10: {
                        // The colour stays set on the Graphics, so it applies to every later
                        // primitive in this frame and to the caller's drawing afterwards.
                        setPaletteColor(graphics2, array5[1]);
                        continue;
                    }
                    case 8: {
                        graphics2.drawLine(n8 + array5[1], n7 + array5[2], n8 + array5[3], n7 + array5[4]);
                        continue;
                    }
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final static int getFrameCount(final int n) {
        return SpriteData.frameDurations[n].length;
    }

    public final static short getFrameDuration(final int n, final int n2) {
        return SpriteData.frameDurations[n][n2];
    }

    /**
     * Computes the horizontal bounding width: the smallest left edge and the largest left + extent
     * over all primitives except kind 10, then their difference. Tiles take their width from the
     * sprite rect, shapes from element 3 and lines from end x minus start x, while points add no
     * extent. Example: a tile at x -5 with a rect width of 20 and a box at x 10 with a width of 4
     * give a left edge of -5 and a right edge of 15, so the result is 20.
     */
    public final static int getFrameWidth(final int n, final int n2) {
        final short[][] array;
        final int length;
        if ((length = (array = SpriteData.frameTable[n][n2]).length) == 0) {
            return 0;
        }
        int n3 = Integer.MAX_VALUE;
        int n4 = Integer.MIN_VALUE;
        for (int i = 0; i != length; ++i) {
            if (array[i][0] != 10) { // if not color adjustment tile
                int left;
                switch ((array[i][0]))
                {
                    case 0:
                    case 11:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        left = array[i][1];
                        break;

                    default:
                        left = 0;
                        break;
                }
                final int n5 = left;
                if (left < n3) {
                    n3 = n5;
                }
                int extent;
                switch ((array[i][0]))
                {
                    case 0:
                    case 11:
                        extent = SpriteData.spriteRects[array[i][3] & 0xFFFF][3];
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 1:
                    case 2:
                        extent = array[i][3];
                        break;

                    case 8:
                        extent = array[i][3] - array[i][1];
                        break;

                    case 9:
                    case 7:
                        extent = 0;
                        break;

                    default:
                        extent = 0;
                        break;
                }
                if ((left += extent) <= n4) {
                    continue;
                }
                n4 = left;
            }
        }
        return n4 - n3;
    }

    /**
     * Vertical counterpart of getFrameWidth: tops come from element 2, and heights come from
     * element 4, from the sprite rect's height, or from end y minus start y.
     */
    public final static int getFrameHeight(final int n, final int n2) {
        final short[][] array;
        final int length;
        if ((length = (array = SpriteData.frameTable[n][0]).length) == 0) {
            return 0;
        }
        int n3 = Integer.MAX_VALUE;
        int n4 = Integer.MIN_VALUE;
        for (int i = 0; i != length; ++i) {
            if (array[i][0] != 10) { // if not color adjustment tile
                int top;
                switch ((array[i][0]))
                {
                    case 9:
                    case 0:
                    case 11:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        top = array[i][2];
                        break;

                    default:
                        top = 0;
                        break;
                }
                final int n5 = top;
                if (top < n3) {
                    n3 = n5;
                }
                int extent;
                switch ((array[i][0]))
                {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 1:
                    case 2:
                        extent = array[i][4];
                        break;

                    case 0:
                    case 11:
                        extent = SpriteData.spriteRects[array[i][3] & 0xFFFF][4];
                        break;

                    case 8:
                        extent = array[i][4] - array[i][2];
                        break;

                    case 9:
                    case 7:
                        extent = 0;
                        break;

                    default:
                        extent = 0;
                        break;
                }
                if ((top += extent) <= n4) {
                    continue;
                }
                n4 = top;
            }
        }
        return n4 - n3;
    }

    /**
     * Finds the n3-th kind-7 entry of the frame, counting from 0, and writes its x and y into
     * array[0] and array[1]. Without such an entry, both are set to 0 and false is returned.
     * Example: n3 = 1 takes the second point.
     */
    public final static boolean getFramePoint(final int[] array, final int n, final int n2, final int n3) {
        final short[][] array2 = SpriteData.frameTable[n][n2];
        int n4 = 0;
        for (int i = 0, length = array2.length; i != length; ++i) {
            if (array2[i][0] == 7) {
                if (n4 == n3) {
                    array[0] = array2[i][1];
                    array[1] = array2[i][2];
                    return true;
                }
                ++n4;
            }
        }
        array[0] = (array[1] = 0);
        return false;
    }

    /**
     * A negative sequence, such as a new Animator's -1, draws nothing because drawFrame returns
     * early.
     */
    public final static void drawAnimator(final Graphics graphics, final Animator v, final int n, final int n2) {
        drawFrame(graphics, v.sequence, v.frame, n, n2);
    }

    static {
        for (int i = 0; i < NUM_IMAGES; ++i) {
            for (int j = 0; j < MAX_IMAGES; ++j) {
                SpriteData.images[i][j] = null;
            }
        }
    }
}
