// Stand-in for InstallAnywhere's ConsoleUtils: prompts on standard output, reads answers from standard input.
package com.zerog.ia.api.pub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Reads trimmed lines from standard input, throwing IllegalStateException at end of input; prompts
 * repeat until an allowed answer, and empty choice answers select defaultIndex.
 */
public class ConsoleUtils {

	private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	private PrintStream out = System.out;

	private String readLine() {
		try {
			String line = in.readLine();
			if (line == null) {
				throw new IllegalStateException("no more input");
			}
			return line.trim();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String promptAndGetValue(String prompt, boolean allowEmpty) {
		String value;
		do {
			out.print(prompt + ": ");
			value = readLine();
		} while (value.length() == 0 && !allowEmpty);
		return value;
	}

	public void wprintln(String text) {
		out.println(text);
	}

	public int createChoiceListAndGetValue(String prompt, Vector choices, int defaultIndex) {
		out.println(prompt);
		for (int i = 0; i < choices.size(); i++) {
			out.println((i == defaultIndex ? "  ->" : "    ") + (i + 1) + "- " + choices.elementAt(i));
		}
		while (true) {
			out.print("ENTER THE NUMBER FOR YOUR CHOICE, OR PRESS <ENTER> TO ACCEPT THE DEFAULT: ");
			String answer = readLine();
			if (answer.length() == 0) {
				return defaultIndex;
			}
			try {
				int choice = Integer.parseInt(answer);
				if (choice >= 1 && choice <= choices.size()) {
					return choice - 1;
				}
			} catch (NumberFormatException e) {
			}
		}
	}
}
