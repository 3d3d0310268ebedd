package com.lormelix.jewelsfreenew;

/**
 * A jewel, coin or effect. The 64 grid cells stay in place and only their jewel data moves
 * between them; the pool sprites fly freely and report through update when they are done.
 */
final class GemSprite
{
    int kind, state, frame, timer, explodeTimer, index, phase, counter, id, delay, anim, anim2;
    boolean inMatch, powered, destroy, matched;
    double x, y, offsetX, offsetY, targetX, targetY, velocityX, velocityY, angle;
    float alpha;
    GemSprite target, next;
    JewelsGame owner;

    GemSprite(JewelsGame owner)
    {
        this.owner = owner;
        explodeTimer = -1;
        alpha = 1f;
    }

    void setKind(int kind, int delay)
    {
        this.kind = kind;
        this.delay = delay;
        powered = false;
        destroy = false;
        matched = false;
        inMatch = false;
        frame = 0;
        velocityX = 0.0;
        velocityY = 0.0;
    }

    /**
     * Moves the jewel 40 pixels toward its partner in 8 ticks; index keeps the direction, so
     * that setting state 2 again replays the move.
     */
    void startSwap(int direction)
    {
        index = direction;
        counter = 0;
        offsetX = 0.0;
        offsetY = 0.0;
        state = 2;
    }

    /**
     * Exchanges the jewel data of two cells. The position, the swap direction and explodeTimer stay
     * with the cell.
     */
    void copyFrom(GemSprite other)
    {
        int i = kind;
        kind = other.kind;
        other.kind = i;
        i = frame;
        frame = other.frame;
        other.frame = i;
        i = timer;
        timer = other.timer;
        other.timer = i;
        i = anim;
        anim = other.anim;
        other.anim = i;
        i = anim2;
        anim2 = other.anim2;
        other.anim2 = i;
        boolean b = powered;
        powered = other.powered;
        other.powered = b;
        b = destroy;
        destroy = other.destroy;
        other.destroy = b;
        b = matched;
        matched = other.matched;
        other.matched = b;
        b = inMatch;
        inMatch = other.inMatch;
        other.inMatch = b;
        double d = offsetX;
        offsetX = other.offsetX;
        other.offsetX = d;
        d = offsetY;
        offsetY = other.offsetY;
        other.offsetY = d;
        d = velocityX;
        velocityX = other.velocityX;
        other.velocityX = d;
        d = velocityY;
        velocityY = other.velocityY;
        other.velocityY = d;
    }

    /**
     * Places a sparkle at a random spot of its target after a random pause, during which it is
     * hidden.
     */
    void reset()
    {
        counter = -1 - owner.nextRandom() % 24;
        frame = 0;
        offsetX = owner.nextRandom() % 29 - 14;
        offsetY = owner.nextRandom() % 29 - 14;
    }

