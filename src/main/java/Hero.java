import javax.microedition.lcdui.Graphics;

public class Hero extends Sprite
{

    public int animState, renderX, renderY, renderXFixed, renderYFixed, exitFractionX, exitFractionY, energy, directionBits, lookAheadX, cameraX, snapY, accel, dashTimer, maxHp, attackValue, defenceValue, holdTicks, jumpSpeed, knockVelX, knockVelY, offsetX, offsetY, recoveryTicks, facing;
    public Sprite bodySprite;
    public Sprite weaponSprite;

    public Hero()
    {
        bodySprite = new Sprite();
        weaponSprite = new Sprite();
    }

    /**
     * Energy starts at 64, the value tick restores in states 12 and 13 and the limit of
     * regeneration.
     */
    public void init(final int[] args)
    {
        mapX = args[0];
        mapY = args[1];
        renderFlags = 1;
        heading = 1;
        facing = 1;
        energy = 64;
    }

    @Override
    public void dispose()
    {
        // Both overlays are released and nulled. loadSprites, tick and paintSprites dereference
        // them, so none of these may run afterwards. onActive tests only bodySprite, since the two
        // are always nulled together.
        release();

        if (bodySprite != null)
        {
            bodySprite.release();
            bodySprite = null;
        }

        if (weaponSprite != null)
        {
            weaponSprite.release();
            weaponSprite = null;
        }
    }

    // Resets the animations; true also drops the sprite data
    public void onActive(final boolean dropData)
    {
        reset(0);

        if (dropData)
            data = null;

        if (bodySprite != null)
        {
            bodySprite.reset(0);
            weaponSprite.reset(0);

            if (dropData)
            {
                bodySprite.data = null;
                weaponSprite.data = null;
            }
        }
    }

    public void respawn()
    {
        dashTimer = 18;
        renderFlags |= 1;
        state = 0;
        holdTicks = 0;
        renderFlags &= ~0x200;
        swayX = 0;
        jumpY = 0;

        // recalcStats must run first, so hp refills to the current maxHp.
        recalcStats();

        GameUi.writeInt16(Game.saveState, 0x02, (short) maxHp);
    }

    // Loads the overlay sprite data
    public void loadSprites()
    {
        // Needs both overlays, so it must not run after dispose. Clearing 0x200 hides the body
        // overlay until updateAttack picks a frame.
        bodySprite.data = (byte[])GameUi.getCached(Game.spriteSlots[2]);
        weaponSprite.data = (byte[])GameUi.getCached(Game.spriteSlots[3]);

        bodySprite.reset(0xffff0000);
        weaponSprite.reset(0xffff0000);

        renderFlags &= ~0x200;
    }

    public int computeAttack(final Monster target, final boolean byMonster, final int attack, final int heroIndex, final int attackMode)
    {
        // The last argument grows with holding: holdTicks 10 in animState 3 gives 120. It is 0 in
        // state 0 or with nothing held.
        return Game.attackDamage(Game.saveState[1] & 0xff, attack, Monster.defenceOf(target), 0, byMonster, holdTicks * 4 * animState);
    }

    public void gainExperience(final int amount)
    {
        int experience;

        // The level is saveState[1]; at 98 or above no experience is recorded.
        if ((Game.saveState[0x01] & 0xff) >= 98)
            return;

        Game.gameFlags |= 0x2;

        experience = GameUi.readInt32(Game.saveState, 0x05) + amount;
        GameUi.writeInt32(Game.saveState, 0x05, experience);

        // Game.nextLevelExperience holds the next level's threshold. A call gains at most one level, even when
        // the gain covers several. Offset 9 records the total at level-up, hp refills to the new
        // maxHp, and state 5 with stateTimer 0x20 starts the 32-tick sequence in tick.
        if (experience >= Game.nextLevelExperience)
        {
            if ((Game.saveState[0x01] & 0xff) < 255)
                Game.saveState[0x01] = (byte)((Game.saveState[0x01] & 0xff) + 1);

            GameUi.writeInt32(Game.saveState, 0x09, experience);

            Game.nextLevelExperience = Game.experienceToLevelUp(Game.saveState[0x01] & 0xff);
            recalcStats();

            GameUi.writeInt16(Game.saveState, 0x02, (short) maxHp);

            state = 5;
            stateTimer = 0x20;
        }
    }

    // Compute hero stats
    public void recalcStats()
    {
        // Stats derive from the level, the hero's base byte saveState[hero + 0x1F] and the 8.8
        // multipliers pieceData[hero * 11 + 9] and [+10]. Level 10, base 5, multiplier 128 give
        // attack 1 + ((5 + 12) * 128 >> 8) = 9 and defenceValue 2 + ((5 + 24) * 128 >> 8) = 16.
        int level, stat;

        level = Game.saveState[1] & 0xff;

        maxHp = Game.maxHpForLevel(level);

        Game.nextLevelExperience = Game.experienceToLevelUp(Game.saveState[1] & 0xFF);

        Game.gameFlags |= 0x2;

        stat = Game.saveState[Game.saveState[15] + 0x1F] + (4 + (12 * level)) / 10;
        stat *= Game.pieceData[(11 * Game.saveState[15]) + 9] & 0xff;

        attackValue = 1 + (stat >> 8);

        stat = Game.saveState[Game.saveState[15] + 0x1F] + (4 + (24 * level)) / 10;
        stat *= Game.pieceData[(11 * Game.saveState[15]) + 10] & 0xff;

        defenceValue = 2 + (stat >> 8);
    }

    // Places the hero at the matching entry point of the map
    public void initPosition()
    {
        final int entryFacing = Game.exitTaken >> 9 & 3;
        final int portalId = Game.saveState[0x1C] & 0xff;
        boolean fallbackEntry = false;
        short x0, y0, x1, y1;
        int entryIdx, header, found, ctr, markerFacing;

        stateTimer = 0;
        swayX = 0;
        jumpY = 0;
        // Clears 0x20, 0x40, 0x80, 0x800, 0x1000, 0x4000 and the jump bit 0x2000000.
        renderFlags &= 0xfdffa71f;
        renderFlags |= 1;
        state = 0;

        entryIdx = ctr = 0;
        found = -1;

        // Entries are 5 shorts: a header, then x0, y0, x1, y1 in pixels. A 0x4000 header with
        // 0x1000 and id portalId ends the scan at once. Otherwise the last 0x8000 entry with bits
        // 5-12 clear becomes the fallback.
        while (ctr < GameUi.entryCount)
        {
            header = GameUi.entries[entryIdx];

            switch (header & 0xe000)
            {
                case 0x4000:
                    if ((header & 0x1000) != 0 && (header & 0x1ff) == portalId)
                    {
                        found = ctr;
                        fallbackEntry = false;
                        ctr = GameUi.entryCount;
                    }
                    break;

                case 0x8000:
                    if ((header & 0x1fe0) >> 5 == 0)
                    {
                        found = ctr;
                        fallbackEntry = true;
                    }
                    break;
            }

            ctr++;
            entryIdx += 5;
        }

        if (found != -1)
        {
            entryIdx = found * 5;

            markerFacing = GameUi.entries[entryIdx++] >> 9 & 0x3;
            x0 = GameUi.entries[entryIdx++];
            y0 = GameUi.entries[entryIdx++];
            x1 = GameUi.entries[entryIdx++];
            y1 = GameUi.entries[entryIdx++];

            // The fallback and a mismatched facing both land at the midpoint: x0 = 10, x1 = 50
            // gives 10 + (40 * 128 >> 8) = 30. The fallback keeps the old facing.
            if (fallbackEntry)
            {
                mapX = x0 + ((x1 - x0) * 128 >> 8);
                mapY = y0 + ((y1 - y0) * 128 >> 8);
            }
            else
            {
                if (markerFacing != entryFacing)
                {
                    mapX = x0 + ((x1 - x0) * 128 >> 8);
                    mapY = y0 + ((y1 - y0) * 128 >> 8);
                }
                else
                {
                    // A matching facing keeps the spot along the edge that checkTriggers recorded:
                    // facings 0 and 2 spread along X with exitFractionX, facings 1 and 3 along Y
                    // with exitFractionY.
                    if ((markerFacing == 0) || (markerFacing == 2))
                    {
                        mapX = x0 + ((x1 - x0) * exitFractionX >> 8);
                        mapY = y0 + ((y1 - y0) * 128 >> 8);
                    }
                    else
                    {
                        mapX = x0 + ((x1 - x0) * 128 >> 8);
                        mapY = y0 + ((y1 - y0) * exitFractionY >> 8);
                    }
                }

                facing = markerFacing;
                heading = markerFacing;
                setTransform((byte) (1 << heading), (byte) Game.animTable[heading]);
                setAnimation(Game.animTable[29]);
            }
        }

        // directionBits gets the bit of facing: 1 gives 2 and 3 gives 8, the bits updateCamera
        // reads; 0 and 2 give 1 and 4.
        directionBits = 1 << facing;

        // Entry coordinates are pixels; from here on positions are 8.8 fixed point.
        mapX <<= 8;
        mapY <<= 8;

        // The camera target starts at its goal, so there is no smooth scroll on arrival.
        cameraX = mapX + lookAheadX;
        snapY = mapY;
        moveSpeedY = 768;
        moveSpeedX = 768;

        posX = (Game.originX << 8) + GameUi.toLocalXFixed(0, mapX);
        posY = (Game.originY << 8) + GameUi.toLocalYFixed(0, mapY);

        updateCamera();
        loadSprites();
        startWalk();
        clearBufferedKeys();

        offsetY = offsetX = state = 0;
    }

    public void beginGuard()
    {
        // Clearing 0x100 lets the next swing connect again.
        renderFlags |= 0x20;
        dashTimer = 18;
        renderFlags &= ~0x100;
        state = 3;
    }

    // Resume idle animation, or keep dashing while a direction is held
    public void resumeIdle()
    {
        // Clears 0x20, 0x40, 0x80, 0x200, 0x400, 0x8000 and the jump bit 0x2000000. The dash
        // continues only while a direction key is held and a step is already 0x500.
        renderFlags &= 0xfdff791f;
        animState = 0;
        jumpY = 0;
        if (((GameUi.keyBits & 0x4) == 0 && (GameUi.keyBits & 0x8) == 0 && (GameUi.keyBits & 0x10) == 0 && (GameUi.keyBits & 0x20) == 0) || (moveSpeedX != 0x500 && moveSpeedY != 0x500))
        {
            startWalk();
            state = 0;
        }
        else
            startDash();
    }

