import javax.microedition.lcdui.Image;

/**
 * One actor of a level: an enemy, an item, a talker, a shot, an effect or, through Player, the
 * player. Its frames come from the animation tables that Game.loadSpriteTable fills.
 */
public class Actor {
    /**
     * [kind][set][entry] gives a frame number of that kind.
     */
    public static byte animTable[][][];
    /**
     * Five shorts a frame: x in the image, bottom row, width, height and x offset.
     */
    public static short animOffsets[];
    /**
     * The index in animOffsets of each kind's first short.
     */
    public static short animStart[];

    public byte kind, behavior, flags, group;
    public byte dir, facing, savedDir, savedFacing, speed, moveSpeed, vDir;
    public byte frame, animSet, animIndex, pose, savedPose, aiState, savedState;
    public byte moveTimer, savedTimer, timer, hits, cooldown, link, spawnKind;
    public short width, height, health, maxHealth, range, damage, points, barHeight;
    public int posX, posY, prevX, prevY, homeX, floorY, respawnX, respawnY;
    public boolean alive, visible, dead, grounded;
    public Image image;
    /**
     * -1 repeats the set without end; 1 plays it once and holds its last entry.
     */
    private byte loops;

    public Actor(byte kind, byte sheet, int x, int y, byte behavior, byte flags, short range, short health, short damage) {
        spawn(kind, sheet, x, y, behavior, flags, range, health, damage);
    }

    /**
     * Sets a reused slot exactly as the constructor sets a new one. sheet is a slot of
     * Game.sprites.
     */
    public void spawn(byte kind, byte sheet, int x, int y, byte behavior, byte flags, short range, short health, short damage) {
        this.kind = kind;
        this.behavior = behavior;
        this.flags = flags;
        this.range = range;
        this.health = maxHealth = health;
        this.damage = damage;
        image = Game.sprites[sheet];
        posX = prevX = homeX = respawnX = x;
        posY = prevY = floorY = respawnY = y;
        dir = facing = savedDir = savedFacing = 1;
        speed = moveSpeed = 2;
        vDir = 1;
        pose = savedPose = aiState = savedState = moveTimer = savedTimer = timer = hits = cooldown = link = 0;
        barHeight = 0;
        alive = true;
        visible = dead = grounded = false;
        // Enemies are worth points, the bosses most; kind 2 leaves a health item where it dies.
        points = (short) ((kind >= 10 && kind <= 12) ? 500 : ((kind >= 1 && kind <= 9) ? 50 : 0));
        spawnKind = (byte) ((kind == 2) ? 13 : 0);
        setAnim(this, (byte) 0, true, (byte) -1);
    }

    public void moveTo(int x, int y) {
        prevX = posX;
        prevY = posY;
        posX = x;
        posY = y;
    }

    public static short animValue(int kind, int frame, int field) {
        return animOffsets[animStart[kind] + frame * 5 + field];
    }

    /**
     * Starts animation set set of the actor's kind at its first entry.
     */
    public static void setAnim(Actor a, byte set, boolean restart, byte loops) {
        a.animSet = set;
        if (restart) {
            a.animIndex = 0;
        }
        a.loops = loops;
        a.showFrame();
    }

    /**
     * Steps one entry. Returns true on the call that passes the last entry: a repeating set
     * starts again, a counted one holds its last entry and keeps returning true.
     */
    public static boolean animate(Actor a) {
        boolean done = a.animIndex >= animTable[a.kind][a.animSet].length - 1;
        if (!done) {
            a.animIndex++;
        } else if (a.loops < 0) {
            a.animIndex = 0;
        }
        a.showFrame();
        return done;
    }

    private void showFrame() {
        frame = animTable[kind][animSet][animIndex];
        width = animValue(kind, frame, 2);
        height = animValue(kind, frame, 3);
    }
}
