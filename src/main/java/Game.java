import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Game flow: the menu, play on a map with the hero and the monster pool, events and dialogs, the
 * tables every actor reads, and the save record. All state is static.
 */
public class Game {

    /** Resource ids of the tables, the layer file of map 0 (map m is 14 + m) and the shadow. */
    private static final int RES_ENTITY_DEFS = 1, RES_ENTITY_FLAGS = 2, RES_ITEM_TABLE = 3, RES_ITEM_FLAGS = 4,
            RES_ANIM_TABLE = 5, RES_ATTACK_TABLE = 6, RES_PIECE_DATA = 7, RES_TURN_ORDER = 8, RES_SPRITE_INDEX = 9,
            RES_FIRST_MAP = 14, RES_SHADOW = 19;
    /** Save record: 104 bytes; money is an int at 16, object bits start at 72 and event bits at 88. */
    private static final int SAVE_SIZE = 104, SAVE_MONEY = 16, SAVE_OBJECTS = 72;
    /**
     * Rows at the bottom of the screen kept for the HUD; the map is clipped to the rest.
     */
    private static final int HUD_HEIGHT = 24;
    /** Lines of the global text (resource 294). */
    private static final int TEXT_NEW_GAME = 0, TEXT_CONTINUE = 1, TEXT_LEAVE = 2, TEXT_LEVEL = 3, TEXT_NEW_HERO = 4,
            TEXT_HERO_NAMES = 5, TEXT_PAUSED = 7;

    public static short[] entityDefs;
    public static int[] entityFlags;
    public static short[] itemTable;
    public static int[] itemFlags;
    public static short[] animTable;
    public static short[] attackTable;
    public static byte[] pieceData;
    public static byte[] turnOrder;
    public static short[] spriteIndex;

    public static byte[] saveState;
    public static int nextLevelExperience;
    public static int options = 1;
    public static int soundFlags;
    public static byte[] pauseFlags;

    public static Hero player;
    public static Sprite[] actors;
    public static int[] spawnArgs = new int[5];
    public static int[] spriteSlots;
    public static int[] spawnFlags;
    public static Bitmap[] images;
    public static short[] hudValues;
    public static int gameFlags;
    public static int gameState;
    public static int tintColor;
    public static int hitParticleType = 1;
    /** The play field's screen origin, which the screen shake moves. */
    public static int originX;
    public static int originY;
    /** The hero's extra drawing offset; play keeps it at 0. */
    public static int offsetX;
    public static int offsetY;

    public static int pendingEvent = -1;
    public static int holdTimer;
    public static int triggerOffset = 88;
    public static int exitTaken;
    public static int panelScroll;
    public static int panelSlot;
    public static int panelFlags;

    private static int[] menuItems;
    private static int menuCursor;
    private static boolean menuDirty;
    private static boolean hasSave;
    private static boolean freshStart;
    private static boolean dialogOpen;
    /** Set while the map or the actors are being built; a paint then only clears the screen. */
    private static boolean loading = true;
    private static int pendingMap = -1;
    private static int pauseTicks;
    private static boolean pauseAll;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTicks;
    /** Particles: x, y, dx, dy, ticks left and colour, in pixels of the map. */
    private static int[] particles;
    private static int hudLevel;
    private static int hudMoney;
    /** The actors' slots in drawing order, and their depths. */
    private static int[] order = new int[13];
    private static int[] depth = new int[13];

    public static void loadData() {
        entityDefs = GameUi.loadShortArray(RES_ENTITY_DEFS);
        entityFlags = GameUi.loadIntArray(RES_ENTITY_FLAGS);
        itemTable = GameUi.loadShortArray(RES_ITEM_TABLE);
        itemFlags = GameUi.loadIntArray(RES_ITEM_FLAGS);
        animTable = GameUi.loadShortArray(RES_ANIM_TABLE);
        attackTable = GameUi.loadShortArray(RES_ATTACK_TABLE);
        pieceData = GameUi.loadBytes(RES_PIECE_DATA);
        turnOrder = GameUi.loadBytes(RES_TURN_ORDER);
        spriteIndex = GameUi.loadShortArray(RES_SPRITE_INDEX);
        spriteSlots = new int[spriteIndex.length >> 1];
        pauseFlags = new byte[4];
        hudValues = new short[4];
        particles = new int[16 * 6];
    }