    /**
     * Picks the next animState from the buffered key bits and the hero's flag byte saveState[hero
     * + 64]. Returns true when nothing follows, so the caller goes idle. 0x100000 set here asks
     * updateAttack to reload frames.
     */
    public boolean updateAnimState()
    {
        final int offset = Game.saveState[15] + 64;
        boolean result = false;

        if ((animState == 2) || ((renderFlags & 0x100) != 0) || ((renderFlags & 0x400) != 0) || ((renderFlags & 0x2000000) != 0) || ((renderFlags & 0x40000) != 0) || (state == 8))
        {
            if ((renderFlags & 0x4000000) != 0)
            {
                if (((renderFlags & 0x40000) != 0) && ((Game.saveState[offset] & 0x10) != 0))
                {
                    // Flag 0x10 with 0x40000 starts a jump: 0x2000000 makes tick run applyGravity,
                    // and jumpSpeed starts at 2816.
                    renderFlags |= 0x2100000;
                    renderFlags &= ~0x40400;
                    jumpSpeed = 2816;
                    animState = 1;
                    holdTicks = 0;
                }

                else if ((animState < 4) && (animState >= 2) && ((renderFlags & 0x100) != 0) && (((flags & 0x1) != 0) || ((((frameDuration >> 16) & 0xff) == frameTick) && (animState == 2))))
                {
                    // States 2, 3 and 4 advance only after a hit has landed this swing (0x100) and
                    // the animation has finished, or in state 2 has reached frameTick. Otherwise
                    // the chain restarts at 2. State 4 is the last step.
                    animState++;
                    renderFlags |= 0x100000;
                }

                else
                {
                    animState = 2;
                    renderFlags |= 0x100000;
                }

            }

            else if (((flags & 1) != 0 && ((renderFlags & 0x100) != 0)) || ((renderFlags & 0x400) != 0) || (state == 8) || ((renderFlags & 0x2000000) != 0))
            {
                if ((renderFlags & 0x8000000) != 0)
                {
                    if (((renderFlags & 0x40000) != 0) && ((Game.saveState[offset] & 0x10) != 0))
                    {
                        jumpSpeed = 2816;
                        renderFlags |= 0x2100000;
                        renderFlags &= ~0x40000;
                        animState = 1;
                    }
                    else if ((animState != 5) && (((Game.saveState[offset] & 4) != 0) || (((Game.saveState[offset] & 0x10) != 0) && ((renderFlags & 0x40000) != 0))) && ((renderFlags & 0x2000000) == 0))
                    {
                        animState = 5;
                    }

                    else
                    {
                        result = true;
                        animState = 0;
                    }

                }

                else if ((renderFlags & 0x10000000) != 0)
                {
                    if ((animState != 8) && ((Game.saveState[offset] & 8) != 0))
                    {
                        if ((renderFlags & 0x2000000) != 0)
                            renderFlags |= 0x100000;

                        animState = 8;
                    }

                    else
                    {
                        result = true;
                        animState = 0;
                    }

                }

                else if (((renderFlags & 0x20000000) != 0) && ((renderFlags & 0x2000000) == 0))
                {
                    if (((facing == 3) && (animState != 7) && ((Game.saveState[offset] & 2) != 0)))
                    {
                        // lookAheadX becomes +4096 for facing 3 or -4096 for facing 1. With
                        // directionBits 0, updateCamera neither moves the camera nor changes
                        // lookAheadX until a key sets directionBits again.
                        animState = 7;
                        directionBits = 0;
                        cameraX = mapX + lookAheadX;
                        lookAheadX = 4096;
                    }

                    else if (((facing == 1) && (animState != 6) && ((Game.saveState[offset] & 1) != 0)))
                        animState = 6;

                    else
                    {
                        result = true;
                        animState = 0;
                    }

                }

                else if (((renderFlags & 0x40000000) != 0) && ((renderFlags & 0x2000000) == 0))
                {
                    if (((facing == 3) && (animState != 6) && ((Game.saveState[offset] & 1) != 0)))
                        animState = 6;

                    else if (((facing == 1) && (animState != 7) && ((Game.saveState[offset] & 2) != 0)))
                    {
                        animState = 7;

                        directionBits = 0;
                        cameraX = mapX + lookAheadX;
                        lookAheadX = -4096;
                    }

                    else
                    {
                        result = true;
                        animState = 0;
                    }

                }

                else
                    result = true;

            }

            else
                result = true;

        }

        else
            result = true;

        return result;
    }

    public void updateHoldTimer()
    {
        // Counts frames while any key is held
        if (GameUi.keyBits != 0 && (renderFlags & 0x400) == 0)
            holdTicks++;

        // With 0x400 set and keys held, the count freezes instead of resetting.
        if (GameUi.keyBits == 0)
            holdTicks = 0;
    }

    public boolean updateAttack()
    {
        boolean result = false;

        short frame;
        int slot;

        // For heroes whose pieceData byte 1 is 1, other than hero 3, recoveryTicks rises by one per
        // call outside state 8 while animation flag 1 is clear. interactWithUnits compares
        // recoveryTicks with a monster's waitTicks to decide an exchange.
        if ((Game.pieceData[Game.saveState[15] * 11 + 1] == 1) && (state != 8) && ((flags & 1) == 0) && (Game.saveState[15] != 3))
            recoveryTicks = recoveryTicks + 1;

        if (((renderFlags & 0x20) == 0) && ((renderFlags & 0x1000) == 0))
            beginGuard();

        if (((renderFlags & 0x20000) != 0) || ((renderFlags & 0xf8000000) == 0) && ((GameUi.keyBits & 1) == 0))
            bufferHeldKey();

        if ((renderFlags & 0x100) == 0)
            updateHoldTimer();

        // While 0x400 is set, energy drains one per call; blocking in interactWithUnits spends
        // more.
        if ((renderFlags & 0x400) != 0)
            energy--;

        if (((renderFlags & 0x400) != 0) || ((renderFlags & 0x1000) != 0) && (((flags & 1) != 0) || (((frameDuration >> 16) & 0xFF) == frameTick) && (animState == 2) && ((GameUi.keyBits & 1) != 0)))
        {
            renderFlags &= ~0x2000;

            // A finished animation on frame animTable[39] flips facing between 1 and 3, plays
            // animState 4 and turns the camera.
            if ((((animOffset - (1 + (data[0] << 1))) >> 2) == Game.animTable[39]) && ((flags & 1) != 0))
            {
                if ((facing == 1))
                    facing = 3;
                else
                    facing = 1;

                heading = facing;
                setTransform((byte)(1 << heading), (byte)Game.animTable[facing]);
                animState = 4;
                renderFlags |= 0x102000;
                turnAround();
            }
            else if (((flags & 1) != 0) || ((renderFlags & 0x20000) != 0) || ((renderFlags & 0x400) != 0))
            {
                result = updateAnimState();

                if (result)
                {
                    result = false;

                    if (((renderFlags & 0x80000000) != 0))
                    {
                        swapHero();
                        renderFlags |= 0x100000;
                    }
                    else if (((renderFlags & 0x2000000) != 0))
                    {
                        renderFlags |= 0x100000;
                        animState = 1;
                    }
                    else if (((flags & 1) != 0) && (((GameUi.keyBits & 1) != 0)) && (((renderFlags & 0x400) != 0)))
                    {
                        animState = 0;
                        renderFlags |= 0x100000;
                    }
                    else if (((flags & 1) != 0))
                        result = true;

                }

                else
                    renderFlags |= 0x100000;

            }

        }

        if (((flags & 1) != 0))
            renderFlags &= ~0x100;

        if (((renderFlags & 0x20000) == 0) && ((renderFlags & 0x40) != 0) && ((renderFlags & 0x400) != 0))
            renderFlags &= ~0x40;

        if (((renderFlags & 0x1000) == 0))
        {
            if (((renderFlags & 0x80000000) == 0))
            {
                if (((renderFlags & 0x40000) != 0) && ((GameUi.keyBits & 1) != 0))
                    updateAnimState();

                else if (((renderFlags & 0x400) != 0))
                    animState = 0;

                else if (((GameUi.keyBits & 1) != 0) && ((renderFlags & 0x2000000) == 0))
                {
                    if ((renderFlags & 0x4000) == 0 && (animOffset - (1 + (data[0] << 1))) >> 2 != Game.animTable[42])
                        animState = 2;
                    else
                    {
                        renderFlags |= 0x102000;
                        animState = 4;
                        renderFlags &= ~0x4000;
                    }

                }

                if ((((renderFlags & 0x2000000) != 0)))
                {
                    renderFlags &= ~0x400;
                    jumpSpeed = 2816;
                }
            }
            else
            {
                swapHero();
                renderFlags &= ~0x400;
            }

        }
        else if (((GameUi.keyBits & 1) != 0) && (((renderFlags & 0x20000) == 0)) && ((flags & 1) != 0) && (((renderFlags & 0x2000000) == 0)))
        {
            result = false;

            // Holding key bit 1 for 10 or more ticks once an animation finishes enters the 0x400
            // state at animState 0.
            if (holdTicks >= 10)
            {
                renderFlags |= 0x100400;
                animState = 0;
            }

        }

        // 0x100000 requests this frame reload. Without 0x1000 the frames are always rebuilt.
        if (((renderFlags & 0x1000) == 0) || (!result && ((renderFlags & 0x100000) != 0)))
        {
            renderFlags &= ~0x104000;

            // Frames are the body animTable[32 + animState] and the overlays animTable[167 + 10 *
            // hero + animState] and animTable[247 + animState]; -1 means no overlay frame. Hero 2
            // in animState 3 reads 35, 190 and 250.
            frame = Game.animTable[23 + animState + 9];
            // Clears 0x80, 0x100 and the buffered key bits 26-31 before 0x1000 is set.
            renderFlags &= 0x3fffe7f;
            renderFlags |= 0x1000;
            setAnimation(frame);

            // 0x400 survives only on the animState 0 frame.
            if (((animOffset - (1 + (data[0] << 1))) >> 2) != Game.animTable[32])
                renderFlags &= ~0x400;

            bodySprite.setTransform((byte)(1 << heading), (byte)Game.animTable[heading]);

            slot = 158 + (10 * Game.saveState[15]) + animState + 9;

            if (Game.animTable[slot] != -1)
            {
                bodySprite.setAnimation(Game.animTable[slot]);
                renderFlags |= 0x200;
            }
            else
                renderFlags &= ~0x200;

            weaponSprite.setTransform((byte)(1 << heading), (byte)Game.animTable[heading]);
            slot = 238 + animState + 9;
            if (Game.animTable[slot] != -1)
            {
                weaponSprite.setAnimation(Game.animTable[slot]);
                renderFlags |= 0x8000;
            }
            else
                renderFlags &= ~0x8000;

        }

        updateEffects();

        // apply knockback
        if ((renderFlags & 0x80) != 0)
            moveBy(0, 0, heading, false);

        // true means the attack sequence ended: the hero is back to idle or dash with 0x400 and
        // 0x40 cleared.
        if (result)
        {
            resumeIdle();
            renderFlags &= ~0x440;
            return true;
        }
        else
            return false;

    }