    /**
     * One tick. Returns true when a pool sprite is done; grid cells always return false.
     */
    boolean update()
    {
        if (kind == 12)
        {
            // the bonus sprite drifts in from the left for 96 ticks, frames 0 to 23
            timer++;
            frame = timer / 4;
            x += 1.5;
            return timer == 96;
        }
        if (kind == 13)
        {
            // frames 0 to 13, two ticks each, then the sparkle starts again elsewhere
            counter++;
            if (counter >= 0)
            {
                frame = counter / 2;
                if (frame > 13)
                {
                    reset();
                }
            }
            if (state == 3)
            {
                // the special jewel is used: the sparkle fades where it is
                alpha -= 0.05f;
                return alpha <= 0f;
            }
            x = target.x + target.offsetX + offsetX;
            y = target.y + target.offsetY + offsetY;
            return false;
        }
        switch (state)
        {
            case 1:
                if (delay > 0)
                {
                    delay--;
                    break;
                }
                velocityY += 0.5;
                offsetY += velocityY;
                if (offsetY >= 0.0)
                {
                    offsetY = 0.0;
                    velocityY = 0.0;
                    state = 0;
                }
                break;
            case 2:
            {
                counter++;
                int step = 5 * counter * (index < 2 ? -1 : 1);
                if ((index & 1) == 0)
                {
                    offsetY = step;
                }
                else
                {
                    offsetX = step;
                }
                if (counter == 8)
                {
                    counter = 0;
                    offsetX = 0.0;
                    offsetY = 0.0;
                    state = 0;
                }
                break;
            }
            case 9:
                // After its delay the jewel bursts from its cell (delay -1 marks the start), is
                // thrown up and falls off the bottom of the screen, where it stays hidden.
                if (delay > 0)
                {
                    delay--;
                    break;
                }
                if (delay == 0)
                {
                    delay = -1;
                    explodeTimer = 0;
                    velocityX = (owner.nextRandom() % 7 - 3) * 0.5;
                    velocityY = -3.0 - owner.nextRandom() % 3;
                }
                velocityY += 1.0;
                offsetX += velocityX;
                offsetY += velocityY;
                if (y + offsetY > 360.0)
                {
                    velocityX = 0.0;
                    velocityY = 0.0;
                    state = 0;
                }
                break;
            case 3:
                // a matched jewel's copy falls away, shrinking
                timer++;
                frame = timer / 6 < 4 ? timer / 6 : 4;
                velocityY += 0.4;
                y += velocityY;
                return y > 340.0;
            case 4:
                // drawn into the special jewel in 25 ticks
                timer++;
                frame = timer / 6;
                x += velocityX;
                y += velocityY;
                if (timer == 25)
                {
                    index = 1;
                    return true;
                }
                return false;
            case 5:
            case 12:
                // The distance to the task slot shrinks by 15% a tick; the jewel shrinks to the
                // task icon (frame 2) and arrives after 30 ticks. Without its round (state 12)
                // it fades on the way.
                counter++;
                frame = counter / 8 < 2 ? counter / 8 : 2;
                offsetX *= 0.85;
                offsetY *= 0.85;
                x = targetX + offsetX;
                y = targetY + offsetY;
                if (state == 12)
                {
                    alpha -= 0.05f;
                    return alpha <= 0f;
                }
                if (counter == 30)
                {
                    offsetX = 0.0;
                    offsetY = 0.0;
                    x = targetX;
                    y = targetY;
                    return true;
                }
                return false;
            case 6:
            {
                // a coin speeds along angle to its top cell
                timer++;
                frame = timer / 2 % 8;
                double speed = Math.sqrt(velocityX * velocityX + velocityY * velocityY) + 0.4;
                velocityX = Math.sin(angle) * speed;
                velocityY = Math.cos(angle) * speed;
                double dx = targetX - x;
                double dy = targetY - y;
                if (dx * dx + dy * dy <= speed * speed)
                {
                    x = targetX;
                    y = targetY;
                    return true;
                }
                x += velocityX;
                y += velocityY;
                return false;
            }
            case 7:
            {
                // A coin leaves the board: in 20 ticks from its cell (offsetX, offsetY) up to
                // targetX, targetY, then as state 8 in 48 ticks into its slot.
                counter++;
                frame = counter / 2 % 8;
                double t = counter / 20.0;
                t = t * (2.0 - t);
                x = offsetX + (targetX - offsetX) * t;
                y = offsetY + (targetY - offsetY) * t;
                if (counter == 20)
                {
                    counter = 0;
                    frame = 0;
                    offsetX = 0.0;
                    offsetY = 0.0;
                    state = 8;
                }
                return false;
            }
            case 8:
            {
                counter++;
                frame = counter / 2;
                double t = counter / 48.0;
                t = t * t * (3.0 - 2.0 * t);
                int[] slots = owner.slotPositions[owner.level];
                x = targetX + (slots[2 * index] - targetX) * t;
                y = targetY + (slots[2 * index + 1] - targetY) * t;
                return counter == 48;
            }
            default:
                break;
        }
        // grid cells: coins turn (frames 0 to 50), special jewels glitter (366 to 373), power
        // jewels glow
        timer++;
        if (kind == 7)
        {
            frame = timer / 2 % 51;
        }
        else if (kind == 8)
        {
            if (timer == 748)
            {
                timer = 732;
            }
            frame = timer / 2;
        }
        if (powered)
        {
            anim = (anim + 1) % 78;
            anim2 = (anim2 + 1) % 76;
        }
        return false;
    }
}