    public static void freeData() {
        entityDefs = null;
        entityFlags = null;
        itemTable = null;
        itemFlags = null;
        animTable = null;
        attackTable = null;
        pieceData = null;
        turnOrder = null;
        spriteIndex = null;
        pauseFlags = null;
    }

    /** Drops the map, the actors and the shadow; the sprite data stays in GameUi's cache. */
    public static void freeAssets() {
        // Set first so a paint during teardown only clears the screen.
        loading = true;
        GameUi.clearLayers();
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                // actors is only ever set with all 13 slots filled, so no element is null.
                actors[i].dispose();
            }
        }
        actors = null;
        player = null;
        if (images != null) {
            Device.release(images[0]);
        }
        images = null;
    }

    public static void clearState() {
        saveState = null;
        spawnFlags = null;
        spriteSlots = null;
        hudValues = null;
        particles = null;
        gameState = 0;
        gameFlags = 0;
    }

    // ---- The menu ----

    public static void startMenu() {
        byte[] rec = readRecord();
        // The first 4 bytes of the record are the options; a saved game can only follow them.
        hasSave = rec != null && rec.length > 4;
        if (rec != null) {
            options = GameUi.readInt32(rec, 0);
        }
    }

    public static void enterMenu() {
        freeAssets();
        GameUi.setTextData(GameCanvas.textChars, GameCanvas.lineIndex);
        GameUi.clearKeyState();
        menuItems = hasSave ? new int[] {TEXT_NEW_GAME, TEXT_CONTINUE, TEXT_LEAVE} : new int[] {TEXT_NEW_GAME, TEXT_LEAVE};
        menuCursor = 0;
        menuDirty = true;
    }

    public static boolean updateMenu() {
        // The flag bit is consumed here, so each request repaints once; true means nothing
        // changed.
        boolean dirty = menuDirty || (GameCanvas.stateFlags & 0x10000) != 0;
        GameCanvas.stateFlags &= ~0x10000;
        menuDirty = false;
        return !dirty;
    }

    public static void paintMenu(Graphics g) {
        int w = GameUi.displayWidth;
        int h = GameUi.displayHeight;
        int rowH = GameUi.getGlyphHeight(0) + 8;
        GameUi.setTextData(GameCanvas.textChars, GameCanvas.lineIndex);
        g.setColor(Device.colors[0]);
        g.fillRect(0, 0, w, h);
        // Centres the rows: 3 items of 20 pixels on a 160-pixel screen start at 50.
        int y = (h - menuItems.length * rowH) >> 1;
        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuCursor) {
                g.setColor(Device.colors[1]);
                g.fillRect(16, y - 4, w - 32, rowH);
            }
            GameUi.drawTextBlock(g, menuItems[i], w >> 1, y, 11, 0, 0, 0);
            y += rowH;
        }
    }

    public static void handleKey(int action) {
        if (menuItems == null) {
            return;
        }
        if (action == Canvas.UP) {
            // Adding length - 1 instead of subtracting 1 keeps the modulo non-negative: from 0 of
            // 3 the cursor goes to 2.
            menuCursor = (menuCursor + menuItems.length - 1) % menuItems.length;
            menuDirty = true;
        } else if (action == Canvas.DOWN) {
            menuCursor = (menuCursor + 1) % menuItems.length;
            menuDirty = true;
        } else if (action == Canvas.FIRE || action == Canvas.KEY_NUM5) {
            // mapKey keeps 5 as KEY_NUM5, which is why it is accepted beside FIRE.
            switch (menuItems[menuCursor]) {
                case TEXT_NEW_GAME:
                    newGame();
                    break;
                case TEXT_CONTINUE:
                    byte[] rec = readRecord();
                    saveState = new byte[SAVE_SIZE];
                    // The game is the 104 bytes after the 4 option bytes.
                    System.arraycopy(rec, 4, saveState, 0, SAVE_SIZE);
                    freshStart = false;
                    // One flag per spawn id; ids run 32 per map, so 128 covers maps 0 to 3. These
                    // flags are not saved.
                    spawnFlags = new int[128];
                    break;
                default:
                    GameCanvas.stateFlags |= 0x102;
                    return;
            }
            GameCanvas.nextStage = 12;
            GameCanvas.stateFlags |= 2;
        }
    }

    /** Level 1, the first hero, the first map at its portal 0; hp is filled by respawn. */
    private static void newGame() {
        saveState = new byte[SAVE_SIZE];
        // Byte 0 is the mask of heroes that have joined; hero 0 is there from the start. Byte 1 is
        // the level the HUD shows.
        saveState[0] = 1;
        saveState[1] = 1;
        saveState[31] = 4;
        saveState[32] = 3;
        freshStart = true;
        spawnFlags = new int[128];
    }

    // ---- Play ----

    public static void enterGame() {
        loading = true;
        GameUi.screenWidth = GameUi.displayWidth;
        GameUi.screenHeight = GameUi.displayHeight;
        GameUi.offsetX = 0;
        GameUi.offsetY = 0;
        GameUi.setTextData(GameCanvas.textChars, GameCanvas.lineIndex);
        for (int i = 0; i < spriteSlots.length; i++) {
            spriteSlots[i] = GameUi.loadCached(spriteIndex[i * 2], spriteIndex[i * 2 + 1], 3);
        }
        images = new Bitmap[] {Device.loadBitmap(RES_SHADOW, 0)};
        actors = new Sprite[13];
        player = new Hero();
        actors[0] = player;
        for (int k = 1; k < 13; k++) {
            actors[k] = new Monster(k);
        }
        player.data = (byte[]) GameUi.getCached(spriteSlots[0]);
        spawnArgs[0] = 0;
        spawnArgs[1] = 0;
        player.init(spawnArgs);
        gameState = 0;
        gameFlags = 0;
        pendingEvent = -1;
        pendingMap = -1;
        exitTaken = 0;
        dialogOpen = false;
        loadMap();
        // A new game gets its hp from respawn; a continued one keeps the saved hp and only has its
        // stats rebuilt.
        if (freshStart) {
            player.respawn();
        } else {
            player.recalcStats();
        }
        // Makes the next HUD paint reread level and money.
        gameFlags |= 2;
        loading = false;
    }

    /** Loads map saveState[27], places the hero at portal saveState[28] and spawns the map. */
    private static void loadMap() {
        loading = true;
        GameUi.clearLayers();
        // Every layer of the file is loaded; the loop has no body.
        while (GameUi.loadLayer(RES_FIRST_MAP + saveState[27], 0, -1)) {
        }
        GameUi.buildCellFlags(0);
        GameUi.setLayerClip(0, GameUi.screenWidth, GameUi.screenHeight - HUD_HEIGHT);
        for (int k = 1; k < 13; k++) {
            clearActor((Monster) actors[k]);
        }
        // Ticks 0 frees a particle; the rest of its entry is left.
        for (int i = 0; i < particles.length; i += 6) {
            particles[i + 4] = 0;
        }
        hudValues[3] = 0;
        player.onActive(false);
        player.setAnimation(animTable[29]);
        player.initPosition();
        // Spawn records are 0xE000 entries: kind in bits 8-9 and type in bits 0-7. Spawn n of map
        // m has the id 32m + n, its save bit and its slot in spawnFlags.
        int n = 0;
        for (int i = 0; i < GameUi.entryCount; i++) {
            int word = GameUi.entries[i * 5];
            if ((word & 0xE000) != 0xE000) {
                continue;
            }
            // n counts every spawn record, even skipped ones, so a record keeps its id across
            // visits: the fourth spawn of map 2 is 67.
            int id = saveState[27] * 32 + n++;
            // Bit 0x10 of spawnFlags is a spawn used up in this session; the save bit is one used
            // up in the saved game.
            if ((spawnFlags[id] & 0x10) != 0 || GameUi.readBit(saveState, id, 0, 1, SAVE_OBJECTS)) {
                continue;
            }
            int slot = freeActor();
            if (slot < 0) {
                // When all 12 monster slots are busy, the rest of the map's spawns are not placed
                // on this visit.
                break;
            }
            Monster m = (Monster) actors[slot];
            m.spawn((GameUi.entries[i * 5 + 1] + GameUi.entries[i * 5 + 3]) << 7,
                    (GameUi.entries[i * 5 + 2] + GameUi.entries[i * 5 + 4]) << 7, (word >> 8) & 3, word & 0xFF, id, false);
            m.spawnId = id;
        }
        GameCanvas.stateFlags |= 0x20000;
        loading = false;
    }

    private static int freeActor() {
        for (int k = 1; k < 13; k++) {
            // Bit 0x10 of renderFlags marks a slot in use; slot 0, the hero, is never handed out.
            if ((actors[k].renderFlags & 0x10) == 0) {
                return k;
            }
        }
        return -1;
    }

    private static void clearActor(Monster m) {
        m.onActive(false);
        m.swayX = 0;
        m.jumpY = 0;
        m.jumpSpeed = 0;
        m.momentumX = 0;
        m.momentumY = 0;
    }

    public static boolean updateGame() {
        gameFlags &= ~0x4200000;
        pauseFlags[3] &= ~0x20;
        if ((pauseFlags[3] & 0x40) != 0) {
            pauseFlags[3] &= ~0x40;
            gameFlags |= 2;
        }
        // A dialog holds everything else: nothing moves and no map or event starts until it
        // closes.
        if (dialogOpen) {
            if (GameUi.state == 31) {
                GameUi.state = 32;
            }
            boolean closed = GameUi.updateDialog();
            GameUi.setTextData(GameCanvas.textChars, GameCanvas.lineIndex);
            if (closed) {
                dialogOpen = false;
                gameFlags |= 2;
                if (gameState == 9) {
                    GameCanvas.nextStage = 9;
                    GameCanvas.stateFlags |= 2;
                }
            }
            return false;
        }
        if (gameState == 11) {
            boolean dirty = (panelFlags & 0x20) != 0 || (GameCanvas.stateFlags & 0x10000) != 0;
            GameCanvas.stateFlags &= ~0x10000;
            return !dirty;
        }
        if (pendingMap != -1) {
            // The map change runs one update after takeExit, so the tick that took the exit ends
            // on the old map.
            saveState[27] = (byte) pendingMap;
            pendingMap = -1;
            loadMap();
            return false;
        }
        if (pendingEvent != -1) {
            int id = pendingEvent;
            pendingEvent = -1;
            if (id < 244) {
                // Event ids 206 to 243 set bits 0 to 37 of the event bits at byte 88; ids from 244
                // leave no mark.
                GameUi.setBit(saveState, id - 206, 0, 1, triggerOffset);
            }
            openDialog(id);
            return false;
        }
        if (shakeTicks > 0) {
            shakeTicks--;
            // The sign flips each tick: a shake of 3 gives -3, 3, -3, 3, -3, 3, then 0.
            int sign = (shakeTicks & 1) == 0 ? 1 : -1;
            originX = sign * shakeX;
            originY = sign * shakeY;
        } else {
            originX = 0;
            originY = 0;
        }
        // With pauseAll even the hero stops; otherwise the hero moves while the monsters wait out
        // the ticks.
        if (pauseTicks > 0 && pauseAll) {
            pauseTicks--;
            return false;
        }
        player.tick();
        if (pauseTicks > 0) {
            pauseTicks--;
        } else {
            for (int k = 1; k < 13; k++) {
                ((Monster) actors[k]).updateAi();
            }
        }
        // In state 5 the camera stays put but screen positions still follow the actors.
        if (player.state != 5) {
            player.updateCamera();
        } else {
            updateSprites();
        }
        for (int i = 0; i < particles.length; i += 6) {
            if (particles[i + 4] > 0) {
                particles[i] += particles[i + 2];
                particles[i + 1] += particles[i + 3];
                particles[i + 4]--;
            }
        }
        return false;
    }

    public static void paintGame(Graphics g) {
        int w = GameUi.screenWidth;
        int h = GameUi.screenHeight;
        int fieldH = h - HUD_HEIGHT;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (loading) {
            return;
        }
        GameUi.paintLayer(0, g, originX, originY, false);
        g.setClip(0, 0, w, fieldH);
        // Actors are drawn from the smallest depth up; effects at 1027 and 1028 come last.
        for (int i = 0; i < 13; i++) {
            // The hero's depth is its map y on the layer; monsters keep their own.
            int d = i == 0 ? GameUi.toLocalY(0, player.mapY >> 8) : ((Monster) actors[i]).depth;
            int j = i;
            // Insertion sort: equal depths keep slot order, so on a tie the hero is drawn first,
            // under the monster.
            while (j > 0 && depth[j - 1] > d) {
                depth[j] = depth[j - 1];
                order[j] = order[j - 1];
                j--;
            }
            depth[j] = d;
            order[j] = i;
        }
        for (int i = 0; i < 13; i++) {
            if (order[i] == 0) {
                player.paint(g);
            } else {
                ((Monster) actors[order[i]]).paint(g);
            }
        }
        for (int i = 0; i < particles.length; i += 6) {
            if (particles[i + 4] > 0) {
                g.setColor(particles[i + 5]);
                g.fillRect(originX + GameUi.toLocalX(0, particles[i]), originY + GameUi.toLocalY(0, particles[i + 1]), 2, 2);
            }
        }
        g.setClip(0, 0, w, h);
        // A tint is a two-pixel frame drawn for one paint only; 0 means none, so black cannot be a
        // tint.
        if (tintColor != 0) {
            g.setColor(tintColor);
            g.drawRect(0, 0, w - 1, fieldH - 1);
            g.drawRect(1, 1, w - 3, fieldH - 3);
            tintColor = 0;
        }
        paintHud(g, fieldH, w);
        if (gameState == 11) {
            int bw = w - 32;
            GameUi.drawFramedRect(g, 0xFFFFFF, Device.colors[9], 16, 60, bw, 52, 2);
            GameUi.drawTextBlock(g, TEXT_NEW_HERO, w >> 1, 70, 11, 0, 0, 0);
            GameUi.drawTextBlock(g, TEXT_HERO_NAMES + panelScroll, w >> 1, 90, 11, 0, 0, 0);
            panelFlags &= ~0x20;
        }
        if (dialogOpen) {
            GameUi.paintDialog(g, 0, (w - GameUi.boxWidth) >> 1, fieldH - GameUi.boxHeight - 4);
            GameUi.setTextData(GameCanvas.textChars, GameCanvas.lineIndex);
        }
        // The pause text needs both the canvas flag and pauseFlags bit 0x20, which each update
        // clears.
        if ((GameCanvas.stateFlags & 0x40000) != 0 && (pauseFlags[3] & 0x20) != 0) {
            GameUi.drawTextBlock(g, TEXT_PAUSED, w >> 1, fieldH >> 1, 11, 0, 0, 0);
        }
    }

    /** Hp and energy bars, level and money; the enemy bar while hudValues[3] is set. */
    private static void paintHud(Graphics g, int y, int w) {
        // Level and money are cached; whatever changes them must set gameFlags bit 2, as addMoney
        // does.
        if ((gameFlags & 2) != 0) {
            gameFlags &= ~2;
            hudLevel = saveState[1] & 0xFF;
            hudMoney = GameUi.readInt32(saveState, SAVE_MONEY);
        }
        g.setColor(Device.colors[2]);
        g.fillRect(0, y, w, HUD_HEIGHT);
        int hp = GameUi.readUInt16(saveState, 2);
        g.setColor(Device.colors[3]);
        // A full bar is 56 pixels: 30 hp of 60 gives 28. A maxHp of 0 draws none.
        g.fillRect(4, y + 4, player.maxHp > 0 ? 56 * hp / player.maxHp : 0, 6);
        g.setColor(Device.colors[4]);
        // Energy 64 fills the bar; 32 gives 28 pixels.
        g.fillRect(4, y + 14, 56 * player.energy / 64, 4);
        int x = GameUi.drawTextBlock(g, TEXT_LEVEL, 66, y + 4, 0x10000, 0, 0, 0);
        GameUi.drawNumber(g, hudLevel, x + 2, y + 4, 0, false, -1, 0);
        GameUi.drawNumber(g, hudMoney, 66, y + 14, 0, false, -1, 0);
        if (hudValues[3] > 0) {
            g.setColor(Device.colors[5]);
            // hudValues[2] over hudValues[3], clamped at 0, on a 48-pixel bar: 12 of 24 gives 24.
            g.fillRect(w - 52, y + 8, 48 * Math.max(0, hudValues[2]) / hudValues[3], 6);
        }
    }

    public static void handleGameKey(int action) {
        if (dialogOpen) {
            GameUi.handleDialogInput(action);
        } else if (gameState == 11) {
            if (action == Canvas.FIRE || action == Canvas.KEY_NUM5) {
                int k = panelSlot & 0xFF;
                // Bit 0x40000000 of panelSlot marks a hero joining: its bit goes into the mask in
                // byte 0 and byte 63 takes its number.
                if ((panelSlot & 0x40000000) != 0) {
                    saveState[0] |= 1 << k;
                    saveState[63] = (byte) k;
                }
                gameState = 0;
                gameFlags |= 2;
                GameUi.clearKeyState();
            }
        } else if (action == Canvas.KEY_POUND && saveState[63] != saveState[24] && gameState == 0) {
            // # only acts in plain play and while byte 63 differs from byte 24.
            player.renderFlags |= 0x80000000;
        }
    }

    private static void openDialog(int textId) {
        GameUi.initDialog(textId, -1, GameUi.screenWidth - 16, 0, 0, 0);
        dialogOpen = true;
    }

    /** Nothing runs while in the menu, a dialog or the new-hero panel. */
    public static boolean isIdle() {
        // Stage 12 is play; every earlier stage counts as idle.
        return GameCanvas.stage < 12 || dialogOpen || gameState == 11;
    }

    public static void pauseGame() {
        GameUi.clearKeyState();
    }

    // ---- The save record: a RecordStore with the options, then the game when one is saved ----

    /** Leaving from a menu keeps the saved game and stores the options. */
    public static void saveState() {
        writeRecord(null);
    }

    /** Leaving from play stores the game, on the map an exit just taken leads to, unless the hero has died. */
    public static void saveFinal() {
        if (pendingMap != -1) {
            // So Continue starts on the map the exit leads to.
            saveState[27] = (byte) pendingMap;
        }
        // Game over or 0 hp writes null, which keeps the previously saved game rather than erasing
        // it.
        writeRecord(gameState == 9 || GameUi.readUInt16(saveState, 2) == 0 ? null : saveState);
    }

    private static byte[] readRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // Record 1 is the first record added to the store. Any failure reads as no save.
            byte[] rec = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return rec;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(byte[] game) {
        // With no game given, the old game bytes are copied over so only the options change.
        byte[] old = game == null ? readRecord() : null;
        int n = game != null ? game.length : old != null ? old.length - 4 : 0;
        // 4 bytes of options, then the game: 108 bytes with a saved game, 4 without.
        byte[] rec = new byte[4 + n];
        GameUi.writeInt32(rec, 0, options);
        if (game != null) {
            System.arraycopy(game, 0, rec, 4, n);
        } else if (n > 0) {
            System.arraycopy(old, 4, rec, 4, n);
        }
        // A failed write is ignored and leaves the old record.
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(rec, 0, rec.length);
            } else {
                rs.setRecord(1, rec, 0, rec.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- Rules the hero and the monsters call ----

    /** Damage of an attack: mode 0 is the hero, whose charge bonus counts; a boss hits harder. */
    public static int attackDamage(int level, int attack, int defence, int mode, boolean boss, int bonus) {
        // Level 2, attack 10, defence 6: 10 + 2 - 3 = 9; bonus 32 adds 2 to make 11, and a boss
        // makes it 16.
        int d = attack + (attack * level >> 3) - (defence >> 1);
        // Only a negative mode skips the bonus.
        if (mode >= 0) {
            d += bonus >> 4;
        }
        if (boss) {
            d += d >> 1;
        }
        // Never below 1, so every hit hurts.
        return d < 1 ? 1 : d;
    }

    /** The hero's max hp at a level. */
    public static int maxHpForLevel(int level) {
        // Level 1 gives 28.
        return 20 + 8 * level;
    }

    /** The experience total that reaches the next level. */
    public static int experienceToLevelUp(int level) {
        // Level 3 needs 180.
        return 20 * level * level;
    }

    /** Money, kept in the save record. */
    public static void addMoney(int amount) {
        int money = GameUi.readInt32(saveState, SAVE_MONEY) + amount;
        // Money never goes below 0.
        GameUi.writeInt32(saveState, SAVE_MONEY, money < 0 ? 0 : money);
        gameFlags |= 2;
    }

    /**
     * Takes a free actor: kinds 1 to 3 spawn a monster or item of that type (an item of type -1
     * is money), other kinds an effect. Returns the slot, or -1 when none is free.
     */
    public static int spawnSprite(int x, int y, int kind, int depth, int type, int mirror, boolean reload) {
        int slot = freeActor();
        if (slot < 0) {
            return -1;
        }
        Monster m = (Monster) actors[slot];
        clearActor(m);
        if (kind <= 3) {
            // Type -1 becomes type 10, money.
            m.spawn(x, y, kind, type < 0 ? 10 : type, -1, reload);
        } else {
            m.spawnAt(kind, x, y, depth, type, mirror);
        }
        return slot;
    }

    /** Sparks (mode 0) spread over w by h, or dust (mode 2), at pixel x, y of the map. */
    public static void spawnParticle(int variant, int x, int y, int type, int w, int h, int mode) {
        int count = mode == 2 ? 3 : 4;
        // p walks the pool and i counts only placed particles, so a full pool places fewer or
        // none.
        for (int i = 0, p = 0; i < count && p < particles.length; p += 6) {
            if (particles[p + 4] > 0) {
                continue;
            }
            int dir = (variant + i) & 3;
            particles[p] = x + (mode == 2 ? 0 : GameUi.randomInt(-w, w));
            particles[p + 1] = y + (mode == 2 ? 0 : GameUi.randomInt(-h, h));
            // Sparks: direction 0 falls left, 1 falls right, 2 rises, 3 falls; dust always rises
            // one pixel a tick.
            particles[p + 2] = dir == 0 ? -1 : dir == 1 ? 1 : 0;
            particles[p + 3] = mode == 2 ? -1 : dir == 2 ? -1 : 1;
            particles[p + 4] = 6;
            // Colour 6 for dust; sparks take 7 or 8 by the parity of type.
            particles[p + 5] = Device.colors[mode == 2 ? 6 : 7 + (type & 1)];
            i++;
        }
    }

    /** A death flash: every fourth tick an effect somewhere on the w by h body around x, y. */
    public static void emitEffect(int x, int y, int w, int h, boolean hit, boolean big) {
        if ((GameUi.frameTick & 3) == 0) {
            spawnSprite(x + (GameUi.randomInt(-w, w) << 7), y + (GameUi.randomInt(-h, h) << 7), 4, 1028, big ? 3 : 2, 0, false);
        }
    }

    /** Binds the actor in slot to its kind and to the sprite data in the cache slot. */
    public static void setSprite(int kind, int slot, int cacheSlot) {
        actors[slot].kind = kind;
        actors[slot].data = (byte[]) GameUi.getCached(cacheSlot);
    }

    /** The map's spawn of this actor is used up; run-time spawns (spawnId -1) have none. */
    public static void markSpawnUsed(Monster m) {
        // Bit 0x400 marks an actor spawned in play; neither such an actor nor spawnId -1 has a
        // spawn record.
        if ((m.renderFlags & 0x400) == 0 && m.spawnId >= 0) {
            spawnFlags[m.spawnId] |= 0x10;
        }
    }

    /** A monster leaves: the enemy bar that shows it goes. */
    public static void clearEnemyBar(int slot, Monster m) {
        if (m == null || hudValues[0] == m.actorSlot) {
            hudValues[3] = 0;
            gameFlags |= 2;
        }
    }

    /** Monsters spawned during play that are still active. */
    public static int countSpawnedMonsters() {
        int n = 0;
        for (int k = 1; k < 13; k++) {
            // 0x410 needs both the in-use bit and the spawned-in-play bit.
            if ((actors[k].renderFlags & 0x410) == 0x410 && actors[k].kind == 1) {
                n++;
            }
        }
        return n;
    }

    /** Special attacks wait while an event, a panel or a boss's fall holds the play. */
    public static boolean isLevelReady() {
        return gameState == 0 && !dialogOpen && pendingEvent == -1 && (gameFlags & 0x100) == 0;
    }

    public static void setGameFlag(int flag, int type) {
        gameFlags |= flag;
    }

    /** After a pickup: the enemy bar goes when the actor it shows is gone. */
    public static void checkEnemyBar() {
        if (hudValues[3] != 0 && (actors[hudValues[0]].renderFlags & 0x10) == 0) {
            hudValues[3] = 0;
        }
    }

    /** A boss falls or a hero joins: held keys and a pending event are dropped. */
    public static void dropPendingInput(int level, int entry) {
        GameUi.clearKeyState();
        pendingEvent = -1;
    }

    public static void clearPanelFlags() {
        panelFlags = 0;
    }

    public static void selectSlot(int slot) {
        panelSlot = slot;
    }

    /** A screen over the play: 245 is game over, which a key closes back to the menu. */
    public static void pushScreen(int textId) {
        if (gameState != 9) {
            gameState = 9;
            pendingEvent = -1;
            openDialog(textId);
        }
    }

    /** At the hero's death any freeze ends. */
    public static void resumeIfNeeded() {
        pauseTicks = 0;
    }

    /**
     * The hero stands on entry id: an exit whose low 9 bits are the arrival portal, map in bits
     * 4-8. Returns false for an exit taken now, true while another is under way.
     */
    public static boolean takeExit(int id) {
        if (pendingMap != -1) {
            // A further exit before the map has loaded is ignored.
            return true;
        }
        saveState[28] = (byte) (id & 0x1FF);
        // Id 0x35 leads to map 3.
        pendingMap = (id & 0x1FF) >> 4;
        exitTaken = id;
        return false;
    }

    /** An event cannot start while a dialog or a screen is up. */
    public static int checkEventStart(int slot, int id) {
        return dialogOpen || gameState != 0 ? -2 : slot;
    }

    public static void setPaused(boolean on, int ticks, boolean all) {
        pauseTicks = on ? ticks : 0;
        pauseAll = all;
    }

    /** Holds the view centred on x, y (24.8) with a w by h window. */
    public static void scrollCamera(int x, int y, int w, int h, boolean centre, boolean clamp) {
        // An x of 100 pixels in 24.8 (0x6400) with a 128-wide centred window puts the layer at 36.
        GameUi.setLayerPosition(0, (x >> 8) - (centre ? w >> 1 : 0), (y >> 8) - (centre ? h >> 1 : 0), true, clamp);
        updateSprites();
    }

    /** Screen shake on the axes asked for. */
    public static void startShake(boolean x, boolean y, int amount) {
        shakeX = x ? amount : 0;
        shakeY = y ? amount : 0;
        shakeTicks = 6;
    }

    /** Screen positions of every actor from its map position and the view. */
    public static void updateSprites() {
        // Only the hero's position includes the shake origin; monsters carry it in drawOffset
        // instead.
        player.posX = (originX << 8) + GameUi.toLocalXFixed(0, player.mapX);
        player.posY = (originY << 8) + GameUi.toLocalYFixed(0, player.mapY);
        for (int k = 1; k < 13; k++) {
            Sprite m = actors[k];
            m.posX = GameUi.toLocalXFixed(0, m.mapX);
            m.posY = GameUi.toLocalYFixed(0, m.mapY);
            m.drawOffsetX = originX;
            m.drawOffsetY = originY;
        }
    }
}
