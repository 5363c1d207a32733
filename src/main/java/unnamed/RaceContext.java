package unnamed;

import javax.microedition.lcdui.Displayable;

final class RaceContext extends BaseScene {
  private static final int[] angleVec = new int[4];
  private static final int[] scratchC = new int[4];
  private static final int[] heights = new int[4];
  private static final int[] widths = new int[4];
  public static final Animator modeController = new Animator();
  private static int hudTop = 34;
  private static int hudLeft;
  private static int hudRight;
  private static int hudBottom;
  private static int hudSpacing;
  private static int viewBottom;
  private static int gasLimit = 65;
  private static int gasLevel;
  private static int brakeLimit = 50;
  private static int steerLimit = 65;
  private static int steerLevel;
  private static int speedCap = 1310720;
  private static int accelRate = 212321;
  private static int decelRate = 154415;
  private static int gaugeWidth = 84;
  private static int gaugeStep = 5;
  private boolean dead;
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static int viewCenterX;
  private static int aspectRatio;
  private int phase;
  private int selectedIndex;
  private boolean paused = false;
  private boolean finished = false;
  private int moveState;
  private int stage;
  private boolean stageChanged;
  private int stageTimer;
  private short[] trackHeights;
  private short[] trackCurves;
  private Mesh roadMesh;
  private Animator roadAnimator;
  private Animator skyAnimator;
  private Effect smokeEffect;
  private Effect[] sparkEffects;
  private Mesh skyMesh;
  private Animator groundAnimator;
  private Mesh groundMesh;
  private Animator cloudAnimator;
  private SceneNode rootNode;
  private EmptyObject3D appearance;
  private EmptyObject3D[] particleEffects;
  private int[] levelScores;
  private int trackId;
  private byte lapCount;
  private byte currentLap;
  private byte weather;
  private int raceMode;
  private byte startPosition;
  private byte flags;
  private int cameraX;
  private int cameraY;
  private int cameraZ;
  private int cameraAngle;
  private Scenery scenery;
  private Backdrop backdrop;
  private int[] segmentX;
  private int[] segmentY;
  private int[] segmentZ;
  private int segmentCount;
  private int baseLevel;
  private int segmentIndex;
  private int segmentOffset;
  private int mapLevel;
  private int lastLevel;
  private SceneNode leftMirror;
  private SceneNode rightMirror;
  private Effect activeItem;
  private SequencePlayer engineSound;
  private Effect[] exhaustEffects = new Effect[2];
  private SceneNode[] frontLights = new SceneNode[2];
  private SceneNode[] rearLights = new SceneNode[2];
  private SequencePlayer[] frontSounds = new SequencePlayer[2];
  private SequencePlayer[] pathSprites = new SequencePlayer[2];
  private SceneNode fogLight;
  private SceneNode dashLamp;
  private SequencePlayer hornSound;
  private SceneNode frameC;
  private SceneNode centerSprite;
  private SequencePlayer skidSound;
  private SequencePlayer borderSprite;
  private SceneNode[] digitNodes;
  private SequencePlayer[] crowdSounds;
  private int digitCount;
  private CarList leadingCars = new CarList(4);
  private CarList trailingCars = new CarList(4);
  private int[] shakeOffset = {0, 0, 0};
  private RacerCar playerCar;
  private RacerCar[] actors;
  private RacerCar[] actorBuffer;
  private RacerCar[] rankedCars;
  private RacerCar leaderCar;
  private RacerCar followerCar;
  private RacerCar nearestCar;
  private RacerCar lastCar;
  private int position;
  private boolean overtaking;
  private boolean overtaken;
  private int lapTime;
  private int bestLapTime;
  private int totalTime;
  private int cameraDistance = 4587520;
  private int cameraPitch;
  private int cameraYaw;
  private byte difficulty;
  private int score;
  private int bonus;
  private int combo;
  private RaceStats stats;
  private Checkpoint[] checkpoints;
  private int[] checkpointX;
  private int[] checkpointY;
  private short[] routeX;
  private short[] routeY;
  private byte[] routeTypes;
  private boolean[] routeVisited;
  private int routeLength;
  private int tileOriginX;
  private int tileOriginY;
  private int hitX;
  private int hitY;
  private int tileColumns;
  private int tileRows;
  private int scrollX;
  private int scrollY;
  private int scrollSpeed;
  private int scrollLimit;
  private int[] laneX;
  private int[] laneY;
  private int laneCount;
  private RacerCar targetCar;
  private int spinTimer;
  private int spinAngle;
  private int pitStage;
  private int activeCount;
  private short[] pitPath;
  private TextBlock[] messageBlocks;
  private int messageIndex;
  private int messageTimer;
  private static int[][] cornerPoints = new int[4][4];
  private int rivalCount;
  private short titleId;
  private int titleTimer;
  private short subtitleId;
  private TextBlock footerText;
  private int footerTimer;
  private static int markerSpan;
  private RacerCar[] rivalCars = new RacerCar[4];
  private long elapsedMillis;
  private int animTime;
  private int boardHeight;
  private int lastMode;
  private int animStart;
  private SceneNode[][] spriteFrames;
  private SceneNode leftIndicator;
  private SceneNode glowSprite;
  private SceneNode normalFrame;
  private SceneNode altFrame;
  private SceneNode brakeLight2;
  private SceneNode hitFrame;
  private byte selectedOption = -1;
  private Widget statusWidget;
  private int statusValue;
  private SceneNode backSprite;
  private SceneNode modeArt;
  private SceneNode[] modeIndicators;
  private static final int[] sinTable = new int[] {-29491, -9830, 29491, 9830};
  private static final int[] cosTable = {-9830, -9830, 9830, 9830};
  private static final int[] arcAngles = {-22937, -16384, 22937, 16384};
  private RacerCar chaseTarget;
  private boolean ghostMode;
  private int chasePhase;
  private int chaseTimer;
  private int chaseYOffset = 9830;
  private int initX;
  private int chaseStartValue = 806092;
  private int flashTimer;
  private boolean hasFinished;
  private boolean playEffects;
  private boolean autoPilot;
  private int phaseDelay;
  private int phaseDelayMax;
  private SceneNode camTransform;
  private SceneNode rotTransformA;
  private SceneNode hintSprite;
  private SequencePlayer phaseState;
  private int forcedLayer;
  private int shakeTimer;
  private int shakeStrength;
  private boolean hasTriggeredSpin;
  private static final int[] gearRatios = {0, 78643, 110100, 141557};
  private int maxTiles;
  private int levelWidth;
  private int scaleFactor;
  private int aiDifficulty;
  private int oilTimerA;
  private int oilTimerB;
  private int sandTimerA;
  private int sandTimerB;
  private int sandTimerC;
  private int sandTimerD;
  private boolean touchedOil;
  private boolean frontGripLost;
  private int lastEventId;
  private int burstMin;
  private int burstMax;
  private int crashSpeedLimit;
  private int boostTimer;
  private int holdCount;
  private int animLocks;
  private int pauseTicks;
  private static int centerX;
  private static int centerY;
  private static int clipSize;
  private int chargeA;
  private int arcX;
  private int[] burstX = new int[4];
  private int[] burstY = new int[4];
  private int[] burstZ = new int[4];
  private int roundTimer = 4000;
  private static int infoX;
  private static int infoY;
  private static int infoBarWidth;
  private int hold;
  private Widget infoWidget;
  private int burstShots;
  private int focusFlags;
  private TextBlock cmdBuffer;
  private int blinkPhase;
  private int popupState;
  private int powerTicks;
  private int boostCharge;
  private int jumpPower;
  private int jumpAccel;
  private int jumpY;
  private boolean hasTimeWarning;
  private int pendingTimeout = -1;
  private int replayCountdown;
  private int countdownLeft;
  private int progressScale;
  private int replayDir;
  private boolean turnLeft;
  private boolean turnRight;
  private boolean steerCentred;
  private int heldTicks;
  private boolean dragMode;
  private boolean touchedWall;
  private boolean contactFlag;
  private int fadeTicks = -1;
  private int boostBudget = 6553600;
  private int gaugeMinValue;
  private int modeFlag;
  private int currentPhase;
  private short[][] menuData;
  private int menuIndex;
  private int menuCount;
  private int cellWidth;
  private int pageTotal;
  private int cellSize;
  private int itemHeight;
  private int sideBarOffset;
  private int brakeAccum;
  private int columnWidth;
  private int cellKind;
  private Widget menuWidget;
  private static final int symbolLimit;
  private boolean isOnTrack;
  private int cooldown;
  private RacerCar surface;
  private int activeText;
  private int bgColorAlt;
  private int steerState;
  private int pendingText;
  private int listSelection;
  private int[][] levelLayouts;

