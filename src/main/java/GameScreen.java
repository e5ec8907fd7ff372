import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas runs start-up, menus, level loading and play as one state machine keyed by
 * gameMode. Modes used here: 78 language choice, 8 sound prompt, 0 start-up loading, 79 waiting
 * after start-up, 80 menu, 1 level loading, 100 play, 99 play on level 9216, 101 dialogue, 105
 * scripted sequence, 102 pause menu, 107 text page, 108 failed. Bars, camera, shots and sub-tile
 * offsets use 8.8 fixed point, and tiles are 22 pixels.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Animation slots: 4 to 18 effects, 19 to 38 decor, 39 to 58 hazards, 59 to 98 front pieces,
     * 99 to 113 spots, 114 to 128 units (from SLOT_FIRST), 129 the target, 130 upwards objects,
     * 150 the marker, 155 the reload bar, 156 the timer, 157 the player, 158 scratch for layouts,
     * 160 upwards bosses.
     */
    private static final int SLOT_FIRST = 114;
    /**
     * Number of unit slots; every per-unit array has this length, and all unit records of a level
     * must fit in it.
     */
    private static final int PERSON_COUNT = 15;
    private static final int
        NOT_FOUND        = -1,
        MAX_SCRIPT_LINES = 40,
        MAX_EFFECTS      = 15,
        SCRIPT_STEP      = 2,
        LINE_BUFFER_MAX  = 100,
        SCRIPT_LEFT      = 17,
        BAR_ARROW_Y      = 95,
        BAR_HEIGHT       = 19,
        BLOCK_RECOVER_PUSH = 1500,
        ALARM_UNIT_BANK = 14336;

    public static final int TILE_W = 22;

    public static final int TILE_H = 22;


    private static GameConfig config;
    public static boolean soundSetting = false;
    public final Menu soundPlayer;
    public Sprite[] fontSprites;
    public Sprite[] uiSprites;
    private int pressedAction;
    private int heldAction;
    private int pressedKeys;
    private static int[] languageTextIds = new int[]{23, 24, 20, 22, 21, 19};
    private static int languageIndex = 0;
    String upsellUrl;
    boolean upsellEnabled;
    private String appVersion;
    public boolean needsRedraw = false;
    private int loadStep = 0;
    public boolean levelLoading = false;
    public static int lineHeight;
    private static int halfLineHeight;
    private boolean cheatsEnabled;
    private boolean godMode = false;
    private boolean soundCheat = false;
    public int screenWidth = 240;
    private int screenHeight = 320;
    private static int halfScreenWidth;
    public static int centreY;
    public static int gameMode;
    public int resumeMode;
    private int startupStep = 0;
    private static int frameDelta;
    private static int textScrollTimer;
    private static int randomBits;
    private static Random random;
    private Camera camera;
    private Image tileSetImage;
    private static int cameraX;
    private static int cameraY;
    private int[] coords = new int[4];
    public Sprite[] splashSprites;
    private Sprite[] progressSprites;
    private int briefingTextId = 0;
    private static boolean splashAnimated = false;
    private static boolean splashPlaying = false;
    private static byte[] levelData;
    public int topBar;
    private int bottomBar;
    private int barHoldTimer;
    public boolean barsClosing;
    private boolean showFailText;
    private boolean topBarClosing;
    private boolean bottomBarClosing;
    public int topBarTarget;
    private int bottomBarTarget;
    private int barSpeed;
    private int bottomBarOpenSpeed;
    public boolean barsLinked;
    private int savedTopBar;
    private int savedBottomBar;
    private boolean pageCloseRequested;
    public boolean showAboutPage;
    public boolean infoPageRequested;
    public boolean barsOpening;
    private boolean startPlayPending;
    private boolean nextLevelPending;
    private boolean levelCompleted;
    private boolean quitChosen;
    private boolean retryChosen;
    public boolean done;
    private int hitBoxCount;
    private boolean fullRedraw;
    private Image splashImage;
    private long splashShownAt;
    private boolean splashUseSprites = true;
    private boolean splashAutoStep = true;
    private int shakeAmount = 0;
    private int shakeTimer = 0;
    private int shakeInterval = 200;
    private int maxScrollX;
    private int maxScrollY;
    private int cameraStopCount = -1;
    private int[] scrollStopX;
    private int[] scrollStopY;
    private boolean[] scrollStopAhead;
    private boolean[] scrollStopVertical;
    private int wave = 0;
    private int waveTimer = 0;
    private static Sprite[] hudSprites;
    private int camXFixed;
    private int camYFixed;
    private int followX = -1;
    private int followY = -1;
    private int followTimer;
    private int[] panZoneX;
    private int[] panZoneY;
    private int[] panZoneW;
    private int[] panZoneH;
    private int[] panTargetX;
    private int[] lookTargetYs;
    private int[] scriptTextIds = new int[2];
    private boolean markerEnabled = false;
    private int markerMode;
    private int markerAnim = -1;
    private Sprite[] markerSprites;
    private int markerOffsetX;
    private int markerOffsetY;
    private static byte[] scriptLineStyles = new byte[]{11, 2, 2, 2, 2};
    private boolean textPageActive = false;
    private static int minBarHeight = 35;
    private int[] scriptActions = new int[MAX_SCRIPT_LINES];
    private int[] scriptUnitAnims = new int[MAX_SCRIPT_LINES];
    private int scriptActionPos;
    private int scriptAnimIndex;
    private boolean worldPaused;
    private int revealedChars;
    boolean scriptHold = false;
    boolean levelStarted = false;
    private static int blinkTimer = 0;
    private static Sprite[] scrollArrows;
    public boolean hudDirty;
    private static int healthBarY = 7;
    private static int reloadBarX;
    private static int reloadBarY;
    private static int reloadBarWidth;
    private int viewTop = 0;
    private int viewBottom = 0;
    private static int reloadTime;
    private int ammoPanelWidth = -1;
    private byte[] mapCells;
    private short[] tileFlags;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapCellCount;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private int decoCount;
    private int[] recordX;
    private int[] recordY;
    private int loadCount;
    private int paletteBits;
    private int cellBits;
    private int positionBits;
    public int levelId = -1;
    /**
     * Level index 0 to 11 maps to its level resource; the index also selects the level-name text
     * 54 + index.
     */
    public static final int[] resourceIds = {9216, 20480, 20481, 20482, 22528, 22529, 24576, 24577, 26624, 26625, 18435, 9217};
    public static int currentLevel;
    public static int unlockedLevel;
    public int demoGameLimit;
    public boolean demoEnabled;
    public String demoUrl;
    private static int decoTheme;
    private static int decoBank;
    private static int decoSpriteSetId;
    private static int[] decoSpriteSetIds;
    private static int[] decoBankIds;
    private byte[] bitData;
    private int bitPos;
    private int bitBuf;
    private int bitCount;
    private static int[] tileSetImageIds;
    private Sprite[] effectSprites;
    private static int[] effectSlot;
    private int[] effectX = new int[MAX_EFFECTS];
    private int[] effectY = new int[MAX_EFFECTS];
    private int[] attackDamage = new int[MAX_EFFECTS];
    private int[] effectTransform = new int[MAX_EFFECTS];
    private int lastEffect = -1;
    private Sprite[] hazardSprites;
    private int[] hazardAnim = new int[20];
    private static int[] hazardX;
    private int[] hazardY = new int[20];
    private static int[] hazardBoxX;
    private int[] hazardBoxY = new int[20];
    private int[] hazardHeight = new int[20];
    private int[] hazardWidth = new int[20];
    private int[] hazardDamage = new int[20];
    private short[] hazardBox = new short[10];
    private boolean[] hazardOneShot = new boolean[20];
    private static int lastHazard;
    private Sprite[] decorSprites;
    private int[] decorState = new int[20];
    private static int[] decorX;
    private static int[] decorY;
    private int[] decorHeight = new int[20];
    private int[] decorWidth = new int[20];
    private static int lastDecor;
    private Sprite[] frontSprites;
    private int[] frontState = new int[40];
    private int[] frontX = new int[40];
    private static int[] frontY;
    private int[] frontHeight = new int[40];
    private int[] frontWidth = new int[40];
    private static int lastFront;
    private Sprite[] spotSprites;
    private int[] spotState = new int[15];
    private int[] spotX = new int[15];
    private static int[] spotY;
    private int[] spotHeight = new int[15];
    private int[] spotWidth = new int[15];
    private static int lastSpot;
    private int[] dialogZoneCol;
    private static int[] dialogZoneRow;
    private int[] dialogZoneTextId;
    private int[] dialogZoneLastLine;
    private int[] dialogZoneW;
    private int[] dialogZoneH;
    private int speakerIndex = -1;
    private int scriptLine;
    private int scriptFirstLine;
    private int scriptEndLine;
    private static int lastDialogZone;
    private int timeLeft;
    private int alarmCountdownStart;
    private boolean timerRunning;
    private int[] timerZoneX;
    private int[] timerZoneY;
    private int[] timerZoneWidth;
    private int[] timerZoneHeight;
    private int[] timerZoneTime;
    private static int[] unitSpriteSetIds;
    private static int[] unitBankIds;
    private boolean alarmEnabled;
    private boolean alarmRaised;
    private int respawnTimer;
    private Sprite[] unitSpritesA;
    private static Sprite[] unitSpritesB;
    private static int unitSightRange;
    private int enemyIndex = 0;
    private int unitsKilled;
    private static int[] unitFallBoost;
    private int[] unitFallTicks = new int[PERSON_COUNT];
    private int[] spawnPointX;
    private int[] spawnPointY;
    private boolean[] spawnPointFree;
    private int scriptedUnit;
    private int[] unitId = new int[PERSON_COUNT];
    private byte[] unitType = new byte[PERSON_COUNT];
    private int[] unitAnim = new int[PERSON_COUNT];
    private byte[] unitAnimLock = new byte[PERSON_COUNT];
    private static int[] unitX;
    private int[] unitY = new int[PERSON_COUNT];
    private static int[] unitHomeX;
    private static int[] unitHomeY;
    private static int[] unitDamageLevel;
    private byte[] unitSwitchId = new byte[PERSON_COUNT];
    private int[] unitCol = new int[PERSON_COUNT];
    private int[] unitRow = new int[PERSON_COUNT];
    private static byte[] unitHalfWidthTiles;
    private static byte[] unitLives;
    private static byte[] unitStartLives;
    private short[] unitWidth = new short[PERSON_COUNT];
    private short[] unitHeight = new short[PERSON_COUNT];
    private byte[] unitHeightTiles = new byte[PERSON_COUNT];
    private boolean[] unitFacingRight = new boolean[PERSON_COUNT];
    private static int[] unitHealth;
    private short[] unitDamage = new short[PERSON_COUNT];
    private static int[] unitMaxHealth;
    private int[] unitSubX = new int[PERSON_COUNT];
    private int[] unitSubY = new int[PERSON_COUNT];
    private int[] unitFlags = new int[PERSON_COUNT];
    private static int[] unitRespawnTimer;
    private static boolean[] unitStartFacingRight;
    private int[] unitRespawnDelay = new int[PERSON_COUNT];
    private static int[] unitWaitTimer;
    private static int[] unitPatrolLeft;
    private static int[] unitPatrolRight;
    private static int[] unitAlertFlags;
    private static short[] unitDrops;
    private static boolean[] unitPatrols;
    private static int[] comboDamage;
    private static boolean meleeHitDone;
    private static short[] scratchBox;
    private static boolean unitCanMoveX;
    private boolean unitCanMoveY = true;
    private static boolean unitOnGround;
    private int lastUnit;
    private byte altUnitTypeA;
    private byte altUnitTypeB;
    private int[] switchCol;
    private int[] switchRow;
    private int[] switchUnitCol;
    private int[] switchUnitRow;
    private boolean[] switchUnitFacingRight;
    private int[] bossX;
    private int[] bossStartX;
    private int[] bossY;
    private int[] bossStartY;
    private int[] bossHealth;
    private int[] bossMaxHealth;
    private int[] bossAnim;
    private int[] bossStartAnim;
    private int[] bossWidth;
    private int[] bossHeight;
    private Sprite[] bossSprites;
    private Sprite[] decoSprites;
    private int[] decoFrame;
    private int[] decoX;
    private int[] decoY;
    private static byte[] decoLayer;
    private Sprite[] objectSprites;
    private int lastObject = -1;
    private int[] objectAnim;
    private int[] objectCol;
    private static int[] objectRow;
    private static int[] objectX;
    private int[] objectY;
    private int[] objectDrop;
    private static int[] objectWidth;
    private int[] objectHeight;
    private byte[] objectWidthTiles;
    private byte[] objectHeightTiles;
    private static boolean[] objectFlagA;
    private static boolean[] objectFlagB;
    private Sprite[] targetSprites;
    private int[] targetStartAnim = new int[1];
    private static int[] targetX;
    private int[] targetY = new int[1];
    private static int[] targetStartX;
    private int[] targetStartY = new int[1];
    private int[] targetWidth = new int[1];
    private int[] targetHeight = new int[1];
    private int lastTarget = -1;
    private Sprite[] commonSprites;
    private static int[] projX;
    private static int[] projY;
    private static int[] projPrevX;
    private static int[] projPrevY;
    private static int[] projVelX;
    private static int[] projVelY;
    private static int[] projType;
    private static int[] projFuse;
    private static int[] projValue;
    private static boolean[] projFromEnemy;
    private int lastProjectile = -1;
    private static int[] fireCooldown;
    private static int[] reloadDuration;
    private static int[] projCullOffset;
    private static int[] projSpeed;
    private static int[] projSpeedY;
    private static int[] projLifetime;
    private static int[] shotDamage;
    private static int[] weaponAmmo;
    private static int[] weaponMaxAmmo;
    private static int fireTimer;
    private Sprite[] playerSprites;
    private static boolean[] weaponOwned;
    private int currentWeapon = 0;
    private boolean comboFacingRight;
    private boolean inCover;
    private int playerStartX;
    private static short[] playerBox;
    private int playerStartY;
    private boolean forceClimb;
    private int weapon1Level = 2;
    private int weapon2Level = 1;
    private int touchedSpot = -1;
    private int respawnX;
    private int respawnY;
    private int playerX;
    private int playerY;
    private boolean objectiveDone;
    private boolean lockedExitShown;
    private int savedScrollY;
    private static int actionTime;
    private boolean reloading;
    private boolean gassed;
    private int activeTrap = -1;
    private boolean hitFromRight;
    private static int grabbedObject;
    private static boolean inHurtAction;
    private boolean flagB;
    private boolean knockdownPending;
    private boolean hit87Pending;
    private static boolean onBar;
    private static boolean onLedge;
    private boolean inAction85;
    private boolean idle;
    private boolean ledgeFlag;
    private boolean dashing;
    private int playerCol;
    private static int playerRow;
    private boolean onGround;
    private boolean jump85Right;
    private static boolean jump85Left;
    private static boolean jump83Left;
    private static boolean jump83Right;
    private static int playerWidth;
    private int playerHeight;
    private int standHeight;
    private int crouchHeight;
    private boolean comboQueued;
    private static int dashTime;
    private int comboStep;
    private int heightTiles;
    private static int playerSubX;
    private int playerSubY;
    private int health;
    private int prevHealth;
    /**
     * Health scale: pickups restore 256, 512 or the full 1024.
     */
    private int maxHealth = 1024;
    private short[] hitBox = new short[5];
    private static boolean facingRight;
    private boolean respawnFacingRight;
    private boolean inAir;
    private int playerHalfWidth;
    private int negHalfWidth;
    private int playerAction = -1;
    private static int playerAnim;
    private boolean canStepX = true;
    private static boolean canStepY;
    private boolean hitVertical = false;
    private boolean hitHorizontal = false;
    private int introFrame = 0;
    private int moveAccumX;
    private int moveAccumY;
    private int fallSpeed = 0;
    private int fallAccelTimer = 0;
    private static boolean animRunning;
    private static int grabTarget;
    private static boolean refireQueued;
    private int bounceEdgeX = 0;
    private int bounceEdgeY = 0;
    private int bounceFarEdgeX = 0;
    private int bounceFarEdgeY = 0;
    private short[] layoutBuffer = new short[256];
    private int bakedPartCount = 0;
    private int pageMaxLines;
    private boolean musicPlaying;
    private int splashElapsed;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static String[] pageLines;
    private static String[] dialogLines;
    private static byte[] pageLineStyles;
    private static int lineCount;
    private static int scrollLine;
    private static int titleTextId;
    private static boolean textAtEnd;
    private static int[] promptPageIds;
    private static int[] aboutPageTexts;
    private static int[] rifleLayout;
    private static byte[] promptPageStyles;
    private static byte[] menuLayout;
    private int textHeight;
    private static int[] placeholderTextIds;
    private int titleOffset;
    private int titleLength;
    private int pageFirstLine;
    private int nextPageLine;
    private int charsShown;
    private int fadeSpeed;
    private boolean textComplete;
    private static byte[] settingsData;
    public static int leftSoftLabel;
    public static int rightSoftLabel;

    static {
        // Each sprite set id here is its bank id in decoBankIds plus one; both are chosen by the
        // decoration theme 0 to 5.
        decoSpriteSetIds = new int[]{8193, 2049, 13313, 19457, 11265, 10241};
        
        decoBankIds = new int[]{8192, 2048, 13312, 19456, 11264, 10240};
        
        // Chosen by the 8-bit tile set index in the level header, 0 to 5.
        tileSetImageIds = new int[]{1039, 1040, 1041, 1042, 1043, 1044};
        
        effectSlot = new int[MAX_EFFECTS];
        
        hazardX = new int[20];
        
        hazardBoxX = new int[20];
        
        lastHazard = -1;
        
        decorX = new int[20];
        
        decorY = new int[20];
        
        lastDecor = -1;
        
        frontY = new int[40];
        
        lastFront = -1;
        
        spotY = new int[15];
        
        lastSpot = -1;
        
        // These pair with unitBankIds by unit type; each sprite set id is its bank id plus one.
        unitSpriteSetIds = new int[]{4098, 18433, 14338, 4099, 14339, 16386, 16387};
        
        unitBankIds = new int[]{4096, 18432, 14336, 4097, 14337, 16384, 16385};
        
        unitFallBoost = new int[PERSON_COUNT];
        
        unitX = new int[PERSON_COUNT];
        
        unitHomeX = new int[PERSON_COUNT];
        
        unitHomeY = new int[PERSON_COUNT];
        
        unitDamageLevel = new int[PERSON_COUNT];
        
        unitHalfWidthTiles = new byte[PERSON_COUNT];
        
        unitLives = new byte[PERSON_COUNT];
        
        unitStartLives = new byte[PERSON_COUNT];
        
        unitHealth = new int[PERSON_COUNT];
        
        unitMaxHealth = new int[PERSON_COUNT];
        
        unitRespawnTimer = new int[PERSON_COUNT];
        
        unitStartFacingRight = new boolean[PERSON_COUNT];
        
        unitWaitTimer = new int[PERSON_COUNT];
        
        unitPatrolLeft = new int[PERSON_COUNT];
        
        unitPatrolRight = new int[PERSON_COUNT];
        
        unitAlertFlags = new int[PERSON_COUNT];
        
        unitDrops = new short[PERSON_COUNT];
        
        unitPatrols = new boolean[PERSON_COUNT];
        
        // Indexed by combo step minus one, for steps 1 to 4.
        comboDamage = new int[]{10, 20, 35, 50};
        
        scratchBox = new short[5];
        
        unitCanMoveX = true;
        
        unitOnGround = true;
        
        targetX = new int[1];
        
        targetStartX = new int[1];
        
        projX = new int[20];
        
        projY = new int[20];
        
        projPrevX = new int[20];
        
        projPrevY = new int[20];
        
        projVelX = new int[20];
        
        projVelY = new int[20];
        
        projType = new int[20];
        
        projFuse = new int[20];
        
        projValue = new int[20];
        
        projFromEnemy = new boolean[20];
        
        // This table and the five below are indexed by shot type 1 to 5; index 0 is not a shot
        // type.
        fireCooldown = new int[]{0, 351, 101, 451, 401, 0};
        
        reloadDuration = new int[]{0, 1600, 2000, 2400, 1150, 0};
        
        projCullOffset = new int[]{0, 6, 6, 0, 0, 0};
        
        projSpeed = new int[]{0, 128, 128, 30, 20, 0};
        
        projSpeedY = new int[]{0, 0, 0, -14, -13, -5};
        
        projLifetime = new int[]{0, 0, 0, 1500, 750, 10000};
        
        // Indexed by damage level: the weapon levels, a unit's 3-bit damage level (0 to 7), 5 for
        // grenades and boss bullets, and the last entry for hazards.
        shotDamage = new int[]{0, 10, 20, 40, 60, 80, 100, 350};
        
        weaponAmmo = new int[5];
        
        // Indexed by weapon 0 to 4; weapon 0 never uses ammo.
        weaponMaxAmmo = new int[]{0, 9, 15, 3, 1};
        
        fireTimer = 0;
        
        weaponOwned = new boolean[5];
        
        playerBox = new short[5];
        
        playerAnim = -1;
        
        canStepY = true;
        
        grabTarget = -1;
        
        refireQueued = false;
        
        // In page layouts, -1 is a blank line and -3 takes the next dialogLines entry; the style
        // arrays give one byte per entry.
        promptPageIds = new int[]{40, -1, -3, -3, -3};
        
        aboutPageTexts = new int[]{42, -1, -3, -3, -3};
        
        rifleLayout = new int[]{44, -1, -3, -3, -3};
        
        promptPageStyles = new byte[]{13, 4, 2, 2, 2};
        
        menuLayout = new byte[]{13, 4, 4, 4, 4};
        
        // Texts substituted for $1 to $8 in wrapText.
        placeholderTextIds = new int[]{242, 243, 244, 245, 246, 247, 248, 249};
    }

    public GameScreen(BOND22MIDlet midlet) {
        super(midlet);
        config = new GameConfig(this);
        this.setFrameDelay(100);
        this.setBorder(40);
        this.setSize(240, 320);
        this.soundPlayer = new Menu(this, 12);
        this.soundPlayer.setVisible(false);
        gameMode = 78;
        try {
            try {
                this.appVersion = midlet.getAppProperty("MIDlet-Version");
                System.out.println(new StringBuffer().append("version  ").append(this.appVersion).toString());
            } catch (Exception x) {
            }
        	this.cheatsEnabled = BaseCanvas.parseInt(midlet.getAppProperty("ENABLECHEATS"), 1) == 1;
        } catch (Exception x) {
        	this.cheatsEnabled = false;
        }
        try {
            // The demo is enabled only if the property is "true" and a non-empty demo URL is
            // given. An absent property throws, which is caught and leaves the demo disabled.
            this.demoEnabled = midlet.getAppProperty("Glu-Demo-Enabled").toLowerCase().equals("true");
            if (this.demoEnabled) {
            	this.demoGameLimit = BaseCanvas.parseInt(midlet.getAppProperty("Glu-Demo-Game-Limit"), 1);
            }
            this.demoUrl = midlet.getAppProperty("Glu-Demo-URL");
            if ((this.demoUrl == null) || "".equals(this.demoUrl) || !this.demoEnabled) {
            	this.demoEnabled = false;
            	this.demoGameLimit = 0;
            }
        } catch (Exception x) {
        	this.demoEnabled = false;
        	this.demoGameLimit = 0;
            this.demoUrl = "";
        }
        try {
            // The upsell URL is kept only when upselling is enabled.
            this.upsellEnabled = midlet.getAppProperty("Glu-Upsell-Enabled").equals("true");
            this.upsellUrl = midlet.getAppProperty("Glu-Upsell-URL");
			midlet.getAppProperty("Glu-Upsell-Text");
        } catch (Exception x) {
            this.upsellUrl = null;
        }
        if (!this.upsellEnabled) {
            this.upsellUrl = null;
        }
    }

    public final void handleCommand(int command) {
    	if (command != 0) {
    		if (command == 1) {
    			// remember the tile the player stands on
    			if ((gameMode != 102) && (gameMode != 107) && (gameMode != 77)) {
    				// The bar targets are kept in whole pixels so that setTarget can restore them
    				// when play resumes.
    				this.savedTopBar = this.topBarTarget >> 8;
    				this.savedBottomBar = this.bottomBarTarget >> 8;
    			}
    			if ((gameMode != 107) && (gameMode != 102) && (gameMode != 77)) {
    				this.resumeMode = gameMode;
    			}
    			// Screens not in this list fall back to the menu (mode 80). In the listed play
    			// modes the pause menu (102) opens instead, but not while a level-complete or text
    			// page is up.
    			if ((gameMode != 100) && (gameMode != 105) && (gameMode != 108) && (gameMode != 101) && (gameMode != 102) && (gameMode != 109) && (gameMode != 103)
    					&& (gameMode != 79) && (gameMode != 99) && (gameMode != 107) && (gameMode != 0) && (gameMode != 1)) {
    				gameMode = 80;
    			}
    			else if ((gameMode != 79) && (gameMode != 102) && (gameMode != 108) && (gameMode != 109) && (gameMode != 1) && (gameMode != 107) && (gameMode != 0)
    					&& (!this.levelCompleted) && (!this.textPageActive)) {
    				// switch to the pause screen
    				config.reset();
    				GameConfig.pendingScreen = 29;
    				gameMode = 102;
    				this.stopMusic();
    				this.fullRedraw = true;
    				this.barsClosing = false;
    			}
    			this.needsRedraw = true;
    		}
    		else if (command == 5) {
    			if ((gameMode != 80) && ((gameMode != 107) || (this.textPageActive))) {
    				if ((this.musicPlaying) && (gameMode != 107) && (gameMode != 102)) {
    					this.startMusic(0, 1);
    				}
    			}
    			else {
    				this.startMusic(0, 0);
    			}
    		}
    		else if (command == 2) {
    			if (gameMode == 107) {
    				// 40960 is 160 << 8, so the bars are fully closed at the centre; they then
    				// reopen to 30 pixels.
    				this.topBar = 40960;
    				this.bottomBar = 40960;
    				this.setTarget(30, 30, 80, 80);
    				super.fullRepaint = true;
    			}
    		}
    		else if (command == 3) {
    			this.soundPlayer.refresh();
    		}
    	}
    	super.handleCommand(command);
    }

    public final void update() {
        BaseCanvas.menuKeys = false;
        frameDelta = getFrameDelta();
        pollKeys();
        int held;
        // Map the newly pressed keys to an action code
        if ((this.pressedKeys = getKeysPressed()) != 0) {
            if ((this.pressedKeys & 0x200100) != 0) {
                this.pressedAction = 8;
            } else if ((this.pressedKeys & 0x400020) != 0) {
                this.pressedAction = 5;
            } else if ((this.pressedKeys & 0x100004) != 0) {
                this.pressedAction = 2;
            } else if ((this.pressedKeys & 0x40002) != 0) {
                this.pressedAction = 1;
            } else if ((this.pressedKeys & 0x1000040) != 0) {
                this.pressedAction = 6;
            } else if ((this.pressedKeys & 0x20000) != 0) {
                this.pressedAction = 17;
            } else if ((this.pressedKeys & 0x80000) != 0) {
                this.pressedAction = 19;
            } else if ((this.pressedKeys & 0x800000) != 0) {
                this.pressedAction = 23;
            } else if ((this.pressedKeys & 0x2000000) != 0) {
                this.pressedAction = 25;
            } else if ((this.pressedKeys & 0x10000) != 0) {
                this.pressedAction = 16;
            } else if ((this.pressedKeys & 0x400) != 0) {
                this.pressedAction = 10;
            } else if ((this.pressedKeys & 8) != 0) {
                this.pressedAction = 3;
            } else if ((this.pressedKeys & 0x8000000) != 0) {
                this.pressedAction = 27;
            } else {
                this.pressedAction = 0;
            }
            // This test comes after the chain, so any of these bits turns the press into action 29
            // even when another key matched.
            if ((this.pressedKeys & 0x20008000) != 0) {
                this.pressedAction = 29;
            }
        } else {
            this.pressedAction = 0;
        }
        // Map the held keys to an action code
        if ((held = getKeysHeld()) != 0) {
            if ((held & 0x200100) != 0) {
                this.heldAction = 8;
            } else if ((held & 0x400020) != 0) {
                this.heldAction = 5;
            } else if ((held & 0x100004) != 0) {
                this.heldAction = 2;
            } else if ((held & 0x40002) != 0) {
                this.heldAction = 1;
            } else if ((held & 0x1000040) != 0) {
                this.heldAction = 6;
            } else if ((held & 0x20000) != 0) {
                this.heldAction = 17;
            } else if ((held & 0x80000) != 0) {
                this.heldAction = 19;
            } else if ((held & 0x800000) != 0) {
                this.heldAction = 23;
            } else if ((held & 0x2000000) != 0) {
                this.heldAction = 25;
            } else if ((held & 0x10000) != 0) {
                this.heldAction = 16;
            } else if ((held & 0x400) != 0) {
                this.heldAction = 10;
            } else if ((held & 8) != 0) {
                this.heldAction = 3;
            } else if ((held & 0x8000000) != 0) {
                this.heldAction = 27;
            } else if ((held & 0x20008000) != 0) {
                this.heldAction = 29;
            } else {
                this.heldAction = 0;
            }
        } else {
            this.heldAction = 0;
        }
        switch (gameMode) {
            case 0:
                break;
            case 1:
                this.updateFrame();
                if (this.levelLoading) {
                    pageLines = null;
                    pageLineStyles = null;
                    dialogLines = null;
                    // The previous level is released and the level file read only on the first
                    // loading frame. Later frames continue loadLevel from loadStep.
                    if (this.loadStep == 0) {
                        this.resetState();
                        this.loadResources(false);
                        levelData = loadLevelData(this.levelId);
                        this.activeTrap = -1;
                    }
                    if (this.loadStep <= 10) {
                        this.loadLevel(levelData, false);
                        return;
                    }
                    finishLevelLoad();
                    levelData = null;
                    // Loading leaves lastUnit one past the last unit filled; this turns it into
                    // the index of the last unit.
                    if (lastUnit >= 1) {
                        --lastUnit;
                    }
                    this.gassed = false;
                    this.flagB = false;
                    this.reloading = false;
                    reloadTime = 0;
                    this.inCover = false;
                    this.timerRunning = false;
                    this.timeLeft = -1;
                    this.objectiveDone = false;
                    this.activeTrap = -1;
                    this.markerEnabled = false;
                    this.alarmRaised = false;
                    this.inAir = false;
                    this.playerCol = this.playerX / TILE_W;
                    playerRow = this.playerY / TILE_H;
                    this.health = this.maxHealth;
                    this.prevHealth = this.health;
                    // The starting camera puts a right-facing player 180 pixels from the left edge
                    // and 201 from the top: playerX 1000 gives cameraX 820. scrollCamera then
                    // eases towards its own goal.
                    cameraX = this.playerX - 120 - ((facingRight ? 1 : -1) * 240 >> 2);
                    cameraY = this.playerY - 201;
                    // The fixed-point copies must be seeded along with cameraX and cameraY;
                    // otherwise scrollCamera would ease back from the old values.
                    this.camXFixed = cameraX << 8;
                    this.camYFixed = cameraY << 8;
                    // The heights are measured with weapon 0, so standHeight comes from the
                    // unarmed frame whatever weapon the level starts with. The weapon is restored
                    // before the final beginAction(5).
                    int savedWeapon = this.currentWeapon;
                    this.currentWeapon = 0;
                    this.beginAction(5);
                    this.currentWeapon = savedWeapon;
                    getFrameBounds(this.playerSprites, 157, 0, 0, 0, this.coords);
                    this.playerSubY = this.playerY % TILE_H;
                    playerSubX = this.playerX % TILE_W;
                    playerWidth = this.coords[2];
                    this.playerHeight = this.coords[3];
                    this.standHeight = this.playerHeight;
                    // Action 54 is started only to read the crouch height; beginAction(5) then
                    // returns to standing.
                    this.beginAction(54);
                    getFrameBounds(this.playerSprites, 157, 0, 0, 0, this.coords);
                    this.crouchHeight = this.coords[3];
                    this.beginAction(5);
                    this.heightTiles = this.playerHeight / TILE_H;
                    this.playerHalfWidth = playerWidth >> 1;
                    this.negHalfWidth = -(playerWidth >> 1);
                    levelLoading = false;
                    this.loadResources(false);
                    this.scrollCamera();
                    camera.moveTo(cameraX, cameraY);
                    this.setTarget(centreY, centreY, 80, 80);
                    this.levelStarted = true;
                    // Without a briefing, play starts as soon as the bars have opened.
                    if (this.briefingTextId <= 0) {
                        this.startPlayPending = true;
                    }
                    return;
                }
                return;
            case 8:
                BaseCanvas.menuKeys = true;
                // The choice is taken only once the bars are fully open; mode 0 then runs the
                // start-up loading.
                if ((this.pressedAction == 27 || this.pressedAction == 29) && this.topBar == 0 && (pressedKeys & 0x8000) == 0) {
                    if (this.pressedAction == 27) {
                        this.soundPlayer.open(true);
                    } else {
                        this.soundPlayer.open(false);
                    }
                    this.needsRedraw = true;
                    gameMode = 0;
                    return;
                }
                return;
            case 78:
                BaseCanvas.menuKeys = true;
                // Step 0 only advances to step 1, so render shows "..." for one frame before step
                // 1 loads the text pack and font.
                if (this.startupStep == 0) {
                    this.startupStep = 1;
                    return;
                }
                if (this.startupStep == 1) {
                    loadTextPack(25600);
                    this.fontSprites = loadSprites(1028);
                    setFont(this.fontSprites);
                    lineHeight = getFontHeight();
                    initText();
                    halfLineHeight = lineHeight >> 1;
                    this.commonSprites = loadSprites(12292);
                    this.startupStep = 2;
                    return;
                }
                switch (this.pressedAction) {
                    case 1:
                    case 18: {
                        // Up and down wrap around the six languages.
                        if (languageIndex == 0) {
                            languageIndex = languageTextIds.length - 1;
                            break;
                        }
                        --languageIndex;
                        break;
                    }
                    case 6:
                    case 24: {
                        if (languageIndex == languageTextIds.length - 1) {
                            languageIndex = 0;
                            break;
                        }
                        ++languageIndex;
                        break;
                    }
                    case 8:
                    case 27: {
                        // Index 0 keeps the text pack loaded in step 1; every other index loads
                        // pack 25600 plus the index.
                        this.startupStep = 0;
                        switch (languageIndex) {
                            case 1: {
                                loadTextPack(25601);
                                break;
                            }
                            case 2: {
                                loadTextPack(25602);
                                break;
                            }
                            case 3: {
                                loadTextPack(25603);
                                break;
                            }
                            case 4: {
                                loadTextPack(25604);
                                break;
                            }
                            case 5: {
                                loadTextPack(25605);
                            }
                        }
                        gameMode = 8;
                        this.dialogLines = new String[3];
                        this.dialogLines[0] = getText(36);
                        this.dialogLines[1] = "";
                        this.dialogLines[2] = "";
                        this.showPage(promptPageIds, promptPageStyles);
                    }
                }
                if (gameMode == 0) {
                    break;
                }
                return;
            case 79:
                this.updateFrame();
                if ((this.pressedAction = 27) == 27 || this.pressedAction == 29) {
                    if (this.topBar == 0 && (pressedKeys & 0x8000) == 0) {
                        soundSetting = this.soundPlayer.isPaused();
                        this.startMusic(0, 0);
                        if (this.topBarTarget == centreY << 8) {
                            this.setTarget(0, 0, 80, 80);
                        } else {
                            this.setTarget(centreY, centreY, 80, 80);
                        }
                        this.needsRedraw = true;
                        return;
                    }
                    return;
                }
                return;
            case 80:
            case 102: {
                randomBits = random.nextInt();
                advanceAnimation(2, frameDelta);
                advanceAnimation(3, frameDelta);
                // Animation slot 1 loops: when it finishes it starts again.
                if (!advanceAnimation(1, frameDelta)) {
                    startAnimation(1, 1025, 7);
                }
                // Menu input is taken only once the bars have stopped.
                if (this.topBar == this.topBarTarget && !this.barsClosing) {
                    config.finished = !advanceAnimation(0, frameDelta);
                    this.needsRedraw = true;
                    this.computeHitBox(0, 0, 0, GameConfig.frameTable, true, 0);
                    if (GameConfig.lives <= 0) {
                        GameConfig.lives = 4;
                    }
                    config.handleHeld(this.pressedAction);
                    config.handlePressed(this.pressedAction);
                    // rightSoftLabel is the text id last given to drawStatusBar. While it is 29
                    // the key opens screen 29 instead of resuming play.
                    if (gameMode == 102 && config.finished && this.pressedAction == 29) {
                        if (rightSoftLabel != 29) {
                            gameMode = this.resumeMode;
                            this.hudDirty = true;
                            this.startMusic(0, 1);
                        } else {
                            GameConfig.pendingScreen = 29;
                        }
                    }
                }
                this.updateFrame();
                return;
            }
            // Cases 99 and 100 fall through on purpose. 99 first keeps the player's x at the
            // respawn point unless animation 119 or 124 is running, then both clear worldPaused
            // before the shared code below.
            case 99: {
                if (playerAnim != 119 && playerAnim != 124) {
                    this.playerX = this.respawnX;
                }
            }
            case 100: {
                this.worldPaused = false;
            }
            case 101:
            case 105:
            case 108: {
                randomBits = random.nextInt();
                if (this.reloading) {
                    this.hudDirty = true;
                }
                // The world advances only in these modes and only while not paused. In dialogue
                // (101) and the pause menu (102) it stays frozen.
                if ((gameMode == 100 || gameMode == 105 || gameMode == 108 || gameMode == 99) && !this.worldPaused) {
                    this.updateLevelFrame();
                }
                // Input is discarded during a scripted sequence.
                if (gameMode == 105) {
                    this.heldAction = 0;
                    this.pressedAction = 0;
                }
                if (gameMode == 101) {
                    if (this.topBar >= this.topBarTarget && this.topBar < this.screenHeight << 8) {
                        // Shift binds after subtraction, so this is frameDelta >> 4, or frameDelta
                        // >> 1 while action 8 is held. A 100 ms frame reveals 6 characters, or 50
                        // when held.
                        this.revealedChars += frameDelta >> 4 - (this.heldAction == 8 ? 3 : 0);
                    }
                    if (this.topBar >= this.topBarTarget && this.textComplete) {
                        switch (this.pressedAction) {
                            case 5:
                            case 6:
                            case 8:
                            case 27: {
                                // A page longer than the box continues from nextPageLine before
                                // moving on to the next script line.
                                if (this.nextPageLine > 0) {
                                    this.revealedChars = 0;
                                    this.pageFirstLine = this.nextPageLine;
                                    break;
                                }
                                this.revealedChars = 0;
                                this.pageFirstLine = -1;
                                this.nextPageLine = -1;
                                ++this.scriptLine;
                                // After the last line the dialogue closes unless a lone '*' line
                                // has set scriptHold.
                                if (this.scriptLine >= this.scriptEndLine) {
                                    if (!this.scriptHold) {
                                        if (this.levelId != 9216) {
                                            gameMode = 100;
                                        } else {
                                            gameMode = 99;
                                            if (this.unitAnim[0] != 34) {
                                                startAnimation(150, 1027, 5);
                                                if (this.scriptEndLine == 122) {
                                                    this.beginAction(119);
                                                    this.updateAnim(32, 0);
                                                }
                                            } else {
                                                this.beginAction(124);
                                            }
                                        }
                                        this.setTarget(0, 0, 80, 80);
                                        this.fullRedraw = true;
                                        this.textPageActive = false;
                                        this.scriptEndLine = -1;
                                        this.scriptLine = -1;
                                        this.scriptFirstLine = -1;
                                        break;
                                    }
                                    break;
                                }
                                this.runScriptLine();
                                break;
                            }
                            case 29: {
                                if (this.topBar == this.topBarTarget) {
                                    this.savedTopBar = this.topBarTarget >> 8;
                                    this.savedBottomBar = this.bottomBarTarget >> 8;
                                    this.resumeMode = gameMode;
                                    config.reset();
                                    gameMode = 102;
                                    GameConfig.pendingScreen = 29;
                                    this.stopMusic();
                                    this.barsClosing = false;
                                    break;
                                }
                                break;
                            }
                            case 1:
                            case 2: {
                                // Going back first steps five lines within a long page, then to
                                // the previous script line, but never before the first line of the
                                // dialogue.
                                if (this.pageFirstLine >= 5) {
                                    this.revealedChars = 0;
                                    this.pageFirstLine -= 5;
                                    break;
                                }
                                if (this.scriptLine <= this.scriptFirstLine) break;
                                --this.scriptLine;
                                this.revealedChars = 0;
                                this.runScriptLine();
                            }
                        }
                    }
                } else {
                    this.revealedChars = 0;
                }
                this.scrollCamera();
                camera.moveTo(cameraX, cameraY);
                this.updateFrame();
                return;
            }
            case 107: {
                // Holding up or down scrolls the page one line every 50 ms.
                if ((textScrollTimer += frameDelta) >= 50) {
                    textScrollTimer = 0;
                    if (this.heldAction == 1) {
                        this.scrollText(true);
                        flushScreen();
                    }
                    if (this.heldAction == 6) {
                        this.scrollText(false);
                        flushScreen();
                    }
                }
                if ((0 > (minBarHeight << 1) + this.screenHeight - lineHeight || this.heldAction == 27 && this.topBar == this.topBarTarget && leftSoftLabel != -1) && gameMode == 107 && this.topBarTarget < centreY << 8 && !this.done) {
                    this.setTarget(centreY, centreY, 80, 80);
                    if (this.briefingTextId > 0) {
                        this.startPlayPending = true;
                    } else {
                        this.nextLevelPending = true;
                        this.briefingTextId = -1;
                    }
                    this.textPageActive = false;
                } else if (this.pressedAction == 29 && this.topBar == this.topBarTarget && this.briefingTextId <= 0) {
                    this.pageCloseRequested = true;
                    if (this.briefingTextId <= 0 && !this.done) {
                        this.resetState();
                        this.loadResources(true);
                    }
                    this.textPageActive = false;
                    this.setTarget(centreY, centreY, 80, 80);
                    this.needsRedraw = true;
                }
                this.updateFrame();
                return;
            }
            default:
                return;
        }
        // Start-up loading, one step per frame
        if (this.startupStep <= 14) {
            splashElapsed += frameDelta;
            switch (this.startupStep) {
                case 0: {
                    this.splashUseSprites = true;
                    initScreen(160);
                    this.progressSprites = loadSprites(1029);
                    this.screenWidth = 240;
                    this.screenHeight = 320;
                    halfScreenWidth = this.screenWidth >> 1;
                    centreY = this.screenHeight >> 1;
                    random = new Random();
                    this.loadResources(true);
                    this.splashSprites = loadSprites(1031);
                    break;
                }
                case 1: {
                    this.fontSprites = loadSprites(1028);
                    setFont(this.fontSprites);
                    halfLineHeight = (lineHeight = getFontHeight()) >> 1;
                    prepareGlyphs("W");
                    this.commonSprites = loadSprites(12292);
                    break;
                }
                case 3: {
                    loadBank(12289);
                    keepBank(12289, true);
                    hudSprites = loadSprites(12293);
                    short[] frameData = new short[5];
                    readFrameData(frameData, 12289, 7, 0, 1);
                    // The reload bar position is relative to the HUD frame anchored at x 120, y
                    // 320, the bottom centre of the screen.
                    reloadBarX = frameData[0] + 120;
                    reloadBarY = frameData[1] + 320;
                    reloadBarWidth = frameData[2];
                    int[] bounds = new int[4];
                    getFrameBounds(hudSprites, 12289, 4, 0, 0, bounds);
                    this.viewBottom = bounds[3];
                    // minBarHeight becomes the height of the bottom HUD frame, so text pages leave
                    // that frame uncovered.
                    minBarHeight = this.viewBottom;
                    getFrameBounds(hudSprites, 12289, 0, 0, 0, bounds);
                    this.viewTop = bounds[3];
                    loadBank(1027);
                    keepBank(1027, true);
                    this.markerSprites = loadSprites(1034);
                    scrollArrows = loadSprites(12291);
                    config.init();
                    if (!this.demoEnabled) {
                        // The mask clears bits 24 and 25 of the entry.
                        GameConfig.flags[0] &= 0xfcffffff;
                        GameConfig.pendingScreen = 1;
                        config.page = GameConfig.pendingScreen;
                    }
                    // With an upsell URL the flags stay as they are. Otherwise entry 2 is dropped
                    // and entries 3 to 7 move down one place, leaving entry 7 unchanged;
                    // GameConfig.flags needs at least eight entries.
                    if (this.upsellUrl != null && this.upsellUrl.length() > 0) break;
                    int[] savedFlags = new int[7];
                    for (int i = 0; i < 7; i++) {
                        if (i < 2) {
                            savedFlags[i] = GameConfig.flags[i];
                        } else {
                            savedFlags[i] = GameConfig.flags[i + 1];
                        }
                    }
                    for (int i = 0; i < 7; i++) {
                        GameConfig.flags[i] = savedFlags[i];
                    }
                    break;
                }
                case 5: {
                    loadBank(3072);
                    keepBank(3072, true);
                    break;
                }
                case 7: {
                    loadBank(3074);
                    keepBank(3074, true);
                    loadBank(3073);
                    keepBank(3073, true);
                    loadBank(5120);
                    keepBank(5120, true);
                    loadBank(5121);
                    keepBank(5121, true);
                    break;
                }
                case 8: {
                    this.playerSprites = loadSprites(28673);
                    loadBank(28672);
                    keepBank(28672, true);
                    loadBank(7168);
                    keepBank(7168, true);
                    break;
                }
                case 12: {
                    GameConfig.flags[23] &= 0xfcffffff;
                    // Step 12 holds until 2500 ms have passed since start-up began; stepping back
                    // one here cancels the automatic increment below.
                    if (splashElapsed < 2500) {
                        --this.startupStep;
                    }
                    break;
                }
                case 13: {
                    // The first frame of step 13 loads the image. Later frames wait 2000 ms and
                    // then advance themselves, switching splashAutoStep off so that only step 14
                    // advances from then on.
                    if (this.splashUseSprites) {
                        splashPlaying = true;
                        this.splashUseSprites = false;
                        try {
                            this.splashImage = Image.createImage("/glu.png");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        this.splashShownAt = System.currentTimeMillis();
                        break;
                    }
                    if (System.currentTimeMillis() - this.splashShownAt <= 2000) break;
                    ++this.startupStep;
                    splashPlaying = false;
                    this.splashAutoStep = false;
                    break;
                }
                case 14: {
                    flushScreen();
                    if (!splashPlaying) {
                        this.splashUseSprites = true;
                        splashAnimated = true;
                        this.splashSprites = loadSprites(23553);
                        loadBank(23552);
                        startAnimation(0, 23552, 0);
                        splashPlaying = true;
                    } else if (!(splashPlaying = advanceAnimation(0, getFrameDelta()))) {
                        textScrollTimer = 0;
                        ++this.startupStep;
                        // splashPlaying stays true, so render keeps drawing the animated splash
                        // and no progress bar.
                        splashPlaying = true;
                    }
                    flushScreen();
                }
            }
            if (!splashPlaying && this.startupStep <= 14 && this.splashAutoStep) {
                ++this.startupStep;
            }
            return;
        }
        // Start-up is over: settings are read and the game waits for a key in mode 79.
        this.splashSprites = loadSprites(1030);
        closeStream(null);
        this.needsRedraw = true;
        this.loadSettings(1);
        gameMode = 79;
        startGame();
        loadBank(1025);
        keepBank(1025, true);
        config.reset();
        this.startupStep = 0;
    }

    /**
     * Starts the bars moving towards the given heights in pixels, stored in 8.8 fixed point (160
     * becomes 40960). A bar is closing when its current height is at or below its new target. Both
     * speeds are always set to 80 whatever is passed. levelLoading, retryChosen, quitChosen and
     * showFailText are cleared, so callers that need them must set them after this call.
     */
    public final void setTarget(int topTarget, int bottomTarget, int barSpeed, int bottomBarOpenSpeed) {
        this.topBarClosing = this.topBar <= topTarget << 8;
        this.bottomBarClosing = this.bottomBar <= bottomTarget << 8;
        this.barsClosing = this.bottomBarClosing || this.topBarClosing;
        if (this.barsClosing) {
            // A closing move makes the bars wait 375 ms at their target before updateFrame acts on
            // the new state.
            this.barHoldTimer = 375;
        }
        this.topBarTarget = topTarget << 8;
        this.bottomBarTarget = bottomTarget << 8;
        this.barSpeed = 80;
        this.bottomBarOpenSpeed = 80;
        this.levelLoading = false;
        this.retryChosen = false;
        this.quitChosen = false;
        this.showFailText = false;
    }

    /**
     * Moves the bars and runs screen transitions. A transition runs only when both bars have
     * reached their targets and the hold timer has run out.
     */
    private void updateFrame() {
        if (topBar >= topBarTarget && bottomBar >= bottomBarTarget && (gameMode == 105 || gameMode == 100)) {
            worldPaused = false;
        }
        // While the hold timer runs nothing else happens, including in the frame where it runs
        // out.
        if (topBar == topBarTarget && bottomBar == bottomBarTarget && barHoldTimer > 0) {
            barHoldTimer -= frameDelta;
            if (barHoldTimer < 0) {
                barHoldTimer = 0;
                return;
            }
        } else {
            if (gameMode == 1) {
                // Level loading sequence: the bars close and levelLoading is set, update runs the
                // loading steps, the bars then open part way for the level name, and once
                // startPlayPending is set they open fully and play starts in mode 100.
                if (topBar == topBarTarget && bottomBar == bottomBarTarget && barsClosing && briefingTextId <= 0) {
                    if (!startPlayPending) {
                        // The bars stop three text lines above the centre: with a 12-pixel line
                        // that is 160 - 36 = 124 pixels.
                        setTarget(centreY - (lineHeight << 1) - lineHeight, centreY - (lineHeight << 1) - lineHeight, 80, 80);
                        barsClosing = false;
                    } else {
                        setTarget(0, 0, 80, 80);
                        gameMode = 100;
                        fullRedraw = true;
                        loadStep = 0;
                        briefingTextId = 0;
                        levelStarted = false;
                        startPlayPending = false;
                    }
                } else if (briefingTextId > 0 && loadStep >= 10 && topBar >= topBarTarget && bottomBar >= bottomBarTarget && barsClosing) {
                    levelStarted = true;
                    int[] pageTextIds = {-1, briefingTextId, -1};
                    speakerIndex = -1;
                    wrapText(pageTextIds, scriptLineStyles, 12, minBarHeight, 200, 320 - (minBarHeight << 1), 30, 16711680, 0);
                    textPageActive = true;
                    setTarget(minBarHeight, minBarHeight, 80, 80);
                    pageFirstLine = 0;
                    gameMode = 107;
                } else if (briefingTextId > 0 && loadStep > 10 && !barsClosing && topBar == topBarTarget && bottomBar == bottomBarTarget) {
                    textPageActive = true;
                    levelStarted = true;
                    setTarget(centreY, centreY, 80, 80);
                    levelLoading = true;
                } else if (topBar == topBarTarget && bottomBar == bottomBarTarget && !barsClosing && !levelLoading) {
                    barsClosing = false;
                    levelLoading = true;
                }
            } else if (gameMode == 101) {
                if (topBar == topBarTarget && bottomBar == bottomBarTarget && barsClosing && textPageActive) {
                    stopMusic();
                    wrapText(scriptTextIds, scriptLineStyles, 12, minBarHeight, 200, 320 - (minBarHeight << 1), 30, 16711680, 0);
                    if (dialogLines != null) {
                        dialogLines[0] = "";
                        dialogLines[2] = "";
                    }
                    setTarget(minBarHeight, minBarHeight, 80, 80);
                    gameMode = 107;
                    pageFirstLine = 0;
                }
            } else if (gameMode == 102) {
                // A pause-menu choice is acted on only once both bars are fully closed at the
                // centre. It either quits to the menu or shows the info page.
                if (topBar == topBarTarget && bottomBar == bottomBarTarget && topBar == centreY << 8 && barsClosing) {
                    if (!infoPageRequested) {
                        resetState();
                        startMusic(0, 0);
                        closeStream(null);
                        saveSettings(1);
                        loadResources(true);
                        GameConfig.pendingScreen = 1;
                        config.page = GameConfig.pendingScreen;
                        if (!demoEnabled) {
                            GameConfig.pendingScreen = 1;
                            config.page = GameConfig.pendingScreen;
                        } else {
                            GameConfig.pendingScreen = 27;
                            config.page = GameConfig.pendingScreen;
                            gameMode = 80;
                            GameConfig.phase = 1;
                            GameConfig.resumeFlag = true;
                            GameConfig.saveNeeded = true;
                        }
                        gameMode = 80;
                        startMusic(0, 0);
                        setTarget(0, 0, 80, 80);
                    } else {
                        infoPageRequested = false;
                        reset();
                        (dialogLines = new String[3])[0] = "";
                        dialogLines[2] = "";
                        setFont(fontSprites);
                        dialogLines[1] = getText(71);
                        showPage(promptPageIds, promptPageStyles);
                        setTarget(minBarHeight, minBarHeight, 80, 80);
                        gameMode = 107;
                    }
                }
            } else if (gameMode == 80) {
                if (topBar == topBarTarget && bottomBar == bottomBarTarget && barsClosing && infoPageRequested) {
                    infoPageRequested = false;
                    reset();
                    (dialogLines = new String[3])[0] = "";
                    dialogLines[2] = "";
                    setFont(fontSprites);
                    if (showAboutPage) {
                        dialogLines[1] = getText(72);
                        int percentPos;
                        // '%' in the text is replaced by the title
                        if ((percentPos = dialogLines[1].indexOf(37)) != -1) {
                            dialogLines[1] = new StringBuffer().append(dialogLines[1].substring(0, percentPos)).append(appVersion)
                                    .append(dialogLines[1].substring(percentPos + 1, dialogLines[1].length())).toString();
                        }
                        showPage(aboutPageTexts, promptPageStyles);
                    } else {
                        dialogLines[1] = getText(71);
                        showPage(promptPageIds, promptPageStyles);
                    }
                    setTarget(minBarHeight, minBarHeight, 80, 80);
                    gameMode = 107;
                }
            } else if (gameMode == 79) {
                if (topBar == topBarTarget && bottomBar == bottomBarTarget && barsClosing) {
                    setTarget(0, 0, 80, 80);
                    needsRedraw = true;
                    saveSettings(1);
                    gameMode = 80;
                    splashImage = null;
                }
            } else if (gameMode == 107) {
                if (topBar != topBarTarget || bottomBar == bottomBarTarget) {
                    reset();
                }
                if (topBar == topBarTarget && bottomBar == bottomBarTarget && pageCloseRequested) {
                    if (levelCompleted) {
                        levelCompleted = false;
                        currentLevel++;
                        // Levels listed in GameConfig.skipLevels are stepped over. The list is
                        // walked once in order, so consecutive skipped levels must be listed in
                        // ascending order.
                        for (int i = 0; i < GameConfig.skipLevels.length; i++) {
                            if (currentLevel == GameConfig.skipLevels[i]) {
                                currentLevel++;
                            }
                        }
                        // unlockedLevel only rises, up to 11, the last index of resourceIds; in a
                        // demo it also stops at demoGameLimit. Going past 11 sends the current
                        // level back to the highest unlocked one.
                        if (currentLevel > unlockedLevel && currentLevel <= 11 && (demoGameLimit <= 0 || currentLevel <= demoGameLimit || !demoEnabled)) {
                            unlockedLevel = currentLevel;
                        } else if (currentLevel > 11) {
                            currentLevel = unlockedLevel;
                        }
                        GameConfig.saveProgress();
                        saveSettings(1);
                    }
                    if (!done) {
                        gameMode = 80;
                        pageCloseRequested = false;
                        if (!demoEnabled) {
                            GameConfig.pendingScreen = 1;
                            config.page = GameConfig.pendingScreen;
                        } else if (GameConfig.phase == 0) {
                            GameConfig.pendingScreen = 1;
                            config.page = GameConfig.pendingScreen;
                        } else {
                            GameConfig.pendingScreen = 27;
                            config.page = GameConfig.pendingScreen;
                            GameConfig.phase = 1;
                            GameConfig.saveNeeded = true;
                            GameConfig.resumeFlag = true;
                        }
                        config.resumeSet = false;
                        startAnimation(0, 1025, 0);
                        startMusic(0, 0);
                        setTarget(0, 0, 80, 80);
                    } else if (topBar == centreY << 8) {
                        speakerIndex = 0;
                        done = false;
                        pageCloseRequested = false;
                        config.reset();
                        GameConfig.pendingScreen = 29;
                        stopMusic();
                        fullRedraw = true;
                        barsClosing = false;
                        setTarget(savedTopBar, savedBottomBar, 80, 80);
                        if (scriptLine >= 0 && resumeMode != 105) {
                            runScriptLine();
                        }
                        gameMode = 102;
                    }
                } else if (topBar == topBarTarget && bottomBar == bottomBarTarget && nextLevelPending && briefingTextId < 0) {
                    setTarget(centreY - (lineHeight << 1) - lineHeight, centreY - (lineHeight << 1) - lineHeight, 80, 80);
                    levelStarted = true;
                    nextLevelPending = false;
                    levelCompleted = false;
                    GameConfig.pendingScreen++;
                    int i = 0;
                    currentLevel++;
                    for (int i1 = 0; i1 < GameConfig.skipLevels.length; i1++) {
                        if (currentLevel == GameConfig.skipLevels[i1]) {
                            currentLevel++;
                        }
                    }
                    if (currentLevel > unlockedLevel && currentLevel <= 11 && (demoGameLimit <= 0 || currentLevel <= demoGameLimit)) {
                        unlockedLevel = currentLevel;
                    } else if (currentLevel > 11) {
                        currentLevel = unlockedLevel;
                        // i records that the last level has been passed, which returns to the menu
                        // instead of loading another level.
                        i = 1;
                    }
                    if (currentLevel <= 11) {
                        levelId = resourceIds[currentLevel];
                    }
                    GameConfig.saveProgress();
                    barsLinked = true;
                    levelLoading = false;
                    resetState();
                    if (currentLevel <= 11 && i == 0 && (currentLevel <= demoGameLimit || demoGameLimit <= 0)) {
                        gameMode = 1;
                        saveSettings(1);
                    } else {
                        resetState();
                        startMusic(0, 0);
                        loadResources(true);
                        closeStream(null);
                        setTarget(0, 0, 80, 80);
                        if (!demoEnabled) {
                            GameConfig.pendingScreen = 1;
                            config.page = GameConfig.pendingScreen;
                        } else {
                            GameConfig.pendingScreen = 27;
                            config.page = GameConfig.pendingScreen;
                        }
                        levelStarted = false;
                        gameMode = 80;
                        GameConfig.phase = 1;
                        GameConfig.saveNeeded = true;
                        GameConfig.resumeFlag = true;
                    }
                } else if (topBar >= topBarTarget && bottomBar >= bottomBarTarget && briefingTextId > 0 && startPlayPending) {
                    if (levelId == 9216) {
                        gameMode = 99;
                        currentWeapon = 0;
                        beginAction(5);
                    } else {
                        gameMode = 100;
                    }
                    gameMode = 100;
                    startMusic(0, 1);
                    fullRedraw = true;
                    levelStarted = false;
                    startPlayPending = false;
                    loadStep = 0;
                    briefingTextId = 0;
                    setTarget(0, 0, 80, 80);
                }
            } else if (gameMode == 108 && topBar == topBarTarget && bottomBar == bottomBarTarget && barsClosing) {
                if (!quitChosen && !retryChosen) {
                    speakerIndex = -1;
                    // The fail message sits between bars that stop half a line plus a quarter line
                    // above the centre.
                    setTarget(centreY - halfLineHeight - (lineHeight >> 2), centreY - halfLineHeight - (lineHeight >> 2), 80, 80);
                    showFailText = true;
                } else if (!retryChosen && quitChosen) {
                    quitChosen = false;
                    resetState();
                    startMusic(0, 0);
                    loadResources(true);
                    closeStream(null);
                    GameConfig.pendingScreen = 0;
                    if (!demoEnabled) {
                        GameConfig.pendingScreen = 1;
                        config.page = GameConfig.pendingScreen;
                    } else {
                        GameConfig.pendingScreen = 27;
                        config.page = GameConfig.pendingScreen;
                        GameConfig.phase = 1;
                        GameConfig.saveNeeded = true;
                        GameConfig.resumeFlag = true;
                    }
                    gameMode = 80;
                    setTarget(0, 0, 80, 80);
                    saveSettings(1);
                } else {
                    gameMode = 100;
                    fullRedraw = true;
                    setTarget(0, 0, 80, 80);
                    showFailText = true;
                }
            }
            if (gameMode == 102 && showFailText && barHoldTimer < 0) {
                showFailText = false;
                gameMode = resumeMode;
                startMusic(0, 1);
                hudDirty = true;
                worldPaused = true;
            }
            if (topBar > 115 && gameMode == 108 && topBar == topBarTarget && !barsClosing) {
                // After a failure, 8 or 27 retries from the respawn point and 29 quits to the
                // menu.
                if (pressedAction != 8 && pressedAction != 27) {
                    if (pressedAction == 29) {
                        setTarget(centreY, centreY, 80, 80);
                        quitChosen = true;
                    }
                } else {
                    // A retry resets the player, ammo, units, bosses, timer and camera. Destroyed
                    // objects and used zones stay as they are.
                    playerX = respawnX;
                    lastProjectile = -1;
                    playerY = respawnY;
                    grabbedObject = -1;
                    for (int i = 0; i < weaponAmmo.length; i++) {
                        weaponAmmo[i] = weaponMaxAmmo[i];
                    }
                    startAnimation(156, 12289, 4);
                    if (levelId == 22528) {
                        restoreBossState();
                    }
                    // The countdown restarts from the value of the last timer zone entered.
                    timeLeft = alarmCountdownStart;
                    for (int unit = this.lastUnit; unit >= 0; unit--) {
                        resetSlot(unit);
                    }
                    alarmRaised = false;
                    facingRight = respawnFacingRight;
                    cameraX = playerX - 120 - ((facingRight ? 1 : -1) * 240 >> 2);
                    cameraY = playerY - 201;
                    camXFixed = cameraX << 8;
                    camYFixed = cameraY << 8;
                    inAir = false;
                    beginAction(5);
                    health = maxHealth;
                    prevHealth = maxHealth;
                    setTarget(centreY, centreY, 80, 80);
                    showFailText = true;
                    fullRedraw = true;
                    retryChosen = true;
                }
            }
            if (topBar < topBarTarget && topBarClosing && (barsLinked && bottomBar <= bottomBar || !barsLinked)) {
                hudDirty = true;
                fullRedraw = true;
                // Bars move 80/256 pixels per millisecond: 31 pixels in a 100 ms frame, so closing
                // from 0 to the centre at 160 takes six frames.
                topBar += frameDelta * barSpeed;
                if (topBar >= topBarTarget) {
                    topBar = topBarTarget;
                    if (gameMode == 105) {
                        worldPaused = false;
                    }
                }
            }
            if (bottomBar < bottomBarTarget && bottomBarClosing) {
                bottomBar += frameDelta * barSpeed;
                hudDirty = true;
                fullRedraw = true;
                if (bottomBar > bottomBarTarget) {
                    bottomBar = bottomBarTarget;
                }
            }
            if (topBar > topBarTarget && !topBarClosing) {
                hudDirty = true;
                fullRedraw = true;
                topBar -= frameDelta * barSpeed;
                if (topBar <= topBarTarget) {
                    topBar = topBarTarget;
                }
                this.barsOpening = true;
            }
            if (bottomBar > bottomBarTarget && !bottomBarClosing) {
                hudDirty = true;
                fullRedraw = true;
                bottomBar -= frameDelta * bottomBarOpenSpeed;
                if (bottomBar < bottomBarTarget) {
                    bottomBar = bottomBarTarget;
                }
            }
        }
    }

    /**
     * Reads box boxType of the frame in the given animation slot into buf (x, y, width, height).
     * The box is mirrored with transform 2 when not facing right and moved by dx, dy into world
     * space. Returns the number of boxes found; with none, buf[2] becomes -1, which is what
     * callers test. Box types 0, 1, 2, 3 and 5 are used, and their meaning comes from each
     * sprite's frame data.
     */
    public final int computeHitBox(int dx, int dy, int slot, short[] buf, boolean facingRight, int boxType) {
        hitBoxCount = getHitBox(buf, slot, facingRight ? 0 : 2, boxType);
        if (hitBoxCount < 1) {
            buf[2] = -1;
        }
        buf[0] += dx;
        buf[1] += dy;
        return hitBoxCount;
    }

    /**
     * With load true, menu resources are set up: menu sprites and the music in channel 0. With
     * load false, the level marker animation starts and the splash sprites are released.
     */
    public final void loadResources(boolean load) {
        config.resumeSet = false;
        if (load) {
            splashSprites = loadSprites(1030);
            needsRedraw = true;
            if (uiSprites == null) {
                uiSprites = loadSprites(1032);
                freeBank(1025);
            }
            config.reset();
            // The menu music is added only if channel 0 is not already active.
            if (!soundPlayer.isActive(0)) {
                soundPlayer.add(0, 1048, -1, 0);
            }
            if (gameMode != 0) {
                closeStream(null);
                return;
            }
        } else {
            startAnimation(151, 1027, 10);
            splashSprites = null;
        }
    }

    private void scrollCamera() {
        // camera positions are kept in 8-bit fixed point
        int maxStep = frameDelta << 8;
        int focusX;
        int focusY;
        if (followX > 0) {
            focusX = followX;
            focusY = followY;
        } else {
            focusX = playerX;
            focusY = playerY;
        }
        int lookAhead;
        if (!inCover) {
            if (grabbedObject >= 0) {
                // While the target is grabbed, this look-ahead puts the player playerWidth pixels
                // from the left edge of the view.
                lookAhead = 120 - playerWidth;
            } else {
                // A quarter screen (60 pixels) of look-ahead in the facing direction keeps the
                // player 60 pixels from the edge behind him.
                lookAhead = 240 * (facingRight && followX < 0 ? 1 : -1) >> 2;
                if (playerAnim == 122) {
                    lookAhead = 0;
                }
            }
        } else {
            lookAhead = 0;
        }
        int goalX = focusX - 120 + lookAhead;
        // Camera stops that are on screen limit the goal. A horizontal stop keeps the view on the
        // player's side of its x, and a vertical stop limits the focus height. During a scripted
        // sequence (mode 105) a stop applies wherever the player is.
        for (int s = cameraStopCount - 1; s >= 0; s--) {
            if (pointInRect(scrollStopX[s], scrollStopY[s], cameraX, cameraY, 240, 320)) {
                if (!scrollStopVertical[s]) {
                    if (scrollStopAhead[s] && (playerX < scrollStopX[s] && playerX > scrollStopX[s] - 240 || gameMode == 105)) {
                        int limit;
                        if ((limit = scrollStopX[s] - 240) < goalX) {
                            goalX = limit;
                        }
                    } else {
                        int limit;
                        if (!scrollStopAhead[s] && (playerX > scrollStopX[s] && playerX < scrollStopX[s] + 240 || gameMode == 105)
                                && (limit = scrollStopX[s]) > goalX) {
                            goalX = limit;
                        }
                    }
                } else if (scrollStopAhead[s] && (playerY < scrollStopY[s] && playerY > scrollStopY[s] - 320 + 5 || gameMode == 105)) {
                    int limit;
                    if ((limit = scrollStopY[s] - 320 + 5 + 201) < focusY) {
                        focusY = limit;
                    }
                } else {
                    int limit;
                    if ((!scrollStopAhead[s] && playerY > scrollStopY[s] && playerY < scrollStopY[s] + 320 || gameMode == 105) && (limit = scrollStopY[s] + 201) > focusY) {
                        focusY = limit;
                    }
                }
            }
        }
        if (followX > 0) {
            focusY = followY;
            goalX = followX - 120;
        }
        // The player is kept 201 pixels below the top of the view.
        int goalY = focusY - 201;
        int stepX = (goalX - cameraX) * frameDelta;
        int stepY = (goalY - cameraY) * frameDelta;
        if (abs(stepX) > maxStep) {
            if (stepX > 0) {
                stepX = maxStep;
            } else {
                stepX = -maxStep;
            }
        }
        if (abs(stepY) > maxStep) {
            if (stepY > 0) {
                stepY = maxStep;
            } else {
                stepY = -maxStep;
            }
        }
        camXFixed += stepX;
        camYFixed += stepY;
        cameraX = camXFixed >> 8;
        cameraY = camYFixed >> 8;
        if (followX < 0) {
            if (shakeAmount != 0) {
                if (shakeTimer >= shakeInterval) {
                    cameraY += shakeAmount;
                    // Each interval the camera jumps by shakeAmount; then the amount loses one and
                    // changes sign, giving 6, -5, 4, -3, 2, -1, 0.
                    cameraX += shakeAmount * ((randomBits & 1) == 1 ? -1 : 1);
                    shakeAmount += shakeAmount < 0 ? 1 : -1;
                    shakeAmount = -shakeAmount;
                    shakeTimer = 0;
                } else {
                    shakeTimer += frameDelta;
                }
            } else {
                // Once a shake has ended the interval stays at 0, so later shakes step every
                // frame.
                shakeInterval = 0;
            }
        } else if (stepX != 0 && followTimer <= 3500) {
            followTimer += frameDelta;
        } else {
            followX = -1;
            followY = -1;
            fullRedraw = true;
            followTimer = 0;
        }
        // Clamping happens after the shake, so the view never leaves the map. A map smaller than
        // the screen gives negative limits, and the last clamp wins.
        if (cameraX < 0) {
            cameraX = 0;
            camXFixed = 0;
        }
        if (cameraX >= maxScrollX) {
            cameraX = maxScrollX;
            camXFixed = maxScrollX << 8;
        }
        if (cameraY < 0) {
            cameraY = 0;
            camYFixed = 0;
        }
        if (cameraY >= maxScrollY) {
            cameraY = maxScrollY;
            camYFixed = maxScrollY << 8;
        }
    }

    /**
     * Shows script line scriptLine; its first character decides what happens. '!' runs the next
     * scripted player action, and a '1' after it means facing left. '^' plus a digit names a
     * speaker. '*' alone holds the script, and '*' followed by text completes the level. Anything
     * else is shown in the dialogue box. The text must not be empty.
     */
    private void runScriptLine() {
        textComplete = false;
        scriptTextIds[0] = -1;
        scriptTextIds[1] = scriptLine;
        (dialogLines = new String[3])[0] = "";
        dialogLines[1] = getText(scriptTextIds[1]);
        setFont(fontSprites);
        // '!' starts a scripted action, '^' selects a slot, '*' ends the dialogue
        if (dialogLines[1].charAt(0) == '!') {
            if (dialogLines[1].charAt(1) == '1') {
                facingRight = false;
            } else {
                facingRight = true;
            }
            gameMode = 105;
            worldPaused = true;
            if (onGround) {
                beginAction(scriptActions[scriptActionPos]);
            } else {
                beginAction(89);
                scriptActionPos--;
            }
            if (scriptedUnit != -1 && (altUnitTypeA >= 0 || altUnitTypeB >= 0)) {
                updateAnim(scriptUnitAnims[scriptAnimIndex], scriptedUnit);
                return;
            }
        } else {
            if (dialogLines[1].charAt(0) == '^') {
                // The speaker digit selects name text 231 plus the digit in drawText.
                speakerIndex = BaseCanvas.parseInt(dialogLines[1].substring(1, 2), 0);
            } else {
                speakerIndex = -1;
            }
            dialogLines[1].charAt(0);
            if (dialogLines[1].charAt(0) == '*') {
                if (dialogLines[1].length() != 1) {
                    levelCompleted = true;
                    textPageActive = true;
                    setTarget(centreY, centreY, 80, 80);
                } else {
                    scriptHold = true;
                }
                needsRedraw = true;
                return;
            }
            textPageActive = false;
            // The dialogue box is five and a half lines high: 66 pixels with a 12-pixel line.
            wrapText(scriptTextIds, scriptLineStyles, 12, 0, 200, lineHeight * 5 + halfLineHeight, 30, 16711680, 0);
        }
    }

    public final void render(Graphics graphics) {
        switch (gameMode) {
            case 0:
                if (startupStep > 0) {
                    if (!splashUseSprites) {
                        paintBackground(graphics);
                        graphics.drawImage(splashImage, 120, 160, 3);
                    } else {
                        paintBackground(graphics);
                        if (!splashAnimated) {
                            splashSprites[0].draw(graphics, 120, 0, 0);
                        } else {
                            drawFrame(graphics, splashSprites, 0, 120, centreY, 0);
                        }
                    }
                    if (!splashPlaying && startupStep <= 14 && splashAutoStep) {
                        drawProgress(graphics, startupStep, 14);
                        return;
                    }
                }
                break;
            case 1:
            case 80:
            case 109:
                if (!scriptHold && gameMode != 1) {
                    config.paint(graphics);
                }
                drawBars(graphics);
                if (gameMode == 109 && topBar == topBarTarget && bottomBar == bottomBarTarget && !barsClosing) {
                    drawStatusBar(graphics, 28, 29);
                }
                if (demoEnabled && gameMode == 80) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 28);
                    // blinking prompt line
                    if (blinkTimer % 10 > 5) {
                        drawString(graphics, getText(8), halfScreenWidth, 5, 5);
                    }
                    if (++blinkTimer > 2000) {
                        blinkTimer = 0;
                        return;
                    }
                }
                break;
            case 8:
                paintBackground(graphics);
                graphics.translate(0, 20);
                drawText(graphics, false);
                graphics.translate(0, -20);
                drawBars(graphics);
                fullRedraw = true;
                drawStatusBar(graphics, 28, 29);
                return;
            case 78:
                paintBackground(graphics);
                if (startupStep != 0 && startupStep != 1) {
                    if (startupStep == 2) {
                        for (int i = 0; i < languageTextIds.length; i++) {
                            drawString(graphics, getText(languageTextIds[i]), screenWidth >> 1,
                                    (301 - 4 * languageTextIds.length * halfLineHeight >> 1) + halfLineHeight * (4 * (i + 1) - 3), 17);
                            if (languageIndex == i) {
                                commonSprites[4].draw(graphics, (screenWidth >> 1) - 59,
                                        (301 - 4 * languageTextIds.length * halfLineHeight >> 1) + halfLineHeight * (4 * (i + 1) - 3) + 20, 0);
                            }
                        }
                        drawStatusBar(graphics, 27, -1);
                        return;
                    }
                    break;
                }
                graphics.setColor(16777215);
                graphics.drawString("...", (screenWidth >> 1) - 6, (screenHeight >> 1) - 6, 0);
                return;
            case 79:
                return;
            case 99:
            case 100:
            case 101:
            case 102:
            case 105:
            case 108:
                {
                    // In normal play with nothing marked dirty, only the map area between the HUD
                    // frames is redrawn. Any other case repaints the whole screen and the HUD.
                    if (gameMode == 100 && topBar <= 0 && !fullRedraw && !hudDirty) {
                        setClip(graphics, 0, viewTop, 240, 320 - viewTop - viewBottom);
                    } else {
                        fullRedraw = true;
                        hudDirty = true;
                        resetClip(graphics);
                    }
                    graphics.translate(0, viewTop);
                    camera.paint(graphics);
                    graphics.translate(0, -viewTop);
                    // world coordinates from here on
                    graphics.translate(-cameraX, -(cameraY - viewTop));
                    for (int index = lastDecor; index >= 0; index--) {
                        if (decorState[index] >= 0) {
                            int worldX = decorX[index];
                            int worldY = decorY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            // Only entries whose box may touch the screen are drawn. Allowing
                            // width and height on both sides covers anchors at the centre or
                            // bottom.
                            if (screenX + decorWidth[index] >= 0 && screenY + decorHeight[index] >= 0
                                    && screenX - decorWidth[index] <= 240
                                    && screenY - decorHeight[index] <= 320) {
                                drawFrame(graphics, decorSprites, index + 19, worldX, worldY, 0);
                            }
                        }
                    }
                    for (int index = lastSpot; index >= 0; index--) {
                        if (spotState[index] >= 0) {
                            int worldX = spotX[index];
                            int worldY = spotY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + spotWidth[index] >= 0 && screenY + spotHeight[index] >= 0
                                    && screenX - spotWidth[index] <= 240
                                    && screenY - spotHeight[index] <= 320) {
                                drawFrame(graphics, spotSprites, index + 99, worldX, worldY, 0);
                            }
                        }
                    }
                    for (int index = lastHazard; index >= 0; index--) {
                        if (hazardAnim[index] >= 0) {
                            int worldX = hazardX[index];
                            int worldY = hazardY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + hazardWidth[index] >= 0 && screenY + hazardHeight[index] >= 0
                                    && screenX - hazardWidth[index] <= 240
                                    && screenY - hazardHeight[index] <= 320) {
                                drawFrame(graphics, hazardSprites, index + 39, worldX, worldY, 0);
                            }
                        }
                    }
                    for (int index = lastObject; index >= 0; index--) {
                        if (objectAnim[index] >= 0) {
                            int worldX = objectX[index];
                            int worldY = objectY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + (objectWidth[index] << 1) >= 0 && screenY + objectHeight[index] >= 0
                                    && screenX - objectWidth[index] <= 240
                                    && screenY - objectHeight[index] <= 320) {
                                drawFrame(graphics, objectSprites, index + 130, worldX, worldY, 0);
                            }
                        }
                    }
                    if (bossAnim != null) {
                        for (int index = bossAnim.length - 1; index >= 0; index--) {
                            int worldX = bossX[index];
                            int worldY = bossY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + bossWidth[index] >= 0 && screenY + bossHeight[index] >= 0
                                    && screenX - bossWidth[index] <= 240
                                    && screenY - bossHeight[index] <= 320) {
                                drawFrame(graphics, bossSprites, index + 160, worldX, worldY, 0);
                                // health bar above the enemy, 24 pixels at full health
                                graphics.setColor(255, 0, 0);
                                computeHitBox(worldX, worldY, index + 160, hitBox, true, 0);
                                // The bar is 24 pixels wide at full health: 50 of 200 gives (12800
                                // / 200) * 24 >> 8 = 6 pixels.
                                int barWidth = (bossHealth[index] << 8) / bossMaxHealth[index] * 24 >> 8;
                                graphics.fillRect(hitBox[0] + (hitBox[2] >> 1) - (barWidth >> 1),
                                        hitBox[1] - 7, barWidth, 2);
                            }
                        }
                    }
                    for (int index = lastTarget; index >= 0; index--) {
                        int worldX = targetX[index];
                        int worldY = targetY[index];
                        int screenX = worldX - cameraX;
                        int screenY = worldY - cameraY;
                        if (screenX + targetWidth[index] >= 0 && screenY + targetHeight[index] >= 0
                                && screenX - targetWidth[index] <= 240 && screenY - targetHeight[index] <= 320) {
                            drawFrame(graphics, targetSprites, index + 129, worldX, worldY, 0);
                        }
                    }
                    // Behind cover, or in animation 51 or 52, the player is drawn after the units
                    // and so appears over them.
                    if (!inCover && playerAnim != 52 && playerAnim != 51) {
                        drawPlayer(graphics);
                        drawUnits(graphics);
                    } else {
                        drawUnits(graphics);
                        drawPlayer(graphics);
                    }
                    for (int index = lastProjectile; index >= 0; index--) {
                        // shot positions are 8.8 fixed point
                        int worldX = projX[index] >> 8;
                        int worldY = projY[index] >> 8;
                        int screenX = worldX - cameraX;
                        int screenY = worldY - cameraY;
                        if (screenX + commonSprites[projType[index]].width >= 0
                                && screenY + commonSprites[projType[index]].height >= 0
                                && screenX - commonSprites[projType[index]].width <= 240
                                && screenY - commonSprites[projType[index]].height <= 320) {
                            switch (projType[index]) {
                                case 1:
                                    commonSprites[10].draw(graphics, worldX, worldY, 0);
                                    break;
                                case 2:
                                    commonSprites[9].draw(graphics, worldX, worldY, 0);
                                    break;
                                case 3:
                                case 4:
                                    commonSprites[12].draw(graphics, worldX, worldY, 0);
                                    break;
                                case 5:
                                    // A pickup (type 5) draws the common sprite whose index is its
                                    // item number.
                                    commonSprites[projValue[index]].draw(graphics, worldX, worldY, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    for (int index = lastEffect; index >= 0; index--) {
                        if (effectSlot[index] >= 0) {
                            drawFrame(graphics, effectSprites, effectSlot[index] + 4, effectX[index], effectY[index],
                                    effectTransform[index]);
                        }
                    }
                    for (int index = lastFront; index >= 0; index--) {
                        if (frontState[index] >= 0) {
                            int worldX = frontX[index];
                            int worldY = frontY[index];
                            int screenX = worldX - cameraX;
                            int screenY = worldY - cameraY;
                            if (screenX + frontWidth[index] >= 0 && screenY + frontHeight[index] >= 0
                                    && screenX - frontWidth[index] <= 240
                                    && screenY - frontHeight[index] <= 320) {
                                drawFrame(graphics, frontSprites, index + 59, worldX, worldY, 0);
                            }
                        }
                    }
                    graphics.translate(cameraX, cameraY - viewTop);
                    if (gameMode == 100 || gameMode == 99) {
                        if (markerEnabled && (markerMode == 1 && facingRight || markerMode == 2 && !facingRight || markerMode == 0)
                                && pointInRect(respawnX, respawnY, cameraX, cameraY, screenWidth, screenHeight)
                                || touchedSpot >= 0 && !inCover || grabTarget >= 0 && playerAnim == 80) {
                            graphics.translate(-cameraX, -(cameraY - viewTop));
                            drawFrame(graphics, markerSprites, 150, respawnX + markerOffsetX,
                                    respawnY - playerHeight - (playerHeight >> 2) + markerOffsetY, 0);
                            graphics.translate(cameraX, cameraY - viewTop);
                        }
                        if (timerRunning) {
                            int seconds;
                            // The countdown is shown as minutes and two-digit seconds: 65000 ms
                            // shows as 1:05.
                            int minutes = (seconds = timeLeft / 1000) / 60;
                            int restSeconds = seconds % 60;
                            drawFrame(graphics, hudSprites, 156, 120, 0, 0);
                            // Under 5 seconds the timer frame animates.
                            if (timeLeft < 5000) {
                                advanceAnimation(156, frameDelta);
                            }
                            short[] bounds = new short[8];
                            getHitBox(bounds, 156, 0, 0);
                            drawString(graphics,
                                    new StringBuffer().append(minutes).append(":")
                                    .append(restSeconds < 10 ? new StringBuffer().append("0").append(restSeconds).toString()
                                    : new StringBuffer().append("").append(restSeconds).toString()).toString(),
                                    bounds[0] + 120, bounds[1], 1);
                        }
                    }
                    if (gameMode != 101) {
                        drawHud(graphics);
                    }
                    drawBars(graphics);
                    if (gameMode == 101 && topBar >= topBarTarget && !textPageActive) {
                        drawText(graphics, false);
                    }
                    switch (gameMode) {
                        case 99:
                        case 100:
                            fullRedraw = false;
                            return;
                        case 101:
                            if (textComplete) {
                                drawStatusBar(graphics, 87, 94);
                                return;
                            }
                            drawStatusBar(graphics, -1, -1);
                            return;
                        case 102:
                            if (topBar == topBarTarget && !barsClosing) {
                                config.paint(graphics);
                                if (config.finished) {
                                    if (config.page != 25) {
                                        drawStatusBar(graphics, 0, 96);
                                        return;
                                    }
                                    drawStatusBar(graphics, 28, 29);
                                    return;
                                }
                            }
                            return;
                        case 105:
                            drawStatusBar(graphics, -1, 94);
                            return;
                        default:
                            return;
                    }
                }
            case 107:
                if (super.fullRepaint) {
                    if (topBar <= minBarHeight << 8) {
                        super.fullRepaint = false;
                    }
                    paintBackground(graphics);
                } else if (needsRedraw()) {
                    paintBackground(graphics);
                    drawText(graphics, true);
                }
                drawBars(graphics);
                if (gameMode == 107 && topBar <= minBarHeight << 8) {
                    if (!textPageActive) {
                        drawStatusBar(graphics, -1, 2);
                        return;
                    }
                    if (briefingTextId > 0) {
                        drawStatusBar(graphics, 87, -1);
                        return;
                    }
                    drawStatusBar(graphics, 87, 45);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the top and bottom bars, heights topBar >> 8 and bottomBar >> 8. In modes 108, 1 and
     * 109 the gap between them is filled black and carries the fail or loading text.
     */
    private void drawBars(Graphics graphics) {
        int top = topBar >> 8;
        int bottom = bottomBar >> 8;
        if (top > 0) {
            if ((!barsClosing || showFailText || quitChosen || done || retryChosen)
                    && (gameMode == 108 || gameMode == 1 || gameMode == 109)) {
                graphics.setColor(0);
                graphics.fillRect(0, top + 1, 240, 320 - (bottom << 1) - 1);
                if (gameMode == 108) {
                    if (alarmEnabled) {
                        drawString(graphics, getText(80), halfScreenWidth, centreY + halfLineHeight + (lineHeight >> 3), 33);
                    } else if (timerRunning) {
                        drawString(graphics, getText(104), halfScreenWidth, centreY + halfLineHeight + (lineHeight >> 3), 33);
                    } else if (health <= 0) {
                        drawString(graphics, getText(86), halfScreenWidth, centreY + halfLineHeight + (lineHeight >> 3), 33);
                    }
                } else if (gameMode == 1) {
                    setFont(fontSprites);
                    drawString(graphics, getText(54 + currentLevel), halfScreenWidth, centreY - halfLineHeight, 33);
                    drawString(graphics, getText(39), halfScreenWidth, centreY + halfLineHeight, 33);
                    // Level loading has eleven steps.
                    drawProgress(graphics, loadStep, 11);
                }
            }
            graphics.setColor(855564);
            graphics.fillRect(0, 0, 240, top);
            graphics.setColor(11185580);
            graphics.drawLine(0, top - 1, 240, top - 1);
            graphics.setColor(5002839);
            graphics.drawLine(0, top, 240, top);
            graphics.drawLine(0, top - 1, 240, top - 1);
            graphics.setColor(855564);
            graphics.fillRect(0, 320 - bottom, 240, bottom);
            graphics.setColor(11185580);
            graphics.drawLine(0, 320 - bottom, 240, 320 - bottom);
            graphics.setColor(5002839);
            graphics.drawLine(0, 320 - bottom + 1, 240, 320 - bottom + 1);
            if (!barsClosing && gameMode == 108) {
                drawStatusBar(graphics, 95, 45);
            }
        }
        if (gameMode == 80) {
            switch (config.page) {
                case 0:
                case 1:
                    if (!barsClosing) {
                        drawStatusBar(graphics, 0, 1);
                        return;
                    }
                    break;
                case 8:
                    if (unlockedLevel >= GameConfig.pageCount - config.page + 1) {
                        drawStatusBar(graphics, 93, 2);
                        return;
                    }
                    drawStatusBar(graphics, 73, 2);
                    return;
                case 25:
                    drawStatusBar(graphics, 28, 29);
                    return;
                case 27:
                    drawStatusBar(graphics, 28, 29);
                    return;
                default:
                    drawStatusBar(graphics, 0, 2);
                    break;
            }
        }
    }

    private void drawHud(Graphics graphics) {
        // The whole HUD is redrawn only when hudDirty is set; render sets it whenever the full
        // screen is repainted.
        if (hudDirty) {
            resetClip(graphics);
            // bottom frame: left and right corners, tiled middle
            drawFramePart(graphics, hudSprites, 12289, 4, 0, 320, 0);
            drawFramePart(graphics, hudSprites, 12289, 5, 240, 320, 0);
            int[] rect = new int[4];
            getFrameBounds(hudSprites, 12289, 4, 0, rect);
            int leftWidth = rect[2];
            getFrameBounds(hudSprites, 12289, 6, 0, rect);
            int middleWidth = rect[2];
            getFrameBounds(hudSprites, 12289, 5, 0, rect);
            int rightStart = 240 - rect[2];
            // The middle pieces are tiled from the end of the left corner to the start of the
            // right one. The last piece may run under the right corner, so the corner is drawn
            // again afterwards.
            for (int x = leftWidth; x < rightStart; x += middleWidth) {
                drawFramePart(graphics, hudSprites, 12289, 6, x, 320, 0);
            }
            drawFramePart(graphics, hudSprites, 12289, 5, 240, 320, 0);
            // top frame
            getFrameBounds(hudSprites, 12289, 0, 0, rect);
            int topTileWidth = rect[2];
            for (int x = 0; x < 240; x += topTileWidth) {
                drawFramePart(graphics, hudSprites, 12289, 0, x, 0, 0);
            }
            getFrameBounds(hudSprites, 12289, 1, 0, rect);
            int barStart = rect[0] + rect[2];
            drawFramePart(graphics, hudSprites, 12289, 1, 0, 0, 0);
            getFrameBounds(hudSprites, 12289, 2, 0, rect);
            int barTileWidth = rect[2];
            int barEnd;
            for (barEnd = barStart; barEnd < 240 - barTileWidth; barEnd += barTileWidth) {
                drawFramePart(graphics, hudSprites, 12289, 2, barEnd, 0, 0);
            }
            drawFramePart(graphics, hudSprites, 12289, 3, barEnd, 0, 0);
            // health bar, fading from red to green
            int barLength = barEnd - barStart;
            // The colour runs from red to green with health: at 1024, green is 200 and red 55; at
            // 256, green is 50 and red 205.
            int green = health * 50 >> 8;
            // The width is the health fraction of the bar length in 8-bit fixed point: 512 of 1024
            // on a 100-pixel bar gives 50 pixels.
            int healthWidth = (health << 8) / maxHealth * barLength >> 8;
            graphics.setColor(255 - green, green, 0);
            graphics.fillRect(barStart, healthBarY, healthWidth, 2);
            drawFramePart(graphics, hudSprites, 12289, 7, 120, 320, 0);
            if (ammoPanelWidth <= 0) {
                getFrameBounds(hudSprites, 12289, 7, 0, rect);
                ammoPanelWidth = rect[2];
            }
            if (reloading) {
                drawFrame(graphics, hudSprites, 155, 320, 0, 0);
            } else {
                // Rounds alternate between two rows: even ones at y 320, odd ones one pixel
                // higher, each one sprite width further right.
                for (int round = 0; round < weaponAmmo[currentWeapon]; round += 2) {
                    hudSprites[7].draw(graphics, 120 - (ammoPanelWidth >> 1) + round * hudSprites[7].width, 320, 0);
                }
                for (int round = 1; round < weaponAmmo[currentWeapon]; round += 2) {
                    hudSprites[7].draw(graphics, 120 - (ammoPanelWidth >> 1) + round * hudSprites[7].width, 319, 0);
                }
            }
            hudSprites[2 + currentWeapon].draw(graphics, 0, 320, 0);
            hudSprites[1].draw(graphics, 240, 320, 0);
            if (reloading) {
                if (gameMode != 102) {
                    reloadTime += frameDelta;
                    advanceAnimation(155, frameDelta);
                }
                drawFrame(graphics, hudSprites, 155, 120, 320, 0);
                // The bar fills as reloadTime / reloadDuration: 800 ms of 1600 on a 40-pixel bar
                // is 20 pixels. reloadTime does not grow while the pause menu is open.
                int chargeWidth = (reloadTime << 8) / reloadDuration[currentWeapon] * reloadBarWidth >> 8;
                graphics.setColor(255, 10, 15);
                graphics.fillRect(reloadBarX, reloadBarY, chargeWidth, 2);
                return;
            }
            reloadTime = 0;
        }
    }

    private void drawUnits(Graphics graphics) {
        for (int index = this.lastUnit; index >= 0; index--) {
            if (unitId[index] >= 0) {
                int x = unitX[index];
                int y = unitY[index];
                int screenX = x - cameraX;
                int screenY = y - cameraY;
                // only draw units that overlap the 240x320 screen
                if (screenX + unitWidth[index] >= 0 && screenY + unitHeight[index] >= 0
                        && screenX - unitWidth[index] <= 240 && screenY - unitHeight[index] <= 320) {
                    boolean facing = unitFacingRight[index];
                    // Unit health bars show only when the alarm is raised or the unit is alerted,
                    // and never on level 9216.
                    if ((alarmRaised && alarmEnabled || (unitAlertFlags[index] & 1) != 0) && levelId != 9216) {
                        graphics.setColor(255, 0, 0);
                        int barWidth;
                        // A living unit whose bar rounds down to 0 still shows one pixel.
                        if ((barWidth = (unitHealth[index] << 8) / unitMaxHealth[index] * 24 >> 8) <= 0 && unitHealth[index] >= 0) {
                            barWidth = 1;
                        }
                        graphics.fillRect(unitX[index] - (barWidth >> 1), unitY[index] - unitHeight[index] - 7,
                                barWidth, 2);
                    }
                    drawFrame(graphics, unitType[index] == altUnitTypeA ? unitSpritesA : unitSpritesB,
                            index + SLOT_FIRST, unitX[index], unitY[index], facing ? 0 : 2);
                }
            }
        }
    }

    private void drawPlayer(Graphics graphics) {
        drawFrame(graphics, playerSprites, 157, playerX, playerY, facingRight ? 0 : 2);
    }

    // Loads the level in steps; each call runs one step and advances loadStep.
    private void loadLevel(byte[] bytes, boolean flag) {
        // Each call runs one loading step and then increments loadStep. update calls this once per
        // frame while loadStep is at most 10, so loading is spread over eleven frames and drawBars
        // can show progress between them. Steps without a case, such as 1, only advance the
        // counter.
        switch (loadStep) {
            case 0:
                {
                    camera = null;
                    tileFlags = null;
                    mapCells = null;
                    for (int i = 0; i < MAX_EFFECTS; i++) {
                        effectSlot[i] = -1;
                    }
                    bitData = bytes;
                    bitPos = 0;
                    bitBuf = 0;
                    bitCount = 0;
                    // The header is read in a fixed order with fixed widths: 1 bit and 10 bits
                    // that are not kept, a 10-bit briefing text id, 1 facing bit (1 means facing
                    // left), two 3-bit unit types, the alarm bit, five weapon-owned bits, a 3-bit
                    // starting weapon and 1 more bit not kept. Changing any width shifts every
                    // field after it, so the level files and this code must change together.
                    readBits(1);
                    readBits(10);
                    briefingTextId = readBits(10);
                    facingRight = readBits(1) != 1;
                    respawnFacingRight = facingRight;
                    // Unit types are stored plus one. A stored 0 becomes -1, meaning the level has
                    // no unit set of that kind; a stored 3 selects index 2 of unitSpriteSetIds and
                    // unitBankIds.
                    altUnitTypeA = (byte) (readBits(3) - 1);
                    altUnitTypeB = (byte) (readBits(3) - 1);
                    alarmEnabled = readBits(1) == 1;
                    weaponOwned[0] = readBits(1) == 1;
                    weaponOwned[1] = readBits(1) == 1;
                    weaponOwned[2] = readBits(1) == 1;
                    weaponOwned[3] = readBits(1) == 1;
                    weaponOwned[4] = readBits(1) == 1;
                    currentWeapon = readBits(3);
                    readBits(1);
                    // loadCount first holds the number of tile palette entries. After the map it
                    // is reused for the number of object records that step 10 reads.
                    this.loadCount = readBits(16);
                    paletteBits = readBits(4);
                    int[] is = new int[this.loadCount];
                    for (int i = 0; i < this.loadCount; i++) {
                        is[i] = readBits(paletteBits);
                    }
                    // Each map cell is a palette index written with just enough bits for the
                    // palette size. A 5-entry palette takes 3 bits per cell. A 1-entry palette
                    // takes 0 bits, so every cell reads as 0.
                    cellBits = numBits(this.loadCount);
                    mapWidth = readBits(16);
                    mapHeight = readBits(16);
                    mapPixelWidth = TILE_W * mapWidth;
                    mapPixelHeight = TILE_H * mapHeight;
                    // These are the last camera positions that keep the 240 x 320 view inside the
                    // map. A map 50 tiles wide is 1100 pixels, which gives maxScrollX 860.
                    maxScrollX = mapPixelWidth - 240;
                    maxScrollY = mapPixelHeight - 320;
                    mapCellCount = mapWidth * mapHeight;
                    tileFlags = new short[mapCellCount];
                    mapCells = new byte[mapCellCount];
                    for (int i = 0; i < mapCells.length; i++) {
                        // Cells are kept as signed bytes. The & 0xff where they are read below
                        // turns values 128 to 255 back into palette indices, so palettes of up to
                        // 256 entries work. Every cell must index an existing palette entry.
                        mapCells[i] = (byte) readBits(cellBits);
                    }
                    int bgIndex = readBits(8);
                    for (int i = 0; i < this.loadCount; i++) {
                        for (int bit = 0; bit < 1; bit++) {
                            if (readBits(1) == 1) {
                                tileFlags[i] |= 1 << bit;
                            }
                        }
                    }
                    tileSetImage = loadImage(tileSetImageIds[bgIndex], null);
                    camera = Camera.create(240, 320 - viewTop - viewBottom);
                    camera.init(mapWidth, mapHeight, tileSetImage, TILE_W, TILE_H);
                    int cell = 0;
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            // The tile number passed to the camera is the palette value plus one.
                            camera.setCell(col, row, 1 + is[mapCells[cell] & 0xff]);
                            cell++;
                        }
                    }
                    mapCells = null;
                    this.loadCount = readBits(10);
                    // Object positions are single linear pixel offsets (y * mapPixelWidth + x), so
                    // they need enough bits to address every pixel of the map. A 100 x 20 tile map
                    // is 2200 x 440 pixels, 968000 positions, and that needs 20 bits.
                    positionBits = numBits(mapPixelWidth * mapPixelHeight + 1);
                    break;
                }
            case 2:
                if (levelId == 22528) {
                    targetSprites = loadSprites(6147, null);
                    loadBank(6145);
                }
                objectSprites = loadSprites(3075, null);
                break;
            case 3:
                {
                    playerSprites = loadSprites(28673, null);
                    short[] ss = new short[5];
                    readFrameData(ss, 12289, 7, 0, 1);
                    reloadBarX = ss[0] + 120;
                    reloadBarY = ss[1] + 320;
                    reloadBarWidth = ss[2];
                    break;
                }
            case 4:
                if (levelId == 22528) {
                    bossSprites = loadSprites(6146, null);
                }
                loadBank(6144);
                break;
            case 5:
                if (altUnitTypeA >= 0) {
                    if (levelId == 9216) {
                        this.unitSpritesA = loadSprites(1033, null);
                        loadBank(1026);
                    } else {
                        this.unitSpritesA = loadSprites(unitSpriteSetIds[altUnitTypeA], null);
                        loadBank(unitBankIds[altUnitTypeA]);
                    }
                }
                if (altUnitTypeB >= 0) {
                    unitSpritesB = loadSprites(unitSpriteSetIds[altUnitTypeB], null);
                    loadBank(unitBankIds[altUnitTypeB]);
                }
                break;
            case 6:
                hazardSprites = loadSprites(5123, null);
                break;
            case 7:
                spotSprites = loadSprites(5122, null);
                break;
            case 8:
                if (alarmEnabled) {
                    soundPlayer.add(1, 15360, -1, 0);
                } else {
                    soundPlayer.add(1, 17408, -1, 0);
                }
                soundPlayer.add(2, 17409, 1, 0);
                break;
            case 9:
                decorSprites = loadSprites(3077, null);
                frontSprites = loadSprites(3076, null);
                effectSprites = loadSprites(7169, null);
                break;
            default:
                break;
        }
        if (loadStep == 10) {
            decoCount = 0;
            camera.setDelay(100);
            bakedPartCount = 0;
            // each record: object type, count, then delta-packed positions
            while (this.loadCount-- > 0) {
                int type = readBits(10);
                int count = readBits(16);
                int running = 0;
                recordX = new int[count];
                recordY = new int[count];
                int row = 0;
                for (int i = 0; i < count; i++) {
                    // Turns a linear offset back into x and y. With mapPixelWidth 2200, a running
                    // total of 4500 wraps twice, giving x = 100 and y = 2. The row counts pixel
                    // rows, not tiles, which is why the cases below divide by TILE_H.
                    running += readBits(positionBits);
                    while (running >= mapPixelWidth) {
                        running -= mapPixelWidth;
                        row++;
                    }
                    recordX[i] = running;
                    recordY[i] = row;
                }
                // Types without a case read no extra fields. Level data that gives such a type
                // extra fields would push every later field out of place.
                switch (type) {
                    case 0:
                        spawnPointFree = new boolean[count];
                        spawnPointX = new int[count];
                        spawnPointY = new int[count];
                        for (int i = 0; i < count; i++) {
                            spawnPointX[i] = recordX[i];
                            spawnPointY[i] = recordY[i];
                        }
                        continue;
                    case 4:
                        bossX = new int[count];
                        bossY = new int[count];
                        bossAnim = new int[count];
                        bossWidth = new int[count];
                        bossHeight = new int[count];
                        bossHealth = new int[count];
                        bossMaxHealth = new int[count];
                        bossStartX = new int[count];
                        bossStartY = new int[count];
                        bossStartAnim = new int[count];
                        for (int i = 0; i < count; i++) {
                            bossX[i] = recordX[i];
                            bossY[i] = recordY[i];
                            // The stored 3-bit state is doubled, so live bosses are in even
                            // states. The odd state after each one is the defeated state that
                            // updateBoss moves to.
                            bossAnim[i] = readBits(3) << 1;
                            bossHealth[i] = readBits(16);
                            startAnimation(i + 160, 6144, bossAnim[i]);
                            getFrameBounds(bossSprites, i + 160, 0, 0, 0, coords);
                            bossWidth[i] = coords[2];
                            bossHeight[i] = coords[3];
                            bossStartX[i] = bossX[i];
                            bossStartY[i] = bossY[i];
                            bossMaxHealth[i] = bossHealth[i];
                            bossStartAnim[i] = bossAnim[i];
                        }
                        continue;
                    case 5:
                        panZoneX = new int[count];
                        panZoneY = new int[count];
                        panZoneW = new int[count];
                        panZoneH = new int[count];
                        panTargetX = new int[count];
                        lookTargetYs = new int[count];
                        for (int i = 0; i < count; i++) {
                            panZoneX[i] = recordX[i];
                            panZoneY[i] = recordY[i];
                            panZoneW[i] = readBits(10) * TILE_W;
                            panZoneH[i] = readBits(10) * TILE_H;
                            panTargetX[i] = readBits(10) * TILE_W;
                            lookTargetYs[i] = readBits(10) * TILE_H;
                        }
                        continue;
                    case 6:
                        cameraStopCount = count;
                        scrollStopVertical = new boolean[count];
                        scrollStopAhead = new boolean[count];
                        scrollStopX = new int[count];
                        scrollStopY = new int[count];
                        for (int i = 0; i < count; i++) {
                            scrollStopX[i] = recordX[i];
                            scrollStopY[i] = recordY[i];
                            scrollStopVertical[i] = readBits(1) == 1;
                            scrollStopAhead[i] = readBits(1) == 1;
                        }
                        continue;
                    case 9:
                        // The two script tables always take MAX_SCRIPT_LINES 10-bit entries each,
                        // whatever the record's count says. A 0 entry marks the end of a scripted
                        // run.
                        for (int i = 0; i < MAX_SCRIPT_LINES; i++) {
                            scriptActions[i] = readBits(10);
                        }
                        for (int i = 0; i < MAX_SCRIPT_LINES; i++) {
                            scriptUnitAnims[i] = readBits(10);
                        }
                        continue;
                    case 10:
                        objectAnim = new int[count];
                        objectCol = new int[count];
                        objectRow = new int[count];
                        objectX = new int[count];
                        objectY = new int[count];
                        objectWidth = new int[count];
                        objectHeight = new int[count];
                        objectWidthTiles = new byte[count];
                        objectHeightTiles = new byte[count];
                        objectFlagA = new boolean[count];
                        objectFlagB = new boolean[count];
                        objectDrop = new int[count];
                        for (int i = 0; i < count; i++) {
                            lastObject = i;
                            // Objects use the same halved encoding. An even state is intact, and
                            // fireTurret adds one to reach the destroyed state.
                            objectAnim[i] = readBits(3) << 1;
                            objectFlagA[i] = readBits(1) == 1;
                            objectFlagB[i] = readBits(1) == 1;
                            // The drop is stored as the item number plus one. fireTurret drops an
                            // item only when this value is above 0.
                            objectDrop[i] = readBits(10) - 1;
                            startAnimation(i + 130, 3072, objectAnim[i]);
                            getFrameBounds(objectSprites, i + 130, 0, 0, 0, coords);
                            objectX[i] = recordX[i];
                            objectY[i] = recordY[i];
                            objectCol[i] = recordX[i] / TILE_W;
                            objectRow[i] = recordY[i] / TILE_H;
                            objectWidth[i] = coords[2];
                            objectHeight[i] = coords[3];
                            objectWidthTiles[i] = (byte) (objectWidth[i] / TILE_W);
                            objectHeightTiles[i] = (byte) (objectHeight[i] / TILE_H);
                            int tileX = objectCol[i];
                            int tileY = objectRow[i];
                            // An object whose starting animation already runs out within 1 ms is
                            // baked into the map at once and removed from the list. Any other
                            // object marks its footprint tiles as solid.
                            if (!advanceAnimation(i + 130, 1)) {
                                drawTiles(i, 2);
                                moveSlot(i);
                            } else {
                                for (int across = 0; across < objectWidthTiles[i]; across++) {
                                    for (int up = 1; up <= objectHeightTiles[i]; up++) {
                                        // The footprint spans objectWidthTiles columns from the
                                        // anchor column and the objectHeightTiles rows above the
                                        // anchor row, because the anchor is the object's bottom
                                        // edge. fireTurret clears exactly these tiles.
                                        setTileBits(tileX + across, tileY - up, 1);
                                    }
                                }
                            }
                        }
                        continue;
                    case 11:
                        dialogZoneCol = new int[count];
                        dialogZoneRow = new int[count];
                        dialogZoneTextId = new int[count];
                        dialogZoneLastLine = new int[count];
                        dialogZoneW = new int[count];
                        dialogZoneH = new int[count];
                        lastDialogZone = count - 1;
                        for (int i = 0; i < count; i++) {
                            dialogZoneCol[i] = recordX[i] / TILE_W;
                            dialogZoneRow[i] = recordY[i] / TILE_H;
                            dialogZoneTextId[i] = readBits(10);
                            dialogZoneLastLine[i] = readBits(3);
                            dialogZoneW[i] = readBits(10);
                            dialogZoneH[i] = readBits(10);
                            // Both loops are inclusive, so a zone covers W + 1 by H + 1 tiles.
                            // updateLevelFrame finds zones through bit 128 on those tiles.
                            for (int across = 0; across <= dialogZoneW[i]; across++) {
                                for (int down = 0; down <= dialogZoneH[i]; down++) {
                                    setTileBits(dialogZoneCol[i] + across, dialogZoneRow[i] + down, 128);
                                }
                            }
                        }
                        continue;
                    case 13:
                        for (int i = 0; i < count; i++) {
                            int length = readBits(10);
                            int tileCol = recordX[i] / TILE_W;
                            int tileRow = recordY[i] / TILE_H;
                            for (int across = 0; across <= length; across++) {
                                setTileBits(tileCol + across, tileRow, 64);
                            }
                        }
                        continue;
                    case 14:
                    case 15:
                    case 16:
                        {
                            Sprite[] spriteSet;
                            int bank;
                            if (type == 14) {
                                if (levelId == 9216) {
                                    spriteSet = unitSpritesA;
                                    bank = 1026;
                                } else {
                                    spriteSet = unitSpritesA;
                                    bank = unitBankIds[altUnitTypeA];
                                }
                            } else {
                                spriteSet = unitSpritesB;
                                bank = unitBankIds[altUnitTypeB];
                            }
                            if (lastUnit < 0) {
                                lastUnit = 0;
                            }
                            // Units are appended. Here lastUnit is the next free slot, not the
                            // last used one, so several unit records (types 14 to 16) fill
                            // consecutive slots. update turns it back into the last index once
                            // loading has finished. All units together must fit in PERSON_COUNT
                            // slots.
                            for (int unit = lastUnit; unit < lastUnit + count; unit++) {
                                unitId[unit] = unit;
                                unitX[unit] = recordX[unit - lastUnit];
                                unitY[unit] = recordY[unit - lastUnit];
                                unitCol[unit] = unitX[unit] / TILE_W;
                                // The row is taken from y - 1, so a unit standing exactly on a
                                // tile boundary belongs to the row above its floor: feet at y 44
                                // give row 1. Bit 2 on the tile above that row marks the tile as
                                // occupied by a unit.
                                unitRow[unit] = (unitY[unit] - 1) / TILE_H;
                                setTileBits(unitCol[unit], unitRow[unit] - 1, 2);
                                unitAnim[unit] = 2;
                                unitId[unit] = unit;
                                if (type == 14) {
                                    unitType[unit] = altUnitTypeA;
                                } else {
                                    unitType[unit] = altUnitTypeB;
                                }
                                unitWaitTimer[unit] = 0;
                                unitHomeX[unit] = unitX[unit];
                                unitHomeY[unit] = unitY[unit];
                                // unitSubY is the foot position within its row, in 8.8 fixed
                                // point.
                                unitSubY[unit] = unitY[unit] - unitRow[unit] * TILE_H << 8;
                                unitLives[unit] = (byte) readBits(3);
                                unitAlertFlags[unit] = 0;
                                unitStartLives[unit] = unitLives[unit];
                                // The respawn delay is stored in whole seconds.
                                unitRespawnDelay[unit] = readBits(10) * 1000;
                                // The value left by the last unit read is the one kept. A clear
                                // bit sets scriptedUnit to 0.
                                scriptedUnit = readBits(1) == 1 ? unit : 0;
                                unitRespawnTimer[unit] = unitRespawnDelay[unit];
                                unitMaxHealth[unit] = readBits(16);
                                unitHealth[unit] = unitMaxHealth[unit];
                                unitDamage[unit] = (short) readBits(10);
                                unitSwitchId[unit] = (byte) readBits(10);
                                unitFacingRight[unit] = readBits(1) != 1;
                                unitStartFacingRight[unit] = unitFacingRight[unit];
                                // Drops are stored as the item number plus one: the low byte is
                                // dropped when the unit dies, the high byte when a grabbed unit's
                                // animation 30 ends. In both bytes a stored 10-bit value v spawns
                                // item v - 1, and 0 means no drop, so v = 3 gives item 2 (full
                                // health).
                                byte drop = (byte) readBits(10);
                                unitDrops[unit] = 0;
                                if (drop != 0) {
                                    unitDrops[unit] = (short) (drop + 1);
                                }
                                short secondDrop;
                                if ((secondDrop = (short) ((byte) readBits(10) - 1 << 8)) != 0) {
                                    unitDrops[unit] |= (short) (secondDrop + 256);
                                }
                                // Patrol ranges are 4-bit tile counts, 0 to 15 tiles (0 to 330
                                // pixels) on each side of the home position. When both are 0 the
                                // unit does not patrol.
                                unitPatrolLeft[unit] = (byte) readBits(4) * TILE_W;
                                unitPatrolRight[unit] = (byte) readBits(4) * TILE_W;
                                unitFlags[unit] = 0;
                                // Thirty-two flag bits are read one at a time, bit 0 first;
                                // hasFlag tests them. Bit 31 is tested with Integer.MIN_VALUE.
                                for (int bit = 0; bit <= 31; bit++) {
                                    unitFlags[unit] |= readBits(1) << bit;
                                }
                                unitDamageLevel[unit] = readBits(3);
                                if (unitPatrolLeft[unit] == 0 && unitPatrolRight[unit] == 0) {
                                    unitPatrols[unit] = false;
                                } else {
                                    unitPatrols[unit] = true;
                                }
                                updateAnim(2, unit);
                                getFrameBounds(spriteSet, unit + SLOT_FIRST, 0, 0, 0, coords);
                                unitWidth[unit] = (short) coords[2];
                                // Half the unit's width in whole tiles, at least 1. A 40-pixel
                                // unit gives 40 / 22 = 1, and 1 >> 1 = 0, which is raised to 1.
                                unitHalfWidthTiles[unit] = (byte) (unitWidth[unit] / TILE_W >> 1);
                                if (unitHalfWidthTiles[unit] == 0) {
                                    unitHalfWidthTiles[unit] = 1;
                                }
                                unitHeight[unit] = (short) coords[3];
                                unitHeightTiles[unit] = (byte) (unitHeight[unit] / TILE_H);
                                // On level 20482, units from bank 16384 start in animation 60.
                                // updateUnits treats a hit from animation 60 as a capture rather
                                // than damage.
                                if (levelId == 20482 && bank == 16384) {
                                    updateAnim(60, unit);
                                }
                            }
                            lastUnit += count;
                            continue;
                        }
                    case 17:
                        switchCol = new int[count];
                        switchRow = new int[count];
                        // Each switch owns PERSON_COUNT entries, indexed by switch * PERSON_COUNT
                        // plus a unit's switch id. A column of 0 means the switch leaves that unit
                        // in place.
                        switchUnitCol = new int[count * PERSON_COUNT];
                        switchUnitRow = new int[count * PERSON_COUNT];
                        switchUnitFacingRight = new boolean[count * PERSON_COUNT];
                        for (int i = 0; i < count; i++) {
                            int length = readBits(10);
                            switchCol[i] = recordX[i] / TILE_W;
                            switchRow[i] = recordY[i] / TILE_H;
                            for (int j = 0; j < PERSON_COUNT; j++) {
                                if (j < PERSON_COUNT) {
                                    switchUnitCol[j + i * PERSON_COUNT] = readBits(10);
                                    switchUnitRow[j + i * PERSON_COUNT] = readBits(10);
                                    switchUnitFacingRight[j + i * PERSON_COUNT] = readBits(1) != 1;
                                } else {
                                    readBits(10);
                                    readBits(10);
                                    readBits(1);
                                }
                            }
                            for (int j = 0; j < length; j++) {
                                // A switch covers length tiles downwards from its position, each
                                // marked with bit 4.
                                setTileBits(switchCol[i], switchRow[i] + j, 4);
                            }
                        }
                        continue;
                    case 20:
                        lastFront = count - 1;
                        for (int i = 0; i < count; i++) {
                            frontState[i] = readBits(5);
                            frontX[i] = recordX[i];
                            frontY[i] = recordY[i];
                            startAnimation(i + 59, 3073, frontState[i]);
                            getFrameBounds(frontSprites, i + 59, 0, 0, 0, coords);
                            frontWidth[i] = coords[2];
                            frontHeight[i] = coords[3];
                        }
                        continue;
                    case 21:
                        for (int i = 0; i < count; i++) {
                            int length = readBits(10);
                            int tileCol = recordX[i] / TILE_W;
                            int tileRow = recordY[i] / TILE_H;
                            for (int across = 0; across <= length; across++) {
                                setTileBits(tileCol + across, tileRow, 16);
                            }
                        }
                        continue;
                    case 22:
                        for (int i = 0; i < count; i++) {
                            if (readBits(1) != 0) {
                                setTileBits(recordX[i] / TILE_W, recordY[i] / TILE_H, 8192);
                            } else {
                                setTileBits(recordX[i] / TILE_W, recordY[i] / TILE_H, 16384);
                            }
                        }
                        continue;
                    case 23:
                        for (int i = 0; i < count; i++) {
                            if (readBits(1) != 0) {
                                setTileBits(recordX[i] / TILE_W, recordY[i] / TILE_H, 2048);
                            } else {
                                setTileBits(recordX[i] / TILE_W, recordY[i] / TILE_H, 4096);
                            }
                        }
                        continue;
                    case 25:
                        lastTarget = count - 1;
                        targetX = new int[count];
                        targetY = new int[count];
                        targetStartX = new int[count];
                        targetStartY = new int[count];
                        targetStartAnim = new int[count];
                        targetWidth = new int[count];
                        targetHeight = new int[count];
                        for (int i = 0; i < count; i++) {
                            targetStartAnim[i] = readBits(3);
                            targetStartX[i] = targetX[i] = recordX[i];
                            targetStartY[i] = targetY[i] = recordY[i];
                            startAnimation(i + 129, 6145, targetStartAnim[i]);
                            getFrameBounds(targetSprites, i + 129, 0, 0, 0, coords);
                            targetWidth[i] = coords[2];
                            // The stored height is twice the frame height, which enlarges the area
                            // used for culling and for touching the target.
                            targetHeight[i] = coords[3] << 1;
                        }
                        continue;
                    case 27:
                        for (int i = 0; i < count; i++) {
                            int bits = 0;
                            for (int bit = 0; bit < 1; bit++) {
                                if (readBits(1) == 1) {
                                    bits |= 1 << bit;
                                }
                            }
                            int tileCol = recordX[i] / TILE_W;
                            int tileRow = recordY[i] / TILE_H;
                            int width = readBits(10);
                            int widthB = readBits(10);
                            int widthC = readBits(10);
                            int widthD = readBits(10);
                            for (int step = 0; step <= width; step++) {
                                setTileBits(tileCol, tileRow - step, bits);
                            }
                            for (int step = 0; step <= widthB; step++) {
                                setTileBits(tileCol, tileRow + step, bits);
                            }
                            for (int step = 0; step <= widthC; step++) {
                                setTileBits(tileCol - step, tileRow, bits);
                            }
                            for (int step = 0; step <= widthD; step++) {
                                setTileBits(tileCol + step, tileRow, bits);
                            }
                        }
                        continue;
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        {
                            // frameBits is the width of each frame index for this theme, so it
                            // must match the number of frames in that theme's bank.
                            int frameBits = 0;
                            if (type == 28) {
                                decoTheme = 0;
                                frameBits = 6;
                            } else if (type == 29) {
                                decoTheme = 1;
                                frameBits = 7;
                            } else if (type == 30) {
                                decoTheme = 2;
                                frameBits = 7;
                            } else if (type == 31) {
                                decoTheme = 3;
                                frameBits = 7;
                            } else if (type == 32) {
                                decoTheme = 4;
                                frameBits = 2;
                            } else if (type == 33) {
                                decoTheme = 5;
                                frameBits = 6;
                            }
                            decoFrame = new int[count];
                            decoX = new int[count];
                            decoY = new int[count];
                            decoLayer = new byte[count];
                            decoCount = count;
                            // Entries are filled in reverse: entry i takes position count - 1 - i.
                            // Only the theme of the last decoration record read is used, and it
                            // picks the sprite set and bank for every decoration.
                            for (int i = count - 1; i >= 0; i--) {
                                decoFrame[i] = readBits(frameBits);
                                decoX[i] = recordX[count - i - 1];
                                decoY[i] = recordY[count - i - 1];
                                decoLayer[i] = (byte) readBits(3);
                            }
                            continue;
                        }
                    case 35:
                        for (int i = 0; i < count; i++) {
                            setTileBits(recordX[i] / TILE_W, recordY[i] / TILE_H, 1024);
                        }
                        continue;
                    case 36:
                        // Only the first position of a player-start record is used.
                        playerStartX = recordX[0];
                        playerStartY = recordY[0];
                        respawnX = playerStartX;
                        respawnY = playerStartY;
                        objectiveDone = false;
                        savedScrollY = 0;
                        health = maxHealth;
                        for (int weapon = 4; weapon >= 0; weapon--) {
                            weaponAmmo[weapon] = weaponMaxAmmo[weapon];
                        }
                        inAir = false;
                        grabbedObject = -1;
                        playerX = playerStartX;
                        playerY = playerStartY;
                        continue;
                    case 39:
                        lastSpot = count - 1;
                        for (int i = 0; i < count; i++) {
                            spotState[i] = readBits(2);
                            spotX[i] = recordX[i];
                            spotY[i] = recordY[i];
                            startAnimation(i + 99, 5120, spotState[i]);
                            getFrameBounds(spotSprites, i + 99, 0, 0, 0, coords);
                            spotWidth[i] = coords[2];
                            spotHeight[i] = coords[3];
                        }
                        continue;
                    case 42:
                        for (int i = 0; i < count; i++) {
                            int bits = 0;
                            for (int bit = 0; bit < 1; bit++) {
                                if (readBits(1) == 1) {
                                    bits |= 1 << bit;
                                }
                            }
                            setTileBits(recordX[i] / TILE_W, recordY[i] / TILE_H, bits);
                        }
                        continue;
                    case 43:
                        timerZoneX = new int[count];
                        timerZoneY = new int[count];
                        timerZoneWidth = new int[count];
                        timerZoneHeight = new int[count];
                        timerZoneTime = new int[count];
                        for (int i = 0; i < count; i++) {
                            timerZoneX[i] = recordX[i];
                            timerZoneY[i] = recordY[i];
                            timerZoneWidth[i] = readBits(10) * TILE_W;
                            timerZoneHeight[i] = readBits(10) * TILE_H;
                            // Timer durations are stored in whole seconds. A zone whose time is 0
                            // switches a running countdown off instead of starting one.
                            timerZoneTime[i] = readBits(10) * 1000;
                        }
                        continue;
                    case 44:
                        lastHazard = count - 1;
                        for (int i = 0; i < count; i++) {
                            hazardAnim[i] = readBits(6) << 1;
                            hazardX[i] = recordX[i];
                            hazardY[i] = recordY[i];
                            // A one-shot hazard is removed when its animation ends. Other hazards
                            // move on to their next state.
                            hazardOneShot[i] = readBits(1) == 1;
                            startAnimation(i + 39, 5121, hazardAnim[i]);
                            getHitBox(hitBox, i + 39, 0, 0);
                            hazardBoxX[i] = hitBox[0] + hazardX[i];
                            hazardBoxY[i] = hitBox[1] + hazardY[i];
                            hazardWidth[i] = hitBox[2];
                            hazardHeight[i] = hitBox[3];
                            hazardDamage[i] = readBits(10);
                        }
                        continue;
                    case 47:
                        lastDecor = count - 1;
                        for (int i = 0; i < count; i++) {
                            decorState[i] = readBits(4);
                            decorX[i] = recordX[i];
                            decorY[i] = recordY[i];
                            startAnimation(i + 19, 3074, decorState[i]);
                            getFrameBounds(decorSprites, i + 19, 0, 0, 0, coords);
                            decorWidth[i] = coords[2];
                            decorHeight[i] = coords[3];
                        }
                        continue;
                    default:
                        continue;
                }
            }
            bitData = null;
            decoBank = decoBankIds[decoTheme];
            decoSpriteSetId = decoSpriteSetIds[decoTheme];
            decoSprites = loadSprites(decoSpriteSetId, null);
            loadBank(decoBank);
            short[] ss = new short[256];
            int parts = 0;
            for (int i = 0; i < lastSpot; i++) {
                startAnimation(158, 5120, spotState[i]);
                parts += getLayout(ss, 158, 0);
            }
            for (int i = 0; i < decoCount; i++) {
                startAnimation(158, decoBank, decoFrame[i]);
                parts += getLayout(ss, 158, 0);
            }
            // The camera is given the number of decoration entries plus the layout pieces counted
            // above, before any piece is added.
            camera.setLayers(decoCount + parts, mapWidth <= mapHeight);
            // place decoration pieces layer by layer (0..7)
            for (int layer = 0; layer <= 7; layer++) {
                for (int i = decoCount - 1; i >= 0; i--) {
                    if (decoLayer[i] == layer) {
                        startAnimation(158, decoBank, decoFrame[i]);
                        int pieceCount = getLayout(ss, 158, 0);
                        for (int j = 0; j < pieceCount; j++) {
                            camera.addSprite(decoSprites[ss[j << 2]], decoX[i] + ss[(j << 2) + 1],
                                    decoY[i] + ss[(j << 2) + 2], ss[(j << 2) + 3]);
                        }
                    }
                }
            }
            // The decoration arrays are released once their pieces are held by the camera.
            decoX = null;
            decoY = null;
            decoFrame = null;
            decoLayer = null;
            stopMusic();
            closeStream(null);
        }
        loadStep++;
    }

    // Number of bits needed to hold values below n
    private static int numBits(int n){int i=-1; while(((n-1) >> ++i) > 0); return i;}

    // -- Bitstream

    private int readBits(int n){
        // Reads an n-bit field, least significant bit first. Each byte is used from its low bit
        // upwards, and the first bits read become the low bits of the result. With the byte 0xB4
        // (1011 0100), readBits(3) gives 4 (binary 100) and the next readBits(5) gives 22 (binary
        // 10110). Reading past the end of bitData throws ArrayIndexOutOfBoundsException, so the
        // field widths here must match the level data bit for bit.
        int v = 0;
        int k;
        for (int rem = n; rem > 0; rem -= k){
            // A new byte is fetched only once every bit of the previous one has been used.
            // Leftover bits stay in bitBuf for the next call, so a field may straddle byte
            // boundaries.
            if (bitCount == 0){bitBuf = bitData[bitPos++] & 0xFF; bitCount = 8;}
            k = Math.min(rem, bitCount);
            // bitBuf >> (8 - bitCount) drops the bits already used, ~(-1 << k) keeps the k lowest
            // bits, and << (n - rem) puts them after the bits already collected. k is never more
            // than 8, so the mask is never built from a shift of 32.
            v |= ((bitBuf >> (8 - bitCount)) & (~(-1 << k))) << (n - rem);
            bitCount -= k;
        } return v;}

    /**
     * Tests bits of the 32 unit flags read from the level data.
     */
    private boolean hasFlag(int f, int i){if((unitFlags[i]&f)!=0)return true;return false;}

    // Moves the last slot into slot i and shrinks the list
    private void moveSlot(int i) {
          // Copies the last object into slot i, including its sprite state if it is live. Clearing
          // the last slot before decrementing means that when i is the last slot, it simply ends
          // up empty.
          if(objectAnim[lastObject]>=0)copySprite(lastObject+130,i+130);
          objectAnim[i]=objectAnim[lastObject];objectX[i]=objectX[lastObject];objectY[i]=objectY[lastObject];
          objectCol[i]=objectCol[lastObject];objectRow[i]=objectRow[lastObject];objectWidthTiles[i]=objectWidthTiles[lastObject];objectHeightTiles[i]=objectHeightTiles[lastObject];
          objectFlagA[i]=objectFlagA[lastObject];objectDrop[i]=objectDrop[lastObject];objectFlagB[i]=objectFlagB[lastObject];
          objectWidth[i]=objectWidth[lastObject];objectHeight[i]=objectHeight[lastObject];
          objectAnim[lastObject]=-1;if(lastObject>=0)lastObject--;}

    // Moves the last projectile into slot i and shrinks the list
    private void removeProjectile(int i) {
      // The last shot overwrites slot i; the caller's downward walk relies on this.
      projX[i]=projX[lastProjectile];projY[i]=projY[lastProjectile];projPrevX[i]=projPrevX[lastProjectile];
      projPrevY[i]=projPrevY[lastProjectile];projVelX[i]=projVelX[lastProjectile];projVelY[i]=projVelY[lastProjectile];
      projValue[i]=projValue[lastProjectile];projFuse[i]=projFuse[lastProjectile];projType[i]=projType[lastProjectile];
      projFromEnemy[i]=projFromEnemy[lastProjectile];
      if(lastProjectile>=0)lastProjectile--;}

    /**
     * Shots live in 20 slots (0 to 19); a request made while all are full is dropped. Positions
     * are in 8.8. A free shot uses no ammo and counts as an enemy shot: it can hurt the player and
     * is ignored by the unit hit checks. Every type except pickups (5) raises the alarm. For type
     * 5, spreadMask carries the item number.
     */
    private void spawnProjectile(int x, int y, int type, boolean right, int spreadMask, boolean free, int param) {
        if (type != 5) {
            alarmRaised = true;
        }
        switch (type) {
            case 1:
            case 2:
                {
                    fireTimer += frameDelta;
                    if (weaponAmmo[currentWeapon] <= 0 && !free || lastProjectile >= 19) {
                        break;
                    }
                    lastProjectile++;
                    int roll = random.nextInt();
                    projType[lastProjectile] = type;
                    if (!free) {
                        weaponAmmo[currentWeapon]--;
                        hudDirty = true;
                    }
                    fireTimer -= fireCooldown[type];
                    projVelX[lastProjectile] = projSpeed[type] * (right ? 1 : -1);
                    int vy;
                    if (levelId == 22528 && free) {
                        // Vertical spread is roll & spreadMask with a random sign. Mask 15 gives
                        // -15 to 15, at most about 6 pixels per 100 ms frame.
                        vy = (roll & spreadMask) * ((random.nextInt() & 1) == 1 ? -1 : 1);
                    } else {
                        vy = (roll & spreadMask) * ((random.nextInt() & 1) == 1 ? -1 : 1);
                    }
                    projVelY[lastProjectile] = vy;
                    projX[lastProjectile] = x << 8;
                    projY[lastProjectile] = y << 8;
                    projFromEnemy[lastProjectile] = free;
                    projPrevX[lastProjectile] = projX[lastProjectile];
                    projPrevY[lastProjectile] = projY[lastProjectile];
                    projValue[lastProjectile] = param;
                    return;
                }
            case 3:
            case 4:
                if (lastProjectile < 19 && (weaponAmmo[currentWeapon] > 0 || free)) {
                    lastProjectile++;
                    fireTimer = 0;
                    if (!free) {
                        weaponAmmo[currentWeapon]--;
                        hudDirty = true;
                    }
                    projType[lastProjectile] = type;
                    projVelX[lastProjectile] = projSpeed[type] * (right ? 1 : -1);
                    projVelY[lastProjectile] = projSpeedY[type];
                    projX[lastProjectile] = x << 8;
                    projY[lastProjectile] = y << 8;
                    projFuse[lastProjectile] = projLifetime[type];
                    projValue[lastProjectile] = param;
                    return;
                }
                fireTimer += frameDelta;
                break;
            case 5:
                if (lastProjectile < 19) {
                    lastProjectile++;
                    projType[lastProjectile] = type;
                    projX[lastProjectile] = x << 8;
                    projY[lastProjectile] = y << 8;
                    projVelY[lastProjectile] = projSpeedY[5];
                    projVelX[lastProjectile] = 0;
                    projFuse[lastProjectile] = projLifetime[type];
                    projValue[lastProjectile] = spreadMask;
                    projPrevX[lastProjectile] = projX[lastProjectile];
                    projPrevY[lastProjectile] = projY[lastProjectile];
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Picks up and drags on-screen objects touched at (px, py)
    private void checkCollisions(int px, int py){
        // Touching the target, or having it grabbed already, makes the player ride it. The target
        // moves by dx and dy, the player is placed at its box 0, and enemy bullets touching its
        // box 1 are destroyed.
        for(int i=lastTarget;i>=0;i--){
            int tid = 129 + i;
            int sx=targetX[i]-cameraX, sy=targetY[i]-cameraY;
            if(sx+targetWidth[i]>=0&&sy+targetHeight[i]>=0&&sx-targetWidth[i]<=240&&sy-targetHeight[i]<=320
                    &&(pointInRect(px,py,targetX[i],targetY[i],targetWidth[i],targetHeight[i])||grabbedObject>=0||health<=0)){
                if(grabbedObject<0&&health>0)beginAction(92);
                stepAnimation(tid);computeHitBox(targetX[i],targetY[i],tid,hitBox,true,5);
                if(hitBox[2]>=0)addEffect(hitBox[0],hitBox[1],hitBox[2],0,0);
                grabbedObject=i;facingRight=true;onGround=true;
                targetX[i]+=super.dx; targetY[i]+=super.dy;
                computeHitBox(targetX[i],targetY[i],tid,hitBox,true,0);
                if(health>0){playerX=hitBox[0];playerY=hitBox[1];}
                if(computeHitBox(targetX[i],targetY[i],tid,hitBox,true,1)>=0){for(int j=lastProjectile;j>=0;j--){
                    if(projType[j]!=3&&projFromEnemy[j]&&projType[j]!=4&&projType[j]!=5
                            &&hitsProjectile(hitBox[0],hitBox[1],hitBox[2],hitBox[3],j))removeProjectile(j);}}
                }} inAir=grabbedObject>=0||inAir;
    }

    /**
     * Returns the flag bits of a map tile; any tile off the map reads 65 (solid plus kill). Bits
     * set in this file: 1 solid, 2 occupied by a unit, 4 switch column, 16 hanging bar, 64 kill,
     * 128 dialogue zone, 1024 respawn point, 2048 and 4096 for action 85 to the right and left,
     * 8192 and 16384 for action 83 to the right and left.
     */
    private int tileAt(int tx, int ty){
        if(tx<0||tx>=mapWidth||ty<0||ty>=mapHeight)return 65;
        return tileFlags[tx+ty*mapWidth];}

    /**
     * Writes outside the map are ignored, so marking near the edges needs no bounds check.
     */
    private void setTileBits(int tx, int ty, int bits){
        if(tx<0||tx>=mapWidth||ty<0||ty>=mapHeight)return;
        tileFlags[tx+ty*mapWidth]|=bits;}
    private void clearTileBits(int tx, int ty, int bits){
        if(tx<0||tx>=mapWidth||ty<0||ty>=mapHeight)return;
        tileFlags[tx+ty*mapWidth]&=~bits;}

    // ============================================================
    // Update the animation of a slot

    private void updateAnim(int id, int i){
        // Starts animation id for unit i. On level 9216 only a few ids are allowed and the rest
        // become 2. Ids in the list below lock the unit (lock 3) and mark it alerted. Units with
        // flag 256 play the next id for 2, 13, 16 and 22.
        if(levelId==9216 && id!=2 && id!=9 && id!=10 && id!=11 && id!=12 && id!=34 && id!=32)id=2;
        if(levelId==9216&&unitAnim[i]==12){
            scriptLine=121;scriptFirstLine=121;markerEnabled=false;gameMode=101;
            setTarget(95,minBarHeight,80,80);scriptEndLine=122;dialogLines=new String[2];
            runScriptLine();}
        if(id!=9&&id!=10&&id!=11&&id!=38&&id!=12&&id!=25&&id!=26&&id!=27&&id!=28&&id!=29&&id!=32&&id!=33&&id!=39&&id!=42&&id!=54&&id!=53&&id!=45&&id!=49&&id!=48){unitAnimLock[i]=-1;}
        else{unitAlertFlags[i]|=1;unitAnimLock[i]=3;}
        // Alert bit 2 is set by animation 13 and kept through 16 to 24.
        if(id==13){unitAlertFlags[i]|=2;}else if(id<16||id>24){unitAlertFlags[i]&=~2;}
        if((id==2||id==13||id==2||id==16||id==22)&&hasFlag(256,i)){unitAnim[i]=id;id++;}else{unitAnim[i]=id;}
        if(hasFlag(256,i)&&!hasFlag(4,i)){if(id==13)id=14; else if(id==20)id=21;}
        // Idle animation 0 becomes 35 once the alarm is raised or the unit is alerted.
        if(id==0&&(alarmRaised||(unitAlertFlags[i]&1)!=0)){id=35;}
        if(levelId==9216)startAnimation(SLOT_FIRST+i, 1026, id);else startAnimation(SLOT_FIRST+i, unitBankIds[unitType[i]], id);}

    // Starts a player action and picks the matching animation
    private void beginAction(int playerAction){
        // Starts player action playerAction. The field keeps the requested action, with 19 stored
        // as 5, an airborne 29 stored as 39 and some combo restarts stored as 33. The parameter
        // becomes the animation id, which is kept in playerAnim and started in slot 157. Several
        // actions add currentWeapon: action 5 with weapon 2 on the ground plays animation 7.
        animRunning=true;meleeHitDone=false;actionTime=0;this.playerAction=playerAction;reloadTime=0;reloading=false;
        // On the ground the height is the standing height; the first airborne action switches to
        // the crouch height.
        if(!inAir)playerHeight=standHeight;else if(playerHeight==standHeight)playerHeight=crouchHeight;
        if(playerAction!=47)gassed=false;
        if(playerAction!=82&&playerAction!=81&&playerAction!=80)inCover=false;else inCover=true;
        if(playerAction==5||playerAction==19){this.playerAction=5;
                // A gun with an empty magazine reloads instead. The animation is 10 + weapon - 1
                // on the ground (weapon 1 gives 10) or 58 + weapon - 1 in the air, and the reload
                // bar animation starts in slot 155.
                if(weaponAmmo[currentWeapon]<=0&&currentWeapon!=0){reloading=true;startAnimation(155, 12289, 0+(currentWeapon-1));
                                if(!inAir)playerAction=10+currentWeapon-1;else playerAction=58+currentWeapon-1;}
            else{if(inAir) playerAction=53+currentWeapon; else playerAction=playerAction+currentWeapon;}}
        if(playerAction==98&&inAir){playerAction=99;}
        if(playerAction==19&&inAir){this.playerAction=5;playerAction=53+currentWeapon;}
        if(playerAction==53||playerAction==14||playerAction==62||playerAction==19){playerAction=playerAction+currentWeapon;}
        if(playerAction==24){playerAction=playerAction+currentWeapon;}
        // comboFacingRight here means a climbable step is beside the player, or the target is
        // grabbed; it selects the wall variants below.
        comboFacingRight=isSolidAt(playerCol + (facingRight?1:-1), playerRow) || grabbedObject>=0;
        if(playerAction==39&&comboFacingRight&&inAir){playerAction=74+currentWeapon-1;}else if(playerAction==29){
            if(inAir){this.playerAction=39;
                if(comboFacingRight)playerAction=74+currentWeapon-1;else playerAction=70+currentWeapon-1;
            }else{playerAction+= currentWeapon-1;}}
        if(playerAction==39){if(inAir)playerAction=70+currentWeapon-1;else playerAction+= currentWeapon-1;}
        // Combo action 33 plays 33 + comboStep on the ground and 67 + comboStep in the air. The
        // ground combo runs animations 33 to 36; the air combo alternates 67 and 68. The step
        // count then restarts at 1.
        if(playerAction==5){dashing=false;}else if(playerAction==33){dashing=true;if(!onBar){
                    if(inAir)playerAction=67;
                    playerAction+=comboStep;
                    if(inAir&&comboStep<2||!inAir&&comboStep<4)comboStep++;
                    else{if(inAir){playerAction=67;comboStep=1;}else{playerAction=33;comboStep=1;this.playerAction=33;}
                        comboQueued=false;}
                }}else{comboQueued=false;dashing=false;}
        inHurtAction=playerAction==78||playerAction==45||playerAction==78||playerAction==48||playerAction==49||playerAction==50||playerAction==51||playerAction==52;
        // comboStep returns to 0 whenever a non-dash action starts.
        if(!dashing)comboStep=0;
        if(playerAction==45&&inAir)playerAction=78;
        if(playerAction==98&&inAir){playerAction=99;}
        onBar=playerAction==103||playerAction==105||playerAction==106||playerAction==104;
        if(playerAction==0)idle=true;else idle=false;
        if(playerAction!=108&&playerAction!=113&&playerAction!=109&&playerAction!=110){onLedge=false;ledgeFlag=false;}
        else onLedge=true;
        inAction85=playerAction==85;
        playerAnim=playerAction;
        startAnimation(157, 28672, playerAction);}

    private boolean stepAnimation(int i){
        boolean hit = advanceAnimation(i, frameDelta);return hit;}

    // Check if tx,ty and the tile above are solid with a free tile above them (tile & 1 = solid)
    private boolean isSolidAt(int tx, int ty){
        if((tileAt(tx,ty)&1)!=0 && (tileAt(tx,ty-1)&1)!=0 && (tileAt(tx,ty-2)&1)==0) return true;else return false;}

    /**
     * One frame of play: tile probes, timers, dialogue zones, input, movement through the tiles,
     * shooting and damage, then every other kind of entity.
     */
    private void updateLevelFrame() {
        int tileCol = playerX / TILE_W;
        // Feet on the last pixel row of a tile (sub-y 21 of 22) count as standing in the next row.
        int tileRow = (playerSubY >> 8) + 1 >= TILE_H ? playerRow + 1 : playerRow;
        refireQueued = false;

        // ============ WALKABILITY PROBES ============
        onGround = grabbedObject >= 0;
        if (!onGround) {
            onGround = (tileAt(tileCol, tileRow) & 1) != 0;
            jump85Right = (tileAt(tileCol, tileRow - 1) & 0x800) != 0;
            jump85Left = (tileAt(tileCol, tileRow - 1) & 0x1000) != 0;
            jump83Right = (tileAt(tileCol, tileRow - 1) & 0x2000) != 0;
            jump83Left = (tileAt(tileCol, tileRow - 1) & 0x4000) != 0;
            // Bit 64 on the tile above the feet kills. Tiles off the map read as 65, so falling
            // below the map is fatal.
            if ((tileAt(tileCol, tileRow - 1) & 0x40) != 0) {
                health = 0;
            }
        }

        // ============ LASER HIT DETECTION ============
        if (timerZoneX != null && gameMode != 108) {
            if (timerRunning) {
                timeLeft -= frameDelta;
            }
            for (int i = timerZoneX.length - 1; i >= 0; i--) {
                // A timer zone fires once; a width of -1 marks it as used.
                if (timerZoneWidth[i] > 0 && pointInRect(playerX, playerY, timerZoneX[i], timerZoneY[i], timerZoneWidth[i], timerZoneHeight[i])) {
                    startAnimation(156, 12289, 4);
                    timerRunning = true;
                    timeLeft = timerZoneTime[i];
                    alarmCountdownStart = timeLeft;
                    if (timeLeft == 0) {
                        timerRunning = false;
                    }
                    timerZoneWidth[i] = -1;
                }
            }
        }

        if (timerRunning && timeLeft <= 0 && gameMode != 108) {
            setTarget(centreY, centreY, 80, 80);
            gameMode = 108;
            // The bars snap to 0, so the fail screen closes them from fully open.
            topBar = 0;
            bottomBar = 0;
        }

        animRunning = advanceAnimation(157, frameDelta);
        // Box 5 of the player's frame spawns effects. playerBox then keeps the hurt box (type 2)
        // for the rest of the frame.
        computeHitBox(playerX, playerY, 157, playerBox, facingRight, 5);
        if (playerBox[2] >= 0) {
            addEffect(playerBox[0], playerBox[1], playerBox[2], 0, facingRight ? 0 : 2);
        }
        computeHitBox(playerX, playerY, 157, playerBox, facingRight, 2);
        actionTime += frameDelta;

        // ============ HOTSPOT TILES ============
        if ((tileAt(tileCol, tileRow) & 0x80) > 0) {
            for (int spot = lastDialogZone; spot >= 0; spot--) {
                if (pointInRect(tileCol, tileRow, dialogZoneCol[spot], dialogZoneRow[spot], dialogZoneW[spot],
                        dialogZoneH[spot])) {
                    int entryMsg = dialogZoneTextId[spot];
                    // The locked-exit text 140 is not shown again after its first showing until
                    // objectiveDone is set. During a scripted sequence, zones for lines already
                    // passed are ignored.
                    if (entryMsg == 140 && lockedExitShown && !objectiveDone
                            || gameMode == 105 && scriptLine > entryMsg && scriptLine < scriptEndLine) {
                        break;
                    }
                    scriptLine = entryMsg;
                    scriptFirstLine = dialogZoneTextId[spot];
                    String entryText = getText(scriptLine);
                    // A zone text starting with '@' turns the marker on instead. Its second
                    // character is the marker animation and its third the mode: 0 always shown, 1
                    // only when facing right, 2 only when facing left.
                    if (!markerEnabled && entryText.charAt(0) == '@') {
                        markerEnabled = true;
                        markerMode = BaseCanvas.parseInt(entryText.substring(2, 3), 0);
                        markerAnim = BaseCanvas.parseInt(entryText.substring(1, 2), 0);
                        startAnimation(150, 1027, markerAnim);
                    } else if (markerEnabled && levelId != 9216) {
                        applyScrollAnimation();
                    } else {
                        // Trigger dialog screen
                        gameMode = 101;
                        setTarget(95, minBarHeight, 80, 80);
                        if (gameMode != 105) {
                            // The zone's 3-bit count sets the end: scriptEndLine is the first line
                            // plus the count.
                            scriptEndLine = scriptFirstLine + dialogZoneLastLine[spot];
                            if (scriptLine == 140 && objectiveDone) {
                                scriptLine = 141;
                                scriptEndLine = 148;
                            } else if (scriptLine == 140) {
                                lockedExitShown = true;
                            }
                            // Clear the hotspot bit on every tile of the matching entries
                            if (scriptLine != 140) {
                                // Every zone with the same first line loses bit 128, so each
                                // dialogue plays once. Zones for the exit text 140 keep theirs.
                                for (int other = lastDialogZone; other >= 0; other--) {
                                    if (dialogZoneTextId[other] == scriptLine) {
                                        for (int ox = 0; ox <= dialogZoneW[spot]; ox++) {
                                            for (int oy = 0; oy <= dialogZoneH[spot]; oy++) {
                                                clearTileBits(dialogZoneCol[other] + ox, dialogZoneRow[other] + oy, 128);
                                            }
                                        }
                                    }
                                }
                            }
                            dialogLines = new String[2];
                            runScriptLine();
                        }
                    }
                }
            }
        } else if (levelId == 9216 && playerAnim != 119 && unitAnim[0] != 12 && unitAnim[0] != 34) {
            markerEnabled = true;
            markerMode = 0;
            applyScrollAnimation();
        } else {
            markerEnabled = false;
        }

        // ============ ENEMY COLLISION ============
        int hadClimb = 0;
        if (touchedSpot >= 0) {
            hadClimb = 1;
            applyScrollAnimation();
        }
        touchedSpot = -1;
        if (!inCover) {
            for (int i = lastSpot; i >= 0 && (!alarmRaised || !alarmEnabled); i--) {
                if (pointInRect(playerX, playerY - playerHeight, spotX[i], spotY[i], spotWidth[i],
                        spotHeight[i])) {
                    if (hadClimb == 0) {
                        startAnimation(150, 1027, 2);
                    }
                    touchedSpot = i;
                    break;
                }
            }
        }

        // ============ BLOCK THROW COLLISION ============
        int hadBlock = 0;
        if (grabTarget >= 0) {
            hadBlock = 1;
            applyScrollAnimation();
        }
        grabTarget = -1;
        // While animation 80 runs, the first unit overlapping the player becomes the grab target
        // and the marker shows.
        if (playerAnim == 80) {
            for (int i = lastUnit; i >= 0; i--) {
                if (rectsOverlap(playerX - (playerWidth >> 1), playerY, playerWidth, playerHeight,
                        unitX[i] - (unitWidth[i] >> 1), unitY[i], unitWidth[i], unitHeight[i])) {
                    if (hadBlock == 0) {
                        startAnimation(150, 1027, 5);
                    }
                    grabTarget = i;
                    break;
                }
            }
        }

        // ============ HIT-ITEM PICKUP ============
        if (panZoneX != null) {
            for (int i = panZoneX.length - 1; i >= 0; i--) {
                if (panZoneW[i] > 0 && pointInRect(playerX, playerY, panZoneX[i], panZoneY[i], panZoneW[i], panZoneH[i])) {
                    // A pan zone fires once. scrollCamera then follows its target until it arrives
                    // or 3.5 s pass.
                    followX = panTargetX[i];
                    followY = lookTargetYs[i];
                    panZoneW[i] = -1;
                }
            }
        }

        // Input and movement are skipped during death actions 98 and 96 and once action 123 has
        // finished.
        if (playerAction != 98 && playerAction != 96 && (playerAction != 123 || animRunning)) {
            savedScrollY = dy;
            if (playerAction == 89) {
                dy += fallSpeed;
                fallAccelTimer += frameDelta;
                // Fall speed grows by 4 every 200 ms up to 8 (0, 4, 8) and is added to dy each
                // frame of action 89.
                if (fallAccelTimer > 200) {
                    fallAccelTimer -= 200;
                    fallSpeed += fallSpeed >= 8 ? 0 : 4;
                }
            } else {
                fallAccelTimer = 0;
                fallSpeed = 0;
            }
            if (dy < 0) {
                onGround = false;
            }

            if (gameMode != 105 && gameMode != 108 && gameMode != 101) {
                if (activeTrap < 0 && followX < 0) {
                    switch (heldAction) {
                        case 1:
                            if (gameMode != 99 && !gassed) {
                                if (playerAction == 108) {
                                    beginAction(112);
                                }
                            }
                            break;
                        case 2:
                            if (gameMode != 99 && !gassed) {
                                if (!onLedge && grabbedObject < 0 && playerAction != 112) {
                                    if (onBar && !inHurtAction && !dashing) {
                                        if (playerAction != 105) {
                                            if (playerAction == 106 && !facingRight) {
                                                beginAction(105);
                                            } else {
                                                beginAction(106);
                                            }
                                        }
                                        facingRight = false;
                                        break;
                                    }
                                    if (playerAction == 5 || playerAction == 19) {
                                        if ((tileAt(playerCol - 1, playerRow) & 1) == 0 && (tileAt(playerCol, playerRow) & 1) == 0
                                                && (tileAt(playerCol - 1, playerRow - 1) & 1) == 0
                                                && (tileAt(playerCol - 1, playerRow - 2) & 1) == 0) {
                                            if (playerAnim == 19 & facingRight) {
                                                beginAction(114);
                                            } else {
                                                inAir = false;
                                                beginAction(1);
                                            }
                                            inAir = false;
                                        } else if ((tileAt(playerCol - 1, playerRow) & 1) != 0
                                                || (tileAt(playerCol, playerRow) & 1) != 0
                                                || (tileAt(playerCol - 1, playerRow - 1) & 1) != 0
                                                || (tileAt(playerCol - 1, playerRow - 2) & 1) != 0) {
                                            playerX = (playerCol + ((tileAt(playerCol, playerRow) & 1) != 0 ? 1 : 0)) * TILE_W
                                                    + (playerWidth >> 1);
                                        }
                                    }
                                    if (playerAction != 0 && playerAction != 1 && playerAction != 5) {
                                        break;
                                    }
                                    facingRight = false;
                                }
                            }
                            break;
                        case 5:
                            if (gameMode != 99 && !gassed) {
                                if (!onLedge && grabbedObject < 0 && playerAction != 112) {
                                    if (onBar && !inHurtAction && !dashing) {
                                        if (playerAction != 105) {
                                            if (playerAction != 105 && facingRight) {
                                                beginAction(105);
                                            } else {
                                                beginAction(106);
                                            }
                                        }
                                        facingRight = true;
                                        break;
                                    }
                                    if (playerAction == 5 || playerAction == 19) {
                                        if ((tileAt(playerCol + 1, playerRow - 1) & 1) == 0
                                                && (tileAt(playerCol + 1, playerRow) & 1) == 0
                                                && (tileAt(playerCol + 1, playerRow - 2) & 1) == 0) {
                                            if (playerAnim == 19 && !facingRight) {
                                                beginAction(114);
                                            } else {
                                                inAir = false;
                                                beginAction(1);
                                            }
                                            inAir = false;
                                        } else if ((tileAt(playerCol + 1, playerRow) & 1) != 0) {
                                            playerX = (playerCol + 1) * TILE_W - (playerWidth >> 1);
                                        }
                                    }
                                    if (playerAction != 0 && playerAction != 1 && playerAction != 5) {
                                        break;
                                    }
                                    facingRight = true;
                                }
                            }
                            break;
                        case 6:
                            if (gameMode != 99 && !gassed) {
                                if (onBar) {
                                    beginAction(89);
                                }
                            }
                            break;
                        case 8:
                            if (!gassed) {
                                if (playerAction == 39) {
                                    refireQueued = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (followX < 0) {
                    switch (pressedAction) {
                        case 1:
                            if (gameMode != 99 && !gassed) {
                                if (activeTrap < 0 && !inCover && playerAnim != 48 && playerAnim != 49 && playerAnim != 50
                                        && playerAnim != 51 && playerAnim != 52) {
                                    if (!inAction85 && facingRight && jump85Right && (playerAnim == 0 || playerAnim == 2)) {
                                        beginAction(85);
                                    } else if (!inAction85 && !facingRight && jump85Left
                                            && (playerAnim == 0 || playerAnim == 2)) {
                                        beginAction(85);
                                    } else if (!inAction85 && facingRight && jump83Right
                                            && (playerAction == 5 || playerAnim == 0 || playerAnim == 2)) {
                                        beginAction(83);
                                    } else if (!inAction85 && !facingRight && jump83Left
                                            && (playerAction == 5 || playerAnim == 0 || playerAnim == 2)) {
                                        beginAction(83);
                                    } else if (!onBar && !onLedge && onGround && activeTrap < 0 && !dashing
                                            && grabbedObject < 0) {
                                        if (inAir) {
                                            inAir = false;
                                            beginAction(62);
                                        } else if (playerAction != 84 && grabbedObject < 0 && playerAction != 85 && playerAction != 83
                                                && playerAction != 89 && playerAction != 53 && playerAction != 112 && playerAction != 84) {
                                            int hurt = 0;
                                            if (touchedSpot >= 0 && playerAnim != 79) {
                                                playerX = spotX[touchedSpot] + (spotWidth[touchedSpot] >> 1);
                                                beginAction(79);
                                                hurt = 1;
                                            }
                                            if (hurt == 0 && playerAnim != 79) {
                                                beginAction(84);
                                            }
                                        }
                                    } else if (onLedge) {
                                        beginAction(112);
                                    }
                                    inAir = false;
                                }
                            }
                            break;
                        case 2:
                            if (gameMode != 99 && !gassed) {
                                if (facingRight && dashing && activeTrap < 0) {
                                    if (dashTime > 100) {
                                        comboQueued = true;
                                        comboFacingRight = false;
                                    }
                                    break;
                                }
                                if (onLedge && !facingRight && playerAnim != 113) {
                                    beginAction(112);
                                }
                            }
                            break;
                        case 5:
                            if (gameMode != 99 && !gassed) {
                                if (!facingRight && dashing && activeTrap < 0) {
                                    if (dashTime > 100) {
                                        comboQueued = true;
                                        comboFacingRight = true;
                                    }
                                    break;
                                }
                                if (onLedge && facingRight && playerAnim != 113) {
                                    beginAction(112);
                                }
                            }
                            break;
                        case 6:
                            if (gameMode != 99 && !gassed) {
                                if (onLedge) {
                                    beginAction(113);
                                    playerY++;
                                } else if (playerAction != 5 && playerAnim == 80) {
                                    if (grabTarget >= 0) {
                                        unitX[grabTarget] = playerX;
                                        beginAction(81);
                                        unitAlertFlags[grabTarget] |= 1;
                                        updateAnim(30, grabTarget);
                                    } else {
                                        beginAction(82);
                                    }
                                }
                                if (!inCover && onGround && !inAir && !inHurtAction && activeTrap < 0 && playerAnim != 84
                                        && playerAction != 85 && playerAction != 83 && playerAction != 86 && playerAction != 123
                                        && playerAnim != 84) {
                                    inAir = true;
                                    beginAction(14);
                                }
                            }
                            break;
                        case 8:
                            if (!gassed) {
                                if (playerAnim == 80) {
                                    if (grabTarget >= 0 && playerAnim == 80) {
                                        unitX[grabTarget] = playerX;
                                        beginAction(81);
                                        updateAnim(30, grabTarget);
                                        unitAlertFlags[grabTarget] |= 1;
                                        grabTarget = -1;
                                    }
                                    break;
                                }
                                if (onGround && activeTrap < 0 && !dashing && !reloading) {
                                    if (playerAction != 5 && playerAction != 53 && playerAnim != 19) {
                                        if (playerAction == 19 && weaponAmmo[currentWeapon] > 0) {
                                            beginAction(39);
                                        }
                                        break;
                                    }
                                    animRunning = true;
                                    if (currentWeapon != 1 && currentWeapon != 2 && currentWeapon != 3 && currentWeapon != 4) {
                                        beginAction(33);
                                        comboFacingRight = facingRight;
                                        break;
                                    }
                                    beginAction(29);
                                    break;
                                }
                                if (onGround && dashTime > 100) {
                                    comboQueued = true;
                                    comboFacingRight = facingRight;
                                }
                            }
                            break;
                        case 10:
                        case 27:
                            if (!dashing) {
                                selectNextWeapon();
                                if (playerAction != 5 && playerAction != 53 && playerAction != 19) {
                                    break;
                                }
                                beginAction(5);
                            }
                            break;
                        default:
                            break;
                    }

                    // Cheat codes
                    if (cheatsEnabled) {
                        if (pressedAction == 23) {
                            health = -1;
                        }
                        if (pressedAction == 16) {
                            godMode = !godMode;
                        }
                        if (pressedAction == 25) {
                            health = maxHealth;
                        }
                        if (pressedAction == 19) {
                            soundCheat = !soundCheat;
                        }
                    }
                }

                if (heldAction != 2 && heldAction != 5) {
                    if (playerAction == 0) {
                        beginAction(2);
                    } else if (playerAction == 105) {
                        beginAction(103);
                    }
                }

                if (!onGround && !onBar && grabbedObject < 0 && playerAction != 89 && playerAction != 95 && playerAction != 50
                        && playerAction != 51 && playerAction != 52 && playerAction != 86 && playerAction != 123 && !inAction85 && animRunning) {
                    boolean prevBusy = animRunning;
                    if ((playerAction == 84 || playerAction == 85 || playerAction == 83 || playerAction == 112) && !prevBusy
                            || playerAction != 84 && playerAction != 85 && playerAction != 83 && playerAction != 50 && playerAction != 52
                            && playerAction != 113 && playerAction != 112 && !onLedge && !onBar && !onLedge) {
                        beginAction(89);
                        if (playerAction == 104 && !prevBusy) {
                            beginAction(103);
                        } else if (onGround && playerAction != 84 && playerAction != 85 && playerAction != 83 && playerAction != 89) {
                            beginAction(5);
                        }
                    }
                } else if (!animRunning) {
                    // The current animation has finished: pick the follow-up action
                    if (playerAction == 1) {
                        beginAction(0);
                    } else if (playerAction != 123) {
                        if (playerAction != 86 && playerAction != 50 && playerAction != 52 && playerAction != 51) {
                            if (playerAction == 92 && !inAir) {
                                if (heldAction != 2 && heldAction != 5) {
                                    beginAction(5);
                                } else {
                                    beginAction(1);
                                }
                            } else if (playerAction == 92 && inAir) {
                                beginAction(5);
                            } else if (playerAction != 79 && playerAction != 81) {
                                if (playerAction == 104) {
                                    beginAction(103);
                                } else if (playerAction == 48) {
                                    shakeAmount += 6;
                                    beginAction(95);
                                } else if (playerAction == 95) {
                                    beginAction(97);
                                } else if (inAir && playerAction == 78) {
                                    beginAction(5);
                                } else if (playerAction == 112) {
                                    beginAction(5);
                                } else if (playerAction != 109 && playerAction != 110) {
                                    if (playerAction == 113) {
                                        beginAction(89);
                                    } else if (playerAction == 104) {
                                        beginAction(103);
                                    } else if (playerAction == 106) {
                                        beginAction(105);
                                    } else if (dashing && comboQueued) {
                                        if (facingRight != comboFacingRight) {
                                            beginAction(114);
                                        } else {
                                            facingRight = comboFacingRight;
                                            beginAction(33);
                                            dashTime = 0;
                                            comboQueued = false;
                                        }
                                    } else if (playerAction != 29 && playerAction != 30 && playerAction != 31 && !refireQueued
                                            || weaponAmmo[currentWeapon] <= 0) {
                                        if (!dashing && playerAction != 40 && playerAction != 39 && playerAction != 41) {
                                            if (!onGround && (playerAnim == 89 || playerAnim == 84)) {
                                                if (!onGround && !onBar) {
                                                    beginAction(89);
                                                }
                                            } else if (playerAction == 19) {
                                                beginAction(24);
                                            } else {
                                                if (playerAnim == 10 || playerAnim == 11 || playerAnim == 12
                                                        || playerAnim == 13 || playerAnim == 58 || playerAnim == 59
                                                        || playerAnim == 60 || playerAnim == 61) {
                                                    weaponAmmo[currentWeapon] = weaponMaxAmmo[currentWeapon];
                                                }
                                                if (playerAction == 122) {
                                                    facingRight = true;
                                                }
                                                beginAction(5);
                                            }
                                        } else {
                                            beginAction(19);
                                        }
                                    } else {
                                        beginAction(39);
                                    }
                                } else {
                                    beginAction(108);
                                }
                            } else {
                                beginAction(80);
                            }
                        } else if (health > 0) {
                            beginAction(97);
                        } else {
                            beginAction(96);
                        }
                    }
                }

                if (health <= 0 && activeTrap < 0 && playerAction != 86 && playerAction != 123) {
                    if (!onGround && playerAnim != 89 && playerAction != 50 && playerAction != 52) {
                        beginAction(89);
                    } else if (onGround && playerAction != 98 && playerAction != 51 && playerAction != 96) {
                        beginAction(98);
                        health = 0;
                    }
                }
            } else {
                boolean prevBusy = animRunning;
                if (gameMode == 105) {
                    if (!onGround && playerAction != 84 && playerAction != 126 && playerAction != 85 && playerAction != 83 && !onBar
                            && grabbedObject < 0) {
                        if (playerAction == 108) {
                            beginAction(113);
                            playerY++;
                        } else if (playerAnim != 89) {
                            beginAction(89);
                        }
                    } else if (!prevBusy && playerAction != 89) {
                        // When the current scripted action ends, a 0 in the next action entry ends
                        // this script step if the next unit entry is also 0 or no unit is
                        // scripted. A 0 only in the action table repeats the current action.
                        if (scriptActions[scriptActionPos + 1] == 0 && (scriptUnitAnims[scriptAnimIndex + 1] == 0 || scriptedUnit < 0)) {
                            advanceTurn();
                        } else if (scriptActions[scriptActionPos + 1] == 0) {
                            beginAction(scriptActions[scriptActionPos]);
                        } else {
                            scriptActionPos++;
                            beginAction(scriptActions[scriptActionPos]);
                        }
                    }
                }
            }

            // ============ MOVEMENT ============
            if (dx != 0) {
                // To find the tile that the leading edge is in, x is moved to that edge (halfWidth
                // - 1 ahead when moving forward, half the width behind otherwise). y is moved to
                // the head when rising, or one pixel above the feet otherwise. Both changes are
                // undone a few lines below.
                playerX += facingRight && dx > 0 || !facingRight && dx < 0 ? playerHalfWidth - 1 : negHalfWidth;
            }
            if (dy < 0) {
                playerY -= playerHeight;
            } else {
                playerY--;
            }
            int col = tileCol;
            int rawRow = playerY / TILE_H;
            int row = rawRow > mapHeight ? mapHeight : rawRow;
            // playerSubX is the offset inside the tile in 8.8, and 5632 is one tile (22 << 8). An
            // edge lying exactly on a tile border counts as the end of the previous tile.
            if ((playerSubX = playerX - col * TILE_W << 8) <= 0) {
                col--;
                playerSubX += 5632;
            } else if (playerSubX >= 5632) {
                col++;
                playerSubX -= 5632;
            }
            playerSubY = playerY - row * TILE_H << 8;
            if (dx != 0) {
                playerX -= facingRight && dx > 0 || !facingRight && dx < 0 ? playerHalfWidth - 1 : negHalfWidth;
            }
            if (dy < 0) {
                playerY += playerHeight;
            } else {
                playerY++;
            }

            int stepX = (dx > 0 ? dx : -dx) << 8;
            int stepY = (dy > 0 ? dy : -dy) << 8;
            int limitX = stepX;
            int limitY = stepY;
            canStepX = true;
            canStepY = true;

            // Scale so the larger side is one tile (22 << 8)
            if (stepX > stepY) {
                // Long moves are cut into steps of at most one tile on the longer axis while
                // keeping the direction. dx 50 and dy 10 give steps of 5632 and 1126, a ratio of 5
                // to 1, so no tile is skipped over.
                if (stepX > 5632) {
                    stepY = (stepY * TILE_H << 8) / stepX;
                    stepX = 5632;
                }
            } else if (stepY > 5632) {
                stepX = (stepX * TILE_W << 8) / stepY;
                stepY = 5632;
            }
            int deltaX;
            if (facingRight && dx > 0 || !facingRight && dx < 0) {
                deltaX = stepX;
            } else {
                deltaX = -stepX;
            }
            int deltaY = dy > 0 ? stepY : -stepY;
            int movedX = 0;
            int movedY = 0;
            moveAccumX = 0;
            moveAccumY = 0;

            // Step through the movement one tile at a time
            while (movedX < limitX || movedY < limitY) {
                playerSubX += deltaX;
                playerSubY += deltaY;
                if (playerSubX >= 5632) {
                    playerSubX -= 5632;
                    col++;
                } else if (playerSubX < 0) {
                    playerSubX += 5632;
                    col--;
                }
                if (playerSubY >= 5632) {
                    playerSubY -= 5632;
                    row++;
                } else if (playerSubY < 0) {
                    playerSubY += 5632;
                    row--;
                }
                int probeRow = row;
                int probeCol = col;
                int forward = facingRight && dx > 0 || !facingRight && dx < 0 ? 1 : 0;
                // Tiles with bit 1024 are respawn points: passing over one moves the respawn
                // position and facing there.
                if ((tileAt(probeCol, probeRow) & 0x400) != 0) {
                    respawnX = probeCol * TILE_W;
                    respawnY = probeRow * TILE_H;
                    respawnFacingRight = facingRight;
                }
                if ((tileAt(probeCol, probeRow) & 0x100) != 0) {
                    int top;
                    for (top = probeRow; (tileAt(probeCol, top) & 0x100) != 0; top--) {}
                    top++;
                    int k = 0;
                    while (k < ((Object[]) null).length) {
                        if (((int[]) null)[k] != probeCol || ((int[]) null)[k] != top) {
                            k++;
                            continue;
                        }
                        for (int j = 0; j < ((Object[]) null).length; j++) {
                            if (((int[]) null)[j] == ((byte[]) null)[k]) {
                                ((byte[]) null)[j] = ((byte[]) null)[j] == 0 ? (byte) 1 : (byte) 0;
                            }
                        }
                        break;
                    }
                    for (; (tileAt(probeCol, top) & 0x100) != 0; top++) {
                        clearTileBits(probeCol, top, 256);
                    }
                }
                // Bit 4 marks a switch column. Touching any tile of it clears the whole column, so
                // a switch fires only once.
                if ((tileAt(probeCol, probeRow) & 4) != 0) {
                    // Switch column: clear it and move the blocks linked to it
                    int topRow = probeRow;
                    for (int k = 0; (tileAt(probeCol, probeRow - k) & 4) != 0; k++) {
                        topRow--;
                        clearTileBits(probeCol, probeRow - k, 4);
                    }
                    int k = 1;
                    topRow++;
                    for (; (tileAt(probeCol, probeRow + k) & 4) != 0; k++) {
                        clearTileBits(probeCol, probeRow + k, 4);
                    }
                    // The switch is identified by the topmost tile of its column, which is the
                    // position stored for it at load.
                    int gate = -1;
                    for (int j = 0; j < switchCol.length; j++) {
                        if (switchCol[j] == probeCol && switchRow[j] == topRow) {
                            gate = j;
                            break;
                        }
                    }
                    for (int j = 0; j <= lastUnit; j++) {
                        unitLives[j] = unitStartLives[j];
                        unitAlertFlags[j] = 0;
                        if (switchUnitCol[unitSwitchId[j] + gate * PERSON_COUNT] != 0) {
                            unitHomeX[j] = switchUnitCol[unitSwitchId[j] + gate * PERSON_COUNT] * TILE_W;
                            unitHomeY[j] = switchUnitRow[unitSwitchId[j] + gate * PERSON_COUNT] * TILE_H;
                            unitStartFacingRight[j] = switchUnitFacingRight[unitSwitchId[j] + gate * PERSON_COUNT];
                            // Units outside the view plus an 88-pixel margin move to their new
                            // home at once, with full health. Units near the view only get the new
                            // home and keep their current position.
                            if (!rectsOverlap(cameraX - 88, cameraY - 88, 416, 496, unitX[j] - unitWidth[j],
                                    unitY[j] - unitHeight[j], unitWidth[j] << 1, unitHeight[j])) {
                                unitHealth[j] = unitMaxHealth[j];
                                unitX[j] = unitHomeX[j];
                                unitY[j] = unitHomeY[j];
                                clearTileBits(unitCol[j], unitRow[j] - 1, 2);
                                unitCol[j] = unitX[j] / TILE_W;
                                unitRow[j] = unitY[j] / TILE_H;
                                setTileBits(unitCol[j], unitRow[j] - 1, 2);
                                updateAnim(2, j);
                            }
                        }
                    }
                }
                int climbed = 0;
                hitVertical = false;
                int remaining = playerHeight;
                // Walks up the player's height one tile per pass. A solid tile anywhere in that
                // column stops horizontal movement.
                while (true) {
                    probe: {
                        if (remaining > 0) {
                            if (probeRow >= mapHeight) {
                                remaining -= TILE_H;
                                continue;
                            }
                            if (probeRow - climbed >= 0 && probeRow - climbed < mapHeight) {
                                if (remaining > 0) {
                                    if (canStepX && probeCol >= 0) {
                                        canStepX = (tileAt(probeCol, probeRow - climbed) & 1) == 0;
                                    } else {
                                        canStepX = false;
                                    }
                                    if (!canStepX) {
                                        break probe;
                                    }
                                }
                                if (probeCol < 0 || probeCol >= mapWidth) {
                                    canStepX = false;
                                }
                                if (dy >= 0) {
                                    climbed++;
                                } else {
                                    climbed--;
                                }
                                if (onBar && remaining - TILE_H <= 0 && dy == 0
                                        && (tileAt(probeCol, probeRow - climbed) & 0x10) == 0) {
                                    canStepX = false;
                                    beginAction(89);
                                    playerY++;
                                }
                                remaining -= TILE_H;
                                continue;
                            }
                            canStepX = false;
                        }
                    }
                    int sideCol = probeCol;
                    if (dx == 0 && dy != 0) {
                        sideCol += facingRight ? 1 : -1;
                    }
                    int span;
                    if (dy >= 0) {
                        span = heightTiles;
                        if (playerSubY < 2816) {
                            span++;
                        }
                    } else {
                        span = 0;
                    }
                    int ledgeRow = probeRow - span;
                    int back = facingRight ? -1 : 1;
                    if (playerAnim == 89 && (tileAt(sideCol + (back << 1), ledgeRow - heightTiles) & 1) == 0
                            && (tileAt(sideCol + (back << 1), ledgeRow - heightTiles + 1) & 1) != 0
                            && (tileAt(sideCol + back, ledgeRow - heightTiles + 1) & 1) == 0 && levelId != 22528) {
                        // Falling past a ledge behind the player: turn round and grab it
                        playerX = (sideCol + (back << 1)) * TILE_W + (facingRight ? (playerWidth >> 1) + TILE_W : -(playerWidth >> 1));
                        facingRight = !facingRight;
                        beginAction(109);
                        playerY = (ledgeRow - heightTiles + 1) * TILE_H + playerHeight;
                        moveAccumX = 0;
                        moveAccumY = 0;
                        canStepY = false;
                        canStepX = false;
                    } else if (health > 0 && !dashing && (tileAt(sideCol, ledgeRow - 1) & 1) == 0
                            && (tileAt(sideCol, ledgeRow) & 1) != 0 && (tileAt(sideCol + back, ledgeRow) & 1) == 0
                            && (tileAt(sideCol + back, ledgeRow - 1) & 1) == 0
                            && (tileAt(sideCol + back, ledgeRow + heightTiles) & 1) == 0
                            && dy != 0 && !onLedge && !onGround) {
                        // Ledge in front: hang from it
                        if (playerAction != 113) {
                            if (playerAnim == 85) {
                                beginAction(110);
                            } else {
                                beginAction(109);
                            }
                            playerY = (probeRow - span) * TILE_H + playerHeight;
                            System.out.println(new StringBuffer().append("ledge_hang ").append(playerY).append(" ")
                                    .append(playerY % TILE_H).append(" ").append(playerHeight).toString());
                        }
                        moveAccumY = 0;
                        if (!facingRight) {
                            sideCol++;
                        }
                        playerX = sideCol * TILE_W + (facingRight ? -(playerWidth >> 1) : playerWidth >> 1);
                        hitHorizontal = true;
                        moveAccumX = 0;
                        canStepY = false;
                        canStepX = false;
                    } else {
                        int sideStep;
                        if (!canStepX && dx != 0) {
                            if (forward != 0) {
                                sideStep = -1;
                            } else {
                                sideStep = 1;
                            }
                        } else {
                            sideStep = 0;
                        }
                        int footRow = probeRow;
                        int headRow;
                        if ((headRow = dy > 0 ? footRow - heightTiles : footRow + heightTiles) < 0) {
                            headRow = 0;
                        }
                        if (dy != 0) {
                            for (int width = playerWidth; width > 0; width -= TILE_W) {
                                if (probeCol + sideStep >= 0 && probeCol + sideStep < mapWidth) {
                                    if (canStepY) {
                                        canStepY = (tileAt(probeCol + sideStep, footRow) & 1) == 0;
                                        // A bar tile (bit 16) at head height during vertical
                                        // movement is caught. The feet are placed standHeight
                                        // below the bar tile and the player starts hanging with
                                        // action 104.
                                        if ((tileAt(probeCol + sideStep, headRow) & 0x10) != 0 && playerAction != 112 && health > 0) {
                                            playerY = (headRow + 1) * TILE_H + standHeight;
                                            canStepY = false;
                                            hitVertical = true;
                                            moveAccumY = 0;
                                            beginAction(104);
                                            inAir = false;
                                        }
                                    }
                                    // Landing
                                    if (!canStepY && dy > 0 && !onBar && playerAction != 112) {
                                        if ((tileAt(probeCol + sideStep, probeRow - 1) & 1) != 0) {
                                            probeRow--;
                                        }
                                        // The feet snap to the top edge of the floor row.
                                        playerY = probeRow * TILE_H;
                                        moveAccumY = 0;
                                        hitVertical = true;
                                        if (playerAction != 50 && playerAction != 52 && playerAction != 86 && playerAction != 123 && playerAction != 48
                                                && playerAction != 95 && playerAction != 96 && playerAction != 97) {
                                            beginAction(92);
                                        } else if (playerAction != 123) {
                                            if (health <= 0) {
                                                beginAction(96);
                                            } else {
                                                beginAction(97);
                                            }
                                        }
                                        // A landing at fall speed 4 or more shakes the camera by
                                        // that amount.
                                        if (fallSpeed >= 4) {
                                            shakeAmount = fallSpeed;
                                        }
                                    }
                                    if (!canStepY && !onBar && (playerAnim == 84 || playerAction != 85 || playerAnim == 83)
                                            && dy < 0) {
                                        beginAction(88);
                                        break;
                                    }
                                    if (footRow < 0 || footRow >= mapHeight) {
                                        canStepY = false;
                                    }
                                    if (dx == 0) {
                                        break;
                                    }
                                }
                                if (forward != 0) {
                                    sideStep--;
                                } else {
                                    sideStep++;
                                }
                            }
                        }
                        if (!canStepX && dx != 0 && !hitVertical && playerAction != 112) {
                            if (facingRight && dx > 0 && playerSubX << 8 > TILE_W - (playerWidth >> 1)
                                    || !facingRight && dx < 0 && playerSubX >> 8 < playerWidth >> 1) {
                                playerX = probeCol * TILE_W - playerHalfWidth;
                                if (playerAnim == 118) {
                                    facingRight = !facingRight;
                                }
                                hitHorizontal = true;
                            } else if (!facingRight && dx > 0 && playerSubX << 8 > TILE_W - (playerWidth >> 1)
                                    || facingRight && dx < 0 && playerSubX >> 8 < playerWidth >> 1) {
                                playerX = (probeCol + 1) * TILE_W - negHalfWidth;
                                if (playerAnim == 118) {
                                    facingRight = !facingRight;
                                }
                                hitHorizontal = true;
                            }
                            moveAccumX = 0;
                        }
                        if (!canStepX && dx != 0 && playerAction == 0) {
                            beginAction(2);
                        }
                    }
                    if (canStepX) {
                        moveAccumX += deltaX;
                        movedX += stepX;
                    } else {
                        playerSubX -= deltaX;
                        limitX = movedX;
                        if ((tileAt(tileCol, tileRow) & 1) != 0 && !hitHorizontal) {
                            moveAccumX = 0;
                            if (facingRight && dx > 0 || !facingRight && dx < 0) {
                                playerX = (tileCol + 1) * TILE_W - (playerWidth >> 1);
                            } else {
                                playerX = tileCol * TILE_W + (playerWidth >> 1);
                            }
                        }
                    }
                    if (canStepY) {
                        moveAccumY += deltaY;
                        movedY += stepY;
                        break;
                    }
                    playerSubY -= deltaY;
                    limitY = movedY;
                    break;
                }
            }

            // The accumulated 8.8 movement is applied in whole pixels; any remainder below one
            // pixel is dropped.
            playerX += moveAccumX >> 8;
            playerY += moveAccumY >> 8;
            checkCollisions(playerX, playerY);
            // Takes back the part of the last step that went beyond the distance allowed on each
            // axis.
            if (movedX > limitX) {
                int over = movedX - limitX >> 8;
                playerX -= deltaX > 0 ? over : -over;
            }
            if (movedY > limitY) {
                int over = movedY - limitY >> 8;
                playerY -= deltaY > 0 ? over : -over;
            }
            if (!canStepX) {
                if (playerSubX < 0) {
                    col--;
                } else if (playerSubX > TILE_W) {
                    col++;
                }
            }
            playerCol = col;
            playerRow = row;
        } else if ((playerAction == 98 || playerAction == 96 || playerAction == 123) && !animRunning && gameMode != 108) {
            setTarget(centreY, centreY, 80, 80);
            gameMode = 108;
            topBar = 0;
            bottomBar = 0;
        }

        // hitBox keeps the player's box 0 for the shooting and melee checks in the rest of the
        // frame.
        hitBoxCount = computeHitBox(playerX, playerY, 157, hitBox, facingRight, 0);
        if (dashing) {
            dashTime += frameDelta;
        } else {
            dashTime = 0;
        }

        // ============ FIRE ENTITY SPAWN ============
        if (hitBoxCount > 0 && playerAction != 33) {
            // Outside the combo the width is set to 0, and rectsOverlap never reports a zero-width
            // box as touching.
            hitBox[2] = 0;
            if (playerAnim == 39 || playerAnim == 70 || playerAnim == 74) {
                hitBoxCount = computeHitBox(playerX, playerY, 157, hitBox, facingRight, 1);
                if (hitBoxCount > 0) {
                    addEffect(hitBox[0], hitBox[1], !inAir ? 16 + (randomBits & 3) : 20, 0, facingRight ? 0 : 2);
                }
                hitBoxCount = computeHitBox(playerX, playerY, 157, hitBox, facingRight, 0);
                // Weapon 1 fires straight (mask 0) and weapon 2 with up to 15 of vertical spread.
                // Their damage comes from shotDamage at weapon1Level and weapon2Level.
                spawnProjectile(hitBox[0], hitBox[1], 1, facingRight, 0, false, shotDamage[weapon1Level]);
            } else if (playerAnim == 40 || playerAnim == 71 || playerAnim == 75) {
                hitBoxCount = computeHitBox(playerX, playerY, 157, hitBox, facingRight, 1);
                if (hitBoxCount > 0) {
                    addEffect(hitBox[0], hitBox[1], !inAir ? 16 + (randomBits & 3) : 20, 0, facingRight ? 0 : 2);
                }
                hitBoxCount = computeHitBox(playerX, playerY, 157, hitBox, facingRight, 0);
                spawnProjectile(hitBox[0], hitBox[1], 2, facingRight, 15, false, shotDamage[weapon2Level]);
            } else if (playerAnim == 41 || playerAnim == 72 || playerAnim == 76) {
                spawnProjectile(hitBox[0], hitBox[1], 3, facingRight, 0, false, shotDamage[5]);
            } else if (playerAnim == 42 || playerAnim == 73 || playerAnim == 77) {
                // Weapon 4's shot carries -40. When its fuse ends it makes effect 4 with that
                // value, which gasses the player if it reaches him.
                spawnProjectile(hitBox[0], hitBox[1], 4, facingRight, 0, false, -shotDamage[3]);
            }
        }

        if (godMode) {
            health = maxHealth;
        }

        // ============ DAMAGE REACTION ============
        if (health < prevHealth && activeTrap < 0 && !inHurtAction && !dashing && playerAnim != 117 && playerAnim != 95
                && health > 0 && (onGround || onLedge) && !gassed) {
            flagB = false;
            if (playerAnim != 92 && playerAnim != 92 && playerAnim != 92) {
                if (knockdownPending) {
                    if (onLedge) {
                        beginAction(113);
                        playerY++;
                    } else {
                        facingRight = hitFromRight;
                        beginAction(86);
                    }
                } else if (hit87Pending) {
                    beginAction(87);
                    hit87Pending = false;
                } else if (!inAir && !reloading) {
                    if (!onLedge) {
                        facingRight = hitFromRight;
                        beginAction(45);
                    }
                } else if (!reloading) {
                    facingRight = hitFromRight;
                    flagB = false;
                    beginAction(78);
                }
            }
        }
        // A drop in health is noticed by comparing with prevHealth, so it must be updated after
        // the reaction above.
        prevHealth = health;
        knockdownPending = false;

        // ============ UPDATE ALL ENTITIES ============
        updateUnits();
        updateAttacks();
        updateProjectiles();
        updateUnlockTimer();
        updateOverlayEffects();
        updateDecorEffects();
        updateHazards();
        stepAnimation(151);
        updateTurrets();
        if (bossAnim != null) {
            updateBoss();
        }

        // ============ LEVEL TRANSITION CHECK ============
        if (pressedAction == 29 && gameMode != 108 && topBarTarget == topBar) {
            savedTopBar = topBarTarget >> 8;
            savedBottomBar = bottomBarTarget >> 8;
            resumeMode = gameMode;
            config.reset();
            if (gameMode == 105) {
                barsClosing = false;
            }
            gameMode = 102;
            GameConfig.pendingScreen = 29;
            stopMusic();
        }
    }

    /**
     * Runs the effects started by addEffect. While a live effect has a box 0, it damages the
     * player, breaks objects and hurts units it overlaps, unless a solid tile lies between them. A
     * finished effect is removed by moving the last one into its slot; walking downwards means the
     * moved one has already been handled.
     */
    private void updateAttacks() {
        for (int slot = this.lastEffect; slot >= 0; slot--) {
            if (effectSlot[slot] >= 0) {
                if (!stepAnimation(effectSlot[slot] + 4)) {
                    // finished: move the last attack into this slot
                    copySprite(4 + lastEffect, 4 + effectSlot[slot]);
                    effectTransform[slot] = effectTransform[lastEffect];
                    effectX[slot] = effectX[lastEffect];
                    effectY[slot] = effectY[lastEffect];
                    attackDamage[slot] = attackDamage[lastEffect];
                    effectSlot[lastEffect] = -1;
                    if (lastEffect >= 0) {
                        lastEffect--;
                    }
                } else {
                    int[] hitCell = new int[2];
                    short[] attackBox = new short[5];
                    hitBoxCount = computeHitBox(effectX[slot], effectY[slot], effectSlot[slot] + 4, attackBox, false, 0);
                    if (hitBoxCount > 0 && !inCover) {
                        if (rectsOverlap(attackBox[0], attackBox[1], attackBox[2], attackBox[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3])
                                && !lineHitsBlock(attackBox[0], attackBox[1], playerX - playerHalfWidth, playerY - (playerHeight >> 1), 1, hitCell)) {
                            hudDirty = true;
                            if (attackDamage[slot] >= 0) {
                                if (attackDamage[slot] > 0) {
                                    health -= attackDamage[slot];
                                    knockdownPending = true;
                                    hitFromRight = playerX < attackBox[0] + (attackBox[2] >> 1);
                                }
                            } else {
                                // negative damage heals
                                health += attackDamage[slot];
                                gassed = true;
                                beginAction(47);
                            }
                            if (health < 0) {
                                health = 0;
                            }
                        }
                        for (int obj = this.lastObject; obj >= 0; obj--) {
                            if (rectsOverlap(attackBox[0], attackBox[1], attackBox[2], attackBox[3], objectX[obj], objectY[obj] - objectHeight[obj], objectWidth[obj], objectHeight[obj])
                                    && !advanceAnimation(obj + 130, abs(attackDamage[slot]))) {
                                fireTurret(obj);
                            }
                        }
                        for (int enemy = this.lastUnit; enemy >= 0; enemy--) {
                            if (unitAnim[enemy] != 30 && unitAnim[enemy] != 40 && unitAnim[enemy] != 6 && unitAnim[enemy] != 52 && unitAnim[enemy] != 42
                                    && unitAnim[enemy] != 54 && rectsOverlap(attackBox[0], attackBox[1], attackBox[2], attackBox[3], unitX[enemy] - (unitWidth[enemy] >> 1),
                                    unitY[enemy] - unitHeight[enemy], unitWidth[enemy], unitHeight[enemy])
                                    && !lineHitsBlock(effectX[slot], effectY[slot] - 11, unitX[enemy], unitY[enemy] - unitHeight[enemy], 1, hitCell) && unitAnim[enemy] != 27) {
                                if (attackDamage[slot] > 0) {
                                    // Flag 16384 halves positive effect damage, and flag 32768
                                    // halves negative effect damage.
                                    if (hasFlag(16384, enemy)) {
                                        unitHealth[enemy] -= attackDamage[slot] >> 1;
                                    } else {
                                        unitHealth[enemy] -= attackDamage[slot];
                                    }
                                    updateAnim(27, enemy);
                                    unitFacingRight[enemy] = unitX[enemy] < effectX[slot];
                                } else {
                                    if (hasFlag(32768, enemy)) {
                                        unitHealth[enemy] += attackDamage[slot] >> 1;
                                    } else {
                                        unitHealth[enemy] += attackDamage[slot];
                                    }
                                    // A unit still at 0 or more after a negative effect plays
                                    // animation 15. Below 0 it drops its first item and dies with
                                    // animation 32.
                                    if (unitHealth[enemy] >= 0) {
                                        updateAnim(15, enemy);
                                    } else {
                                        if ((unitDrops[enemy] & 0xff) != 0) {
                                            spawnProjectile(unitX[enemy], unitY[enemy] - (unitHeight[enemy] >> 1), 5, false, (unitDrops[enemy] & 0xff) - 2,
                                                    false, 0);
                                            unitDrops[enemy] &= 0xff00;
                                        }
                                        updateAnim(32, enemy);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cycles through weapons 0 to 4, skipping those not owned. At least one weapon must be owned,
     * or the loop never ends.
     */
    private void selectNextWeapon() {
        currentWeapon++;
        hudDirty = true;
        if (currentWeapon >= 5) {
            currentWeapon = 0;
        }
        while (!weaponOwned[currentWeapon]) {
            currentWeapon++;
            if (currentWeapon >= 5) {
                currentWeapon = 0;
            }
        }
    }

    /**
     * dx and dy are saved and restored around the step, so the marker's movement is added only to
     * its own offsets.
     */
    private void applyScrollAnimation() {
        int savedX = super.dx;
        int savedY = super.dy;
        stepAnimation(150);
        markerOffsetX += super.dx;
        markerOffsetY += super.dy;
        super.dx = savedX;
        super.dy = savedY;
    }

    /**
     * Moves every shot by velocity * frameDelta in 8.8 fixed point: type 1, at speed 128, moves
     * 12800, which is 50 pixels per 100 ms frame. Slots are walked downwards, so removeProjectile,
     * which moves the last shot into the freed slot, never skips one.
     */
    private void updateProjectiles() {
        int[] hitCell = new int[2];
        for (int slot = this.lastProjectile; slot >= 0; slot--) {
            int stepX = projVelX[slot] * frameDelta;
            int stepY = projVelY[slot] * frameDelta;
            projPrevX[slot] = projX[slot];
            projPrevY[slot] = projY[slot];
            projX[slot] += stepX;
            int moving;
            // A pickup whose vertical velocity is below projSpeedY[5] (-5) no longer moves or
            // falls. After landing it is given -6, so from then on it rests.
            if ((moving = projType[slot] == 5 && projVelY[slot] < projSpeedY[5] ? 0 : 1) != 0) {
                projY[slot] += stepY;
            }
            if (projType[slot] == 3 || projType[slot] == 4 || projType[slot] == 5) {
                if (moving != 0) {
                    // Gravity adds 16 * frameDelta >> 8 each frame, which is 6 for a 100 ms frame.
                    projVelY[slot] += 16 * frameDelta >> 8;
                }
                projFuse[slot] -= frameDelta;
                // A grenade explodes when its fuse runs out. A positive value makes effect 7 with
                // that damage; any other value makes effect 4 carrying the value.
                if (projFuse[slot] <= 0 && projType[slot] != 5) {
                    int power;
                    int effect;
                    if ((power = projValue[slot]) > 0) {
                        effect = 7;
                    } else {
                        effect = 4;
                    }
                    addEffect(projX[slot] >> 8, projY[slot] >> 8, effect, power, 0);
                    removeProjectile(slot);
                    // The return ends the whole pass, so shots in lower slots are not moved until
                    // the next frame.
                    return;
                }
            }
            // Shots more than 88 pixels outside the view are removed (416 x 496 is 240 + 176 by
            // 320 + 176). Pickups are never removed this way.
            if (!rectsOverlap(cameraX - 88, cameraY - 88, 416, 496, (projX[slot] >> 8) - projCullOffset[projType[slot]], (projY[slot] >> 8) + projCullOffset[projType[slot]], 1, 1)
                    && projType[slot] != 5) {
                removeProjectile(slot);
            } else if (!inCover && (projType[slot] == 2 || projType[slot] == 1 || projType[slot] == 5)
                    && hitsProjectile(playerBox[0], playerBox[1], playerBox[2], playerBox[3], slot)) {
                if (projType[slot] == 5 && health > 0) {
                    // picked up an item
                    hudDirty = true;
                    // Pickup items: 0 restores a quarter of max health, 1 half, 2 all, 3 completes
                    // the objective, and 4 to 8 give a weapon or upgrade, showing a text the first
                    // time.
                    switch (projValue[slot]) {
                        case 0:
                            health += maxHealth >> 2;
                            break;
                        case 1:
                            health += maxHealth >> 1;
                            break;
                        case 2:
                            health = maxHealth;
                            break;
                        case 3:
                            objectiveDone = true;
                            scriptLine = 133;
                            scriptFirstLine = 133;
                            markerEnabled = false;
                            gameMode = 101;
                            setTarget(95, minBarHeight, 80, 80);
                            scriptEndLine = 135;
                            dialogLines = new String[2];
                            runScriptLine();
                            break;
                        case 4:
                            if (weapon1Level < 3 || !weaponOwned[1]) {
                                scriptLine = 216;
                                scriptFirstLine = 216;
                                markerEnabled = false;
                                gameMode = 101;
                                setTarget(95, minBarHeight, 80, 80);
                                scriptEndLine = 217;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weaponOwned[1] = true;
                            currentWeapon = 1;
                            weapon1Level = 3;
                            break;
                        case 5:
                            if (!weaponOwned[2]) {
                                scriptLine = 217;
                                scriptFirstLine = 217;
                                markerEnabled = false;
                                gameMode = 101;
                                setTarget(95, minBarHeight, 80, 80);
                                scriptEndLine = 218;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weaponOwned[2] = true;
                            currentWeapon = 2;
                            break;
                        case 6:
                            weaponOwned[2] = true;
                            currentWeapon = 2;
                            if (weapon2Level < 2) {
                                scriptLine = 218;
                                scriptFirstLine = 218;
                                markerEnabled = false;
                                gameMode = 101;
                                setTarget(95, minBarHeight, 80, 80);
                                scriptEndLine = 219;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weapon2Level = 2;
                            break;
                        case 7:
                            if (!weaponOwned[3]) {
                                scriptLine = 220;
                                scriptFirstLine = 220;
                                markerEnabled = false;
                                gameMode = 101;
                                setTarget(95, minBarHeight, 80, 80);
                                scriptEndLine = 221;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weaponOwned[3] = true;
                            currentWeapon = 3;
                            break;
                        case 8:
                            if (!weaponOwned[4]) {
                                scriptLine = 219;
                                scriptFirstLine = 219;
                                markerEnabled = false;
                                gameMode = 101;
                                setTarget(95, minBarHeight, 80, 80);
                                scriptEndLine = 220;
                                dialogLines = new String[2];
                                runScriptLine();
                            }
                            weaponOwned[4] = true;
                            currentWeapon = 4;
                            break;
                        default:
                            break;
                    }
                    if (health > maxHealth) {
                        health = maxHealth;
                    }
                } else {
                    health -= projValue[slot];
                    hudDirty = true;
                    // The hit comes from the right when the shot was travelling left; the damage
                    // reaction faces that way.
                    hitFromRight = projVelX[slot] < 0;
                    if (health < 0) {
                        health = 0;
                    }
                }
                removeProjectile(slot);
            } else if (lineHitsBlock(projX[slot] >> 8, projY[slot] >> 8, projPrevX[slot] >> 8, projPrevY[slot] >> 8, 1, hitCell)) {
                switch (projType[slot]) {
                    case 1:
                    case 2:
                        addEffect(projX[slot] >> 8, projY[slot] >> 8, 10 + (randomBits & 3), 0, projVelX[slot] < 0 ? 2 : 0);
                        for (int obj = this.lastObject; obj >= 0; obj--) {
                            if (hitsProjectile(objectX[obj], objectY[obj] - objectHeight[obj], objectWidth[obj], objectHeight[obj], slot) && !advanceAnimation(obj + 130, projValue[slot])) {
                                fireTurret(obj);
                            }
                        }
                        removeProjectile(slot);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        {
                            // bounce off the tile that was hit
                            int bounced = 0;
                            int[] verticalHit = new int[2];
                            int[] horizontalHit = new int[2];
                            int sideHit = 0;
                            int floorHit = 0;
                            // To bounce, the two edges of the struck tile on the side the shot
                            // came from are intersected with its path, and the nearer intersection
                            // decides whether a side or a top or bottom was hit.
                            if (projVelX[slot] < 0) {
                                bounceEdgeX = (hitCell[0] + 1) * TILE_W;
                                bounceFarEdgeX = bounceEdgeX - TILE_W;
                            } else {
                                bounceEdgeX = hitCell[0] * TILE_W;
                                bounceFarEdgeX = bounceEdgeX + TILE_W;
                            }
                            if (projVelY[slot] < 0) {
                                bounceEdgeY = (hitCell[1] + 1) * TILE_H;
                                bounceFarEdgeY = bounceEdgeY - TILE_H;
                            } else {
                                bounceEdgeY = hitCell[1] * TILE_H;
                                bounceFarEdgeY = bounceEdgeY + TILE_H;
                            }
                            computeLine(projX[slot] >> 8, projY[slot] >> 8, projPrevX[slot] >> 8, projPrevY[slot] >> 8, bounceEdgeX, bounceEdgeY, bounceFarEdgeX, bounceEdgeY, horizontalHit);
                            computeLine(projX[slot] >> 8, projY[slot] >> 8, projPrevX[slot] >> 8, projPrevY[slot] >> 8, bounceEdgeX, bounceEdgeY, bounceEdgeX, bounceFarEdgeY, verticalHit);
                            int dx1 = projPrevX[slot] - verticalHit[0];
                            int dy1 = projPrevY[slot] - verticalHit[1];
                            int distance = abs(isqrt(dx1 * dx1 + dy1 * dy1));
                            int dx2 = projPrevX[slot] - horizontalHit[0];
                            int dy2 = projPrevY[slot] - horizontalHit[1];
                            if (distance < abs(isqrt(dx2 * dx2 + dy2 * dy2)) || horizontalHit[1] < projPrevY[slot]) {
                                if (projVelX[slot] < 0) {
                                    if ((tileAt(hitCell[0] + 1, hitCell[1]) & 1) == 0) {
                                        sideHit = 1;
                                    }
                                } else if (projVelX[slot] > 0 && (tileAt(hitCell[0] - 1, hitCell[1]) & 1) == 0) {
                                    sideHit = 1;
                                }
                            }
                            if (sideHit == 0 && horizontalHit[0] != -10) {
                                if (projVelY[slot] < 0) {
                                    if ((tileAt(hitCell[0], hitCell[1] + 1) & 1) == 0) {
                                        floorHit = 1;
                                    }
                                } else if (projVelY[slot] >= 0 && (tileAt(hitCell[0], hitCell[1] - 1) & 1) == 0) {
                                    floorHit = 1;
                                }
                            }
                            if (projVelY[slot] < 0 && floorHit != 0) {
                                // Hitting a ceiling halves the vertical speed and quarters the
                                // horizontal speed; hitting a floor quarters the vertical speed
                                // and halves the horizontal. Either way the shot is mirrored back
                                // out of the tile.
                                projVelY[slot] = -(projVelY[slot] >> 1);
                                bounced = 1;
                                projVelX[slot] = projVelX[slot] >> 2;
                                projY[slot] = hitCell[1] * TILE_H + ((projY[slot] >> 8) - hitCell[1] * TILE_H) + 1 << 8;
                            } else if (projVelY[slot] > 0 && floorHit != 0) {
                                projVelY[slot] = -(projVelY[slot] >> 2);
                                projVelX[slot] = projVelX[slot] >> 1;
                                bounced = 1;
                                projY[slot] = hitCell[1] * TILE_H - ((projY[slot] >> 8) - hitCell[1] * TILE_H) - 1 << 8;
                            }
                            if (projVelX[slot] < 0 && bounced == 0) {
                                // A side bounce reverses the horizontal speed, keeps three
                                // quarters of it, and mirrors the shot out of the tile.
                                projVelX[slot] = -(projVelX[slot] - (projVelX[slot] >> 2));
                                projX[slot] = (hitCell[0] + 1) * TILE_W + ((hitCell[0] + 1) * TILE_W - (projX[slot] >> 8)) + 1 << 8;
                            } else if (projVelX[slot] > 0 && bounced == 0) {
                                projVelX[slot] = -(projVelX[slot] - (projVelX[slot] >> 2));
                                projX[slot] = hitCell[0] * TILE_W - ((projX[slot] >> 8) - hitCell[0] * TILE_W) - 1 << 8;
                            }
                            if (projType[slot] == 5) {
                                // A pickup stops dead on any bounce.
                                projVelX[slot] = 0;
                                projVelY[slot] = projSpeedY[5] - 1;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    // intersection of the line (ax1, ay1)-(ax2, ay2) with the line (bx1, by1)-(bx2, by2), in 8.8 fixed point
    private void computeLine(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2, int[] result) {
        int slopeA = slope(ax2, ay2, ax1, ay1);
        int slopeB = slope(bx2, by2, bx1, by1);
        int offsetA = (ay1 << 8) - (ax1 << 8) * slopeA;
        int offsetB = (by1 << 8) - (bx1 << 8) * slopeB;
        if (slopeA - slopeB != 0) {
            result[0] = (offsetB - offsetA) / (slopeA - slopeB);
        } else {
            result[0] = offsetA - offsetB;
        }
        result[1] = slopeA * result[0] + offsetA;
    }

    private static int slope(int x1, int y1, int x2, int y2) {
        if (x2 - x1 == 0) {
            return 1;
        }
        return ((y2 << 8) - (y1 << 8)) / (x2 - x1);
    }

    // scans the 22-pixel tiles between both points; stores the first solid tile in cell
    private boolean lineHitsBlock(int x1, int y1, int x2, int y2, int unused, int[] cell) {
        // This does not trace a true line. Every tile in the rectangle spanned by the two points
        // is tested, column by column from the first point, and the first solid one is stored in
        // cell. From (10, 10) to (50, 30) it tests columns 0 to 2 and rows 0 to 1, six tiles.
        // Tiles off the map count as solid.
        int startX = x1 / TILE_W;
        int startY = y1 / TILE_H;
        int endX = x2 / TILE_W;
        int endY = y2 / TILE_H;
        int stepX = startX < endX ? 1 : -1;
        int stepY = startY < endY ? 1 : -1;
        int stopX = endX + stepX;
        int stopY = endY + stepY;
        for (int x = startX; x != stopX; x += stepX) {
            for (int y = startY; y != stopY; y += stepY) {
                if ((tileAt(x, y) & 1) != 0) {
                    cell[0] = x;
                    cell[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests a box against the area a shot swept this frame, from its previous position to its
     * current one, so fast shots cannot pass through thin targets. Pickups use their sprite box
     * anchored at the bottom centre. A shot with no horizontal movement has zero width and never
     * hits.
     */
    private boolean hitsProjectile(int x, int y, int w, int h, int index) {
        int width;
        int height;
        int left;
        int top;
        if (projType[index] == 5) {
            width = commonSprites[projValue[index]].width;
            height = commonSprites[projValue[index]].height;
            left = (projX[index] >> 8) - (width >> 1);
            top = (projY[index] >> 8) - height;
        } else {
            if (projVelX[index] < 0) {
                left = projX[index] >> 8;
                width = (projPrevX[index] >> 8) - (projX[index] >> 8);
            } else {
                left = projPrevX[index] >> 8;
                width = (projX[index] >> 8) - (projPrevX[index] >> 8);
            }
            if (projVelY[index] < 0) {
                top = projY[index] >> 8;
                height = (projPrevY[index] >> 8) - (projY[index] >> 8);
            } else {
                top = projPrevY[index] >> 8;
                height = (projY[index] >> 8) - (projPrevY[index] >> 8);
            }
        }
        if (rectsOverlap(x, y, w, h, left, top, width, height)) {
            return true;
        }
        return false;
    }

    /**
     * While the alarm is raised, all spawn points are freed again every 2000 ms. respawnTimer is
     * below 0 only in the frame they are freed, which is the only time updateUnits places units at
     * them.
     */
    private void updateUnlockTimer() {
        if (spawnPointFree == null) {
            return;
        }
        if (alarmRaised) {
            if (respawnTimer < 0) {
                respawnTimer = 2000;
            }
            respawnTimer -= frameDelta;
            if (respawnTimer < 0) {
                for (int i = spawnPointFree.length - 1; i >= 0; i--) {
                    spawnPointFree[i] = true;
                }
            }
        }
    }

    /**
     * Decor entries animate only near the screen and stop when their animation ends. dx and dy, as
     * left by the step, move them.
     */
    private void updateOverlayEffects() {
        for (int i = lastDecor + 19; i >= 19; i--) {
            int index = i - 19;
            if (decorState[index] >= 0) {
                int screenX = decorX[index] - cameraX;
                int screenY = decorY[index] - cameraY;
                if (screenX + decorWidth[index] >= 0 && screenY + decorHeight[index] >= 0 && screenX - decorWidth[index] <= 240 && screenY - decorHeight[index] <= 320) {
                    if (!stepAnimation(i)) {
                        decorState[index] = -1;
                    }
                    decorX[index] += super.dx;
                    decorY[index] += super.dy;
                }
            }
        }
    }

    private void updateDecorEffects() {
        for (int i = lastFront + 59; i >= 59; i--) {
            int index = i - 59;
            if (frontState[index] >= 0) {
                int screenX = frontX[index] - cameraX;
                int screenY = frontY[index] - cameraY;
                if (screenX + frontWidth[index] >= 0 && screenY + frontHeight[index] >= 0 && screenX - frontWidth[index] <= 240 && screenY - frontHeight[index] <= 320) {
                    if (!stepAnimation(i)) {
                        frontState[index] = -1;
                    }
                    frontX[index] += super.dx;
                    frontY[index] += super.dy;
                }
            }
        }
    }

    /**
     * Hazards occupy animation slots 39 to 58. Each one steps its animation, moves to its next
     * state when needed, and uses box 5 for effects, box 1 to damage the player and box 2 to fire.
     */
    private void updateHazards() {
        for (int idx = lastHazard + 39; idx >= 39; idx--) {
            int bufIdx = idx - 39;
            // Skip empty slots
            if (hazardAnim[bufIdx] >= 0) {
                boolean animDone = !stepAnimation(idx);

                // ═══ Reclaim slot by moving the last hazard into it ═══
                if (animDone && hazardOneShot[bufIdx]) {
                    hazardAnim[bufIdx] = -1;
                    if (hazardAnim[lastHazard] >= 0) {
                        copySprite(lastHazard + 39, bufIdx + 39);
                    }
                    hazardAnim[bufIdx] = hazardAnim[lastHazard];
                    hazardX[bufIdx] = hazardX[lastHazard];
                    hazardY[bufIdx] = hazardY[lastHazard];
                    hazardWidth[bufIdx] = hazardWidth[lastHazard];
                    hazardHeight[bufIdx] = hazardHeight[lastHazard];
                    hazardBoxX[bufIdx] = hazardBoxX[lastHazard];
                    hazardBoxY[bufIdx] = hazardBoxY[lastHazard];
                    hazardDamage[bufIdx] = hazardDamage[lastHazard];
                    hazardOneShot[bufIdx] = hazardOneShot[lastHazard];

                    // Clear the donor slot
                    hazardAnim[lastHazard] = -1;

                    // lastHazard never drops below 0. An emptied slot 0 stays in range with state
                    // -1 and is skipped.
                    if (lastHazard > 0) {
                        lastHazard--;
                    }
                }
                // ═══ Advance to the next animation state ═══
                else if (animDone && ((hazardAnim[bufIdx] >= 0 && hazardAnim[bufIdx] < 34)
                        || (hazardAnim[bufIdx] >= 36 && hazardAnim[bufIdx] <= 66))) {
                    hazardAnim[bufIdx]++;
                    startAnimation(idx, 5121, hazardAnim[bufIdx]);

                    // Refresh the bounding box
                    getHitBox(hitBox, idx, 0, 0);
                    hazardBoxX[bufIdx] = hitBox[0] + hazardX[bufIdx];
                    hazardBoxY[bufIdx] = hitBox[1] + hazardY[bufIdx];
                    hazardWidth[bufIdx] = hitBox[2];
                    hazardHeight[bufIdx] = hitBox[3];
                }
                // ═══ Even state touching the player: advance state ═══
                else if ((hazardAnim[bufIdx] & 1) == 0 && rectsOverlap(hazardBoxX[bufIdx], hazardBoxY[bufIdx], hazardWidth[bufIdx],
                        hazardHeight[bufIdx], playerX - playerHalfWidth, playerY - playerHeight, playerWidth, playerHeight)) {
                    hazardAnim[bufIdx]++;
                    startAnimation(idx, 5121, hazardAnim[bufIdx]);
                }

                // ═══ Effect box, only near the camera ═══
                computeHitBox(hazardX[bufIdx], hazardY[bufIdx], idx, hazardBox, true, 5);

                if (hazardBox[2] >= 0 && rectsOverlap(cameraX - 88, cameraY - 88, 416, 496,
                        hazardX[bufIdx] - hazardWidth[bufIdx], hazardY[bufIdx] - hazardHeight[bufIdx],
                        hazardWidth[bufIdx], hazardHeight[bufIdx])) {
                    addEffect(hazardBox[0], hazardBox[1], hazardBox[2], 0, 0);
                }

                // ═══ Attack box against the player ═══
                int collision = computeHitBox(hazardX[bufIdx], hazardY[bufIdx], idx, hazardBox, true, 1);

                if (collision > 0 && rectsOverlap(hazardBox[0], hazardBox[1], hazardBox[2], hazardBox[3],
                        playerBox[0], playerBox[1], playerBox[2], playerBox[3])) {
                    health -= hazardDamage[bufIdx];
                    if (health < 0) {
                        health = 0;
                    }
                    hudDirty = true;
                }

                // ═══ Spawn box ═══
                int damageSource = computeHitBox(hazardX[bufIdx], hazardY[bufIdx], idx, hazardBox, true, 2);
                if (damageSource > 0) {
                    // Box 2 fires an enemy bullet with the largest damage in the table, 350.
                    spawnProjectile(hazardBox[0], hazardBox[1], 0x01, false, 0, true, shotDamage[shotDamage.length - 1]);
                }

                // Follow the scroll
                hazardX[bufIdx] += super.dx;
                hazardY[bufIdx] += super.dy;
            }
        }
    }

    /**
     * For objects on screen, an intact one loses 5 ms of its animation for each frame the player's
     * melee action 33 overlaps it, and a destroyed one (odd state) just animates.
     */
    private void updateTurrets() {
        for (int i = lastObject; i >= 0; i--) {

            // Skip turrets outside the screen
            int dx = objectX[i] - cameraX;
            int dy = objectY[i] - cameraY;

            boolean offScreen = (dx + objectWidth[i] < 0) || (dy + objectHeight[i] < 0)
                    || (dx - objectWidth[i] > 240) || (dy - objectHeight[i] > 320);

            if (offScreen) {
                continue;
            }

            if ((objectAnim[i] & 1) == 0) {
                // Intact turret: destroyed by the player's attack
                if (hitBox[2] != 0 && playerAction == 33
                        && rectsOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3], objectX[i], objectY[i] - objectHeight[i], objectWidth[i], objectHeight[i])) {
                    if (advanceAnimation(i + 130, 5)) {
                        // Still active — do nothing
                    } else {
                        fireTurret(i);
                    }
                }
            } else {
                advanceAnimation(i + 130, frameDelta);
            }
        }
    }

    /**
     * Destroys a turret: spawns an effect, clears its tiles, drops its item
     * and advances its state.
     */
    private void fireTurret(int turretIndex) {
        // The explosion effect depends on the state: 4 and 8 use effect 1, 6 uses 0, 0 uses 3, and
        // the others use 2.
        int animType;
        if (objectAnim[turretIndex] == 4 || objectAnim[turretIndex] == 8) {
            animType = 1;
        } else if (objectAnim[turretIndex] == 6) {
            animType = 0;
        } else if (objectAnim[turretIndex] == 0) {
            animType = 3;
        } else {
            animType = 2;
        }

        addEffect(objectX[turretIndex], objectY[turretIndex], animType, 0, 0);

        for (int row = 1; row <= objectHeightTiles[turretIndex]; row++) {
            for (int col = 0; col < objectWidthTiles[turretIndex]; col++) {
                // Clear collision bits for turret tiles
                clearTileBits(objectCol[turretIndex] + col, objectRow[turretIndex] - row, 1);
            }
        }

        // The odd state after an intact one is the destroyed state.
        objectAnim[turretIndex]++;
        if (objectDrop[turretIndex] > 0) {
            spawnProjectile(objectX[turretIndex] + (objectWidth[turretIndex] >> 1),
                    objectY[turretIndex] - objectHeight[turretIndex], 0x05, false, objectDrop[turretIndex], false, 0);
        }

        startAnimation(turretIndex + 130, 0x0C00, objectAnim[turretIndex]);

        drawTiles(turretIndex, 2);
        // The object's frame is baked into the map and the object leaves the list; the last object
        // takes its slot.
        moveSlot(turretIndex);
    }

    /**
     * Restores the bosses and the target sprite from their saved state.
     */
    private void restoreBossState() {
        // Used when a level 22528 attempt is retried: bosses and the target go back to their
        // starting positions, health and states.
        if (bossAnim != null) {
            for (int i = bossAnim.length - 1; i >= 0; i--) {
                bossX[i] = bossStartX[i];
                bossY[i] = bossStartY[i];
                bossHealth[i] = bossMaxHealth[i];
                bossAnim[i] = bossStartAnim[i];

                startAnimation(i + 160, 0x1800, bossAnim[i]);
            }
        }

        targetX[0] = targetStartX[0];
        targetY[0] = targetStartY[0];

        startAnimation(129, 0x1801, targetStartAnim[0]);
    }

    private void updateBoss() {
        // Bosses act only while the target is grabbed (grabbedObject >= 0).
        for (int i = bossAnim.length - 1; i >= 0 && grabbedObject >= 0; i--) {

            advanceAnimation(i + 160, frameDelta);

            // Follow the scroll
            bossX[i] += super.dx;
            bossY[i] += super.dy;

            // A. Effect box
            computeHitBox(bossX[i], bossY[i], i + 160, scratchBox, true, 5);

            if (scratchBox[2] >= 0) {
                addEffect(scratchBox[0], scratchBox[1], scratchBox[2], 0, 0);
            }

            // B. Attack box
            int attack = computeHitBox(bossX[i], bossY[i], i + 160, scratchBox, true, 0x01);

            if (attack > 0) {
                spawnProjectile(scratchBox[0], scratchBox[1], 0x02, false, 0x07, true, shotDamage[5]);
            }

            // C. Vulnerable box against the player's bullets
            int vulnerable = computeHitBox(bossX[i], bossY[i], i + 160, scratchBox, true, 0);

            if (vulnerable > 0) {
                for (int idx = lastProjectile; idx >= 0; idx--) {
                    if (bossX[i] - playerX < 240 && projType[idx] != 3 && !projFromEnemy[idx] && projType[idx] != 4
                            && projType[idx] != 5 && hitsProjectile(scratchBox[0], scratchBox[1], scratchBox[2],
                            scratchBox[3], idx)) {
                        bossHealth[i] -= projValue[idx];

                        addEffect(projX[idx] >> 8, projY[idx] >> 8, 0x0A + (randomBits & 0x03), 0,
                                projVelX[idx] < 0 ? 0x02 : 0x00);

                        removeProjectile(idx);

                        // Defeated: move to the odd state once
                        if ((bossHealth[i] <= 0) && ((bossAnim[i] & 0x01) != 0x01)) {
                            bossAnim[i]++;
                            startAnimation(i + 160, 0x1800, bossAnim[i]);
                        }
                    }
                }
            }

            // D. Boss reaching the target ends the round
            computeHitBox(targetX[0], targetY[0], 129, hitBox, true, 2);

            // A boss whose box 0 reaches the target's box 2 ends the attempt: the player dies with
            // action 123.
            if (rectsOverlap(scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3], hitBox[0], hitBox[1],
                    hitBox[2], hitBox[3]) && (bossAnim[i] != 0x02)) {
                bossAnim[i] += 0x02;
                startAnimation(i + 160, 0x1800, bossAnim[i]);
                startAnimation(129, 0x1801, 1);

                beginAction(123);

                health = 0;
                inAir = false;
            }
        }
    }

    /**
     * Runs every unit in animation slots 114 to 128. Most decisions are made only when a unit's
     * current animation ends; then it moves through the tiles like the player and exchanges hits
     * with shots, melee and the player.
     */
    private void updateUnits() {
        if (lastUnit < 0) {
            return;
        }
        for (int si = lastUnit + SLOT_FIRST; si >= SLOT_FIRST; si--) {
            int slot = si - SLOT_FIRST;
            if (unitId[slot] >= 0) {
                int processedY = unitY[slot];
                int processedX = unitX[slot];
                int processedAnim = unitAnim[slot];

                // Each unit's occupancy bit (bit 2 on the tile above its row) is cleared before it
                // moves and set again afterwards, so a unit never blocks itself.
                clearTileBits(unitCol[slot], unitRow[slot] - 1, 2);
                unitSubY[slot] = processedY - unitRow[slot] * TILE_H << 8;
                unitCol[slot] = unitX[slot] / TILE_W;
                int moveTileX = unitCol[slot];
                int moveTileY = (unitSubY[slot] >> 8) + 1 >= TILE_H ? unitRow[slot] + 1 : unitRow[slot];

                int distX = playerX - processedX;
                int distY = playerY - processedY;
                int absDistX = abs(distX);
                int absDistY = abs(distY);
                unitOnGround = (tileAt(moveTileX, moveTileY) & 1) != 0;

                // A unit on a kill tile (bit 64) dies with animation 25 unless its animation lock
                // is 1 or it is already dying.
                if ((tileAt(moveTileX, moveTileY) & 0x40) != 0 && unitAnimLock[slot] != 1 && unitX[slot] > 0
                        && unitAnim[slot] != 25) {
                    unitHealth[slot] = -1;
                    if (unitAnim[slot] != 29) {
                        updateAnim(25, slot);
                    }
                }

                // Units off screen are only processed while scripted or in these animations
                boolean needProcess = rectsOverlap(cameraX - 88, cameraY - 88, 416, 496,
                        unitX[slot] - unitWidth[slot], unitY[slot] - unitHeight[slot],
                        unitWidth[slot] << 1, unitHeight[slot])
                        || scriptedUnit == slot && gameMode == 105
                        || unitAnim[slot] == 29 || unitAnim[slot] == 31
                        || unitAnim[slot] == 25 || unitAnim[slot] == 27;

                // Parked units sit at -1000 and are skipped here.
                if (unitX[slot] > -10 && unitY[slot] > -10 && needProcess) {
                    int[] sightHit = new int[2];
                    boolean inSight = !lineHitsBlock(playerX, playerY - (!onLedge ? playerHeight : 0),
                            unitX[slot], unitY[slot] - unitHeight[slot], 1, sightHit)
                            && absDistX < unitSightRange;

                    boolean canDrop = isSolidAt(
                            unitCol[slot] + (unitFacingRight[slot] ? unitHalfWidthTiles[slot] + 1 : -(unitHalfWidthTiles[slot] + 1)),
                            unitRow[slot] - 1);

                    // Sight range is 110 pixels (5 tiles) for an unalerted unit on an alarm level,
                    // and 198 (9 tiles) otherwise.
                    if (alarmEnabled && (unitAlertFlags[slot] & 1) == 0) {
                        unitSightRange = 110;
                    } else {
                        unitSightRange = 198;
                    }

                    // justArrived is true when the current animation has run out this frame; most
                    // of the decisions below are made only then.
                    boolean justArrived = !advanceAnimation(si, frameDelta);

                    if (unitAnim[slot] == 29) {
                        // Falling units accelerate like the player: 4 more every 200 ms up to 8,
                        // added to dy.
                        super.dy += unitFallBoost[slot];
                        unitFallTicks[slot] += frameDelta;
                        if (unitFallTicks[slot] > 200) {
                            unitFallTicks[slot] -= 200;
                            unitFallBoost[slot] += unitFallBoost[slot] >= 8 ? 0 : 4;
                        }
                    } else {
                        unitFallTicks[slot] = 0;
                        unitFallBoost[slot] = 0;
                    }

                    if (gameMode != 105) {
                        if (justArrived) {
                            if (gameMode != 105) {
                                if (unitAnim[slot] != 25 && unitAnim[slot] != 34) {
                                    if (unitAnim[slot] != 28 && unitAnim[slot] != 27 && unitAnim[slot] != 38
                                            || !unitOnGround) {
                                        if (unitAnim[slot] == 36) {
                                            // A unit on alarm watch (36) raises the alarm if it
                                            // sees the player within range, facing him, and not
                                            // 176 or more pixels below.
                                            if (!(unitFacingRight[slot] ^ playerX < unitX[slot]) && hasFlag(4, slot)
                                                    || !inSight || inCover && playerAnim != 81
                                                    || absDistX >= unitSightRange || distY >= 176) {
                                                updateAnim(0, slot);
                                            } else {
                                                alarmRaised = true;
                                                unitAlertFlags[slot] |= 1;
                                                if (inCover) {
                                                    beginAction(82);
                                                }
                                                unitFacingRight[slot] = playerX > unitX[slot];
                                                // A ranged attack needs flag 256 or 4194304 and the
                                                // player within 44 pixels (two tiles) vertically.
                                                // One time in four it uses animation 8 instead of 7.
                                                if (!hasFlag(256, slot) && !hasFlag(4194304, slot) || absDistY > 44) {
                                                    updateAnim(0, slot);
                                                } else if (!reloading && !gassed || !hasFlag(2097152, slot)) {
                                                    if ((randomBits & 3) == 3) {
                                                        updateAnim(8, slot);
                                                    } else {
                                                        updateAnim(7, slot);
                                                    }
                                                } else {
                                                    if (hasFlag(4194304, slot)
                                                            && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                            && absDistX < 154 && health > 0) {
                                                        unitFlags[slot] &= ~0x400000;
                                                        unitFlags[slot] &= ~0x100;
                                                        updateAnim(42, slot);
                                                    } else if (hasFlag(16777216, slot) && (randomBits & 7) == 7) {
                                                        updateAnim(44, slot);
                                                    } else if ((reloading || gassed) && hasFlag(2097152, slot)) {
                                                        updateAnim(41, slot);
                                                    }
                                                    randomBits = random.nextInt();
                                                }
                                            }
                                        } else if (unitAnim[slot] != 4 && unitAnim[slot] != 49) {
                                            if (unitAnim[slot] != 32 && unitAnim[slot] != 33 || !unitOnGround) {
                                                if (unitAnim[slot] != 32 && unitAnim[slot] != 33 && unitAnim[slot] != 15
                                                        && unitOnGround && unitHealth[slot] < 0) {
                                                    updateAnim(34, slot);
                                                } else if (unitAnim[slot] == 45) {
                                                    updateAnim(51, slot);
                                                } else if (unitAnim[slot] == 30) {
                                                    // After grab animation 30 the unit is parked off the
                                                    // map and drops its second item.
                                                    unitX[slot] = -1000;
                                                    unitY[slot] = -1000;
                                                    unitAlertFlags[slot] &= ~1;
                                                    if ((unitDrops[slot] & 0xff00) != 0) {
                                                        spawnProjectile(processedX, processedY - (unitHeight[slot] >> 1), 5,
                                                                false, (unitDrops[slot] >> 8) - 1, false, 0);
                                                        unitDrops[slot] &= 0xff;
                                                    }
                                                } else if (unitAnim[slot] != 24 && unitAnim[slot] != 19
                                                        && unitAnim[slot] != 13 || !unitOnGround) {
                                                    if (!inCover && unitAnim[slot] != 1 && hasFlag(4, slot)
                                                            && absDistX < (playerWidth >> 2)
                                                            + (unitWidth[slot] >> 1 > 22 ? unitWidth[slot] >> 1 : unitWidth[slot])
                                                            && absDistY < 22 && unitAnim[slot] != 1) {
                                                        unitAlertFlags[slot] |= 1;
                                                        boolean oneInFour = abs(randomBits & 3) == 3;
                                                        if (inAir && hasFlag(16, slot)) {
                                                            updateAnim(39, slot);
                                                        } else if (oneInFour && hasFlag(32, slot) && playerAnim != 51
                                                                && health > 0) {
                                                            alarmRaised = true;
                                                            updateAnim(40, slot);
                                                            beginAction(50);
                                                            unitFacingRight[slot] = playerX > unitX[slot];
                                                            facingRight = !unitFacingRight[slot];
                                                            playerX = unitX[slot];
                                                        } else if (oneInFour && hasFlag(536870912, slot)
                                                                && playerAnim != 51 && health > 0
                                                                || unitBankIds[unitType[slot]] == ALARM_UNIT_BANK) {
                                                            alarmRaised = true;
                                                            updateAnim(48, slot);
                                                        } else {
                                                            updateAnim(5, slot);
                                                        }
                                                        unitFacingRight[slot] = distX >= 0;
                                                    } else if (inCover && playerAnim != 81
                                                            || processedAnim == 2 && processedAnim != 4
                                                            || absDistY > 44
                                                            || (tileAt(unitCol[slot] + (distX > 0 ? unitHalfWidthTiles[slot] : -unitHalfWidthTiles[slot]),
                                                            unitRow[slot] - 1) & 3) != 0
                                                            || (tileAt(unitCol[slot]
                                                            + (distX > 0 ? unitHalfWidthTiles[slot] + 1 : -(unitHalfWidthTiles[slot] + 1)),
                                                            unitRow[slot] - 1) & 3) != 0
                                                            || (tileAt(unitCol[slot] + (distX > 0 ? unitHalfWidthTiles[slot] : -unitHalfWidthTiles[slot]),
                                                            unitRow[slot]) & 3) == 0
                                                            || absDistX >= unitSightRange
                                                            || !(unitFacingRight[slot] ^ playerX < unitX[slot])) {
                                                        if (!unitPatrols[slot] && unitAlertFlags[slot] != 1 || canDrop) {
                                                            if (canDrop && unitAlertFlags[slot] == 1 && (inSight || forceClimb)
                                                                    && hasFlag(128, slot) && hasFlag(2, slot)) {
                                                                updateAnim(13, slot);
                                                            } else {
                                                                updateAnim(2, slot);
                                                            }
                                                        } else {
                                                            if (unitAnim[slot] == 59) {
                                                                unitFacingRight[slot] = false;
                                                            }
                                                            updateAnim(0, slot);
                                                        }
                                                    } else {
                                                        unitFacingRight[slot] = distX >= 0;
                                                        if (alarmEnabled && !alarmRaised) {
                                                            updateAnim(36, slot);
                                                        } else if (unitWaitTimer[slot] < 0) {
                                                            if (!hasFlag(256, slot) && !hasFlag(4194304, slot)) {
                                                                if (unitAnim[slot] != 12 && hasFlag(64, slot)) {
                                                                    updateAnim(1, slot);
                                                                } else {
                                                                    updateAnim(0, slot);
                                                                }
                                                            } else if (inAir && hasFlag(2, slot)) {
                                                                if (!inSight && !canDrop) {
                                                                    updateAnim(0, slot);
                                                                } else {
                                                                    updateAnim(13, slot);
                                                                }
                                                            } else {
                                                                unitAlertFlags[slot] |= 1;
                                                                if (hasFlag(4194304, slot)
                                                                        && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                                        && absDistX < 154 && health > 0) {
                                                                    unitFlags[slot] &= ~0x400000;
                                                                    unitFlags[slot] &= ~0x100;
                                                                    updateAnim(42, slot);
                                                                } else if (hasFlag(16777216, slot) && (randomBits & 7) == 7) {
                                                                    updateAnim(44, slot);
                                                                } else if (!reloading && !gassed || !hasFlag(2097152, slot)) {
                                                                    if ((randomBits & 3) == 3) {
                                                                        updateAnim(8, slot);
                                                                    } else {
                                                                        updateAnim(7, slot);
                                                                    }
                                                                } else {
                                                                    updateAnim(41, slot);
                                                                    randomBits = random.nextInt();
                                                                }
                                                            }
                                                        } else {
                                                            updateAnim(2, slot);
                                                            unitWaitTimer[slot] -= frameDelta;
                                                        }
                                                    }
                                                } else {
                                                    updateAnim(16, slot);
                                                    // The unit waits 0 to 1500 ms, in 500 ms steps.
                                                    unitWaitTimer[slot] = 500 * (randomBits & 3);
                                                }
                                            } else {
                                                if (levelId == 9216) {
                                                    scriptLine = 122;
                                                    scriptFirstLine = 122;
                                                    gameMode = 101;
                                                    setTarget(95, minBarHeight, 80, 80);
                                                    scriptEndLine = 124;
                                                    dialogLines = new String[2];
                                                    runScriptLine();
                                                }
                                                updateAnim(34, slot);
                                            }
                                        } else {
                                            unitFacingRight[slot] = !unitFacingRight[slot];
                                            updateAnim(0, slot);
                                        }
                                    } else if (unitHealth[slot] > 0) {
                                        updateAnim(26, slot);
                                    } else {
                                        updateAnim(25, slot);
                                    }
                                } else {
                                    // Killing certain unit types on certain levels starts a
                                    // dialogue.
                                    if (levelId == 24577 && unitBankIds[unitType[slot]] == 14337) {
                                        scriptLine = 167;
                                        scriptFirstLine = 167;
                                        gameMode = 101;
                                        setTarget(95, minBarHeight, 80, 80);
                                        scriptEndLine = 168;
                                        dialogLines = new String[2];
                                        runScriptLine();
                                    }
                                    if (levelId == 20481 && unitBankIds[unitType[slot]] == 16385) {
                                        scriptLine = 153;
                                        scriptFirstLine = 153;
                                        gameMode = 101;
                                        setTarget(95, minBarHeight, 80, 80);
                                        scriptEndLine = 160;
                                        dialogLines = new String[2];
                                        runScriptLine();
                                    }
                                    if (levelId == 20482 && unitBankIds[unitType[slot]] == 16384) {
                                        scriptLine = 159;
                                        scriptFirstLine = 159;
                                        gameMode = 101;
                                        setTarget(95, minBarHeight, 80, 80);
                                        scriptEndLine = 160;
                                        dialogLines = new String[2];
                                        runScriptLine();
                                    }
                                    if (levelId == 9217 && unitBankIds[unitType[slot]] == ALARM_UNIT_BANK) {
                                        scriptLine = 175;
                                        scriptFirstLine = 175;
                                        gameMode = 101;
                                        setTarget(95, minBarHeight, 80, 80);
                                        scriptEndLine = 351;
                                        dialogLines = new String[2];
                                        runScriptLine();
                                    }
                                    // A dead unit is parked at -1000; from there it can respawn at
                                    // home while it has lives left.
                                    unitX[slot] = -1000;
                                    unitY[slot] = -1000;
                                    unitAlertFlags[slot] = 0;
                                    processedX = -1000;
                                    processedY = -1000;
                                    unitsKilled++;
                                    updateAnim(2, slot);
                                }
                            }
                        } else if (gameMode != 105) {
                            if (processedAnim != 0 && processedAnim != 1 && processedAnim != 35) {
                                if (inCover && playerAnim != 81 || processedAnim != 2 && processedAnim != 4
                                        || absDistY >= 44 || !inSight || absDistX >= unitSightRange
                                        || !(unitFacingRight[slot] ^ playerX < unitX[slot])) {
                                    if (!inCover && unitAnim[slot] != 1 && hasFlag(4, slot) && unitAnim[slot] == 2
                                            && absDistX < (playerWidth >> 2)
                                            + (unitWidth[slot] >> 1 > 22 ? unitWidth[slot] >> 1 : unitWidth[slot])
                                            && absDistY < 22) {
                                        boolean oneInFour = abs(randomBits & 3) == 3;
                                        if (inAir && hasFlag(16, slot)) {
                                            updateAnim(39, slot);
                                        } else if (oneInFour && hasFlag(32, slot) && playerAnim != 51 && health > 0) {
                                            alarmRaised = true;
                                            updateAnim(40, slot);
                                            beginAction(50);
                                            unitFacingRight[slot] = playerX > unitX[slot];
                                            facingRight = !unitFacingRight[slot];
                                            playerX = unitX[slot];
                                        } else {
                                            unitAlertFlags[slot] |= 1;
                                            if (unitBankIds[unitType[slot]] == ALARM_UNIT_BANK) {
                                                updateAnim(48, slot);
                                            } else {
                                                updateAnim(5, slot);
                                            }
                                        }
                                        unitFacingRight[slot] = distX >= 0;
                                    } else if (unitAnim[slot] == 2) {
                                        if (unitPatrols[slot]) {
                                            updateAnim(4, slot);
                                        }
                                    } else if (unitAnim[slot] == 16) {
                                        if (hasFlag(256, slot)) {
                                            unitFacingRight[slot] = distX >= 0;
                                            if (!inSight && canDrop && (!inAir || unitWaitTimer[slot] < 0)) {
                                                updateAnim(24, slot);
                                                unitAlertFlags[slot] |= 1;
                                                unitWaitTimer[slot] = (randomBits & 3) * 500;
                                            } else if (!canDrop && inSight) {
                                                if (hasFlag(4194304, slot)
                                                        && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                        && absDistX < 154 && health > 0) {
                                                    unitFlags[slot] &= ~0x400000;
                                                    unitFlags[slot] &= ~0x100;
                                                    updateAnim(42, slot);
                                                } else if (hasFlag(268435456, slot) && !inAir) {
                                                    updateAnim(47, slot);
                                                } else if (inSight) {
                                                    unitAlertFlags[slot] |= 1;
                                                    updateAnim(19, slot);
                                                }
                                            } else if (!canDrop) {
                                                updateAnim(20, slot);
                                            } else {
                                                unitWaitTimer[slot] -= frameDelta;
                                            }
                                        } else if (inSight && !canDrop) {
                                            updateAnim(20, slot);
                                        }
                                    }
                                } else {
                                    unitFacingRight[slot] = distX >= 0;
                                    if (unitWaitTimer[slot] < 0) {
                                        if (!hasFlag(256, slot) && !hasFlag(4194304, slot)) {
                                            boolean wallAhead = (tileAt(unitCol[slot]
                                                    + (distX > 0 ? unitHalfWidthTiles[slot] + 1 : -(unitHalfWidthTiles[slot] + 1)),
                                                    unitRow[slot]) & 3) != 0;
                                            if (!canDrop && !onBar && wallAhead) {
                                                updateAnim(0, slot);
                                            } else if (alarmEnabled && !alarmRaised) {
                                                updateAnim(36, slot);
                                            } else if (hasFlag(2, slot) && wallAhead) {
                                                updateAnim(13, slot);
                                            } else if (unitAnim[slot] != 2) {
                                                updateAnim(2, slot);
                                            }
                                        } else if (alarmEnabled && !alarmRaised) {
                                            updateAnim(36, slot);
                                        } else {
                                            unitAlertFlags[slot] |= 1;
                                            if (hasFlag(4194304, slot)
                                                    && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                    && absDistX < 154 && health > 0) {
                                                unitFlags[slot] &= ~0x400000;
                                                unitFlags[slot] &= ~0x100;
                                                updateAnim(42, slot);
                                            } else if (hasFlag(16777216, slot) && (randomBits & 7) == 7) {
                                                updateAnim(44, slot);
                                            } else if (!reloading && !gassed || !hasFlag(2097152, slot)) {
                                                if ((randomBits & 3) == 3) {
                                                    updateAnim(8, slot);
                                                } else {
                                                    updateAnim(7, slot);
                                                }
                                            } else {
                                                updateAnim(41, slot);
                                                randomBits = random.nextInt();
                                            }
                                        }
                                    } else {
                                        unitWaitTimer[slot] -= frameDelta;
                                    }
                                }
                            } else {
                                // An alerted idle unit that does not patrol turns round when the
                                // player is more than 44 pixels behind it.
                                if (distX > 44 && !unitFacingRight[slot] && !unitPatrols[slot] && unitAlertFlags[slot] == 1) {
                                    updateAnim(4, slot);
                                } else if (distX < -44 && unitFacingRight[slot] && !unitPatrols[slot] && unitAlertFlags[slot] == 1) {
                                    updateAnim(4, slot);
                                }
                                if (inCover && playerAnim != 81 || !alarmEnabled || alarmRaised
                                        || !(unitFacingRight[slot] ^ playerX < unitX[slot]) || !inSight
                                        || absDistX >= unitSightRange || distY <= -88 || distY >= 44) {
                                    if (inCover && playerAnim != 81 || !hasFlag(256, slot) && !hasFlag(4194304, slot)
                                            || !(unitFacingRight[slot] ^ playerX < unitX[slot]) || !inSight
                                            || absDistX >= unitSightRange || absDistY > 44) {
                                        if (!inCover && unitAnim[slot] != 1 && hasFlag(4, slot)
                                                && absDistX < (playerWidth >> 2)
                                                + (unitWidth[slot] >> 1 > 22 ? unitWidth[slot] >> 1 : unitWidth[slot])
                                                && absDistY < 22) {
                                            alarmRaised = true;
                                            if (unitBankIds[unitType[slot]] == ALARM_UNIT_BANK) {
                                                updateAnim(48, slot);
                                            } else {
                                                updateAnim(5, slot);
                                            }
                                            unitAlertFlags[slot] |= 1;
                                            unitFacingRight[slot] = distX >= 0;
                                        } else {
                                            int patrolOffset;
                                            // Turn around once the unit has walked past its patrol range
                                            if ((unitAnim[slot] == 0 || unitAnim[slot] == 35 || unitAnim[slot] == 1)
                                                    && unitPatrols[slot] && !inSight
                                                    && ((patrolOffset = unitX[slot] - unitHomeX[slot]) > 0
                                                    && patrolOffset > unitPatrolRight[slot] && unitFacingRight[slot]
                                                    || patrolOffset < 0 && patrolOffset < -unitPatrolLeft[slot]
                                                    && !unitFacingRight[slot])) {
                                                updateAnim(4, slot);
                                            }
                                        }
                                    } else {
                                        unitFacingRight[slot] = distX >= 0;
                                        if (alarmEnabled && !alarmRaised) {
                                            updateAnim(36, slot);
                                        } else {
                                            unitAlertFlags[slot] |= 1;
                                            if (hasFlag(4194304, slot)
                                                    && unitHealth[slot] < unitMaxHealth[slot] - (unitMaxHealth[slot] >> 2)
                                                    && absDistX < 154 && health > 0) {
                                                unitFlags[slot] &= ~0x400000;
                                                unitFlags[slot] &= ~0x100;
                                                updateAnim(42, slot);
                                            } else if (hasFlag(16777216, slot) && (randomBits & 7) == 7) {
                                                updateAnim(44, slot);
                                            } else if (!reloading && !gassed || !hasFlag(2097152, slot)) {
                                                if ((randomBits & 3) == 3) {
                                                    updateAnim(8, slot);
                                                } else {
                                                    updateAnim(7, slot);
                                                }
                                            } else {
                                                updateAnim(41, slot);
                                                randomBits = random.nextInt();
                                            }
                                        }
                                    }
                                } else {
                                    updateAnim(36, slot);
                                }
                            }
                        }
                    } else if (slot == scriptedUnit && justArrived) {
                        // Scripted unit: play the next queued animation
                        if (scriptActions[scriptActionPos + 1] == 0 && scriptUnitAnims[scriptAnimIndex] == 0) {
                            advanceTurn();
                        } else if (scriptUnitAnims[scriptAnimIndex + 1] == 0) {
                            updateAnim(scriptUnitAnims[scriptAnimIndex], slot);
                        } else {
                            scriptAnimIndex++;
                            updateAnim(scriptUnitAnims[scriptAnimIndex], slot);
                        }
                    }

                    // Move the unit by its velocity in sub-tile steps, stopping at blocking tiles
                    int startCol = unitCol[slot];
                    int startRow = unitRow[slot];
                    int newX = unitX[slot];
                    int newY = unitY[slot];
                    boolean facing = unitFacingRight[slot];
                    short height = unitHeight[slot];
                    int halfWidth = unitWidth[slot] >> 1;
                    int speedX = super.dx > 0 ? super.dx : -super.dx;
                    int speedY = super.dy > 0 ? super.dy : -super.dy;
                    int stepX = speedX << 8;
                    int stepY = speedY << 8;
                    int limitX = stepX;
                    int limitY = stepY;
                    if (super.dx != 0) {
                        // This uses the same leading-edge probe as the player's movement. unitY is
                        // also moved to the head while rising, and both are restored below.
                        newX += unitFacingRight[slot] && super.dx > 0 || !unitFacingRight[slot] && super.dx < 0 ? halfWidth - 1 : -halfWidth;
                    }
                    if (super.dy < 0) {
                        newY -= height;
                        unitY[slot] -= height;
                    } else {
                        newY--;
                    }
                    int col = startCol;
                    int rowFromY = unitY[slot] / TILE_H;
                    int row = rowFromY > mapHeight ? mapHeight : rowFromY;
                    unitSubX[slot] = newX - startCol * TILE_W << 8;
                    if (unitSubX[slot] < 0) {
                        col--;
                        unitSubX[slot] += 5632;
                    } else if (unitSubX[slot] > 5632) {
                        col++;
                        unitSubX[slot] -= 5632;
                    }
                    unitSubY[slot] = newY - row * TILE_H << 8;
                    if (super.dx != 0) {
                        newX -= facing && super.dx > 0 || !facing && super.dx < 0 ? halfWidth - 1 : -halfWidth;
                    }
                    if (super.dy < 0) {
                        newY += height;
                        unitY[slot] += height;
                    } else {
                        newY++;
                    }
                    unitCanMoveX = true;
                    unitCanMoveY = true;
                    if (stepX > stepY) {
                        // Steps are capped at one tile on the longer axis, just as for the player.
                        if (stepX > 5632) {
                            stepY = (stepY * TILE_H << 8) / stepX;
                            stepX = 5632;
                        }
                    } else if (stepY > 5632) {
                        stepX = (stepX * TILE_W << 8) / stepY;
                        stepY = 5632;
                    }
                    int deltaX;
                    if (facing && super.dx > 0 || !facing && super.dx < 0) {
                        deltaX = stepX;
                    } else {
                        deltaX = -stepX;
                    }
                    int deltaY = super.dy > 0 ? stepY : -stepY;
                    int movedX = 0;
                    int movedY = 0;
                    moveAccumX = 0;
                    moveAccumY = 0;
                    if (super.dx != 0 && unitAnimLock[slot] != 1) {
                        moveSprite(unitCol[slot], unitRow[slot] - 1 - (super.dy < 0 ? unitHeightTiles[slot] : 0), slot);
                    }
                    while (movedX < limitX || movedY < limitY) {
                        unitSubX[slot] += deltaX;
                        unitSubY[slot] += deltaY;
                        if (unitSubX[slot] >= 5632) {
                            unitSubX[slot] -= 5632;
                            col++;
                        } else if (unitSubX[slot] < 0) {
                            unitSubX[slot] += 5632;
                            col--;
                        }
                        if (unitSubY[slot] >= 5632) {
                            unitSubY[slot] -= 5632;
                            row++;
                        } else if (unitSubY[slot] < 0) {
                            unitSubY[slot] += 5632;
                            row--;
                        }
                        hitHorizontal = false;
                        moveSprite(col, row, slot);
                        if (unitCanMoveX) {
                            moveAccumX += deltaX;
                            movedX += stepX;
                        } else {
                            unitSubX[slot] -= deltaX;
                            limitX = movedX;
                            if ((tileAt(startCol, startRow) & 1) != 0 && !hitHorizontal) {
                                moveAccumX = 0;
                                hitHorizontal = true;
                                if (unitFacingRight[slot] && super.dx > 0 || !unitFacingRight[slot] && super.dx < 0) {
                                    unitX[slot] = (startCol + 1) * TILE_W - (unitWidth[slot] >> 1);
                                } else {
                                    unitX[slot] = startCol * TILE_W + (unitWidth[slot] >> 1);
                                }
                            }
                        }
                        if (unitCanMoveY) {
                            moveAccumY += deltaY;
                            movedY += stepY;
                        } else {
                            unitSubY[slot] -= deltaY;
                            limitY = movedY;
                        }
                    }
                    int finalX = newX + (moveAccumX >> 8);
                    int finalY = newY + (moveAccumY >> 8);
                    if (movedX > limitX) {
                        int overshoot = movedX - limitX >> 8;
                        finalX -= deltaX > 0 ? overshoot : -overshoot;
                    }
                    if (movedY > limitY) {
                        int overshoot = movedY - limitY >> 8;
                        finalY -= deltaY > 0 ? overshoot : -overshoot;
                    }
                    if (unitCanMoveX && !hitHorizontal) {
                        unitX[slot] = finalX;
                    }
                    if (unitCanMoveY) {
                        unitRow[slot] = finalY / TILE_H;
                        unitY[slot] = finalY;
                    }
                    setTileBits(unitCol[slot], unitRow[slot] - 1, 2);

                    // A unit that is off the ground starts falling (29) unless it is locked or
                    // already falling or landing.
                    if (!unitOnGround && unitAnimLock[slot] != 1 && unitAnim[slot] != 29 && unitAnim[slot] != 28
                            && unitAnim[slot] != 31 && unitAnim[slot] != 27) {
                        updateAnim(29, slot);
                    }
                    // A blocked idle or walking unit climbs (13) if it is alerted, has flags 128
                    // and 2, and a step is ahead. Otherwise it turns (4) when it patrols, or
                    // stands (2).
                    if (!unitCanMoveX && (unitAnim[slot] == 0 || unitAnim[slot] == 35 || unitAnim[slot] == 1)) {
                        if (unitAlertFlags[slot] == 1 && hasFlag(128, slot) && hasFlag(2, slot) && canDrop) {
                            updateAnim(13, slot);
                        } else if (unitPatrols[slot]) {
                            updateAnim(4, slot);
                        } else {
                            updateAnim(2, slot);
                        }
                    }
                } else if (hasFlag(1, slot) && alarmRaised && respawnTimer < 0 && alarmEnabled) {
                    // Re-place the unit at a free spawn point near the screen but outside the view
                    for (int sp = spawnPointX.length - 1; sp >= 0; sp--) {
                        if (spawnPointFree[sp] && pointInRect(spawnPointX[sp], spawnPointY[sp], cameraX - 88, cameraY - 88, 592, 672)
                                && !pointInRect(spawnPointX[sp], spawnPointY[sp], cameraX - unitWidth[slot],
                                cameraY - unitHeight[slot], 240 + (unitWidth[slot] << 1), 320 + unitHeight[slot] << 1)
                                && !pointInRect(unitX[slot], unitX[slot], cameraX - 88, cameraY - 88, 416, 496)
                                && ((tileAt(spawnPointX[sp] / TILE_W, spawnPointY[sp] / TILE_H - 1) & 2) == 0
                                || (unitAlertFlags[slot] & 1) == 0)) {
                            unitX[slot] = spawnPointX[sp];
                            unitY[slot] = spawnPointY[sp];
                            unitHealth[slot] = unitMaxHealth[slot];
                            spawnPointFree[sp] = false;
                            unitFacingRight[slot] = playerX > unitX[slot];
                            updateAnim(0, slot);
                            unitCol[slot] = unitX[slot] / TILE_W;
                            unitRow[slot] = unitY[slot] / TILE_H;
                            break;
                        }
                    }
                }

                if (gameMode != 105 && unitX[slot] < 0 && unitLives[slot] > 0) {
                    unitRespawnTimer[slot] -= frameDelta;
                    // A unit respawns at home only with lives left, its timer run out, a free
                    // effect slot, the player more than 44 pixels away, and a home tile that is
                    // neither solid nor occupied. A blocked home is retried after 1500 ms.
                    if (unitRespawnTimer[slot] <= 0 && lastEffect < MAX_EFFECTS - 1
                            && (abs(unitHomeX[slot] - playerX) > 44 || abs(unitHomeY[slot] - playerY) > 44)) {
                        if ((tileAt(unitHomeX[slot] / TILE_W, unitHomeY[slot] / TILE_H - 1) & 1) == 0
                                && (tileAt(unitHomeX[slot] / TILE_W, unitHomeY[slot] / TILE_H - 1) & 2) == 0) {
                            unitLives[slot]--;
                            resetSlot(slot);
                        } else {
                            unitRespawnTimer[slot] = 1500;
                        }
                    }
                }

                if (needProcess) {
                    hitBoxCount = computeHitBox(processedX, processedY, slot + SLOT_FIRST, scratchBox, unitFacingRight[slot], 2);
                    short boxX = scratchBox[0];
                    short boxY = scratchBox[1];
                    short boxW = scratchBox[2];
                    short boxH = scratchBox[3];
                    boolean wasHit = false;
                    for (int shot = lastProjectile; shot >= 0; shot--) {
                        if (projType[shot] != 3 && !projFromEnemy[shot] && projType[shot] != 4 && projType[shot] != 5
                                && hitsProjectile(boxX, boxY, boxW, boxH, shot)) {
                            // Flag 2048 halves bullet damage; the unit turns to face where the
                            // shot came from.
                            if (hasFlag(2048, slot)) {
                                unitHealth[slot] -= projValue[shot] >> 1;
                            } else {
                                unitHealth[slot] -= projValue[shot];
                            }
                            unitFacingRight[slot] = projVelX[shot] <= 0;
                            removeProjectile(shot);
                            wasHit = true;
                        }
                    }
                    if (wasHit) {
                        if (unitHealth[slot] > 0 && unitAnimLock[slot] != 3) {
                            // A unit hit but still alive plays 10 unless its lock is 3. Below 0 it
                            // dies (32) and drops its first item.
                            updateAnim(10, slot);
                        } else if (unitHealth[slot] < 0) {
                            updateAnim(32, slot);
                            if ((unitDrops[slot] & 0xff) != 0) {
                                spawnProjectile(processedX, processedY - (unitHeight[slot] >> 1), 5, false,
                                        (unitDrops[slot] & 0xff) - 2, false, 0);
                                unitDrops[slot] &= 0xff00;
                            }
                        }
                    }

                    if (playerAction == 33 && rectsOverlap(hitBox[0], hitBox[1], hitBox[2], hitBox[3],
                            scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3])) {
                        alarmRaised = true;
                        // Combo finishers: step 2 with flag 8 starts unit animation 6 and player
                        // action 48. Steps 3 and 4 react on a coin flip with flags 134217728 and
                        // 8192. Otherwise comboDamage[comboStep - 1] is dealt, from 10 at step 1
                        // to 50 at step 4.
                        if (comboStep == 2 && hasFlag(8, slot) && unitAnimLock[slot] != 3 && unitAnim[slot] != 15
                                && absDistY < 22) {
                            updateAnim(6, slot);
                            beginAction(48);
                            playerX = unitX[slot];
                            unitFacingRight[slot] = !facingRight;
                        } else if (comboStep == 3 && (randomBits & 1) == 1 && hasFlag(134217728, slot) && health > 0
                                && unitAnimLock[slot] != 3 && unitAnim[slot] != 15 && absDistY < 22) {
                            updateAnim(46, slot);
                            unitFacingRight[slot] = playerX > unitX[slot];
                        } else if (comboStep == 4 && (randomBits & 1) == 1 && hasFlag(8192, slot) && health > 0
                                && unitAnimLock[slot] != 3 && unitAnim[slot] != 15 && absDistY < 22) {
                            updateAnim(49, slot);
                            unitFacingRight[slot] = playerX > unitX[slot];
                        } else if (comboStep - 1 == 3 && hasFlag(33554432, slot) && playerAnim != 52 && health > 0
                                && unitAnimLock[slot] != 3 && unitAnim[slot] != 15 && absDistY < 22) {
                            updateAnim(45, slot);
                            unitFacingRight[slot] = playerX > unitX[slot];
                        } else if (!meleeHitDone) {
                            // meleeHitDone allows ordinary melee damage on only one unit per
                            // attack action; beginAction clears it.
                            meleeHitDone = true;
                            if (levelId != 9216) {
                                unitFacingRight[slot] = playerX > unitX[slot];
                            }
                            if (hasFlag(4096, slot)) {
                                unitHealth[slot] -= comboDamage[comboStep - 1] >> 1;
                            } else {
                                unitHealth[slot] -= comboDamage[comboStep - 1];
                            }
                            if (unitHealth[slot] < 0) {
                                updateAnim(32, slot);
                                if ((unitDrops[slot] & 0xff) != 0) {
                                    spawnProjectile(processedX, processedY - (unitHeight[slot] >> 1), 5, false,
                                            (unitDrops[slot] & 0xff) - 2, false, 0);
                                    unitDrops[slot] &= 0xff00;
                                }
                            } else if (unitAnimLock[slot] != 3) {
                                if (unitAnim[slot] == 15 && absDistY < 22) {
                                    if ((unitDrops[slot] & 0xff) != 0) {
                                        spawnProjectile(processedX, processedY - (unitHeight[slot] >> 1), 5, false,
                                                (unitDrops[slot] & 0xff) - 2, false, 0);
                                        unitDrops[slot] &= 0xff00;
                                    }
                                    updateAnim(38, slot);
                                    beginAction(117);
                                    unitFacingRight[slot] = !facingRight;
                                    unitX[slot] = playerX;
                                    unitY[slot] = playerY;
                                    if (unitBankIds[unitType[slot]] != ALARM_UNIT_BANK) {
                                        unitHealth[slot] = -1;
                                    }
                                } else {
                                    updateAnim(9 + comboStep - 1, slot);
                                }
                            }
                        }
                    }

                    hitBoxCount = computeHitBox(processedX, processedY, slot + SLOT_FIRST, scratchBox, unitFacingRight[slot], 3);
                    // In the firing animations (7, 8, 41, 19, 24, 47, 46, 44) box 3 is the muzzle.
                    // In every other animation box 3 is a melee box checked against the player.
                    boolean canHurtPlayer = unitAnim[slot] != 7 && unitAnim[slot] != 8 && unitAnim[slot] != 41
                            && unitAnim[slot] != 19 && unitAnim[slot] != 24 && unitAnim[slot] != 47
                            && unitAnim[slot] != 46 && unitAnim[slot] != 44;
                    if (!inCover && hitBoxCount > 0 && canHurtPlayer) {
                        if (rectsOverlap(playerBox[0], playerBox[1], playerBox[2], playerBox[3],
                                scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3])) {
                            int damage = unitDamage[slot];
                            if (unitAnim[slot] == 60) {
                                if (onGround) {
                                    scriptLine = 222;
                                    scriptFirstLine = 222;
                                    gameMode = 101;
                                    setTarget(95, minBarHeight, 80, 80);
                                    scriptEndLine = 225;
                                    dialogLines = new String[2];
                                    runScriptLine();
                                    playerX = unitX[slot];
                                    playerY = unitY[slot];
                                    beginAction(5);
                                    playerRow = playerY / TILE_H;
                                    onGround = true;
                                    playerSubY = playerY - playerRow * TILE_H << 8;
                                    weaponOwned[1] = false;
                                    syncPlayerState();
                                }
                            } else if (unitAnim[slot] != 6 && unitAnim[slot] != 39 && unitAnim[slot] != 48
                                    && unitAnim[slot] != 1 && unitAnim[slot] != 49) {
                                if (unitAnim[slot] == 45) {
                                    updateAnim(52, slot);
                                    beginAction(52);
                                    playerX = unitX[slot];
                                    playerY = unitY[slot];
                                    playerRow = playerY / TILE_H;
                                    facingRight = !unitFacingRight[slot];
                                }
                            } else {
                                if (unitAnim[slot] == 39 || unitAnim[slot] == 48 || unitAnim[slot] == 1) {
                                    knockdownPending = true;
                                    if (unitAnim[slot] == 1) {
                                        updateAnim(12, slot);
                                    }
                                }
                                if (unitAnim[slot] == 49) {
                                    hit87Pending = true;
                                }
                                // Hits from animations 6, 39, 48, 1 and 49 deal double damage.
                                damage <<= 1;
                            }
                            if (unitAnim[slot] == 42) {
                                updateAnim(54, slot);
                                beginAction(51);
                                playerX = unitX[slot];
                                playerY = unitY[slot];
                                playerRow = playerY / TILE_H;
                                facingRight = !unitFacingRight[slot];
                            }
                            if (unitAnim[slot] != 60) {
                                hudDirty = true;
                                health -= damage;
                                if (health < 0) {
                                    health = 0;
                                }
                            }
                            hitFromRight = !unitFacingRight[slot];
                        } else if (unitAnim[slot] == 45) {
                            updateAnim(51, slot);
                        }
                        if (unitAnim[slot] == 42) {
                            updateAnim(53, slot);
                        }
                    } else if (hitBoxCount > 0 && !canHurtPlayer) {
                        hitBoxCount = computeHitBox(processedX, processedY, slot + SLOT_FIRST, scratchBox, unitFacingRight[slot], 0);
                        if (hitBoxCount > 0 && unitAnim[slot] != 44) {
                            addEffect(scratchBox[0], scratchBox[1], 16 + (randomBits & 3), 0, unitFacingRight[slot] ? 0 : 2);
                        }
                        hitBoxCount = computeHitBox(processedX, processedY, slot + SLOT_FIRST, scratchBox, unitFacingRight[slot], 3);
                        if (unitAnim[slot] != 44) {
                            // Enemy bullets take their damage from shotDamage at the unit's 3-bit
                            // damage level. Animation 44 throws a type 4 shot carrying -40.
                            spawnProjectile(scratchBox[0], scratchBox[1], 2, unitFacingRight[slot], 0, true,
                                    shotDamage[unitDamageLevel[slot]]);
                        } else {
                            spawnProjectile(scratchBox[0], scratchBox[1], 4, unitFacingRight[slot], 0, true, -shotDamage[3]);
                        }
                    }

                    hitBoxCount = computeHitBox(processedX, processedY, slot + SLOT_FIRST, scratchBox, unitFacingRight[slot], 1);
                    if (hitBoxCount > 0 && playerAnim != 51 && playerAnim != 89 && playerAnim != 89
                            && playerAnim != 113 && playerAnim != 112 && playerAnim != 49 && playerAnim != 118
                            && health > 0 && !inCover && !inHurtAction
                            && rectsOverlap(playerX - playerHalfWidth, playerY - playerHeight, playerWidth, playerHeight,
                            scratchBox[0], scratchBox[1], scratchBox[2], scratchBox[3])) {
                        if (playerAnim == 92) {
                            facingRight = !facingRight;
                        }
                        unitAlertFlags[slot] |= 1;
                        alarmRaised = true;
                        // Box 1 touching a grounded player starts a grab: flag bit 31 gives unit
                        // animation 40 with player action 50, and bit 30 gives 50 with 49. Without
                        // either flag the player is knocked back.
                        if (hasFlag(Integer.MIN_VALUE, slot) && onGround) {
                            beginAction(50);
                            updateAnim(40, slot);
                            unitFacingRight[slot] = playerX > unitX[slot];
                            facingRight = !unitFacingRight[slot];
                            playerX = unitX[slot];
                        } else if (hasFlag(1073741824, slot) && onGround) {
                            unitFacingRight[slot] = playerX > unitX[slot];
                            facingRight = !unitFacingRight[slot];
                            beginAction(49);
                            updateAnim(50, slot);
                            playerX = unitX[slot];
                            facingRight = !unitFacingRight[slot];
                        } else if (onGround) {
                            beginAction(118);
                            unitFacingRight[slot] = !facingRight;
                        } else if (playerAnim != 108 && playerAnim != 109) {
                            beginAction(89);
                        } else {
                            beginAction(113);
                        }
                    }
                }
            }
        }
    }

    // the player was moved onto a unit: finish his tile position and drop the weapon he lost
    private void syncPlayerState() {
        // playerSubX is stored in 8.8, to match the movement code.
        playerCol = playerX / TILE_W;
        playerSubX = playerX - playerCol * TILE_W << 8;
        if (!weaponOwned[currentWeapon]) {
            selectNextWeapon();
        }
        hudDirty = true;
    }

    /**
     * Returns a unit to its home with full health and a fresh respawn timer. Units from bank
     * ALARM_UNIT_BANK also get back flags 0x400000 and 0x100, which their special attack 42
     * clears.
     */
    private void resetSlot(int slot)
    {
        // Restore the slot's values to their start values
        unitRespawnTimer[slot] = unitRespawnDelay[slot];
        unitAlertFlags[slot] = 0;

        unitX[slot]  = unitHomeX[slot];
        unitFacingRight[slot]  = unitStartFacingRight[slot];
        unitY[slot]           = unitHomeY[slot];
        unitHealth[slot]         = unitMaxHealth[slot];

        if (unitBankIds[unitType[slot]] == ALARM_UNIT_BANK)
        {
            unitFlags[slot] |= 0x400000;
            unitFlags[slot] |= 0x100;
        }

        clearTileBits(unitCol[slot],  unitRow[slot] - 1, 2);

        unitCol[slot] = (unitX[slot] / TILE_W);
        unitRow[slot] = (unitY[slot] / TILE_H);

        if ((unitPatrols[slot]) || (unitAnim[slot] != 60))
        {
            updateAnim(2, slot);
        }

        setTileBits(unitCol[slot],  unitRow[slot] - 1, 2);
    }

    /**
     * Moves the script on: both tables advance by SCRIPT_STEP (2) and the next line is shown.
     * After scriptEndLine, play resumes in mode 100.
     */
    private void advanceTurn()
    {
        scriptActionPos += SCRIPT_STEP;
        scriptAnimIndex += SCRIPT_STEP;
        scriptLine++;

        if(scriptLine < scriptEndLine)
        {
            scriptFirstLine = scriptLine;
            runScriptLine();

            if (!scriptHold)
            {
                gameMode = 101;
            }
        }
        else
        {
            setTarget(
                0,
                0,
                80,
                80 );
            gameMode   = 100;
            fullRedraw = true;

            textPageActive = false;
            scriptEndLine = -1;
            scriptLine = -1;
            scriptFirstLine = -1;
        }
    }

    /**
     * Bakes the object's current frame into the camera as static sprites. Each layout part is four
     * shorts: sprite index, x offset, y offset and transform. At most LINE_BUFFER_MAX (100) parts
     * are baked per level load, and an object that would go past that is not baked. layoutBuffer
     * holds 256 shorts, 64 parts.
     */
    private void drawTiles(int index, int unused)
    {
        Sprite[] baseSprites = objectSprites;

        int layoutId = index + 130;
        int objX = objectX[index];
        int objY = objectY[index];

        int n = getLayout( layoutBuffer , layoutId , 0 );
        if((bakedPartCount + n) < LINE_BUFFER_MAX)
        {
            bakedPartCount += n;

            // each entry holds sprite, x, y and transform
            for(int i = 0; i < n; i++)
            {
                int arrayStart = i << 2;
                camera.addSprite( baseSprites[ layoutBuffer[ arrayStart ] ] , objX + layoutBuffer[ arrayStart + 1 ] , objY + layoutBuffer[ arrayStart + 2 ]   , layoutBuffer[ arrayStart + 3 ]  );
            }
        }
    }

    /**
     * Releases level data so the next level or the menu starts empty. List counters go to -1, and
     * sprite sets and level arrays are dropped.
     */
    public final void resetState()
    {
        reset();

        scriptLine = NOT_FOUND;

        bossX = null;
        bossWidth = null;
        bossHeight = null;
        bossHealth = null;
        bossAnim = null;

        bossY = null;
        alarmEnabled = false;

        timerZoneX = null;

        timeLeft = NOT_FOUND;

        timerZoneY = null;
        timerZoneWidth = null;

        timerZoneHeight = null;
        timerZoneTime = null;
        lastUnit = NOT_FOUND;

        lastSpot  = NOT_FOUND;

        hudDirty = true;
        nextPageLine = 0;

        pageFirstLine = 0;
        scriptHold = false;
        scriptActionPos = 0;

        scriptAnimIndex = 0;

        scriptActions = new int[MAX_SCRIPT_LINES];
        scriptUnitAnims = new int[MAX_SCRIPT_LINES];

        followX = NOT_FOUND;

        followTimer = 0;
        followY = NOT_FOUND;

        lastEffect = NOT_FOUND;

        lastHazard = NOT_FOUND;

        lastFront = NOT_FOUND;

        lastObject = NOT_FOUND;
        lastProjectile = NOT_FOUND;
        lastDecor = NOT_FOUND;
        lastTarget = NOT_FOUND;

        targetSprites = null;
        objectSprites = null;
        decoSprites = null;
        decorSprites = null;
        frontSprites = null;
        unitSpritesA = null;
        unitSpritesB = null;
        bossSprites = null;

        panZoneX = null;
        panZoneY = null;
        panZoneW = null;
        panZoneH = null;
        panTargetX = null;
        lookTargetYs = null;

        hazardSprites = null;
        playerSprites = null;

        textPageActive = false;
        cameraStopCount = NOT_FOUND;

        camera  = null;
        tileSetImage  = null;
    }

    // Moves a slot from tile (x, y), resolving wall and floor collisions
    private void moveSprite(int x, int y, int slot)
    {
        // Checks one unit step at tile (x, y). It walks up the unit's height and stops at solid
        // tiles. Idle and walking units (0, 35, 1) that are alerted and on the ground also stop at
        // tiles occupied by another unit, except in their own column.
        short height = unitHeight[slot];
        boolean direction = unitFacingRight[slot];
        boolean movingForward = direction && dx > 0 || !direction && dx < 0;
        int offset = 0;

        hitVertical = false;
        hitHorizontal = false;

        // walk up through the slot's height
        for(int remaining = height; remaining > 0 && unitCanMoveX; remaining -= TILE_H)
        {
            if(y < mapHeight)
            {
                if((y - offset) < 0 || (y - offset) >= mapHeight)
                {
                    break;
                }

                if(remaining > 0)
                {
                    if(unitCanMoveX && x >= 0)
                    {
                        boolean wasFree = unitCanMoveX = (tileAt( x, y - offset) & 1) == 0;

                        if( unitAnim[slot] == 0 || unitAnim[slot] == 35 || unitAnim[slot] == 1)
                        {
                            unitCanMoveX &= (tileAt( x, y - offset) & 2) == 0
                                    || (unitAlertFlags[slot] & 1) == 0
                                    || !unitOnGround || x == unitCol[slot];
                        }

                        if (wasFree != unitCanMoveX)
                        {
                            // A unit that is stopped only by another unit waits 1500 ms before
                            // trying again.
                            unitWaitTimer[slot] = BLOCK_RECOVER_PUSH;
                        }
                    }

                    if(!unitCanMoveX)
                    {
                        hitHorizontal = true;
                        break;
                    }
                }

                if( x < 0 || x >= mapWidth )
                {
                    unitCanMoveX = false;
                    direction = !direction;
                }

                if (dy >= 0)
                {
                    offset++;
                }
                else
                {
                    offset--;
                }
            }
        }

        if( unitCanMoveX && (unitAnim[slot] == 0 || unitAnim[slot] == 35 || unitAnim[slot] == 1 || unitAnim[slot] == 2 ) )
        {
            // Idle and walking units also need floor under the tile ahead, so they do not walk off
            // ledges.
            unitCanMoveX = (tileAt( x, y + 1 ) & 1) == 1;
        }

        int sideStep;

        if(!unitCanMoveX && dx != 0)
        {
            sideStep = (movingForward ? -1 : 1);
        }
        else
        {
            sideStep = 0;
        }

        int row = y;

        if (dy != 0)
        {
            for(int remaining = unitWidth[slot]; remaining > 0; remaining -= TILE_W)
            {
                if(x + sideStep >= 0 && x + sideStep < mapWidth)
                {
                    if(unitCanMoveY)
                    {
                        unitCanMoveY = (tileAt( x + sideStep , row ) & 1) == 0;
                    }

                    if(!unitCanMoveY && dy > 0)
                    {
                        // landed on the floor
                        unitY[slot] = y * TILE_H;

                        moveAccumY = 0;

                        hitVertical = true;
                        unitOnGround = true;

                        if (unitHealth[slot] < 0)
                        {
                            updateAnim(33, slot);

                            if((unitDrops[slot] & 0xff) != 0)
                            {
                                spawnProjectile(unitX[slot], unitY[slot] - (unitHeight[slot] >> 1), 5, false, (unitDrops[slot] & 0xff) - 2, false, 0);

                                unitDrops[slot] &= 0xFF00;
                            }
                        }
                        else if(unitAnim[slot] != 28)
                        {
                            updateAnim(28, slot);
                        }
                    }
                }

                if (!unitCanMoveY)
                {
                    break;
                }

                if(row < 0 || row >= mapHeight)
                {
                    unitCanMoveY = false;
                }

                if (dx == 0)
                {
                    break;
                }
            }
        }

        // blocked sideways: try to step back beside the wall
        if(!unitCanMoveX && dx != 0 && !hitVertical)
        {
            if( direction && dx > 0 || !direction && dx < 0 )
            {
                hitHorizontal = true;

                // Pushes the unit back beside the wall, but only if every tile its body would then
                // cover is free.
                int newX = x * TILE_W - (unitWidth[slot] >> 1) - 1;
                int edgeX = newX - (unitWidth[slot] >> 1);

                int startTile = newX / TILE_W;
                int endTile = edgeX / TILE_W;

                int dx = (startTile < endTile) ? 1 : -1;

                boolean canHit = true;

                int numTiles = abs(endTile - startTile);

                for(int k = 0; k <= numTiles; k++)
                {
                    canHit &= (tileAt( startTile + k * dx, y ) & 1) == 0;
                }

                if (canHit)
                {
                    unitX[slot] = newX;
                }
            }
            else
            {
                hitHorizontal = true;

                int newX = (x + 1) * TILE_W + (unitWidth[slot] >> 1) + 1;
                int edgeX = newX + (unitWidth[slot] >> 1);

                int startTile = newX / TILE_W;
                int endTile = edgeX / TILE_W;

                int dx = (startTile < endTile) ? 1 : -1;

                boolean canHit = true;

                int numTiles = abs(endTile - startTile);

                for(int k = 0; k <= numTiles; k++)
                {
                    canHit &= (tileAt( startTile + k * dx, y ) & 1) == 0;
                }

                if (canHit)
                {
                    unitX[slot] = newX;
                }
            }

            moveAccumX = 0;
        }
    }

    /**
     * Adds an effect in the next slot; a request made while all 15 are in use is dropped.
     * effectSlot[i] holds i while the effect is live and -1 when the slot is free, and its
     * animation runs in slot 4 + i, so effects use animation slots 4 to 18. Positive damage hurts;
     * negative damage gasses the player.
     */
    private void addEffect(int x, int y, int anim, int damage, int transform)
    {
        if(lastEffect < MAX_EFFECTS - 1)
        {
            lastEffect++;

            if (effectSlot[lastEffect]  < 0)
            {
                effectTransform[lastEffect] = transform;

                effectX[lastEffect]  = x;
                effectY [lastEffect] = y;

                attackDamage  [lastEffect] = damage;

                effectSlot[lastEffect] = lastEffect;

                startAnimation(lastEffect + 4, 7168, anim);
            }
        }
    }

    /**
     * Shows a text page between the bars, left-aligned from x 17, below minBarHeight + 7, with
     * room for 220 lines.
     */
    private void showPage(int[] dialogTexts, byte[] dialogSpeakers)
    {
        pageMaxLines = 220;

        setFont(fontSprites);
        wrapText( dialogTexts, dialogSpeakers, SCRIPT_LEFT , minBarHeight + 7 , 200 , 320 - (minBarHeight << 1) , pageMaxLines , 0xFF0000 , 0 );
    }

    /**
     * All four edges are inclusive: a point at x2 + w is inside.
     */
    private static boolean pointInRect(int x, int y, int x2, int y2, int w, int h)
    {
        if( x >= x2 && x <= x2 + w && y >= y2 && y <= y2 + h )
        {
            return true;
        }

        return false;
    }

    /**
     * Rectangles whose edges only touch do not overlap, and a zero width on either side never
     * overlaps; callers use width 0 to switch a box off.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if(w1 == 0 || w2 == 0)
        {
            return false;
        }
        else
        {
            if(
                    x1 + w1 > x2 &&
                    x2 + w2 > x1 &&
                    y1 + h1 > y2 &&
                    y2 + h2 > y1
                    )
            {
                return true;
            }

            return false;
        }
    }

    /**
     * Sets musicPlaying and passes mode to the sound player; i is not passed on.
     */
    public final void startMusic (int i, int mode)
    {
        musicPlaying = true;

        soundPlayer.open( mode );
    }

    public final void stopMusic()
    {
        soundPlayer.close();
        musicPlaying = false;
    }

    /**
     * Clears the whole screen to black and marks a full redraw.
     */
    private void paintBackground(Graphics g)
    {
        resetClip( g );
        fullRedraw = true;

        g.setColor( 0 );
        needsRedraw = false;
        g.fillRect( 0 , 0 , 240 , 320 );
    }

    /**
     * Wraps the texts into pageLines with one style per line. An id of 0 or more is a text, -1 is
     * a blank line, and -3 takes the next dialogLines entry. textBoxWidth is always 200 whatever
     * width is passed, and maxLines must cover every wrapped line.
     */
    private void wrapText(int[] textIds, byte[] lineStyles, int left, int y, int width, int height, int maxLines, int color, int num)
    {
        pageLines  = new String[maxLines];
        pageLineStyles  = new byte[maxLines];

        textBoxX = left;
        textBoxY = y;
        textBoxWidth = 200;
        textBoxHeight = height;

        titleTextId = textIds[0];

        int dialogLine = 0;

        prepareText();

        int lineIndex = 0;
        String newLine = "";
        textHeight = 0;

        for( int r = 0; r < textIds.length ; r++ )
        {
            byte style = lineStyles[r];
            int textId;

            // get string from text and script buffer
            if((textId = textIds[r]) >= 0)
            {
                if(textId == 113 && demoEnabled && levelId == 9216 )
                {
                    newLine = getText(textIds[r]);
                }
                else if( demoEnabled && currentLevel >= demoGameLimit && textPageActive )
                {
                    newLine = getText(textIds[r]);
                }
                else
                {
                    newLine = getText(textIds[r]);
                }
            }
            else if(textId == -1)
            {// empty line
                pageLines[lineIndex] = "";
                pageLineStyles[lineIndex++] = style;

                newLine = "";
            }
            else if(textId == -3)
            {// script dialog buffer
                newLine = dialogLines [dialogLine++];
            }

            // strip the style prefix
            if(!newLine.equals(""))
            {
                // Prefixes are stripped: '&' and '^' take two characters with them, '*' one.
                if(newLine.charAt( 0 ) == '&')
                {
                    newLine =  newLine.substring( 2,  newLine.length() );
                }
                else if(newLine.charAt( 0 ) == '^')
                {
                    newLine =  newLine.substring( 2,  newLine.length() );
                }
                else if(newLine.charAt( 0 ) == '*')
                {
                    newLine =  newLine.substring( 1,  newLine.length() );
                }
            }

            // replace $1..$8 with their texts
            for(int n = 0; n < 8; n++)
            {
                String toFind =  "$" + (n + 1);
                String toReplace =  getText(placeholderTextIds[n]);

                int toReplaceIndex = newLine.indexOf( toFind );

                while(toReplaceIndex != -1)
                {
                    String replaced = newLine.substring( 0 , toReplaceIndex );

                    replaced =  replaced +   toReplace;

                    replaced =  replaced +   newLine.substring( toReplaceIndex + toFind.length()   );

                    newLine = replaced;

                    toReplaceIndex = newLine.indexOf( toFind );
                }
            }

            int textLength = newLine.length();

            int lineStart = 0;
            int j = 0;

            // break the text into lines
            while(lineStart < textLength)
            {
                boolean newLineChar = false;

                // Characters are added until the line passes 194 pixels or a newline appears.
                for(int lineWidth = 0; lineWidth <= 194 && j < textLength; j++)
                {
                    char c = newLine.charAt( j );

                    if(c == '\n')
                    {
                        newLineChar = true;
                        break;
                    }

                    lineWidth += charWidth( c );
                }

                // For a titled page (first id not -1), only the first line's length is kept in
                // titleLength and the rest of that text is skipped.
                if(r == 0 && titleTextId != -1)
                {
                    titleOffset = 0;
                    titleLength = j;
                    j = textLength;
                }

                int end;

                if(newLineChar == true)
                {
                    end = j;
                }
                else if(j == textLength)
                {
                    end = textLength - 1;
                }
                else
                {
                    // The line breaks after the last space or full stop before the limit, or
                    // mid-word when there is none.
                    int lastSpace = newLine.lastIndexOf( ' ', j );
                    int lastDot = newLine.lastIndexOf( '.' , j - 1 );

                    end = Math.max( lastSpace , lastDot );

                    if(end == -1)
                    {
                        end = Math.min( (j - 1) , textLength - 1 );
                    }
                    else if(end < lineStart)
                    {
                        end = j - 1;
                    }
                }

                if(end == newLine.length())
                {
                    end--;
                }

                // trim removes the space left at the break.
                pageLines[lineIndex] = newLine.substring( lineStart, ( end + 1 )  ).trim();
                pageLineStyles[lineIndex++] = style;

                textHeight += lineHeight;

                j = end + 1;
                lineStart = j;
            }
        }

        lineCount = lineIndex;
        scrollLine = 0;
        pageFirstLine = 0;
        textAtEnd = false;

        finishText();
    }

    /**
     * Scrolling down stops once drawText has set textAtEnd.
     */
    private void scrollText(boolean up)
    {
        if(up)
        {
            if(scrollLine > 0)
            {
                scrollLine--;
                prepareText();
            }
        }
        else
        {
            if( scrollLine < lineCount )
            {
                if ( !textAtEnd )
                {
                    scrollLine++;
                    prepareText();
                }
            }
        }
    }

    /**
     * Draws the visible lines of the current page inside the text box, cut off at the box bottom.
     * It also records where the next page starts and whether all text has been revealed.
     */
    private void drawText(Graphics g, boolean showScrollBar)
    {
        setClip( g , 0 , textBoxY , 240 , textBoxHeight );

        int indent = 0;
        textComplete = true;

        // indent the text when every line fits
        boolean allFit = (textBoxHeight / lineHeight) >= lineCount;

        if(allFit)
        {
            indent = 3;
        }

        int y = textBoxY;

        if(gameMode == 79)
        {
            y += minBarHeight;
        }

        int xPos = textBoxX;
        int rowsDrawn = 0;
        int maxY = 0;
        int i = 0;

        // Dialogue text starts half a line higher, and one line lower when a speaker name takes
        // the top line.
        if(gameMode == 101)
        {
            y -= getFontHeight() >> 1;

            if( speakerIndex >= 0 )
            {
                y += getFontHeight();
            }
        }

        charsShown = 0;

        int line = (pageFirstLine > 0) ? pageFirstLine : scrollLine;
        while(line < lineCount && y < textBoxY + textBoxHeight )
        {
            i = line;

            // the first drawn row always shows the first line
            if(rowsDrawn < 1)
            {
                i = rowsDrawn;
            }

            byte type = pageLineStyles[ i ];

            // Style bit 2 left-aligns the line; otherwise it is centred in the box.
            int align = (type & 2) != 0 ? 4 : 1;
            xPos = textBoxX + indent + ( ( ( type & 2 ) != 0 ) ? 0 : ( ( textBoxWidth - 5 ) >> 1 ) ) + 1;
            String text = pageLines[i];

            if(gameMode == 101)
            {
                // show only as many characters as revealed so far
                if(!text.equals(""))
                {
                    // charsShown counts the characters drawn so far this frame. A line longer than
                    // what remains of revealedChars is cut, and textComplete stays false until
                    // everything is shown.
                    if(text.length() > revealedChars - charsShown)
                    {
                        int visible = revealedChars  - charsShown ;
                        text = text.substring( 0, visible );
                        charsShown += text.length();

                        textComplete = false;
                    }
                    else
                    {
                        charsShown += text.length();
                    }
                }
            }

            prepareText();

            if(line == scrollLine && titleTextId != -1 )
            {
                drawString( g, text.substring( 0, titleLength ), xPos, y, align);
            }
            else
            {
                drawString( g, text, xPos, y, align );
            }

            y += lineHeight;

            if(gameMode != 101 || y + lineHeight < textBoxHeight || i >= lineCount )
            {
                nextPageLine = NOT_FOUND;

                if(rowsDrawn++ < 2)
                {
                    maxY = y;
                }

                line++;
                continue;
            }

            nextPageLine = i;

            if( pageLines[ i ].equals( "" ) || nextPageLine + 1 == lineCount)
            {
                nextPageLine = NOT_FOUND;
            }

            break;
        }

        textAtEnd = (line == lineCount);

        resetClip(g);

        fullRedraw = true;
        if(indent == 0)
        {
            if(showScrollBar && topBar == topBarTarget)
            {
                // scrollbar

                g.setColor( 0x4C5657 );

                int height = textBoxHeight - ( maxY - minBarHeight ) - 4;

                int thumbTop = maxY + ( (scrollLine * height) / lineCount) - 3;
                int thumbBottom = maxY + ( (line * height) / lineCount) - 3;

                g.setColor( 0xAAADAC );

                if( ( thumbBottom - thumbTop ) < height )
                {
                    g.drawRect( textBoxX + textBoxWidth + 10 - 1 , maxY - 4, 5 , height );
                    g.fillRect( textBoxX + textBoxWidth + 10 , thumbTop, 4, ( thumbBottom - thumbTop ) - 1 );
                }
            }
        }

        if( speakerIndex >= 0 )
        {
            short baseWidth = hudSprites[0].width;

            for( int basex = 0 ; basex < 240 ; basex += baseWidth )
            {
                hudSprites[0].draw( g , basex , 0 , 0 );
            }

            drawString( g , getText( 231 + speakerIndex ) , xPos , getFontHeight() , 36 );
        }

        // The arrow shows while more lines, or more script lines, follow.
        if((i < lineCount - 1 || scriptLine < scriptEndLine - 1) && gameMode == 101)
        {
            // more text waiting arrow
            scrollArrows[1].draw( g, halfScreenWidth , BAR_ARROW_Y - scrollArrows[1].height - 2 , 0 );
        }
    }

    /**
     * Record 2 holds three big-endian ints: the unlocked level, weapon 1 level and weapon 2 level,
     * 12 bytes in all. loadSettings reads the same offsets, 0, 4 and 8.
     */
    public final void saveSettings(int i)
    {
        settingsData = new byte[12];

        int offset = 0;

        offset = writeInt( unlockedLevel , settingsData , offset);
        offset = writeInt( weapon1Level ,  settingsData , offset);
        writeInt( weapon2Level ,  settingsData , offset);

        BaseCanvas.saveRecord(2, settingsData);

        GameConfig.flush();
    }

    /**
     * Without a record play starts at level 0 with weapon levels 2 and 1; stored levels below
     * those are raised to them. With cheats enabled all levels up to index 11 are open.
     */
    public final void loadSettings(int i)
    {
        settingsData = BaseCanvas.loadRecord(2);

        maxHealth = 1024;

        if( settingsData == null )
        {
            currentLevel = 0;
            unlockedLevel = 0;

            weapon1Level = 2;
            weapon2Level = 1;
        }
        else
        {
            unlockedLevel = readInt( settingsData, 0 );
            weapon1Level = readInt( settingsData, 4 );
            weapon2Level = readInt( settingsData, 8 );

            currentLevel = unlockedLevel;

            if( weapon2Level < 1 )
            {
                weapon2Level = 1;
            }

            if( weapon1Level < 2 )
            {
                weapon1Level = 2;
            }
        }

        if( cheatsEnabled )
        {
            currentLevel = 11;
            unlockedLevel = 11;
        }

        GameConfig.flush();
    }

    // big-endian int into b at offset, returns the next offset
    private static int writeInt(int data, byte[] b, int offset)
    {
        b[offset++] = ( byte )( data >>> 24 );
        b[offset++] = ( byte )( data >> 16 );
        b[offset++] = ( byte )( data >> 8 );
        b[offset++] = ( byte )( data );

        return offset;
    }

    /**
     * & 255 stops sign extension: the bytes 0, 0, 1, 0x80 give 384.
     */
    private static int readInt(byte[] b, int start)
    {
        return  ( (b[start + 0] & 255) << 24 ) +  ( (b[start + 1] & 255) << 16 ) + ( (b[start + 2] & 255) << 8 ) + (b[start + 3] & 255);
    }

    /**
     * Draws the bottom bar with soft-key texts on the left and right (-1 for none). The ids are
     * kept in leftSoftLabel and rightSoftLabel, which the input code checks, even while the bars
     * are moving and the labels are not drawn.
     */
    private void drawStatusBar(Graphics g, int left, int right)
    {
        rightSoftLabel = right;
        leftSoftLabel = left;

        setFont( fontSprites );
        g.setColor( 0 );

        // box at the bottom
        g.fillRect( 0 , 301 , 240 , BAR_HEIGHT );

        g.setColor( 0xAAADAC );
        g.drawLine( 0 , 301 , 240 , 301 );
        g.setColor( 0x4C5657 );
        g.drawLine( 0 , 302 , 240 , 302 );

        // softkeys
        if(topBar == topBarTarget && bottomBar == bottomBarTarget
            && (followX < 0 || gameMode == 102 || gameMode == 107 ))
        {
            if(left != -1)
            {
                drawSoftKey(g, 0, left, 2);
            }

            if(right != -1)
            {
                drawSoftKey(g, 240, right, 0);
            }

            if(gameMode != 100)
            {
                fullRedraw = true;
            }
        }

        fullRedraw = false;
    }

    private void drawSoftKey(Graphics g, int x, int textId, int side)
    {
        String text = getText(textId);

        // Side 0 right-aligns the text to end 3 pixels before x; any other side starts it 3 pixels
        // after x.
        int offsetX = (side == 0) ? ( stringWidth(text) + 3 ) : -3;
        drawString( g, text, x - offsetX, 301 + halfLineHeight - 5, 20 );
    }

    /**
     * Outside level loading, the first two steps are not counted: start-up step 8 of 14 shows 6 of
     * 12, half the cells. The cell count is progress / max of the sprite count, rounded down in
     * 8.8.
     */
    private void drawProgress(Graphics g, int curProgress, int maxProgress)
    {
        if(gameMode != 1)
        {
            maxProgress -= 2;
            curProgress -= 2;
        }

        int barY;

        if(gameMode == 1)
        {
            barY = centreY + lineHeight + (lineHeight >> 1);
        }
        else
        {
            barY = 312 - progressSprites[0].height;
        }

        // scale to cells
        int cells = ((curProgress << 8) / maxProgress) * progressSprites.length >> 8;

        int barWidth = 0;
        for( int i = 0 ; i < progressSprites.length ; i++ )
        {
            barWidth += progressSprites[i].width;
        }

        int barX = 120 - (barWidth >> 1);

        for(int i = 0; i < cells; i++)
        {
            progressSprites[i].draw( g, barX, barY, 0 );
            barX += progressSprites[i].width;
        }
    }

    /**
     * Asks for a repaint with code 3.
     */
    public final void refresh()
    {
        requestRepaint( 3 );
    }

    // integer square root by Newton's method
    private static int isqrt(int d)
    {
        // Newton iteration starting from d, stopping once the estimate no longer shrinks; returns
        // the floor of the root. For 10 the estimates are 10, 5, 3, then 3 again.
        if( d <= 0 )
        {
            return 0;
        }

        int x = d;

        while(true)
        {
            int y = ( x + d / x ) >> 1;
            if(y >= x)
            {
                return x;
            }

            x = y;
        }
    }

    /**
     * Integer.MIN_VALUE stays negative.
     */
    private static int abs(int i)
    {
        return ((i < 0) ? -i : i);
    }
}