    public void swapHero()
    {
        renderFlags &= ~0x400;
        animState = 9;
        // Toggles the active hero. If it equals saveState[24] it becomes saveState[63], otherwise
        // saveState[24]. recalcStats below reloads the stats for the new index.
        Game.saveState[15] = Game.saveState[Game.saveState[15] == Game.saveState[24] ? 63 : 24];
        // A swap mid-jump keeps jumping when the new hero's flag byte has 0x10. After body contact
        // (0x800000) the new hero enters animState 3 with key 1 buffered.
        if (((renderFlags & 0x40000) != 0) && ((Game.saveState[Game.saveState[15] + 64] & 0x10) != 0))
        {
            renderFlags |= 0x2000000;
            renderFlags &= ~0x40000;
        }
        else if (((renderFlags & 0x800000) != 0))
        {
            renderFlags |= 0x4000000;
            animState = 3;
        }
        recalcStats();
    }

    // Collides the hero, or an attacking monster, with the other units
    public boolean interactWithUnits(int x0, int y0, int x1, int y1, final Monster source, final int attackMode)
    {
        // attackMode 3 is the body-contact pass from tick and 0 the weapon pass. A non-null source
        // is a monster attacking the others, with 5 as a separate mode. Returns boxHits for the
        // last actor examined.
        boolean canHit, monsterHits, boxHits;
        int boxBase, damage, k3;
        short recoil;
        Monster monster;
        Sprite attacker;

        canHit = true;
        boxHits = false;

        // 0x100 is set below once a swing connects. It keeps the hero's own box from hitting again
        // until updateAttack clears it; body contact ignores it.
        if ((renderFlags & 0x100) != 0 && attackMode != 3)
            canHit = false;

        for (int k = 0; k < 12; k++)
        {
            monsterHits = false;
            boxHits = false;

            if (source != (monster = (Monster) Game.actors[1 + k]) && monster.state != 0x14 && (monster.renderFlags & 0x40000) == 0)
            {
                // Only monsters with renderFlags 0x10 and a hittable contactFlags bit count. They must
                // be within 8192 (32 px) of the hero's height, unless the monster has hitFlags
                // 0x100 and the hero is jumping.
                if (((monster.renderFlags & 0x10) != 0) && ((attackMode == 3) || (canHit || source != null) && (state != 8) && (x0 != x1) && (((((monster.contactFlags & 8) != 0)) || (((monster.contactFlags & 0x20) != 0) && ((monster.frameInfo & 4) != 0))) && (((monster.jumpY >= jumpY - 8192) && (monster.jumpY <= (jumpY + 8192))) || ((((monster.hitFlags & 0x100) != 0)) && (((renderFlags & 0x2000000) != 0)))))))
                {
                    boxBase = 0;

                    if ((monster.contactFlags & 0x20) != 0)
                        boxBase = 8;

                    if ((((monster.mapX + monster.boxes[2 + boxBase]) >= x0) && (((monster.mapY + monster.boxes[3 + boxBase]) >= y0) && (((monster.mapX + monster.boxes[0 + boxBase]) <= x1) && ((monster.mapY + monster.boxes[1 + boxBase]) <= y1)))))
                        boxHits = true;

                    // A zero-width box never overlaps.
                    if ((monster.mapX + monster.boxes[2 + boxBase]) == (monster.mapX + monster.boxes[0 + boxBase]))
                        boxHits = false;

                    if ((boxHits) && (attackMode != 3) && (monster.kind == 3) && (((monster.contactFlags & 4) == 0)))
                    {
                        handleInteraction(monster);
                        continue;
                    }

                    if ((attackMode == 3) && (boxHits))
                    {
                        if ((((monster.hitFlags & 0x40) == 0) && (monster.kind != 2) && (monster.kind != 3)))
                        {
                            // Body contact sets 0x800000 and clears the 0x1000000 that tick set
                            // just before, except in animState 6 or 7. On the ground, contact with
                            // a monster at least 8192 up with 0x200000, or one with hitFlags
                            // 0x100, sets 0x40000.
                            renderFlags |= 0x800000;

                            if ((animState != 6) && (animState != 7))
                                renderFlags &= 0xfeffffff;

                        }

                        if ((((renderFlags & 0x2000000) == 0)) && ((((((monster.renderFlags & 0x200000) != 0)) && (monster.jumpY <= -8192))) || (((monster.hitFlags & 0x100) != 0))))
                            renderFlags |= 0x40000;

                        continue;
                    }

                    if ((attackMode == 3))
                        continue;

                }

                if (((source == null)) && (((renderFlags & 0x2000000) == 0)) && (animState != 6) && (animState != 7) && (((monster.typeFlags & 0x10000) == 0)))
                {
                    // The attacking box is the monster's overlay when entityDefs[type * 13 + 9]
                    // isn't -1 and hitFlags 0x200 is clear; otherwise it is the monster itself.
                    attacker = (monster.kind == 3 || (monster.renderFlags & 0x80000) != 0) ? monster : (((Game.entityDefs[monster.typeId * 13 + 9] != -1) && ((monster.hitFlags & 0x200) == 0)) ? monster.overlay : monster);

                    if (((monster.hitFlags & 0x40) == 0)
                            && ((monster.hitFlags & 1) == 0)
                            && ((monster.kind == 1) || (monster.kind == 3))
                            && ((((monster.typeFlags & 0x200) == 0) && (attacker.boxes[10] != attacker.boxes[8])) || (((monster.typeFlags & 0x200) != 0) && (monster.state == 4)))
                            && (attacker.findCollidingRect(this, monster.mapX, monster.mapY) != -1) && (((monster.renderFlags & 0x200000) == 0))
                            )
                    {
                        if (((monster.contactFlags & 4) != 0))
                            collectPickup(monster);

                        if (monster.kind == 3)
                            continue;

                        if ((((monster.state != 22) && (monster.state != 3))) && (((renderFlags & 0x40) == 0)) && (((monster.contactFlags & 2) != 0)))
                        {
                            renderFlags |= 0x800;
                            monsterHits = true;
                        }

                    }

                }

                if ((boxHits) || (monsterHits))
                {
                    if (source != null)
                    {
                        if ((((monster.renderFlags & 0x200000) != 0)) || (((monster.renderFlags & 0x400000) != 0)))
                            continue;

                        if ((attackMode == 5) && (((monster.hitFlags & 0x40) != 0)))
                        {
                            monster.state = 21;
                            monster.refreshFrame();
                        }
                        else
                        {
                            if (((monster.hitFlags & 0x10) != 0)
                                    && (GameUi.randomInt(0, 255) <= Game.entityDefs[monster.typeId * 13 + 5]))
                            {
                                monster.state = 21;
                                monster.refreshFrame();
                                monster.waitTicks = monster.waitTicks - 4;
                            }

                            if (monster.state == 21)
                                continue;

                            // Damage between monsters comes from the source's tables; flag
                            // 0x800000 makes the target immune.
                            damage = Game.attackDamage(Game.entityDefs[source.typeId * 13 + 6], Game.entityFlags[source.typeId * 4 + 1], Monster.defenceOf(monster), -1, (source.typeFlags & 0x2) != 0, 1);

                            if (((monster.typeFlags & 0x800000) != 0))
                                damage = 0;

                            monster.counter = monster.counter + 1;

                            if (((monster.typeFlags & 0x10000) == 0))
                            {
                                monster.takeHit(mapX, mapY, damage, true, Game.hitParticleType, 5, Monster.defenceOf(monster));
                                monster.waitTicks = monster.waitTicks + 2;

                                if ((((source.hitFlags & 0x80) != 0) && (((monster.renderFlags & 0x200000) == 0)) && (((GameUi.frameTick & 1) == 0))))
                                {
                                    monster.renderFlags |= 0x200000;
                                    monster.renderFlags &= ~0x400000;
                                    monster.jumpSpeed = 2304;
                                }

                                Game.spawnSprite(monster.mapX, monster.mapY + source.jumpY, 4, 1028, 2, 0, false);

                            }

                            continue;
                        }

                    }

                    else if (monster.kind == 1)
                    {
                        // When both sides hit, the hero wins if recoveryTicks is no greater than
                        // the monster's waitTicks. A hit from the hero alone always wins. A loss
                        // goes to the block or damage branch below.
                        if ((((boxHits) && (monsterHits) && (recoveryTicks <= monster.waitTicks))) || (((boxHits) && (!monsterHits))))
                        {
                            if ((((boxHits) && (monsterHits) && (recoveryTicks == monster.waitTicks))) && (((monster.typeFlags & 0x200) != 0)) && (((monster.state != 0x16))))
                            {
                                // Equal timing against a 0x200 monster is a clash. Both sides gain
                                // attackTable[72 + animState * 6] + 16 recovery, the hero only
                                // outside states 6 and 7.
                                k3 = Game.attackTable[72 + animState * 6 + 0] + 16;
                                monster.waitTicks = monster.waitTicks + k3;
                                monster.state = 0x16;

                                if ((animState != 6) && (animState != 7))
                                {
                                    recoveryTicks += k3;
                                    state = 8;
                                }
                            }
                            else
                            {
                                if ((((!monsterHits)) && (((monster.renderFlags & 0x80000) == 0)) && (((monster.hitFlags & 0x10) != 0)) && (((monster.waitTicks <= 0) || (((monster.typeFlags & 0x2) != 0) && (monster.counter >= 15)))) && (((monster.state != 0x16))) && (monster.jumpY == 0) && (((monster.renderFlags & 0x400000) == 0)) && (((monster.renderFlags & 0x200000) == 0)) && (animState != 6) && (animState != 7) && (((((monster.typeFlags & 0x2) != 0)) || ((Game.saveState[15] != 3) && (animState > 2)))) && (((GameUi.randomInt(0, 255) <= Game.entityDefs[monster.typeId * 13 + 5]) || (((monster.typeFlags & 0x2) != 0) && (monster.counter >= 10))))))
                                {
                                    recoveryTicks = 0;
                                    monster.state = 21;
                                    monster.refreshFrame();
                                }

                                if ((((monster.state == 21)) && (((((renderFlags & 0x2000) == 0)) || (((monster.typeFlags & 0x2) != 0) && (monster.counter >= 10)))) && (((transform != monster.transform) || (((monster.typeFlags & 0x2) != 0))))))
                                {
                                    Game.gameFlags |= 0x4000000;
                                    Game.tintColor = 0xffffff;
                                    recoil = Game.attackTable[72 + animState * 6 + 1];
                                    recoveryTicks += recoil;
                                    monster.waitTicks = -(recoil + 4);
                                    state = 8;
                                    shake();
                                }
                                else
                                {
                                    if (monster.state == 21)
                                    {
                                        Game.gameFlags |= 0x200000;

                                        if (((Game.gameFlags & 0x800000) == 0))
                                            monster.dropItem();

                                    }

                                    damage = computeAttack(monster, source != null, attackValue, Game.saveState[0x0f], attackMode);

                                    if (((((monster.typeFlags & 0x800000) != 0)) && ((Game.saveState[Game.saveState[0x0f] + 64] & 0x80) == 0)) || (((monster.hitFlags & 0x8) != 0) && ((Game.saveState[15] != 3))) || (animState < 2))
                                        damage = 0;

                                    if ((((monster.typeFlags & 0x10000) != 0)) && ((Game.saveState[Game.saveState[0x0f] + 64] & 0x80) != 0)
                                            && (animState > 2)
                                            )
                                        monster.die();
                                    else if (((monster.typeFlags & 0x10000) == 0))
                                    {
                                        monster.counter = (monster.counter + 1);

                                        // Experience per hit is 2 + counter / 8, after the counter
                                        // rises: hits 1 to 7 give 2, hits 8 to 15 give 3.
                                        gainExperience(2 + (monster.counter >> 3));

                                        monster.waitTicks += 3 + Game.attackTable[72 + animState * 6 + 0];

                                        if (((Game.saveState[0x0f] == 6)) && (((monster.typeFlags & 0x2) == 0)) && (animState > 2))
                                            monster.hitFlags |= 0x1;

                                        Game.startShake(Game.attackTable[72 + 6 * animState + 4] != 0, Game.attackTable[72 + 6 * animState + 5] != 0, Game.attackTable[72 + 6 * animState + 2]);
                                        if (animState == 5)
                                        {
                                            monster.renderFlags |= 0x200000;
                                            monster.renderFlags &= ~0x400000;
                                            // Launch speed is twice waitTicks in pixels, capped at
                                            // 2304 (9 px). waitTicks 4 gives 2048; 5 or more gives
                                            // 2304.
                                            monster.jumpSpeed = monster.waitTicks << 1 << 8;

                                            if (monster.jumpSpeed > 2304)
                                                monster.jumpSpeed = 2304;
                                        }
                                        else if (((animState == 8)) && (((monster.renderFlags & 0x400000) == 0)))
                                        {
                                            monster.jumpY -= 3072;
                                            monster.jumpSpeed -= 2304;
                                            monster.renderFlags &= ~0x200000;
                                            monster.renderFlags |= 0x400000;
                                        }

                                        // On the ground against a monster without hitFlags 0x100,
                                        // the hero's jumpSpeed resets to 2816. Otherwise it copies
                                        // the monster's jumpSpeed.
                                        if (((((renderFlags & 0x2000000) == 0)) && (((monster.hitFlags & 0x100) == 0))))
                                            jumpSpeed = 2816;
                                        else
                                            jumpSpeed = monster.jumpSpeed;

                                    }

                                    if (((monster.typeFlags & 0x10000) == 0) || (((animState > 2) && (Game.pieceData[Game.saveState[0x0f] * 11 + 1] == 1)) || (monster.typeId == 29)))
                                        monster.takeHit(mapX, mapY, damage, animState == 3 || animState == 4, Game.hitParticleType, holdTicks + (0x1 + Game.attackTable[72 + 6 * animState + 2] * 0xa), Monster.defenceOf(monster));

                                }

                                // Pauses only on the first connecting hit of a swing, since 0x100
                                // is set right after; never in animState 8 or after 0x4000000 was
                                // set above.
                                if ((((renderFlags & 0x100) == 0)) && (((Game.gameFlags & 0x4000000) == 0)) && (animState != 8))
                                    Game.setPaused(true, 1, true);

                                renderFlags |= 0x100;
                            }

                            if (boxHits)
                            {
                                if (monster.state == 21)
                                    k3 = 4;
                                else
                                    k3 = (animState <= 2) ? 0 : animState - 2;

                                // The effect level is 4 for state 21, otherwise animState - 2
                                // floored at 0, so states 3 and 4 give 1 and 2.
                                Game.spawnSprite(monster.mapX + monster.boxes[12], mapY + jumpY + boxes[13], 4, 1028, k3, monster.transform, false);

                            }

                        }
                        else
                        {
                            damage = monster.computeDamage(defenceValue);

                            // The hero blocks only when all three hold: he is on frame
                            // animTable[29] or in the 0x400 state, his energy exceeds the damage,
                            // and the monster either differs in transform or has flag 0x2. A failed
                            // block in the 0x400 state empties energy.
                            if (((((animOffset - (1 + (data[0] << 1))) >> 2) != Game.animTable[29] && ((renderFlags & 0x400) == 0)) || (energy - damage <= 0)) || ((transform == monster.transform) && ((monster.typeFlags & 0x2) == 0)))
                            {
                                if (((renderFlags & 0x400) != 0))
                                {
                                    energy = 0;
                                    renderFlags &= ~0x400;
                                }

                                recoveryTicks += 6;
                                resumeIdle();
                                state = 7;
                                Game.spawnSprite(mapX, mapY + jumpY, 4, 1027, 0, 0, false);

                                takeDamage(damage, true, Game.hitParticleType, facing == 1 ? -2048 : 2048, 0);

                            }
                            else
                            {
                                Game.gameFlags |= 0x4000000;
                                Game.tintColor = 0xffffff;
                                // A block costs 1 + 2 × damage energy, so 5 damage costs 11 of the
                                // 64.
                                energy -= 1 + damage * 2;
                                renderFlags |= 0x420;
                                recoveryTicks -= 6;

                                if (((monster.typeFlags & 0x2) == 0))
                                {
                                    monster.waitTicks += 6;
                                    monster.state = 0x16;
                                }

                                Game.spawnSprite(mapX, mapY + boxes[13], 4, 1028, 4, monster.transform, false);

                            }

                        }

                    }

                }

            }

        }

        return boxHits;
    }

