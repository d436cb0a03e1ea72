package com.brisavia.ecxml.messaging;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.mail.internet.MimeBodyPart;

import org.apache.soap.Body;
import org.apache.soap.Envelope;
import org.apache.soap.Header;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class responsible for ECXML requests.
 *
 * This class sets up the SOAPContext that is sent using an ECXMLTransport.
 *
 */

public class ECXMLRequestMessage
{
    /**
     * SOAP Envelope.
     */
    private Envelope _oEnvelope;
    
    /**
     * Request Header (ENHeader).
     */
    private ENRequestHeader _oENHeader;

    /**
     * Request Payload. Can be null if no Payload
     */
    private StringBuffer _sbPayload;
    
    /**
     * Payload flag
     */
    private boolean _bHasPayload = false;

    /**
     * ECXML user name.
     *
     * Combined by ENHeader class with the CompanyIdentifier and password
     * to log in to ECXML.
     */
    private String _stUsername;

    /**
     * ECXML company identifier.
     *
     * Combined by ENHeader class with the User Id and password
     * to log in to ECXML.
     */
    private String _stCompany;

    /**
     * ECXML password. The unencrypted version of the password.
     *
     * The ENHeader encodes it together with the message id, user name and
     * company identifier to make a password compatible with ECXML.
     */
    private String _stPassword;

    /**
     * ECXML action (method).
     */
    private String _stAction;

    /**
     * Message ID of the ECXML request.
     */
    private String _stMessageId;

    /**
     * Current UTC time in the format yyyy-MM-dd'T'HH:mm:ss'Z'.
     */
    private String _stTimestamp;

    /**
     * Array list of arguments.
     *
    */    
    private ArrayList _liArguments;

    /**
     * Constructor. Generates the running unique timestamp
     * for the request.
     *
     * @param sUsername The Service user name.
     * @param sCompany The user's company.
     * @param sPassword The password of the service user Id used to log in
     * to ECXML.
     * @param sAction The ECXML action to take (ex. _Get_EmpTime_v100)
     */
    public ECXMLRequestMessage(String sUsername, String sCompany,
                               String sPassword, String sAction)
    {
        // Passes no payload and no arguments. The request then carries only the envelope and
        // ENHeader parts, and the manifest lists only the ENHeader reference.
        this(sUsername, sCompany, sPassword, sAction, null, null);
    }
    
    /**
     * Constructor. Generates the running unique timestamp
     * for the request.
     *
     * @param sUsername The Service user name.
     * @param sCompany The user's company.
     * @param sPassword The password of the service user Id used to log in
     * to ECXML.
     * @param sAction The ECXML action to take (ex. _Get_EmpTime_v100)
     * @param sbPayload The StringBuffer with the payload. Pass in null
     *                  if there will be no paylod.
     */
    public ECXMLRequestMessage(String sUsername, String sCompany,
                               String sPassword, String sAction, 
                               StringBuffer sbPayload)
    {
        // Passes no argument list. The ENHeader keeps its own empty list and writes no Argument
        // elements.
        this(sUsername, sCompany, sPassword, sAction, sbPayload, null);
    }
    
    /**
     * Constructor. Generates the running unique timestamp
     * for the request.
     *
     * @param sUsername The Service user name.
     * @param sCompany The user's company.
     * @param sPassword The password of the service user Id used to log in
     * to ECXML.
     * @param sAction The ECXML action to take (ex. _Get_EmpTime_v100)
     * @param sbPayload The StringBuffer with the payload. Pass in null
     *                  if there will be no paylod.
     * @param liArguments ArrayList of arguements. Can be null
     */
    public ECXMLRequestMessage(String sUsername, String sCompany,
                               String sPassword, String sAction,
                               StringBuffer sbPayload, ArrayList liArguments)
    {
        _stUsername = sUsername;
        _stCompany = sCompany;
        _stPassword = sPassword;
        _stAction = sAction;
        // Read once, at construction, and used only as the prefix of a generated message id. The
        // eb:Timestamp in the envelope is read again when the envelope is built, so it can be
        // later than this value.
        _stTimestamp = ECXMLUtil.getTimestamp();
        _liArguments = liArguments;
        // The flag is set only here. Any non-null buffer counts as a payload, even an empty one.
        // It then adds both a third MIME part and the ref2 manifest reference.
        if( null != sbPayload )
        {
            _bHasPayload = true;
            _sbPayload = sbPayload;
        }
    }

