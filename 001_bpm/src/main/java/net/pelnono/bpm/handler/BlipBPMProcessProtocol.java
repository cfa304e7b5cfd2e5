/*
 * Keeps a process protocol: text lines in a TreeMap keyed by epoch millisecond, so iteration and
 * toString list them in time order, plus the ascending set of process ids whose lines it holds.
 * addToProtocol first merges another protocol's ids and lines, then stamps the new line with the
 * current time and "#id: ". Both paths go through insertToProtocol, which moves a line to the next
 * free millisecond when its time is taken. Adding and toString synchronize on the instance.
 */
package net.pelnono.bpm.handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.osbp.bpm.api.IBlipBPMProcessProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlipBPMProcessProtocol extends TreeMap<Long, String> implements IBlipBPMProcessProtocol {
	
	private static final long serialVersionUID = -5351403298895312061L;
	
	// processIds allows easier identification of protocol when merged
	// processId added if created or merged
	private Set<Long> processIds = new TreeSet<Long>();
	
	private final static Logger log = LoggerFactory.getLogger(BlipBPMProcessProtocol.class);
	
	static final int MAX_RETRIES = 50;

	protected BlipBPMProcessProtocol(long processId) {
		this.processIds.add(processId);
	}
		
	@Override
	public boolean equals(Object o) {
		// Equality and hash come only from the timestamp-to-line entries, not from processIds, so
		// the hash changes whenever a line is added.
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	public void addToProtocol(long actualProcessId, String line) {
		addToProtocol(actualProcessId, line, null);
	}
	
	@Override
	public synchronized void addToProtocol(long actualProcessId, String line, IBlipBPMProcessProtocol toBeMerged) {
		// A protocol with equal entries is skipped entirely, its process ids included.
		if(toBeMerged != null && !this.equals(toBeMerged)) {
			this.processIds.addAll(toBeMerged.getProcessIds());
			for(Map.Entry<Long, String> entry : toBeMerged.entrySet()) {
				String newLine = toBeMerged.get(entry.getKey());
				// A line already held at that time is skipped; another line there takes the next free millisecond.
				if(!this.containsKey(entry.getKey()) || !newLine.equals(this.get(entry.getKey()))) {
					insertToProtocol(entry.getKey(), newLine);
				}
			}
		}
		if(line != null && !line.isEmpty()) {	
			insertToProtocol(System.currentTimeMillis(), "#"+actualProcessId+": "+line);
		}
	}
	
	@Override
	public String processIdsAsString() {
		StringBuilder result = new StringBuilder();
		for(long processId : this.processIds) {
			// The bar goes before every id but the first, in ascending order, e.g. ids {7, 3} give
			// "3|7".
			if(!result.toString().isEmpty()) result.append("|");
			result.append(processId);
		}
		return result.toString();	
	}
	
	private void insertToProtocol(long initialMillis, String line) {
		long millis = initialMillis;		
		// Tries initialMillis up to initialMillis+MAX_RETRIES, 51 keys: with 1000 taken the line
		// lands at 1001; if 1000 to 1050 are all taken it throws, and the message shows 1051
		// because millis is incremented once more as the loop ends.
		for(int i = BlipBPMProcessProtocol.MAX_RETRIES+1; i > 0; i--, millis++) {
			if(!this.containsKey(millis)) {
				this.put(millis, line);
				log.debug("{}", line);
				return;
			}
		}
		throw new IllegalArgumentException("Could not insert protocol line for "+processIdsAsString()+" between "+timeStampToString(initialMillis)+" and "+timeStampToString(millis));
	}
	
	@Override
	public boolean containsProcessId(long searchProcessId) {
		return this.processIds.contains(searchProcessId);
	}
	
	@Override
	public Set<Long> getProcessIds() {
		// Returns the live set, so changes made through it change this protocol.
		return this.processIds;
	}
	
	@Override
	public void updateProcessId(long processId) {
		this.processIds.add(processId);
	}
	
	@Override
	public synchronized String toString() {
		StringBuilder output = new StringBuilder();
		output.append("Protocol - Process ID(s):"+this.processIdsAsString()+" - "+this.size()+" lines");
		int line = 0;
		for(long millis : this.keySet()) {
			line++;
			output.append(System.lineSeparator()+"- #"+line+" - "+timeStampToString(millis)+" - "+this.get(millis));
		}		
		return output.toString();
	}
	
	public static String timeStampToString() {
		return timeStampToString(System.currentTimeMillis());
	}
	
	public static String timeStampToString(long milli) {
		// A formatter is created per call, so none is shared between threads; zero or negative
		// times give an empty string.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		return (milli > 0 ? dateFormat.format(new Date(milli)) : "");
	}
}
