/*
 * Runs the game's one canvas. At construction it loads every data table and the saved state, and a
 * 15 ms timer then drives updateFrame. Each updateFrame drains the key queue into held and latched
 * bit masks, performs any requested scene switch, advances the screen fade and passes input and
 * elapsed time to the current scene, a MenuScene or a RaceContext. Painting goes through an
 * offscreen image: the scene draws into it, the fade overlay and corner brackets are added, and
 * the image is copied to the screen. The class also keeps the shared state scenes reach through
 * static and instance accessors: text and number formatting backed by a pool of 15 reusable
 * buffers, progress kept in two record stores, car, upgrade, event-group and vehicle tables read
 * from resource streams, list and paged-text widgets, car scene-graph assembly and fixed-point
 * camera math. Scene changes requested through showScreen take effect only at the start of the
 * next updateFrame, so a switch falls between scene updates.
 */
package unnamed;

import com.ea.nfsmw2.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Controlador central do jogo.
 *
 * Mantém o estado global (persistência, assets compartilhados, tabelas de
 * codificação) e atua como cena principal que despacha os estados do
 * jogo: menu e corrida (contexto). Cada estado especializa atualização e
 * desenho, enquanto a classe concentra utilidades compartilhadas (canvas
 * offscreen, input, pedidos da plataforma).
 */
public final class GameScreen extends Canvas implements IndexTable, Collidable, LevelIds, ResourceIndex, KeyMap, KeyTableA, KeyTableB, KeyTableC, CodeTable, LookupTables {
   /**
    * The MIDlet that owns this canvas; it supplies application properties and the Display used for
    * vibration.
    */
   private MonkeyApp app;
   /**
    * Set by startTimer and cleared by pause and shutDown; paint draws the scene only while this is
    * true.
    */
   private boolean active;
   /**
    * Current scene, a MenuScene or a RaceContext, replaced only inside updateFrame when a screen
    * request is pending.
    */
   private BaseScene menuScreen;
   /**
    * Set by hideScreen and cleared by resumeScene and onTimer; showNotify resumes the scene and
    * timer only while it is set.
    */
   public static boolean paused;
   public String buyUri;
   public String moreGamesUri;
   private Renderer renderer;
   private ResourceCache resourceBank;
   private EntityTable entityTable;
   /**
    * The SoundManager built on the resource cache; updateFrame ticks it each frame and pause,
    * hideScreen and shutDown stop or close it.
    */
   private SoundManager hudController;
   private Random randomSource;
   /**
    * Shared 16-int scratch used by lookAt for a matrix and by drawLoadingBar for frame points, so
    * neither may run while the other is still using it.
    */
   private static int[] matrixBuf;
   /**
    * Set by setRunning(false) so the next updateFrame runs a garbage collection after the scene
    * update rather than in the middle of it.
    */
   private boolean gcPending;
   private static GameScreen instance;
   /**
    * The repeating frame timer; startTimer cancels any earlier one before scheduling a new one, so
    * only one timer task feeds updateFrame.
    */
   private static Timer frameTimer;
   /**
    * Raised by markPainting and cleared at the end of paint, so other code can tell whether a
    * repaint is still outstanding.
    */
   private static boolean painting;
   /**
    * Offscreen image the size of the canvas, rebuilt in paint whenever the canvas size changes;
    * screenGraphics is its Graphics.
    */
   private static Image screenBuffer;
   private static Graphics screenGraphics;
   /**
    * Bit set of keys held now, using the values from mapKeyToAction; built from the key queue in
    * updateFrame and passed to the scene's handleKeys.
    */
   private static int heldKeyMask;
   /**
    * Actions latched by presses of the three highest key bits; cleared when any of those keys is
    * released and by resetHoldState.
    */
   private static int actionMask;
   /**
    * Up to 8 key events between frames: a positive value is a press, a negative value the release
    * of the same bit. Events beyond 8 are dropped.
    */
   private static int[] keyQueue;
   private static int keyCount;
   /**
    * Action values assigned by setSoftKeys; buttonStateA is latched when bit 262144 is pressed,
    * buttonStateB on bit 131072, and drawSideIcons shows icons for both.
    */
   private static int buttonStateA;
   private static int buttonStateB;
   /**
    * Six font objects built in the constructor; every font-index argument in this class indexes
    * this array (0-1 small, 2-3 title, 4 numbers, 5 tacho, by the files they come from).
    */
   private static Object[] fonts;
   /**
    * 2600-byte read buffer that exists only while the constructor loads fonts; readResource needs
    * it and it is set to null afterwards.
    */
   private static byte[] readBuffer;
   /**
    * Shared target of loadText, so any loaded text is overwritten by the next load; callers that
    * keep text copy it first.
    */
   private static final CompactString tempBuffer;
   /**
    * Fixed pool of 15 buffers of 50 chars handed out by obtainBuffer; bufferInUse marks taken
    * slots and freeSlot points at a free one or is -1 when all are taken.
    */
   private static final CompactString[] bufferPool;
   private static final boolean[] bufferInUse;
   private static int freeSlot;
   /**
    * 12-char buffer for formatPlain, enough for the 11 characters of the most negative int.
    */
   private static CompactString numberScratch;
   /**
    * Line layout of currentText from layoutMenuLine; entry 0 holds the line count and the entries
    * after it describe the lines.
    */
   private static short[] fontWidthCache;
   private static CompactString currentText;
   /**
    * Four independent layout slots used by layoutSlot and drawSlot, each holding up to 10 entries
    * with the count in entry 0.
    */
   private static short[][] widthTable;
   private static CompactString[] textBuffers;
   /**
    * Two marquee slots: the text id shown, its pixel width, time since it was set and the current
    * scroll offset. drawViewport uses slot 1 and tickRivals advances both.
    */
   private static int[] rivalIds;
   private static int[] rivalWidths;
   private static long[] rivalTimers;
   private static int[] rivalOffsets;
   private static CompactString[] rivalLabels;
   /**
    * Single reusable sprite used for every full-screen or rectangle overlay; each caller sets its
    * blend mode, bounds and color before rendering.
    */
   private static Sprite overlay;
   /**
    * Fade state: fadeLevel moves between 0 and 0xFFFFFF in the direction of fadeTarget while
    * fadeActive is set, and paint skips the overlay while the level is at 0xFFFFFF.
    */
   private static boolean fadeActive;
   private static int fadeLevel;
   private static int fadeTarget;
   /**
    * Multiplier for fade speed, set by scenes through setAmbientLevel; 0 freezes an active fade.
    */
   private static int ambientLevel;
   /**
    * Set by paint once the fade has reached the end it was heading for, and cleared by each
    * setState call.
    */
   private static boolean finishedFlag;
   /**
    * Requested screen for the next updateFrame (0 menu, 1 race), -1 for none; it starts at 0 as a
    * Java default, so the first updateFrame builds screen 0.
    */
   private static int pendingScreen;
   private static int pendingArg;
   /**
    * Four flags, one per key sequence; keyPressed sets only indexes 0 and 1, and callers clear
    * them with clearComboTrigger.
    */
   private boolean[] comboTriggered;
   // Sequências de teclas; a posição 0 guarda o progresso de cada sequência.
   private static final int[][] comboSequences;
   /**
    * Number of id/flag pairs in stageTable, counted up to its -1 terminator in the constructor.
    */
   public final short stageCount;
   /**
    * Pairs of (image id, flag word) ended by a -1 in an id position; preloadSprites and
    * flushSounds select entries by flag bits.
    */
   public static final long[] stageTable;
   /**
    * Settings kept in the settings record store: sound, vibration, music and one option byte;
    * resetSaveDefaults gives their defaults.
    */
   private static boolean soundEnabled;
   private static boolean vibrateEnabled;
   private static boolean musicEnabled;
   private static boolean dirtyFlag;
   public static final short[] iconSetA;
   public static final short[] iconSetB;
   public static final short[] iconSetC;
   public static final short[] iconSetD;
   public static final short[] iconSetE;
   public static final short[] iconSetF;
   public static final short[] iconSetG;
   public static final short[] iconSetH;
   /**
    * Upgrade tables filled by loadTracks, indexed by upgrade category and then by level minus one.
    */
   private static short[] soundIds;
   private static short[][] trackOrder;
   private static int[][] trackTimes;
   private static int[][] gearRatios;
   private static byte settingsOption;
   /**
    * Progress flags and values stored in the progress record; saveData and loadProgress must write
    * and read them in the same order.
    */
   private static boolean progressLoaded;
   private static byte selectedOption;
   /**
    * Player money; addMoney caps it at 99999999, while applyLevel and recordSlot subtract from it.
    */
   private static int moneyBalance;
   /**
    * One flag per cell of each event group, true once that cell has been completed; it affects
    * getCellValue and the group-completion checks.
    */
   private static boolean[][] completedFlags;
   /**
    * Owned car indexes in purchase order, -1 for empty slots; recordCount counts the non-empty
    * ones.
    */
   private static byte[] recordSlots;
   private static byte recordCount;
   /**
    * Car indexes not yet owned, kept packed at the front and padded with -1 by removeSlot.
    */
   private static byte[] slotIndex;
   /**
    * Five levels per car, all starting at 0; getPoseValueAt reads them as upgrade levels, and
    * getDuration and isLooped read entries 3 and 4 directly.
    */
   private static byte[][] levelTable;
   /**
    * Per-item records, one entry per item from loadSheets, where 0 means no record yet.
    */
   private static int[] bestDistances;
   private static int[] bestTimes;
   private static int[] bestSpeeds;
   /**
    * One flag per event group except the last, all true after resetProgress; nextPendingIndex
    * returns the first one still set.
    */
   private boolean[] pendingFlags;
   private byte playerSlot;
   /**
    * Item that the item getters and the best-record setters act on.
    */
   private int selectedIndex;
   private byte itemCount;
   private short[] itemSpriteA;
   private short[] itemSpriteB;
   private int[] itemValues;
   private short[] itemKinds;
   private byte[] itemFlags;
   private int[] bestTimeTable;
   /**
    * Pose state that setPose derives from the current car, its upgrade levels and the chosen group
    * and cell.
    */
   private int poseMode;
   private byte animIndex;
   private byte frameIndex;
   private int cameraX;
   private int cameraY;
   private int cameraZ;
   private int cameraAngle;
   private int cameraPitch;
   private int cameraDistance;
   private int cameraHeight;
   private int[] poseAngles;
   private int[] poseOffsets;
   private int[] poseScales;
   private int scaleFixed;
   /**
    * Corner-bracket rectangle drawn by paint while overlayShown is set; advanceTween moves it from
    * the tweenFrom corners to the tweenTo corners.
    */
   private static boolean overlayShown;
   private static int overlayX0;
   private static int overlayY0;
   private static int overlayX1;
   private static int overlayY1;
   private static int tweenFromX0;
   private static int tweenFromY0;
   private static int tweenFromX1;
   private static int tweenFromY1;
   private static int tweenToX0;
   private static int tweenToY0;
   private static int tweenToX1;
   private static int tweenToY1;
   private static int tweenLength;
   private static int tweenPos;
   /**
    * Geometry and paging of the text list laid out by setupList and drawn by drawListFrame.
    */
   private int listX;
   private int listPageIndex;
   private int listPageCount;
   private int listRowsPerPage;
   private int listPadLeft;
   private int listPadTop;
   private int listWidth;
   private int listHeight;
   private int listBorder;
   private int listTopY;
   private int listRightX;
   private int listBottomY;
   /**
    * Two-char page-number texts ("current", "total") for the list, limiting the display to 99
    * pages.
    */
   private CompactString pageBufferA = null;
   private CompactString pageBufferB = null;
   /**
    * Title id, current page, page count and lines per page of the grid view set up by setupGrid.
    */
   private int gridSelect;
   private int gridIndex;
   private int gridPages;
   private int gridRows;
   private CompactString pageBufferC = null;
   private CompactString pageBufferD = null;
   /**
    * Viewport size and row step in 16.16 fixed point (pixels shifted left by 16), read back with
    * >> 16.
    */
   private int viewTargetX;
   private int viewTargetY;
   private int viewStepY;
   private int viewDepth;
   private int viewX;
   private int viewY;
   /**
    * Block tables from loadBlocks: four ints per block plus a list of four-value parts.
    */
   private int[][] cornerData;
   private int[][][] partTable;
   /**
    * Car tables from loadCars, all indexed by car index; the car count is trackIds.length.
    */
   private short[] carIds;
   private short[] trackIds;
   private short[] kindIds;
   private short[] slotIds;
   private short[] spriteIds;
   private short[] iconIds;
   private short[] labelIds;
   private short[] sideIds;
   private int[] segmentLengths;
   private int[] segmentScales;
   private int[] segmentFlags;
   private int[][] segmentPoints;
   private int[] boundWidths;
   private int[] boundHeights;
   private int[] baseDistances;
   private int[] wheelPosX;
   private int[] wheelPosY;
   private int[] wheelPosZ;
   private int[] wheelAngle;
   private int[] wheelSteer;
   private int[] wheelSpin;
   private int[] rearPartX;
   private int[] rearPartY;
   private int[] rearPartZ;
   private int[] frontPartX;
   private int[] frontPartY;
   private int[] frontPartZ;
   private int[] midPartX;
   private int[] midPartY;
   private int[] midPartZ;
   private int[] cameraXTable;
   private int[] cameraYTable;
   private int[] cameraZTable;
   private int[] cameraAngleTable;
   private int[] cameraPitchTable;
   private int[] cameraDistTable;
   private int[] cameraHeightTable;
   /**
    * Per car, the number of entries in its frameOffsets, frameValues and frameScales arrays;
    * setPose uses it as the count of pose entries to scale.
    */
   private byte[] trackKinds;
   private int[][] frameOffsets;
   private int[][] frameValues;
   private int[][] frameScales;
   /**
    * Vehicle tables from loadWheels, one entry per vehicle in resource order.
    */
   private short[] vehicleIdsA;
   private short[] vehicleIdsB;
   private short[] vehicleTypes;
   private short[] vehicleLevels;
   private int[] vehicleCosts;
   /**
    * Car used by setPose, getCurrentKind, getDuration and isLooped.
    */
   private int currentIndex;
   /**
    * Event-group tables from loadSounds, indexed by group and then by cell; groupSizes gives each
    * group's cell count.
    */
   private byte groupCount;
   private short[] groupIds;
   private int[] groupFlags;
   private byte[] groupSizes;
   private byte[][] cellKinds;
   private byte[][] cellColors;
   private byte[][] cellMarks;
   private int[][] cellValues;
   private short[][] cellOffsets;
   private int[][] cellDelays;
   private int[][] cellWeights;
   private int[][] cellTimes;
   private byte[][] cellFlagsA;
   private byte[][] cellFlagsB;
   private int[][][] cellTriggers;
   private short[][][][][] cellEvents;
   /**
    * Scratch objects shared by the static math helpers: tmpMatrixA by transformFrom, tmpMatrixB by
    * applyProjection and tmpVector by projectPoint.
    */
   private static final FixedMatrix tmpMatrixA;
   private static final FixedMatrix tmpMatrixB;
   private static final float[] tmpVector;
   /**
    * Text origin and footer baseline left by the last drawViewport call, for callers that draw
    * into the box it framed.
    */
   private int textX = 0;
   private int textY = 0;
   private int textLabelY = 0;
   public static String pendingUrl;
   private Thread gameThread;

   public final Renderer getRenderer() {
      return this.renderer;
   }

   public final ResourceCache getResources() {
      return this.resourceBank;
   }

   public final EntityTable getEntityTable() {
      return this.entityTable;
   }

   public final SoundManager getSoundManager() {
      return this.hudController;
   }

   public final int getHalfWidth() {
      return this.getWidth() >> 1;
   }

   public final int getHalfHeight() {
      return this.getHeight() >> 1;
   }

   /**
    * Must run before getInstance or computeMaxWidth, since both read the static instance.
    */
   public static void init(MonkeyApp var0) {
      instance = new GameScreen(var0);
   }

   public static GameScreen getInstance() {
      return instance;
   }

   /**
    * Builds everything in a fixed order: resource cache, sound, sprite data and entities first,
    * then the data tables, because resetProgress and loadProgress size their arrays from trackIds,
    * segmentLengths, itemCount, groupCount and groupSizes. Fonts need readBuffer, which is freed
    * right after them. The platform thread is started last, once all state exists.
    */
   private GameScreen(MonkeyApp var1) {
      this.renderer = Renderer.getInstance();
      this.resourceBank = null;
      this.entityTable = null;
      TextRenderer.init(var1);
      this.app = var1;
      this.active = false;
      overlayShown = false;
      keyQueue = new int[8];
      keyCount = 0;
      this.gcPending = false;
      this.resourceBank = new ResourceCache();
      this.hudController = new SoundManager(this.resourceBank);
      this.randomSource = new Random();

      short var3;
      // Counts id/flag pairs until a -1 id; the static table holds 28 values before its
      // terminator, so stageCount becomes 14.
      for(var3 = 0; stageTable[var3 << 1] != -1L; ++var3) {
      }

      this.stageCount = var3;
      SpriteData.loadSpriteRects(this.resourceBank);
      SpriteData.loadFrames(this.resourceBank);
      SpriteData.loadPalette(this.resourceBank);
      // The entity table is built from the same resource cache the sprite data just used.
      if (this.entityTable == null) {
         this.entityTable = new EntityTable();
         this.entityTable.load(this.resourceBank);
      }

      // These loaders swallow their exceptions, so a failed read leaves its tables null and later
      // code that indexes them will throw.
      this.loadSheets();
      this.loadBlocks();
      this.loadCars();
      this.loadWheels();
      this.loadTracks();
      this.loadSounds();
      // Reads the settings record: the int 16 as a format mark, then sound, vibration and music
      // flags and the option byte, in the order saveSettings writes them.
      RecordStore var6 = null;
      ByteArrayInputStream var7 = null;
      DataInputStream var8 = null;

      try {
         var6 = RecordStore.openRecordStore("nfsmw2set", false);
         byte[] var9 = var6.getRecord(1);
         var7 = new ByteArrayInputStream(var9);
         var8 = new DataInputStream(var7);
         if (var8.readInt() == 16) {
            soundEnabled = var8.readBoolean();
            vibrateEnabled = var8.readBoolean();
            musicEnabled = var8.readBoolean();
            settingsOption = var8.readByte();
         } else {
            // A record with another format mark is replaced: defaults are set and written back at
            // once.
            resetSaveDefaults();
            this.saveSettings();
         }
      } catch (RecordStoreNotFoundException var199) {
         // With no store yet, only the defaults are set; the store is created by the first
         // saveSettings, at the latest in shutDown.
         resetSaveDefaults();
      } catch (Exception var200) {
      }

      // Each close has its own try so a stream left null by a failed open only raises a caught
      // exception and the store is still closed.
      try {
         var8.close();
      } catch (Exception var178) {
      }

      try {
         var7.close();
      } catch (Exception var177) {
      }

      if (var6 != null) {
         try {
            var6.closeRecordStore();
         } catch (Exception var176) {
         }
      }

      // Progress arrays are allocated and zeroed first, so loadProgress can fill them and a
      // missing record leaves valid defaults.
      this.resetProgress();
      this.loadProgress();
      initTextBuffers();
      // Buffer for readResource, kept only while the font files are read.
      readBuffer = new byte[2600];
      TextRenderer.loadHeader(this.readResource("/hdr"));
      // Selects language 0, and that language's name becomes the folder of the font files.
      byte var14 = (byte)TextRenderer.selectLanguage(0);
      Object[] var16 = new Object[6];
      Image[] var15 = new Image[6];
      fonts = var16;
      String var17 = "/" + TextRenderer.languageName(var14);

      try {
         // An IOException here leaves this image and all later ones null, and the fonts built from
         // them get null images.
         var15[0] = Image.createImage(var17 + "font_small_orange.png");
         var15[1] = Image.createImage(var17 + "font_small_white.png");
         var15[2] = Image.createImage(var17 + "font_title_white.png");
         var15[3] = Image.createImage(var17 + "font_title_orange.png");
         var15[4] = Image.createImage(var17 + "font_numbers.png");
         var15[5] = Image.createImage(var17 + "font_tacho.png");
      } catch (IOException var175) {
      }

      // Each .rff file describes one font layout that two images share, so the small and title
      // fonts come in two colors with the same metrics.
      byte[] var197 = this.readResource(var17 + "font_small.rff");
      var16[0] = TextRenderer.createFont(var15[0], var197);
      var16[1] = TextRenderer.createFont(var15[1], var197);
      byte[] var198 = this.readResource(var17 + "font_title.rff");
      var16[2] = TextRenderer.createFont(var15[2], var198);
      var16[3] = TextRenderer.createFont(var15[3], var198);
      byte[] var18 = this.readResource(var17 + "font_numbers.rff");
      var16[4] = TextRenderer.createFont(var15[4], var18);
      byte[] var19 = this.readResource(var17 + "font_tacho.rff");
      var16[5] = TextRenderer.createFont(var15[5], var19);
      TextRenderer.setLanguage(var14);
      TextRenderer.setRenderMode(1);
      TextRenderer.setRenderMode(2);
      // readResource cannot be used after this line, since it reads into readBuffer.
      readBuffer = null;
      collectGarbage();
      initCharBuffers();
      ResourceCache var21;
      (var21 = this.resourceBank).setUsageLimit(2, 4);
      var21.setUsageLimit(1, 2);
      var21.setUsageLimit(3, 1);
      var21.setUsageLimit(4, 1);
      var21.setUsageLimit(5, -1);
      // Loads every stageTable entry whose flag word has bit 0 set before the first frame.
      this.preloadSprites(1L);

      try {
         // Missing properties or a failure here leave buyUri and moreGamesUri null.
         this.buyUri = ((MIDlet)this.app).getAppProperty("BUY-URI");
         this.moreGamesUri = ((MIDlet)var1).getAppProperty("MoreGames_WAP_URI");
      } catch (Exception var174) {
      }

      // The requester thread gets this screen; requestUrl only stores a URL in pendingUrl, which
      // that thread can read.
      this.gameThread = new PlatformRequester(this);
      this.gameThread.start();
   }

