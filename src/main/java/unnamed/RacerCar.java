/*
 * Simulates one pooled car on a spline track, whether the player, an AI rival, traffic or a
 * scripted prop. init sets the car up for a type and release frees it again (type -1), undoing the
 * context counters that init raised. Each frame, update measures the track gap to the leader car,
 * steps the shadow sprite and track position, and runs per-type AI that sets targetSpeed,
 * targetLateral and flag bits. It then integrates speed, gear segment, lateral offset, action
 * keyframes and tilt. Position is a track slot plus a lateral offset, which updatePosition turns
 * into world coordinates; renderModel draws the car relative to the leader.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Core racing AI / physics car entity used by both player and rival racers.
 */
public final class RacerCar implements IndexTable, Collidable, LevelIds, ResourceIndex, KeyMap, KeyTableA, KeyTableC, CodeTable, LookupTables {

    // scratch buffers
    private static final int[] scratchA = new int[4];
    /**
     * Scratch vectors for updatePosition, shared by every instance, so their contents only hold
     * within one call.
     */
    private static final int[] scratchB = new int[4];

    // core type and state
    private int mode;
    /**
     * Race-wide services: leader lookup, counters, sounds and rival registration all go through
     * it.
     */
    private RaceContext context;
    /**
     * Leader that the AI measures gaps and speeds against. init sets it to the context's player
     * car, and type 0 replaces it with this car itself.
     */
    private RacerCar target;
    private int type;
    /**
     * Bit set read by hasFlag. The setters fix some meanings: 64 airborne, 512 throttle, 1024
     * brake, 8192 boosting, 16384 boost requested, 65536 finished, 131072 frozen, 262144 in an
     * action. Bit 524288 marks settling after an action, and 32768 means rivals were set this
     * frame.
     */
    private int flags;
    /**
     * AI state for types 1, 4, 6 and 7. Change it through setState so that its entry and exit side
     * effects run and elapsed restarts.
     */
    private short state;
    /**
     * elapsed restarts at each setState; lifeTime counts from init and type 10 uses it as its
     * lifespan.
     */
    private int elapsed;
    private int lifeTime;

    // animation and sprites
    private SequencePlayer sprite;
    private SceneNode[] sprites;
    private int frame;

    // physics, handling, and bounds
    private int lowBound;
    private int highBound;
    /**
     * While positive, update flickers the airborne flag every 180 units, then leaves it set. The
     * settle and sequence paths load 1080, which gives three on/off cycles.
     */
    private int turnTimer;
    private int wheelAngle;
    private SplinePath track;
    /**
     * Slot in the shared SplinePath, allocated once in the constructor and kept across
     * init/release reuse.
     */
    private int trackIndex;
    private int[] position;
    private int[] velocity;
    private int speed;
    private int targetSpeed;
    private int gearAccel;
    private int accel;
    private int decel;
    /**
     * -1 while not braking. When braking starts it takes accel and then grows by decel each step,
     * so a held brake bites harder over time.
     */
    private int accelCounter;
    private int steerTarget;
    private int steerRate;
    private int boostTimer;
    /**
     * 65536 divided by the top segment's upper speed, set in setCenterBounds; getEngineRange
     * multiplies speed by it.
     */
    private int invTopSpeed;
    private int direction;
    private int surface;
    private int lateral;
    private int targetLateral;
    private int lateralSpeed;
    private int lateralAccel;
    private int slide;
    private int minX;
    private int maxX;
    private int lastX;
    private int randomOffset;
    /**
     * Current gear segment; setSegment copies the matching entries of the three bound arrays into
     * lowerDist, upperDist and gearAccel.
     */
    private int segmentIndex;
    private int segmentCount;
    /**
     * Per-segment tables, supplied by the setters before the car moves: outer gives gearAccel,
     * inner the downshift speed lowerDist, and center the upshift speed upperDist.
     */
    private int[] outerBounds;
    private int[] innerBounds;
    private int[] centerBounds;
    private int lowerDist;
    private int upperDist;
    private int nearTimer;
    private int blockRemain;
    private int trafficDelay;
    private int lapCounter;
    private int startGrid;
    /**
     * Track delta from the leader to this car (target.getDistanceTo(this)), zero for the player;
     * most AI checks use its negation.
     */
    private int sideDist;
    private int timeLeft;
    private int recoverTimer;
    private int difficulty;
    private int respawnTimer;
    private int flashTimer;
    private int pendingSide;
    /**
     * Side chosen to pass the nearest rival: 0 none, 1 the lower-lateral side and 2 the higher, as
     * getX computes them.
     */
    private int hitFlashCount;
    private int hitFlashTimer;
    private RacerCar leftRival;
    private RacerCar rightRival;
    private RacerCar lastRival;
    private RacerCar chaseTarget;
    private int hits;
    private int maxHits;
    private int cooldown;
    private int lastAction;
    private int angle;
    private int yawSpeed;
    private int rollSpeed;
    private int bounceSpeed;
    private int actionTime;
    private int actionGrip;
    private int minActionTime;
    private int maxActionTime;
    private int actionDir;
    private int extraSlide;
    private int impulse;
    private int tiltTarget;
    private int tiltAccel;
    private int tiltSpeed;
    private int tilt;
    private int targetBlend;
    private int blend;
    private int followGap;
    private short pendingState;
    private int offsetX;
    /**
     * Map marker that renderLabel positions and colours each frame.
     */
    private Bone hud = new Bone();

    // difficulty-dependent tuning
    private int throttleLow;
    /**
     * Tuning filled by setDifficulty and read by the type 3 AI and the non-player speed code.
     */
    private int throttleHigh;
    private int dragMin;
    private int dragMax;
    private int accelLow;
    private int accelHigh;
    private int turnDamping;
    private int slipBoost;
    private int brakeMin;
    private int brakeMax;
    private int steerGainLow;
    private int steerGainHigh;
    private int spinLow;
    private int spinHigh;
    private int baseSpeed;

    /**
     * Type 3 boost timers: a boost is followed by a 10000 cooldown, and boostRollTimer spaces out
     * the random boost attempts.
     */
    private int boostCooldown;
    private int boostRollTimer;
    private SequencePlayer shadowSprite;
    /**
     * Model frames that pickCarType chooses from for traffic types 6 to 10.
     */
    private static final int[] carTypes = new int[]{13, 11, 10, 12};
    /**
     * Indexed by the absolute track kind from getSideSign in advance, so kinds must stay within
     * -3..3.
     */
    private static final int[] gearRatios = new int[]{2621, 5242, 7864, 9830};
    // keyframes of six values (duration, yaw, angle, roll, lateral shift, bounce);
    // single-value rows name an animation sequence instead
    private static final int[][] physicsTable = new int[][]{
                    {9096, 0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0, -4000, 0, 0, 0, 9000, 0, 0, 4000, 0, 0, 10000, 0, 0, 0, 0, 0},
                    {9096, 0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0, 9000, 0, -14000, 0, 0, 0, 9000, 0, 0, 8000, 0, 0, 10000, 0, 0, 0, 0, 0},
                    {10096, 0, -38000, -10000, -100000, 0, 10096, 0, -38000, 0, -100000, 0, 15192, 0, -2000, 0, 0, 0, 13768, 0, 40000, 10000, -50000, 0, 15768, 0, 48000, 10000, 0, 0, 12096, 0, 40000, 10000, 0, 0, 28000, 0, 0, -10000, 0, 0, 10000, 0, 0, 0, 0, 0},
                    {21},
                    {20},
                    {4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0, 5000, 0, -70000, 0, -70000, 0, 14096, 0, -100000, 0, -40000, 0, 5000, 0, -100000, 0, -30000, 0, 50000, 0, -100000, 0, -20000, 0},
                    {5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0},
                    {4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 20000, 0, 0, 0, 0, 0},
                    {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 14096, 0, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 20000, 0, 0, 0, 0, 0},
                    {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0, 5000, 0, -60000, 0, -10000, 0, 14096, 0, -60000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 100000, 0, 0, 0, 0, 0},
                    {20000, 100000, -50000, 0, 0, 25000, 1000, 100000, -50000, 0, -20000, 25000, 20000, 100000, -50000, 0, -20000, 0},
                    {16},
                    {18}
    };
    /**
     * Cycles from 300 down through 0 for type 4 states 1 to 7; renderLabel switches marker colour
     * when it is under 150.
     */
    private int blinkTimer;