    /**
     * Manually force the Message ID for this request. If no Message ID is
     * forced, one is generated when the SOAPContext is built.
     *
     * @param sMessageId The message id to send.
     */
    public void setMessageId( String sMessageId )
    {
        // Takes effect only if called before getSOAPContext builds the parts. The same id feeds
        // eb:MessageId, eb:ConversationId and the hashed ENHeader password, so all three always
        // agree.
        _stMessageId = sMessageId;
    }

    /**
     * Creates a SOAPContext object. This Context object contains a marshalled
     * Soap Envelope, and corresponding headers/body entries and components.
     *
     * The Envelope is marshall'ed using the apache SOAP API.
     *
     * @return a SOAPContext object, containing a marshalled ebXML/SOAP
     * Envelope.
     */
    public SOAPContext getSOAPContext()
        throws Exception
    {
        SOAPContext oSOAPContext = new SOAPContext();

        // if no MessageID has been forced, create a new one.
        if( null == _stMessageId )
        {
            // Generated on the first call only. The field is then non-null, so later calls reuse
            // the same id. Example: timestamp T gives an id such as T_-184467.
            _stMessageId = ECXMLUtil.getUniqueMessageId( _stTimestamp );
        }

        // create and marshal SOAP Envelope
        _oEnvelope = buildEnvelope();
        StringWriter sWriter = new StringWriter();
        _oEnvelope.marshall( sWriter, new SOAPMappingRegistry(), oSOAPContext );

        // Set up the first body part (root) using the SOAP Envelope
        MimeBodyPart oEnvelopePart =
                ECXMLUtil.getBodyPart( sWriter.toString(),
                                       ECXMLConstants.SOAP_ENVELOPE_CID );
        // The envelope is the root part, and the ENHeader and optional payload follow as further
        // parts. Their Content-IDs must equal the cid: hrefs in the manifest built by
        // buildEnvelope. Both sides read the same constants, so they change together.
        oSOAPContext.setRootPart( oEnvelopePart );


        // set up the second body part using the ecxml header body
        _oENHeader = buildENHeader();
        // getBody may throw XMLStreamException, which leaves through the throws clause before
        // anything is sent.
        oSOAPContext.addBodyPart(
            ECXMLUtil.getBodyPart( _oENHeader.getBody().toString(),
                                   ECXMLConstants.ENHEADER_CID ) );

        if( _bHasPayload )
        {
            // Added under the same flag that adds the ref2 manifest reference, so the manifest
            // never points at a part that is not there.
            oSOAPContext.addBodyPart(
                ECXMLUtil.getBodyPart( _sbPayload.toString(),
                                       ECXMLConstants.PAYLOAD_CID ) );
        }
        
        return oSOAPContext;
    }

    /**
     * Builds the ECXML Request Header (ENHeader). The header values in this
     * class use the CompanyIdentifier, UserName, UserPassword (encoded using
     * ECXMLUtil), and MessageId.
     *
     * @return The ENHeader object with the (encoded) ECXML header values for
     * the ECXML service.
     */
    private ENRequestHeader buildENHeader()
    {
        ENRequestHeader oHeader = new ENRequestHeader();

        oHeader.setUsername( _stUsername );
        oHeader.setCompanyIdentifier( _stCompany );
        oHeader.setPassword( _stPassword );
        oHeader.setMessageId( _stMessageId );
        
        // Without this check, a null list would replace the header's empty list, and getBody would
        // fail when it iterates.
        if( null != _liArguments )
        {
            oHeader.setArguments( _liArguments );
        }

        return oHeader;
    }

    /**
     * Retrieves the SOAP Envelope for the current ECXML request.
     *
     * @return The SOAPEnvelope ( used by anyone who wants to marshall it for
     * themselves.
     */
    public Envelope getEnvelope()
    {
        // Null until getSOAPContext has run. Each call of getSOAPContext replaces it with a newly
        // built envelope.
        return _oEnvelope;
    }

