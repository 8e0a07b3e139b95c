/*
 * Simulates the administrative commands of a TSE for demo use, without touching real hardware.
 * doCmd picks a handler from the command string, and most handlers only log and return fixed or
 * computed text in a CommandResult. The check and local-export handlers coordinate through the
 * shared ITseStatus busy flag. Each sets the flag before its work and clears it before returning,
 * so the two operations do not overlap. Both export paths stream the same sample tar file, read
 * from a path relative to the working directory, either into the configured export file or into an
 * HTTP response.
 */
package torvetra.commands.sim;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.secureflashcard.wormapi.WormError;
import com.secureflashcard.wormapi.WormException;
import com.secureflashcard.wormapi.WormInitializationState;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import torvetra.ITseStatus;
import torvetra.commands.BaseTseCommand;
import torvetra.commands.CommandResult;

public class TseAdminCommandSimulation extends BaseTseCommand {

    /**
     * PUK bytes bound from the request; toString prints them alongside pass and pin.
     */
    public byte[] puk;

    @JsonIgnore
    public static String correctPass = "";

    @JsonIgnore
    private final String credseed = "CREDSEED_PLACEHOLDER";



    /**
     * Arrays.toString renders each byte of pin and puk as a decimal list, for example [1, 2], and
     * prints null for a missing array, so the full credential values appear in the output.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Tsecmd [pass=");
        builder.append(this.pass);
        builder.append(", pin=");
        builder.append(Arrays.toString(this.pin));
        builder.append(", puk=");
        builder.append(Arrays.toString(this.puk));
        builder.append(", cmd=");
        builder.append(this.cmd);
        builder.append("]");
        return builder.toString();
    }


    /**
     * Matches cmd exactly and case-sensitively through compareTo == 0, and a null cmd throws
     * NullPointerException before any branch runs. exportdownload and exportdemodownload reach the
     * same handler. Any unmatched text, including an empty string, yields a failed result that
     * quotes the command.
     */
    public CommandResult doCmd(ITseStatus tseStatus) {
        if (this.cmd.compareTo("factory_reset") == 0)
        {
            return this.setup(true);
        }
        else if (this.cmd.compareTo("setup") == 0)
        {
            return this.setup(false);
        }
        else if (this.cmd.compareTo("getinfo") == 0)
        {
            return this.infoTask();
        }
        else if (this.cmd.compareTo("decom") == 0)
        {
            return this.decom();
        }
        else if (this.cmd.compareTo("exportdownload") == 0)
        {
            // Relies on the httpExchange field being set on this command; tseStatus is not used
            // for downloads.
            return this.exportdownload(httpExchange);
        }
        else if (this.cmd.compareTo("exportlocal") == 0)
        {
            return this.export_to_local_tmp(tseStatus);
        }
        else if (this.cmd.compareTo("exportdemodownload") == 0)
        {
            return this.exportdownload(httpExchange);
        }
        else if (this.cmd.compareTo("forceselftest") == 0)
        {
            return this.selftest(tseStatus, true);
        }
        else if (this.cmd.compareTo("selftest") == 0)
        {
            return this.selftest(tseStatus, false);
        }
        else if (this.cmd.compareTo("getlog") == 0)
        {
            return this.getlog();
        }
        else if (this.cmd.compareTo("check") == 0)
        {
            return this.check(tseStatus);
        }
        else if (this.cmd.compareTo("userunblock") == 0)
        {
            return this.userunblock(tseStatus);
        }

        return new CommandResult(false, "No valid command sent: " + this.cmd);

    }




    private CommandResult selftest(ITseStatus tseStatus, boolean force) {
        logger.log0("Start Self Test");
        // TODO - implement TseAdminCommand.selftest
        logger.log0("Completed Self Test");

        return new CommandResult(true, "Self Test completed");
    }


    public CommandResult decom () {
        logger.log0("Start Decom");
        // TODO - implement TseAdminCommand.decom
        logger.log0("Completed Decom");

        return new CommandResult(true, "Decommission completed");
    }



    /**
     * Only writes two log lines; it never fails and never touches tseStatus.
     */
    private CommandResult userunblock(ITseStatus tseStatus) {
        logger.log2("Simulate start userunblock");
        logger.log2("Simulate completed userunblock");
        return new CommandResult(true, "User unblocked");
    }







