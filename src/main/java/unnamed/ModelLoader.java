/*
 * Loads 3D objects from a class-path resource in one of two formats, chosen by comparing the
 * file's first bytes with a fixed header. Header-marked files are read as a run of little-endian
 * sections, each holding typed objects. Objects refer to earlier ones by index into a shared
 * reference table. Every object that no later object references is returned as a top-level result.
 * Any other file is handed to loadFigures, which builds meshes or texture sprites from a figure
 * container.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public final class ModelLoader
{
    private ModelLoader() { }

    /**
     * Compared byte by byte with the start of the file: a full match selects the section format,
     * and anything else selects the figure format.
     */
    private static final byte[] header = new byte[]
    {
        (byte)0xAB,
        (byte)0x4A,
        (byte)0x53,
        (byte)0x52,
        (byte)0x31,
        (byte)0x38,
        (byte)0x34,
        (byte)0xBB,
        (byte)0x0D,
        (byte)0x0A,
        (byte)0x1A,
        (byte)0x0A
    };
    
    /**
     * Returns the objects that no other object referenced, in creation order. readObject adds each
     * new object to vec, and readReference removes any object once something points at it.
     */
    public static final Object3D[] loadSections( String url )
        throws IOException
    {
        // A rooted path ("/...") names a resource at the root of the application's class path.
        InputStream in = ModelLoader.class.getResourceAsStream( url );
        DataInputStream din = new DataInputStream( in );

        byte[] bhead = new byte[ header.length ];
        // A file shorter than the header ends here with EOFException instead of falling back to
        // loadFigures.
        din.readFully( bhead );
        
        int i = 0;
        
        while ( i < header.length && bhead[i] == header[i] )
            ++i;
        
        // i stops at the first differing byte, so i < header.length means a mismatch. The stream
        // is closed because loadFigures opens the resource again from its start.
        if ( i < header.length )
        {
            din.close();
            return loadFigures( url, null );
        }

        Vector<Object3D> vec = new Vector<Object3D>();
        Vector<Object> refTable = new Vector<Object>();
        // Slot 0 is null, so a stored reference of 0 resolves to null and the first object read
        // gets index 1.
        refTable.addElement( null );
        
        while ( readSection( din, refTable, vec ) );
        din.close();
        
        Object3D[] objects = new Object3D[ vec.size() ];
        
        for ( i = 0; i < vec.size(); ++i )
        {
            objects[i] = vec.elementAt(i);
        }
        
        return objects;
    }

    private static final boolean readBoolean( DataInputStream din )
        throws IOException
    {
        // Any nonzero byte counts as true.
        return din.readByte() != 0;
    }

    private static final int readUnsignedByte( DataInputStream din )
        throws IOException
    {
        // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255.
        return din.readByte() & 0xFF;
    }

    private static final float readFloatLE( DataInputStream din )
        throws IOException
    {
        // DataInputStream reads big-endian, so the bits are swapped first to decode the file's
        // little-endian float.
        return Float.intBitsToFloat( swapEndian( din.readInt() ) );
    }

    // table = list of objects
    // ref = index
    private static final Object readReference( DataInputStream din, Vector refTable, Vector release )
        throws IOException
    {
        // The stored index is little-endian. An index past the table's end throws
        // ArrayIndexOutOfBoundsException. A referenced object is dropped from release, so it is
        // not returned as a top-level object.
        Object target = refTable.elementAt( swapEndian( din.readInt() ) );
        if ( release != null && release.contains( target ) )
            release.removeElement( target );
        return target;
    }

    private static final boolean readSection( DataInputStream din, Vector refTable, Vector release )
        throws IOException
    {
        int compressionScheme, uncompressedLength, payloadLength, adler32;
        byte[] data;
        
        try
        {
            // End of file exactly at a section boundary is the normal end of input. Running out of
            // bytes anywhere else throws.
            compressionScheme = readUnsignedByte( din );
        }
        catch ( EOFException e ) { return false; }
        
        if ( compressionScheme != 0 )
            throw new IOException( "only uncompressed sections supported" );
        
        uncompressedLength = swapEndian( din.readInt() );
        adler32 = swapEndian( din.readInt() );
        // The stored length counts the 1-byte scheme, the two 4-byte header ints and the 4-byte
        // trailing checksum, 13 bytes in all. For example, a stored 113 leaves 100 payload bytes.
        payloadLength = uncompressedLength - 13;
        
        data = new byte[ payloadLength ];
        din.readFully( data );
        
        // Reading the trailing int positions the stream at the next section.
        int checksum = swapEndian( din.readInt() );
        // The objects in a section are parsed from its payload buffer until that buffer is used
        // up.
        DataInputStream din2 = new DataInputStream( new ByteArrayInputStream( data ) );
        
        while ( readObject( din2, refTable, release ) );
        
        return true;
    }

    private static final boolean readObject( DataInputStream din, Vector refTable, Vector release )
        throws IOException
    {
        int type, length;
        byte[] data;
        
        try
        {
            type = readUnsignedByte( din );
        }
        catch ( EOFException e ) { return false; }
        
        length = swapEndian( din.readInt() );
        data = new byte[length];
        // Each object body is buffered whole, so a parser that reads fewer bytes than the body
        // holds cannot push the outer stream off the next object's type byte.
        din.readFully( data );

        DataInputStream din2 = new DataInputStream( new ByteArrayInputStream( data ) );
        Object created = null;
        
        switch( type )
        {
            // Type 0 only consumes its fields and creates nothing, though it still takes a
            // reference-table slot.
            case 0x00:
                int majorVersion = din2.readByte();
                int minorVersion = din2.readByte();
                boolean hasSecondExt = readBoolean( din2 );
                int totalNumberFiles = swapEndian( din2.readInt() );
                int totalFileSize =  swapEndian( din2.readInt() );

                // The trailing string is optional: a body that ends before it is accepted.
                try
                {
                    String url = din2.readUTF(); 
                }
                catch ( EOFException e )
                {

                }

                break;
                
            case 0x01:
            {
                Scaler scaler = new Scaler();
                readNodeBase( scaler, din2, refTable, release );
                float initV = readFloatLE( din2 );
                float initA = readFloatLE( din2 );
                int start = swapEndian( din2.readInt() );
                int end = swapEndian( din2.readInt() );
                float target = readFloatLE( din2 );
                int targetTime = swapEndian( din2.readInt() );
                scaler.setRange( start, end );
                scaler.value = target;
                scaler.time = targetTime;
                // value is first set to the target so that valueAt, evaluated at the target time,
                // starts from that state. The velocity and the weight (scale) are assigned only
                // after this.
                scaler.value = scaler.valueAt( targetTime );
                scaler.time = targetTime;
                scaler.velocity = initV;
                scaler.scale = initA;

                created = scaler;
                break;
            }
            
            case 0x02:
            {
                KeyframeTrack anim = new KeyframeTrack();
                readNodeBase( anim, din2, refTable, release );
                // References resolve only to objects already added to refTable, so a sequence and
                // scaler must appear in the file before the track that uses them.
                KeyframeSequence sequence = ( KeyframeSequence )readReference( din2, refTable, release );
                Scaler scaler = ( Scaler )readReference( din2, refTable, release );
                int property = swapEndian( din2.readInt() );
                
                anim.setSequence( sequence );
                anim.setProperty( property );
                anim.setScaler( scaler );
                
                created = anim;
                break;
            }
            
            case 0x09:
            {
                GroupNode node = new GroupNode();
                created = node;
                readNodeData( node, din2, refTable, release );
                break;
            }

            case 0x13:
            {
                created = readAnimation( din2, refTable, release );
                break;
            }

            case 0x16:
            {                
                Group group = new Group();
                readNodeBase( group, din2, refTable, release );
                Object previousSibling = readReference( din2, refTable, release );
                Object parent = readReference( din2, refTable, release );

                created = group;
                break;
            }
            
            // Unrecognised types are skipped using their length; created stays null.
            default:
                break;
        }

        // Every object gets a slot, including null ones, so indices in the file match table
        // positions.
        refTable.addElement( created );
        
        // A new object is a top-level candidate until a later reference removes it.
        if ( created != null )
            release.addElement( created );
        
        return true;
    }
    
    /**
     * Reads the fields shared by all node types: a tag, a count-prefixed list of track references,
     * and user parameters whose data is skipped by length.
     */
    private static final void readNodeBase( Object3D node, DataInputStream din, Vector refTable, Vector release )
        throws IOException
    {
        node.tag =  swapEndian( din.readInt() ) ;
        int nbTracks = swapEndian( din.readInt() );
        int i;
        
        for ( i = 0; i < nbTracks; ++i )
        {
            KeyframeTrack track = (KeyframeTrack)readReference( din, refTable, release );
            node.addTrack( track );
        }

        int nbUserParams = swapEndian( din.readInt() );
        
        for ( i = 0; i < nbUserParams; ++i )
        {
            int userID =  swapEndian( din.readInt() );
            
            int userLength =  swapEndian( din.readInt() );
            byte[] data = new byte[ userLength ];
            din.readFully( data );
        }
    }
    
    private static final void readNodeData( GroupNode node, DataInputStream din, Vector refTable, Vector release )
        throws IOException
    {        
        readNodeBase( node, din, refTable, release );
        // The translation flag also covers the scale and rotation that follow; all ten floats are
        // present only when it is set.
        boolean hasTranslation = readBoolean( din );

        if ( hasTranslation )
        {
            float tx = readFloatLE( din );
            float ty = readFloatLE( din );
            float tz = readFloatLE( din );
            node.setTranslation( tx, ty, tz );

            float sx = readFloatLE( din );
            float sy = readFloatLE( din );
            float sz = readFloatLE( din );
            node.setScale( sx, sy, sz );

            float angle = readFloatLE( din );
            float ax = readFloatLE( din );
            float ay = readFloatLE( din );
            float az = readFloatLE( din );

            // Angle and axis become 16.16 fixed point by scaling by 65536 and adding 0.5 before
            // truncation. For example, 1.5 becomes 98304.
            node.setRotation( 
                (int)( angle * 65536.0f + 0.5f ), 
                (int)( ax * 65536.0f + 0.5f ), 
                (int)( ay * 65536.0f + 0.5f ), 
                (int)( az * 65536.0f + 0.5f ) );
        }

        boolean hasGeneralTransform = readBoolean( din );

        if ( hasGeneralTransform )
        {
            float[] floats = new float[16];
            
            // Sixteen little-endian floats fill the matrix in file order.
            for ( int i = 0; i < 16; ++i )
                floats[i] = readFloatLE( din );
            
            FixedMatrix m = new FixedMatrix();
            m.setFloats( floats );
            node.setUserMatrix( m );
        }

        boolean initialRenderEnable = readBoolean( din );
        boolean hasAlignmentTarget = readBoolean( din );
        int initialAlpha = readUnsignedByte( din );
        // Only the low 8 bits of the int are kept.
        byte scope = (byte)swapEndian( din.readInt() );
        boolean hasAlignment = readBoolean( din );
        
        if ( hasAlignment )
        {
            int zReferenceAxis = readUnsignedByte( din );
            int zTargetAxis = readUnsignedByte( din );
            // These references pass null for release, so the targets stay top-level candidates.
            Object zAlignTarget = readReference( din, refTable, null );
            Object zRefTarget = readReference( din, refTable, null );
        }

        node.setVisible( initialRenderEnable );
        // Maps 0..255 onto 0..1; for example, 128 gives about 0.502.
        node.setAlpha( initialAlpha / 255.0f );
        
        int nbChildren = swapEndian( din.readInt() );
        
        for ( int i = 0; i < nbChildren; ++i )
        {                                                        
            // Child references remove each child from the top-level list, so only the tree's root
            // is returned.
            SceneNode child = (SceneNode)readReference( din, refTable, release );
            node.addChild( child );
        }
    }

    /**
     * The header fields are read in file order. The sequence is sized by allocate before its valid
     * range and keyframes are set.
     */
    private static final Object readAnimation( DataInputStream din, Vector refTable, Vector release )
        throws IOException
    {
        KeyframeSequence sequence = new KeyframeSequence();        

        readNodeBase( sequence, din, refTable, release );    
        
        int interpolation = readUnsignedByte( din );        
        int repeatMode = readUnsignedByte( din );        
        int encoding = readUnsignedByte( din );        
        int duration = swapEndian( din.readInt() );
        int validRangeFirst = swapEndian( din.readInt() );
        int validRangeLast = swapEndian( din.readInt() );
        int componentCount = swapEndian( din.readInt() );
        int keyframeCount = swapEndian( din.readInt() );

        sequence.setInterpolationType( interpolation );
        sequence.repeatMode = repeatMode;
        sequence.setDuration( duration );
        sequence.allocate( keyframeCount, componentCount );
        sequence.setValidRange( validRangeFirst, validRangeLast );
        
        // Encoding 0 stores each keyframe as a time followed by componentCount floats, and the
        // same floats array is passed for every keyframe. Encodings other than 0, 1 or 2 read no
        // key data.
        switch ( encoding )
        {
            case 0x00: // float
                float[] floats = new float[ componentCount ];
                
                for ( int i = 0; i < keyframeCount; ++i )
                {
                    int time = swapEndian( din.readInt() );
                    
                    for ( int j = 0; j < componentCount; ++j )
                        floats[j] = readFloatLE( din );
                    
                    sequence.setKeyframe( i, time, floats );
                }
                
                break;
                
            case 0x01: // byte
                // Error is not an IOException, so it passes through loadSections to the caller.
                throw new Error( "byte keys are not supported yet." );
                
            case 0x02: // short
                throw new Error( "short keys are not supported yet." );
        }
        
        return sequence;
    }
    
    private static final int swapEndian( int x )
    {    
        // Reverses byte order; for example, 0x01020304 becomes 0x04030201. The first term is
        // masked because >> copies the sign bit.
        return ( ( x >> 24 ) & 0x000000FF ) |
               ( ( x & 0x00FF0000 ) >> 8  ) | 
               ( ( x & 0x0000FF00 ) << 8  ) | 
               ( ( x & 0x000000FF ) << 24 );
    }

    /**
     * Reads a figure file of three big-endian count-prefixed blocks (textures, action tables,
     * figures) followed by one index triple per figure. Any failure is swallowed and returns null;
     * tgt is not used.
     */
    private static Object3D[] loadFigures( String url, Texture tgt )
        throws IOException
    {
        // A fresh stream reads from the file's start, independent of the one loadSections closed.
        InputStream in = ModelLoader.class.getResourceAsStream( url );
        DataInputStream din = new DataInputStream( in );
        Object3D[] objects = null;
        
        try
        {
            // The first three bytes are skipped without being read.
            din.skip( 3 );
            
            int i, nbTextures;
            Stack<Texture> texturesVec = new Stack<Texture>();
            // Counts are unsigned shorts and block lengths are ints, both big-endian as
            // DataInputStream reads them.
            nbTextures = din.readUnsignedShort();
            texturesVec.ensureCapacity( nbTextures );
            
            for ( i = 0; i < nbTextures; ++i )
            {
                int length = din.readInt();
                byte[] imageData = new byte[length];
                din.readFully( imageData );
                texturesVec.push( new Texture( imageData, true ) );
            }

            Stack<ActionTable> actionsVec = new Stack<ActionTable>();
            int nbActions = din.readUnsignedShort();
            actionsVec.ensureCapacity( nbActions );
            
            for ( i = 0; i < nbActions; ++i )
            {
                int length = din.readInt();
                byte[] actionData = new byte[length];
                din.readFully( actionData );
                actionsVec.push( new ActionTable( actionData ) );
            }
            
            Stack<Figure> figuresVec = new Stack<Figure>();
            int nbFigures = din.readUnsignedShort();
            figuresVec.ensureCapacity( nbFigures );
            
            for ( i = 0; i < nbFigures; ++i )
            {
                int length = din.readInt();
                byte[] figureData = new byte[length];
                din.readFully( figureData );
                figuresVec.push( new Figure( figureData ) );
            }

            if ( figuresVec.size() != 0 )
            {
                objects = new Object3D[ figuresVec.size() ];
                 
                for ( i = 0; i < figuresVec.size(); ++i )
                {
                    // Indices are stored 1-based, and 0 means none. For example, a stored 2
                    // selects element 1, and a stored 0 gives -1, leaving that part null.
                    int figureID = din.readUnsignedShort() - 1;
                    int textureID = din.readUnsignedShort() - 1;
                    int actionID = din.readUnsignedShort() - 1;

                    Figure figure = null;
                    Texture texture = null;
                    ActionTable actions = null;
                    
                    if ( figureID != -1 )
                        figure = figuresVec.elementAt( figureID );
                    
                    if ( textureID != -1 )
                        texture = texturesVec.elementAt( textureID );
                    
                    if ( actionID != -1 )
                        actions = actionsVec.elementAt( actionID );

                    TargetHolder target = null;
                    
                    // A render target is built only when the entry names a texture; otherwise the
                    // mesh gets null.
                    if ( texture != null )
                    {
                        target = new TargetHolder();
                        target.target = new BlendedTexture( new TextureSprite( texture, 256, 256 ) );
                    }
                    
                    objects[i] = new MascotMesh( figure, target, actions ); 
                }
            }
            else
            {
                // A file with no figures yields one sprite per texture.
                objects = new Object3D[ texturesVec.size() ];
                
                for ( i = 0; i < objects.length; ++i )
                {
                    Texture texture = texturesVec.elementAt( i );
                    objects[i] = new TextureSprite( texture, 256, 256 );
                }
            }
        }
        catch ( Throwable e )
        {
            // Any failure while reading or building, including an out-of-range index, gives a null
            // result instead of an exception.
            objects = null;
        }
        din.close();
        
        return objects;
    }
}
