package com.brisavia.ecxml.messaging;

import java.net.URL;

import org.apache.soap.Envelope;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.transport.http.SOAPHTTPConnection;

/**
 * Class responsible for doing the actual ECXML https post.
 *
 */

public class ECXMLTransport
{
    /**
     * The URL to connect to for the ECXML Service.
     */
    private String _stURL;

    /**
     * Contstructor
     *
     * @param stURL The URL of the ECXML Service.
     * @param sTrustStore The SSL trust store to use, or null
     * @param sProxyHost The HTTP proxy name or address
     * @param sProxyPort The port no for the HTTP proxy 
     */
    public ECXMLTransport( String stURL, String sTrustStore, 
                           String sProxyHost, String sProxyPort )
    {
        _stURL = stURL;

        if( null != sProxyHost )
        {
            // These are JVM-wide system properties. They affect every connection in the process
            // and outlive this object. sProxyPort must not be null here, because
            // System.setProperty rejects null values.
            System.setProperty( "ProxySet", "true" );
            System.setProperty( "proxyHost", sProxyHost );
            System.setProperty( "proxyPort", sProxyPort );        
        }
        
        if( null != sTrustStore )
        {
            // Also JVM-wide. The default SSL context reads this property when it is first created,
            // so it must be set before the first HTTPS connection in the process.
            System.setProperty( "javax.net.ssl.trustStore", sTrustStore );        
        }
    }
    
    /**
     * Contstructor
     *
     * @param stURL The URL of the ECXML Service.
     */
    public ECXMLTransport( String stURL )
    {
        this( stURL, null, null, null );
    }

    /**
     * Contstructor
     *
     * @param stURL The URL of the ECXML Service.
     * @param sTrustStore The SSL trust store to use.
     */
    public ECXMLTransport( String stURL, String sTrustStore )
    {
        this( stURL, sTrustStore, null, null );
    }
    
    /**
     * Sends the ECXML Request message and returns an ECXMLResponseMessage
     * object.
     *
     * @param oMessage The ECXMLRequestMessage object that has the request
     * SOAPContext, and can be unmarshalled into a Soap Envelope.
     * @return a ECXMLResponseMessage built from the response SOAPContext.
     */
    public ECXMLResponseMessage sendMessage( ECXMLRequestMessage oMessage )
        throws Exception
    {
        // Get the SOAPContext that has the SOAP Envelope object and other
        // MimeBodyParts as needed for Payloads or ENHeaders
        SOAPContext oSOAPContext = oMessage.getSOAPContext();

        // The Envelope built while creating the SOAPContext
        Envelope oEnvelope = oMessage.getEnvelope();
        
        // set the transport to use the user defined URL, and the Soap Action
        // to ebXML
        SOAPHTTPConnection oTransport = new SOAPHTTPConnection();
        // The connection opens its own socket and reads only its own proxy settings, so the
        // proxy stored by the constructor is handed to it here.
        String stProxyHost = System.getProperty( "proxyHost" );
        if( null != stProxyHost )
        {
            oTransport.setProxyHost( stProxyHost );
            oTransport.setProxyPort( Integer.parseInt( System.getProperty( "proxyPort" ) ) );
        }
        // getSOAPContext must run before getEnvelope above, because the envelope is only built
        // there. The SOAPAction sent is ebXML.
        oTransport.send( new URL( _stURL ),
                         "ebXML",
                         null, 
                         oEnvelope, 
                         new SOAPMappingRegistry(), 
                         oSOAPContext );
        // receive must follow send before the response context is read.
        oTransport.receive();
        
        // Create and return a ECXMLResponseMessage object
        return new ECXMLResponseMessage( oTransport.getResponseSOAPContext() );
    }
}