    /**
     * String concatenation turns the CommandResult from setupTask into text, which is followed by
     * a fixed Info line. The overall result is always successful, because any WormException other
     * than the client-not-registered case propagates out of setupTask instead.
     */
    public CommandResult setup(boolean includeFactoryReset) {
        String out = this.setupTask(includeFactoryReset) + "\n"; // Simulation, normalerweise OK wenn hier keine Exceptions fliegen

        logger.log2("Start InfoTask");
        out += "Info...\n";
        logger.log2("Completed InfoTask. Out=" + out);

        return new CommandResult(true, out);
   }


    /**
     * Builds its message in steps: the reset-flag text, then the self-test text, then login output
     * to stdout and a closing time note. Example: includeFactoryReset true with no exception gives
     * "Factory Reset done. Self Test completed. Time updated".
     */
    private CommandResult setupTask(boolean includeFactoryReset) {

        String log = "";

        if (includeFactoryReset) {
            log += "Factory Reset done. ";

        } else {
            log += "No factory reset done. ";
        }

        try {
            logger.log0("Start Self Test");
            logger.log0("Completed Self Test");
            log += "Self Test completed. ";
        }
        catch (WormException e) {
            // Only the client-not-registered error leads on to setup; any other WormException is
            // rethrown to the caller.
            if (e.error() != WormError.WORM_ERROR_CLIENT_NOT_REGISTERED) {
                throw e;
            }
            WormInitializationState initState = WormInitializationState.WORM_INIT_UNINITIALIZED;

            log += "Init state = " + initState.toString() + ".";
            if (initState != WormInitializationState.WORM_INIT_UNINITIALIZED) {
                logger.log2("TSE was already intialized - setup not done");
                log += "TSE was already intialized - setup not done";
                return new CommandResult(true, log);
            }

            logger.log0("Start Setup");
            logger.log0("Completed Setup");
            log += "Setup completed. ";
         }


        // Login is only echoed to standard output, not to the logger, and runs after either path
        // through the try.
        System.out.println("Start Login");
        System.out.println("Logged in");

        log += "Time updated";

        return new CommandResult(true, log);
    }


    private CommandResult infoTask() {

        // Fixed at 3, so the replacement warning, which is appended only when fewer than 1
        // signature remains, is not added.
        long remainingSignatures = 3;

        String remainingSignaturesTxt = "Anzahl verbleibender Signaturen: " + remainingSignatures;
        if (remainingSignatures < 1) remainingSignaturesTxt += " (TSE auswechseln!)";

        long timestamp = System.currentTimeMillis() / 1000;

        // Expiry is set 20 seconds after now, so the comparison below finds it still valid and
        // certValidTxt stays empty.
        long certExpirationDate = timestamp + 20;
        String certValidTxt = "";
        if (certExpirationDate <= timestamp) {
            certValidTxt = "Zertifikat ist abgelaufen! TSE auswechseln!\n";
        }

        // The report is plain text with one key/value pair per line; the two computed lines are
        // appended last.
        String result = "\n\nHINWEIS:\nDas sind nur statische Demo-Werte. Sie stammen nicht von einer echten TSE!!!\n\n";
        result += "TseDescription: BSI-K-TR-0362\n";
        result += "Serial Number: 7F5B69CC5E41C803F17242DAC2B3664D33FC2C1039FE892AB0B1D81FF695A7BA\n";
        result += "Hardware Version: 65538\n";
        result += "Size: 24\n";
        result += "Tar Export Size: 13312\n";
        result += "Public Key: 0456BBD8B2C11063B9C9C16B68EB9B3F8F7502E1279DA8A4909AADF4270220C573CB175B47E3BB7F541806CA17E33BAECF23823E12AFA210B09BA3AB26E8DE8A665054BA94B188FA29287F4B4EDBAB167A77FE67A442849B1F69351CB46F5A903A\n";
        result += "certificateExpirationDate: 2026-05-29 01:59:59\n";
        result += "Created Signatures: 892\n";
        result += "hasValidTime: true\n";
        result += "Worm State: TSE is initialized\n";
        result += "IsCtssInterfaceActive = true\n";
        result += "HasChangedAdminPin = true\n";
        result += "HadChangedTimeAdminPin = true\n";
        result += "HasChangedPUK = true\n";
        result += "IsDeveloppmentFirmware = false\n";
        result += "Software version = 65538\n";
        result += "Needs replacement = false\n";
        result += "CustomizationIdentifier = 474D4953\n";
        result += "Form Factor of TSE=SD\n";
        result += remainingSignaturesTxt + "\n";
        result += certValidTxt;


        return new CommandResult(true, result);
    }



