// Stand-in for InstallAnywhere's UninstallerProxy (only a parameter type here).
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
