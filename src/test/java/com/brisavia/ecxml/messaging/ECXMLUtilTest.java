/*
 * Unit tests of two ECXMLUtil helpers: the password digest, checked against a known MD5 hex value,
 * and the UTC timestamp with its fixed format.
 */
package com.brisavia.ecxml.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Tests of the password and timestamp rules that every request rests on.
 */
public class ECXMLUtilTest
{
    /**
     * Spaces around the password and the message id must be trimmed. The expected string keeps the
     * 08 byte as two digits, so hex formatting that drops leading zeros would give a shorter
     * string and fail.
     */
    @Test
    public void passwordTrimsAndKeepsLeadingZeros()
    {
        // md5sum of "pwa,M1,user@co": its third byte is 0x08
        assertEquals( "ad8608c44504ecfabce36d420b62be20",
                      ECXMLUtil.getECXMLPassword( " pwa ", " M1 ", "user", "co" ) );
    }

    @Test
    public void timestampIsUtcOnTheTwentyFourHourClock()
    {
        DateTimeFormatter oFormat = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss'Z'" )
                                                     .withZone( ZoneOffset.UTC );
        TimeZone oDefault = TimeZone.getDefault();
        // A default zone far ahead of UTC makes any use of local time show up in the result.
        TimeZone.setDefault( TimeZone.getTimeZone( "Pacific/Kiritimati" ) );
        try
        {
            // Taking one reading before the call and one after lets the test pass when a second
            // boundary falls between them.
            String stBefore = oFormat.format( Instant.now() );
            String stTimestamp = ECXMLUtil.getTimestamp();
            String stAfter = oFormat.format( Instant.now() );
            assertTrue( stTimestamp, stTimestamp.equals( stBefore ) || stTimestamp.equals( stAfter ) );
        }
        finally
        {
            TimeZone.setDefault( oDefault );
        }
    }
}
