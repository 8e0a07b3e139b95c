package torvetra.commands;

import com.sun.net.httpserver.HttpExchange;

import torvetra.ITseStatus;
import torvetra.TorveTraLog;

/**
 * Interface for TSE Commands.
 *
 */
public interface ITseCommand {
	/**
	 * Execute the TSE Commands.
	 * @param tseStatus current status of the TSE.
	 * @return result of the TSE Command.
	 */
	public CommandResult doCmd(ITseStatus tseStatus);

	/**
	 * provided pin for command.
	 * @return pin.
	 */
	public String getPass();
	
	/**
	 * Cmd requested by client.
	 * @return cmd.
	 */
	public String getCmd();
	
	/**
	 * @return mount point used by TSE Command.
	 */
	public String getMountPoint();
	
	/**
	 * @param mountPoint used by TSE Command.
	 */
	public void setMountPoint(String mountPoint);
	
	/**
	 * @param log used by TSE Command.
	 */
	public void setLogger(TorveTraLog log);
	
	/**
	 * Client HTTP Server related info of the http exchange.
	 * @param httpExchange
	 */
	public void setHttpExchange(HttpExchange httpExchange);
}
