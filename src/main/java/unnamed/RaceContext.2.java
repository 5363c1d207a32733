package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;

final class RaceContext extends BaseScene
{
    /**
     * Shared scratch vectors and matrix reused by all instances. Their contents are only valid
     * until the next call that writes them.
     */
    private static final int[] angleVec = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[4];
    public static final FixedMatrix scratchMatrix = new FixedMatrix();
    private static int panelHeight = 34;
    private static int frameCount;
    private static int tickCount;
    private static int panelWidth = 65;
    private static int panelInset = 50;
    private static int lastTime;
    /**
     * 1310720 is 20.0 in 16.16.
     */
    private static int maxSpeed = 1310720;
    private static int speedFactor = 212321;
    /**
     * 154415 / 65536 is about 2.356, which is three quarters of pi.
     */
    private static int threeQuarterPi = 154415;
    private static int hudTop = 84;
    private static int aspectRatio;
    private int phase;
    private int originY;
    private boolean goalReached = false;
    private boolean recordBroken = false;
    private int moveState;
    private int tutorialStep;
    private Camera mainCamera;
    private FixedMatrix mainCameraMatrix;
    private FixedMatrix cameraTargetMatrix;
    private GroupNode focusItem;
    private GroupNode[] itemList;
    private Camera hudCamera;
    private FixedMatrix hudMatrix;
    private Camera mirrorCamera;
    private FixedMatrix mirrorMatrix;
    private SceneNode carModel;
    private EmptyObject3D appearance;
    private int raceTime;
    private byte resultCode;
    private int raceMode;
    private byte layerCount;
    private byte flags;
    private int startDistance;
    private int finishDistance;
    private int totalDistance;
    private int[] checkpointIndices;
    private int[] checkpointTimes;
    private int[] checkpointSplits;
    private GroupNode[] pathPanels = new GroupNode[2];
    private SceneNode[] frontLights = new SceneNode[2];
    private SceneNode[] rearLights = new SceneNode[2];
    private SequencePlayer[] frontLightPlayers = new SequencePlayer[2];
    private SequencePlayer[] rearLightPlayers = new SequencePlayer[2];
    private SceneNode indicatorNode;
    private SceneNode indicatorBaseNode;
    private SequencePlayer indicatorPlayer;
    private SceneNode startMarkerNode;
    private SceneNode finishMarkerNode;
    private SequencePlayer startMarkerPlayer;
    private SequencePlayer finishMarkerPlayer;
    private SceneNode[] pickupNodes;
    private SequencePlayer[] borderSprites;
    private RacerCar playerCar;
    private byte routeType;
    private int messageTimer;
    private SplinePath trackMap;
    private Zone[] sectorBounds;
    private int[] segmentOffsets;
    private int[] segmentPositions;
    private short[] segmentRadii;
    private short[] segmentSections;
    private byte[] segmentTypes;
    private boolean[] segmentFlags;
    private int hitCount;
    private int comboCount;
    private int bonusScore;
    private CompactString[] actionBuffers;
    private static int[][] quadBuffer = new int[4][4];
    private int lapIndex;
    private int positionIndex;
    private CompactString footerText;
    private int cameraMode;
    private long elapsedMillis;
    private int bestLap;
    private int loadStep;
    private int racerCount;
    private SceneNode shadowNode;
    private byte selectedItem = -1;
    private Animator inputState;
    private SceneNode dashboardNode;
    private SceneNode gaugeNode;
    private SceneNode[] gaugeParts;
    private boolean effectsEnabled;
    private boolean exitRequested;
    private SceneNode backdropNode;
    private SceneNode backdropNear;
    private SceneNode backdropFar;
    private SequencePlayer backdropPlayer;
    private int blinkFlags;
    private boolean hudVisible;
    private boolean paused;
    private int pickupCount;
    private int remainingPickups;
    private int[] buttonOffsets = new int[4];
    private CompactString cmdBuffer;
    private int finishDelay;
    private int scrollOffset;
    private int tutorialResult;
    private int bannerStep;
    private int bannerX;
    private int bannerY;
    private int bannerHeight;
    private int bannerAnimation;
    private Animator modeController;
    private boolean tutorialReady;
    private int tutorialTimer;
    private RacerCar guideCar;
    private int hintOffset;
    private int hintStep;
    private int hintIndex;

