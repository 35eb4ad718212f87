package racer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas {
    private static int[] scaledConfig = {RaceCanvas.configValues[0] * 384};
    private static byte gameState = 0;
    public static byte gameMode = 0;
    private static Image[] images = null;
    public static KeypadLayout keypadLayout = new KeypadLayout("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static TextDrawer textDrawer;

    /*
     * Método para actualizar variables de control de tiempo.
     * Devuelve el delta del frame, limitado a 80 ms.
     */
    private static long totalTime = 0;     //tiempo acumulado
    public static long frameStartTime = 0; //instante (ms) de inicio del frame actual
 
    public final long tickFrameTime() {
        long _frameStartTime = System.currentTimeMillis();
        long deltaFrame = _frameStartTime - frameStartTime;
        frameStartTime = _frameStartTime;
        totalTime += deltaFrame;        
        // A gap over 2000 ms calls onVisibilityChange before the delta is capped.
        if (deltaFrame > 2000 && gameState == 2 && gameMode == 1) {            
            onVisibilityChange((byte) 0);
        }
        // Cap the step at 80 ms: a 250 ms stall returns 80, while totalTime still gains the full
        // 250.
        if (deltaFrame < 80) {
            return deltaFrame;
        }
        return 80;
    }
   
    public static int abs(int n) {
        return (n > 0 ? n : -n);
    }

    private static long[] sinTable = null;

  public static long cos( int angle ) {
    return sin( angle + 90 );
  }

  // angle in degrees; the table holds the first quadrant
  public static long sin( int angle ) {
    long sign = 1;
    // Folds angles from -360 up, so -30 becomes 330 and then reads sinTable[30] negated.
    angle = (angle + 360) % 360;
    if ( angle > 90 && angle <= 180 ) {
      angle = 180 - angle;
    }
    else
    if ( angle > 180 && angle <= 270 ) {
      angle -= 180;
      sign = -1;
    }
    else
    if ( angle > 270 && angle <= 360 ) {
      angle = 360 - angle;
      sign = -1;
    }
    return ( sign * sinTable[ angle ] );
  }

    
    public static TextDrawer display = null;
   private static String replace(String str, String pattern, String replace) {
    int e = 0;
    StringBuffer result = new StringBuffer();

    if(str.length()==0)
            return str;
    int len = pattern.length();
    // An empty pattern is found at index 0 every time, so without this return the loop would never
    // end.
    if (len == 0)
        return str;
    // Each match is cut off the front of str, so "aXbX" with "X" to "-" gives "a-b-".
    while ((e = str.indexOf(pattern)) != -1) {
     if(e!=0)
     {
      result.append(new StringBuffer().append(str.substring(0, e-len+pattern.length())).append(replace).toString());
      str = str.substring(e+len);
     }
     else
     {
      result.append(replace);
      str = str.substring(e+len);
     }
    }
    result.append(str);
    return result.toString();
  }

  // always splits on '^'; empty pieces become null
  public static String[] split( String str, char separator )
  {
    Vector v = new Vector();
    int ix = str.indexOf('^');
    int offset = 0;
    while ( ix >= 0 ) {
      String str1 = str.substring( offset, ix );
      if ( str1.equals( "" ) ) {
        str1 = null;
      }
      v.addElement( str1 );
      offset = ix + 1;
      ix = str.indexOf('^',offset);
    }
    // The last piece is always added, so "a^^b" gives "a", null, "b".
    String str1 = str.substring( offset, str.length() );
    if ( str1.equals( "" ) ) {
      str1 = null;
    }
    v.addElement( str1 );
    String result[] = new String[v.size()];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = (String)v.elementAt( i );
    }
    return result;
  }
  
}
