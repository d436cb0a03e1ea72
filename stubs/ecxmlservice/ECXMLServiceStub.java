/*
 * STAND-IN: this class stands in for the ECXML service, which can't be had here. It is not the
 * service. It plays the service's side of one exchange, for one account, on this machine, so that
 * the library and its example can be run and tested.
 */
package ecxmlservice;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.mail.BodyPart;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.brisavia.ecxml.messaging.ECXMLConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the ECXML service. For each POST it reads the multipart/related request (envelope,
 * ENHeader, optional payload), checks the ENHeader Password for its one account and answers
 * multipart/related with a SOAP envelope, an ENResponse and a payload.
 */
public class ECXMLServiceStub implements HttpHandler
{
    private String _stUsername;
    private String _stCompany;
    private String _stPassword;

    /**
     * Constructor
     *
     * @param stUsername The account's user name.
     * @param stCompany The account's company identifier.
     * @param stPassword The account's plain password.
     */
    public ECXMLServiceStub( String stUsername, String stCompany, String stPassword )
    {
        _stUsername = stUsername;
        _stCompany = stCompany;
        _stPassword = stPassword;
    }

    /**
     * Starts the stand-in on 127.0.0.1: HTTPS when a keystore is given, plain HTTP otherwise.
     *
     * @param iPort The port, or 0 for a free one.
     * @param stUsername The account's user name.
     * @param stCompany The account's company identifier.
     * @param stPassword The account's plain password.
     * @param stKeyStore The keystore holding the server's key pair, or null for HTTP.
     * @param stStorePass The keystore's password, or null for HTTP.
     * @return the started server.
     */
    public static HttpServer start( int iPort, String stUsername, String stCompany,
                                    String stPassword, String stKeyStore, String stStorePass )
        throws Exception
    {
        InetSocketAddress oAddress =
                new InetSocketAddress( InetAddress.getLoopbackAddress(), iPort );
        HttpServer oServer;
        if( null == stKeyStore )
        {
            oServer = HttpServer.create( oAddress, 0 );
        }
        else
        {
            KeyStore oKeyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
            InputStream oIn = new FileInputStream( stKeyStore );
            try
            {
                oKeyStore.load( oIn, stStorePass.toCharArray() );
            }
            finally
            {
                oIn.close();
            }
            KeyManagerFactory oKMFactory =
                    KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            oKMFactory.init( oKeyStore, stStorePass.toCharArray() );
            SSLContext oSSLContext = SSLContext.getInstance( "TLS" );
            oSSLContext.init( oKMFactory.getKeyManagers(), null, null );
            HttpsServer oHttpsServer = HttpsServer.create( oAddress, 0 );
            oHttpsServer.setHttpsConfigurator( new HttpsConfigurator( oSSLContext ) );
            oServer = oHttpsServer;
        }
        oServer.createContext( "/", new ECXMLServiceStub( stUsername, stCompany, stPassword ) );
        oServer.start();
        return oServer;
    }

    /**
     * Starts the stand-in from the command line.
     *
     * @param args port username company password [keystore storepass]
     */
    public static void main( String[] args )
        throws Exception
    {
        if( args.length != 4 && args.length != 6 )
        {
            System.err.println( "usage: ECXMLServiceStub <port> <username> <company> <password>"
                                + " [<keystore> <storepass>]" );
            System.exit( 2 );
        }
        HttpServer oServer = start( Integer.parseInt( args[0] ), args[1], args[2], args[3],
                                    args.length > 4 ? args[4] : null,
                                    args.length > 4 ? args[5] : null );
        System.out.println( "ECXML stand-in listening on "
                            + ( oServer instanceof HttpsServer ? "https://" : "http://" )
                            + "127.0.0.1:" + oServer.getAddress().getPort() + "/" );
    }

