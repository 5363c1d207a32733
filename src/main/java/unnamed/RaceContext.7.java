package unnamed;

import javax.microedition.lcdui.Displayable;

final class RaceContext extends BaseScene {
    private static final int[] tableC = new int[4];
    private static final int[] tableD = new int[4];
    private static final int[] tableE = new int[4];
    private static final int[] tableF = new int[4];
    private static int fillHeight = 34;
    private static int pendingCount;
    private static int brakeSteps;
    private static int scoreBonus;
    private static int hudY = 65;
    private static int pauseDelay;
    private static int warnLevel = 50;
    private static int warnHeight = 65;
    private static int zoomStep;
    private static int maxSpeedFixed = 1310720;
    private static int minSpeedFixed = 212321;
    private static int labelOffset = 84;
    private static int maxBlink = 5;
    private boolean dead;
    private static int sharedCounter;
    private static int sharedMode;
    private int phase;
    private int subState;
    private int moveState;
    private int currentLevel;
    private boolean active;
    private int cursorIndex;
    private short[] menuItems;
    private short[] menuItemsB;
    private SceneGroup currentSprite;
    private Transform bodyMatrix;
    private Transform camera2;
    private TrackItem focusItem;
    private TrackItem[] itemList;
    private SceneGroup camera;
    private Transform shadowMatrix;
    private SceneGroup footerMenu;
    private Transform horizonMatrix;
    private Appearance appearance;
    private int cameraX;
    private byte faction;
    private byte nextLayoutRow;
    private byte exitLayoutRow;
    private int raceMode;
    private byte flags;
    private int anchorA;
    private int lastFocus;
    private int anchorB;
    private int alternateLayer;
    private Surface display;
    private int[] checkpointIndices;
    private int[] checkpointTimes;
    private int[] activeSlots;
    private int activeCount;
    private int baseLevel;
    private int currentAngle;
    private int clampedTarget;
    private int mapLevel;
    private int lastLevel;
    private TrackItem activeItem;
    private Sprite hudSprite;
    private Sprite lapSprite;
    private Sprite timerSprite;
    private ActorPool actorPool = new ActorPool(4);
    private RacerCar playerCar;
    private RacerCar[] actors;
    private RacerCar[] allCars;
    private RacerCar[] hazards;
    private int boostLevel;
    private boolean crashed;
    private boolean finished;
    private int bgColor;
    private int fgColor = 4587520;
    private int minDistance;
    private int peakDamage;
    private TrackMap trackMap;
    private boolean[] segmentFlags;
    private int stunTimer;
    private int animTick;
    private int animFrame;
    private int hitX;
    private int tileCountX;
    private int frictionCoeff;
    private int accelInput;
    private int raceTimer;
    private int brakeInput;
    private int tileOriginY;
    private int[] levelOffsets;
    private int[] thresholdsStep;
    private int lastTileId;
    private int lastSpawn;
    private short[] actionCodes;
    private TextBuffer[] actionBuffers;
    private int kills;
    private int pickupY;
    private int boostTimer2;
    private short actionCount;
    private short baseY;
    private TextBuffer footerText;
    private int checkpointIndex;
    private long elapsedMillis;
    private int animTime;
    private int boardHeight;
    private int lastMode;
    private Sprite[][] spriteFrames;
    private Sprite arrowSprite;
    private Sprite flagSprite;
    private byte pendingTurn = -1;
    private Animation modeController;
    private int elapsedTicks;
    private Sprite backSprite;
    private boolean ghostMode;
    private int flashTimer;
    private boolean autoPilot;
    private boolean isDragging;
    private PhaseState phaseState;
    private int pendingEvent;
    private boolean hasTriggeredSpin;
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
    private boolean frontGripLost;
    private boolean hasLeftNeighbour;
    private int lastEventId;
    private int burstMin;
    private int burstMax;
    private int pauseTicks;
    private int[] laneOffsets = new int[4];
    private int blinkPhase;
    private TextBuffer cmdBuffer;
    private int commandTimer;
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
    private Animation inputState;
    private int activeText;
    private int bgColorAlt;
    private int[][] levelLayouts;

