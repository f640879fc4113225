package com.privaria.util;

/**
 * Tells the characters that a share message may hold from those of emoji: the message editors
 * delete every character for which isEmojiCharacter is false.
 */
public class isEmojiUtil {

    /**
     * True for a character that may stay in the text; false for the halves of a surrogate pair
     * (emoji beyond the basic plane), for control characters other than tab and line breaks, and
     * for the BMP symbol and dingbat blocks that hold emoji (U+2600-U+27BF).
     */
    public static boolean isEmojiCharacter(char codePoint) {
        if (codePoint >= 0x2600 && codePoint <= 0x27BF) {
            return false;
        }
        return codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
                || (codePoint >= 0x20 && codePoint <= 0xD7FF)
                || (codePoint >= 0xE000 && codePoint <= 0xFFFD);
    }
}