    /**
     * Answers one request.
     *
     * @param oExchange The HTTP exchange.
     */
    public void handle( HttpExchange oExchange )
        throws IOException
    {
        byte[] bResponse;
        String stContentType;
        int iStatus = 200;
        try
        {
            MimeMultipart oResponse = answer( new MimeMultipart( new ByteArrayDataSource(
                    oExchange.getRequestBody(),
                    oExchange.getRequestHeaders().getFirst( "Content-Type" ) ) ) );
            ByteArrayOutputStream oOut = new ByteArrayOutputStream();
            oResponse.writeTo( oOut );
            bResponse = oOut.toByteArray();
            stContentType = MimeUtility.unfold( oResponse.getContentType() );
        }
        catch( Exception e )
        {
            iStatus = 400;
            bResponse = String.valueOf( e ).getBytes( "UTF-8" );
            stContentType = "text/plain; charset=UTF-8";
        }
        oExchange.getResponseHeaders().set( "Content-Type", stContentType );
        oExchange.sendResponseHeaders( iStatus, bResponse.length );
        OutputStream oOut = oExchange.getResponseBody();
        oOut.write( bResponse );
        oOut.close();
    }

    /**
     * Builds the response to one parsed request.
     */
    private MimeMultipart answer( MimeMultipart oRequest )
        throws Exception
    {
        String stEB = ECXMLConstants.EBXML_NS_URI;
        String stEN = ECXMLConstants.ENHEADER_NS_URI;
        Element oEnvelope = parse( oRequest.getBodyPart( 0 ).getInputStream() ).getDocumentElement();
        String stAction = text( oEnvelope, stEB, "Action" );
        String stMessageId = text( oEnvelope, stEB, "MessageId" );
        Element oHeader = parse( oRequest.getBodyPart( ECXMLConstants.ENHEADER_CID )
                                         .getInputStream() ).getDocumentElement();
        String stUsername = text( oHeader, stEN, "Username" );
        String stCompany = text( oHeader, stEN, "CompanyIdentifier" );
        BodyPart oPayload = oRequest.getBodyPart( ECXMLConstants.PAYLOAD_CID );

        boolean bLoggedIn = md5Hex( _stPassword + "," + stMessageId + ","
                                    + _stUsername + "@" + _stCompany )
                .equals( text( oHeader, stEN, "Password" ) );
        // A good login with a payload has its records counted and the payload sent back.
        boolean bEchoPayload = bLoggedIn && null != oPayload;
        XMLOutputFactory oXOFactory = XMLOutputFactory.newInstance();

        // Part 0: the SOAP envelope, referring to the request's message.
        StringWriter oEnvelopeText = new StringWriter();
        XMLStreamWriter oXSWriter = oXOFactory.createXMLStreamWriter( oEnvelopeText );
        oXSWriter.writeStartElement( "SOAP-ENV", "Envelope", ECXMLConstants.SOAP_ENVELOPE_NS_URI );
        oXSWriter.writeNamespace( "SOAP-ENV", ECXMLConstants.SOAP_ENVELOPE_NS_URI );
        oXSWriter.writeNamespace( "eb", stEB );
        oXSWriter.writeStartElement( "SOAP-ENV", "Header", ECXMLConstants.SOAP_ENVELOPE_NS_URI );
        oXSWriter.writeStartElement( "eb", "MessageHeader", stEB );
        element( oXSWriter, "eb", stEB, "CPAId", text( oEnvelope, stEB, "CPAId" ) );
        element( oXSWriter, "eb", stEB, "Action", stAction );
        element( oXSWriter, "eb", stEB, "RefToMessageId", stMessageId );
        oXSWriter.writeEndElement();
        oXSWriter.writeEndElement();
        oXSWriter.writeEmptyElement( "SOAP-ENV", "Body", ECXMLConstants.SOAP_ENVELOPE_NS_URI );
        oXSWriter.writeEndDocument();
        oXSWriter.close();

        // Part 1: the ENResponse summary and errors.
        StringWriter oENResponse = new StringWriter();
        oXSWriter = oXOFactory.createXMLStreamWriter( oENResponse );
        oXSWriter.writeStartElement( "ENResponse" );
        oXSWriter.writeDefaultNamespace( ECXMLConstants.RESPONSE_ENHEADER_NS_URI );
        String stTotal = "NA";
        if( bEchoPayload )
        {
            int iRecords = 0;
            NodeList oChildren = parse( oPayload.getInputStream() ).getDocumentElement()
                                                                 .getChildNodes();
            for( int i = 0; i < oChildren.getLength(); i++ )
            {
                if( oChildren.item( i ) instanceof Element ) iRecords++;
            }
            stTotal = Integer.toString( iRecords );
        }
        element( oXSWriter, null, null, "Description",
                 ( bLoggedIn ? "Done " : "Refused " ) + stAction + " for "
                 + stUsername + "@" + stCompany );
        element( oXSWriter, null, null, "TotalRecord", stTotal );
        element( oXSWriter, null, null, "ErrorRecord", bLoggedIn ? "0" : "1" );
        element( oXSWriter, null, null, "TotalError", bLoggedIn ? "0" : "1" );
        if( !bLoggedIn )
        {
            oXSWriter.writeStartElement( "Error" );
            oXSWriter.writeStartElement( "ErrorRecord" );
            element( oXSWriter, null, null, "ErrorCode", "LOGIN_FAILED" );
            element( oXSWriter, null, null, "Description",
                     "Wrong user name, company or password" );
            element( oXSWriter, null, null, "CompanyId", stCompany );
            element( oXSWriter, null, null, "RefId", stMessageId );
            element( oXSWriter, null, null, "Id", stUsername );
            oXSWriter.writeEndElement();
            oXSWriter.writeEndElement();
        }
        oXSWriter.writeEndDocument();
        oXSWriter.close();

        MimeMultipart oResponse = new MimeMultipart( "related" );
        oResponse.addBodyPart( part( oEnvelopeText.toString(), ECXMLConstants.SOAP_ENVELOPE_CID ) );
        oResponse.addBodyPart( part( oENResponse.toString(), ECXMLConstants.ENHEADER_CID ) );

        // Part 2: the payload back, or a document naming the action and the arguments received.
        if( bEchoPayload )
        {
            oResponse.addBodyPart( oPayload );
        }
        else
        {
            StringWriter oReceived = new StringWriter();
            oXSWriter = oXOFactory.createXMLStreamWriter( oReceived );
            oXSWriter.writeStartElement( "Received" );
            element( oXSWriter, null, null, "Action", stAction );
            NodeList oArguments = oHeader.getElementsByTagNameNS( stEN, "Argument" );
            for( int i = 0; i < oArguments.getLength(); i++ )
            {
                Element oArgument = (Element)oArguments.item( i );
                oXSWriter.writeStartElement( "Argument" );
                element( oXSWriter, null, null, "Name", text( oArgument, stEN, "Name" ) );
                element( oXSWriter, null, null, "Value", text( oArgument, stEN, "Value" ) );
                oXSWriter.writeEndElement();
            }
            oXSWriter.writeEndDocument();
            oXSWriter.close();
            oResponse.addBodyPart( part( oReceived.toString(), ECXMLConstants.PAYLOAD_CID ) );
        }
        return oResponse;
    }