    /**
     * Negative amounts heal; checkTriggers and tick pass -1. hp in saveState[2..3] is clamped to
     * 0..maxHp. Zero skips the write but still runs the death check and the knockback.
     */
    public boolean takeDamage(final int amount, final boolean knockback, final int effectType, final int pushX, final int pushY)
    {
        int hp;

        if (amount != 0)
        {
            hp = GameUi.readUInt16(Game.saveState, 2) - amount;

            if (hp < 0)
                hp = 0;
            else if (hp > maxHp)
                hp = maxHp;

            GameUi.writeInt16(Game.saveState, 2, (short) hp);

            Game.gameFlags |= 2;

            // Vibrates for 1000 ms (MIDP takes milliseconds) on real damage when option bit 1 is
            // on.
            if ((amount > 0) && ((Game.options & 1) != 0))
                GameCanvas.display.vibrate(1000);

        }

        // At hp 0 the hero enters state 4 with a hop of 1280, pushed 2560 against facing, and the
        // method returns true before any knockback.
        if (GameUi.readUInt16(Game.saveState, 2) <= 0)
        {
            jumpSpeed = 1280;
            knockVelX = (facing == 1) ? -2560 : 2560;

            Game.gameFlags |= 16;

            Game.resumeIfNeeded();

            stateTimer = 16;

            state = 4;
            renderFlags &= ~0x8200;

            return true;
        }

        if (knockback)
        {
            renderFlags |= 0x80;

            if (amount > 0)
                renderFlags |= 0x40;

            // During a dash with 0x20 clear, the push ignores pushX and pushY and goes
            // 2048 along heading: 0 negative Y, 2 positive Y, 3 negative X, 1 positive X.
            if (((renderFlags & 0x4000) != 0 && ((renderFlags & 0x20) == 0)))
            {
                if (heading == 0)
                    knockVelY = -2048;
                else if (heading == 2)
                    knockVelY = 2048;
                else if (heading == 3)
                    knockVelX = -2048;
                else if (heading == 1)
                    knockVelX = 2048;

            }
            else
            {
                knockVelX = pushX;
                knockVelY = pushY;
            }

        }

        return false;
    }

    /**
     * Runs for a touched kind 3 monster in a weapon (non-body) pass. With 0x4000000 it counts
     * saveState[4], sets the save bit whose index is the monster's spawnIndex (-1 for none) and
     * removes the monster. With 0x8000 it uses itemTable rows of 5: [3] is a save byte that must
     * be non-zero, else the hero stops and pendingEvent becomes 244; [4] is a frame, set only when
     * not already showing.
     */
    public void handleInteraction(final Monster target)
    {
        short requirement, frame;

        if (((target.typeFlags & 0x4000000) != 0))
        {
            if (target.spawnIndex != -1)
            {
                Game.saveState[4] = (byte) (Game.saveState[4] + 1);
                GameUi.setBit(Game.saveState, target.spawnIndex, 0, 1, 72);
            }

            target.remove(true, true);

        }
        else if (((target.typeFlags & 0x8000) != 0))
        {
            requirement = Game.itemTable[target.typeId * 5 + 3];
            frame = Game.itemTable[target.typeId * 5 + 4];
            if (requirement != -1)
            {
                if (Game.saveState[requirement] == 0)
                {
                    resumeIdle();
                    Game.pendingEvent = 244;
                }
                else if ((frame != -1) && (((target.animOffset - (1 + (target.data[0] << 1))) >> 2) != (frame & 0xff)))
                    target.setAnimation(frame);

            }
            else if ((frame != -1) && (((target.animOffset - (1 + (target.data[0] << 1))) >> 2) != (frame & 0xff)))
                target.setAnimation(frame);

        }

    }

    /**
     * Always returns 0. Among the 16 rows at pieceData 104 + k * 4, type 10 passes randomInt(3,
     * 500) to addMoney, and other types raise saveState[47 + k] up to the row's byte 3. Rows
     * at k * 11 are the per-hero rows recalcStats reads. A pickup there counts in saveState[39 + k]
     * and, while bit k of saveState[0] is clear, opens state 11. Only the first matching row is
     * used.
     */
    public int collectPickup(final Monster pickup)
    {
        if (pickup.spawnIndex != -1)
        {
            Game.saveState[4] = (byte) (Game.saveState[4] + 1);

            GameUi.setBit(Game.saveState, pickup.spawnIndex, 0x0, 0x1, 72);
        }

        for (int k = 0; k < 16; k++)
        {
            if (Game.pieceData[104 + k * 4 + 0] == pickup.typeId)
            {
                if (10 == pickup.typeId)
                    Game.addMoney(GameUi.randomInt(3, 500));
                else if (Game.saveState[47 + k] < Game.pieceData[104 + k * 4 + 3])
                    Game.saveState[47 + k]++;

                break;
            }
            else if (Game.pieceData[k * 11] == pickup.typeId)
            {
                Game.saveState[39 + k] = (byte) (Game.saveState[39 + k] + 1);

                if ((Game.saveState[0] & 1 << k) == 0)
                {
                    Game.dropPendingInput(0, 0);
                    Game.clearPanelFlags();
                    Game.saveState[4] = (byte) (Game.saveState[4] + 1);
                    Game.selectSlot(0);
                    Game.panelScroll = k;
                    Game.panelSlot |= k;
                    Game.panelSlot |= 0x40000000;
                    Game.panelFlags |= 0x20;
                    Game.gameState = 11;
                }
                break;
            }

        }

        Game.markSpawnUsed(pickup);
        Game.setGameFlag(2, pickup.typeId);
        Game.checkEnemyBar();

        pickup.flyToPlayer();

        return 0;
    }