    /**
     * True if any bit of the mask is set, so a combined mask such as 6144 means "either bit".
     */
    public final boolean hasFlag(int pFlag) {
        if ((flags & pFlag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when every bit of the mask is clear; lacksFlag(786432) means the car is neither in
     * an action nor settling.
     */
    private boolean lacksFlag(int pFlag) {
        if ((flags & pFlag) == 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(int pFlag) {
        flags |= pFlag;
    }

    public final void clearFlag(int pFlag) {
        flags &= ~pFlag;
    }

    public final void setSprite(SequencePlayer pSequencePlayer) {
        sprite = pSequencePlayer;
    }

    public final SequencePlayer getSprite() {
        return sprite;
    }

    public final void setSprites(SceneNode[] pSpriteArray) {
        sprites = pSpriteArray;
        // The shadow sprite exists only for the player, settled cars and flag-4 cars. playSequence,
        // move and startAction use it, so other cars must not reach those paths.
        if (isSettled() || isPlayer() || hasFlag(4)) {
            // sprites[24] listens to the shadow sprite, so the array must hold at least 25 entries
            // for these cars.
            shadowSprite = GameScreen.getInstance().getEntityTable().newCursor();
            shadowSprite.listener = sprites[24];
            shadowSprite.reset(0);
        }
    }

    public final SceneNode[] getSprites() {
        return sprites;
    }

    public final void setAirborne(boolean pAirborne) {
        if (pAirborne) {
            setFlag(64);
            return;
        }
        clearFlag(64);
    }

    public final boolean isAirborne() {
        return hasFlag(64);
    }

    public final int getX() {
        return position[0];
    }

    public final int getY() {
        return position[1];
    }

    public final int getZ() {
        return position[2];
    }

    public final int getVelX() {
        return velocity[0];
    }

    public final int getVelZ() {
        return velocity[2];
    }

    public final int getSurface() {
        return surface;
    }

    public final int getLastX() {
        return lastX;
    }

    /**
     * Flag 1024 makes update run the growing-deceleration brake path and reset accelCounter when
     * it is released.
     */
    public final void setBraking(boolean pBraking) {
        if (pBraking) {
            setFlag(1024);
            return;
        }
        clearFlag(1024);
    }

    public final boolean isBraking() {
        return hasFlag(1024);
    }

    /**
     * Flag 512 is the throttle that advance reads; setBraking sets the brake, flag 1024.
     */
    public final void setAccelerating(boolean pAccelerating) {
        if (pAccelerating) {
            setFlag(512);
            return;
        }
        clearFlag(512);
    }

    public final boolean isAccelerating() {
        return hasFlag(512);
    }

    public final void setLateralSpeed(int pValue) {
        lateralSpeed = pValue;
    }

    public final int getLateralSpeed() {
        return lateralSpeed;
    }

    public final void setLateral(int pValue) {
        lateral = pValue;
    }

    public final int getLateral() {
        return lateral;
    }

    public final int getMinX() {
        return minX;
    }

    public final int getMaxX() {
        return maxX;
    }

    public final int getSlide() {
        return slide;
    }

    public final void setSlide(int pValue) {
        slide = pValue;
    }

    /**
     * The argument is ignored; the counter always restarts at zero and then grows each player
     * frame while no boost is requested.
     */
    public final void resetBlock(int pValue) {
        blockRemain = 0;
    }

    public final int getBlock() {
        return blockRemain;
    }

    public final void setTrafficDelay(int pValue) {
        trafficDelay = pValue;
    }

    public final int getTrafficDelay() {
        return trafficDelay;
    }

    public final void incrementLap() {
        lapCounter++;
    }

    public final int getLap() {
        return lapCounter;
    }

    /**
     * Sets bit 0x8000000 directly; init uses it for type 5, which otherwise behaves as type 4.
     */
    public final void markCrashed() {
        flags |= 0x8000000;
    }

    public final void setBoostRequested(boolean pRequested) {
        if (pRequested) {
            setFlag(16384);
            return;
        }
        clearFlag(16384);
    }

    public final boolean isBoostRequested() {
        return hasFlag(16384);
    }

    public final int getSideDist() {
        return sideDist;
    }

    public final int getNegSideDist() {
        return -sideDist;
    }

    /**
     * Positive when the leader sits at a higher lateral offset than this car.
     */
    public final int getRelativeSide() {
        return offsetFrom(target);
    }

    /**
     * Lateral difference other minus this, in track-lateral units, with no track distance
     * involved.
     */
    public final int offsetFrom(RacerCar pOther) {
        return pOther.lateral - lateral;
    }

    public final int getSpeed() {
        return speed;
    }

    public final boolean isFrozen() {
        return hasFlag(131072);
    }

    public final boolean isBoosting() {
        return hasFlag(8192);
    }

    /**
     * A boost only starts while boostTimer is positive. Any other call goes to endBoost, which
     * restores the timer to 196608 and lets the player context check for the finish.
     */
    public final void setBoosting(boolean pBoosting) {
        if (pBoosting && boostTimer > 0) {
            setFlag(8192);
            context.engine.playSound(13);
            return;
        }
        endBoost();
    }

    public final int getBoostTimer() {
        return boostTimer;
    }

    public final void setBoostTimer(int pValue) {
        boostTimer = pValue;
    }

    public final void setFinished(boolean pFinished) {
        if (pFinished) {
            setFlag(65536);
            return;
        }
        clearFlag(65536);
    }

    public final int getHits() {
        return hits;
    }

    public final int getMaxHits() {
        return maxHits;
    }

    public final int getTilt() {
        return tilt;
    }

    public final void resetTilt() {
        tilt = 0;
    }

    /**
     * Difficulty is clamped to 0..65536, then each tuning value is FixedMath.lerp of its two
     * endpoints by it. brakeMin and brakeMax have equal endpoints, so they do not vary. For
     * slipBoost, steerGainLow, spinLow and spinHigh the second endpoint is the smaller one.
     */
    public final void setDifficulty(int pDifficulty) {
        difficulty = pDifficulty;
        difficulty = Math.max(0, difficulty);
        difficulty = Math.min(difficulty, 65536);
        throttleLow = FixedMath.lerp(26214, 65536, difficulty);
        throttleHigh = FixedMath.lerp(78643, 131072, difficulty);
        dragMin = FixedMath.lerp(65536, 294912, difficulty);
        dragMax = FixedMath.lerp(1310720, 1900544, difficulty);
        accelLow = FixedMath.lerp(58982, 63569, difficulty);
        accelHigh = FixedMath.lerp(55705, 57671, difficulty);
        turnDamping = FixedMath.lerp(393216, 498073, difficulty);
        slipBoost = FixedMath.lerp(1966080, 655360, difficulty);
        brakeMin = FixedMath.lerp(66191, 66191, difficulty);
        brakeMax = FixedMath.lerp(77987, 77987, difficulty);
        steerGainLow = FixedMath.lerp(104857, 99614, difficulty);
        steerGainHigh = FixedMath.lerp(65536, 68812, difficulty);
        spinLow = FixedMath.lerp(52428, 6553, difficulty);
        spinHigh = FixedMath.lerp(91750, 26214, difficulty);
        baseSpeed = FixedMath.lerp(516096, 786432, difficulty);
    }

    /**
     * @param pFrame the frame to set
     */
    public final void setFrame(int pFrame) {
        // Bounds come from the frame's model size, so they are refreshed whenever the frame
        // changes.
        this.frame = pFrame;
        refreshBounds();
    }

    /**
     * @param pMode the mode to set
     */
    public final void setMode(int pMode) {
        this.mode = pMode;
    }

    /**
     * @return the mode
     */
    public final int getMode() {
        return mode;
    }

    /**
     * @param pState the pending state to set
     */
    public final void setPendingState(short pState) {
        this.pendingState = pState;
    }

    /**
     * @return the pending state
     */
    public final short getPendingState() {
        return pendingState;
    }

    /**
     * @param pOffsetX the offsetX to set
     */
    public final void setOffsetX(int pOffsetX) {
        this.offsetX = pOffsetX;
    }

    /**
     * @return the offsetX
     */
    public final int getOffsetX() {
        return offsetX;
    }

    public final Bone getMapMarker() {
        return hud;
    }

    public final int getState() {
        return state;
    }

    public final int getFrame() {
        return frame;
    }

    public final void setImpulse(int pImpulse) {
        this.impulse = pImpulse;
    }

    public final int getType() {
        return type;
    }

    public final boolean isPlayer() {
        if (type == 0) {
            return true;
        }
        return false;
    }

    /**
     * True for the player or any car with flag 8; init and release use it to balance the context's
     * anim-lock count.
     */
    public final boolean isSettled() {
        if (!isPlayer() && !hasFlag(8)) {
            return false;
        }
        return true;
    }

    public static final boolean isSpecialMode(int pMode) {
        if (pMode != 6 && pMode != 10 && pMode != 7) {
            return false;
        }
        return true;
    }

    public final void setSpeed(int pSpeed) {
        speed = pSpeed;
    }

    public final int getDirection() {
        return direction;
    }

    public final void setDirection(int pDirection) {
        this.direction = pDirection;
    }

    /**
     * Speed as a fraction of top-gear speed, e.g. a speed of half centerBounds[segmentCount-1]
     * gives 32768; the player tilt code scales by it.
     */
    public final int getEngineRange() {
        return FixedMath.mul(speed, invTopSpeed);
    }

    public final void setTiltTarget(int pValue) {
        this.tiltTarget = pValue;
    }

    public final void setTiltAccel(int pValue) {
        this.tiltAccel = pValue;
    }

    public final void setTiltSpeed(int pValue) {
        this.tiltSpeed = pValue;
    }

    public final int getSegmentIndex() {
        return segmentIndex;
    }

    /**
     * @return the startGrid
     */
    public final int getStartGrid() {
        return startGrid;
    }

    /**
     * @param pStartGrid the startGrid to set
     */
    public final void setStartGrid(int pStartGrid) {
        this.startGrid = pStartGrid;
    }

    public final boolean isInAction() {
        return hasFlag(262144);
    }

    /**
     * Only allocates the track slot and vectors; the car stays unused (type -1) until init.
     */
    public RacerCar(RaceContext pContext) {
        mode = 0;
        context = pContext;
        type = -1;
        state = 0;
        elapsed = 0;
        lifeTime = 0;
        sprite = null;
        sprites = null;
        track = pContext.getTrackData();
        trackIndex = track.allocSlot();
        position = new int[3];
        velocity = new int[3];
    }

    /**
     * Resets every per-race field, then configures by type. It returns false and releases the car
     * for a type that has no case.
     */
    public final boolean init(int pType) {
        GameScreen lGameScreen = GameScreen.getInstance();
        type = pType;
        state = 0;
        elapsed = 0;
        lifeTime = 0;
        sprites = null;
        frame = -1;
        lowBound = 0;
        highBound = 0;
        speed = 0;
        targetSpeed = 0;
        gearAccel = 0;
        accel = 393216;
        accelCounter = -1;
        decel = 65536;
        boostTimer = 196608;
        invTopSpeed = 0;
        direction = 0;
        surface = 0;
        lateral = 0;
        targetLateral = 0;
        lateralSpeed = 0;
        lateralAccel = 65536;
        slide = 0;
        minX = 0;
        maxX = 0;
        lastX = 0;
        segmentIndex = 0;
        segmentCount = 1;
        outerBounds = null;
        innerBounds = null;
        centerBounds = null;
        lowerDist = 0;
        upperDist = 0;
        nearTimer = 0;
        blockRemain = 0;
        trafficDelay = 0;
        // Starts at -1 so that the first incrementLap yields lap 0.
        lapCounter = -1;
        startGrid = 0;
        sideDist = 0;
        flags = 0;
        timeLeft = 0;
        recoverTimer = -1;
        difficulty = 0;
        pendingSide = 0;
        leftRival = null;
        chaseTarget = null;
        hits = 0;
        maxHits = 0;
        cooldown = 0;
        lastAction = -1;
        angle = 0;
        yawSpeed = 0;
        rollSpeed = 0;
        bounceSpeed = 0;
        actionTime = 0;
        minActionTime = 0;
        maxActionTime = 0;
        actionDir = 0;
        extraSlide = 0;
        impulse = 0;
        tilt = 0;
        tiltTarget = 0;
        tiltAccel = 0;
        tiltSpeed = 0;
        targetBlend = 0;
        blend = 0;
        followGap = 0;
        pendingState = -1;
        offsetX = 0;
        respawnTimer = 0;
        resetBounds();
        target = context.getPlayerCar();
        switch (pType) {
            case 0:
                // 65 sets bits 1 and 64: the car is moving and airborne.
                setFlag(65);
                frame = lGameScreen.getCurrentIndex();
                target = this;
                break;
            case 1: {
                int lPlayerModel = lGameScreen.getCurrentIndex();
                short lGroup = lGameScreen.getSideId(lPlayerModel);
                // Picks a random model from the player's side group, excluding the player's own
                // model index.
                frame = lGameScreen.findSideIndex(lGroup, lGameScreen.randomRange(0, lGameScreen.countSide(lGroup) - 2), lPlayerModel);
                setFlag(137);
                // A type 1 car spawns 40960 faster than the leader so that it can pull alongside.
                targetSpeed = target.speed + 40960;
                speed = target.speed + 40960;
                break;
            }
            case 2:
                break;
            case 3:
                flashTimer = lGameScreen.randomRange(2000, 3000);
                // 393 sets bits 1, 8, 128 and 256. Bit 256 scales acceleration by steerGainLow
                // until respawnTimer runs out.
                setFlag(393);
                lateral = -45875;
                lateralAccel = 72089;
                respawnTimer = 2000;
                accel = accelCounter << 1;
                break;
            case 5:
                type = 4;
                markCrashed();
                // continues as type 4
            case 4:
                frame = 8;
                // 197 sets bits 1, 4, 64 and 128. Bit 4 enables hit counting in startAction and
                // release after sequences 16 and 18 in move.
                setFlag(197);
                lateral = 45875;
                targetLateral = 45875;
                lateralAccel = 91750;
                maxHits = 4;
                accel = 425984;
                // steerTarget and steerRate become the brake accel and decel while in state 4;
                // leaving state 4 restores 425984 and 65536.
                steerTarget = FixedMath.lerp(19660, 327680, 0);
                steerRate = FixedMath.lerp(0, 32767, 0);
                setState((short) 2);
                break;
            case 6:
                frame = pickCarType();
                // 8388739 sets bits 8388608, 128, 2 and 1. Bit 2 skips gear changes and releases
                // the car once it drifts out of range, and 8388608 enables impulse spin.
                setFlag(8388739);
                targetSpeed = 409600;
                speed = 409600;
                upperDist = 409600;
                gearAccel = 40960;
                lateral = 45875;
                targetLateral = lateral;
                lateralAccel = 13107;
                timeLeft = 3000;
                accel = 327680;
                decel = 524288;
                break;
            case 7:
                frame = pickCarType();
                setFlag(8388739);
                targetSpeed = 20480;
                speed = 20480;
                upperDist = 409600;
                gearAccel = 40960;
                // Direction 1 negates the track step in advance, so the car runs against the flow.
                direction = 1;
                lateral = -45875;
                targetLateral = lateral;
                lateralAccel = 13107;
                timeLeft = 3000;
                break;
            case 8:
                frame = pickCarType();
                // Parked types 8 and 9 lack bit 128, so they never steer toward targetLateral.
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                upperDist = 0;
                gearAccel = 0;
                accel = 327680;
                decel = 524288;
                break;
            case 9:
                frame = pickCarType();
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                upperDist = 0;
                gearAccel = 0;
                direction = 1;
                accel = 327680;
                decel = 524288;
                break;
            case 10:
                frame = pickCarType();
                setFlag(8388739);
                // Type 10 moves only sideways: advance zeroes its track step and update shifts
                // lateral by this speed.
                lateralSpeed = context.engine.randomRange(131072, 196608);
                direction = 3;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
            case 39:
                speed = 0;
                // Bit 16 releases the car once its action keyframes end, and prevents canAct
                // during an action.
                setFlag(16);
                break;
            case 34:
                // Bit 4194304 makes canAct false for this prop.
                setFlag(4194304);
                break;
            default:
                release();
                return false;
        }
        refreshBounds();
        // release applies the same branches in reverse: hold count for types 6 and 7, special
        // count for type 10, anim locks for settled cars.
        if (type != 6 && type != 7) {
            if (type == 10) {
                context.increaseSpecialCarCount();
            } else if (isSettled()) {
                context.increaseAnimLocks();
            }
        } else {
            context.increaseHoldCount();
        }
        return true;
    }

    /**
     * Directions 0 and 1 keep the model's height and width as the high and low bounds; other
     * directions swap them. A frame of -1 leaves them unchanged.
     */
    private final void refreshBounds() {
        GameScreen lGameScreen = context.engine;
        if (frame != -1) {
            if (direction == 1 || direction == 0) {
                highBound = lGameScreen.getBoundHeight(frame);
                lowBound = lGameScreen.getBoundWidth(frame);
                return;
            }
            highBound = lGameScreen.getBoundWidth(frame);
            lowBound = lGameScreen.getBoundHeight(frame);
        }
    }

    public final void playSequence(int pSequence, int pSpeed) {
        // Clears bits 512, 1024, 8192, 65536, 262144 and 67108864, which sum to 67446272, before
        // playing. Needs the shadow sprite that setSprites creates.
        clearFlag(67446272);
        shadowSprite.speed = pSpeed;
        shadowSprite.setSequence(pSequence, true, false);
    }

    /**
     * Steps the shadow sprite. While the frame's target kind asks for it, the sprite drives speed,
     * track movement and wheel angle; otherwise it just runs out.
     */
    public final void move(int pTimeStep) {
        SequencePlayer lFlashSprite = shadowSprite;
        if (lFlashSprite != null && lFlashSprite.isRunning()) {
            lFlashSprite.move(pTimeStep);
            int lSequenceIndex = lFlashSprite.sequenceIndex;
            if (!lFlashSprite.isRunning()) {
                // Sequences 24, 22, 30 and 32 stay on their last frame; the others rewind.
                if (lSequenceIndex != 24 && lSequenceIndex != 22 && lSequenceIndex != 30 && lSequenceIndex != 32) {
                    lFlashSprite.reset(0);
                }
                // Sequences 16 and 18 are the ones played by actions 11 and 12, so a flag-4 car
                // disappears when they end.
                if (hasFlag(4) && (lSequenceIndex == 16 || lSequenceIndex == 18)) {
                    release();
                    return;
                }
            } else {
                boolean lRed = false;
                int lSegment;
                if ((lSegment = lFlashSprite.findSegment()) != -1) {
                    EntityTable lHud = GameScreen.getInstance().getEntityTable();
                    int lTargetKind;
                    if (((lTargetKind = lHud.getTargetKind(lSequenceIndex, lSegment)) & 0x30) != 0) {
                        // Bits 0x30 interpolate speed over the segment's frames. For example, kind
                        // 0x20 (start 327680, end 614400) with frames 10 to 20 at frame 15 gives
                        // 327680 + 5*286720/10 = 471040.
                        int lStart = (lTargetKind & 8) != 0 ? 163840 : 327680;
                        int lEnd = (lTargetKind & 0x10) != 0 ? 0 : 614400;
                        int lRange = lEnd - lStart;
                        int lFrame = lFlashSprite.getFrame();
                        int lFirst = lHud.getTargetId(lSequenceIndex, lSegment);
                        speed = Math.max(0, lStart + (lFrame - lFirst) * lRange / (lHud.getTargetIndex(lSequenceIndex, lSegment) - lFirst));
                    } else if ((lTargetKind & 8) != 0) {
                        speed = 163840;
                    }
                    // Any of bits 8, 0x10 or 0x20 also moves the car along the track and turns its
                    // wheels.
                    if ((lTargetKind & 0x38) != 0) {
                        advance(pTimeStep);
                        updateAngle(pTimeStep);
                    }
                    // Frame flag 0x40 shows sprites 16 and 17; they stay hidden on frames without
                    // a segment.
                    lRed = (lFlashSprite.getFrameFlags() & 0x40) != 0;
                }
                SceneNode[] lSprites;
                if ((lSprites = sprites)[16] != null) {
                    lSprites[16].setVisible(lRed);
                    lSprites[17].setVisible(lRed);
                }
            }
        }
    }

    private static int pickCarType() {
        return carTypes[GameScreen.getInstance().randomRange(0, carTypes.length - 1)];
    }

    /**
     * targetBlend is -12868 times (lateralSpeed + slide) / lateralAccel, so lateralAccel must be
     * nonzero. blend then chases it by half the scaled step per frame without overshooting.
     */
    private final void updateBlend(int pTimeStep) {
        int lScaled = pTimeStep << 6;
        targetBlend = -FixedMath.mul(12868, FixedMath.div(lateralSpeed + slide, lateralAccel));
        int lSmooth = FixedMath.mul(32768, lScaled);
        if (targetBlend < blend) {
            blend -= lSmooth;
            if (blend < targetBlend) {
                blend = targetBlend;
            }
        } else {
            blend += lSmooth;
            if (blend > targetBlend) {
                blend = targetBlend;
            }
        }
    }

    /**
     * Angle added to the track heading in renderModel: a fixed value for directions 0 to 3, and
     * offsetX for direction 4.
     */
    public final int getHeadingOffset() {
        switch (direction) {
            case 0:
                return 0;
            case 1:
                return 205887;
            case 2:
                return 102944;
            case 3:
                return 308831;
            case 4:
                return offsetX;
            default:
                return 0;
        }
    }

    /**
     * advance(0) refreshes surface and world position without moving, then the model is drawn at
     * the new place.
     */
    public final void placeAt(int pStartPosition, int pPos) {
        track.setTarget(trackIndex, pStartPosition);
        lateral = pPos;
        targetLateral = pPos;
        advance(0);
        updatePosition();
        renderModel();
    }

    /**
     * When |angle| lies within either of the two windows, the car is turned far enough that its
     * other side faces the track, so highBound is used in place of lowBound.
     */
    private int pickBound() {
        int lAbsAngle;
        if ((lAbsAngle = Math.abs(angle)) > 51472 && lAbsAngle < 102944 || lAbsAngle > 257359 && lAbsAngle < 308831) {
            return highBound;
        }
        return lowBound;
    }

    public final int getRotatedWidth() {
        int lHalfLow = lowBound >> 1;
        int lHalfHigh = highBound >> 1;
        int lAngle = getSlideAngle();
        // Only the player also adds the current steering input to the angle.
        if (isPlayer()) {
            lAngle += context.getSteerInput();
        }
        lAngle = Math.abs(lAngle);
        int lScale = 65536;
        if (lAngle > 6553) {
            lScale = 55705;
        }
        int lCos = FixedMath.cos(lAngle);
        int lSin = FixedMath.sin(lAngle);
        // Width of the rotated bounding box, e.g. at angle 0 (sin 0, cos 1.0) it is lowBound; the
        // doubling undoes the earlier halving. Above angle 6553 it shrinks to 55705/65536.
        int lSigned = FixedMath.mul(lHalfLow, lCos) + FixedMath.mul(lHalfHigh, lSin);
        return Math.abs(FixedMath.mul(lSigned, lScale)) << 1;
    }

    /**
     * Complement of pickBound: returns whichever bound pickBound does not.
     */
    public final int getOtherBound() {
        int lAbsAngle;
        if ((lAbsAngle = Math.abs(angle)) > 51472 && lAbsAngle < 102944 || lAbsAngle > 257359 && lAbsAngle < 308831) {
            return lowBound;
        }
        return highBound;
    }

    public final int getRotatedLength() {
        int lHalfLow = lowBound >> 1;
        int lHalfHigh = highBound >> 1;
        int lAngle = getSlideAngle();
        if (isPlayer()) {
            lAngle += context.getSteerInput();
        }
        lAngle = Math.abs(lAngle);
        int lSin = FixedMath.sin(lAngle);
        int lCos = FixedMath.cos(lAngle);
        // The projection onto the track direction: at angle 0 (sin 0, cos 1.0) it gives highBound
        // after the doubling.
        int lSigned = -FixedMath.mul(lHalfLow, lSin) + FixedMath.mul(lHalfHigh, lCos);
        return Math.abs(lSigned) << 1;
    }

    public final void release() {
        // Rewinds the main sprite to its first position and pushes that to its listener, so a
        // reused car starts from a clean animation.
        if (sprite != null) {
            sprite.position = sprite.min;
            if (sprite.listener != null) {
                sprite.listener.animate(sprite.position);
            }
        }
        if (type != 6 && type != 7) {
            if (type == 10) {
                context.decreaseSpecialCarCount();
            } else if (isSettled()) {
                context.decreaseAnimLocks();
            }
        } else {
            context.decreaseHoldCount();
        }
        // Type -1 marks the slot free for isInUse; flags other than 64 are left for the next init
        // to clear.
        type = -1;
        state = 0;
        clearFlag(64);
        sprites = null;
    }

    public final boolean isInUse() {
        if (type != -1) {
            return true;
        }
        return false;
    }

    /**
     * Ends any flicker immediately and leaves the airborne flag set.
     */
    public final void clearTurn() {
        turnTimer = 0;
        setAirborne(true);
    }

    public final void update(int pTimeStep) {
        if (type == 0) {
            sideDist = 0;
        } else {
            // Must be computed before the type AI below, which reads sideDist throughout.
            sideDist = target.getDistanceTo(this);
        }
        move(pTimeStep);
        // Track movement uses last frame's speed; the speed integration further down only affects
        // the next frame.
        advance(pTimeStep);
        lifeTime += pTimeStep;
        elapsed += pTimeStep;
        if (turnTimer > 0) {
            // Example: turnTimer 1080 gives on/off phases of 180 units each until it reaches zero.
            setAirborne(turnTimer % 360 > 180);
            turnTimer -= pTimeStep;
            if (turnTimer <= 0) {
                turnTimer = 0;
                setAirborne(true);
            }
        }
        if (sprite != null) {
            sprite.move(pTimeStep);
        }
        switch (type) {
            case 0: { // player
                RaceContext lRaceContext = context;
                // Counts time without a boost request; resetBlock is the only way to clear it.
                if (lacksFlag(16384)) {
                    blockRemain += pTimeStep;
                }
                if (hasFlag(131072)) {
                    lRaceContext.engine.vibrate(250);
                }
                int lScaled = pTimeStep << 6;
                if (hasFlag(8192)) {
                    // The player's boost drains at 64 times the step from 196608. When it runs
                    // out, the timer refills and endBoost runs.
                    boostTimer -= lScaled;
                    if (boostTimer <= 0) {
                        boostTimer = 196608;
                        endBoost();
                    }
                }
                // Leaving the ±72089 lateral band during an active or boosting race starts the
                // context's fade.
                if ((lateral < -72089 || lateral > 72089)
                    && (lRaceContext.isActive() || lRaceContext.isBoosting())) {
                    lRaceContext.beginFade();
                }
                break;
            }
            case 1: {
                int lLeaderSpeed = target.speed;
                steer: {
                    if (state != 6) {
                        int lTempSegIndex;
                        // Picks the first gear whose upper speed exceeds the current speed, or the
                        // top gear if none does.
                        for (lTempSegIndex = 0; lTempSegIndex < segmentCount; lTempSegIndex++) {
                            if (centerBounds[lTempSegIndex] > speed) {
                                setSegment(lTempSegIndex);
                                break;
                            }
                        }
                        if (lTempSegIndex == segmentCount) {
                            setSegment(segmentCount - 1);
                        }
                        int lBehind;
                        // lBehind is 262144 minus the gap ahead. For example, -sideDist of -196608
                        // gives lBehind 65536 and a factor of 32768 toward the +40960 bonus;
                        // otherwise the car drops back to 40960 under the leader.
                        if ((lBehind = -sideDist + 262144) > 0) {
                            targetSpeed = FixedMath.lerp(lLeaderSpeed, lLeaderSpeed + 40960, FixedMath.div(Math.min(lBehind, 131072), 131072));
                        } else {
                            targetSpeed = lLeaderSpeed - 40960;
                        }
                        // Caps type 1 cars at 634880 whatever the leader does.
                        targetSpeed = Math.min(targetSpeed, 634880);
                    } else {
                        // Exiting type 1 cars fall behind at 81920 under the leader and are freed
                        // once -sideDist passes 196608.
                        targetSpeed = lLeaderSpeed - 81920;
                        if (-sideDist > 196608) {
                            release();
                            break steer;
                        }
                    }
                    targetLateral = 19661;
                    clearFlag(1024);
                    // getTargetSide's x is only taken if it pushes targetLateral further toward
                    // the chosen side. The same pattern repeats for types 3 and 4.
                    if (hasFlag(32768)) {
                        int lSideOffset = getTargetSide();
                        if (pendingSide == 1 && targetLateral > lSideOffset
                            || pendingSide == 2 && targetLateral < lSideOffset) {
                            targetLateral = lSideOffset;
                        }
                    } else {
                        pendingSide = 0;
                    }
                }
                updateBlend(pTimeStep);
                break;
            }
            case 3: {
                GameScreen lGameScreen = GameScreen.getInstance();
                int lDistFactor = -sideDist;
                int lAbsDist = Math.abs(lDistFactor);
                // lTurnSteer is true when the gap is small: ahead within turnDamping, behind
                // within dragMin, or behind at all in race mode 6.
                boolean lTurnSteer = lDistFactor > 0 && lAbsDist < turnDamping
                    || lDistFactor < 0 && lAbsDist < dragMin
                    || context.getRaceMode() == 6 && lDistFactor < 0;
                int lBlendFactor;
                if (lTurnSteer) {
                    lBlendFactor = 0;
                } else if (lDistFactor > 0) {
                    // Outside those bands, linearStep maps the gap onto a blend factor used for
                    // speed and lane choices.
                    lBlendFactor = FixedMath.linearStep(turnDamping, slipBoost, lAbsDist);
                } else {
                    lBlendFactor = FixedMath.linearStep(dragMin, dragMax, lAbsDist);
                }
                int lRelOffset = Math.abs(getRelativeSide());
                targetSpeed = baseSpeed;
                if (respawnTimer > 0) {
                    respawnTimer -= pTimeStep;
                    if (respawnTimer <= 0) {
                        clearFlag(256);
                    }
                }
                // Ahead of the leader the speed is scaled by brakeMin..brakeMax, behind by
                // accelLow..accelHigh. Close ahead, at difficulty 6553 or more, steerGainHigh
                // applies when the leader is not boosting and is more than 32768 away laterally.
                if (!lTurnSteer) {
                    int lFactor;
                    if (lDistFactor > 0) {
                        lFactor = FixedMath.lerp(brakeMin, brakeMax, lBlendFactor);
                    } else {
                        lFactor = FixedMath.lerp(accelLow, accelHigh, lBlendFactor);
                    }
                    targetSpeed = FixedMath.mul(targetSpeed, lFactor);
                } else if (lDistFactor > 0 && !target.hasFlag(8192) && difficulty >= 6553 && lacksFlag(32768)
                    && lRelOffset > 32768) {
                    targetSpeed = FixedMath.mul(targetSpeed, steerGainHigh);
                }
                // flashTimer holds the current lane choice; stopAll sets it to 500 to pause lane
                // changes after a hit.
                if (flashTimer > 0) {
                    flashTimer -= pTimeStep;
                } else {
                    int lWallSide = getSideSign();
                    int lSpinTarget = 0;
                    if (lWallSide != 0) {
                        // Midpoint of spinLow and spinHigh; on a curve the car keeps this far
                        // inside the 72089 edge, adjusted by the blend factor.
                        int lMidSpin = spinLow + (spinHigh - spinLow >> 1);
                        if (lDistFactor < 0) {
                            lSpinTarget = FixedMath.lerp(lMidSpin, spinHigh, lBlendFactor);
                        } else {
                            lSpinTarget = FixedMath.lerp(lMidSpin, spinLow, lBlendFactor);
                        }
                    }
                    if (lWallSide > 0) {
                        clearFlag(33554432);
                        targetLateral = 72089 - lSpinTarget;
                    } else if (lWallSide < 0) {
                        clearFlag(33554432);
                        targetLateral = lSpinTarget - 72089;
                    } else {
                        // On straights a random lane in ±39321 is chosen again whenever
                        // recoverTimer has expired, and then held for 1000 to 4000.
                        if (!hasFlag(33554432) || recoverTimer < 0) {
                            randomOffset = lGameScreen.randomRange(-39321, 39321);
                            setFlag(33554432);
                            recoverTimer = lGameScreen.randomRange(1000, 4000);
                        }
                        targetLateral = randomOffset;
                    }
                    lateralAccel = throttleLow;
                    clearFlag(1024);
                    // Only when the leader is less than 196608 ahead does rival avoidance take
                    // over, using the faster throttleHigh lateral rate.
                    if (hasFlag(32768) && lDistFactor < 196608) {
                        int lSideOffset = getTargetSide();
                        if (pendingSide == 1 && targetLateral > lSideOffset
                            || pendingSide == 2 && targetLateral < lSideOffset) {
                            targetLateral = lSideOffset;
                            lateralAccel = throttleHigh;
                        }
                    }
                }
                updateBlend(pTimeStep);
                // Below difficulty 26214 in zero mode, the car never boosts.
                if (difficulty < 26214 && context.engine.isZeroMode()) {
                    break;
                }
                if (hasFlag(8192)) {
                    // While boosting, sprites 14 and 15 follow the context timer, and boostTimer
                    // drains by the raw step from 4000, then starts a 10000 cooldown.
                    int lBlinkFrame = context.getTimerValue();
                    sprites[14].animate(lBlinkFrame);
                    sprites[15].animate(lBlinkFrame);
                    boostTimer -= pTimeStep;
                    if (boostTimer <= 0) {
                        sprites[13].setVisible(false);
                        clearFlag(8192);
                        boostCooldown = 10000;
                    }
                    break;
                }
                if (boostCooldown <= 0) {
                    int lAhead;
                    // Boost rolls happen only when -sideDist is positive or between -262144 and 0.
                    if ((lAhead = -sideDist) < 0 && lAhead > -262144 || lAhead > 0) {
                        if (boostRollTimer <= 0) {
                            // 10% chance to start a boost
                            if (GameScreen.getInstance().randomRange(0, 99) < 10) {
                                sprites[13].setVisible(true);
                                setFlag(8192);
                                boostTimer = 4000;
                                break;
                            }
                            // A failed roll waits 3000 before the next try.
                            boostRollTimer = 3000;
                            break;
                        }
                        boostRollTimer -= pTimeStep;
                    }
                    break;
                }
                boostCooldown -= pTimeStep;
                break;
            }
            case 4:
                // Actions 11 and 12 end with the car being retired, so the type 4 AI stops running
                // during them.
                if (lastAction != 11 && lastAction != 12) {
                    RacerCar lLeader = target;
                    clearFlag(16777216);
                    lateralAccel = 91750;
                    // blinkTimer only advances for states 1 to 7; any other state breaks out
                    // before it.
                    okieState: {
                        switch (state) {
                            case 1:
                                speed = 0;
                                if (isInChaseRange()) {
                                    setState((short) 3);
                                }
                                // continues as state 2
                            case 2:
                                if (speed <= 409600 && !hasFlag(32768)) {
                                    if (speed < 409600 && lacksFlag(32768)) {
                                        setFlag(512);
                                        clearFlag(1024);
                                    }
                                } else {
                                    clearFlag(512);
                                    setFlag(1024);
                                }
                                if (isInChaseRange()) {
                                    setState((short) 3);
                                }
                                break;
                            case 3:
                                updateAimTarget();
                                // Follow gap grows from 45875 toward 131072 as the leader's speed
                                // approaches 368640.
                                followGap = FixedMath.lerp(45875, 131072, Math.min(FixedMath.div(lLeader.speed, 368640), 65536));
                                updateLateralTarget(131072);
                                if (hasFlag(32768)) {
                                    int lSideOffset = getTargetSide();
                                    if (pendingSide == 1 && targetLateral > lSideOffset
                                        || pendingSide == 2 && targetLateral < lSideOffset) {
                                        targetLateral = lSideOffset;
                                    }
                                }
                                // While -sideDist is negative the speed is held within 204800 of
                                // the leader; a boosting context switches to state 4. When
                                // -sideDist is zero or positive, recoverTimer is refreshed to 3500
                                // so the chase continues.
                                if (-sideDist < 0) {
                                    if (speed > lLeader.speed + 204800) {
                                        speed = lLeader.speed + 204800;
                                    }
                                    if (context.isBoosting()) {
                                        setState((short) 4);
                                    }
                                    break;
                                }
                                recoverTimer = 3500;
                                break;
                            case 4:
                                if (sideDist > 0) {
                                    // With sideDist positive the car brakes using its own accel
                                    // and decel pair, which setState restores on exit.
                                    accel = steerTarget;
                                    decel = steerRate;
                                    setFlag(1024);
                                }
                                if (hasFlag(32768)) {
                                    int lSideOffset = getTargetSide();
                                    if (pendingSide == 1 && targetLateral > lSideOffset
                                        || pendingSide == 2 && targetLateral < lSideOffset) {
                                        targetLateral = lSideOffset;
                                    }
                                }
                                // Once timeLeft runs out, flag 16777216 marks the car steering
                                // onto the leader's lane; stopAll clears it and restores 5000.
                                timeLeft -= pTimeStep;
                                if (timeLeft < 0) {
                                    setFlag(16777216);
                                    targetLateral = lLeader.lateral;
                                    lateralAccel = 52428;
                                }
                                // recoverTimer counts down in update's shared block, so the car
                                // returns to state 3 after 4000 unless that block stops running.
                                if (recoverTimer < 0) {
                                    setState((short) 3);
                                }
                                break;
                            case 5:
                                targetLateral = lLeader.lateral;
                                updateAimTarget();
                                // Over 2000 of elapsed time the gap closes from 131072 to zero,
                                // driving the car onto the leader.
                                followGap = FixedMath.lerp(131072, 0, Math.min(FixedMath.div(elapsed, 2000), 65536));
                                updateLateralTarget(131072);
                                if (hasFlag(32768)) {
                                    int lSideOffset = getTargetSide();
                                    if (pendingSide == 1 && targetLateral > lSideOffset
                                        || pendingSide == 2 && targetLateral < lSideOffset) {
                                        targetLateral = lSideOffset;
                                    }
                                }
                                // While the leader carries flag 2048 the charge timer is held at
                                // 2000.
                                if (lLeader.hasFlag(2048)) {
                                    timeLeft = 2000;
                                    break;
                                }
                                timeLeft -= pTimeStep;
                                if (timeLeft >= 0 && -sideDist <= 0) {
                                    break;
                                }
                                // Ending the charge returns the car to pursuit and clears the
                                // context's target.
                                setState((short) 3);
                                context.clearTarget();
                                break;
                            case 6:
                                // State 6 waits for the action to end; state 7 then frees the car
                                // after 2000.
                                if (lacksFlag(262144)) {
                                    setState((short) 7);
                                }
                                break;
                            case 7:
                                if (elapsed >= 2000) {
                                    release();
                                }
                                break;
                            default:
                                break okieState;
                        }
                        blinkTimer -= pTimeStep;
                        if (blinkTimer < 0) {
                            blinkTimer = 300;
                        }
                    }
                    updateBlend(pTimeStep);
                }
                break;
            case 6:
            case 7: {
                // Exiting traffic just brakes.
                if (state == 6) {
                    setFlag(1024);
                    break;
                }
                targetSpeed = type == 6 ? 409600 : 20480;
                // When the leader is slower than 163840, both traffic types aim for 409600.
                if (target.speed < 163840) {
                    targetSpeed = 409600;
                }
                clearFlag(1024);
                // Track mode bit 2 at this lane forces braking, with a braking profile that
                // depends on type and target speed.
                if ((track.getMode(getLaneOffset()) & 2) != 0) {
                    if (type == 6) {
                        accel = 327680;
                        decel = 524288;
                    } else if (targetSpeed == 409600) {
                        accel = 196608;
                        decel = 131072;
                    } else {
                        accel = 0;
                        decel = 131;
                    }
                    setFlag(1024);
                    break;
                }
                accel = 327680;
                decel = 524288;
                timeLeft -= pTimeStep;
                if (type == 6) {
                    if (hasFlag(32768)) {
                        RacerCar lNearest = getNearestRival();
                        if (lNearest.type == 0 && lNearest.speed < speed) {
                            // Type 6 overtakes a slower player going direction 0 on whichever
                            // side, 19661 or 72089, has room for its bound, and remembers the
                            // player as chaseTarget.
                            int lLeft = lNearest.lateral - (lNearest.pickBound() >> 1);
                            int lRight = lNearest.lateral + (lNearest.pickBound() >> 1);
                            if (type == 6 && lNearest.direction == 0) {
                                if (lLeft - 19661 > pickBound()) {
                                    targetLateral = 19661;
                                    chaseTarget = lNearest;
                                    lateralAccel = 52428;
                                } else if (72089 - lRight > pickBound()) {
                                    targetLateral = 72089;
                                    chaseTarget = lNearest;
                                    lateralAccel = 52428;
                                }
                            }
                        } else if (lNearest.lateral > 0) {
                            setFlag(1024);
                        }
                    }
                } else if (hasFlag(32768) && getNearestRival().lateral < 0) {
                    setFlag(1024);
                }
                // Without a chase, each 3000 the car picks a random lane near its own edge: 72089
                // minus up to 52428 for type 6, or the mirror of that for type 7.
                if (timeLeft <= 0 && chaseTarget == null) {
                    int lNewLateral = 72089;
                    int lRandom = GameScreen.getInstance().randomRange(0, 52428);
                    if (type == 6) {
                        lNewLateral = 72089 - lRandom;
                    } else if (type == 7) {
                        lNewLateral = lRandom - 72089;
                    }
                    targetLateral = lNewLateral;
                    timeLeft = 3000;
                }
                // The chase ends once the target is behind or faster, and the slow lateral rate
                // returns.
                if (chaseTarget != null
                    && (getDistanceTo(chaseTarget) < 0 || chaseTarget.speed > speed)) {
                    chaseTarget = null;
                    lateralAccel = 13107;
                }
                break;
            }
            case 10: {
                int lElapsedTime = pTimeStep << 6;
                if (direction == 3) {
                    // Direction 3 slides toward higher lateral, any other toward lower; the car is
                    // freed after 2500 of life.
                    lateral += FixedMath.mul(lateralSpeed, lElapsedTime);
                } else {
                    lateral -= FixedMath.mul(lateralSpeed, lElapsedTime);
                }
                if (lifeTime > 2500) {
                    release();
                }
                break;
            }
            case 34:
                // Type 34 needs a main sprite and is freed as soon as it stops running.
                if (!sprite.isRunning()) {
                    sprite = null;
                    sprites = null;
                    release();
                }
                bounceSpeed = 6553;
                break;
            default:
                break;
        }
        // The AI above may have released the car; the rest of update must not touch a freed slot.
        if (!isInUse()) {
            return;
        }
        // recoverTimer only runs for lane-steering cars outside actions and settling, and stops at
        // -1 or below.
        if (hasFlag(128) && lacksFlag(786432) && recoverTimer > -1) {
            recoverTimer -= pTimeStep;
        }
        // The same scaled step as elsewhere, used for every FixedMath product below.
        int lElapsedTime = pTimeStep << 6;
        if (hasFlag(1) && type != 10) {
            if (isPlayer()) {
                int lAccel = gearAccel;
                int lTopSpeed = upperDist;
                if (hasFlag(8192)) {
                    // Boost triples acceleration and raises top speed by 78643/65536. Outside
                    // super boost, both multipliers are scaled again by the camera FOV value.
                    if (context.isSuperBoost()) {
                        lAccel = FixedMath.mul(gearAccel, 196608);
                        lTopSpeed = FixedMath.mul(lTopSpeed, 78643);
                    } else {
                        int lAccelerationScale = GameScreen.getInstance().getCameraFov();
                        lAccel = FixedMath.mul(gearAccel, FixedMath.mul(196608, lAccelerationScale));
                        lTopSpeed = FixedMath.mul(lTopSpeed, FixedMath.mul(78643, lAccelerationScale));
                    }
                } else if (context.isBoosting()) {
                    lAccel = FixedMath.mul(gearAccel, 196608);
                    lTopSpeed = FixedMath.mul(lTopSpeed, 78643);
                }
                // The brake takes priority over the throttle; the throttle never pushes speed past
                // lTopSpeed.
                if (hasFlag(1024)) {
                    if (accelCounter == -1) {
                        accelCounter = accel;
                    }
                    accelCounter += FixedMath.mul(decel, lElapsedTime);
                    speed -= FixedMath.mul(accelCounter, lElapsedTime);
                    if (speed < 0) {
                        speed = 0;
                    }
                } else if (hasFlag(512) && speed < lTopSpeed) {
                    speed += FixedMath.mul(lAccel, lElapsedTime);
                    if (speed > lTopSpeed) {
                        speed = lTopSpeed;
                    }
                }
                if (!hasFlag(1024)) {
                    accelCounter = -1;
                }
                // Flag 2048, set when lateral is just outside ±72089, bleeds speed down to a floor
                // of 327680.
                if (hasFlag(2048)) {
                    if (speed > 327680) {
                        speed -= FixedMath.mul(131072, lElapsedTime);
                        if (speed < 327680) {
                            speed = 327680;
                        }
                    }
                }
                // actionGrip, set by startAction, slows the player during an action.
                if (hasFlag(262144)) {
                    speed -= FixedMath.mul(actionGrip, lElapsedTime);
                    if (speed < 0) {
                        speed = 0;
                    }
                }
                // Speed left over after a boost ends bleeds off at 65536 times the step.
                if (speed > lTopSpeed) {
                    speed -= FixedMath.mul(65536, lElapsedTime);
                }
            } else {
                int lAccel = gearAccel;
                int lTargetSpeed = targetSpeed;
                // Flag 256 scales acceleration by steerGainLow; otherwise boosting raises the
                // target speed by 72089/65536 and doubles acceleration.
                if (hasFlag(256)) {
                    lAccel = FixedMath.mul(gearAccel, steerGainLow);
                } else if (hasFlag(8192)) {
                    lTargetSpeed = FixedMath.mul(targetSpeed, 72089);
                    lAccel = FixedMath.mul(gearAccel, 131072);
                }
                if (hasFlag(1024)) {
                    if (accelCounter == -1) {
                        accelCounter = accel;
                    }
                    accelCounter += FixedMath.mul(decel, lElapsedTime);
                    // Non-player speed can be negative, so braking and grip both move it toward
                    // zero from either sign.
                    if (speed > 0) {
                        speed -= FixedMath.mul(accelCounter, lElapsedTime);
                        if (speed < 0) {
                            speed = 0;
                        }
                    } else {
                        speed += FixedMath.mul(accelCounter, lElapsedTime);
                        if (speed > 0) {
                            speed = 0;
                        }
                    }
                } else if (speed > lTargetSpeed) {
                    speed -= FixedMath.mul(gearAccel, lElapsedTime);
                    if (speed < lTargetSpeed) {
                        speed = lTargetSpeed;
                    }
                } else {
                    speed += FixedMath.mul(lAccel, lElapsedTime);
                    if (speed > lTargetSpeed) {
                        speed = lTargetSpeed;
                    }
                }
                if (!hasFlag(1024)) {
                    accelCounter = -1;
                }
                // Off-band flags drag speed toward 163840: 262144 times the step on the outer band
                // (4096), 131072 on the inner (2048).
                if (hasFlag(6144) && speed > 163840) {
                    int lDrag = hasFlag(4096) ? 262144 : 131072;
                    speed -= FixedMath.mul(lDrag, lElapsedTime);
                    if (speed < 163840) {
                        speed = 163840;
                    }
                }
                if (hasFlag(262144)) {
                    if (speed > 0) {
                        speed -= FixedMath.mul(actionGrip, lElapsedTime);
                        if (speed < 0) {
                            speed = 0;
                        }
                    } else {
                        speed += FixedMath.mul(actionGrip, lElapsedTime);
                        if (speed > 0) {
                            speed = 0;
                        }
                    }
                }
            }

            // gear changes
            if (state != 6 && !hasFlag(2)) {
                // Hitting upperDist pins the speed there until nearTimer reaches 16384 (3276 while
                // boosting), then shifts up; falling below lowerDist shifts down at once.
                if (speed >= upperDist && segmentIndex < segmentCount - 1) {
                    int lShiftDelay = hasFlag(8192) ? 3276 : 16384;
                    if (nearTimer >= lShiftDelay) {
                        if (segmentIndex < segmentCount - 1) {
                            setSegment(segmentIndex + 1);
                        }
                        nearTimer = 0;
                    } else {
                        speed = upperDist;
                        nearTimer += lElapsedTime;
                    }
                } else if (speed < lowerDist && segmentIndex > 0) {
                    if (segmentIndex > 0) {
                        setSegment(segmentIndex - 1);
                    }
                }
            }

            // minX and maxX act for one clamp only: after clamping they revert to ±111409, so
            // callers must set them again each frame.
            if (!isPlayer()) {
                if (lateral < minX) {
                    lateral = minX;
                    resetBounds();
                } else if (lateral > maxX) {
                    lateral = maxX;
                    resetBounds();
                }
            }
            // Lane steering applies only to flag-128 cars outside actions, with no slide, moving
            // at 16384 or more.
            if (hasFlag(128) && lacksFlag(786432) && slide == 0) {
                int lGap = Math.abs(targetLateral - lateral);
                if (speed >= 16384) {
                    if (lateral < targetLateral) {
                        if (lateralSpeed < 0) {
                            lateralSpeed = 0;
                        } else {
                            // Lateral speed is proportional to the gap and reaches full
                            // lateralAccel once the gap is 22937 or more (22937*187250/65536 ≈
                            // 65536).
                            int lFactor = FixedMath.mul(lGap, 187250);
                            if (lFactor > 65536) {
                                lFactor = 65536;
                            }
                            lateralSpeed = FixedMath.mul(lateralAccel, lFactor);
                            if (hasFlag(131072)) {
                                lateralSpeed -= FixedMath.mul(1966, lElapsedTime);
                            }
                        }
                        // A finished car (flag 65536) keeps its lateral speed but no longer moves
                        // sideways.
                        if (lacksFlag(65536)) {
                            lateral += FixedMath.mul(lateralSpeed, lElapsedTime);
                            if (lateral > targetLateral) {
                                lateral = targetLateral;
                            }
                        }
                    } else if (lateral > targetLateral) {
                        if (lateralSpeed > 0) {
                            lateralSpeed = 0;
                        } else {
                            int lFactor = FixedMath.mul(lGap, 187250);
                            if (lFactor > 65536) {
                                lFactor = 65536;
                            }
                            lateralSpeed = -FixedMath.mul(lateralAccel, lFactor);
                            if (hasFlag(131072)) {
                                lateralSpeed += FixedMath.mul(1966, lElapsedTime);
                            }
                        }
                        if (lacksFlag(65536)) {
                            lateral += FixedMath.mul(lateralSpeed, lElapsedTime);
                            if (lateral < targetLateral) {
                                lateral = targetLateral;
                            }
                        }
                    }
                    // Sets the off-band flags that the drag code reads: clear within ±72089, 2048
                    // up to ±91749, 4096 beyond.
                    if (lateral >= -72089 && lateral <= 72089) {
                        clearFlag(6144);
                    } else if (lateral >= -91749 && lateral <= 91749) {
                        setFlag(2048);
                    } else {
                        setFlag(4096);
                    }
                }
            }
            // Slide from hits shifts lateral, then decays toward zero at 524288 times the step
            // without changing sign.
            lateral += FixedMath.mul(slide, lElapsedTime);
            if (slide != 0) {
                if (slide > 0) {
                    slide -= FixedMath.mul(524288, lElapsedTime);
                    if (slide < 0) {
                        slide = 0;
                    }
                } else {
                    slide += FixedMath.mul(524288, lElapsedTime);
                    if (slide > 0) {
                        slide = 0;
                    }
                }
            }
            if (lacksFlag(131072)) {
                // A frozen car may leave the road; others are clamped to ±91749 (player) or
                // ±111409.
                int lLimit = isPlayer() ? 91749 : 111409;
                if (lateral < -lLimit) {
                    lateral = -lLimit;
                } else if (lateral > lLimit) {
                    lateral = lLimit;
                }
            }
        }

        // The gap between hits, set to 1000 by startAction, runs down here; startAction checks it
        // before counting a hit.
        cooldown -= pTimeStep;
        if (cooldown < 0) {
            cooldown = 0;
        }
        actionTime += lElapsedTime;
        boolean lMoving = hasFlag(1);
        // For an open-ended action (maxActionTime -1) a negative speed switches straight to
        // settling.
        if (lMoving && hasFlag(262144) && speed < 0 && maxActionTime == -1) {
            clearFlag(262144);
            setFlag(524288);
        }
        if (lacksFlag(262144) && lMoving) {
            // Outside actions the roll decays toward zero at 65536 times the step.
            if (rollSpeed != 0) {
                if (rollSpeed < 0) {
                    rollSpeed += FixedMath.mul(65536, lElapsedTime);
                    if (rollSpeed > 0) {
                        rollSpeed = 0;
                    }
                } else if (rollSpeed > 0) {
                    rollSpeed -= FixedMath.mul(65536, lElapsedTime);
                    if (rollSpeed < 0) {
                        rollSpeed = 0;
                    }
                }
            }
        }
        actions: {
            if (hasFlag(524288)) {
                // settle the spin back to a straight heading
                boolean lDone = false;
                // A frozen car first unfreezes with a 1080 flicker; settling starts on the next
                // frame.
                if (hasFlag(131072)) {
                    turnTimer = 1080;
                    clearFlag(131072);
                } else {
                    if (angle != 0) {
                        // angle is wrapped into 0..411775 and turned toward whichever end is
                        // nearer: 411775 above 205887, otherwise 0. The turn rate scales with
                        // speed.
                        angle %= 411775;
                        if (angle < 0) {
                            angle = 411775 + angle;
                        }
                        int lGoal;
                        int lSign;
                        if (angle > 205887) {
                            lGoal = 411775;
                            lSign = 1;
                        } else {
                            lGoal = 0;
                            lSign = -1;
                        }
                        angle += FixedMath.mul(FixedMath.mul(411775, FixedMath.mul(speed, 8192)), lElapsedTime) * lSign;
                        // While the angle is inside the half it is unwinding from, the car also
                        // drifts sideways, mirrored for direction 1.
                        if (lSign == -1 && Math.abs(angle - 102944) < 102944
                            || lSign == 1 && Math.abs(angle - 308831) < 102944) {
                            int lDrift = FixedMath.mul(FixedMath.mul(196608, FixedMath.mul(speed, 8192)), lElapsedTime) * lSign;
                            if (direction == 1) {
                                lDrift = -lDrift;
                            }
                            lateral += lDrift;
                        }
                        if (lSign == 1 && angle >= lGoal || lSign == -1 && angle <= lGoal) {
                            lDone = true;
                        }
                    } else {
                        lDone = true;
                    }
                    if (lDone) {
                        angle = 0;
                        clearFlag(786432);
                    }
                }
            } else if (hasFlag(262144)) {
                int lFromTime = 0;
                int lSum = 0;
                int lAngleFrom = 0;
                int lYawFrom = 0;
                int lRollFrom = 0;
                int lBounceFrom = 0;
                // Keyframed actions walk rows of six: durations are summed until one passes
                // actionTime, and the previous key's values are the start point. For example, at
                // actionTime 4548 in row 0 the progress is 32768 of the first 9096-long key.
                if (!hasFlag(67108864)) {
                    int[] lKeys = physicsTable[lastAction];
                    int lKey = 0;
                    while (lKey < lKeys.length) {
                        if ((lSum += lKeys[lKey]) <= actionTime) {
                            lFromTime = lSum;
                            lAngleFrom = lKeys[lKey + 2];
                            lYawFrom = lKeys[lKey + 1];
                            lRollFrom = lKeys[lKey + 3];
                            lBounceFrom = lKeys[lKey + 5];
                            lKey += 6;
                            continue;
                        }
                        int lAngleTo = lKeys[lKey + 2];
                        int lYawTo = lKeys[lKey + 1];
                        int lRollTo = lKeys[lKey + 3];
                        int lShift = lKeys[lKey + 4];
                        int lBounceTo = lKeys[lKey + 5];
                        // actionDir 0 mirrors angle, roll and shift; yaw and bounce are not
                        // mirrored while interpolating.
                        if (actionDir == 0) {
                            lAngleTo = -lAngleTo;
                            lRollTo = -lRollTo;
                            lShift = -lShift;
                            lAngleFrom = -lAngleFrom;
                            lRollFrom = -lRollFrom;
                        }
                        int lProgress = FixedMath.div(actionTime - lFromTime, lKeys[lKey]);
                        angle = FixedMath.lerp(lAngleFrom, lAngleTo, lProgress);
                        yawSpeed = FixedMath.lerp(lYawFrom, lYawTo, lProgress);
                        rollSpeed = FixedMath.lerp(lRollFrom, lRollTo, lProgress);
                        bounceSpeed = FixedMath.lerp(lBounceFrom, lBounceTo, lProgress);
                        int lMove = FixedMath.mul(lShift, lElapsedTime);
                        if (direction == 1) {
                            lMove = -lMove;
                        }
                        lateral += lMove;
                        break;
                    }
                    // Past the last key, bit-16 props are freed. Other cars hold the final pose,
                    // mirrored for actionDir 0 and with yaw mirrored as well, and move on to
                    // settling.
                    if (lKey == lKeys.length) {
                        if (hasFlag(16)) {
                            release();
                        } else {
                            int lLast = lKeys.length - 6;
                            angle = lKeys[lLast + 2];
                            yawSpeed = lKeys[lLast + 1];
                            rollSpeed = lKeys[lLast + 3];
                            bounceSpeed = lKeys[lLast + 5];
                            if (actionDir == 0) {
                                angle = -angle;
                                yawSpeed = -yawSpeed;
                                rollSpeed = -rollSpeed;
                            }
                            clearFlag(262144);
                            clearActionTimers();
                        }
                        lastAction = -1;
                        break actions;
                    }
                } else if (!shadowSprite.isRunning()) {
                    // Sprite-driven actions end when the shadow sprite stops. After actions 3 or 4
                    // the player flickers for 1080, and a flag-4 car finishing 11 or 12 heads to
                    // state 6.
                    clearFlag(262144);
                    clearActionTimers();
                    if (isPlayer() && (lastAction == 3 || lastAction == 4)) {
                        turnTimer = 1080;
                    }
                    if ((lastAction == 11 || lastAction == 12) && hasFlag(4)) {
                        setState((short) 6);
                    }
                    lastAction = -1;
                    clearFlag(67108864);
                    break actions;
                }
                // Between minActionTime and maxActionTime, speed falls by speed × step / remaining
                // time, so it reaches zero at maxActionTime.
                if (actionTime > minActionTime && maxActionTime != -1 && speed > 0) {
                    int lRemaining;
                    if ((lRemaining = maxActionTime - actionTime) > 0) {
                        speed -= FixedMath.mul(speed, FixedMath.div(lElapsedTime, lRemaining));
                        if (speed < 0) {
                            speed = 0;
                        }
                    } else {
                        speed = 0;
                    }
                }
            }
        }
        // A hit flashes four periods of 300: the timer is re-armed until hitFlashCount reaches 4,
        // and paint reads it.
        if (hitFlashTimer > 0) {
            hitFlashTimer -= pTimeStep;
            if (hitFlashTimer <= 0) {
                hitFlashCount++;
                if (hitFlashCount < 4) {
                    hitFlashTimer += 300;
                }
            }
        }
        if (hasFlag(8388608) && impulse != 0) {
            // Impulse moves into extraSlide at a rate proportional to itself and decays toward
            // zero from either sign; getSlideAngle adds the result.
            int lSpin = FixedMath.mul(FixedMath.mul(823550, FixedMath.div(impulse, 411775)), lElapsedTime);
            extraSlide += lSpin;
            if (impulse > 0) {
                impulse -= lSpin;
                if (impulse < 0) {
                    impulse = 0;
                }
            } else {
                impulse -= lSpin;
                if (impulse > 0) {
                    impulse = 0;
                }
            }
        }
        if (isPlayer()) {
            int lTiltSpeed = tiltSpeed;
            int lCurve = getSideSign();
            boolean cLeft = context.isSteering(1);
            boolean cRight = context.isSteering(2);
            int lTargetTilt = 0;
            int lTilt = tilt;
            if (speed > 0) {
                if (lCurve != 0) {
                    // The target tilt leans against the curve: (|curve| × tiltAccel + tiltTarget)
                    // scaled by engine range, sign-flipped for negative curves. Steering input
                    // then adds or subtracts tiltSpeed.
                    lTargetTilt = FixedMath.mul(-(FixedMath.mul(Math.abs(lCurve) << 16, tiltAccel) + tiltTarget), getEngineRange());
                    if (lCurve < 0) {
                        lTargetTilt = -lTargetTilt;
                    }
                }
                if (cLeft) {
                    lTargetTilt += lTiltSpeed;
                } else if (cRight) {
                    lTargetTilt -= lTiltSpeed;
                }
            }
            int lRate;
            // The tilt moves fast (19660) toward a nonzero target it has not reached, and slowly
            // (6553) when past the target or returning to zero.
            if (lTargetTilt > 0 && lTilt > lTargetTilt || lTargetTilt < 0 && lTilt < lTargetTilt) {
                lRate = 6553;
            } else if (lTargetTilt != 0) {
                lRate = 19660;
            } else {
                lRate = 6553;
            }
            int lStep = FixedMath.mul(lRate, lElapsedTime);
            if (lTargetTilt > lTilt) {
                lTilt += lStep;
            } else if (lTargetTilt < lTilt) {
                lTilt -= lStep;
            }
            // A fast move snaps onto the target when it overshoots; a slow return to zero snaps to
            // zero when it crosses sign.
            if (lRate != 6553 && (lTargetTilt > 0 && lTilt > lTargetTilt || lTargetTilt < 0 && lTilt < lTargetTilt)) {
                lTilt = lTargetTilt;
            } else if (lRate == 6553 && lTargetTilt == 0 && (lTilt > 0 && tilt < 0 || lTilt < 0 && tilt > 0)) {
                lTilt = 0;
            }
            tilt = lTilt;
        }
        // With the race not yet active, a non-player car passing at more than 368640 in direction
        // 0, 0..262144 ahead and within 26214 lateral, starts the context with itself.
        if (!context.isActive() && !target.hasFlag(262144)) {
            boolean c = false;
            if (hasFlag(1) && type != 0) {
                if (speed > 368640 && direction == 0) {
                    c = true;
                }
            }
            if (c) {
                int pos = sideDist;
                int oX = Math.abs(getRelativeSide());
                if (pos > 0 && pos < 262144 && oX < 26214) {
                    context.start(this);
                }
            }
        }
        if (hasFlag(2)) {
            int pos = sideDist;
            // Flag-2 cars are freed beyond 1245184 ahead or below -458752 (type 6) or -262144.
            // Parked types 8 and 9 only check the lower limit.
            int min = type == 6 ? -458752 : -262144;
            if (type != 8 && type != 9) {
                if (pos > 1245184 || pos < min) {
                    release();
                    return;
                }
            } else if (pos < min) {
                release();
                return;
            }
        }
        if (hasFlag(1)) {
            updateAngle(pTimeStep);
        }
        // Rival links hold for one frame only; they must be set again before each update for rival
        // avoidance to run.
        clearFlag(32768);
        leftRival = null;
        rightRival = null;
    }

    private void updateAngle(int pTimeStep) {
        int lOldAngle = wheelAngle;
        // The wheel angle advances with speed, is wrapped by wrapDegrees and is pushed to the
        // sprites.
        wheelAngle = FixedMath.wrapDegrees(lOldAngle + FixedMath.mul(FixedMath.mul(speed, 13107), pTimeStep << 16));
        GameScreen.applyYaw(wheelAngle, sprites);
    }

    public final void beginExit() {
        setState((short) 6);
    }

    public final void beginCharge() {
        setState((short) 5);
    }

    /**
     * True only while the context is running and the leader is within 557056 either way.
     */
    private final boolean isInChaseRange() {
        int nSideDist = -sideDist;
        if (context.isRunning() && Math.abs(nSideDist) <= 557056) {
            return true;
        }
        return false;
    }

    /**
     * The parameter serves as a time constant: target speed is the leader's speed plus (gap +
     * followGap) divided by it. The result is clamped to 0..top-gear speed.
     */
    private final void updateLateralTarget(int pTargetLateral) {
        RacerCar nLeader = target;
        int l1 = -sideDist;
        int lLeaderSpeed = nLeader.speed;
        int l3 = lLeaderSpeed - speed;
        int l4 = l1 + followGap;
        int l5 = l3 > 0 ? FixedMath.div(l4, l3) : Integer.MAX_VALUE;
        int l6 = targetLateral;
        clearFlag(1024);
        int l2;
        // When the leader brakes while -sideDist is negative, this car stops its target speed and
        // brakes as well.
        if (nLeader.hasFlag(1024) && l1 < 0) {
            l2 = 0;
            setFlag(1024);
        } else {
            // Within 13107 of the follow point the car simply matches the leader's speed. Closing
            // from the other side with a time above 98304 turns on the brake.
            if (Math.abs(l4) < 13107) {
                l2 = lLeaderSpeed;
            } else if (l4 > 0) {
                if (l5 > pTargetLateral) {
                    l2 = lLeaderSpeed + FixedMath.div(l4, pTargetLateral);
                } else {
                    l2 = lLeaderSpeed + FixedMath.div(l4, pTargetLateral);
                }
            } else {
                l2 = FixedMath.div(l4, pTargetLateral) + lLeaderSpeed;
                if (l5 > 98304) {
                    setFlag(1024);
                }
            }
            // Outside state 4, a leader more than 81920 faster within 557056 makes the car hold
            // its lane or move to the 72089 edge on its own side.
            if (state != 4 && l1 < 0 && -l1 < 557056 && l3 > 81920) {
                if (nLeader.lateral > 0) {
                    if (lateral > 0) {
                        l6 = 72089;
                    } else {
                        l6 = -72089;
                    }
                } else {
                    l6 = lateral;
                }
            }
        }
        targetSpeed = Math.max(Math.min(l2, centerBounds[segmentCount - 1]), 0);
        targetLateral = l6;
    }

    /**
     * Planar distance between world positions using x and z only; height is ignored.
     */
    private int gridDistance(RacerCar pRacer) {
        int x1 = position[0];
        int x2 = pRacer.position[0];
        int z1 = position[2];
        int z2 = pRacer.position[2];
        int lDeltaX = Math.abs(x1 - x2);
        int lDeltaZ = Math.abs(z1 - z2);
        return FixedMath.sqrt(FixedMath.mul(lDeltaX, lDeltaX) + FixedMath.mul(lDeltaZ, lDeltaZ));
    }

    /**
     * Returns the closer of the left and right rivals, or whichever one is set. Returns null when
     * neither is set, so call it only while flag 32768 is set.
     */
    private final RacerCar getNearestRival() {
        RacerCar lResult;
        if (leftRival != null && rightRival != null) {
            if (gridDistance(leftRival) > gridDistance(rightRival)) {
                lResult = rightRival;
            } else {
                lResult = leftRival;
            }
        } else if (leftRival != null) {
            lResult = leftRival;
        } else {
            lResult = rightRival;
        }
        return lResult;
    }

    /**
     * Chooses a side to pass the nearest rival, adjusts speed or brake when that side is blocked,
     * and returns the lateral target beside it. pendingSide is kept across frames until the
     * nearest rival changes.
     */
    private final int getTargetSide() {
        RacerCar lNearest = getNearestRival();
        RacerCar lOther = lNearest == leftRival ? rightRival : leftRival;
        if (lNearest != lastRival) {
            pendingSide = 0;
        }
        lastRival = lNearest;
        int l2 = getDistanceTo(lNearest);
        int l4 = offsetFrom(lNearest);
        int l3 = Math.abs(l4);
        int l5 = lOther != null ? offsetFrom(lOther) : 0;
        int l6 = lNearest.speed - speed;
        // Addition binds first: the half of the summed bounds, e.g. (20000 + 30000) >> 1 = 25000.
        int l7 = lowBound + lNearest.pickBound() >> 1;
        int l9 = pendingSide;
        boolean cForce = false;
        // A rival going direction 0 that is at least as fast and more than 196608 away keeps the
        // side unchosen.
        boolean lPulledAway = lNearest.direction == 0 && l6 >= 0 && l2 > 196608;
        // Type 10 rivals are passed by their direction, near-centred ones by coin flip, others on
        // the side away from them. A second rival sitting on the chosen side flips the choice and
        // forces it.
        if (l9 == 0 && !lPulledAway) {
            if (lNearest.type == 10) {
                if (lNearest.direction == 2) {
                    l9 = 2;
                } else {
                    l9 = 1;
                }
            } else if (l3 < 19660) {
                if (GameScreen.getInstance().randomPercent() >= 50) {
                    l9 = 2;
                } else {
                    l9 = 1;
                }
            } else if (l4 < 0) {
                l9 = 2;
            } else {
                l9 = 1;
            }
            if (lOther != null && (l5 < 0 && l9 == 1 || l5 > 0 && l9 == 2)) {
                l9 = oppositeSide(l9);
                cForce = true;
            }
        }
        int l7_2;
        // A side whose x would lie outside ±52428 is unusable. A forced side then matches speed
        // and brakes; far off, the other side is tried; close in, speed drops to 45875/65536 of
        // the rival's.
        if (lNearest.type != 10 && ((l7_2 = getX(lNearest, l9)) < -52428 || l7_2 > 52428)) {
            if (cForce) {
                targetSpeed = lNearest.speed;
                setFlag(1024);
            } else if (l2 > 131072) {
                int l8 = oppositeSide(l9);
                int lOtherX;
                if ((lOtherX = getX(lNearest, l8)) > -52428 && lOtherX < 52428) {
                    l9 = l8;
                }
            } else {
                targetSpeed = FixedMath.mul(lNearest.speed, 45875);
            }
        }
        int lOwnSpeed;
        // Above 204800 and overlapping the rival laterally, the car brakes if the distance over
        // closing speed is under 32768. Cars going opposite ways add their speeds.
        if ((lOwnSpeed = speed) > 204800 && Math.abs(l4) < l7) {
            int l9_2;
            if (hasDifferentSide(this, lNearest)) {
                l9_2 = -lNearest.speed;
            } else {
                l9_2 = lNearest.speed;
            }
            int lClosing;
            if ((lClosing = lOwnSpeed - l9_2) > 0 && FixedMath.div(l2, lClosing) < 32768) {
                setFlag(1024);
            }
        }
        int l11 = getX(lNearest, l9);
        pendingSide = l9;
        return l11;
    }

    private static int oppositeSide(int side) {
        if (side == 2) {
            return 1;
        }
        return 2;
    }

    /**
     * Lateral just past the car's bound plus 26214 margin on side 1 (lower) or 2 (higher), e.g.
     * lateral 0 with bound 20000 on side 1 gives -46214. Any other side returns this car's own
     * lateral.
     */
    private final int getX(RacerCar pCar, int pSide) {
        int l1 = pCar.lateral;
        int l2 = pCar.pickBound();
        int l3;
        switch (pSide) {
            case 1:
                l3 = l1 - l2 - 26214;
                break;
            case 2:
                l3 = l1 + l2 + 26214;
                break;
            default:
                l3 = lateral;
                break;
        }
        return l3;
    }

    /**
     * Aims at the leader's lane, pushed away from other rivals for which -sideDist is negative and
     * that are within 32768 lateral.
     */
    private final void updateAimTarget() {
        int l1 = offsetFrom(target);
        int l2 = 0;
        RacerCar[] lRacerArray = context.getRivalCars();
        for (int l3 = 0; l3 < lRacerArray.length; l3++) {
            RacerCar lRacer;
            if ((lRacer = lRacerArray[l3]) != null && lRacer != this) {
                int l5;
                int lAbs;
                // Each such rival pushes by 32768 minus its lateral distance; the sum is scaled by
                // 4. For example, one at +8192 adds -24576 × 4 = -98304.
                if (-lRacer.sideDist < 0 && (lAbs = Math.abs(l5 = offsetFrom(lRacer))) < 32768) {
                    int l6 = 32768 - lAbs;
                    if (l6 < 0) {
                        l6 = 0;
                    }
                    if (l5 < 0) {
                        l2 += l6;
                    } else {
                        l2 -= l6;
                    }
                }
            }
        }
        l1 += FixedMath.mul(l2, 262144);
        targetLateral = lateral + l1;
    }

    /**
     * The setters also raise flag 32768, which the AI tests before calling getNearestRival or
     * getTargetSide.
     */
    public final void setLeftRival(RacerCar pRival) {
        setFlag(32768);
        leftRival = pRival;
    }

    public final void setRightRival(RacerCar pRival) {
        setFlag(32768);
        rightRival = pRival;
    }

    public final RacerCar getLeftRival() {
        return leftRival;
    }

    public final RacerCar getRightRival() {
        return rightRival;
    }

    private void endBoost() {
        boostTimer = 196608;
        clearFlag(8192);
        if (isPlayer()) {
            context.checkFinish();
        }
    }

    public final int getBoundAt(int pIndex) {
        return centerBounds[pIndex];
    }

    /**
     * Set this before setCenterBounds, which reads the last entry to compute invTopSpeed.
     */
    public final void setSegmentCount(byte pCount) {
        segmentCount = pCount;
    }

    /**
     * Each setter reads the entry at the current segmentIndex, so the arrays must already cover
     * that index.
     */
    public final void setOuterBounds(int[] pLeft) {
        outerBounds = pLeft;
        gearAccel = outerBounds[segmentIndex];
    }

    public final void setInnerBounds(int[] pRight) {
        innerBounds = pRight;
        lowerDist = innerBounds[segmentIndex];
    }

    public final void setCenterBounds(int[] pCenter) {
        centerBounds = pCenter;
        upperDist = centerBounds[segmentIndex];
        invTopSpeed = FixedMath.div(65536, centerBounds[segmentCount - 1]);
    }

    /**
     * Keeps the three speed limits and the acceleration on the same gear.
     */
    private void setSegment(int pIndex) {
        lowerDist = innerBounds[pIndex];
        upperDist = centerBounds[pIndex];
        gearAccel = outerBounds[pIndex];
        segmentIndex = pIndex;
    }

    public final void setState(short pState) {
        elapsed = 0;
        // Leaving state 4 restores the accel and decel that state 4 replaced for braking.
        switch (state) {
            case 4:
                accel = 425984;
                decel = 65536;
                break;
            default:
                break;
        }
        switch (pState) {
            case 2:
                targetSpeed = 409600;
                targetLateral = 45875;
                break;
            case 3:
                // Bit 2097152 makes sure the car registers as a rival with the context only once;
                // startAction removes it in actions 11 and 12.
                if (lacksFlag(2097152)) {
                    context.addRivalCar(this);
                }
                setFlag(2097152);
                recoverTimer = 7000;
                break;
            case 4:
                timeLeft = 5000;
                recoverTimer = 4000;
                break;
            case 7:
                speed = 0;
                // State 7 wipes every flag, so the car stops moving and steering until release.
                flags = 0;
                targetLateral = lateral;
                break;
            default:
                break;
        }
        this.state = pState;
    }

    public final void setMinX(int pMinX) {
        minX = pMinX;
    }

    public final void setMaxX(int pMaxX) {
        maxX = pMaxX;
    }

    public final void resetBounds() {
        // The default lateral limits that non-player clamping falls back to.
        minX = -111409;
        maxX = 111409;
    }

    public final boolean isSpinning() {
        // True during actions 2, 3 or 4.
        if (hasFlag(262144) && (lastAction == 3 || lastAction == 4 || lastAction == 2)) {
            return true;
        }
        return false;
    }

    public final int getSlideAngle() {
        // Impulse spin adds to the angle only for flag-8388608 cars.
        if (hasFlag(8388608)) {
            return angle + extraSlide;
        }
        return angle;
    }

    public final int getYawSpeed() {
        return yawSpeed;
    }

    public final int getRollSpeed() {
        return rollSpeed;
    }

    public final int getBounceSpeed() {
        return bounceSpeed;
    }

    /**
     * Starts action pType (a physicsTable row) mirrored by pVal. actionGrip, the speed-decay
     * window and the cooldown follow from the type.
     */
    public final void startAction(int pType, int pVal) {
        int laiVal = 0;
        int lajVal = -1;
        actionGrip = 0;
        // Repeating the running action is ignored, except for types 0 and 1.
        if (lastAction == pType) {
            switch (pType) {
                case 0:
                case 1:
                    break;
                default:
                    return;
            }
        }
        // For flag-4 cars outside cooldown and within 65536, actions 1 to 4 and 6 count as hits.
        // Reaching maxHits swaps in action 11 or 12 at random, unless a sequence is already
        // playing.
        if (hasFlag(4) && cooldown <= 0) {
            if (-sideDist < 65536) {
                switch (pType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        hits++;
                        hitFlashTimer = 300;
                        hitFlashCount = 0;
                        break;
                    default:
                        break;
                }
                if (hits >= maxHits && !shadowSprite.isRunning()) {
                    pType = context.engine.randomPercent() < 50 ? 11 : 12;
                }
            }
        }

        switch (pType) {
            case 1:
                actionGrip = 32768;
                break;
            case 2:
                actionGrip = 98304;
                context.engine.playSound(11);
                break;
            case 3:
            case 4:
                actionGrip = 98304;
                laiVal = 0;
                lajVal = 98304;
                // Actions 3 and 4 multiply speed by 85196/65536, about 1.3, and end the decay at
                // 98304.
                speed = FixedMath.mul(speed, 85196);
                break;
            case 11:
            case 12:
                setBoosting(false);
                laiVal = 131072;
                lajVal = 1800;
                // Actions 11 and 12 end any boost; flag-4 cars also leave the rival list and get a
                // label from the context.
                if (hasFlag(4)) {
                    if (hasFlag(2097152)) {
                        context.removeRivalCar(this);
                    }
                    clearFlag(2097152);
                    context.showLabel(this);
                }
                break;
            default:
                break;
        }

        // 67633152 is bits 67108864 and 524288: any previous sequence mode and settling end before
        // the new action.
        clearFlag(67633152);
        setFlag(262144);
        actionTime = 0;
        lastAction = pType;
        actionDir = pVal;
        minActionTime = laiVal;
        maxActionTime = lajVal;
        // Single-value rows play that sprite sequence at speed 128 instead of keyframes, which
        // needs the shadow sprite.
        if (physicsTable[pType].length == 1) {
            setFlag(67108864);
            shadowSprite.speed = 128;
            shadowSprite.setSequence(physicsTable[pType][0], true, false);
        }
        cooldown = 1000;
    }

    private final void clearActionTimers() {
        // Setting 524288 hands the car to the settle branch on the next update.
        setFlag(524288);
        actionTime = 0;
    }

    public final boolean canAct() {
        // 4341760 combines flags 4194304, 131072 and 16384. Free cars, types 35 and 39, and state
        // 7 cannot act, nor can bit-16 props mid-action.
        if (!hasFlag(4341760)
            && type != -1
            && type != 39
            && type != 35
            && state != 7
            && (!hasFlag(16) || !hasFlag(262144))) {
            return true;
        }
        return false;
    }

    public final void startRecovery(int pAction) {
        // The pose is zeroed and the car frozen before the action, so settling later starts with
        // the 1080 flicker.
        yawSpeed = 0;
        angle = 0;
        rollSpeed = 0;
        setFlag(131072);
        startAction(pAction, 1);
        context.engine.playSound(12);
    }

    /**
     * Reacts to a collision by type. Traffic types 6 to 9 score in race mode 4 unless already
     * exiting, then brake hard and switch to state 6.
     */
    public final void stopAll() {
        switch (type) {
            case 0:
                if (context.isBoosting()) {
                    context.beginFade();
                }
                break;
            case 3:
                flashTimer = 500;
                break;
            case 4:
                if (hasFlag(16777216)) {
                    clearFlag(16777216);
                    timeLeft = 5000;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                if (context.getRaceMode() == 4 && state != 6 && state != 7) {
                    context.scoreObstacleHit(type);
                }
                targetSpeed = 0;
                accel = 655360;
                decel = 524288;
                setFlag(1024);
                setState((short) 6);
                break;
            default:
                break;
        }
        updatePosition();
    }

    /**
     * The argument is unused; this always starts action 10 with direction 1.
     */
    public final void startGoalLap(int pLocked) {
        startAction(10, 1);
    }

    public final SplinePath getTrackPosHolder() {
        return track;
    }

    /**
     * Moves the track slot by speed, adjusted on curves, times 58982/65536 and the scaled step,
     * then rebuilds the world position.
     */
    private final void advance(int pTimeStep) {
        int l1 = pTimeStep << 6;
        int l2 = trackIndex;
        SplinePath lTrackPos = track;
        int l5 = lTrackPos.getTotalLength();
        // surface and lastX hold the values before this step; the clamp below uses them.
        surface = getSurfaceValue();
        lastX = lateral;
        int l3 = speed;
        int l8;
        // On a curve, lateral offset changes the effective speed. For example, kind 1, lateral
        // 65536, speed 409600 gives 46812, then 3744, then about 23400 added on the curve's side
        // or removed on the other.
        if ((l8 = getSideSign()) != 0) {
            int lLateral = lateral;
            int l10 = FixedMath.mul(Math.abs(lLateral), 46812);
            int l11 = FixedMath.mul(l3, FixedMath.mul(gearRatios[Math.abs(l8)], l10));
            if (l8 > 0 && lLateral > 0 || l8 < 0 && lLateral < 0) {
                l3 += l11;
            } else {
                l3 -= l11;
            }
        }
        int lStep = FixedMath.mul(l1, FixedMath.mul(l3, 58982));
        if (direction == 1) {
            lStep = -lStep;
        }
        if (type == 10) {
            lStep = 0;
        }
        // With context flag 2 the step is clamped so the track position stays within 0..total
        // length.
        if ((context.getFlags() & 2) != 0) {
            if (surface + lStep > l5) {
                lStep = l5 - surface;
            } else if (surface + lStep < 0) {
                lStep = -surface;
            }
        }
        lTrackPos.addTarget(l2, lStep);
        updatePosition();
    }

    /**
     * Vector A gives the base point and height. Vector B's x and z, normalized and turned
     * perpendicular, give the sideways axis that lateral offsets along. Velocity copies B.
     */
    public final void updatePosition() {
        SplinePath lTrackPos = track;
        int l2 = trackIndex;
        int[] l3 = lTrackPos.getVectorA(l2);
        int[] l4 = lTrackPos.getVectorB(l2);
        int[] l5 = scratchA;
        l5[0] = l4[0];
        l5[1] = l4[2];
        FixedMath.normalize2(l5);
        int[] l6 = scratchB;
        FixedMath.perpendicular(l5, l6);
        int l7 = l3[1];
        int l9;
        int l10;
        int lLateral;
        if ((lLateral = lateral) != 0) {
            l9 = l3[0] + FixedMath.mul(l6[0], lLateral);
            l10 = l3[2] + FixedMath.mul(l6[1], lLateral);
        } else {
            l9 = l3[0];
            l10 = l3[2];
        }
        position[0] = l9;
        position[1] = l7;
        position[2] = l10;
        velocity[0] = l4[0];
        velocity[1] = l4[1];
        velocity[2] = l4[2];
    }

    /**
     * Builds transforms relative to the leader's position, scaled by 8. Yaw comes from the
     * velocity heading, direction offset, slide angle and blend.
     */
    public final void renderModel() {
        int lBaseX = target.position[0];
        int lBaseY = target.position[1];
        int lBaseZ = target.position[2];
        SceneNode[] lSprites;
        if ((lSprites = sprites) == null) {
            return;
        }
        int lHeading = FixedMath.atan2(velocity[0], velocity[2]) + getHeadingOffset();
        int lYaw = lHeading + getSlideAngle();
        int lPitch = 0 + yawSpeed;
        int lRoll = tilt + rollSpeed;
        int lTurn = lYaw + blend;
        int lOffsetX = offsetX;
        FixedMatrix lMatrix = RaceContext.transform;
        lMatrix.setIdentity();
        // Moving cars rotate and place the body group and put pitch, roll and bounce on the
        // chassis. Other cars get one matrix on the body that also subtracts offsetX from the yaw.
        if (hasFlag(1)) {
            GroupNode lBody = (GroupNode) lSprites[1];
            GameScreen.applyRotation(lBody, FixedMath.radToDeg(lTurn), 0, 65536, 0);
            GameScreen.applyTranslation(lBody, (position[0] - lBaseX) << 3, 0, (position[2] - lBaseZ) << 3);
            Transform lChassis = (GroupNode) lSprites[3];
            GameScreen.applyTranslate(lMatrix, 0, (position[1] + bounceSpeed - lBaseY) << 3, 0);
            GameScreen.rotateMatrix(lMatrix, FixedMath.radToDeg(lPitch), 65536, 0, 0);
            GameScreen.rotateMatrix(lMatrix, FixedMath.radToDeg(lRoll), 0, 0, 65536);
            lChassis.setUserMatrix(lMatrix);
            return;
        }
        Transform lBody = (GroupNode) lSprites[1];
        GameScreen.applyTranslate(lMatrix, (position[0] - lBaseX) << 3, (position[1] + bounceSpeed - lBaseY) << 3, (position[2] - lBaseZ) << 3);
        GameScreen.rotateMatrix(lMatrix, FixedMath.radToDeg(lTurn) - lOffsetX, 0, 65536, 0);
        GameScreen.rotateMatrix(lMatrix, FixedMath.radToDeg(lPitch), 65536, 0, 0);
        GameScreen.rotateMatrix(lMatrix, FixedMath.radToDeg(lRoll), 0, 0, 65536);
        lBody.setUserMatrix(lMatrix);
    }

    public final void renderLabel() {
        int[] l1 = track.getVectorA(trackIndex);
        // Type 4 alternates between two colours with blinkTimer; types 1 and 3 use a fixed colour,
        // type 39 its own, type 0 is positioned but hidden, and all others are hidden.
        int l2 = blinkTimer < 150 ? 16711680 : 437970;
        Bone lMarker = hud;
        if (type != 4 && type != 1 && type != 3) {
            if (type == 0) {
                lMarker.setEnabled(false);
                lMarker.setTranslation(l1[0], l1[2]);
                return;
            }
            if (type == 39) {
                lMarker.setTranslation(l1[0], l1[2]);
                lMarker.setEnabled(true);
                lMarker.setColor(13369599);
                return;
            }
            lMarker.setEnabled(false);
            return;
        }
        lMarker.setEnabled(true);
        lMarker.setColor(type == 4 ? l2 : 16711680);
        lMarker.setTranslation(l1[0], l1[2]);
    }

    /**
     * Track delta from this slot to the other car's, as SplinePath's shortestDelta computes it.
     */
    public final int getDistanceTo(RacerCar pRacer) {
        return track.shortestDelta(trackIndex, pRacer.trackIndex);
    }

    private int getLaneOffset() {
        return track.getResult(trackIndex);
    }

    public final int getLaneRate() {
        return track.getId(getLaneOffset());
    }

    /**
     * Track kind at the car's current result index; advance and the AI treat its sign as curve
     * direction and its size as the gearRatios index.
     */
    public final int getSideSign() {
        int l1 = track.getResult(trackIndex);
        return track.getKind(l1);
    }

    public final int getSurfaceValue() {
        return track.getTarget(trackIndex);
    }

    public final void setTrackPosition(int pTrackPos) {
        track.setTarget(trackIndex, pTrackPos);
    }

    /**
     * Cars with different directions travel differently along the track; getTargetSide then adds
     * their speeds.
     */
    public static boolean hasDifferentSide(RacerCar pFirst, RacerCar pSecond) {
        if (pFirst.direction != pSecond.direction) {
            return true;
        }
        return false;
    }

    /**
     * Draws a hit gauge of maxHits one-pixel bars. For example, maxHits 4 gives an 11-pixel frame,
     * a 9-pixel inner panel and bars at lTop+3, 5, 7 and 9.
     */
    public final void paint(Graphics graphics, int pX, int pY) {
        int l4 = maxHits;
        int l5 = 2 + (l4 << 1) + 1;
        int l6 = (l4 << 1) + 1;
        int lLeft = pX - 5;
        int lTop = pY - l5;
        SpriteData.drawFrame(graphics, 5, 0, pX - 1, pY + 5);
        graphics.setColor(12910592);
        graphics.fillRect(lLeft, lTop, 10, l5);
        graphics.setColor(0);
        graphics.fillRect(lLeft + 1, lTop + 2, 8, l6);
        int l7 = hits;
        // While a hit flash runs, the newest lost bar is drawn blinking, switching colour when the
        // timer is under 150, instead of as lost.
        if (hitFlashTimer > 0) {
            l7--;
        }
        int l8 = lTop + 3;
        for (int l9 = 0; l9 < l4; l9++) {
            if (l9 >= l7) {
                if (hitFlashTimer > 0 && l9 == l7) {
                    if (hitFlashTimer < 150) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(5570560);
                    }
                } else {
                    graphics.setColor(60928);
                }
            } else {
                graphics.setColor(5570560);
            }
            graphics.fillRect(lLeft + 2, l8, 6, 1);
            l8 += 2;
        }
    }
}
