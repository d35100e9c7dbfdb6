/**
 * The player: moves by moveDir, which GameCanvas.keyPressed sets, fights with the whip, the blade
 * or the sling, uses items, and loses lives. ghost is the whip or the sling's stone.
 */
public class Player extends Actor {
    /**
     * Static, so shared by every Player instance. reset sets lives to 3, and update takes one away
     * when the dying countdown reaches zero.
     */
    public static byte lives;
    /**
     * use adds 10 ammo for an item of kind 14, and shoot spends one per stone. cycleWeapon skips
     * the sling while ammo is 0.
     */
    public static short ammo, keys, timeLeft;
    /**
     * 0 whip, 1 blade, 2 sling.
     */
    public static byte weapon;

    /**
     * moveDir -1 means no command. move reads 0 right, 1 left, 2 jump, 5 leap left, 6 leap right,
     * 3 crouch, 4 attack by mode and 7 whip. mode is 0 whip, 1 blade or 3 sling, so weapon 2 maps
     * to mode 3.
     */
    public byte stage, mode, moveDir = -1, weaponLevel, tickCounter, continueCount;
    /**
     * interactIndex picks the entry of Game.traps that use spends. energy pays 10 for each blade
     * strike.
     */
    public short score, strength, maxHp, energy, maxEnergy, interactIndex;
    public long elapsedMillis;
    /**
     * inputLocked holds through the dying countdown, and controlsLocked through a whip throw or a
     * blade strike. fall sets landed when the player is airborne but blocked below, and land
     * clears it. interacting is cleared at the end of every update.
     */
    public boolean defeated, landed, controlsLocked, inputLocked, interacting, touching;
    /**
     * One Actor that launch reuses through spawn, so only one whip or stone exists at a time;
     * respawn hides it.
     */
    public Actor ghost;

    /**
     * WALK and LEAP are sideways px per tick, JUMP is the starting upward speed, FALL the top
     * falling speed and DYING the countdown in ticks. An unblocked jump rises 8+7+...+1 = 36 px.
     */
    private static final byte WALK = 2, LEAP = 3, JUMP = 8, FALL = 8, DYING = 75;
    /**
     * The player's animation set facing right for each pose; the set after it faces left.
     */
    private static final byte SETS[] = {0, 2, 0, 4, 0, 4, 10, 8, 8, 0, 0, 0, 0, 0, 0, 6, 12};
    /**
     * vy is the vertical speed in px per tick, negative going up. jumpX is nonzero only during a
     * leap, and its sign gives the drift direction.
     */
    private int vy, jumpX;
    /**
     * knockTicks counts the knockback ticks left; knockDir and knockPower give the push direction
     * and the px per tick.
     */
    private byte knockTicks, knockDir, knockPower;