    // Checks the map triggers under the hero
    public boolean checkTriggers()
    {
        boolean result = false;

        final short eventId;

        if ((GameUi.queryEntries(mapX + boxes[0], mapY + boxes[1], mapX + boxes[2], mapY + boxes[3]) != 0))
        {
            // A marker with 0x1000 selects level (low 12 bits) + 206. It is cancelled to -1 when
            // checkEventStart returns -2 or that level's bit is already set, and ignored while
            // gameFlags has 0x80.
            if ((GameUi.hitMarker != -1) && ((Game.gameFlags & 0x80) == 0) && ((GameUi.hitMarker & 0x1000) != 0))
            {
                Game.holdTimer = 0;
                Game.pendingEvent = (GameUi.hitMarker & 0xfff) + 206;
                if ((Game.checkEventStart(0, Game.pendingEvent) == -2) || GameUi.readBit(Game.saveState, Game.pendingEvent - 206, 0, 1, Game.triggerOffset))
                {
                    Game.pendingEvent = -1;
                }
            }

            // hitEntry carries the event id in its low 16 bits and the entry number in its high 16
            // bits; -1 means no event.
            eventId = (short) (GameUi.hitEntry & 0xFFFF);

            if (eventId != -1)
            {
                if (!Game.takeExit(eventId))
                {
                    int entry = 5 * (short) ((GameUi.hitEntry >> 16) & 0xFFFF);

                    // skip the entry header
                    entry++;

                    final short x0 = GameUi.entries[entry++];
                    final short y0 = GameUi.entries[entry++];
                    final short x1 = GameUi.entries[entry++];
                    final short y1 = GameUi.entries[entry++];

                    int dx = x1 - x0;
                    int dy = y1 - y0;

                    if (dx == 0) dx = 1;
                    if (dy == 0) dy = 1;

                    // Where the hero stands across the entry, from 0 to 255. With x0 = 100, x1 =
                    // 132 and the hero at pixel 116, (16 << 8) / 32 = 128. initPosition reuses it
                    // on the matching exit. Zero spans were bumped to 1 above to avoid dividing by
                    // zero.
                    exitFractionX = (((mapX >> 8) - x0) << 8) / dx;
                    exitFractionY = (((mapY >> 8) - y0) << 8) / dy;

                    if (exitFractionY > 0xFF) exitFractionY = 0xFF;
                    if (exitFractionY < 0) exitFractionY = 0;
                    if (exitFractionX > 0xFF) exitFractionX = 0xFF;
                    if (exitFractionX < 0) exitFractionX = 0;
                }
            }

            // Trigger 1 heals one hp and sets 0x4000. Trigger 2 sets 0x14000 only while 0x4000 is
            // clear. Any other trigger makes the method return true.
            if (GameUi.hitTrigger != -1)
                switch (GameUi.hitTrigger)
                {
                    case 1:
                        Game.gameFlags |= 0x4000;

                        takeDamage(-1, false, 0, 0, 0);
                        break;

                    case 2:
                        if ((Game.gameFlags & 0x4000) == 0)
                            Game.gameFlags |= 0x14000;

                        break;
                    default:
                        result = true;
                }

        }
        else
        {
            // Leaving every entry clears the trigger-1 bit.
            Game.gameFlags &= ~0x4000;
        }

        return result;
    }

    // Returns true when none of the keys in 0x3d are held
    public boolean isIdle()
    {
        // 0x3d covers key bits 1, 4, 8, 0x10 and 0x20. The 0x20000 set here is what applyDirection
        // requires before a second tap can start a dash.
        if ((GameUi.keyBits & 0x3d) == 0)
        {
            renderFlags |= 0x20000;
            return true;
        }
        else
        {
            renderFlags &= ~0x20000;
            return false;
        }
    }

    // Clears the buffered key flags
    public void clearBufferedKeys()
    {
        // 0x3ffffff keeps bits 0-25 and drops every buffered key bit. That includes 0x80000000,
        // which updateAttack turns into swapHero.
        renderFlags &= 0x3ffffff;
    }

    // Buffers the currently held key in the upper flag bits
    public void bufferHeldKey()
    {

        if ((GameUi.keyBits & 0x1) != 0)
        {
            renderFlags |= 0x4000000;
            // Each mask keeps bits 0-25 plus the bit just set, so at most one buffered key bit
            // from 0x4000000 to 0x40000000 survives, and bit 31 is dropped. Priority follows the
            // if order: key bits 1, 4, 8, 0x10, 0x20. With no key held the last buffered bit
            // stays, unless a pending 0x80000000 clears the others.
            renderFlags &= 0x7ffffff;
        }

        else if ((GameUi.keyBits & 0x4) != 0)
        {
            renderFlags |= 0x8000000;
            renderFlags &= 0xbffffff;
        }

        else if ((GameUi.keyBits & 0x8) != 0)
        {
            renderFlags |= 0x10000000;
            renderFlags &= 0x13ffffff;
        }

        else if ((GameUi.keyBits & 0x10) != 0)
        {
            renderFlags |= 0x20000000;
            renderFlags &= 0x23ffffff;
        }

        else if ((GameUi.keyBits & 0x20) != 0)
        {
            renderFlags |= 0x40000000;
            renderFlags &= 0x43ffffff;
        }

        else if ((renderFlags & 0x80000000) != 0)
            renderFlags &= 0x83ffffff;

    }

    public void startDash()
    {
        // A dash step is 0x500 (5 px) per move. dashTimer 0 makes moveBy's next decrement re-enter
        // startDash, so the dash lasts until dashTimer is rearmed.
        moveSpeedY = moveSpeedX = 0x500;
        dashTimer = 0;
        state = 2;
        renderFlags |= 0x4000;
        clearBufferedKeys();
    }

    // Applies the held direction keys to the movement offsets
    public int applyDirection()
    {
        // Returns -1 with both offsets zero while 0x2000000 is set or no direction is held;
        // otherwise it returns the facing to move in. Vertical and horizontal keys are read
        // independently, so a diagonal fills both offsets and the horizontal key decides the
        // facing.
        int result = -1;

        offsetY = offsetX = 0;

        if ((renderFlags & 0x2000000) != 0)
            return result;

        if ((GameUi.keyBits & 0x04) != 0)
        {
            directionBits = directionBits & 4;
            if (((GameUi.keyBits & 0x20) == 0) && ((GameUi.keyBits & 0x10) == 0))
            {
                if ((directionBits & 1) == 0)
                    accel = 2048;

                directionBits = directionBits & ~(8 | 2);
                directionBits = directionBits | 1;

            }

            result = facing;

            // A tap on the key already buffered in the upper bits starts a dash only after a
            // release (0x20000) and within the negative dashTimer window. If the buffered bit
            // belongs to the opposite key, the hero drops back to a walk.
            if ((renderFlags & 0x10000000) != 0)
                startWalk();
            else if ((renderFlags & 0x8000000) != 0 && (renderFlags & 0x20000) != 0 && dashTimer < 0)
                startDash();

            offsetY = -moveSpeedY;

        }

        else if ((GameUi.keyBits & 0x08) != 0)
        {
            directionBits = directionBits & 0x1;
            if (((GameUi.keyBits & 0x20) == 0) && ((GameUi.keyBits & 0x10) == 0))
            {
                if ((directionBits & 4) == 0)
                    accel = 2048;

                directionBits = directionBits & ~(8 | 2);
                directionBits = directionBits | 4;

            }

            result = facing;

            if ((renderFlags & 0x8000000) != 0)
                startWalk();
            else if ((renderFlags & 0x10000000) != 0 && (renderFlags & 0x20000) != 0 && dashTimer < 0)
                startDash();

            offsetY = moveSpeedY;

        }

        if ((GameUi.keyBits & 0x10) != 0)
        {
            // accel restarts at 2048 only when this direction bit wasn't already set, so the
            // camera speeds up on a change of direction, not while the key is held.
            if ((directionBits & 8) == 0)
                accel = 2048;

            directionBits |= 8;
            directionBits = directionBits & ~2;
            offsetX = -moveSpeedX;

            result = facing = 3;

            if ((renderFlags & 0x40000000) != 0)
                startWalk();
            else if ((renderFlags & 0x20000000) != 0 && (renderFlags & 0x20000) != 0 && dashTimer < 0)
                startDash();

        }

        else if ((GameUi.keyBits & 0x20) != 0)
        {
            if ((directionBits & 2) == 0)
                accel = 2048;

            directionBits |= 2;

            directionBits = directionBits & ~8;
            offsetX = moveSpeedX;

            result = facing = 1;

            if ((renderFlags & 0x20000000) != 0)
                startWalk();
            else if ((renderFlags & 0x40000000) != 0 && (renderFlags & 0x20000) != 0 && dashTimer < 0)
                startDash();

        }

        return result;
    }

    public void startWalk()
    {
        // A walk step is 768 (3 px) per move. In game state 12 it is 256 (1 px) and dashTimer is
        // not rearmed. Clears dash 0x4000 and knockback 0x80.
        state = 1;
        clearBufferedKeys();

        if (Game.gameState != 12)
        {
            moveSpeedY = moveSpeedX = 768;
            dashTimer = 18;
        }
        else
            moveSpeedY = moveSpeedX = 256;

        renderFlags &= ~0x4080;
    }

