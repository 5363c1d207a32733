package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Race scene: camera, car rendering and scripted event sequences.
 */
final class RaceContext extends BaseScene {

    // ===================== Constants =====================

    // Sequence ids
    private static final int RACE_ACTION_OVERTAKE = 14;
    private static final int RACE_ACTION_BLOCK = 17;
    private static final int RACE_ACTION_JUMP = 31;
    private static final int RACE_ACTION_DODGE_RIGHT = 33;
    private static final int ACTION_CUTOFF = 26;
    private static final int ACTION_COLLISION = 27;
    private static final int ACTION_ERRATIC_MOVE = 29;
    private static final int ACTION_NUDGE = 36;

    private static final int STUNT_Y_BASE = 9830;              // Base height added to the chased car's position
    private static final int SPEED_SCALE_MISC = 3276;          // Maximum camera shake strength
    private static final int FIXED_POINT_SCALE = 65536;        // 1.0 in 16.16 fixed point

    // ===================== Carried Fields =====================

    private static int tileSize = 34;
    private static int boostTimer3;
    private static int lastTick;
    private static int steerLimit = 65;
    private static int cursorY;
    private static int brakeLimit = 50;
    private static int bonusPoints;
    private static int dragConst = 154415;
    private static int cameraHeight = 84;
    private static int gaugeX;
    private static int horizonY;

    // ===================== Static/Scratch Matrices & Global Transforms =====================
    // Scratch buffers (avoid per-frame allocation)
    private static final int[] offsetVec = new int[4];
    private static final int[] angleVec = new int[4];
    private static final int[] scratchPoint = new int[4];
    private static final int[] scratchDir = new int[4];
    /**
     * Four (x, y, z, w) corner points. The array is static, so every buildCarQuad call rewrites
     * the same rows.
     */
    private static int[][] quadBuffer = new int[4][4];

    // Quad extents (min x, min z, max x, max z) per car type
    private static final int[] sinTable = {-29491, -9830, 29491, 9830};
    private static final int[] cosTable = {-9830, -9830, 9830, 9830};
    private static final int[] arcAngles = {-22937, -16384, 22937, 16384};

    // Global transform matrix
    public static final FixedMatrix scratchMatrix = new FixedMatrix();

    // ===================== Scene Nodes =====================

    private RacerCar playerCar;
    private RacerCar[] actors;
    private SplinePath trackMap;
    private SequencePlayer hornController;

    // ===================== Camera & View State =====================

    private int currentAngle;        // Current camera yaw
    private int clampedTarget;       // Target camera yaw for interpolation
    private int baseLevel;           // Heading of the player car
    private int cutoffTarget;        // Yaw of the player car's body
    private int mapLevel;            // Extra camera distance that grows with speed
    private int fgColor = 4587520;   // Field of view handed to the cameras
    private int bgColor;             // Field of view at the end of a zoom
    private int glowBase;            // Field of view at the start of a zoom

    // Event sequence state
    private boolean autoPilot;       // True while an event sequence drives the camera
    private boolean isDragging;      // Keeps the camera on the event path
    private boolean dragMode;
    private boolean sharpTurn;       // Quadruples the steering target and speeds up steering
    private int progressScale;
    private int phaseDelay;          // Countdown after a sequence before the camera returns
    private int phaseDelayMax;       // Starting value of that countdown, used for blending

    // ===================== Tick Counters & Timing =====================

    private int fadeDuration;        // Zoom duration
    private int focusCount;          // Elapsed zoom time
    private boolean finished;        // True while a zoom runs

    // ===================== Scene Effects =====================
    private int[] shakeOffset = {0, 0, 0};
    private int shakeTimer;          // Camera shake countdown
    private int shakeStrength;       // Camera shake magnitude

    private int lastLevel;           // Last value applied to the car's parts
    private int boostTimer2;         // While positive, keeps a minimum camera distance

    private GroupNode[] pathPanels = new GroupNode[2];

    // ===================== Visual State =====================
    private int animFrame;
    private int animTime;            // Steering input angle
    private int animTick;            // Smoothed steering angle
    private int bouncePhase;         // Phase of the body bounce, advanced by speed

    // ===================== Cameras & Matrices =====================
    private Camera currentSprite;
    private FixedMatrix bodyMatrix;
    private Camera camera;
    private FixedMatrix shadowMatrix;
    private Camera footerMenu;
    private FixedMatrix horizonMatrix;
    private SceneNode normalFrame;
    private SceneNode altFrame;

    private int[] activeSlots;

    // ===================== Game State Flags =====================
    private boolean isCrashed = false;
    private SceneNode camTransform;
    private SceneNode rotTransformA;
    private SceneNode hintSprite;

