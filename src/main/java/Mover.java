/**
 * Moves by speedX and speedY each tick and ping-pongs value between minValue and maxValue every
 * reloadFrames+1 ticks. The only handled type, 0, rises 4 pixels per tick. It claims the shared
 * hit slot in MainCanvas as it passes the player row, and finishes once above that row.
 */
public final class Mover {

  int x;
  int y;
  int originX;
  int dx;
  int speedX;
  int speedY;
  boolean finished;
  int width;
  int height;
  int imageIndex;
  int frameX;
  int frameY;

  byte type;
  byte reloadFrames;
  byte frameCounter;
  int value;
  int minValue;
  int maxValue;
  int step;
  int phase;
  int lane;

  public Mover(int x,int y,byte type,int lane) {
    this.type=type;
    this.lane=lane;
    imageIndex=lane;
    width=24;
    height=24;
    dx=24;
    originX=24;
    this.x=x;
    this.y=y;
    speedX=0;
    speedY=0;
    reloadFrames=3;
    frameCounter=0;
    finished=false;
    switch(this.type) {
      case 0:
        minValue=0;
        step=0;
        maxValue=0;
        speedY=-(1<<2);
        dx=24;
        originX=24;
      break;
    }
    value=minValue;
  }

  public final void tick() {
    if(frameCounter>0) frameCounter--;
    else {
      frameCounter=reloadFrames;
      value+=step;
      if(value>=maxValue) {
        step=-step;
        value=maxValue;
      }
      else if(value<=minValue) {
        step=-step;
        value=minValue;
      }
    }
    x+=speedX;
    y+=speedY;
    switch(type) {
      case 0:
        // The window is playerY-1 to playerY+5, wider than the 4-pixel step, so a mover coming
        // from below always lands in it. For example, from playerY+7 it hits at playerY+3, then
        // finishes at playerY-1. The claim only happens while hitLane is 0.
        if(y>MainCanvas.playerY-2&&y<MainCanvas.playerY+6&&MainCanvas.hitLane==0) {
          MainCanvas.hitLane=lane;
          MainCanvas.hitWindow=4;
        }
        if(y<MainCanvas.playerY) finished=true;
      break;
    }
  }

}