   /**
    * Synchronized with paint, so a request for the menu never lands halfway through a paint.
    */
   public final synchronized void onTimer() {
      showScreen(0, -1);
      paused = false;
   }

   /**
    * Leaves the scene before saving so anything it stores during leave is saved, then saves
    * settings and progress, collects garbage and closes all sounds.
    */
   public final void shutDown() {
      this.active = false;
      if (this.menuScreen != null) {
         this.menuScreen.leave();
      }

      this.saveSettings();
      this.saveData();
      this.setRunning(true);
      this.hudController.closeAll();
   }

   /**
    * Only a pause recorded by hideScreen triggers a resume, and startTimer then replaces any old
    * frame timer.
    */
   public final void showNotify() {
      if (paused) {
         try {
            this.resumeScene();
            this.startTimer();
         } catch (Exception var1) {
         }
      }

   }

   public final void hideNotify() {
      this.hideScreen();
   }

   /**
    * Cancels and drops an existing timer before creating a new one, so two timers never call
    * updateFrame at once; the task runs at once and then every 15 ms.
    */
   public final void startTimer() {
      this.active = true;
      if (frameTimer != null) {
         frameTimer.cancel();
         frameTimer = null;
         collectGarbage();
      }

      (frameTimer = new Timer()).schedule(new FrameTimerTask(this), 0L, 15L);
   }

   /**
    * Processes one frame. var1 is the elapsed time: it is capped at 200 for the scene and fade,
    * while the sound manager gets the uncapped value, with negatives raised to 0.
    */
   public final void updateFrame(int var1) {
      int[] var3 = keyQueue;

      // Releases are applied before presses, so a key pressed and released in the same frame ends
      // up held for this frame.
      int var4;
      for(var4 = keyCount - 1; var4 >= 0; --var4) {
         if (var3[var4] < 0) {
            heldKeyMask &= ~(-var3[var4]);
            if (-var3[var4] == 131072 || -var3[var4] == 262144 || -var3[var4] == 524288) {
               actionMask = 0;
            }
         }
      }

      for(var4 = keyCount - 1; var4 >= 0; --var4) {
         if (var3[var4] > 0) {
            heldKeyMask |= var3[var4];
            // Presses of the three soft/select bits latch an action. The select key latches 4, and
            // the two soft keys latch whatever setSoftKeys last assigned.
            if (var3[var4] == 524288) {
               actionMask |= 4;
            } else if (var3[var4] == 262144) {
               actionMask |= buttonStateA;
            } else if (var3[var4] == 131072) {
               actionMask |= buttonStateB;
            }
         }
      }

      // Builds the mask of keys to drop after this frame. On the first outer pass (var7 = 1) each
      // release adds its bit, and a press removes its bit only if the mask is then exactly 2.
      // Every entry is zeroed as it is read, so the passes for var7 = 2 to 18 find only zeros. The
      // mask is cleared from heldKeyMask after the scene update, so a tap within one frame counts
      // as held once.
      int var6 = 0;

      for(int var7 = 1; var7 <= 18; ++var7) {
         for(int var10 = 0; var10 < keyCount; ++var10) {
            if (var3[var10] < 0) {
               var6 |= -var3[var10];
            } else if (var6 == 1 << var7 && var3[var10] > 0) {
               var6 &= ~var3[var10];
            }

            var3[var10] = 0;
         }
      }

      keyCount = 0;
      int var15 = var6;
      var4 = var1;
      // Caps the step at 200 so a long stall (for example after hideNotify) cannot push the scene
      // or the fade by a huge amount in one update.
      if (var4 > 200) {
         var4 = 200;
      }

      // A pending switch tears down the old scene, forces a collection, builds the new one and
      // clears input. The fade is reset to 0xFFFFFF and made inactive, so no overlay shows until
      // the new scene starts a fade.
      if (pendingScreen != -1) {
         int var8 = pendingScreen;
         int var17 = pendingArg;
         if (this.menuScreen != null) {
            this.menuScreen.leave();
            this.menuScreen = null;
            this.setRunning(true);
         }

         fadeLevel = 16777215;
         fadeTarget = -1;
         fadeActive = false;
         // Screen 0 is the menu and screen 1 the race; any other value leaves menuScreen null.
         switch(var8) {
         case 0:
            this.menuScreen = new MenuScene(this);
            break;
         case 1:
            this.menuScreen = new RaceContext(this);
            break;
         default:
            break;
         }

         // pendingArg is passed to enter; both requests made inside this class pass -1.
         this.menuScreen.enter(var17);
         heldKeyMask = 0;
         this.resetHoldState();
         this.repaint();
         pendingScreen = -1;
         pendingArg = -1;
      }

      if (this.menuScreen != null) {
         // The fade moves one step per 8 ms of frame time. With ambientLevel 1000 and a 40 ms
         // frame, 40 >> 3 = 5 and the level moves by 5000 toward the target, clamped at 0 or
         // 0xFFFFFF, where the fade stops.
         if (fadeActive) {
            fadeLevel += fadeTarget * ambientLevel * (var4 >> 3);
            if (fadeTarget > 0 && fadeLevel >= 16777215) {
               fadeLevel = 16777215;
               fadeActive = false;
            } else if (fadeTarget < 0 && fadeLevel <= 0) {
               fadeLevel = 0;
               fadeActive = false;
            }
         }

         // handleKeys sees the held mask, including keys tapped within this frame, and the latched
         // actions before the scene advances by the capped time.
         if (this.menuScreen != null) {
            this.menuScreen.handleKeys(heldKeyMask, actionMask);
            this.menuScreen.update(var4);
         }
      }

      // Drops keys that were released this frame now that the scene has seen them.
      clearHeldKeys(var15);
      // A deferred collection from setRunning(false) runs here, after the scene update.
      if (this.gcPending) {
         collectGarbage();
         this.gcPending = false;
      }

      if (this.hudController != null) {
         this.hudController.update(var1 > 0 ? var1 : 0);
      }

   }

   /**
    * Stops sounds and stops paint from drawing the scene; the timer keeps running.
    */
   public final void pause() {
      this.hudController.stopAll();
      this.active = false;
   }

   /**
    * Clears input, stops the scene and pauses sound, then sets paused so showNotify knows to
    * resume.
    */
   public final void hideScreen() {
      this.resetHoldState();
      heldKeyMask = 0;
      if (this.menuScreen != null) {
         this.menuScreen.stop();
      }

      if (this.hudController != null) {
         this.hudController.pause();
      }

      paused = true;
   }

   /**
    * Restarts the scene and discards any key state or queued events left from before the pause.
    */
   public final void resumeScene() {
      if (this.menuScreen != null) {
         this.menuScreen.start();
      }

      this.resetHoldState();
      heldKeyMask = 0;
      keyCount = 0;
      paused = false;
   }

   public static boolean isPaused() {
      return paused;
   }

   /**
    * Synchronized with onTimer. Draws into the offscreen buffer, then copies it to the screen in
    * one drawImage.
    */
   public final synchronized void paint(Graphics var1) {
      if (screenBuffer == null || screenBuffer.getWidth() != this.getWidth() || screenBuffer.getHeight() != this.getHeight()) {
         screenBuffer = Image.createImage(this.getWidth(), this.getHeight());
         screenGraphics = screenBuffer.getGraphics();
      }

      Graphics var2 = screenGraphics;
      TextRenderer.bind(var2);
      // The scene is drawn only while the timer is active, so after pause the last image stays.
      if (this.menuScreen != null && this.active) {
         this.menuScreen.paint(var2);
      }

      // The fade overlay covers the whole screen in blend mode 96, colored by the current fade
      // level.
      if (fadeLevel < 16777215) {
         overlay.setBounds(0, 0, this.getWidth(), this.getHeight());
         overlay.setBlendMode(96);
         overlay.setColor(fadeLevel);
         overlay.render(var2);
      }

      // Marks the fade done once the level sits at the end the target points to; callers read it
      // through isFinished.
      if (!finishedFlag && (fadeTarget > 0 && fadeLevel >= 16777215 || fadeTarget < 0 && fadeLevel <= 0)) {
         finishedFlag = true;
      }

      if (overlayShown) {
         drawStripes(var2, overlayX0, overlayY0, overlayX1, overlayY1);
      }

      var1.drawImage(screenBuffer, 0, 0, 0);
      painting = false;
   }

   /**
    * Converts a key code to one bit. Digits '0'-'9' (48-57) give bits 1 to 512, '#' gives 1024 and
    * '*' gives 2048. Unlisted codes fall back to MIDP game actions: FIRE 4096, UP 8192, DOWN
    * 16384, LEFT 32768, RIGHT 65536. The raw codes -6, -7 and -8 give 131072, 262144 and 524288.
    * Anything else gives 0 and is ignored by both key handlers.
    */
   private int mapKeyToAction(int var1) {
      switch(var1) {
      case -8:
         return 524288;
      case -7:
         return 262144;
      case -6:
         return 131072;
      case 35:
         return 1024;
      case 42:
         return 2048;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      default:
         switch(this.getGameAction(var1)) {
         case 1:
            return 8192;
         case 2:
            return 32768;
         case 5:
            return 65536;
         case 6:
            return 16384;
         case 8:
            return 4096;
         default:
            return 0;
         }
      }
   }

