// Replacement for the enterprise edition's outgoing message buffer: writes each message as an XML file into its folder
// (<notification type>_<time>_<n>.xml), where the probe's sender picks them up.
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class DataObjectBuffer {

	private final File dir;
	private final int size;
	private final List<DataObject> pending = new ArrayList<DataObject>();
	private int count;

	public DataObjectBuffer(String dir, int size) {
		this.dir = new File(dir);
		this.size = size;
	}

	public void add(DataObject dObj) {
		pending.add(dObj);
		if (pending.size() >= size) {
			flush();
		}
	}

	public void close() {
		flush();
	}

	private void flush() {
		dir.mkdirs();
		try {
			for (DataObject d : pending) {
				File f = new File(dir, d.notificationType + "_" + System.currentTimeMillis() + "_" + (count++) + ".xml");
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d.elementData), new StreamResult(f));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		pending.clear();
	}
}
