package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Standard base64 alphabet with '=' padding and no line breaks. Index = 6-bit value, e.g. 26 →
 * 'a', 62 → '+'.
 */
public class Base64 {
    
    static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    
    /**
     * Encodes a byte array into a string of base64 characters.
     */
    public static String encode( byte[] buffer )
    {
        int length = buffer.length;
        // The loop runs while at least 3 bytes remain. For empty input inputEnd is -3, nothing is
        // appended, and the result is "".
        int index = 0, inputEnd = length-3;
        // The capacity is only a sizing hint. Real output is 4 chars per 3 bytes, e.g. 6 bytes →
        // capacity 9, output 8 chars.
        StringBuffer out = new StringBuffer( (buffer.length * 3) / 2 );
        int b;

        while ( index <= inputEnd )
        {
            // To get each encoded character, shift each byte left within int and add the next byte,
            // then shift each out character in the right place and mask all but the right-most 6-bits.

            b = (((buffer[ index++ ] & 0xFF) << 16) );    // First byte into the packet.
            b |= ((buffer[ index++ ] & 0xFF) << 8 );      // Add in the 2nd byte
            b |= ((buffer[ index++ ] & 0xFF));            // Add in 3rd byte

            out.append( ALPHABET[ (b >> 18) & 0x3F ]);
            out.append( ALPHABET[ (b >> 12) & 0x3F ]);
            out.append( ALPHABET[ (b >>  6) & 0x3F ]);
            out.append( ALPHABET[  b        & 0x3F ]);
        }
        // If only one or two bytes left to encode.
        // index == length-2 means exactly two bytes are left, e.g. 5 bytes: the loop stops at
        // index 3 = 5-2.
        if ( index == length - 2 )
        {
            b = (((buffer[ index ] & 0xFF) << 16)); // First byte of the packet
            b |= ((buffer[ index+1 ] & 0xFF) << 8);
            // No mask needed: b holds at most 24 bits, so b >> 18 is at most 63.
            out.append( ALPHABET[ (b >> 18)        ]); // Top 6-bits
            out.append( ALPHABET[ (b >> 12) & 0x3F ]); // Next 6-bits
            out.append( ALPHABET[ (b >>  6) & 0x3F ]); // Next 6-bits

            out.append( "=" );              // Pad with one '='
        }
        else if ( index == length - 1 )
        {
            b = (((buffer[ index ] & 0xFF) << 16)); // First byte of the packet
            out.append( ALPHABET[ (b >> 18)        ]); // Top 6-bits
            out.append( ALPHABET[ (b >> 12) & 0x3F ]); // Next 6-bits

            out.append( "==" );        // Pad with two '='
        }
        return out.toString();
    }

    /**
     * Decodes a byte array from a string of base64 characters.
     */
    public static byte[] decode( String valueToDecode )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int index = 0, length = valueToDecode.length();

        // Whitespace is skipped only between 4-char blocks; inside a block it reaches decodeSextet
        // and throws. A trailing partial block runs past the end of the string and throws.
        while ( true )
        {
            // Skip whitespace and control characters before each block.
            while ( index < length  &&  valueToDecode.charAt( index ) <= ' ' )
                index += 1;
            if ( index == length )
                break;
            // Parse one block of 4 "cypher" characters to 3 raw octets.
            int value =  decodeSextet( valueToDecode.charAt( index++ )) << 18
                      |  decodeSextet( valueToDecode.charAt( index++ )) << 12
                      |  decodeSextet( valueToDecode.charAt( index++ )) << 6
                      |  decodeSextet( valueToDecode.charAt( index++ ));

            out.write( (byte) ((value >> 16) & 0xFF) );     // Transfer first octet
            // '=' decodes as 0, so the value is still complete. These checks only limit how many
            // octets are kept. Any input after a padded block is ignored.
            if ( valueToDecode.charAt( index-2 ) == '=' )   // If cypher character 3 is = sign then only 1 octet.
                break;
            out.write( (byte) ((value >> 8) & 0xFF) );      // Transfer second octet
            if ( valueToDecode.charAt( index-1 ) == '=' )   // If cypher character 4 is = sign then only 2 octets.
                break;
            out.write( (byte) (value & 0xFF) );             // Transfer third octet
        }
        return out.toByteArray();
    }

    /**
     * Decodes one base64 character into a 6-bit number.
     */
    static int decodeSextet( char ch )
    {
        if ( ch >= 'A' && ch <= 'Z' )
            return ch - 'A';
        else if ( ch >= 'a' && ch <= 'z' )
            return ch - 'a' + 26;
        else if ( ch >= '0' && ch <= '9' )
            return ch - '0' + 26 + 26;
        else switch ( ch )
        {
            case '+': return 62;
            case '/': return 63;
            // Lets padded blocks go through the shift-and-or; decode drops the octets they stand
            // for. Any other character outside the alphabet throws.
            case '=': return 0;
            default:  throw new RuntimeException( "unexpected code: " + ch );
        }
    }
}
