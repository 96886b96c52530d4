// Stand-in for InstallAnywhere's PreviousRequestException (the console user asked to go back).
package com.zerog.ia.api.pub;

public class PreviousRequestException extends Exception {
}
