package com.brisavia.ecxml.messaging;

/**
 * Class containing namespace constants and miscellaneous constants used for
 * general ECXML communication.
 */

public abstract class ECXMLConstants
{
    /**
     * SOAP Envelope namespace URI.
     */
    public static final String SOAP_ENVELOPE_NS_URI =
            "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * ebXML namespace URI.
     */
    public static final String EBXML_NS_URI =
            "http://www.ebxml.org/namespaces/messageHeader";

    /**
     * ECXML header namespace URI.
     */
    public static final String ENHEADER_NS_URI =
            "http://www.employease.com/EConnectXML/ENHeader";

    /**
     * ECXML response header namespace URI.
     */
    public static final String RESPONSE_ENHEADER_NS_URI =
            "http://www.employease.com/EConnectXML/ENResponse";

    /**
     * XML Schema instance namespace URI.
     */
    public static final String XSI_NS_URI =
            "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * XML Schema namespace URI.
     */
    public static final String XSD_NS_URI =
            "http://www.w3.org/2000/10/XMLSchema";

    /**
     * XLink namespace URI.
     */
    public static final String XLINK_NS_URI =
            "http://www.w3.org/1999/xlink";

    /**
     * Content ID for SOAP Envelope when dealing with multipart
     * https post messaging.
     */
    public static final String SOAP_ENVELOPE_CID = "envelope_12345";

    /**
     * Content ID for ECXML requests and responses when dealing with multipart
     * https post messaging.
     */
    public static final String ENHEADER_CID = "enheader_12345";

    /**
     * Content ID for ECXML payload for upload requests when dealing with multipart
     * https post messaging.
     */
    public static final String PAYLOAD_CID = "payload_12345";

    /**
     * Company identifier used as an addressing identifier for the ECXML
     * Service. This value is used as the To Party ID and in the CPAId
     * of ECXML messaging.
     */
    public static final String EN_CO_IDENTIFIER = "vendor.example";

    /**
     * ebXML Service value sent in the message header.
     */
    public static final String SERVICE = "https://home.vendor.example/EConnectXML";
}
