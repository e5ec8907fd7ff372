import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    private static GameConfig resources;
    public static boolean initialised = false;
    public final Menu menu;
    public Sprite[] hudSprites;
    public Sprite[] fontSprites;
    private int viewX;
    private int viewY;
    private int scrollOffset;
    private static int[] menuOrder = new int[]{23, 24, 20, 22, 21, 19};
    private static int frameCounter = 0;
    String upsellUrl;
    boolean upsellEnabled;
    private String appVersion;
    public boolean needsRedraw = false;
    private int loadStep = 0;
    public boolean loading = false;
    public static int score;
    private static int lives;
    private boolean cheatsEnabled;
    private boolean cheatActive = false;
    private boolean invincible = false;
    public int screenWidth = 240;
    private int screenHeight = 320;
    private static int level;
    public static int previousState;
    public static int gameState;
    public int nextMode;
    private int bossTimer = 0;
    private static int levelTime;
    private static int checkpoint;
    private static int mission;
    private static Random random;
    private Camera camera;
    private Image background;
    private static int keyState;
    private static int keyPressedState;
    private int[] coords = new int[4];
    public Sprite[] enemies;
    private Sprite[] bullets;
    private int deathTimer = 0;
    private static boolean levelLoaded = false;
    private static boolean resourcesLoaded = false;
    private static byte[] levelBytes;
    public int cameraTargetX;
    private int cameraTargetY;
    private int cameraSpeed;
    public boolean running;
    private boolean crouching;
    private boolean jumping;
    private boolean falling;
    public int playerX;
    private int playerY;
    private int playerVelX;
    private int playerVelY;
    public boolean facingRight;
    private int mapCol;
    private int mapRow;
    private boolean onGround;
    public boolean dead;
    public boolean fadeOut;
    public boolean levelComplete;
    private boolean goalReached;
    private boolean bonusPending;
    private boolean inDialog;
    private boolean inShop;
    private boolean inMenu;
    public boolean done;
    private int collisionFlags;
    private boolean pauseRequested;
    private Image backBuffer;
    private long lastTickMillis;
    private boolean firstFrame = true;
    private boolean loadReady = true;
    private int itemCount = 0;
    private int enemyCount = 0;
    private int shakeLimit = 200;
    private int maxScrollX;
    private int maxScrollY;
    private int selectedSlot = -1;
    private int[] mapXs;
    private int[] mapYs;
    private boolean[] flipped;
    private boolean[] keyPressed;
    private int wave = 0;
    private int waveTimer = 0;
    private static Sprite[] icons;
    private int camXFixed;
    private int camYFixed;
    private int followX = -1;
    private int followY = -1;
    private int followSpeed;
    private int[] fromXs;
    private int[] fromYs;
    private int[] widths;
    private int[] heights;
    private int[] delays;
    private int[] costs;
    private int[] introArgs = new int[2];
    private boolean climbing = false;
    private int followTimer;
    private int ladderIndex = -1;
    private Sprite[] levelTiles;
    private int fireCooldown;
    private int reloadTimer;
    private static byte[] introCodes = new byte[]{11, 2, 2, 2, 2};
    private boolean exiting = false;
    private static int defaultRow = 35;
    private int[] timers = new int[40];
    private int[] durations = new int[40];
    private int elapsedX;
    private int elapsedY;
    private boolean scrolling;
    private int groundScroll;
    boolean isBoss = false;
    boolean bossDefeated = false;
    private static int menuCursor = 0;
    private static Sprite[] arrows;
    public boolean moved;
    private static int difficulty = 7;
    private static int bannerX;
    private static int bannerY;
    private static int bannerZ;
    private int fadeTop = 0;
    private int burnTimer = 0;
    private static int counter;
    private int lastSound = -1;
    private byte[] mapData;
    private short[] mapLayers;
    private static int mapWidth;
    private static int mapHeight;
    private static int friction;
    private static int pixelWidth;
    private static int pixelHeight;
    private int pendingCount;
    private int[] collisionMap;
    private int[] blockYs;
    private int scrollLimitX;
    private int scrollLimitY;
    private int entryCount;
    private int flash;
    private int tileOffsetX;
    private int tileOffsetY;
    public int activeItem = -1;
    public static final int[] resourceIds = {9216, 20480, 20481, 20482, 22528, 22529, 24576, 24577, 26624, 26625, 18435, 9217};
    public static int levelIndex;
    public static int unlockedLevel;
    public int demoGameLimit;
    public boolean demoEnabled;
    public String demoUrl;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int[] animFramesOn;
    private static int[] animFramesOff;
    private byte[] tileFlags;
    private int pickupCount;
    private int pickupIndex;
    private int pickupTimer;
    private static int[] pickupTextIds;
    private Sprite[] pickupSprites;
    private static int[] pickupTypes;
    private int[] pickupXs = new int[15];
    private int[] pickupYs = new int[15];
    private int[] pickupStates = new int[15];
    private int[] pickupTimers = new int[15];
    private int doorIndex = -1;
    private Sprite[] doorSprites;
    private int[] doorXs = new int[20];
    private static int[] doorTypes;
    private int[] doorYs = new int[20];
    private static int[] doorTargets;
    private int[] doorStates = new int[20];
    private int[] doorTimers = new int[20];
    private int[] doorWidths = new int[20];
    private int[] doorHeights = new int[20];
    private short[] doorKeys = new short[10];
    private boolean[] doorOpen = new boolean[20];
    private static int switchIndex;
    private Sprite[] switchSprites;
    private int[] switchXs = new int[20];
    private static int[] switchTypes;
    private static int[] switchTargets;
    private int[] switchYs = new int[20];
    private int[] switchStates = new int[20];
    private static int platformIndex;
    private Sprite[] platformSprites;
    private int[] platformXs = new int[40];
    private int[] platformYs = new int[40];
    private static int[] platformTypes;
    private int[] platformWidths = new int[40];
    private int[] platformStates = new int[40];
    private static int hazardIndex;
    private Sprite[] hazardSprites;
    private int[] hazardXs = new int[15];
    private int[] hazardYs = new int[15];
    private static int[] hazardTypes;
    private int[] hazardStates = new int[15];
    private int[] hazardTimers = new int[15];
    private static int triggerIndex;
    private int[] triggerXs;
    private static int[] triggerTypes;
    private int[] triggerYs;
    private int[] triggerWidths;
    private int[] triggerHeights;
    private int[] triggerTargets;
    private int cameraLockIndex = -1;
    private int cameraLockX;
    private int cameraLockY;
    private int cameraLockTimer;
    private static int shakeTimer;
    private int shakeX;
    private int shakeY;
    private boolean shaking;
    private int[] lightXs;
    private int[] lightYs;
    private int[] lightRadii;
    private int[] lightColours;
    private int[] lightStates;
    private static int[] weaponFramesOn;
    private static int[] weaponFramesOff;
    private boolean aiming;
    private boolean firing;
    private int ammo;
    private Sprite[] weaponSprites;
    private static Sprite[] effectSprites;
    private static int effectCount;
    private int enemyIndex = 0;
    private int enemyTotal;
    private static int[] enemyTypes;
    private int[] enemyXs = new int[15];
    private int[] enemyYs;
    private int[] enemyTargetXs;
    private boolean[] enemyAlive;
    private int enemiesKilled;
    private int[] enemyHealth = new int[15];
    private byte[] enemyStates = new byte[15];
    private int[] enemyTimers = new int[15];
    private byte[] enemyDirections = new byte[15];
    private static int[] enemyPatrolMin;
    private int[] enemyVelXs = new int[15];
    private static int[] enemyPatrolMax;
    private static int[] enemyRanges;
    private static int[] enemyFireRates;
    private byte[] enemyFrames = new byte[15];
    private int[] enemyVelYs = new int[15];
    private int[] enemyCooldowns = new int[15];
    private static byte[] enemyWeapons;
    private static byte[] enemyBehaviours;
    private static byte[] enemyAlertLevels;
    private short[] enemyAnimTimers = new short[15];
    private short[] enemyHitTimers = new short[15];
    private byte[] enemyCover = new byte[15];
    private boolean[] enemyFacingRight = new boolean[15];
    private static int[] enemyStartXs;
    private short[] enemyDeathTimers = new short[15];
    private static int[] enemyStartYs;
    private int[] enemyShotXs = new int[15];
    private int[] enemyShotYs = new int[15];
    private int[] enemyShotTimers = new int[15];
    private static int[] enemyScores;
    private static boolean[] enemyBoss;
    private int[] enemyTargetYs = new int[15];
    private static int[] enemyMinXs;
    private static int[] enemyMaxXs;
    private static int[] enemyMinYs;
    private static int[] enemyMaxYs;
    private static short[] enemyIds;
    private static boolean[] enemySpawned;
    private static int[] damageLevels;
    private static boolean vibrationEnabled;
    private static short[] statValues;
    private static boolean soundEnabled;
    private boolean musicEnabled = true;
    private static boolean hintsEnabled;
    private int health;
    private byte weaponIndex;
    private byte gadgetIndex;
    private int[] bulletXs;
    private int[] bulletYs;
    private int[] bulletVelXs;
    private int[] bulletVelYs;
    private boolean[] bulletActive;
    private int[] bulletOwners;
    private int[] bulletTimers;
    private int[] particleXs;
    private int[] particleYs;
    private int[] particleVelXs;
    private int[] particleVelYs;
    private int[] particleTimers;
    private int[] particleTypes;
    private int[] debrisXs;
    private int[] debrisYs;
    private Sprite[] particleSprites;
    private Sprite[] debrisSprites;
    private int[] crateXs;
    private int[] crateYs;
    private int[] crateStates;
    private static byte[] crateContents;
    private Sprite[] crateSprites;
    private int selectedCrate = -1;
    private int[] ropeXs;
    private int[] ropeYs;
    private static int[] ropeLengths;
    private static int[] ropeTypes;
    private int[] ziplineXs;
    private int[] ziplineYs;
    private static int[] ziplineTargets;
    private int[] ziplineStates;
    private byte[] ledgeFlags;
    private byte[] wallFlags;
    private static boolean[] levelUnlocked;
    private static boolean[] levelCompleted;
    private Sprite[] vehicleSprites;
    private int[] vehicleX = new int[1];
    private static int[] vehicleType;
    private int[] vehicleY = new int[1];
    private static int[] vehicleState;
    private int[] vehicleSpeed = new int[1];
    private int[] vehicleTimer = new int[1];
    private int[] vehicleHealth = new int[1];
    private int vehicleIndex = -1;
    private Sprite[] guardSprites;
    private static int[] guardTypes;
    private static int[] guardXs;
    private static int[] guardYs;
    private static int[] guardStates;
    private static int[] guardTimers;
    private static int[] guardDirections;
    private static int[] guardRanges;
    private static int[] guardHealth;
    private static int[] guardScores;
    private static boolean[] guardAlerted;
    private int guardIndex = -1;
    private static int[] bonusTextIds;
    private static int[] bonusDurations;
    private static int[] bonusFrames;
    private static int[] bonusSpeeds;
    private static int[] bonusOffsets;
    private static int[] bonusPoints;
    private static int[] rankThresholds;
    private static int[] missionScores;
    private static int[] missionTargets;
    private static int missionIndex;
    private Sprite[] medalSprites;
    private static boolean[] medalsEarned;
    private int medalTimer = 0;
    private boolean showMedal;
    private boolean showResults;
    private int resultsStep;
    private static short[] bestTimes;
    private int resultsTimer;
    private boolean newRecord;
    private int menuColumns = 2;
    private int menuPage = 1;
    private int menuSelection = -1;
    private int menuScroll;
    private int menuItemCount;
    private int menuX;
    private int menuY;
    private boolean menuOpen;
    private boolean menuAnimating;
    private int menuTimer;
    private static int lastMenu;
    private boolean confirmShown;
    private boolean confirmed;
    private int pendingAction = -1;
    private boolean actionDone;
    private static int savedScore;
    private static boolean hasSave;
    private boolean saving;
    private boolean loadingSave;
    private boolean saveFailed;
    private static boolean tutorialShown;
    private static boolean tutorialDone;
    private boolean hintVisible;
    private boolean hintDismissed;
    private boolean messageVisible;
    private boolean messageWaiting;
    private int messageTimer;
    private static int messageId;
    private boolean objectiveShown;
    private boolean objectiveComplete;
    private static boolean alarmRaised;
    private static boolean alarmDisabled;
    private static boolean stealthBonus;
    private static int alarmTimer;
    private int detectionLevel;
    private int detectionTimer;
    private int detectionSource;
    private boolean detected;
    private static int killCount;
    private int comboCount;
    private int comboTimer;
    private static int bestCombo;
    private int timeBonus;
    private int accuracyBonus;
    private int totalBonus;
    private int scale = 1024;
    private short[] scoreDigits = new short[5];
    private static boolean countingScore;
    private boolean scoreVisible;
    private boolean scoreDone;
    private int scoreX;
    private int scoreY;
    private int highlightedRow = -1;
    private static int lastLevel;
    private boolean showIntro = true;
    private static boolean firstRun;
    private boolean introSkipped = false;
    private boolean outroShown = false;
    private int introFrame = 0;
    private int introTimer;
    private int introLength;
    private int textOffset = 0;
    private int textLine = 0;
    private static boolean textScrolling;
    private static int textId;
    private static boolean textFinished;
    private int textX = 0;
    private int textY = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    private short[] lineBreaks = new short[256];
    private int lineCount = 0;
    private int currentLine;
    private boolean softKeysVisible;
    private int softKeyTimer;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int softKeyX;
    private static int softKeyY;
    private static String[] menuLabels;
    private static String[] helpText;
    private static byte[] levelOrder;
    private static int loadProgress;
    private static int loadTotal;
    private static int loadStage;
    private static boolean loadComplete;
    private static int[] gunLayout;
    private static int[] pistolLayout;
    private static int[] rifleLayout;
    private static byte[] hudLayout;
    private static byte[] menuLayout;
    private int transitionX;
    private static int[] loadingFrames;
    private int transitionY;
    private int transitionTimer;
    private int transitionType;
    private int fadeLevel;
    private int fadeTarget;
    private int fadeSpeed;
    private boolean fading;
    private static byte[] fontWidths;
    public static int screenOffsetX;
    public static int screenOffsetY;

    static {
        int[] dirs = new int[]{-1, -1, -1, 2, 0, 1, 1, 0, 2, 2};
        
        animFramesOn = new int[]{8193, 2049, 13313, 19457, 11265, 10241};
        
        animFramesOff = new int[]{8192, 2048, 13312, 19456, 11264, 10240};
        
        pickupTextIds = new int[]{1039, 1040, 1041, 1042, 1043, 1044};
        
        pickupTypes = new int[15];
        
        doorTypes = new int[20];
        
        doorTargets = new int[20];
        
        switchIndex = -1;
        
        switchTypes = new int[20];
        
        switchTargets = new int[20];
        
        platformIndex = -1;
        
        platformTypes = new int[40];
        
        hazardIndex = -1;
        
        hazardTypes = new int[15];
        
        triggerIndex = -1;
        
        weaponFramesOn = new int[]{4098, 18433, 14338, 4099, 14339, 16386, 16387};
        
        weaponFramesOff = new int[]{4096, 18432, 14336, 4097, 14337, 16384, 16385};
        
        enemyTypes = new int[15];
        
        enemyPatrolMin = new int[15];
        
        enemyPatrolMax = new int[15];
        
        enemyRanges = new int[15];
        
        enemyFireRates = new int[15];
        
        enemyWeapons = new byte[15];
        
        enemyBehaviours = new byte[15];
        
        enemyAlertLevels = new byte[15];
        
        enemyStartXs = new int[15];
        
        enemyStartYs = new int[15];
        
        enemyScores = new int[15];
        
        enemyBoss = new boolean[15];
        
        enemyMinXs = new int[15];
        
        enemyMaxXs = new int[15];
        
        enemyMinYs = new int[15];
        
        enemyMaxYs = new int[15];
        
        enemyIds = new short[15];
        
        enemySpawned = new boolean[15];
        
        damageLevels = new int[]{10, 20, 35, 50};
        
        statValues = new short[5];
        
        soundEnabled = true;
        
        hintsEnabled = true;
        
        vehicleType = new int[1];
        
        vehicleState = new int[1];
        
        guardTypes = new int[20];
        
        guardXs = new int[20];
        
        guardYs = new int[20];
        
        guardStates = new int[20];
        
        guardTimers = new int[20];
        
        guardDirections = new int[20];
        
        guardRanges = new int[20];
        
        guardHealth = new int[20];
        
        guardScores = new int[20];
        
        guardAlerted = new boolean[20];
        
        bonusTextIds = new int[]{0, 351, 101, 451, 401, 0};
        
        bonusDurations = new int[]{0, 1600, 2000, 2400, 1150, 0};
        
        bonusFrames = new int[]{0, 6, 6, 0, 0, 0};
        
        bonusSpeeds = new int[]{0, 128, 128, 30, 20, 0};
        
        bonusOffsets = new int[]{0, 0, 0, -14, -13, -5};
        
        bonusPoints = new int[]{0, 0, 0, 1500, 750, 10000};
        
        rankThresholds = new int[]{0, 10, 20, 40, 60, 80, 100, 350};
        
        missionScores = new int[5];
        
        missionTargets = new int[]{0, 9, 15, 3, 1};
        
        missionIndex = 0;
        
        medalsEarned = new boolean[5];
        
        int[] steps = new int[]{2, 4, 5, 6, 8};
        
        bestTimes = new short[5];
        
        int[] scores = new int[]{300, 300, 500, 700};
        
        lastLevel = -1;
        
        firstRun = true;
        
        textId = -1;
        
        textFinished = false;
        
        int[] slots = new int[]{-1, -1, -1};
        
        byte[] codes = new byte[]{13, 4, 4};
        
        gunLayout = new int[]{40, -1, -3, -3, -3};
        
        pistolLayout = new int[]{42, -1, -3, -3, -3};
        
        rifleLayout = new int[]{44, -1, -3, -3, -3};
        
        hudLayout = new byte[]{13, 4, 2, 2, 2};
        
        menuLayout = new byte[]{13, 4, 4, 4, 4};
        
        int[] pair = new int[]{-1, 66};
        
        loadingFrames = new int[]{242, 243, 244, 245, 246, 247, 248, 249};
    }

    public GameScreen(BOND22MIDlet midlet) {
        super(midlet);
        resources = new GameConfig(this);
        this.setFrameDelay(100);
        this.setBorder(40);
        this.setSize(240, 320);
        this.menu = new Menu(this, 12);
        this.menu.setVisible(false);
        gameState = 78;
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
    			if ((gameState != 102) && (gameState != 107) && (gameState != 77)) {
    				this.mapCol = this.playerX >> 8;
    				this.mapRow = this.playerY >> 8;
    			}
    			if ((gameState != 107) && (gameState != 102) && (gameState != 77)) {
    				this.nextMode = gameState;
    			}
    			if ((gameState != 100) && (gameState != 105) && (gameState != 108) && (gameState != 101) && (gameState != 102) && (gameState != 109) && (gameState != 103)
    					&& (gameState != 79) && (gameState != 99) && (gameState != 107) && (gameState != 0) && (gameState != 1)) {
    				gameState = 80;
    			}
    			else if ((gameState != 79) && (gameState != 102) && (gameState != 108) && (gameState != 109) && (gameState != 1) && (gameState != 107) && (gameState != 0)
    					&& (!this.inDialog) && (!this.exiting)) {
    				// switch to the pause screen
    				resources.stopAll();
    				GameConfig.pendingScreen = 29;
    				gameState = 102;
    				this.pauseGame();
    				this.pauseRequested = true;
    				this.running = false;
    			}
    			this.needsRedraw = true;
    		}
    		else if (command == 5) {
    			if ((gameState != 80) && ((gameState != 107) || (this.exiting))) {
    				if ((this.softKeysVisible) && (gameState != 107) && (gameState != 102)) {
    					this.openMenu(0, 1);
    				}
    			}
    			else {
    				this.openMenu(0, 0);
    			}
    		}
    		else if (command == 2) {
    			if (gameState == 107) {
    				this.cameraTargetX = 40960;
    				this.cameraTargetY = 40960;
    				this.setViewport(30, 30, 80, 80);
    				super.fullRepaint = true;
    			}
    		}
    		else if (command == 3) {
    			this.menu.refresh();
    		}
    	}
    	super.handleCommand(command);
    }
}
