package com.brisavia.ecxml.messaging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * Utility class for ECXML messaging.
 */

public abstract class ECXMLUtil
{
    /**
     * Used to encode the eConnect-XML login password and service
     * password.
     *
     * From doc:
     * "The service user Id login password needs to be encrypted by displaying 
     * its MD5 message-digest in hexadecimal."
     *
     * @param stPwd The user or Service User's password
     * @param stMsgId The Message Id
     * @param stUsername The user or service user name
     * @param stCompIdent The company identifier
     * @return The encrypted password (in hexadecimal). 
     * 
     */
    public static String getECXMLPassword( String stPwd, String stMsgId,
                                           String stUsername, String stCompIdent )
    {
        StringBuffer sb = new StringBuffer();
        // The hashed text is password,messageId,username@company, e.g. pw,M1,user@co. Only the
        // password and the message id are trimmed.
        sb.append( stPwd.trim() + "," );
        sb.append( stMsgId.trim() + "," );
        sb.append( stUsername + "@" );
        sb.append( stCompIdent );

        MessageDigest md5gen = null;
        try
        {
            md5gen = MessageDigest.getInstance( "MD5" );
        }
        catch( NoSuchAlgorithmException nsae )
        {
            nsae.printStackTrace();
        }
        
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // different platforms.
        md5gen.update( sb.toString().getBytes() );
        byte raw[] = md5gen.digest();
        StringBuffer hex = new StringBuffer( 0 );
        // An MD5 digest is always 16 bytes. A byte below 0x10 gets a leading zero so that each
        // byte gives two hex digits: 0x0a becomes 0a. The result is 32 lowercase characters.
        for( int i = 0; i < raw.length; i++ )
        {
            int b = raw[i] & 0xff;
            if( b < 0x10 ) hex.append( '0' );
            hex.append( Integer.toHexString( b ) );
        }
        return hex.toString();        
    }
   
    /**
     * Creates a MimeBodyPart suitable for a message within a SOAP With
     * Attachments multipart/related message.
     *
     * @param xml The XML Document to be associated with the MimeBodyPart.
     * @param stContentID The Content-ID related to the body part.
     * @return The MimeBodyPart representation of the input values.
     */
    public static MimeBodyPart getBodyPart( String xml, String stContentID )
    {
        MimeBodyPart oPart = null;
        ContentType oCTType;

        try
        {
            byte[] bContent = xml.getBytes();
            oCTType = new ContentType( "text/xml" );
            InternetHeaders oIHeader = new InternetHeaders();
            oCTType.setParameter( "version", "1.0" );
            oIHeader.addHeader( "Content-Type", oCTType.toString() );
            oIHeader.addHeader( "Content-ID", stContentID );
            // Counts bytes of the default-charset encoding, not characters.
            oIHeader.addHeader( "Content-Length", Integer.toString( bContent.length ) );
            oPart = new MimeBodyPart( oIHeader, bContent );
        }
        catch( Exception e )
        {
            // On any failure the trace is printed and null is returned.
            e.printStackTrace();
        }
        return oPart;
    }

    /**
     * Retrieves a timestamp suitable for any ECXML/ebXML date/time element.
     *
     * @return String The current UTC date and time in the format 
     * yyyy-MM-dd'T'HH:mm:ss'Z'.
     */
    public static String getTimestamp()
    {
        Calendar oNow = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'" );
        sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return sdf.format( oNow.getTime() );
    }

    /**
     * Generates a Message ID for the given timestamp
     *
     * @param stTimestamp A timestamp
     * @return The timestamp followed by seperator followed by random number
     */
    public static String getUniqueMessageId( String stTimestamp )
    {
        Random oRandom = new Random();
        // nextInt can be negative, giving ids like T_-1543. The random suffix makes a clash
        // unlikely but not impossible.
        return stTimestamp + "_" + oRandom.nextInt();    
    }
}
