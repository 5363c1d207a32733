package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Race scene: paints the 3D view and overlays and routes key input through menu states and race
 * phases. Layout values shared by all instances are kept in static fields.
 */
final class RaceContext extends BaseScene {
    /**
     * Static scratch filled by computeScreenPos and getFramePoint; its contents hold only until
     * the next fill.
     */
    private static final int[] offsetVec = new int[4];

    private static final int[] angleVec = new int[4];

    private static final int[] scratchC = new int[4];

    private static final int[] sinTable = { -29491,
                                            -9830,
                                            29491,
                                            9830 };

    private static final int[] cosTable = { -9830,
                                            -9830,
                                            9830,
                                            9830 };

    public static final FixedMatrix scratchMatrix = new FixedMatrix();

    private static int tileSize = 34;

    private static int frameCounter;

    private static int boostTimer3;

    private static int brakeTimer;

    private static int labelOffsetY;

    private static int lastTick;

    private static int cursorY;

    private static int bonusPoints;

    private static int cameraHeight = 1310720;

    private static int gaugeBarHeight;

    private static int collisionCount = 5;

    private static int gaugeX;

    private static int headerY = 84;

    private static int frameTimer;

    private static int infoX;

    private static int infoY;

    private static int infoBarWidth;

    private int phase;

    private int[] activeSlots;

    /**
     * The starting value is the reference paintScene subtracts from, so no tilt correction applies
     * until it changes.
     */
    private int fgColor = 4587520;

    private int baseLevel;

    private int boostLevel;

    private int arcX;

    private int animTick;

    private int originY;

    private int[] gaugeOffsets = new int[4];

    private int[] buttonOffsets = new int[4];

    private int[] toggleOffsets = new int[4];

    private int currentAngle;

    private int checkpointIndex;

    private int animTime;

    private int chargeA;

    private int cooldownA;

    private int cooldown;

    private int hold;

    private int flagMask;

    private int moveState;

    private int focusFlags;

    /**
     * -1 means no fade is running; starting drag mode sets it to 0.
     */
    private int fadeTicks = -1;

    private int state2;

    private int boostBudget = 6553600;

    private int currentLevel;

    private int currentPhase;

    private int lastMode;

    private int animStart;

    private int cursorIndex;

    private int menuIndex;

    private int menuCount;

    private int cameraX;

    private int cellWidth;

    private int pageTotal;

    private int cellKind;

    private short baseY;

    private short[] menuItems;

    private short[] menuItemsB;

    private short[] actionCodes;

    private CompactString footerText;

    private CompactString[] actionBuffers;

    private boolean active;

    private boolean dragMode;

    private boolean hasTimeWarning;

    private boolean touchedWall;

    private boolean contactFlag;

    private boolean isCrashed = false;

    private boolean isOnTrack;

    private boolean turnLeft;

    private boolean turnRight;

    private boolean steerCentred;

    private boolean ghostMode;

    private RacerCar playerCar;

    private RacerCar chaseTarget;

    private RacerCar[] actors;

    private RacerCar firstActor;

    private RacerCar secondActor;

    private RacerCar thirdActor;

    private RacerCar fourthActor;

    private RacerCar collided;

    private SequencePlayer[] borderSprites;

    private SceneNode[] digitSprites;

    private SceneNode backSprite;

    private SceneNode modeArt;

    private Animator statusBar;

    private Animator inputState;

    private GroupNode focusItem;

    private GroupNode[] itemList;

    private Camera camera;

    private Camera currentSprite;

    private Camera footerMenu;

    private FixedMatrix bodyMatrix;

    private FixedMatrix camera2;

    private FixedMatrix shadowMatrix;

    private FixedMatrix horizonMatrix;

    private SceneNode brakeLight;

    /**
     * -1 means no key; the back sprite is painted only otherwise.
     */
    private byte lastInput = -1;

    private int[] levelScores;

    private boolean dead;

    private boolean autoPilot;

    private int countdownLeft;

    private int pendingTimeout = -1;

    private int heldTicks;

    private int replayCountdown;

    private int replayDir;

    private int progressScale;

