/*
 * Stand-in for the Emojione library (com.emojione.Emojione), which is not served: a small
 * replacement of the one member the app calls, shortnameToUnicode, handing the work to
 * emoji-java (com.vdurmont:emoji-java).
 */
package com.emojione;

import com.vdurmont.emoji.EmojiParser;

import java.util.regex.Pattern;

public class Emojione {

    /**
     * The ascii smileys replaced when asked, each with the shortname of its emoji in emoji-java.
     */
    private static final String[][] ASCII_SHORTNAMES = {
        { ":)", ":slightly_smiling:" },
        { ":-)", ":slightly_smiling:" },
        { ";)", ":wink:" },
        { ":D", ":smiley:" },
        { ":(", ":slightly_frowning:" },
        { ":P", ":stuck_out_tongue:" },
        { ":O", ":open_mouth:" },
        { "<3", ":heart:" },
    };

    /**
     * One pattern a smiley of ASCII_SHORTNAMES, in its order, matching it where it stands as a
     * word of its own; compiled once, as the chat rows convert their text on every bind.
     */
    private static final Pattern[] ASCII_PATTERNS = new Pattern[ASCII_SHORTNAMES.length];

    static {
        for (int i = 0; i < ASCII_SHORTNAMES.length; i++) {
            ASCII_PATTERNS[i] = Pattern.compile("(?<=^|\\s)" + Pattern.quote(ASCII_SHORTNAMES[i][0]) + "(?=\\s|$)");
        }
    }

    /**
     * Replace the emoji shortnames of the text (":smile:") with their unicode characters.
     * Unknown shortnames are left as they are.
     *
     * @param text the text, may be null (then null is returned)
     * @param asciiToUnicode also replace the ascii smileys (":)") that stand as words of their own
     * @return the text with the emoji characters
     */
    public static String shortnameToUnicode(String text, boolean asciiToUnicode) {
        if (text == null) {
            return null;
        }

        if (asciiToUnicode) {
            for (int i = 0; i < ASCII_PATTERNS.length; i++) {
                text = ASCII_PATTERNS[i].matcher(text).replaceAll(ASCII_SHORTNAMES[i][1]);
            }
        }

        return EmojiParser.parseToUnicode(text);
    }
}
