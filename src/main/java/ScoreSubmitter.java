/*
 * Sends one score to a web service in the background. Static setters store game id, client id and
 * password, and submitScore turns them and the score into a form-encoded body and a target URL.
 * start() then runs a worker thread whose run() posts that body once and stores the reply. Calling
 * start() before submitScore, or after submitScore returned early, sends nothing, because
 * sendString is null and the resulting exception just ends the thread.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter implements Runnable {

  boolean finished;

  /**
   * -99 marks an id as not yet set.
   */
  private static int gameId=-99;
  private static int sessionId=-99;
  private static int clientId=-99;
  private static String password="";
  private static String version="11";
  private static String url="http://www.arcadenet.example/";
  private static String response;
  private static Thread worker=null;
  private static String sendStringUrl;
  public static String sendString;
  private static boolean running;

  public ScoreSubmitter() {
    worker=null;
  }

  public static final void setGameId(int gid) {
    gameId=gid;
  }

  public static final void setClientId(int cid) {
    clientId=cid;
  }

  public static final void setPassword(String pw) {
    password=pw;
  }

  public final void restart() {
    finished=false;
    worker=null;
    start();
  }

  /**
   * Only one worker exists at a time. While worker is non-null, start() does nothing, which is why
   * restart() clears it first.
   */
  public final void start() {
    if(null==worker) {
      worker=new Thread(this);
      running=true;
      worker.start();
    }
  }

  public static final void submitScore(String playerId,int score,String scp) {
    if(clientId==-99) return;
    if(password=="") return;
    if(gameId==-99) return;
    StringBuffer buf;
    // For example, game 7, client 3, password pw, player bob and score 120 give
    // gid=7&cid=3&cpw=pw&pid=bob&score=120&scp=...&rxv=11.
    buf=new StringBuffer()
      .append("gid=")
      .append(gameId)
      .append("&")
      .append("cid=")
      .append(clientId)
      .append("&")
      .append("cpw=")
      .append(password);
    if(sessionId>=0) {
      buf.append("&")
       .append("sgd=")
       .append(sessionId);
    }
    buf.append("&")
      .append("pid=")
      .append(playerId)
      .append("&")
      .append("score=")
      .append(Integer.toString(score))
      .append("&scp=").append(scp)
      .append("&rxv=")
      .append(version);
    sendStringUrl=new StringBuffer()
      .append(url)
      .append("rxscadd.php").toString();
    sendString=buf.toString();
  }

  public final void run() {
    DataOutputStream dos=null;
    StringBuffer buf = new StringBuffer();
    String result="";
    HttpConnection con=null;
    DataInputStream dis=null;

    response = "";
    Thread me=Thread.currentThread();
    // The finally block always clears running, so the loop body runs once per thread whether the
    // post succeeds or fails. finished then tells a poller that the attempt is over.
    while(worker==me&&running) {
      try {
        byte[] data=sendString.getBytes();
        con=(HttpConnection)Connector.open(sendStringUrl);
        con.setRequestMethod(HttpConnection.POST);
        con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        dos=con.openDataOutputStream();
        dos.write(data);
        dos.close();
        dis=new DataInputStream(con.openInputStream());
        int chr;
        while((chr=dis.read())!=-1) buf.append((char)chr);
        response=buf.toString();
        try {
          if(response!="") {
            int rc=Integer.parseInt(response.substring(0,3));
            result=response.substring(4,response.length());
          }
        } catch(Exception e2) {
        }
      } catch(Exception e) {
        running=false;
      } finally {
        // Separate try blocks make sure that a failing close does not skip the others.
        try {
          if(con!=null) con.close();
          con=null;
        } catch(IOException e) {
        }
        try {
          if(dis!=null) dis.close();
          dis=null;
        } catch(IOException e) {
        }
        try {
          if(dos!=null) dos.close();
          dos=null;
        } catch(IOException e) {
        }
        running=false;
        finished=true;
      }
    }
  }

}
