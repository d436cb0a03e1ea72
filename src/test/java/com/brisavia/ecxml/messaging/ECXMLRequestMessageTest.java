/*
 * Unit tests that build ECXMLRequestMessage objects and inspect the MIME parts of the SOAPContext
 * they produce, with no network involved. Each part is parsed back as namespace-aware XML and
 * checked field by field: the ebXML envelope, the ENHeader with credentials and arguments, and the
 * payload. One test covers a request with a payload and two arguments. The other covers the
 * four-argument constructor with neither, where the payload part and its reference must be absent.
 */
package com.brisavia.ecxml.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import javax.mail.internet.MimeBodyPart;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.soap.rpc.SOAPContext;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tests of the request job: the parts that ECXMLRequestMessage builds for the transport.
 */
public class ECXMLRequestMessageTest
{
    private static final String EB = ECXMLConstants.EBXML_NS_URI;
    private static final String EN = ECXMLConstants.ENHEADER_NS_URI;

    /**
     * Namespace awareness is required, because without it getElementsByTagNameNS, which every
     * lookup here uses, finds nothing.
     */
    static Document parse( MimeBodyPart oPart ) throws Exception
    {
        DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
        oFactory.setNamespaceAware( true );
        return oFactory.newDocumentBuilder().parse( oPart.getInputStream() );
    }

    /**
     * Returns the text of the iIndex-th element of that name anywhere in the document. If the
     * element is missing, item returns null and the call throws NullPointerException, which fails
     * the test.
     */
    static String text( Document oDoc, String stNS, String stName, int iIndex )
    {
        return oDoc.getElementsByTagNameNS( stNS, stName ).item( iIndex ).getTextContent();
    }

    @Test
    public void requestWithPayloadAndArguments() throws Exception
    {
        ArrayList liArguments = new ArrayList();
        liArguments.add( new ENArgument( "StartDate", "2026-01-01" ) );
        liArguments.add( new ENArgument( "Filter", "a&b<c" ) );
        ECXMLRequestMessage oRequest = new ECXMLRequestMessage( "jdoe", "ACME", "secret",
                "_Get_EmpTime_v100", new StringBuffer( "<Records><Record/></Records>" ), liArguments );
        // The message id feeds MessageId, ConversationId and the Password digest. It is fixed
        // before getSOAPContext builds the parts so that all three are predictable.
        oRequest.setMessageId( "MSG-1" );

        SOAPContext oContext = oRequest.getSOAPContext();
        // Three parts, in order: envelope, ENHeader, payload.
        assertEquals( 3, oContext.getCount() );

        Document oEnvelope = parse( oContext.getBodyPart( 0 ) );
        assertEquals( "MSG-1", text( oEnvelope, EB, "MessageId", 0 ) );
        assertEquals( "MSG-1", text( oEnvelope, EB, "ConversationId", 0 ) );
        assertEquals( "ACME:vendor.example", text( oEnvelope, EB, "CPAId", 0 ) );
        assertEquals( "_Get_EmpTime_v100", text( oEnvelope, EB, "Action", 0 ) );
        // The envelope lists one Reference per attached part, in part order, and each points by a
        // cid: URI to that part's Content-ID.
        NodeList oRefs = oEnvelope.getElementsByTagNameNS( EB, "Reference" );
        assertEquals( 2, oRefs.getLength() );
        assertReference( (Element)oRefs.item( 0 ), "ref1", "cid:enheader_12345" );
        assertReference( (Element)oRefs.item( 1 ), "ref2", "cid:payload_12345" );

        MimeBodyPart oHeaderPart = oContext.getBodyPart( 1 );
        // The Content-ID itself has no cid: prefix; the references above add it.
        assertEquals( "enheader_12345", oHeaderPart.getContentID() );
        Document oHeader = parse( oHeaderPart );
        assertEquals( "jdoe", text( oHeader, EN, "Username", 0 ) );
        assertEquals( "ACME", text( oHeader, EN, "CompanyIdentifier", 0 ) );
        // md5sum of "secret,MSG-1,jdoe@ACME"
        assertEquals( "6a04758eb6c5c05319bbb290560d0ec6", text( oHeader, EN, "Password", 0 ) );
        assertEquals( "StartDate", text( oHeader, EN, "Name", 0 ) );
        assertEquals( "2026-01-01", text( oHeader, EN, "Value", 0 ) );
        assertEquals( "Filter", text( oHeader, EN, "Name", 1 ) );
        // The value contains & and <, so reading it back intact shows that the header escapes
        // markup characters.
        assertEquals( "a&b<c", text( oHeader, EN, "Value", 1 ) );

        MimeBodyPart oPayloadPart = oContext.getBodyPart( 2 );
        assertEquals( "payload_12345", oPayloadPart.getContentID() );
        assertEquals( "Records", parse( oPayloadPart ).getDocumentElement().getLocalName() );
    }

    @Test
    public void requestWithoutPayloadOrArguments() throws Exception
    {
        // The four-argument constructor gives a request with no payload and no arguments.
        ECXMLRequestMessage oRequest = new ECXMLRequestMessage( "jdoe", "ACME", "secret", "_List" );
        SOAPContext oContext = oRequest.getSOAPContext();
        assertEquals( 2, oContext.getCount() );
        Document oEnvelope = parse( oContext.getBodyPart( 0 ) );
        NodeList oRefs = oEnvelope.getElementsByTagNameNS( EB, "Reference" );
        assertEquals( 1, oRefs.getLength() );
        assertReference( (Element)oRefs.item( 0 ), "ref1", "cid:enheader_12345" );
        Document oHeader = parse( oContext.getBodyPart( 1 ) );
        assertEquals( 0, oHeader.getElementsByTagNameNS( EN, "Argument" ).getLength() );
        // For an index past the last part, getBodyPart returns null rather than throwing.
        assertNull( oContext.getBodyPart( 2 ) );
    }

    /**
     * id is read in the ebXML namespace and href in the XLink namespace. An absent attribute gives
     * an empty string from getAttributeNS and fails the comparison.
     */
    private void assertReference( Element oRef, String stId, String stHref )
    {
        assertEquals( stId, oRef.getAttributeNS( EB, "id" ) );
        assertEquals( stHref, oRef.getAttributeNS( ECXMLConstants.XLINK_NS_URI, "href" ) );
    }
}
