/*
 * Validation and formatting helpers over strings and chars: number formatting with a fixed dot
 * separator, UTF-8 text hashed through the byte digest, XML/HTML escaping built on one replace
 * helper, character class checks, and check-letter or check-digit tests for identifiers. The
 * methods are static and keep no state. Digest failures are logged through ResourceUtils.getLogger
 * and reported by returning null. The identifier validators report failure by returning false.
 */
package com.pelravex.utils;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.logging.Level;

public class StringUtils
{
    
    /**
     * Key constants
     */
    private static final char DOT = '.';
    private static final char UPPER_A = 'A';
    private static final char UPPER_Z = 'Z';
    private static final char LOWER_A = 'a';
    private static final char LOWER_Z = 'z';
    private static final char ZERO = '0';
    private static final char NINE = '9';
    
    private static final String DIGEST_ALGORITHM = "SHA1";
    private static final String CHARSET_NAME = "UTF-8";

    
    public static String convertDoubleToString(double number, String pattern)
    {
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        
        // Only the decimal separator is forced to '.'; the grouping separator still comes from the
        // default locale. For example, 1234.5 with pattern "0.00" gives "1234.50".
        DecimalFormatSymbols DFS = new DecimalFormatSymbols();
        DFS.setDecimalSeparator(DOT);
        
        myFormatter.setDecimalFormatSymbols(DFS);
        
        return myFormatter.format(number);        
    }
    
    public static byte[] digest(String stringToDigest)
    {
        byte[] digest = null;
        
        try{
            // The text is encoded as UTF-8 and then hashed by the byte[] overload. A null argument
            // throws inside the try, so it is logged and null is returned.
            digest = digest(stringToDigest.getBytes(CHARSET_NAME));
        }catch(Exception ex){
            ResourceUtils.getLogger().log(Level.WARNING,
                                              "Error digesting message",
                                              ex);
        }
        
        return digest;
    }
    
    public static byte[] digest(byte[] bytesToDigest)
    {
        byte[] digest = null;
        
        try{
            // If the algorithm is unavailable, the failure is logged as a WARNING and null is
            // returned, so callers must check for null.
            MessageDigest messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
            messageDigest.update(bytesToDigest);
            digest = messageDigest.digest();
        }catch(Exception ex){
            ResourceUtils.getLogger().log(Level.WARNING,
                                              "Error digesting message",
                                              ex);
        }
        
        return digest;
    }

    public static String replace(String original, String oldBit, String newBit)
    {
        return org.apache.commons.lang.StringUtils.replace( original,
                                                            oldBit,
                                                            newBit  );
    }
    
    public static String escapeHTML(String original)
    {
        original = escapeXML(original);
        
        // Newlines are replaced after escaping, so the angle brackets of the inserted "<br/>" are
        // not escaped themselves.
        original = replace( original, 
                            "\n",
                            "<br/>"  );        
        
        return original;
    }	
    
    /**
     * '&' must be replaced first, otherwise the '&' in "&lt;" and "&gt;" would be escaped again
     * into "&amp;lt;". Quotes and apostrophes pass through unchanged, and a null original gives
     * null.
     */
    public static String escapeXML(String original)
    {
        original = replace( original, 
                            "&",
                            "&amp;"  );
                    
        original = replace( original,
                            "<",
                            "&lt;"  );
        
        original = replace( original,
                            ">",
                            "&gt;"  );
        
        return original;
    }
    
    /**
     * If the list is empty, an empty string is returned
     */
    public static String getAsSeparatedString(List elements, String separator)
    {
        // Through commons-lang join, null entries become empty strings; a null list throws because
        // iterator() is called on it.
        return org.apache.commons.lang.StringUtils.join( elements.iterator(),
                                                         separator            );
    }
    
    /**
     * Helper method for retrieving the name for content disposition HTTP response header
     */
    public static String getContentDispositionHttpResponseHeaderName()
    {
        return "Content-Disposition";
    }
    
    /**
     * Helper method for retrieving the value for content disposition HTTP response header
     */
    public static String getContentDispositionHttpResponseHeaderValue(String filename)
    {
        // The filename is appended as given, without quotes or escaping.
        return new StringBuffer()
                    .append("attachment; filename=")
                    .append(filename)
                    .toString();
    }
    
    public static boolean isAlpha(char ch)
    {
        // Only the ASCII letter ranges match, so accented letters return false.
        return  (UPPER_A <= ch && ch <= UPPER_Z) ||
                (LOWER_A <= ch && ch <= LOWER_Z)     ;
    }

