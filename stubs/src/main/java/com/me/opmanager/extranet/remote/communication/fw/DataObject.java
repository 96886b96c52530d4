// Replacement for the enterprise edition's communication message: an XML element and its notification type.
package com.me.opmanager.extranet.remote.communication.fw;

import org.w3c.dom.Element;

public class DataObject {

	Element elementData;
	int notificationType;

	public void setElementData(Element element) {
		this.elementData = element;
	}

	public void setNotificationType(int type) {
		this.notificationType = type;
	}
}
