package unnamed;
import javax.microedition.lcdui.Graphics;

/**
 * The static vectors are scratch space shared by all instances, so the methods that use them must
 * not overlap.
 */
final class RaceContext extends BaseScene
{
    private static final int[] offsetVec = new int[4];
    private static final int[] angleVec = new int[4];
    private static final int[] workVec = new int[4];
    private static final int[] auxVec = new int[4];

    private static int tileSize = 34;
    private static int collisionCount;
    private static int lastTick;
    private static int lastSpawn;
    private static int gaugeScale = 1310720;
    private static int roadWidth = 212321;
    private static int roadDepth = 154415;

    private boolean dead;

    private static int brakeTimer;
    private static int gaugeX;
    private static int headerY;
    private static int originX;
    private static int horizonY;

    private int phase;
    private int subPhase;
    private int moveState;
    private int currentLevel;
    private boolean started;
    private int originY;
    private FixedMatrix camera2;
    private Camera camera;
    private SceneNode brakeLight;
    private EmptyObject3D appearance;
    private EmptyObject3D[] particleEffects;
    private byte viewMode;
    private int state2;
    private byte layerCount;
    private byte flags;
    private int anchorA;
    private int anchorB;
    private Bone display;
    private AffineMatrix batch;
    private int[] checkpointIndices;
    private int[] checkpointTimes;
    private RacerCar playerCar;
    private RacerCar[] actors;
    private int peakDamage;
    private SplinePath trackMap;
    private Zone[] sectorBounds;
    private int animFrame;
    private int animTime;
    private int trackSeq;
    private int kills;
    private short actionCount;
    private int cooldownA;
    private int hitX;
    private int animStart;
    private byte lastInput = -1;

    private static int screenCY;
    private static int screenCX;
    private static int clipSize;

    private int chargeA;
    private int arcX;
    private int roundTimer = 4000;
    private int hold;
    private Animator statusBar;
    private int burstShots;
    private int focusFlags;
    private int blinkPhase;
    private int popupState;
    private int powerTicks;
    private int boostCharge;
    private int jumpPower;
    private int jumpAccel;
    private int jumpY;
    private boolean hasTimeWarning;
    private int pendingTimeout = -1;
    private int heldTicks;
    private boolean dragMode;
    private int fadeTicks = -1;