    // Chase camera
    private RacerCar chaseTarget;      // Car the camera looks at
    private boolean ghostMode;         // True while the chase camera runs
    private int chasePhase;            // Current phase of the chase camera (0-4)
    private int chaseTimer;            // Phase countdown
    private int chaseYOffset = STUNT_Y_BASE;   // Height offset of the look-at point
    private int chaseDuration;         // Duration of the hold phase
    /**
     * 806092 is about 12.3 in 16.16, far narrower than the default 70.0 (4587520), so phase 1
     * zooms in.
     */
    private int chaseStartValue = 806092; // Field of view to zoom to
    private int flashTimer;
    private boolean playEffects;       // Whether the chase camera zooms

    // State tracking
    private int hitX;
    private int tileOriginY;
    private int lastSpawn;
    private int originY;
    private int phase;
    private int animStart;

    private SequencePlayer phaseState;  // Event sequence player
    /**
     * -1 means no follow point; the camera is then placed relative to the player.
     */
    private int forcedLayer;         // Track position the camera follows, or -1

    /**
     * Updates the sprites of active cars that carry flag 4.
     */
    private void forwardToActiveCars(int frames) {
        int position = 0;
        while (position < actors.length) {
            RacerCar current = actors[position];
            if (current.isActive() && current.hasFlag(4)) {
                current.getSprite().move(frames);
            }
            position++;
        }
    }

    public final int getTimerValue() {
        SequencePlayer controller = this.hornController;
        return controller.position;
    }

    /**
     * Builds the car's bounding quad on the ground plane in world space
     * and stores its four corners in the given shape.
     */
    private void buildCarQuad(RacerCar car, Collision quad) {
        // The quad is turned by the direction of travel, not the body yaw. The body's angle to
        // that direction only widens the extents below.
        int positionChangeAngle = FixedMath.atan2(car.getVelX(), car.getVelZ());
        int[] extents = null;

        // Flag-1 cars take their extents from the engine by frame; the others use the fixed
        // tables.
        if (car.hasFlag(1)) {
            int textureCode = car.getFrame();
            extents = engine.getShapeData(textureCode);
        } else {
            // Fixed extents by car type
            switch (car.getType()) {
                case 11:
                    extents = sinTable;
                    break;
                case 12:
                    extents = cosTable;
                    break;
                default:
                    extents = arcAngles;
                    break;
            }
        }

        // Corners are (x, y, z, 1.0) points on y = 0, wound (min x, max z), (max x, max z), (max
        // x, min z), (min x, min z). The same order is rebuilt after the bounds.
        int[][] corners = quadBuffer;
        corners[0][0] = extents[0];
        corners[0][1] = 0;
        corners[0][2] = extents[3];
        corners[0][3] = FIXED_POINT_SCALE;

        corners[1][0] = extents[2];
        corners[1][1] = 0;
        corners[1][2] = extents[3];
        corners[1][3] = FIXED_POINT_SCALE;

        corners[2][0] = extents[2];
        corners[2][1] = 0;
        corners[2][2] = extents[1];
        corners[2][3] = FIXED_POINT_SCALE;

        corners[3][0] = extents[0];
        corners[3][1] = 0;
        corners[3][2] = extents[1];
        corners[3][3] = FIXED_POINT_SCALE;
        int rotationAngle = 0;

        // The player uses the steering input angle and other cars their engine force; both add the
        // slide angle. Flag 16 also subtracts the x offset converted to radians.
        if (car == playerCar) {
            rotationAngle = animTime + car.getSlideAngle();
        } else {
            rotationAngle = car.getEngineForce() + car.getSlideAngle();

            if (car.hasFlag(16)) {
                rotationAngle -= FixedMath.degToRad(car.getOffsetX());
            }
        }

        // Slight width compression when turning
        int samplePosOrScale = FIXED_POINT_SCALE;

        // Past 0.1 rad (6553) the x extent is scaled to 0.85 (55705) before turning; e.g. a 0.45
        // half-width becomes about 0.38.
        if (Math.abs(rotationAngle) > 6553) {
            samplePosOrScale = 55705;
        }
        FixedMatrix tempMatrix = scratchMatrix;
        tempMatrix.setIdentity();
        GameScreen.scaleMatrix(tempMatrix, samplePosOrScale, FIXED_POINT_SCALE, FIXED_POINT_SCALE);
        GameScreen.rotateMatrix(tempMatrix, FixedMath.radToDeg(rotationAngle), 0, FIXED_POINT_SCALE, 0);
        byte localPointIndex = 0;

        while (localPointIndex < 4) {
            GameScreen.transformPoint(tempMatrix, corners[localPointIndex]);
            localPointIndex++;
        }

        // Find quad bounds in local space
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        int zMin = Integer.MAX_VALUE;
        int zMax = Integer.MIN_VALUE;

        int pointId = 0;

        while (pointId < 4) {
            if (corners[pointId][0] < xMin) {
                xMin = corners[pointId][0];
            }
            if (corners[pointId][0] > xMax) {
                xMax = corners[pointId][0];
            }
            if (corners[pointId][2] < zMin) {
                zMin = corners[pointId][2];
            }
            if (corners[pointId][2] > zMax) {
                zMax = corners[pointId][2];
            }
            pointId++;
        }

        // Reset quad to the axis-aligned bounds
        int cornerId = 0;
        corners[cornerId][0] = xMin;
        corners[cornerId][1] = 0;
        corners[cornerId][2] = zMax;
        corners[cornerId][3] = FIXED_POINT_SCALE;

        cornerId = 1;
        corners[cornerId][0] = xMax;
        corners[cornerId][1] = 0;
        corners[cornerId][2] = zMax;
        corners[cornerId][3] = FIXED_POINT_SCALE;

        cornerId = 2;
        corners[cornerId][0] = xMax;
        corners[cornerId][1] = 0;
        corners[cornerId][2] = zMin;
        corners[cornerId][3] = FIXED_POINT_SCALE;

        cornerId = 3;
        corners[cornerId][0] = xMin;
        corners[cornerId][1] = 0;
        corners[cornerId][2] = zMin;
        corners[cornerId][3] = FIXED_POINT_SCALE;

        // Build world transformation (translate, then rotate)
        tempMatrix.setIdentity();
        GameScreen.translateMatrix(tempMatrix, car.getX(), 0, car.getZ());
        GameScreen.rotateMatrix(tempMatrix, FixedMath.radToDeg(positionChangeAngle), 0, FIXED_POINT_SCALE, 0);

        // Transform all 4 corners to world space
        FixedMatrix transformMatrix = tempMatrix;
        byte transformPointId = 0;
        while (transformPointId < 4) {
            int[] currentPoint = corners[transformPointId];
            GameScreen.transformPoint(transformMatrix, currentPoint);
            quad.setVertex(transformPointId, currentPoint);
            transformPointId++;
        }
    }