    //Hero tick
    public int tick()
    {
        int moveDir;
        int boxX0 = 0, boxY0 = 0, boxX1 = 0, boxY1 = 0;
        short frame;

        if ((renderFlags & 2) != 0)
            return 0;

        if (state != 4)
        {
            boxX0 = mapX + boxes[4];
            boxY0 = mapY + boxes[5];
            boxX1 = mapX + boxes[6];
            boxY1 = mapY + boxes[7];

            // 0x1000000 marks the hero's own box, boxes[4..7], as lying between 0 and the layer
            // width (layerData[4] pixels). Outside it, 0x80 is cleared and knockback ends.
            if ((boxX0 > 0) && (boxX1 <= GameUi.layerData[4] << 8))
                renderFlags |= 0x1000000;
            else
                renderFlags &= ~0x80;

            renderFlags &= ~0x840000;
            interactWithUnits(boxX0, boxY0, boxX1, boxY1, null, 3);
            // At or below 0, recoveryTicks makes the hero and both overlays visible again. At
            // exactly 0, the shake offset in swayX is also dropped.
            if (recoveryTicks <= 0)
            {
                bodySprite.renderFlags &= ~4;
                weaponSprite.renderFlags &= ~4;
                renderFlags &= ~4;
                if (recoveryTicks == 0)
                    swayX = 0;
            }

            // A positive recoveryTicks blinks every tick (forced hidden in state 8) and counts
            // down. A negative one counts up to 0.
            if (recoveryTicks > 0)
            {
                blink(state == 8);

                recoveryTicks--;
                if ((state == 8) || (state == 7))
                    shake();

            }
            else if (recoveryTicks < 0)
                recoveryTicks++;

        }

        switch (state)
        {
            // takeDamage sets state 4 when hp reaches 0. The hero then only moves by knockback and
            // gravity. Once he has landed, applyGravity keeps returning true, so pushScreen(245)
            // is called on every tick of this state.
            case 4:
                renderFlags &= ~0x8320;
                Game.tintColor = 0xff0000;

                if ((GameUi.frameTick & 1) == 0)
                    Game.spawnSprite(mapX + boxes[12], mapY + boxes[13] + jumpY, 4, 1028, 1, transform, false);

                moveBy(0, 0, heading, false);
                knockVelY = 0;
                if (applyGravity())
                    Game.pushScreen(245);

                frame = Game.animTable[44];
                if ((((animOffset - (1 + (data[0] << 1))) >> 2) == frame) && (dirBit == 1 << heading))
                    return 0;

                setTransform((byte)(1 << heading), (byte)Game.animTable[heading]);
                setAnimation(frame);
                return 0;

            // Runs for stateTimer ticks with the game paused and the camera on layerData[10] and
            // [11].
            // gainExperience enters it with stateTimer 0x20, so it lasts 32 ticks. At the end, every
            // monster with kind 1 and no hitFlags 0x40 gets jumpSpeed 0x900, 0x200000 and a
            // takeHit of 1.
            case 5:
                stateTimer--;
                if (stateTimer <= 0)
                {
                    Game.setPaused(false, 0, false);

                    for (int k = 0; k < 12; k++)
                    {
                        Monster monster = (Monster) Game.actors[1 + k];

                        if ((monster.kind == 1) && ((monster.hitFlags & 0x40) == 0))
                        {
                            monster.jumpSpeed = 0x900;
                            monster.renderFlags |= 0x200000;
                            monster.waitTicks = monster.waitTicks + 24;
                            recoveryTicks = 0;
                            monster.takeHit(mapX, mapY, 1, false, 9, 1, Monster.defenceOf(monster));
                        }
                    }

                    state = 0;
                    return 0;
                }

                Game.setPaused(true, 1, false);
                Game.scrollCamera((GameUi.screenWidth >> 1) + GameUi.layerData[10] - (GameUi.offsetX + Game.originX) << 8, (GameUi.screenHeight >> 1) + GameUi.layerData[11] - (GameUi.offsetY + Game.originY) << 8, GameUi.screenWidth, GameUi.screenHeight, true, true);

                return 0;

            // Waits stateTimer ticks, then rearms stateTimer to 6.
            case 6:
                stateTimer--;
                if (stateTimer <= 0)
                {
                    stateTimer = 6;
                    state = 0;
                }
                return 0;

            // interactWithUnits enters this state after an unblocked hit and adds 6 to
            // recoveryTicks. The hero holds frame animTable[31] with a 0x300 step until
            // recoveryTicks reaches 0.
            case 7:
                updateEffects();
                if ((renderFlags & 0x80) != 0)
                    moveBy(0, 0, heading, false);

                frame = Game.animTable[31];
                moveSpeedY = moveSpeedX = 0x300;

                renderFlags &= ~0x8200;

                if ((((animOffset - (1 + (data[0] << 1))) >> 2) != frame))
                    setAnimation(frame);

                if (recoveryTicks == 0)
                {
                    startWalk();
                    state = 0;
                    renderFlags &= ~0x840;
                }
                return 0;

            // Follows a landed or clashing attack. When recoveryTicks runs out the hero goes idle,
            // or guards again at animState 0 if key bit 1 is still held. A queued animState 6 or 7
            // breaks into normal movement. Otherwise a positive recoveryTicks keeps the body
            // overlay's box hitting monsters and returns.
            case 8:
                updateHoldTimer();
                renderFlags &= ~0x8000;

                if (recoveryTicks == 0)
                {
                    if ((GameUi.keyBits & 1) == 0)
                        resumeIdle();
                    else
                    {
                        beginGuard();
                        animState = 0;
                    }
                }

                bufferHeldKey();
                if (!updateAnimState() && ((animState == 6) || (animState == 7)))
                {
                    beginGuard();
                    renderFlags |= 0x100000;
                    recoveryTicks = 0;
                    break;
                }
                else if (recoveryTicks > 0)
                {
                    if (((renderFlags & 0x200) != 0))
                    {
                        boxX0 = mapX + bodySprite.boxes[8];
                        boxY0 = mapY + bodySprite.boxes[9];
                        boxX1 = mapX + bodySprite.boxes[10];
                        boxY1 = mapY + bodySprite.boxes[11];
                    }

                    else
                    {
                        boxX0 = 0;
                        boxY0 = 0;
                        boxX1 = 0;
                        boxY1 = 0;
                    }

                    interactWithUnits(boxX0, boxY0, boxX1, boxY1, null, 0);
                    return 0;

                }

            default:
                break;
        }

        // Energy regenerates every tick only for a hero whose saveState[hero + 64] byte has bit
        // 64.
        if ((energy < 64) && ((Game.saveState[Game.saveState[15] + 64] & 64) != 0))
            energy++;

        heading = facing;

        if ((Game.gameState != 12) && (Game.gameState != 13))
        {
            if ((renderFlags & 0x2000000) != 0)
            {
                if (applyGravity())
                    resumeIdle();

            }

            // Attack handling runs while a swap is pending, key bit 1 is held, or 0x400 or 0x20 is
            // set. If updateAttack returns false, only isIdle runs. If it returns true (the
            // attack ended and resumeIdle ran), movement below runs in the same tick.
            if ((state != 7) && (((renderFlags & 0x80000000) != 0) || ((GameUi.keyBits & 1) != 0) || ((renderFlags & 0x400) != 0) || ((renderFlags & 0x20) != 0)) && !updateAttack())
                isIdle();
            else
            {
                renderFlags &= ~0x8660;
                moveDir = applyDirection();
                bufferHeldKey();
                // dashTimer 18 means armed and unused. Releasing every key after some movement
                // (dashTimer 1-17) opens the dash window. Here it becomes -3 and is counted up
                // below, so applyDirection sees -2 and then -1 on the next two ticks. At 0 the
                // buffered keys are cleared and dashTimer is rearmed to 18.
                if (((isIdle()) && (dashTimer > 0)) && (dashTimer != 18))
                    dashTimer = -3;

                if (dashTimer < 0)
                    dashTimer++;

                if (dashTimer == 0)
                {
                    clearBufferedKeys();
                    dashTimer = 18;
                }

                // Only when key bit 1 isn't held are 0x1000 and holdTicks cleared. While it is
                // held, movement is cancelled for this tick.
                if ((GameUi.keyBits & 1) == 0)
                {
                    renderFlags &= ~0x1000;
                    holdTicks = 0;
                }
                else
                    moveDir = -1;

                if (((renderFlags & 0x800) == 0))
                    blockedByMonster(mapX + boxes[0], mapY + boxes[1], mapX + boxes[2], mapY + boxes[3]);

                if ((renderFlags & 0x80) != 0 && ((renderFlags & 0x20) == 0))
                    moveBy(0, 0, heading, false);

                if (((renderFlags & 0x80) == 0))
                    renderFlags &= ~0x800;

                if (moveDir == -1)
                {
                    state = 0;
                    if ((renderFlags & 0x2000000) != 0)
                        frame = Game.animTable[29];
                    else if (((renderFlags & 0x4000) == 0) && ((renderFlags & 0x80) == 0))
                    {
                        // Standing still with 0x20 clear, on odd frames the hero gains one energy.
                        // A hero whose flag byte has 32 also heals one hp, since takeDamage treats
                        // -1 as healing.
                        if (((renderFlags & 0x20) == 0) && (((GameUi.frameTick & 1) != 0)))
                        {
                            if ((energy < 64))
                                energy++;

                            if (((Game.saveState[Game.saveState[15] + 64] & 32) != 0))
                                takeDamage(-1, false, 0, 0, 0);
                        }

                        frame = Game.animTable[29];
                    }
                    else
                    {
                        if (((renderFlags & 0x80) == 0))
                            updateEffects();

                        frame = Game.animTable[42];
                        renderFlags &= ~0x4000;
                    }

                    setTransform((byte)(1 << heading), (byte)Game.animTable[heading]);

                    if ((((animOffset - (1 + (data[0] << 1))) >> 2) != frame))
                    {
                        moveSpeedY = 0x300;
                        moveSpeedX = 0x300;
                        if (((renderFlags & 0x1000) == 0))
                            setAnimation(frame);
                    }
                }
                else
                {
                    if (state != 2)
                        state = 1;

                    if ((((renderFlags & 0x80) == 0)))
                        moveBy(offsetX, offsetY, moveDir, true);

                }
            }

            // The weapon box is the body overlay's boxes[8..11] at renderX and renderY, the
            // position painted last frame. Without an overlay frame an empty box is passed: it
            // can't overlap anything (boxX0 == boxX1), but monster attacks on the hero are still
            // checked.
            if (((renderFlags & 0x200) != 0))
            {
                boxX0 = renderX + bodySprite.boxes[8];
                boxY0 = renderY + bodySprite.boxes[9];
                boxX1 = renderX + bodySprite.boxes[10];
                boxY1 = renderY + bodySprite.boxes[11];
            }

            else
            {
                boxX0 = 0;
                boxY0 = 0;
                boxX1 = 0;
                boxY1 = 0;
            }

            interactWithUnits(boxX0, boxY0, boxX1, boxY1, null, 0);
            if (state != 4)
                checkTriggers();

        }
        else
        {
            // Game states 12 and 13 use a reduced mode: full energy, 1 px steps and no attacks.
            // Each move counts dashTimer down and raises a random gameFlags bit once it reaches 0.
            energy = 64;
            setTransform((byte)(1 << heading), (byte)Game.animTable[heading]);
            frame = Game.animTable[297];
            if ((((animOffset - (1 + (data[0] << 1))) >> 2) != frame) && ((renderFlags & 0x1000) == 0))
                setAnimation(frame);

            moveDir = applyDirection();
            state = 0;
            if (moveDir != -1)
            {
                moveSpeedY = moveSpeedX = 256;
                moveBy(offsetX, offsetY, moveDir, true);
                if ((dashTimer > 0) && ((renderFlags & 0x20) == 0))
                    dashTimer--;

                if ((GameUi.randomInt(0, 24) == 0) && (dashTimer == 0))
                    Game.gameFlags |= 0x100000;
                else
                    Game.gameFlags &= ~0x100000;

            }

            if (state != 4)
                checkTriggers();

        }

        return 0;
    }

