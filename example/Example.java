/*
 * The library's one example: what an app does with iwlib, against the server at the URL given
 * (the stand-in server of stubs/, started as the README says).
 * Arguments: server URL, activation code, PIN.
 */
import com.renvozo.iwlib.IW;

public class Example
{
    public static void main(String args[])
    {
        String url = args[0];
        String code = args[1];
        String pin = args[2];

        IW iw = new IW();
        iw.Init("example-device", "example");
        iw.StorageDataSet("");
        iw.WsServerSet(url);
        if (!ok("ActivationStart", iw.ActivationStart(code)) || !ok("ActivationFinalize", iw.ActivationFinalize(code, pin, "example")))
            return;
        for (int i = 0; i < iw.ServiceNb(); i++)
            System.out.println("service " + i + ": " + iw.ServiceName(i));

        iw.OtpModeQuery(0);
        String otp = iw.OtpGenerate(pin);
        if (!ok("OtpResult", iw.OtpResult(IW.RESULT_USED)))
            return;
        System.out.println("offline code: " + otp);

        if (!ok("OnlineOtpStart", iw.OnlineOtpStart(0)) || !ok("OnlineOtpFinalize", iw.OnlineOtpFinalize(0, pin)))
            return;
        System.out.println("online code: " + iw.OtpAnswerOtp());
    }

    /** Prints the call's result code; false where the call failed. */
    static boolean ok(String call, long result)
    {
        System.out.println(call + ": " + (result == IW.ERR_OK ? "ERR_OK" : "failed with ERR_ code " + result));
        return result == IW.ERR_OK;
    }
}
