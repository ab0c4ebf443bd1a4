/*
 * Stand-in for the Emojione library (com.emojione.Emojione), which is not served: a small
 * replacement of the one member the app calls, shortnameToUnicode, handing the work to
 * emoji-java (com.vdurmont:emoji-java).
 */
package com.emojione;

import com.vdurmont.emoji.EmojiParser;

public class Emojione {

    /**
     * Replace the emoji shortnames of the text (":smile:") with their unicode characters.
     * Unknown shortnames are left as they are.
     *
     * @param text the text, may be null (then null is returned)
     * @param asciiToUnicode Emojione also replaces ascii smileys (":)") when true; emoji-java has
     *            no such table, so they are left as they are
     * @return the text with the emoji characters
     */
    public static String shortnameToUnicode(String text, boolean asciiToUnicode) {
        if (text == null) {
            return null;
        }

        return EmojiParser.parseToUnicode(text);
    }
}
