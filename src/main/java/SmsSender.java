/**
 * Stand-in for the operator's SMS billing service, which is not part of this game. A purchase
 * is sent here when the player says yes on the purchase prompt; this stand-in sends nothing and
 * always answers unpaid (result 1). GameScreen.run hands the answer to GameEngine.onTurnEnd once
 * done is set.
 */
public final class SmsSender implements Runnable {
    public static boolean done;
    /** 0 paid, 1 or 2 failed. */
    public static int result;
    public static String message;

    public void run() {
        // result is set before done, which is the flag the loop waits on before reading it.
        result = 1;
        done = true;
    }
}
