package hal8999.j68;

/** The emulator's CPU implements it; the renderer raises its frame interrupt through it. */
public interface Cpu {
	void interrupt(int level);
}