    private CommandResult export_to_local_tmp(ITseStatus tseStatus) {

        // Refuses to run while another operation holds the busy flag, and otherwise takes the flag
        // itself.
        if (tseStatus.isBusy()) return new CommandResult(false,"TSE is busy");
        tseStatus.setIsBusy(true);

        String exportFile = tseStatus.getTarExportFile();

        // The sample is opened relative to the process working directory. The export file is
        // opened in append mode, so each successful run adds another full copy to the end of an
        // existing file.
        try(    FileInputStream inputStream = new FileInputStream("src/main/java/torvetra/commands/sim/tse-export-sample.tar");
                FileOutputStream output = new FileOutputStream(exportFile, true))
        {
            int byteRead;

            // Copies one byte per read and write call until read returns -1 at end of file.
            while ((byteRead = inputStream.read()) != -1)
            {
                output.write(byteRead);
            }
        }
        catch(IOException ex)
        {
            // Try-with-resources has already closed both streams here. The busy flag must be
            // cleared on this path too, or later exports and checks would report busy.
            ex.printStackTrace();
            tseStatus.setIsBusy(false);
            return new CommandResult(false, "Export failed: " + ex.getMessage());
        }

        tseStatus.setIsBusy(false);

        return new CommandResult(true, "Export completed" );
    }



    private CommandResult exportdownload(HttpExchange t) {
        System.out.println("Start Demo TSE Tar-Download");

        // Headers must be set before sendResponseHeaders, after which they can no longer change.
        t.getResponseHeaders().set("Content-Type", "application/x-tar ");
        t.getResponseHeaders().add("Content-Disposition", "filename=tse-export.tar");

        FileInputStream inputStream = null;
        try {
            // A length of 0 makes HttpServer use chunked transfer, so the body size need not be
            // known in advance.
            t.sendResponseHeaders(200, 0);
            System.out.println("Tar-Download: Header 200 sent");
        }
        catch(IOException e1) {
            e1.printStackTrace();
            return new CommandResult(false, "Cannot send data: " + e1.getMessage());
        }

        try {
            // copy the sample file byte by byte to the response body
            inputStream = new FileInputStream("src/main/java/torvetra/commands/sim/tse-export-sample.tar");

            int byteRead;
             while ((byteRead = inputStream.read()) != -1)
            {
                try {
                    // A write failure returns at once, and the finally block still closes the
                    // input stream.
                    t.getResponseBody().write(byteRead);
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                    return new CommandResult(false, "Cannot send data: " + ex.getMessage());
                }
            }
             System.out.println("Tar-Download: Content sent");
            t.getResponseBody().close();
            System.out.println("Tar-Download: Closing response body stream");
           }
        catch(Exception e)
        {
            e.printStackTrace();
            return new CommandResult(false, "Problem: " + e.getMessage());
        }
        finally {
            // Runs on every exit path; a return here after a close failure replaces any result
            // returned from the try or catch above.
            try {
                if (inputStream != null) {
                    inputStream.close();
                    System.out.println("Tar-Download: Closed demo input stream");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return new CommandResult(false, "Error closing sample input file: " + e.getMessage());
            }
        }

        // Reached only when no earlier return fired, so the exchange is closed only after a
        // complete send.
        t.close();
        System.out.println("Tar-Download: Closed HttpExchange");

        return new CommandResult(true, "Export completed" );
    }


    private static CommandResult getlog() {
       // Passes false to the logger's output call and returns its text as the message.
       return new CommandResult(true, logger.output(false));
    }


    /**
     * When tseStatus reports that a check is not useful, returns OK at once without taking the
     * busy flag. Otherwise it takes the flag and sleeps one second while logging a simulated self
     * test. It then marks the time as set, releases the flag and records a successful check.
     */
    private static CommandResult check(ITseStatus tseStatus) {
        // TODO: Prüfungen
        // WormApi.getIsReadyForSign
        // TarExport. TarExportLength
        // Unix Zeit prüfen

        if (!tseStatus.isCheckUseful()) return new CommandResult(true, "OK");
        if (tseStatus.isBusy()) return new CommandResult(false, "TSE is busy");
        tseStatus.setIsBusy(true);
        logger.log2("Check for TSE Status and availability");

        logger.log0("Simuliere Self Test");
        try {
            // An interrupt ends the wait early; it is printed and the check still completes as
            // successful.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.log0("Beende Simulation Self Test");

        tseStatus.setTseTimeSet(true);
        tseStatus.setIsBusy(false);
        tseStatus.setLastCheckResult(true);
        tseStatus.setSuccessfulCheckIsDone();

        return new CommandResult(true, "OK");
    }




}