    /**
     * Paints the 3D view and then, in phase 6, the 2D markers over it. It does nothing beyond the
     * fill while currentSprite is null.
     */
    private void paintScene(Graphics graphics) {
        graphics.setColor(cameraX);
        // Fills the middle half of the bar height: with gaugeBarHeight 200 the band starts at 50
        // and is 100 tall.
        graphics.fillRect(0, gaugeBarHeight >> 2, gaugeX, gaugeBarHeight >> 1);
        if (currentSprite != null) {
            GameScreen.applyCameras(currentSprite, bodyMatrix, camera2);
            graphics.setClip(0, 0, gaugeX, gaugeBarHeight);
            Renderer renderer = engine.getMenu();

            try {
                renderer.bind(graphics);
                renderer.setViewport(0, 0, gaugeX, gaugeBarHeight);
                // Each pass is flushed before the next camera is applied. The horizon goes first,
                // then the focus item, then the actors with the shadow matrix.
                renderer.applyCamera(footerMenu, horizonMatrix);
                renderer.render(brakeLight, null);
                renderer.flush();
                renderer.applyCamera(currentSprite, bodyMatrix);
                renderer.render(focusItem, null);
                renderer.flush();
                renderer.applyCamera(camera, shadowMatrix);
                Renderer renderer2 = renderer;
                RaceContext ctx2 = this;
                RacerCar[] actorList = actors;

                for (int i = 0; i < actorList.length; i++) {
                    RacerCar actor;
                    // Only active, airborne actors are drawn. Flag 4194304 sends an actor to
                    // renderActor even if it is the player or has flag 1.
                    if ((actor = actorList[i]).isActive() && actor.isAirborne()) {
                        if (!actor.hasFlag(4194304)) {
                            // The player car draws only its first sprite node.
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
                                // mode indexes actors, so it must lie within 0 to actors.length -
                                // 1.
                                SceneNode[] nodes =
                                    (other = ctx2.actors[mode]).getSprites();

                                int sideDist;
                                if ((sideDist = other.getSideDist()) > 0) {
                                    int scale =
                                        65536 +
                                        FixedMath
                                            .mul(FixedMath.mul(sideDist, 4096),
                                                327680);

                                    int tilt;
                                    // tilt is positive only while fgColor is below its starting
                                    // value of 4587520; at that value no tilt factor is applied.
                                    // Otherwise the scale is multiplied by 65536 - tilt * 655,
                                    // which shrinks it as fgColor drops.
                                    if ((tilt = 4587520 - ctx3.fgColor) > 0) {
                                        int tiltMul;
                                        scale =
                                            FixedMath
                                                .mul(tiltMul =
                                                    65536 -
                                                    FixedMath.mul(tilt, 655),
                                                    scale);
                                    }

                                    // Type 7 is stretched on the first axis passed to
                                    // scaleSprites, every other type on the second.
                                    if (other.getType() == 7) {
                                        GameScreen
                                            .scaleSprites(scale, 65536, nodes);
                                    } else {
                                        GameScreen
                                            .scaleSprites(65536, scale, nodes);
                                    }
                                } else {
                                    // Without a positive side distance both axes go back to 65536,
                                    // so the nodes never keep a stretch set earlier.
                                    GameScreen.scaleSprites(65536, 65536, nodes);
                                }

                                // the further off to the side, the higher the frame
                                int frame;
                                // The chase target always uses frame 0, as does a negative
                                // distance. The thresholds are 1.5, 3 and 6 times 65536.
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

                                GameScreen.setSpriteFrame(frame, nodes);
                                renderer3.render(nodes[0], null);

                                continue;
                            }
                        }

                        renderActor(renderer2, actor);
                    }
                }

                // The back sprite is drawn only while lastInput holds a key, -1 meaning none.
                if (ctx2.lastInput != -1) {
                    renderer2.render(ctx2.backSprite, null);
                }

                renderer.flush();
            } finally {
                // Released in finally so an exception while rendering still frees the renderer.
                renderer.release();
            }

            if (phase == 6) {
                Graphics gfx2 = graphics;
                RaceContext ctx2 = this;
                // The third and fourth markers are drawn only with the music flag on. Each has its
                // own side-distance limit, checked as an absolute value so both sides count.
                if (GameScreen.isMusicOn()) {
                    if (ctx2.thirdActor != null &&
                        Math.abs(ctx2.thirdActor.getSideDist()) < 1310720) {
                        ctx2.paintTarget(gfx2, ctx2.thirdActor);
                    }

                    if (ctx2.fourthActor != null &&
                        Math.abs(ctx2.fourthActor.getSideDist()) < 524288) {
                        ctx2.paintTarget(gfx2, ctx2.fourthActor);
                    }
                }

                if (ctx2.firstActor != null) {
                    // The first and second actors share these conditions: no ghost mode, within
                    // 196608 to either side, flag 2097152, and hits below the maximum.
                    if (!ctx2.ghostMode &&
                        Math.abs(ctx2.firstActor.getSideDist()) < 196608 &&
                        ctx2.firstActor.hasFlag(2097152) &&
                        ctx2.firstActor.getHits() < ctx2.firstActor.getMaxHits()) {
                        // offsetVec is shared static scratch, so it is read straight after
                        // computeScreenPos fills it.
                        ctx2
                            .computeScreenPos(offsetVec, ctx2.firstActor);

                        ctx2
                            .firstActor
                                .paint(gfx2, offsetVec[0], offsetVec[1]);
                    }
                }

                if (ctx2.secondActor != null &&
                    !ctx2.ghostMode &&
                    Math.abs(ctx2.secondActor.getSideDist()) < 196608 &&
                    ctx2.secondActor.hasFlag(2097152) &&
                    ctx2.secondActor.getHits() < ctx2.secondActor.getMaxHits()) {
                    ctx2
                        .computeScreenPos(offsetVec, ctx2.secondActor);

                    ctx2
                        .secondActor
                            .paint(gfx2, offsetVec[0], offsetVec[1]);
                }
            }

            // The clip is restored to the full screen so later painting is not held to the 3D
            // area.
            graphics.setClip(0, 0, engine.getWidth(), engine.getHeight());
        }
    }

    private void drawLabel(Graphics graphics, int row) {
        engine
            .drawLabelBox(graphics, row, engine.getHalfWidth(),
                engine.getHalfHeight(), 3);

        GameScreen
            .showText(1, engine.getHalfWidth(), engine.getTextY(), 17);
    }

    /**
     * state2 8 draws a single text in a fixed 145-wide box. Other states draw a panel with the
     * message, the state label and one row per action code. lastMode 12 and above clears the whole
     * screen first.
     */
    private final void paintPanel(Graphics graphics) {
        if (state2 == 8) {
            Graphics gfx = graphics;
            // The text height plus 8 is used as the box height.
            int boxW = GameScreen.getTextWidth(3) + 8;
            // The box is 145 wide, starting 72 left of centre, so the text drawn at boxX + 72 is
            // centred.
            int boxX = engine.getHalfWidth() - 72;
            int boxY =
                engine
                    .getHalfHeight() - (engine.getFontHeight() >> 1) -
                SpriteData.getFrameHeight(63, 0);

            if (lastMode >= 12) {
                SpriteData.setPaletteColor(gfx, 0);
                gfx.fillRect(0, 0, engine.getWidth(), engine.getHeight());
            }

            SpriteData.setPaletteColor(gfx, 115);
            gfx.fillRect(boxX, boxY, 145, boxW);
            SpriteData.setPaletteColor(gfx, 114);
            gfx.fillRect(boxX, boxY, 145, 1);
            gfx.fillRect(boxX, boxY + boxW - 1, 144, 1);
            // The border sits one pixel outside the filled box on every side.
            GameScreen
                .drawBorder(gfx, boxX - 1, boxY - 1, boxX + 145 + 1,
                    boxY + boxW + 1);

            engine
                .drawTextAt(gfx, 34, 3, boxX + 72, boxY + 4, 17);
        } else {
            Graphics gfx = graphics;
            int style = engine.getPanelStyle();
            int textWidth =
                GameScreen
                    .getTextWidth(style);

            int boxX = engine.getHalfWidth() - 72;
            int boxY =
                engine
                    .getHalfHeight() - (engine.getFontHeight() >> 1) -
                SpriteData.getFrameHeight(63, 0);

            if (lastMode >= 12) {
                SpriteData.setPaletteColor(gfx, 0);
                gfx.fillRect(0, 0, engine.getWidth(), engine.getHeight());
            }

            engine
                .drawPanel(gfx, 71, boxX, boxY,
                    3);

            int textX = engine.getTextX() + 5;
            int textY = engine.getTextY();
            int rightX = engine.getTextX() + engine.getPanelWidth() - 5;
            engine
                .drawTextAt(gfx,
                    engine
                        .getMessage(engine
                            .getCurrentMessageId()),
                    2,
                    engine.getHalfWidth(), textY - 2, 17);

            engine
                .drawTextAt(gfx, GameScreen
                    .getStateLabel(state2), 2,
                    engine.getHalfWidth(), textY - 2 +
                    GameScreen.getTextWidth(2), 17);

            // Rows start three text heights below textY, under the two header lines: with height
            // 12 the first row is at textY + 36.
            int rowCursor = textY + textWidth + (textWidth << 1);
            // actionBuffers must hold at least as many entries as actionCodes.
            for (int i = 0; i < actionCodes.length; ++i) {
                engine
                    .drawTextAt(gfx, actionCodes[i],
                        style, textX,
                        rowCursor, 20);

                GameScreen
                    .drawBuffer(actionBuffers[i],
                        style, rightX,
                        rowCursor, 24);

                rowCursor += textWidth;
            }
        }
    }

    /**
     * x carries key bits and y the code checked by isPressed. Input is ignored once the countdown
     * is done. While moveState is nonzero the menu state machine takes all input; otherwise the
     * current phase handles it.
     */
    public final void setPosition(int x, int y) {
        if (engine.isCountdownDone()) {
            return;
        }

        if (moveState != 0) {
            int yy = y;
            int xx = x;
            RaceContext ctx = this;
            switch (ctx.moveState) {
                case 1:
                    if (ctx.isPressed(xx, yy, 8196, 0)) {
                        // Adding length - 1 before the modulo steps back without going negative:
                        // with 4 items, index 0 becomes 3. An empty menuItems makes the modulo
                        // throw ArithmeticException.
                        ctx.cursorIndex =
                            (ctx.cursorIndex + (ctx.menuItems.length) - 1) %
                            (ctx.menuItems.length);

                        return;
                    }

                    if (ctx.isPressed(xx, yy, 16640, 0)) {
                        GameScreen.clearInput(16640);
                        ctx.cursorIndex =
                            (ctx.cursorIndex + 1) %
                            (ctx.menuItems.length);

                        return;
                    }

                    if (ctx.isPressed(xx, yy, 0, 4)) {
                        ctx.setMoveState(0);
                        return;
                    }

                    if (ctx.isPressed(xx, yy, 4128, 16)) {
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
                    // States 2 and 3 pass the keys to setTurnInput on every call, before checking
                    // for the back key.
                    engine.setTurnInput(xx);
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

                    // menuItems and menuItemsB share cursorIndex, so leaving this submenu resets
                    // it to 0; an index from the longer list could otherwise be out of range for
                    // the other.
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
                            // Toggles accept the wider key set 102512. Sound calls onComboA(0)
                            // only right after being enabled; vibration pulses for 400 right after
                            // being toggled.
                            if (ctx.isPressed(xx, yy, 102512, 16)) {
                                if (item == 60) {
                                    SoundManager sound;
                                    if (!(sound =
                                        engine.getCanvasController())
                                            .isEnabled()) {

                                        sound.setEnabled(true);
                                        ctx.engine.onComboA(0);
                                    } else {
                                        sound.setEnabled(false);
                                    }

                                    GameScreen.clearVibrateFlag();
                                    break;
                                }

                                if (item == 61) {
                                    GameScreen
                                        .setVibrateFlag(!GameScreen
                                            .isVibrateOn());

                                    engine.vibrate2(400);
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

        // With no menu open, key bit 1 on y opens the top-level menu.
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
                            // Steering keys are ignored until countdownLeft, set to 800 when the
                            // warning starts, has run down to 0.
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
                        (car = playerCar).setSkidding(true);
                        car.setBraking(false);
                        ctx.focusFlags = 0;
                        if (hasFlag(32784, xx)) {
                            ctx.focusFlags |= 1;
                        }

                        if (hasFlag(65600, xx)) {
                            ctx.focusFlags |= 2;
                        }

                        if (ctx.isPressed(xx, yy, 8196, 0) &&
                            !ctx.dragMode && ctx.boostLevel > 1310720 &&
                            ctx.animStart > 0 &&
                            ctx.phase == 6 &&
                            !car.isStunned()) {

                            car.setStunned(true);
                            ctx.dead = false;
                            if (ctx.state2 == 8 &&
                                ctx.currentLevel == 7) {

                                ctx.active = true;
                            }
                        }

                        // Braking is only true here after the reset above, so it lasts only while
                        // a key in 16640 is down.
                        if (hasFlag(16640, xx)) {
                            car.setBraking(true);
                        }

                        if (ctx.isPressed(xx, yy, 4128, 0)) {
                            // hasTimeWarning is always false in this branch, so the fire key
                            // begins the fade while drag mode is on and otherwise tries to start a
                            // warning or drag mode.
                            if (!(!ctx.dragMode && !ctx.hasTimeWarning)) {
                                if (ctx.dragMode) {
                                    ctx.beginFade();
                                } else if (ctx.hasTimeWarning) {
                                    ctx.fireShot();
                                }
                            } else {
                                int speed =
                                    ctx.playerCar.getSpeed();

                                // A time warning needs a nonzero side sign and a speed of at least
                                // 163840, which is 2.5 times 65536. It is never started in state2
                                // 8 on level 4.
                                if (ctx.playerCar.getSideSign() != 0 &&
                                    speed >= 163840) {

                                    if (!(ctx.state2 == 8 &&
                                        ctx.currentLevel == 4)) {

                                        ctx.hasTimeWarning = true;
                                        // Picks -1 or 1 with roughly even odds.
                                        ctx.replayDir =
                                            ctx.engine.randomPercent() < 50
                                                ? -1
                                                : 1;

                                        ctx.progressScale = 0;
                                        ctx.turnLeft = false;
                                        ctx.turnRight = false;
                                        // replayCountdown starts at 300 alongside the 800-tick
                                        // countdown.
                                        ctx.countdownLeft = 800;
                                        ctx.replayCountdown = 300;
                                        ctx.steerCentred = true;
                                        ctx.heldTicks = 0;
                                        ctx.pendingTimeout = 0;
                                        ctx.playerCar
                                            .setStunned(false);

                                        ctx.playerCar
                                            .setSkidding(false);

                                        ctx.focusFlags = 0;
                                        ctx.currentAngle = 0;
                                        ctx.fadeTicks = -1;
                                        ctx.engine.onComboA(11);
                                        if (ctx.state2 == 8 &&
                                            ctx.currentLevel == 5 &&
                                            !ctx.isOnTrack) {

                                            ctx.queueText(188);
                                        }
                                    }
                                } else if (speed > 163840 &&
                                    ctx.boostBudget > 1638400) {

                                    ctx.dragMode = true;
                                    ctx.touchedWall = false;
                                    ctx.contactFlag = false;
                                    ctx.fadeTicks = 0;
                                    ctx.playerCar.setStunned(false);
                                    ctx.pendingTimeout = -1;
                                    ctx.setFocus(3276800, 1000);
                                }
                            }

                            ctx.setFlags(0);
                        }
                    }

                    // Runs after the phase 5 and 6 input above, so on level 2 of state2 8 the keys
                    // in 98640 call setStateTimeout whichever branch ran.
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
                    // Confirm pages through the text. Phases 3 and 4 ignore it, phase 1 jumps
                    // straight to phase 3, and otherwise cellWidth advances to pageTotal - 1, then
                    // the next menuIndex is laid out. Confirming on the last cell of the last menu
                    // moves to phase 3.
                    if (isPressed(xx, yy, 4128, 10)) {
                        if (ctx.currentPhase == 3 ||
                            ctx.currentPhase == 4) {
                            break;
                        }

                        if (ctx.currentPhase == 1) {
                            ctx.currentPhase = 3;
                            // Kind 11 stops the animator instead of playing sequence 36.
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

                                GameScreen.playTone(0, 0);
                                break;
                            }

                            ctx.menuIndex++;
                            ctx.layoutMenu();
                            // The last-cell check runs again after layoutMenu, so tone 8 also
                            // plays when the new page is already on its last cell.
                            if (ctx.cellWidth == ctx.pageTotal - 1) {
                                GameScreen.playTone(0, 8);
                                break;
                            }

                            GameScreen.playTone(0, 2);
                            break;
                        }

                        ctx.cellWidth++;
                        if (ctx.cellWidth == ctx.pageTotal - 1) {
                            GameScreen.playTone(0, 8);
                            break;
                        }

                        GameScreen.playTone(0, 2);
                    }
                    break;

                case 13:
                    if (isPressed(x, y, 4128, (1 << 1))) {
                        ctx.updateState();
                    }
                    break;

                // This paging logic matches phases 7 and 11 line for line, so a change to one must
                // be made to both.
                case 4:
                    yy = y;
                    xx = x;
                    ctx = this;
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

                                GameScreen.playTone(0, 0);
                                break;
                            }

                            ctx.menuIndex++;
                            ctx.layoutMenu();
                            if (ctx.cellWidth == ctx.pageTotal - 1) {
                                GameScreen.playTone(0, 8);
                                break;
                            }

                            GameScreen.playTone(0, 2);
                            break;
                        }

                        ctx.cellWidth++;
                        if (ctx.cellWidth == ctx.pageTotal - 1) {
                            GameScreen.playTone(0, 8);
                            break;
                        }

                        GameScreen.playTone(0, 2);
                    }
                    break;
            }
        }
    }

    /**
     * True for state2 0, 1, 2, 6 and 7.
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
     * The mask comes first; true when any bit is shared.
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

    /**
     * Pushes car sideways toward target. The push grows with their speed difference, or with the
     * target's own speed when they are on different sides, up to the cap of 614400; equal lateral
     * positions get no push.
     */
    private static void steerCar(RacerCar car, RacerCar target) {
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
     * baseY is a short, so += narrows silently and wraps past 32767.
     */
    public final void scrollBy(int amount) {
        int gain = engine.getSpeedFor(amount);
        checkpointIndex++;
        baseY += gain;
        queueJump(gain,
            1);

        engine
            .showFooter(baseY, footerText);
        cooldownA = 1530;
    }

    /**
     * Spawns at most one effect per 200 ticks of cooldown, using the first idle of five players.
     * If none is idle or createSprite returns null, nothing spawns and the cooldown is left as it
     * was.
     */
    private void spawnEffect(int speed, int x, int y) {
        if (cooldown > 0) {
            return;
        }

        SequencePlayer[] borders = borderSprites;
        int slot;
        // find the first of the five players that is not running
        for (slot = 0; slot < 5 && borders[slot].isRunning(); ++slot) {
            ;
        }

        RacerCar effect;
        if (slot < 5 &&
            (effect =
                createSprite(34, -1, 0, 0)) != null) {

            effect.placeAt(x, y);
            effect.setSpeed(speed);
            SequencePlayer player;
            (player = borders[slot]).setSequence(13, true, false);
            SceneNode digit;
            GameScreen.registerSprite(digit = digitSprites[slot]);
            effect.setSprite(player);
            SceneNode[] sprites;
            ((GroupNode) (sprites = effect.getSprites())[1]).addChild(digit);
            cooldown = 200;
        }
    }

    /**
     * Each offsets array is x, y, width, height. The button and toggle share the gauge's anchor at
     * the screen's right and bottom edges.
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
        (button = buttonOffsets)[2] =
            SpriteData.getFrameWidth(52, 0);

        button[3] =
            SpriteData.getFrameHeight(52, 0);

        button[0] = gaugeOffsets[0];
        button[1] = gaugeOffsets[1];
        int[] toggle;
        (toggle = toggleOffsets)[2] =
            SpriteData.getFrameWidth(57, 0);

        toggle[3] =
            SpriteData.getFrameHeight(57, 0);

        toggle[0] = gaugeOffsets[0];
        toggle[1] = gaugeOffsets[1];
        if (state2 != 8) {
            // For example, frame widths 40 and 20 give 60 << 16 = 3932160. In state2 8, arcX and
            // chargeA keep their values.
            arcX =
                (gaugeOffsets[2] + toggle[2]) << 16;
            chargeA = -2949120;
        }

        // Both points are copied out at once because the second call overwrites offsetVec.
        SpriteData.getFramePoint(offsetVec, 58, 0, 0);
        frameCounter = offsetVec[0];
        boostTimer3 = offsetVec[1];
        SpriteData.getFramePoint(offsetVec, 58, 0, 1);
        brakeTimer = offsetVec[0];
        labelOffsetY = offsetVec[1];
        cursorY = gaugeX >> 1;
        bonusPoints = gaugeX >> 1;
        infoX = 6;
        // Puts the info line 2 pixels above the bottom: height 320 with text 12 gives 306.
        infoY =
            height - GameScreen.getTextWidth(1) -
            2;

        infoBarWidth =
            SpriteData.getFrameWidth(50, 0) +
            SpriteData.getFrameWidth(39, 0) +
            2;

        // A new animator is made on every layout, dropping the previous one's progress.
        statusBar = SpriteData.newAnimator();
        statusBar.play(53, true, true);
    }

    /**
     * Adds bits to hold. For -1, every bit except 8 and 9 is set, plus whichever of those flagMask
     * has: flagMask 0 gives 0xfffffcff, flagMask 0x100 gives 0xfffffdff.
     */
    private final void setFlags(int flags) {
        if (flags == -1) {
            flags &= 0xfffffcff | flagMask;
        }

        hold |= flags;
    }

    private final void clearFlags(int flags) {
        hold &= ~flags;
    }

    /**
     * True when any one of the given bits is set, not all of them.
     */
    private final boolean hasFlags(int flags) {
        return (hold & flags) != 0;
    }
}