    /**
     * Starts the chase camera on the given car; mode 1 starts at once and skips the zooms.
     */
    private void startFollowing(RacerCar car, int mode) {
        // Mode 1 skips the wait before phase 1, holds 3000 instead of 1200 and skips the zooms;
        // the look point still blends in and out. Totals: 3600 ticks for mode 0 and 4400 for mode
        // 1. A new call restarts from phase 0.
        chaseStartValue = 806092;
        int phaseDuration = 1000;
        int holdTime = 1200;
        boolean playFx = true;
        if (mode == 1) {
            phaseDuration = 0;
            holdTime = 3000;
            playFx = false;
        }
        chaseDuration = holdTime;
        chaseTarget = car;
        chaseTimer = phaseDuration;
        chasePhase = 0;
        ghostMode = true;
        playEffects = playFx;
    }

    /**
     * Starts the event sequence with the given id.
     */
    private void handleEvent(int eventId) {

        // Events 17 and 19 only start a recovery. Events 31 and 33 use volume 77 (0x4d) instead of
        // 128.
        int sound = -1;
        int releaseOthers = 0;
        int volume = 128;

        switch (eventId) {
            case 14:
                sound = 0xf;
                break;
            case 17:
                playerCar.startRecovery(11);
                break;
            case 19:
                playerCar.startRecovery(12);
                break;
            case 23:
                sound = 0x16;
                releaseOthers = 1;
                break;
            case 25:
                sound = 24;
                releaseOthers = 1;
                break;
            case 27:
                sound = 28;
                break;
            case 31:
                sound = 30;
                releaseOthers = 1;
                volume = 0x4d;
                break;
            case 33:
                sound = 32;
                releaseOthers = 1;
                volume = 0x4d;
                break;
            case 34:
                sound = 35;
                break;
            default:
                break;
        }
        if (sound != -1) {
            playerCar.startSound(sound, volume);
        }

        // Release the other active cars that carry flag 1
        if (releaseOthers != 0) {
            RacerCar[] cars = this.actors;
            for (int index = 0; index < cars.length; index++) {
                RacerCar other;
                if ((other = cars[index]) != playerCar && other.isActive() && other.hasFlag(1)) {
                    cars[index].release();
                }
            }
        }

        // Event 31 also places two cars beside the player's track position
        if (eventId == 31) {
            RaceContext host = this;
            playerCar.setLateral(0);

            int lateralAmplitude = host.playerCar.getSurfaceValue();
            // Track points 340786 (5.2) and 327679 (just under 5.0) past the player's surface
            // value. The cars are created with -22937 and 22937 (±0.35).
            int leftX = host.trackMap.getTrackPoint(lateralAmplitude + 340786);
            int rightX = host.trackMap.getTrackPoint(lateralAmplitude + 327679);
            RacerCar obstacleA;
            (obstacleA = host.createSprite(4, -1, leftX, -22937)).setDirection(4);
            obstacleA.setOffsetX(-51472);

            obstacleA.updatePosition();
            obstacleA.renderModel();
            obstacleA.setAirborne(true);
            RacerCar obstacleB;
            (obstacleB = host.createSprite(4, -1, rightX, 22937)).setDirection(4);
            obstacleB.setOffsetX(102944);

            obstacleB.updatePosition();
            obstacleB.renderModel();
            obstacleB.setAirborne(true);
        }

        autoPilot = true;
        isDragging = false;
        SequencePlayer controller = this.phaseState;
        // The same volume value also becomes the sequence player's speed.
        controller.speed = volume;

        // Starting a sequence drops any follow point left from the previous one.
        this.phaseState.setSequence(eventId, true, false);
        forcedLayer = -1;
    }

