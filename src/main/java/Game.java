/*
 * Runs the game as a MIDlet and keeps all shared state in static fields: the tile map, four actor
 * pools plus a five-slot shot pool, sprite sheets, tile sheet pixels, sounds, strings and stored
 * scores. The constructor reads the tile sheet pixels, strings and settings before creating the
 * canvas. loadTileKinds and loadSpriteTable must fill tileInfo and the animation tables before
 * collision tests, drawing or actor updates rely on them. loadLevel clears the previous level,
 * reads a level resource into tiles and spawns actors into the pools. updateActor then moves each
 * actor every tick by its behavior, using isPassable, isOpen and isHazard. Scores, progress and
 * settings are kept in separate record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
    public static Display display;
    public static Game instance;
    public static GameCanvas canvas;
    /**
     * One tile id per 20 by 20 px cell, stored row by row with columns cells per row. A negative
     * id marks an empty cell, which drawLevel skips.
     */
    public static byte tiles[];
    /**
     * Level size in pixels as read from the level resource. columns is levelWidth / 20, so a level
     * 600 px wide has 30 columns.
     */
    public static short levelWidth, levelHeight;
    public static short tileCount, columns;
    /**
     * Three bytes per tile id. The byte at id * 3 is the tile's kind; the next two are the row and
     * column of its 20 px block in the tile sheet, which drawLevel uses as its source offset.
     */
    public static byte tileInfo[];
    /**
     * Pools of level actors. Each count is the number of slots ever filled in that pool, not the
     * number alive. spawnActor respawns a dead slot below the count before it appends a new one.
     */
    public static Actor traps[];
    public static short trapCount = 0;
    public static Actor humans[];
    public static short humanCount = 0;
    public static Actor enemies[];
    public static short enemyCount = 0;
    public static Actor projectiles[];
    public static short projectileCount = 0;
    static byte frameTable[][] = {{3, 4, 5, 4, 1, 2, 2, 4, 12, 4, 12, 4, 13, 2, 8, 4, -1, 5, 5, 5}, {3, 5, 5, 5, 1, 4, 2, 5, 11, 5, 11, 5, 12, 3, 6, 5, -1, 5, 3, 6}, {3, 4, 5, 4, 1, 2, 2, 4, 12, 4, 12, 4, 13, 2, 8, 4, -1, 5, 5, 5}, {3, 5, 5, 5, 1, 4, 2, 5, 11, 5, 11, 5, 12, 3, 6, 5, -1, 5, 3, 6}};
    /**
     * Shots fired through attack, filled on demand by spawnShot. Unlike the level pools,
     * unloadLevel does not clear it.
     */
    public static Actor shots[] = new Actor[5];
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Read and written by loadSettings and saveSettings. playSound checks musicEnabled for sound
     * 10 and soundEnabled for every other sound.
     */
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static int currentLevel = -1;
    /**
     * Thirty-seven characters: an underscore, the 26 capitals and the ten digits.
     */
    public static final char alphabet[] = new char[]{
        '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
        'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1',
        '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Set by loadStrings from the MIDlet-Version application property; it stays empty if that
     * lookup throws.
     */
    public static String version = "";
    
    /**
     * Filled by loadStrings and read by index through getString.
     */
    private static String strings[];
    /**
     * Seventeen slots created by loadBaseSprites. Slots 0 to 2 are fixed. Slot 3 is loaded on
     * demand and kept between levels. Slots 4 to 16 are loaded by loadSprite and cleared by
     * unloadLevel.
     */
    public static Image sprites[];
    public static Image background, foreground;
    /**
     * The tile sheet as 12-bit RGB shorts with sheetWidth values per row. The constructor fills it
     * once and drawLevel copies tiles out of it.
     */
    public static short pixels[];
    public static Image tempImage;
    public static int sheetWidth = 0, sheetHeight = 0;
    private static String soundFiles[];
    /**
     * Exact byte length of each sound resource. loadSounds allocates and reads that many bytes for
     * each file.
     */
    private static int soundSizes[];
    private static Sound sounds[];
    /**
     * Parallel high score arrays of scoreCount entries. addScore keeps them in descending score
     * order, and both are stored together in record 1 of the store named storeName.
     */
    public static short scores[];
    public static String names[];
    /**
     * Used only by the score methods; the progress and settings methods open their own local
     * stores.
     */
    private static RecordStore store;
    private static byte scoreCount;
    private static String storeName;
    
    /**
     * Advances one actor by one tick: cooldown drops toward zero, then behavior picks the
     * movement. Only behaviors 0 and 6 report a result, the return of updateSpecial or pursue.
     * Every other behavior returns false, including the default branch, whose updateSpecial result
     * is dropped.
     */
    public static boolean updateActor(Actor actor) {
        boolean result = false;
        if (actor.cooldown > 0) {
            actor.cooldown--;
        }
        switch (actor.behavior) {
            case 0:
                result = updateSpecial(actor);
                break;
            case 1:
                walk(actor, true, false);
                break;
            case 2:
                walk(actor, false, true);
                break;
            // Behavior 4 is the straight mover that spawnShot gives to shots. It steps speed
            // pixels along dir each tick with no vertical motion, and passes speed to isPassable
            // as the probe distance.
            case 4:
                if (isPassable(actor.posX, actor.posY, actor.width, actor.height, actor.speed, actor.dir)) {
                    actor.prevX = actor.posX;
                    actor.posX += (actor.dir * actor.speed);
                    actor.prevY = actor.posY;
                    int distance = Math.abs(actor.homeX - actor.posX);
                    // The actor ends after travelling range pixels from homeX, leaving the level,
                    // or being blocked. Both visible and alive are cleared, so spawnShot and
                    // spawnActor can reuse the slot.
                    if (distance >= actor.range || actor.posX < 0 || actor.posX > Game.levelWidth) {
                        actor.visible = false;
                        actor.alive = false;
                    } else {
                        // animIndex follows thirds of range. With range 90, under 30 px gives 0,
                        // under 60 gives 1, and anything further gives 2.
                        if (distance < actor.range / 3) {
                            actor.animIndex = 0;
                        } else if (distance < (actor.range << 1) / 3) {
                            actor.animIndex = 1;
                        } else {
                            actor.animIndex = 2;
                        }
                    }
                } else {
                    actor.visible = false;
                    actor.alive = false;
                }
                // Frame and box size are refreshed on every tick, including the tick on which the
                // actor ends. They come from the kind's animation set and animIndex, with
                // animValue fields 2 and 3 read as width and height.
                actor.frame = Actor.animTable[actor.kind][actor.animSet][actor.animIndex];
                actor.width = Actor.animValue(actor.kind, actor.frame, 2);
                actor.height = Actor.animValue(actor.kind, actor.frame, 3);
                break;
            case 5:
                patrol(actor);
                break;
            case 6:
                result = pursue(actor, (byte) -1, (byte) 30);
                break;
            // Behavior 7 grows a horizontal box from the actor: timer counts ticks up to range,
            // and the width is the frame width times timer. Facing left, posX also moves left by
            // speed on each growing tick, so the box grows toward the left. Facing right, posX
            // stays put and the box grows to the right.
            case 7:
                // the actor only advances while there is room above, level with and below it
                if (isPassable(actor.posX, actor.posY, actor.width, actor.height, (byte) 4, actor.dir) &&
                        isPassable(actor.posX, actor.posY, actor.width, actor.height, (byte) 0, actor.dir) &&
                        isPassable(actor.posX, actor.posY, actor.width, actor.height, (byte) -4, actor.dir)) {
                    if (actor.dir == -1) {
                        if (actor.timer < actor.range) {
                            actor.prevX = actor.posX;
                            actor.posX += (actor.dir * actor.speed);
                        }
                    }
                    actor.prevY = actor.posY;
                    if (actor.timer < actor.range) {
                        actor.timer++;
                    }
                    // Once timer reaches range, width stops growing and hits drops by one every
                    // tick. At 0 or below the actor ends. Ending here or when blocked unlocks
                    // controls and sets the player's pose to 9, unless the pose is 22.
                    if (actor.timer >= actor.range) {
                        actor.hits--;
                        if (actor.hits <= 0) {
                            actor.visible = false;
                            actor.alive = false;
                            GameCanvas.player.controlsLocked = false;
                            if (GameCanvas.player.pose != 22) {
                                GameCanvas.player.setPose((byte) 9);
                            }
                        }
                    }
                } else {
                    actor.visible = false;
                    actor.alive = false;
                    GameCanvas.player.controlsLocked = false;
                    if (GameCanvas.player.pose != 22) {
                        GameCanvas.player.setPose((byte) 9);
                    }
                }
                actor.animIndex = 0;
                actor.frame = Actor.animTable[actor.kind][actor.animSet][actor.animIndex];
                // With a frame 5 px wide and timer 3, the width is 15; at timer 0 the width is 0.
                actor.width = (short) (Actor.animValue(actor.kind, actor.frame, 2) * actor.timer);
                actor.height = Actor.animValue(actor.kind, actor.frame, 3);
                break;
            case 100:
                // The actor is hidden once Actor.animate returns true; its alive flag stays
                // set.
                if (Actor.animate(actor)) {
                    actor.visible = false;
                }
                break;
            default:
                updateSpecial(actor);
        }
        return result;
    }
    
    /**
     * Runs kind-specific animation for behavior 0 and for unknown behaviors. For kind 7, timer
     * only counts once it is above 35. At 45, animation set 0 restarts. After that, each tick
     * animates and, from frame 2 on, moves the actor 10 px down. When the animation reports
     * completion, timer returns to 0 and counting stops. Other kinds just animate and return the
     * result of Actor.animate.
     */
    private static boolean updateSpecial(Actor actor) {
        boolean result = false;
        switch (actor.kind) {
            case 7:
                if (actor.timer > 35) {
                    actor.timer++;
                }
                if (actor.timer == 45) {
                    Actor.setAnim(actor, (byte) 0, true, (byte) -1);
                } else if (actor.timer > 45) {
                    if (Actor.animate(actor)) {
                        actor.timer = 0;
                    }
                    if (actor.frame > 1) {
                        actor.moveTo(actor.posX, actor.posY + 10);
                    }
                }
                break;
            default:
                result = Actor.animate(actor);
        }
        return result;
    }
    
    /**
     * Moves the actor vertically by vDir each tick within a 40 px band below floorY. At or above
     * floorY it heads down, and at floorY + 40 or lower it heads up. It also heads up when blocked
     * sideways in its dir. The move comes first, so the bounds are tested on the new position.
     * With floorY 100 the actor travels between 100 and 140.
     */
    private static void patrol(Actor actor) {
        actor.moveTo(actor.posX, actor.posY + actor.vDir);
        if (actor.posY <= actor.floorY) {
            actor.vDir = 1;
        } else if (actor.posY >= actor.floorY + 40) {
            actor.vDir = -1;
        } else if (!Game.isPassable(actor.posX, actor.posY, actor.width, actor.height, actor.speed, actor.dir)) {
            actor.vDir = -1;
        }
    }
    
    /**
     * Walks the actor horizontally and turns it at walls, at unsafe ground, at the 60 px leash and
     * at the level edges, then advances its animation. Behavior 1 calls it with the leash on and
     * hazards checked; behavior 2 calls it with no leash and hazards ignored. Each check flips dir
     * on its own, so two that fire in the same tick cancel out.
     */
    private static void walk(Actor actor, boolean chasmAware, boolean cliffAware) {
        // Kind 5 looks 1 px ahead. All other kinds look 40 px ahead of posX when testing walls and
        // ground, so they turn well before reaching an obstacle.
        int range = (actor.kind == 5) ? 1 : 40;
        // A wall at the look-ahead point reverses the actor in place. Animation set 1 is used when
        // facing left and set 0 when facing right, here and in the other turns below.
        if (!Game.isPassable(actor.posX + (actor.dir * range), actor.posY, actor.width, actor.height, actor.speed, actor.dir)) {
            actor.dir *= -1;
            actor.facing = actor.dir;
            if (actor.facing == -1) {
                Actor.setAnim(actor, (byte) 1, true, (byte) -1);
            } else if (actor.facing == 1) {
                Actor.setAnim(actor, (byte) 0, true, (byte) -1);
            }
        } else {
            actor.moveTo(actor.posX + (actor.dir * actor.speed), actor.posY);
        }
        // The step is undone when the tiles at the look-ahead point fail isOpen. It is also undone
        // when cliffAware is false and the actor stands on a hazard tile. Group 1 only flips dir
        // and keeps its facing and animation. Other groups turn and are moved to prevX minus or
        // plus 8 in the new direction.
        if (!((Game.isOpen(actor.posX + (actor.dir * range), actor.posY, actor.width, actor.height)) &&
                ((cliffAware) || ((!cliffAware) && (!Game.isHazard(actor.posX, actor.posY, actor.width, actor.height)))))) {
            actor.moveTo(actor.prevX, actor.prevY);
            if (actor.group != 1) {
                actor.dir *= -1;
                actor.facing = actor.dir;
                if (actor.facing == -1) {
                    Actor.setAnim(actor, (byte) 1, true, (byte) -1);
                    actor.moveTo(actor.prevX - 8, actor.prevY);
                } else if (actor.facing == 1) {
                    Actor.setAnim(actor, (byte) 0, true, (byte) -1);
                    actor.moveTo(actor.prevX + 8, actor.prevY);
                }
            } else {
                actor.dir *= -1;
            }
        }
        // With chasmAware set, the actor turns once it is 60 px or more from homeX; its position
        // is left as it is.
        if ((chasmAware) && (Math.abs(actor.posX - actor.homeX) >= 60)) {
            actor.dir *= -1;
            if (actor.group != 1) {
                actor.facing = actor.dir;
                if (actor.facing == -1) {
                    Actor.setAnim(actor, (byte) 1, true, (byte) -1);
                } else if (actor.facing == 1) {
                    Actor.setAnim(actor, (byte) 0, true, (byte) -1);
                }
            }
        }
        // posX at or below 0, or beyond levelWidth, also reverses the actor.
        if (actor.posX <= 0 || actor.posX > Game.levelWidth) {
            actor.dir *= -1;
            actor.facing = actor.dir;
            if (actor.facing == -1) {
                Actor.setAnim(actor, (byte) 1, true, (byte) -1);
            } else if (actor.facing == 1) {
                Actor.setAnim(actor, (byte) 0, true, (byte) -1);
            }
        }
        Actor.animate(actor);
    }
    
    /**
     * Chases the player and returns the result of Actor.animate. Group 5 actors, and actors
     * showing animation sets 4 to 7 (the sets attack picks), do not move; they only animate. The
     * horizontal and vertical targets are computed separately and checked with isPassable. The
     * vertical part is dropped when only it is blocked.
     */
    private static boolean pursue(Actor actor, byte floor, byte jumpLimit) {
        if (actor.group != 5 && (actor.animSet < 4 || actor.animSet > 7)) {
            int targetX = 0;
            int targetY = 0;
            // The actor moves toward the player only when it is more than 40 px outside a window.
            // That means right of player.posX + width/2 + 40, or left of player.posX - 40.
            if (actor.posX > GameCanvas.player.posX + (GameCanvas.player.width >> 1) + 40) {
                targetX = actor.posX - actor.speed;
            } else if (actor.posX < GameCanvas.player.posX - 40) {
                targetX = actor.posX + actor.speed;
            } else {
                // Between those bounds the actor holds still. With the player at posX 100 and
                // width 20, an actor anywhere from 60 to 150 keeps its x.
                targetX = actor.posX;
            }
            // The actor rises at half speed while below the player and sinks at full speed
            // otherwise. A target at or above floorY - jumpLimit is refused. With floorY 200 and
            // jumpLimit 30, the rise stops at 171.
            if (jumpLimit != 0) {
                if (actor.posY > GameCanvas.player.posY) {
                    // Halving the speed truncates, so an actor with speed 1 does not rise at all.
                    targetY = actor.posY - (actor.speed / 2);
                } else {
                    targetY = actor.posY + actor.speed;
                }
                if (targetY <= actor.floorY - jumpLimit) {
                    targetY = actor.posY;
                }
            } else {
                targetY = actor.posY;
            }
            byte lastDir = actor.dir;
            if (targetX != actor.posX) {
                actor.dir = (targetX < actor.posX) ? (byte) -1 : (byte) 1;
            }
            // A new direction picks the matching frame. Otherwise the actor turns toward
            // the player's posX, calling setAnim on every tick it is not level with it.
            if (lastDir != actor.dir) {
                if (actor.dir == -1) {
                    Actor.setAnim(actor, (byte) 1, true, (byte) -1);
                } else if (actor.dir == 1) {
                    Actor.setAnim(actor, (byte) 0, true, (byte) -1);
                }
            } else if (actor.posX > GameCanvas.player.posX) {
                actor.dir = -1;
                Actor.setAnim(actor, (byte) 1, true, (byte) -1);
            } else if (actor.posX < GameCanvas.player.posX) {
                actor.dir = 1;
                Actor.setAnim(actor, (byte) 0, true, (byte) -1);
            }
            // The move needs the target clear in the horizontal dir. vDir then becomes -2 or 2,
            // and if the vertical probe fails the actor takes the new x but keeps its current
            // posY.
            if (Game.isPassable(targetX, targetY, actor.width, actor.height, actor.speed, actor.dir)) {
                actor.vDir = (targetY < actor.posY) ? (byte) -2 : (byte) 2;
                if ((actor.posY != targetY) && (Game.isPassable(targetX, targetY, actor.width, actor.height, actor.speed, actor.vDir) == false)) {
                    actor.moveTo(targetX, actor.posY);
                } else {
                    actor.moveTo(targetX, targetY);
                }
            }
            // For behavior 6, timer counts down from 35 to 0 and then restarts at 35. targetY is
            // clamped so it never exceeds floorY. This final move applies targetY even when the
            // isPassable test above failed.
            if (actor.behavior == 6) {
                if (actor.timer > 0) {
                    actor.timer--;
                }
                // slight vertical bobbing while chasing
                if (actor.timer % 6 == 0) {
                    targetY--;
                } else if (actor.timer % 6 == 3) {
                    targetY++;
                }
                if (actor.timer == 0) {
                    actor.timer = 35;
                }
                if (targetY > actor.floorY) {
                    targetY = actor.floorY;
                }
                actor.moveTo(actor.posX, targetY);
            }
        }
        return Actor.animate(actor);
    }
    
    /**
     * Starts an attack of the given type. Type 2 plays a melee animation and sets no cooldown.
     * Types 4, 8, 16 and 32 fire through spawnShot, and a successful shot sets the cooldown. Any
     * other type does nothing.
     */
    public static void attack(Actor actor, byte attackType) {
        boolean attacked = false;
        if (attackType == 2) {
            // nextInt % 2 lies in -1..1, so the absolute value picks 0 or 1: set 4 or 6 when
            // facing right, set 5 or 7 when facing left. The set is restarted only when it
            // differs, so a strike already running is not reset.
            byte randomAnim = (byte) Math.abs(random.nextInt() % 2);
            if (actor.facing == 1) {
                if (actor.animSet != 4 + (randomAnim * 2)) {
                    Actor.setAnim(actor, (byte) (4 + (randomAnim * 2)), true, (byte) -1);
                }
            } else if (actor.facing == -1) {
                if (actor.animSet != 5 + (randomAnim * 2)) {
                    Actor.setAnim(actor, (byte) (5 + (randomAnim * 2)), true, (byte) -1);
                }
            }
        } else if (attackType == 4) {
            // The spawn x is taken from the actor's middle, 7 px further left when facing left.
            // The shot starts 14 px above posY with range 1000 and damage 9.
            attacked =
                    Game.spawnShot((byte) 26, (byte) 1, actor.posX + ((actor.facing == -1) ? (actor.width >> 1) - 7 : (actor.width >> 1)),
                    actor.posY - 14, (short) 1000, (short) 9, actor.facing);
        } else if (attackType == 8) {
            attacked =
                    Game.spawnShot((byte) 27, (byte) 1, actor.posX + ((actor.facing == -1) ? 15 : 5), actor.posY - 10, (short) 1000, (short) 12, actor.facing);
        } else if (attackType == 16) {
            // Type 16 uses sheet 9 for kind 8 and sheet 10 otherwise, with a short range of 10 and
            // damage 6. It always fires left for kind 9 and right for every other kind, whatever
            // the facing.
            attacked = Game.spawnShot((byte) 28, (actor.kind == 8 ? (byte) 9 : (byte) 10),
                    actor.posX - ((actor.kind == 8) ? 1 : 6), actor.posY - 7, (short) 10, (short) 6,
                    actor.kind == 9 ? (byte) -1 : (byte) 1);
        } else if (attackType == 32) {
            // Type 32 fires along dir rather than facing, with damage 60. The actor switches to
            // set 5 or 4 whether or not a shot slot was free.
            attacked = Game.spawnShot((byte) 29, (byte) 11, actor.posX, actor.posY - 20, (short) 1000, (short) 60, actor.dir);
            if (actor.dir == -1) {
                Actor.setAnim(actor, (byte) 5, true, (byte) -1);
            } else {
                Actor.setAnim(actor, (byte) 4, true, (byte) -1);
            }
        }
        if (attacked) {
            // nextInt % 15 can be negative, so the cooldown falls between 21 and 49 ticks;
            // updateActor lowers it by one each tick.
            actor.cooldown = (byte) (35 + (random.nextInt() % 15));
        }
    }
    
    /**
     * Tells whether a box whose bottom-left corner is at testX, testY can move range pixels in
     * direction: -1 is left, 1 right, 2 down and -2 up. Each of the two probed tiles must have a
     * kind other than 0 and 2. Any exception makes the answer false, for example an index outside
     * tiles, or a negative tile id that indexes tileInfo below zero.
     */
    public static boolean isPassable(int testX, int testY, short width, short height, byte range, byte direction) {
        boolean result = true;
        try {
            // two probe points on the side the actor is moving towards
            int testX1 = 0, testY1 = 0, testX2 = 0, testY2 = 0;
            // Sideways probes sit beside the box at its top edge and at range pixels above its
            // bottom. Downward probes sit at the left and right edges, range + 2 below the bottom;
            // upward probes sit range above the top. Any other direction leaves both probes at 0,
            // 0, so tile 0 decides. For example, testX 40, width 16, range 4 and direction 1 probe
            // at x 60.
            switch (direction) {
                case -1:
                    testX1 = testX - (range);
                    testY1 = testY - (height);
                    testX2 = testX - (range);
                    testY2 = testY - (range);
                    break;
                case 1:
                    testX1 = testX + width + (range);
                    testY1 = testY - (height);
                    testX2 = testX + width + (range);
                    testY2 = testY - (range);
                    break;
                case 2:
                    testX1 = testX;
                    testY1 = testY + range + 2;
                    testX2 = testX + width;
                    testY2 = testY1;
                    break;
                case -2:
                    testX1 = testX;
                    testY1 = testY - height - range;
                    testX2 = testX + width;
                    testY2 = testY - height - range;
                    break;
            }
            byte side1 = tiles[Game.tileIndex(testX1, testY1)];
            byte side2 = tiles[Game.tileIndex(testX2, testY2)];
            result =
                    ((Game.getTileKind(side1) != 0) && (Game.getTileKind(side1) != 2));
            if (result) {
                result =
                        ((Game.getTileKind(side2) != 0) && (Game.getTileKind(side2) != 2));
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
    
    public static boolean isOpen(int testX, int testY, short width, short height) {
        boolean result = true;
        byte side1 = tiles[Game.tileIndex(testX + (width >> 1), testY)];
        byte side2 = tiles[Game.tileIndex(testX, testY)];
        // The test probes the bottom middle and bottom left of the box, and kind 3 fails it. Each
        // id is checked > -1 before getTileKind, so an empty cell fails without indexing
        // tileInfo. Nothing is caught here, so coordinates outside the tile array throw to the
        // caller.
        result = side1 > -1 && (Game.getTileKind(side1) != 3) && side2 > -1 && (Game.getTileKind(side2) != 3);
        return result;
    }
    
    /**
     * True when the tile under the bottom middle or the bottom left of the box has kind 2, the
     * same kind isPassable treats as blocked. Negative ids are not filtered, so an empty cell
     * makes getTileKind index below zero and the exception reaches the caller.
     */
    public static boolean isHazard(int testX, int testY, short width, short height) {
        boolean result = true;
        byte side1 = tiles[Game.tileIndex(testX + (width >> 1), testY)];
        byte side2 = tiles[Game.tileIndex(testX, testY)];
        result = ((Game.getTileKind(side1) == 2) || (Game.getTileKind(side2) == 2));
        return result;
    }
    
    /**
     * Uses the fixed pool of five in shots. It builds an Actor in a null slot or respawns the
     * first one whose alive flag is clear. When all five are in use it returns false and fires
     * nothing. Speed is always 6, and dir is set here only for -1.
     */
    public static boolean spawnShot(byte kind, byte sheet, int spawnX, int spawnY, short range, short damage, byte direction) {
        boolean fired = false;
        for (int i = 0; i < Game.shots.length; i++) {
            if (!fired) {
                if (Game.shots[i] == null) {
                    // Shots are built with behavior 4, flags 1 and health 0, so updateActor moves
                    // them as straight movers.
                    Game.shots[i] =
                            new Actor(kind, sheet, spawnX, spawnY, (byte) 4,
                            (byte) 1, range, (short) 0, damage);
                    fired = true;
                } else {
                    if (!Game.shots[i].alive) {
                        Game.shots[i].spawn(kind, sheet, spawnX, spawnY, (byte) 4,
                                (byte) 1, range, (short) 0, damage);
                        fired = true;
                    }
                }
            }
            if (fired) {
                Game.shots[i].visible = true;
                if (direction == -1) {
                    Game.shots[i].dir = -1;
                    Actor.setAnim(Game.shots[i], (byte) 1, true, (byte) -1);
                    Game.shots[i].speed = 6;
                } else {
                    Actor.setAnim(Game.shots[i], (byte) 0, true, (byte) -1);
                    Game.shots[i].speed = 6;
                }
                break;
            }
        }
        return fired;
    }
    
    /**
     * Maps a pixel to its cell in tiles by whole 20 px steps. With 30 columns, the point 45, 70 is
     * column 2, row 3, index 92. Division truncates toward zero, so x from -19 to -1 still lands
     * in column 0, and an x at or past the level width spills into the next row.
     */
    public static short tileIndex(int x, int y) {
        return (short) ((x / 20) + (y / 20 * Game.columns));
    }
    
    /**
     * Gives the left edge of a cell: index 92 with 30 columns gives x 40, so tileIndex followed by
     * indexToX snaps a point to its cell corner.
     */
    public static short indexToX(short index) {
        return (short) ((index % Game.columns) * 20);
    }
    
    /**
     * Gives the top edge of a cell: index 92 with 30 columns gives y 60.
     */
    public static short tileToY(short index) {
        return (short) ((index / Game.columns) * 20);
    }
    
    /**
     * Creates the 17-slot sprite array and loads the three sheets kept for the whole run. It must
     * run before loadSprite, which writes into the same array.
     */
    public static void loadBaseSprites() throws IOException {
        sprites = new Image[17];
        sprites[0] = Image.createImage("/z.png");
        sprites[1] = Image.createImage("/f01.png");
        sprites[2] = Image.createImage("/s.png");
    }
    
    /**
     * Maps an actor kind to its sprite slot, loading the sheet on first use, and returns the slot
     * or -1. Kinds 1, 2, 10 and 11 share slot 0 and also load slot 15. Kind 9 gets its own copy of
     * the kind 8 sheet in slot 10. Kind 12, and any kind from 30 up that no earlier test matches,
     * reloads its sheet on every call. Unmatched kinds, such as 0 or 13 to 18, return -1, as does
     * an IOException.
     */
    public static byte loadSprite(byte kind) {
        byte result = -1;
        try {
            if (kind < 12) {
                if (kind == 1 || kind == 2 ||
                        kind == 10 || kind == 11) {
                    result = 0;
                } else if (kind == 3) {
                    if (sprites[4] == null) {
                        sprites[4] = Image.createImage("/e03.png");
                    }
                    result = 4;
                } else if (kind == 4) {
                    if (sprites[5] == null) {
                        sprites[5] = Image.createImage("/e04.png");
                    }
                    result = 5;
                } else if (kind == 5) {
                    if (sprites[6] == null) {
                        sprites[6] = Image.createImage("/e05.png");
                    }
                    result = 6;
                } else if (kind == 6) {
                    if (sprites[7] == null) {
                        sprites[7] = Image.createImage("/e06.png");
                    }
                    result = 7;
                } else if (kind == 7) {
                    if (sprites[8] == null) {
                        sprites[8] = Image.createImage("/e07.png");
                    }
                    result = 8;
                } else if (kind == 8) {
                    if (sprites[9] == null) {
                        sprites[9] = Image.createImage("/e08.png");
                    }
                    result = 9;
                } else if (kind == 9) {
                    if (sprites[10] == null) {
                        sprites[10] = Image.createImage("/e08.png");
                    }
                    result = 10;
                }
            } else if (kind == 12) {
                sprites[11] = Image.createImage("/b03.png");
                result = 11;
            } else if (kind == 19 || kind == 20 || kind == 42) {
                if (sprites[3] == null) {
                    sprites[3] = Image.createImage("/a01.png");
                }
                result = 3;
            } else if (kind == 21) {
                if (sprites[12] == null) {
                    sprites[12] = Image.createImage("/s01.png");
                }
                result = 12;
            } else if (kind == 22 || (kind >= 31 && kind <= 33)) {
                if (sprites[13] == null) {
                    sprites[13] = Image.createImage("/s02.png");
                }
                result = 13;
            } else if (kind == 43) {
                if (sprites[16] == null) {
                    sprites[16] = Image.createImage("/s05.png");
                }
                result = 16;
            } else if (kind >= 30) {
                sprites[14] = Image.createImage("/s04.png");
                result = 14;
            }
            if (((kind == 1) ||
                    (kind == 2) ||
                    (kind == 10) ||
                    (kind == 11)) && sprites[15] == null) {
                sprites[15] = Image.createImage("/m01.png");
            }
        } catch (IOException e) {
            result = -1;
            System.out.println("Ex in loadSprite: " + e.getMessage());
        }
        return result;
    }
    
    /**
     * Drops the per-level sprites from slot 4 on, the four pools and their counts, then collects
     * garbage and waits one second. Slots 0 to 3 and the shot pool are kept. Because every pool
     * ends up null, loadLevel always allocates fresh arrays after calling this.
     */
    public static void unloadLevel() {
        for (byte i = 4; i < Game.sprites.length; i++) {
            Game.sprites[i] = null;
        }
        Game.enemies = null;
        Game.traps = null;
        Game.humans = null;
        Game.projectiles = null;
        Game.enemyCount = 0;
        Game.humanCount = 0;
        Game.trapCount = 0;
        Game.projectileCount = 0;
        System.gc();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
    }
    
    /**
     * Loads the eleven tone sequences from the resource root; index 10 is the theme that playSound
     * loops. Each file is read with one call into a buffer of its listed size. The first exception
     * ends loading silently and leaves the later entries of sounds null. playSound and stopSounds
     * absorb that with their own catch blocks.
     */
    public static void loadSounds() {
        soundFiles = new String[11];
        soundFiles[0] = "bonus_bottle.ott";
        soundFiles[1] = "enemy_die_beast.ott";
        soundFiles[2] = "enemy_die_human.ott";
        soundFiles[3] = "player_break_wall.ott";
        soundFiles[4] = "player_die.ott";
        soundFiles[5] = "player_drag_stone.ott";
        soundFiles[6] = "player_hit.ott";
        soundFiles[7] = "player_shoot.ott";
        soundFiles[8] = "player_swing.ott";
        soundFiles[9] = "player_switch.ott";
        soundFiles[10] = "Aztecs_-_Theme_Music.ott";
        soundSizes = new int[11];
        int sizes[] = new int[]{16, 41, 30, 20, 38, 17, 18, 43, 35, 49, 104};
        for (int i = 0; i < sizes.length; i++) {
            soundSizes[i] = sizes[i];
        }
        try {
            Object obj = new Object();
            sounds = new Sound[11];
            for (int i = 0; i < sounds.length; i++) {
                InputStream is =
                        obj.getClass().getResourceAsStream("/" + soundFiles[i]);
                byte sound[] = new byte[soundSizes[i]];
                is.read(sound);
                is.close();
                sounds[i] = new Sound(sound, Sound.FORMAT_TONE);
                sounds[i].init(sound, Sound.FORMAT_TONE);
            }
            obj = null;
        } catch (Exception e) {
        }
    }
    
    /**
     * Stops every sound that reports playing. The loop runs inside one try, so an exception such
     * as a null entry ends it and the later sounds are not checked.
     */
    public static void stopSounds() {
        try {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i].getState() == Sound.SOUND_PLAYING) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Plays the sound at songId. The theme at index 10 is gated by musicEnabled and the rest by
     * soundEnabled. A sound already playing is stopped first, so it restarts from the beginning.
     * The theme passes a loop count of 0, which the Nokia Sound API treats as endless repetition;
     * the others play once. Failures are ignored.
     */
    public static void playSound(int songId) {
        try {
            if (((songId == 10) && (musicEnabled)) || ((songId != 10) && (soundEnabled))) {
                int loop = 1;
                if (songId == 10) {
                    loop = 0;
                }
                if (Game.sounds[songId].getState() == Sound.SOUND_PLAYING) {
                    Game.sounds[songId].stop();
                }
                Game.sounds[songId].play(loop);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Reads lang.dat as a four-byte count followed by that many UTF strings, which getString then
     * returns by index. It also fetches MIDlet-Version through instance, so the constructor sets
     * instance before calling it.
     */
    public static void loadStrings() throws Exception {
        Object obj = new Object();
        InputStream is =
                obj.getClass().getResourceAsStream("/lang.dat");
        DataInputStream data = new DataInputStream(is);
        if (data == null) {
            throw new Exception();
        }
        int totalStrings = data.readInt();
        strings = new String[totalStrings];
        for (short i = 0; i < totalStrings; i++) {
            strings[i] = data.readUTF();
        }
        data.close();
        is = null;
        obj = null;
        System.gc();
        try {
            version = instance.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * There is no range check: an id outside the loaded count throws, and a call before
     * loadStrings meets a null array.
     */
    public static String getString(short id) {
        return strings[id];
    }
    
    /**
     * Sets the store name and table size, allocates the arrays and loads them. It must run before
     * rankOf, addScore, saveScores or the text getters are used.
     */
    public static void openScores(String gameStoreName, byte recordCount) {
        storeName = gameStoreName;
        scoreCount = recordCount;
        scores = new short[scoreCount];
        names = new String[scoreCount];
        loadScores();
    }
    
    /**
     * Reads the table from record 1. Defaults are stored first when the store holds fewer records
     * than scoreCount. The defaults descend by 113 from 500, giving 500, 387, 274, 161 and 48 with
     * the five stock names, so a recordCount above five cannot be filled from them. Any failure is
     * swallowed and leaves scores at 0 and names null.
     */
    private static void loadScores() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            OutputStream os = null;
            if (store.getNumRecords() < scoreCount) {
                String defaultNames[] =
                        {"ZEPHY", "QUORN", "VELTO", "MORVO", "TULKA"};
                os = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(os);
                for (int i = 0; i < scoreCount; i++) {
                    data.writeShort(500 - (113 * i));
                    data.writeUTF(defaultNames[i]);
                }
                byte record[] = ((ByteArrayOutputStream) os).toByteArray();
                store.addRecord(record, 0, record.length);
            }
            byte scoreRecord[] = store.getRecord(1);
            InputStream is = new ByteArrayInputStream(scoreRecord);
            DataInputStream data = new DataInputStream(is);
            for (byte i = 0; i < scoreCount; i++) {
                scores[i] = data.readShort();
                names[i] = data.readUTF();
            }
            data.close();
            is.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    /**
     * Rewrites record 1 with scoreCount pairs of a short score and a UTF name, the layout
     * loadScores reads. Failures are swallowed, so a lost write goes unreported.
     */
    private static void saveScores() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            OutputStream os = null;
            os = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(os);
            for (byte i = 0; i < scoreCount; i++) {
                data.writeShort(scores[i]);
                data.writeUTF(names[i]);
            }
            byte record[] = ((ByteArrayOutputStream) os).toByteArray();
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns the place a score would take in the descending table, or -1 when it ranks below
     * every entry. A tie takes the place of the equal entry. With 500, 387, 274, 161, 48, the
     * value 274 returns 2 and the value 20 returns -1.
     */
    public static int rankOf(short value) {
        for (byte i = 0; i < scoreCount; i++) {
            if (scores[i] <= value) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Inserts the value at the first entry it meets or beats, shifts the rest down one, drops the
     * last and saves. Putting 300 into 500, 387, 274, 161, 48 places it at index 2; 274 and 161
     * move down and 48 is lost. A value below every entry changes nothing and saves nothing.
     */
    public static void addScore(short value, String name) {
        for (int i = 0; i < scoreCount; i++) {
            if (value >= scores[i]) {
                for (byte j = (byte) (scoreCount - 1); j > i; j--) {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
                scores[i] = value;
                names[i] = name;
                saveScores();
                break;
            }
        }
    }
    
    /**
     * Builds each score followed by a newline, in table order and including after the last.
     * getNamesText builds the names the same way, so the two line up row by row.
     */
    public static String getScoresText() {
        String str = "";
        for (byte i = 0; i < scoreCount; i++) {
            str = str + scores[i] + "\n";
        }
        return str;
    }
    
    public static String getNamesText() {
        String str = "";
        for (byte i = 0; i < scoreCount; i++) {
            str = str + names[i] + "\n";
        }
        return str;
    }
    
    /**
     * Writes one twelve-byte record to the gamedata store. The fields are lives as a byte; health,
     * ammo and keys as shorts; stage as a byte; timeLeft as a short; then weapon and level as
     * bytes. loadProgress reads the fields in exactly this order, so both methods must change
     * together. The first save adds record 1 and later saves overwrite it.
     */
    public static void saveProgress(Player player, byte currentLevel) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", true);
        OutputStream os = null;
        os = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(os);
        data.writeByte(Player.lives);
        data.writeShort(player.health);
        data.writeShort(Player.ammo);
        data.writeShort(Player.keys);
        data.writeByte(player.stage);
        data.writeShort(Player.timeLeft);
        data.writeByte(Player.weapon);
        data.writeByte(currentLevel);
        byte data2[] = ((ByteArrayOutputStream) os).toByteArray();
        if (store.getNumRecords() == 0) {
            store.addRecord(data2, 0, data2.length);
        } else {
            store.setRecord(1, data2, 0, data2.length);
        }
        data.close();
        os.close();
        store.closeRecordStore();
    }
    
    /**
     * Restores the fields saveProgress wrote and returns the saved level. When the store is empty
     * it changes nothing and returns -1. Store errors are thrown to the caller.
     */
    public static byte loadProgress(Player player) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", true);
        byte level = -1;
        if (store.getNumRecords() > 0) {
            byte data[] = store.getRecord(1);
            InputStream is = new ByteArrayInputStream(data);
            DataInputStream data2 = new DataInputStream(is);
            Player.lives = data2.readByte();
            player.health = data2.readShort();
            Player.ammo = data2.readShort();
            Player.keys = data2.readShort();
            player.stage = data2.readByte();
            Player.timeLeft = data2.readShort();
            Player.weapon = data2.readByte();
            level = data2.readByte();
            data2.close();
            is.close();
        }
        store.closeRecordStore();
        return level;
    }
    
    /**
     * Stores the two flags as bytes, 1 for on and 0 for off, in record 1 of gamesettings, adding
     * the record on the first save.
     */
    public static void saveSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamesettings", true);
        OutputStream os = null;
        os = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(os);
        data.writeByte(soundEnabled ? 1 : 0);
        data.writeByte(musicEnabled ? 1 : 0);
        byte data2[] = ((ByteArrayOutputStream) os).toByteArray();
        if (store.getNumRecords() == 0) {
            store.addRecord(data2, 0, data2.length);
        } else {
            store.setRecord(1, data2, 0, data2.length);
        }
        data.close();
        os.close();
        store.closeRecordStore();
    }
    
    /**
     * Any byte other than 1 reads as off. With no record, the flags keep their current values. It
     * returns -1 in every case.
     */
    public static byte loadSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamesettings", true);
        byte level = -1;
        if (store.getNumRecords() > 0) {
            byte data[] = store.getRecord(1);
            InputStream is = new ByteArrayInputStream(data);
            DataInputStream data2 = new DataInputStream(is);
            Game.soundEnabled = (data2.readByte() == 1);
            Game.musicEnabled = (data2.readByte() == 1);
            data2.close();
            is.close();
        }
        store.closeRecordStore();
        return level;
    }
    
    /**
     * Fills tileInfo from t0d.dat: a count byte, then kind, sheet row and sheet column for each
     * tile id. The count is read as a signed byte, so at most 127 ids fit. It must run before
     * getTileKind, the passability tests or drawLevel.
     */
    public static void loadTileKinds() throws Exception {
        Object obj = new Object();
        InputStream is =
                obj.getClass().getResourceAsStream("/t0d.dat");
        DataInputStream data = new DataInputStream(is);
        byte totalTiles = data.readByte();
        Game.tileInfo = new byte[totalTiles * 3];
        for (short i = 0; i < totalTiles; i++) {
            Game.tileInfo[i * 3] = data.readByte();
            Game.tileInfo[(i * 3) + 1] = data.readByte();
            Game.tileInfo[(i * 3) + 2] = data.readByte();
        }
        is.close();
        is = null;
        obj = null;
        data = null;
        System.gc();
    }
    
    /**
     * Kinds used in this class: 0 and 2 block isPassable, 2 also marks a hazard, and 3 fails
     * isOpen. No range check is made here.
     */
    public static byte getTileKind(int tileId) {
        return tileInfo[tileId * 3];
    }
    
    /**
     * Reads s0d.dat into the animation tables in two parts. The first part is nested counts:
     * tables, then actions per table, then poses per action, each pose a byte. updateActor indexes
     * the result by kind, animation set and index within the set. The second part gives, for each
     * table, a frame count and five shorts per frame; animStart holds where each table begins in
     * animOffsets.
     */
    public static void loadSpriteTable() throws Exception {
        System.gc();
        Object obj = new Object();
        InputStream is =
                obj.getClass().getResourceAsStream("/s0d.dat");
        DataInputStream data = new DataInputStream(is);
        byte totalTables = data.readByte();
        int animValues = 0;
        Actor.animTable = new byte[totalTables][][];
        for (short i = 0; i < totalTables; i++) {
            byte totalActions = data.readByte();
            Actor.animTable[i] = new byte[totalActions][];
            for (short j = 0; j < totalActions; j++) {
                byte totalPoses = data.readByte();
                Actor.animTable[i][j] = new byte[totalPoses];
                for (short k = 0; k < totalPoses; k++) {
                    byte entry = data.readByte();
                    // A negative entry is skipped, so that pose keeps the default 0.
                    if (entry > -1) {
                        Actor.animTable[i][j][k] = entry;
                    }
                }
            }
        }
        // The array length is a short read here minus the table count. animStart grows by five per
        // frame: tables with 3 and 2 frames start at 0 and 15 and use 25 shorts between them.
        Actor.animOffsets = new short[data.readShort() - totalTables];
        Actor.animStart = new short[totalTables];
        short totalOffsets = 0;
        int offsetIndex = 0;
        for (short i = 0; i < totalTables; i++) {
            Actor.animStart[i] = totalOffsets;
            byte totalFrames = (byte) data.readShort();
            totalOffsets += totalFrames * 5;
            for (int j = 0; j < totalFrames; j++) {
                Actor.animOffsets[offsetIndex++] = data.readShort();
                Actor.animOffsets[offsetIndex++] = data.readShort();
                Actor.animOffsets[offsetIndex++] = data.readShort();
                Actor.animOffsets[offsetIndex++] = data.readShort();
                Actor.animOffsets[offsetIndex++] = data.readShort();
            }
        }
        is.close();
        is = null;
        obj = null;
        data = null;
        System.gc();
    }
    
    /**
     * Replaces the current level with the resource ld<id>.dat and returns whether it loaded. The
     * file holds the tile count, level width and level height as shorts, then the tile bytes, an
     * actor count and one record per actor. On any exception it sets GameCanvas.currentLevel to 1
     * and returns false, keeping whatever was read so far.
     */
    public static boolean loadLevel(GameCanvas renderer, byte id) {
        boolean result = false;
        unloadLevel();
        // unloadLevel has just set every pool to null, so each one is allocated afresh: 11 enemy,
        // 16 trap, 15 human and 4 projectile slots.
        if (Game.enemies == null) {
            Game.enemies = new Actor[1 + 10];
        } else {
            resetActors((byte) 3);
        }
        if (Game.traps == null) {
            Game.traps = new Actor[4 + 12];
        } else {
            resetActors((byte) 1);
        }
        if (Game.humans == null) {
            Game.humans = new Actor[11 + 4];
        } else {
            resetActors((byte) 2);
        }
        if (Game.projectiles == null) {
            Game.projectiles = new Actor[3 + 1];
        } else {
            resetActors((byte) 4);
        }
        try {
            InputStream is = new Object().getClass().
                    getResourceAsStream("/ld" + String.valueOf(id) + ".dat");
            DataInputStream data = new DataInputStream(is);
            Game.tileCount = data.readShort();
            Game.levelWidth = data.readShort();
            Game.levelHeight = data.readShort();
            Game.columns = (short) (Game.levelWidth / 20);
            // The old tile array is released first, so it can be collected before the new one is
            // allocated.
            Game.tiles = null;
            System.gc();
            Game.tiles = new byte[Game.tileCount];
            int bytesRead = 0;
            int totalRead = 0;
            // read may return fewer bytes than asked, so it repeats until tileCount bytes are in
            // or the stream ends.
            do {
                bytesRead = data.read(Game.tiles, totalRead, Game.tileCount - totalRead);
                totalRead += bytesRead;
            } while ((bytesRead != -1) && (totalRead < Game.tileCount));
            short totalActors = data.readShort();
            for (short i = 0; i < totalActors; i++) {
                byte kind = data.readByte();
                short x = data.readShort();
                short y = data.readShort();
                // Every record starts with a byte kind and x, y as shorts. Kind 0 only places
                // the player, and kinds not matched below carry no further bytes.
                if (kind == 0) {
                    GameCanvas.player.placeAt(x, y);
                } else if (((kind >= 1) && (kind <= 12)) ||
                        ((kind >= 31) && (kind <= 33)) || kind == 43) {
                    // These records carry 9 more bytes: behavior, flags and damage as bytes,
                    // then damage, range and health as shorts; the byte damage replaces the short
                    // one. They are read even for kind 7, which is not spawned, so the stream stays
                    // aligned.
                    byte behavior = data.readByte();
                    byte flags = data.readByte();
                    byte damage = data.readByte();
                    short firstDamage = data.readShort();
                    short range = data.readShort();
                    short health = data.readShort();
                    // loadSprite runs before the kind 7 check, so a kind 7 record still loads its
                    // sheet into slot 8.
                    byte sheet = loadSprite(kind);
                    if (kind != 7) {
                        byte slot =
                                spawnActor((byte) 3, kind, sheet, x, y, behavior, flags, range, health, firstDamage);
                        // The spawned enemy starts with animation set 0, and maxHealth records its
                        // starting health.
                        Actor.setAnim(Game.enemies[slot], (byte) 0, true, (byte) -1);
                        Game.enemies[slot].maxHealth = Game.enemies[slot].health;
                        Game.enemies[slot].damage = damage;
                    }
                } else if (kind >= 13 && kind < 19) {
                    // Items carry one extra byte, their flags, and always use sheet 2.
                    byte flags = data.readByte();
                    byte slot =
                            spawnActor((byte) 1, kind, (byte) 2, x, y, (byte) 0, flags, (short) 0, (short) 0, (short) 0);
                    Actor.setAnim(Game.traps[slot], (byte) 0, true, (byte) -1);
                } else if ((kind >= 19 && kind <= 22) || (kind == 42)) {
                    byte flags = data.readByte();
                    // Kind 21 consumes its flags byte but spawns nothing. Kinds 19, 20, 22 and 42
                    // become humans, using the sheet chosen by loadSprite.
                    if (kind != 21) {
                        byte sheet = loadSprite(kind);
                        byte slot =
                                spawnActor((byte) 2, kind, sheet, x, y, (byte) 0, flags, (short) 0, (short) 0, (short) 0);
                        Actor.setAnim(Game.humans[slot], (byte) 0, true, (byte) -1);
                    }
                }
            }
            data.close();
            data = null;
            is = null;
            System.gc();
            result = true;
        } catch (Exception e) {
            GameCanvas.currentLevel = 1;
            result = false;
            System.out.println("ex: " + e.getMessage());
        } finally {
            System.gc();
        }
        return result;
    }
    
    /**
     * Draws the visible tiles straight from the tile sheet pixels. It starts at the cell holding
     * viewX, viewY, snapped to that cell's corner, and walks in 20 px steps until viewRight and
     * viewBottom. The first row and column may therefore start up to 19 px off screen. The screen
     * is first cleared to a flat colour, which shows through skipped and empty cells.
     */
    public static void drawLevel(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        short tileIndex = Game.tileIndex(GameCanvas.viewX, GameCanvas.viewY);
        int ox;
        short startX = (short) (ox = Game.indexToX(tileIndex));
        int oy = Game.tileToY(tileIndex);
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        g.setColor(0x336666);
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        for (; oy < GameCanvas.viewBottom; oy += 20) {
            for (; ox < GameCanvas.viewRight; ox += 20) {
                tileIndex = Game.tileIndex(ox, oy);
                byte tileId = Game.tiles[tileIndex];
                // empty cells and a few tile ids are not drawn
                if (tileId < 0 || tileId == 24 || tileId == 25 ||
                        ((tileId >= 37) && (tileId <= 40)) ||
                        ((tileId >= 53) && (tileId <= 56))) {
                    continue;
                }
                // The source offset is the top-left pixel of the tile's block, read with a row
                // stride of sheetWidth. Row 2 and column 3 in a sheet 200 px wide give 2 * 200 *
                // 20 + 3 * 20 = 8060.
                byte sheetRow = Game.tileInfo[tileId * 3 + 1];
                byte sheetColumn = Game.tileInfo[tileId * 3 + 2];
                short screenX = (short) (ox - GameCanvas.viewX);
                // viewPadTop shifts the map down on screen by that many pixels.
                short screenY = (short) (oy - GameCanvas.viewY + GameCanvas.viewPadTop);
                dg.drawPixels(Game.pixels, false,
                        sheetRow * Game.sheetWidth * 20 + sheetColumn * 20, Game.sheetWidth, screenX, screenY, 20, 20, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
            // ox goes back to the first column after each row, while oy carries on in the outer
            // loop.
            ox = startX;
        }
    }
    
    /**
     * Places an actor in the pool for group 1 traps, 2 humans, 3 enemies or 4 projectiles and
     * returns its slot. It returns -1 when the pool is full or not allocated, or the group is
     * unknown. With trapCount 3 and slot 1 dead, slot 1 is respawned and the count stays 3. With
     * all three alive, a new Actor goes into slot 3 and the count becomes 4.
     */
    public static byte spawnActor(byte group, byte kind, byte sheet, int x, int y, byte behavior, byte flags, short range, short health, short damage) {
        byte actorIndex = -1;
        boolean added = false;
        short total = 0;
        Actor list[] = null;
        if (group == 1) {
            total = Game.trapCount;
            list = Game.traps;
        } else if (group == 2) {
            total = Game.humanCount;
            list = Game.humans;
        } else if (group == 3) {
            total = Game.enemyCount;
            list = Game.enemies;
        } else if (group == 4) {
            total = Game.projectileCount;
            list = Game.projectiles;
        }
        if (list != null) {
            // reuse a free slot first, otherwise append while there is room
            for (short i = 0; i < total && !added; i++) {
                if (!list[i].alive) {
                    list[i].spawn(kind, sheet, x, y, behavior, flags, range, health, damage);
                    added = true;
                }
                if (!added) {
                    continue;
                }
                // Reached only on the iteration that respawned a slot; the loop condition then
                // ends the scan.
                actorIndex = (byte) i;
            }
            if (!added && total < list.length) {
                actorIndex = (byte) total++;
                list[actorIndex] = new Actor(kind, sheet, x, y, behavior, flags, range, health, damage);
                added = true;
            }
        }
        if (added) {
            if (group == 1) {
                trapCount = total;
            } else if (group == 2) {
                humanCount = total;
            } else if (group == 3) {
                enemyCount = total;
            } else if (group == 4) {
                projectileCount = total;
            }
        } else {
            actorIndex = -1;
        }
        return actorIndex;
    }
    
    /**
     * Marks every used slot of a pool as dead so spawnActor can respawn them. The count is left as
     * it is, so the slot positions and objects are kept.
     */
    public static void resetActors(byte group) {
        short total = 0;
        Actor list[] = null;
        if (group == 1) {
            total = Game.trapCount;
            list = Game.traps;
        } else if (group == 2) {
            total = Game.humanCount;
            list = Game.humans;
        } else if (group == 3) {
            total = Game.enemyCount;
            list = Game.enemies;
        } else if (group == 4) {
            total = Game.projectileCount;
            list = Game.projectiles;
        }
        if (list != null) {
            for (int i = 0; i < total; i++) {
                list[i].alive = false;
            }
        }
    }

/**
 * Reads t00.png once and copies its pixels as 12-bit RGB shorts into pixels for drawLevel; both
 * images are then dropped. Strings and settings load before the canvas is created. An exception
 * anywhere stops the remaining steps and is ignored, which can leave canvas null.
 */
public Game() {
        Game.instance = this;
        display = Display.getDisplay(this);
        try {
            Image temp = Image.createImage("/t00.png");
            sheetWidth = temp.getWidth();
            sheetHeight = temp.getHeight();
            // An image loaded from a resource is immutable, so its pixels are read through the
            // graphics of a mutable copy of the same size.
            tempImage = Image.createImage(sheetWidth, sheetHeight);
            Graphics g = tempImage.getGraphics();
            g.drawImage(temp, 0, 0, Graphics.TOP | Graphics.LEFT);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            pixels = new short[sheetWidth * sheetHeight];
            dg.getPixels(pixels, 0, sheetWidth, 0, 0,
                    sheetWidth, sheetHeight, DirectGraphics.TYPE_USHORT_444_RGB);
            temp = null;
            tempImage = null;
            System.gc();
            loadStrings();
            loadSettings();
            canvas = new GameCanvas();
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Shows the canvas. If that fails, it reloads the strings, returns the canvas to its intro
     * state at stage 0 and tries once more, ignoring a second failure.
     */
    public void startApp() {
        try {
            display.setCurrent(canvas);
        } catch (Exception e) {
            try {
                loadStrings();
                canvas.state = canvas.stateIntro;
                canvas.introStage = 0;
                display.setCurrent(canvas);
            } catch (Exception e1) { }
        }
    }

    /**
     * Passes the pause on to the canvas through hideNotify.
     */
    public void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Clears GameCanvas.ready, stops the sounds, then waits 200 ms before a garbage collection.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.ready = false;
        Game.stopSounds();
        try {
            Thread.sleep(200);
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Saves the settings and then shuts down. All three steps share one try, so a failed save
     * skips destroyApp and notifyDestroyed.
     */
    public void exitGame() {
        try {
            saveSettings();
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {}
    }
}
