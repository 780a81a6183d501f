/**
 * Stand-in for the premium-SMS billing client. It sends nothing and always answers unpaid:
 * GameCanvas.smsSent is never set, so it stays false and the offer comes back.
 */
public class SmsSender {
    /**
     * Sends nothing.
     */
    static void send(String number, String text) {
    }
}