    /******************************************************************
     * Per-frame update of the render flags, the blink timer, the
     * charge/arc decay and the jump popup animation.
     ******************************************************************/
    private final void advance( int ticks )
    {
        // Phases that return here skip the decay, timers and popup animation below, so those
        // freeze. Phase 5 sets bit 17 and carries on.
        switch ( phase )
        {
        case 0:
        case 2:
        case 13:
        case 14:
            hold = 0;

            setFlags( 1 << 18 );

            return;

        case 3:
        case 4:
            hold = 0;

            setFlags( ( 1 << 18 ) | ( 1 << 17 ) );

            return;

        case 5:

            setFlags( 1 << 17 );

            break;

        case 8:
        case 12:
            hold = 0;

            setFlags( 1 << 17 );

            return;

        case 15:
            hold = 0;
            return;
        }

        if ( moveState == 0 )
        {
            if ( isInMenu() )
            {
                if ( ( ( lastInput == 0 ) || ( lastInput == 1 ) ) && ( chargeA > 0 ) )
                {
                    chargeA -= FixedMath.mul( 70 << 16, ticks << 6 );

                    // Both decays clamp at zero, so a long tick step cannot push chargeA below 0
                    // or arcX above 0.
                    if ( chargeA < 0 )
                    {
                        chargeA = 0;
                    }
                }

                if ( ( lastInput == -1 ) && ( arcX < 0 ) )
                {
                    arcX += FixedMath.mul( 30 << 16, ticks << 6 );

                    if ( arcX > 0 )
                    {
                        arcX = 0;
                    }
                }
            }
            else
            {
                if ( phase == 6 )
                {
                    if ( chargeA > 0 )
                    {
                        chargeA -= FixedMath.mul( 230 << 16, ticks << 6 );

                        if ( chargeA < 0 )
                        {
                            chargeA = 0;
                        }

                        setFlags( 1 << 17 );
                    }

                    if ( arcX < 0 )
                    {
                        arcX += FixedMath.mul( 120 << 16, ticks << 6 );

                        if ( arcX > 0 )
                        {
                            arcX = 0;
                        }
                    }
                }
            }
        }

        setFlags( 16 );

        if ( ( ( phase == 6 ) || ( phase == 5 ) ) && ( state2 != 8 ) )
        {
            setFlags( 1 );
        }

        if ( moveState == 0 )
        {
            roundTimer -= ticks;

            if ( roundTimer < 0 )
            {
                // Adding rather than resetting keeps the overshoot: 100 left with 250 ticks gives
                // -150, then 3850. A single step longer than 4000 ticks can leave it negative.
                roundTimer += 4000;
            }
        }

        switch ( state2 )
        {
        case 0:
            if ( roundTimer < 2000 )
            {
                // The bits are swapped only when the half of the 4000-tick cycle changes, so
                // focusFlags records which of the two is currently set.
                if ( focusFlags != 256 )
                {
                    focusFlags = 256;

                    setFlags( focusFlags );

                    clearFlags( 1 << 9 );
                }
            }
            else
            {
                if ( focusFlags != ( 1 << 9 ) )
                {
                    focusFlags = 1 << 9;

                    setFlags( focusFlags );

                    clearFlags( 256 );
                }
            }

            break;

        case 1:
        case 7:
            focusFlags = 1 << 9;

            clearFlags( 256 );

            break;

        // No break here: state 3 sets bit 20 and then shares the 4/5/8 handling. Only state 8
        // clears bit 20 again.
        case 3:
            setFlags( 1 << 20 );

        case 4:
        case 5:
        case 8:
            focusFlags = 0;

            if ( currentLevel > 0 )
            {
                setFlags( 1 << 19 );
            }
            else
            {
                clearFlags( 1 << 19 );
            }

            if ( state2 == 8 )
            {
                clearFlags( 1 << 20 );
            }

            if ( cooldownA > 0 )
            {
                cooldownA -= ticks;
            }

            break;
        }

        // Bit 2 is cleared every frame and set again only while animStart and burstShots are both
        // positive, so it lasts exactly as long as the burst.
        clearFlags( 2 );

        if ( animStart > 0 )
        {
            if ( burstShots > 0 )
            {
                setFlags( 2 );

                statusBar.advance( ticks );

                burstShots -= ticks;

                if ( burstShots <= 0 )
                {
                    clearFlags( 2 );
                }
            }
        }

        // This runs after the state2 switch and overrides it: bits 19, 9 and 8 survive only in
        // phase 6 with moveState 0.
        if ( ( phase != 6 ) || ( moveState != 0 ) )
        {
            clearFlags( ( 1 << 19 ) | ( 1 << 9 ) | ( 1 << 8 ) );
        }

        if ( playerCar != null )
        {
            setFlags( 4 );
        }

        if ( popupState != 0 )
        {
            powerTicks -= ticks;

            // Popup stages run 1 (300 ticks, jumpPower held at 75) then 2 (1500 ticks, jumpPower
            // falling) then 0. endCharge switches to 3 (400 ticks, jumpPower rising with a growing
            // jumpAccel), which then ends at 0. Leftover negative ticks are dropped when the next
            // stage starts.
            switch ( popupState )
            {
            case 2:
                jumpPower -= FixedMath.mul( 40 << 16, ticks << 6 );

                break;

            case 3:
                jumpAccel += FixedMath.mul( 400 << 16, ticks << 6 );
                jumpPower += FixedMath.mul( jumpAccel, ticks << 6 );

                break;
            }

            if ( powerTicks <= 0 )
            {
                switch ( popupState )
                {
                case 1:
                    popupState = 2;
                    powerTicks = 1500;
                    break;

                case 2:
                case 3:
                    popupState = 0;
                    powerTicks = 0;
                    boostCharge = 0;
                    break;
                }
            }
        }
    }

    private final int sumWeights()
    {
        int sum = 0;

        // The loop runs over the length of checkpointIndices but reads checkpointTimes, so
        // checkpointTimes must be at least as long. Empty arrays give 0.
        for ( int i = checkpointIndices.length - 1; i >= 0; --i )
        {
            sum += checkpointTimes[ i ];
        }

        return sum;
    }

    private final void reduceReload( int ticks )
    {
        blinkPhase -= ticks;

        if ( blinkPhase < 0 )
        {
            blinkPhase = 0;
        }
    }

    private final void queueJump( int power, int target )
    {
        // A repeat jump at the same target stacks its power onto the pending boostCharge. A new
        // target replaces it.
        if ( target != jumpY )
        {
            setJump( power, target );
        }
        else
        {
            setJump( boostCharge + power, target );
        }
    }

    private final void setJump( int boost, int target )
    {
        boostCharge = boost;
        jumpY = target;
        jumpPower = 75 << 16;
        popupState = 1;
        powerTicks = 300;
    }

    private final void endCharge()
    {
        if ( popupState != 0 )
        {
            popupState = 3;
            powerTicks = 400;
            jumpAccel = 0;
        }
    }