    /**
     * Builds the ebXML Envelope complete with required SOAP headers and
     * DOM'ed ebXML header entries. The Envelope also contains the ECXML
     * Manifest.
     *
     * @return The ebXML/SOAP Envelope.
     */
    private Envelope buildEnvelope()
    {
        // Set up Namespaces defaults and others
        Envelope oEnvelope = new Envelope();
        // The mustUnderstand and actor attribute names below use the prefix SOAP-DEV, so this
        // declaration must keep that exact prefix.
        oEnvelope.declareNamespace( "SOAP-DEV",
                                    ECXMLConstants.SOAP_ENVELOPE_NS_URI );
        oEnvelope.declareNamespace( "eb", ECXMLConstants.EBXML_NS_URI );
        oEnvelope.setAttribute(
                new QName( ECXMLConstants.XSI_NS_URI,
                           "schemaLocation" ),
                ECXMLConstants.SOAP_ENVELOPE_NS_URI + " envelope.xsd "
                + ECXMLConstants.EBXML_NS_URI + " ebxml.xsd "
                + ECXMLConstants.XLINK_NS_URI + " xlink.xsd" );
        // Declares the SOAP envelope URI as the default namespace of the envelope element.
        oEnvelope.setAttribute( new QName( "", "xmlns" ),
                                ECXMLConstants.SOAP_ENVELOPE_NS_URI );

        // Set up header/body containers
        Header oHeader = new Header();
        Body oBody = new Body();
        Vector vHeaderEntries = new Vector();
        Vector vBodyEntries = new Vector();
        oEnvelope.setHeader( oHeader );
        oEnvelope.setBody( oBody );
        oHeader.setHeaderEntries( vHeaderEntries );
        oBody.setBodyEntries( vBodyEntries );

        // Helps us build DOM Alements so we don't have to manually namespace
        // qualify each node.
        final Document oDoc = XMLParserUtils.getXMLDocBuilder().newDocument();
        
        // MessageHeader element
        final Element oMessageHeaderElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI,
                                      "MessageHeader" );
        // createElementNS with a bare local name gives an element with no prefix. Each element
        // gets the eb prefix set explicitly so that it is written as eb:name.
        oMessageHeaderElem.setPrefix( "eb" );