    /**
     * This is the per-frame update. A queued state or a non-zero moveState takes priority.
     * Otherwise the work depends on phase, and while loading, state also serves as a progress
     * value from 0 to 100.
     */
    public final void setSpeed(int dt)
    {
        // A queued state change waits until the menu is free again
        if (this.originY != -1)
        {
            if (GameScreen.isMenuLocked())
            {
                int saved = this.originY;
                // The field is cleared before setState runs, so a new state queued during that
                // call is kept.
                this.originY = -1;
                GameScreen.setStateBlack();
                this.setState(saved);
            }
            return;
        }
        if (this.moveState != 0)
        {
            this.tryRetreat(dt);
            return;
        }
        switch (this.phase)
        {
            case 0:
            case 2:
                if (this.state < 100)
                {
                    if (!this.engine.isCountdownDone())
                    {
                        GameScreen engine = this.engine;
                        ResourceLoader loader = engine.getResources();
                        PlayerFactory players = engine.getPlayers();
                        // Loading is spread over several frames, one step per call
                        switch (this.loadStep)
                        {
                            case 0:
                                this.cmdBuffer = GameScreen.newText();
                                this.footerText = GameScreen.newText();
                                this.state = 3;
                                this.loadStep++;
                                break;
                            case 1:
                            {
                                this.mainCamera = new Camera();
                                // In 16.16, 4587520 is 70.0, 6553 is about 0.1 and 4915200 is
                                // 75.0. The HUD camera uses the much shorter range of about 0.029
                                // to 3.17.
                                GameScreen.setPerspective(this.mainCamera, 4587520, aspectRatio, 6553, 4915200);
                                this.mainCameraMatrix = new FixedMatrix();
                                this.cameraTargetMatrix = new FixedMatrix();
                                this.mirrorCamera = new Camera();
                                GameScreen.setPerspective(this.mirrorCamera, 4587520, aspectRatio, 6553, 4915200);
                                this.mirrorMatrix = new FixedMatrix();
                                this.hudCamera = new Camera();
                                GameScreen.setPerspective(this.hudCamera, 4587520, aspectRatio, 1920, 208000);
                                this.hudMatrix = new FixedMatrix();
                                this.backdropNode = loader.loadWorld(2);
                                this.backdropPlayer = players.createPlayer();
                                this.backdropPlayer.target = this.backdropNode;
                                this.backdropNear = (SceneNode) this.backdropNode.find(10);
                                this.backdropFar = (SceneNode) this.backdropNode.find(11);
                                this.state = 10;
                                this.loadStep++;
                                break;
                            }
                            case 2:
                            {
                                try
                                {
                                    short trackId = engine.getTrackId();
                                    ResourceLoader trackLoader = this.engine.getResources();
                                    this.trackMap.clear();
                                    InputStream stream = trackLoader.open(trackId);
                                    DataInputStream in = new DataInputStream(stream);
                                    // The reads below must match the track file layout exactly:
                                    // appearance count, appearance ids, section count, sections,
                                    // segment count, segments. Only the last appearance read is
                                    // kept and applied to every section model. With a count of
                                    // zero, trackAppearance stays null.
                                    byte appearanceCount = in.readByte();
                                    EmptyObject3D trackAppearance = null;
                                    for (byte k = 0; k < appearanceCount; k++)
                                    {
                                        trackAppearance = trackLoader.loadAppearance(ResourceTable.ids[in.readShort()]);
                                    }
                                    // angleVec and quadBuffer are static scratch arrays shared by
                                    // every instance. projected (below) reuses angleVec as well,
                                    // so this loading step must not overlap with other use of
                                    // them.
                                    int[] point = angleVec;
                                    int[][] corners = quadBuffer;
                                    // This is read as a signed byte, so no more than 127 sections
                                    // can be described.
                                    this.layerCount = in.readByte();
                                    this.focusItem = new GroupNode();
                                    this.itemList = new GroupNode[this.layerCount];
                                    this.sectorBounds = new Zone[this.layerCount];
                                    FixedMatrix matrix = scratchMatrix;
                                    for (int i = 0; i < this.layerCount; i++)
                                    {
                                        int posX = in.readInt();
                                        int posZ = in.readInt();
                                        short angle = in.readShort();
                                        byte sectionFlags = in.readByte();
                                        // Bit 0 of the section flags mirrors the section in X. The
                                        // whole byte is also stored with every spline point.
                                        boolean mirrored = (sectionFlags & 1) != 0;
                                        short sectionId = ResourceTable.ids[in.readShort()];
                                        matrix.setIdentity();
                                        GameScreen.translate(matrix, posX, 0, posZ);
                                        if (mirrored)
                                        {
                                            GameScreen.scale(matrix, -65536, 65536, 65536);
                                        }
                                        // The angle is a whole number shifted into 16.16 and
                                        // turned about the Y axis. It is negated, so the file's
                                        // angles run opposite to this rotation.
                                        GameScreen.rotate(matrix, -(angle << 16), 0, 65536, 0);
                                        GroupNode section = new GroupNode();
                                        section.setTransform(matrix);
                                        // Sections start hidden. Something else has to make them
                                        // visible.
                                        section.setVisible(false);
                                        byte modelCount = in.readByte();
                                        // The post-decrement runs the loop exactly modelCount
                                        // times. A zero count adds no models, and because the
                                        // count is a signed byte a negative count adds none
                                        // either.
                                        while (modelCount-- > 0)
                                        {
                                            SceneNode model = trackLoader.loadModel(ResourceTable.ids[in.readShort()]);
                                            GameScreen.setAppearance(model, trackAppearance);
                                            section.addChild(model);
                                        }
                                        this.focusItem.addChild(section);
                                        this.itemList[i] = section;
                                        // Spline points of the section, moved into world space
                                        int[][] spawns = engine.getSpawnPoints(sectionId);
                                        for (int k = 0; k < spawns.length; k++)
                                        {
                                            System.arraycopy(spawns[k], 0, point, 0, 3);
                                            // w = 1.0 in 16.16, so the section's translation is
                                            // applied to each spline point, not just its rotation.
                                            point[3] = 65536;
                                            GameScreen.transform(matrix, point);
                                            int heading = spawns[k][3];
                                            // The heading is negated together with the X mirror so
                                            // that direction still matches the flipped geometry.
                                            if (mirrored)
                                            {
                                                heading = -heading;
                                            }
                                            this.trackMap.addPoint(point[0], point[1], point[2], heading, sectionFlags, i);
                                        }
                                        // Bounding rectangle of the section in world space
                                        int[] bounds = engine.getBounds(sectionId);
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
                                        GameScreen.transform(matrix, corners[0]);
                                        GameScreen.transform(matrix, corners[1]);
                                        GameScreen.transform(matrix, corners[2]);
                                        GameScreen.transform(matrix, corners[3]);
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
                                    trackLoader.release(4);
                                    trackLoader.release(3);
                                    // Segments are read only after build(), because project() maps
                                    // each segment onto the built spline.
                                    this.trackMap.build((this.flags & 2) == 0);
                                    short segmentCount = in.readShort();
                                    int[] projected = angleVec;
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
                                        types[i] = (byte) ResourceTable.ids[in.readShort()];
                                        // -1 is passed as the section hint, so the lookup is not
                                        // tied to any previous section.
                                        byte section = this.findSection(posX, posZ, -1);
                                        sections[i] = (short) section;
                                        this.trackMap.project(projected, posX, posZ, section);
                                        offsets[i] = projected[0];
                                        positions[i] = projected[1];
                                        reached[i] = false;
                                    }
                                    this.segmentOffsets = offsets;
                                    this.segmentPositions = positions;
                                    this.segmentRadii = radii;
                                    this.segmentSections = sections;
                                    this.segmentTypes = types;
                                    this.segmentFlags = reached;
                                    int start = 0;
                                    int finish = this.trackMap.getLength();
                                    // With flag bit 1 set, start and finish come from the first
                                    // segments of types 36 and 37, so such a track is expected to
                                    // contain both. Otherwise the route spans the whole spline,
                                    // from 0 to getLength().
                                    if ((this.flags & 2) != 0)
                                    {
                                        int startIndex = GameScreen.indexOf(36, this.segmentTypes);
                                        start = this.segmentPositions[startIndex];
                                        int finishIndex = GameScreen.indexOf(37, this.segmentTypes);
                                        finish = this.segmentPositions[finishIndex];
                                        this.routeType = 1;
                                    }
                                    this.startDistance = start;
                                    this.finishDistance = finish;
                                    int checkpoints;
                                    // Checkpoints are set up only in race mode 5 and only when
                                    // type 39 segments exist. In every other case the three
                                    // checkpoint arrays are left as they were.
                                    if (this.raceMode == 5 && (checkpoints = GameScreen.countOf(39, this.segmentTypes)) > 0)
                                    {
                                        this.checkpointIndices = new int[checkpoints];
                                        int index = -1;
                                        for (int i = 0; i < checkpoints; i++)
                                        {
                                            // Each search starts one past the previous hit,
                                            // starting from 0, so the indices come out ascending
                                            // and distinct.
                                            index = GameScreen.indexOf(39, this.segmentTypes, index + 1);
                                            this.checkpointIndices[i] = index;
                                        }
                                        this.checkpointTimes = new int[checkpoints];
                                        this.checkpointSplits = new int[checkpoints];
                                    }
                                    this.pickupCount = 0;
                                    for (int i = 0; i < this.segmentTypes.length; i++)
                                    {
                                        // Both segment types 4 and 5 count as pickups.
                                        if (this.segmentTypes[i] == 4 || this.segmentTypes[i] == 5)
                                        {
                                            this.pickupCount++;
                                        }
                                    }
                                }
                                catch (IOException e) {}
                                this.elapsedMillis = 64L;
                                this.state = 35;
                                this.loadStep++;
                                break;
                            }
                            case 3:
                            {
                                loader.loadModel(1286);
                                this.state = 40;
                                this.loadStep++;
                                break;
                            }
                            case 4:
                                // This step repeats every frame until loadCars returns true. The
                                // progress state stays at 40 meanwhile.
                                if (this.loadCars(dt))
                                {
                                    // Integer.MAX_VALUE makes any first lap time count as the
                                    // best.
                                    this.bestLap = Integer.MAX_VALUE;
                                    this.loadStep++;
                                }
                                break;
                            case 5:
                                // Without opponents only the player's car is created.
                                this.racerCount = engine.hasOpponents() ? engine.getPlayerCount() : 1;
                                this.createRacers();
                                this.state = 75;
                                this.loadStep++;
                                break;
                            case 6:
                            {
                                SceneNode indicator = loader.loadModel(1547);
                                GameScreen.setAppearance(indicator, this.appearance);
                                this.indicatorPlayer = players.createPlayer();
                                indicator.setVisible(false);
                                this.indicatorNode = indicator;
                                SceneNode indicatorBase = loader.loadModel(1542);
                                GameScreen.setAppearance(indicatorBase, this.appearance);
                                indicatorBase.setVisible(false);
                                this.indicatorBaseNode = indicatorBase;
                                SceneNode startMarker = loader.loadModel(1549);
                                GameScreen.setAppearance(startMarker, this.appearance);
                                this.startMarkerPlayer = players.createPlayer();
                                this.startMarkerPlayer.target = startMarker;
                                startMarker.setVisible(false);
                                this.startMarkerNode = startMarker;
                                SceneNode finishMarker = loader.loadModel(1550);
                                GameScreen.setAppearance(finishMarker, this.appearance);
                                this.finishMarkerPlayer = players.createPlayer();
                                this.finishMarkerPlayer.target = finishMarker;
                                finishMarker.setVisible(false);
                                this.finishMarkerNode = finishMarker;
                                BaseNode pickupTemplate = loader.loadModel(1541);
                                // The number of pickup instances is fixed at 5, no matter how many
                                // pickup segments the track has.
                                this.pickupNodes = new SceneNode[5];
                                this.borderSprites = new SequencePlayer[5];
                                // Five pickups are cloned from one template, each with its own
                                // SequencePlayer, so they can animate independently.
                                for (int i = 0; i < 5; i++)
                                {
                                    SceneNode pickup = (SceneNode) pickupTemplate.duplicate();
                                    GameScreen.setAppearance(pickup, this.appearance);
                                    SequencePlayer player = players.createPlayer();
                                    player.target = pickup;
                                    this.borderSprites[i] = player;
                                    this.pickupNodes[i] = pickup;
                                }
                                this.state = 80;
                                this.loadStep++;
                                break;
                            }
                            case 7:
                            {
                                int carType = engine.getCarType();
                                int lightX = engine.getLightX(carType);
                                int mirroredX = -engine.getLightX(carType);
                                int lightZ = engine.getLightZ(carType);
                                // One light pair on each side of the car
                                for (int side = 0; side < 2; side++)
                                {
                                    // The second side uses the negated X, placing the two light
                                    // pairs symmetrically about the car's centre line.
                                    int sideX = side == 0 ? lightX : mirroredX;
                                    SceneNode front = loader.loadModel(1551);
                                    GameScreen.setAppearance(front, this.appearance);
                                    SceneNode rear = loader.loadModel(1552);
                                    GameScreen.setAppearance(rear, this.appearance);
                                    this.frontLights[side] = front;
                                    front.setVisible(false);
                                    this.rearLights[side] = rear;
                                    rear.setVisible(false);
                                    this.frontLightPlayers[side] = players.createPlayer();
                                    this.frontLightPlayers[side].target = front;
                                    this.rearLightPlayers[side] = players.createPlayer();
                                    this.rearLightPlayers[side].target = rear;
                                    int lightY = -engine.getLightY(carType);
                                    GroupNode panel = new GroupNode();
                                    panel.addChild(front);
                                    panel.addChild(rear);
                                    GameScreen.setPosition(panel, sideX, lightY, lightZ);
                                    this.pathPanels[side] = panel;
                                }
                                this.state = 85;
                                this.loadStep++;
                                break;
                            }
                            case 8:
                            {
                                SceneNode body = loader.loadModel(engine.getCarModelId());
                                GameScreen.setAppearance(body, loader.getAppearance(engine.getCarAppearanceId()));
                                // 45875 / 65536 is about 0.7.
                                GameScreen.setScale(body, 45875);
                                GroupNode carGroup = new GroupNode();
                                carGroup.addChild(body);
                                this.carModel = carGroup;
                                GroupNode dashboard = new GroupNode();
                                GroupNode gauge = new GroupNode();
                                SceneNode gaugeBase = loader.loadModel(1554);
                                GameScreen.setAppearance(gaugeBase, this.appearance);
                                gauge.addChild(gaugeBase);
                                // The order here (1557, 1555, 1556) fixes which model each
                                // gaugeParts index refers to.
                                SceneNode[] parts = new SceneNode[3];
                                parts[0] = loader.loadModel(1557);
                                parts[1] = loader.loadModel(1555);
                                parts[2] = loader.loadModel(1556);
                                for (int i = 0; i < 3; i++)
                                {
                                    SceneNode part = parts[i];
                                    GameScreen.setAppearance(part, this.appearance);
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
                                this.inputState = AnimatorFactory.create();
                                this.initControls();
                                this.state = 95;
                                this.loadStep++;
                                break;
                            case 10:
                            {
                                Channel channel = this.engine.getChannel();
                                channel.setMode(0);
                                this.state = 98;
                                this.loadStep++;
                                break;
                            }
                            case 11:
                                this.state = 99;
                                this.loadStep++;
                                break;
                            // Setting state to 100 ends the loading branch, because it runs only
                            // while state < 100.
                            case 12:
                                this.state = 100;
                                this.proceed();
                                break;
                            // Any unexpected loadStep restarts loading from step 0.
                            default:
                                this.loadStep = 0;
                                this.state = 0;
                                break;
                        }
                    }
                }
                // Time advances on every frame of phases 0 and 2, whether or not a loading step
                // ran.
                GameScreen.advanceTime((long) dt);
                break;
            case 3:
                this.updateCars(dt);
                if (this.effectsEnabled)
                {
                    this.updateEffects(dt);
                }
                this.updateView(dt);
                this.updateHud();
                break;
            case 4:
            case 7:
            case 11:
            {
                this.updateCars(dt);
                // dt << 6 multiplies by 64, which is close to 65536 / 1000. If dt is in
                // milliseconds, this gives roughly dt seconds in 16.16. For example, dt = 20 gives
                // 1280, about 0.0195.
                int step = dt << 6;
                // Animation 37 is allowed to finish first. After that, or if any other animation
                // is active, the banner animation is restarted.
                if (this.modeController.animationId == 37 && !this.modeController.playing
                        || this.modeController.animationId != 37 && this.modeController.animationId != this.bannerAnimation)
                {
                    this.modeController.play(this.bannerAnimation, true, true);
                }
                this.modeController.update(dt);
                // Banner slides in, waits, then slides out
                switch (this.bannerStep)
                {
                    case 0:
                        // 15728640 is 240.0 in 16.16. bannerY climbs from below zero and is
                        // clamped at 0.
                        this.bannerY += FixedMath.mul(15728640, step);
                        if (this.bannerY >= 0)
                        {
                            this.bannerY = 0;
                            this.bannerStep = 1;
                        }
                        break;
                    case 1:
                    {
                        // Race mode 8 slides at 96.0 rather than 500.0, and it stops at -48.0
                        // instead of a full screen width.
                        int speed = this.raceMode == 8 ? 6291456 : 32768000;
                        this.bannerX += FixedMath.mul(speed, step);
                        if (this.bannerX >= 0)
                        {
                            this.bannerX = 0;
                            this.bannerStep = 2;
                        }
                        break;
                    }
                    // Step 2 is not handled here, so the banner rests until something else sets
                    // step 3.
                    case 3:
                    {
                        int limit = this.raceMode == 8 ? -3145728 : -(((Displayable) this.engine).getWidth() << 16);
                        int speed = this.raceMode == 8 ? 6291456 : 32768000;
                        this.bannerX -= FixedMath.mul(speed, step);
                        if (this.bannerX < limit)
                        {
                            this.bannerX = limit;
                            this.bannerStep = 4;
                        }
                        break;
                    }
                    case 4:
                    {
                        // The banner slides up only after modeController has stopped playing.
                        // proceed() is called once the banner is fully above the top edge, at
                        // -bannerHeight.
                        if (!this.modeController.playing)
                        {
                            this.bannerY -= FixedMath.mul(15728640, step);
                            if (this.bannerY < -this.bannerHeight)
                            {
                                this.bannerY = -this.bannerHeight;
                                this.proceed();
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
            // Tutorial steps run only in race mode 8. The overlay is updated in every mode.
            case 6:
                if (this.raceMode == 8)
                {
                    RacerCar car = this.playerCar;
                    // The timer counts down only while it is at least 0, so it stops at its first
                    // negative value and never keeps decreasing.
                    if (this.tutorialTimer >= 0)
                    {
                        this.tutorialTimer -= dt;
                    }
                    switch (this.tutorialStep)
                    {
                        case 1:
                            // 245760 is 3.75 in 16.16.
                            if (car.hasControl() && car.getSpeed() < 245760)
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
                            if (this.tutorialTimer < 0)
                            {
                                // Step 3 ends once every pickup is collected. Until then,
                                // blinkFlags is set to 3 whenever bit 0 is clear.
                                if (this.remainingPickups == 0)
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
                            if (this.tutorialReady && !this.guideCar.isAnimating())
                            {
                                this.setTutorialStep(7);
                            }
                            break;
                        case 7:
                            if (this.tutorialReady && this.tutorialTimer < 0)
                            {
                                // A tutorialResult of 1 is recorded before leaving.
                                this.tutorialResult = 1;
                                this.proceed();
                            }
                            break;
                        default:
                            break;
                    }
                    int step = dt << 6;
                    switch (this.hintStep)
                    {
                        case 0:
                            // 4587520 is 70.0 in 16.16. hintOffset rises to 0, and step 1 then
                            // holds the hint in place.
                            this.hintOffset += FixedMath.mul(4587520, step);
                            if (this.hintOffset > 0)
                            {
                                this.hintOffset = 0;
                                this.hintStep = 1;
                            }
                            break;
                        case 2:
                            this.hintOffset -= FixedMath.mul(4587520, step);
                            if (this.hintOffset >> 16 <= -35)
                            {
                                // The offset is clamped to -35.0, matching the threshold above.
                                this.hintOffset = -2293760;
                                // phase is tested again because a tutorial step above can call
                                // proceed() earlier in this same call.
                                if (this.hintIndex != -1 && this.phase == 6)
                                {
                                    this.showNextHint();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                this.updateOverlay(dt);
                break;
            case 8:
            case 9:
            case 10:
                this.updateCars(dt);
                if (this.effectsEnabled)
                {
                    this.updateEffects(dt);
                }
                this.updateView(dt);
                this.checkSegments();
                if (this.phase == 10)
                {
                    // While finishDelay is positive, only updateFinish runs, and exitRequested is
                    // not acted on.
                    if (this.finishDelay > 0)
                    {
                        this.updateFinish(dt);
                        break;
                    }
                    if (this.exitRequested)
                    {
                        this.proceed();
                    }
                }
                break;
            case 12:
                // Race mode 8 skips state 13 and goes straight to 15.
                if (!this.engine.isCountdownDone())
                {
                    if (this.raceMode == 8)
                    {
                        this.setState(15);
                        break;
                    }
                    this.setState(13);
                }
                break;
            case 14:
                GameScreen.advanceTime((long) dt);
                break;
            case 15:
                // Screen choice order: demo, then goal reached in mode 7, then record broken, then
                // the default opponents screen. Races without opponents use the same screen as the
                // demo.
                this.engine.refresh();
                if (this.engine.isDemo())
                {
                    GameScreen.showScreen(0, 6);
                    break;
                }
                if (this.engine.hasOpponents())
                {
                    if (this.raceMode == 7 && this.goalReached)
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
        // messageTimer only counts down while positive. Frames that return early do not reduce it.
        if (this.messageTimer > 0)
        {
            this.messageTimer -= dt;
        }
        this.tryRetreat(dt);
    }
}
