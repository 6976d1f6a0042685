/*
 * Builds an enclosure's blade list through a chain of SSH commands, sending one command per reply.
 * The listing of present blades seeds a sorted map keyed by blade name. Each blade's slot bitmap
 * then fills its slot list, and each blade's FRU product data becomes a BladeInfo with model and
 * serial. Finally each blade's BMC address is read in turn. The map, the current blade name and
 * the current slot carry progress between callbacks, so one instance must see the replies of one
 * run in order; the result, or the first error, goes to the caller's handler.
 */
package telviza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.GroupedNode;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class MM910BladeStatusLisener implements SSH2ResponseListener
{
	/**
	 * Filled in and handed to the caller at the end of a run; the getter returns this same
	 * instance, so a later run overwrites its fields.
	 */
	protected EnclosureBladeInfo enclosureBladeInfo = new EnclosureBladeInfo();
	public EnclosureBladeInfo getEnclosureBladeInfo()
	{
		return enclosureBladeInfo;
	}
	
	/**
	 * Created when the FRU phase starts and filled in map key order; a blade whose name has no
	 * number after "blade" gets no entry.
	 */
	protected ArrayList<BladeInfo> blades;
	protected ArrayList<BladeStatus> bladeStatus;
	/**
	 * First slot number of the blade whose BMC address is awaited; -1 means no address request is
	 * pending, which is what lets the final report go out.
	 */
	protected int currentSlot = -1;
	/**
	 * Map key of the blade whose bitmap or FRU reply is awaited, e.g. "blade3".
	 */
	protected String curBlade;

	/**
	 * Maps trimmed blade names to their slot numbers; TreeMap orders keys as strings, so "blade10"
	 * comes before "blade2" and that is the order of every query below.
	 */
	TreeMap<String, ArrayList<Integer>> results = new TreeMap<String,  ArrayList<Integer>>();

	public void onResponse(String response, SSH2TransmitCtx ctx)
	{
		// The context carries the caller's handler and the node, whose SSH session sends every
		// follow-up command with this same listener and context.
		HuaweiMM910CallbackCtx context = (HuaweiMM910CallbackCtx)(ctx.userObj);
		NodeCommEventHandler nech = context.callerCallback;
		TelviZaImpl node = ((TelviZaImpl)(context.node)); 
		
		// A transport error ends the chain; no further command is sent.
		if (ctx.error != null) {
			PluginLogger.error("Node address:[" + node.sshCommand.address + "], Error occurs" + ctx.error.getMessage());
			nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
			return;
		}
		// The branch is chosen by marker text in the reply, not by a stored phase, so each reply's
		// content alone decides how it is read.
		if (response.contains("List Present Information:"))
		{
			// Clearing the map lets a new listing start a fresh run on the same instance.
			results.clear();
			String []slots = response.split(MM910Result.NEWLINE);
			if(slots.length > 0){
				// Lines are tested before trimming, so an indented blade line is skipped;
				// duplicate names collapse into one key.
				for(String slot : slots){
					if(slot.startsWith("blade")){
						results.put(slot.trim(), new ArrayList<Integer>());
					}
				}
				if(results.size() > 0){
					// Bitmaps are fetched one blade at a time, starting from the smallest key.
					curBlade = results.firstKey();
					String cmd = "smmget -l " + curBlade + " -d bladeslotbitmap ";
					try
					{
						node.sshCommand.executeCommand(cmd, this, context);
					}
					catch (IOException e)
					{
						nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
						return;
					}
				}else{
					// With no blades present, an empty list is reported at once, with the chassis
					// size fixed at 32.
					enclosureBladeInfo.slotNumberinChassis = 32;
					enclosureBladeInfo.blades = new BladeInfo[0];
					GroupedNode groupedNode = new GroupedNode();
					groupedNode.enclosureBladeInfo = enclosureBladeInfo;
					nech.handleEvent(groupedNode, null);
				}
			}
		}else if (response.contains("blade has slotbitmap:"))
		{	
			String []info = response.split(MM910Result.NEWLINE);
			if(info.length >= 3){
				// The third line is read as space-separated slot numbers, e.g. "3 4" gives slots 3
				// and 4 for the current blade; any non-numeric token, including the empty one left
				// by a double space, ends the run.
				String []slots = info[2].split(MM910Result.SPACE);
				for(String slot : slots)
				{
					try{
						int s = Integer.parseInt(slot);
						results.get(curBlade).add(s);
					}catch(NumberFormatException e){
						nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
						return;
					}
				}
			}
			// A bitmap without slot numbers would leave the blade unread and be asked for again.
			if(results.get(curBlade).isEmpty()){
				nech.handleEvent(null, new PluginCommunicationException("Node address:[" + node.sshCommand.address + "], " +
						"Unexpected response: " + response));
				return;
			}
			// Finds, in key order, the next blade with no slots yet; at most one command goes out
			// per reply.
			boolean found = false;
			for(String blade : results.keySet()){
				if(results.get(blade).isEmpty()){
					curBlade = blade;
					String cmd = "smmget -l " + curBlade + " -d bladeslotbitmap ";
					try{
						node.sshCommand.executeCommand(cmd, this, context);
						found = true;
					}catch (IOException e)
					{
						nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
						return;
					}
					break;
					
				}
			}
			// Every bitmap is in, so FRU queries restart from the first key; the map now holds
			// each blade's slots.
			if(!found && results.size() > 0){
				blades = new ArrayList<BladeInfo>(results.size());
				curBlade = results.firstKey();
				String cmd = "smmget -l " + curBlade + " -t fru -d productall ";
				try
				{
					node.sshCommand.executeCommand(cmd, this, context);
				}
				catch (IOException e)
				{
					nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
					return;
				}
			}
		}else if (response.contains("Product Manufacturer          : "))
		{
			// Removing the blade marks it done, so an empty map means every FRU reply has been
			// handled.
			ArrayList<Integer> curSlots = results.remove(curBlade);
			// E.g. "blade12" splits into "" and "12", giving master slot 12.
			String []slices = curBlade.split("blade");
			int slot = -1;
			if(slices.length >= 2){
				try
				{
					slot = Integer.parseInt(slices[1]);
				}
				catch (NumberFormatException e)
				{
					nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
					return;
				}
			}
			if(slot != -1){
				BladeInfo bladeInfo = new BladeInfo();
				bladeInfo.masterSlotNumber = slot;
				// Slots are copied in bitmap order; the first one later addresses this blade's BMC
				// query.
				bladeInfo.slotNumber = new Integer[curSlots.size()];
				for(int i = 0; i < curSlots.size(); i++){
					bladeInfo.slotNumber[i] = curSlots.get(i);
				}
				
				try{
					bladeInfo.model = MM910Result.getResultByName(response, MM910Result.MODEL_NUMBER);
					bladeInfo.serialNumber = MM910Result.getResultByName(response, MM910Result.SERIALNUMBER);
					blades.add(bladeInfo);
				}catch(Exception e)
				{
					PluginLogger.error("Node address:[" + node.sshCommand.address + "], Error occurs when parsing the response string, "
							+ e.getClass() + ", " + e.getMessage());
					nech.handleEvent(null, new PluginOperationFailedException(
							"Error occurs when parsing the response string, " + e.getClass() + ", " + e.getMessage()));
					return;
				}
			}
			// More blades are waiting, so the FRU query for the next smallest key is sent.
			if(!results.isEmpty()){
				curBlade = results.firstKey();
				String cmd = "smmget -l " + curBlade + " -t fru -d productall ";
				try
				{
					node.sshCommand.executeCommand(cmd, this, context);
				}
				catch (IOException e)
				{
					nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
					return;
				}	
			}else if(!blades.isEmpty()){
				String cur = blades.get(0).slotNumber[0].toString();
				currentSlot = blades.get(0).slotNumber[0];
				String cmd = "smmget -l blade" + cur + " -d bmcip ";
				try
				{
					node.sshCommand.executeCommand(cmd, this, context);
				}
				catch (IOException e)
				{
					nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
					return;
				}												
			}
		}else if(response.contains(MM910Result.BMC_IP)){
			try{
				String ret = MM910Result.getResultByName(response, MM910Result.BMC_IP);
				for(BladeInfo blade : blades){
					// Every blade whose first slot equals the pending slot takes the address, and
					// the match clears the pending slot.
					if(blade.slotNumber[0] == currentSlot){
						blade.IPAddress = ret;
						currentSlot = -1;
					}
				}
			}catch(Exception e)
			{
				PluginLogger.error("Node address:[" + node.sshCommand.address + "], Error occurs when parsing the response string, "
						+ e.getClass() + ", " + e.getMessage());
				nech.handleEvent(null, new PluginOperationFailedException(
						"Error occurs when parsing the response string, " + e.getClass() + ", " + e.getMessage()));
				return;
			}
			// The next blade not yet asked for its address is queried; if a command goes out,
			// currentSlot is no longer -1 and the report below waits.
			for(BladeInfo blade : blades){
				if(blade.IPAddress == null){
					String cur = blade.slotNumber[0].toString();
					currentSlot = blade.slotNumber[0];
					String cmd = "smmget -l blade" + cur + " -d bmcip ";
					try
					{
						node.sshCommand.executeCommand(cmd, this, context);
					}
					catch (IOException e)
					{
						nech.handleEvent(null, new PluginCommunicationException(e.getMessage()));
						return;
					}
					break;
				}
			}
			// Reached only when every blade has been asked, so the full result is reported once; an empty
			// answer stays as an empty address.
			if(currentSlot == -1){
				// The chassis size is fixed at 32, as in the empty case.
				enclosureBladeInfo.slotNumberinChassis = 32;
				enclosureBladeInfo.blades = blades.toArray(new BladeInfo[0]);
				GroupedNode groupedNode = new GroupedNode();
				groupedNode.enclosureBladeInfo = enclosureBladeInfo;
				nech.handleEvent(groupedNode, null);
			}
		}else{
			// Any other reply ends the chain with a communication exception.
			PluginLogger.error("Node address:[" + node.sshCommand.address + "], " + 
					"Unexpected response: " + response);
			nech.handleEvent(null, new PluginCommunicationException("Node address:[" + node.sshCommand.address + "], " + 
					"Unexpected response: " + response));	
		}
	}

}
