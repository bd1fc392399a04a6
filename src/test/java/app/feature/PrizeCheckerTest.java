/*
 * Pins down the expected behaviour of PrizeChecker: matchPrize compares an invoice number's
 * trailing digits with a space-separated list of winning numbers and returns a tier code, and
 * rankOf and labelOf turn tier codes into amounts.
 */
package app.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The prize rules a scan and the invoice list rest on. */
public class PrizeCheckerTest {

    // token 0 special, token 1 grand, then first prizes, then an extra sixth prize
    private static final String NUMBERS = "12345678 87654321 11111111 22222222 456";

    @Test
    public void matchesEachTierByTrailingDigits() {
        assertEquals("8", PrizeChecker.matchPrize(NUMBERS, "AB12345678"));
        assertEquals("7", PrizeChecker.matchPrize(NUMBERS, "AB87654321"));
        assertEquals("1", PrizeChecker.matchPrize(NUMBERS, "AB11111111"));
        // Only the last seven digits, 1111111, match the first-prize token, so the tier falls to
        // 2.
        assertEquals("2", PrizeChecker.matchPrize(NUMBERS, "AB91111111"));
        // Only the last three digits, 111, match a first-prize token, giving the lowest tier.
        assertEquals("6", PrizeChecker.matchPrize(NUMBERS, "AB99999111"));
        assertEquals("6", PrizeChecker.matchPrize(NUMBERS, "AB00000456"));
        assertEquals("0", PrizeChecker.matchPrize(NUMBERS, "AB00000000"));
        // the special and grand prizes need all eight digits
        assertEquals("0", PrizeChecker.matchPrize(NUMBERS, "AB92345678"));
    }

    @Test
    public void ranksByPrizeAmount() {
        assertEquals(10000000, PrizeChecker.rankOf("8"));
        assertEquals(2000000, PrizeChecker.rankOf("7"));
        assertEquals(200, PrizeChecker.rankOf("6"));
        assertEquals(0, PrizeChecker.rankOf("0"));
        assertEquals(0, PrizeChecker.rankOf("9"));
        // "9" ranks 0 while "13" ranks 1000000 and "1" outranks "12", so a higher code does not
        // mean a higher rank.
        assertEquals(1000000, PrizeChecker.rankOf("13"));
        assertTrue(PrizeChecker.rankOf("1") > PrizeChecker.rankOf("12"));
        assertEquals(0, PrizeChecker.rankOf("not a number"));
        assertEquals("200000", PrizeChecker.labelOf("1"));
    }
}
