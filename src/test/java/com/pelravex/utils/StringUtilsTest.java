/*
 * Pins the behaviour of the StringUtils helpers: number formatting, digests, replacing and
 * escaping, joining, a response header, character classes and two identifier checks.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class StringUtilsTest
{
    @Test
    public void convertDoubleToStringUsesDotWhateverTheLocale()
    {
        Locale previous = Locale.getDefault();
        // GERMANY uses a comma as its decimal separator, so a dot in the result shows that
        // formatting ignores the default locale, and 3.14159 with pattern 0.00 rounds to 3.14; the
        // finally restores the locale for other tests.
        Locale.setDefault(Locale.GERMANY);
        try{
            assertEquals("3.14", StringUtils.convertDoubleToString(3.14159, "0.00"));
        }finally{
            Locale.setDefault(previous);
        }
    }
    
    @Test
    public void digestGivesSha1OfUtf8Bytes() throws Exception
    {
        byte[] expected = Hex.decode("a9993e364706816aba3e25717850c26c9cd0d89d");
        assertArrayEquals(expected, StringUtils.digest("abc"));
        // The String and byte overloads agree on UTF-8 bytes, and a null String gives null instead
        // of throwing.
        assertArrayEquals(expected, StringUtils.digest("abc".getBytes("UTF-8")));
        assertNull(StringUtils.digest((String)null));
    }
    
    @Test
    public void replaceChangesEveryOccurrence()
    {
        assertEquals("a+b+c", StringUtils.replace("a-b-c", "-", "+"));
    }
    
    @Test
    public void escapeXMLReplacesAmpersandFirstAndEscapeHTMLBreaksLines()
    {
        // Replacing & first keeps the & of the new entities from being escaped again; otherwise <
        // would end up as &amp;lt;.
        assertEquals("&lt;&amp;&gt;", StringUtils.escapeXML("<&>"));
        // The newline becomes <br/> after escaping, so the tag itself stays unescaped.
        assertEquals("&lt;b&gt;<br/>x", StringUtils.escapeHTML("<b>\nx"));
    }
    
    @Test
    public void getAsSeparatedStringJoinsElements()
    {
        assertEquals("a, b", StringUtils.getAsSeparatedString(Arrays.asList("a", "b"), ", "));
        // An empty collection gives an empty string with no separator.
        assertEquals("", StringUtils.getAsSeparatedString(Collections.EMPTY_LIST, ", "));
    }
    
    @Test
    public void contentDispositionHeader()
    {
        assertEquals("Content-Disposition", StringUtils.getContentDispositionHttpResponseHeaderName());
        assertEquals("attachment; filename=a.pdf",
                     StringUtils.getContentDispositionHttpResponseHeaderValue("a.pdf"));
    }
    
    @Test
    public void characterChecks()
    {
        assertTrue(StringUtils.isAlpha('Z') && StringUtils.isAlpha('a'));
        // isAlpha accepts only ASCII letters, so the accented letter fails; isAlphaNum also admits
        // hyphen and underscore, but not a dot.
        assertFalse(StringUtils.isAlpha('\u00f1') || StringUtils.isAlpha('1'));
        assertTrue(StringUtils.isNum('0') && !StringUtils.isNum('a'));
        assertTrue(StringUtils.isAlphaNum('-') && StringUtils.isAlphaNum('_') && !StringUtils.isAlphaNum('.'));
        
        assertTrue(StringUtils.containsOnlyValidChars("ab1", false, null));
        assertFalse(StringUtils.containsOnlyValidChars("Ab1", false, null));
        assertTrue(StringUtils.containsOnlyValidChars("Ab1", true, null));
        // containsOnlyValidChars does not follow isAlphaNum: the hyphen fails unless it is listed
        // in the third argument, the boolean decides whether upper case is allowed, and an empty
        // string is rejected.
        assertFalse(StringUtils.containsOnlyValidChars("a-b", true, null));
        assertTrue(StringUtils.containsOnlyValidChars("a-b", false, "-"));
        assertFalse(StringUtils.containsOnlyValidChars("", true, null));
    }
    
    @Test
    public void validateNIFChecksTheLetter()
    {
        assertEquals("Z", StringUtils.getNIFLetter(12345678));
        // The letter check ignores case.
        assertTrue(StringUtils.validateNIF("12345678z"));
        assertFalse(StringUtils.validateNIF("12345678A"));
        // A non-digit in the number part fails even though the letter is right.
        assertFalse(StringUtils.validateNIF("1234567XZ"));
    }
    
    @Test
    public void validateCIFAcceptsTheControlAsDigitOrLetter()
    {
        assertTrue(StringUtils.validateCIF("B12345674"));
        // The same number passes with its control as digit 4 or letter D, in either case; other
        // controls and input that is too short fail.
        assertTrue(StringUtils.validateCIF("b1234567d"));
        assertFalse(StringUtils.validateCIF("B12345675"));
        assertFalse(StringUtils.validateCIF("B1234567E"));
        assertFalse(StringUtils.validateCIF("B1234"));
    }
}