  public final boolean isDone() {
    return this.phase == 6;
  }

  public final int getRaceMode() {
    return this.raceMode;
  }

  public final byte getFlags() {
    return this.flags;
  }

  public final int getTileOriginY() {
    return this.tileOriginY;
  }

  public final void start(RacerCar target) {
    this.targetCar = target;
    // pitStage 1 makes isActive true but isRunning false; clearTarget returns it to 0.
    this.pitStage = 1;
    this.spinTimer = 2000;
    this.spinAngle = 0;
    this.frameC.setVisible(true);
    this.skidSound.setSequence(10, true, true);
  }

  public final void clearTarget() {
    // This must be checked before the reset below, because the reset zeroes pitStage and
    // spinAngle.
    if (this.raceMode == 8
        && this.stage == 6
        && this.pitStage == 2
        && this.spinAngle > 0) {
      this.setStateTimeout();
    }

    this.targetCar = null;
    this.pitStage = 0;
    this.spinTimer = 0;
    this.spinAngle = 0;
    this.frameC.setVisible(false);
    this.centerSprite.setVisible(false);
    this.skidSound.stop(false);
    this.borderSprite.stop(false);
  }

  public final boolean isActive() {
    return this.pitStage != 0;
  }

  public final boolean isRunning() {
    return this.pitStage == 2;
  }

