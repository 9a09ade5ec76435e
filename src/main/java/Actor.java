/**
 * Animated sprite whose constructor picks size, sheet offsets and drift from a numeric type, and
 * whose update() counts frames down and moves it by dx and dy. Types 6, 2 and 3 set their own
 * offsets but are then folded into types 0, 1 and 1, so update() only checks types 0, 1, 4 and 5
 * for finishing. Any other type keeps the 3-frame reload and 16-pixel frame step and never
 * finishes.
 */
public final class Actor {

  public int x;                          // level-position
  public int y;

  public int dx;                         // movement per update
  public int dy;

  public int width;                      // width and height
  public int height;

  public byte frameCounter;
  public byte frameReload;
  public byte frameX;
  public byte frameStep;
  public int frameY;
  public boolean finished;
  public int type;

  public Actor(int x,int y,byte type) {
    this.x=x;
    this.y=y;
    width=16;
    height=16;
    this.type=type;
    dx=0;
    dy=0;
    frameReload=3;
    frameCounter=3;
    frameStep=16;
    switch(this.type) {
      case 0:
        frameCounter=64;
        frameX=0;
        frameStep=0;
        frameY=0;
        width=80;
        height=16;
      break;
      case 6:
        frameCounter=64;
        frameX=0;
        frameStep=0;
        frameY=56;
        width=68;
        height=16;
        this.type=0;
      break;
      case 4:
        frameCounter=10;
        frameX=0;
        frameStep=0;
        frameY=40;
        width=55;
        height=16;
      break;
      case 5:
        frameCounter=32;
        frameX=55;
        frameStep=0;
        frameY=40;
        width=31;
        height=16;
      break;
      case 1:
        frameCounter=14;
        frameX=0;
        frameY=16;
        frameStep=0;
        dy=-1;
        width=24;
        height=24;
      break;
      case 2:
        frameCounter=14;
        frameX=24;
        frameY=16;
        frameStep=0;
        dy=-1;
        width=24;
        height=24;
        this.type=1;
      break;
      case 3:
        frameCounter=14;
        frameX=48;
        frameY=16;
        frameStep=0;
        dy=+1;
        width=24;
        height=24;
        this.type=1;
      break;
    }
    finished=false;
  }

  public final boolean update() {
    // frameCounter starts at the type's lifetime. For example, a type 1 actor with dy=-1 finishes
    // after 14 updates, having risen 14 pixels. On reaching zero the counter reloads from
    // frameReload.
    frameCounter--;
    if(frameCounter==0) {
      frameCounter=frameReload;
      frameX+=frameStep;
      switch(type) {
        case 0:
          finished=true;
        break;
        case 1:
          finished=true;
        break;
        case 4:
          finished=true;
        break;
        case 5:
          finished=true;
        break;
      } 
    }
    x+=dx;
    y+=dy;
    // Always returns true, so callers learn of expiry only through finished.
    return true;
  }

}
