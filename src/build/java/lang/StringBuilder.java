package java.lang;

/*
 * Compile-time only: the signatures javac's string concatenation needs.
 * CLDC 1.1 has no StringBuilder; MicroEmulator runs the MIDlet on a Java SE
 * runtime, which has it. Not packed into the MIDlet.
 */
public final class StringBuilder {
	/**
	 * The bodies never run: only these signatures are used at compile time, and the emulator's
	 * Java SE runtime class does the real work.
	 */
	public StringBuilder() {}
	public StringBuilder(String s) {}
	public StringBuilder append(String s) { return this; }
	public StringBuilder append(Object o) { return this; }
	public StringBuilder append(char c) { return this; }
	public StringBuilder append(int i) { return this; }
	public StringBuilder append(long l) { return this; }
	public StringBuilder append(float f) { return this; }
	public StringBuilder append(double d) { return this; }
	public StringBuilder append(boolean b) { return this; }
	public StringBuilder append(char[] c) { return this; }
	public String toString() { return null; }
}