  public final boolean isDead() {
    return this.dead;
  }

  // True when the given side bit (1 or 2) is set and the other one is not.
  public final boolean hasFlag(int flag) {
    int other = flag == 1 ? 2 : 1;
    return (this.activeCount & flag) != 0 && (this.activeCount & other) == 0;
  }

  /**
   * startFollowing and flashTimer apply even when all four rival slots are full; in that case the
   * car is simply not stored.
   */
  public final void addSprite(RacerCar car) {
    this.startFollowing(car, 0);
    this.flashTimer = 1000;
    if (this.rivalCount < 4) {
      for (int i = 0; i < 4; ++i) {
        // The first empty slot is filled, so a slot freed by removeSprite is reused.
        if (this.rivalCars[i] == null) {
          this.rivalCars[i] = car;
          break;
        }
      }

      ++this.rivalCount;
    }
  }

  /**
   * Clears only the first slot holding this car.
   */
  public final void removeSprite(RacerCar car) {
    for (int i = 0; i < 4; ++i) {
      if (this.rivalCars[i] == car) {
        this.rivalCars[i] = null;
        break;
      }
    }

    --this.rivalCount;
  }

  public final RacerCar[] getSprites() {
    return this.rivalCars;
  }

  public RaceContext(GameScreen screen) {
    super(screen);
    this.selectedIndex = -1;
    this.raceMode = screen.getRaceMode();
    this.difficulty = screen.getDifficulty();
    this.trackId = screen.getTrackId();
    this.flags = screen.getOptionFlags(screen.getOptionIndex());
    // Both operands are multiples of 65536, so in 16.16 terms this is 1.0 / 100.0, about 655.
    this.gaugeMinValue = FixedMath.div(65536, 6553600);
    this.stats = new RaceStats();
    GameScreen.setInputEnabled(false);
    // Fills a fixed pool of 20 cars, each told its own index. actorBuffer is sized to match so it
    // can hold any subset of the pool.
    if (this.actors == null) {
      RacerCar[] cars = new RacerCar[20];
      for (int i = 0; i < 20; ++i) {
        cars[i] = new RacerCar(this);
        cars[i].setIndex(i);
      }
      this.actors = cars;
      this.actorBuffer = new RacerCar[20];
    }

    viewX = 0;
    viewY = 0;
    viewWidth = ((Displayable) this.engine).getWidth();
    // The bottom 18 pixels of the display are left out of the 3D view.
    viewHeight = ((Displayable) this.engine).getHeight() - 18;
    // The quotient of the view's width and height is kept for projection, and so depends on the
    // 18-pixel cut above.
    aspectRatio = FixedMath.div(viewWidth, viewHeight);
    viewCenterX = 0 + (viewWidth >> 1);
    viewBottom = viewHeight;
    this.initLayout();
    // One marker spans two widths of frame 0 of sprite 63.
    markerSpan = SpriteData.getFrameWidth(63, 0) << 1;
    GameScreen.setClearColor(394758);
  }

