/*
 * Checks that parsePositiveFinite trims spaces, drops comma and underscore separators, applies the
 * k, M, b and T multipliers (10^3 to 10^12), and throws NumberFormatException for blank,
 * malformed, zero, negative, non-finite or null input.
 */
package com.dalmenix.godxteam.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class AmountParserTest {

    @Test
    void readsSuffixesAndSeparatorsAndRefusesEverythingElse() {
        assertEquals(2500, AmountParser.parsePositiveFinite(" 2.5k "));
        assertEquals(3_000_000, AmountParser.parsePositiveFinite("3M"));
        assertEquals(1e9, AmountParser.parsePositiveFinite("1b"));
        assertEquals(2e12, AmountParser.parsePositiveFinite("2T"));
        assertEquals(1_234_567.5, AmountParser.parsePositiveFinite("1,234_567.5"));
        assertEquals(0.01, AmountParser.parsePositiveFinite("0.01"));
        // 1e400 overflows a double to infinity, and 1e300t overflows once multiplied by 1e12, so
        // both count as not finite.
        for (String bad : List.of("", "  ", "abc", "5x", "k", "0", "0k", "-5", "-1k", "NaN", "NaNk", "Infinity", "1e400", "1e300t", "1.2.3")) {
            assertThrows(NumberFormatException.class, () -> AmountParser.parsePositiveFinite(bad), bad);
        }
        assertThrows(NumberFormatException.class, () -> AmountParser.parsePositiveFinite(null));
    }
}
