/*
 * Wraps one MMAPI Player at a time. load() replaces any previous player with a realized,
 * prefetched MIDI player (type 0, volume 50) or WAV player (type 1, volume 100) built from a
 * resource, and play, stop and close drive it. A failed load clears enabled, and nothing here sets
 * it back, so play and stop then do nothing.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

  public VolumeControl volume;

  private int volumeLevel;
  private boolean volumeLocked=false;
  private boolean enabled=true;
  private Player player;

  public SoundPlayer() {
    volumeLevel=50;
  }

  public final void load(String file,byte type) {
    if(null!=player) close();
    try {
      switch(type) {
        case 0:
          if(!volumeLocked) volumeLevel=50;
          player=Manager.createPlayer(getClass().getResourceAsStream(file),"audio/midi");
        break;
        case 1:
          if(!volumeLocked) volumeLevel=100;
          player=Manager.createPlayer(getClass().getResourceAsStream(file),"audio/x-wav");
        break;
      }
      // A type other than 0 or 1 leaves player null here, so this throws and disables sound.
      player.realize();
      player.prefetch();
      volume=(VolumeControl)((Controllable)player).getControl("VolumeControl");
    } catch(Exception e) {
      System.out.println(e);
      enabled=false;
    }
  }

  /**
   * Needs a loaded player, since player is dereferenced without a null check.
   */
  public final boolean isReady() {
    if(player.getState()==Player.PREFETCHED) return true;
    return false;
  }

  public final void play(int count) {
    if(!enabled||null==player) return;
    try {
      if(null!=volume) volume.setLevel(volumeLevel);
      // Per MMAPI, -1 loops forever and 0 is rejected.
      player.setLoopCount(count);
      player.start();
    } catch(Exception e) {
      System.out.println(e);
    } 
  }

  public final void stop() {
    if(!enabled||null==player) return;
    if(player.getState()==Player.STARTED) {
      try {
        player.stop();
      } catch(Exception e) {
        System.out.println(e);
      }
    }
  }

  public final void close() {
    if(null!=player) {
      stop();
      while(player.getState()==Player.STARTED) {
      }
      player.close();
      player=null;
    }
  }
}
