package unnamed;

/**
 * A convex quadrilateral in the x/z plane (the y coordinate is ignored), tested with the
 * separating-axis method.
 */
final class Collision
{
    /**
     * Always exactly four vertices; the constructor argument has no effect, and setVertex accepts
     * only indices 0 to 3.
     */
    private int[][] vertices = new int[ 4 ][ 3 ];
    /**
     * Shared static buffers make intersects non-reentrant across threads.
     */
    private static int[] scratchA = new int[2];
    private static int[] scratchB = new int[2];
    
    public Collision( int nbVertices )
    {
    }

    public final void setVertex( int index, int[] coords )
    {
        vertices[index][0] = coords[0];
        vertices[index][1] = coords[1];
        vertices[index][2] = coords[2];
    }
    
    /**
     * Checks each edge normal of both polygons. If the other polygon lies entirely on the rejected
     * side of any one edge, the two do not overlap.
     */
    public static boolean intersects( Collision candidate, Collision static_ )
    {
        int[][] p = candidate.vertices;
        int[][] q = static_.vertices;
        
        int[] sideA = scratchA;
        int[] sideB = scratchB;
        
        // go through lines A-B
        
        for ( int k = 0, l = p.length - 1; k < p.length; l = k++ )
        {
            int[] A = p[l]; // (before)
            int[] B = p[k]; // (current)
            
            sideA[0] = B[0] - A[0];
            sideA[1] = B[2] - A[2];
            
            FixedMath.perpendicular( sideA, sideB );
            // After the perpendicular has been taken, sideA is reused to hold the edge's end
            // point, which is the point the half-plane passes through.
            sideA[0] = B[0];
            sideA[1] = B[2];

            // no intersection if all points of the static poly are in the rejected halfplane
            if ( FixedMath.polygonSide( q, sideB, sideA ) == 1 ) return false;
        }
        
        // go through lines C-D
        
        for ( int k = 0, l = q.length - 1; k < q.length; l = k++ )
        {
            int[] C = q[l]; // (before)
            int[] D = q[k]; // (current)
            
            sideA[0] = D[0] - C[0];
            sideA[1] = D[2] - C[2];
            
            FixedMath.perpendicular( sideA, sideB );
            sideA[0] = D[0];
            sideA[1] = D[2];

            // no intersection if all points of the candidate poly are in the rejected halfplane
            if ( FixedMath.polygonSide( p, sideB, sideA ) == 1 ) return false;
        }
        
        return true;
    }
}
