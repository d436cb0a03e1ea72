package com.brisavia.ecxml.messaging;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * ECXML Request Header object (ENHeader). This class is used to create
 * an ENHeader in a String-the form suitable for a SOAP Attachment.
 *
 * This class uses a XMLStreamWriter to build the ENHeader body.
 */

public class ENRequestHeader
{
    private String _stUsername;
    private String _stCompanyIdentifier;
    private String _stPassword;
    private String _stMessageId;
    private ArrayList _liArguments;

    /**
     * Constructor
     */
    public ENRequestHeader()
    {
        // Starts empty, so getBody writes no Argument elements when setArguments is never called.
        _liArguments = new ArrayList();
    }

    /**
     * Returns the CompanyIdentifier for this object.
     *
     * @return the CompanyIdentifier for this object.
     */
    private String getCompanyIdentifier()
    {
        return _stCompanyIdentifier;
    }

    /**
     * Returns the MessageId for this object.
     *
     * @return the MessageId for this object.
     */
    private String getMessageId()
    {
        return _stMessageId;
    }

    /**
     * Returns the ECXML formatted password for this object. The ECXMl format
     * is described by ECXMLUtil class.
     *
     * @return the ECXML password.
     */
    private String getECXMLPassword()
    {
        // The password is hashed together with the message id, so setMessageId must be called
        // before getBody. A different id gives a different Password value.
        return ECXMLUtil.getECXMLPassword( getPassword(), getMessageId(),
                                           getUsername(), getCompanyIdentifier() );
    }

    private String getPassword()
    {
        return _stPassword;
    }

    private String getUsername()
    {
        return _stUsername;
    }
    public void setArguments( ArrayList liArguments )
    {
        // Keeps the caller's list itself. The list must not be null, and every element must be an
        // ENArgument, or getBody throws.
        _liArguments = liArguments;
    }

    public void setCompanyIdentifier( String stCompanyIdentifier )
    {
        this._stCompanyIdentifier = stCompanyIdentifier;
    }

    public void setMessageId( String stMessageId )
    {
        this._stMessageId = stMessageId;
    }

    public void setPassword( String stPassword )
    {
        this._stPassword = stPassword;
    }
    public void setUsername( String stUsername )
    {
        this._stUsername = stUsername;
    }

    /**
     * Returns the ENHeader body by using XMLStreamWriter.
     *
     * @return the ENHeader body as a StringBuffer.
     */
    public StringBuffer getBody()
        throws XMLStreamException
    {
        StringWriter oSWriter = new StringWriter();
        XMLOutputFactory oXOFactory = XMLOutputFactory.newInstance();
        // writeCharacters escapes markup characters, so credential and argument text needs no
        // escaping beforehand.
        XMLStreamWriter oXSWriter = oXOFactory.createXMLStreamWriter( oSWriter );

        // Start building the header
        oXSWriter.writeStartDocument( "UTF-8", "1.0" );

        // Main ENHeader element
        oXSWriter.writeStartElement( "ENHeader" );
        // The default namespace is declared on ENHeader. Children written without a URI fall under
        // it in the output.
        oXSWriter.writeDefaultNamespace( ECXMLConstants.ENHEADER_NS_URI );
        oXSWriter.writeNamespace( "xsi", ECXMLConstants.XSI_NS_URI );
        oXSWriter.writeAttribute( "version", "1.1" );
        oXSWriter.writeAttribute( ECXMLConstants.XSI_NS_URI,
                "schemaLocation", ECXMLConstants.ENHEADER_NS_URI +
                                  " ENHeader-v01.00.xsd" );

        // Credentials element
        oXSWriter.writeStartElement( "Credentials" );

        // Username element
        oXSWriter.writeStartElement( "Username" );
        oXSWriter.writeCharacters( getUsername() );
        oXSWriter.writeEndElement();

        // Password element
        oXSWriter.writeStartElement( "Password" );
        // Carries the MD5 hex digest, never the plain password.
        oXSWriter.writeCharacters( getECXMLPassword() );
        oXSWriter.writeEndElement();

        // Company Identifier element
        oXSWriter.writeStartElement( "CompanyIdentifier" );
        oXSWriter.writeCharacters( getCompanyIdentifier() );
        oXSWriter.writeEndElement();

        // End Credentials element
        oXSWriter.writeEndElement();

        // Arguments
        for( Iterator oIter = _liArguments.iterator(); oIter.hasNext(); )
        {
            ENArgument oArg = (ENArgument)oIter.next();
            oXSWriter.writeStartElement( "Argument" );
            oXSWriter.writeStartElement( "Name" );
            oXSWriter.writeCharacters( oArg.getName() );
            oXSWriter.writeEndElement();
            oXSWriter.writeStartElement( "Value" );
            oXSWriter.writeCharacters( oArg.getValue() );
            oXSWriter.writeEndElement();
            oXSWriter.writeEndElement();
        }    
      
        
        // End ENHeader element
        oXSWriter.writeEndElement();

        // End document
        oXSWriter.writeEndDocument();

        // Flush and close the stream
        oXSWriter.flush();
        // Closing the XML writer leaves the StringWriter and its buffer readable.
        oXSWriter.close();

        // Returns the StringWriter's own buffer. Each call builds a new document and hashes the
        // password again.
        return oSWriter.getBuffer();
    }
}