    private void tick(int frames) {

        // A frozen player car skips its sprite, view and state update, but the sequence still
        // advances.
        if (!playerCar.isFrozen()) {
            playerCar.updateSprite(frames);
            updateView(frames);
            updateState();
        }
        SequencePlayer player = this.phaseState;

        if (player.isRunning()) {
            player.move(frames);
            if (!player.isRunning()) {
                switch (player.sequenceIndex) {
                    case RACE_ACTION_OVERTAKE:
                    case ACTION_CUTOFF:
                    case ACTION_COLLISION:
                    case ACTION_ERRATIC_MOVE:
                    case ACTION_NUDGE:
                        phaseDelay = 250;
                        break;
                    case RACE_ACTION_BLOCK:
                        phaseDelay = 750;
                        break;
                    case 23:
                    case 25:
                    // Cases 23, 25 and DODGE_RIGHT set isDragging and then fall into endPhase at
                    // once. phaseDelay keeps whatever value it held before.
                    case RACE_ACTION_DODGE_RIGHT:
                        isDragging = true;
                        // falls through
                    default:
                        endPhase();
                        break;
                    // JUMP does not call endPhase. isDragging stays true, so updateCamera keeps
                    // the event path after the sequence stops, and text 139 is shown.
                    case RACE_ACTION_JUMP: {
                        isDragging = true;
                        autoPilot = false;
                        TextBuffer buffer = GameScreen.obtainBuffer();
                        engine.loadText(buffer, 139);
                        showMessage(buffer);
                        GameScreen.releaseBuffer(buffer);
                        break;
                    }
                }
                // This runs after the switch, so the blend in updateCamera divides by the delay
                // the sequence just set (250 or 750). Cases that end at once copy the old
                // phaseDelay.
                phaseDelayMax = phaseDelay;
                return;
            }

            // Frame flag 4 makes the camera follow a point on the track; without it the point is
            // dropped.
            if ((player.getFrameFlags() & 4) == 0) {
                forcedLayer = -1;
                return;
            }

            // The first flagged tick only snapshots the player's track position; advancing starts
            // on the next tick.
            if (forcedLayer == -1) {
                forcedLayer = playerCar.getSurfaceValue();
                return;
            }

            // Advances 2.5 × timeStep per tick; e.g. frames 16 → step 1024 → 2560 added.
            int step = frames << 6;
            int speedX = FixedMath.mul(step, 163840);
            forcedLayer = trackMap.getTrackPoint(forcedLayer + speedX);
            return;
        }

        // Only reached while no sequence runs. Once the delay has expired, phaseDelay stays at or
        // below zero, so endPhase runs again on every later idle tick and must allow repeated
        // calls.
        phaseDelay -= frames;
        if (phaseDelay <= 0) {
            phaseDelay = -1;
            endPhase();
        }
    }

    private void endPhase() {
        autoPilot = false;
        SequencePlayer controller = this.phaseState;
        // BLOCK ends without popHold.
        if (controller.sequenceIndex == RACE_ACTION_BLOCK) {
            return;
        }
        popHold();
    }

    /**
     * Draws a full-screen fade over the current segment of the running sequence.
     */
    private void drawGauge(Graphics gc) {
        SequencePlayer controller = this.phaseState;

        // There is no fade when no segment is current or the segment kind has neither bit 1 nor
        // bit 2.
        int segmentIndex = controller.findSegment();
        if (segmentIndex == -1) {
            return;
        }
        EntityTable controllerSlot = engine.getTargetTable();

        int controllerResult = controller.getFrame();

        int overtakeStateIndex = controller.sequenceIndex;

        int targetKind;

        if (((targetKind = controllerSlot.getTargetKind(overtakeStateIndex, segmentIndex)) & 3) == 0) {
            return;
        }
        int startFrame = controllerSlot.getTargetId(overtakeStateIndex, segmentIndex);
        int endFrame = controllerSlot.getTargetIndex(overtakeStateIndex, segmentIndex);

        // Bit 2 makes the fade reach 0 three frames before the segment's end.
        if ((targetKind & 2) != 0) {
            endFrame -= 3;
        }
        // level runs from 255 at startFrame down to 0 at endFrame and never below 0. E.g. start
        // 10, end 20 and frame 15 give 128, which is grey 0x808080.
        int level = Math.max(0, 255 - (controllerResult - startFrame) * 255 / (endFrame - startFrame));
        int gaugeColor = level << 16 | level << 8 | level;
        int gaugeSize;
        // Bit 1 uses size 64 and sets alpha to 0xFF. Otherwise the size is 96 and alpha stays 0.
        if ((targetKind & 1) != 0) {
            gaugeSize = 64;
            gaugeColor |= 0xFF000000;
        } else {
            gaugeSize = 96;
        }

        GameScreen.drawGaugeBar(gc, gaugeSize, gaugeColor, 0, 0, gaugeX, lastTick);
    }

