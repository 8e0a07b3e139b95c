/*
 * Simulates TSE signing: each accepted sign command returns a JSON result with counters, a
 * timestamp and one of a rotating set of fixed signature strings. doCmd maps the command name to a
 * process type and calls signvalue, which first requires makeTseReady and waitForTseReady to
 * succeed. The signature counter, transaction number and rotation index are static. They are
 * therefore shared by every instance in the JVM and advance together with each signature produced.
 */
package torvetra.commands.sim;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.util.Base64;

import org.json.simple.JSONObject;

import torvetra.ITseStatus;
import torvetra.commands.BaseTseCommand;
import torvetra.commands.CommandResult;

public class TseSignCommandSimulation extends BaseTseCommand {


    /**
     * Both counters are incremented before use, so the first signature reports counter 1 and
     * transaction 1, and they keep counting for the life of the process.
     */
    private static long staticSigCounter = 0;
    private static long staticTransNumber = 0;
    /**
     * Index into signatures for the next result, wrapped with modulo after each use.
     */
    private static int signatureIndex = 0;


    public String value;

    @JsonIgnore
    public static String correctPass = "";

    @JsonIgnore
    private String[] signatures = {
            "fbaGExar80UOZ3XzwvALfsO/W4v46g6KWRrWtMYrPBeDnzAP5KOu/JNtTim32M+XcdUpd2WZmdUH6uMyqHNWFYsBRM/xXuH40STg2Y+V2mWJjO8Hdtrh4BGxs1vwds5G",
            "JGNc9+EDFSF4wdXwWk9JlcaCQNjab+gEmpEkG6R78bJ2hHDIDcKO2ubFKyQFcJOXXhaPrMuTMnU6qZF5s6xKlieHe+1DWGvSS2JXOCbnUvlhfSlT7rTWCyjlfBm3K4Yx",
            "c6B4Mhj0kL/w7OCcFmfBvSA0x4QrAGfvUiQaYr9YyQXJI8KnKJjPz+NHwmSZnHjmgrruHMEf6b5bVlpUMLZcEHfoej5FTy51Pzz1+mV0vSeOIAOIXpD96+wRpRwwZp8B",
            "h8YfZwXyIIa7cFi5NpKAeATutbiU6UX0RNMnWojwQ1fmqv2hXUOzFPb7Ijf3X2K0L8PwSPmiE/m8j0zKVy4ujIzwwD5+IEk5/79J7ZgWSpI8ECzIu2yEW1gZXmy1xzAs",
            "QWWAzhyH5ymMzKa/O1dFrRttnNrPSXaXWNJRFr/YER5UBhhcpduwneiuhguM1tpRWTUsh+qysXsqUl39Zh14VeITQib2tWxpUrX778V7CrZ4q2yY+8ExppfflHCRoiYc",
            "QMcOaBXP1cukbHuF3JH/7XJcb+u9hZz4qmvpLjuAYkcOYPPCtRzKqUmiI8x9SRwbN5q7BkcUdSJHzsApc+A+DVU8So9djChBi6RnsC7rzE31XH8ypBG5V4DF1MLfyeYC"
    };

    @JsonIgnore
    private String serialNo = "7E5B69CC5E41C803F17242DAC2B3664D33FC2C1039FE892AB0B1D81FF695A7AA";



    /**
     * Exact, case-sensitive match; any other name returns a failed result that quotes it.
     */
    public CommandResult doCmd(ITseStatus tseStatus) {
        if (this.cmd.compareTo("signorders") == 0)
        {
            return this.signvalue(tseStatus, "Bestellung-V1");
        }
        else if (this.cmd.compareTo("signnormalbill") == 0)
        {
            return this.signvalue(tseStatus, "Kassenbeleg-V1");
        }
        else if (this.cmd.compareTo("signfreecontent") == 0)
        {
            return this.signvalue(tseStatus, "SonstigerVorgang");
        }

        return new CommandResult(false, "No valid command sent: " + this.cmd);

    }


    /**
     * A failed makeTseReady result is returned unchanged, and a false from waitForTseReady becomes
     * a generic "TSE not ready" failure. The counters advance only after both checks pass.
     */
    private CommandResult signvalue(ITseStatus tseStatus, String processType) {
        CommandResult makeReadyResult = makeTseReady(tseStatus);
        if (!makeReadyResult.isOk()) {
            return makeReadyResult;
        }

        boolean tseIsReady = waitForTseReady(tseStatus);
        if (!tseIsReady) return new CommandResult(false, "TSE not ready");

        logger.log1("Starte Simulation der Signierung");

        staticSigCounter++;
        staticTransNumber++;

        long sigCounter = staticSigCounter;
        long trans = staticTransNumber;
        // cycle through the fixed demo signatures
        String signatureBase64 = signatures[signatureIndex];
        // With six entries the index runs from 0 to 5 and then wraps, so the seventh signature
        // reuses the first string.
        signatureIndex = (signatureIndex + 1) % signatures.length;


        String tsePublicKeyBase64 = "BFa72LLBEGO5ycFraOubP491AuEnnaikkJqt9CcCIMVyyxdbR+O7f1QYBsoX4zuuzyOCPhKvohCwm6OrJujdimZQVLqUsYj6KSh/S07bqxZ6d/5npEKEmx9pNRy0b1qQOg==";

        String tseCertificate = Base64.getEncoder().encodeToString(new byte[]{10,20,30});

        byte[] tseSerialNo={1,2,3,4,5,6,7};
        String serialNoBase64 = Base64.getEncoder().encodeToString(tseSerialNo);

        // Seconds since the epoch, used both in the log and as logtime in the JSON.
        long time = Instant.now().getEpochSecond();
        String sigAlg = "ecdsa-plain-SHA384";

        logger.log1("  Last Transaction Details");
        logger.log1("  Log Time: " + time);
        logger.log1("  Signature Counter: " + sigCounter);
        logger.log1("  Transaction Number: " + trans);
        logger.log1("  Log Message Length: 3081DC020102060904007F000703070101801146696E6973685472616E73616374696F6E810...");
        logger.log1("  SigAlg: " + sigAlg);
        logger.log1("  Signature: " + signatureBase64);
        logger.log1("  TSESerialNo: " + serialNoBase64);
        logger.log1("  TSEPublicKey: " + tsePublicKeyBase64);


        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", "OK");
        jsonObject.put("logtime", time);
        jsonObject.put("trans", trans);
        jsonObject.put("sigcounter", sigCounter);
        jsonObject.put("sigalg", sigAlg);
        jsonObject.put("signature", signatureBase64);
        jsonObject.put("publickey", tsePublicKeyBase64);
        // Uses the hex serialNo field, not the serialNoBase64 value logged above.
        jsonObject.put("serialno", serialNo);
        jsonObject.put("certificate", tseCertificate);

        return new CommandResult(true, jsonObject);
    }


}
