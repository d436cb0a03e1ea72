/*
 * Unit test that hands ECXMLResponseMessage a hand-built SOAPContext. The context holds an empty
 * SOAP envelope as its root part and an ENResponse part with a summary and two nested error
 * records, but no payload part. The test checks how the summary fields are read, that each
 * ErrorRecord under Error becomes one ENResponseError in document order, and that the payload is
 * null when absent. assertError is also used by ECXMLTransportTest.
 */
package com.brisavia.ecxml.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.soap.rpc.SOAPContext;
import org.junit.Test;

/**
 * Tests of the rules by which ECXMLResponseMessage reads a response.
 */
public class ECXMLResponseMessageTest
{
    @Test
    public void parsesSummaryAndSeveralErrors() throws Exception
    {
        SOAPContext oContext = new SOAPContext();
        oContext.setRootPart( ECXMLUtil.getBodyPart(
                "<Envelope xmlns='" + ECXMLConstants.SOAP_ENVELOPE_NS_URI + "'/>",
                ECXMLConstants.SOAP_ENVELOPE_CID ) );
        // The ENResponse part is identified by the ENHEADER_CID Content-ID. Its top-level
        // ErrorRecord and TotalError counts share names with elements nested under Error.
        oContext.addBodyPart( ECXMLUtil.getBodyPart(
                "<ENResponse xmlns='" + ECXMLConstants.RESPONSE_ENHEADER_NS_URI + "'>"
                + "<Description>Summary</Description><TotalRecord>NA</TotalRecord>"
                + "<ErrorRecord>2</ErrorRecord><TotalError>3</TotalError><Error>"
                + "<ErrorRecord><ErrorCode>E1</ErrorCode><Description>first</Description>"
                + "<CompanyId>ACME</CompanyId><RefId>R1</RefId><Id>a</Id><Id>b</Id></ErrorRecord>"
                + "<ErrorRecord><ErrorCode>E2</ErrorCode><Description>second</Description>"
                + "<CompanyId>ACME</CompanyId><RefId>R2</RefId><Id>c</Id></ErrorRecord>"
                + "</Error></ENResponse>",
                ECXMLConstants.ENHEADER_CID ) );

        ECXMLResponseMessage oResponse = new ECXMLResponseMessage( oContext );
        // The summary comes from the top-level Description, not from the ones inside the error
        // records.
        assertEquals( "Summary", oResponse.getDescription() );
        // A TotalRecord of NA reads as 0.
        assertEquals( 0, oResponse.getTotalRecords() );
        assertEquals( 2, oResponse.getErrorRecords() );
        assertEquals( 3, oResponse.getTotalErrors() );
        assertEquals( 2, oResponse.getErrorList().size() );
        assertError( (ENResponseError)oResponse.getErrorList().get( 0 ), "E1", "first", "R1", "a", "b" );
        assertError( (ENResponseError)oResponse.getErrorList().get( 1 ), "E2", "second", "R2", "c" );
        assertNull( oResponse.getPayload() );
    }

    /**
     * The company is fixed for every caller. Ids are compared first by count, then one by one in
     * order.
     */
    static void assertError( ENResponseError oError, String stCode, String stDescription,
                             String stRefId, String... astIds )
    {
        assertEquals( stCode, oError.getErrorCode() );
        assertEquals( stDescription, oError.getDescription() );
        assertEquals( "ACME", oError.getCompanyId() );
        assertEquals( stRefId, oError.getRefId().getId() );
        assertEquals( astIds.length, oError.getIdList().size() );
        for( int i = 0; i < astIds.length; i++ )
        {
            assertEquals( astIds[i], ( (ENResponseError.Id)oError.getIdList().get( i ) ).getId() );
        }
    }
}
