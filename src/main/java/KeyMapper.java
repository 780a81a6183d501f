/**
 * Maps raw key codes onto the game's small key codes: paired codes share one result, so -1 and 50
 * both give 2, and unmatched codes pass through unchanged. The results for state -9 and for code
 * -5 depend on GameCanvas.currentState. flipDirection maps 1 to 0 and any other value to 1.
 */
public final class KeyMapper {
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    public static final int MODE_NONE = 0;
    public static final int MODE_SINGLE = 1;

    public static int mapKeyCode(int keyCode) {
        // In state -9, codes above 48 come back raw, so 50 stays 50 instead of becoming 2.
        if (GameCanvas.currentState == -9 && keyCode > 48) {
            return keyCode;
        }
        switch (keyCode) {
            case -1: 
            case 50: {
                return 2;
            }
            case -2: 
            case 56: {
                return 8;
            }
            case -3: 
            case 52: {
                return 4;
            }
            case -4: 
            case 54: {
                return 6;
            }
            case -5: {
                if (GameCanvas.currentState == -5) {
                    return 5;
                }
                return 10;
            }
            case -6: {
                return 10;
            }
            case -7: {
                return 3;
            }
            case 53: {
                return 5;
            }
        }
        return keyCode;
    }

    public static int flipDirection(int direction) {
        if (direction == 1) {
            return 0;
        }
        return 1;
    }
}
