// Stand-in for the BR class the data binding compiler generates (not served here).
package kr.co.braterex.twice;

public class BR {
    public static final int _all = 0;
    public static final int isFullSensor = 1;
    public static final int visible = 2;
}
