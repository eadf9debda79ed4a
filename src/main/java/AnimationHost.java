/**
 * The sound engine behind the game; SceneAnimator only calls play, with a sound index and true.
 */
public interface AnimationHost {
	int getSupportLevel();

	void init(Object files, int[] kinds, int[] priorities, int[] channels, int[] unused)
			throws IllegalArgumentException;

	int loadNext() throws Exception;
	
	void play(int slot, boolean fromStart);
	
	void stop(int index);

	void setEnabled(boolean enabled, int[] settings) throws IllegalArgumentException;

	void reset();

	void pause();

	void resume();

	void stopAll();
}
