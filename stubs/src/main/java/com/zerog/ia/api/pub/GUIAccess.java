// Stand-in for InstallAnywhere's GUIAccess: gives panels the installer's frame.
package com.zerog.ia.api.pub;

import java.awt.Frame;

public class GUIAccess {

	private Frame frame;

	public GUIAccess(Frame frame) {
		this.frame = frame;
	}

	public Frame getFrame() {
		return frame;
	}
}