        // MessageHeader/From element
        final Element oFromElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "From" );
        oFromElem.setPrefix( "eb" );

        // MesssageHeader/From/PartyId element
        final Element oFromPartyIdElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "PartyId" );
        oFromPartyIdElem.setPrefix( "eb" );
        oFromPartyIdElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                         "type", "enCoId" );
        // From names the calling company. To, below, always names the fixed service identifier.
        oFromPartyIdElem.appendChild( oDoc.createTextNode( _stCompany ) );
        oFromElem.appendChild( oFromPartyIdElem );
        oFromElem.setPrefix( "eb" );

        // MessageHeader/To element
        final Element oToElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "To" );
        oToElem.setPrefix( "eb" );

        // MessageHeader/To/PartyId element
        final Element oToPartyIdElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "PartyId" );
        oToPartyIdElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                       "type", "enCoId" );
        oToPartyIdElem.setPrefix( "eb" );
        oToPartyIdElem.appendChild(
                oDoc.createTextNode( ECXMLConstants.EN_CO_IDENTIFIER ) );
        oToElem.appendChild( oToPartyIdElem );

        // CPAId element
        final Element oCPAIdElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "CPAId" );
        oCPAIdElem.setPrefix( "eb" );
        // Joins the caller's company and the service identifier with a colon. Example: company ABC
        // gives ABC:vendor.example.
        oCPAIdElem.appendChild( oDoc.createTextNode( _stCompany + ":" +
                                                     ECXMLConstants.EN_CO_IDENTIFIER ) );
                          
        
        // CPAId element
        final Element oCPAIdElem2 =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "CPAId" );
        // A second, identical CPAId is built for Via because a DOM node has only one parent.
        // Appending oCPAIdElem there would move it out of MessageHeader.
        oCPAIdElem2.setPrefix( "eb" );
        oCPAIdElem2.appendChild( oDoc.createTextNode( _stCompany + ":" +
                                                      ECXMLConstants.EN_CO_IDENTIFIER ) );
                                     
      
         // MessageHeader/ConversationId element
         final Element oConversationIdElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "ConversationId" );
         oConversationIdElem.setPrefix( "eb" );
         // The conversation id is the message id, so each request forms its own conversation.
         oConversationIdElem.appendChild( oDoc.createTextNode( _stMessageId ) );
      

        // MessageHeader/Service element
        final Element oServiceElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Service" );
        oServiceElem.setPrefix( "eb" );
        oServiceElem.appendChild( oDoc.createTextNode(
                ECXMLConstants.SERVICE ) );

        // MessageHeader/Action element
        final Element oActionElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Action" );
        oActionElem.setPrefix( "eb" );
        oActionElem.appendChild( oDoc.createTextNode( _stAction ) );

        // MessageHeader/MessageData element
        final String stNow = ECXMLUtil.getTimestamp();
        // Read when the envelope is built, not at construction, so it can differ from the
        // timestamp inside a generated message id.
        final Element oMessageDataElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "MessageData" );
        oMessageDataElem.setPrefix( "eb" );

        // MessageHeader/MessageData/MessageId element
        final Element oMsgIdElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "MessageId" );
        oMsgIdElem.setPrefix( "eb" );
        oMsgIdElem.appendChild( oDoc.createTextNode( _stMessageId ) );
        oMessageDataElem.appendChild( oMsgIdElem );

        // MessageHeader/MessageData/Timestamp element
        final Element oTimestampElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Timestamp" );
        oTimestampElem.setPrefix( "eb" );
        oTimestampElem.appendChild( oDoc.createTextNode( stNow ) );
        oMessageDataElem.appendChild( oTimestampElem );

        // MessageHeader/QualityOfService element
         final Element oQoSElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "QualityOfServiceInfo" );
        oQoSElem.setPrefix( "eb" );
        oQoSElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI, "deliverySemantics", "BestEffort" );
        oQoSElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI, "messageOrderSemantics", "NotGuaranteed" );
        oQoSElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI, "deliveryReceiptRequested", "None" );
                  
                         

        // Everything in the MessageHeader element
        oMessageHeaderElem.appendChild( oFromElem );
        // Children are appended in this fixed order, and they are marshalled in that order. Put a
        // new element at its place in the sequence.
        oMessageHeaderElem.appendChild( oToElem );
        oMessageHeaderElem.appendChild( oCPAIdElem );
        oMessageHeaderElem.appendChild( oConversationIdElem );
        oMessageHeaderElem.appendChild( oServiceElem );
        oMessageHeaderElem.appendChild( oActionElem );
        oMessageHeaderElem.appendChild( oMessageDataElem );
        oMessageHeaderElem.appendChild( oQoSElem );
 
        // Set attributes on the MessageHeader element
        oMessageHeaderElem.setAttributeNS( ECXMLConstants.SOAP_ENVELOPE_NS_URI,
                                           "SOAP-DEV:mustUnderstand", "1" );
        // As with mustUnderstand above, the qualified name carries its prefix, which must match
        // the prefix declared on the envelope.
        oMessageHeaderElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "eb:version", "1.0" );
                                           
       
       // ebXML Transport (Via) element
        final Element oViaElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Via" );
        oViaElem.setPrefix( "eb" );
                  

        // Everything in the Via element
        oViaElem.appendChild( oCPAIdElem2 );

        // Set attributes on the Via element 
        oViaElem.setAttributeNS( ECXMLConstants.SOAP_ENVELOPE_NS_URI,
                                           "SOAP-DEV:mustUnderstand", "1" );
        oViaElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "eb:version", "1.0" );
         oViaElem.setAttributeNS( ECXMLConstants.SOAP_ENVELOPE_NS_URI,
                                           "SOAP-DEV:actor", 
                                           "http://schemas.xmlsoap.org/soap/actor/next" );
         // syncReply asks for the response on the same connection. ECXMLTransport calls receive()
         // directly after send().
         oViaElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "syncReply", "true" );
                                           

         //Acknowledgment element
         final Element oAckElement = 
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Acknowledgment");
         oAckElement.setPrefix("eb");
         oAckElement.setAttributeNS( ECXMLConstants.SOAP_ENVELOPE_NS_URI,
                                           "SOAP-DEV:mustUnderstand", "1" );
        oAckElement.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "eb:version", "1.0" );
        oAckElement.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "signed", "false" );
         
         // Acknowledgment/From element
         final Element oAckFromElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "From" );
         oAckFromElem.setPrefix( "eb" );

         // Acknowledgment/From/PartyId element
         final Element oAckFromPartyIdElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "PartyId" );
         oAckFromPartyIdElem.setPrefix( "eb" );
         oAckFromPartyIdElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                         "type", "enCoId" );
         oAckFromPartyIdElem.appendChild( oDoc.createTextNode( _stCompany ));
         oAckFromElem.appendChild( oAckFromPartyIdElem );

         // Acknowledgment/Timestamp element
        final Element oAckTimestampElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Timestamp" );
        oAckTimestampElem.setPrefix( "eb" );
        oAckTimestampElem.appendChild( oDoc.createTextNode( stNow ) );

        // Everything in the Acknowledgment element
        oAckElement.appendChild( oAckTimestampElem );
        oAckElement.appendChild( oAckFromElem );
    
        //Manifest element
          final Element oManifestElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Manifest" );
        oManifestElem.setPrefix( "eb" );
        oManifestElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "eb:version", "1.0" );
        oManifestElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "eb:id", "manid" );
                                           
         //Reference element for Manifest
         final Element oReferenceElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Reference" );
         oReferenceElem.setPrefix("eb");
         oReferenceElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "eb:id","ref1");
         oReferenceElem.setAttributeNS( ECXMLConstants.XLINK_NS_URI,
                                           "xlink:type","simple" );
         oReferenceElem.setAttributeNS( ECXMLConstants.XLINK_NS_URI,
                                           "xlink:role","enheader" );
         // cid: plus ENHEADER_CID must equal the Content-ID given to the ENHeader part in
         // getSOAPContext.
         oReferenceElem.setAttributeNS( ECXMLConstants.XLINK_NS_URI,
                                           "xlink:href","cid:"+ ECXMLConstants.ENHEADER_CID );
                                           
            // Reference/Description element
          final Element oDescElement = 
            oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Description");
         oDescElement.setPrefix("eb");
         
         oDescElement.appendChild( oDoc.createTextNode("Desc for En header" ));   
         oReferenceElem.appendChild(oDescElement);
         oManifestElem.appendChild( oReferenceElem );
         
          // Manifest/Reference element for payload
          
         if( _bHasPayload ) {
          final Element oPayloadReferenceElem =
                oDoc.createElementNS( ECXMLConstants.EBXML_NS_URI, "Reference" );
          oPayloadReferenceElem.setPrefix("eb");
          oPayloadReferenceElem.setAttributeNS( ECXMLConstants.EBXML_NS_URI,
                                           "eb:id","ref2");
          oPayloadReferenceElem.setAttributeNS( ECXMLConstants.XLINK_NS_URI,
                                           "xlink:type","simple" );
          oPayloadReferenceElem.setAttributeNS( ECXMLConstants.XLINK_NS_URI,
                                           "xlink:role","payload" );
          oPayloadReferenceElem.setAttributeNS( ECXMLConstants.XLINK_NS_URI,
                                           "xlink:href","cid:"+ ECXMLConstants.PAYLOAD_CID );         
         oManifestElem.appendChild( oPayloadReferenceElem );
         }
         

        // Add all of the above to the respective headers and body of the
        // soap envelope
        vHeaderEntries.add( oMessageHeaderElem );
        // Header entries are marshalled in list order: MessageHeader, then Via. The body holds
        // only the Manifest. The ENHeader and the payload travel as separate MIME parts.
        vHeaderEntries.add( oViaElem );
        vBodyEntries.add( oManifestElem );
    

        return oEnvelope;
    }
}
