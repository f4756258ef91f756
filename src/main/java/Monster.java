/*
 * Runs one pooled game actor: an enemy (kinds 1 and 2), an item pickup (kind 3) or a short-lived
 * effect set up by spawnAt. spawn writes Game.spawnArgs and init reads the per-type rows of
 * Game.entityDefs (13 shorts per type) and entityFlags (4), or of itemTable (5) and itemFlags (2).
 * chooseNextState then picks the first state. Each tick updateAi steps a state machine keyed on
 * state, using renderFlags bits for stun, airborne, dead and sighting status, and calls
 * chooseSteer, bounce, steerTowards and applyGravity to move mapX/mapY in 1/256-pixel units.
 * takeHit and die update shared globals (Game.hudValues, gameFlags, spawnFlags and the grid cell
 * flags through GameUi), and paint draws a shadow, the body and an optional overlay sprite that
 * follows the body's facing.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends Sprite
{
    /**
     * Index into Game.spriteSlots and into Game.spriteIndex, which holds two shorts (resource,
     * variant) per set; spawnAt sets it to 3.
     */
    public int spriteSet;
    public int typeId;
    /**
     * -1 marks a run-time spawn: init then sets renderFlags 0x400 and spawnId -1, so no spawnFlags
     * entry is touched.
     */
    public int spawnIndex;
    /**
     * Row base into Game.animTable, set to entityDefs[1] + 9; refreshFrame reads slots 0 to 7 of
     * this row and falls back to slot 0 when a slot holds -1.
     */
    public int animBase;
    /**
     * Base into Game.animTable for the facing transform, read as animTable[stateIndex + facing];
     * init sets it to 0 only for kind 3.
     */
    public int stateIndex;
    /**
     * Last direction chosen by chooseSteer, 0 to 3, using the same numbering as directionTo and
     * dirBit.
     */
    public int direction;
    public int typeFlags;
    public int hitFlags;
    /**
     * Length of the flashing states 13 and 18, compared with counter each tick (48 or 6 as set in
     * state 20).
     */
    public int timer;
    /**
     * Ticks left in the slide states 12 and 19, or walking legs left in state 2 before the monster
     * idles.
     */
    public int stepCount;
    /**
     * Hit-point ceiling; -1 marks an immune monster that takeHit ignores.
     */
    public int maxHp;
    public int counter;
    /**
     * Attack cooldown in ticks, also the lower bound of the idle time chosen by chooseNextState;
     * entityDefs[7] = 3 gives 48.
     */
    public int attackTimer;
    /**
     * Per-tick displacement for knockback and death slides; bounce caps each axis at plus or minus
     * 2560 and wears it down.
     */
    public int momentumX;
    public int momentumY;
    /**
     * Copy of the momentum or of the step that bounce and steerTowards last applied.
     */
    public int velocityX;
    public int velocityY;
    public int blockedDirs;
    /**
     * Distance left before state 2 reaches the next grid cell and makes a new decision;
     * chooseSteer fills it with one cell height.
     */
    public int moveBudget;
    /**
     * Draw-order value taken from the local y of mapY by updateDepth.
     */
    public int depth;
    /**
     * Vertical speed used by applyGravity: positive values lift jumpY upward, and each call takes
     * speed away.
     */
    public int jumpSpeed;
    /**
     * Stun counter: positive values stun for at most 24 ticks and count down, negative values
     * count up to 0.
     */
    public int waitTicks;
    /**
     * Row offset into Game.animTable (read at +9) for the overlay animation; -1 hides the overlay.
     */
    public int overlayAnim;

    /**
     * Second sprite drawn over kind-1 types whose entityDefs[9] is not -1; dispose releases it and
     * sets it to null, which is why onActive checks it.
     */
    public Sprite overlay = new Sprite();

    /**
     * Returns the first of the four entityFlags shorts of the monster's type.
     */
    public static int defenceOf(final Monster m) {
        return Game.entityFlags[m.typeId * 4];
    }

    /**
     * The slot is the actor's index used by Game.setSprite and shown in Game.hudValues[0].
     */
    public Monster(final int slot) {
        this.actorSlot = slot;
    }

    @Override
    public void dispose() {
        // The body is deactivated and released first; the overlay is released and then set to
        // null, so a second dispose skips it.
        this.clearFlags();
        this.release();
        if(this.overlay != null) {
            this.overlay.release();
            this.overlay = null;
        }
    }

    @Override
    public void onActive(final boolean dropData) {
        // Deactivates and rewinds both sprites; with dropData the frame data arrays are dropped as
        // well, so they must be loaded again before drawing.
        this.clearFlags();
        this.reset(0);
        if(dropData) {
            this.data = null;
        }
        if(this.overlay != null) {
            this.overlay.reset(0);
            if(dropData) {
                this.overlay.data = null;
            }
        }
    }

    @Override
    public void resetState() {
        // Only kind and the two per-type flag sets are cleared here beyond the base reset, so
        // position and hit points keep their values.
        super.resetState();
        this.kind = 0;
        this.typeFlags = 0;
        this.hitFlags = 0;
    }

    @Override
    public void init(final int[] args) {
        // args holds mapX, mapY, kind, typeId and spawnIndex in that order, as spawn writes them
        // into Game.spawnArgs.
        this.mapX = args[0];
        this.mapY = args[1];
        this.kind = (byte)args[2];
        this.typeId = args[3];
        this.spawnIndex = args[4];
        // 17 is 0x10 | 0x1: bit 0x10 marks the actor active for updateAi and paint, and bit 0x1 is
        // the one the flashing states toggle.
        this.renderFlags = 17;
        if(this.spawnIndex == -1) {
            this.renderFlags |= 0x400;
            this.spawnId = -1;
        }
        this.typeFlags = 0;
        this.hitFlags = 0;
        if(this.kind == 3) {
            this.spriteSet = Game.itemTable[this.typeId * 5 + 0];
            this.typeFlags = Game.itemFlags[this.typeId * 2 + 0];
            this.hitFlags = Game.itemFlags[this.typeId * 2 + 1];
            // Only the low 6 bits of contactFlags are replaced. The higher bits are kept.
            this.contactFlags = ((this.contactFlags & 0xFFFFFFC0) | Game.itemTable[this.typeId * 5 + 2]);
            this.stateIndex = 0;
        }
        else if(this.kind == 1 || this.kind == 2) {
            this.spriteSet = Game.entityDefs[this.typeId * 13 + 0];
            // The cooldown is 16 ticks per unit of entityDefs[7], so a value of 2 gives 32.
            this.attackTimer = Game.entityDefs[this.typeId * 13 + 7] * 16;
            this.animBase = Game.entityDefs[this.typeId * 13 + 1] + 9;
            this.typeFlags = Game.entityFlags[this.typeId * 4 + 3];
            this.hitFlags = Game.entityFlags[this.typeId * 4 + 2];
            this.contactFlags = ((this.contactFlags & 0xFFFFFFC0) | Game.entityDefs[this.typeId * 13 + 8]);
            // Types with an overlay entry share the sheet cached in Game.spriteSlots[2]; the
            // overlay is then reset to its start.
            if(Game.entityDefs[this.typeId * 13 + 9] != -1) {
                this.overlay.data = (byte[])GameUi.getCached(Game.spriteSlots[2]);
                this.overlay.reset(-65536);
            }
            // Kind 2 gets maxHp = -1, which takeHit treats as immune. Kind 1 gets 12 per level,
            // so entityDefs[6] = 5 gives 60.
            if(this.kind == 2) {
                this.maxHp = -1;
            }
            else {
                this.maxHp = 12 * Game.entityDefs[this.typeId * 13 + 6];
            }
            // Clears bit 0x4, the bit updateAi sets to hold the animation still and drawOverlay
            // checks before advancing frames.
            this.renderFlags &= 0xFFFFFFFB;
        }
        // hitPoints starts full. For kinds other than 1, 2 and 3, maxHp keeps its earlier value.
        this.hitPoints = this.maxHp;
        // Both direction and heading start at 2, the downward direction in directionTo's
        // numbering.
        this.direction = 2;
        this.heading = 2;
    }

    public void clearFlags() {
        // Dropping bit 0x10 deactivates the actor: updateAi and paint return at once while it is
        // clear.
        this.renderFlags &= 0xFFFFFFEF;
        this.state = 0;
        this.contactFlags &= 0xFFFFFFC0;
    }

    /**
     * 0x400 sprites (run-time spawns) have no spawnFlags entry and are not marked.
     */
    public void remove(final boolean puff, final boolean drop) {
        if((this.renderFlags & 0x400) == 0x0) {
            Game.markSpawnUsed(this);
        }
        // Game.gameFlags bit 0x800000 allows only one dropItem until state 10 clears it.
        if(drop && (Game.gameFlags & 0x800000) == 0x0 && (this.kind == 1 || this.kind == 3) && (this.typeFlags & 0x2) == 0x0 && this.typeId != 36) {
            this.dropItem();
        }
        if(puff) {
            // The puff reuses this actor as an effect: spawnAt with kind 7 gives state 8 with
            // action 101, and updateAi removes it when that animation ends.
            this.spawnAt(7, this.mapX, this.mapY, -1, 0, 0);
        }
        else {
            // Without a puff the actor is simply deactivated in place.
            this.clearFlags();
        }
    }

    public void dropItem() {
        short itemType = -1;
        // The entityDefs[9] item is dropped once per kind-1 monster. 0x80000 also stops its overlay
        // from being drawn.
        if(this.kind == 1 && (this.renderFlags & 0x80000) == 0x0) {
            // The item type is the overlay entry entityDefs[9], so an overlay type drops the item
            // it shows.
            itemType = Game.entityDefs[this.typeId * 13 + 9];
        }
        // If the player already has that item (saveState[39 + itemType]), one tick in three drops
        // money (item type -1) instead.
        if(itemType != -1 && Game.saveState[39 + itemType] != 0 && (GameUi.frameTick % 3) == 0x0) {
            itemType = -1;
        }
        else if(itemType != -1) {
            // Marking 0x80000 records that this monster's item has dropped; if money was chosen
            // instead, the flag stays clear and the item can still drop from a later call.
            this.renderFlags |= 0x80000;
        }
        // The drop spawns at the monster's own map position; the lock bit set next blocks further
        // drops until state 10 clears it.
        Game.spawnSprite(this.mapX, this.mapY, 3, -1, itemType, -1, false);
        Game.gameFlags |= 0x800000;
    }

    public void chooseNextState() {
        // Resets the state and clears 0x20, the knockback bit set by takeHit, before a new state
        // is picked.
        this.stateTimer = 0;
        this.state = 0;
        this.renderFlags &= 0xFFFFFFDF;
        if(this.kind == 3) {
            final short itemAnim = Game.itemTable[this.typeId * 5 + 1];
            // An item with an animation entry plays animTable[itemAnim + 9]; an item with -1 stays
            // on its current frame in state 0.
            if(itemAnim != -1) {
                this.renderFlags &= 0xFFFFFFFB;
                this.setAnimation(Game.animTable[itemAnim + 9]);
            }
        }
        else if(this.kind == 1 || this.kind == 2) {
            // 0x40000 is the dead bit set by die; a monster already marked dead is passed to die
            // again instead of getting a new state.
            if((this.renderFlags & 0x40000) == 0x0) {
                // Types without typeFlags 0x4 skip grid handling and idle in state 1 for
                // attackTimer to attackTimer + 16 ticks, then come back here.
                if((this.typeFlags & 0x4) == 0x0) {
                    this.state = 1;
                    this.stateTimer = GameUi.randomInt(this.attackTimer, this.attackTimer + 16);
                    this.stepCount = GameUi.randomInt(2, 6);
                }
                else if(this.mapX != GameUi.snapToGridX(0, this.mapX) || this.mapY != GameUi.snapToGridY(0, this.mapY)) {
                    // slide back onto the grid cell
                    this.state = 19;
                    // The offset from the grid cell is split into four equal steps that state 19
                    // subtracts; an offset of 1024 gives 256 per tick, and the snap at the end
                    // absorbs any rounding left over.
                    this.moveSpeedX = this.mapX - GameUi.snapToGridX(0, this.mapX) >> 2;
                    this.moveSpeedY = this.mapY - GameUi.snapToGridY(0, this.mapY) >> 2;
                    this.stepCount = 4;
                }
                else if((this.renderFlags & 0x8000) == 0x0) {
                    this.state = 1;
                    this.stateTimer = GameUi.randomInt(this.attackTimer, this.attackTimer + 16);
                    this.stepCount = GameUi.randomInt(2, 6);
                }
                else {
                    this.state = 2;
                    // Walking speed is one step below entityDefs[4]; bit 0x40 (the player has been
                    // seen) adds 1024 to both axes.
                    this.moveSpeedX = this.moveSpeedY = (Game.entityDefs[this.typeId * 13 + 4] - 1 << 8);
                    if((this.renderFlags & 0x40) != 0x0) {
                        this.moveSpeedX += 1024;
                        this.moveSpeedY += 1024;
                    }
                    final int roll = Device.random.nextInt() & 0xFF;
                    // roll % 4 * 4 picks one of the four 4-entry rows of Game.turnOrder, and roll
                    // itself seeds the rotation and the axis choice.
                    this.chooseSteer(roll % 4 * 4, roll, this.direction);
                    this.renderFlags &= 0xFFFF7FFF;
                }
                this.refreshFrame();
            }
            else {
                this.die();
            }
        }
        // Types with contactFlags 0x10 occupy their grid cell: the cell flag is set to 1 here, and
        // die clears it.
        if((this.contactFlags & 0x10) != 0x0 && (this.renderFlags & 0x40000) == 0x0) {
            GameUi.setCellFlag(0, GameUi.snapToGridX(0, this.mapX), GameUi.snapToGridY(0, this.mapY), (byte) 1);
        }
        // Screen coordinates are recomputed after any state change, including a snap to the grid.
        this.posX = GameUi.toLocalXFixed(0, this.mapX);
        this.posY = GameUi.toLocalYFixed(0, this.mapY);
    }

    /**
     * Turns this actor into an effect sprite using sprite set 3: kind 4 takes its action from
     * animTable, and any other kind uses action 101.
     */
    public void spawnAt(final int kind, final int mapX, final int mapY, final int depth, final int type, final int mirror) {
        int flip = 0;
        // Every per-monster setting that init would load is cleared, so the effect carries no type
        // flags or stun from its earlier life.
        this.spriteSet = -1;
        this.mapX = mapX;
        this.mapY = mapY;
        int layerBits = 0;
        int startFrame = -1;
        this.renderFlags = 17;
        this.waitTicks = 0;
        this.typeFlags = 0;
        this.hitFlags = 0;
        short actionOffset;
        if(kind == 4) {
            this.state = 7;
            this.spriteSet = 3;
            // Owner 4 gives state 7 with a frame from animTable. Any other owner gives state 8
            // with action 101. Both are mirrored when the player's heading is 3.
            actionOffset = Game.animTable[36 + type + 9];
            if(Game.player.heading == 3) {
                flip = 2;
            }
        }
        else {
            this.state = 8;
            this.spriteSet = 3;
            actionOffset = 101;
            if(Game.player.heading == 3) {
                flip = 2;
            }
        }
        // The kind argument, not this.kind, is passed to Game.setSprite.
        Game.setSprite(kind, this.actorSlot, Game.spriteSlots[this.spriteSet]);
        this.posX = GameUi.toLocalXFixed(0, this.mapX);
        this.posY = GameUi.toLocalYFixed(0, this.mapY);
        this.contactFlags = ((this.contactFlags & 0xFFFFFFC0) | layerBits);
        // The sprite is reset only after setSprite has loaded the sheet for this slot.
        this.reset(-65536);
        if((this.renderFlags & 0x1000) != 0x0) {
            this.refreshFrame();
        }
        else {
            this.renderFlags &= 0xFFFFFFFB;
            // No flip uses transform (0, 0); a flip uses (8, 2), which the player's heading 3
            // triggers.
            if(flip == 0) {
                this.setTransform((byte)0, (byte)flip);
            }
            else {
                this.setTransform((byte)8, (byte)flip);
            }
            this.setAnimation(actionOffset);
            if(startFrame != -1) {
                this.loadFrame(startFrame);
                this.renderFlags |= 0x4;
            }
        }
        // A depth of -1 asks for the draw order to be taken from the current map y.
        if(depth == -1) {
            this.depth = this.updateDepth();
        }
        else {
            this.depth = depth;
        }
    }

    /**
     * Game.spawnArgs is overwritten on every call. Always returns true.
     */
    public boolean spawn(final int x, final int y, final int kind, final int type, final int spawnIndex, final boolean reloadSprite) {
        this.waitTicks = 0;
        Game.spawnArgs[0] = x;
        Game.spawnArgs[1] = y;
        Game.spawnArgs[2] = kind;
        Game.spawnArgs[3] = type;
        Game.spawnArgs[4] = spawnIndex;
        this.init(Game.spawnArgs);
        // The variant is read before any reload and is used only when reloadSprite is true.
        final short variant = Game.spriteIndex[this.spriteSet * 2 + 1];
        // Loads the resource and variant of spriteSet into its cache slot. Without reloadSprite the
        // slot already filled is used.
        if(reloadSprite) {
            final short resId = Game.spriteIndex[this.spriteSet * 2 + 0];
            Game.spriteSlots[this.spriteSet] = GameUi.loadCached(resId, variant, 3);
        }
        // The sheet in spriteSlots[spriteSet] must be filled before chooseNextState, which may set
        // an animation on it.
        Game.setSprite(this.kind, this.actorSlot, Game.spriteSlots[this.spriteSet]);
        // chooseNextState sets the first state, the grid occupancy and the screen position.
        this.chooseNextState();
        return true;
    }

    public void die() {
        if((this.renderFlags & 0x400) == 0x0) {
            // spawnId is -1 when the spawn index is -1, so the 0x400 check is what keeps the
            // spawnFlags index valid.
            Game.spawnFlags[this.spawnId] |= 0x10;
        }
        // Frees the grid cell that chooseNextState or moveAway marked as occupied.
        if((this.contactFlags & 0x10) != 0x0) {
            GameUi.setCellFlag(0, GameUi.snapToGridX(0, this.mapX), GameUi.snapToGridY(0, this.mapY), (byte) 0);
        }
        // The extra 1280 of lift is spent by applyGravity in state 20; taking 140 per call, jumpY
        // keeps rising for nine calls before it falls.
        this.jumpSpeed += 1280;
        this.contactFlags &= 0xFFFFFFC0;
        // The sideways push is the bounce cap of 2560, positive when the player's facing is 1 and
        // negative otherwise.
        this.momentumX = ((Game.player.facing == 1) ? 2560 : -2560);
        // The HUD display is cleared when this monster is the one it shows, judged by its maxHp
        // being at least the shown value.
        if(this.maxHp >= Game.hudValues[3]) {
            Game.hudValues[3] = 0;
        }
        // The dead bit makes updateAi skip stun, airborne and knockback handling, and makes
        // chooseNextState call die again.
        this.renderFlags |= 0x40000;
        this.stepCount = 0;
        Game.gameFlags |= 0x4000000;
        // State 20 runs the death handling on the next updateAi tick; refreshFrame shows animation
        // slot 7 and hides the overlay.
        this.state = 20;
        this.refreshFrame();
    }

    public boolean takeHit(final int hitX, final int hitY, final int damage, final boolean knockback, final int effectType, final int strength, final int defence) {
        final int roll = Device.random.nextInt() & 0xFF;
        // maxHp == -1 (kind 2) makes the monster immune. This return comes before any effect or
        // count is made.
        if(this.maxHp == -1) {
            return false;
        }
        // Centre of the body box boxes[0..3], used to place the hit particle.
        final int centerX = this.boxes[0] + this.boxes[2] >> 1;
        final int centerY = this.boxes[1] + this.boxes[3] >> 1;
        Game.spawnParticle(counter, mapX + centerX + swayX >> 8, mapY + centerY + jumpY - 8192 >> 8, effectType, maxX >> 2, maxY >> 2, 0);
        // With saveState[27] low byte equal to 0xC7, or typeFlags 0x800000, no damage is taken and
        // only saveState[30] is counted.
        if((Game.saveState[27] & 0xFF) != 0xC7 && (this.typeFlags & 0x800000) == 0x0) {
            this.hitPoints -= damage;
        }
        else {
            ++Game.saveState[30];
        }
        // hitPoints is kept within 0..maxHp, so a negative amount can raise it up to maxHp but no
        // further.
        if(this.hitPoints < 0) {
            this.hitPoints = 0;
        }
        else if(this.hitPoints > this.maxHp) {
            this.hitPoints = this.maxHp;
        }
        // The HUD takes this monster when its maxHp is at least the one shown, so a tie also
        // replaces it; hitFlags 0x4 keeps a monster off the HUD.
        if(this.maxHp >= Game.hudValues[3] && (this.hitFlags & 0x4) == 0x0) {
            Game.gameFlags |= 0x2;
            Game.hudValues[0] = (short)this.actorSlot;
            Game.hudValues[1] = (short)this.animBase;
            Game.hudValues[2] = (short)this.hitPoints;
            Game.hudValues[3] = (short)this.maxHp;
        }
        if(damage > 0) {
            ++Game.saveState[30];
        }
        // Reaching zero hit points sends the monster to die before any knockback is applied.
        if(this.hitPoints <= 0) {
            this.die();
        }
        else if((this.typeFlags & 0x10000) != 0x0) {
            // State & 0xC is zero for states 1, 2 and 3, so a monster already sliding in state 12
            // (0b1100) does not start another slide.
            if((this.state & 0xC) == 0x0) {
                this.moveAway(Game.player.facing);
            }
        }
        else if(knockback && (this.typeFlags & 0x8) != 0x0 && (this.renderFlags & 0x20) == 0x0) {
            this.renderFlags |= 0x20;
            if(Game.player.facing == 3) {
                // Facing 3 pushes toward smaller x; any other facing pushes toward larger x.
                this.momentumX -= 1280;
            }
            else {
                this.momentumX += 1280;
            }
        }
        return true;
    }

    public void moveAway(final int facing) {
        this.momentumY = 0;
        this.momentumX = 0;
        // The slide distance is one cell width, layerData[6] in pixels converted to 1/256 units,
        // and it is only along x.
        if(facing == 3) {
            this.momentumX = -(GameUi.layerData[6] << 8);
        }
        else {
            this.momentumX = GameUi.layerData[6] << 8;
        }
        // The slide starts only when the target cell flag is 0; the occupancy flag is then moved
        // from the current cell to the target cell.
        if(GameUi.getCellFlag(0, this.mapX + this.momentumX, this.mapY + this.momentumY) == 0) {
            final int cellX = GameUi.snapToGridX(0, this.mapX);
            final int cellY = GameUi.snapToGridY(0, this.mapY);
            GameUi.setCellFlag(0, cellX, cellY, (byte) 0);
            GameUi.setCellFlag(0, cellX + this.momentumX, cellY + this.momentumY, (byte) 1);
            this.state = 12;
            this.stepCount = 4;
            // State 12 covers the cell in four equal steps; a 16-pixel cell gives momentum 4096
            // and steps of 1024.
            this.momentumX >>= 2;
            this.momentumY >>= 2;
        }
        // When the target cell is taken the state is unchanged, and only the frame is refreshed.
        this.refreshFrame();
    }

    public void flyToPlayer() {
        this.contactFlags &= 0xFFFFFFC0;
        // State 10 starts at 1536 and updateAi adds 256 each tick before steering, so the first
        // steering call gets 1792.
        this.moveSpeedX = 1536;
        this.state = 10;
    }

    public int updateAi() {
        // One roll per tick is shared by chooseAction, spawnChildren and the state cases below.
        final int roll = Device.random.nextInt() & 0xFF;
        // Inactive actors (0x10 clear) and actors with 0x2 set are not updated at all.
        if((this.renderFlags & 0x10) == 0x0 || (this.renderFlags & 0x2) != 0x0) {
            return 0;
        }
        // Types with typeFlags 0x1000000 deal hit type 5 on each frame whose frameInfo has bit
        // 0x4.
        if((this.typeFlags & 0x1000000) != 0x0 && (this.frameInfo & 0x4) != 0x0) {
            this.applyHit(5);
        }
        // The shake fires on the frame whose tick matches bits 16 to 23 of frameDuration.
        if((this.typeFlags & 0x2) != 0x0 && ((this.frameDuration >> 16) & 0xFF) == this.frameTick) {
            Game.startShake(true, true, 4);
        }
        // hitFlags 0x1 deals hit type 6 every tick, and each tick the flag can be dropped when
        // randomInt returns 0.
        if((this.hitFlags & 0x1) != 0x0) {
            this.applyHit(6);
        }
        if((this.hitFlags & 0x1) != 0x0 && GameUi.randomInt(0, 256) == 0) {
            this.hitFlags &= 0xFFFFFFFE;
        }
        if((this.hitFlags & 0x400) != 0x0 && this.waitTicks > 2) {
            this.waitTicks = 2;
        }
        // When the animation ends, a type with typeFlags 0x100000 turns into the entityDefs[10]
        // type. Failing that it becomes a state-8 sprite, or it is removed.
        if((this.typeFlags & 0x100000) != 0x0 && (this.flags & 0x1) != 0x0) {
            if((this.renderFlags & 0x400) == 0x0) {
                Game.spawnFlags[this.spawnId] |= 0x10;
            }
            this.waitTicks = 0;
            if(Game.entityDefs[this.typeId * 13 + 10] != -1) {
                this.spawn(this.mapX, this.mapY, 1, Game.entityDefs[this.typeId * 13 + 10], this.spawnIndex, false);
            }
            else if((this.typeFlags & 0x200000) != 0x0) {
                this.spawnAt(14, this.mapX, this.mapY, -1, 0, 0);
            }
            else {
                this.remove(false, false);
            }
        }
        // Stun, airborne and knockback handling run only for monsters not marked dead.
        if((this.renderFlags & 0x40000) == 0x0) {
            if((this.typeFlags & 0x10000) == 0x0) {
                // While airborne (either 0x400000 or 0x200000), the monster shows the slot-2
                // animation in state 3 if the type has one.
                if(((this.renderFlags & 0x400000) != 0x0 || (this.renderFlags & 0x200000) != 0x0) && Game.animTable[this.animBase + 2] != -1 && this.state != 3) {
                    this.state = 3;
                    this.refreshFrame();
                    this.renderFlags |= 0x4;
                }
                if((this.renderFlags & 0x400000) != 0x0) {
                    if(!this.applyGravity()) {
                        return 0;
                    }
                    this.applyHit(6);
                    // On landing, the speed is reversed and cut to a quarter, so landing at -2048
                    // bounces back up at 512; the second phase then runs under 0x200000.
                    this.jumpSpeed = -this.jumpSpeed >> 2;
                    this.renderFlags |= 0x200000;
                    this.renderFlags &= 0xFFBFFFFF;
                }
                else if((this.renderFlags & 0x200000) != 0x0) {
                    // The second landing ends the airborne phase; while still in the air, types
                    // without 0x10000000 sway and stop here.
                    if(this.applyGravity()) {
                        this.renderFlags &= 0xFFDFFFFF;
                    }
                    else if((this.typeFlags & 0x10000000) == 0x0) {
                        this.toggleSway();
                        this.renderFlags |= 0x4;
                        return 0;
                    }
                }
                else if(this.waitTicks > 0) {
                    // Stun is capped at 24 ticks; the slot-2 animation plays unless the monster is
                    // in state 22.
                    if(this.waitTicks > 24) {
                        this.waitTicks = 24;
                    }
                    if(Game.animTable[this.animBase + 2] != -1 && this.state != 3 && this.state != 22) {
                        this.state = 3;
                        this.refreshFrame();
                    }
                    if((this.typeFlags & 0x10000000) == 0x0) {
                        this.toggleSway();
                        this.renderFlags |= 0x4;
                    }
                    // The stun does not count down in state 13, so a stunned monster in that state
                    // stays stunned until it leaves it.
                    if(this.state != 13) {
                        --this.waitTicks;
                        // When the stun ends, counter and the hold bit 0x4 are cleared.
                        if(this.waitTicks == 0) {
                            this.counter = 0;
                            this.renderFlags &= 0xFFFFFFFB;
                        }
                    }
                }
                else {
                    // With no stun, sway and counter are reset; a negative waitTicks counts up by
                    // one per tick toward zero.
                    this.swayX = 0;
                    this.counter = 0;
                    if(this.waitTicks < 0) {
                        ++this.waitTicks;
                        this.renderFlags &= 0xFFFFFFFB;
                    }
                }
                // The knockback bit 0x20 lets bounce move the monster until the momentum dies out,
                // and a new state is then picked.
                if((this.renderFlags & 0x20) != 0x0 && this.bounce()) {
                    this.renderFlags &= 0xFFFFFFDF;
                    this.chooseNextState();
                }
            }
        }
        switch(this.state) {
            case 13: {
                // Once counter reaches timer, die sets state 20 and the code falls through into
                // the state-18 case, where counter >= timer removes the monster in the same tick.
                if(this.counter >= this.timer) {
                    Game.clearEnemyBar(-1, this);
                    Game.gameFlags &= 0xFFFFFEFF;
                    // Releases the player hold (renderFlags 0x2) set when state 13 began, and
                    // clears global 0x100.
                    Game.player.renderFlags &= 0xFFFFFFFD;
                    this.die();
                }
                // falls through to the flashing state
            }
            case 18: {
                // Bit 0x1 flips every tick. With timer 6 and counter starting at 1, effects come
                // out for counters 1 to 5 and removal happens when counter reaches 6.
                this.renderFlags ^= 0x1;
                if(this.counter < this.timer) {
                    Game.emitEffect(this.mapX + (this.boxes[0] + this.boxes[2] >> 1), this.mapY + this.jumpY + (this.boxes[1] + this.boxes[3] >> 1), this.maxX, this.maxY, true, this.state == 13);
                }
                else {
                    Game.clearEnemyBar(-1, this);
                    this.remove(false, false);
                }
                ++this.counter;
                return 0;
            }
            case 19: {
                // Each tick subtracts a quarter of the offset from the grid cell; after four ticks
                // the snap removes any rounding left over.
                this.mapX -= this.moveSpeedX;
                this.mapY -= this.moveSpeedY;
                --this.stepCount;
                if(this.stepCount <= 0) {
                    this.mapX = GameUi.snapToGridX(0, this.mapX);
                    this.mapY = GameUi.snapToGridY(0, this.mapY);
                    this.chooseNextState();
                }
                break;
            }
            case 21: {
                // The monster waits until the stun is over; hitFlags 0x20 types then try an
                // action, and other types pick a new state.
                if(this.waitTicks == 0) {
                    this.swayX = 0;
                    if((this.hitFlags & 0x20) != 0x0) {
                        this.chooseAction(roll);
                        this.renderFlags &= 0xFFFFFFFB;
                    }
                    else {
                        this.chooseNextState();
                    }
                }
                return 0;
            }
            case 6: {
                if((this.typeFlags & 0x2) != 0x0) {
                    // Game.gameFlags bit 0x40000 records whether the attacker belongs to a
                    // typeFlags-0x2 type. The attack gate in state 1 reads it.
                    Game.gameFlags |= 0x40000;
                }
                else {
                    Game.gameFlags &= 0xFFFBFFFF;
                }
                // Bit 0x1 of flags marks the end of the animation: types with 0x40000000 are
                // removed, with 0x20000 set so chooseAction no longer offers spawning.
                if((this.flags & 0x1) != 0x0) {
                    if((this.typeFlags & 0x40000000) != 0x0) {
                        this.renderFlags |= 0x20000;
                        this.remove(false, false);
                    }
                    this.chooseNextState();
                    break;
                }
                // The children are spawned once, on the matching animation frame, and only when
                // not stunned unless the type ignores stun.
                if(((this.frameDuration >> 16) & 0xFF) == this.frameTick && (this.waitTicks == 0 || (this.typeFlags & 0x10000000) != 0x0)) {
                    this.spawnChildren(roll);
                }
                break;
            }
            case 20: {
                // The facing transform is taken from animTable at the pickDirection index, and the
                // hold bits 0x2 and 0x4 are cleared so the death animation plays.
                this.transform = (byte)Game.animTable[this.pickDirection()];
                this.waitTicks = 0;
                this.renderFlags &= 0xFFFFFFF9;
                if(Game.gameState != 9) {
                    // Experience equal to the type's entityDefs[6] is granted except when
                    // Game.gameState is 9.
                    Game.player.gainExperience(Game.entityDefs[this.typeId * 13 + 6]);
                }
                if((this.typeFlags & 0x2) != 0x0) {
                    // The first death of a typeFlags-0x2 type removes every other active kind-1, 10
                    // or 11 monster without hitFlags 0x40, holds the player, and flashes for 48
                    // ticks.
                    if((Game.gameFlags & 0x100) == 0x0) {
                        for(int k = 0; k < 12; ++k) {
                            final Monster other = (Monster)Game.actors[1 + k];
                            if(other != this && (other.renderFlags & 0x10) != 0x0 && (other.hitFlags & 0x40) == 0x0 && (other.kind == 1 || other.kind == 10 || other.kind == 11)) {
                                Game.clearEnemyBar(-1, null);
                                other.die();
                            }
                        }
                    }
                    Game.gameFlags |= 0x100;
                    Game.player.renderFlags |= 0x2;
                    this.contactFlags &= 0xFFFFFFC0;
                    this.state = 13;
                    this.stateTimer = 0;
                    this.counter = 1;
                    this.timer = 48;
                    this.renderFlags |= 0x4;
                    Game.dropPendingInput(0, 0);
                    return 0;
                }
                // Types with 0x40000, and monsters that die in the air, skip the slide and flash
                // for 6 ticks in state 18.
                if((this.typeFlags & 0x40000) != 0x0 || (this.renderFlags & 0x200000) != 0x0 || (this.renderFlags & 0x400000) != 0x0) {
                    this.state = 18;
                    this.stateTimer = 0;
                    this.counter = 1;
                    this.timer = 6;
                    this.renderFlags |= 0x4;
                    this.jumpSpeed = 2304;
                    return 0;
                }
                // Effects spawn every other frame at the boxes[12..13] anchor while the body
                // slides with the sideways momentum from die.
                if((GameUi.frameTick & 0x1) == 0x0) {
                    Game.spawnSprite(this.mapX + this.boxes[12], this.mapY + this.boxes[13] + this.jumpY, 4, 1028, 1, this.transform, false);
                }
                this.bounce();
                this.momentumY = 0;
                Game.clearEnemyBar(-1, this);
                // On landing the monster is removed with a puff and may drop an item.
                if(this.applyGravity()) {
                    this.remove(true, true);
                }
                return 0;
            }
            case 12: {
                // Only x moves; moveAway sets momentumY to zero and has already moved the cell
                // flag to the target cell.
                this.mapX += this.momentumX;
                --this.stepCount;
                if(this.stepCount <= 0) {
                    this.stepCount = 0;
                    this.momentumY = 0;
                    this.momentumX = 0;
                    this.chooseNextState();
                }
                // Depth follows mapY so the sliding monster keeps its draw order.
                this.depth = GameUi.toLocalY(0, this.mapY >> 8);
                return 0;
            }
            case 10: {
                final int targetX = Game.player.mapX;
                final int targetY = Game.player.mapY - 6144;
                this.moveSpeedX += 256;
                this.steerTowards(targetX, targetY, this.moveSpeedX);
                // State 10 ends once the sprite rises to 24 pixels above the player. This also
                // releases the dropItem lock.
                if(this.mapY <= targetY) {
                    Game.gameFlags &= 0xFF7FFFFF;
                    this.clearFlags();
                }
                // The flying pickup uses a fixed draw depth of 1028 instead of one taken from its
                // y.
                this.depth = 1028;
                return 0;
            }
            case 7: {
                // Effects made with kind 4 (state 7) are only deactivated when their animation
                // ends, without remove, so no spawn is marked used.
                if((this.flags & 0x1) != 0x0) {
                    this.clearFlags();
                }
                return 0;
            }
            case 8: {
                if((this.flags & 0x1) != 0x0) {
                    // Other effects (state 8) go through remove, which also marks the spawn used
                    // unless bit 0x400 is set.
                    this.remove(false, false);
                }
                break;
            }
            case 4: {
                // Melee state: hitFlags 0x40 types hit every tick, and the state ends with the
                // animation unless the type has 0x40000000.
                if((this.hitFlags & 0x40) != 0x0) {
                    this.applyHit(6);
                }
                if((this.flags & 0x1) != 0x0 && (this.typeFlags & 0x40000000) == 0x0) {
                    this.chooseNextState();
                }
                break;
            }
            case 3:
            case 22: {
                // States 3 and 22 hold until the stun has counted down.
                if(this.waitTicks <= 0) {
                    this.chooseNextState();
                }
                break;
            }
            default:
                break;
        }
        // A kind-3 item whose animation has ended steps back one frame when its frame-count byte
        // data[animOffset + 1] is above 1, unless typeFlags 0x8000 is set.
        if(this.kind == 3 && (this.flags & 0x1) != 0x0 && (this.typeFlags & 0x8000) == 0x0 && (this.data[this.animOffset + 1] & 0xFF) > 1) {
            this.loadFrame(this.frameIndex - 1);
        }
        if(this.state != 4 && (this.kind == 1 || this.kind == 2)) {
            Monster nearest = null;
            // Clears 0x100 (sighted), 0x200 (attack allowed) and 0x800000 (in reach), so these
            // bits reflect only the current tick.
            this.renderFlags &= 0xFF7FFCFF;
            // Types with hitFlags 0x40 or 0x1 look for other monsters first, within entityDefs[2]
            // pixels.
            if((this.hitFlags & 0x40) != 0x0 || (this.hitFlags & 0x1) != 0x0) {
                final short sightRadius = Game.entityDefs[this.typeId * 13 + 2];
                // Distances are squared pixels and compared strictly: a radius of 40 gives 1600,
                // so a monster 30 across and 20 down (1300) can be picked.
                int bestDist = sightRadius * sightRadius;
                for(int k = 0; k < 12; ++k) {
                    final Monster other = (Monster)Game.actors[1 + k];
                    // Only active kind-1 monsters can be picked: ones that are not airborne or
                    // dead, and have neither hitFlags 0x40 nor typeFlags 0x10.
                    if(other != this && (other.renderFlags & 0x10) != 0x0 && other.kind == 1 && (other.hitFlags & 0x40) == 0x0 && (other.renderFlags & 0x200000) == 0x0 && (other.renderFlags & 0x400000) == 0x0 && (other.renderFlags & 0x40000) == 0x0 && (other.typeFlags & 0x10) == 0x0) {
                        final int distX = Math.abs((this.mapX >> 8) - (other.mapX >> 8));
                        final int distY = Math.abs((this.mapY >> 8) - (other.mapY >> 8));
                        final int dist = distX * distX + distY * distY;
                        if(dist < sightRadius * sightRadius && dist < bestDist) {
                            bestDist = dist;
                            nearest = other;
                        }
                    }
                }
                if(nearest != null) {
                    // The monster turns toward the chosen target, and the overlay copies its
                    // transform.
                    this.setTransform(this.dirBit, (byte)Game.animTable[this.stateIndex + this.directionTo(nearest.mapX, nearest.mapY)]);
                    if(this.overlayAnim != -1 && Game.entityDefs[this.typeId * 13 + 9] != -1) {
                        this.overlay.setTransform(this.dirBit, (byte)this.transform);
                        this.overlay.setAnimation(Game.animTable[this.overlayAnim + 9]);
                    }
                    this.renderFlags |= 0x100;
                    // The target is in reach when its box boxes[0..3] overlaps this monster's
                    // reach box boxes[4..7].
                    if(nearest.mapX + nearest.boxes[2] >= this.mapX + this.boxes[4] && nearest.mapY + nearest.boxes[3] >= this.mapY + this.boxes[5] && nearest.mapX + nearest.boxes[0] <= this.mapX + this.boxes[6] && nearest.mapY + nearest.boxes[1] <= this.mapY + this.boxes[7]) {
                        this.renderFlags |= 0x800000;
                        this.renderFlags |= 0x200;
                    }
                }
            }
            // The player is checked when a hostile type finds no other monster, and always for
            // ordinary types.
            if((((this.hitFlags & 0x40) != 0x0 || (this.hitFlags & 0x1) != 0x0) && nearest == null) || ((this.hitFlags & 0x40) == 0x0 && (this.hitFlags & 0x1) == 0x0)) {
                final int playerDistX = Math.abs((this.mapX >> 8) - (Game.player.mapX >> 8));
                final int playerDistY = Math.abs((this.mapY >> 8) - (Game.player.mapY >> 8));
                final int playerDist = playerDistX * playerDistX + playerDistY * playerDistY;
                final short sightRadius = Game.entityDefs[this.typeId * 13 + 2];
                if(playerDist < sightRadius * sightRadius) {
                    this.renderFlags |= 0x100;
                    // The monster does not turn toward the player while attacking (states 4 and 6)
                    // or in state 22.
                    if(this.state != 4 && this.state != 6 && this.state != 22) {
                        this.setTransform(this.dirBit, (byte)Game.animTable[this.stateIndex + this.directionTo(Game.player.mapX, Game.player.mapY)]);
                    }
                    if(this.overlayAnim != -1 && Game.entityDefs[this.typeId * 13 + 9] != -1) {
                        this.overlay.setTransform(this.dirBit, (byte)this.transform);
                        this.overlay.setAnimation(Game.animTable[this.overlayAnim + 9]);
                    }
                    // An empty reach box (boxes[4] == boxes[6]) falls back to the radius
                    // entityDefs[3].
                    if(this.boxes[4] != this.boxes[6]) {
                        if(Game.player.mapX + Game.player.boxes[2] >= this.mapX + this.boxes[4] && Game.player.mapY + Game.player.boxes[3] >= this.mapY + this.boxes[5] && Game.player.mapX + Game.player.boxes[0] <= this.mapX + this.boxes[6] && Game.player.mapY + Game.player.boxes[1] <= this.mapY + this.boxes[7]) {
                            this.renderFlags |= 0x800000;
                            // Ordinary types may attack the player in reach; types with hitFlags
                            // 0x40 or 0x1 pick a new state instead, except while sliding in state
                            // 19.
                            if((this.hitFlags & 0x40) == 0x0 && (this.hitFlags & 0x1) == 0x0) {
                                this.renderFlags |= 0x200;
                            }
                            else if(this.state != 19) {
                                this.chooseNextState();
                            }
                        }
                    }
                    else {
                        final short reachRadius = Game.entityDefs[this.typeId * 13 + 3];
                        if(playerDist < reachRadius * reachRadius) {
                            this.renderFlags |= 0x800000;
                            if((this.hitFlags & 0x40) == 0x0 && (this.hitFlags & 0x1) == 0x0) {
                                this.renderFlags |= 0x200;
                            }
                            else {
                                this.chooseNextState();
                            }
                        }
                    }
                }
            }
            // 0x40 is set on first sighting and is never cleared here. Only init or spawnAt
            // reassign renderFlags.
            if((this.renderFlags & 0x100) != 0x0 && (this.renderFlags & 0x40) == 0x0) {
                this.renderFlags |= 0x40;
                this.refreshFrame();
            }
            // attackTimer is the attack cooldown. chooseAction and spawnChildren set it back to
            // 16 * entityDefs[7].
            if(this.attackTimer < 0) {
                this.attackTimer = 0;
            }
            // Idle state: the cooldown and the idle timer both count down each tick.
            if(this.state == 1) {
                --this.attackTimer;
                --this.stateTimer;
                if(this.stateTimer <= 0) {
                    // Ending the idle with nothing in reach sets 0x8000, so chooseNextState makes
                    // the monster walk next; with a target in reach it idles again.
                    if((this.renderFlags & 0x800000) == 0x0) {
                        this.renderFlags |= 0x8000;
                    }
                    this.chooseNextState();
                }
                else if(this.attackTimer <= 0 && (this.renderFlags & 0x200) != 0x0) {
                    // Under global 0x400, a typeFlags-0x8000000 type attacks only when this is
                    // allowed. For typeFlags-0x2 types, that means no other is attacking and no
                    // actors are counted. For other types, a typeFlags-0x2 attack must already be
                    // under way.
                    if((Game.gameFlags & 0x400) != 0x0) {
                        if((this.typeFlags & 0x8000000) == 0x0) {
                            this.chooseAction(roll);
                        }
                        else if(((this.typeFlags & 0x2) != 0x0 && (Game.gameFlags & 0x40000) == 0x0 && Game.countSpawnedMonsters() == 0) || ((this.typeFlags & 0x2) == 0x0 && (Game.gameFlags & 0x40000) != 0x0)) {
                            this.chooseAction(roll);
                        }
                    }
                    else {
                        this.chooseAction(roll);
                    }
                }
            }
            else if(this.state == 2 && (this.renderFlags & 0x20) == 0x0) {
                int stepX = 0;
                int stepY = 0;
                if(this.waitTicks > 0) {
                    this.moveSpeedY = 0;
                    this.moveSpeedX = 0;
                }
                else {
                    // The walking speed is recomputed every tick from entityDefs[4]. This
                    // overrides the speed set by chooseNextState. While waitTicks > 0 the monster
                    // stands still.
                    this.moveSpeedX = this.moveSpeedY = Game.entityDefs[this.typeId * 13 + 4] << 8;
                }
                // chooseSteer sets a single dirBit, so each step moves along one axis.
                if((this.dirBit & 0x1) != 0x0) {
                    stepY = -this.moveSpeedY;
                }
                else if((this.dirBit & 0x4) != 0x0) {
                    stepY = this.moveSpeedY;
                }
                if((this.dirBit & 0x8) != 0x0) {
                    stepX = -this.moveSpeedX;
                }
                else if((this.dirBit & 0x2) != 0x0) {
                    stepX = this.moveSpeedX;
                }
                // The budget is one cell height and shrinks by the speed each tick. With a
                // 16-pixel cell (4096) and speed 256, the monster makes 16 moves and then snaps to
                // the grid on the 17th tick.
                this.moveBudget -= this.moveSpeedX;
                if(this.moveBudget >= 0) {
                    this.mapX += stepX;
                    this.mapY += stepY;
                    // Moves are clamped to the layer size in layerData[4] and [5], given in
                    // pixels.
                    if(this.mapX < 0) {
                        this.mapX = 0;
                    }
                    else if(this.mapX > GameUi.layerData[4] << 8) {
                        this.mapX = GameUi.layerData[4] << 8;
                    }
                    if(this.mapY < 0) {
                        this.mapY = 0;
                    }
                    else if(this.mapY > GameUi.layerData[5] << 8) {
                        this.mapY = GameUi.layerData[5] << 8;
                    }
                }
                else {
                    // At the cell boundary the monster snaps to the grid, then tries to attack if
                    // allowed, or picks a new state if something is in reach.
                    this.mapX = GameUi.snapToGridX(0, this.mapX);
                    this.mapY = GameUi.snapToGridY(0, this.mapY);
                    this.moveBudget = 0;
                    if((this.renderFlags & 0x200) != 0x0) {
                        if(!this.chooseAction(roll)) {
                            this.chooseNextState();
                        }
                    }
                    else if((this.renderFlags & 0x800000) != 0x0) {
                        this.chooseNextState();
                    }
                    // A monster that has not seen the player counts down its walking legs and then
                    // idles in state 1 for up to 16 ticks.
                    if((this.renderFlags & 0x40) == 0x0) {
                        --this.stepCount;
                        if(this.stepCount <= 0) {
                            this.stepCount = GameUi.randomInt(2, 6);
                            this.stateTimer = GameUi.randomInt(0, 16);
                            this.state = 1;
                        }
                    }
                    if(this.state == 2) {
                        // A monster still walking steers again, using the turnOrder row of its
                        // current direction.
                        this.chooseSteer(this.direction * 4, roll, this.direction);
                    }
                }
                this.refreshFrame();
            }
        }
        // Depth is refreshed on every path that reaches the end of the tick.
        this.updateDepth();
        return 0;
    }
    
    public boolean chooseAction(final int roll) {
        boolean chosen = false;
        int optionCount = 0;
        int shift = 0;
        int options = 0;
        // isLevelReady is read once and used only by the spawn option.
        final boolean ready = Game.isLevelReady();
        // Option 2 needs typeFlags bit 0x10 or 0x20, room in the actor count, a ready level, and
        // 0x20000 clear.
        if ((this.typeFlags & 0x30) != 0x0 && Game.countSpawnedMonsters() + (((this.typeFlags & 0x20) != 0x0) ? 3 : 1) < 3 && ready && (this.renderFlags & 0x20000) == 0x0) {
            options = 2 << shift;
            shift += 8;
            optionCount += 1;
        }
        if ((this.typeFlags & 0x200) != 0x0) {
            options |= 1 << shift;
            ++optionCount;
        }
        if (optionCount > 0) {
            // Each option is one byte of options, and roll % optionCount picks a byte. With both
            // options, options is 0x102: an even roll gives 2 (state 6) and an odd roll gives 1
            // (state 4). The state only changes if animTable has a frame for it; otherwise nothing
            // is chosen and false is returned.
            switch ((options >> (roll % optionCount << 3)) & 0xFF) {
                case 1: {
                    if (Game.animTable[this.animBase + 5] != -1) {
                        this.state = 4;
                        chosen = true;
                    }
                    break;
                }
                case 2: {
                    if (Game.animTable[this.animBase + 6] != -1) {
                        this.state = 6;
                        chosen = true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (chosen) {
            // Bit 0x1000000 marks that an action was chosen; paint clears it after the next draw.
            this.renderFlags |= 0x1000000;
            this.refreshFrame();
            // The cooldown is reset only when an action is chosen.
            this.attackTimer = 16 * Game.entityDefs[this.typeId * 13 + 7];
        }
        return chosen;
    }
    
    public void spawnChildren(final int roll) {
        // Spawning needs a child type in entityDefs[10] and fewer than 6 monsters counted by
        // Game.countSpawnedMonsters.
        final short childType = Game.entityDefs[this.typeId * 13 + 10];
        if (childType != -1 && Game.countSpawnedMonsters() < 6) {
            int offsetX;
            int offsetY;
            if ((this.typeFlags & 0x2) == 0x0) {
                // The offset comes from entityDefs[11] and [12] in pixels and is measured from the
                // body-box centre; with entityDefs[11] = 8 and a box from -2048 to 2048, offsetX
                // is 2048, or -2048 when mirrored.
                final int baseOffsetX = Game.entityDefs[this.typeId * 13 + 11] << 8;
                final int baseOffsetY = Game.entityDefs[this.typeId * 13 + 12] << 8;
                int facingOffsetX = baseOffsetX;
                // The offset is mirrored when transform bit 0x2 is set. Cooldown-0x2 types use the
                // boxes[12..13] anchor instead.
                if ((this.transform & 0x2) != 0x0) {
                    facingOffsetX = -facingOffsetX;
                }
                offsetX = facingOffsetX + (this.boxes[0] + this.boxes[2] >> 1);
                offsetY = baseOffsetY + (this.boxes[1] + this.boxes[3] >> 1);
            }
            else {
                offsetX = this.boxes[12];
                offsetY = this.boxes[13];
            }
            int spawnX = offsetX + this.mapX;
            final int spawnY = offsetY + this.mapY;
            // Only x is clamped to the layer width; y is used as computed.
            if (spawnX < 0) {
                spawnX = 0;
            }
            else if (spawnX >= GameUi.layerData[4] << 8) {
                spawnX = GameUi.layerData[4] - 1 << 8;
            }
            // Up to 3 children are spawned. Spawning stops when spawnSprite returns -1, or after
            // one for typeFlags-0x10 types.
            for (int i = 0; i < 3; ++i) {
                if (Game.spawnSprite(spawnX, spawnY, 1, -1, childType, -1, false) == -1) {
                    break;
                }
                if ((this.typeFlags & 0x10) != 0x0) {
                    break;
                }
            }
        }
        // The cooldown is reset even when no child was spawned.
        this.attackTimer = 16 * Game.entityDefs[this.typeId * 13 + 7];
    }
    
    public int pickDirection() {
        int facing;
        // Types with typeFlags 0x20000000 always face direction 1.
        if ((this.typeFlags & 0x20000000) != 0x0) {
            facing = 1;
        }
        else if ((this.renderFlags & 0x40) != 0x0 && (this.typeFlags & 0x2000) == 0x0 && (this.typeFlags & 0x20000000) == 0x0 && this.state != 20) {
            // Once the player has been seen (0x40), the monster faces the player unless its type
            // has 0x2000 or it is dying.
            facing = this.directionTo(Game.player.mapX, Game.player.mapY);
        }
        else {
            facing = this.direction;
        }
        return facing;
    }
    
    /**
     * Returns 0 for a point with smaller y, 2 for larger y, 3 for smaller x and 1 for larger x.
     * Ties and the monster's own position give a horizontal result. Always 1 with typeFlags
     * 0x20000000.
     */
    public int directionTo(final int x, final int y) {
        final int dx = this.mapX - x;
        final int dy = this.mapY - y;
        if ((this.typeFlags & 0x20000000) == 0x0) {
            // For example, a monster at (0, 0) and a point at (512, -256) give dx -512 and dy 256;
            // x dominates and dx is negative, so the result is 1.
            if (Math.abs(dx) < Math.abs(dy)) {
                if (dy > 0) {
                    return 0;
                }
                else {
                    return 2;
                }
            }
            else if (dx > 0) {
                return 3;
            }
            else {
                return 1;
            }
        }
        return 1;
    }
    
    public void refreshFrame() {
        final short overlayBase = Game.entityDefs[this.typeId * 13 + 9];
        int slot;
        // Maps the state to an animation slot in the animBase row: idle 0, walk or slide 1, stun
        // or slide 2, melee 5, action 6, death 7 and state 21 slot 4.
        switch (this.state) {
            default: {
                // The overlay row is 256 plus the overlay entry, or 264 while attacking; with no
                // overlay (entry -1) the value is unused because the drawing checks entityDefs[9].
                this.overlayAnim = 256 + overlayBase;
                slot = 0;
                break;
            }
            case 2:
            case 19: {
                slot = 1;
                this.overlayAnim = 256 + overlayBase;
                break;
            }
            case 3:
            case 12: {
                slot = 2;
                this.overlayAnim = 256 + overlayBase;
                break;
            }
            case 4: {
                this.overlayAnim = 264 + overlayBase;
                slot = 5;
                break;
            }
            case 20: {
                this.overlayAnim = -1;
                slot = 7;
                break;
            }
            case 21: {
                slot = 4;
                this.overlayAnim = 158 + overlayBase * 10;
                break;
            }
            case 6: {
                slot = 6;
                this.overlayAnim = 256 + overlayBase;
                break;
            }
        }
        // Facing is worked out before the frame test so a turn alone also restarts the animation.
        final int facing = this.pickDirection();
        short frame = Game.animTable[this.animBase + slot];
        if (frame == -1) {
            frame = Game.animTable[this.animBase];
        }
        // The current frame index is worked out from the byte offset: a header of 1 + 2*data[0]
        // bytes, then 4 bytes per frame. For example data[0]=3 and animOffset=15 give (15-7)>>2 =
        // 2. The frame is only reset when it or the facing changes, so repeated calls do not
        // restart the animation.
        if (this.animOffset - (1 + (this.data[0] << 1)) >> 2 != frame || this.transform != Game.animTable[this.stateIndex + facing]) {
            // The monster turns to the player unless it has hit flags or the player's animState
            // is 7.
            if ((this.hitFlags & 0x40) == 0x0 && (this.hitFlags & 0x1) == 0x0 && Game.player.animState != 7) {
                this.setTransform(this.dirBit, (byte)Game.animTable[this.stateIndex + this.directionTo(Game.player.mapX, Game.player.mapY)]);
            }
            // The overlay restarts together with the body so both stay in step.
            this.setAnimation(frame);
            if (this.overlayAnim != -1 && Game.entityDefs[this.typeId * 13 + 9] != -1) {
                this.overlay.setTransform(this.dirBit, (byte)this.transform);
                this.overlay.setAnimation(Game.animTable[this.overlayAnim + 9]);
            }
        }
    }
    
    public void chooseSteer(final int tableBase, final int seed, final int currentDirection) {
        // blockedDirs has bit 1 << dir set for each direction that is blocked.
        this.blockedDirs = GameUi.getBlockedDirections(0, this.mapX, this.mapY, false);
        this.renderFlags &= 0xFFFFFF7F;
        // Each new direction is given one cell height of travel before updateAi asks again.
        this.moveBudget = GameUi.layerData[7] << 8;
        int chosen = -1;
        // A monster that has not seen the player wanders; one that has seen the player chases.
        if ((this.renderFlags & 0x40) == 0x0) {
            final int remainder = seed % 6;
            int offset;
            // For example seed 12 gives remainder 0 and offset 1, so the row is tried as entries
            // 1, 2, 3, 0.
            if (remainder == 0) {
                offset = 1;
            }
            else {
                offset = 0;
            }
            // The four directions are tried in the order of one 4-entry row of turnOrder. On one
            // seed in six the order is rotated by one.
            final byte dir0 = Game.turnOrder[tableBase + (offset + 0) % 4];
            final byte dir1 = Game.turnOrder[tableBase + (offset + 1) % 4];
            final byte dir2 = Game.turnOrder[tableBase + (offset + 2) % 4];
            final byte dir3 = Game.turnOrder[tableBase + (offset + 3) % 4];
            if ((this.blockedDirs & 1 << dir0) == 0x0) {
                chosen = dir0;
            }
            else if ((this.blockedDirs & 1 << dir1) == 0x0) {
                chosen = dir1;
            }
            else if ((this.blockedDirs & 1 << dir2) == 0x0) {
                chosen = dir2;
            }
            else if ((this.blockedDirs & 1 << dir3) == 0x0) {
                chosen = dir3;
            }
        }
        else {
            // head for the centre of the player's cell
            final int cellX = (Game.player.mapX >> 8) / GameUi.layerData[6];
            final int cellY = (Game.player.mapY >> 8) / GameUi.layerData[7];
            final int centerX = (cellX * GameUi.layerData[6] + (GameUi.layerData[6] >> 1) << 8);
            final int centerY = (cellY * GameUi.layerData[7] + (GameUi.layerData[7] >> 1) << 8);
            final int distX = Math.abs(this.mapX - centerX);
            final int distY = Math.abs(this.mapY - centerY);
            // Within one cell of the player's cell centre on both axes no direction is chosen, so
            // the monster idles.
            if (distX < this.moveBudget && distY < this.moveBudget) {
                chosen = -1;
            }
            else {
                int firstAxis;
                int firstAxisBack;
                int secondAxis;
                int secondAxisBack;
                // When the x gap is larger and the seed is even, the horizontal move toward the
                // player is tried first; otherwise the vertical one is. The other axis comes next,
                // then the two moves away from the player.
                if (distX > distY && (seed & 0x1) == 0x0) {
                    if (this.mapY < Game.player.mapY) {
                        firstAxis = 2;
                        firstAxisBack = 0;
                    }
                    else {
                        firstAxis = 0;
                        firstAxisBack = 2;
                    }
                    if (this.mapX < Game.player.mapX) {
                        secondAxis = 1;
                        secondAxisBack = 3;
                    }
                    else {
                        secondAxis = 3;
                        secondAxisBack = 1;
                    }
                }
                else {
                    if (this.mapX < Game.player.mapX) {
                        firstAxis = 1;
                        firstAxisBack = 3;
                    }
                    else {
                        firstAxis = 3;
                        firstAxisBack = 1;
                    }
                    if (this.mapY < Game.player.mapY) {
                        secondAxis = 2;
                        secondAxisBack = 0;
                    }
                    else {
                        secondAxis = 0;
                        secondAxisBack = 2;
                    }
                }
                if ((this.blockedDirs & 1 << secondAxis) == 0x0) {
                    chosen = secondAxis;
                }
                else if ((this.blockedDirs & 1 << firstAxis) == 0x0) {
                    chosen = firstAxis;
                }
                else if ((this.blockedDirs & 1 << firstAxisBack) == 0x0) {
                    chosen = firstAxisBack;
                }
                else if ((this.blockedDirs & 1 << secondAxisBack) == 0x0) {
                    chosen = secondAxisBack;
                }
            }
        }
        // With every direction blocked, or the player reached, the monster idles in state 1 for
        // 10, 15 or 20 ticks, chosen by seed % 3, and marks 0x80.
        if (chosen == -1) {
            this.renderFlags |= 0x80;
            this.moveBudget = 0;
            this.heading = currentDirection;
            this.state = 1;
            this.stateTimer = 10 + 5 * (seed % 3);
        }
        else {
            this.direction = chosen;
            // dirBit holds one bit per direction: 1 up, 2 right, 4 down, 8 left. Walking in
            // updateAi reads these same bits.
            this.dirBit = (byte)(1 << chosen);
        }
    }
    
    public boolean bounce() {
        boolean stopped = false;
        // Both axes are capped at 2560 before the move is tried.
        if (this.momentumX >= 2560) {
            this.momentumX = 2560;
        }
        else if (this.momentumX <= -2560) {
            this.momentumX = -2560;
        }
        if (this.momentumY >= 2560) {
            this.momentumY = 2560;
        }
        else if (this.momentumY <= -2560) {
            this.momentumY = -2560;
        }
        int x = this.mapX;
        int y = this.mapY;
        x += this.momentumX;
        y += this.momentumY;
        // A blocked cell, or an x outside the range starting at layerData[10] with width
        // layerData[12], reverses the x momentum and cancels the x move; types with 0x10000000
        // ignore the range.
        if (this.momentumX != 0 && (GameUi.getCellFlag(0, x, y) != 0 || (x >> 8 <= GameUi.layerData[10] && (this.typeFlags & 0x10000000) == 0x0) || (x >> 8 >= GameUi.layerData[10] + GameUi.layerData[12] && (this.typeFlags & 0x10000000) == 0x0))) {
            x = this.mapX;
            this.momentumX = -this.momentumX;
        }
        // The y test uses the x already settled, and reverses on a blocked cell or outside 0 to
        // screenHeight unless the type has 0x10000000.
        if (this.momentumY != 0 && (GameUi.getCellFlag(0, x, y) != 0 || (y >= GameUi.screenHeight << 8 && (this.typeFlags & 0x10000000) == 0x0) || (y <= 0 && (this.typeFlags & 0x10000000) == 0x0))) {
            y = this.mapY;
            this.momentumY = -this.momentumY;
        }
        // After any reversal, the position is clamped inside the layer size from layerData[4] and
        // [5].
        if (x < 0) {
            x = 0;
        }
        else if (x >= GameUi.layerData[4] << 8) {
            x = GameUi.layerData[4] - 1 << 8;
        }
        if (y < 0) {
            y = 0;
        }
        else if (y >= GameUi.layerData[5] << 8) {
            y = GameUi.layerData[5] - 1 << 8;
        }
        this.mapX = x;
        this.mapY = y;
        // Friction works on x first and on y only once x is zero. From 2560 the values go 2048,
        // 1536, 1024, 512, 256, 0, and the sixth call returns true.
        if (this.momentumX != 0) {
            if (Math.abs(this.momentumX) <= 256) {
                stopped = true;
                this.momentumX = 0;
            }
            else if (Math.abs(this.momentumX) - 512 < 256) {
                this.momentumX = ((this.momentumX > 0) ? 256 : -256);
            }
            else {
                this.momentumX -= ((this.momentumX > 0) ? 512 : -512);
            }
        }
        else if (this.momentumY != 0) {
            if (Math.abs(this.momentumY) <= 256) {
                stopped = true;
                this.momentumY = 0;
            }
            else if (Math.abs(this.momentumY) - 512 < 256) {
                this.momentumY = ((this.momentumY > 0) ? 256 : -256);
            }
            else {
                this.momentumY -= ((this.momentumY > 0) ? 512 : -512);
            }
        }
        // Velocity records the momentum that is left after friction.
        this.velocityX = this.momentumX;
        this.velocityY = this.momentumY;
        return stopped;
    }
    
    public boolean steerTowards(final int targetX, final int targetY, final int speed) {
        boolean arrived = false;
        int x = this.mapX;
        int y = this.mapY;
        final int dx = targetX - x;
        final int dy = targetY - y;
        final int signX = (dx < 0) ? -1 : 1;
        final int signY = (dy < 0) ? -1 : 1;
        int distX = Math.abs(dx);
        int distY = Math.abs(dy);
        // Already at the target counts as arrived without moving.
        if (distX == 0 && distY == 0) {
            arrived = true;
        }
        else if (distX < 8) {
            final int step = Math.min(distY, speed >> 1);
            if (distY != 0) {
                y += step * signY;
            }
            this.velocityY = step * signY;
        }
        else if (distY < 8) {
            final int step = Math.min(distX, speed >> 1);
            if (distX != 0) {
                x += step * signX;
            }
            this.velocityX = step * signX;
        }
        else {
            // step along a line towards the target, one 256-unit step per budget point
            int nextX = this.mapX;
            int nextY = this.mapY;
            final int stepX = (x > targetX) ? -256 : 256;
            final int stepY = (y > targetY) ? -256 : 256;
            // One budget point is spent per 256-unit step, and a step that also moves on the minor
            // axis costs two; a speed of 1792 gives 7 points.
            int budget = speed >> 8;
            if (distX >= distY) {
                final int straightDelta = distY << 1;
                final int diagonalDelta = straightDelta - (distX << 1);
                int error = straightDelta - distX;
                while (distX >= 0 && budget > 0) {
                    // x and y take the value the next point had at the start of each pass, and
                    // nextX/nextY then move one step on.
                    x = nextX;
                    y = nextY;
                    nextX += stepX;
                    --budget;
                    if (error > 0) {
                        nextY += stepY;
                        --budget;
                        error += diagonalDelta;
                    }
                    else {
                        error += straightDelta;
                    }
                    --distX;
                }
                // Once the major axis reaches or passes the target, the minor axis is set onto the
                // target and the call reports arrival.
                if (stepX > 0) {
                    if (x >= targetX) {
                        arrived = true;
                        y = targetY;
                    }
                }
                else if (x <= targetX) {
                    arrived = true;
                    y = targetY;
                }
            }
            else {
                final int straightDelta = distX << 1;
                final int diagonalDelta = straightDelta - (distY << 1);
                int error = straightDelta - distY;
                while (distY >= 0 && budget > 0) {
                    x = nextX;
                    y = nextY;
                    nextY += stepY;
                    --budget;
                    if (error > 0) {
                        nextX += stepX;
                        --budget;
                        error += diagonalDelta;
                    }
                    else {
                        error += straightDelta;
                    }
                    --distY;
                }
                if (stepY > 0) {
                    if (y >= targetY) {
                        arrived = true;
                        x = targetX;
                    }
                }
                else if (y <= targetY) {
                    arrived = true;
                    x = targetX;
                }
            }
        }
        // Touching or passing any layer edge also reports arrival, and the position is stored as
        // reached.
        if (x <= 0) {
            arrived = true;
        }
        else if (x >= GameUi.layerData[4] << 8) {
            arrived = true;
        }
        if (y <= 0) {
            arrived = true;
        }
        else if (y >= GameUi.layerData[5] << 8) {
            arrived = true;
        }
        this.mapX = x;
        this.mapY = y;
        this.updateDepth();
        return arrived;
    }
    
    public int updateDepth() {
        // Depth is the local screen y of the pixel row of mapY.
        this.depth = GameUi.toLocalY(0, this.mapY >> 8);
        return this.depth;
    }

    
    public void paint(final Graphics g) {
        final boolean showShadow = (this.typeFlags & 0x20000) != 0x0;
        // Inactive actors are not drawn.
        if ((this.renderFlags & 0x10) == 0x0) {
            return;
        }
        // The shadow is drawn 12 pixels left and 2 pixels up.
        if (showShadow || this.waitTicks > 0) {
            final int shadowX = GameUi.offsetX + (this.posX >> 8) - 12;
            final int shadowY = GameUi.offsetY + (this.posY >> 8) - 2;
            g.drawImage(Game.images[0].images[0], shadowX + Game.originX, shadowY + Game.originY, Graphics.TOP | Graphics.LEFT);
        }
        // The overlay anchor boxes[12..13] is read before super.paint, which may change the boxes.
        final int overlayX = this.boxes[12];
        final int overlayY = this.boxes[13];
        super.paint(g);
        // Types with hitFlags 0x1 get an extra marker above the body, frame 328 from the sheet in
        // spriteSlots[1], switching on every other frame.
        if ((this.hitFlags & 0x1) != 0x0) {
            GameUi.drawSpriteFrame(g, Game.originX + GameUi.toLocalX(0, this.mapX >> 8), Game.originY + GameUi.toLocalY(0, this.mapY + this.jumpY >> 8) - this.maxY, 328, GameUi.frameTick & 0x1, -1, true, 0, (byte[])GameUi.getCached(Game.spriteSlots[1]));
        }
        // The overlay is drawn only for kind 1, and not after dropItem has used it.
        if (this.kind == 1 && Game.entityDefs[this.typeId * 13 + 9] != -1 && this.overlayAnim != -1 && (this.renderFlags & 0x80000) == 0x0) {
            this.drawOverlay(g, this.overlay, this.overlayAnim, overlayX, overlayY);
        }
        // Clears the action bit that chooseAction set, so it lasts for one draw.
        this.renderFlags &= 0xFEFFFFFF;
    }
    
    public int computeDamage(final int baseValue) {
        // The result is capped at one eighth of the player's maxHp; a maxHp of 200 caps damage at
        // 25.
        int damage = Game.attackDamage(Game.entityDefs[this.typeId * 13 + 6], Game.entityFlags[this.typeId * 4 + 1], baseValue, -1, (this.typeFlags & 0x2) != 0x0, 1);
        if (damage > Game.player.maxHp >> 3) {
            damage = Game.player.maxHp >> 3;
        }
        return damage;
    }
    
    /**
     * Each call swings swayX by 1024 (4 pixels) the other way, so calls in pairs cancel out.
     */
    public void toggleSway() {
        // Bit 0x10000 records which way the last swing went.
        this.renderFlags ^= 0x10000;
        if((this.renderFlags & 0x10000) != 0x0) {
            this.swayX += 1024;
        }
        else {
            this.swayX -= 1024;
        }
    }
    
    public void applyHit(final int hitType) {
        Sprite sprite;
        // Types with an overlay take the hit box boxes[8..11] from the overlay.
        if (Game.entityDefs[this.typeId * 13 + 9] != -1) {
            sprite = this.overlay;
        }
        else {
            sprite = this;
        }
        // The hit box boxes[8..11] is offset by the monster's map position and passed to the
        // player together with the hit type (5 for frame hits, 6 for the others).
        Game.player.interactWithUnits(this.mapX + sprite.boxes[8], this.mapY + sprite.boxes[9], this.mapX + sprite.boxes[10], this.mapY + sprite.boxes[11], this, hitType);
    }
    
    public void drawOverlay(final Graphics graphics, final Sprite sprite, final int frameId, final int offsetX, final int offsetY) {
        // Offsets, sway and jump are added in 1/256 units and then turned into pixels, so the
        // overlay follows the body's sway and jump.
        sprite.drawParts(graphics, (Game.originX << 8) + this.swayX + offsetX + GameUi.toLocalXFixed(0, this.mapX) >> 8, (Game.originY << 8) + this.jumpY + offsetY + GameUi.toLocalYFixed(0, this.mapY) >> 8);
        // The overlay advances a frame only while neither hold bit 0x2 nor 0x4 is set.
        if ((this.renderFlags & 0x2) == 0x0 && (this.renderFlags & 0x4) == 0x0) {
            sprite.nextFrame();
        }
    }
    
    public boolean applyGravity() {
        this.jumpSpeed -= 70;
        if(!((Game.player.renderFlags & 0x100) != 0x0 && (Game.player.renderFlags & 0x2000000) != 0x0)) {
            this.jumpSpeed -= 70;
            // jumpY is only moved while mapY + jumpY stays above 8192 (32 pixels).
            // While the player has both 0x100 and 0x2000000 set, jumpSpeed still drops by 70 per
            // call but jumpY does not change.
            if(this.jumpY - this.jumpSpeed - 8192 + this.mapY > 0) {
                this.jumpY -= this.jumpSpeed;
            }
        }
        // Landing clamps jumpY to 0, spawns a particle at the monster's pixel position and returns
        // true; while airborne the call returns false.
        if(this.jumpY >= 0) {
            this.jumpY = 0;
            Game.spawnParticle(0, this.mapX >> 8, this.mapY >> 8, 0, 0, 0, 2);
            return true;
        }
        return false;
    }
}