    /**
     * Camera update: shake, yaw interpolation, speed-based distance, chase camera,
     * event sequence path, track following and zoom.
     */
    private void updateCamera(int frames) {
        // frames << 6 turns the tick count into 16.16 with 1024 ticks ≈ 1.0; e.g. 1000 → 64000 ≈
        // 0.98.
        int timeStep = frames << 6;
        flashTimer -= frames;

        // Decay camera shake
        int shakeRate = frames << 6;

        // shakeTimer starts at 32768 and drops by frames << 6, so a shake lasts 512 ticks.
        // smoothstep fades the magnitude from full at the start to none at the end. Offsets are
        // only rewritten while shakeTimer is positive on entry.
        if (shakeTimer > 0) {
            shakeTimer -= shakeRate;
            shakeTimer = Math.max(0, shakeTimer);
            int shakeValue = FixedMath.smoothstep(0, 32768, shakeTimer);
            shakeValue = FixedMath.mul(shakeValue, shakeStrength);

            for (int axis = 0; axis < 3; ++axis) {
                shakeOffset[axis] = engine.randomRange(-shakeValue, shakeValue);
            }
        }
        int px = playerCar.getX();
        int py = playerCar.getY();
        int pz = playerCar.getZ();
        clampedTarget = baseLevel;

        // Turn toward the target yaw, faster when far off
        int yawDiff = FixedMath.angleDifference(currentAngle, clampedTarget);
        // The rate is 0.7 × 5.09 ≈ 3.57 times the remaining difference per 1.0 of timeStep. E.g.
        // 0.5 rad off with frames 16 (timeStep 1024 ≈ 0.0156) turns about 0.028 rad this tick.
        int interpSpeed = FixedMath.mul(45875, FixedMath.mul(Math.abs(yawDiff), 333772));
        interpSpeed = FixedMath.mul(interpSpeed, timeStep);

        // Use shorter-path interpolation (handle wrap-around for angles near ±180°)
        if (clampedTarget < -102944 && currentAngle > 102944) {
            currentAngle = FixedMath.wrapAngle(currentAngle + interpSpeed);
        } else if (clampedTarget > 102944 && currentAngle < -102944) {
            currentAngle = FixedMath.wrapAngle(currentAngle - interpSpeed);
        } else if (yawDiff > 0) {
            currentAngle = FixedMath.wrapAngle(currentAngle + interpSpeed);
        } else if (yawDiff < 0) {
            currentAngle = FixedMath.wrapAngle(currentAngle - interpSpeed);
        }
        int newAngleDiff = FixedMath.angleDifference(currentAngle, clampedTarget);

        // Snap when direction flipped (overshot protection)
        if (FixedMath.sign(yawDiff) != FixedMath.sign(newAngleDiff)) {
            currentAngle = clampedTarget;
        }
        int interpolatedAngle = currentAngle;

        // Pull the camera back as speed rises
        int speed;
        int pullBack = 0;

        // Pull-back starts above speed 2.5 (163840) and stops growing at 7.5 (491520). pullBack =
        // excess × 0.175 / 5.0, so it ranges from 0 to 0.175; e.g. speed 5.0 gives 0.0875.
        if ((speed = playerCar.getSpeed()) > 163840) {
            int excess = Math.min(speed, 491520) - 163840;
            pullBack = FixedMath.div(FixedMath.mul(excess, 11468), 327680);
        }
        // boostTimer2 keeps at least 0.1 (6553) of pull-back.
        if (boostTimer2 > 0) {
            pullBack = Math.max(6553, pullBack);
        }

        int distance = pullBack;
        int distanceDiff = mapLevel - distance;
        // mapLevel moves toward pullBack by at most 0.3 per 1.0 of timeStep, so the distance never
        // jumps.
        int maxStep = FixedMath.mul(19660, timeStep);
        if (distanceDiff > 0) {
            if (maxStep < distanceDiff) {
                distance = mapLevel - maxStep;
            }
        } else if (distanceDiff < 0) {
            if (-maxStep > distanceDiff) {
                distance = mapLevel + maxStep;
            }
        }
        mapLevel = distance;
        int cosAngle = FixedMath.cos(interpolatedAngle);
        int sinAngle = FixedMath.sin(interpolatedAngle);
        int[] camPosVector = offsetVec;
        // The eye sits distance + 0.72 behind along the camera yaw and 0.32 up. The look point is
        // 1.0 ahead. Both stay relative to the player until added below.
        camPosVector[0] = -FixedMath.mul(cosAngle, distance + 47185);
        camPosVector[1] = 20971;
        camPosVector[2] = -FixedMath.mul(sinAngle, distance + 47185);
        int[] yawVector = angleVec;
        yawVector[0] = FixedMath.mul(cosAngle, 65536);
        yawVector[1] = 0;
        yawVector[2] = FixedMath.mul(sinAngle, 65536);

        if (!autoPilot && !isDragging) {
            if (ghostMode) {
                // Advance the chase camera phases
                chaseTimer -= frames;
                chaseYOffset = STUNT_Y_BASE + chaseTarget.getLaneOffset();
                // Phases: 0 waits out chaseTimer; 1 blends the look point in over 800 while
                // zooming; 2 holds for chaseDuration; 3 blends back over 400 while zooming to 70.0
                // (4587520); 4 waits 200, then ends.
                switch (chasePhase) {
                    case 0:
                        if (chaseTimer <= 0) {
                            if (playEffects) {
                                startZoom(chaseStartValue, 800);
                            }
                            chasePhase = 1;
                            chaseTimer = 800;
                        }
                        break;
                    case 1:
                        if (chaseTimer <= 0) {
                            chasePhase = 2;
                            chaseTimer = chaseDuration;
                        }
                        break;
                    case 2:
                        if (chaseTimer <= 0) {
                            if (playEffects) {
                                startZoom(4587520, 400);
                            }
                            chasePhase = 3;
                            chaseTimer = 400;
                        }
                        break;
                    case 3:
                        if (chaseTimer <= 0) {
                            chasePhase = 4;
                            chaseTimer = 200;
                        }
                        break;
                    case 4:
                        if (chaseTimer <= 0) {
                            ghostMode = false;
                            chaseTarget = null;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (ghostMode) {
                // Blend the look-at point toward the chased car
                RacerCar target = chaseTarget;
                int dx = target.getX() - playerCar.getX();
                int dy = target.getY() - playerCar.getY() + chaseYOffset;
                int dz = target.getZ() - playerCar.getZ();
                int blend;
                int keep;
                // Phase changes run first, so chaseTimer lies in (0, 800] in phase 1 and (0, 400]
                // in phase 3, and the weights stay within 0..1.0. In phase 2 the look point is the
                // chased car plus chaseYOffset, no longer a unit direction.
                if (chasePhase == 1) {
                    blend = FixedMath.div(800 - chaseTimer, 800);
                    keep = 65536 - blend;
                } else if (chasePhase == 3) {
                    keep = FixedMath.div(400 - chaseTimer, 400);
                    blend = 65536 - keep;
                } else if (chasePhase == 2) {
                    blend = 65536;
                    keep = 0;
                } else {
                    blend = 0;
                    keep = 65536;
                }
                yawVector[0] = FixedMath.mul(keep, yawVector[0]) + FixedMath.mul(blend, dx);
                yawVector[1] = FixedMath.mul(keep, yawVector[1]) + FixedMath.mul(blend, dy);
                yawVector[2] = FixedMath.mul(keep, yawVector[2]) + FixedMath.mul(blend, dz);
            }
        } else {
            // Camera path of the event sequence, turned by the player's heading
            int[] eyePoint = scratchPoint;
            int[] lookPoint = scratchDir;

            GameScreen.transformVec(eyePoint, 0);
            eyePoint[3] = 65536;
            GameScreen.transformRelative(rotTransformA, camTransform, eyePoint);
            GameScreen.transformVec(lookPoint, 0);
            lookPoint[3] = 65536;
            GameScreen.transformRelative(hintSprite, camTransform, lookPoint);

            for (int axis = 0; axis < 3; axis++) {
                // 838 is about 0.0128 in 16.16, scaling the path-node coordinates by roughly 1/78.
                eyePoint[axis] = FixedMath.mul(eyePoint[axis], 838);
                lookPoint[axis] = FixedMath.mul(lookPoint[axis], 838);
            }

            int headingCos = FixedMath.cos(baseLevel);
            int headingSin = FixedMath.sin(baseLevel);
            // Rotates the path by the player's heading: x' = sin·x + cos·z and z' = -cos·x +
            // sin·z.
            int pathEyeX = FixedMath.mul(headingSin, eyePoint[0]) + FixedMath.mul(headingCos, eyePoint[2]);
            int pathEyeY = eyePoint[1];
            int pathEyeZ = -FixedMath.mul(headingCos, eyePoint[0]) + FixedMath.mul(headingSin, eyePoint[2]);
            int pathLookX = FixedMath.mul(headingSin, lookPoint[0]) + FixedMath.mul(headingCos, lookPoint[2]);
            int pathLookY = lookPoint[1];
            int pathLookZ = -FixedMath.mul(headingCos, lookPoint[0]) + FixedMath.mul(headingSin, lookPoint[2]);

            // Reached after a sequence ended with a 250 or 750 delay while autoPilot is still set.
            // The blend falls from 1.0 to 0 as phaseDelay counts down; e.g. 125 of 250 gives an
            // even mix.
            if (!phaseState.isRunning() && !isDragging) {
                // Blend back to the normal camera as the delay runs out
                int blend = FixedMath.div(phaseDelay, phaseDelayMax);
                int keep = 65536 - blend;
                camPosVector[0] = FixedMath.mul(pathEyeX, blend) + FixedMath.mul(camPosVector[0], keep);
                camPosVector[1] = FixedMath.mul(pathEyeY, blend) + FixedMath.mul(camPosVector[1], keep);
                camPosVector[2] = FixedMath.mul(pathEyeZ, blend) + FixedMath.mul(camPosVector[2], keep);
                yawVector[0] = FixedMath.mul(pathLookX, blend) + FixedMath.mul(yawVector[0], keep);
                yawVector[1] = FixedMath.mul(pathLookY, blend) + FixedMath.mul(yawVector[1], keep);
                yawVector[2] = FixedMath.mul(pathLookZ, blend) + FixedMath.mul(yawVector[2], keep);
            } else {
                camPosVector[0] = pathEyeX;
                camPosVector[1] = pathEyeY;
                camPosVector[2] = pathEyeZ;
                yawVector[0] = pathLookX;
                yawVector[1] = pathLookY;
                yawVector[2] = pathLookZ;
            }
        }

        // Follow a point on the track instead of the player
        if (forcedLayer != -1) {
            int[] trackPoint = scratchPoint;
            int[] trackDir = scratchDir;

            trackMap.evaluate(forcedLayer, trackPoint, trackDir, null);

            // Keep the horizontal direction only and normalize it
            trackDir[1] = trackDir[2];
            FixedMath.normalize2(trackDir);

            int sideOffset = playerCar.getHeading();

            // Shift sideways along the track's normal
            int shiftX = trackPoint[0] + FixedMath.mul(-trackDir[1], sideOffset);
            int shiftY = trackPoint[1];
            int shiftZ = trackPoint[2] + FixedMath.mul(trackDir[0], sideOffset);

            camPosVector[0] += shiftX;
            camPosVector[1] += shiftY;
            camPosVector[2] += shiftZ;

            yawVector[0] += shiftX;
            yawVector[1] += shiftY;
            yawVector[2] += shiftZ;
        }
        int eyeX = camPosVector[0];
        int eyeY = camPosVector[1];

        int eyeZ = camPosVector[2];
        int lookX = yawVector[0];
        int lookY = yawVector[1];

        int lookZ = yawVector[2];

        // Relative to the player unless following the track
        if (forcedLayer == -1) {
            eyeX += px;
            eyeY += py;
            eyeZ += pz;
            lookX += px;
            lookY += py;
            lookZ += pz;
        }

        // Only the eye is shaken, so the look point stays steady.
        GameScreen.setTransform(bodyMatrix, eyeX + shakeOffset[0], eyeY + shakeOffset[1], eyeZ + shakeOffset[2], lookX, lookY, lookZ);

        // << binds looser than + and -, so each whole player-relative difference, shake included,
        // is multiplied by 8 before it reaches the shadow camera. The look point there gets no
        // shake.
        GameScreen.setTransform(shadowMatrix, eyeX - px + shakeOffset[0] << 3, eyeY - py + shakeOffset[1] << 3, eyeZ - pz + shakeOffset[2] << 3, lookX - px << 3, lookY - py << 3, lookZ - pz << 3);

        // The horizon camera sits at the origin and only takes the viewing direction, with y
        // flipped.
        GameScreen.setTransform(horizonMatrix, 0, 0, 0, eyeX - lookX, -(eyeY - lookY), eyeZ - lookZ);

        // Zoom: ease the field of view toward its target
        if (finished) {
            focusCount += frames;
            int progress = FixedMath.smoothstep(0, fadeDuration, focusCount);

            fgColor = glowBase + FixedMath.mul(bgColor - glowBase, progress);
            GameScreen.setPerspective(currentSprite, fgColor, horizonY, 6553, 4915200);
            GameScreen.setPerspective(camera, fgColor, horizonY, 1920, 208000);
            GameScreen.setPerspective(footerMenu, fgColor, horizonY, 6553, 4915200);
            if (focusCount >= fadeDuration) {
                finished = false;
            }
        }
    }

    /**
     * Starts a camera shake of the given intensity unless one is running.
     */
    private void triggerShake(int intensity) {
        // A running shake is never replaced, even by a stronger one.
        if (shakeTimer > 0) {
            return;  // Already shaking
        }

        // Intensity is clamped to 0..1.0, so shakeStrength is at most 3276 (0.05); e.g. 0.5 gives
        // 1638.
        int clampedValue = Math.min(FIXED_POINT_SCALE, Math.max(0, intensity));
        shakeTimer = 32768;
        shakeStrength = FixedMath.mul(SPEED_SCALE_MISC, clampedValue);
    }

    /**
     * Updates the player car's heading, body bounce, part angles and wheel transforms.
     */
    private void updateView(int frames) {
        int timeStep = frames << 6;
        RacerCar player = playerCar;
        baseLevel = FixedMath.wrapAngle(FixedMath.atan2(player.getVelX(), player.getVelZ()));

        int steerInput = animTime;
        if (sharpTurn) {
            steerInput <<= 2;
        }
        int steerTarget = steerInput;
        // dragMode steers toward a fixed 51472 (π/4), flipped to -π/4 when the side sign is
        // positive.
        if (dragMode) {
            steerTarget = 51472;
            if (player.getSideSign() > 0) {
                steerTarget = -steerTarget;
            }
        }
        int remaining = steerTarget - animTick;
        // Rates are raw units per tick (step = rate × frames). E.g. rate 80 with frames 16 gives
        // 1280, about 0.02 rad. The step is clamped so animTick never passes the target.
        int rate;
        if (sharpTurn) {
            rate = 400;
        } else if (animTick != 0 && !dragMode) {
            rate = 80;
        } else {
            rate = 200;
        }
        if (remaining < 0) {
            rate = -rate;
        }
        int step = FixedMath.mul(rate, frames << 16);
        if (rate > 0 && step > remaining || rate < 0 && step < remaining) {
            step = remaining;
        }
        animTick += step;
        int bodyAngle = animTick + player.getSlideAngle();
        cutoffTarget = FixedMath.wrapAngle(baseLevel + bodyAngle);

        SceneNode[] customPlatformSlot = player.getSprites();
        scratchMatrix.setIdentity();
        GameScreen.orientNode(customPlatformSlot[1], FixedMath.radToDeg(cutoffTarget), 0, 65536, 0);

        // Body bounce from three cosine waves
        this.bouncePhase += FixedMath.mul(frames, player.getSpeed()) << 9;
        int wave = this.bouncePhase;
        int animOffset = FixedMath.mul(FixedMath.mul(FixedMath.cos(wave), FixedMath.cos(wave * 3)), FixedMath.cos(wave / 5)) >> 8;

        int positionModulation;
        // Flag 2048 doubles the bounce. Otherwise the bounce shrinks as speed grip nears 1.0.
        if (player.hasFlag(2048)) {
            positionModulation = FixedMath.mul(animOffset, 131072);
        } else {
            positionModulation = FixedMath.mul(animOffset, 65536 - this.playerCar.getSpeedGrip());
        }

        GameScreen.translateMatrix(scratchMatrix, 0, player.getLaneOffset() + positionModulation << 3, 0);
        GameScreen.rotateMatrix(scratchMatrix, FixedMath.radToDeg(player.getRollSpeed()), FIXED_POINT_SCALE, 0, 0);
        if (!player.isFrozen()) {
            int pitch = player.getPitchSpeed() + player.getTilt();
            GameScreen.rotateMatrix(scratchMatrix, FixedMath.radToDeg(pitch), 0, 0, FIXED_POINT_SCALE);
            ((GroupNode) customPlatformSlot[4]).render(scratchMatrix);
        }

        int prevAngle = this.lastLevel;
        int constantRes;
        // In dragMode this is half the steer angle in degrees, negated, minus 20 × progressScale,
        // clamped to ±50. E.g. animTick π/4 (45°) with progressScale 0 gives -22.5.
        if (dragMode) {
            constantRes = Math.max(-3276800, Math.min(3276800, -(FixedMath.radToDeg(animTick) >> 1) + FixedMath.mul(-progressScale, 1310720)));
        } else {
            // The limit is 30.0 when the side sign is 0, else 15.0. Key 1 raises the value by 100
            // per 1.0 of timeStep and key 2 lowers it. With neither key it returns toward 0
            // without crossing it.
            int limit = this.playerCar.getSideSign() == 0 ? 1966080 : 983040;
            if (isKeyHeld(1)) {
                if ((constantRes = prevAngle + FixedMath.mul(6553600, timeStep)) > limit) {
                    constantRes = limit;
                }
            } else if (isKeyHeld(2)) {
                if ((constantRes = prevAngle - FixedMath.mul(6553600, timeStep)) < -limit) {
                    constantRes = -limit;
                }
            } else if (prevAngle > 0) {
                if ((constantRes = prevAngle - FixedMath.mul(6553600, timeStep)) < 0) {
                    constantRes = 0;
                }
            } else if ((constantRes = prevAngle + FixedMath.mul(6553600, timeStep)) > 0) {
                constantRes = 0;
            }
        }
        GameScreen.applyChildren(constantRes, customPlatformSlot);
        this.lastLevel = constantRes;

        int tiltAngle = -FixedMath.mul(0, Math.min(FixedMath.div(player.getSpeedGrip(), 13107), FIXED_POINT_SCALE));
        int turnAngle = -FixedMath.radToDeg(bodyAngle);

        // scratchMatrix is shared with buildCarQuad and the body transform above, so it is reset
        // before the wheel rotations.
        FixedMatrix wheelMatrix = scratchMatrix;
        wheelMatrix.setIdentity();
        GameScreen.rotateMatrix(wheelMatrix, turnAngle, 0, FIXED_POINT_SCALE, 0);
        GameScreen.rotateMatrix(wheelMatrix, tiltAngle, FIXED_POINT_SCALE, 0, 0);

        pathPanels[0].render(wheelMatrix);
        pathPanels[1].render(wheelMatrix);
    }
}