    /******************************************************************
     * buildShapes — build the track overview display
     *
     * Traces the track outline as a polyline (closed unless flag 2 is
     * set), adds a short crossing line at anchorA (and at anchorB for
     * an open track), hangs each racer's HUD node under the display
     * and computes the overview's screen offsets.
     ******************************************************************/
    private void buildShapes()
    {
        boolean includeDisplayList = ( flags & 2 ) != 0;

        SplinePath mapData = trackMap;

        short[][] polyData = new short[ includeDisplayList ? 3 : 2 ][];
        int[] polyColors = new int[ polyData.length ];

        int[] xStorage = offsetVec;
        int[] tStorage = angleVec;

        int pointCount = mapData.getPointCount();

        // Flag 2 leaves the outline open. Otherwise one extra pair repeats the first point to
        // close the loop, e.g. 10 points give 22 shorts.
        polyData[ 0 ] = new short[ ( pointCount + ( includeDisplayList ? 0 : 1 ) ) << 1 ];
        polyColors[ 0 ] = 0x353535;

        int k = 0;

        for ( int i = 0; i < pointCount; i++ )
        {
            mapData.evaluate( mapData.getCumulativeLength( i ), xStorage, null, null );

            // Only x and z (indices 0 and 2) are kept, giving a top-down outline. >> 16 drops the
            // fraction.
            polyData[ 0 ][ k ] = (short)( xStorage[ 0 ] >> 16 );
            polyData[ 0 ][ k + 1 ] = (short)( xStorage[ 2 ] >> 16 );

            k += 2;
        }

        if ( !includeDisplayList )
        {
            polyData[ 0 ][ k ] = polyData[ 0 ][ 0 ];
            polyData[ 0 ][ k + 1 ] = polyData[ 0 ][ 1 ];
        }

        polyData[ 1 ] = new short[ 4 ];
        polyColors[ 1 ] = 16777215;

        mapData.evaluate( anchorA, xStorage, tStorage, null );

        // The tangent is normalized so the crossing mark has a fixed size. Each end sits 3.5 units
        // (229376) to either side of the anchor along (tz, -tx), which is the tangent turned a
        // quarter turn, so the mark lies across the track. Each sum is taken before the shift,
        // because + binds tighter than >>.
        FixedMath.normalize3( tStorage );

        ( polyData[ 1 ] )[ 0 ] = (short)( xStorage[ 0 ] + FixedMath.mul( tStorage[ 2 ], -229376 ) >> 16 );
        ( polyData[ 1 ] )[ 1 ] = (short)( xStorage[ 2 ] - FixedMath.mul( tStorage[ 0 ], -229376 ) >> 16 );
        ( polyData[ 1 ] )[ 2 ] = (short)( xStorage[ 0 ] + FixedMath.mul( tStorage[ 2 ], 229376 ) >> 16 );
        ( polyData[ 1 ] )[ 3 ] = (short)( xStorage[ 2 ] - FixedMath.mul( tStorage[ 0 ], 229376 ) >> 16 );

        if ( includeDisplayList )
        {
            polyData[ 2 ] = new short[ 4 ];
            polyColors[ 2 ] = 0xFFFFFF;

            mapData.evaluate( anchorB, xStorage, tStorage, null );

            FixedMath.normalize3( tStorage );

            polyData[ 2 ][ 0 ] = (short)( xStorage[ 0 ] + FixedMath.mul( tStorage[ 2 ], -229376 ) >> 16 );
            polyData[ 2 ][ 1 ] = (short)( xStorage[ 2 ] - FixedMath.mul( tStorage[ 0 ], -229376 ) >> 16 );
            polyData[ 2 ][ 2 ] = (short)( xStorage[ 0 ] + FixedMath.mul( tStorage[ 2 ], 229376 ) >> 16 );
            polyData[ 2 ][ 3 ] = (short)( xStorage[ 2 ] - FixedMath.mul( tStorage[ 0 ], 229376 ) >> 16 );
        }

        display = new Bone();

        display.setPolylines( polyData, polyColors );

        batch = new AffineMatrix();

        // Each racer's HUD is hung under the new display, marked 3 and disabled. Every call builds
        // a fresh display and batch.
        RacerCar[] opponents = actors;

        for ( int i = 0; i < opponents.length; i++ )
        {
            Bone carHUD = opponents[ i ].getHud();

            display.addChild( carHUD );
            carHUD.setMarker( 3 );
            carHUD.setEnabled( false );
        }

        // Half the squared 22.5 extent, its root doubled gives the clip size
        int halfSquare = FixedMath.mul( 1474560, 1474560 ) >> 1;
        int root = FixedMath.sqrt( halfSquare );

        // 1474560 is 22.5 in 16.16. 22.5² / 2 = 253.125, whose root is about 15.91, and root >> 15
        // doubles it into an integer. So clipSize = 31 and both offsets become (45 - 31) / 2 + 1 =
        // 8, which centres the clip in a 45-wide square.
        clipSize = root >> 15;
        screenCY = ( ( 45 - clipSize ) >> 1 ) + 1;
        screenCX = ( ( 45 - clipSize ) >> 1 ) + 1;
    }

