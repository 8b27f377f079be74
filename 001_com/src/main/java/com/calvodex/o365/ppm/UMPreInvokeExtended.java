/*
 * Adjusts the base installer's PPM launch. The jTDS jar path is removed from the command entries,
 * and for web updates the um.bat key is dropped before the base install runs.
 */
package com.calvodex.o365.ppm;

import java.util.List;
import java.util.Properties;

public class UMPreInvokeExtended extends com.zoho.tools.update.installer.UMPreInvoke {
	@Override
	protected void appendAdditionalOptionsToInvokePPM(List<String> commandList,Properties p){
		for (int i=0; i < commandList.size(); i++) {
			String cmd = commandList.get(i);
			// Strip the jTDS 1.3.1 jar path from the command
			if (cmd.contains("jtds")) {
				// Only this exact relative Windows path is removed; other jtds entries stay
				// unchanged.
				cmd = cmd.replace(".\\lib\\jtds-1.3.1.jar", "");
				commandList.set(i, cmd);
			}
		}
		super.appendAdditionalOptionsToInvokePPM(commandList,p);
	}
	
	@Override
	public int install(Properties p) {
		if("true".equalsIgnoreCase(System.getProperty("IsWebUpdate"))){
			if(p.containsKey("um.bat")){
				p.remove("um.bat");
			}
		}
		return super.install(p);
	}
}
