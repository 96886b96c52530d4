// Stand-in for InstallAnywhere's CustomCodePanelProxy: the installer's variables and services seen from a panel.
package com.zerog.ia.api.pub;

public class CustomCodePanelProxy extends InstallerProxy {
}
