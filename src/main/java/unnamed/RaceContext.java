/*
 * Runs one race screen as a state machine in which phase decides what update, paint, handleKeys
 * and advance do. The phases run from multi-frame loading (0 and 2) through setup (1), the intro
 * event (3), banners (4, 7, 11), the countdown (5) and the race (6), then the closing events (8 to
 * 10), a fade (12), the result and retry lists (13, 14) and the hand-off (15). setState enters a
 * phase and runs its entry actions, updateState picks the next phase from the current one, and
 * setSubState queues a phase that update applies once GameScreen.isFinished() returns true. A pool
 * of 20 RacerCar objects is filled by createSprite as track sections come into view and partly
 * released as they leave; updateActors steps the cars, counts laps and sets raceResult. The
 * camera, shake and zoom are rebuilt every frame from the player car and any running event
 * sequence, using static scratch vectors and the shared transform matrix, so the methods that use
 * them must not run interleaved.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class RaceContext extends BaseScene {
  // Sequence ids
  private static final int RACE_ACTION_OVERTAKE = 14;
  /**
   * These ids are compared with phaseState.sequenceIndex in updateEvent and endPhase, while
   * playEvent's switch uses the same numbers as plain literals, so a change to one of these values
   * has to be made in both places.
   */
  private static final int RACE_ACTION_BLOCK = 17;
  private static final int RACE_ACTION_JUMP = 31;
  private static final int RACE_ACTION_DODGE_RIGHT = 33;
  private static final int ACTION_CUTOFF = 26;
  private static final int ACTION_COLLISION = 27;
  private static final int ACTION_ERRATIC_MOVE = 29;
  private static final int ACTION_NUDGE = 36;

  private static final int CHASE_LOOK_HEIGHT = 9830;  // Base height added to the chased car's position
  /**
   * triggerShake multiplies this by the clamped intensity, so the largest random offset per axis
   * is 3276, about 0.05 in 16.16.
   */
  private static final int MAX_SHAKE_STRENGTH = 3276;  // Maximum camera shake strength
  private static final int FIXED_POINT_SCALE = 65536;  // 1.0 in 16.16 fixed point

  /**
   * Shared scratch vectors and matrix reused by all instances. Their contents are only valid
   * until the next call that writes them, so the methods that use them must not overlap.
   */
  private static final int[] offsetVec = new int[4];
  /**
   * angleVec holds the look vector in updateCamera, the tangent in buildShapes and the point to
   * project in computeScreenPos; scratchPoint and scratchDir hold the event rig points and the
   * followed track point in updateCamera.
   */
  private static final int[] angleVec = new int[4];
  private static final int[] scratchPoint = new int[4];
  private static final int[] scratchDir = new int[4];
  /**
   * Being static, one matrix serves every instance; buildCarQuad, updateView and loading step 2
   * each call setIdentity before composing their own transform into it.
   */
  public static final FixedMatrix transform = new FixedMatrix();
  /**
   * computeScreenPos subtracts tileSize and a further 18 from viewHeight to get the row where
   * markers go for cars that project off screen.
   */
  private static int tileSize = 34;
  /**
   * The four gauge point coordinates are copied in initLayout from frame points 0 and 1 of sprite
   * 58, passing through offsetVec.
   */
  private static int gaugePt0X;
  private static int gaugePt0Y;
  private static int gaugePt1X;
  private static int gaugePt1Y;
  /**
   * viewBottom is set equal to viewHeight in the constructor; it is the projection height for
   * computeScreenPos, the lower clamp for markers and the bottom of the fade rectangle.
   */
  private static int viewBottom;
  private static int gasLimit = 65;
  /**
   * halfViewWidthA and halfViewWidthB are both set to half of viewWidth in initLayout.
   */
  private static int halfViewWidthA;
  private static int brakeLimit = 50;
  private static int steerLimit = 65;
  private static int halfViewWidthB;
  private static int speedCap = 1310720;
  private static int accelRate = 212321;
  private static int decelRate = 154415;
  private static int gaugeWidth = 84;
  private static int gaugeStep = 5;
  /**
   * Set by fireShot when a drift pays out a boost, and cleared by resetRun and whenever the boost
   * key requests a new boost; isSuperBoost exposes it.
   */
  private boolean superBoost;
  /**
   * The view fields are static, so all instances share the layout that the last constructor
   * computed from the display size.
   */
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static int viewCenterX;
  /**
   * aspectRatio is viewWidth divided by viewHeight as 16.16; every setProjection call passes it,
   * so zooming changes only the field of view and keeps the ratio.
   */
  private static int aspectRatio;
  /**
   * phase selects the work of update, paint, handleKeys and advance; setState writes it before
   * running the entry actions, and isDone reports phase 6.
   */
  private int phase;
  /**
   * A phase queued by setSubState, or -1 for none. While it is set, update does nothing else each
   * frame until GameScreen.isFinished() returns true, then clears it and calls setState with it.
   */
  private int pendingState;
  /**
   * isCrashed is set in recordResults only for a mode 7 career win whose combo cell was not yet
   * done; update's phase 15 then shows screen 22.
   */
  private boolean isCrashed = false;
  /**
   * recordBroken is set in recordResults when marking the combo cell makes its group done; phase
   * 15 then shows screen 23 instead of 21.
   */
  private boolean recordBroken = false;
  /**
   * moveState 0 means no pause menu; 1 is the main menu, 2 and 3 are grid views, 4 is the options
   * list, and 5 and 6 ask for confirmation. setMoveState applies the soft keys and list layout for
   * each.
   */
  private int moveState;
  /**
   * currentLevel is the tutorial step in mode 8, written last by setTutorialStep; 0 means no step
   * has started, and advance shows the hint bar only while it is above 0.
   */
  private int currentLevel;
  /**
   * Set when the boost key is used at tutorial step 7 and cleared when that step starts;
   * checkFinish reads it.
   */
  private boolean tutorialActionDone;
  /**
   * cursorIndex selects the row in menuItems or menuItemsB and wraps at both ends in handleKeys.
   */
  private int cursorIndex;
  /**
   * Both menus are built when the pause menu opens from the closed state (see setMoveState); the
   * values are item ids that handleKeys switches on and paint draws as labels.
   */
  private short[] menuItems;
  private short[] menuItemsB;
  /**
   * The three cameras are created at loading step 1 and dropped by setState(0); paintScene tests
   * camera for null, so no 3D view is drawn between those points.
   */
  private Camera camera;
  private FixedMatrix bodyMatrix;
  /**
   * viewProjMatrix is recomputed in paintScene from camera and bodyMatrix and read by
   * computeScreenPos, so screen markers use the projection of the frame just drawn.
   */
  private FixedMatrix viewProjMatrix;
  /**
   * focusItem is the root group with one child per track section; itemList holds the same section
   * groups by index so updateVisibility can show or hide them.
   */
  private GroupNode focusItem;
  private GroupNode[] itemList;
  private Camera carCamera;
  private FixedMatrix carCameraMatrix;
  private Camera skyCamera;
  private FixedMatrix skyCameraMatrix;
  /**
   * horizon groups the scaled backdrop model loaded at step 8; paintScene renders it first, with
   * skyCamera.
   */
  private SceneNode horizon;
  private EmptyObject3D sharedAppearance;
  /**
   * Index 0 of levelScores and particleEffects is the player's side group and index 1 the first
   * different side group found among the opponents; loadSprites uses them, with the shared group
   * 40, to pick each car model's appearance.
   */
  private EmptyObject3D[] particleEffects;
  private int[] levelScores;
  /**
   * trackId is read from the screen's item kind; paintScene also passes it to setColor for the
   * band filled behind the 3D view.
   */
  private int trackId;
  /**
   * The three rows are event sequence ids chosen by race mode in setState(1): faction plays on
   * entering phase 3, nextLayoutRow on phase 8 and exitLayoutRow on phases 9 and 10.
   */
  private byte faction;
  private byte nextLayoutRow;
  private byte exitLayoutRow;
  /**
   * state2 is the race mode read from the screen at construction; most mode-specific branches in
   * this class test it.
   */
  private int state2;
  /**
   * layerCount is the number of track sections read at loading step 2; it sizes itemList and
   * sectorBounds and bounds the visibility loop.
   */
  private byte layerCount;
  /**
   * Bit 1 of flags counts a lap when a car's track position wraps past the spline end; bit 2 makes
   * an open route from the type 36 segment to the type 37 segment with a single lap.
   */
  private byte flags;
  /**
   * anchorA and finishDistance are positions along trackMap; lastFocus and finishSection are the
   * ids of the sections containing them, found in setState(1) and used by updateVisibility to
   * place the type 35 sprite.
   */
  private int anchorA;
  private int lastFocus;
  private int finishDistance;
  private int finishSection;
  /**
   * mapDisplay and mapTransform are built by buildShapes; updateHud moves the map every frame and
   * paintMap draws it inside the clip square.
   */
  private Bone mapDisplay;
  private AffineMatrix mapTransform;
  /**
   * In mode 5, checkpointIndices lists the type 39 segment indices in track order; checkpointTimes
   * keeps the player's recorded value per checkpoint, activeSlots the same values in the order
   * reached, and checkpointCount how many have been passed.
   */
  private int[] checkpointIndices;
  private int[] checkpointTimes;
  private int[] activeSlots;
  private int checkpointCount;
  private int baseLevel;  // Heading of the player car
  private int bodyYaw;  // Yaw of the player car's body
  private int currentAngle;  // Current camera yaw
  private int clampedTarget;  // Target camera yaw for interpolation
  private int mapLevel;  // Extra camera distance that grows with speed
  private int lastLevel;  // Last value applied to the car's parts
  private SceneNode leftMirror;
  private SceneNode rightMirror;
  private GroupNode hiddenPart;
  /**
   * hornController is created when createSprite builds the player car and loops sequence 8;
   * getTimerValue reads its position.
   */
  private SequencePlayer hornController;
  /**
   * Each side has a panel group holding a front and a rear light node, each with its own
   * SequencePlayer; updateView gives both panels the same turn matrix.
   */
  private GroupNode[] pathPanels = new GroupNode[2];
  private SceneNode[] frontLights = new SceneNode[2];
  private SceneNode[] rearLights = new SceneNode[2];
  private SequencePlayer[] pathSprites = new SequencePlayer[2];
  private SequencePlayer[] rearLightPlayers = new SequencePlayer[2];
  private SceneNode fogLight;
  private SceneNode dashLamp;
  private SequencePlayer hornSound;
  private SceneNode frameC;
  private SceneNode lockNodeB;
  private SequencePlayer skidSound;
  private SequencePlayer lockPlayerB;
  /**
   * A pool of five pickup nodes, each paired with the SequencePlayer at the same index;
   * spawnEffect takes the first pair whose player is not running.
   */
  private SceneNode[] pickupNodes;
  private SequencePlayer[] borderSprites;
  /**
   * effectCooldown is set to 200 after each spawn, and spawnEffect does nothing while it is
   * positive.
   */
  private int effectCooldown;
  /**
   * Four-vertex shapes that buildCarQuad can fill with a car's ground quad.
   */
  private Collision carQuadA = new Collision(4);
  private Collision carQuadB = new Collision(4);
  /**
   * shakeOffset is added to the eye point of the world and car camera matrices in updateCamera;
   * resetState zeroes it.
   */
  private int[] shakeOffset = {0, 0, 0};
  private RacerCar playerCar;
  /**
   * actors is the fixed pool of 20 cars created in the constructor, which calls setMode with each
   * car's index; paintScene indexes this array by getMode to reach a car's nodes.
   */
  private RacerCar[] actors;
  /**
   * allCars receives the pool in reverse order in setState(1) and is then sorted by track position
   * in sortByPriority; opponents holds the racing cars, ranked by sortByPosition.
   */
  private RacerCar[] allCars;
  private RacerCar[] opponents;
  /**
   * Recomputed by every updateActors call: firstActor and nearestBehind are the nearest flag 4
   * cars ahead and behind, settledAhead and settledBehind the nearest racing cars ahead and
   * behind, by getSideDist.
   */
  private RacerCar firstActor;
  private RacerCar nearestBehind;
  private RacerCar settledAhead;
  private RacerCar settledBehind;
  /**
   * boostLevel starts at 6553600 (100.0) in setState(1) and tutorial steps 1 and 7; a held boost
   * drains it in updateOverlay, and the boost key needs more than 1310720 (20.0).
   */
  private int boostLevel;
  private boolean crashed;
  private boolean zoomActive;  // True while a zoom runs
  private int bgColor;  // Field of view at the end of a zoom
  private int fadeDuration;  // Zoom duration
  private int focusCount;  // Elapsed zoom time
  /**
   * Starts at 4587520 (70.0 in 16.16), the value the cameras are created with and the one the
   * chase camera and beginFade zoom back to.
   */
  private int fgColor = 4587520;  // Field of view handed to the cameras
  private int glowBase;  // Field of view at the start of a zoom
  /**
   * minDistance is the player's shortest lap block so far, -1 while no lap has been completed;
   * recordResults saves it as a best value.
   */
  private int minDistance;
  /**
   * maxLevel is the lap count read from screen.getPlayerSlot() and forced to 1 for an open route;
   * shown laps are clamped to it and a car reaching it is finished.
   */
  private byte maxLevel;
  /**
   * lapBannerTimer shows lastLapTime for 1000 or 1500 after each player lap in modes 0 and 2, and
   * the race result waits in updateOverlay until it has run out.
   */
  private int lapBannerTimer;
  private int lastLapTime;
  /**
   * peakDamage is the largest drift hold that fireShot has paid out; recordResults saves it with
   * setBestSpeed.
   */
  private int peakDamage;
  private SplinePath trackMap;
  /**
   * sectorBounds holds each section's axis-aligned rectangle in world x and z, built from its four
   * transformed corners, for findZoneAt.
   */
  private Zone[] sectorBounds;
  /**
   * The segment arrays are parallel and indexed by segment: the two values from projectPoint, the
   * x shift, the section id, the type and whether a type 4 or 5 segment has spawned.
   */
  private int[] segmentOffsets;
  private int[] segmentPositions;
  private short[] segmentShiftX;
  private short[] segmentSections;
  private byte[] segmentTypes;
  private boolean[] segmentFlags;
  /**
   * timeLimit is the screen's current time times 1000, set in setState(1) only in mode 3.
   */
  private int timeLimit;
  private int animTick;  // Smoothed steering angle
  private int steerInput;  // Steering input angle
  private int bouncePhase;  // Phase of the body bounce, advanced by speed
  private int hitX;
  /**
   * These values are read from the engine in setState(1); frictionCoeff is 1.0 divided by
   * tileCountX in 16.16.
   */
  private int tileCountX;
  private int frictionCoeff;
  private int accelInput;
  private int raceTimer;
  private int brakeInput;
  private int tileBaseY;
  private int scrollLimit;
  /**
   * levelOffsets and thresholdsStep are built in setState(1) from the player car's bounds, one
   * entry per level of getCurrentKind().
   */
  private int[] levelOffsets;
  private int[] thresholdsStep;
  private int lastTileId;
  /**
   * The lock fields track the car passed to start(): pitStage 0 is idle, 1 started and 2 running;
   * lockTimer starts at 2000 and lockProgress at 0.
   */
  private RacerCar lockTarget;
  private int lockTimer;
  private int lockProgress;
  private int pitStage;
  /**
   * steerKeys bit 1 comes from key mask 32784 and bit 2 from 65600 in handleKeys; isSteering needs
   * exactly one of them set.
   */
  private int steerKeys;
  /**
   * actionCodes is the briefing row list chosen by race mode in setState(0), and actionBuffers
   * holds the formatted best value shown beside each row.
   */
  private short[] actionCodes;
  private CompactString[] actionBuffers;
  /**
   * kills sums every drift hold that fireShot pays out during the run and appears as a result row.
   */
  private int kills;
  private int pickupY;
  /**
   * quadBuffer is static scratch used for the section corners at loading step 2 and for the car
   * corners in buildCarQuad.
   */
  private static int[][] quadBuffer = new int[4][4];
  private int rivalCount;  // While positive, keeps a minimum camera distance
  /**
   * bonusScore counts showLabel calls; in mode 3 the race is won once it equals takedownTarget.
   */
  private short bonusScore;
  /**
   * scorePopupTimer is set to 1530 when a score is added and counts down in advance; paint shows
   * footerText in mode 4 while it is positive.
   */
  private int scorePopupTimer;
  /**
   * baseY is the mode 4 score, summed from getVehicleCost in scoreObstacleHit and compared with
   * the screen's current time at the finish.
   */
  private short baseY;
  private CompactString footerText;
  private int tricksDone;
  /**
   * markerSpan is twice the width of frame 0 of sprite 63, computed in the constructor.
   */
  private static int markerSpan;
  private RacerCar[] rivalCars = new RacerCar[4];
  /**
   * elapsedMillis is tested as a bit mask against each stage entry's mask in advanceLoad; loading
   * step 2 sets it to 64.
   */
  private long elapsedMillis;
  /**
   * animTime is the wait before the next preload step; advanceLoad resets it to 64 after each
   * step.
   */
  private int animTime;
  private int preloadIndex;
  /**
   * loadStep is the loading step run by update in phases 0 and 2; the -1 written by setState(0) is
   * turned into 0 by the default branch.
   */
  private int loadStep;
  /**
   * animStart is the boost charge count chosen at loading step 5; it picks the hit model in
   * loadSprites, and the boost key and status bar act only while it is above 0.
   */
  private int animStart;
  /**
   * spriteFrames holds three model nodes per car index; rows stay null for cars whose side group
   * is neither the shared one nor one of the two loaded.
   */
  private SceneNode[][] spriteFrames;
  private SceneNode leftIndicator;
  private SceneNode glowSprite;
  private SceneNode normalFrame;
  private SceneNode altFrame;
  private SceneNode brakeLight2;
  private SceneNode hitFrame;
  /**
   * lastInput is the view index set by selectView, -1 for none; paintScene draws dashboardNode
   * only when it is not -1, and advance reads 0 and 1 for the HUD slide.
   */
  private byte lastInput = -1;
  /**
   * modeController plays the countdown animation of phase 5; the phase ends when it stops playing.
   */
  private Animator modeController;
  private int introTimer;
  /**
   * dashboardNode holds the gauge group and its three parts; it is hidden at loading step 8 and
   * again on entering phase 5.
   */
  private SceneNode dashboardNode;
  private SceneNode gaugeNode;
  private SceneNode[] gaugeParts;
  // Quad extents (min x, min z, max x, max z) per car type
  private static final int[] type11Extents = new int[] {-29491, -9830, 29491, 9830};
  private static final int[] type12Extents = {-9830, -9830, 9830, 9830};
  private static final int[] defaultExtents = {-22937, -16384, 22937, 16384};
  private RacerCar chaseTarget;  // Car the camera looks at
  private boolean ghostMode;  // True while the chase camera runs
  private int chasePhase;  // Current phase of the chase camera (0-4)
  private int chaseTimer;  // Phase countdown
  private int chaseYOffset = CHASE_LOOK_HEIGHT;  // Height offset of the look-at point
  private int chaseDuration;  // Duration of the hold phase
  private int chaseStartValue = 806092;  // Field of view to zoom to
  /**
   * flashTimer is set to 1000 by addRivalCar and by checkpoints and counts down in updateCamera.
   */
  private int flashTimer;
  private boolean playEffects;  // Whether the chase camera zooms
  private boolean autoPilot;  // True while an event sequence drives the camera
  private boolean isDragging;  // Keeps the camera on the event path
  private int phaseDelay;  // Countdown after a sequence before the camera returns
  private int phaseDelayMax;  // Starting value of that countdown, used for blending
  /**
   * eventRig is the loaded sprite whose nodes 10 and 11 give the eye and look points of event
   * sequences; phaseState plays those sequences with the rig as its listener.
   */
  private SceneNode eventRig;
  private SceneNode eventEyeNode;
  private SceneNode eventLookNode;
  private SequencePlayer phaseState;  // Event sequence player
  private int forcedLayer;  // Track position the camera follows, or -1
  private int shakeTimer;  // Camera shake countdown
  private int shakeStrength;  // Camera shake magnitude
  /**
   * hasTriggeredSpin is cleared by clearRedraw and by setState(1).
   */
  private boolean hasTriggeredSpin;
  private static final int[] gearRatios = {0, 78643, 110100, 141557};
  /**
   * maxTiles, from the screen's item value, scales the random timers set in setState(1); 0 or less
   * skips them and sets blinkFlags to 3.
   */
  private int maxTiles;
  /**
   * specialCarLimit caps how many special-mode cars createSprite builds, compared with
   * specialCarCount.
   */
  private int specialCarLimit;
  private int scaleFactor;
  /**
   * blinkFlags starts from the screen's flag B, is forced to 3 in mode 4 and by some tutorial
   * steps, and gains bits 1 and 2 when a type 4 or 5 car spawns in mode 3.
   */
  private int blinkFlags;
  /**
   * The oil and sand timers are random values scaled by scaleFactor in setState(1).
   */
  private int oilTimerA;
  private int oilTimerB;
  private int sandTimerA;
  private int sandTimerB;
  private int sandTimerC;
  private int sandTimerD;
  /**
   * Set by updateActors when a flag 1 car sits within 2.0 of 19.0 ahead of the player or within
   * 2.0 of 7.0 behind.
   */
  private boolean carAheadInRange;
  private boolean carBehindInRange;
  private int lastEventId;
  private int burstMin;
  private int burstMax;
  /**
   * takedownTarget counts the segments of type 4 or 5 on the loaded track.
   */
  private int takedownTarget;
  /**
   * The three counters change only through their public increase and decrease methods.
   */
  private int specialCarCount;
  private int holdCount;
  private int animLocks;
  private int pauseTicks;
  /**
   * mapOffsetA, mapOffsetB and clipSize place the square clip of the overview map; buildShapes
   * computes them.
   */
  private static int mapOffsetA;
  private static int mapOffsetB;
  private static int clipSize;
  /**
   * chargeA and arcX are HUD slide values; advance moves chargeA down to 0 when it is positive and
   * arcX up to 0 when it is negative.
   */
  private int chargeA;
  private int arcX;
  /**
   * The three rectangles are x, y, width and height, laid out in initLayout from sprites 58, 52
   * and 57 with a shared origin.
   */
  private int[] gaugeOffsets = new int[4];
  private int[] buttonRect = new int[4];
  private int[] toggleRect = new int[4];
  /**
   * roundTimer cycles through 4000 while no menu is open; mode 0 shows the lap in the lower half
   * of the cycle and the place in the upper half.
   */
  private int roundTimer = 4000;
  private static int infoX;
  private static int infoY;
  private static int infoBarWidth;
  /**
   * redrawFlags is the set of HUD parts paint draws: bit 1 the race time, 2 the status bar, 4
   * speed and map, 256 the lap, 512 the place and 1<<19 the tutorial hint.
   */
  private int redrawFlags;
  /**
   * statusBar loops sequence 53 and is drawn at infoX, infoY while bit 2 is set.
   */
  private Animator statusBar;
  /**
   * burstShots is a countdown that keeps the status bar visible while positive.
   */
  private int burstShots;
  /**
   * focusFlags is whichever of the lap bit (256) and place bit (512) the race mode shows, or 0.
   */
  private int focusFlags;
  /**
   * cmdBuffer holds the message shown in the middle of the view while commandTimer is positive.
   */
  private CompactString cmdBuffer;
  private int commandTimer;
  /**
   * popupState drives the popup in advance: 1 holds for 300, 2 sinks for 1500, 3 speeds away for
   * 400, and 0 is off.
   */
  private int popupState;
  private int powerTicks;
  /**
   * boostCharge is the value the popup shows, added to by queueJump while the target repeats;
   * jumpY is that target, and jumpPower and jumpAccel the popup's motion.
   */
  private int boostCharge;
  private int jumpPower;
  private int jumpAccel;
  private int jumpY;
  /**
   * hasTimeWarning is true while a drift runs; the fire key ends it through fireShot, which pays
   * out the hold time.
   */
  private boolean hasTimeWarning;
  private int pendingTimeout = -1;
  /**
   * replayDir is a random -1 or 1 chosen when a drift starts, countdownLeft holds the steering
   * keys off for 800, and progressScale feeds the drag counter-steer in updateView.
   */
  private int replayCountdown;
  private int countdownLeft;
  private int progressScale;
  private int replayDir;
  /**
   * turnLeft and turnRight are read from key masks 0x8010 and 0x10040 during a drift once
   * countdownLeft has run out.
   */
  private boolean turnLeft;
  private boolean turnRight;
  private boolean steerCentred;
  /**
   * heldTicks is the drift hold time shifted left by 12.
   */
  private int heldTicks;
  /**
   * dragMode is set by the fire key at speed when boostBudget exceeds 25.0 and ended by beginFade;
   * isBoosting reports it.
   */
  private boolean dragMode;
  private boolean sharpTurn;  // Quadruples the steering target and speeds up steering
  private boolean touchedWall;
  private boolean contactFlag;
  private int fadeTicks = -1;
  /**
   * boostBudget starts at 6553600 (100.0); starting a drag needs more than 1638400 (25.0).
   */
  private int boostBudget = 6553600;
  /**
   * gaugeMinValue is 1.0 divided by 100.0 in 16.16, set in the constructor.
   */
  private int gaugeMinValue;
  /**
   * raceResult 0 keeps the race going; updateState turns 1 into phase 8 and 2 into screen 28.
   */
  private int raceResult;
  /**
   * currentPhase is the banner step: 0 slides down, 1 slides in from the left, 2 waits for a key,
   * 3 slides out to the left and 4 slides up and ends the banner.
   */
  private int currentPhase;
  /**
   * menuData holds the banner items as pairs of icon kind and text id; menuIndex is the item
   * shown, and cellWidth is its current page out of pageTotal, with linesPerPage lines on each.
   */
  private short[][] menuData;
  private int menuIndex;
  private int menuCount;
  private int cellWidth;
  private int pageTotal;
  private int linesPerPage;
  /**
   * itemHeight is the banner height in pixels, while bannerX, bannerY and bannerHeight are 16.16
   * values.
   */
  private int itemHeight;
  private int bannerX;
  private int bannerY;
  private int bannerHeight;
  /**
   * cellKind is the icon kind of the shown banner item; kind 11 loops, any other first plays intro
   * sequence 37, and cellKind becomes 36 when the slide-out sequence plays.
   */
  private int cellKind;
  /**
   * inputState is created once by loadMenu and reused for every banner.
   */
  private Animator inputState;
  /**
   * symbolLimit is set in the static block and passed as the frame of the tutorial guide car.
   */
  private static final int symbolLimit;
  /**
   * tutorialReady is set by setStateTimeout when the current step's goal is met and cleared by
   * several setTutorialStep cases; tutorialTimer then counts down to the next step.
   */
  private boolean tutorialReady;
  private int tutorialTimer;
  /**
   * guideCar is created at tutorial step 6 and read by update at that step and by setStateTimeout.
   */
  private RacerCar guideCar;
  /**
   * activeText is the hint text shown, -1 for none; pendingText waits while the bar slides out,
   * hintOffset is the bar's top in 16.16 and hintState its slide state.
   */
  private int activeText;
  private int hintOffset;
  private int hintState;
  private int pendingText;
  /**
   * listSelection is the title label and levelLayouts the label and value pairs of the result
   * list; recordResults sets both.
   */
  private int listSelection;
  private int[][] levelLayouts;

  /**
   * Returns true only in phase 6, the running race; loading, closing, result and hand-off phases
   * all give false.
   */
  public final boolean isDone() {
    return this.phase == 6;
  }

  public final int getRaceMode() {
    return this.state2;
  }

  public final byte getFlags() {
    return this.flags;
  }

  public final int getSteerInput() {
    return this.steerInput;
  }

  /**
   * Begins a lock-on at pitStage 1 with a 2000 timer and progress 0, shows the first lock marker
   * and loops sequence 10 on its player; clearTarget undoes all of this.
   */
  public final void start(RacerCar target) {
    this.lockTarget = target;
    this.pitStage = 1;
    this.lockTimer = 2000;
    this.lockProgress = 0;
    this.frameC.setVisible(true);
    this.skidSound.setSequence(10, true, true);
  }

  public final void clearTarget() {
    // This must be checked before the reset below, because the reset zeroes pitStage and
    // lockProgress.
    if (this.state2 == 8
        && this.currentLevel == 6
        && this.pitStage == 2
        && this.lockProgress > 0) {
      // In the mode 8 tutorial at step 6, a lock that was running and had made progress counts as
      // the step's goal.
      this.setStateTimeout();
    }

    // Both markers are hidden and both players stopped even when no lock was active.
    this.lockTarget = null;
    this.pitStage = 0;
    this.lockTimer = 0;
    this.lockProgress = 0;
    this.frameC.setVisible(false);
    this.lockNodeB.setVisible(false);
    this.skidSound.stop(false);
    this.lockPlayerB.stop(false);
  }

  public final boolean isActive() {
    return this.pitStage != 0;
  }

  public final boolean isRunning() {
    return this.pitStage == 2;
  }

  public final boolean isSuperBoost() {
    return this.superBoost;
  }

  public final boolean isBoosting() {
    return this.dragMode;
  }

  // True when the given side bit (1 or 2) is set and the other one is not.
  public final boolean isSteering(int flag) {
    // Example: steerKeys 1 gives true for flag 1 and false for flag 2; steerKeys 3, with both
    // sides held, gives false for both, so updateView eases the wheel angle back to 0.
    int other = flag == 1 ? 2 : 1;
    return (this.steerKeys & flag) != 0 && (this.steerKeys & other) == 0;
  }

  /**
   * Starts the full chase camera on the car and a 1000 flash, then stores the car in the first
   * free of four slots. Slots and count change together only below four: a fifth car still gets
   * the chase but is neither stored nor counted.
   */
  public final void addRivalCar(RacerCar car) {
    this.startFollowing(car, 0);
    this.flashTimer = 1000;
    if (this.rivalCount < 4) {
      for (int i = 0; i < 4; ++i) {
        // The first empty slot is filled, so a slot freed by removeRivalCar is reused.
        if (this.rivalCars[i] == null) {
          this.rivalCars[i] = car;
          break;
        }
      }

      ++this.rivalCount;
    }
  }

  /**
   * Clears the first slot holding the car and lowers rivalCount; a car that was never stored
   * leaves the count unchanged. While the count is positive updateCamera keeps a minimum
   * pull-back.
   */
  public final void removeRivalCar(RacerCar car) {
    for (int i = 0; i < 4; ++i) {
      if (this.rivalCars[i] == car) {
        this.rivalCars[i] = null;
        --this.rivalCount;
        break;
      }
    }
  }

  /**
   * Returns the live slot array, which can hold null entries where cars were removed.
   */
  public final RacerCar[] getRivalCars() {
    return this.rivalCars;
  }

  public RaceContext(GameScreen screen) {
    // The screen supplies race mode, lap count, item kind and the selected item's flags;
    // getItemKind is read again at loading step 2 to open the track stream.
    super(screen);
    this.pendingState = -1;
    this.state2 = screen.getRaceMode();
    this.maxLevel = screen.getPlayerSlot();
    this.trackId = screen.getItemKind();
    this.flags = screen.getItemFlag(screen.getSelectedIndex());
    this.gaugeMinValue = FixedMath.div(65536, 6553600);
    // The spline is created here and filled at loading step 2; setState(0) and step 2 reset it
    // before each load.
    this.trackMap = new SplinePath();
    GameScreen.setOverlay(false);
    // Fills a fixed pool of 20 cars, each told its own index. allCars is sized to match so it
    // can hold any subset of the pool.
    if (this.actors == null) {
      RacerCar[] cars = new RacerCar[20];
      for (int i = 0; i < 20; ++i) {
        cars[i] = new RacerCar(this);
        cars[i].setMode(i);
      }
      this.actors = cars;
      this.allCars = new RacerCar[20];
    }

    // The view geometry is static; 18 pixels at the bottom are left out of the 3D view, so a 240
    // by 320 display gives viewHeight 302, viewCenterX 120 and viewBottom 302.
    viewX = 0;
    viewY = 0;
    viewWidth = ((Displayable) this.engine).getWidth();
    viewHeight = ((Displayable) this.engine).getHeight() - 18;
    aspectRatio = FixedMath.div(viewWidth, viewHeight);
    viewCenterX = 0 + (viewWidth >> 1);
    viewBottom = viewHeight;
    // initLayout reads state2 and viewWidth, so it must run after both are set.
    this.initLayout();
    markerSpan = SpriteData.getFrameWidth(63, 0) << 1;
    GameScreen.setAmbientLevel(394758);
  }

  /**
   * Whatever mode is passed, entering closes the pause menu and restarts loading from the first
   * step.
   */
  public final void enter(int mode) {
    this.setMoveState(0);
    this.setState(0);
  }

  private final void updateSprites() {
    // Only cars that are in use and are not the player are drawn.
    for (int i = 0; i < this.actors.length; ++i) {
      RacerCar car;
      if ((car = this.actors[i]).isInUse() && !car.isPlayer()) {
        car.renderModel();
      }
    }
  }

  // Loads at most one pending image per step; loading progress runs from 40 to 50.
  private boolean advanceLoad(int elapsed) {
    // Each call either counts animTime down by elapsed or, once it is 0 or below, runs one step
    // and waits 64 again, so steps come about every 64 time units however often update runs.
    ResourceCache resources = this.engine.getResources();
    if (this.animTime <= 0) {
      int loaded = 0;

      // loaded counts only successful loads, so entries whose mask shares no bit with
      // elapsedMillis are skipped within the same step; the loop stops at one load, a failed load
      // or the end of the table.
      while (loaded < 1 && this.preloadIndex < this.engine.stageCount) {
        int entry = this.preloadIndex << 1;
        // Each stage entry takes two longs in the table: the image id, then the mask tested
        // against elapsedMillis.
        int imageId = (int) GameScreen.stageTable[entry];
        long mask = GameScreen.stageTable[entry + 1];
        boolean retry = false;
        if ((mask & this.elapsedMillis) != 0L) {
          if (SpriteData.loadImage(resources, imageId)) {
            ++loaded;
          } else {
            retry = true;
          }
        }

        // A failed load leaves preloadIndex on the same entry and ends this step, so that image is
        // attempted again at the next one.
        if (!retry) {
          ++this.preloadIndex;
        } else {
          break;
        }

        // Progress is 40 plus a tenth of the share passed: with stageCount 20 and preloadIndex 10
        // it is 45, and it reaches 50 only when every entry has been passed.
        this.state = 40 + 10 * this.preloadIndex / this.engine.stageCount;
      }

      this.animTime = 64;
    } else {
      this.animTime -= elapsed;
    }

    // True once the cursor has passed the last entry, which update's step 4 waits for.
    return this.state == 50;
  }

  /**
   * Runs in setState(1) and on entering phases 8 to 10: ends drift and drag, clears shake and
   * steering, refreshes the body transforms with a zero step, and hides the mirrors, hidden part,
   * lights and lock markers.
   */
  private void resetState() {
    this.hasTimeWarning = false;
    this.dragMode = false;
    this.fadeTicks = -1;
    this.pendingTimeout = -1;
    GameScreen.fillInts(this.shakeOffset, 0);
    this.shakeTimer = 0;
    this.burstShots = 0;
    this.steerInput = 0;
    this.hitX = 0;
    this.mapLevel = this.baseLevel;
    this.lastLevel = 0;
    this.steerKeys = 0;
    // updateView with 0 frames recomputes the heading and body matrices without advancing
    // steering, bounce or wheel angles.
    this.updateView(0);
    this.playerCar.markCrashed();
    // Frame 0 is the one paintScene also gives nearby or chased flag 1 cars.
    GameScreen.setCameraMode(0, this.playerCar.getSprites());
    this.leftMirror.setVisible(false);
    this.rightMirror.setVisible(false);
    if (this.hiddenPart != null) {
      this.hiddenPart.setVisible(false);
    }

    this.pathSprites[1].stop(false);
    this.pathSprites[0].stop(false);
    this.frontLights[1].setVisible(false);
    this.frontLights[0].setVisible(false);
    this.rearLightPlayers[1].stop(false);
    this.rearLightPlayers[0].stop(false);
    this.rearLights[1].setVisible(false);
    this.rearLights[0].setVisible(false);
    this.fogLight.setVisible(false);
    this.dashLamp.setVisible(false);
    this.frameC.setVisible(false);
    this.lockNodeB.setVisible(false);
  }

  /**
   * Runs at loading step 5 after animStart is chosen: picks the appearance groups, loads the
   * shared HUD models and loads three models for each car index.
   */
  private final void loadSprites() {
    GameScreen screen = this.engine;
    ResourceCache resources = screen.getResources();
    this.levelScores = new int[2];
    this.particleEffects = new EmptyObject3D[2];
    short playerGroup = screen.getSideId(screen.getCurrentIndex());
    EmptyObject3D playerEffect = resources.getGroup(playerGroup);
    EmptyObject3D sharedEffect = resources.getGroup(40);
    this.levelScores[0] = playerGroup;
    this.particleEffects[0] = playerEffect;
    this.sharedAppearance = sharedEffect;
    int[] opponents;
    int length = (opponents = screen.getCurrentTriggers()).length;

    for (int i = 0; i < length; ++i) {
      // Only the first opponent whose side differs from the player's fills slot 1; further sides
      // get no group, and cars of those sides get no models below.
      short group;
      if ((group = screen.getSideId(opponents[i])) != this.levelScores[0]
          && this.particleEffects[1] == null) {
        this.particleEffects[1] = resources.getGroup(group);
        this.levelScores[1] = group;
      }
    }

    this.brakeLight2 = resources.loadModel(1548);
    GameScreen.setAppearance(this.brakeLight2, sharedEffect);
    SceneNode hit;

    // animStart 2, 3 or 4 selects models 1544 to 1546; any other count, including 1, uses 1543.
    switch (this.animStart) {
      case 2:
        hit = resources.loadModel(1544);
        break;
      case 3:
        hit = resources.loadModel(1545);
        break;
      case 4:
        hit = resources.loadModel(1546);
        break;
      default:
        hit = resources.loadModel(1543);
        break;
    }

    GameScreen.setAppearance(hit, sharedEffect);
    this.hitFrame = hit;
    this.leftIndicator = resources.loadModel(1538);
    GameScreen.setAppearance(this.leftIndicator, sharedEffect);
    this.glowSprite = resources.loadModel(1539);
    GameScreen.setAppearance(this.glowSprite, sharedEffect);
    this.normalFrame = resources.loadModel(1536);
    GameScreen.setAppearance(this.normalFrame, sharedEffect);
    this.altFrame = resources.loadModel(1540);
    GameScreen.setAppearance(this.altFrame, sharedEffect);
    // createSprite reads spriteFrames by the car's frame, so these rows must be filled for every
    // model a car can use.
    int carCount = screen.getCarCount();
    this.spriteFrames = new SceneNode[carCount][3];

    for (int i = 0; i < carCount; ++i) {
      short group = screen.getSideId(i);
      EmptyObject3D parent = null;
      // Group 40 is the shared appearance; the player group and the second side group are tried
      // next.
      if (group == 40) {
        parent = sharedEffect;
      } else if (group == this.levelScores[0]) {
        parent = this.particleEffects[0];
      } else if (group == this.levelScores[1]) {
        parent = this.particleEffects[1];
      }

      if (parent != null) {
        GameScreen carScreen = this.engine;
        ResourceCache carResources = carScreen.getResources();
        SceneNode first = carResources.loadModel(carScreen.getSlotId(i));
        GameScreen.setAppearance(first, parent);
        SceneNode second = carResources.loadModel(carScreen.getSpriteIdAt(i));
        GameScreen.setAppearance(second, parent);
        SceneNode third = carResources.loadModel(carScreen.getIconId(i));
        GameScreen.setAppearance(third, parent);
        this.spriteFrames[i][0] = first;
        this.spriteFrames[i][1] = second;
        this.spriteFrames[i][2] = third;
      }
    }
  }

  /**
   * Stops every sound; with no menu open and the race in phase 3, 5, 6, 8 or 9, the pause menu
   * opens.
   */
  public final void stop() {
    this.engine.getSoundManager().stopAll();
    if (this.moveState == 0
        && (this.phase == 6
        || this.phase == 3
        || this.phase == 5
        || this.phase == 8
        || this.phase == 9)) {
      this.setMoveState(1);
    }
  }

  /**
   * Raises every HUD bit and lets advance recompute the phase's bits with a zero step. If phase 0
   * was interrupted before its last step, loading starts again through setState(0).
   */
  public final void start() {
    this.setFlags(-1);
    this.advance(0);
    if (this.phase == 0 && this.loadStep != 12) {
      this.setState(0);
    }

  }

  /**
   * Releases resource groups 2, 1 and 5, flushes sounds, closes sound player 0, returns the
   * message and footer buffers to the pool and marks the screen as not running.
   */
  public final void leave() {
    GameScreen screen;
    (screen = this.engine).getResources().release(2);
    screen.getResources().release(1);
    screen.getResources().release(5);
    GameScreen.flushSounds(-4L);
    SoundManager sound;
    (sound = this.engine.getSoundManager()).closePlayer(0);
    GameScreen.releaseBuffer(this.cmdBuffer);
    GameScreen.releaseBuffer(this.footerText);
    screen.setRunning(false);
  }

    /**
     * Each frame a queued phase waits here for its transition, an open menu only advances the HUD
     * state, and otherwise the phase's work runs before advance finishes the frame.
     */
    public final void update(int dt)
    {
        // A queued state change waits until the menu is free again
        if (this.pendingState != -1)
        {
            // The queued phase is applied only once GameScreen.isFinished() returns true; until
            // then update returns before advance, so HUD timers pause too.
            if (GameScreen.isFinished())
            {
                int saved = this.pendingState;
                this.pendingState = -1;
                GameScreen.setStateBlack();
                this.setState(saved);
            }
            return;
        }
        // With the pause menu open, cars, camera and race timers stand still; only advance runs.
        if (this.moveState != 0)
        {
            this.advance(dt);
            return;
        }
        switch (this.phase)
        {
            case 0:
            case 2:
                // state is the loading percentage here; once it reaches 100 the steps stop and
                // only tickRivals runs.
                if (this.state < 100)
                {
                    // No step runs while the screen is fading.
                    if (!this.engine.isFading())
                    {
                        GameScreen engine = this.engine;
                        ResourceCache loader = engine.getResources();
                        EntityTable players = engine.getEntityTable();
                        // Loading is spread over several frames, one step per call
                        switch (this.loadStep)
                        {
                            // Step 0 obtains the message and footer buffers that clearHud,
                            // sendCommand and scoreObstacleHit write into.
                            case 0:
                                this.cmdBuffer = GameScreen.obtainBuffer();
                                this.footerText = GameScreen.obtainBuffer();
                                this.state = 3;
                                this.loadStep++;
                                break;
                            case 1:
                            {
                                // camera and skyCamera share one projection; carCamera has its own
                                // near and far planes and is aimed by carCameraMatrix, whose
                                // points updateCamera makes relative to the player and multiplies
                                // by 8.
                                this.camera = new Camera();
                                GameScreen.setProjection(this.camera, 4587520, aspectRatio, 6553, 4915200);
                                this.bodyMatrix = new FixedMatrix();
                                this.viewProjMatrix = new FixedMatrix();
                                this.skyCamera = new Camera();
                                GameScreen.setProjection(this.skyCamera, 4587520, aspectRatio, 6553, 4915200);
                                this.skyCameraMatrix = new FixedMatrix();
                                this.carCamera = new Camera();
                                GameScreen.setProjection(this.carCamera, 4587520, aspectRatio, 1920, 208000);
                                this.carCameraMatrix = new FixedMatrix();
                                // eventRig's nodes 10 and 11 are the eye and look points that
                                // updateCamera reads while an event sequence drives the camera.
                                this.eventRig = loader.loadSprite(2);
                                this.phaseState = players.newCursor();
                                this.phaseState.listener = this.eventRig;
                                this.eventEyeNode = (SceneNode) this.eventRig.findById(10);
                                this.eventLookNode = (SceneNode) this.eventRig.findById(11);
                                this.state = 10;
                                this.loadStep++;
                                break;
                            }
                            case 2:
                            {
                                // Track record: a byte count of appearance ids, a byte count of
                                // sections, each with int x, int z, short angle, byte flags, short
                                // section id, byte model count and model ids, then a short segment
                                // count. An IOException ends the step where it happens, and
                                // loading goes on at step 3 with what was read.
                                try
                                {
                                    short trackId = engine.getItemKind();
                                    ResourceCache trackLoader = this.engine.getResources();
                                    this.trackMap.reset();
                                    InputStream stream = trackLoader.openStream(trackId);
                                    DataInputStream in = new DataInputStream(stream);
                                    byte appearanceCount = in.readByte();
                                    EmptyObject3D trackAppearance = null;
                                    // Every appearance entry is read so the stream stays aligned,
                                    // but only the group of the last entry is kept for the section
                                    // models.
                                    for (byte k = 0; k < appearanceCount; k++)
                                    {
                                        trackAppearance = trackLoader.getGroup(IndexTable.table[in.readShort()]);
                                    }
                                    // offsetVec and quadBuffer are static scratch arrays shared by
                                    // every instance. projected (below) reuses offsetVec as well,
                                    // so this loading step must not overlap with other use of
                                    // them.
                                    int[] point = offsetVec;
                                    int[][] corners = quadBuffer;
                                    this.layerCount = in.readByte();
                                    this.focusItem = new GroupNode();
                                    this.itemList = new GroupNode[this.layerCount];
                                    this.sectorBounds = new Zone[this.layerCount];
                                    FixedMatrix matrix = transform;
                                    for (int i = 0; i < this.layerCount; i++)
                                    {
                                        int posX = in.readInt();
                                        int posZ = in.readInt();
                                        short angle = in.readShort();
                                        byte sectionFlags = in.readByte();
                                        // Bit 1 of a section's flags mirrors it in x; the whole
                                        // flags byte is also stored with each spline point.
                                        boolean mirrored = (sectionFlags & 1) != 0;
                                        short sectionId = IndexTable.table[in.readShort()];
                                        // The section matrix is translate, optional x mirror, then
                                        // a turn of -angle about y; angle << 16 turns the
                                        // whole-number angle into 16.16.
                                        matrix.setIdentity();
                                        GameScreen.applyTranslate(matrix, posX, 0, posZ);
                                        if (mirrored)
                                        {
                                            GameScreen.applyScale(matrix, -FIXED_POINT_SCALE, FIXED_POINT_SCALE, FIXED_POINT_SCALE);
                                        }
                                        GameScreen.rotateMatrix(matrix, -(angle << 16), 0, FIXED_POINT_SCALE, 0);
                                        GroupNode section = new GroupNode();
                                        section.setUserMatrix(matrix);
                                        // Sections start hidden; setState(1) hides them again and
                                        // updateVisibility shows those near the player.
                                        section.setVisible(false);
                                        byte modelCount = in.readByte();
                                        while (modelCount-- > 0)
                                        {
                                            SceneNode model = trackLoader.loadModel(IndexTable.table[in.readShort()]);
                                            GameScreen.setAppearance(model, trackAppearance);
                                            section.addChild(model);
                                        }
                                        this.focusItem.addChild(section);
                                        this.itemList[i] = section;
                                        // Spline points of the section, moved into world space
                                        int[][] spawns = engine.getPartTable(sectionId);
                                        for (int k = 0; k < spawns.length; k++)
                                        {
                                            // Each spline point is copied into the scratch vector
                                            // with w 1.0, moved by the section matrix and added
                                            // with its heading; a mirrored section negates the
                                            // heading so it follows the flipped geometry.
                                            System.arraycopy(spawns[k], 0, point, 0, 3);
                                            point[3] = 65536;
                                            GameScreen.applyFixed(matrix, point);
                                            int heading = spawns[k][3];
                                            if (mirrored)
                                            {
                                                heading = -heading;
                                            }
                                            this.trackMap.addPoint(point[0], point[1], point[2], heading, sectionFlags, i);
                                        }
                                        // Bounding rectangle of the section in world space
                                        int[] bounds = engine.getCornerData(sectionId);
                                        // Corner data is min x, min z, max x, max z in section
                                        // space; all four combinations are transformed because a
                                        // turned section's extremes can come from any corner.
                                        corners[0][0] = bounds[0];
                                        corners[0][1] = 0;
                                        corners[0][2] = bounds[1];
                                        corners[0][3] = 65536;
                                        corners[1][0] = bounds[0];
                                        corners[1][1] = 0;
                                        corners[1][2] = bounds[3];
                                        corners[1][3] = 65536;
                                        corners[2][0] = bounds[2];
                                        corners[2][1] = 0;
                                        corners[2][2] = bounds[1];
                                        corners[2][3] = 65536;
                                        corners[3][0] = bounds[2];
                                        corners[3][1] = 0;
                                        corners[3][2] = bounds[3];
                                        corners[3][3] = 65536;
                                        GameScreen.applyFixed(matrix, corners[0]);
                                        GameScreen.applyFixed(matrix, corners[1]);
                                        GameScreen.applyFixed(matrix, corners[2]);
                                        GameScreen.applyFixed(matrix, corners[3]);
                                        this.sectorBounds[i] = new Zone();
                                        int minX = Math.min(Math.min(corners[0][0], corners[1][0]),
                                                Math.min(corners[2][0], corners[3][0]));
                                        int minZ = Math.min(Math.min(corners[0][2], corners[1][2]),
                                                Math.min(corners[2][2], corners[3][2]));
                                        int maxX = Math.max(Math.max(corners[0][0], corners[1][0]),
                                                Math.max(corners[2][0], corners[3][0]));
                                        int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]),
                                                Math.max(corners[2][2], corners[3][2]));
                                        Zone zone = this.sectorBounds[i];
                                        zone.minX = minX;
                                        zone.minZ = minZ;
                                        zone.maxX = maxX;
                                        zone.maxZ = maxZ;
                                    }
                                    // Resource groups 4 and 3 are released once every section is
                                    // built.
                                    trackLoader.release(4);
                                    trackLoader.release(3);
                                    // Segments are read only after updateTangents(), because
                                    // projectPoint() maps each segment onto the built spline.
                                    this.trackMap.updateTangents((this.flags & 2) == 0);
                                    // Each segment record is int x, int z, short x shift and short
                                    // type index; its section is the first rectangle containing
                                    // the point, or -1 if none.
                                    short segmentCount = in.readShort();
                                    int[] projected = offsetVec;
                                    int[] offsets = new int[segmentCount];
                                    int[] positions = new int[segmentCount];
                                    byte[] types = new byte[segmentCount];
                                    short[] radii = new short[segmentCount];
                                    short[] sections = new short[segmentCount];
                                    boolean[] reached = new boolean[segmentCount];
                                    for (int i = 0; i < segmentCount; i++)
                                    {
                                        int posX = in.readInt();
                                        int posZ = in.readInt();
                                        radii[i] = in.readShort();
                                        types[i] = (byte) IndexTable.table[in.readShort()];
                                        byte section = this.findZoneAt(posX, posZ, -1);
                                        sections[i] = (short) section;
                                        // Slot 1 of the projection becomes the segment position
                                        // and slot 0 its offset; updateVisibility passes them in
                                        // that order to createSprite and on to placeAt.
                                        this.trackMap.projectPoint(projected, posX, posZ, section);
                                        offsets[i] = projected[0];
                                        positions[i] = projected[1];
                                        reached[i] = false;
                                    }
                                    this.segmentOffsets = offsets;
                                    this.segmentPositions = positions;
                                    this.segmentShiftX = radii;
                                    this.segmentSections = sections;
                                    this.segmentTypes = types;
                                    this.segmentFlags = reached;
                                    int start = 0;
                                    int finish = this.trackMap.getTotalLength();
                                    // With flag bit 1 set, start and finish come from the first
                                    // segments of types 36 and 37, so such a track is expected to
                                    // contain both. Otherwise the route spans the whole spline,
                                    // from 0 to getTotalLength().
                                    if ((this.flags & 2) != 0)
                                    {
                                        int startIndex = GameScreen.indexOfByte(36, this.segmentTypes);
                                        start = this.segmentPositions[startIndex];
                                        int finishIndex = GameScreen.indexOfByte(37, this.segmentTypes);
                                        finish = this.segmentPositions[finishIndex];
                                        // An open route is a single lap.
                                        this.maxLevel = 1;
                                    }
                                    this.anchorA = start;
                                    this.finishDistance = finish;
                                    int checkpoints;
                                    // Checkpoints exist only in mode 5 on tracks with type 39
                                    // segments; otherwise checkpointIndices keeps its earlier
                                    // value, and updateActors skips the checkpoint tests while it
                                    // is null.
                                    if (this.state2 == 5 && (checkpoints = GameScreen.countMatches(39, this.segmentTypes)) > 0)
                                    {
                                        this.checkpointIndices = new int[checkpoints];
                                        int index = -1;
                                        for (int i = 0; i < checkpoints; i++)
                                        {
                                            // Each search starts one past the previous hit, so
                                            // indices come out ascending: types with 39 at
                                            // positions 3 and 7 give {3, 7}.
                                            index = GameScreen.indexOfByteFrom(39, this.segmentTypes, index + 1);
                                            this.checkpointIndices[i] = index;
                                        }
                                        this.checkpointTimes = new int[checkpoints];
                                        this.activeSlots = new int[checkpoints];
                                    }
                                    // In mode 3 the race is won when bonusScore reaches this count
                                    // of type 4 and type 5 segments.
                                    this.takedownTarget = 0;
                                    for (int i = 0; i < this.segmentTypes.length; i++)
                                    {
                                        if (this.segmentTypes[i] == 4 || this.segmentTypes[i] == 5)
                                        {
                                            this.takedownTarget++;
                                        }
                                    }
                                }
                                catch (IOException e) {}
                                // 64 becomes the mask for advanceLoad, so only stage entries whose
                                // mask has that bit set are loaded.
                                this.elapsedMillis = 64L;
                                this.state = 35;
                                this.loadStep++;
                                break;
                            }
                            case 3:
                            {
                                // Step 3 loads model 1286 and keeps no reference to the node.
                                loader.loadModel(1286);
                                this.state = 40;
                                this.loadStep++;
                                break;
                            }
                            case 4:
                                // This step repeats every frame until advanceLoad returns true. The
                                // progress state stays at 40 meanwhile.
                                if (this.advanceLoad(dt))
                                {
                                    // Integer.MAX_VALUE puts the preload cursor past every
                                    // entry, so no further image is loaded.
                                    this.preloadIndex = Integer.MAX_VALUE;
                                    this.loadStep++;
                                }
                                break;
                            case 5:
                                // Career races carry the nitro charges bought (upgrade 3); other races one.
                                this.animStart = engine.isSplitMode() ? engine.getDuration() : 1;
                                this.loadSprites();
                                this.state = 75;
                                this.loadStep++;
                                break;
                            case 6:
                            {
                                // Step 6 builds the hidden lock and indicator markers and five
                                // pickup copies; createSprite hangs the markers under the player
                                // car's light group, so this step must come before setState(1).
                                SceneNode indicator = loader.loadModel(1547);
                                GameScreen.setAppearance(indicator, this.sharedAppearance);
                                this.hornSound = players.newCursor();
                                indicator.setVisible(false);
                                this.fogLight = indicator;
                                SceneNode indicatorBase = loader.loadModel(1542);
                                GameScreen.setAppearance(indicatorBase, this.sharedAppearance);
                                indicatorBase.setVisible(false);
                                this.dashLamp = indicatorBase;
                                SceneNode startMarker = loader.loadModel(1549);
                                GameScreen.setAppearance(startMarker, this.sharedAppearance);
                                this.skidSound = players.newCursor();
                                this.skidSound.listener = startMarker;
                                startMarker.setVisible(false);
                                this.frameC = startMarker;
                                SceneNode finishMarker = loader.loadModel(1550);
                                GameScreen.setAppearance(finishMarker, this.sharedAppearance);
                                this.lockPlayerB = players.newCursor();
                                this.lockPlayerB.listener = finishMarker;
                                finishMarker.setVisible(false);
                                this.lockNodeB = finishMarker;
                                SceneNode pickupTemplate = loader.loadModel(1541);
                                this.pickupNodes = new SceneNode[5];
                                this.borderSprites = new SequencePlayer[5];
                                for (int i = 0; i < 5; i++)
                                {
                                    SceneNode pickup = (SceneNode) pickupTemplate.duplicate();
                                    GameScreen.setAppearance(pickup, this.sharedAppearance);
                                    SequencePlayer player = players.newCursor();
                                    player.listener = pickup;
                                    this.borderSprites[i] = player;
                                    this.pickupNodes[i] = pickup;
                                }
                                this.state = 80;
                                this.loadStep++;
                                break;
                            }
                            case 7:
                            {
                                // Step 7 builds one light panel per side at the wheel offset
                                // (negated for side 1), minus the base distance in y and the wheel
                                // spin value in z.
                                int carType = engine.getCurrentIndex();
                                int lightX = engine.getWheelAngle(carType);
                                int mirroredX = -engine.getWheelAngle(carType);
                                int lightZ = engine.getWheelSpin(carType);
                                // One light pair on each side of the car
                                for (int side = 0; side < 2; side++)
                                {
                                    int sideX = side == 0 ? lightX : mirroredX;
                                    SceneNode front = loader.loadModel(1551);
                                    GameScreen.setAppearance(front, this.sharedAppearance);
                                    SceneNode rear = loader.loadModel(1552);
                                    GameScreen.setAppearance(rear, this.sharedAppearance);
                                    this.frontLights[side] = front;
                                    front.setVisible(false);
                                    this.rearLights[side] = rear;
                                    rear.setVisible(false);
                                    this.pathSprites[side] = players.newCursor();
                                    this.pathSprites[side].listener = front;
                                    this.rearLightPlayers[side] = players.newCursor();
                                    this.rearLightPlayers[side].listener = rear;
                                    int lightY = -engine.getBaseDistance(carType);
                                    GroupNode panel = new GroupNode();
                                    panel.addChild(front);
                                    panel.addChild(rear);
                                    GameScreen.applyTranslation(panel, sideX, lightY, lightZ);
                                    this.pathPanels[side] = panel;
                                }
                                this.state = 85;
                                this.loadStep++;
                                break;
                            }
                            case 8:
                            {
                                // Step 8 loads the backdrop body scaled by 45875 (0.7) and the
                                // hidden dashboard with its gauge parts.
                                SceneNode body = loader.loadModel(engine.getItemSpriteA());
                                GameScreen.setAppearance(body, loader.getGroup(engine.getItemSpriteB()));
                                GameScreen.applyUniformScale(body, 45875);
                                GroupNode carGroup = new GroupNode();
                                carGroup.addChild(body);
                                this.horizon = carGroup;
                                GroupNode dashboard = new GroupNode();
                                GroupNode gauge = new GroupNode();
                                SceneNode gaugeBase = loader.loadModel(1554);
                                GameScreen.setAppearance(gaugeBase, this.sharedAppearance);
                                gauge.addChild(gaugeBase);
                                SceneNode[] parts = new SceneNode[3];
                                parts[0] = loader.loadModel(1557);
                                parts[1] = loader.loadModel(1555);
                                parts[2] = loader.loadModel(1556);
                                for (int i = 0; i < 3; i++)
                                {
                                    SceneNode part = parts[i];
                                    GameScreen.setAppearance(part, this.sharedAppearance);
                                    gauge.addChild(part);
                                }
                                dashboard.addChild(gauge);
                                this.gaugeNode = gauge;
                                this.gaugeParts = parts;
                                dashboard.setVisible(false);
                                this.dashboardNode = dashboard;
                                this.state = 90;
                                this.loadStep++;
                                break;
                            }
                            case 9:
                                // buildShapes needs the spline, anchorA and finishDistance from
                                // step 2 and each pooled car's map marker.
                                this.modeController = SpriteData.newAnimator();
                                this.buildShapes();
                                this.state = 95;
                                this.loadStep++;
                                break;
                            case 10:
                            {
                                // Sound channel 0 is opened here; leave closes it.
                                SoundManager channel = this.engine.getSoundManager();
                                channel.open(0);
                                this.state = 98;
                                this.loadStep++;
                                break;
                            }
                            case 11:
                                this.state = 99;
                                this.loadStep++;
                                break;
                            // Setting state to 100 ends the steps, since they run only below 100;
                            // updateState then moves phase 0 on to the briefing or, in mode 8,
                            // queues the setup.
                            case 12:
                                this.state = 100;
                                this.updateState();
                                break;
                            // setState(0) sets loadStep to -1, so the first call after it lands
                            // here and restarts at step 0 with 0 percent.
                            default:
                                this.loadStep = 0;
                                this.state = 0;
                                break;
                        }
                    }
                }
                // tickRivals runs in both loading phases every frame, with or without a step.
                GameScreen.tickRivals(dt);
                break;
            case 3:
                // Phase 3 plays the intro event: cars update, the event sequence drives the camera
                // path, and the map follows the player.
                this.updateActors(dt);
                if (this.autoPilot)
                {
                    this.updateEvent(dt);
                }
                this.updateCamera(dt);
                this.updateHud();
                break;
            case 4:
            case 7:
            case 11:
            {
                // Banner phases 4, 7 and 11 keep the cars moving while the banner animates.
                this.updateActors(dt);
                // dt << 6 expresses dt in 16.16 units of 1024: dt 32 gives 2048, one
                // thirty-second.
                int step = dt << 6;
                // The icon restarts its looping cellKind sequence once intro sequence 37 has
                // finished, or when a sequence other than 37 and cellKind is playing.
                if (this.inputState.sequence == 37 && !this.inputState.playing
                        || this.inputState.sequence != 37 && this.inputState.sequence != this.cellKind)
                {
                    this.inputState.play(this.cellKind, true, true);
                }
                this.inputState.advance(dt);
                // Banner slides in, waits, then slides out
                switch (this.currentPhase)
                {
                    case 0:
                        // The banner drops at 240 pixels per 1024 time units: step 2048 moves it
                        // 7.5 pixels (491520) a frame until its top reaches 0.
                        this.bannerY += FixedMath.mul(15728640, step);
                        if (this.bannerY >= 0)
                        {
                            this.bannerY = 0;
                            this.currentPhase = 1;
                        }
                        break;
                    case 1:
                    {
                        // Mode 8 slides at 96 pixels per 1024 time units, other modes at 500.
                        int speed = this.state2 == 8 ? 6291456 : 32768000;
                        this.bannerX += FixedMath.mul(speed, step);
                        if (this.bannerX >= 0)
                        {
                            this.bannerX = 0;
                            this.currentPhase = 2;
                        }
                        break;
                    }
                    case 3:
                    {
                        // Sliding out stops at -48 pixels in mode 8, where its banner also starts,
                        // and one full screen width left otherwise.
                        int limit = this.state2 == 8 ? -3145728 : -(this.engine.getWidth() << 16);
                        int speed = this.state2 == 8 ? 6291456 : 32768000;
                        this.bannerX -= FixedMath.mul(speed, step);
                        if (this.bannerX < limit)
                        {
                            this.bannerX = limit;
                            this.currentPhase = 4;
                        }
                        break;
                    }
                    case 4:
                    {
                        // The banner slides up only after inputState has stopped playing.
                        // updateState() is called once the banner is fully above the top edge, at
                        // -bannerHeight.
                        if (!this.inputState.playing)
                        {
                            // The banner slides up only after the icon animation has stopped, at
                            // the same 240 pixels per 1024 time units as on the way down.
                            this.bannerY -= FixedMath.mul(15728640, step);
                            if (this.bannerY < -this.bannerHeight)
                            {
                                this.bannerY = -this.bannerHeight;
                                this.updateState();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 5:
                this.updateOverlay(dt);
                break;
            case 6:
                // Tutorial steps in mode 8 advance by polling: each step below waits for its
                // condition and calls setTutorialStep with the next one.
                if (this.state2 == 8)
                {
                    RacerCar car = this.playerCar;
                    if (this.tutorialTimer >= 0)
                    {
                        // tutorialTimer stops decreasing once it is below 0, so it stays negative
                        // until a step sets it again.
                        this.tutorialTimer -= dt;
                    }
                    switch (this.currentLevel)
                    {
                        case 1:
                            // Step 1 ends once the car can act and its speed is below 3.75
                            // (245760).
                            if (car.canAct() && car.getSpeed() < 245760)
                            {
                                this.setTutorialStep(2);
                            }
                            break;
                        case 2:
                            if (this.tutorialReady && this.tutorialTimer < 0)
                            {
                                this.setTutorialStep(3);
                            }
                            break;
                        case 3:
                            // Step 3 ends after its 10000 timer if no special cars remain;
                            // otherwise blinkFlags is set back to 3 whenever bit 1 is off.
                            if (this.tutorialTimer < 0)
                            {
                                if (this.specialCarCount == 0)
                                {
                                    this.setTutorialStep(4);
                                    break;
                                }
                                if ((this.blinkFlags & 1) == 0)
                                {
                                    this.blinkFlags = 3;
                                }
                            }
                            break;
                        case 4:
                            if (this.tutorialReady && this.tutorialTimer < 0)
                            {
                                this.setTutorialStep(5);
                            }
                            break;
                        case 5:
                            if (this.tutorialReady && this.tutorialTimer < 0)
                            {
                                this.setTutorialStep(6);
                            }
                            break;
                        case 6:
                            // Step 6 ends when its goal is met and the guide car, sent off by
                            // beginExit, is no longer in an action.
                            if (this.tutorialReady && !this.guideCar.isInAction())
                            {
                                this.setTutorialStep(7);
                            }
                            break;
                        case 7:
                            if (this.tutorialReady && this.tutorialTimer < 0)
                            {
                                // A raceResult of 1 is recorded before leaving.
                                this.raceResult = 1;
                                this.updateState();
                            }
                            break;
                        default:
                            break;
                    }
                    // The hint bar slides in at 70 pixels per 1024 time units and out the same way
                    // until it is 35 pixels above the top, where a queued text is shown.
                    int step = dt << 6;
                    switch (this.hintState)
                    {
                        case 0:
                            this.hintOffset += FixedMath.mul(4587520, step);
                            if (this.hintOffset > 0)
                            {
                                this.hintOffset = 0;
                                this.hintState = 1;
                            }
                            break;
                        case 2:
                            this.hintOffset -= FixedMath.mul(4587520, step);
                            // hintOffset >> 16 is the whole-pixel top; at -35 the 35-pixel bar is
                            // fully hidden and is parked at exactly -35.0.
                            if (this.hintOffset >> 16 <= -35)
                            {
                                this.hintOffset = -2293760;
                                // phase is tested again because a tutorial step above can call
                                // updateState() earlier in this same call.
                                if (this.pendingText != -1 && this.phase == 6)
                                {
                                    this.showQueuedText();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // updateOverlay runs in phase 6 for every mode, after the tutorial checks.
                this.updateOverlay(dt);
                break;
            case 8:
            case 9:
            case 10:
                // Closing phases 8 to 10 play the exit event; popHold moves 8 and 9 on to the fade
                // when it ends.
                this.updateActors(dt);
                if (this.autoPilot)
                {
                    this.updateEvent(dt);
                }
                this.updateCamera(dt);
                this.updateVisibility();
                if (this.phase == 10)
                {
                    // While powerTicks is positive, only the message timer runs down, and
                    // isDragging is not acted on.
                    if (this.powerTicks > 0)
                    {
                        this.tickCommandTimer(dt);
                        break;
                    }
                    if (this.isDragging)
                    {
                        this.updateState();
                    }
                }
                break;
            case 12:
                // Phase 12 waits for the white transition setState(12) started, then shows the
                // result list (13) or, in mode 8, goes straight to the hand-off (15).
                if (!this.engine.isFading())
                {
                    if (this.state2 == 8)
                    {
                        this.setState(15);
                        break;
                    }
                    this.setState(13);
                }
                break;
            case 14:
                // The retry question only animates the rivals.
                GameScreen.tickRivals(dt);
                break;
            case 15:
                // Screen choice order: quick race, then goal reached in mode 7, then record broken,
                // then the default career screen. Races outside the career use the same screen as
                // the quick race.
                this.engine.stopMusic();
                if (this.engine.isZeroMode())
                {
                    GameScreen.showScreen(0, 6);
                    break;
                }
                if (this.engine.isSplitMode())
                {
                    if (this.state2 == 7 && this.isCrashed)
                    {
                        GameScreen.showScreen(0, 22);
                        break;
                    }
                    if (this.recordBroken)
                    {
                        GameScreen.showScreen(0, 23);
                        break;
                    }
                    GameScreen.showScreen(0, 21);
                    break;
                }
                GameScreen.showScreen(0, 6);
                break;
            default:
                break;
        }
        // lapBannerTimer only counts down while positive. Frames that return early do not reduce it.
        if (this.lapBannerTimer > 0)
        {
            this.lapBannerTimer -= dt;
        }
        // advance runs last, so the HUD bits follow any phase change made during this frame.
        this.advance(dt);
    }

    /**
     * Updates the sprites of active cars that carry flag 4.
     */
    private void forwardToActiveCars(int frames) {
        // Called during the countdown, so flag 4 cars keep animating while the race cars wait on
        // the grid.
        int position = 0;
        while (position < actors.length) {
            RacerCar current = actors[position];
            if (current.isInUse() && current.hasFlag(4)) {
                current.getSprite().move(frames);
            }
            position++;
        }
    }

    public final int getTimerValue() {
        // hornController is created when createSprite builds the player car.
        SequencePlayer controller = this.hornController;
        return controller.position;
    }

    /**
     * Builds the car's bounding quad on the ground plane in world space
     * and stores its four corners in the given shape.
     */
    private void buildCarQuad(RacerCar car, Collision quad) {
        // Two transforms run in turn: the local box is turned by the steer and slide angles and
        // replaced by its axis-aligned bounds, then that box is moved to the car and turned by the
        // velocity heading.
        int positionChangeAngle = FixedMath.atan2(car.getVelX(), car.getVelZ());
        int[] extents = null;

        // Flag 1 cars take extents from the engine by frame; all others use the fixed tables by
        // type.
        if (car.hasFlag(1)) {
            int textureCode = car.getFrame();
            extents = engine.getSegmentPoints(textureCode);
        } else {
            // Fixed extents by car type
            switch (car.getType()) {
                case 11:
                    extents = type11Extents;
                    break;
                case 12:
                    extents = type12Extents;
                    break;
                default:
                    extents = defaultExtents;
                    break;
            }
        }

        int[][] corners = quadBuffer;
        // Corners go round the box as (minX, maxZ), (maxX, maxZ), (maxX, minZ), (minX, minZ), each
        // with w 1.0.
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

        // The player's turn is its raw steering input plus slide; other cars use heading offset
        // plus slide, less the converted x offset when flag 16 is set.
        if (car == playerCar) {
            rotationAngle = steerInput + car.getSlideAngle();
        } else {
            rotationAngle = car.getHeadingOffset() + car.getSlideAngle();

            if (car.hasFlag(16)) {
                rotationAngle -= FixedMath.degToRad(car.getOffsetX());
            }
        }

        // Slight width compression when turning
        int samplePosOrScale = FIXED_POINT_SCALE;

        // 6553 is about 0.1; past it the box is scaled to 55705 (0.85) across x before turning.
        if (Math.abs(rotationAngle) > 6553) {
            samplePosOrScale = 55705;
        }
        FixedMatrix tempMatrix = transform;
        tempMatrix.setIdentity();
        GameScreen.applyScale(tempMatrix, samplePosOrScale, FIXED_POINT_SCALE, FIXED_POINT_SCALE);
        GameScreen.rotateMatrix(tempMatrix, FixedMath.radToDeg(rotationAngle), 0, FIXED_POINT_SCALE, 0);
        byte localPointIndex = 0;

        while (localPointIndex < 4) {
            GameScreen.applyFixed(tempMatrix, corners[localPointIndex]);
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
        // The bounds are written back in the same corner order, so the quad keeps the winding it
        // had before the turn.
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
        GameScreen.applyTranslate(tempMatrix, car.getX(), 0, car.getZ());
        GameScreen.rotateMatrix(tempMatrix, FixedMath.radToDeg(positionChangeAngle), 0, FIXED_POINT_SCALE, 0);

        // Transform all 4 corners to world space
        byte transformPointId = 0;
        while (transformPointId < 4) {
            int[] currentPoint = corners[transformPointId];
            GameScreen.applyFixed(tempMatrix, currentPoint);
            // The four world corners are handed to the shape in order 0 to 3.
            quad.setVertex(transformPointId, currentPoint);
            transformPointId++;
        }
    }

    /**
     * Starts the chase camera on the given car; mode 1 starts at once and skips the zooms.
     */
    private void startFollowing(RacerCar car, int mode) {
        // Mode 0 waits 1000, zooms in over 800, holds 1200, zooms back over 400 and settles for
        // 200, 3600 in all. Mode 1 reaches phase 1 on the next camera update and holds 3000; its
        // look point still blends, but the field of view does not change.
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
    private void playEvent(int eventId) {

        // The volume chosen here also becomes the sequence speed below, so events 31 and 33 play
        // at 77 against 128 for the others.
        int sound = -1;
        int releaseOthers = 0;
        int volume = 128;

        switch (eventId) {
            case 14:
                sound = 0xf;
                break;
            // Events 17 and 19 start a recovery on the player car and play no sound.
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
            playerCar.playSequence(sound, volume);
        }

        // Release the other active cars that carry flag 1
        if (releaseOthers != 0) {
            RacerCar[] cars = this.actors;
            for (int index = 0; index < cars.length; index++) {
                RacerCar other;
                if ((other = cars[index]) != playerCar && other.isInUse() && other.hasFlag(1)) {
                    cars[index].release();
                }
            }
        }

        // Event 31 also places two cars beside the player's track position
        if (eventId == 31) {
            RaceContext host = this;
            playerCar.setLateral(0);

            int lateralAmplitude = host.playerCar.getSurfaceValue();
            // The two cars are placed 5.2 (340786) and 5.0 (327679) ahead of the player along the
            // track, wrapped to the spline length, at laterals -0.35 and 0.35, and marked airborne
            // so paintScene draws them.
            int leftX = host.trackMap.wrapPosition(lateralAmplitude + 340786);
            int rightX = host.trackMap.wrapPosition(lateralAmplitude + 327679);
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

        // autoPilot hands the camera to the event path; forcedLayer stays -1 until a flagged
        // sequence frame arrives.
        autoPilot = true;
        isDragging = false;
        SequencePlayer controller = this.phaseState;
        controller.speed = volume;

        this.phaseState.setSequence(eventId, true, false);
        forcedLayer = -1;
    }

    private void updateEvent(int frames) {

        // A frozen player car skips its sprite, view and section visibility update, but the
        // sequence still advances.
        if (!playerCar.isFrozen()) {
            playerCar.move(frames);
            updateView(frames);
            updateVisibility();
        }
        // While the sequence runs, its frames can pin the camera to a point moving along the
        // track; when it ends, the id decides the delay before the camera returns or the next
        // step.
        SequencePlayer player = this.phaseState;

        if (player.isRunning()) {
            player.move(frames);
            if (!player.isRunning()) {
                // Short events get a 250 delay and event 17 gets 750; events 23, 25 and 33 keep
                // the camera on the path and end the phase at once; event 31 turns autoPilot off
                // and shows text 139 without ending the phase; other ids end the phase at once.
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
                    case RACE_ACTION_DODGE_RIGHT:
                        isDragging = true;
                        // falls through
                    default:
                        endPhase();
                        break;
                    case RACE_ACTION_JUMP: {
                        isDragging = true;
                        autoPilot = false;
                        CompactString buffer = GameScreen.obtainBuffer();
                        engine.loadString(buffer, 139);
                        sendCommand(buffer);
                        GameScreen.releaseBuffer(buffer);
                        break;
                    }
                }
                // phaseDelayMax records the starting delay, so updateCamera can blend from the
                // path back to the normal camera as phaseDelay runs down.
                phaseDelayMax = phaseDelay;
                return;
            }

            // Frames without bit 4 release the track lock; the first flagged frame anchors it at
            // the player's position, and later ones advance it 2.5 (163840) per 1024 time units,
            // wrapped to the spline.
            if ((player.getFrameFlags() & 4) == 0) {
                forcedLayer = -1;
                return;
            }

            if (forcedLayer == -1) {
                forcedLayer = playerCar.getSurfaceValue();
                return;
            }

            int step = frames << 6;
            int speedX = FixedMath.mul(step, 163840);
            forcedLayer = trackMap.wrapPosition(forcedLayer + speedX);
            return;
        }

        // After the sequence the delay counts down while autoPilot stays on, and at 0 or below the
        // phase ends.
        phaseDelay -= frames;
        if (phaseDelay <= 0) {
            phaseDelay = -1;
            endPhase();
        }
    }

    /**
     * Event 17 only gives back the camera; any other sequence also moves the phase on through
     * popHold.
     */
    private void endPhase() {
        autoPilot = false;
        SequencePlayer controller = this.phaseState;
        if (controller.sequenceIndex == RACE_ACTION_BLOCK) {
            return;
        }
        popHold();
    }

    /**
     * An event sequence has played out: the intro leads on to the race, and the closing sequence
     * of phases 8 and 9 to the fade before the results. Events during the race change no phase.
     */
    private void popHold() {
        // Phases other than 3, 8 and 9 are left unchanged.
        if (phase == 3) {
            updateState();
        } else if (phase == 8 || phase == 9) {
            setState(12);
        }
    }

    /**
     * Update of phases 5 and 6. In phase 5 the countdown plays while the cars wait on the grid; in
     * phase 6 the cars run and are ranked, a boost started with the boost key drains boostLevel,
     * and a result that updateActors set ends the race once the last lap's banner has gone.
     */
    private void updateOverlay(int frames) {
        if (phase == 5) {
            // In phase 5 only the countdown animation and flag 4 cars move; the race cars are not
            // updated until it stops playing.
            modeController.advance(frames);
            forwardToActiveCars(frames);
            if (!modeController.playing) {
                updateState();
            }
        } else {
            if (playerCar.isBoostRequested()) {
                playerCar.setBoosting(true);
                // frames << 11 drains 2048 per time unit, so a full boostLevel of 6553600 lasts
                // 3200 time units of holding.
                boostLevel -= frames << 11;
                if (boostLevel <= 0) {
                    boostLevel = 0;
                    playerCar.setBoostRequested(false);
                }
            }
            // A drift counts its hold time, which fireShot pays out, and frees the steering keys
            // once countdownLeft has run down.
            if (hasTimeWarning) {
                countdownLeft -= frames;
                // heldTicks grows by frames << 12, so fireShot's >> 12 gives the hold in time
                // units.
                heldTicks += frames << 12;
            }
            updateActors(frames);
            // Ranking runs after the cars move, so startGrid reflects this frame's positions.
            if (opponents != null) {
                sortByPosition();
            }
            tickCommandTimer(frames);
            if (phase == 6 && raceResult != 0 && lapBannerTimer <= 0) {
                updateState();
            }
        }
        // Event, camera, section visibility and map run after the cars so they see this frame's
        // positions.
        if (autoPilot) {
            updateEvent(frames);
        }
        updateCamera(frames);
        updateVisibility();
        updateHud();
    }

    /**
     * Places every racer's marker on the overview map and moves the map so that the player, whose
     * own marker is hidden, sits in the middle of its clip square.
     */
    private void updateHud() {
        RacerCar[] cars = actors;
        for (int i = 0; i < cars.length; i++) {
            if (cars[i].isInUse() && cars[i] != playerCar) {
                cars[i].renderLabel();
            }
        }
        AffineMatrix matrix = mapTransform;
        matrix.reset();
        // Precedence makes this (offset + clipSize / 2) << 16; with clipSize 31 and offset 8 the
        // origin is pixel 23, and subtracting the player's x and z puts the player there.
        matrix.translate(mapOffsetA + (clipSize >> 1) << 16, mapOffsetB + (clipSize >> 1) << 16);
        matrix.translate(-playerCar.getX(), -playerCar.getZ());
        mapDisplay.updateTransform(matrix);
    }

    /**
     * Draws a full-screen fade over the current segment of the running sequence.
     */
    private void drawFade(Graphics gc) {
        SequencePlayer controller = this.phaseState;

        // findSegment gives -1 when no segment of the sequence is current, and no fade is drawn
        // then.
        int segmentIndex = controller.findSegment();
        if (segmentIndex == -1) {
            return;
        }
        EntityTable controllerSlot = engine.getEntityTable();

        int controllerResult = controller.getFrame();

        int overtakeStateIndex = controller.sequenceIndex;

        int targetKind;

        // Only segments whose target kind has bit 1 or 2 fade; bit 2 ends the fade three frames
        // early, and bit 1 uses mode 64 with an opaque colour instead of 96.
        if (((targetKind = controllerSlot.getTargetKind(overtakeStateIndex, segmentIndex)) & 3) == 0) {
            return;
        }
        int startFrame = controllerSlot.getTargetId(overtakeStateIndex, segmentIndex);
        int endFrame = controllerSlot.getTargetIndex(overtakeStateIndex, segmentIndex);

        if ((targetKind & 2) != 0) {
            endFrame -= 3;
        }
        // The grey level falls from 255 at startFrame to 0 at endFrame and stays 0 after: start
        // 10, end 40 and frame 25 give 255 - 3825 / 30 = 128, colour 0x808080.
        int level = Math.max(0, 255 - (controllerResult - startFrame) * 255 / (endFrame - startFrame));
        int gaugeColor = level << 16 | level << 8 | level;
        int gaugeSize;
        if ((targetKind & 1) != 0) {
            gaugeSize = 64;
            gaugeColor |= 0xFF000000;
        } else {
            gaugeSize = 96;
        }

        GameScreen.drawOverlay(gc, gaugeSize, gaugeColor, 0, 0, viewWidth, viewBottom);
    }

    /**
     * Camera update: shake, yaw interpolation, speed-based distance, chase camera,
     * event sequence path, track following and zoom.
     */
    private void updateCamera(int frames) {
        // Order: shake, yaw easing toward the velocity heading, speed pull-back, chase blend or
        // event path, shift onto the track when forcedLayer is set, the three camera matrices,
        // then zoom.
        int timeStep = frames << 6;
        flashTimer -= frames;

        // Decay camera shake
        int shakeRate = frames << 6;

        // shakeTimer starts at 32768 and loses frames << 6 per frame, so with frames 16 it lasts
        // 32 frames; smoothstep turns what remains into a weight for the random offset on each
        // axis.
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
        // The target yaw is reset to the current heading on every call.
        clampedTarget = baseLevel;

        // Turn toward the target yaw, faster when far off
        int yawDiff = FixedMath.angleDifference(currentAngle, clampedTarget);
        // The step grows with the gap, so large gaps close quickly and small ones slowly; it is
        // then scaled by the time step.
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

        // Speeds above 163840 (2.5) pull the camera back, capped at 491520 (7.5): speed 5.0 gives
        // 2.5 × 11468 / 5.0 = 5734, and 7.5 or more gives the full 11468.
        if ((speed = playerCar.getSpeed()) > 163840) {
            int excess = Math.min(speed, 491520) - 163840;
            pullBack = FixedMath.div(FixedMath.mul(excess, 11468), 327680);
        }
        // rivalCount keeps at least 0.1 (6553) of pull-back.
        if (rivalCount > 0) {
            pullBack = Math.max(6553, pullBack);
        }

        int distance = pullBack;
        int distanceDiff = mapLevel - distance;
        // mapLevel moves toward the new pull-back by at most 19660 (0.3) per 1024 time units, so
        // the distance changes smoothly.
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
        int sinAngle = FixedMath.sin(interpolatedAngle);
        int cosAngle = FixedMath.cos(interpolatedAngle);
        int[] camPosVector = offsetVec;
        // The eye sits behind the player along the yaw at pull-back plus 47185 (0.72) and 20971
        // (0.32) up; the look vector is one unit ahead along the yaw, both relative to the player
        // until the end.
        camPosVector[0] = -FixedMath.mul(sinAngle, distance + 47185);
        camPosVector[1] = 20971;
        camPosVector[2] = -FixedMath.mul(cosAngle, distance + 47185);
        int[] yawVector = angleVec;
        yawVector[0] = FixedMath.mul(sinAngle, 65536);
        yawVector[1] = 0;
        yawVector[2] = FixedMath.mul(cosAngle, 65536);

        // The chase blend runs only while no event sequence owns the camera.
        if (!autoPilot && !isDragging) {
            if (ghostMode) {
                // Advance the chase camera phases
                chaseTimer -= frames;
                // The look height follows the chased car's bounce each frame.
                chaseYOffset = CHASE_LOOK_HEIGHT + chaseTarget.getBounceSpeed();
                switch (chasePhase) {
                    case 0:
                        if (chaseTimer <= 0) {
                            if (playEffects) {
                                setFocus(chaseStartValue, 800);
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
                                setFocus(4587520, 400);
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
            // ghostMode is tested again because phase 4 above can end it this frame.
            if (ghostMode) {
                // Blend the look-at point toward the chased car
                RacerCar target = chaseTarget;
                int dx = target.getX() - playerCar.getX();
                int dy = target.getY() - playerCar.getY() + chaseYOffset;
                int dz = target.getZ() - playerCar.getZ();
                int blend;
                int keep;
                // Phase 1 moves the look point from straight ahead to the chased car over 800,
                // phase 2 holds it on the car, phase 3 returns it over 400, and phases 0 and 4
                // look ahead.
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

            GameScreen.fillInts(eyePoint, 0);
            eyePoint[3] = 65536;
            GameScreen.transformFrom(eventEyeNode, eventRig, eyePoint);
            GameScreen.fillInts(lookPoint, 0);
            lookPoint[3] = 65536;
            GameScreen.transformFrom(eventLookNode, eventRig, lookPoint);

            for (int axis = 0; axis < 3; axis++) {
                // Rig points are scaled by 838 (about 0.0128) before being turned by the player's
                // heading.
                eyePoint[axis] = FixedMath.mul(eyePoint[axis], 838);
                lookPoint[axis] = FixedMath.mul(lookPoint[axis], 838);
            }

            int headingSin = FixedMath.sin(baseLevel);
            int headingCos = FixedMath.cos(baseLevel);
            // Rotates the path by the player's heading: x' = cos·x + sin·z and z' = -sin·x +
            // cos·z.
            int pathEyeX = FixedMath.mul(headingCos, eyePoint[0]) + FixedMath.mul(headingSin, eyePoint[2]);
            int pathEyeY = eyePoint[1];
            int pathEyeZ = -FixedMath.mul(headingSin, eyePoint[0]) + FixedMath.mul(headingCos, eyePoint[2]);
            int pathLookX = FixedMath.mul(headingCos, lookPoint[0]) + FixedMath.mul(headingSin, lookPoint[2]);
            int pathLookY = lookPoint[1];
            int pathLookZ = -FixedMath.mul(headingSin, lookPoint[0]) + FixedMath.mul(headingCos, lookPoint[2]);

            // After the sequence, blend is phaseDelay over phaseDelayMax, falling from 1.0 to 0,
            // so the path fades into the normal camera; while the sequence runs or isDragging
            // holds, the path is used as it is.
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

            // evaluate fills the point and direction at the followed position; the direction's x
            // and z are packed into slots 0 and 1 and normalised as a 2D vector.
            trackMap.evaluate(forcedLayer, trackPoint, trackDir, null);

            // Keep the horizontal direction only and normalize it
            trackDir[1] = trackDir[2];
            FixedMath.normalize2(trackDir);

            int sideOffset = playerCar.getLastX();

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

        // bodyMatrix is the world camera; carCameraMatrix takes the same points relative to the
        // player, multiplied by 8; the sky camera sits at the origin aimed at eye minus look with
        // y negated.
        GameScreen.lookAt(bodyMatrix, eyeX + shakeOffset[0], eyeY + shakeOffset[1], eyeZ + shakeOffset[2], lookX, lookY, lookZ);

        GameScreen.lookAt(carCameraMatrix, eyeX - px + shakeOffset[0] << 3, eyeY - py + shakeOffset[1] << 3, eyeZ - pz + shakeOffset[2] << 3, lookX - px << 3, lookY - py << 3, lookZ - pz << 3);

        GameScreen.lookAt(skyCameraMatrix, 0, 0, 0, eyeX - lookX, -(eyeY - lookY), eyeZ - lookZ);

        // Zoom: ease the field of view toward its target
        if (zoomActive) {
            // The field of view eases from glowBase to bgColor with smoothstep over fadeDuration,
            // and all three projections are rebuilt on each zoom frame.
            focusCount += frames;
            int progress = FixedMath.smoothstep(0, fadeDuration, focusCount);

            fgColor = glowBase + FixedMath.mul(bgColor - glowBase, progress);
            GameScreen.setProjection(camera, fgColor, aspectRatio, 6553, 4915200);
            GameScreen.setProjection(carCamera, fgColor, aspectRatio, 1920, 208000);
            GameScreen.setProjection(skyCamera, fgColor, aspectRatio, 6553, 4915200);
            if (focusCount >= fadeDuration) {
                zoomActive = false;
            }
        }
    }

    /**
     * Starts a camera shake of the given intensity unless one is running.
     */
    private void triggerShake(int intensity) {
        if (shakeTimer > 0) {
            return;  // Already shaking
        }

        // intensity is clamped to 0..1.0: 32768 gives strength 1638 and 131072 the full 3276.
        int clampedValue = Math.min(FIXED_POINT_SCALE, Math.max(0, intensity));
        shakeTimer = 32768;
        shakeStrength = FixedMath.mul(MAX_SHAKE_STRENGTH, clampedValue);
    }

    /**
     * Updates the player car's heading, body bounce, part angles and wheel transforms.
     */
    private void updateView(int frames) {
        // Heading comes from velocity; animTick eases toward the steering input (four times it in
        // a sharp turn) or, in drag mode, toward ±51472 against the side sign.
        int timeStep = frames << 6;
        RacerCar player = playerCar;
        baseLevel = FixedMath.wrapAngle(FixedMath.atan2(player.getVelX(), player.getVelZ()));

        int steerInput = this.steerInput;
        if (sharpTurn) {
            steerInput <<= 2;
        }
        int steerTarget = steerInput;
        if (dragMode) {
            steerTarget = 51472;
            if (player.getSideSign() > 0) {
                steerTarget = -steerTarget;
            }
        }
        int remaining = steerTarget - animTick;
        int rate;
        // Rates are raw units per time unit: 400 in a sharp turn, 80 once animTick is non-zero
        // outside drag, otherwise 200; with frames 16 and rate 200 the step is 3200, cut to the
        // remaining gap.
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
        // bodyYaw is heading plus steering plus slide and turns car part 1.
        bodyYaw = FixedMath.wrapAngle(baseLevel + bodyAngle);

        SceneNode[] carParts = player.getSprites();
        transform.setIdentity();
        GameScreen.applyRotation(carParts[1], FixedMath.radToDeg(bodyYaw), 0, FIXED_POINT_SCALE, 0);

        // Body bounce from three sine waves
        this.bouncePhase += FixedMath.mul(frames, player.getSpeed()) << 9;
        int wave = this.bouncePhase;
        // Sines at the phase, three times it and a fifth of it are multiplied into an irregular
        // wobble, shifted down 8 bits to keep it small.
        int animOffset = FixedMath.mul(FixedMath.mul(FixedMath.sin(wave), FixedMath.sin(wave * 3)), FixedMath.sin(wave / 5)) >> 8;

        int positionModulation;
        // Flag 2048 doubles the wobble; otherwise it shrinks as getEngineRange approaches 1.0.
        if (player.hasFlag(2048)) {
            positionModulation = FixedMath.mul(animOffset, 131072);
        } else {
            positionModulation = FixedMath.mul(animOffset, FIXED_POINT_SCALE - this.playerCar.getEngineRange());
        }

        // The y shift is bounce plus wobble times 8, then roll about x and, unless frozen, pitch
        // about z; a frozen car keeps part 4's previous matrix.
        GameScreen.applyTranslate(transform, 0, player.getBounceSpeed() + positionModulation << 3, 0);
        GameScreen.rotateMatrix(transform, FixedMath.radToDeg(player.getRollSpeed()), FIXED_POINT_SCALE, 0, 0);
        if (!player.isFrozen()) {
            int pitch = player.getYawSpeed() + player.getTilt();
            GameScreen.rotateMatrix(transform, FixedMath.radToDeg(pitch), 0, 0, FIXED_POINT_SCALE);
            ((GroupNode) carParts[4]).setUserMatrix(transform);
        }

        int prevAngle = this.lastLevel;
        int constantRes;
        if (dragMode) {
            // In drag mode the wheel angle is minus half the converted steering angle plus
            // progressScale times -20.0, clamped to ±50.0.
            constantRes = Math.max(-3276800, Math.min(3276800, -(FixedMath.radToDeg(animTick) >> 1) + FixedMath.mul(-progressScale, 1310720)));
        } else {
            // Otherwise the wheels turn 100.0 per 1024 time units toward ±30.0 (±15.0 with a
            // non-zero side sign) while one side key is held, and back toward 0 otherwise:
            // timeStep 1024 adds 102400 a frame, reaching 30.0 in about 20 frames.
            int limit = this.playerCar.getSideSign() == 0 ? 1966080 : 983040;
            if (isSteering(1)) {
                if ((constantRes = prevAngle + FixedMath.mul(6553600, timeStep)) > limit) {
                    constantRes = limit;
                }
            } else if (isSteering(2)) {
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
        GameScreen.applyWheelRotation(constantRes, carParts);
        this.lastLevel = constantRes;

        int tiltAngle = -FixedMath.mul(0, Math.min(FixedMath.div(player.getEngineRange(), 13107), FIXED_POINT_SCALE));
        int turnAngle = -FixedMath.radToDeg(bodyAngle);

        // transform is shared with buildCarQuad and the body transform above, so it is reset
        // before the wheel rotations.
        FixedMatrix wheelMatrix = transform;
        wheelMatrix.setIdentity();
        GameScreen.rotateMatrix(wheelMatrix, turnAngle, 0, FIXED_POINT_SCALE, 0);
        GameScreen.rotateMatrix(wheelMatrix, tiltAngle, FIXED_POINT_SCALE, 0, 0);

        // Both light panels share one matrix, which turns them by minus the body angle.
        pathPanels[0].setUserMatrix(wheelMatrix);
        pathPanels[1].setUserMatrix(wheelMatrix);
    }

  public final void clearRedraw() {
    hasTriggeredSpin = false;
  }

    /**
     * Builds a car in the first inactive actor slot. Returns null when no slot is free, when the
     * special-mode cap is reached, or when init refuses the type. The nodes depend on the car:
     * the player uses the engine's current values, flag 1 cars use per-model values, flag 0x400000
     * cars get an empty node pair, and all others get a loaded sprite.
     */
    private RacerCar createSprite(int type, int frame, int position, int offset) {
       // The free slot is found before the cap is checked, so a capped special type returns null
       // even with free slots; init decides whether the slot accepts the type.
       RacerCar car = null;
       int freeSlot = -1;
       for (int c = 0; c < actors.length; c++) {
           if (!actors[c].isInUse()) {
               freeSlot = c;
               break;
           }
       }
       // special objects are limited in number
       if (RacerCar.isSpecialMode(type) && specialCarCount >= specialCarLimit) {
           return null;
       }
       if (freeSlot != -1 && actors[freeSlot].init(type)) {
           car = actors[freeSlot];
           // frame -1 leaves the car's frame as init set it.
           if (frame != -1) {
               car.setFrame(frame);
           }
           // The player uses the engine's current pose, tilt and camera values and the frames of
           // its model, and gets the extra nitro node only in looped career play.
           if (car.isPlayer()) {
               car.setOuterBounds(engine.getPoseAngles());
               car.setSegmentCount(engine.getCurrentKind());
               car.setInnerBounds(engine.getPoseScales());
               car.setCenterBounds(engine.getPoseOffsets());
               EntityTable entityTable = engine.getEntityTable();
               car.setTiltTarget(engine.getCameraPitch());
               car.setTiltAccel(engine.getCameraDistance());
               car.setTiltSpeed(engine.getCameraHeight());
               int model = car.getFrame();
               SceneNode body = spriteFrames[model][0];
               SceneNode wheels = spriteFrames[model][1];
               SceneNode nitroSprite = null;
               if (engine.isLooped() && engine.isSplitMode()) {
                   int spriteIndex = engine.getLabelId(model);
                   nitroSprite = engine.getResources().loadModel(spriteIndex);
                   GameScreen.setAppearance(nitroSprite, GameScreen.getAppearance(body));
               }
               // buildScene returns the node array: entries 16 and 17 are the mirrors, 13 an
               // optional part hidden here, 4 the group that receives the four markers and 7 the
               // group that receives both light panels.
               SceneNode[] aas = engine.buildScene(model, body, wheels, nitroSprite, null, normalFrame, null, hitFrame, brakeLight2, true);
               leftMirror = aas[16];
               rightMirror = aas[17];
               GroupNode groupHide = null;
               if (aas[13] != null) {
                   groupHide = (GroupNode) aas[13];
                   groupHide.setVisible(false);
               }
               hiddenPart = groupHide;
               hornController = entityTable.newCursor();
               hornController.setSequence(8, true, true);
               GroupNode groupLight = (GroupNode) aas[4];
               groupLight.addChild(GameScreen.toSprite(fogLight));
               groupLight.addChild(GameScreen.toSprite(dashLamp));
               groupLight.addChild(GameScreen.toSprite(lockNodeB));
               groupLight.addChild(GameScreen.toSprite(frameC));
               GroupNode groupNode = (GroupNode) aas[7];
               groupNode.addChild(GameScreen.toSprite(pathPanels[0]));
               groupNode.addChild(GameScreen.toSprite(pathPanels[1]));
               car.setSprites(aas);
           } else if (car.hasFlag(1)) {
               int model = car.getFrame();
               car.setOuterBounds(engine.getFrameOffsets(model));
               car.setSegmentCount(engine.getKindAt(model));
               car.setInnerBounds(engine.getFrameScales(model));
               car.setCenterBounds(engine.getFrameValues(model));
               EntityTable entitytable = engine.getEntityTable();
               car.setTiltTarget(engine.getCameraPitchAt(model));
               car.setTiltAccel(engine.getCameraDistAt(model));
               car.setTiltSpeed(engine.getCameraHeightAt(model));
               int frameIndex = car.getFrame();

               SceneNode baseObstacle = this.spriteFrames[frameIndex][0];
               SceneNode carNoticeChild = this.spriteFrames[frameIndex][1];
               SceneNode carNoticeSub = this.spriteFrames[frameIndex][2];

               SceneNode leftTurnIcon = this.altFrame;
               if (car.hasFlag(12) || car.getDirection() == 0) {
                   leftTurnIcon = null;
               }

               SceneNode rightTurnIcon = this.normalFrame;
               if (car.hasFlag(2) && car.getDirection() == 1) {
                   rightTurnIcon = null;
               }

               SceneNode nitroSprite = null;
               // A nitro node is added only for racing cars in mode 7.
               if (car.isSettled() && state2 == 7) {
                   int spriteIndex = engine.getLabelId(frameIndex);
                   nitroSprite = engine.getResources().loadModel(spriteIndex);
                   GameScreen.setAppearance(nitroSprite, GameScreen.getAppearance(baseObstacle));
               }
               boolean bool = !car.hasFlag(2);
               SceneNode[] aas = engine.buildScene(frameIndex, baseObstacle, carNoticeChild, nitroSprite, carNoticeSub, rightTurnIcon, leftTurnIcon, hitFrame, brakeLight2, bool);
               if (aas[13] != null) {
                   aas[13].setVisible(false);
               }
               Object3D object3d = null;
               if (frameIndex == 8) {
                   object3d = this.leftIndicator;
               } else if (frameIndex == 9) {
                   object3d = this.glowSprite;
               }
               if (object3d != null) {
                   SceneNode carNoticeNew1 = (SceneNode) object3d.duplicate();
                   ((GroupNode) aas[4]).addChild(carNoticeNew1);
                   SequencePlayer player = entitytable.newCursor();
                   player.listener = carNoticeNew1;
                   player.setSequence(0, true, true);
                   car.setSprite(player);
               }
               car.setSprites(aas);
           } else if (car.hasFlag(0x400000)) {
               GroupNode notice = new GroupNode();
               GroupNode inner = new GroupNode();
               notice.addChild(inner);
               SceneNode[] aas = new SceneNode[] { notice, inner };
               car.setSprites(aas);
           } else {
               int slot = engine.getVehicleIdB(car.getType());
               SceneNode carNoticeSub = engine.getResources().loadModel(slot);
               GroupNode groupNode = new GroupNode();
               GroupNode notice = new GroupNode();
               notice.addChild(carNoticeSub);
               groupNode.addChild(notice);
               GameScreen.setAppearance(carNoticeSub, sharedAppearance);
               if (car.getType() == 39) {
                   SceneNode extraSprite = engine.getResources().loadModel(1302);
                   GameScreen.setAppearance(extraSprite, sharedAppearance);
                   notice.addChild(extraSprite);
               }
               SceneNode[] aas = new SceneNode[] { groupNode, notice };
               car.setSprites(aas);
           }
           car.placeAt(position, offset);
           // Types 4 and 5 go on to the mode 3 blink bits, and type 5 also gets pending state 1;
           // every other type returns here.
           switch (type) {
               case 4:
                   break;
               case 5:
                   car.setPendingState((short) 1);
                   break;
               default:
                   return car;
           }
           if (state2 == 3) {
               blinkFlags |= 3;
           }
       }
       return car;
   }

    /**
     * Both scale helpers draw a random value in the range and multiply by scaleFactor, which is 1
     * / maxTiles: with maxTiles 2, a draw from 1500..10000 becomes 750..5000.
     */
    private final int scaleX(int from, int to) {
      return FixedMath.mul(engine.randomRange(from, to), scaleFactor);
   }

    private final int scaleY(int from, int to) {
      return FixedMath.mul(engine.randomRange(from, to), scaleFactor);
   }

    /**
     * Steps every car in use, counts laps and sets the player's result, marks cars near enough to
     * draw, finds the nearest cars ahead and behind, tests mode 5 checkpoints and the mode 3
     * takedown goal, and stores the nearest-car fields at the end.
     */
    private final void updateActors(int delta) {
      RacerCar firstActor = null;
      RacerCar nearestBehind = null;
      RacerCar settledAhead = null;
      RacerCar settledBehind = null;
      // Distances start at the extremes, and the null tests below also take the first match on
      // each side.
      int aheadDist = Integer.MAX_VALUE;
      int behindDist = Integer.MIN_VALUE;
      int settledAheadDist = Integer.MAX_VALUE;
      int settledBehindDist = Integer.MIN_VALUE;
      carAheadInRange = false;
      carBehindInRange = false;
      for (int n = 0; n < actors.length; n++) {
          RacerCar car = actors[n];
          if (car.isInUse()) {
              // The surface value before and after update shows whether the car crossed the lap
              // line or a checkpoint this frame.
              int prevSurface = car.getSurfaceValue();
              car.update(delta);
              // update can release the car, so it is checked again.
              if (car.isInUse()) {
                  int currSurface = car.getSurfaceValue();
                  // the car has crossed the lap line
                  if (maxLevel > 0 && car.isSettled() && !car.hasFlag(65536)
                          && (((flags & 1) != 0 && prevSurface > currSurface) || ((flags & 2) != 0 && currSurface >= finishDistance))) {
                      // A crossing needs a positive lap count, a racing car without the finished
                      // flag 65536, and either a wrap with lap flag 1 or, on an open route,
                      // reaching finishDistance.
                      car.incrementLap();
                      int mode = state2;
                      int lapValue = car.getLap();
                      boolean isPlayer = car == playerCar;
                      // In mode 2 a lap can knock out the car at opponents[lap - 1]: the player
                      // loses at once, another car is released, and with animLocks above 1 a count
                      // message follows.
                      if (mode == 2) {
                          if (lapValue > 0) {
                              // Example: with 4 opponents and lap 1, slot is 3, so only the car on
                              // start grid 2 acts on opponents[0].
                              int slot = opponents.length - lapValue;
                              if (car.getStartGrid() == slot - 1 && slot < opponents.length) {
                                  RacerCar hazard = opponents[lapValue - 1];
                                  if (hazard.isPlayer()) {
                                      raceResult = 2;
                                      updateState();
                                  } else {
                                      hazard.release();
                                      if (animLocks > 1) {
                                          CompactString buffer = GameScreen.obtainBuffer();
                                          engine.formatPlain(buffer, animLocks);
                                          GameScreen.appendString(buffer, " ");
                                          engine.appendInt(buffer, 238);
                                          sendCommand(buffer);
                                          GameScreen.releaseBuffer(buffer);
                                      }
                                  }
                              }
                          }
                      }
                      // The shown lap is clamped to 1..maxLevel: lap -1 shows 1, and with maxLevel
                      // 3 a lap of 5 shows 3. Lap 0 is the start line and skips all the lap
                      // bookkeeping below; the clamped lap cannot tell it from the finish of a
                      // one-lap race.
                      int shownLap = lapValue + 1;
                      if (shownLap == 0) {
                          shownLap = 1;
                      } else if (shownLap > maxLevel) {
                          shownLap = maxLevel;
                      }
                      // lapValue 0 is the first crossing at the start line and skips all the lap
                      // bookkeeping.
                      if (lapValue != 0) {
                          if (mode != 0 && mode != 2 || lapValue > 0) {
                              // Each lap adds its block time to the traffic delay, except negative
                              // laps in modes 0 and 2.
                              car.setTrafficDelay(car.getTrafficDelay() + car.getBlock());
                          }
                          if (lapValue >= maxLevel) {
                              car.setFinished(true);
                          }
                          if (isPlayer && lapValue != 0) {
                              // minDistance keeps the shortest block of any lap the player
                              // completes.
                              if (minDistance == -1 || car.getBlock() < minDistance) {
                                  minDistance = car.getBlock();
                              }
                              if (mode == 0 || mode == 2) {
                                  // Modes 0 and 2 show the lap time: 1000 on the last lap, 1500
                                  // otherwise.
                                  lapBannerTimer = shownLap == maxLevel ? 1000 : 1500;
                                  lastLapTime = car.getBlock();
                              }
                              // Once the player has finished, raceResult is set by mode; modes 0,
                              // 1 and 2 leave ending the race to updateOverlay, which waits for
                              // the lap banner, while modes 4, 5 and 7 call updateState at once.
                              if (car.hasFlag(65536)) {
                                  popupState = 0;
                                  switch (mode) {
                                      case 0:
                                      case 1:
                                          // Grid place 0 is first after sortByPosition, so only
                                          // first place gives 1.
                                          if (playerCar.getStartGrid() != 0) {
                                              raceResult = 2;
                                              break;
                                          }
                                          raceResult = 1;
                                          break;
                                      case 2:
                                          raceResult = 1;
                                          break;
                                      case 4:
                                          // Mode 4 wins when the score baseY has reached the
                                          // screen's current time value.
                                          if (baseY < engine.getCurrentTime()) {
                                              raceResult = 2;
                                              updateState();
                                              break;
                                          }
                                          raceResult = 1;
                                          updateState();
                                          break;
                                      case 5:
                                      {
                                          // Mode 5 wins when the checkpoint values sum to at least
                                          // the screen's current time value.
                                          int weights = sumWeights();
                                          if (weights >= engine.getCurrentTime()) {
                                              raceResult = 1;
                                              updateState();
                                              break;
                                          }
                                          raceResult = 2;
                                          updateState();
                                          break;
                                      }
                                      case 7:
                                          if (playerCar.getStartGrid() == 0) {
                                              raceResult = 1;
                                              updateState();
                                              break;
                                          }
                                          raceResult = 2;
                                          updateState();
                                          break;
                                      default:
                                          break;
                                  }
                              }
                          }
                          if (lapValue > 0) {
                              // The lap block restarts at 0 for the next lap.
                              car.resetBlock(0);
                          }
                      }
                  }
                  // markCrashed runs on every wrap and, on open routes, on every update.
                  if (prevSurface > currSurface || (flags & 2) != 0) {
                      car.markCrashed();
                  }
                  if (!car.isPlayer()) {
                      int sideDist = car.getSideDist();
                      // Cars within 16.0 (1048576) of the player are marked airborne, which
                      // paintScene requires before drawing them.
                      car.setAirborne(Math.abs(sideDist) < 1048576);
                      if (car.hasFlag(4)) {
                          // Ahead means sideDist 0 or more; the smallest non-negative and the
                          // largest negative distances win.
                          if (sideDist >= 0 && (sideDist < aheadDist || firstActor == null)) {
                              firstActor = car;
                              aheadDist = sideDist;
                          } else if (sideDist < 0 && (sideDist > behindDist || nearestBehind == null)) {
                              nearestBehind = car;
                              behindDist = sideDist;
                          }
                      }
                      if (car.isSettled()) {
                          if (sideDist >= 0 && (sideDist < settledAheadDist || settledAhead == null)) {
                              settledAhead = car;
                              settledAheadDist = sideDist;
                          } else if (sideDist < 0 && (sideDist > settledBehindDist || settledBehind == null)) {
                              settledBehind = car;
                              settledBehindDist = sideDist;
                          }
                      }
                      // Flag 1 cars set the range flags within ±2.0 of 19.0 ahead or of 7.0
                      // behind.
                      if (car.hasFlag(1)) {
                          if (sideDist > 0) {
                              if (Math.abs(sideDist - 1245184) < 131072) {
                                  carAheadInRange = true;
                              }
                          } else if (Math.abs(sideDist + 458752) < 131072) {
                              carBehindInRange = true;
                          }
                      }
                  }
                  if (car.isPlayer()) {
                      if (checkpointIndices != null) {
                          int[] times = checkpointTimes;
                          for (int cp = 0; cp < times.length; cp++) {
                              // A checkpoint counts once its slot holds a value above 0; the
                              // stored value is speed >> 12, so speed 5.0 (327680) records 80.
                              if (times[cp] <= 0) {
                                  int cpPos = segmentPositions[checkpointIndices[cp]];
                                  // checkpoint passed during this update
                                  if (prevSurface < cpPos && currSurface >= cpPos) {
                                      int speed = car.getSpeed();
                                      checkpointTimes[cp] = speed >> 12;
                                      // activeSlots fills in the order checkpoints are reached,
                                      // checkpointTimes by checkpoint.
                                      activeSlots[checkpointCount] = speed >> 12;
                                      flashTimer = 1000;
                                      checkpointCount++;
                                      // The value also starts the popup at target 0, adding to it
                                      // while the popup from the previous one still shows.
                                      queueJump(speed >> 12, 0);
                                  }
                              }
                          }
                      }
                      // updateView runs right after the player moves, so heading and body follow
                      // this update.
                      updateView(delta);
                      car.renderLabel();
                      // Mode 3 is won when every takedown segment has been scored, no message is
                      // showing and the chase camera has finished.
                      if (state2 == 3 && bonusScore == takedownTarget && commandTimer == 0 && !ghostMode) {
                          raceResult = 1;
                          updateState();
                      }
                  }
                  // The boost flag is cleared after each update; updateOverlay sets it again
                  // before the next one while boost is held.
                  car.setBoosting(false);
              }
          }
      }
      this.firstActor = firstActor;
      this.nearestBehind = nearestBehind;
      this.settledAhead = settledAhead;
      this.settledBehind = settledBehind;
  }

    /**
     * createSprite compares this counter with specialCarLimit to cap special-mode cars. Nothing clamps
     * it, so every call must be paired with decreaseSpecialCarCount.
     */
    public final void increaseSpecialCarCount() {
      specialCarCount++;
   }

    public final void decreaseSpecialCarCount() {
      specialCarCount--;
   }

    public final void increaseHoldCount() {
      holdCount++;
   }

    public final void decreaseHoldCount() {
      holdCount--;
   }

    /**
     * animLocks above 1 makes mode 2 knock-outs post a message with the count.
     */
    public final void increaseAnimLocks() {
      animLocks++;
   }

    public final void decreaseAnimLocks() {
      animLocks--;
   }

    /**
     * Bubble sort of the whole 20-car pool by ascending track position, including cars not in use;
     * each pass moves the largest remaining value to the end, so passes shrink by one until one
     * makes no swap.
     */
    private void sortByPriority() {
        RacerCar[] cars = allCars;
        int last = cars.length - 1;
        boolean bool = false;
        while (!bool) {
            bool = true;
            for (int j = 0; j < last; j++) {
                int current = cars[j].getSurfaceValue();
                int next = cars[j + 1].getSurfaceValue();
                if (next < current) {
                    RacerCar car = cars[j];
                    cars[j] = cars[j + 1];
                    cars[j + 1] = car;
                    bool = false;
                }
            }
            last--;
        }
    }

   /**
    * Bubble sort ascending by progress (lap, then position, when lap flag 1 is set), so the leader
    * ends last; places are then given as length - k - 1, making the leader 0. Four cars: index 3
    * gets place 0, index 0 place 3.
    */
   private void sortByPosition() {
      RacerCar[] cars = opponents;
      int length = cars.length;
      int i = length - 1;
      boolean bool = false;
      while (!bool) {
         bool = true;
         for (int j = 0; j < i; j++) {
            int surface = cars[j].getSurfaceValue();
            int nextSurface = cars[j + 1].getSurfaceValue();
            int lap = cars[j].getLap();
            int nextLap = cars[j + 1].getLap();
            boolean swap = false;
            if ((flags & 1) != 0) {
               if (nextLap < lap || (lap == nextLap && nextSurface < surface)) {
                  swap = true;
               }
            } else if (nextSurface < surface) {
               swap = true;
            }
            if (swap) {
               RacerCar car = cars[j];
               cars[j] = cars[j + 1];
               cars[j + 1] = car;
               bool = false;
            }
         }
         i--;
      }
      int playerGrid = playerCar.getStartGrid();
      for (int k = 0; k < length; k++) {
         cars[k].setStartGrid(length - k - 1);
      }
      // When the player's place changes, the current lap or place bit is raised again so the HUD
      // redraws it.
      if (playerGrid != playerCar.getStartGrid()) {
         setFlags(focusFlags);
      }
   }

   /**
    * The window runs from 4.0 behind (12.0 when the chased car is behind the player) to 20.0 ahead
    * of the player or the followed track point, mapped to section ids i and j.
    */
   private void updateVisibility() {
      SplinePath splinepath = trackMap;
      int target = playerCar.getSurfaceValue();
      if (forcedLayer != -1) {
         target = forcedLayer;
      }
      int offset = 262144;
      if (ghostMode && chaseTarget.getSideDist() < 0) {
         offset = 786432;
      }
      int pos1 = splinepath.wrapPosition(target - offset);
      int pos2 = splinepath.wrapPosition(target + 1310720);
      int seg1 = splinepath.findSegment(pos1);
      int seg2 = splinepath.findSegment(pos2);
      int i = splinepath.getId(seg1);
      int j = splinepath.getId(seg2);
      // visible range may wrap past the end of the track
      boolean trackCount = j < i;
      GroupNode[] nodes = itemList;
      for (int k = 0; k < layerCount; k++) {
          if (k == i) {
              trackCount = true;
          }

          // Work happens only when a section's visibility changes, so a section spawns its cars
          // once per appearance.
          if (trackCount != nodes[k].isVisible()) {
              nodes[k].setVisible(trackCount);
              if (trackCount) {
                  int layer = k;
                  GameScreen gamescreen = engine;
                  int count = segmentOffsets.length;
                  for (int k2 = 0; k2 < count; k2++) {
                      RacerCar car;
                      // segmentOffsets.length bounds the loop, so every segment array is indexed by the
                      // same k2 and must be at least that long. Types 4 and 5 are skipped once
                      // segmentFlags marks them spawned; other types may spawn again each time
                      // their layer reappears.
                      if (segmentSections[k2] == layer && (gamescreen.classifyKind(segmentTypes[k2]) & 0x10) == 0
                              && (segmentTypes[k2] != 4 && segmentTypes[k2] != 5 || !segmentFlags[k2])
                              && (car = createSprite(segmentTypes[k2], -1, segmentPositions[k2], segmentOffsets[k2])) != null) {
                          car.setPendingState((short) k2);
                          // segmentShiftX is stored in whole units and turned into 16.16 by << 16.
                          car.setOffsetX(segmentShiftX[k2] << 16);
                          segmentFlags[k2] = true;
                      }
                  }
                  int offsetPos = -1;
                  // A type 35 sprite goes at anchorA on lastFocus in modes 0 and 2 once the
                  // player's lap is at least 0. Otherwise it goes at finishDistance on finishSection,
                  // unless finishDistance equals the track length.
                  if (lastFocus == layer && (state2 == 0 || state2 == 2) && playerCar.getLap() >= 0) {
                      offsetPos = anchorA;
                  } else if (finishSection == layer && finishDistance != trackMap.getTotalLength()) {
                      offsetPos = finishDistance;
                  }
                  if (offsetPos != -1) {
                      this.createSprite(35, -1, offsetPos, 0);
                  }
              } else {
                  // Hiding a section releases the cars it spawned (flag 16 with a pending segment
                  // in the section) and flag 0x400000 cars whose lane rate equals the section id.
                  int layer = k;
                  RacerCar[] cars = actors;
                  for (int k3 = 0; k3 < cars.length; k3++) {
                      RacerCar car = cars[k3];
                      short pendingState = car.getPendingState();
                      if (car.isInUse() && (car.hasFlag(16) && pendingState >= 0 && segmentSections[pendingState] == layer
                              || car.hasFlag(0x400000) && car.getLaneRate() == layer)) {
                          car.release();
                      }
                  }
              }
          }
          if (k == j) {
              trackCount = false;
          }
      }
  }

    /**
     * A running zoom first jumps to its end value, so the new zoom starts from there; the current
     * field of view becomes the start, color the end and duration the length.
     */
    private void setFocus(int color, int duration) {
      if (zoomActive) {
         fgColor = bgColor;
      }
      zoomActive = true;
      bgColor = color;
      glowBase = fgColor;
      fadeDuration = duration;
      focusCount = 0;
   }

    /**
     * Paints the 3D view and then, in phase 6, the 2D markers over it. It does nothing beyond the
     * fill while camera is null.
     */
    private void paintScene(Graphics graphics) {
        graphics.setColor(trackId);
        // Fills the middle half of the bar height: with viewHeight 200 the band starts at 50
        // and is 100 tall.
        graphics.fillRect(0, viewHeight >> 2, viewWidth, viewHeight >> 1);
        if (camera != null) {
            // The projection used by the markers is taken before drawing.
            GameScreen.applyProjection(camera, bodyMatrix, viewProjMatrix);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            Renderer renderer = engine.getRenderer();

            try {
                renderer.bind(graphics);
                renderer.setViewport(0, 0, viewWidth, viewHeight);
                // Order: sky with skyCamera, sections with the world camera, then cars and
                // dashboard with carCamera, flushing before each camera change.
                renderer.applyCamera(skyCamera, skyCameraMatrix);
                renderer.render(horizon, null);
                renderer.flush();
                renderer.applyCamera(camera, bodyMatrix);
                renderer.render(focusItem, null);
                renderer.flush();
                renderer.applyCamera(carCamera, carCameraMatrix);
                Renderer renderer2 = renderer;
                RaceContext ctx2 = this;
                RacerCar[] actorList = actors;

                for (int i = 0; i < actorList.length; i++) {
                    RacerCar actor;
                    // Only cars in use and marked airborne by updateActors are drawn; flag
                    // 0x400000 cars go straight to renderActor.
                    if ((actor = actorList[i]).isInUse() && actor.isAirborne()) {
                        if (!actor.hasFlag(4194304)) {
                            if (actor == playerCar) {
                                Renderer renderer3 = renderer2;
                                renderer3.render(playerCar
                                    .getSprites()[0], null);

                                continue;
                            }

                            if (actor.hasFlag(1)) {
                                int mode = actor.getMode();
                                Renderer renderer3 = renderer2;
                                RaceContext ctx3 = ctx2;
                                RacerCar other;
                                // actors[mode] selects by the mode the constructor set to each
                                // car's pool index.
                                SceneNode[] nodes =
                                    (other = ctx2.actors[mode]).getSprites();

                                int sideDist;
                                // A car off to the side is stretched by 1 + sideDist × 0.3125, so
                                // sideDist 2.0 gives 1.625; zooming below 70.0 reduces it by 0.01
                                // per unit, so a field of view of 50.0 multiplies it by 0.8. Type
                                // 7 stretches the first axis, others the second.
                                if ((sideDist = other.getSideDist()) > 0) {
                                    int scale =
                                        65536 +
                                        FixedMath
                                            .mul(FixedMath.mul(sideDist, 4096),
                                                327680);

                                    int tilt;
                                    if ((tilt = 4587520 - ctx3.fgColor) > 0) {
                                        int tiltMul;
                                        scale =
                                            FixedMath
                                                .mul(tiltMul =
                                                    65536 -
                                                    FixedMath.mul(tilt, 655),
                                                    scale);
                                    }

                                    if (other.getType() == 7) {
                                        GameScreen
                                            .applyRearTilt(scale, FIXED_POINT_SCALE, nodes);
                                    } else {
                                        GameScreen
                                            .applyRearTilt(FIXED_POINT_SCALE, scale, nodes);
                                    }
                                } else {
                                    GameScreen.applyRearTilt(FIXED_POINT_SCALE, FIXED_POINT_SCALE, nodes);
                                }

                                // the further off to the side, the higher the frame
                                int frame;
                                // The frame rises with side distance: below 1.5, or for the chased
                                // car, 0; below 3.0, 1; below 6.0, 2; otherwise 3.
                                if (sideDist >= 98304 &&
                                    ctx3.chaseTarget != other) {
                                    if (sideDist < 196608) {
                                        frame = 1;
                                    } else if (sideDist < 393216) {
                                        frame = 2;
                                    } else {
                                        frame = 3;
                                    }
                                } else {
                                    frame = 0;
                                }

                                GameScreen.setCameraMode(frame, nodes);
                                renderer3.render(nodes[0], null);

                                continue;
                            }
                        }

                        renderActor(renderer2, actor);
                    }
                }

                // The dashboard is drawn with the car camera whenever a view is selected.
                if (ctx2.lastInput != -1) {
                    renderer2.render(ctx2.dashboardNode, null);
                }

                renderer.flush();
            } finally {
                // release runs even when rendering throws, so the renderer is not left bound to
                // the graphics.
                renderer.release();
            }

            // In the race, settled cars ahead within 20.0 and behind within 8.0 get a place marker
            // when isMusicOn is set; the nearest flag 4 cars within 3.0 that carry flag 2097152
            // and have hits left are painted unless the chase camera runs.
            if (phase == 6) {
                Graphics gfx2 = graphics;
                RaceContext ctx2 = this;
                if (GameScreen.isMusicOn()) {
                    if (ctx2.settledAhead != null &&
                        Math.abs(ctx2.settledAhead.getSideDist()) < 1310720) {
                        ctx2.paintTarget(gfx2, ctx2.settledAhead);
                    }

                    if (ctx2.settledBehind != null &&
                        Math.abs(ctx2.settledBehind.getSideDist()) < 524288) {
                        ctx2.paintTarget(gfx2, ctx2.settledBehind);
                    }
                }

                if (ctx2.firstActor != null) {
                    if (!ctx2.ghostMode &&
                        Math.abs(ctx2.firstActor.getSideDist()) < 196608 &&
                        ctx2.firstActor.hasFlag(2097152) &&
                        ctx2.firstActor.getHits() < ctx2.firstActor.getMaxHits()) {
                        // computeScreenPos writes into offsetVec, which is read right after.
                        ctx2
                            .computeScreenPos(offsetVec, ctx2.firstActor);

                        ctx2
                            .firstActor
                                .paint(gfx2, offsetVec[0], offsetVec[1]);
                    }
                }

                if (ctx2.nearestBehind != null &&
                    !ctx2.ghostMode &&
                    Math.abs(ctx2.nearestBehind.getSideDist()) < 196608 &&
                    ctx2.nearestBehind.hasFlag(2097152) &&
                    ctx2.nearestBehind.getHits() < ctx2.nearestBehind.getMaxHits()) {
                    ctx2
                        .computeScreenPos(offsetVec, ctx2.nearestBehind);

                    ctx2
                        .nearestBehind
                            .paint(gfx2, offsetVec[0], offsetVec[1]);
                }
            }

            graphics.setClip(0, 0, engine.getWidth(), engine.getHeight());
        }
    }

    /**
     * Draws the viewport for row at the screen centre and the text lines centred below it.
     */
    private void drawLabel(Graphics graphics, int row) {
        engine
            .drawViewport(graphics, row, engine.getHalfWidth(),
                engine.getHalfHeight(), 3);

        GameScreen
            .drawTextLines(1, engine.getHalfWidth(), engine.getTextY(), 17);
    }

    /**
     * state2 8 draws a single text in a fixed 145-wide box. Other states draw a panel with the
     * message, the state label and one row per action code. loadStep 12 and above clears the whole
     * screen first.
     */
    private final void paintPanel(Graphics graphics) {
        if (state2 == 8) {
            Graphics gfx = graphics;
            // The box is 145 wide, starts 72 left of centre and is as tall as a style 3 line plus
            // 8; its top sits one marker frame height above the viewport area.
            int boxW = GameScreen.getTextWidth(3) + 8;
            int boxX = engine.getHalfWidth() - 72;
            int boxY =
                engine
                    .getHalfHeight() - (engine.getViewYPixels() >> 1) -
                SpriteData.getFrameHeight(63, 0);

            if (loadStep >= 12) {
                SpriteData.setPaletteColor(gfx, 0);
                gfx.fillRect(0, 0, engine.getWidth(), engine.getHeight());
            }

            SpriteData.setPaletteColor(gfx, 115);
            gfx.fillRect(boxX, boxY, 145, boxW);
            SpriteData.setPaletteColor(gfx, 114);
            gfx.fillRect(boxX, boxY, 145, 1);
            gfx.fillRect(boxX, boxY + boxW - 1, 145, 1);
            GameScreen
                .drawStripes(gfx, boxX - 1, boxY - 1, boxX + 145 + 1,
                    boxY + boxW + 1);

            engine
                .drawLabel(gfx, 34, 3, boxX + 72, boxY + 4, 17);
        } else {
            Graphics gfx = graphics;
            int style = engine.getViewIndex();
            int textWidth =
                GameScreen
                    .getTextWidth(style);

            int boxX = engine.getHalfWidth() - 72;
            int boxY =
                engine
                    .getHalfHeight() - (engine.getViewYPixels() >> 1) -
                SpriteData.getFrameHeight(63, 0);

            if (loadStep >= 12) {
                SpriteData.setPaletteColor(gfx, 0);
                gfx.fillRect(0, 0, engine.getWidth(), engine.getHeight());
            }

            engine
                .drawViewportAt(gfx, 71, boxX, boxY,
                    3);

            int textX = engine.getTextX() + 5;
            int textY = engine.getTextY();
            int rightX = engine.getTextX() + engine.getViewTargetX() - 5;
            engine
                .drawLabel(gfx,
                    engine
                        .getGroupId(engine
                            .getAnimIndex()),
                    2,
                    engine.getHalfWidth(), textY - 2, 17);

            engine
                .drawLabel(gfx, GameScreen
                    .shapeIdOf(state2), 2,
                    engine.getHalfWidth(), textY - 2 +
                    GameScreen.getTextWidth(2), 17);

            // Rows start three line heights below the text top, below the two title lines.
            int rowCursor = textY + textWidth + (textWidth << 1);
            for (int i = 0; i < actionCodes.length; ++i) {
                engine
                    .drawLabel(gfx, actionCodes[i],
                        style, textX,
                        rowCursor, 20);

                GameScreen
                    .drawText(actionBuffers[i],
                        style, rightX,
                        rowCursor, 24);

                rowCursor += textWidth;
            }
        }
    }

    /**
     * Paints the current phase: the loading bar and then the briefing, the 3D view with the race
     * HUD, the message banner, the result list and the retry question, and over any of them the
     * pause menu. The HUD parts follow the redraw bits that advance sets for the phase.
     */
    public final void paint(Graphics g) {
        GameScreen screen = engine;
        int halfWidth = screen.getHalfWidth();
        int lineHeight = GameScreen.getTextWidth(1);
        CompactString text = GameScreen.obtainBuffer();
        switch (phase) {
            case 0:
            case 2:
                // While loading, state is the progress in percent.
                if (state < 100) {
                    screen.drawLoadingScreen(g, state);
                } else {
                    paintPanel(g);
                }
                break;
            case 13:
            case 14:
                SpriteData.setPaletteColor(g, 0);
                g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
                if (phase == 14) {
                    drawLabel(g, listSelection);
                    break;
                }
                screen.drawViewport(g, listSelection, halfWidth, screen.getHalfHeight(), 3);
                int rowY = screen.getTextY();
                for (int i = 0; i < levelLayouts.length; i++) {
                    int[] row = levelLayouts[i];
                    screen.drawLabel(g, row[0], 1, screen.getTextX() + 5, rowY, 20);
                    // Labels 154 and 72 hold times, 152 a signed value and the rest plain numbers.
                    if (row[0] == 154 || row[0] == 72) {
                        screen.formatTime(row[1], 1, text);
                    } else if (row[0] == 152) {
                        screen.formatSigned(row[1], text);
                    } else {
                        screen.formatNumber(row[1], false, text);
                    }
                    GameScreen.drawText(text, 1, screen.getTextX() + screen.getViewTargetX() - 5, rowY, 24);
                    rowY += lineHeight;
                }
                break;
            case 15:
                break;
            default: {
                // The screen is kept between frames, so the HUD is drawn on a cleared one.
                SpriteData.setPaletteColor(g, 0);
                g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
                paintScene(g);
                drawFade(g);
                RacerCar car = playerCar;
                if (phase == 5) {
                    modeController.draw(g, halfWidth, viewHeight >> 1);
                }
                // Bit 1 shows the total time, traffic delay plus the current block.
                if (hasFlags(1)) {
                    screen.formatTime(car.getTrafficDelay() + car.getBlock(), 1, text);
                    GameScreen.drawText(text, 1, halfWidth, 2, 17);
                }
                // Bit 256 shows the lap and bit 512 the place; mode 0 switches between them.
                if (hasFlags(256) || hasFlags(512)) {
                    // The shown lap is lap + 1 clamped to 1..maxLevel, so lap -1 shows 1; the
                    // place is startGrid + 1 out of the opponents count.
                    int shown = hasFlags(256) ? Math.max(1, Math.min(car.getLap() + 1, maxLevel)) : car.getStartGrid() + 1;
                    screen.formatNumber(shown, false, text);
                    GameScreen.appendString(text, "/");
                    screen.formatPlain(text, hasFlags(256) ? maxLevel : opponents == null ? 1 : opponents.length);
                    GameScreen.drawText(text, 1, viewWidth - 4, 2, 24);
                }
                // Bit 4 shows speed >> 12 and draws the map inside its clip square, restoring the
                // full clip after.
                if (hasFlags(4)) {
                    screen.formatNumber(car.getSpeed() >> 12, false, text);
                    GameScreen.drawText(text, 3, viewWidth - 4, viewHeight - 2, 40);
                    g.setClip(mapOffsetA, mapOffsetB, clipSize, clipSize);
                    paintMap(g);
                    g.setClip(0, 0, screen.getWidth(), screen.getHeight());
                }
                if (hasFlags(2)) {
                    statusBar.draw(g, infoX, infoY);
                }
                if (state2 == 4 && scorePopupTimer > 0) {
                    GameScreen.drawText(footerText, 3, halfWidth, infoY, 17);
                }
                if (lapBannerTimer > 0) {
                    screen.formatTime(lastLapTime, 1, text);
                    GameScreen.drawText(text, 3, halfWidth, viewHeight >> 2, 17);
                }
                if (commandTimer > 0) {
                    GameScreen.drawText(cmdBuffer, 1, halfWidth, viewHeight >> 1, 17);
                }
                // The tutorial hint slides down from above the top edge.
                if (hasFlags(1 << 19) && activeText != -1) {
                    SpriteData.setPaletteColor(g, 115);
                    g.fillRect(0, hintOffset >> 16, viewWidth, 35);
                    GameScreen.drawSlot(0, 1, halfWidth, (hintOffset >> 16) + 2, 17);
                }
                // Phase 11 without texts only waits for its fade to the hand-off.
                if ((phase == 4 || phase == 7 || phase == 11) && pendingState == -1) {
                    // The banner is drawn only while no phase is queued, so it disappears once a
                    // transition starts.
                    int x = bannerX >> 16;
                    int y = bannerY >> 16;
                    SpriteData.setPaletteColor(g, 115);
                    g.fillRect(x, y, screen.getWidth(), itemHeight);
                    inputState.draw(g, x, y);
                    GameScreen.drawClippedLines(1, x + SpriteData.getFrameWidth(cellKind, 0) + 4, y + 2, 20, cellWidth * linesPerPage, linesPerPage);
                }
                break;
            }
        }
        // The pause overlay draws over any phase.
        if (moveState != 0) {
            screen.drawFadeOverlay(g, true);
            switch (moveState) {
                case 1:
                case 4: {
                    // moveState 1 draws the main menu without a title (-1), and 4 the options with
                    // title 22.
                    short[] items = moveState == 1 ? menuItems : menuItemsB;
                    screen.drawViewport(g, moveState == 1 ? -1 : 22, halfWidth, screen.getHalfHeight(), 3);
                    int rowY = screen.getTextY();
                    for (int i = 0; i < items.length; i++) {
                        screen.drawLabel(g, items[i], i == cursorIndex ? 3 : 1, halfWidth, rowY, 17);
                        // The three switches show ON (65) or OFF (66).
                        if (items[i] >= 60 && items[i] <= 62) {
                            boolean on = items[i] == 60 ? screen.getSoundManager().isEnabled() : items[i] == 61 ? GameScreen.isVibrateOn() : GameScreen.isMusicOn();
                            screen.drawLabel(g, on ? 65 : 66, 1, screen.getTextX() + screen.getViewTargetX() - 5, rowY, 24);
                        }
                        rowY += lineHeight;
                    }
                    break;
                }
                case 2:
                case 3:
                    screen.drawGridView(g);
                    break;
                default:
                    // moveState 5 and 6 show the chosen item's label as the question.
                    drawLabel(g, menuItems[cursorIndex]);
                    break;
            }
        }
        GameScreen.releaseBuffer(text);
        screen.drawSideIcons(g);
    }

    public final void handleKeys(int x, int y) {
        // No input is taken during a fade.
        if (engine.isFading()) {
            return;
        }

        if (moveState != 0) {
            int yy = y;
            int xx = x;
            RaceContext ctx = this;
            switch (ctx.moveState) {
                case 1:
                    // Up (mask 8196) and down (16640) wrap: with six items, up from 0 goes to 5.
                    if (ctx.isPressed(xx, yy, 8196, 0)) {
                        ctx.cursorIndex =
                            (ctx.cursorIndex + (ctx.menuItems.length) - 1) %
                            (ctx.menuItems.length);

                        return;
                    }

                    if (ctx.isPressed(xx, yy, 16640, 0)) {
                        GameScreen.clearHeldKeys(16640);
                        ctx.cursorIndex =
                            (ctx.cursorIndex + 1) %
                            (ctx.menuItems.length);

                        return;
                    }

                    // Action bit 4 closes the menu.
                    if (ctx.isPressed(xx, yy, 0, 4)) {
                        ctx.setMoveState(0);
                        return;
                    }

                    if (ctx.isPressed(xx, yy, 4128, 16)) {
                        // Item 6 closes the menu, 24 and 25 open grids 3 and 2, 22 the options, 10
                        // and 14 confirmation 5, and 7 confirmation 6.
                        switch (ctx.menuItems[ctx.cursorIndex]) {
                            case 6:
                                ctx.setMoveState(0);
                                break;

                            case 24:
                                ctx.setMoveState(3);
                                return;

                            case 22:
                                ctx.setMoveState(4);
                                break;

                            case 10:
                            case 14:
                                ctx.setMoveState(5);
                                break;

                            case 7:
                                ctx.setMoveState(6);
                                break;

                            case 25:
                                ctx.setMoveState(2);
                                break;
                        }
                    }
                    break;

                case 2:
                case 3:
                    engine.navigateGrid(xx);
                    if (ctx.isPressed(xx, yy, 0, 4)) {
                        ctx.setMoveState(1);
                        return;
                    }
                    break;

                case 4:
                    if (ctx.isPressed(xx, yy, 8196, 0)) {
                        ctx.cursorIndex =
                            (ctx.cursorIndex + (ctx.menuItemsB.length) - 1) %
                            (ctx.menuItemsB.length);

                        return;
                    }

                    if (ctx.isPressed(xx, yy, 16640, 0)) {
                        ctx.cursorIndex =
                            (ctx.cursorIndex + 1) %
                            (ctx.menuItemsB.length);

                        return;
                    }

                    if (ctx.isPressed(xx, yy, 0, 4)) {
                        ctx.cursorIndex = 0;
                        ctx.setMoveState(1);
                        return;
                    }

                    short item;
                    switch (item = ctx.menuItemsB[ctx.cursorIndex]) {
                        case 5:
                            if (ctx.isPressed(xx, yy, 4128, 16)) {
                                ctx.cursorIndex = 0;
                                ctx.setMoveState(1);
                            }
                            break;

                        case 60:
                        case 61:
                        case 62:
                            // Toggles accept the wider key set 102512. Sound calls playSound(0)
                            // only right after being enabled; vibration pulses for 400 right after
                            // being toggled.
                            if (ctx.isPressed(xx, yy, 102512, 16)) {
                                if (item == 60) {
                                    SoundManager sound;
                                    if (!(sound =
                                        engine.getSoundManager())
                                            .isEnabled()) {

                                        sound.setEnabled(true);
                                        ctx.engine.playSound(0);
                                    } else {
                                        sound.setEnabled(false);
                                    }

                                    GameScreen.clearSoundFlag();
                                    break;
                                }

                                if (item == 61) {
                                    GameScreen
                                        .setVibrateFlag(!GameScreen
                                            .isVibrateOn());

                                    engine.vibrate(400);
                                    break;
                                }

                                if (item == 62) {
                                    GameScreen
                                        .setMusicFlag(!GameScreen
                                            .isMusicOn());
                                }
                            }
                            break;
                    }
                    break;

                case 5:
                    // Confirming 5 leaves to screen 28; confirming 6 closes the menu and queues
                    // phase 1, which rebuilds the race; the back key returns to the main menu.
                    if (ctx.isPressed(xx, yy, 4128, 128)) {
                        GameScreen.showScreen(0, 28);
                    } else if (ctx.isPressed(xx, yy, 0, 256 | (1 << 2))) {
                        ctx.setMoveState(1);
                    }
                    break;

                case 6:
                    if (ctx.isPressed(xx, yy, 4128, 128)) {
                        ctx.setMoveState(0);
                        ctx.setSubState(1);
                    } else if (ctx
                        .isPressed(xx, yy, 0, 256 | (1 << 2))) {

                        ctx.setMoveState(1);
                    }
                    break;
            }

            return;
        }

        // Outside the menu, action bit 1 opens it.
        if (isPressed(x, y, 0, 1)) {
            setMoveState(1);
        } else {
            int yy = y;
            int xx = x;
            RaceContext ctx = this;

            switch (phase) {
                case 0:
                case 1:
                    break;

                case 2:
                    if (isPressed(xx, yy, 4128, 8)) {
                        ctx.updateState();
                    }
                    break;

                case 5:
                case 6:
                    if (y == 1) {
                        setMoveState(1);
                    } else if (hasTimeWarning) {
                        yy = y;
                        xx = x;
                        ctx = this;
                        if (isPressed(xx, yy, 4128, 0)) {
                            ctx.fireShot();
                        } else {
                            if (ctx.countdownLeft <= 0) {
                                ctx.turnLeft =
                                    (xx & 0x8010) != 0;

                                ctx.turnRight =
                                    (xx & 0x10040) != 0;
                            }

                            if ((xx & 0x4100) == 0) {
                                if (ctx.playerCar.isBraking()) {
                                    ctx.playerCar.setBraking(false);
                                }
                            }
                        }
                    } else {
                        yy = y;
                        xx = x;
                        ctx = this;
                        RacerCar car;
                        (car = playerCar).setAccelerating(true);
                        car.setBraking(false);
                        ctx.steerKeys = 0;
                        if (hasFlag(32784, xx)) {
                            ctx.steerKeys |= 1;
                        }

                        if (hasFlag(65600, xx)) {
                            ctx.steerKeys |= 2;
                        }

                        // A boost needs an up press, boostLevel above 20.0, a boost charge, phase
                        // 6, no drag and no boost already requested.
                        if (ctx.isPressed(xx, yy, 8196, 0) &&
                            !ctx.dragMode && ctx.boostLevel > 1310720 &&
                            ctx.animStart > 0 &&
                            ctx.phase == 6 &&
                            !car.isBoostRequested()) {

                            car.setBoostRequested(true);
                            ctx.superBoost = false;
                            if (ctx.state2 == 8 &&
                                ctx.currentLevel == 7) {

                                ctx.tutorialActionDone = true;
                            }
                        }

                        if (hasFlag(16640, xx)) {
                            car.setBraking(true);
                        }

                        // The fire key ends a drag, pays out a drift, or starts one: a drift when
                        // the car has a side sign and speed of at least 2.5, except at tutorial
                        // step 4; a drag when speed is above 2.5 with boostBudget above 25.0.
                        if (ctx.isPressed(xx, yy, 4128, 0)) {
                            if (!(!ctx.dragMode && !ctx.hasTimeWarning)) {
                                if (ctx.dragMode) {
                                    ctx.beginFade();
                                } else if (ctx.hasTimeWarning) {
                                    ctx.fireShot();
                                }
                            } else {
                                int speed =
                                    ctx.playerCar.getSpeed();

                                if (ctx.playerCar.getSideSign() != 0 &&
                                    speed >= 163840) {

                                    if (!(ctx.state2 == 8 &&
                                        ctx.currentLevel == 4)) {

                                        // A drift stops acceleration and boost, picks a random
                                        // direction, and holds the steering keys off for 800.
                                        ctx.hasTimeWarning = true;
                                        ctx.replayDir =
                                            ctx.engine.randomPercent() < 50
                                                ? -1
                                                : 1;

                                        ctx.progressScale = 0;
                                        ctx.turnLeft = false;
                                        ctx.turnRight = false;
                                        ctx.countdownLeft = 800;
                                        ctx.replayCountdown = 300;
                                        ctx.steerCentred = true;
                                        ctx.heldTicks = 0;
                                        ctx.pendingTimeout = 0;
                                        ctx.playerCar
                                            .setBoostRequested(false);

                                        ctx.playerCar
                                            .setAccelerating(false);

                                        ctx.steerKeys = 0;
                                        ctx.currentAngle = 0;
                                        ctx.fadeTicks = -1;
                                        ctx.engine.playSound(11);
                                        if (ctx.state2 == 8 &&
                                            ctx.currentLevel == 5 &&
                                            !ctx.tutorialReady) {

                                            ctx.queueText(188);
                                        }
                                    }
                                } else if (speed > 163840 &&
                                    ctx.boostBudget > 1638400) {

                                    ctx.dragMode = true;
                                    ctx.touchedWall = false;
                                    ctx.contactFlag = false;
                                    ctx.fadeTicks = 0;
                                    ctx.playerCar.setBoostRequested(false);
                                    ctx.pendingTimeout = -1;
                                    ctx.setFocus(3276800, 1000);
                                }
                            }

                            ctx.setFlags(0);
                        }
                    }

                    // At tutorial step 2, any key in mask 98640 meets the step's goal.
                    if (state2 == 8) {
                        int xx2 = x;
                        RaceContext ctx2 = this;
                        switch (currentLevel) {
                            case 2:
                                if (hasFlag(98640, xx2)) {
                                    ctx2.setStateTimeout();
                                }
                                break;
                        }
                    }
                    break;

                case 14:
                    // The retry question restarts the race through phase 1 or goes to the
                    // hand-off.
                    if (isPressed(x, y, 4128, 128)) {
                        ctx.setSubState(1);
                    } else if (isPressed(x, y, 524288, 256)) {
                        ctx.setSubState(15);
                    }
                    break;

                case 7:
                case 11:
                    yy = y;
                    xx = x;
                    ctx = this;
                    // A confirm press is ignored while the banner slides out; during slide-in
                    // phase 1 it jumps to the slide-out; otherwise it turns the page, moves to the
                    // next item after the last page, or slides out after the last page of the last
                    // item.
                    if (isPressed(xx, yy, 4128, 10)) {
                        if (ctx.currentPhase == 3 ||
                            ctx.currentPhase == 4) {
                            break;
                        }

                        if (ctx.currentPhase == 1) {
                            ctx.currentPhase = 3;
                            // Kind 11 stops its loop instead of playing slide-out sequence 36.
                            if (ctx.cellKind != 11) {
                                ctx.cellKind = 36;
                                ctx.inputState.play(36, true, false);
                                break;
                            }

                            Animator input = ctx.inputState;
                            int zero = 0;
                            Animator anim = input;
                            input.playing = false;
                            break;
                        }

                        if (ctx.cellWidth == ctx.pageTotal - 1) {
                            if (ctx.menuIndex == ctx.menuCount - 1) {
                                ctx.currentPhase = 3;
                                if (ctx.cellKind == 11) {
                                    Animator input = ctx.inputState;
                                    int zero = 0;
                                    Animator anim = input;
                                    input.playing = false;
                                } else {
                                    ctx.cellKind = 36;
                                    ctx.inputState.play(36, true, false);
                                }

                                GameScreen.setSoftKeys(0, 0);
                                break;
                            }

                            ctx.menuIndex++;
                            ctx.layoutMenu();
                            if (ctx.cellWidth == ctx.pageTotal - 1) {
                                // Soft keys 8 mark the last page and 2 a further page.
                                GameScreen.setSoftKeys(0, 8);
                                break;
                            }

                            GameScreen.setSoftKeys(0, 2);
                            break;
                        }

                        ctx.cellWidth++;
                        if (ctx.cellWidth == ctx.pageTotal - 1) {
                            GameScreen.setSoftKeys(0, 8);
                            break;
                        }

                        GameScreen.setSoftKeys(0, 2);
                    }
                    break;

                case 13:
                    // The result list moves on with a confirm press.
                    if (isPressed(x, y, 4128, (1 << 1))) {
                        ctx.updateState();
                    }
                    break;

                case 4:
                    yy = y;
                    xx = x;
                    ctx = this;
                    // Phase 4 handles the confirm key the same way as phases 7 and 11.
                    if (isPressed(xx, yy, 4128, 10)) {
                        if (ctx.currentPhase == 3 ||
                            ctx.currentPhase == 4) {
                            break;
                        }

                        if (ctx.currentPhase == 1) {
                            ctx.currentPhase = 3;
                            if (ctx.cellKind != 11) {
                                ctx.cellKind = 36;
                                ctx.inputState.play(36, true, false);
                                break;
                            }

                            Animator input = ctx.inputState;
                            int zero = 0;
                            Animator anim = input;
                            input.playing = false;
                            break;
                        }

                        if (ctx.cellWidth == ctx.pageTotal - 1) {
                            if (ctx.menuIndex == ctx.menuCount - 1) {
                                ctx.currentPhase = 3;
                                if (ctx.cellKind == 11) {
                                    Animator input = ctx.inputState;
                                    int zero = 0;
                                    Animator anim = input;
                                    input.playing = false;
                                } else {
                                    ctx.cellKind = 36;
                                    ctx.inputState.play(36, true, false);
                                }

                                GameScreen.setSoftKeys(0, 0);
                                break;
                            }

                            ctx.menuIndex++;
                            ctx.layoutMenu();
                            if (ctx.cellWidth == ctx.pageTotal - 1) {
                                GameScreen.setSoftKeys(0, 8);
                                break;
                            }

                            GameScreen.setSoftKeys(0, 2);
                            break;
                        }

                        ctx.cellWidth++;
                        if (ctx.cellWidth == ctx.pageTotal - 1) {
                            GameScreen.setSoftKeys(0, 8);
                            break;
                        }

                        GameScreen.setSoftKeys(0, 2);
                    }
                    break;
            }
        }
    }

    /**
     * True for modes 0, 1, 2, 6 and 7: these go to the countdown after a briefing banner and use
     * the slower HUD slide rates in advance.
     */
    private final boolean isInMenu() {
        switch (state2) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                return true;
        }

        return false;
    }

    /**
     * Tests whether value shares any bit with flags; handleKeys passes the key mask first and the
     * key state second.
     */
    private static boolean hasFlag(int flags, int value) {
        return (flags & value) != 0;
    }

    // Places the second car next to the first one, on its right or left side.
    private static void placeCars(RacerCar first,
                                  int edge,
                                  int width,
                                  RacerCar second,
                                  int margin,
                                  boolean rightward) {

        // Example: edge 10, width 4 and margin 1 to the right put the second car at 15, with the
        // first car's max x at 10 and the second's min x at 15.
        int secondEdge = rightward ? edge + width + margin : edge - width - margin;
        if (rightward) {
            first.setMaxX(edge);
            second.setMinX(secondEdge);
        } else {
            first.setMinX(edge);
            second.setMaxX(secondEdge);
        }

        second.setLateral(secondEdge);
    }

    private static void steerCar(RacerCar car, RacerCar target) {
        // On the same side the target's speed is taken relative to the car's. The impulse is 3.5
        // (229376) times that speed over 9.375 (614400), capped above at 9.375, so relative speed
        // 4.6875 gives 114688; it pushes toward the target and is skipped when laterals are equal.
        int ownLateral = car.getLateral();
        int targetLateral = target.getLateral();
        int speed = target.getSpeed();
        if (!RacerCar.hasDifferentSide(car, target)) {
            speed -= car.getSpeed();
        }

        int min;
        int impulse =
            FixedMath
                .mul(229376, FixedMath
                    .div(min = Math.min(speed, 614400), 614400));

        if (ownLateral > targetLateral) {
            car.setImpulse(-impulse);
        } else if (ownLateral < targetLateral) {
            car.setImpulse(impulse);
        }

        FixedMath.wrapAngle(car.getSlideAngle());
        car.startAction(0, 0);
    }

    /**
     * The vehicle cost is added to the score and to the popup at target 1, the footer shows the
     * running total, and the score popup runs for 1530.
     */
    public final void scoreObstacleHit(int type) {
        int gain = engine.getVehicleCost(type);
        tricksDone++;
        baseY += gain;
        queueJump(gain,
            1);

        engine
            .formatSigned(baseY, footerText);
        scorePopupTimer = 1530;
    }

    private void spawnEffect(int speed, int x, int y) {
        // A cooldown of 200 after each spawn gates the next; with all five players running nothing
        // is spawned.
        if (effectCooldown > 0) {
            return;
        }

        SequencePlayer[] borders = borderSprites;
        int slot;
        // find the first of the five players that is not running
        for (slot = 0; slot < 5 && borders[slot].isRunning(); ++slot) {
            ;
        }

        RacerCar effect;
        // The effect is a type 34 car given the position and speed, animated by the free player,
        // with its pickup node hung under the car's inner group.
        if (slot < 5 &&
            (effect =
                createSprite(34, -1, 0, 0)) != null) {

            effect.placeAt(x, y);
            effect.setSpeed(speed);
            SequencePlayer player;
            (player = borders[slot]).setSequence(13, true, false);
            SceneNode digit;
            GameScreen.toSprite(digit = pickupNodes[slot]);
            effect.setSprite(player);
            SceneNode[] sprites;
            ((GroupNode) (sprites = effect.getSprites())[1]).addChild(digit);
            effectCooldown = 200;
        }
    }

    /**
     * The gauge is placed at x = screen width and y = height minus its own height, and the button
     * and toggle share its origin; outside mode 8 arcX and chargeA get their starting slide
     * values.
     */
    private final void initLayout() {
        Displayable screen = engine;
        int width = screen.getWidth();
        int height = screen.getHeight();
        int[] gauge;
        (gauge = gaugeOffsets)[2] =
            SpriteData.getFrameWidth(58, 0);

        gauge[3] =
            SpriteData.getFrameHeight(58, 0);

        gauge[0] = width;
        gauge[1] = height - gaugeOffsets[3];
        int[] button;
        (button = buttonRect)[2] =
            SpriteData.getFrameWidth(52, 0);

        button[3] =
            SpriteData.getFrameHeight(52, 0);

        button[0] = gaugeOffsets[0];
        button[1] = gaugeOffsets[1];
        int[] toggle;
        (toggle = toggleRect)[2] =
            SpriteData.getFrameWidth(57, 0);

        toggle[3] =
            SpriteData.getFrameHeight(57, 0);

        toggle[0] = gaugeOffsets[0];
        toggle[1] = gaugeOffsets[1];
        if (state2 != 8) {
            arcX =
                (gaugeOffsets[2] + toggle[2]) << 16;
            chargeA = -2949120;
        }

        // offsetVec serves as scratch for the two frame points.
        SpriteData.getFramePoint(offsetVec, 58, 0, 0);
        gaugePt0X = offsetVec[0];
        gaugePt0Y = offsetVec[1];
        SpriteData.getFramePoint(offsetVec, 58, 0, 1);
        gaugePt1X = offsetVec[0];
        gaugePt1Y = offsetVec[1];
        halfViewWidthA = viewWidth >> 1;
        halfViewWidthB = viewWidth >> 1;
        infoX = 6;
        // infoY is one text line plus 2 above the bottom of the screen.
        infoY =
            height - GameScreen.getTextWidth(1) -
            2;

        infoBarWidth =
            SpriteData.getFrameWidth(50, 0) +
            SpriteData.getFrameWidth(39, 0) +
            2;

        statusBar = SpriteData.newAnimator();
        statusBar.play(53, true, true);
    }

    /**
     * Adds bits to redrawFlags. For -1, every bit except 8 and 9 is set, plus whichever of those focusFlags
     * has: focusFlags 0 gives 0xfffffcff, focusFlags 0x100 gives 0xfffffdff.
     */
    private final void setFlags(int flags) {
        if (flags == -1) {
            flags &= 0xfffffcff | focusFlags;
        }

        redrawFlags |= flags;
    }

    private final void clearFlags(int flags) {
        redrawFlags &= ~flags;
    }

    private final boolean hasFlags(int flags) {
        return (redrawFlags & flags) != 0;
    }

    /******************************************************************
     * Per-frame update of the render flags, the blink timer, the
     * charge/arc decay and the jump popup animation.
     ******************************************************************/
    private final void advance( int ticks )
    {
        // Phases 0, 2, 13 and 14 show only bit 1<<18, phases 3 and 4 bits 1<<18 and 1<<17, phases
        // 8 and 12 only 1<<17, and phase 15 none; all of these return. Phase 5 adds 1<<17 and goes
        // on like the race.
        switch ( phase )
        {
        case 0:
        case 2:
        case 13:
        case 14:
            redrawFlags = 0;

            setFlags( 1 << 18 );

            return;

        case 3:
        case 4:
            redrawFlags = 0;

            setFlags( ( 1 << 18 ) | ( 1 << 17 ) );

            return;

        case 5:

            setFlags( 1 << 17 );

            break;

        case 8:
        case 12:
            redrawFlags = 0;

            setFlags( 1 << 17 );

            return;

        case 15:
            redrawFlags = 0;
            return;
        }

        if ( moveState == 0 )
        {
            // Modes in isInMenu slide chargeA down at 70 while view 0 or 1 is selected and arcX up
            // at 30 while none is, per 1024 time units; other modes do it only in phase 6, at 230
            // and 120.
            if ( isInMenu() )
            {
                if ( ( ( lastInput == 0 ) || ( lastInput == 1 ) ) && ( chargeA > 0 ) )
                {
                    chargeA -= FixedMath.mul( 70 << 16, ticks << 6 );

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

        // Bit 16 is set on every frame that gets here, and bit 1 (the time) in phases 5 and 6
        // outside mode 8.
        setFlags( 16 );

        if ( ( ( phase == 6 ) || ( phase == 5 ) ) && ( state2 != 8 ) )
        {
            setFlags( 1 );
        }

        if ( moveState == 0 )
        {
            // roundTimer runs only while no menu is open, wrapping by adding 4000.
            roundTimer -= ticks;

            if ( roundTimer < 0 )
            {
                roundTimer += 4000;
            }
        }

        switch ( state2 )
        {
        // Mode 0 alternates: below 2000 the lap bit 256, otherwise the place bit 512, switching
        // once per half cycle; 2500 shows the place and 1500 the lap.
        case 0:
            if ( roundTimer < 2000 )
            {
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

        // Modes 1 and 7 show the place only.
        case 1:
        case 7:
            focusFlags = 1 << 9;

            setFlags( focusFlags );

            clearFlags( 256 );

            break;

        // Mode 3 sets bit 1<<20 and then shares the code of modes 4, 5 and 8, which show neither
        // lap nor place; mode 8 clears bit 1<<20 again.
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

            if ( scorePopupTimer > 0 )
            {
                scorePopupTimer -= ticks;
            }

            break;
        }

        // The status bar shows only while burstShots counts down and a boost charge exists.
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

        // Outside the race, or with a menu open, the hint, lap and place bits are cleared.
        if ( ( phase != 6 ) || ( moveState != 0 ) )
        {
            clearFlags( ( 1 << 19 ) | ( 1 << 9 ) | ( 1 << 8 ) );
        }

        if ( playerCar != null )
        {
            setFlags( 4 );
        }

        // The popup holds for 300 in state 1, sinks at 40 per 1024 time units for 1500 in state 2,
        // or accelerates by 400 per 1024 time units for 400 in state 3; when time runs out, state
        // 1 goes to 2 and the others end it, clearing boostCharge.
        if ( popupState != 0 )
        {
            powerTicks -= ticks;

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
        // Sums the checkpoint values; checkpointIndices must be non-null, as in mode 5 on tracks
        // with type 39 segments, and both arrays have the same length.
        int sum = 0;

        for ( int i = checkpointIndices.length - 1; i >= 0; --i )
        {
            sum += checkpointTimes[ i ];
        }

        return sum;
    }

    private final void tickCommandTimer( int ticks )
    {
        // Counts the message time down to 0 and no further.
        commandTimer -= ticks;

        if ( commandTimer < 0 )
        {
            commandTimer = 0;
        }
    }

    private final void queueJump( int power, int target )
    {
        // A repeated target adds to the charge while the popup still shows: values 80 then 70 at
        // target 0 show 150; a new target starts fresh.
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
        // Every popup restarts at state 1 for 300 with jumpPower 75.0.
        boostCharge = boost;
        jumpY = target;
        jumpPower = 75 << 16;
        popupState = 1;
        powerTicks = 300;
    }

    private final void endCharge()
    {
        // Only a showing popup is sent into its fast exit, state 3 for 400 from rest.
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
     * set), adds a short crossing line at anchorA (and at finishDistance for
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

        // A closed track gets one extra point repeating the first, so the polyline closes.
        polyData[ 0 ] = new short[ ( pointCount + ( includeDisplayList ? 0 : 1 ) ) << 1 ];
        polyColors[ 0 ] = 0x353535;

        int k = 0;

        for ( int i = 0; i < pointCount; i++ )
        {
            mapData.evaluate( mapData.getCumulativeLength( i ), xStorage, null, null );

            // Points are stored as whole units of x and z in shorts.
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

        // The tangent is normalised so the crossing line runs 3.5 (229376) to each side along the
        // normal (t_z, -t_x), 7 units in all.
        FixedMath.normalize3( tStorage );

        ( polyData[ 1 ] )[ 0 ] = (short)( xStorage[ 0 ] + FixedMath.mul( tStorage[ 2 ], -229376 ) >> 16 );
        ( polyData[ 1 ] )[ 1 ] = (short)( xStorage[ 2 ] - FixedMath.mul( tStorage[ 0 ], -229376 ) >> 16 );
        ( polyData[ 1 ] )[ 2 ] = (short)( xStorage[ 0 ] + FixedMath.mul( tStorage[ 2 ], 229376 ) >> 16 );
        ( polyData[ 1 ] )[ 3 ] = (short)( xStorage[ 2 ] - FixedMath.mul( tStorage[ 0 ], 229376 ) >> 16 );

        if ( includeDisplayList )
        {
            polyData[ 2 ] = new short[ 4 ];
            polyColors[ 2 ] = 0xFFFFFF;

            mapData.evaluate( finishDistance, xStorage, tStorage, null );

            FixedMath.normalize3( tStorage );

            polyData[ 2 ][ 0 ] = (short)( xStorage[ 0 ] + FixedMath.mul( tStorage[ 2 ], -229376 ) >> 16 );
            polyData[ 2 ][ 1 ] = (short)( xStorage[ 2 ] - FixedMath.mul( tStorage[ 0 ], -229376 ) >> 16 );
            polyData[ 2 ][ 2 ] = (short)( xStorage[ 0 ] + FixedMath.mul( tStorage[ 2 ], 229376 ) >> 16 );
            polyData[ 2 ][ 3 ] = (short)( xStorage[ 2 ] - FixedMath.mul( tStorage[ 0 ], 229376 ) >> 16 );
        }

        mapDisplay = new Bone();

        mapDisplay.setPolylines( polyData, polyColors );

        mapTransform = new AffineMatrix();

        // Each racer's HUD is hung under the new mapDisplay, marked 3 and disabled. Every call builds
        // a fresh mapDisplay and mapTransform.
        RacerCar[] opponents = actors;

        for ( int i = 0; i < opponents.length; i++ )
        {
            Bone carHUD = opponents[ i ].getMapMarker();

            mapDisplay.addChild( carHUD );
            carHUD.setMarker( 3 );
            carHUD.setEnabled( false );
        }

        // Half the squared 22.5 extent, its root doubled gives the clip size
        int halfSquare = FixedMath.mul( 1474560, 1474560 ) >> 1;
        int root = FixedMath.sqrt( halfSquare );

        // With 22.5, the half square is 253.125, its root about 15.91, and >> 15 gives 31; the
        // offsets are then (45 - 31) / 2 + 1 = 8.
        clipSize = root >> 15;
        mapOffsetA = ( ( 45 - clipSize ) >> 1 ) + 1;
        mapOffsetB = ( ( 45 - clipSize ) >> 1 ) + 1;
    }

    private final void paintMap( Graphics g )
    {
        mapDisplay.draw( g, null );
    }

    private final void computeScreenPos( int[] out, RacerCar car )
    {
        // The point projected is 0.45 (29491) above the car; an x of Integer.MAX_VALUE from
        // projectPoint marks it as off screen.
        int[] a = angleVec;

        a[ 0 ] = car.getX();
        a[ 1 ] = car.getY() + 29491;
        a[ 2 ] = car.getZ();

        GameScreen.projectPoint( out, a, viewWidth, viewBottom, viewProjMatrix );

        int y = viewHeight;
        int x = viewCenterX;

        // The fallback row is viewHeight minus tileSize minus 18: with viewHeight 302 it is 250.
        y = y - tileSize - 18;

        int ox = out[ 0 ];
        int oy = out[ 1 ];

        // Off-screen: place by lateral offset from the player along the header line
        if ( ox == Integer.MAX_VALUE )
        {
            int lat = car.getLateral() - playerCar.getLateral();

            // The lateral offset is scaled by half of viewWidth and rounded by the +32768. With
            // viewWidth 240 and lat 1.0 (65536) the result is viewCenterX + 120.
            ox = x + ( FixedMath.mul( viewWidth << 15, lat ) + 32768 >> 16 );
            oy = y;
        }

        // Clamping to 0..viewWidth and 0..viewBottom keeps the marker in range, including for the
        // fallback position.
        ox = Math.min( viewWidth, Math.max( 0, ox ) );
        oy = Math.min( viewBottom, Math.max( 0, oy ) );

        out[ 0 ] = ox;
        out[ 1 ] = oy;
    }

    private final void paintTarget( Graphics g, RacerCar car )
    {
        // Draws marker frame 5 at the car's screen point and, outside mode 8, its place number 2
        // pixels above.
        int[] screenPos = offsetVec;

        computeScreenPos( screenPos, car );

        int sx = screenPos[ 0 ];
        int sy = screenPos[ 1 ];

        SpriteData.drawFrame( g, 5, 0, sx, sy );

        if ( state2 != 8 )
        {
            int pos = car.getStartGrid() + 1;

            CompactString num = GameScreen.obtainBuffer();

            engine.formatNumber( pos, false, num );
            GameScreen.drawText( num, 1, sx, sy - 2, 33 );
            GameScreen.releaseBuffer( num );
        }
    }

    private byte findZoneAt( int lat, int at, int zone )
    {
        // Bounds are inclusive and the first matching section wins where rectangles overlap; -1
        // means outside all of them.
        for ( byte i = 0; i < layerCount; i++ )
        {
            Zone z = sectorBounds[ i ];

            boolean inZone = ( ( lat >= z.minX ) && ( lat <= z.maxX ) && ( at >= z.minZ ) && ( at <= z.maxZ ) );

            if ( inZone )
            {
                return i;
            }
        }

        return -1;
    }

    private void resetTarget()
    {
        // Ends a drift and resumes acceleration.
        hasTimeWarning = false;
        playerCar.setAccelerating( true );
        pendingTimeout = 0;
    }

    private void fireShot()
    {
        // The hold in time units is heldTicks >> 12. Holds over 200 show the popup at target 2,
        // raise the peak and total and start a boost of hold × 111 (300 gives 33300) with
        // superBoost set; shorter holds only send the popup away.
        resetTarget();

        int hold = heldTicks >> 12;

        if ( hold > 200 )
        {
            setJump( hold, 2 );

            if ( hold > peakDamage )
            {
                peakDamage = hold;
            }

            kills += hold;

            if ( hold > 100 )
            {
                playerCar.setBoostRequested( true );
                playerCar.setBoostTimer( FixedMath.mul( hold << 16, 111 ) );
                superBoost = true;
            }

            // At tutorial step 5, a paid-out drift meets the step's goal.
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

    public final void beginFade()
    {
        // Ends a drag and zooms back to 70.0 over 500; at tutorial step 4 this meets the step's
        // goal.
        dragMode = false;
        fadeTicks = 0;
        setFocus( 70 << 16, 500 );

        if ( ( state2 == 8 ) && ( currentLevel == 4 ) )
        {
            setStateTimeout();
        }
    }

    public final RacerCar getPlayerCar()
    {
        return playerCar;
    }

    public final SplinePath getTrackData()
    {
        return trackMap;
    }

    public final void showLabel( RacerCar caller )
    {
        // Counts a takedown, shows the 140 and 141 message for 1500 and points the chase camera at
        // the caller at once, holding 3000 without zooming.
        bonusScore += 1;

        CompactString cs = GameScreen.obtainBuffer();

        engine.loadString( cs, 140 );
        GameScreen.appendString( cs, " " );
        engine.appendInt( cs, 141 );
        sendCommand( cs );

        GameScreen.releaseBuffer( cs );

        startFollowing( caller, 1 );
    }

    private void setState(int newState) {
        GameScreen engine = this.engine;
        // phase changes before the entry actions, so code they call sees the new phase.
        this.phase = newState;

        int i;
        switch (newState) {
            case 1: {
                GameScreen.setSoftKeys(0, 0);

                RacerCar[] cars = this.actors;
                // Phase 1 sets the race up: every pooled car is released, limits are read, event
                // rows chosen by mode, the player and opponents built, timers reset, and phase 3
                // entered at once.
                for (i = 0; i < 20; i++) {
                    if (cars[i].isInUse()) {
                        cars[i].release();
                    }
                }
                int race = this.state2;
                this.maxTiles = engine.getItemValue();
                this.specialCarLimit = engine.getCurrentFlagA();
                this.blinkFlags = engine.getCurrentFlagB();
                // The defaults 26, 23 and 25 serve modes 0 to 2; the other modes override only the
                // rows they change.
                int startRow = 26;
                int nextRow = 23;
                int exitRow = 25;
                switch (race) {
                    case 0:
                    case 1:
                    case 2:
                        break;
                    case 3:
                        startRow = 27;
                        nextRow = 33;
                        exitRow = 31;
                        break;
                    case 4:
                        this.blinkFlags = 3;
                        startRow = 27;
                        nextRow = 33;
                        break;
                    case 5:
                        startRow = 14;
                        break;
                    case 6:
                        startRow = 36;
                        break;
                    case 7:
                        startRow = 29;
                        break;
                    default:
                        startRow = 34;
                        break;
                }

                this.faction = (byte) startRow;
                this.nextLayoutRow = (byte) nextRow;
                this.exitLayoutRow = (byte) exitRow;
                int[] layoutCounts = engine.getCurrentTriggers();
                int layouts = layoutCounts.length;
                // The grid line is 1.0 behind anchorA, and the player starts at lateral 19661
                // (0.3).
                int startY = this.anchorA - 65536;
                this.playerCar = createSprite(0, -1, startY, 19661);
                if ((this.flags & 2) != 0) {
                    this.playerCar.incrementLap();
                }

                if (layouts > 0) {
                    int[] positions = new int[layouts];
                    int[] types = new int[layouts];
                    // With several opponents, difficulties are spread evenly from getCurrentDelay
                    // to getCurrentWeight and dealt to random slots, a taken slot passing to the
                    // next free one with wrap; 3 opponents from 0.5 to 1.0 give step 0.25 and
                    // values 0.5, 0.75 and 1.0.
                    if (layouts > 1) {
                        for (i = 0; i < layouts; i++) {
                            positions[i] = -1;
                        }
                        // spread the opponents evenly over the grid, in random slot order
                        int startX = engine.getCurrentDelay();
                        int endX = engine.getCurrentWeight();
                        int step = FixedMath.div(endX - startX, layouts - 1 << 16);
                        int currentY = startX;
                        for (i = 0; i < layouts; i++) {
                            int slot = engine.randomRange(0, layouts - 1);
                            while (positions[slot] != -1) {
                                slot++;
                                if (slot == layouts) {
                                    slot = 0;
                                }
                            }
                            positions[slot] = currentY;
                            types[slot] = layoutCounts[i];
                            currentY += step;
                        }
                    } else {
                        positions[0] = engine.getCurrentWeight();
                        types[0] = layoutCounts[0];
                    }

                    // Lateral offsets start at 0.9 and drop by 0.6 per car, skipping 0.3 where the
                    // player stands: 0.9, -0.3, -0.9, -1.5.
                    int offset = 58982;
                    for (i = 0; i < layouts; i++) {
                        if (i != 0) {
                            if (i == 1) {
                                offset -= 39321;
                            }
                            offset -= 39321;
                        }
                        RacerCar race2;
                        race2 = createSprite(3, types[i], startY, offset);
                        if (race2 != null) {
                            race2.setDifficulty(positions[i]);
                        }
                        if ((this.flags & 2) != 0) {
                            race2.incrementLap();
                        }
                    }

                    if (this.opponents == null) {
                        this.opponents = new RacerCar[layouts + 1];
                    }
                }
                SplinePath map = this.trackMap;
                this.lastFocus = map.getId(map.findSegment(this.anchorA));
                this.finishSection = map.getId(map.findSegment(this.finishDistance));
                if (this.maxTiles > 0) {
                    this.scaleFactor = FixedMath.div(65536, this.maxTiles);
                    this.oilTimerA = this.scaleX(1500, 10000);
                    this.sandTimerB = this.scaleY(786432, 5324800);
                    this.oilTimerB = this.scaleX(1500, 10000);
                    this.sandTimerC = this.scaleY(786432, 5324800);
                    this.sandTimerA = this.scaleX(1500, 10000);
                    this.sandTimerD = this.scaleY(786432, 5324800);
                    this.burstMin = this.scaleX(700, 1500);
                    this.burstMax = this.scaleX(700, 1500);
                } else {
                    this.blinkFlags = 3;
                }

                this.bonusScore = 0;
                GroupNode[] items = this.itemList;
                for (i = 0; i < items.length; i++) {
                    items[i].setVisible(false);
                }
                if (this.state2 == 3) {
                    this.timeLimit = this.engine.getCurrentTime() * 1000;
                }

                this.updateVisibility();
                this.moveState = 0;
                this.currentLevel = 0;
                this.activeText = -1;
                this.hintOffset = -2293760;
                this.ghostMode = false;
                this.flashTimer = 0;
                this.pickupY = 0;
                this.autoPilot = false;
                this.isDragging = false;
                this.forcedLayer = -1;
                if (this.checkpointTimes != null) {
                    GameScreen.fillInts(this.checkpointTimes, 0);
                    GameScreen.fillInts(this.activeSlots, 0);
                }
                this.checkpointCount = 0;
                this.raceResult = 0;
                this.lastInput = -1;
                this.boostLevel = 6553600;
                this.crashed = false;
                this.zoomActive = false;
                this.bgColor = 4587520;
                this.fgColor = 4587520;
                this.minDistance = -1;
                this.peakDamage = 0;
                GameScreen.clearFlags(this.segmentFlags, false);
                this.animTick = 0;
                this.steerInput = 0;
                this.hitX = 0;
                this.tileBaseY = 0;
                this.mapLevel = 0;
                this.lastTileId = 0;
                this.clampedTarget = 0;
                this.currentAngle = 0;
                this.kills = 0;
                this.tricksDone = 0;
                this.baseY = 0;
                this.engine.formatSigned(0, this.footerText);
                this.rivalCount = 0;
                this.resetRun();
                this.clearEffects();
                this.clearHud();

                RacerCar player = this.playerCar;
                this.tileCountX = engine.getCameraX();
                this.frictionCoeff = FixedMath.div(65536, this.tileCountX);
                this.accelInput = engine.getCameraY();
                this.raceTimer = engine.getCameraZ();
                this.brakeInput = engine.getCameraAngle();
                // The array needs getCurrentKind() >= 2, or the writes to offsets[1] throw. Entries
                // from 2 on lag the thresholds by two: for 4 levels the offsets are {0, 0, t0,
                // t1}.
                int[] offsets = new int[engine.getCurrentKind()];
                offsets[0] = 0;
                offsets[1] = 0;
                for (i = 2; i < offsets.length; i++) {
                    offsets[i] = player.getBoundAt(i - 2);
                }
                this.levelOffsets = offsets;
                int[] steps = new int[engine.getCurrentKind()];
                for (i = 0; i < steps.length; i++) {
                    steps[i] = FixedMath.div(FIXED_POINT_SCALE, player.getBoundAt(i) - this.levelOffsets[i]);
                }
                this.thresholdsStep = steps;
                this.updateCamera(0);

                // cars are kept in reverse order; opponents are also collected separately
                int hazardCount = 0;
                // allCars receives actors in reverse order. Opponents are copied into opponents in
                // that same reversed order.
                for (i = 0; i < this.actors.length; i++) {
                    RacerCar car = this.actors[this.actors.length - i - 1];
                    this.allCars[i] = car;
                    if (this.opponents != null && car.isSettled()) {
                        this.opponents[hazardCount] = car;
                        hazardCount++;
                    }
                }
                this.updateSprites();
                if (this.opponents != null) {
                    this.sortByPosition();
                }
                // This overwrites the zeros written above, so those zeros only affect calls made
                // in between, such as updateCamera, updateSprites and sortByPosition.
                this.clampedTarget = this.baseLevel;
                this.currentAngle = this.baseLevel;
                this.mapLevel = this.baseLevel;
                this.lastLevel = 0;
                this.hasTriggeredSpin = false;
                this.lastEventId = -1;
                this.pauseTicks = 0;
                this.commandTimer = 0;
                this.resetEvents();
                this.focusFlags = 0;
                this.setFlags(-1);
                this.selectView(0);
                this.resetState();
                this.playerCar.resetTilt();
                this.updateHud();
                this.sortByPriority();
                GameScreen.setStateBlack();
                this.setState(3);
                engine.selectMusic(0);
                break;
            }
            case 2:
                GameScreen.setSoftKeys(0, 8);
                break;
            case 3:
                GameScreen.setSoftKeys(1, 0);
                setFlags(262144);
                playEvent(faction);
                break;
            case 4: {
                short[][][] levels;
                if ((levels = this.engine.getCurrentEvents()) != null && levels[0] != null) {
                    this.loadMenu(levels[0]);
                }
                break;
            }
            case 5:
                GameScreen.setSoftKeys(1, 0);
                this.lastInput = 0;
                this.introTimer = 0;
                this.dashboardNode.setVisible(false);
                this.modeController.play(4, true, false);
                break;
            case 6:
                GameScreen.setSoftKeys(1, 0);
                setFlags(131072);
                if (this.state2 == 8 && this.currentLevel == 0) {
                    setTutorialStep(1);
                    break;
                } else {
                    break;
                }
            case 7:
                GameScreen.setSoftKeys(0, 8);
                break;
            case 8:
                GameScreen.setSoftKeys(0, 0);
                this.recordResults(true);
                this.resetState();
                playEvent(this.nextLayoutRow);
                break;
            case 9:
            case 10:
                this.recordResults(false);
                this.resetState();
                playEvent(this.exitLayoutRow);
                break;
            case 11: {
                // Row 1 is preferred. If it is absent, raceResult picks the row: 1 gives row 2, 2
                // gives row 3, and anything else gives row 0.
                int level = 0;
                short[][] levels2 = getSpriteRows(1);
                if (levels2 == null) {
                    switch (raceResult) {
                        case 1:
                            level = 2;
                            break;
                        case 2:
                            level = 3;
                            break;
                        default:
                            break;
                    }
                    levels2 = getSpriteRows(level);
                }
                if (levels2 != null) {
                    this.loadMenu(levels2);
                    break;
                } else if (this.raceResult == 2) {
                    setState(14);
                    break;
                } else {
                    this.setSubState(15);
                    break;
                }
            }
            case 12:
                GameScreen.setStateWhite();
                break;
            case 13:
                i = 2 + this.levelLayouts.length;
                this.engine.initList(true, 145, i, 1);
                GameScreen.setSoftKeys(0, 2);
                this.engine.scrollList(5);
                break;
            case 14:
                engine.layoutMenuLine(85, 1, 145);
                engine.initList(true, 145, GameScreen.getLineCount(), 1);
                GameScreen.setSoftKeys(256, 128);
                break;
            case 0: {
                GameScreen.setSoftKeys(0, 0);
                this.loadStep = -1;
                this.state = 0;
                this.preloadIndex = 0;
                this.animTime = 0;
                this.camera = null;
                this.bodyMatrix = null;
                this.viewProjMatrix = null;
                this.phaseState = null;
                this.skyCamera = null;
                this.skyCameraMatrix = null;
                this.carCamera = null;
                this.carCameraMatrix = null;
                this.trackMap.reset();
                if (this.cmdBuffer != null) {
                    GameScreen.releaseBuffer(this.cmdBuffer);
                    this.cmdBuffer = null;
                }
                if (this.footerText != null) {
                    GameScreen.releaseBuffer(this.footerText);
                    this.footerText = null;
                }
                if (this.actionBuffers != null) {
                    i = 0;
                    while (i < this.actionBuffers.length) {
                        if (this.actionBuffers[i] != null) {
                            GameScreen.releaseBuffer(this.actionBuffers[i]);
                        }
                        this.actionBuffers[i] = null;
                        i++;
                    }
                }
                this.engine.setRunning(true);
                // Only race modes 0 to 7 select an action table. Any other value leaves
                // actionCodes unchanged.
                switch (this.engine.getRaceMode()) {
                    case 0:
                        this.actionCodes = GameScreen.iconSetA;
                        break;
                    case 1:
                        this.actionCodes = GameScreen.iconSetB;
                        break;
                    case 2:
                        this.actionCodes = GameScreen.iconSetC;
                        break;
                    case 3:
                        this.actionCodes = GameScreen.iconSetD;
                        break;
                    case 4:
                        this.actionCodes = GameScreen.iconSetE;
                        break;
                    case 5:
                        this.actionCodes = GameScreen.iconSetF;
                        break;
                    case 6:
                        this.actionCodes = GameScreen.iconSetG;
                        break;
                    case 7:
                        this.actionCodes = GameScreen.iconSetH;
                        break;
                    default:
                        break;
                }
                if (this.actionCodes != null) {
                    CompactString[] buffers = new CompactString[this.actionCodes.length];

                    int level = engine.getSelectedIndex();
                    int numCheckpoints = GameScreen.getBestDistance(level);
                    int numPowerups = GameScreen.getBestLap(level);
                    int armourCount = GameScreen.getBestSpeed(level);
                    i = 0;
                    while (i < buffers.length) {
                        buffers[i] = GameScreen.obtainBuffer();
                        switch (this.actionCodes[i]) {
                            case 72:
                                if (numCheckpoints > 0) {
                                    engine.formatTime(numCheckpoints, 1, buffers[i]);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                break;
                            case 73:
                            case 77:
                                if (numPowerups > 0) {
                                    engine.formatTime(numPowerups, 1, buffers[i]);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                break;
                            case 74:
                                if (armourCount > 0) {
                                    engine.setTextString(buffers[i], "");
                                    engine.formatPlain(buffers[i], armourCount);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                break;
                            case 75:
                                if (numPowerups > 0) {
                                    engine.formatNumber(numPowerups, false, buffers[i]);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                break;
                            case 76:
                                if (numPowerups > 0) {
                                    engine.formatSigned(numPowerups, buffers[i]);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                break;
                            default:
                                break;
                        }
                        i++;
                    }

                    this.actionBuffers = buffers;
                }
                if (this.state2 == 8) {
                    engine.initList(true, 145, 0, 1);
                } else {
                    // Outside mode 8 this reads actionCodes.length, so a race mode from 0 to 7
                    // must have set actionCodes on this or an earlier entry. An index outside that
                    // range keeps whatever array was there before.
                    i = 3 + this.actionCodes.length;
                    engine.initList(true, 145, i, 1);
                }
                GameScreen.setStateBlack();
                break;
            }
            default:
                break;
        }
    }

    private void setSubState(int subState) {
        this.pendingState = subState;
        GameScreen.setStateWhite();
    }

    /**
     * Clears what a run leaves behind and state 1 does not set again: the lap banner, the boost of
     * a drift and the drift's hold time.
     */
    private void resetRun() {
        this.lapBannerTimer = 0;
        this.superBoost = false;
        this.heldTicks = 0;
    }

    /**
     * Ends the popup, the pickup cooldown and any lock-on of the previous run.
     */
    private void clearEffects() {
        this.popupState = 0;
        this.powerTicks = 0;
        this.effectCooldown = 0;
        this.clearTarget();
    }

    private void clearHud() {
        this.cmdBuffer.setLength(0);
        this.scorePopupTimer = 0;
    }

    /**
     * Stops the event sequence of the previous run, so that neither the camera nor popHold acts on
     * it.
     */
    private void resetEvents() {
        this.phaseState.stop(false);
        this.phaseDelay = 0;
        this.chaseTarget = null;
    }

    private void selectView(int view) {
        this.lastInput = (byte) view;
    }

    private final void updateState() {
        switch (this.phase) {
            case 0:

                if (this.state2 == 8) {
                    this.setSubState(1);
                } else {
                    this.setState(2);
                }
                this.engine.selectMusic(0);
                break;
            case 2:

                CompactString[] levels2 = this.actionBuffers;
                for (int i = 0; i < levels2.length; i++) {
                    GameScreen.releaseBuffer(levels2[i]);
                }

                this.setSubState(1);
                break;
            case 3:

                short[][] website = getSpriteRows(0);
                if (website != null && (this.engine.isSplitMode() || this.engine.getRaceMode() == 8)) {
                    this.setState(4);
                } else if (this.state2 != 8 && this.state2 != 3) {
                    this.setState(5);
                } else {
                    this.setState(6);
                }
                break;
            case 4:

                if (this.isInMenu()) {
                    this.setState(5);
                } else {
                    this.setState(6);
                }
                break;
            case 5:
                this.setState(6);
                break;
            case 6:

                // raceResult 1 goes on to state 8 and 2 leaves the screen. Other values keep the
                // race in state 6.
                switch (this.raceResult) {
                    case 1:
                        this.setState(8);
                        break;
                    case 2:
                        GameScreen.showScreen(0, 28);
                        break;
                    default:
                        break;
                }
                break;
            case 7:

                this.setState(6);
                if (this.state2 == 8) {
                    switch (this.currentLevel) {
                        case 1:
                            this.queueText(183);
                            break;
                        case 2:
                            this.queueText(184);
                            break;
                        case 3:
                            this.queueText(185);
                            break;
                        case 4:
                            this.queueText(186);
                            break;
                        case 5:
                            this.queueText(187);
                            break;
                        case 6:
                            this.queueText(189);
                            break;
                        case 7:
                            this.queueText(190);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
            case 9:
            case 10:
                GameScreen.showScreen(0, 28);
                break;
            case 11:

                if (this.state2 == 8) {
                    this.setState(12);
                } else if (this.raceResult == 2) {
                    this.setState(14);
                } else {
                    this.setSubState(15);
                }
                break;
            case 13:

                if (!this.engine.isSplitMode() && this.engine.getRaceMode() != 8) {
                    this.setSubState(15);
                } else {
                    this.setState(11);
                }
                break;
            default:
                break;
        }
    }

    private final short[][] getSpriteRows(int rowIndex) {
        short[][][] spriteRows = this.engine.getCurrentEvents();

        if (spriteRows != null && spriteRows[rowIndex] != null) {
            return spriteRows[rowIndex];
        }
        return null;
    }

    private void setMoveState(int newMove) {
        GameScreen engine = this.engine;
        int previousMove = this.moveState;
        this.moveState = newMove;
        switch (newMove) {
            case 0:

                engine.selectMusic(0);
                this.engine.getSoundManager().stopAll();
                GameScreen.setSoftKeys(1, 0);
                this.setFlags(0x60000 | this.focusFlags);
                break;
            case 1:
                GameScreen.setSoftKeys(4, 16);
                if (previousMove == 0) {
                    this.menuItems = new short[]{6, 22, 25, 24, 7, 14};
                    this.menuItemsB = new short[]{60, 61, 62, 5};
                }
                engine.initList(true, 122, this.menuItems.length, 1);
                break;
            case 2:
                GameScreen.setSoftKeys(4, 0);
                engine.setupGrid(25, 31);
                break;
            case 3:
                GameScreen.setSoftKeys(4, 0);
                engine.setupGrid(24, 30);
                break;
            case 4:
                engine.initList(true, 122, this.menuItemsB.length, 1);
                GameScreen.setSoftKeys(4, 16);
                this.cursorIndex = 0;
                break;
            case 5:
                engine.layoutMenuLine(36, 1, 145);
                GameScreen.setSoftKeys(256, 128);
                engine.initList(true, 145, GameScreen.getLineCount(), 1);
                break;
            case 6:
                engine.layoutMenuLine(9, 1, 145);
                GameScreen.setSoftKeys(256, 128);
                engine.initList(true, 145, GameScreen.getLineCount(), 1);
                break;
            default:
                break;
        }
    }

    private void sendCommand(CompactString command) {
        engine.copyText(cmdBuffer, command);
        commandTimer = 1500;
    }

    private final void loadMenu(short[][] menu) {
        if (this.inputState == null) {
            this.inputState = SpriteData.newAnimator();
        }
        this.menuData = menu;
        this.menuIndex = 0;
        this.menuCount = menu.length;
        int maxWidth = 0;
        int i2 = 0;
        while (i2 < this.menuCount) {
            short menuId = menu[i2][0];
            int height;
            if (menuId != 11 && (height = SpriteData.getFrameHeight(menuId, 0)) > maxWidth) {
                maxWidth = height;
            }
            i2++;
        }

        this.itemHeight = maxWidth == 0 ? 48 : maxWidth;
        // layoutMenu sets cellKind and bannerHeight from item 0, so it must run before the
        // bannerY and cellKind uses below.
        this.layoutMenu();

        this.bannerY = -this.bannerHeight;
        this.bannerX = this.state2 == 8 ? -3145728 : -(((Displayable) this.engine).getWidth() << 16);
        this.currentPhase = 0;
        this.hintOffset = -2293760;
        if (this.cellKind != 11) {
            this.inputState.play(37, true, false);
        } else {
            this.inputState.play(11, true, true);
        }
    }

    private final void layoutMenu() {
        GameScreen engine = this.engine;
        short[][] menu = this.menuData;
        int index = this.menuIndex;
        short kind = menu[index][0];
        int iconWidth = SpriteData.getFrameWidth(kind, 0);
        engine.layoutMenuLine(menu[index][1], 1, engine.getWidth() - iconWidth - 6);
        int linesPerPage = this.itemHeight / GameScreen.getTextWidth(1);
        this.cellKind = kind;
        this.cellWidth = 0;
        this.linesPerPage = linesPerPage;
        this.pageTotal = 1 + GameScreen.getLineCount() / this.linesPerPage;
        if (GameScreen.getLineCount() % this.linesPerPage == 0) {
            this.pageTotal--;
        }

        this.bannerHeight = iconWidth << 16;
        if (this.pageTotal > 1) {
            GameScreen.setSoftKeys(0, 2);
        } else {
            GameScreen.setSoftKeys(0, 8);
        }
    }

    /**
     * Only the mode 8 race at level 7 finishes here, and only while tutorialActionDone is set.
     */
    public final void checkFinish() {
        if (this.state2 == 8 && this.currentLevel == 7 && this.tutorialActionDone) {
            this.setStateTimeout();
        }

    }

    /**
     * Runs its per-level setup only once until setTutorialStep clears tutorialReady again. States 1 and 3
     * leave the flag as it is, so after them this method does nothing more.
     */
    private final void setStateTimeout() {
        if (this.tutorialReady)
            return;
        switch (this.currentLevel) {
            default:
                break;
            // Relies on guideCar having been created by setTutorialStep(6) before this runs.
            case 6:
                this.guideCar.beginExit();
                break;
            case 2:
            case 4:
            case 5:
            case 7:
                this.tutorialTimer = 5000;
                break;
        }
        this.tutorialReady = true;
    }

    private final void setTutorialStep(int paramInt) {
        RacerCar racerCar = this.playerCar;
        int j = -1;
        switch (paramInt) {
            default:
                break;
            case 6:
                this.tutorialReady = false;
                this.guideCar = createSprite(1, symbolLimit, racerCar.getSurfaceValue() - 327680, racerCar.getLateral());
                queueText(189);
                break;
            case 7:
                this.tutorialReady = false;
                this.tutorialActionDone = false;
                j = 181;
                queueText(190);
                this.boostLevel = 6553600;
                break;
            case 5:
                this.tutorialReady = false;
                queueText(187);
                break;
            case 3:
                this.blinkFlags = 2;
                this.tutorialTimer = 10000;
                queueText(185);
                break;
            case 1:
                queueText(183);
                this.boostLevel = 6553600;
                break;
            case 4:
                this.blinkFlags = 3;
                this.tutorialReady = false;
                j = 180;
                queueText(186);
                break;
            case 2:
                this.tutorialReady = false;
                queueText(184);
                break;
        }
        if (j != -1) {
            short[][] menu = new short[1][2];
            menu[0][0] = 11;
            menu[0][1] = (short) j;
            loadMenu(menu);
            setState(7);
        }
        this.currentLevel = paramInt;
    }

    /**
     * Only one text can wait. A second call before the active text is replaced overwrites the
     * pending id. hintState 2 marks that a text is waiting, and showQueuedText resets it to 0.
     */
    private final void queueText(int paramInt) {
        this.pendingText = paramInt;
        if (this.activeText == -1) {
            showQueuedText();
        } else {
            this.hintState = 2;
        }
    }

    private final void showQueuedText() {
        int j = ((Displayable) this.engine).getWidth() - 8;
        this.engine.layoutSlot(0, this.pendingText, 1, j);
        this.activeText = this.pendingText;
        this.pendingText = -1;
        this.hintState = 0;
    }

    private void recordResults(boolean paramBoolean) {
        GameScreen gameScreen = this.engine;
        RacerCar racerCar = this.playerCar;
        int i = this.state2;
        int s1 = 0;
        switch (i) {
            default:
                break;
            case 4:
            case 6:
                s1 = paramBoolean ? 176 : 177;
                break;
            case 5:
                gameScreen.setBestTime(sumWeights());
                s1 = paramBoolean ? 176 : 177;
                break;
            case 0:
            case 1:
            case 2:
            case 7:
                if (!gameScreen.isComboTriggered(2) && !gameScreen.isComboTriggered(3)) {
                    s1 = (racerCar.getStartGrid() == 0) ? 176 : 177;
                    break;
                }
                if (gameScreen.isComboTriggered(2)) {
                    s1 = 176;
                    racerCar.setStartGrid(0);
                    gameScreen.clearComboTrigger(2);
                    break;
                }
                s1 = 177;
                // Selects the last hazard slot, so opponents must be non-empty. An empty array would
                // store -1.
                racerCar.setStartGrid(this.opponents.length - 1);
                gameScreen.clearComboTrigger(3);
                break;
            case 3:
                s1 = paramBoolean ? 138 : 139;
                break;
            case 8:
                gameScreen.setBestDistance(this.minDistance);
                gameScreen.setBestLap(racerCar.getTrafficDelay());
                gameScreen.setBestSpeed(this.peakDamage);
                GameScreen.markComboDone(gameScreen.getAnimIndex(), gameScreen.getFrameIndex());
                return;
        }

        // Build the label/value rows of the result list for the current mode.
        boolean wide = gameScreen.isSplitMode();
        int block;
        // States 3 and 6 show the raw block. State 2 adds the traffic delay once a lap has
        // started, and uses the delay alone once the car has finished.
        if (i != 3 && i != 6) {
            if (i == 2) {
                if (racerCar.getLap() == 0) {
                    block = racerCar.getBlock();
                } else if (!racerCar.hasFlag(65536)) {
                    block = racerCar.getTrafficDelay() + racerCar.getBlock();
                } else {
                    block = racerCar.getTrafficDelay();
                }
            } else {
                block = racerCar.getTrafficDelay();
            }
        } else {
            block = racerCar.getBlock();
        }
        int lap = (racerCar.getLap() == -1) ? 0 : racerCar.getLap();
        int cursorIndex = 0;
        int kills = this.kills;
        int distance = this.minDistance;
        if (paramBoolean)
            cursorIndex = gameScreen.getCellValue(gameScreen.getAnimIndex(), gameScreen.getFrameIndex());
        int[][] stats;
        switch (i) {
            case 0:
            case 2:
                if (wide) {
                    stats = new int[][]{{153, racerCar.getStartGrid() + 1}, {154, block}, {72, distance}, {155, lap}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{153, racerCar.getStartGrid() + 1}, {154, block}, {72, distance}, {155, lap}, {166, kills}};
                break;
            case 1:
                if (wide) {
                    stats = new int[][]{{153, racerCar.getStartGrid() + 1}, {154, block}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{153, racerCar.getStartGrid() + 1}, {154, block}, {166, kills}};
                break;
            case 3:
                if (wide) {
                    stats = new int[][]{{154, block}, {150, this.bonusScore}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{154, block}, {150, this.bonusScore}, {166, kills}};
                break;
            case 4:
                if (wide) {
                    stats = new int[][]{{157, this.baseY}, {154, block}, {158, this.tricksDone}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{157, this.baseY}, {154, block}, {158, this.tricksDone}, {166, kills}};
                break;
            case 5: {
                int slotCount = this.activeSlots.length;
                stats = new int[(wide ? 4 : 3) + slotCount][];
                int row = 0;
                int total = 0;
                for (int slot = 0; slot < slotCount; slot++, row++) {
                    int label;
                    switch (slot) {
                        case 1:
                            label = 160;
                            break;
                        case 2:
                            label = 161;
                            break;
                        case 3:
                            label = 162;
                            break;
                        case 4:
                            label = 163;
                            break;
                        case 5:
                            label = 164;
                            break;
                        case 6:
                            label = 165;
                            break;
                        default:
                            label = 159;
                            break;
                    }
                    stats[row] = new int[]{label, this.activeSlots[slot]};
                    total += this.activeSlots[slot];
                }
                stats[row++] = new int[]{250, total};
                stats[row++] = new int[]{154, block};
                stats[row++] = new int[]{166, kills};
                if (wide) {
                    stats[row] = new int[]{152, cursorIndex};
                }
                break;
            }
            case 6:
            case 7:
                if (wide) {
                    stats = new int[][]{{154, block}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{154, block}, {166, kills}};
                break;
            default:
                stats = new int[0][];
                break;
        }
        this.listSelection = s1;
        this.levelLayouts = stats;
        // The second isSplitMode() call repeats the check made into wide above.
        if (paramBoolean && gameScreen.isSplitMode()) {
            byte cursorX = gameScreen.getAnimIndex();
            byte cursorY = gameScreen.getFrameIndex();
            GameScreen.addMoney(gameScreen.getCellValue(cursorX, cursorY));
            if (i == 7) {
                if (!GameScreen.isComboDone(cursorX, cursorY))
                    this.isCrashed = true;
                gameScreen.clearPending(cursorX);
            }
            // Held state is read before and after markComboDone. recordBroken is set only when
            // marking the combo turns the hold on.
            boolean bool = gameScreen.isGroupDone(cursorX);
            GameScreen.markComboDone(cursorX, cursorY);
            if (gameScreen.isGroupDone(cursorX) && !bool)
                this.recordBroken = true;
            if (this.state2 == 3 || this.state2 == 6)
                gameScreen.setBestLap(this.playerCar.getBlock());
        }
        gameScreen.setBestSpeed(this.peakDamage);
        if (this.state2 == 4) {
            gameScreen.setBestTime(this.baseY);
        } else if (this.maxLevel > -1) {
            gameScreen.setBestDistance(this.minDistance);
            gameScreen.setBestLap(this.playerCar.getTrafficDelay());
        }
        GameScreen.markDirty(true);
        gameScreen.saveData();
    }

    private static void renderActor(Renderer paramRenderer, RacerCar paramRacerCar) {
        paramRenderer.render(paramRacerCar.getSprites()[0], null);
    }

  static {
    symbolLimit = LookupTables.indexMap[1];
  }
}
