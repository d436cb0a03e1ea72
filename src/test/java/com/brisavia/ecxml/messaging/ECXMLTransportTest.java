/*
 * Integration tests that send real requests through ECXMLTransport to ECXMLServiceStub, an
 * in-process HTTP server on the loopback address. One plain-HTTP server for a single account is
 * started before all tests and stopped after them, and each test builds its URL from that server's
 * port. The tests cover a good login with the payload echoed back, a wrong password that yields
 * one login error, routing through an HTTP proxy, and HTTPS. For HTTPS, a key pair and a trust
 * store are generated with the JDK's keytool and a second server is started.
 */
package com.brisavia.ecxml.messaging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import ecxmlservice.ECXMLServiceStub;

/**
 * Round trips through ECXMLTransport to the stand-in ECXML service started in-process.
 */
public class ECXMLTransportTest
{
    private static final String PAYLOAD = "<Employees><Employee/><Employee/></Employees>";

    private static HttpServer _oServer;

    @Rule
    public TemporaryFolder _oFolder = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // Port 0 lets the system pick a free port, read back through getAddress. The two nulls
        // mean no keystore, so the server speaks plain HTTP.
        _oServer = ECXMLServiceStub.start( 0, "jdoe", "ACME", "secret", null, null );
    }

    @AfterClass
    public static void stopStandIn()
    {
        _oServer.stop( 0 );
    }

    private static String url( String stScheme, String stHost, int iPort )
    {
        // The server's handler is registered at /, which also matches /ecxml.
        return stScheme + "://" + stHost + ":" + iPort + "/ecxml";
    }

    private static String read( InputStream oIn )
    {
        // The pattern \A matches only at the start of input, so next() returns the whole stream as
        // one token. An empty stream makes next() throw NoSuchElementException.
        return new Scanner( oIn, "UTF-8" ).useDelimiter( "\\A" ).next();
    }

    @Test
    public void goodLoginWithPayload() throws Exception
    {
        ECXMLResponseMessage oResponse =
                new ECXMLTransport( url( "http", "localhost", _oServer.getAddress().getPort() ) )
                        .sendMessage( new ECXMLRequestMessage( "jdoe", "ACME", "secret", "_Put_Emp",
                                                               new StringBuffer( PAYLOAD ) ) );
        // The server counts the child elements of the payload's root, so two Employee elements
        // give 2.
        assertEquals( 2, oResponse.getTotalRecords() );
        assertEquals( 0, oResponse.getTotalErrors() );
        assertEquals( 0, oResponse.getErrorList().size() );
        assertEquals( PAYLOAD, read( oResponse.getPayload() ) );
    }

    @Test
    public void wrongPasswordGivesOneError() throws Exception
    {
        ECXMLRequestMessage oRequest = new ECXMLRequestMessage( "jdoe", "ACME", "wrong", "_Get_Emp" );
        // The fixed id must come back as the error's RefId, which assertError checks.
        oRequest.setMessageId( "MSG-7" );
        ECXMLResponseMessage oResponse =
                new ECXMLTransport( url( "http", "localhost", _oServer.getAddress().getPort() ) )
                        .sendMessage( oRequest );
        assertEquals( 1, oResponse.getTotalErrors() );
        assertEquals( 1, oResponse.getErrorList().size() );
        // The error record's single Id is the user name that was sent.
        ECXMLResponseMessageTest.assertError( (ENResponseError)oResponse.getErrorList().get( 0 ),
                "LOGIN_FAILED", "Wrong user name, company or password", "MSG-7", "jdoe" );
    }

    @Test
    public void sendsThroughTheProxy() throws Exception
    {
        try
        {
            ECXMLResponseMessage oResponse =
                    new ECXMLTransport( url( "http", "ecxml.invalid", 1 ), null, "127.0.0.1",
                                        Integer.toString( _oServer.getAddress().getPort() ) )
                            .sendMessage( new ECXMLRequestMessage( "jdoe", "ACME", "secret", "_Get_Emp" ) );
            assertEquals( "Done _Get_Emp for jdoe@ACME", oResponse.getDescription() );
        }
        finally
        {
            // These properties are JVM-wide. They are cleared whether or not the send succeeds, so
            // no proxy setting reaches later tests.
            System.clearProperty( "proxyHost" );
            System.clearProperty( "proxyPort" );
        }
    }

    @Test
    public void sendsOverHttpsWithTheTrustStore() throws Exception
    {
        File oKeys = new File( _oFolder.getRoot(), "stub-keys.p12" );
        File oCert = new File( _oFolder.getRoot(), "stub.cer" );
        File oTrust = new File( _oFolder.getRoot(), "trust.jks" );
        // The certificate names localhost both as CN and as a DNS subject alternative name,
        // matching the host in the https URL below.
        keytool( "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost",
                 "-ext", "SAN=dns:localhost", "-keystore", oKeys.getPath(), "-storepass", "changeit" );
        keytool( "-exportcert", "-alias", "stub", "-keystore", oKeys.getPath(),
                 "-storepass", "changeit", "-file", oCert.getPath() );
        // The exported certificate alone goes into a new JKS store, which the transport receives
        // below as its trust store.
        keytool( "-importcert", "-noprompt", "-storetype", "JKS", "-alias", "stub",
                 "-file", oCert.getPath(), "-keystore", oTrust.getPath(), "-storepass", "changeit" );
        HttpServer oHttps = ECXMLServiceStub.start( 0, "jdoe", "ACME", "secret",
                                                    oKeys.getPath(), "changeit" );
        try
        {
            ECXMLResponseMessage oResponse =
                    new ECXMLTransport( url( "https", "localhost", oHttps.getAddress().getPort() ),
                                        oTrust.getPath() )
                            .sendMessage( new ECXMLRequestMessage( "jdoe", "ACME", "secret", "_Get_Emp" ) );
            assertEquals( "Done _Get_Emp for jdoe@ACME", oResponse.getDescription() );
        }
        finally
        {
            // This server belongs to this test only, so it is stopped here; the shared server
            // stays up.
            oHttps.stop( 0 );
        }
    }

    private static void keytool( String... astArgs ) throws Exception
    {
        String[] astCommand = new String[astArgs.length + 1];
        // keytool is taken from the Java installation that runs the tests.
        astCommand[0] = System.getProperty( "java.home" ) + File.separator + "bin"
                        + File.separator + "keytool";
        System.arraycopy( astArgs, 0, astCommand, 1, astArgs.length );
        // Merging stderr into stdout lets one read drain all output. Reading before waitFor keeps
        // a full pipe from stalling the process.
        Process oProcess = new ProcessBuilder( astCommand ).redirectErrorStream( true ).start();
        String stOutput = read( oProcess.getInputStream() );
        // The exit code must be 0, and keytool's captured output becomes the failure message.
        assertEquals( stOutput, 0, oProcess.waitFor() );
    }
}