  public final void restart(int mode) {
    this.setMoveState(0);
    this.setState(0);
  }

  private final void updateSprites() {
    // Only cars that are both active and not idle are drawn.
    for (int i = 0; i < this.actors.length; ++i) {
      RacerCar car;
      if ((car = this.actors[i]).isActive() && !car.isIdle()) {
        car.renderModel();
      }
    }
  }

  // Loads at most one pending image per step; loading progress runs from 40 to 50.
  private boolean advanceLoad(int elapsed) {
    ResourceCache resources = this.engine.getResources();
    // animTime throttles loading: after one pass it is set to 64 and counts down by the elapsed
    // time, so the next image is attempted only once 64 units have passed.
    if (this.animTime <= 0) {
      int loaded = 0;

      while (loaded < 1 && this.boardHeight < this.engine.preloadCount) {
        // preloadTable stores two longs per entry, an image id and then a mask, so entry i starts
        // at index 2 * i.
        int entry = this.boardHeight << 1;
        int imageId = (int) GameScreen.preloadTable[entry];
        long mask = GameScreen.preloadTable[entry + 1];
        boolean retry = false;
        // Entries whose mask shares no bit with elapsedMillis are skipped without loading, but the
        // cursor still moves past them.
        if ((mask & this.elapsedMillis) != 0L) {
          if (SpriteData.loadImage(resources, imageId)) {
            ++loaded;
          } else {
            retry = true;
          }
        }

        // A failed load leaves boardHeight on the same entry, so that image is attempted again.
        if (!retry) {
          ++this.boardHeight;
        }

        // Progress is scaled into 40..50, for example 10 of 20 entries gives 40 + 100 / 20 = 45.
        // When preloadCount is 0 the loop never runs, so there is no division by zero and state
        // keeps its previous value.
        this.state = 40 + 10 * this.boardHeight / this.engine.preloadCount;
      }

      this.animTime = 64;
    } else {
      this.animTime -= elapsed;
    }

    // Done only once every preload entry has been passed, which is when state reaches 40 + 10 =
    // 50.
    return this.state == 50;
  }

  private void resetState() {
    this.hasTimeWarning = false;
    this.dragMode = false;
    this.fadeTicks = -1;
    this.pendingTimeout = -1;
    GameScreen.fillArray(this.shakeOffset, 0);
    this.shakeTimer = 0;
    this.burstShots = 0;
    this.tileOriginY = 0;
    this.hitX = 0;
    // The map level goes back to the track's base level and the last-level record is cleared.
    this.mapLevel = this.baseLevel;
    this.lastLevel = 0;
    this.activeCount = 0;
    this.updateView(0);
    this.playerCar.markCrashed();
    GameScreen.bindSlot(0, this.playerCar.getNode());
    this.leftMirror.setVisible(false);
    this.rightMirror.setVisible(false);
    if (this.activeItem != null) {
      this.activeItem.setEnabled(false);
    }

    // Both sides of every paired effect are stopped or hidden, so no sound or light from the
    // previous run survives a reset.
    this.frontSounds[1].stop(false);
    this.frontSounds[0].stop(false);
    this.frontLights[1].setVisible(false);
    this.frontLights[0].setVisible(false);
    this.pathSprites[1].stop(false);
    this.pathSprites[0].stop(false);
    this.rearLights[1].setVisible(false);
    this.rearLights[0].setVisible(false);
    this.fogLight.setVisible(false);
    this.dashLamp.setVisible(false);
    this.frameC.setVisible(false);
    this.centerSprite.setVisible(false);
  }

