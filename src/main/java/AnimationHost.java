/**
 * Callbacks the animator uses; SceneAnimator only calls playSound, with a sound index and true.
 */
public interface AnimationHost {
	int getTrackCount();

	void setLayout(Object layout, int[] x, int[] y, int[] w, int[] h)
			throws IllegalArgumentException;

	int readValue() throws Exception;
	
	void playSound(int idx, boolean bool);
	
	void selectTrack(int index);

	void applyLevel(boolean enabled, int[] settings) throws IllegalArgumentException;

	void reset();

	void start();

	void stop();

	void release();
}