    // Checks whether a blocking monster overlaps the given box
    public boolean blockedByMonster(final int x0, final int y0, final int x1, final int y1)
    {
        // moveBy uses this to veto moves. A monster blocks when it has flags 2, renderFlags 0x10
        // and contactFlags 1 set, lies within 8192 of the hero's height and its box touches. State
        // 3 never blocks, and state 21 or 22 lets the hero pass only in animState 6 or 7. Returns
        // at the first blocker.
        for (int k = 0; k < 12; k++)
        {
            final Monster monster = (Monster) Game.actors[1 + k];

            if (((monster.flags & 2) != 0) && ((monster.renderFlags & 0x10) != 0) && (monster.state != 3) && ((monster.state != 22) && (monster.state != 21) || (animState != 7) && (animState != 6)) && (((monster.jumpY >= jumpY - 8192) && (monster.jumpY <= jumpY + 8192))) && (((monster.mapX + monster.boxes[2] >= x0) && ((monster.mapY + monster.boxes[3] >= y0) && ((monster.mapX + monster.boxes[0] <= x1) && ((monster.mapY + monster.boxes[1] <= y1)))))) && ((monster.contactFlags & 1) != 0))
            {
                return true;
            }

        }

        return false;
    }

    public void updateEffects()
    {

        // attackTable holds 6 shorts per animState from 72. Entry 3 is a flag set; entries 4 and 5
        // are a push in pixels.
        final int row = 72 + (animState * 6);

        if ((((renderFlags & 0x2000000) == 0)) && ((state == 7) || (((renderFlags & 0x20) != 0)) && ((((frameDuration >> 16) & 0xff) == frameTick) && (((Game.attackTable[row + 3] & 4) != 0)) || (((Game.attackTable[row + 3] & 2) != 0)) || ((((Game.attackTable[row + 3] & 8) != 0)) && (((renderFlags & 0x80) != 0)) && (((renderFlags & 0x1000000) != 0))))))
        {
            // getAnchor packs x in the high 16 bits and a signed y in the low 16.
            final int anchorX = getAnchor(1) >> 16;
            final short anchorY = (short) getAnchor(1);
            Game.spawnParticle(0, anchorX + (mapX >> 8), anchorY + (mapY >> 8), 0, 0, 0, 2);
        }

        // 0x4000 alone is enough to run this. takeDamage with 0 damage only applies the push, and
        // during a dash it replaces the table values with a push along heading.
        if ((renderFlags & 0x80) == 0 && ((renderFlags & 0x20) != 0) && ((Game.attackTable[row + 3] & 0x80) != 0 || ((frameDuration >> 16 & 0xff) == frameTick) && ((Game.attackTable[row + 3] & 0x10) != 0) || ((renderFlags & 0x800) != 0) && ((Game.attackTable[row + 3] & 0x40) != 0) || ((renderFlags & 0x100) != 0) && ((Game.attackTable[row + 3] & 0x20) != 0)) || ((renderFlags & 0x4000) != 0))
        {
            renderFlags &= ~0x800;

            // An entry of 3 gives 768, negated when facing isn't 1.
            knockVelX = Game.attackTable[row + 4] << 8;
            knockVelY = Game.attackTable[row + 5] << 8;
            if (facing != 1)
                knockVelX = -knockVelX;

            takeDamage(0, true, -1, knockVelX, knockVelY);
        }

    }

    public boolean applyGravity()
    {
        // While 0x100 is set the arc is frozen, but landing is still detected.
        if ((renderFlags & 256) == 0)
        {
            // jumpSpeed drops 200 per call and is subtracted from jumpY; negative jumpY is
            // height above the ground. Starting from 2816, the hero rises for 14 calls to 18424
            // (about 72 px) and lands on the 28th call, provided the ceiling test never holds him.
            jumpSpeed = jumpSpeed - 200;
            // The step is skipped when it would bring the drawn position within 8192 (32 px) of
            // the map's top edge. The hero then hangs there while jumpSpeed keeps falling.
            if (jumpY - jumpSpeed - 8192 + mapY > 0)
                jumpY = jumpY - jumpSpeed;
        }

        // Any jumpY at or below ground snaps to 0 and returns true, also for a hero who isn't
        // jumping at all.
        if (jumpY >= 0)
        {
            jumpY = 0;
            return true;
        }

        return false;
    }

    //Move hero by dx, dy, pushing it out of solid map cells
    public boolean moveBy(int dx, int dy, final int direction, final boolean animate)
    {
        short frame;

        int thisDir, moveX, moveY, edge, overlap;

        int tileX0, tileY0, tileX1, tileY1, flagI, flagJ, flagK, flagL;
        int columns, rows, cellWidth, cellHeight, mapWidth, mapHeight, boxX0, boxY0, boxX1, boxY1;
        int pushX, pushY;

        int oldWorldX0, oldWorldX1;

        // The pre-move box edges feed the corner-entry test below, so they must be read before
        // mapX changes.
        oldWorldX0 = mapX + boxes[0];
        oldWorldX1 = mapX + boxes[2];

        if ((renderFlags & 0x80) != 0 || (state == 4))
        {
            // Knockback is added before it decays. Above 768 it drops by 768 per call, then sits
            // at ±256 for one call and is dropped on the next. A push of 2048 moves 2048 + 1280 +
            // 512 = 3840 (15 px) over three calls, then 0x80 and 0x800 are cleared. It is also
            // dropped at once when none of 0x1000000, 0x800 and 0x400 is set.
            if ((Math.abs(knockVelY) <= 256 && Math.abs(knockVelX) <= 256)
                    || ((renderFlags & 0x1000000) == 0 && (renderFlags & 0x800) == 0 && (renderFlags & 0x400) == 0))
            {
                knockVelX = knockVelY = 0;
                renderFlags &= ~0x880;
            }
            else
            {
                dx += knockVelX;
                dy += knockVelY;

                if (Math.abs(knockVelX) > 768)
                    knockVelX -= (knockVelX > 0 ? 768 : -768);
                else if (knockVelX != 0)
                    knockVelX = (knockVelX > 0 ? 256 : -256);

                if (Math.abs(knockVelY) > 768)
                    knockVelY -= (knockVelY > 0 ? 768 : -768);
                else if (knockVelY != 0)
                    knockVelY = (knockVelY > 0 ? 256 : -256);

            }

        }

        moveX = mapX + dx;
        moveY = mapY + dy;
        boxX0 = moveX + boxes[0];
        boxY0 = moveY + boxes[1];
        boxX1 = moveX + boxes[2];
        boxY1 = moveY + boxes[3];

        if (((renderFlags & 0x4) == 0) && ((renderFlags & 0x400) == 0) && (state != 4) && (Game.gameState != 12))
        {
            if ((renderFlags & 0x2000000) != 0)
                frame = Game.animTable[33];
            else if (state == 2)
            {
                frame = Game.animTable[281];
                if (((frameDuration >> 16) & 0xff) == frameTick)
                    Game.spawnParticle(0, mapX >> 8, mapY >> 8, 0, 0, 0, 2);
            }

            else if ((renderFlags & 0x20000) != 0)
                frame = Game.animTable[42];
            else
                frame = Game.animTable[30];

            if ((renderFlags & 0x20) == 0)
            {
                setTransform((byte)(1 << heading), (byte)Game.animTable[heading]);
                // The frame expression is compared with the value later passed to setAnimation, so
                // setAnimation runs only when that value or the facing transform differs.
                if ((((animOffset - (1 + (data[0] << 1))) >> 2) != frame) || (dirBit != 1 << direction))
                {
                    heading = direction;
                    setTransform((byte)(1 << heading), (byte)Game.animTable[heading]);
                    setAnimation(frame);
                }
            }
        }

        // offsetX and offsetY keep the requested move, knockback included, not the corrected one.
        offsetX = dx;
        offsetY = dy;

        columns = GameUi.layerData[1];
        rows = GameUi.layerData[2];
        cellWidth = GameUi.layerData[6];
        cellHeight = GameUi.layerData[7];

        // Map size in fixed point. columns is also the row stride of cellFlags. 20 columns of
        // 16-pixel cells give mapWidth = 320 << 8 = 81920, and the last legal box edge is 81919.
        mapWidth = columns * cellWidth << 8;
        mapHeight = rows * cellHeight << 8;

        // The box is clamped into the map before cellFlags is indexed, so tile indexes stay inside
        // the rows and columns. A box left of 0 moves right by exactly its overshoot. A box
        // reaching mapWidth moves so its right edge lands on mapWidth - 1.
        if (boxX0 < 0)
        {
            thisDir = boxX0;
            moveX -= thisDir;
            boxX0 -= thisDir;
            boxX1 -= thisDir;
        }

        else if (boxX1 >= mapWidth)
        {
            thisDir = boxX1 - mapWidth + 1;
            moveX -= thisDir;
            boxX0 -= thisDir;
            boxX1 -= thisDir;
        }

        if (boxY0 < 0)
        {
            thisDir = boxY0;
            moveY -= thisDir;
            boxY0 -= thisDir;
            boxY1 -= thisDir;
        }

        else if (boxY1 >= mapHeight)
        {
            thisDir = boxY1 - mapHeight + 1;
            moveY -= thisDir;
            boxY0 -= thisDir;
            boxY1 -= thisDir;
        }

        // Positions are 8.8 fixed point: >>8 gives pixels and the division by the cell width gives
        // the cell. With cellWidth = 16, boxX0 = 0x2300 is pixel 35, cell 2.
        tileX0 = (boxX0 >> 8) / cellWidth;
        tileY0 = (boxY0 >> 8) / cellHeight;
        tileX1 = (boxX1 >> 8) / cellWidth;
        tileY1 = (boxY1 >> 8) / cellHeight;

        //Check walls at the four corners

        thisDir = 0;

        // Corner mask: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right. A cell blocks only
        // when its low two bits are 1 or 2; 0 and 3 let the hero through.
        flagI = GameUi.cellFlags[tileY0 * columns + tileX0] & 3;
        if (flagI == 1 || flagI == 2)
            thisDir |= 1;

        flagJ = GameUi.cellFlags[tileY0 * columns + tileX1] & 3;
        if (flagJ == 1 || flagJ == 2)
            thisDir |= 2;

        flagK = GameUi.cellFlags[tileY1 * columns + tileX0] & 3;
        if (flagK == 1 || flagK == 2)
            thisDir |= 4;

        flagL = GameUi.cellFlags[tileY1 * columns + tileX1] & 3;
        if (flagL == 1 || flagL == 2)
            thisDir |= 8;

        pushY = 0;
        pushX = 0;

        // Sideways slide applied when only a corner is blocked
        final int slideStep = Game.gameState == 12 ? 0x100 : 0x200;

        // With one blocked corner, the pre-move box edge shows whether the cell was entered from
        // the side or from above or below, and the hero is pushed back along that axis. If the
        // overlap on the other axis is at most 6 px, the hero also slides by slideStep (0x200 = 2
        // px, or 1 px in game state 12) so he rounds the corner. Two corners on one side push
        // along one axis, three push along both. Diagonal pairs (6, 9) and all four (15) return
        // false with no move and no dashTimer change.
        if (thisDir != 0)
            if (thisDir == 8)
            {
                edge = tileX1 * cellWidth << 8;
                if (oldWorldX1 > edge)
                {
                    overlap = boxX1 - edge;
                    pushY = boxY1 - (tileY1 * cellHeight - 1 << 8);
                    if (overlap >> 8 <= 6)
                        pushX = slideStep;

                }
                else
                {
                    overlap = boxY1 - (tileY1 * cellHeight << 8);
                    pushX = boxX1 - (tileX1 * cellWidth - 1 << 8);
                    if (overlap >> 8 <= 6)
                        pushY = slideStep;

                }

            }
            else if (thisDir == 4)
            {
                edge = tileX0 * cellWidth + cellWidth - 1 << 8;
                if (oldWorldX0 < edge)
                {
                    overlap = edge - boxX0;
                    pushY = boxY1 - (tileY1 * cellHeight - 1 << 8);
                    if (overlap >> 8 <= 6)
                        pushX = -slideStep;

                }
                else
                {
                    overlap = boxY0 - (tileY1 * cellHeight << 8);
                    pushX = boxX0 - (tileX0 * cellWidth + cellWidth << 8);
                    if (overlap >> 8 <= 6)
                        pushY = slideStep;

                }

            }
            else if (thisDir == 2)
            {
                edge = tileX1 * cellWidth << 8;
                if (oldWorldX1 > edge)
                {
                    overlap = boxX1 - edge;
                    pushY = boxY0 - (tileY0 * cellHeight + cellHeight << 8);
                    if (overlap >> 8 <= 6)
                        pushX = slideStep;

                }
                else
                {
                    overlap = (tileY0 * cellHeight + cellHeight - 1 << 8) - boxY1;
                    pushX = boxX1 - (tileX1 * cellWidth - 1 << 8);
                    if (overlap >> 8 <= 6)
                        pushY = -slideStep;

                }

            }
            else if (thisDir == 1)
            {
                edge = tileX0 * cellWidth + cellWidth - 1 << 8;
                if (oldWorldX0 < edge)
                {
                    overlap = edge - boxX0;
                    pushY = boxY0 - (tileY0 * cellHeight + cellHeight << 8);
                    if (overlap >> 8 <= 6)
                        pushX = -slideStep;

                }
                else
                {
                    overlap = (tileY0 * cellHeight + cellHeight - 1 << 8) - boxY0;
                    pushX = boxX0 - (tileX0 * cellWidth + cellWidth << 8);
                    if (overlap >> 8 <= 6)
                        pushY = -slideStep;

                }

            }
            else if (thisDir == 12)
                pushY = boxY1 - (tileY1 * cellHeight - 1 << 8);
            else if (thisDir == 10)
                pushX = boxX1 - (tileX1 * cellWidth - 1 << 8);
            else if (thisDir == 5)
                pushX = boxX0 - (tileX0 * cellWidth + cellWidth << 8);
            else if (thisDir == 3)
                pushY = boxY0 - (tileY0 * cellHeight + cellHeight << 8);
            else if (thisDir == 11)
            {
                pushY = boxY0 - (tileY0 * cellHeight + cellHeight << 8);
                pushX = boxX1 - (tileX1 * cellWidth - 1 << 8);
            }
            else if (thisDir == 14)
            {
                pushY = boxY1 - (tileY1 * cellHeight - 1 << 8);
                pushX = boxX1 - (tileX1 * cellWidth - 1 << 8);
            }
            else if (thisDir == 13)
            {
                pushY = boxY1 - (tileY1 * cellHeight - 1 << 8);
                pushX = boxX0 - (tileX0 * cellWidth + cellWidth << 8);
            }
            else
            {
                if (thisDir != 7)
                    return false;

                pushY = boxY0 - (tileY0 * cellHeight + cellHeight << 8);
                pushX = boxX0 - (tileX0 * cellWidth + cellWidth << 8);
            }

        moveY -= pushY;
        moveX -= pushX;

        // The move is committed only when the new box touches no blocking monster. Otherwise the
        // hero stays put, but dashTimer is still counted down and the method still returns true.
        if (!blockedByMonster(moveX + boxes[0], moveY + boxes[1], moveX + boxes[2], moveY + boxes[3]))
        {
            mapX = moveX;
            mapY = moveY;
        }

        // Each ordinary move counts dashTimer down and starts a dash at zero. startWalk sets 18, so
        // 18 uninterrupted moves turn a walk into a dash. startDash sets 0, so every later move
        // re-enters the dash. Knockback moves, state 4 and game state 12 don't count.
        if (((renderFlags & 0x80) == 0) && (state != 4) && (Game.gameState != 12))
        {
            dashTimer--;
            if (dashTimer <= 0)
                startDash();
        }

        return true;
    }

