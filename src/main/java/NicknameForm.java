/*
 * Builds the login form: a centred icon, a hint text, a text field prefilled with the given
 * nickname, and an OK command.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class NicknameForm extends Form {

  /**
   * Static so the entered text can be read through the class after the form is gone; each new form
   * replaces it.
   */
  public static TextField nicknameField;
  public static String hintText="If you are registered at arcadenet.example enter your player-id. If not just enter your nickname.";
  private static ImageItem logo;
  private static StringItem note;
  public static final Command okCommand=new Command("Ok",Command.OK,2);

  public NicknameForm(String nickname) {
    super("ArcadeNet Network");
    try {
      note=new StringItem("(www.arcadenet.example)\n",hintText);
      logo=new ImageItem("ArcadeNet",Image.createImage("/rxicon.png"),ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_AFTER,"ArcadeNet");
      // Limited to 80 characters of any kind.
      nicknameField=new TextField("Nickname",nickname,80,TextField.ANY);
      append(logo);
      append(note);
      append(nicknameField);
      addCommand(okCommand);
    } catch(IOException ioe) {
    }
  }

}