    public Player(byte kind) {
        // The zero stats passed here are overwritten by reset. The player's health cap is maxHp,
        // not Actor.maxHealth.
        super(kind, (byte) 0, 0, 0, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
        // The ghost is built once as kind 25 from sheet 1; launch respawns it for each throw or
        // shot.
        ghost = new Actor((byte) 25, (byte) 1, 0, 0, (byte) 7, (byte) 0, (short) 0, (short) 0, (short) 0);
        reset();
    }

    /**
     * A new game, at the place the level gave.
     */
    public void reset() {
        lives = 3;
        ammo = keys = timeLeft = 0;
        weapon = 0;
        score = 0;
        health = maxHp = 300;
        energy = maxEnergy = 100;
        strength = 10;
        // weaponLevel 0 makes cycleWeapon skip the blade until an item of kind 16 is used.
        stage = mode = weaponLevel = tickCounter = continueCount = 0;
        defeated = false;
    }

    /**
     * Puts the player at a level's start, keeping health, lives and score.
     */
    public void placeAt(short x, short y) {
        // respawnX and respawnY are where respawn puts the player, both at a level start and after
        // each lost life.
        respawnX = homeX = x;
        respawnY = floorY = y;
        // Maps weapon to mode the same way cycleWeapon does: 0 to 0, 1 to 1, 2 to 3.
        mode = (byte) ((weapon == 2) ? 3 : weapon);
        respawn();
    }

    private void respawn() {
        // Clears motion, knockback and both locks, so a death or a level start begins standing
        // still in pose 0.
        posX = prevX = respawnX;
        posY = prevY = respawnY;
        vy = jumpX = knockTicks = 0;
        moveDir = -1;
        defeated = landed = controlsLocked = inputLocked = false;
        grounded = visible = true;
        ghost.visible = ghost.alive = false;
        setPose((byte) 0);
    }

    public void setAction(byte action) {
        // Skipping an unchanged pose keeps its animation from restarting on every call. The call
        // is ignored while dying.
        if ((pose != action) && !inputLocked) {
            setPose(action);
        }
    }

    public void setPose(byte p) {
        byte set = SETS[p];
        // A strike begun from a crouch uses set 14 in place of 12.
        if ((p == 16) && (pose == 15)) {
            set = 14;
        }
        pose = p;
        // Adding 1 when facing left picks the left-facing set; for example, pose 1 facing -1 gives
        // set 3. The set repeats and starts from its first entry.
        Actor.setAnim(this, (byte) (set + ((facing == -1) ? 1 : 0)), true, (byte) -1);
    }

    /**
     * Spends Game.traps[interactIndex] and gives its effect.
     */
    public void use() {
        Actor item = Game.traps[interactIndex];
        // 13 fills health, 14 adds 10 ammo, 15 fills energy, 16 raises weaponLevel up to 2, 17
        // counts into tickCounter, and any other kind counts into continueCount.
        switch (item.kind) {
            case 13:
                health = maxHp;
                break;
            case 14:
                ammo += 10;
                break;
            case 15:
                energy = maxEnergy;
                break;
            case 16:
                if (weaponLevel < 2) {
                    weaponLevel++;
                }
                break;
            case 17:
                tickCounter++;
                break;
            default:
                continueCount++;
        }
        // Kinds 16 to 18 keep their base.
        if (item.kind >= 16) {
            // These items stay alive with dead set; the others only lose alive.
            item.dead = true;
        } else {
            item.alive = false;
        }
        Game.playSound(0);
    }

    /**
     * Steps to the next weapon held: the whip always, the blade once weaponLevel is above 0, the
     * sling while there is ammo.
     */
    public void cycleWeapon() {
        // The loop ends because the whip is always accepted. For example, with weapon 0,
        // weaponLevel 0 and ammo 5, weapon 1 is skipped and 2 is chosen; weapon 2 with ammo 0
        // wraps to 0.
        do {
            weapon = (byte) ((weapon + 1) % 3);
        } while (((weapon == 1) && (weaponLevel == 0)) || ((weapon == 2) && (ammo == 0)));
        mode = (byte) ((weapon == 2) ? 3 : weapon);
    }

    /**
     * Sets the feet on the top of the tile row below.
     */
    public void land() {
        // Steps down one pixel at a time while Game.isPassable allows it.
        while (Game.isPassable(posX, posY, width, height, (byte) 0, (byte) 2)) {
            posY++;
        }
        // Snaps to a multiple of 20, rounding down unless within 2 px of the next one: 198 gives
        // 200, but 197 gives 180.
        posY = (posY + 2) / 20 * 20;
        vy = jumpX = 0;
        landed = false;
        grounded = true;
        // Only the jump and fall poses return to standing; other poses are kept.
        if ((pose == 3) || (pose == 5)) {
            setPose((byte) 0);
        }
    }

    public boolean canTeleport() {
        // Refused while airborne, while dying, or while link is set.
        return grounded && !inputLocked && (link == 0);
    }

    /**
     * Pushes the player away from fromX by power px a tick for a few ticks.
     */
    public void knockback(int fromX, byte facing, boolean byShot, byte power) {
        // Pushes away from fromX, and an equal x pushes right. For example, power 3 moves up to 18
        // px over the 6 ticks, each tick only where passable.
        knockDir = (byte) ((posX < fromX) ? -1 : 1);
        knockPower = power;
        knockTicks = 6;
        // Dying, crouching and a locked attack keep their pose.
        if ((pose != 8) && (pose != 15) && !controlsLocked) {
            setPose((byte) 7);
        }
    }

    public void update() {
        // Starts the death only once, on zero health, defeated, or pose 8 set elsewhere.
        if (!inputLocked && ((health <= 0) || defeated || (pose == 8))) {
            if (pose != 8) {
                setPose((byte) 8);
                Game.playSound(4);
            }
            inputLocked = true;
            timer = DYING;
        }
        if (inputLocked) {
            Actor.animate(this);
            // The timer > 0 test stops the countdown at zero. With no lives left the player stays
            // locked in pose 8; otherwise health refills and respawn clears inputLocked.
            if ((timer > 0) && (--timer == 0)) {
                lives--;
                if (lives > 0) {
                    health = maxHp;
                    respawn();
                }
            }
            return;
        }
        // Knockback replaces input for its ticks, while gravity below still runs.
        if (knockTicks > 0) {
            step(knockDir, knockPower);
            if ((--knockTicks == 0) && (pose == 7)) {
                setPose((byte) 0);
            }
        } else if (!controlsLocked) {
            move();
        }
        fall();
        // Reaching levelHeight or below, or standing on a hazard, empties health, so the next
        // update starts the death.
        if (posY >= Game.levelHeight) {
            health = 0;
        } else if (grounded && Game.isHazard(posX, posY, width, height)) {
            health = 0;
        }
        // animate returns true once the strike set passes its last entry. That ends the strike,
        // unlocks controls and shows pose 9.
        if (Actor.animate(this) && (pose == 16)) {
            controlsLocked = false;
            setPose((byte) 9);
        }
        // interacting lasts only until the end of this update.
        interacting = false;
    }

    private void move() {
        switch (moveDir) {
            case 0:
            case 1:
                byte d = (byte) ((moveDir == 0) ? 1 : -1);
                boolean turned = (facing != d);
                dir = facing = d;
                step(d, WALK);
                // On the ground, walking shows pose 1. In the air, a turn reapplies the pose so
                // that the left or right set matches.
                if (grounded && (pose != 1)) {
                    setPose((byte) 1);
                } else if (turned) {
                    setPose(pose);
                }
                break;
            case 2:
            case 5:
            case 6:
                if (grounded) {
                    if (moveDir != 2) {
                        dir = facing = (byte) ((moveDir == 6) ? 1 : -1);
                        jumpX = facing * LEAP;
                    }
                    vy = -JUMP;
                    grounded = false;
                    setPose((byte) 3);
                }
                // The command is spent even when airborne, so a jump given in the air is dropped.
                moveDir = -1;
                break;
            case 3:
                if (grounded && (pose != 15)) {
                    setPose((byte) 15);
                }
                break;
            case 4:
                // Key 4 attacks according to mode, while command 7 always throws the whip.
                if (mode == 1) {
                    strike();
                } else if (mode == 3) {
                    shoot();
                } else {
                    throwWhip();
                }
                moveDir = -1;
                break;
            case 7:
                throwWhip();
                moveDir = -1;
                break;
        }
    }

    private void step(byte d, int px) {
        // A step is all or nothing: a blocked step does not move at all.
        if (Game.isPassable(posX, posY, width, height, (byte) px, d)) {
            moveTo(posX + d * px, posY);
        }
    }

    private void fall() {
        if (vy < 0) {
            // While rising, a blocked head stops the climb, and vy++ then turns it into a fall.
            if (Game.isPassable(posX, posY, width, height, (byte) -vy, (byte) -2)) {
                posY += vy;
            } else {
                vy = 0;
            }
            vy++;
        } else if (Game.isPassable(posX, posY, width, height, (byte) vy, (byte) 2)) {
            posY += vy;
            if (vy < FALL) {
                vy++;
            }
            grounded = false;
            if ((pose == 0) || (pose == 1)) {
                setPose((byte) 5);
            }
        } else if (!grounded) {
            landed = true;
        }
        // A leap drifts LEAP px sideways on each airborne tick.
        if ((jumpX != 0) && !grounded) {
            step((byte) ((jumpX > 0) ? 1 : -1), LEAP);
        }
    }

    /**
     * The whip grows from the hand one 10 px segment a tick; Game.updateActor ends it.
     */
    private void throwWhip() {
        // range 6, hits 20 and speed 10 set the whip's reach and growth, and the player is locked
        // in pose 6.
        launch((byte) 7, (short) 6);
        ghost.hits = 20;
        ghost.speed = 10;
        controlsLocked = true;
        setPose((byte) 6);
        Game.playSound(8);
    }

    private void strike() {
        // Each strike costs 10 energy, and below 10 nothing happens, so a full 100 pays for 10
        // strikes.
        if (energy >= 10) {
            energy -= 10;
            controlsLocked = true;
            setPose((byte) 16);
            Game.playSound(8);
        }
    }

    private void shoot() {
        if (ammo > 0) {
            ammo--;
            // The stone uses behavior 4, range 120 and speed 6.
            launch((byte) 4, (short) 120);
            ghost.speed = 6;
            Actor.setAnim(ghost, (byte) 1, true, (byte) -1);
            Game.playSound(7);
        }
        // Checked even when no stone was fired, so with no ammo left the weapon moves on.
        if (ammo == 0) {
            cycleWeapon();
        }
    }

    private void launch(byte behavior, short range) {
        // The ghost appears at the front edge, 14 px above posY. spawn sets dir to 1, so the
        // direction is set after it.
        ghost.spawn((byte) 25, (byte) 1, (facing == 1) ? posX + width : posX, posY - 14, behavior, (byte) 0, range, (short) 0, (short) 0);
        ghost.dir = ghost.facing = facing;
        ghost.visible = true;
    }
}
