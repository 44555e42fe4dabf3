/*
 * Turns typed amount text into a positive finite double. Commas and underscores are removed, and
 * an optional trailing magnitude letter scales the number. Any other input fails with
 * NumberFormatException.
 */
package com.dalmenix.godxteam.util;

public final class AmountParser {
    private AmountParser() {
    }

    public static double parsePositiveFinite(String input) {
        if (input == null) {
            throw new NumberFormatException("null");
        }

        // Trimming comes before the last character is read, so trailing spaces do not hide a
        // suffix; "1,500" and "1_500" both become "1500".
        String normalized = input.trim().replace(",", "").replace("_", "");
        if (normalized.isEmpty()) {
            throw new NumberFormatException("empty");
        }

        double multiplier = 1.0D;
        char suffix = Character.toUpperCase(normalized.charAt(normalized.length() - 1));
        // A trailing letter is a magnitude suffix (K, M, B, T)
        if (Character.isLetter(suffix)) {
            normalized = normalized.substring(0, normalized.length() - 1);
            multiplier = switch (suffix) {
                case 'K' -> 1_000.0D;
                case 'M' -> 1_000_000.0D;
                case 'B' -> 1_000_000_000.0D;
                case 'T' -> 1_000_000_000_000.0D;
                default -> throw new NumberFormatException("bad suffix");
            };
        }

        // Example: "2.5k" becomes "2.5" times 1000, giving 2500. A lone "k" leaves an empty
        // string, which Double.parseDouble rejects.
        double amount = Double.parseDouble(normalized) * multiplier;
        // Rejects zero, negatives, NaN and infinity, including a large number that overflows once
        // multiplied by its suffix.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            throw new NumberFormatException("amount must be finite and positive");
        }
        return amount;
    }
}
