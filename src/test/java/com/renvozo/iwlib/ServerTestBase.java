package com.renvozo.iwlib;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;

import com.sun.net.httpserver.HttpServer;

import iwserver.IwServer;

/** Starts the stand-in server of stubs/ on a free localhost port for each test. */
public abstract class ServerTestBase
{
    static final String PIN = "1357";
    HttpServer server;

    @Before
    public void startServer() throws Exception
    {
        server = IwServer.start(0, "stubs/iwserver.properties");
    }

    @After
    public void stopServer()
    {
        server.stop(0);
        System.clearProperty("iwlib.mac");
    }

    /** A new token as an app sets it up, pointed at the server; state "" or a saved one. */
    IW token(String state)
    {
        IW iw = new IW();
        iw.Init("SN1", "app");
        iw.StorageDataSet(state);
        iw.WsServerSet("http://localhost:" + server.getAddress().getPort());
        return iw;
    }

    IW activated(String code, String pin)
    {
        IW iw = token("");
        assertEquals(IW.ERR_OK, iw.ActivationStart(code));
        assertEquals(IW.ERR_OK, iw.ActivationFinalize(code, pin, "phone"));
        return iw;
    }

    static long sync(IW iw, String pin)
    {
        long k = iw.SynchronizeStart();
        return k != IW.ERR_OK ? k : iw.SynchronizeFinalize(pin);
    }

    static String onlineOtp(IW iw, int service, String pin, long keytype)
    {
        assertEquals(IW.ERR_OK, iw.OnlineOtpStart(service));
        long k = iw.OnlineOtpFinalizeExt(service, pin, keytype);
        return k == IW.ERR_OK ? iw.OtpAnswerOtp() : "ERR " + k;
    }
}
