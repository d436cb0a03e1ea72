/*
 * Wraps the SOAPContext of a received response and, once in the constructor, stream-parses body
 * part 1 into summary counts and a list of error records, while body part 2 is handed out raw as
 * the payload stream. Summary elements are read only before the first Error start tag. After it,
 * each ErrorRecord start tag opens a new ENResponseError that collects ErrorCode, Description,
 * CompanyId, RefId and Id until the matching end tag appends it to the list.
 */
package com.brisavia.ecxml.messaging;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.soap.rpc.SOAPContext;

/**
 * Class responsible for all ECXML responses.
 *
 * An object of this class is returned from ECXMLTransport.sendMessage(),
 * which builds it from the SOAPContext of the received response.
 */

public class ECXMLResponseMessage
{
    private SOAPContext _oSOAPContext;    

    private String _stDescription;
    
    private int _iTotalRecords;
    private int _iErrorRecords;
    private int _iTotalErrors;
    
    /**
     * Filled only by parse; getErrorList returns this list itself, not a copy.
     */
    private List _liENErrors = new ArrayList();
    
    public ECXMLResponseMessage( SOAPContext oSOAPContext )
        throws Exception
    {
        _oSOAPContext = oSOAPContext;
        parse();
    }

    public InputStream getPayload()
        throws Exception
    {
        InputStream oIStream = null;
        // Index 1 is the part parse reads as the response header, so index 2 is taken as the
        // payload; a null part yields a null stream.
        MimeBodyPart oBodyPart =
                _oSOAPContext.getBodyPart( 2 );
        if( null != oBodyPart )
        {
            oIStream = oBodyPart.getInputStream();
        }
        return oIStream;
    }
    
    public List getErrorList()
    {
        return _liENErrors;
    }

    /**
     * Returns the Description of the response summary.
     *
     * @return the summary Description.
     */
    public String getDescription()
    {
        return _stDescription;
    }

    /**
     * Returns the TotalRecord count of the response summary; NA gives 0.
     *
     * @return the number of records in the response.
     */
    public int getTotalRecords()
    {
        return _iTotalRecords;
    }

    /**
     * Returns the ErrorRecord count of the response summary.
     *
     * @return the number of records in error.
     */
    public int getErrorRecords()
    {
        return _iErrorRecords;
    }

    /**
     * Returns the TotalError count of the response summary.
     *
     * @return the number of errors.
     */
    public int getTotalErrors()
    {
        return _iTotalErrors;
    }
    
    private void parse()
        throws Exception
    {
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // Coalescing makes adjacent character data arrive as one event; DTD support is switched
        // off as well.
        xmlif.setProperty("javax.xml.stream.isValidating", new Boolean(false));
        xmlif.setProperty( "javax.xml.stream.isCoalescing", new Boolean( true ) );
        xmlif.setProperty("javax.xml.stream.supportDTD",new Boolean(false));
        
        
        XMLStreamReader xmlsr = xmlif.createXMLStreamReader( 
                  _oSOAPContext.getBodyPart( 1 ).getInputStream());

        ENResponseError oENError = null;
        // Becomes true at the first Error start tag and is never reset, so every later Description
        // goes to an error record instead of the summary.
        boolean bInError = false;
        
        while( xmlsr.hasNext() )
        {
            xmlsr.next();
            // The checks are not exclusive, but getElementText moves the reader to the end tag, so
            // later checks in the same pass see an end element and fail.
            if( isElement( xmlsr, "Description" ) && !bInError )
            {
                _stDescription = xmlsr.getElementText();
            }
            if( isElement( xmlsr, "TotalRecord" ) && !bInError )
            {
                String stTotal = xmlsr.getElementText();
                // An "NA" total leaves the count at 0; any other non-numeric text makes parseInt
                // throw, and the exception leaves the constructor.
                if( !"NA".equals( stTotal ) )
                {
                    _iTotalRecords = Integer.parseInt( stTotal );
                }
            }
            if( isElement( xmlsr, "ErrorRecord" ) && !bInError )
            {
               _iErrorRecords = Integer.parseInt( xmlsr.getElementText() );
            }
            if( isElement( xmlsr, "TotalError" ) && !bInError )
            {
                _iTotalErrors = Integer.parseInt( xmlsr.getElementText() );
            }
            if( isElement( xmlsr, "Error" ))
            {
                bInError = true;
            }

            // Inside the error section ErrorRecord is a container, so it only opens a new error
            // object and getElementText is never called on it.
            if( isElement( xmlsr, "ErrorRecord" ) && bInError )
            {
                oENError = new ENResponseError();
            }
            if( isElement( xmlsr, "ErrorCode" ) && bInError )
            {
                oENError.setErrorCode( xmlsr.getElementText() );
            }
            if( isElement( xmlsr, "Description" ) && bInError )
            {
                oENError.setDescription( xmlsr.getElementText() );
            }
            if( isElement( xmlsr, "CompanyId" ) && bInError )
            {
                oENError.setCompanyId( xmlsr.getElementText() );
            }
            if( isElement( xmlsr, "RefId" ) && bInError )
            {
                oENError.setRefId(xmlsr.getElementText(), "");                
            }
            if( isElement( xmlsr, "Id" ) && bInError )
            {
                oENError.addId(xmlsr.getElementText(), "");
            }
            // The end tag appends the finished record in document order and clears the reference
            // for the next one.
            if( xmlsr.isEndElement() && xmlsr.getLocalName().equals( "ErrorRecord" ) && bInError )
            {
                _liENErrors.add( oENError );
                oENError = null;
            }            
        }
    }

    /**
     * Matches on local name only, so an element with that name in any namespace counts.
     */
    private boolean isElement( XMLStreamReader xmlsr, String stElement )
    {
        if( xmlsr.isStartElement() && xmlsr.getLocalName().equals( stElement ) )
        {
            return true;
        }
        return false;
    }
}
