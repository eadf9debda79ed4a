import javax.microedition.lcdui.Graphics;

/**
 * The sprite sheets that SceneAnimator draws from; sheet 0 holds the cutscene sprites.
 */
public interface SpriteSheet {
	void draw(Graphics g, int sheet, int id, int x, int y);

	int getFrameWidth(int sheet, int id);
}
