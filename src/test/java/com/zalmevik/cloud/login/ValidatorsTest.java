/*
 * Checks the three input validators on values at the edges of their length limits and character
 * sets.
 */
package com.zalmevik.cloud.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    @Test
    public void usernameRules() {
        UsernameValidator v = new UsernameValidator();
        assertTrue(v.isValid("ab_1"));
        assertTrue(v.isValid("a.b-c@d_e9"));
        assertFalse(v.isValid("abc"));               // too short
        assertFalse(v.isValid("a234567890123456789012345678901")); // 31 chars
        assertFalse(v.isValid("1abc"));              // must start with a letter
        assertFalse(v.isValid("ab1_"));              // must end with a letter or digit
        assertFalse(v.isValid("ab c1"));             // space not allowed
    }

    @Test
    public void passwordRules() {
        PasswordValidator v = new PasswordValidator();
        assertTrue(v.isValid("abc123"));
        assertTrue(v.isValid("a b!c#d$e%f^g&1"));
        assertFalse(v.isValid("abc12"));             // too short
        assertFalse(v.isValid("abcdefghij123456"));  // 16 chars
        assertFalse(v.isValid("abc123*"));           // '*' is not in the set
    }

    @Test
    public void emailRules() {
        EmailAddressValidator v = new EmailAddressValidator();
        assertTrue(v.isValid("a@b.c"));
        assertFalse(v.isValid("a@bc"));              // shorter than 5
        assertFalse(v.isValid("user.example.com"));  // no '@'
        assertFalse(v.isValid("a@@b.cd"));
        assertFalse(v.isValid("abcdefghij@abcdefghij.abcdefghijabcdefghij")); // over 40
    }
}
