/**
 * One slot of an actor pool. x and y are the centre; width x height at (srcX, srcY) is the cut of
 * images[image] to draw, and image -1 hides it.
 */
class Actor {
   boolean free = true;
   int type;
   int serial;
   short eventId;
   short state;
   short x;
   short y;
   short dx;
   short dy;
   short offsetX;
   short offsetY;
   short maxDx;
   short maxDy;
   short targetDx;
   short distance;
   short image;
   short frame;
   short frameCount;
   short srcX;
   short srcY;
   short width;
   short height;
   short halfWidth;
   short halfHeight;
   short depth;
   byte slot;
   byte dir;
   byte variant;
   short health;
   short armor;
   short maxArmor;
   short points;
   short timer;
   short counter;
   short grace;
   short fireDelay;
   short fireTime;
   short pauseTime;
   short stepDelay;
   short turnDelay;
   short turnStep;
   boolean turnEnabled;
   boolean turnOnce;
   boolean hittable;
   boolean explodes;
   boolean offscreenKill;
   boolean dieOnContact;
   boolean homing;
   boolean reversed;
   boolean looping;
   int velX;
   int velY;
   int fixedX;
   int fixedY;
   short[] data;
   Actor parent;
   Actor shadow;
   Actor[] children = new Actor[18];
   short childCount;
}
