/*
 * Copies a resource file byte by byte into memory and keeps the bytes in the static pngbuf. Every
 * instance shares that one buffer, and each construction replaces it. Any exception in the
 * constructor is swallowed, leaving pngbuf unchanged.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PngResource {

  ByteArrayOutputStream baos;
  static byte[] pngbuf;

  public PngResource(String filename) {
    try {
      baos=new ByteArrayOutputStream();
      readResource(filename,true);
      // Taken after readResource returns, so a read that fails midway still yields the bytes read
      // so far.
      pngbuf=baos.toByteArray();
      baos.close();
    } catch(Exception e) {
    }
  }

  private final void readResource(String filename,boolean paletteAttached) {
    int b,bytesBeforePalette=25;
    try {
      InputStream is=getClass().getResourceAsStream(filename);
      if(!paletteAttached) baos.write(new byte[] {(byte)137,(byte)80,(byte)78,(byte)71,(byte)13,(byte)10,(byte)26,(byte)10});
      while(0<=(b=is.read())) {
        baos.write(b);
        if(0<=bytesBeforePalette) bytesBeforePalette--;
        if(bytesBeforePalette==0&&!paletteAttached) {
          baos.write(pngbuf,0,pngbuf.length);
          paletteAttached=true;
        }
      }
      is.close();
    } catch(IOException ioe) {
      System.out.println(ioe);
    }
  }

}
