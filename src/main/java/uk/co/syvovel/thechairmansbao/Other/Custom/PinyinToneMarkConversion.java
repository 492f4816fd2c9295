/*
 * Turns numbered pinyin such as "ni3 hao3" into tone-marked pinyin, "nǐ hǎo". convertToPinyin
 * splits on spaces and hands each token to convertWord, which finds the tone digit, picks the
 * vowel to mark and has addToneMark swap that vowel for its marked form from the substitutions
 * table. No state is kept between calls.
 */
package uk.co.syvovel.thechairmansbao.Other.Custom;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PinyinToneMarkConversion {
    /**
     * Built anew on each call. Each entry pairs a base vowel with its marked forms for tones 1 to
     * 4, in that order, lower case first, then upper case.
     */
    private static ArrayList<Object[]> substitutions() {

        ArrayList<Object[]> substitutions = new ArrayList<>();

        //a ā á ǎ à
        substitutions.add(new Object[]{"a", new String[]{"ā", "á", "ǎ", "à"}});
        //ɑ ā á ǎ à
        substitutions.add(new Object[]{"ɑ", new String[]{"ā", "á", "ǎ", "à"}});
        //e ē é ě è
        substitutions.add(new Object[]{"e", new String[]{"ē", "é", "ě", "è"}});
        //i ī í ǐ ì
        substitutions.add(new Object[]{"i", new String[]{"ī", "í", "ǐ", "ì"}});
        //o ō ó ǒ ò
        substitutions.add(new Object[]{"o", new String[]{"ō", "ó", "ǒ", "ò"}});
        //u ū ú ǔ ù
        substitutions.add(new Object[]{"u", new String[]{"ū", "ú", "ǔ", "ù"}});
        //ü ǖ ǘ ǚ ǜ
        substitutions.add(new Object[]{"ü", new String[]{"ǖ", "ǘ", "ǚ", "ǜ"}});
        // v takes the same marks as ü, so "lv4" becomes "lǜ".
        substitutions.add(new Object[]{"v", new String[]{"ǖ", "ǘ", "ǚ", "ǜ"}});

        //A Ā Á Ǎ À
        substitutions.add(new Object[]{"A", new String[]{"Ā", "Á", "Ǎ", "À"}});
        //E Ē É Ě È
        substitutions.add(new Object[]{"E", new String[]{"Ē", "É", "Ě", "È"}});
        //I Ī Í Ǐ Ì
        substitutions.add(new Object[]{"I", new String[]{"Ī", "Í", "Ǐ", "Ì"}});
        //O Ō Ó Ǒ Ò
        substitutions.add(new Object[]{"O", new String[]{"Ō", "Ó", "Ǒ", "Ò"}});
        //U Ū Ú Ǔ Ù
        substitutions.add(new Object[]{"U", new String[]{"Ū", "Ú", "Ǔ", "Ù"}});
        //Ü Ǖ Ǘ Ǚ Ǜ
        substitutions.add(new Object[]{"Ü", new String[]{"Ǖ", "Ǘ", "Ǚ", "Ǜ"}});
        substitutions.add(new Object[]{"V", new String[]{"Ǖ", "Ǘ", "Ǚ", "Ǜ"}});

        return substitutions;
    }

    private static String convertWord(String word) {
        // Index of the tone digit. It stays null for a word with no digit, and that word is
        // returned unchanged.
        Integer toneRef = null;
        // Scanning backwards and overwriting each time leaves the index of the first digit in the
        // word.
        for (int i = word.length() - 1; i > -1; i--) {
            // Applied to a single character, the pattern is true only for a digit.
            if (String.valueOf(word.charAt(i)).matches(".*\\d+.*")) {
                toneRef = i;
            }
        }
        if (toneRef != null) {
            // Any digit parses here. Tones 0 and 6 to 9 get no mark in addToneMark, so their digit
            // is kept.
            Integer tone = Integer.parseInt(String.valueOf(word.charAt(toneRef)));
            // Tone 5 takes no mark; only its digit is dropped, so "ma5" becomes "ma".
            if (tone == 5) {
                StringBuilder sb = new StringBuilder(word);
                sb.deleteCharAt(toneRef);
                word = sb.toString();
            } else {
                Integer vowelReference = null;
                // Mark placement: the first a (either case), else the first e, else the o of ou,
                // else the last vowel. "hao3" marks index 1 and gives "hǎo"; "gou3" gives "gǒu".
                if (word.toLowerCase().contains("a")) {
                    vowelReference = word.toLowerCase().indexOf("a");
                } else if (word.toLowerCase().contains("e")) {
                    vowelReference = word.toLowerCase().indexOf("e");
                } else if (word.toLowerCase().contains("ou")) {
                    vowelReference = word.toLowerCase().indexOf("ou");
                } else {
                    // From the end, the first vowel hit is the last one in the word. In "gui4" the
                    // 4 is skipped and i takes the mark, giving "guì".
                    for (int i = word.length() - 1; i > -1; i--) {
                        switch (String.valueOf(word.charAt(i)).toLowerCase()) {
                            case "a":
                                vowelReference = i;
                                break;
                            case "ɑ":
                                vowelReference = i;
                                break;
                            case "e":
                                vowelReference = i;
                                break;
                            case "i":
                                vowelReference = i;
                                break;
                            case "o":
                                vowelReference = i;
                                break;
                            case "u":
                                vowelReference = i;
                                break;
                            case "ü":
                                vowelReference = i;
                                break;
                            case "v":
                                vowelReference = i;
                                break;
                        }
                        if (vowelReference != null) {
                            break;
                        }
                    }
                    // With no vowel, the word is returned as it is, digit included.
                    if (vowelReference == null) {
                        return word;
                    }
                }
                String tonedWord = addToneMark(word, vowelReference, tone);
                // The digit is removed only when a mark was placed. Deleting at toneRef relies on
                // the replacement being one character long, so positions have not shifted.
                if (!tonedWord.equals(word)) {
                    StringBuilder sb = new StringBuilder(tonedWord);
                    sb.deleteCharAt(toneRef);
                    word = sb.toString();
                }
            }
        }
        return word;
    }

    private static String addToneMark(String word, Integer vowelIndex, Integer tone) {
        String vowel = word.substring(vowelIndex, vowelIndex + 1);
        String replacement = null;
        // The arrays are indexed by tone − 1. A vowel not in the table leaves the word as it was,
        // and so does a tone outside 1 to 5.
        if (tone > 0 && tone <= 5) {
            for (Object[] replacements : substitutions()) {
                if (vowel.equals(replacements[0])) {
                    replacement = ((String[]) replacements[1])[tone - 1];
                    break;
                }
            }
        }
        if (replacement != null) {
            StringBuilder sb = new StringBuilder(word);
            sb.replace(vowelIndex, vowelIndex + 1, replacement);
            word = sb.toString();
        }
        return word;
    }

    public static String convertToPinyin(String pinyin) {
        // Splitting on single spaces gives empty tokens for runs of spaces, and these pass through
        // unchanged; split drops trailing spaces.
        List<String> words = Arrays.asList(pinyin.split(" "));
        List<String> convertedWords = new ArrayList<>();
        for (String word : words) {
            convertedWords.add(PinyinToneMarkConversion.convertWord(word));
        }
        return TextUtils.join(" ", convertedWords);
    }
}
