/*
 * Runs the game objects of a level. Each Actor is a node in a doubly linked list whose head is
 * GameScene.actorList, and each carries a per-type state machine. setState stores the new state in
 * action and calls the type's enter method, which sets animations, timers and velocities once.
 * update calls the type's update method each tick, which counts timers, checks hits through
 * GameCanvas.levelScene.isShot and moves to the next state; it then adds velocity to the 8-bit
 * fixed-point position and repositions any attached child. Actors insert new actors beside
 * themselves in the list and take themselves out with unlink or remove, and remove also updates
 * enemy count, kills, score and power in GameCanvas.
 */
package Game;

import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * Private copy of the shared sprite for this type, so frame, transform and looping changes
     * stay per actor. It is null when the type has no sprite, which makes overlaps return false
     * and isOnScreen return true.
     */
    public Sprite animation;
    /**
     * List links. unlink, insertBefore and insertAfter expect both neighbours of a linked actor to
     * be non-null, as in a circular list with a head node.
     */
    public Actor prev = null;
    public Actor next = null;
    /**
     * Attached actor that moveChild places at this actor's attach point after every move.
     * spawnEffect inserts effects before it, and enterCover kills it together with its owner.
     */
    public Actor child = null;
    /**
     * Actor that spawned or carries this one. A runner gives its slot bit back to a truck owner,
     * and a gunner clears the owner's child link when it dies.
     */
    public Actor owner = null;
    /**
     * Picks the variant of a type: the soldier kind (0 runner, 1 gunner, 2 rusher, 3 grenadier),
     * the animation bank of covers and obstacles, and the grenade kind. For crates, the low four
     * bits give the item kind and the high four bits act as a flag.
     */
    public int subtype = 0;
    /**
     * Index into Resources.sprites that also selects the behaviour in setState and update. The
     * constructor stores it only when the index is in range; otherwise it stays 0 and animation
     * stays null.
     */
    public int type;
    // 0x1: mirrored (moving left), 0x4: no update, 0x8: no render,
    // 0x100: has been in view, 0x200: counted as enemy, 0x400: kept when off screen.
    public int flags;
    /**
     * Position in level pixels times 256 (8 fraction bits). The pixel coordinate is posX >> 8, so
     * 25600 is pixel 100.
     */
    public int posX;
    public int posY;
    /**
     * Countdown for the current state. States that test timer-- == 0 last T+1 updates, and states
     * that test --timer == 0 last T updates.
     */
    public int timer;
    /**
     * Velocity in the same 1/256 pixel units, added to the position once per update after the
     * behaviour runs. A value of 256 moves one pixel per tick.
     */
    public int velX;
    public int velY;
    /**
     * Current state number, written by setState. takeDamage uses 2 when life remains and 3 when it
     * reaches zero, and the enter methods treat -1 as spawn setup.
     */
    public int action;
    /**
     * Meaning depends on type. It is a screen-relative x where walkers, trucks, helicopters and
     * the boss stop, a height above the screen bottom for crates, a level y for falling grenades,
     * and the cloud row for air strikes.
     */
    public int target;
    /**
     * General-purpose integer. It holds a truck's mask of occupied soldier slots (1 and 2), a
     * spawned runner's own slot bit, the boss's missiles left in a volley, or an air strike's next
     * cloud offset from the view's left edge.
     */
    public int bits;
    /**
     * For a truck, the number of soldiers it may still spawn; for the boss, the updates left until
     * its next obstacle drop.
     */
    public int count;
    /**
     * Hit points. takeDamage clamps them at zero and switches to state 3 there.
     */
    public int life;

    /**
     * Builds an actor with cleared flags and state 0. The caller sets position, subtype and
     * target, and usually calls setState(-1).
     */
    public Actor(int type)
    {
        if ((type >= 0) && (type < Resources.spriteCount))
        {
            this.type = type;
            if (Resources.sprites[this.type] != null)
            {
                // Copied so that animation state is not shared between actors of the same type;
                // setAnimation(0) starts the first animation.
                animation = Resources.sprites[this.type].copy();
                animation.setAnimation(0);
            }
        }
    }

    /**
     * Removes this actor from the list by joining its neighbours. Its own prev and next are left
     * as they were, so a loop standing on it can still step onward. No score or enemy count
     * changes, unlike remove.
     */
    private void unlink()
    {
        prev.next = next;
        next.prev = prev;
    }

    /**
     * Links actor directly before this one, and does nothing when this actor is not linked (prev
     * is null). The new actor's links are set first so the neighbours can be patched through them.
     */
    public final void insertBefore(Actor actor)
    {
        // Insert the new actor before the current actor.
        if (this.prev != null)
        {
            actor.prev = this.prev;
            actor.next = this;
            actor.prev.next = actor;
            actor.next.prev = actor;
        }
    }

    /**
     * Mirror of insertBefore that links actor directly after this one; it is skipped when next is
     * null.
     */
    public final void insertAfter(Actor actor)
    {
        // Insert the new actor after the current actor.
        if (this.next != null)
        {
            actor.prev = this;
            actor.next = this.next;
            actor.prev.next = actor;
            actor.next.prev = actor;
        }
    }

    /**
     * Places the child so its attach point coincides with this actor's attach point, with the x
     * offsets flipped when mirrored. Example: a parent at pixel 100 with attachX 10 and a child
     * with attachX 4 puts the child at pixel 106, or 94 when mirrored. Both actors need an
     * animation.
     */
    private void moveChild()
    {
        if (child != null)
        {
            // Check if the actor is mirrored.
            if ((flags & 0x1) == 0)
            {
                // Actor is not mirrored.
                child.posX = posX + (animation.attachX << 8) - (child.animation.attachX << 8);
            }
            else
            {
                // Actor is mirrored.
                child.posX = posX - (animation.attachX << 8) + (child.animation.attachX << 8);
            }
            child.posY = posY + (animation.attachY << 8) - (child.animation.attachY << 8);
        }
    }

    /**
     * Takes whole pixels and stores them in fixed point, so setPosition(12, 40) gives posX 3072
     * and posY 10240.
     */
    public final void setPosition(int x, int y)
    {
        posX = x << 8;
        posY = y << 8;
    }

    private boolean collidesWith(Actor actor)
    {
        // Tests against this actor's current position.
        return overlaps(actor, posX, posY);
    }

    /**
     * Axis-aligned box test in pixels, with each sprite's box taken relative to its anchor. posX
     * and posY here are the parameters, not the fields. Edges are inclusive, so boxes that only
     * touch count as overlapping.
     */
    private boolean overlaps(Actor actor, int posX, int posY)
    {
        if ((animation == null) || (actor.animation == null))
        {
            // NOTE: make sure both actors have a valid sprite for the collision check.
            return false;
        }
        int x1;
        int y1;
        int x2;
        int y2;
        // Check if the current actor is mirrored.
        if ((flags & 0x1) != 0)
        {
            // NOTE: current actor is mirrored.
            x1 = (posX >> 8) - animation.getRight();
            // A mirrored box is the unmirrored one reflected about the anchor and shifted by one
            // pixel. With left -5 and right 8 at x 100 it spans 93 to 106 instead of 95 to 108.
            x1++;
            x2 = (posX >> 8) - animation.getLeft();
            x2++;
        }
        else
        {
            // NOTE: current actor is not mirrored.
            x1 = (posX >> 8) + animation.getLeft();
            x2 = (posX >> 8) + animation.getRight();
        }
        y1 = (posY >> 8) + animation.getTop();
        y2 = (posY >> 8) + animation.getBottom();
        int x3;
        int y3;
        int x4;
        int y4;
        // Check if the actor to check against is mirrored.
        if ((actor.flags & 0x1) != 0)
        {
            // NOTE: check actor is mirrored.
            x3 = (actor.posX >> 8) - actor.animation.getRight();
            x3++;
            x4 = (actor.posX >> 8) - actor.animation.getLeft();
            x4++;
        }
        else
        {
            // NOTE: check actor is not mirrored.
            x3 = (actor.posX >> 8) + actor.animation.getLeft();
            x4 = (actor.posX >> 8) + actor.animation.getRight();
        }
        y3 = (actor.posY >> 8) + actor.animation.getTop();
        y4 = (actor.posY >> 8) + actor.animation.getBottom();
        // The boxes are disjoint when one lies wholly left of, right of, above or below the other.
        if ((x1 > x4) || (x2 < x3) || (y1 > y4) || (y2 < y3))
        {
            // NOTE: collision boxes do not overlap.
            return false;
        }
        return true;
    }

    /**
     * Whole-sprite visibility test in screen coordinates; it returns true when any part of the
     * sprite's rectangle meets the screen rectangle.
     */
    private boolean isOnScreen()
    {
        // Check if the actor has no sprite.
        if (animation == null)
        {
            // NOTE: return true if there is no animation.
            return true;
        }
        int x1;
        int y1;
        int x2;
        int y2;
        int offsetX;
        int offsetY;
        // Check if the actor is mirrored.
        if ((flags & 0x1) != 0)
        {
            // NOTE: actor is mirrored.
            offsetX = animation.offsetX;
            offsetY = animation.offsetY;
            // Screen x is the level pixel minus viewX plus the screen's left edge screenX. In both
            // branches x1 ends up as the sprite's right edge and x2 as its left edge.
            x1 = ((posX >> 8) - offsetX) - GameCanvas.levelScene.viewX + GameScene.screenX;
            x2 = (x1 - animation.width) - 1;
        }
        else
        {
            // NOTE: actor is not mirrored.
            offsetX = animation.offsetX;
            offsetY = animation.offsetY;
            x2 = ((posX >> 8) + offsetX) - GameCanvas.levelScene.viewX + GameScene.screenX;
            x1 = (x2 + animation.width) - 1;
        }
        // offsetY was read in either branch; y1 is the top edge and y2 the bottom edge.
        y1 = (posY >> 8) + offsetY - GameCanvas.levelScene.viewY + GameScene.screenY;
        y2 = (y1 + animation.height) - 1;
        // The sprite counts as off screen only when its right edge is left of the screen, its left
        // edge is past the screen's right side, its bottom is above the screen or its top is below
        // it.
        if ((x1 < GameScene.screenX) || (x2 > (GameScene.screenX + GameScene.screenW - 1)) || (y2 < GameScene.screenY) || (y1 > (GameScene.screenY + GameScene.screenH - 1)))
        {
            return false;
        }
        return true;
    }

    /**
     * Tests only the anchor pixel, against the half-open view rectangle; update uses it to set
     * flag 0x100. An actor can fail this test and still be partly visible by isOnScreen.
     */
    public final boolean isInView()
    {
        // Calculate the actor position in pixel coordinates.
        int x = posX >> 8;
        int y = posY >> 8;
        if ((x >= GameCanvas.levelScene.viewX) && (x < (GameCanvas.levelScene.viewX + GameScene.screenW)) && (y >= GameCanvas.levelScene.viewY) && (y < (GameCanvas.levelScene.viewY + GameScene.screenH)))
        {
            // NOTE: the actor position is within the screen.
            return true;
        }
        return false;
    }

    /**
     * Stores the state before dispatching so the enter methods read the new action. Types without
     * an enter method only have action set.
     */
    public final void setState(int state)
    {
        action = state;
        // Soldier types share enterSoldier, which dispatches again on subtype; the two cover types
        // share enterCover.
        switch (type)
        {
            case -7:
            case -6:
            case -2:
            case 5:
            case 6:
            case 22:
                enterSoldier();
                break;
            case -5:
            case -3:
                enterCover();
                break;
            case 1:
                enterObstacle();
                break;
            case 3:
                enterCrate();
                break;
            case 8:
                enterBoss();
                break;
            case 12:
                enterMissile();
                break;
            case 14:
                enterGrenade();
                break;
            case 16:
                enterTruck();
                break;
            case 17:
                enterHelicopter();
                break;
            case 18:
                enterAirStrike();
                break;
        }
    }

    /**
     * One tick of an actor: behaviour first, then movement, then the attached child, then
     * visibility bookkeeping. Flag 0x4 freezes all of it, movement included.
     */
    public final void update()
    {
        if ((flags & 0x4) != 0)
        {
            return;
        }
        // Types 10, 11 and 19 share updateExplosion; types without a case only advance their
        // animation.
        switch (type)
        {
            case -7:
            case -6:
            case -2:
            case 5:
            case 6:
            case 22:
                updateSoldier();
                break;
            case -5:
            case -3:
                updateCover();
                break;
            case 1:
                updateObstacle();
                break;
            case 3:
                updateCrate();
                break;
            case 8:
                updateBoss();
                break;
            case 9:
                updateShot();
                break;
            case 10:
            case 11:
            case 19:
                updateExplosion();
                break;
            case 12:
                updateMissile();
                break;
            case 14:
                updateGrenade();
                break;
            case 16:
                updateTruck();
                break;
            case 17:
                updateHelicopter();
                break;
            case 18:
                updateAirStrike();
                break;
            default:
                if (animation != null)
                {
                    animation.update();
                }
                break;
        }
        // Runs after the behaviour so a state change that zeroes velX, as when a runner stops,
        // takes effect in the same tick.
        posX += velX;
        posY += velY;
        // Done after moving so the child follows this tick's position.
        moveChild();
        // Check if the actor's position is within the screen.
        if (isInView())
        {
            // NOTE: actor is within the screen.
            flags |= 0x100;
        }
        else
        {
            // NOTE: remove an actor that was in view and has now left the screen.
            if (((flags & 0x400) == 0) && ((flags & 0x100) != 0) && !isOnScreen())
            {
                // Reached only by an actor that has been in view, is not flagged to survive off
                // screen and has no part of its sprite showing. isOnScreen is true without an
                // animation, so spriteless actors are never removed here. Zero points means an
                // escaping enemy lowers enemiesAlive but adds no kill or score.
                remove(0);
            }
        }
    }

    /**
     * Takes the actor out of play. Only actors flagged 0x200 change the level's enemy count, and
     * only a positive points value adds a kill, score and power.
     */
    private void remove(int points)
    {
        if ((flags & 0x200) != 0)
        {
            // Keep track of the enemies killed.
            GameCanvas.levelScene.enemiesAlive--;
            if (points > 0)
            {
                // Soldier types count as killed soldiers; cover, boss, truck and helicopter types
                // count as vehicles; other types add score only.
                switch (type)
                {
                    case -7:
                    case -6:
                    case -2:
                    case 5:
                    case 6:
                    case 22:
                    {
                        GameCanvas.killedSoldiers++;
                        break;
                    }
                    case -5:
                    case -3:
                    case 8:
                    case 16:
                    case 17:
                    {
                        GameCanvas.killedVehicles++;
                        break;
                    }
                }
                // Update the score.
                GameCanvas.score += points;
                // The score saturates below six digits: 99990 plus 30 gives 100020, which is
                // stored as 99999.
                if (GameCanvas.score >= 100000)
                {
                    // NOTE: reached maximum score value.
                    GameCanvas.score = 99999;
                }
                // Each scoring kill adds 5 power, capped at 200.
                GameCanvas.power += 5;
                if (GameCanvas.power > 200)
                {
                    GameCanvas.power = 200;
                }
            }
        }
        unlink();
    }

    /**
     * Draws the actor unless flag 0x8 hides it, and only when some part of the sprite is on
     * screen. Mirroring is passed to the sprite as transform 2.
     */
    public final void render(Graphics g)
    {
        if ((flags & 0x8) == 0)
        {
            // Check if the current actor's sprite is within the screen.
            if (isOnScreen())
            {
                // NOTE: current actor is visible.
                // Check if the sprite has an associated animation.
                if (animation != null)
                {
                    // NOTE: check if the actor is mirrored.
                    if ((flags & 0x1) != 0)
                    {
                        // NOTE: actor is drawn mirrored.
                        animation.transform = 2;
                    }
                    else
                    {
                        // NOTE: actor is drawn normally.
                        animation.transform = 0;
                    }
                    // Converts the anchor from level pixels to screen pixels by subtracting the
                    // view origin and adding the screen's left and top edges.
                    animation.draw(g, (posX >> 8) - GameCanvas.levelScene.viewX + GameScene.screenX, (posY >> 8) - GameCanvas.levelScene.viewY + GameScene.screenY);
                }
            }
        }
    }

    /**
     * Applies damage and picks the reaction state. Hits are ignored in states 2 and 3, so a hurt
     * actor loses no more life until state 2 ends. Example: life 5 and damage 4 leave 1 and enter
     * state 2; a later hit of 1 leaves 0 and enters state 3.
     */
    public final void takeDamage(int damage)
    {
        if (action == 3 || action == 2)
        {
            // NOTE: no damage while already hurt or dying.
            return;
        }
        switch (type)
        {
            case -1:
            {
                // NOTE: this actor type takes no damage.
                return;
            }
            // Type 5 with subtype 2 runs the rusher behaviour, and it cannot be hurt while walking
            // in.
            case 5:
            {
                if ((subtype == 2) && (action == -1))
                {
                    // NOTE: no damage for subtype 2 in state -1.
                    return;
                }
                break;
            }
        }
        life -= damage;
        if (life < 0)
        {
            // NOTE: clamp life to 0.
            life = 0;
        }
        if (life != 0)
        {
            // NOTE: actor takes hit.
            setState(2);
        }
        else
        {
            // NOTE: actor dies.
            setState(3);
        }
    }

    /**
     * Spawns a type 9 actor half the sprite height above this actor's anchor, facing the same way,
     * and links it just before this actor; updateShot unlinks it when its animation ends. Soldiers
     * call this on entering state 3. It needs this actor's animation and a type 9 sprite.
     */
    private void spawnShot()
    {
        Actor shot = new Actor(9);
        shot.setPosition(posX >> 8, (posY >> 8) - (animation.height >> 1));
        shot.flags |= (flags & 0x1);
        int frame;
        // The shot's animation depends on the shooter's type: 2 for type -2, 1 for type 6, and 0
        // otherwise.
        switch (type)
        {
            case -2:
            {
                frame = 2;
                break;
            }
            case 6:
            {
                frame = 1;
                break;
            }
            default:
            {
                frame = 0;
                break;
            }
        }
        shot.animation.setAnimation(frame);
        insertBefore(shot);
    }

    /**
     * Crate states: -1 falling, 0 resting, 3 hit, 4 landing.
     */
    private void enterCrate()
    {
        switch (action)
        {
            case -1:
            {
                // Falls at 256, one pixel per tick, showing the animation given by the low four
                // subtype bits; one hit is enough to open it.
                animation.setAnimation(subtype & 0xF);
                velY = 256;
                life = 1;
                break;
            }
            case 0:
            {
                velY = 0;
                // Snaps to the ground line, target pixels above the screen bottom, so the fall
                // never ends below it.
                posY = ((GameCanvas.screenHeight - target) << 8);
                // The resting frame is kind * 4 + 2, plus 2 when the high bits are set; subtype
                // 0x11 gives 4 + 2 + 2 = 8.
                int frame = ((subtype & 0xF) << 2) + 2;
                if ((subtype & 0xF0) != 0)
                {
                    frame += 2;
                }
                animation.setAnimation(frame);
                break;
            }
            case 3:
            {
                // updateCrate tests timer-- == 0, so the crate stays for seven updates, counting
                // the one it was hit in, before unlinking.
                timer = 6; // Set the timer to 6.
                int subtype = this.subtype & 0xF;
                switch (subtype)
                {
                    case 0:
                    {
                        // Kind 0 restores the player's health.
                        GameCanvas.resetHealth();
                        break;
                    }
                    case 1:
                    {
                        final int MAX_PICKUPS = 9;
                        // Collect items.
                        GameCanvas.grenades += MAX_PICKUPS / 3;
                        // Kind 1 adds 9 / 3 = 3 grenades capped at 9, so 8 grenades become 9.
                        if (GameCanvas.grenades > MAX_PICKUPS)
                        {
                            GameCanvas.grenades = MAX_PICKUPS;
                        }
                        break;
                    }
                }
                int frame = 3 + (subtype << 2);
                // velY still holds the falling speed when a crate is shot in mid-air, so only a
                // crate at rest can use the alternate frame. velY is cleared after this test for
                // that reason.
                if ((velY == 0) && ((this.subtype & 0xF0) != 0))
                {
                    // NOTE: use the alternate frame when resting with the high subtype bits set.
                    frame += 2;
                }
                animation.setAnimation(frame);
                velY = 0;
                break;
            }
            case 4:
            {
                // Landing stops the crate and snaps it to the ground line; updateCrate moves to
                // state 0 once the current animation finishes.
                velY = 0;
                posY = ((GameCanvas.screenHeight - target) << 8);
                break;
            }
        }
    }

    /**
     * Crate tick. The falling state does not advance the animation, and any shot takes the crate's
     * single life point.
     */
    private void updateCrate()
    {
        boolean animFinished = false;
        if (action != -1)
        {
            animFinished = animation.update();
        }
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        switch (action)
        {
            case -1:
            {
                // Keeps falling until posY reaches the ground line set by target.
                if (posY < ((GameCanvas.screenHeight - target) << 8))
                {
                    return;
                }
                // Crates without high bits go through the landing state first; crates with them go
                // straight to resting.
                if ((subtype & 0xF0) == 0)
                {
                    setState(4);
                }
                else
                {
                    setState(0);
                }
                break;
            }
            case 3:
            {
                if (timer-- == 0)
                {
                    // The crate leaves through unlink, so it gives no score and does not touch
                    // enemiesAlive.
                    unlink();
                }
                break;
            }
            case 4:
            {
                if (animFinished)
                {
                    setState(0);
                }
                break;
            }
        }
    }

    /**
     * Runner states: -1 walking in, 0 waiting, 1 firing, 3 dying.
     */
    private void enterRunner()
    {
        switch (action)
        {
            case -1:
            {
                life = 1;
                // Walking speed by type, in 1/256 pixels: 1152 (4.5 pixels per tick) for types 5
                // and -6, 768 (3) for 6 and 22, and 384 (1.5) for the rest. Mirrored runners walk
                // left.
                if ((type == 5) || (type == -6))
                {
                    velX = 1152;
                }
                else if ((type == 6) || (type == 22))
                {
                    velX = 768;
                }
                else
                {
                    velX = 384;
                }
                if ((flags & 0x1) != 0)
                {
                    velX = -velX;
                }
                animation.setAnimation(0);
                // A random starting frame staggers the walk cycle between runners.
                animation.setFrame(GameCanvas.randomInt(0, animation.frameCount - 1));
                break;
            }
            case 0:
            {
                velX = 0;
                animation.setAnimation(2);
                int i = GameCanvas.randomInt(0, animation.frameCount - 1);
                animation.setFrame(i);
                // The wait shrinks by the random frame chosen; frame 5 gives timer 11 and firing
                // after 12 updates.
                timer = 16 - i;
                break;
            }
            case 1:
            {
                animation.setAnimation(5);
                // Damages the player once on entering the state. updateRunner re-enters state 1 at
                // the end of each firing animation, so the player takes 4 per cycle.
                GameCanvas.levelScene.hitPlayer(4);
                break;
            }
            case 3:
            {
                velX = 0;
                // The shot is spawned before the death animation starts.
                spawnShot();
                animation.setAnimation(6);
                break;
            }
        }
    }

    /**
     * Runner tick; the shot check runs before the animation advances.
     */
    private void updateRunner()
    {
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        boolean animFinished = animation.update();
        switch (action)
        {
            case -1:
            {
                // NOTE: stop once the next step reaches the target position.
                if ((flags & 0x1) == 0)
                {
                    // Tests the next position because update adds velX after this, so the runner
                    // stops short of target instead of passing it. With viewX 200, target 150,
                    // pixel 349 and velX 768, the next pixel is 352, and 152 >= 150, so it stops
                    // at 349.
                    if (((((posX + velX) >> 8) - GameCanvas.levelScene.viewX) >= target))
                    {
                        setState(0);
                    }
                }
                else
                {
                    if (((((posX + velX) >> 8) - GameCanvas.levelScene.viewX) <= target))
                    {
                        setState(0);
                    }
                }
                break;
            }
            case 0:
            {
                // Post-decrement, so a timer of T fires after T+1 updates.
                if (timer-- == 0)
                {
                    setState(1);
                }
                break;
            }
            case 1:
            {
                if (animFinished)
                {
                    setState(1);
                }
                break;
            }
            case 3:
            {
                if (animFinished)
                {
                    // A runner spawned by a truck gives its slot bit back with XOR so the truck
                    // can fill that slot again.
                    if ((owner != null) && (owner.type == 16))
                    {
                        owner.bits ^= bits;
                    }
                    // Gives 10 points when the actor is flagged 0x200.
                    remove(10);
                }
                break;
            }
        }
    }

    /**
     * Gunner states: -1 waiting to come into view, 0 aiming, 1 firing, 3 dying.
     */
    private void enterGunner()
    {
        switch (action)
        {
            case -1:
            {
                life = 1;
                animation.setAnimation(7);
                break;
            }
            case 0:
            {
                // Only the timer changes here; the animation set in state -1 carries on.
                timer = 20;
                break;
            }
            case 1:
            {
                animation.setAnimation(8);
                GameCanvas.levelScene.hitPlayer(4);
                break;
            }
            case 3:
            {
                if (owner != null)
                {
                    // Detaches from the owner first, so the owner stops moving it with moveChild
                    // and stops inserting effects before it.
                    owner.child = null;
                }
                spawnShot();
                animation.setAnimation(6);
                break;
            }
        }
    }

    private void updateGunner()
    {
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        boolean animFinished = animation.update();
        switch (action)
        {
            case -1:
            {
                // Flag 0x100 is set by update once the anchor has been in view.
                if ((flags & 0x100) != 0)
                {
                    setState(0);
                }
                break;
            }
            case 0:
            {
                // A timer of 20 gives 21 updates before the first burst.
                if (timer-- == 0)
                {
                    setState(1);
                }
                break;
            }
            case 1:
            {
                if (animFinished)
                {
                    // Keeps firing: each finished animation re-enters state 1 and hits the player
                    // again.
                    setState(1);
                }
                break;
            }
            case 3:
            {
                if (animFinished)
                {
                    remove(10);
                }
                break;
            }
        }
    }

    /**
     * Rusher states: -1 running in, 4 arriving, 0 waiting, 1 firing, 3 dying.
     */
    private void enterRusher()
    {
        switch (action)
        {
            case -1:
            {
                life = 1;
                animation.setAnimation(9);
                break;
            }
            case 0:
            {
                animation.setAnimation(11);
                timer = 16;
                break;
            }
            case 1:
            {
                animation.setAnimation(12);
                GameCanvas.levelScene.hitPlayer(4);
                break;
            }
            case 3:
            {
                spawnShot();
                animation.setAnimation(13);
                break;
            }
            case 4:
            {
                animation.setAnimation(10);
                break;
            }
        }
    }

    private void updateRusher()
    {
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        boolean animFinished = animation.update();
        switch (action)
        {
            case -1:
            {
                int n;
                // Rushers move posX directly instead of through velX, by 384 (1.5 pixels) per tick
                // for type 5 and 256 (1 pixel) otherwise, and test the position after the step.
                if (type == 5)
                {
                    n = 384;
                }
                else
                {
                    n = 256;
                }
                // Check if the actor is mirrored.
                if ((flags & 0x1) == 0)
                {
                    // NOTE: actor moves right.
                    posX += n;
                    if (((posX >> 8) - GameCanvas.levelScene.viewX) >= target)
                    {
                        // Arrival plays animation 10, and updateRusher moves to state 0 when it
                        // finishes.
                        setState(4);
                    }
                }
                else
                {
                    // NOTE: actor moves left.
                    posX -= n;
                    if (((posX >> 8) - GameCanvas.levelScene.viewX) <= target)
                    {
                        setState(4);
                    }
                }
                break;
            }
            case 0:
            {
                if (timer-- == 0)
                {
                    // A timer of 16 gives 17 updates of waiting.
                    setState(1);
                }
                break;
            }
            case 1:
            {
                if (animFinished)
                {
                    setState(1);
                }
                break;
            }
            case 3:
            {
                if (animFinished)
                {
                    remove(10);
                }
                break;
            }
            case 4:
            {
                if (animFinished)
                {
                    setState(0);
                }
                break;
            }
        }
    }

    /**
     * Grenadier states: -1 walking in, 0 waiting, 1 throwing, 3 dying. Unlike the other soldiers,
     * it returns to waiting after each throw.
     */
    private void enterGrenadier()
    {
        switch (action)
        {
            case -1:
            {
                life = 1;
                animation.setAnimation(0);
                animation.setFrame(GameCanvas.randomInt(0, animation.frameCount - 1));
                break;
            }
            case 0:
            {
                animation.setAnimation(2);
                int i = GameCanvas.randomInt(0, animation.frameCount - 1);
                animation.setFrame(i);
                // As for runners, the wait shrinks by the random frame; frame 3 gives timer 17 and
                // a throw after 18 updates.
                timer = 20 - i;
                break;
            }
            case 1:
            {
                // Deals no direct damage; the grenade spawned on frame 4 does.
                animation.setAnimation(1);
                break;
            }
            case 3:
            {
                spawnShot();
                animation.setAnimation(6);
                break;
            }
        }
    }

    private void updateGrenadier()
    {
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        boolean animFinished = animation.update();
        switch (action)
        {
            case -1:
            {
                int n;
                // Uses the same speeds as runners, but applies them to posX directly and tests the
                // position after the step.
                if ((type == 5) || (type == -6))
                {
                    n = 1152;
                }
                else if ((type == 6) || (type == 22))
                {
                    n = 768;
                }
                else
                {
                    n = 384;
                }
                // Check if the actor is mirrored.
                if ((flags & 0x1) == 0)
                {
                    // NOTE: actor moves right.
                    posX += n;
                    if (((posX >> 8) - GameCanvas.levelScene.viewX) >= target)
                    {
                        setState(0);
                    }
                }
                else
                {
                    // NOTE: actor moves left.
                    posX -= n;
                    if (((posX >> 8) - GameCanvas.levelScene.viewX) <= target)
                    {
                        setState(0);
                    }
                }
                break;
            }
            case 0:
            {
                if (timer-- == 0)
                {
                    setState(1);
                }
                break;
            }
            case 1:
            {
                if (animFinished)
                {
                    setState(0);
                }
                else if (animation.frame == 4)
                {
                    // NOTE: spawn a projectile on frame 4.
                    Actor actor = new Actor(14);
                    // The grenade keeps subtype 0 and starts at this actor's attach point. Its
                    // state -1 setup does not use the position, so setState can run first.
                    actor.setState(-1);
                    actor.setPosition((posX >> 8) + animation.attachX, (posY >> 8) + animation.attachY);
                    insertBefore(actor);
                }
                break;
            }
            case 3:
            {
                if (animFinished)
                {
                    remove(10);
                }
                break;
            }
        }
    }

    /**
     * Dispatches on subtype to the four soldier kinds; other subtypes only have action set.
     */
    private void enterSoldier()
    {
        switch (subtype)
        {
            case 0:
            {
                enterRunner();
                break;
            }
            case 1:
            {
                enterGunner();
                break;
            }
            case 0x2:
            {
                enterRusher();
                break;
            }
            case 3:
            {
                enterGrenadier();
                break;
            }
        }
    }

    /**
     * The same dispatch for the per-tick behaviour. Other subtypes do nothing here, though update
     * still moves them by velX and velY.
     */
    private void updateSoldier()
    {
        switch (subtype)
        {
            case 0:
            {
                updateRunner();
                break;
            }
            case 1:
            {
                updateGunner();
                break;
            }
            case 2:
            {
                updateRusher();
                break;
            }
            case 3:
            {
                updateGrenadier();
                break;
            }
        }
    }

    /**
     * Spawns an effect actor of type id showing animation frame at this actor's x, mirrored like
     * this actor. It is linked before the child if there is one, otherwise before this actor. It
     * needs a sprite for id.
     */
    private void spawnEffect(int id, int frame)
    {
        Actor actor = new Actor(id);
        actor.animation.setAnimation(frame);
        int y = (posY >> 8);
        // Effects from type 1 appear half a sprite height above the anchor and effects from type
        // -1 half a height below; all others appear at the anchor.
        if (type == 1)
        {
            y -= (animation.height >> 1);
        }
        else if (type == -1)
        {
            y += (animation.height >> 1);
        }
        actor.setPosition((posX >> 8), y);
        actor.flags |= (flags & 0x1);
        if (child != null)
        {
            child.insertBefore(actor);
        }
        else
        {
            insertBefore(actor);   
        }
    }

    /**
     * Explosion tick for types 10, 11 and 19. The actor goes away when its animation ends; while
     * it plays, types 10 and 19 hit each overlapping actor for 4 every tick.
     */
    private void updateExplosion()
    {
        if (animation.update())
        {
            unlink();
            return;
        }
        if (type == 11)
        {
            // NOTE: do not collide with other actors.
            return;
        }
        // Walks the list backwards from actorList.prev until it returns to actorList. Shots,
        // explosions and air strikes are skipped. takeDamage ignores actors in states 2 and 3, so
        // a cover with life 5 drops to 1 and is hit again only after its 10-update hurt state, if
        // the blast is still playing.
        for (Actor actor = GameScene.actorList.prev; actor != GameScene.actorList; actor = actor.prev)
        {
            if (actor != this)
            {
                switch (actor.type)
                {
                    case 9:
                    case 10:
                    case 18:
                    case 19:
                    {
                        continue;
                    }
                }
                if (collidesWith(actor))
                {
                    // An obstacle hit here may unlink itself. The loop still continues through its
                    // prev, which unlink leaves in place.
                    actor.takeDamage(4);
                }
            }
        }
    }

    /**
     * Shots only play their animation once and are then unlinked.
     */
    private void updateShot()
    {
        if (animation.update())
        {
            unlink();
        }
    }

    /**
     * Grenade states: -1 launch, 0 flying through timed stages, 3 exploding. Subtype 1 starts at
     * animation 3 and rises at 1024 (4 pixels per tick); others start at 0 and rise at 512. Flag
     * 0x400 stops update from removing it when it leaves the screen.
     */
    private void enterGrenade()
    {
        switch (action)
        {
            case -1:
            {
                if (subtype == 1)
                {
                    animation.setAnimation(3);
                    velY = -1024;
                }
                else
                {
                    animation.setAnimation(0);
                    velY = -512;
                }
                flags |= 0x400;
                // action is set by hand because the fall-through skips setState.
                action = 0;
                // NOTE: fall through to state 0.
            }
            case 0:
            {
                // Each stage runs on a fresh timer of 12.
                timer = 12;
                break;
            }
            case 3:
            {
                // The explosion is linked before the grenade unlinks itself.
                spawnEffect(10, 0);
                unlink();
            }
        }
    }

    /**
     * Grenade tick. Subtype 0 explodes when shot. Otherwise it steps its animation from 0 up to 3
     * every 13 updates, and when stage 3 runs out it hits the player for 25 and vanishes, 52
     * updates after launch. Gravity adds 32 per tick, so a launch speed of -512 turns downward
     * after 16 ticks.
     */
    private void updateGrenade()
    {
        animation.update();
        switch (action)
        {
            case 0:
            {
                if (subtype == 0)
                {
                    if (GameCanvas.levelScene.isShot(this))
                    {
                        setState(3);
                    }
                    else
                    {
                        if (timer-- == 0)
                        {
                            if (animation.animationId != 3)
                            {
                                animation.setAnimation(animation.animationId + 1);
                                // setState(0) only resets the timer to 12 for the next stage.
                                setState(0);
                            }
                            else
                            {
                                GameCanvas.levelScene.hitPlayer(25);
                                unlink();
                            }
                        }
                    }
                    velY += 32;
                }
                else
                {
                    // Subtype 1 counts its animation down from 3 to 0 instead and falls twice as
                    // fast. It explodes once it is moving down and its pixel y reaches target.
                    if (timer-- == 0)
                    {
                        // NOTE: step back one animation until the first one is reached.
                        if (animation.animationId != 0)
                        {
                            animation.setAnimation(animation.animationId - 1);
                            setState(0);
                        }
                        else
                        {
                            GameCanvas.levelScene.hitPlayer(25);
                            unlink();
                        }
                    }
                    velY += 64;
                    if (velY > 0)
                    {
                        if ((posY >> 8) >= target)
                        {
                            setState(3);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Cover tick. Each shot costs one life point, and the hurt state uses a pre-decrement, so
     * timer 10 lasts 10 updates counting the one the hit landed in.
     */
    private void updateCover()
    {
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        boolean animFinished = animation.update();
        switch (action)
        {
            case 2:
            {
                if (--timer == 0)
                {
                    setState(0);
                }
                break;
            }
            case 3:
            {
                if (animFinished)
                {
                    // Gives 30 points when the cover is flagged 0x200.
                    remove(30);
                }
                break;
            }
        }
    }

    /**
     * Cover states: -1 setup, 0 intact, 2 hurt, 3 destroyed. Animations come in banks of three per
     * subtype, so subtype 2 uses animations 6, 7 and 8.
     */
    private void enterCover()
    {
        switch (action)
        {
            case -1:
            {
                // Create the attached actor.
                if (type == -3)
                {
                    // Type -3 links its soldier before itself and the other cover type links it
                    // after. The soldier gets subtype 1, an owner link and the cover's anchor as
                    // its position.
                    child = new Actor(-2);
                    insertBefore(child);
                }
                else
                {
                    child = new Actor(-7);
                    insertAfter(child);
                }
                child.subtype = 1;
                child.owner = this;
                child.setPosition(posX >> 8, posY >> 8);
                child.setState(-1);
                // Five single hits destroy the cover.
                life = 5;
                action = 0;
                // NOTE: fall through to state 0.
            }
            case 0:
            {
                animation.setAnimation(subtype * 3 + 0);
                break;
            }
            case 2:
            {
                animation.setAnimation(subtype * 3 + 1);
                timer = 10;
                break;
            }
            case 3:
            {
                // The effect is linked before the child because child is still set here; the child
                // then enters its own state 3.
                spawnEffect(10, 3);
                animation.setAnimation(subtype * 3 + 2);
                if (child != null)
                {
                    child.setState(3);
                }
                break;
            }
        }
    }

    /**
     * Truck states: -1 setup, 4 driving, 0 parked, 2 hurt, 3 destroyed.
     */
    private void enterTruck()
    {
        switch (action)
        {
            case -1:
            {
                // Check if the actor is mirrored.
                if ((flags & 0x1) == 0)
                {
                    // Drives at 1024, four pixels per tick, in the facing direction.
                    velX = 1024;
                }
                else
                {
                    velX = -1024;
                }
                // Sets life 50, no soldier slots taken and 10 soldiers to spawn. timer 0 makes the
                // first soldier appear as soon as the truck stops.
                life = 50;
                bits = 0;
                count = 10;
                timer = 0;
                action = 4;
                // NOTE: fall through to state 4.
            }
            case 4:
            {
                animation.setAnimation(2);
                break;
            }
            case 0:
            {
                animation.setAnimation(0);
                break;
            }
            case 2:
            {
                // The hurt animation depends on whether the truck is still driving.
                if (velX == 0)
                {
                    animation.setAnimation(1);
                }
                else
                {
                    animation.setAnimation(3);
                }
                break;
            }
            case 3:
            {
                animation.setAnimation(1);
                spawnEffect(10, 2);
                // updateTruck removes the truck after 20 updates.
                timer = 20;
                break;
            }
        }
    }

    /**
     * Truck tick: stop at target and drop soldiers, then handle hits and states.
     */
    private void updateTruck()
    {
        // Unlike runners, the truck tests its current position, so it can step past target once
        // and is then pulled back by the snap below.
        boolean hitEdge = false;
        // Check if the actor has reached its target position.
        if ((flags & 0x1) == 0)
        {
            // NOTE: moving right.
            if (((posX >> 8) - GameCanvas.levelScene.viewX) >= target)
            {
                hitEdge = true;
            }
        }
        else
        {
            // NOTE: moving left.
            if (((posX >> 8) - GameCanvas.levelScene.viewX) <= target)
            {
                hitEdge = true;
            }
        }
        if (hitEdge)
        {
            // NOTE: stop moving.
            velX = 0;
            // Snaps to the exact target in level pixels (viewX + target) and holds there every
            // tick while stopped.
            posX = (GameCanvas.levelScene.viewX + target) << 8;
            if (timer == 0)
            {
                // Spawns into the first free slot, bit 1 before bit 2. With both slots taken
                // nothing spawns, but the timer still resets.
                if (count > 0)
                {
                    int bit = 0;
                    if ((bits & 1) == 0)
                    {
                        bit = 1;
                    }
                    else if ((bits & 2) == 0)
                    {
                        bit = 2;
                    }
                    if (bit != 0)
                    {
                        Actor actor = new Actor(6);
                        actor.setPosition(posX >> 8, posY >> 8);
                        // The slot 1 runner walks left to screenWidth - 30 and the slot 2 runner
                        // to screenWidth - 50, so the two stand 20 pixels apart.
                        actor.target = (GameCanvas.screenWidth - 30) - ((bit - 1) * 20);
                        actor.flags |= 1;
                        actor.owner = this;
                        actor.bits = bit;
                        // Type 6 with the default subtype 0 runs the runner behaviour; its owner
                        // and bits let it free the slot when it dies.
                        actor.setState(-1);
                        insertAfter(actor);
                        bits |= bit;
                        count--;
                    }
                }
                // Spawn attempts come every 31 updates while the truck is stopped.
                timer = 30;
            }
            else if (action != 3)
            {
                // State 3 uses the same timer for its own countdown, so the timer is not counted
                // down here in that state.
                timer--;
            }
        }
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        boolean animFinished = animation.update();
        switch (action)
        {
            case 2:
            {
                // After the hurt animation, the truck returns to parked or driving depending on
                // velX.
                if (animFinished)
                {
                    // Check if the actor is not moving horizontally.
                    if (velX == 0)
                    {
                        setState(0);
                    }
                    else
                    {
                        setState(4);
                    }
                }
                break;
            }
            case 3:
            {
                timer--;
                if (timer == 0)
                {
                    // The score grows with the soldiers not yet spawned: after 4 spawns count is
                    // 6, giving 30 + 60 = 90 points.
                    remove(30 + (count * 10));
                }
                break;
            }
            case 4:
            {
                // Driving ends in the parked animation once the target is reached.
                if (hitEdge)
                {
                    setState(0);
                }
                break;
            }
        }
    }

    /**
     * Helicopter states: -1 flying in, 0 waiting, 1 attacking, 2 hurt, 3 destroyed.
     */
    private void enterHelicopter()
    {
        switch (action)
        {
            case -1:
            {
                life = 5;
                animation.setAnimation(0);
                break;
            }
            case 0:
            {
                animation.setAnimation(0);
                timer = 30;
                break;
            }
            case 1:
            {
                animation.setAnimation(1);
                // timer 0 makes the first attack fire on the next update.
                timer = 0;
                break;
            }
            case 2:
            {
                animation.setAnimation(2);
                timer = 10;
                break;
            }
            case 3:
            {
                // A type 11 explosion only animates and does not damage, and the helicopter is
                // removed at once for 30 points.
                spawnEffect(11, 0);
                remove(30);
                break;
            }
        }
    }

    private void updateHelicopter()
    {
        // velX is rewritten every tick to 256, one pixel, in the facing direction, whatever the
        // state.
        if ((flags & 0x1) == 0)
        {
            velX = 256;
        }
        else
        {
            velX = -256;
        }
        boolean hitEdge = false;
        // Check if the next step reaches the target position.
        if ((flags & 0x1) == 0)
        {
            // NOTE: moving right.
            if ((((posX + velX) >> 8) - GameCanvas.levelScene.viewX) >= target)
            {
                hitEdge = true;
            }
        }
        else
        {
            // NOTE: moving left.
            if ((((posX + velX) >> 8) - GameCanvas.levelScene.viewX) <= target)
            {
                hitEdge = true;
            }
        }
        // At or past the target, the position snaps to it before update adds velX again.
        if (hitEdge)
        {
            // NOTE: snap to the target position.
            posX = (GameCanvas.levelScene.viewX + target) << 8;
        }
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        animation.update();
        switch (action)
        {
            case -1:
            {
                if (hitEdge)
                {
                    setState(0);
                }
                break;
            }
            case 0:
            {
                // Pre-decrement, so timer 30 gives 30 updates of waiting.
                timer--;
                if (timer == 0)
                {
                    setState(1);
                }
                break;
            }
            case 1:
            {
                // Hits the player for 10 at once and then every 21 updates, since timer 20 is
                // counted down to 0 before the next hit.
                if (timer == 0)
                {
                    GameCanvas.levelScene.hitPlayer(10);
                    timer = 20;
                }
                else
                {
                    timer--;
                }
                break;
            }
            case 2:
            {
                timer--;
                if (timer == 0)
                {
                    // After 10 hurt updates, it waits again when at its target or resumes flying
                    // in.
                    if (hitEdge)
                    {
                        setState(0);
                    }
                    else
                    {
                        // NOTE: move again.
                        setState(-1);
                    }
                }
                break;
            }
        }
    }

    /**
     * Missile states: -1 launch animation, 0 flying through timed stages, 3 exploding. Flag 0x400
     * keeps it alive off screen, and its type 11 explosion does not damage other actors.
     */
    private void enterMissile()
    {
        switch (action)
        {
            case -1:
                flags |= 0x400;
                animation.setAnimation(4);
                break;
            case 0:
                timer = 12;
                break;
            case 3:
                spawnEffect(11, 0);
                unlink();
                break;
        }
    }

    private void updateMissile()
    {
        boolean animFinished = animation.update();
        switch (action)
        {
            case -1:
            {
                if (animFinished)
                {
                    // When the launch animation ends, the missile rises at 512 and starts stage
                    // animation 0.
                    velY = -512;
                    animation.setAnimation(0);
                    setState(0);
                }
                break;
            }
            case 0:
            {
                // The timer is tested before it is decremented, so each stage lasts 13 updates.
                // After stages 0 to 3 it waits until it is fully off screen, then hits the player
                // for 25 and vanishes.
                if (GameCanvas.levelScene.isShot(this))
                {
                    setState(3);
                }
                else if (timer == 0)
                {
                    if (animation.animationId != 3)
                    {
                        // NOTE: go to the next animation.
                        animation.setAnimation(animation.animationId + 1);
                        setState(0);
                    }
                    else if (!isOnScreen())
                    {
                        GameCanvas.levelScene.hitPlayer(25);
                        unlink();
                    }
                }
                else
                {
                    timer--;
                }
                // Gravity adds 32 per tick, capped at 768 (three pixels per tick downward).
                velY += 32;
                if (velY > 768)
                {
                    velY = 768;
                }
                break;
            }
        }
    }

    /**
     * Air strike: after its own animation, it hides itself and lays a row of type 19 clouds across
     * the screen at height target, one every 2 updates.
     */
    private void enterAirStrike()
    {
        switch (action)
        {
            case -1:
                animation.setAnimation(0);
                // bits is the x offset of the next cloud from the view's left edge, starting at
                // 40.
                bits = 40;
                break;
            case 0:
                // Flag 0x8 stops render from drawing the air strike actor itself.
                flags |= 0x8;
                timer = 2;
                Actor clouds = new Actor(19);
                clouds.animation.setAnimation(0);
                clouds.setPosition(GameCanvas.levelScene.viewX + bits, target);
                // Clouds run updateExplosion, so they damage overlapping actors until their
                // animation ends.
                insertBefore(clouds);
                break;
        }
    }

    private void updateAirStrike()
    {
        switch (action)
        {
            case -1:
            {
                if (animation.update())
                {
                    setState(0);
                }
                break;
            }
            case 0:
            {
                // Every 2 updates the offset grows by 40. With a screen width of 176, clouds land
                // at 40, 80, 120 and 160, and then an offset of 200 ends the strike.
                if (--timer == 0)
                {
                    bits += 40;
                    if (bits < GameCanvas.screenWidth)
                    {
                        setState(0);
                    }
                    else
                    {
                        unlink();
                    }
                }
                break;
            }
        }
    }

    /**
     * Obstacle states: -1 setup with two life points, 0 intact (animation subtype * 2), 2 hurt
     * (subtype * 2 + 1) for 8 updates, 3 destroyed.
     */
    private void enterObstacle()
    {
        switch (action)
        {
            case -1:
            {
                life = 2;
                action = 0;
                // NOTE: fall through to state 0.
            }
            case 0:
            {
                animation.setAnimation(subtype << 1);
                break;
            }
            case 2:
            {
                animation.setAnimation((subtype << 1) + 1);
                timer = 8;
                break;
            }
            case 3:
            {
                // spawnEffect puts the type 10 explosion half a sprite height above the anchor for
                // this type; the obstacle then unlinks itself without score.
                spawnEffect(10, 0);
                unlink();
                break;
            }
        }
    }

    /**
     * Obstacle tick. Each shot costs one life point, and the hurt state counts down with a
     * pre-decrement.
     */
    private void updateObstacle()
    {
        if (GameCanvas.levelScene.isShot(this))
        {
            takeDamage(1);
        }
        animation.update();
        switch (action)
        {
            case 2:
            {
                // Decrement the hurt timer.
                if (--timer == 0)
                {
                    setState(0);
                }
                break;
            }
        }
    }

    /**
     * Boss states: 5 approach, 4 arrive, 0 aim, 1 fire, 6 retreat, 2 hurt, 3 destroyed.
     */
    private void enterBoss()
    {
        // looping is cleared on every state change, and only state 6 sets it again.
        animation.looping = false;
        switch (action)
        {
            case -1:
            {
                flags |= 0x400;
                life = 50;
                // count 100 delays the first obstacle drop by 100 updates.
                count = 100;
                action = 5;
                // NOTE: fall through to state 5.
            }
            case 5:
            {
                animation.setAnimation(0);
                velX = 768;
                // The stop x is random around the screen middle; with screenWidth 176 it is 58
                // plus randomInt(0, 60).
                target = ((GameCanvas.screenWidth - 60) >> 1) + GameCanvas.randomInt(0, 60);
                break;
            }
            case 0:
            {
                animation.setAnimation(2);
                timer = 10;
                break;
            }
            case 1:
            {
                // Each shot uses one of the volley's missiles and launches a type 12 missile from
                // the attach point.
                bits -= 1;
                animation.setAnimation(3);
                Actor actor = new Actor(12);
                actor.setState(-1);
                actor.setPosition((posX >> 8) + animation.attachX, (posY >> 8) + animation.attachY);
                insertBefore(actor);
                break;
            }
            case 2:
            {
                velX = 0;
                animation.setAnimation(4);
                timer = 10;
                break;
            }
            case 3:
            {
                velX = 0;
                animation.setAnimation(4);
                spawnEffect(10, 2);
                timer = 20;
                break;
            }
            case 4:
            {
                animation.setAnimation(1);
                // Arrival loads a volley of three missiles.
                bits = 3;
                break;
            }
            case 6:
            {
                animation.looping = true;
                animation.setAnimation(2);
                timer = 30;
                break;
            }
        }
    }

    /**
     * Boss tick: periodic obstacle drops, hit check and braking, then the state logic.
     */
    private void updateBoss()
    {
        if (--count == 0)
        {
            final int ITEM_WING = 1;
            Actor wing = new Actor(1);
            wing.subtype = ITEM_WING;
            wing.setState(-1);
            // Drops an obstacle of subtype 1 just past the right screen edge, 10 pixels below the
            // boss anchor, then waits 400 updates before the next drop.
            wing.setPosition(GameCanvas.levelScene.viewX + GameCanvas.screenWidth + wing.animation.width, (posY >> 8) + 10);
            insertBefore(wing);
            count = 400;
        }
        GameCanvas.levelScene.isShot(this);
        boolean animFinished = animation.update();
        // While arriving or aiming, the boss brakes by 64 per tick down to a floor of 128; from
        // 768 that takes 10 updates.
        if ((action == 4) || (action == 0))
        {
            if (velX > 128)
            {
                velX -= 64;
            }
            else
            {
                velX = 128;
            }
        }
        switch (action)
        {
            case 0:
            {
                if (--timer == 0)
                {
                    setState(1);
                }
                break;
            }
            case 1:
            {
                if (animFinished)
                {
                    // Three shots from state 4 empty the volley, after which the boss retreats.
                    if (bits == 0)
                    {
                        setState(6);
                    }
                    else
                    {
                        setState(0);
                    }
                }
                break;
            }
            case 2:
            {
                if (--timer == 0)
                {
                    // After being hurt, the boss retreats as well.
                    setState(6);
                }
                break;
            }
            case 3:
            {
                if (--timer == 0)
                {
                    // Gives 600 points when the boss is flagged 0x200.
                    remove(600);
                }
                break;
            }
            case 4:
            {
                if (animFinished)
                {
                    setState(0);
                }
                break;
            }
            case 5:
            {
                // Checks the next position, as runners do, since velX is added after this.
                if ((((posX + velX) >> 8) - GameCanvas.levelScene.viewX) >= target)
                {
                    setState(4);
                }
                break;
            }
            case 6:
            {
                // While visible, velX keeps falling by 64 per tick, so the boss turns back. Once
                // it is off screen it moves at 128 and returns to state 5 after 30 updates.
                if (isOnScreen())
                {
                    // NOTE: slow down.
                    velX -= 64;
                }
                else
                {
                    velX = 128;
                    if (--timer == 0)
                    {
                        setState(5);
                    }
                }
                break;
            }
        }
    }
}