    private static Document parse( InputStream oIn )
        throws Exception
    {
        DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
        oFactory.setNamespaceAware( true );
        return oFactory.newDocumentBuilder().parse( oIn );
    }

    private static String text( Element oParent, String stNS, String stName )
    {
        return oParent.getElementsByTagNameNS( stNS, stName ).item( 0 ).getTextContent();
    }

    private static void element( XMLStreamWriter oXSWriter, String stPrefix, String stNS,
                                 String stName, String stText )
        throws XMLStreamException
    {
        if( null == stNS )
        {
            oXSWriter.writeStartElement( stName );
        }
        else
        {
            oXSWriter.writeStartElement( stPrefix, stName, stNS );
        }
        oXSWriter.writeCharacters( stText );
        oXSWriter.writeEndElement();
    }

    private static MimeBodyPart part( String stXml, String stContentID )
        throws Exception
    {
        InternetHeaders oHeaders = new InternetHeaders();
        oHeaders.addHeader( "Content-Type", "text/xml; charset=UTF-8" );
        oHeaders.addHeader( "Content-ID", stContentID );
        return new MimeBodyPart( oHeaders, stXml.getBytes( "UTF-8" ) );
    }

    private static String md5Hex( String stText )
        throws Exception
    {
        byte[] bDigest = MessageDigest.getInstance( "MD5" ).digest( stText.getBytes( "UTF-8" ) );
        StringBuilder sbHex = new StringBuilder();
        for( int i = 0; i < bDigest.length; i++ )
        {
            sbHex.append( String.format( "%02x", bDigest[i] & 0xff ) );
        }
        return sbHex.toString();
    }
}