   /**
    * Queues the mapped bit and feeds the raw key code to the sequence matcher; a key that maps to
    * 0, or arrives when the queue already holds 8 events, skips both.
    */
   public final void keyPressed(int var1) {
      int var2;
      if ((var2 = this.mapKeyToAction(var1)) != 0 && keyCount < keyQueue.length) {
         keyQueue[keyCount++] = var2;

         // Each sequence keeps its progress in element 0 and its keys in elements 1 and up, so a
         // sequence of length L is complete after L - 1 matching keys.
         for(byte var5 = 0; var5 < comboSequences.length; ++var5) {
            int[] var6 = comboSequences[var5];
            int var7 = var6.length - 1;
            int var8 = var6[0];
            // Matching uses the raw key code, not the mapped bit.
            if (var6[var8 + 1] == var1) {
               ++var8;
               // On completion the progress resets, but only sequences 0 and 1 raise a flag (with
               // a 250 ms vibration), and only while the current scene is a MenuScene.
               if (var8 == var7) {
                  boolean var12 = false;
                  var6[0] = 0;
                  switch(var5) {
                  case 0:
                  case 1:
                     if (this.menuScreen instanceof MenuScene) {
                        if (var5 == 0) {
                           var12 = true;
                           break;
                        }

                        if (var5 == 1) {
                           var12 = true;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  if (var12) {
                     this.comboTriggered[var5] = true;
                     this.vibrate(250);
                  }
               } else {
                  var6[0] = var8;
               }
            } else {
               // Any wrong key sends progress back to 0, and that key is not tried again as the
               // first key of the sequence.
               var6[0] = 0;
            }
         }
      }
   }

   /**
    * Queues the release as the negative of the mapped bit; updateFrame uses the sign to tell
    * releases from presses.
    */
   public final void keyReleased(int var1) {
      int var2;
      if ((var2 = this.mapKeyToAction(var1)) != 0 && keyCount < keyQueue.length) {
         keyQueue[keyCount++] = -var2;
      }
   }

   public static void clearHeldKeys(int var0) {
      heldKeyMask &= ~var0;
   }

   /**
    * Clears the latched actions and the 524288 bit, which updateFrame latches as action 4 on a
    * press.
    */
   public final void resetHoldState() {
      actionMask = 0;
      clearHeldKeys(524288);
   }

   /**
    * The values set here are what the two soft keys latch into actionMask and which icons
    * drawSideIcons shows.
    */
   public static void setSoftKeys(int var0, int var1) {
      if (var0 != buttonStateA) {
         buttonStateA = var0;
      }

      if (var1 != buttonStateB) {
         buttonStateB = var1;
      }

   }

   /**
    * Maps an action value to what drawSideIcons shows: -1 for no icon, a frame index of sprite 20,
    * or one of the text ids 275 and 276, which are drawn as text over a strip instead of an icon.
    */
   private static int getSoftKeyLabel(int var0) {
      switch(var0) {
      case 0:
         return -1;
      case 1:
         return 4;
      case 2:
         return 2;
      case 4:
         return 3;
      case 8:
         return 0;
      case 16:
         return 0;
      case 64:
         return 3;
      case 128:
         return 0;
      case 256:
         return 1;
      case 512:
         return 0;
      case 1024:
         return 3;
      case 2048:
         return 276;
      case 4096:
         return 279;
      case 8192:
         return 275;
      default:
         return -1;
      }
   }

   /**
    * Reads a whole resource into readBuffer and returns a copy sized to the bytes read, or null if
    * the resource is missing or the read fails. At most 2600 bytes are kept: once the remaining
    * room reaches 0, the read returns 0 and the loop ends.
    */
   private byte[] readResource(String var1) {
      byte[] var2 = null;

      try {
         InputStream var5;
         if ((var5 = this.getClass().getResourceAsStream(var1)) != null) {
            int var4 = var5.read(readBuffer);
            int var6 = 0;

            for(int var7 = 2600; var4 > 0; var4 = var5.read(readBuffer, var6, var7)) {
               var6 += var4;
               var7 -= var4;
            }

            var5.close();
            var2 = new byte[var6];
            System.arraycopy(readBuffer, 0, var2, 0, var6);
         }
      } catch (IOException var8) {
      }

      return var2;
   }

   /**
    * A negative text id draws nothing, so callers can pass -1 for no label.
    */
   public final void drawLabel(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      if (var2 >= 0) {
         CompactString var7 = loadText(var2);
         TextRenderer.setFont(fonts[var3]);
         drawText(var7, var3, var4, var5, var6);
      }
   }

   /**
    * Bit 2 (Graphics.VCENTER) is handled here: y is moved by ascent minus half the line height and
    * the bit is removed. With line height 12 and ascent 9, y grows by 3.
    */
   public static void drawText(CompactString var0, int var1, int var2, int var3, int var4) {
      if (var0 != null) {
         TextRenderer.setFont(fonts[var1]);
         int var5 = var3;
         int var6 = var4;
         if ((var4 & 2) != 0) {
            var5 = var3 - ((TextRenderer.getLineHeight() >> 1) - TextRenderer.getAscent());
            var6 = var4 & -3;
         }

         TextRenderer.drawText(var0, var2, var5, var6);
      }
   }

   /**
    * Returns the line pitch of font var0, the distance between lines that the list and grid
    * layouts use as a row height.
    */
   public static int getTextWidth(int var0) {
      TextRenderer.setFont(fonts[var0]);
      return TextRenderer.getLinePitch();
   }

   public static int getTextHeight(int var0) {
      TextRenderer.setFont(fonts[var0]);
      return TextRenderer.getLineHeight();
   }

   public static int getTextAscent(int var0) {
      TextRenderer.setFont(fonts[var0]);
      return TextRenderer.getAscent();
   }

   /**
    * Ids 0 and 1 are resolved through the current language, all others directly. Both write into
    * the shared tempBuffer.
    */
   private static CompactString loadText(int var0) {
      return var0 <= 1 ? TextRenderer.wrapIndexedText(TextRenderer.getLanguage(), var0, tempBuffer) : TextRenderer.wrapText(var0, tempBuffer);
   }

   /**
    * Width in pixels of text var1 in font var2.
    */
   public final int measureText(int var1, int var2) {
      TextRenderer.setFont(fonts[var2]);
      CompactString var3 = loadText(var1);
      return TextRenderer.measureText(var3);
   }

   /**
    * True if text var1 contains a space character.
    */
   public final boolean hasSpace(int var1) {
      CompactString var2 = loadText(var1);

      for(int var3 = 0; var3 < var2.getLength(); ++var3) {
         if (var2.charAt(var3) == ' ') {
            return true;
         }
      }

      return false;
   }

   /**
    * Always measures with the small white font, index 1.
    */
   public static int measureString(CompactString var0, int var1) {
      TextRenderer.setFont(fonts[1]);
      return TextRenderer.measureText(var0);
   }

   /**
    * Writes var1 in decimal into var3 from its start. Digits are produced for 10^9 down to 1,
    * skipping leading zeros, with '-' before the first digit. Zero gives "0".
    */
   public final void formatNumber(int var1, boolean var2, CompactString var3) {
      CompactString var4 = loadText(240);
      boolean var5;
      if (var5 = var1 < 0) {
         var1 = -var1;
      }

      int var6 = 0;
      if (var1 == 0) {
         var3.setChar(0, '0');
         var6 = 1;
      } else {
         boolean var8 = false;

         for(int var9 = 1000000000; var9 > 0; var9 /= 10) {
            int var7;
            if ((var7 = var1 / var9) != 0 || var8) {
               if (var5 && !var8) {
                  var3.setChar(0, '-');
                  ++var6;
               }

               var8 = true;
               var3.setChar(var6, (char)(var7 + 48));
               ++var6;
               // With grouping on, text 240 follows the digit at the billions, millions and
               // thousands place. 1234567 gives "1", separator, "234", separator, "567".
               if (var2 && (var9 == 1000000000 || var9 == 1000000 || var9 == 1000)) {
                  var3.setLength(var6);
                  var3.append2(var4);
                  var6 = var3.getLength();
               }
            }

            var1 -= var7 * var9;
         }
      }

      var3.setLength(var6);
   }

   /**
    * Formats milliseconds as [hh:]mm:ss.t, where t is tenths and the hour field appears only when
    * nonzero. 83456 ms gives 83 s and 1 min, so "01:23.4". A negative time gets a leading '-'.
    */
   public final void formatTime(int var1, int var2, CompactString var3) {
      boolean var4 = false;
      if (var1 < 0) {
         var1 = -var1;
         var4 = true;
      }

      int var5 = var1 / 1000;
      int var15 = var5 / 60;
      int var6 = var15 / 60;
      int var7 = var1 % 1000;
      int var8 = var5 % 60;
      int var9 = var15 % 60;
      int var11 = var7 / 100;
      // Takes one pool buffer for each number field and returns it at the end; with the pool
      // exhausted this gets null.
      CompactString var12 = obtainBuffer();
      var3.setLength(0);
      if (var4) {
         var3.setChar(0, '-');
         var3.setLength(1);
      }

      if (var6 > 0) {
         this.formatNumber(var6, false, var12);
         if (var12.getLength() == 1) {
            var3.setChar(var3.getLength(), '0');
            var3.setLength(var3.getLength() + 1);
         }

         var3.append2(var12);
         var3.setChar(var3.getLength(), ':');
         var3.setLength(var3.getLength() + 1);
      }

      this.formatNumber(var9, false, var12);
      if (var12.getLength() == 1) {
         var3.setChar(var3.getLength(), '0');
         var3.setLength(var3.getLength() + 1);
      }

      var3.append2(var12);
      var3.setChar(var3.getLength(), ':');
      var3.setLength(var3.getLength() + 1);
      this.formatNumber(var8, false, var12);
      if (var12.getLength() == 1) {
         var3.setChar(var3.getLength(), '0');
         var3.setLength(var3.getLength() + 1);
      }

      var3.append2(var12);
      // Tenths are 0 to 9, so a single digit always follows the '.'.
      this.formatNumber(var11, false, var12);
      var3.setChar(var3.getLength(), '.');
      var3.setLength(var3.getLength() + 1);
      int var13;
      if ((var13 = var12.getLength()) < 1) {
         int var14;
         for(var14 = 0; var14 + var13 < 1; ++var14) {
            var3.setChar(var3.getLength() + var14, '0');
         }

         var3.setLength(var3.getLength() + var14);
      }

      var3.append2(var12);
      releaseBuffer(var12);
   }

   /**
    * Produces the sign, then text 239, then the grouped absolute value. -1500 gives "-" + text 239
    * + "1" + separator + "500". The '-' written by formatNumber is shifted out first so it can
    * move in front of text 239.
    */
   public final void formatSigned(int var1, CompactString var2) {
      this.formatNumber(var1, true, var2);
      boolean var4;
      if (var4 = var1 < 0) {
         int var3 = var2.getLength();

         for(int var7 = 0; var7 < var3 - 1; ++var7) {
            var2.setChar(var7, var2.charAt(var7 + 1));
         }

         var2.setLength(var3 - 1);
      }

      CompactString var6 = loadText(239).plus(var2);
      var2.setLength(0);
      if (var4) {
         var2.setChar(0, '-');
         var2.setLength(1);
      }

      var2.append2(var6);
   }

   /**
    * Fills the pool with fresh 50-char buffers and marks slot 0 as the next free one.
    */
   private static final void initCharBuffers() {
      CompactString[] var0 = bufferPool;

      for(int var1 = 0; var1 < 15; ++var1) {
         var0[var1] = new CompactString(50, 0);
      }

      numberScratch = new CompactString(12, 0);
      freeSlot = 0;
   }

   /**
    * Hands out the buffer at freeSlot, emptied, and searches forward (wrapping at 15) for the next
    * free slot, storing -1 when none is left. Returns null when the pool is exhausted. Every
    * buffer obtained must be given back through releaseBuffer, or the pool shrinks.
    */
   public static final CompactString obtainBuffer() {
      CompactString[] var12 = bufferPool;
      boolean[] var13 = bufferInUse;
      int var10;
      if ((var10 = freeSlot) != -1) {
         CompactString var0;
         (var0 = var12[var10]).setLength(0);
         var13[var10] = true;
         boolean var11 = false;

         for(int var14 = 0; var14 < 15; ++var14) {
            var10 = (var10 + 1) % 15;
            if (!var13[var10]) {
               var11 = true;
               break;
            }
         }

         if (!var11) {
            var10 = -1;
         }

         freeSlot = var10;
         return var0;
      } else {
         return null;
      }
   }

   /**
    * Finds the buffer by identity; a buffer that is not from the pool is ignored. A freed slot
    * becomes freeSlot only if the pool was full.
    */
   public static final void releaseBuffer(CompactString var0) {
      boolean[] var10 = bufferInUse;
      CompactString[] var11 = bufferPool;

      int var1;
      for(var1 = 0; var1 < 15 && var0 != var11[var1]; ++var1) {
      }

      if (var1 < 15) {
         var10[var1] = false;
         if (freeSlot == -1) {
            freeSlot = var1;
         }
      }

   }

   /**
    * Replaces var1's contents with the text of id var2.
    */
   public final void loadString(CompactString var1, int var2) {
      var1.setLength(0);
      this.appendInt(var1, var2);
   }

   public final void copyText(CompactString var1, CompactString var2) {
      var1.setLength(0);
      var1.append2(var2);
   }

   public final void setTextString(CompactString var1, String var2) {
      var1.setLength(0);
      appendString(var1, var2);
   }

   public final void appendInt(CompactString var1, int var2) {
      var1.append2(loadText(var2));
   }

   public static void appendBuffer(CompactString var0, CompactString var1) {
      var0.append2(var1);
   }

   /**
    * Appends var1 one char at a time after var0's current length, then sets the new length once.
    */
   public static void appendString(CompactString var0, String var1) {
      int var2 = var1.length();
      int var3 = var0.getLength();

      for(int var4 = 0; var4 != var2; ++var4) {
         var0.setChar(var3 + var4, var1.charAt(var4));
      }

      var0.setLength(var3 + var2);
   }

   /**
    * Appends var2 without grouping, through the shared numberScratch buffer, so the result must be
    * used before the next formatPlain call.
    */
   public final void formatPlain(CompactString var1, int var2) {
      CompactString var3 = numberScratch;
      this.formatNumber(var2, false, var3);
      var1.append2(var3);
   }

   private static void initTextBuffers() {
      fontWidthCache = new short[255];
      fontWidthCache[0] = 0;
      widthTable = new short[4][10];

      for(int var0 = 0; var0 < 4; ++var0) {
         widthTable[var0][0] = 0;
      }

      textBuffers = new CompactString[4];
   }

   /**
    * Lays out text var1 in font var2 for width var3 into fontWidthCache and returns the line
    * count, or 0 for an id of 0 or below. The text is copied because loadText's buffer is shared.
    * Text 30 gets the MIDlet-Version property appended. The result also backs getLineCount,
    * drawTextLines and drawClippedLines.
    */
   public final int layoutMenuLine(int var1, int var2, int var3) {
      if (var1 <= 0) {
         return 0;
      } else {
         TextRenderer.setFont(fonts[var2]);
         currentText = loadText(var1).copy();
         if (var1 == 30) {
            String var4 = ((MIDlet)this.app).getAppProperty("MIDlet-Version");
            currentText = currentText.plus(var4);
         }

         TextRenderer.layoutText(currentText, fontWidthCache, var3, (short)124);
         return fontWidthCache[0];
      }
   }

   public static int getLineCount() {
      return fontWidthCache[0];
   }

   public static void drawTextLines(int var0, int var1, int var2, int var3) {
      TextRenderer.setFont(fonts[var0]);
      TextRenderer.drawLines(currentText, fontWidthCache, 1, fontWidthCache[0], var1, var2, 17);
   }

   /**
    * Draws up to var5 lines starting after the first var4 lines. With 10 lines, var4 = 8 and var5
    * = 4, min(10 - 8, 4) = 2 lines are drawn. VCENTER (bit 2) is turned into TOP by moving y up by
    * half the block height.
    */
   public static void drawClippedLines(int var0, int var1, int var2, int var3, int var4, int var5) {
      TextRenderer.setFont(fonts[1]);
      int var6 = Math.min(fontWidthCache[0] - var4, var5);
      if ((var3 & 2) != 0) {
         var2 -= (var6 * TextRenderer.getLinePitch()) >> 1;
         var3 = (var3 ^ 2) | 16;
      }

      TextRenderer.drawLines(currentText, fontWidthCache, var4 + 1, var6, var1, var2, var3);
   }

   /**
    * Same as layoutMenuLine but into one of four slots, so up to four texts can be laid out at
    * once. The font is set even when the id is 0 or below and 0 is returned.
    */
   public final int layoutSlot(int var1, int var2, int var3, int var4) {
      TextRenderer.setFont(fonts[var3]);
      if (var2 <= 0) {
         return 0;
      } else {
         textBuffers[var1] = loadText(var2).copy();
         TextRenderer.layoutText(textBuffers[var1], widthTable[var1], var4, (short)124);
         return widthTable[var1][0];
      }
   }

   public static int getSlotWidth(int var0) {
      return widthTable[var0][0];
   }

   public static void drawSlot(int var0, int var1, int var2, int var3, int var4) {
      TextRenderer.setFont(fonts[var1]);
      TextRenderer.drawLines(textBuffers[var0], widthTable[var0], 1, widthTable[var0][0], var2, var3, var4);
   }

   /**
    * Advances both marquee slots that hold a text. For 1500 ms nothing moves, then the offset
    * grows by 20 px per 1024 ms. Once it passes width + 20 it wraps: for a 100 px text, at 120 px
    * the offset drops by 120 and the timer goes back by 120 * 1024 / 20 = 6144 ms.
    */
   public static void tickRivals(long var0) {
      for(int var2 = 0; var2 < rivalIds.length; ++var2) {
         if (rivalIds[var2] != -1 || rivalLabels[var2] != null) {
            rivalTimers[var2] += var0;
            if (rivalTimers[var2] > 1500L) {
               long var4 = rivalTimers[var2] - 1500L;
               rivalOffsets[var2] = (int)(var4 * 20L >> 10);
               int var3 = rivalWidths[var2] + 20;
               if (rivalOffsets[var2] >= var3) {
                  rivalOffsets[var2] -= var3;
                  rivalTimers[var2] -= (long)((var3 << 10) / 20);
               }
            }
         }
      }

   }

   /**
    * Starts a fade down from 0xFFFFFF, the level at which paint draws no overlay.
    */
   public static void setStateWhite() {
      fadeLevel = 16777215;
      fadeTarget = -1;
      fadeActive = true;
      finishedFlag = false;
   }

   /**
    * Starts a fade down from 0xAAAAAA.
    */
   public static void setStateGray() {
      fadeLevel = 11184810;
      fadeTarget = -1;
      fadeActive = true;
      finishedFlag = false;
   }

   /**
    * Starts a fade up from 0 toward 0xFFFFFF.
    */
   public static void setStateBlack() {
      fadeLevel = 0;
      fadeTarget = 1;
      fadeActive = true;
      finishedFlag = false;
   }

   public static boolean isFinished() {
      return finishedFlag;
   }

   /**
    * True from a setState call until paint sees the fade reach its end.
    */
   public final boolean isFading() {
      return fadeActive && !finishedFlag;
   }

   public static void setAmbientLevel(int var0) {
      ambientLevel = var0;
   }

   public static void drawOverlay(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6) {
      overlay.setBlendMode(var1);
      overlay.setBounds(var3, var4, var5, var6);
      overlay.setColor(var2);
      overlay.render(var0);
   }

   /**
    * Covers the full canvas with the overlay at fixed color 0xAAAAAA in blend mode 96.
    */
   public final void drawFadeOverlay(Graphics var1, boolean var2) {
      int var4 = this.getHeight();
      overlay.setBounds(0, 0, this.getWidth(), var4);
      overlay.setBlendMode(96);
      overlay.setColor(11184810);
      overlay.render(var1);
   }

   /**
    * Runs a collection, yields and sleeps 10 ms so the collector and other threads get time.
    */
   public static final void collectGarbage() {
      System.gc();
      Thread.yield();

      try {
         Thread.sleep(10L);
      } catch (InterruptedException var1) {
      }

   }

   /**
    * true collects at once; false defers the collection to the end of the next updateFrame.
    */
   public final void setRunning(boolean var1) {
      if (var1) {
         collectGarbage();
         this.gcPending = false;
      } else {
         this.gcPending = true;
      }

   }

   /**
    * Requests the race screen (1) with argument -1.
    */
   public final void startRace(int var1) {
      showScreen(1, -1);
   }

   /**
    * Only stores the request; updateFrame carries it out at its next call.
    */
   public static void showScreen(int var0, int var1) {
      pendingScreen = var0;
      pendingArg = var1;
   }

   /**
    * Returns a value from var1 to var2 inclusive: randomRange(0, 99) calls nextInt(100). var2 must
    * not be less than var1.
    */
   public final int randomRange(int var1, int var2) {
      return var1 + this.randomSource.nextInt(var2 + 1 - var1);
   }

   public final int randomPercent() {
      return this.randomRange(0, 99);
   }

   /**
    * Gated by vibrateEnabled, and exceptions from the display are ignored.
    */
   public final void vibrate(int var1) {
      if (vibrateEnabled) {
         try {
            Display.getDisplay(this.app).vibrate(var1);
         } catch (Exception var2) {
         }
      }

   }

   public static boolean isVibrateOn() {
      return vibrateEnabled;
   }

   public static void setVibrateFlag(boolean var0) {
      vibrateEnabled = var0;
   }

   public final boolean isComboTriggered(int var1) {
      return this.comboTriggered[var1];
   }

   public final void clearComboTrigger(int var1) {
      this.comboTriggered[var1] = false;
   }

   public static void clearSoundFlag() {
      soundEnabled = false;
   }

   /**
    * The sound switch as the settings record keeps it (setting byte 4).
    */
   public static boolean isSoundFlagOn() {
      return soundEnabled;
   }

   public static void setSoundFlag(boolean var0) {
      soundEnabled = var0;
   }

   /**
    * Sound ids whose resource id is negative are skipped without a call to the sound manager.
    */
   public final void playSound(int var1) {
      if (LevelIds.resourceIds[var1] >= 0) {
         this.hudController.play(var1);
      }

   }

   /**
    * Selects sound var1 to loop; the race passes 0, the music it opens when it loads.
    */
   public final void selectMusic(int var1) {
      if (LevelIds.resourceIds[var1] >= 0) {
         this.hudController.select(var1);
      }

   }

   public final void stopMusic() {
      this.hudController.stopSelected();
   }

   /**
    * Loads every stageTable image whose flag word has bit 0 set. A failed load is retried every 16
    * ms with a collection in between, so this blocks until memory allows the image.
    */
   private void preloadSprites(long var1) {
      ResourceCache var5 = this.resourceBank;

      for(int var4 = 0; stageTable[var4 << 1] != -1L; ++var4) {
         if ((stageTable[(var4 << 1) + 1] & 1L) != 0L) {
            int var2 = (int)stageTable[var4 << 1];

            for(boolean var6 = SpriteData.loadImage(var5, var2); !var6; var6 = SpriteData.loadImage(var5, var2)) {
               try {
                  Thread.sleep(16L);
                  System.gc();
               } catch (InterruptedException var8) {
               }
            }
         }
      }

      collectGarbage();
   }

   /**
    * Unloads every stageTable image whose flag word shares a bit with var0, then collects garbage.
    */
   public static void flushSounds(long var0) {
      for(int var2 = 0; stageTable[var2 << 1] != -1L; ++var2) {
         if ((stageTable[(var2 << 1) + 1] & var0) != 0L) {
            SpriteData.unloadImage((int)stageTable[var2 << 1]);
         }
      }

      collectGarbage();
   }

   public static final void clearFlags(boolean[] var0, boolean var1) {
      for(int var2 = 0; var2 < var0.length; ++var2) {
         var0[var2] = false;
      }

   }

   public static final void fillBytes(byte[] var0, int var1) {
      for(int var2 = 0; var2 < var0.length; ++var2) {
         var0[var2] = (byte)var1;
      }

   }

   public static final void fillShorts(short[] var0, int var1) {
      for(int var2 = 0; var2 < var0.length; ++var2) {
         var0[var2] = -1;
      }

   }

   public static final void fillInts(int[] var0, int var1) {
      for(int var2 = 0; var2 < var0.length; ++var2) {
         var0[var2] = 0;
      }

   }

   /**
    * Linear searches that return the first match at or after the start index, or -1.
    */
   public static final int indexOfKey(int var0, short[] var1) {
      return indexOfShortFrom(var0, var1, 0);
   }

   public static final int indexOfByte(int var0, byte[] var1) {
      return indexOfByteFrom(var0, var1, 0);
   }

   public static final int indexOfShortFrom(int var0, short[] var1, int var2) {
      for(int var3 = var2; var3 < var1.length; ++var3) {
         if (var1[var3] == var0) {
            return var3;
         }
      }

      return -1;
   }

   public static final int indexOfByteFrom(int var0, byte[] var1, int var2) {
      for(int var3 = var2; var3 < var1.length; ++var3) {
         if (var1[var3] == var0) {
            return var3;
         }
      }

      return -1;
   }

   /**
    * Counts the entries of var1 equal to 39.
    */
   public static final int countMatches(int var0, byte[] var1) {
      int var3 = 0;

      for(int var2 = 0; var2 < var1.length; ++var2) {
         if (var1[var2] == 39) {
            ++var3;
         }
      }

      return var3;
   }

   /**
    * Returns an independent copy, or null for null, so callers can scale values without changing
    * the source table.
    */
   private static int[] copyInts(int[] var0) {
      if (var0 == null) {
         return null;
      } else {
         int[] var1 = new int[var0.length];
         System.arraycopy(var0, 0, var1, 0, var0.length);
         return var1;
      }
   }

   public static void markDirty(boolean var0) {
      dirtyFlag = true;
   }

   public static boolean isDirty() {
      return dirtyFlag;
   }

   /**
    * Defaults: sound off, vibration on, music on, option 0.
    */
   private static void resetSaveDefaults() {
      soundEnabled = false;
      vibrateEnabled = true;
      musicEnabled = true;
      settingsOption = 0;
   }

   /**
    * Sets progress back to a new game, creating arrays only on first use and reusing them
    * afterwards. The sizes come from the loaded car, item and group tables, which must already be
    * read. Starting money is the price of car 0 plus 2000.
    */
   public final void resetProgress() {
      int var2 = this.trackIds.length;
      if (this.comboTriggered == null) {
         this.comboTriggered = new boolean[4];
      }

      for(byte var3 = 0; var3 < 4; ++var3) {
         this.comboTriggered[var3] = false;
      }

      progressLoaded = false;
      selectedOption = 0;
      moneyBalance = this.segmentLengths[0] + 2000;
      if (bestDistances == null) {
         bestDistances = new int[this.itemCount];
      }

      fillInts(bestDistances, 0);
      if (bestTimes == null) {
         bestTimes = new int[this.itemCount];
      }

      fillInts(bestTimes, 0);
      if (bestSpeeds == null) {
         bestSpeeds = new int[this.itemCount];
      }

      fillInts(bestSpeeds, 0);
      if (completedFlags == null) {
         completedFlags = new boolean[this.groupCount][];
      }

      for(byte var4 = 0; var4 < completedFlags.length; ++var4) {
         if (completedFlags[var4] == null) {
            completedFlags[var4] = new boolean[this.groupSizes[var4]];
         }

         clearFlags(completedFlags[var4], false);
      }

      if (recordSlots == null) {
         recordSlots = new byte[var2];
      }

      if (slotIndex == null) {
         slotIndex = new byte[var2];
      }

      // Nothing is owned and every car is in slotIndex in order 0, 1, 2, and so on.
      for(byte var5 = 0; var5 < var2; ++var5) {
         recordSlots[var5] = -1;
         slotIndex[var5] = var5;
      }

      recordCount = 0;
      if (levelTable == null) {
         levelTable = new byte[var2][5];
      }

      for(int var6 = 0; var6 < var2; ++var6) {
         fillBytes(levelTable[var6], 0);
      }

      // One pending flag per group except the last, all set, matching the count loadProgress and
      // saveData use.
      byte var8 = (byte)(this.groupCount - 1);
      if (this.pendingFlags == null) {
         this.pendingFlags = new boolean[var8];
      }

      for(int var7 = 0; var7 < var8; ++var7) {
         this.pendingFlags[var7] = true;
      }

      dirtyFlag = false;
   }

   /**
    * Reads the progress record in saveData's order: format mark 16, two flags, option byte, one
    * owned-car byte per car, money, pending flags, five levels per car, completion flags group by
    * group, then distance, time and speed per item.
    */
   private void loadProgress() {
      RecordStore var1 = null;
      ByteArrayInputStream var2 = null;
      DataInputStream var3 = null;

      try {
         var1 = RecordStore.openRecordStore("nfsmw2dat", false);
         byte[] var4 = var1.getRecord(1);
         var2 = new ByteArrayInputStream(var4);
         var3 = new DataInputStream(var2);
         if (var3.readInt() == 16) {
            progressLoaded = var3.readBoolean();
            dirtyFlag = var3.readBoolean();
            selectedOption = var3.readByte();
            int var8 = this.trackIds.length;

            // recordCount is only incremented here, so this relies on resetProgress having set it
            // to 0 first.
            for(byte var11 = 0; var11 < var8; ++var11) {
               recordSlots[var11] = var3.readByte();
               // Each owned car (not -1) is removed from slotIndex, as recordSlot does.
               if (recordSlots[var11] != -1) {
                  ++recordCount;
                  this.removeSlot(slotIndex, recordSlots[var11]);
               }
            }

            moneyBalance = var3.readInt();
            byte var18 = (byte)(this.groupCount - 1);

            for(int var13 = 0; var13 < var18; ++var13) {
               this.pendingFlags[var13] = var3.readBoolean();
            }

            for(int var13 = 0; var13 < var8; ++var13) {
               for(int var19 = 0; var19 < 5; ++var19) {
                  levelTable[var13][var19] = var3.readByte();
               }
            }

            for(byte var15 = 0; var15 < completedFlags.length; ++var15) {
               for(byte var14 = 0; var14 < this.groupSizes[var15]; ++var14) {
                  completedFlags[var15][var14] = var3.readBoolean();
               }
            }

            for(int var16 = 0; var16 < this.itemCount; ++var16) {
               bestDistances[var16] = var3.readInt();
               bestTimes[var16] = var3.readInt();
               bestSpeeds[var16] = var3.readInt();
            }
         } else {
            // A record with another format mark is replaced with fresh progress at once.
            this.resetProgress();
            this.saveData();
         }
      } catch (RecordStoreNotFoundException var160) {
         this.resetProgress();
      } catch (Exception var161) {
      }

      try {
         var3.close();
      } catch (Exception var148) {
      }

      try {
         var2.close();
      } catch (Exception var147) {
      }

      if (var1 != null) {
         try {
            var1.closeRecordStore();
         } catch (Exception var146) {
         }
      }

   }

   /**
    * Writes the settings record, adding record 1 to an empty store or overwriting it otherwise.
    * Returns true only if every step, including each close, succeeded.
    */
   private boolean saveSettings() {
      boolean var1 = false;
      RecordStore var2 = null;
      ByteArrayOutputStream var3 = new ByteArrayOutputStream();
      DataOutputStream var4 = new DataOutputStream(var3);

      try {
         var4.writeInt(16);
         var4.writeBoolean(soundEnabled);
         var4.writeBoolean(vibrateEnabled);
         var4.writeBoolean(musicEnabled);
         var4.writeByte(settingsOption);
         byte[] var5 = var3.toByteArray();
         var2 = RecordStore.openRecordStore("nfsmw2set", true);
         if (var2.getNumRecords() == 0) {
            var2.addRecord(var5, 0, var5.length);
         } else {
            var2.setRecord(1, var5, 0, var5.length);
         }
      } catch (Exception var14) {
         var1 = true;
      }

      try {
         var4.close();
      } catch (Exception var11) {
         var1 = true;
      }

      try {
         var3.close();
      } catch (Exception var12) {
         var1 = true;
      }

      if (var2 != null) {
         try {
            var2.closeRecordStore();
         } catch (Exception var13) {
            var1 = true;
         }
      }

      return !var1;
   }

   /**
    * Serializes progress in the order loadProgress reads it; any change to the layout must be made
    * in both. Returns true only if writing and every close succeeded.
    */
   public final boolean saveData() {
      boolean var1 = false;
      RecordStore var2 = null;
      ByteArrayOutputStream var3 = new ByteArrayOutputStream();
      DataOutputStream var4 = new DataOutputStream(var3);

      try {
         int var5 = this.trackIds.length;
         var4.writeInt(16);
         var4.writeBoolean(progressLoaded);
         var4.writeBoolean(dirtyFlag);
         var4.writeByte(selectedOption);

         for(int var11 = 0; var11 < var5; ++var11) {
            var4.writeByte(recordSlots[var11]);
         }

         var4.writeInt(moneyBalance);
         byte var6 = (byte)(this.groupCount - 1);

         for(int var8 = 0; var8 < var6; ++var8) {
            var4.writeBoolean(this.pendingFlags[var8]);
         }

         for(int var8 = 0; var8 < var5; ++var8) {
            for(int var11 = 0; var11 < 5; ++var11) {
               var4.writeByte(levelTable[var8][var11]);
            }
         }

         for(byte var9 = 0; var9 < completedFlags.length; ++var9) {
            for(byte var10 = 0; var10 < this.groupSizes[var9]; ++var10) {
               var4.writeBoolean(completedFlags[var9][var10]);
            }
         }

         for(int var12 = 0; var12 < this.itemCount; ++var12) {
            var4.writeInt(bestDistances[var12]);
            var4.writeInt(bestTimes[var12]);
            var4.writeInt(bestSpeeds[var12]);
         }

         byte[] var13 = var3.toByteArray();
         var2 = RecordStore.openRecordStore("nfsmw2dat", true);
         if (var2.getNumRecords() == 0) {
            var2.addRecord(var13, 0, var13.length);
         } else {
            var2.setRecord(1, var13, 0, var13.length);
         }
      } catch (Exception var120) {
         var1 = true;
      }

      try {
         var4.close();
      } catch (Exception var117) {
         var1 = true;
      }

      try {
         var3.close();
      } catch (Exception var118) {
         var1 = true;
      }

      if (var2 != null) {
         try {
            var2.closeRecordStore();
         } catch (Exception var119) {
            var1 = true;
         }
      }

      return !var1;
   }

   /**
    * Opens resource 51 twice: once to read the entry count for the arrays, then again to read the
    * entries from the start.
    */
   private void loadTracks() {
      try {
         InputStream var1 = this.resourceBank.openStream(51);
         DataInputStream var2 = new DataInputStream(var1);
         byte var3 = var2.readByte();
         var2.close();
         System.gc();
         short[] var25 = new short[var3];
         short[] var4 = new short[var3];
         short[] var5 = new short[var3];
         short[][] var6 = new short[var3][];
         int[][] var7 = new int[var3][];
         int[][] var8 = new int[var3][];
         InputStream var9 = this.resourceBank.openStream(51);
         DataInputStream var10 = new DataInputStream(var9);
         byte var11 = var10.readByte();

         // Per entry: three coded bytes (only the first is kept), a level count, then for each
         // level a coded id, a price charged by applyLevel and a multiplier read by
         // getPoseScaleAt.
         for(int var12 = 0; var12 < var11; ++var12) {
            var25[var12] = KeyTableC.codes[var10.readByte()];
            var4[var12] = KeyTableC.codes[var10.readByte()];
            var5[var12] = KeyTableC.codes[var10.readByte()];
            byte var13 = var10.readByte();
            var6[var12] = new short[var13];
            var7[var12] = new int[var13];
            var8[var12] = new int[var13];

            for(int var14 = 0; var14 < var13; ++var14) {
               var6[var12][var14] = KeyTableC.codes[var10.readByte()];
               var7[var12][var14] = var10.readInt();
               var8[var12][var14] = var10.readInt();
            }
         }

         var10.close();
         soundIds = var25;
         trackOrder = var6;
         trackTimes = var7;
         gearRatios = var8;
      } catch (Exception var15) {
      }

   }

   public static short[] getUpgradeNames() {
      return soundIds;
   }

   public static short[][] getUpgradeLevels() {
      return trackOrder;
   }

   public static int[][] getUpgradePrices() {
      return trackTimes;
   }

   public static byte getLevelAt(int var0, int var1) {
      return levelTable[var0][var1];
   }

   /**
    * Sets car var1's level var3 in category var2 and charges the level's price scaled by the car's
    * factor through FixedMath.mul. Level 1 uses trackTimes[var2][0], so var3 must be at least 1.
    */
   public final void applyLevel(int var1, int var2, byte var3) {
      moneyBalance -= FixedMath.mul(trackTimes[var2][var3 - 1], this.segmentScales[var1]);
      levelTable[var1][var2] = var3;
   }

   public static boolean isMusicOn() {
      return musicEnabled;
   }

   public static void setMusicFlag(boolean var0) {
      musicEnabled = var0;
   }

   public static boolean hasProgress() {
      return progressLoaded;
   }

   public static void markProgressLoaded(boolean var0) {
      progressLoaded = true;
   }

   public static byte getSelectedOption() {
      return selectedOption;
   }

   public static void setSelectedOption(byte var0) {
      selectedOption = var0;
   }

   public static int getMoney() {
      return moneyBalance;
   }

   public static int getBestDistance(int var0) {
      return bestDistances[var0];
   }

   public static int getBestLap(int var0) {
      return bestTimes[var0];
   }

   public static int getBestSpeed(int var0) {
      return bestSpeeds[var0];
   }

   /**
    * Keeps the smaller distance; a stored value of 0 or less counts as no record.
    */
   public final void setBestDistance(int var1) {
      int var2;
      if ((var2 = bestDistances[this.selectedIndex]) <= 0 || var1 < var2) {
         bestDistances[this.selectedIndex] = var1;
      }

   }

   /**
    * Keeps the smaller value in bestTimes, with 0 meaning no record.
    */
   public final void setBestLap(int var1) {
      int var2;
      if ((var2 = bestTimes[this.selectedIndex]) == 0 || var1 < var2) {
         bestTimes[this.selectedIndex] = var1;
      }

   }

   /**
    * Keeps the larger value in bestTimes, with 0 meaning no record.
    */
   public final void setBestTime(int var1) {
      int var2;
      if ((var2 = bestTimes[this.selectedIndex]) == 0 || var1 > var2) {
         bestTimes[this.selectedIndex] = var1;
      }

   }

   /**
    * Keeps the larger speed, with 0 meaning no record.
    */
   public final void setBestSpeed(int var1) {
      int var2;
      if ((var2 = bestSpeeds[this.selectedIndex]) == 0 || var1 > var2) {
         bestSpeeds[this.selectedIndex] = var1;
      }

   }

   /**
    * Buys car var1: subtracts its price, writes it into the first empty owned slot and removes it
    * from the list of unowned cars.
    */
   public final void recordSlot(byte var1) {
      moneyBalance -= this.segmentLengths[var1];
      byte[] var7 = recordSlots;

      int var2;
      for(var2 = 0; var7[var2] != -1 && var2 < var7.length; ++var2) {
      }

      var7[var2] = var1;
      this.removeSlot(slotIndex, var1);
      ++recordCount;
   }

   public static boolean hasRecord(byte var0) {
      for(int var2 = 0; var2 < recordSlots.length; ++var2) {
         if (recordSlots[var2] == var0) {
            return true;
         }
      }

      return false;
   }

   public static byte getRecordCount() {
      return recordCount;
   }

   public static byte getRecordSlot(byte var0) {
      return recordSlots[var0];
   }

   /**
    * Removes the last entry equal to var2 from the first carCount entries by shifting later
    * entries left and writing -1 at the end. [0, 1, 2, 3] without 1 becomes [0, 2, 3, -1].
    */
   private void removeSlot(byte[] var1, byte var2) {
      int var4 = this.trackIds.length;
      int var5 = -1;

      for(int var6 = 0; var6 < var4; ++var6) {
         if (var1[var6] == var2) {
            var5 = var6;
         }
      }

      if (var5 >= 0) {
         for(int var7 = var5; var7 < recordSlots.length - 1; ++var7) {
            var1[var7] = var1[var7 + 1];
         }

         var1[var4 - 1] = -1;
      }

   }

   public static boolean isComboDone(int var0, int var1) {
      return completedFlags[var0][var1];
   }

   public static void markComboDone(int var0, int var1) {
      completedFlags[var0][var1] = true;
   }

   public final void setPlayerSlot(int var1) {
      this.playerSlot = (byte)var1;
   }

   public final byte getPlayerSlot() {
      return this.playerSlot;
   }

   /**
    * Adds var0 and caps the balance at 99999999, eight digits.
    */
   public static void addMoney(int var0) {
      if ((moneyBalance += var0) > 99999999) {
         moneyBalance = 99999999;
      }

   }

   /**
    * Reads resource 96 twice, first for the item count and then for the items: per item three
    * coded shorts, an int, a byte and another int, in that order.
    */
   private void loadSheets() {
      try {
         InputStream var1 = this.resourceBank.openStream(96);
         DataInputStream var2 = new DataInputStream(var1);
         this.itemCount = var2.readByte();
         var2.close();
         System.gc();
         byte var3 = this.itemCount;
         short[] var4 = new short[var3];
         short[] var5 = new short[var3];
         int[] var6 = new int[var3];
         short[] var7 = new short[var3];
         byte[] var8 = new byte[var3];
         int[] var9 = new int[var3];
         InputStream var10 = this.resourceBank.openStream(96);
         DataInputStream var11 = new DataInputStream(var10);
         var11.readByte();

         for(int var12 = 0; var12 < var3; ++var12) {
            var4[var12] = KeyMap.labelCodes[var11.readShort()];
            var5[var12] = KeyMap.labelCodes[var11.readShort()];
            var6[var12] = var11.readInt();
            var7[var12] = KeyMap.labelCodes[var11.readShort()];
            var8[var12] = var11.readByte();
            var9[var12] = var11.readInt();
         }

         this.itemSpriteA = var4;
         this.itemSpriteB = var5;
         this.itemValues = var6;
         this.itemKinds = var7;
         this.itemFlags = var8;
         this.bestTimeTable = var9;
      } catch (IOException var13) {
      }

   }

   public final byte getItemCount() {
      return this.itemCount;
   }

   public final void setSelectedIndex(int var1) {
      this.selectedIndex = var1;
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final int getItemSpriteA() {
      return this.itemSpriteA[this.selectedIndex];
   }

   public final int getItemSpriteB() {
      return this.itemSpriteB[this.selectedIndex];
   }

   public final int getItemValue() {
      return this.itemValues[this.selectedIndex];
   }

   public final short getItemKind() {
      return this.itemKinds[this.selectedIndex];
   }

   public final byte getItemFlag(int var1) {
      return this.itemFlags[var1];
   }

   public final int getBestTime(int var1) {
      return this.bestTimeTable[var1];
   }

   /**
    * Draws a list array (see newTrackArray) as 16 px rows from y = var3. The selected row gets a
    * highlight bar and font 3 when var5 is true. Locked rows move 8 px right under frame 74. Rows
    * with their availability bit get text 65 if marked, 66 if not, right-aligned at the widest
    * label.
    */
   public final void drawList(Graphics var1, int var2, int var3, short[] var4, boolean var5) {
      short var6 = getSelectedId(var4);
      short var7 = var4[5];
      int var8 = computeMaxWidth(3, var4) + 2;

      for(int var13 = 0; var13 < var4[0]; ++var13) {
         int var15 = var3 + (var13 << 4);
         int var16 = var15 - 1;
         int var17 = 0;
         if (isLocked(var4, var13)) {
            var17 = 8;
         }

         if (var13 == var7 && var5) {
            int var18 = var16 + 1;
            this.drawBar(var1, var2 - 6 + 2, var16, var8 + 6 - 2);
            this.drawLabel(var1, var6, 3, var17 + var2 + 2, var18 - 1, 20);
         } else {
            this.drawLabel(var1, var4[var13 + 8], 1, var2 + var17, var15, 20);
         }

         if (isLocked(var4, var13)) {
            SpriteData.drawFrame(var1, 74, 0, var2, var15 - 1);
         }

         if (isAvailable(var4, var13)) {
            int var18 = var2 + computeMaxWidth(3, var4);
            this.drawLabel(var1, isMarked(var4, var13) ? 65 : 66, 3, var18, var15 - 1, 24);
         }
      }

   }

   /**
    * Draws up to var4 / 16 rows, but no more than the entry count, starting at the scroll offset,
    * and stores that count as the list's limit. Each row is a car name, a space and the entry's
    * own text. The selected entry gets a bar var6 wide.
    */
   public final void drawListRows(Graphics var1, int var2, int var3, int var4, short[] var5, int var6) {
      short var21 = getSelectedId(var5);
      var5[7] = (short)(var4 / 16);
      if (var5[7] > var5[0]) {
         var5[7] = var5[0];
      }

      CompactString var18 = obtainBuffer();

      for(int var19 = 0; var19 < var5[7]; ++var19) {
         int var26 = var19 + var5[6];
         short var20 = (short)this.selectIndexOf(var5[var26 + 8]);
         this.loadString(var18, this.carIds[var20]);
         appendString(var18, " ");
         this.appendInt(var18, var5[var26 + 8]);
         int var27 = var3 + (var19 << 4);
         int var28 = var27 - 1;
         if (var21 != var5[var26 + 8]) {
            drawText(var18, 1, var2, var27, 20);
         } else {
            int var29 = var28 + 1;
            this.drawBar(var1, var2 - 2 - 2, var28, var6);
            drawText(var18, 3, var2 + 2, var29 - 1, 20);
         }

         if (isAvailable(var5, var26)) {
            // 13/16 of the screen width: on a 176 px screen, 88 + 44 + 11 = 143.
            int var30 = (this.getWidth() >> 1) + (this.getWidth() >> 2) + (this.getWidth() >> 4);
            this.drawLabel(var1, isMarked(var5, var26) ? 65 : 66, 3, var30, var27, 24);
         }
      }

      releaseBuffer(var18);
   }

   /**
    * A 3 px cap in palette color 100 followed by a var4-wide body in color 108, both 10 px tall.
    */
   public final void drawBar(Graphics var1, int var2, int var3, int var4) {
      SpriteData.setPaletteColor(var1, 100);
      var1.fillRect(var2, var3, 3, 10);
      SpriteData.setPaletteColor(var1, 108);
      var1.fillRect(var2 + 3, var3, var4, 10);
   }

   /**
    * Sets the rectangle tween from the first four corners to the next four over var8 time units
    * and restarts it.
    */
   public static void setTweenRange(int var0, int var1, int var2, int var3, int var4, int var5, int var6, int var7, int var8) {
      tweenFromX0 = var0;
      tweenFromY0 = var1;
      tweenFromX1 = var2;
      tweenFromY1 = var3;
      tweenToX0 = var4;
      tweenToY0 = var5;
      tweenToX1 = var6;
      tweenToY1 = var7;
      tweenLength = var8;
      tweenPos = 0;
   }

   public static boolean isTweenDone() {
      return tweenPos >= tweenLength;
   }

   /**
    * Becomes true 200 units after the tween ends; advanceTween stops counting there.
    */
   public static boolean isTweenExpired() {
      return tweenPos >= tweenLength + 200;
   }

   public static int getOverlayX0() {
      return overlayX0;
   }

   public static int getOverlayY0() {
      return overlayY0;
   }

   public static int getOverlayWidth() {
      return overlayX1 - overlayX0;
   }

   public static int getOverlayHeight() {
      return overlayY1 - overlayY0;
   }

   public final void setTween(int var1, int var2, int var3, int var4, int var5) {
      setTweenRange(overlayX0, overlayY0, overlayX1, overlayY1, var1, var2, var3, var4, var5);
   }

   /**
    * Shrinks the current rectangle to its center point over 200 units.
    */
   public final void centerTween(int var1) {
      int var2 = overlayX0 + overlayX1 >> 1;
      int var3 = overlayY0 + overlayY1 >> 1;
      setTweenRange(overlayX0, overlayY0, overlayX1, overlayY1, var2, var3, var2, var3, 200);
   }

   /**
    * Moves tweenPos on by var0 and sets each corner to start + linearStep(0, length, pos) times
    * the distance. Position is capped at length + 200, so isTweenExpired settles true.
    */
   public static void advanceTween(int var0) {
      tweenPos += var0;
      int var1 = FixedMath.linearStep(0, tweenLength, tweenPos);
      overlayX0 = tweenFromX0 + FixedMath.mul(var1, tweenToX0 - tweenFromX0);
      overlayY0 = tweenFromY0 + FixedMath.mul(var1, tweenToY0 - tweenFromY0);
      overlayX1 = tweenFromX1 + FixedMath.mul(var1, tweenToX1 - tweenFromX1);
      overlayY1 = tweenFromY1 + FixedMath.mul(var1, tweenToY1 - tweenFromY1);
      if (tweenPos > tweenLength + 200) {
         tweenPos = tweenLength + 200;
      }

   }

   public static void setOverlay(boolean var0) {
      overlayShown = var0;
   }

   /**
    * Draws four L-shaped corner brackets in palette color 81, each with a 5 px horizontal arm and
    * a 4 px vertical arm, just outside the given corners.
    */
   public static void drawStripes(Graphics var0, int var1, int var2, int var3, int var4) {
      SpriteData.setPaletteColor(var0, 81);
      var0.fillRect(var1 - 1, var2 - 1, 5, 1);
      var0.fillRect(var1 - 1, var2, 1, 4);
      var0.fillRect(var3 - 4, var2 - 1, 5, 1);
      var0.fillRect(var3, var2, 1, 4);
      var0.fillRect(var1 - 1, var4, 5, 1);
      var0.fillRect(var1 - 1, var4 - 4, 1, 4);
      var0.fillRect(var3 - 4, var4, 5, 1);
      var0.fillRect(var3, var4 - 4, 1, 4);
   }

   public final int getRowHeight() {
      return getTextWidth(3) + 4;
   }

   /**
    * Fixes the panel's insets and text area, lays out text var2 in font 1 for the inner width and
    * splits it into pages. Rows per page = text-area height / line pitch - 1, and pages round up:
    * 23 lines at 6 rows give (23 + 5) / 6 = 4 pages.
    */
   public final void setupList(int var1, int var2, int var3, int var4, int var5, int var6) {
      this.listX = var1;
      this.listPadLeft = 5;
      this.listPadTop = 5;
      this.listWidth = var5;
      this.listHeight = var6;
      this.listBorder = 7;
      this.listTopY = this.listPadTop + (getTextWidth(3) + 4) + 2;
      this.listRightX = var5 - 4;
      this.listBottomY = var6 - (getTextWidth(3) + 4) - 4;
      this.layoutMenuLine(var2, 1, this.listRightX);
      this.listRowsPerPage = this.listBottomY / getTextWidth(1) - 1;
      this.listPageIndex = 0;
      this.listPageCount = (fontWidthCache[0] + this.listRowsPerPage - 1) / this.listRowsPerPage;
      if (this.pageBufferA == null || this.pageBufferB == null) {
         this.pageBufferA = new CompactString(2, 0);
         this.pageBufferB = new CompactString(2, 0);
      }

      this.formatNumber(this.listPageIndex + 1, false, this.pageBufferA);
      this.formatNumber(this.listPageCount, false, this.pageBufferB);
   }

   /**
    * 32784 is LEFT (32768) plus key '4' (16) and 65600 is RIGHT (65536) plus key '6' (64). The
    * used keys are cleared from the held mask so one press turns one page.
    */
   public final void scrollList(int var1) {
      if ((var1 & 32784) != 0 && this.listPageIndex > 0) {
         clearHeldKeys(32784);
         --this.listPageIndex;
         this.formatNumber(this.listPageIndex + 1, false, this.pageBufferA);
      } else if ((var1 & 65600) != 0 && this.listPageIndex < this.listPageCount - 1) {
         clearHeldKeys(65600);
         ++this.listPageIndex;
         this.formatNumber(this.listPageIndex + 1, false, this.pageBufferA);
      }

   }

   /**
    * Fills var5 rows, each 15 px tall, alternating palette colors var6 and var7 starting with
    * var6.
    */
   public static void drawRowFrame(Graphics var0, int var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      boolean var13 = true;
      int var8 = var2;

      for(int var12 = 0; var12 < var5; ++var12) {
         SpriteData.setPaletteColor(var0, var13 ? var6 : var7);
         var0.fillRect(var1, var8, var3, 15);
         var13 = !var13;
         var8 += 15;
      }

   }

   /**
    * Fills the panel in color 98 with a border in color 96. A title other than -1 is centered on
    * top, with a divider line at title-row height.
    */
   public final void drawPanel(Graphics var1, int var2, int var3, int var4, int var5, int var6) {
      int var7 = var3 + (var5 >> 1);
      SpriteData.setPaletteColor(var1, 98);
      var1.fillRect(var3, var4, var5, var6);
      SpriteData.setPaletteColor(var1, 96);
      var1.drawRect(var3, var4, var5 - 1, var6 - 1);
      if (var2 != -1) {
         var1.fillRect(var3, var4 + (getTextWidth(3) + 4) - 1, var5 - 1, 1);
         this.drawLabel(var1, var2, 3, var7, var4 + 2, 17);
      }

   }

   /**
    * Draws the panel and the current page of lines, then a footer built from the right: the
    * next-page frame 78, the page text "current, text 83, total", the previous-page frame 77 and
    * label 82. The arrows appear only when an earlier or later page exists.
    */
   public final void drawListFrame(Graphics var1) {
      int var2 = Math.max(getTextWidth(2) - getTextAscent(2), SpriteData.getFrameHeight(77, 0));
      int var3 = SpriteData.getFrameWidth(77, 0);
      int var4 = this.listBorder + this.listRightX - 2 - var3;
      int var5 = var4 - 3 - 10;
      int var6 = var5 - 12 - 3 - 2;
      int var7 = var6 - var3 - 3;
      int var8 = this.listTopY + this.listBottomY - var2;
      int var9 = var8 + 1;
      this.drawPanel(var1, this.listX, this.listPadLeft, this.listPadTop, this.listWidth, this.listHeight);
      drawClippedLines(1, this.listBorder, this.listTopY, 20, this.listPageIndex * this.listRowsPerPage, this.listRowsPerPage);
      this.drawLabel(var1, 82, 2, var7, var8, 24);
      if (this.listPageIndex != 0) {
         SpriteData.drawFrame(var1, 77, 0, var6, var9);
      }

      CompactString var10 = obtainBuffer();
      var10.append2(this.pageBufferA);
      this.appendInt(var10, 83);
      var10.append2(this.pageBufferB);
      drawText(var10, 2, var5, var8, 17);
      releaseBuffer(var10);
      if (this.listPageIndex != this.listPageCount - 1) {
         SpriteData.drawFrame(var1, 78, 0, var4, var9);
      }

   }

   /**
    * Lays out text var2 for the grid and works out lines per page from the screen height, less the
    * soft-key bar, title, footer and spacing. A remainder costs one line: 100 px at a 12 px pitch
    * gives 8 lines with 4 px left over, so 7. The view box is then sized for that many lines plus
    * one.
    */
   public final void setupGrid(int var1, int var2) {
      this.gridSelect = var1;
      this.layoutMenuLine(var2, 1, this.getWidth() - 20);
      int var3 = Math.max(getTextWidth(2) - getTextAscent(2), SpriteData.getFrameHeight(77, 0));
      int var4 = getTextWidth(1);
      int var5 = this.getHeight() - SpriteData.getFrameHeight(21, 0);
      int var6 = getTextWidth(1);
      int var7 = var5 - (getTextWidth(3) + 2 + (var6 >> 1) + (var6 >> 2)) - var3 - var4;
      int var8 = var7 / var4;
      if (var7 % var4 != 0) {
         --var8;
      }

      this.gridIndex = 0;
      this.gridPages = (fontWidthCache[0] + var8 - 1) / var8;
      this.gridRows = var8;
      if (this.pageBufferC == null || this.pageBufferD == null) {
         this.pageBufferC = new CompactString(2, 0);
         this.pageBufferD = new CompactString(2, 0);
      }

      this.formatNumber(this.gridIndex + 1, false, this.pageBufferC);
      this.formatNumber(this.gridPages, false, this.pageBufferD);
      int var9 = this.getWidth() - 10;
      this.initList(true, var9 + 2 + 1, this.gridRows + 1, 1);
   }

   /**
    * Pages back with LEFT or '4' and forward with RIGHT or '6', clearing the used keys, and
    * returns the page now shown.
    */
   public final int navigateGrid(int var1) {
      if ((var1 & 32784) != 0 && this.gridIndex > 0) {
         clearHeldKeys(32784);
         --this.gridIndex;
      } else if ((var1 & 65600) != 0 && this.gridIndex < this.gridPages - 1) {
         clearHeldKeys(65600);
         ++this.gridIndex;
      }

      this.formatNumber(this.gridIndex + 1, false, this.pageBufferC);
      return this.gridIndex;
   }

   /**
    * Sets the view box width to var2 and finds the largest height, starting from var3 rows, that
    * fits above the soft-key bar by removing one row each pass. Sizes are kept in 16.16. viewDepth
    * 1 makes the body use font 1's pitch, and viewStepY equals that pitch.
    */
   public final void initList(boolean var1, int var2, int var3, int var4) {
      int var5 = getTextHeight(1);
      int var6 = getTextWidth(1);
      int var7 = var6 - var5;
      int var8 = this.getHeight();

      while(var8 >= this.getHeight() - SpriteData.getFrameHeight(21, 0)) {
         int var9 = getTextHeight(3) + 4 + 1;
         if ((var8 = var9 + 4 + (var3 * var6 - var7) + 4 + 1) >= this.getHeight() - SpriteData.getFrameHeight(21, 0)) {
            --var3;
         }
      }

      this.viewX = var2 << 16;
      this.viewY = var8 << 16;
      this.viewDepth = 1;
      this.viewTargetX = this.viewX;
      this.viewTargetY = this.viewY;
      this.viewStepY = getTextWidth(this.viewDepth) << 16;
   }

   public final int getViewYPixels() {
      return this.viewY >> 16;
   }

   public final int getViewXPixels() {
      return this.viewX >> 16;
   }

   public final int getViewIndex() {
      return this.viewDepth;
   }

   public final int getViewTargetX() {
      return this.viewTargetX >> 16;
   }

   /**
    * Draws the view box centered on (var3, var4): corner brackets 2 px outside, body fill, an
    * optional title strip for text var2 in font var5, striped body rows and a bottom line. It then
    * stores the text origin in textX and textY and the footer baseline in textLabelY.
    */
   public final void drawViewport(Graphics var1, int var2, int var3, int var4, int var5) {
      int var6 = this.viewTargetX >> 16;
      int var7 = this.viewTargetY >> 16;
      int var8 = var6 >> 1;
      int var9 = var7 >> 1;
      int var10 = var3 - var8;
      int var11 = var4 - var9;
      int var12 = var10 - 1 - 1;
      int var13 = var11 - 1 - 1;
      int var14 = var10 + var6 + 1 + 1;
      int var15 = var11 + var7 + 1 + 1;
      SpriteData.setPaletteColor(var1, 81);
      var1.fillRect(var12, var13, 6, 1);
      var1.fillRect(var12, var13, 1, 6);
      var1.fillRect(var14 - 6, var13, 6, 1);
      var1.fillRect(var14 - 1, var13, 1, 6);
      var1.fillRect(var12, var15 - 1, 6, 1);
      var1.fillRect(var12, var15 - 6, 1, 6);
      var1.fillRect(var14 - 6, var15 - 1, 6, 1);
      var1.fillRect(var14 - 1, var15 - 6, 1, 6);
      SpriteData.setPaletteColor(var1, 115);
      var1.fillRect(var10, var11, var6, var7);
      int var16 = var3 - var8;
      int var17 = var4 - var9;
      int var18 = var6;
      int var19 = 0;
      if (var2 != -1) {
         var19 = getTextHeight(var5) + 4;
      }

      int var20 = var16 + (var18 >> 1);
      int var21 = var17 + var19 - 2;
      int var22 = getTextWidth(this.viewDepth);
      int var23 = var17;
      int var24 = var17 + var19;
      if (var2 != -1) {
         SpriteData.setPaletteColor(var1, 114);
         var1.fillRect(var16, var17, var18, var19);
         int var25 = var6 - 6;
         // Título rolante no slot 1 quando não cabe na largura
         if (1 < rivalIds.length) {
            // A new title resets slot 1's marquee clock and measures the title once.
            if (rivalIds[1] != var2) {
               rivalTimers[1] = 0L;
               rivalIds[1] = var2;
               rivalLabels[1] = null;
               if (rivalIds[1] != -1) {
                  rivalWidths[1] = this.measureText(var2, var5);
                  rivalOffsets[1] = 0;
               }
            }

            // A title that fits in the box width minus 6 is drawn centered on its baseline. A
            // longer one is clipped to that width and drawn twice, width + 20 apart, shifted by
            // the marquee offset, so the text scrolls and wraps without a gap.
            if (rivalWidths[1] <= var25) {
               this.drawLabel(var1, var2, var5, var20, var21, 65);
            } else {
               int var26 = var1.getClipX();
               int var27 = var1.getClipY();
               int var28 = var1.getClipWidth();
               int var29 = var1.getClipHeight();
               var1.setClip(var20 - (var25 >> 1), var27, var25, var29);
               this.drawLabel(var1, rivalIds[1], var5, var20 - rivalOffsets[1], var21, 65);
               this.drawLabel(var1, rivalIds[1], var5, var20 - rivalOffsets[1] + rivalWidths[1] + 20, var21, 65);
               var1.setClip(var26, var27, var28, var29);
            }
         }
      }

      SpriteData.setPaletteColor(var1, 113);
      var1.fillRect(var16, var23, var18, 1);
      var1.fillRect(var16, var24, var18, 1);
      int var30 = var1.getClipX();
      int var31 = var1.getClipY();
      int var32 = var1.getClipWidth();
      int var33 = var1.getClipHeight();
      var1.setClip(var16, var17 + var19, var6, var7 - var19);
      SpriteData.setPaletteColor(var1, 117);

      // Bands one line pitch tall every two pitches, since viewStepY equals the pitch: with a 12
      // px pitch, 12 px bands every 24 px, clipped to the body.
      for(int var34 = var17 + var19 + 1 + 4 + getTextHeight(this.viewDepth) - var22 + 1; var34 < var17 + var7; var34 = var34 + var22 + (this.viewStepY >> 16)) {
         var1.fillRect(var16, var34, var18, var22);
      }

      var1.setClip(var30, var31, var32, var33);
      SpriteData.setPaletteColor(var1, 0);
      var1.fillRect(var16, var11 + var7 - 1, var18, 1);
      this.textX = var16;
      this.textY = var17 + var19 + 1 + 4;
      this.textLabelY = var11 + var7 - 4;
   }

   /**
    * Draws the grid view a little above the screen center, the current page of lines, and a footer
    * with the same parts as drawListFrame, aligned on the baseline that drawViewport left.
    */
   public final void drawGridView(Graphics var1) {
      int var2 = this.getWidth() >> 1;
      int var3 = (this.getHeight() >> 1) - 6;
      this.drawViewport(var1, this.gridSelect, var2, var3, 3);
      int var4 = this.gridRows;
      int var5 = this.textX + 5;
      int var6 = this.textY;
      int var7 = this.textLabelY;
      int var8 = this.viewTargetX >> 16;
      int var9 = SpriteData.getFrameWidth(77, 0);
      int var10 = var7;
      int var11 = var7 + 2;
      int var12 = var5 + var8 - var9 - 10;
      int var13 = var12 - 10 - 2;
      int var14 = var13 - var9 - 10 - 2;
      int var15 = var14 - var9 - 2;
      drawClippedLines(1, var5, var6, 20, this.gridIndex * var4, var4);
      this.drawLabel(var1, 82, 2, var15, var10, 72);
      if (this.gridIndex != 0) {
         SpriteData.drawFrame(var1, 77, 0, var14, var11);
      }

      CompactString var16 = obtainBuffer();
      var16.append2(this.pageBufferC);
      this.appendInt(var16, 83);
      var16.append2(this.pageBufferD);
      drawText(var16, 2, var13, var10, 65);
      releaseBuffer(var16);
      if (this.gridIndex != this.gridPages - 1) {
         SpriteData.drawFrame(var1, 78, 0, var12, var11);
      }

   }

   /**
    * Takes a top-left corner and converts it to the center that drawViewport expects by adding
    * half the box size; the title always uses font 3.
    */
   public final void drawViewportAt(Graphics var1, int var2, int var3, int var4, int var5) {
      this.drawViewport(var1, var2, var3 + (this.viewTargetX >> 16 >> 1), var4 + (this.viewTargetY >> 16 >> 1), 3);
   }

   /**
    * The left corner shows what buttonStateB latches and the right corner what buttonStateA
    * latches. A left label of 276 or a right label of 275 is drawn as text over five strip frames
    * 15 px apart; other labels are frames of sprite 20 beside the corner.
    */
   public final void drawSideIcons(Graphics var1) {
      int var2 = getSoftKeyLabel(buttonStateB);
      int var3 = getSoftKeyLabel(buttonStateA);
      int var4 = this.getWidth();
      int var5 = this.getHeight();
      int var6 = var5;
      int var7 = SpriteData.getFrameWidth(21, 0);
      int var8 = var7 >> 1;
      int var9 = var4 - var8;
      if (var2 != -1) {
         SpriteData.drawFrame(var1, 21, 0, 0, var5);
         if (var2 == 276) {
            SpriteData.drawFrame(var1, 21, 0, 15, var5);
            SpriteData.drawFrame(var1, 21, 0, 30, var5);
            SpriteData.drawFrame(var1, 21, 0, 45, var5);
            SpriteData.drawFrame(var1, 21, 0, 60, var5);
            this.drawLabel(var1, var2, 0, var8 << 2, var6, 33);
         } else {
            SpriteData.drawFrame(var1, 20, var2, var8 - 2, var6);
         }
      }

      if (var3 != -1) {
         SpriteData.drawFrame(var1, 22, 0, var4, var5);
         if (var3 == 275) {
            int var10 = var4 - (var8 << 2);
            SpriteData.drawFrame(var1, 22, 0, var4 - 15, var5);
            SpriteData.drawFrame(var1, 22, 0, var4 - 30, var5);
            SpriteData.drawFrame(var1, 22, 0, var4 - 45, var5);
            SpriteData.drawFrame(var1, 22, 0, var4 - 60, var5);
            this.drawLabel(var1, var3, 0, var10, var6, 33);
            return;
         }

         SpriteData.drawFrame(var1, 20, var3, var9 + 2, var6);
      }

   }

   public final void drawLoadingScreen(Graphics var1, int var2) {
      this.drawLoadingBar(var1, var2, 0);
   }

   /**
    * Clears the screen to black and draws the loading frame at the center, moved down by var3.
    * Frame points 0, 1 and 2 give the caption position and the bar's top-left and bottom-right
    * corners. The fill covers var2 percent of the bar width, drawn as tiles of frame 65 stepping
    * by the tile width minus 2: a 10 px tile at 45 of 100 px gives tiles at 0, 8, and so on up to
    * 40.
    */
   public final void drawLoadingBar(Graphics var1, int var2, int var3) {
      int var4 = this.getWidth();
      int var5 = this.getHeight();
      int var6 = var4 >> 1;
      int var7 = (var5 >> 1) + var3;
      int[] var8 = matrixBuf;
      SpriteData.setPaletteColor(var1, 0);
      var1.fillRect(0, 0, var4, var5);
      SpriteData.drawFrame(var1, 64, 0, var6, var7);
      SpriteData.getFramePoint(var8, 64, 0, 0);
      this.drawLabel(var1, 38, 0, var6 + var8[0], var7 + var8[1], 17);
      SpriteData.getFramePoint(var8, 64, 0, 1);
      int var9 = var6 + var8[0];
      int var10 = var7 + var8[1];
      SpriteData.getFramePoint(var8, 64, 0, 2);
      int var11 = var6 + var8[0] - var9;
      int var12 = var7 + var8[1] - var10;
      int var13 = var11 * var2 / 100;
      int var14 = var1.getClipX();
      int var15 = var1.getClipY();
      int var16 = var1.getClipWidth();
      int var17 = var1.getClipHeight();
      var1.setClip(var9, var10, var11 + 1, var12 + 1);
      int var18 = SpriteData.getFrameWidth(65, 0) - 2;
      SpriteData.drawFrame(var1, 65, 0, var9 - var18, var10);

      for(int var19 = 0; var19 < var13; var19 += var18) {
         SpriteData.drawFrame(var1, 65, 0, var9 + var19, var10);
      }

      var1.setClip(var14, var15, var16, var17);
   }

   /**
    * Reads resource 37 in one pass: per block four ints, then a part count and for each part three
    * ints and a byte.
    */
   private void loadBlocks() {
      try {
         InputStream var1 = this.resourceBank.openStream(37);
         DataInputStream var2 = new DataInputStream(var1);
         byte var3 = var2.readByte();
         int[][] var4 = new int[var3][4];
         int[][][] var5 = new int[var3][][];

         for(byte var6 = 0; var6 < var3; ++var6) {
            var4[var6][0] = var2.readInt();
            var4[var6][1] = var2.readInt();
            var4[var6][2] = var2.readInt();
            var4[var6][3] = var2.readInt();
            byte var7 = var2.readByte();
            var5[var6] = new int[var7][4];

            for(byte var8 = 0; var8 < var7; ++var8) {
               var5[var6][var8][0] = var2.readInt();
               var5[var6][var8][1] = var2.readInt();
               var5[var6][var8][2] = var2.readInt();
               var5[var6][var8][3] = var2.readByte();
            }
         }

         var2.close();
         this.cornerData = var4;
         this.partTable = var5;
      } catch (IOException var9) {
      }

   }

   public final int[] getCornerData(int var1) {
      return this.cornerData[var1];
   }

   public final int[][] getPartTable(int var1) {
      return this.partTable[var1];
   }

   /**
    * Reads resource 4 twice, once for the car count (an unsigned byte, so up to 255) and once for
    * the cars, then stores all arrays at the end. An exception leaves every car table unset.
    */
   private void loadCars() {
      try {
         InputStream var1 = this.resourceBank.openStream(4);
         DataInputStream var2 = new DataInputStream(var1);
         int var3 = var2.readUnsignedByte();
         var2.close();
         System.gc();
         short[] var4 = new short[var3];
         short[] var5 = new short[var3];
         short[] var6 = new short[var3];
         short[] var7 = new short[var3];
         short[] var8 = new short[var3];
         short[] var9 = new short[var3];
         short[] var10 = new short[var3];
         short[] var11 = new short[var3];
         int[] var12 = new int[var3];
         int[] var13 = new int[var3];
         int[] var14 = new int[var3];
         int[][] var15 = new int[var3][];
         int[] var16 = new int[var3];
         int[] var17 = new int[var3];
         int[] var18 = new int[var3];
         int[] var19 = new int[var3];
         int[] var20 = new int[var3];
         int[] var21 = new int[var3];
         int[] var22 = new int[var3];
         int[] var23 = new int[var3];
         int[] var24 = new int[var3];
         int[] var25 = new int[var3];
         int[] var26 = new int[var3];
         int[] var27 = new int[var3];
         int[] var28 = new int[var3];
         int[] var29 = new int[var3];
         int[] var30 = new int[var3];
         int[] var31 = new int[var3];
         int[] var32 = new int[var3];
         int[] var33 = new int[var3];
         int[] var34 = new int[var3];
         int[] var35 = new int[var3];
         int[] var36 = new int[var3];
         int[] var37 = new int[var3];
         int[] var38 = new int[var3];
         int[] var39 = new int[var3];
         int[] var40 = new int[var3];
         byte[] var41 = new byte[var3];
         int[][] var42 = new int[var3][];
         int[][] var43 = new int[var3][];
         int[][] var44 = new int[var3][];
         InputStream var45 = this.resourceBank.openStream(4);
         DataInputStream var46 = new DataInputStream(var45);
         int var47 = var46.readUnsignedByte();

         // Per car: eight coded unsigned bytes, three ints (price, upgrade factor, flags), a
         // four-int bounding box, 23 ints of placement and camera data, then a frame count with
         // two ints per frame.
         for(int var48 = 0; var48 < var47; ++var48) {
            var4[var48] = CodeTable.codeTable[var46.readUnsignedByte()];
            var5[var48] = CodeTable.codeTable[var46.readUnsignedByte()];
            var6[var48] = CodeTable.codeTable[var46.readUnsignedByte()];
            var7[var48] = CodeTable.codeTable[var46.readUnsignedByte()];
            var8[var48] = CodeTable.codeTable[var46.readUnsignedByte()];
            var9[var48] = CodeTable.codeTable[var46.readUnsignedByte()];
            var10[var48] = CodeTable.codeTable[var46.readUnsignedByte()];
            var11[var48] = CodeTable.codeTable[var46.readUnsignedByte()];
            var12[var48] = var46.readInt();
            var13[var48] = var46.readInt();
            var14[var48] = var46.readInt();
            int[] var49 = new int[4];

            for(int var50 = 0; var50 < 4; ++var50) {
               var49[var50] = var46.readInt();
            }

            var15[var48] = var49;
            // Height is box[3] - box[1] and width is box[2] - box[0].
            var16[var48] = var49[3] - var49[1];
            var17[var48] = var49[2] - var49[0];
            var18[var48] = var46.readInt();
            var19[var48] = var46.readInt();
            var20[var48] = var46.readInt();
            var21[var48] = var46.readInt();
            var22[var48] = var46.readInt();
            var23[var48] = var46.readInt();
            var24[var48] = var46.readInt();
            var25[var48] = var46.readInt();
            var26[var48] = var46.readInt();
            var27[var48] = var46.readInt();
            var28[var48] = var46.readInt();
            var29[var48] = var46.readInt();
            var30[var48] = var46.readInt();
            var31[var48] = var46.readInt();
            var32[var48] = var46.readInt();
            var33[var48] = var46.readInt();
            var34[var48] = var46.readInt();
            var35[var48] = var46.readInt();
            var36[var48] = var46.readInt();
            var37[var48] = var46.readInt();
            var38[var48] = var46.readInt();
            var39[var48] = var46.readInt();
            var40[var48] = var46.readInt();
            byte var51 = var46.readByte();
            var41[var48] = var51;
            var42[var48] = new int[var51];
            var43[var48] = new int[var51];
            var44[var48] = new int[var51];

            for(int var52 = 0; var52 < var51; ++var52) {
               var42[var48][var52] = var46.readInt();
               var44[var48][var52] = var46.readInt();
               // Frame 0's scale is 0; each later scale is FixedMath.mul of the previous frame's
               // value by 54591.
               if (var52 == 0) {
                  var43[var48][var52] = 0;
               } else {
                  var43[var48][var52] = FixedMath.mul(var44[var48][var52 - 1], 54591);
               }
            }
         }

         var46.close();
         this.carIds = var4;
         this.trackIds = var5;
         this.kindIds = var6;
         this.slotIds = var7;
         this.spriteIds = var8;
         this.iconIds = var9;
         this.labelIds = var10;
         this.sideIds = var11;
         this.segmentLengths = var12;
         this.segmentScales = var13;
         this.segmentFlags = var14;
         this.segmentPoints = var15;
         this.boundHeights = var16;
         this.boundWidths = var17;
         this.baseDistances = var18;
         this.wheelPosX = var19;
         this.wheelPosY = var20;
         this.wheelPosZ = var21;
         this.wheelAngle = var22;
         this.wheelSteer = var23;
         this.wheelSpin = var24;
         this.rearPartX = var25;
         this.rearPartY = var26;
         this.rearPartZ = var27;
         this.frontPartX = var28;
         this.frontPartY = var29;
         this.frontPartZ = var30;
         this.midPartX = var31;
         this.midPartY = var32;
         this.midPartZ = var33;
         this.cameraXTable = var34;
         this.cameraYTable = var35;
         this.cameraZTable = var36;
         this.cameraAngleTable = var37;
         this.cameraPitchTable = var38;
         this.cameraDistTable = var39;
         this.cameraHeightTable = var40;
         this.trackKinds = var41;
         this.frameOffsets = var42;
         this.frameScales = var43;
         this.frameValues = var44;
      } catch (Exception var53) {
      }

   }

   public final int getCarCount() {
      return this.trackIds.length;
   }

   public final short getCarNameId(int var1) {
      return this.trackIds[var1];
   }

   public final short getTrackSide(int var1) {
      return this.kindIds[var1];
   }

   /**
    * Finds a cell of event group var1 of one of two kinds chosen by group. A coin flip sets which
    * kind is tried first and the other is tried next. Returns the first matching cell index, or -1
    * if neither kind occurs.
    */
   public final int findCellIndex(int var1) {
      int var2;
      int var3;
      switch(var1) {
      case 0:
      case 2:
         var2 = 1;
         var3 = 1;
         break;
      case 1:
         var2 = 2;
         var3 = 4;
         break;
      case 3:
         var2 = 1;
         var3 = 2;
         break;
      default:
         var2 = 0;
         var3 = 0;
         break;
      }

      boolean var4 = this.randomRange(0, 99) < 50;
      byte[] var5 = this.cellKinds[var1];

      for(int var6 = 2; var6 > 0; --var6) {
         int var7;
         if (var4) {
            var7 = var2;
         } else {
            var7 = var3;
         }

         for(int var8 = 0; var8 < var5.length; ++var8) {
            if (var5[var8] == var7) {
               return var8;
            }
         }

         var4 = !var4;
      }

      return -1;
   }

   /**
    * Returns the car index whose id equals var1, or -1.
    */
   public final byte selectIndexOf(short var1) {
      int var3 = this.trackIds.length;

      for(byte var4 = 0; var4 != var3; ++var4) {
         if (this.trackIds[var4] == var1) {
            return var4;
         }
      }

      return -1;
   }

   public final int getCarPrice(int var1) {
      return this.segmentLengths[var1];
   }

   public final int getUpgradeFactor(int var1) {
      return this.segmentScales[var1];
   }

   public final int countFlagged() {
      int var2 = 0;

      for(int var3 = 0; var3 < this.segmentFlags.length; ++var3) {
         if (this.isFlagged(var3, 1)) {
            ++var2;
         }
      }

      return var2;
   }

   /**
    * Tests bit 0 of the car's flag word.
    */
   public final boolean isFlagged(int var1, int var2) {
      return (this.segmentFlags[var1] & 1) != 0;
   }

   public final short getSlotId(int var1) {
      return this.slotIds[var1];
   }

   public final short getSpriteIdAt(int var1) {
      return this.spriteIds[var1];
   }

   public final short getIconId(int var1) {
      return this.iconIds[var1];
   }

   public final short getLabelId(int var1) {
      return this.labelIds[var1];
   }

   public final short getSideId(int var1) {
      return this.sideIds[var1];
   }

   public final int countSide(int var1) {
      int var2 = 0;

      for(int var3 = 0; var3 < this.sideIds.length; ++var3) {
         if (this.sideIds[var3] == var1) {
            ++var2;
         }
      }

      return var2;
   }

   /**
    * Returns the car with side id var1 that is the var2-th such match (counting from 0), skipping
    * car var3. For sides [5, 3, 5, 5] with var1 = 5, var2 = 1 and var3 = 0, car 2 is match 0 and
    * car 3 is returned.
    */
   public final int findSideIndex(int var1, int var2, int var3) {
      int var4 = 0;

      for(int var5 = 0; var5 < this.sideIds.length; ++var5) {
         if (this.sideIds[var5] == var1 && var3 != var5 && var4++ == var2) {
            return var5;
         }
      }

      return -1;
   }

   public final int[] getSegmentPoints(int var1) {
      return this.segmentPoints[var1];
   }

   public final int getBoundWidth(int var1) {
      return this.boundWidths[var1];
   }

   public final int getBoundHeight(int var1) {
      return this.boundHeights[var1];
   }

   public final int getBaseDistance(int var1) {
      return this.baseDistances[var1];
   }

   public final int getWheelAngle(int var1) {
      return this.wheelAngle[var1];
   }

   public final int getWheelSpin(int var1) {
      return this.wheelSpin[var1];
   }

   public final int getCameraXAt(int var1) {
      return this.cameraXTable[var1];
   }

   public final int getCameraPitchAt(int var1) {
      return this.cameraPitchTable[var1];
   }

   public final int getCameraDistAt(int var1) {
      return this.cameraDistTable[var1];
   }

   public final int getCameraHeightAt(int var1) {
      return this.cameraHeightTable[var1];
   }

   public final byte getCurrentKind() {
      return this.trackKinds[this.currentIndex];
   }

   public final byte getKindAt(int var1) {
      return this.trackKinds[var1];
   }

   public final int getFrameOffset(int var1, byte var2) {
      return this.frameOffsets[var1][0];
   }

   public final int[] getFrameOffsets(int var1) {
      return this.frameOffsets[var1];
   }

   public final int[] getFrameScales(int var1) {
      return this.frameScales[var1];
   }

   public final int[] getFrameValues(int var1) {
      return this.frameValues[var1];
   }

   public final int getFrameValue(int var1, byte var2) {
      return this.frameValues[var1][var2];
   }

   /**
    * Reads resource 32 twice, first for the count and then for the vehicles: two coded shorts, a
    * type byte, a level short and a cost int each.
    */
   private void loadWheels() {
      try {
         InputStream var1 = this.resourceBank.openStream(32);
         DataInputStream var2 = new DataInputStream(var1);
         byte var3 = var2.readByte();
         var2.close();
         System.gc();
         this.vehicleIdsA = new short[var3];
         this.vehicleIdsB = new short[var3];
         this.vehicleTypes = new short[var3];
         this.vehicleLevels = new short[var3];
         this.vehicleCosts = new int[var3];
         InputStream var4 = this.resourceBank.openStream(32);
         DataInputStream var5 = new DataInputStream(var4);
         byte var6 = var5.readByte();

         for(int var7 = 0; var7 < var6; ++var7) {
            this.vehicleIdsA[var7] = Collidable.collisionCodes[var5.readShort()];
            this.vehicleIdsB[var7] = Collidable.collisionCodes[var5.readShort()];
            this.vehicleTypes[var7] = (short)var5.readByte();
            this.vehicleLevels[var7] = var5.readShort();
            this.vehicleCosts[var7] = var5.readInt();
         }
      } catch (Exception var8) {
      }

   }

   public final int getVehicleIdB(int var1) {
      return this.vehicleIdsB[var1];
   }

   public final int getVehicleType(int var1) {
      return this.vehicleTypes[var1];
   }

   public final int getVehicleLevel(int var1) {
      return this.vehicleLevels[var1];
   }

   public final int getVehicleCost(int var1) {
      return this.vehicleCosts[var1];
   }

   public final int getCurrentIndex() {
      return this.currentIndex;
   }

   public final void setCurrentIndex(int var1) {
      this.currentIndex = var1;
   }

   /**
    * Assembles car var1 from template nodes and returns a 25-slot array that the other scene
    * helpers index. Slots 5, 6, 2, 16-19 and 13-15 hold the body and optional parts under group 4.
    * The wheels sit in slots 8-11 under pivot groups 20-23 in group 7. var2, var3 and var9 are
    * required; a null optional part leaves its slots null.
    */
   public final SceneNode[] buildScene(int var1, SceneNode var2, SceneNode var3, SceneNode var4, SceneNode var5, SceneNode var6, SceneNode var7, SceneNode var8, SceneNode var9, boolean var10) {
      SceneNode[] var15 = new SceneNode[25];
      int var13 = this.baseDistances[var1];
      GroupNode var14 = new GroupNode();
      var15[0] = var14;
      GroupNode var16 = new GroupNode();
      var15[1] = var16;
      var14.addChild(var16);
      GroupNode var17 = new GroupNode();
      var15[3] = var17;
      GroupNode var19 = null;
      // With the wrapper, a copy of sprite 3 is scaled by 6704 and the car is hung under its node
      // 12 at scale 640000, and the base height is lowered by 42598.
      if (var10) {
         SceneNode var18 = this.resourceBank.getSpriteCopy(3);
         var15[24] = var18;
         var18.setScaleFixed(6704, 6704, 6704);
         GroupNode var20 = (GroupNode)var18.findById(12);
         var19 = (GroupNode)var18.findById(13);
         var16.addChild(var18);
         var20.addChild(var17);
         var17.setScaleFixed(640000, 640000, 640000);
         var13 -= 42598;
      } else {
         var16.addChild(var17);
      }

      GroupNode var21 = new GroupNode();
      var17.addChild(var21);
      var15[4] = var21;
      // The body and the wheel group are both raised by the car's base distance, so parts and
      // wheels share one ground height.
      var21.setTranslationFixed(0, var13, 0);
      SceneNode var22 = (SceneNode)var2.duplicate();
      var21.addChild(var22);
      var15[5] = var22;
      if (var4 != null) {
         SceneNode var23 = (SceneNode)var4.duplicate();
         var21.addChild(var23);
         var15[6] = var23;
      }

      if (var5 != null) {
         SceneNode var24 = (SceneNode)var5.duplicate();
         var21.addChild(var24);
         var15[2] = var24;
      }

      // Each part pair is a duplicate placed at +x and a copy of it at -x, making mirrored pairs
      // from one template.
      if (var6 != null) {
         GroupNode var25 = (GroupNode)var15[4];
         SceneNode var26 = (SceneNode)var6.duplicate();
         var15[16] = var26;
         var25.addChild(var26);
         var26.setTranslationFixed(this.frontPartX[var1], this.frontPartY[var1], this.frontPartZ[var1]);
         SceneNode var27 = (SceneNode)var26.duplicate();
         var15[17] = var27;
         var25.addChild(var27);
         var27.setTranslationFixed(-this.frontPartX[var1], this.frontPartY[var1], this.frontPartZ[var1]);
      }

      if (var7 != null) {
         GroupNode var28 = (GroupNode)var15[4];
         SceneNode var29 = (SceneNode)var7.duplicate();
         var15[18] = var29;
         var28.addChild(var29);
         var29.setTranslationFixed(this.rearPartX[var1], this.rearPartY[var1], this.rearPartZ[var1]);
         SceneNode var30 = (SceneNode)var29.duplicate();
         var15[19] = var30;
         var28.addChild(var30);
         var30.setTranslationFixed(-this.rearPartX[var1], this.rearPartY[var1], this.rearPartZ[var1]);
      }

      if (var8 != null) {
         GroupNode var31 = new GroupNode();
         ((GroupNode)var15[4]).addChild(var31);
         var15[13] = var31;
         SceneNode var32 = (SceneNode)var8.duplicate();
         var31.addChild(var32);
         var15[14] = var32;
         var32.setTranslationFixed(this.midPartX[var1], this.midPartY[var1], this.midPartZ[var1]);
         SceneNode var33 = (SceneNode)var32.duplicate();
         var31.addChild(var33);
         var15[15] = var33;
         var33.setTranslationFixed(-this.midPartX[var1], this.midPartY[var1], this.midPartZ[var1]);
      }

      GroupNode var34 = new GroupNode();
      var17.addChild(var34);
      var15[7] = var34;
      var34.setTranslationFixed(0, var13, 0);
      int var35 = this.wheelPosX[var1];
      int var36 = this.wheelPosY[var1];
      int var37 = this.wheelPosZ[var1];
      int var38 = this.wheelAngle[var1];
      int var39 = this.wheelSteer[var1];
      int var40 = this.wheelSpin[var1];
      SceneNode var41 = (SceneNode)var3.duplicate();
      var15[10] = var41;
      GroupNode var42 = new GroupNode();
      // Pivots at +x are turned by 11796480 (180 << 16) about the y axis, so one wheel model
      // serves both sides.
      applyRotation(var42, 11796480, 0, 65536, 0);
      var42.setTranslationFixed(var35, var36, var37);
      var15[23] = var42;
      var42.addChild(var41);
      var34.addChild(var42);
      SceneNode var43 = (SceneNode)var3.duplicate();
      var15[11] = var43;
      GroupNode var44 = new GroupNode();
      var44.setTranslationFixed(-var35, var36, var37);
      applyRotation(var44, 0, 0, 65536, 0);
      var15[22] = var44;
      var44.addChild(var43);
      var34.addChild(var44);
      SceneNode var45 = (SceneNode)var3.duplicate();
      var15[9] = var45;
      GroupNode var46 = new GroupNode();
      var46.setTranslationFixed(var38, var39, var40);
      applyRotation(var46, 11796480, 0, 65536, 0);
      var15[21] = var46;
      var46.addChild(var45);
      var34.addChild(var46);
      SceneNode var47 = (SceneNode)var3.duplicate();
      var15[8] = var47;
      GroupNode var48 = new GroupNode();
      var48.setTranslationFixed(-var38, var39, var40);
      applyRotation(var48, 0, 0, 65536, 0);
      var15[20] = var48;
      var48.addChild(var47);
      var34.addChild(var48);
      SceneNode var49 = (SceneNode)var9.duplicate();
      var15[12] = var49;
      // Slot 12 hangs under the wrapper's node 13 at the same scale as the body when the wrapper
      // is used, and otherwise directly under group 1.
      if (var10) {
         var19.addChild(var49);
         var49.setScaleFixed(640000, 640000, 640000);
      } else {
         var16.addChild(var49);
      }

      setCameraMode(0, var15);
      return var15;
   }

   /**
    * Turns the pivots in slots 22 and 23 about the y axis, keeping the 180 << 16 offset that the
    * +x pivot got in buildScene.
    */
   public static final void applyWheelRotation(int var0, SceneNode[] var1) {
      applyRotation(var1[22], var0, 0, 65536, 0);
      applyRotation(var1[23], var0 + 11796480, 0, 65536, 0);
   }

   /**
    * Spins all four wheels about the x axis. Wheels under the 180-turned pivots get the negated
    * angle, so both sides turn the same way in world space.
    */
   public static final void applyYaw(int var0, SceneNode[] var1) {
      applyRotation(var1[11], var0, 65536, 0, 0);
      applyRotation(var1[10], -var0, 65536, 0, 0);
      applyRotation(var1[8], var0, 65536, 0, 0);
      applyRotation(var1[9], -var0, 65536, 0, 0);
   }

   /**
    * Scales the part pairs in slots 18/19 by var0 and 16/17 by var1, skipping a pair whose first
    * slot is null.
    */
   public static final void applyRearTilt(int var0, int var1, SceneNode[] var2) {
      Transform var5;
      if ((var5 = var2[18]) != null) {
         Transform var3 = var2[19];
         var5.setScaleFixed(var0, var0, var0);
         var3.setScaleFixed(var0, var0, var0);
      }

      Transform var6;
      if ((var6 = var2[16]) != null) {
         Transform var4 = var2[17];
         var6.setScaleFixed(var1, var1, var1);
         var4.setScaleFixed(var1, var1, var1);
      }

   }

   /**
    * Visibility sets: mode 0 shows body, slot 12 and wheels; mode 1 hides the wheels; mode 2 shows
    * only slot 2; mode 3 hides all of them. Other modes change nothing. Slot 6 always follows the
    * body's visibility.
    */
   public static final void setCameraMode(int var0, SceneNode[] var1) {
      SceneNode var7 = var1[5];
      SceneNode var8 = var1[6];
      SceneNode var9 = var1[12];
      SceneNode var10 = var1[7];
      SceneNode var11 = var1[2];
      switch(var0) {
      case 0:
         var7.setVisible(true);
         var9.setVisible(true);
         var10.setVisible(true);
         if (var11 != null) {
            var11.setVisible(false);
         }
         break;
      case 1:
         var7.setVisible(true);
         var9.setVisible(true);
         var10.setVisible(false);
         if (var11 != null) {
            var11.setVisible(false);
         }
         break;
      case 2:
         var7.setVisible(false);
         var9.setVisible(false);
         var10.setVisible(false);
         if (var11 != null) {
            var11.setVisible(true);
         }
         break;
      case 3:
         var7.setVisible(false);
         var9.setVisible(false);
         var10.setVisible(false);
         if (var11 != null) {
            var11.setVisible(false);
         }
         break;
      default:
         break;
      }

      if (var8 != null) {
         var8.setVisible(var7.isVisible());
      }

   }

   /**
    * Reads resource 16 twice, first for the group count and then for the groups. Each group has a
    * coded id, an int and a size; each cell has the fields below, one skipped short, up to five
    * event lists and a list of coded triggers.
    */
   private void loadSounds() {
      try {
         InputStream var1 = this.resourceBank.openStream(16);
         DataInputStream var2 = new DataInputStream(var1);
         byte var3 = var2.readByte();
         this.groupCount = var3;
         var2.close();
         System.gc();
         this.groupIds = new short[var3];
         this.groupFlags = new int[var3];
         this.groupSizes = new byte[var3];
         this.cellKinds = new byte[var3][];
         this.cellColors = new byte[var3][];
         this.cellMarks = new byte[var3][];
         this.cellValues = new int[var3][];
         this.cellOffsets = new short[var3][];
         this.cellDelays = new int[var3][];
         this.cellWeights = new int[var3][];
         this.cellTimes = new int[var3][];
         this.cellFlagsA = new byte[var3][];
         this.cellFlagsB = new byte[var3][];
         this.cellTriggers = new int[var3][][];
         this.cellEvents = new short[var3][][][][];
         InputStream var4 = this.resourceBank.openStream(16);
         DataInputStream var5 = new DataInputStream(var4);
         var5.readByte();

         for(int var7 = 0; var7 < var3; ++var7) {
            this.groupIds[var7] = LookupTables.ctrlCodes[var5.readByte()];
            this.groupFlags[var7] = var5.readInt();
            byte var8 = var5.readByte();
            this.groupSizes[var7] = var8;
            this.cellKinds[var7] = new byte[var8];
            this.cellColors[var7] = new byte[var8];
            this.cellMarks[var7] = new byte[var8];
            this.cellValues[var7] = new int[var8];
            this.cellOffsets[var7] = new short[var8];
            this.cellDelays[var7] = new int[var8];
            this.cellWeights[var7] = new int[var8];
            this.cellTimes[var7] = new int[var8];
            this.cellFlagsA[var7] = new byte[var8];
            this.cellFlagsB[var7] = new byte[var8];
            this.cellTriggers[var7] = new int[var8][];
            this.cellEvents[var7] = new short[var8][][][];

            for(int var9 = 0; var9 < var8; ++var9) {
               this.cellKinds[var7][var9] = var5.readByte();
               this.cellColors[var7][var9] = (byte)LookupTables.ctrlCodes[var5.readByte()];
               this.cellMarks[var7][var9] = var5.readByte();
               this.cellValues[var7][var9] = var5.readInt();
               var5.readShort();
               this.cellOffsets[var7][var9] = var5.readShort();
               this.cellDelays[var7][var9] = var5.readInt();
               this.cellWeights[var7][var9] = var5.readInt();
               this.cellTimes[var7][var9] = var5.readInt();
               this.cellFlagsA[var7][var9] = var5.readByte();
               this.cellFlagsB[var7][var9] = var5.readByte();
               this.cellEvents[var7][var9] = new short[5][][];
               byte var10 = var5.readByte();

               // Each event list names its slot (0 to 4) in cellEvents and holds pairs of coded
               // shorts; slots that are not listed stay null.
               for(int var11 = 0; var11 < var10; ++var11) {
                  byte var12 = var5.readByte();
                  byte var13 = var5.readByte();
                  this.cellEvents[var7][var9][var12] = new short[var13][];

                  for(int var14 = 0; var14 < var13; ++var14) {
                     this.cellEvents[var7][var9][var12][var14] = new short[2];
                     this.cellEvents[var7][var9][var12][var14][0] = LookupTables.symbolCodes[var5.readByte()];
                     this.cellEvents[var7][var9][var12][var14][1] = LookupTables.glyphCodes[var5.readByte()];
                  }
               }

               byte var16 = var5.readByte();
               this.cellTriggers[var7][var9] = new int[var16];

               for(int var15 = 0; var15 < var16; ++var15) {
                  this.cellTriggers[var7][var9][var15] = LookupTables.indexMap[var5.readByte()];
               }
            }
         }
      } catch (Exception var17) {
      }

   }

   public final byte getGroupCount() {
      return this.groupCount;
   }

   public final byte getLastGroupIndex() {
      return (byte)(this.groupCount - 1);
   }

   public final short getGroupId(int var1) {
      return this.groupIds[var1];
   }

   public final byte getGroupSize(int var1) {
      return this.groupSizes[var1];
   }

   public final byte getCellKind(int var1, int var2) {
      return this.cellKinds[var1][var2];
   }

   /**
    * Maps 0 to 7 to fixed ids; any other value gives 2.
    */
   public static short shapeIdOf(int var0) {
      switch(var0) {
      case 0:
         return 168;
      case 1:
         return 169;
      case 2:
         return 175;
      case 3:
         return 170;
      case 4:
         return 171;
      case 5:
         return 174;
      case 6:
         return 173;
      case 7:
         return 172;
      default:
         return 2;
      }
   }

   public final byte getCellColor(int var1, int var2) {
      return this.cellColors[var1][var2];
   }

   public final byte getCellMark(int var1, int var2) {
      return this.cellMarks[var1][var2];
   }

   /**
    * A completed cell's value is scaled through FixedMath.mul by 16384; an uncompleted cell
    * returns the stored value.
    */
   public final int getCellValue(int var1, int var2) {
      return completedFlags[var1][var2] ? FixedMath.mul(this.cellValues[var1][var2], 16384) : this.cellValues[var1][var2];
   }

   public final short getCellOffset(int var1, int var2) {
      return this.cellOffsets[var1][var2];
   }

   /**
    * These read the cell chosen by the last setPose call.
    */
   public final byte getCurrentCellKind() {
      return this.getCellKind(this.animIndex, this.frameIndex);
   }

   public final short getCurrentCellOffset() {
      return this.cellOffsets[this.animIndex][this.frameIndex];
   }

   public final int getCurrentDelay() {
      return this.cellDelays[this.animIndex][this.frameIndex];
   }

   public final int getCurrentWeight() {
      return this.cellWeights[this.animIndex][this.frameIndex];
   }

   public final int getCurrentTime() {
      return this.cellTimes[this.animIndex][this.frameIndex];
   }

   public final int getCurrentFlagA() {
      return this.cellFlagsA[this.animIndex][this.frameIndex];
   }

   public final int getCurrentFlagB() {
      return this.cellFlagsB[this.animIndex][this.frameIndex];
   }

   public final int[] getCurrentTriggers() {
      return this.cellTriggers[this.animIndex][this.frameIndex];
   }

   public final short[][][] getCurrentEvents() {
      return this.cellEvents[this.animIndex][this.frameIndex];
   }

   /**
    * Sets the race pose for the current car: mode, event group and cell, camera values from the
    * car tables, and per-frame arrays. Angles and offsets are copied so scaling leaves the tables
    * untouched, while the scales array is shared.
    */
   public final void setPose(int var1, int var2, int var3) {
      this.poseMode = var1;
      this.animIndex = (byte)var2;
      this.frameIndex = (byte)var3;
      this.cameraX = this.cameraXTable[this.currentIndex];
      this.cameraY = this.cameraYTable[this.currentIndex];
      this.cameraZ = this.cameraZTable[this.currentIndex];
      this.cameraAngle = this.cameraAngleTable[this.currentIndex];
      this.cameraPitch = this.cameraPitchTable[this.currentIndex];
      this.cameraDistance = this.cameraDistTable[this.currentIndex];
      this.cameraHeight = this.cameraHeightTable[this.currentIndex];
      this.poseAngles = copyInts(this.frameOffsets[this.currentIndex]);
      this.poseScales = this.frameScales[this.currentIndex];
      this.poseOffsets = copyInts(this.frameValues[this.currentIndex]);
      this.scaleFixed = 65536;
      // In mode 3 the upgrade levels apply: category 2 scales cameraX, category 1 the first
      // getCurrentKind angles, category 0 the offsets, and category 3 sets scaleFixed.
      if (this.isSplitMode()) {
         this.cameraX = FixedMath.mul(this.cameraX, this.getPoseValue(2));
         int var7 = this.getPoseValue(1);
         int var9 = this.getPoseValue(0);
         byte var8 = this.getCurrentKind();

         for(int var10 = 0; var10 < var8; ++var10) {
            this.poseAngles[var10] = FixedMath.mul(this.poseAngles[var10], var7);
            this.poseOffsets[var10] = FixedMath.mul(this.poseOffsets[var10], var9);
         }

         this.scaleFixed = this.getPoseValue(3);
      } else {
         // Other modes ignore upgrades; scaleFixed is the level-1 value of category 3.
         this.scaleFixed = getPoseScaleAt(3, 1);
      }
   }

   public final int getCameraX() {
      return this.cameraX;
   }

   public final int getCameraY() {
      return this.cameraY;
   }

   public final int getCameraZ() {
      return this.cameraZ;
   }

   public final int getCameraAngle() {
      return this.cameraAngle;
   }

   public final int getCameraPitch() {
      return this.cameraPitch;
   }

   public final int getCameraDistance() {
      return this.cameraDistance;
   }

   public final int getCameraHeight() {
      return this.cameraHeight;
   }

   public final int getDuration() {
      return levelTable[this.currentIndex][3];
   }

   public final int getCameraFov() {
      return this.scaleFixed;
   }

   public final boolean isLooped() {
      return levelTable[this.currentIndex][4] != 0;
   }

   public final int[] getPoseAngles() {
      return this.poseAngles;
   }

   public final int[] getPoseScales() {
      return this.poseScales;
   }

   public final int[] getPoseOffsets() {
      return this.poseOffsets;
   }

   private int getPoseValue(int var1) {
      return this.getPoseValueAt(var1, this.currentIndex);
   }

   /**
    * Gives the multiplier for category var1 at car var2's level: level 0 gives 65536, and level n
    * gives gearRatios[var1][n - 1], so level 2 in category 1 reads gearRatios[1][1].
    */
   public final int getPoseValueAt(int var1, int var2) {
      return getPoseScaleAt(var1, levelTable[var2][var1]);
   }

   public static int getPoseScaleAt(int var0, int var1) {
      return var1 > 0 ? gearRatios[var0][var1 - 1] : 65536;
   }

   public final boolean isSplitMode() {
      return this.poseMode == 3;
   }

   public final boolean isZeroMode() {
      return this.poseMode == 0;
   }

   /**
    * In mode 3 the mode is the current cell's kind; otherwise it is poseMode.
    */
   public final int getRaceMode() {
      return this.isSplitMode() ? this.getCurrentCellKind() : this.poseMode;
   }

   public final byte getAnimIndex() {
      return this.animIndex;
   }

   public final byte getFrameIndex() {
      return this.frameIndex;
   }

   public static void rotateMatrix(FixedMatrix var0, int var1, int var2, int var3, int var4) {
      var0.rotate(var1, var2, var3, var4);
   }

   public static void applyTranslate(FixedMatrix var0, int var1, int var2, int var3) {
      var0.translate(var1, var2, var3);
   }

   public static void applyScale(FixedMatrix var0, int var1, int var2, int var3) {
      var0.scale(var1, var2, var3);
   }

   public static void applyFixed(FixedMatrix var0, int[] var1) {
      var0.transformFixed(var1);
   }

   public static void applyUniformScale(Transform var0, int var1) {
      var0.setScaleFixed(var1, var1, var1);
   }

   public static void applyRotation(Transform var0, int var1, int var2, int var3, int var4) {
      var0.setRotation(var1, var2, var3, 0);
   }

   public static void applyTranslation(Transform var0, int var1, int var2, int var3) {
      var0.setTranslationFixed(var1, var2, var3);
   }

   /**
    * Takes 16.16 values (multiplying by 1.5258789E-5 divides by 65536), checks that the field of
    * view is between 0 and 180 and the rest positive, and stores them with projection mode 50, the
    * perspective case in applyProjection.
    */
   public static void setProjection(Camera var0, int var1, int var2, int var3, int var4) {
      float var5 = (float)var4 * 1.5258789E-5F;
      float var6 = (float)var3 * 1.5258789E-5F;
      float var7 = (float)var2 * 1.5258789E-5F;
      float var8 = (float)var1 * 1.5258789E-5F;
      if (var8 <= 0.0F) {
         throw new IllegalArgumentException("fovy <= 0");
      } else if (var8 >= 180.0F) {
         throw new IllegalArgumentException("fovy >= 180");
      } else if (var7 <= 0.0F) {
         throw new IllegalArgumentException("aspectRatio <= 0");
      } else if (var6 <= 0.0F) {
         throw new IllegalArgumentException("near <= 0");
      } else if (var5 <= 0.0F) {
         throw new IllegalArgumentException("far <= 0");
      } else {
         var0.fieldOfView = var8;
         var0.aspectRatio = var7;
         var0.minimum = var6;
         var0.maximum = var5;
         var0.projection = 50;
         var0.enabled = false;
         var0.values = null;
         var0.matrixValues = new int[16];
      }
   }

   /**
    * Transforms the 16.16 point var2 in place from var0's space into var1's through the shared
    * tmpMatrixA.
    */
   public static void transformFrom(SceneNode var0, SceneNode var1, int[] var2) {
      FixedMatrix var3 = tmpMatrixA;
      var0.walkTo(var1, var3);
      var3.transformFixed(var2);
   }

   /**
    * Sets var1 as the texture of every mesh under var0 by walking groups. A missing appearance or
    * texture is created only when var1 is non-null (with blending 228); a null var1 removes an
    * existing texture.
    */
   public static void setAppearance(SceneNode var0, EmptyObject3D var1) {
      if (var0 instanceof Mesh) {
         Mesh var4 = (Mesh)var0;
         TargetHolder var3;
         if ((var3 = var4.getAppearance(0)) == null && var1 != null) {
            var3 = new TargetHolder();
            var4.setAppearance(0, var3);
         }

         if (var3 != null) {
            BlendedTexture var2;
            if ((var2 = var3.target) == null) {
               if (var1 != null) {
                  BlendedTexture var5 = new BlendedTexture(var1);
                  var5.setBlending(228);
                  var3.target = var5;
               }
            } else if (var1 == null) {
               var3.target = null;
            } else {
               var2.setImage(var1);
            }
         }

      } else if (var0 instanceof GroupNode) {
         GroupNode var6 = (GroupNode)var0;
         int var7 = var6.getChildCount();

         for(int var8 = 0; var8 < var7; ++var8) {
            setAppearance(var6.getChild(var8), var1);
         }

      }
   }

   /**
    * Returns the texture image of var0, or of the first mesh found under it depth-first, or null.
    */
   public static EmptyObject3D getAppearance(SceneNode var0) {
      if (var0 instanceof Mesh) {
         Mesh var3 = (Mesh)var0;
         TargetHolder var1;
         BlendedTexture var2;
         if ((var1 = var3.getAppearance(0)) != null && (var2 = var1.target) != null) {
            return var2.image;
         }
      } else if (var0 instanceof GroupNode) {
         GroupNode var5 = (GroupNode)var0;
         int var6 = var5.getChildCount();

         for(int var7 = 0; var7 < var6; ++var7) {
            EmptyObject3D var9;
            if ((var9 = getAppearance(var5.getChild(var7))) != null) {
               return var9;
            }
         }
      }

      return null;
   }

   /**
    * Detaches var0 from its parent group if it has one and returns it.
    */
   public static SceneNode toSprite(SceneNode var0) {
      if (var0 != null && var0.getParent() != null) {
         ((GroupNode)var0.getParent()).removeChild(var0);
      }

      return var0;
   }

   /**
    * Builds a view matrix for an eye at (var1, var2, var3) looking at (var4, var5, var6), all
    * 16.16. The rows are the side, up and negated forward vectors, then the eye is translated
    * away.
    */
   public static void lookAt(FixedMatrix var0, int var1, int var2, int var3, int var4, int var5, int var6) {
      if (var0 == null) {
         return;
      }

      float var7 = (float)var1 * 1.5258789E-5F;
      float var8 = (float)var2 * 1.5258789E-5F;
      float var9 = (float)var3 * 1.5258789E-5F;
      float var10 = (float)(var4 - var1) * 1.5258789E-5F;
      float var11 = (float)(var5 - var2) * 1.5258789E-5F;
      float var12 = (float)(var6 - var3) * 1.5258789E-5F;
      // Equal eye and target give a zero length and a non-finite scale here.
      float var13 = 1.0F / (float)Math.sqrt((double)(var10 * var10 + var11 * var11 + var12 * var12));
      float var14 = var10 * var13;
      float var15 = var11 * var13;
      float var16 = var12 * var13;
      // The side vector is forward crossed with the y axis, (-dz, 0, dx), normalized; looking
      // straight up or down makes it zero.
      float var17 = -var16;
      float var18 = var14;
      float var19 = 1.0F / (float)Math.sqrt((double)(var17 * var17 + var18 * var18));
      float var20 = var17 * var19;
      float var21 = var18 * var19;
      float var22 = -(var21 * var15);
      float var23 = var21 * var14 - var20 * var16;
      float var24 = var20 * var15;
      int[] var25 = matrixBuf;
      var25[0] = FixedMath.toFixed(var20);
      var25[1] = 0;
      var25[2] = FixedMath.toFixed(var21);
      var25[3] = 0;
      var25[4] = FixedMath.toFixed(var22);
      var25[5] = FixedMath.toFixed(var23);
      var25[6] = FixedMath.toFixed(var24);
      var25[7] = 0;
      var25[8] = FixedMath.toFixed(-var14);
      var25[9] = FixedMath.toFixed(-var15);
      var25[10] = FixedMath.toFixed(-var16);
      var25[11] = 0;
      var25[12] = 0;
      var25[13] = 0;
      var25[14] = 0;
      var25[15] = 65536;
      var0.setFixed(var25);
      var0.translate(FixedMath.toFixed(-var7), FixedMath.toFixed(-var8), FixedMath.toFixed(-var9));
   }

   /**
    * When var2 is non-null, rebuilds the camera's projection from its stored fields into
    * camera.transform and copies it into var2. In every case var2 is then multiplied by var1 with
    * its y and z flipped. Mode 48 needs a transform already built, 49 is orthographic and 50
    * perspective; others throw.
    */
   public static void applyProjection(Camera var0, FixedMatrix var1, FixedMatrix var2) {
      if (var2 != null) {
         switch(var0.projection) {
         case 48:
            if (!var0.enabled) {
               throw new IllegalStateException("the generic transform is not valid");
            }
            break;
         case 49:
            float var26 = var0.fieldOfView;
            float var7 = var0.aspectRatio * var26;
            float var8 = var0.maximum - var0.minimum;
            if (var0.minimum == var0.maximum) {
               throw new ArithmeticException("near == far");
            }

            if (var0.aspectRatio == 0.0F) {
               throw new ArithmeticException("aspectRatio == 0");
            }

            if (var26 == 0.0F) {
               throw new ArithmeticException("h == 0");
            }

            if (var7 == 0.0F) {
               throw new ArithmeticException("w == 0");
            }

            float[] var24 = new float[16];

            for(int var12 = 15; var12 >= 0; --var12) {
               var24[var12] = 0.0F;
            }

            var24[0] = 2.0F / var7;
            var24[5] = 2.0F / var26;
            var24[10] = -2.0F / var8;
            var24[11] = -(var0.minimum + var0.maximum) / var8;
            var24[15] = 1.0F;
            var0.transform.setFloats(var24);
            break;
         case 50:
            // Perspective in 16.16: h = tan(fov / 2) (0.008726646 is pi / 360) and w = aspect * h.
            // For fov 60, h is about 0.577 and entry 5 is about 65536 / 0.577 = 113512. Entry 14
            // is -65536 so w takes -z.
            float var14 = (float)Math.tan((double)(var0.fieldOfView * 0.008726646F));
            float var15 = var0.aspectRatio * var14;
            float var16 = var0.maximum - var0.minimum;
            if (var0.minimum == var0.maximum) {
               throw new ArithmeticException("near == far");
            }

            if (var0.aspectRatio == 0.0F) {
               throw new ArithmeticException("aspectRatio == 0");
            }

            if (var14 == 0.0F) {
               throw new ArithmeticException("h == 0");
            }

            if (var15 == 0.0F) {
               throw new ArithmeticException("w == 0");
            }

            int var17 = (int)(65536.0F / var15);
            int var18 = (int)(65536.0F / var14);
            int var19 = -((int)(65536.0F * (var0.minimum + var0.maximum) / var16));
            int var20 = -((int)(65536.0F * (2.0F * var0.minimum * var0.maximum) / var16));
            int[] var21 = var0.matrixValues;

            for(int var22 = 15; var22 >= 0; --var22) {
               var21[var22] = 0;
            }

            var21[0] = var17;
            var21[5] = var18;
            var21[10] = var19;
            var21[11] = var20;
            var21[14] = -65536;
            var0.transform.setFixed(var21);
            break;
         default:
            throw new IllegalStateException("Unknown projection mode");
         }

         var0.enabled = true;
         var2.set(var0.transform);
      }

      FixedMatrix var23 = tmpMatrixB;
      var23.set(var1);
      var23.flipYAndZ();
      var2.multiply(var23);
   }

   /**
    * Projects the 16.16 point var1 through var4 to pixels on a var2 by var3 screen. Coordinates
    * are divided by -1.5w, scaled by 0.6 and centered: 0.5 on a 176 px width gives 0.5 * 0.6 * 176
    * + 88 = 140. Points with -1.5w not above 0 get Integer.MAX_VALUE in both outputs.
    */
   public static void projectPoint(int[] var0, int[] var1, int var2, int var3, FixedMatrix var4) {
      float[] var10 = tmpVector;
      var10[0] = (float)var1[0] * 1.5258789E-5F;
      var10[1] = (float)var1[1] * 1.5258789E-5F;
      var10[2] = (float)var1[2] * 1.5258789E-5F;
      var10[3] = 1.0F;
      var4.transformVectors(var10);
      float var12 = var10[3] * 1.5F;
      float var13 = -var12;
      if (var13 > 0.0F) {
         float var14 = 1.0F / var13;
         float var15 = var10[0] * var14;
         float var16 = var10[1] * var14;
         float var17 = var15 * 0.6F;
         float var18 = var16 * 0.6F;
         var0[0] = (int)(var17 * (float)var2 + (float)(var2 >> 1));
         var0[1] = (int)(var18 * (float)var3 + (float)(var3 >> 1));
      } else {
         var0[0] = Integer.MAX_VALUE;
         var0[1] = Integer.MAX_VALUE;
      }

   }

   /**
    * Sorts id var1 into a category: fixed id lists give 16, 3 or 4; a car side id gives 1; an id
    * equal to a group derived from bits 8 to 15 of a car's slot id gives 2; anything else gives 5.
    */
   public final int classifyKind(int var1) {
      if (var1 == 40 || var1 == 45 || var1 == 11 || var1 == 17 || var1 == 33 || var1 == 36 || var1 == 3) {
         return 16;
      } else if (var1 == 46 || var1 == 48 || var1 == 49 || var1 == 47) {
         return 3;
      } else if (var1 != 15 && var1 != 34 && var1 != 22 && var1 != 38) {
         if (indexOfShortFrom(var1, this.sideIds, 0) != -1) {
            return 1;
         } else {
            for(int var22 = 0; var22 < this.slotIds.length; ++var22) {
               short var3 = this.slotIds[var22];
               if (KeyTableB.modelGroupIds[var3 >> 8 & 255] == var1) {
                  return 2;
               }
            }

            return 5;
         }
      } else {
         return 4;
      }
   }

   /**
    * List layout: [0] entry count, [2] availability bits, [3] marked bits, [4] locked bits, [5]
    * selected index, [6] scroll offset, [7] visible rows, and entry ids from [8]. Room is made for
    * var0 entries; the flag words are shorts, so only entries 0 to 15 can carry flags.
    */
   public static short[] newTrackArray(int var0) {
      short[] var1 = new short[var0 + 8];
      return var1;
   }

   public static void resetTrack(short[] var0, int var1) {
      var0[1] = -1;
      var0[0] = 0;
      var0[5] = 0;
      var0[6] = 0;
      var0[7] = 0;
      var0[2] = 0;
      var0[4] = 0;
   }

   public static void initTrack(short[] var0, int var1) {
      addTrackEntry(var0, var1, false, false);
   }

   /**
    * Appends id var1 at the next entry and sets or clears its availability bit; a marked state is
    * recorded only for an available entry. There is no capacity check.
    */
   public static void addTrackEntry(short[] var0, int var1, boolean var2, boolean var3) {
      short var4 = var0[0];
      var0[var4 + 8] = (short)var1;
      if (var2) {
         var0[2] |= 1 << var4;
         setMarked(var0, var4, var3);
      } else {
         var0[2] &= 65535 ^ 1 << var4;
      }

      ++var0[0];
   }

   public static short getEntryCount(short[] var0) {
      return var0[0];
   }

   public static short getTrackLimit(short[] var0) {
      return var0[7];
   }

   /**
    * Widest entry label in font 3; when any entry is available, adds the wider of texts 65 and 66
    * plus 5 px for the mark column.
    */
   public static int computeMaxWidth(int var0, short[] var1) {
      GameScreen var2 = instance;
      int var3 = var2.measureText(65, 3);
      int var4 = var2.measureText(66, 3);
      int var5;
      if (var3 > var4) {
         var5 = var3;
      } else {
         var5 = var4;
      }

      int var6 = var5 + 5;
      int var7 = 0;

      for(int var8 = var1[0] - 1; var8 >= 0; --var8) {
         int var9;
         if ((var9 = var2.measureText(var1[var8 + 8], 3)) > var7) {
            var7 = var9;
         }
      }

      if (var1[2] != 0) {
         var7 += var6;
      }

      return var7;
   }

   public static short getTrackSelected(short[] var0) {
      return var0[5];
   }

   public static short getSelectedId(short[] var0) {
      return var0[8 + var0[5]];
   }

   public static void setSelected(short[] var0, short var1) {
      var0[5] = var1;
   }

   public static void setLimit(short[] var0, int var1) {
      var0[7] = (short)var1;
   }

   public static void setOffset(short[] var0, short var1) {
      var0[6] = var1;
   }

   /**
    * Selects the last entry with id var1, or entry 0 if none has it.
    */
   public static void selectId(short[] var0, short var1) {
      for(int var4 = var0[0] - 1; var4 >= 0; --var4) {
         if (var0[var4 + 8] == var1) {
            var0[5] = (short)var4;
            return;
         }
      }

      var0[5] = 0;
   }

   /**
    * Moves the selection forward with wraparound and scrolls just enough to keep it among the
    * visible rows. With 10 entries and 4 visible from offset 0, going from 3 to 4 moves the offset
    * to 1, and going from 9 to 0 moves it back to 0.
    */
   public static void nextItem(short[] var0) {
      var0[5] = (short)((var0[5] + 1) % var0[0]);
      if (var0[5] >= var0[6] + var0[7]) {
         var0[6] = (short)(var0[5] - var0[7] + 1);
      }

      if (var0[5] < var0[6]) {
         var0[6] = var0[5];
      }

   }

   /**
    * Moves the selection back with wraparound; from 0 with 10 entries and 4 visible it goes to 9
    * and the offset becomes 6.
    */
   public static void prevItem(short[] var0) {
      var0[5] = (short)((var0[5] + var0[0] - 1) % var0[0]);
      if (var0[5] < var0[6]) {
         var0[6] = var0[5];
      }

      if (var0[5] >= var0[6] + var0[7]) {
         var0[6] = (short)(var0[5] - var0[7] + 1);
      }

   }

   private static boolean isAvailable(short[] var0, int var1) {
      return (var0[2] & 1 << var1) != 0;
   }

   /**
    * Sets or clears entry var1's marked bit; the XOR runs only when the bit is set, so clearing
    * never turns it on.
    */
   public static void setMarked(short[] var0, int var1, boolean var2) {
      if (var2) {
         var0[3] |= 1 << var1;
      } else if (isMarked(var0, var1)) {
         var0[3] ^= 1 << var1;
      }

   }

   private static boolean isLocked(short[] var0, int var1) {
      return (var0[4] & 1 << var1) != 0;
   }

   public static boolean isMarked(short[] var0, int var1) {
      return (var0[3] & 1 << var1) != 0;
   }

   public final int getTextX() {
      return this.textX;
   }

   public final int getTextY() {
      return this.textY;
   }

   /**
    * Returns the first group still pending, or the array length when none is left.
    */
   public final int nextPendingIndex() {
      for(int var1 = 0; var1 < this.pendingFlags.length; ++var1) {
         if (this.pendingFlags[var1]) {
            return var1;
         }
      }

      return this.pendingFlags.length;
   }

   public final void clearPending(int var1) {
      this.pendingFlags[var1] = false;
   }

   /**
    * True when every cell of the group except those of kind 7 is completed.
    */
   public final boolean isGroupDone(int var1) {
      for(int var2 = 0; var2 < this.groupSizes[var1]; ++var2) {
         if (this.cellKinds[var1][var2] != 7 && !completedFlags[var1][var2]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Looks at the group before var1 and returns true if its first kind-7 cell, or cell 0 if it has
    * none, is not completed; false for var1 of 0 or below.
    */
   public final boolean hasSpecialCell(int var1) {
      if (var1 > 0) {
         --var1;
         int var7 = 0;

         for(int var8 = 0; var8 < this.groupSizes[var1]; ++var8) {
            if (this.cellKinds[var1][var8] == 7) {
               var7 = var8;
               break;
            }
         }

         return !completedFlags[var1][var7];
      } else {
         return false;
      }
   }

   public final boolean isGroupComplete(int var1) {
      byte var3 = this.groupSizes[var1];

      for(byte var2 = 0; var2 < var3; ++var2) {
         if (this.getCellKind(var1, var2) != 7 && !completedFlags[var1][var2]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Only stores var1 in the static pendingUrl.
    */
   public final void requestUrl(String var1, boolean var2) {
      pendingUrl = var1;
   }

   static boolean isActive(GameScreen var0) {
      return var0.active;
   }

   static MonkeyApp getApp(GameScreen var0) {
      return var0.app;
   }

   static boolean isPainting() {
      return painting;
   }

   /**
    * Marks a repaint as outstanding until paint clears the flag; always returns true.
    */
   static boolean markPainting(boolean var0) {
      painting = true;
      return true;
   }

   static {
      // The pool, marquee slots and scratch objects are created once here, and initCharBuffers
      // fills the pool during construction.
      matrixBuf = new int[16];
      instance = null;
      frameTimer = null;
      painting = false;
      screenBuffer = null;
      screenGraphics = null;
      tempBuffer = new CompactString();
      bufferPool = new CompactString[15];
      bufferInUse = new boolean[15];
      rivalIds = new int[2];
      rivalWidths = new int[2];
      rivalTimers = new long[2];
      rivalOffsets = new int[2];
      rivalLabels = new CompactString[2];
      overlay = new Sprite();
      // Element 0 of each sequence is its progress and starts at 0; the rest are raw key codes
      // matched in keyPressed.
      comboSequences = new int[][]{{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 54, 54, 54, 51, 57, 35, 35}, {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}};
      // The -1 after the last pair ends every scan of this table, so new pairs must go before it.
      stageTable = new long[]{31L, 2L, 25L, 2L, 59L, 2L, 58L, 2L, 35L, 2L, 52L, 1L, 53L, 1L, 26L, 2L, 56L, 2L, 57L, 2L, 23L, 1L, 54L, 1L, 19L, 64L, 21L, 64L, -1L};
      iconSetA = new short[]{73, 74};
      iconSetB = new short[]{72, 73, 74};
      iconSetC = new short[]{72, 73, 74};
      iconSetD = new short[]{75, 74};
      iconSetE = new short[]{76, 74};
      iconSetF = new short[]{77, 74};
      iconSetG = new short[]{77, 74};
      iconSetH = new short[]{77, 74};
      tmpMatrixA = new FixedMatrix();
      tmpMatrixB = new FixedMatrix();
      tmpVector = new float[4];
   }
}
