/*
 * Draws one solid-coloured quad filling a screen rectangle through the 3D renderer. setBounds sets
 * the rectangle, and setColor stores the colour in the form the current blend mode expects. render
 * clips drawing to the rectangle and binds the renderer to the 2D Graphics. It then draws the
 * quad, flushes and releases, and finally restores the caller's clip.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    private int x, y;
    private int width = 1, height = 1;
    private final FigureLayout layout = new FigureLayout();
    private final Effect3D effect;
    private static final int[] quadVertices =
    {
        -4096, 4096, 0x0,
        -4096, -4096, 0x0,
         4096, -4096, 0x0,
         4096, 4096, 0x0
    };
    private final int[] colorBuffer = new int[1]; // XRGB
    private int blendMode = 96;
    
    public Sprite()
    {
        effect = new Effect3D();
        effect.setTransparency( true );
    }
    
    public final void setColor( int argb )
    {
        // Under blend mode 96 each colour channel is inverted and alpha is dropped; for example,
        // 0xFF336699 is stored as 0xCC9966. The mode is checked when the colour is set, so
        // setBlendMode must be called before setColor.
        if ( blendMode == 96 )
            colorBuffer[0] = ( ( 0xFF - ( (argb >> 16) & 0xFF ) ) << 0x10 ) | ( ( 0xFF - ( (argb >> 8) & 0xFF ) ) << 0x08 ) | ( 0xFF - ( (argb >> 0) & 0xFF ) );            
        else
            colorBuffer[0] = ( ( (argb >> 16) & 0xFF ) << 0x10 ) | ( ( (argb >> 8) & 0xFF ) << 0x08 ) | ( ( (argb >> 0) & 0xFF ) );            
    }

    public final void setBlendMode( int mode )
    {
        blendMode = mode;
    }

    public final void setBounds( int x, int y, int width, int height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void render( Graphics g )
    {
        // The caller's clip is saved here and restored after drawing, because the clip is narrowed
        // to the sprite's bounds.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        Graphics3D r = Renderer.getInstance().getGraphics3D();
        g.setClip( x, y, width, height );
        r.bind( g );
        
        layout.setParallelSize( width, height );
            
        // One primitive is drawn. The same vertex array is passed for each of the three array
        // arguments, and colorBuffer supplies its single colour.
        r.renderPrimitives( null, x, y, layout, effect,
            0x4000800 | blendMode,
            1, quadVertices, quadVertices, quadVertices, colorBuffer );
        
        r.flush();
        r.release( g );
        
        g.setClip( clipX, clipY, clipW, clipH );
    }
}
