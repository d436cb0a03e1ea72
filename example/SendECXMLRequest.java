/*
 * Command-line client that turns its arguments into one ECXML request, sends it with
 * ECXMLTransport and prints the reply. The first five arguments fill the URL and the request's
 * fixed fields. Each later argument is either a Name=Value pair, collected in order as an
 * ENArgument, or the path of a payload file. The reply is printed as its summary counts, then one
 * line per error with its ids, then the payload text if a payload came back.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import com.brisavia.ecxml.messaging.ECXMLRequestMessage;
import com.brisavia.ecxml.messaging.ECXMLResponseMessage;
import com.brisavia.ecxml.messaging.ECXMLTransport;
import com.brisavia.ecxml.messaging.ENArgument;
import com.brisavia.ecxml.messaging.ENResponseError;

/**
 * Example caller: builds an ECXML request from its arguments, sends it and prints the response.
 *
 * The system properties ecxml.trustStore, ecxml.proxyHost and ecxml.proxyPort, when set, are
 * handed to ECXMLTransport.
 */
public class SendECXMLRequest
{
    /**
     * @param args url username company password action [payload-file] [Name=Value ...]
     */
    public static void main( String[] args )
        throws Exception
    {
        // Exiting here means the args[0] to args[4] reads below never run short; exit status 2
        // marks a usage error.
        if( args.length < 5 )
        {
            System.err.println( "usage: SendECXMLRequest <url> <username> <company> <password>"
                                + " <action> [payload-file] [Name=Value ...]" );
            System.exit( 2 );
        }
        StringBuffer sbPayload = null;
        ArrayList liArguments = new ArrayList();
        for( int i = 5; i < args.length; i++ )
        {
            int iEquals = args[i].indexOf( '=' );
            // A token without '=' is taken as a file path. When several are given, each file read
            // replaces the previous one, so the last one wins.
            if( iEquals < 0 )
            {
                // new String(byte[]) decodes the file with the platform default charset.
                sbPayload = new StringBuffer( new String( Files.readAllBytes( Paths.get( args[i] ) ) ) );
            }
            else
            {
                // The split is at the first '=', so "Filter=a=b" gives name Filter and value a=b,
                // and "=x" gives an empty name.
                liArguments.add( new ENArgument( args[i].substring( 0, iEquals ),
                                                 args[i].substring( iEquals + 1 ) ) );
            }
        }

        // The URL at args[0] goes to the transport, not the request. sbPayload stays null when no
        // file was named.
        ECXMLRequestMessage oRequest =
                new ECXMLRequestMessage( args[1], args[2], args[3], args[4], sbPayload, liArguments );
        ECXMLTransport oTransport =
                new ECXMLTransport( args[0], System.getProperty( "ecxml.trustStore" ),
                                    System.getProperty( "ecxml.proxyHost" ),
                                    System.getProperty( "ecxml.proxyPort" ) );
        ECXMLResponseMessage oResponse = oTransport.sendMessage( oRequest );

        System.out.println( "Description:  " + oResponse.getDescription() );
        System.out.println( "TotalRecords: " + oResponse.getTotalRecords() );
        System.out.println( "ErrorRecords: " + oResponse.getErrorRecords() );
        System.out.println( "TotalErrors:  " + oResponse.getTotalErrors() );
        for( Iterator oIter = oResponse.getErrorList().iterator(); oIter.hasNext(); )
        {
            ENResponseError oError = (ENResponseError)oIter.next();
            StringBuffer sbIds = new StringBuffer();
            for( Iterator oIds = oError.getIdList().iterator(); oIds.hasNext(); )
            {
                sbIds.append( ' ' ).append( ( (ENResponseError.Id)oIds.next() ).getId() );
            }
            // A missing RefId prints as the word null instead of throwing.
            System.out.println( "Error " + oError.getErrorCode() + ": " + oError.getDescription()
                    + " (company " + oError.getCompanyId() + ", ref "
                    + ( null == oError.getRefId() ? null : oError.getRefId().getId() )
                    + ", ids" + sbIds + ")" );
        }

        InputStream oPayload = oResponse.getPayload();
        if( null != oPayload )
        {
            ByteArrayOutputStream oText = new ByteArrayOutputStream();
            byte[] bBuffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. With a non-empty buffer it
            // blocks rather than return 0.
            for( int iRead; ( iRead = oPayload.read( bBuffer ) ) > 0; )
            {
                oText.write( bBuffer, 0, iRead );
            }
            System.out.println( "Payload:" );
            // toString decodes the bytes with the platform default charset.
            System.out.println( oText.toString() );
        }
    }
}
