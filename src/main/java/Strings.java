/**
 * Holds the game's constant data: two level-id tables, prompt and menu labels, an A to Z letter
 * table, and help, credits and story texts. The long texts mark line breaks with the two
 * characters "/n", the marker TextPager.setText splits on. Those texts break at each marker and
 * otherwise wrap by width.
 */
public final class Strings {
    /**
     * The table is jagged: row 0 holds eight ids and row 1 holds two, so the valid columns depend
     * on the row. For example, levelGroups[1][2] is out of bounds.
     */
    public static final byte[][] levelGroups = new byte[][]{{0, 1, 13, 4, 5, 6, 7, 8}, {9, 3}};
    /**
     * Five ids, at indexes 0 to 4.
     */
    public static final byte[] levelIds = new byte[]{2, 5, 6, 7, 8};
    public static final String loadingText = "Loading...";
    public static final String soundPrompt = "Do You Want Sound?";
    public static final String quitPrompt = "Quit game?";
    public static final String yesLabel = "Yes";
    public static final String noLabel = "No";
    public static final String stageSelectTitle = "stage select";
    public static final String softkeyHint = "Press Left Softkey";
    public static final String okLabel = "OK";
    public static final String cancelLabel = "CANCEL";
    /**
     * Letter i is 'A' + i, so index 0 gives 'A' and index 25 gives 'Z'.
     */
    public static final char[] alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    public static final String volumeLabel = "Volume";
    /**
     * In TextPager, a slash not followed by n or p, as in "Softkey/confirm" or "1/2", counts as
     * one ordinary 7-pixel character. Brackets fall inside the 'A' to 'z' range, so
     * "[Description]" is measured as one word.
     */
    public static final String descriptionText = "[Description]/nCrazy Diver takes you on a search for jewels and treasure in the depths of the ocean!  This captivating casual game provides hours of Fun searching for Jewels in the depth, while trying to keep lovable Crazy Diver safe!/n/n/n[Control]/nLeft Softkey/confirm-Menu/select/nRight Softkey-Back/n/n[Up]/[2]-Move Up/n[Left]/[4]-Move Left/n[Right]/[6]-Move Right/n[Down]/[8]-Move Down/nThe special item, air stick, can recover 1/2 of the air automatically when the air is used up.";
    /**
     * Holds nine "/n" markers; the two in a row produce one empty line.
     */
    public static final String creditsText = "Crazy Diver/nVersion 1.0/nCopyright:/nEXAMPLE STUDIO/n/nInformation and Support:/nEXAMPLE STUDIO/nwww.studio.example/nsupport@studio.example/n$ 2007 EXAMPLE STUDIO";
    /**
     * Twenty-two entries with no "/n" markers, so TextPager wraps them by width alone. The
     * typographic apostrophe and ellipsis fall outside its letter range and are measured as single
     * characters.
     */
    public static final String[] tutorialTexts = new String[]{"Legends say that there are mysterious treasures hidden in the deep ocean. However, nobody knows the exact location of them. It is said that all clues are buried under the ocean. Many people searched for the treasures, yet nobody came back. The adventure of our bravest piglet thus will also become a legend. His fate is in your hand.", "How strange this compass is! Find the keys for it in the ocean and you will get the detailed map of the treasure. Be careful! Especially of the SHARKS in the Southern Sea.", "How beautiful the gems are! They are part of the keys to reveal the secret of the compass. Looking for other parts of the key in the Eastern Sea!", "Well done! You've got three gems! The last gem must be in the Northern Sea! The narrow tunnel makes it very hard.", "Our bravest piglet put the keys, the four gems, into the hole on the compass. Inside the compass, there is the detailed map for the treasure\u2026", "Our bravest piglet found the treasure in legends. Although it is not as huge as it is said, the wisdom and courage accumulated during the adventure are the more precious treasure to him...", "The air is using up gradually in the water. See the air bar at the upper corner of the screen. When the air in the bar is consumed completely, the character will meet his demise. Catch the air bubbles to replenish the air.", "There are several kinds of coins in the water. You can exchange for an air bottle when the coins increase to a certain extent. When the air is used up, the air bottle can help to recover 50% automatically.", "Watch out the fish in the water. You lose air when you touch them. If you avoid all of them in the level you will get a bonus!", "Pay attention to water snakes. More air will be consumed when touch them.", "If you become entwined by the octopus, you lose money. Press the key quickly so as to get rid of them.", "If caught by the jellyfish, all the key function will be reversed for a certain time.", "Stay away from the start fish, especially when they explode.", "Swirls can drag our hero to its center.", "The current can take Crazy Diver away with them.", "Stay away from the schools of fish. The Dorado coming following can kill our hero directly.", "The mask can save the air for a certain time.", "Don\u2019t touch the object coming down from above. They consume the air.", "Dive as deep as possible in this mode!", "Collect as much treasures as possible in this mode!", "At the urgent time, one air bottle is used to save life", "Get air bottles"};
    /**
     * The '~' characters lie above 'z', so TextPager measures each one separately rather than as
     * part of the word.
     */
    public static final String goodText = "Good~~~";
    public static final String ahText = "Ah~~~";
    public static final String wowText = "Wow~~~";
}