    private final void paintModel( Graphics g )
    {
        display.draw( g, null );
    }

    private final void computeScreenPos( int[] out, RacerCar car )
    {
        // angleVec holds the input point during projection, so out must be a different array.
        int[] a = angleVec;

        a[ 0 ] = car.getX();
        // 29491 (about 0.45) raises the projected point above the car's reference height.
        a[ 1 ] = car.getY() + 29491;
        a[ 2 ] = car.getZ();

        GameScreen.project( out, a, gaugeX, lastTick, camera2 );

        int y = 0 + headerY;
        int x = originX;

        y = y - tileSize - 18;

        int ox = out[ 0 ];
        int oy = out[ 1 ];

        // Off-screen: place by lateral offset from the player along the header line
        if ( ox == Integer.MAX_VALUE )
        {
            int lat = car.getLateral() - playerCar.getLateral();

            // The lateral offset is scaled by half of gaugeX and rounded by the +32768. With
            // gaugeX 240 and lat 1.0 (65536) the result is originX + 120.
            ox = x + ( FixedMath.mul( gaugeX << 15, lat ) + 32768 >> 16 );
            oy = y;
        }

        // Clamping to 0..gaugeX and 0..lastTick keeps the marker in range, including for the
        // fallback position.
        ox = Math.min( 0 + gaugeX, Math.max( 0, ox ) );
        oy = Math.min( 0 + lastTick, Math.max( 0, oy ) );

        out[ 0 ] = ox;
        out[ 1 ] = oy;
    }

    private final void paintTarget( Graphics g, RacerCar car )
    {
        int[] screenPos = offsetVec;

        computeScreenPos( screenPos, car );

        int sx = screenPos[ 0 ];
        int sy = screenPos[ 1 ];

        SpriteData.drawFrame( g, 5, 0, sx, sy );

        if ( state2 != 8 )
        {
            // The grid slot is shown 1-based.
            int pos = car.getStartGrid() + 1;

            CompactString num = GameScreen.obtainBuffer();

            engine.formatNumber( pos, false, num );
            GameScreen.drawText( num, 1, sx, sy - 2, 33 );
            GameScreen.releaseBuffer( num );
        }
    }

    private byte findZoneAt( int lat, int at, int zone )
    {
        // Only the first layerCount zones are checked. Edges are inclusive, the lowest matching
        // index wins, and -1 means no zone.
        for ( byte i = 0; i < layerCount; i++ )
        {
            Zone z = sectorBounds[ i ];

            boolean inZone = ( ( lat >= z.left ) && ( lat <= z.right ) && ( at >= z.top ) && ( at <= z.bottom ) );

            if ( inZone )
            {
                return i;
            }
        }

        return -1;
    }

    private void resetTarget()
    {
        hasTimeWarning = false;
        playerCar.setSkidding( true );
        pendingTimeout = 0;
    }

    private void fireShot()
    {
        resetTarget();

        // heldTicks is divided by 4096: 1,000,000 gives 244, which passes the 200 threshold. A
        // shorter hold ends the charge instead.
        int hold = heldTicks >> 12;

        if ( hold > 200 )
        {
            setJump( hold, 2 );

            // peakDamage keeps the largest hold so far, while kills accumulates every one.
            if ( hold > peakDamage )
            {
                peakDamage = hold;
            }

            kills += hold;

            if ( hold > 100 )
            {
                playerCar.setStunned( true );
                playerCar.setBoostTimer( FixedMath.mul( hold << 16, 111 ) );
                dead = true;
            }

            if ( ( state2 == 8 ) && ( currentLevel == 5 ) )
            {
                setStateTimeout();
            }
        }
        else
        {
            endCharge();
        }
    }

    private void beginFade()
    {
        dragMode = false;
        fadeTicks = 0;
        setFocus( 70 << 16, 500 );

        if ( ( state2 == 8 ) && ( currentLevel == 4 ) )
        {
            setStateTimeout();
        }
    }

    public final RacerCar getTarget()
    {
        return playerCar;
    }

    public final SplinePath getTrackData()
    {
        return trackMap;
    }

    public final void showLabel( RacerCar caller )
    {
        actionCount += 1;

        CompactString cs = GameScreen.obtainBuffer();

        engine.setText( cs, 140 );
        GameScreen.appendString( cs, " " );
        engine.appendInt( cs, 141 );
        sendCommand( cs );

        // The buffer is returned before startFollowing, so it is not held across that call.
        GameScreen.releaseBuffer( cs );

        startFollowing( caller, 1 );
    }
}