    public static boolean isNum(char ch)
    {
        return  (ZERO <= ch && ch <= NINE);
    }

    public static boolean isAlphaNum(char ch)
    {
        // Hyphen and underscore count as alphanumeric here, unlike in isAlpha and isNum.
        return isAlpha(ch) || isNum(ch) || (ch == '-') || (ch == '_');
    }

    public static boolean containsOnlyValidChars(String candidate, boolean acceptCapitals, String additionalChars)
    {
        if ((candidate == null) || (candidate.equals("")))
            return false;

        if (additionalChars == null)
            additionalChars = "";

        for (int i = 0; i < candidate.length(); i++) {
            char current = candidate.charAt(i);
            // Lowercase letters and digits are always accepted, capitals only when acceptCapitals
            // is set, and any char listed in additionalChars. For example, "ab_1" with false and
            // "_" gives true, while "Ab" with false gives false.
            if (((LOWER_A <= current && current <= LOWER_Z) || isNum(current))
                ||
                (acceptCapitals && (UPPER_A <= current) && (current <= UPPER_Z))
                ||
                (additionalChars.indexOf("" + current) >= 0)                        )
                continue;
            else
                return false;
        }

        return true;
    }

    public static boolean validateNIF (String nif)
    {
        try
        {
            int lastPos = nif.length()-1;
            // The last char is the letter; everything before it must parse as an int. Other
            // characters there cause a NumberFormatException, which makes the result false.
            String numberPart = nif.substring(0, lastPos);
            String letterPart = nif.substring(lastPos);
            int numberNIF = Integer.parseInt(numberPart);

            return letterPart.equalsIgnoreCase(getNIFLetter (numberNIF));
        }
        catch (NumberFormatException NFE)
        {
            return false;
        }
    }

    public static String getNIFLetter(int dni) 
    {
              String lettersNIF = "TRWAGMYFPDXBNJZSQVHLCKE";
              // The remainder picks one letter of the 23-char table: 23 gives 0 and so 'T', and 24
              // gives 1 and so 'R'.
              int modulo = dni % 23;
              return lettersNIF.substring(modulo, modulo +1);
    }

    public static boolean validateCIF(String cif)
    {
                boolean respuesta = false;

        int sumap = 0;
        int sumai = 0;
        char[] tabla = {'J', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I'};

        cif = cif.toUpperCase();

        // Any parse or index failure, such as a string shorter than nine chars, lands in the
        // Throwable catch and yields false.
        try
        {
                                 // suma de posiciones pares
            sumap = Integer.parseInt(cif.substring(2, 3)) + Integer.parseInt(cif.substring(4, 5)) +
                                Integer.parseInt(cif.substring(6, 7));

                                // suma de posiciones impares * 2
            for (int i=1; i<=8; i++, i++)                         // incrementa el contador de dos en dos
            {                                                     // multiplica por dos lo siguiente:
                // Doubled digits above 9 add their two digits, so 8 gives 16 and adds 7. For
                // "A58818501", sumap is 8+1+5=14 and sumai is 1+7+7+0=15.
                int p = 2*Integer.parseInt(cif.substring(i, i+1));
                if (p > 9)                                        // si es mayor que 9 suma las dos partes
                    sumai += ((p/10) + (p%10));                   // sino suma el resultado
                else
                     sumai += p;
            }

           // debemos comprobar si el ultimo es un numero o una letra,
           // si es una letra deber tomar el valor de la tabla
           // sino es un numero se toma el numero introducido
            int R = sumap + sumai;
            // For R=29 this gives 10-9=1; an R ending in 0 gives 10, which is mapped to 0, so dc
            // stays within 0..9.
            int dc = R % 10;
            dc = 10 - dc;
            if (dc == 10)
                    dc = 0;

            // A letter in the ninth position is compared with tabla[dc], and a digit is compared
            // with dc itself. For "A58818501", dc is 1 and the last char is '1', so the result is
            // true.
            if (Character.isLetter(cif.charAt(8)))
            {
                if (tabla[dc] == cif.charAt(8))
                    respuesta = true;
            }
            else
            {
                if (dc == Integer.parseInt(cif.substring(8, 9)))
                    respuesta = true;
            }
        }
        catch (java.lang.Throwable t)
        {
                                respuesta = false;
        }
        return(respuesta);
    }    

}
