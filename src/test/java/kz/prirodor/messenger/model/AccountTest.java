/*
 * Checks how Account turns typed phone numbers into bare digits and back into a display form.
 * normalizePhone keeps only digits and gives null outside 11 to 13 of them; formatPhone groups the
 * last ten digits as three, three and four after "+" and the rest.
 */
package kz.prirodor.messenger.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Jobs 2 and 4: phone numbers as registration and contact sync read and show them. */
public class AccountTest {

    @Test
    public void normalizePhoneKeepsElevenToThirteenDigits() {
        // An 11-digit number starting with 8 comes out starting with 7, while the 12-digit one
        // below keeps its 8.
        assertEquals("77011234567", Account.normalizePhone("8 (701) 123-45-67"));
        assertEquals("77011234567", Account.normalizePhone("+7 701 123 4567"));
        assertEquals("870112345678", Account.normalizePhone("870112345678"));
        assertEquals("3805012345678", Account.normalizePhone("+380 50 123 45678"));
        assertNull(Account.normalizePhone("701 123 4567"));
        assertNull(Account.normalizePhone("38050123456789"));
        assertNull(Account.normalizePhone("phone"));
    }

    @Test
    public void formatPhoneSplitsTheLastTenDigits() {
        assertEquals("+7 701 123 4567", Account.formatPhone("77011234567"));
        assertEquals("+380 501 234 5678", Account.formatPhone("3805012345678"));
        assertEquals("77011234567", Account.normalizePhone(Account.formatPhone("77011234567")));
    }
}