    private void setState(int newState) {
        GameScreen engine = this.engine;
        this.phase = newState;

        int i;
        switch (newState) {
            case 1: {
                GameScreen.setSoftKeys(0, 0);

                RacerCar[] cars = this.actors;
                // At least 20 actors are assumed. Active ones are released so a restart begins
                // with an empty field.
                for (i = 0; i < 20; i++) {
                    if (cars[i].isActive()) {
                        cars[i].release();
                    }
                }
                int race = this.raceMode;
                this.maxTiles = engine.getMaxTiles();
                this.levelWidth = engine.getLevelWidth();
                this.aiDifficulty = engine.getAiDifficulty();
                int startRow = 26;
                int nextRow = 23;
                int exitRow = 25;
                // Modes 0 to 2 keep the default rows 26, 23 and 25. Modes 5 to 7 and the default
                // case change only the start row. Mode 4 also forces AI difficulty 3 and keeps the
                // default exit row.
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
                        this.aiDifficulty = 3;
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
                int[] layoutCounts = engine.getOpponentTypes();
                int layouts = layoutCounts.length;
                // Every car starts 65536 below anchorA.
                int startY = this.anchorA - 65536;
                this.playerCar = createSprite(0, -1, startY, 19661);
                // With flag bit 2 set, the player and every opponent start with one lap already
                // counted.
                if ((this.flags & 2) != 0) {
                    this.playerCar.incrementLap();
                }

                if (layouts > 0) {
                    int[] positions = new int[layouts];
                    int[] types = new int[layouts];
                    if (layouts > 1) {
                        for (i = 0; i < layouts; i++) {
                            positions[i] = -1;
                        }
                        // spread the opponents evenly over the grid, in random slot order
                        int startX = engine.getGridStart();
                        int endX = engine.getGridEnd();
                        // Subtraction binds tighter than shift, so the divisor is (layouts - 1) <<
                        // 16 and the first and last opponents land exactly on startX and endX. For
                        // example, a span of 262144 with three opponents gives a step of 131072.
                        int step = FixedMath.div(endX - startX, layouts - 1 << 16);
                        int currentY = startX;
                        for (i = 0; i < layouts; i++) {
                            // Each opponent starts at a random slot and probes forward, wrapping
                            // to 0, until it finds one still at -1. Exactly layouts slots exist
                            // and at most layouts - 1 are taken, so the probe always ends.
                            int slot = engine.randomInt(0, layouts - 1);
                            while (positions[slot] != -1) {
                                slot++;
                                if (slot == layouts) {
                                    slot = 0;
                                }
                            }
                            positions[slot] = currentY;
                            // The type is stored in the same slot as its position, so the later
                            // creation loop pairs them through the slot rather than through i.
                            types[slot] = layoutCounts[i];
                            currentY += step;
                        }
                    } else {
                        // A lone opponent gets the grid end rather than a spread position.
                        positions[0] = engine.getGridEnd();
                        types[0] = layoutCounts[0];
                    }

                    // The player was created at 19661, which is 58982 - 39321. The second opponent
                    // therefore skips one step, leaving the player's lane between opponents one
                    // and two. Offsets run 58982, -19660, -58981, -98302.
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

                    // The array is allocated only on the first entry that has opponents. Later
                    // entries reuse it, still sized by the opponent count seen that first time.
                    if (this.hazards == null) {
                        this.hazards = new RacerCar[layouts + 1];
                    }
                }
                TrackMap map = this.trackMap;
                this.lastFocus = map.getId(map.findSegment(this.anchorA));
                this.alternateLayer = map.getId(map.findSegment(this.anchorB));
                // A zero maxTiles would make the divisor zero, so the scaled timers are computed
                // only when tiles exist. Otherwise AI difficulty is forced to 3, as in race mode
                // 4.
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
                    this.aiDifficulty = 3;
                }

                this.actionCount = 0;
                TrackItem[] items = this.itemList;
                for (i = 0; i < items.length; i++) {
                    items[i].setSpeed(false);
                }
                if (this.raceMode == 3) {
                    // Only mode 3 uses the time limit, scaled by 1000; for example, 90 becomes
                    // 90000.
                    this.stunTimer = this.engine.getTimeLimit() * 1000;
                }

                this.updateVisibility();
                this.moveState = 0;
                this.currentLevel = 0;
                this.activeText = -1;
                this.bgColorAlt = -2293760;
                this.ghostMode = false;
                this.flashTimer = 0;
                this.pickupY = 0;
                this.autoPilot = false;
                this.isDragging = false;
                this.pendingEvent = -1;
                // activeSlots is cleared together with checkpointTimes, so both are expected to
                // exist whenever checkpointTimes does.
                if (this.checkpointTimes != null) {
                    GameScreen.fillInts(this.checkpointTimes, 0);
                    GameScreen.fillInts(this.activeSlots, 0);
                }
                this.activeCount = 0;
                this.modeFlag = 0;
                this.pendingTurn = -1;
                this.boostLevel = 6553600;
                this.crashed = false;
                this.finished = false;
                this.bgColor = 4587520;
                this.fgColor = 4587520;
                this.minDistance = -1;
                this.peakDamage = 0;
                GameScreen.fillFlags(this.segmentFlags, false);
                this.animTick = 0;
                this.animFrame = 0;
                this.hitX = 0;
                this.tileOriginY = 0;
                this.mapLevel = 0;
                this.lastTileId = 0;
                this.clampedTarget = 0;
                this.currentAngle = 0;
                this.kills = 0;
                this.checkpointIndex = 0;
                this.baseY = 0;
                this.engine.formatNumber(0, this.footerText);
                this.boostTimer2 = 0;
                this.resetRun();
                this.clearEffects();
                this.clearHud();

                RacerCar player = this.playerCar;
                this.tileCountX = engine.getTileCount();
                this.frictionCoeff = FixedMath.div(65536, this.tileCountX);
                this.accelInput = engine.getAcceleration();
                this.raceTimer = engine.getRaceTime();
                this.brakeInput = engine.getBraking();
                // The array needs getLevelCount() >= 2, or the writes to offsets[1] throw. Entries
                // from 2 on lag the thresholds by two: for 4 levels the offsets are {0, 0, t0,
                // t1}.
                int[] offsets = new int[engine.getLevelCount()];
                offsets[0] = 0;
                offsets[1] = 0;
                for (i = 2; i < offsets.length; i++) {
                    offsets[i] = player.getThreshold(i - 2);
                }
                this.levelOffsets = offsets;
                // Each step is the reciprocal of a band width, threshold(i) - offsets[i]. With 4
                // levels these are 1/t0, 1/t1, 1/(t2 - t0) and 1/(t3 - t1). A threshold equal to
                // its offset would make the divisor zero.
                int[] steps = new int[engine.getLevelCount()];
                for (i = 0; i < steps.length; i++) {
                    steps[i] = FixedMath.div(65536, player.getThreshold(i) - this.levelOffsets[i]);
                }
                this.thresholdsStep = steps;
                this.updateCamera(0);

                // cars are kept in reverse order; opponents are also collected separately
                int hazardCount = 0;
                // allCars receives actors in reverse order. Opponents are copied into hazards in
                // that same reversed order.
                for (i = 0; i < this.actors.length; i++) {
                    RacerCar car = this.actors[this.actors.length - i - 1];
                    this.allCars[i] = car;
                    if (this.hazards != null && car.isOpponent()) {
                        this.hazards[hazardCount] = car;
                        hazardCount++;
                    }
                }
                this.updateSprites();
                if (this.hazards != null) {
                    this.updateHazards();
                }
                // This overwrites the zeros written above, so those zeros only affect calls made
                // in between, such as updateCamera, updateSprites and updateHazards.
                this.clampedTarget = this.baseLevel;
                this.currentAngle = this.baseLevel;
                this.mapLevel = this.baseLevel;
                this.lastLevel = 0;
                this.hasTriggeredSpin = false;
                this.lastEventId = -1;
                this.pauseTicks = 0;
                this.commandTimer = 0;
                this.resetEvents();
                this.blinkPhase = 0;
                this.setFlags(-1);
                this.selectView(0);
                this.resetState();
                this.playerCar.resetPosition();
                this.updateHud(0);
                this.refreshScene();
                GameScreen.flushLayout();
                // This re-enters setState, so state 1 always ends in state 3: phase is 3 once this
                // returns, and the lines after it run after state 3's soft keys, flags and layout
                // are set up.
                this.setState(3);
                System.out.println("AAAAAAAAAAAAAAAAAAAAAAAA");
                engine.setSoundState(0);
                break;
            }
            case 2:
                GameScreen.setSoftKeys(0, 8);
                break;
            case 3:
                GameScreen.setSoftKeys(1, 0);
                setFlags(262144);
                showLayout(faction);
                break;
            case 4: {
                short[][][] levels;
                if ((levels = this.engine.getMessages()) != null && levels[0] != null) {
                    this.loadMenu(levels[0]);
                }
                break;
            }
            case 5:
                GameScreen.setSoftKeys(1, 0);
                this.pendingTurn = 0;
                this.elapsedTicks = 0;
                this.backSprite.setVisible(false);
                this.modeController.play(4, true, false);
                break;
            case 6:
                GameScreen.setSoftKeys(1, 0);
                setFlags(131072);
                // In mode 8, entering state 6 at level 0 starts step 1 straight away. Later levels
                // wait.
                if (this.raceMode == 8 && this.currentLevel == 0) {
                    beginStep(1);
                    break;
                } else {
                    break;
                }
            case 7:
                GameScreen.setSoftKeys(0, 8);
                break;
            case 8:
                GameScreen.setSoftKeys(0, 0);
                this.refreshMenu(true);
                this.resetState();
                showLayout(this.nextLayoutRow);
                break;
            case 9:
            case 10:
                this.refreshMenu(false);
                this.resetState();
                showLayout(this.exitLayoutRow);
                break;
            case 11: {
                // Row 1 is preferred. If it is absent, modeFlag picks the row: 1 gives row 2, 2
                // gives row 3, and anything else gives row 0.
                int level = 0;
                short[][] levels2 = getSpriteRows(1);
                if (levels2 == null) {
                    switch (modeFlag) {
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
                } else if (this.modeFlag == 2) {
                    setState(14);
                    break;
                } else {
                    this.setSubState(15);
                    break;
                }
            }
            case 12:
                GameScreen.requestRepaint();
                break;
            case 13:
                // The list holds two extra entries beyond the layout rows.
                i = 2 + this.levelLayouts.length;
                this.engine.initList(true, 145, i, 1);
                GameScreen.setSoftKeys(0, 2);
                this.engine.setSelection(5);
                break;
            case 14:
                engine.wrapText(85, 1, 145);
                engine.initList(true, 145, GameScreen.getLineCount(), 1);
                GameScreen.setSoftKeys(256, 128);
                break;
            case 0: {
                GameScreen.setSoftKeys(0, 0);
                this.lastMode = -1;
                // This resets state, which is separate from phase.
                this.state = 0;
                this.boardHeight = 0;
                this.animTime = 0;
                this.currentSprite = null;
                this.bodyMatrix = null;
                this.camera2 = null;
                this.phaseState = null;
                this.footerMenu = null;
                this.horizonMatrix = null;
                this.camera = null;
                this.shadowMatrix = null;
                this.trackMap.reset();
                if (this.cmdBuffer != null) {
                    GameScreen.releaseText(this.cmdBuffer);
                    this.cmdBuffer = null;
                }
                if (this.footerText != null) {
                    GameScreen.releaseText(this.footerText);
                    this.footerText = null;
                }
                // Buffers are released and their slots nulled, so a later pass never releases the
                // same entry twice.
                if (this.actionBuffers != null) {
                    i = 0;
                    while (i < this.actionBuffers.length) {
                        if (this.actionBuffers[i] != null) {
                            GameScreen.releaseText(this.actionBuffers[i]);
                        }
                        this.actionBuffers[i] = null;
                        i++;
                    }
                }
                this.engine.setBusy(true);
                // Only track indices 0 to 7 select an action table. Any other value leaves
                // actionCodes unchanged.
                switch (this.engine.getTrackIndex()) {
                    case 0:
                        this.actionCodes = GameScreen.trackActions0;
                        break;
                    case 1:
                        this.actionCodes = GameScreen.trackActions1;
                        break;
                    case 2:
                        this.actionCodes = GameScreen.trackActions2;
                        break;
                    case 3:
                        this.actionCodes = GameScreen.trackActions3;
                        break;
                    case 4:
                        this.actionCodes = GameScreen.trackActions4;
                        break;
                    case 5:
                        this.actionCodes = GameScreen.trackActions5;
                        break;
                    case 6:
                        this.actionCodes = GameScreen.trackActions6;
                        break;
                    case 7:
                        this.actionCodes = GameScreen.trackActions7;
                        break;
                    default:
                        break;
                }
                if (this.actionCodes != null) {
                    TextBuffer[] buffers = new TextBuffer[this.actionCodes.length];

                    int level = engine.getProgressFlags();
                    int numCheckpoints = GameScreen.checkpointCountOf(level);
                    int numPowerups = GameScreen.powerupCountOf(level);
                    int armourCount = GameScreen.armourCountOf(level);
                    i = 0;
                    while (i < buffers.length) {
                        buffers[i] = GameScreen.obtainText();
                        // Every code gets its own buffer, even codes with no case below. A count
                        // of zero or less shows string 78 instead of a number.
                        switch (this.actionCodes[i]) {
                            case 72:
                                if (numCheckpoints > 0) {
                                    engine.formatPadded(numCheckpoints, 1, buffers[i]);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                break;
                            case 73:
                            case 77:
                                if (numPowerups > 0) {
                                    engine.formatPadded(numPowerups, 1, buffers[i]);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                // Codes 73, 75, 76 and 77 all show the power-up count, each in its
                                // own format: padded, as a time, or as a plain number.
                                break;
                            case 74:
                                if (armourCount > 0) {
                                    engine.setText(buffers[i], "");
                                    engine.appendNumber(buffers[i], armourCount);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                break;
                            case 75:
                                if (numPowerups > 0) {
                                    engine.formatTime(numPowerups, false, buffers[i]);
                                } else {
                                    engine.loadString(buffers[i], 78);
                                }
                                break;
                            case 76:
                                if (numPowerups > 0) {
                                    engine.formatNumber(numPowerups, buffers[i]);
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
                if (this.raceMode == 8) {
                    engine.initList(true, 145, 0, 1);
                } else {
                    // Outside mode 8 this reads actionCodes.length, so a track index from 0 to 7
                    // must have set actionCodes on this or an earlier entry. An index outside that
                    // range keeps whatever array was there before.
                    i = 3 + this.actionCodes.length;
                    engine.initList(true, 145, i, 1);
                }
                GameScreen.flushLayout();
                break;
            }
            default:
                break;
        }
    }

    private void setSubState(int subState) {
        this.subState = subState;
        GameScreen.requestRepaint();
    }

    private final void updateState() {
        switch (this.phase) {
            case 0:

                if (this.raceMode == 8) {
                    this.setSubState(1);
                } else {
                    this.setState(2);
                }
                this.engine.setSoundState(0);
                break;
            case 2:

                TextBuffer[] levels2 = this.actionBuffers;
                // This releases every buffer built for the action codes when state 0 was entered.
                for (int i = 0; i < levels2.length; i++) {
                    GameScreen.releaseText(levels2[i]);
                }

                this.setSubState(1);
                break;
            case 3:

                // Row 0 is shown only when hints or the tutorial are on. Modes 8 and 3 skip state
                // 5 and go straight to 6.
                short[][] website = getSpriteRows(0);
                if (website != null && (this.engine.isHintsEnabled() || this.engine.isTutorialEnabled())) {
                    this.setState(4);
                } else if (this.raceMode != 8 && this.raceMode != 3) {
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

                // modeFlag 1 goes on to state 8 and 2 leaves the screen. Other values keep the
                // race in state 6.
                switch (this.modeFlag) {
                    case 1:
                        this.setState(8);
                        break;
                    case 2:
                        GameScreen.changeScreen(0, 28);
                        break;
                    default:
                        break;
                }
                break;
            case 7:

                // Returning to state 6 first means the queued text is added after that state's
                // setup. Level 6 maps to 189, not 188.
                this.setState(6);
                if (this.raceMode == 8) {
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
                GameScreen.changeScreen(0, 28);
                break;
            case 11:

                if (this.raceMode == 8) {
                    this.setState(12);
                } else if (this.modeFlag == 2) {
                    this.setState(14);
                } else {
                    this.setSubState(15);
                }
                break;
            case 13:

                if (!this.engine.isHintsEnabled() && !this.engine.isTutorialEnabled()) {
                    this.setSubState(15);
                } else {
                    this.setState(11);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when there are no messages or the requested row is empty. rowIndex must be
     * within the messages array.
     */
    private final short[][] getSpriteRows(int rowIndex) {
        short[][][] spriteRows = this.engine.getMessages();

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

                engine.setSoundState(0);
                this.engine.getSoundPlayer().stop();
                GameScreen.setSoftKeys(1, 0);
                // The blink phase is kept in the low bits alongside the 0x60000 flags.
                this.setFlags(0x60000 | this.blinkPhase);
                break;
            case 1:
                GameScreen.setSoftKeys(4, 16);
                // The menu arrays are built only when coming from move state 0. Returning from a
                // submenu keeps the existing arrays.
                if (previousMove == 0) {
                    this.menuItems = new short[]{6, 22, 25, 24, 7, 14};
                    this.menuItemsB = new short[]{60, 61, 62, 5};
                }
                engine.initList(true, 122, this.menuItems.length, 1);
                break;
            case 2:
                GameScreen.setSoftKeys(4, 0);
                engine.showConfirm(25, 31);
                break;
            case 3:
                GameScreen.setSoftKeys(4, 0);
                engine.showConfirm(24, 30);
                break;
            case 4:
                engine.initList(true, 122, this.menuItemsB.length, 1);
                GameScreen.setSoftKeys(4, 16);
                // Entering the second menu always puts the cursor back on its first item.
                this.cursorIndex = 0;
                break;
            case 5:
                engine.wrapText(36, 1, 145);
                GameScreen.setSoftKeys(256, 128);
                engine.initList(true, 145, GameScreen.getLineCount(), 1);
                break;
            case 6:
                engine.wrapText(9, 1, 145);
                GameScreen.setSoftKeys(256, 128);
                engine.initList(true, 145, GameScreen.getLineCount(), 1);
                break;
            default:
                break;
        }
    }

    private void sendCommand(TextBuffer command) {
        engine.copyText(cmdBuffer, command);
        // Each new command restarts the 1500 countdown, replacing any text still pending.
        commandTimer = 1500;
    }

    private final void loadMenu(short[][] menu) {
        if (this.inputState == null) {
            this.inputState = SpriteData.newAnimation();
        }
        this.menuData = menu;
        this.menuIndex = 0;
        this.menuCount = menu.length;
        int maxWidth = 0;
        int i2 = 0;
        while (i2 < this.menuCount) {
            short menuId = menu[i2][0];
            int height;
            // Despite the variable name, this collects the tallest frame height among items,
            // skipping id 11. If no item contributes, 48 is used.
            if (menuId != 11 && (height = SpriteData.getFrameHeight(menuId, 0)) > maxWidth) {
                maxWidth = height;
            }
            i2++;
        }

        this.itemHeight = maxWidth == 0 ? 48 : maxWidth;
        // layoutMenu sets cellKind and columnWidth from item 0, so it must run before the
        // brakeAccum and cellKind uses below.
        this.layoutMenu();

        this.brakeAccum = -this.columnWidth;
        // In mode 8 the bar starts at the fixed -3145728. Otherwise it starts one screen width to
        // the left in 16.16, e.g. -15728640 for a 240 pixel wide screen. The engine must be a
        // Displayable for this cast.
        this.sideBarOffset = this.raceMode == 8 ? -3145728 : -(((Displayable) this.engine).getWidth() << 16);
        this.currentPhase = 0;
        this.bgColorAlt = -2293760;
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
        // The wrap width is the screen width minus the icon width and a 6 pixel margin.
        engine.wrapText(menu[index][1], 1, ((Displayable) engine).getWidth() - iconWidth - 6);
        // If itemHeight is smaller than getTextWidth(1), linesPerPage is 0 and the divisions below
        // throw.
        int linesPerPage = this.itemHeight / GameScreen.getTextWidth(1);
        this.cellKind = kind;
        this.cellWidth = 0;
        this.cellSize = linesPerPage;
        // This is ceiling division. 7 lines at 3 per page gives 1 + 2 = 3 pages, 6 lines gives 3 -
        // 1 = 2, and 0 lines gives 0.
        this.pageTotal = 1 + GameScreen.getLineCount() / this.cellSize;
        if (GameScreen.getLineCount() % this.cellSize == 0) {
            this.pageTotal--;
        }

        this.columnWidth = iconWidth << 16;
        if (this.pageTotal > 1) {
            GameScreen.setSoftKeys(0, 2);
        } else {
            GameScreen.setSoftKeys(0, 8);
        }
    }

    /**
     * Only the mode 8 race at level 7 finishes here, and only while active.
     */
    public final void checkFinish() {
        if (this.raceMode == 8 && this.currentLevel == 7 && this.active) {
            this.setStateTimeout();
        }

    }
}