    public void turnAround()
    {

        // facing was already flipped, so 1 gets directionBits bit 2 and 3 gets bit 8, as in
        // applyDirection. Camera acceleration restarts at 2048.
        if (facing == 1)
        {
            directionBits |= 2;
            directionBits = directionBits & ~8;
        }
        else
        {
            directionBits |= 8;
            directionBits = directionBits & ~2;
        }

        accel = 2048;
    }

    public void updateCamera() // Smooth Scroll
    {
        int newTargetX;
        // The camera's y target. Outside states 12 and 13, the camera aims 0x800 (8 px) above the hero,
        // shifted by jumpY so it follows the jump height.
        int targetY;

        if (Game.gameState != 12 && Game.gameState != 13)
        {
            newTargetX = mapX + lookAheadX;
            targetY = mapY - 0x800 + jumpY;
        }
        else
        {
            newTargetX = mapX;
            targetY = mapY;
        }

        // accel is capped at 0xc00. Below, it decays by 256 per call to a floor of 256, so a fresh
        // 2048 reaches the floor after 7 calls.
        if (accel >= 0xc00)
            accel = 0xc00;

        // With directionBits 0 both the camera and lookAheadX freeze. Bit 8 drives lookAheadX down
        // and bit 2 drives it up. With neither bit set it coasts back to 0. The clamp of ±4096
        // (16 px) limits how far the camera target sits from mapX.
        if (directionBits != 0)
        {
            if (cameraX != newTargetX) //Smooth scroll
            {
                // The gap is halved each call and snaps shut once it is within 0x100 (1 px). A
                // 4096 gap goes 2048, 1024, 512, 256 and snaps on the fourth call.
                cameraX -= (cameraX - newTargetX) >> 1;
                if (Math.abs(cameraX - newTargetX) <= 0x100)
                    cameraX = newTargetX;

                if (Game.gameState != 12 && Game.gameState != 13)
                    GameUi.setLayerPosition(0, cameraX >> 8, targetY >> 8, false, true);
                else
                    GameUi.setLayerPosition(0, mapX >> 8, mapY >> 8, false, true);

            }
            else
                GameUi.setLayerPosition(0, newTargetX >> 8, targetY >> 8, false, true);

            if ((directionBits & 8) != 0)
            {
                lookAheadX -= accel;
                if (lookAheadX < -4096)
                    lookAheadX = -4096;

            }
            else if ((directionBits & 2) != 0)
            {
                lookAheadX += accel;
                if (lookAheadX > 4096)
                    lookAheadX = 4096;

            }
            else if (lookAheadX > 0)
            {
                if (lookAheadX - accel > 0)
                    lookAheadX -= accel;
                else
                    lookAheadX = 0;
            }
            else if (lookAheadX < 0)
            {
                if (lookAheadX + accel < 0)
                    lookAheadX += accel;
                else
                    lookAheadX = 0;
            }

            accel = accel - 256;

            if (accel < 256)
                accel = 256;
        }

        Game.updateSprites();
    }

    public void paint(final Graphics g)
    {
        int x, y;

        if (Game.gameState != 12 && Game.gameState != 13)
        {
            if ((renderFlags & 1) != 0)
            {
                x = Game.offsetX + GameUi.offsetX + (posX >> 8) - 12;
                y = Game.offsetY + GameUi.offsetY + (posY >> 8) - 2;
                g.drawImage(Game.images[0].images[0], x, y, Graphics.TOP | Graphics.LEFT);
            }

            // renderX and renderY keep this frame's position; tick builds the next weapon box from
            // them.
            renderX = mapX;
            renderY = mapY;

            // swayX (shake) and jumpY (jump height) move only the drawn image, not the collision
            // position.
            renderXFixed = (Game.originX << 8) + GameUi.toLocalXFixed(0, swayX + mapX + boxes[12]);
            renderYFixed = (Game.originY << 8) + GameUi.toLocalYFixed(0, jumpY + mapY + boxes[13]);
        }

        super.paint(g);

        if (Game.gameState != 12 && Game.gameState != 13)
            paintSprites(g);

    }

    // Paints the overlay sprites
    public void paintSprites(final Graphics g)
    {
        if (((renderFlags & 0x200) != 0))
        {
            bodySprite.drawParts(g, Game.offsetX + (renderXFixed >> 8), Game.offsetY + (renderYFixed >> 8));

            // Overlays stop advancing on any tick where the hero has bit 2 or 4 set.
            if ((renderFlags & 6) == 0)
                bodySprite.nextFrame();

        }

        if (((renderFlags & 0x8000) != 0))
        {
            weaponSprite.drawParts(g, Game.offsetX + (renderXFixed >> 8), Game.offsetY + (renderYFixed >> 8));

            if ((renderFlags & 6) == 0)
                weaponSprite.nextFrame();

        }

    }

    // Sets or toggles the hidden flag on the hero and its overlay sprites
    public void blink(final boolean forceHidden)
    {

        // true forces all three hidden. false toggles all three, which stay in step because every
        // path sets or clears bit 4 on all three together.
        if (forceHidden)
        {
            bodySprite.renderFlags |= 4;
            weaponSprite.renderFlags |= 4;
            renderFlags |= 4;
        }
        else
        {
            renderFlags ^= 4;
            bodySprite.renderFlags ^= 4;
            weaponSprite.renderFlags ^= 4;
        }
    }

    // Alternates the horizontal draw offset
    public void shake()
    {
        // Each pair of calls moves the draw offset 1024 (4 px) one way and back. tick drops swayX
        // to 0 when recoveryTicks reaches 0.
        renderFlags ^= 0x10000;

        if ((renderFlags & 0x10000) != 0)
            swayX += 1024;
        else
            swayX -= 1024;
    }

}
