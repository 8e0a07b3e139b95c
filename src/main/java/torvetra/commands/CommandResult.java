/*
 * Carries a command's success flag with a JSON body; the String constructor wraps text under
 * "msg", and resultToTransmit adds a "status" of OK or ERROR before serializing.
 */
package torvetra.commands;

import org.json.simple.JSONObject;

/**
 * Resultat eines Kommandos 
 *
 */
public class CommandResult {
	
	private boolean ok = false;
	private JSONObject jsonMsg = null;
	
	public boolean isOk() {
		return ok;
	}

	public JSONObject getJsonMsg() {
		return jsonMsg;
	}

	public CommandResult(boolean ok, JSONObject msg) {
		super();
		this.ok = ok;
		this.jsonMsg = msg;
	}

	public CommandResult(boolean ok, String msg) {
		super();
		this.ok = ok;
		jsonMsg = new JSONObject();
		jsonMsg.put("msg", msg);
	}

	@Override
	public String toString() {
		return "CommandResult [ok=" + ok + ", msg=" + jsonMsg.toString() + "]";
	}
	
	public String resultToTransmit() {
		// This writes into the held JSON object, so the status key stays in it afterwards.
		if (ok)
			jsonMsg.put("status", "OK");
		else 
			jsonMsg.put("status", "ERROR");
			
		return jsonMsg.toString();
	}
}