  /**
   * Up to three car model groups are kept: group 40 shared by all, the player's group in slot 0,
   * and the first opponent group differing from the player's in slot 1.
   */
  private final void loadSprites() {
    GameScreen screen = this.engine;
    ResourceCache resources = screen.getResources();
    this.levelScores = new int[2];
    this.particleEffects = new EmptyObject3D[2];
    short playerGroup = screen.getCarGroup(screen.getPlayerCarIndex());
    EmptyObject3D playerEffect = resources.getGroup(playerGroup);
    EmptyObject3D sharedEffect = resources.getGroup(40);
    this.levelScores[0] = playerGroup;
    this.particleEffects[0] = playerEffect;
    this.appearance = sharedEffect;
    int[] opponents;
    int length = (opponents = screen.getOpponentIndices()).length;

    for (int i = 0; i < length; ++i) {
      short group;
      // Only the first opponent group unlike the player's is taken; any further different group
      // has no parent.
      if ((group = screen.getCarGroup(opponents[i])) != this.levelScores[0]
          && this.particleEffects[1] == null) {
        this.particleEffects[1] = resources.getGroup(group);
        this.levelScores[1] = group;
      }
    }

    this.brakeLight2 = resources.getNode(1548);
    GameScreen.addChild(this.brakeLight2, sharedEffect);
    SceneNode hit;

    // animStart 2, 3 and 4 pick their own hit node; any other value falls back to 1543.
    switch (this.animStart) {
      case 2:
        hit = resources.getNode(1544);
        break;
      case 3:
        hit = resources.getNode(1545);
        break;
      case 4:
        hit = resources.getNode(1546);
        break;
      default:
        hit = resources.getNode(1543);
        break;
    }

    GameScreen.addChild(hit, sharedEffect);
    this.hitFrame = hit;
    this.leftIndicator = resources.getNode(1538);
    GameScreen.addChild(this.leftIndicator, sharedEffect);
    this.glowSprite = resources.getNode(1539);
    GameScreen.addChild(this.glowSprite, sharedEffect);
    this.normalFrame = resources.getNode(1536);
    GameScreen.addChild(this.normalFrame, sharedEffect);
    this.altFrame = resources.getNode(1540);
    GameScreen.addChild(this.altFrame, sharedEffect);
    int carCount = screen.getCarCount();
    this.spriteFrames = new SceneNode[carCount][3];

    for (int i = 0; i < carCount; ++i) {
      short group = screen.getCarGroup(i);
      EmptyObject3D parent = null;
      // A car whose group is none of the three loaded groups gets no parent. Its spriteFrames row
      // then stays all null, so callers must expect nulls there.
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
        // Each car has three parts, stored in spriteFrames in the order first, second, third.
        SceneNode first = carResources.getNode(carScreen.getFirstPartId(i));
        GameScreen.addChild(first, parent);
        SceneNode second = carResources.getNode(carScreen.getSecondPartId(i));
        GameScreen.addChild(second, parent);
        SceneNode third = carResources.getNode(carScreen.getThirdPartId(i));
        GameScreen.addChild(third, parent);
        this.spriteFrames[i][0] = first;
        this.spriteFrames[i][1] = second;
        this.spriteFrames[i][2] = third;
      }
    }
  }

  /**
   * All sound is stopped in every case. moveState only changes from 0 to 1, and only in phases 3,
   * 5, 6, 8 and 9.
   */
  public final void suspend() {
    this.engine.getCanvasController().stopAll();
    if (this.moveState == 0
        && (this.phase == 6
        || this.phase == 3
        || this.phase == 5
        || this.phase == 8
        || this.phase == 9)) {
      this.setMoveState(1);
    }
  }

  public final void resetInput() {
    this.setFlags(-1);
    this.advance(0);
    // Only a run still in phase 0 is restarted, and not when the last mode was 12.
    if (this.phase == 0 && this.lastMode != 12) {
      this.setState(0);
    }

  }

  /**
   * Resource groups 2, 1 and 5 are released before the player and text buffers. The screen is
   * marked as not running only after everything is released.
   */
  public final void shutdown() {
    GameScreen screen;
    (screen = this.engine).getResources().release(2);
    screen.getResources().release(1);
    screen.getResources().release(5);
    GameScreen.flushSounds(-4L);
    SoundManager sound;
    (sound = this.engine.getCanvasController()).closePlayer(0);
    GameScreen.releaseBuffer(this.cmdBuffer);
    GameScreen.releaseBuffer(this.footerText);
    screen.setRunning(false);
  }

  static {
    // symbolLimit is final, so it has to be assigned here once, when the class loads.
    symbolLimit = LookupTables.indexMap[1];
  }
}
