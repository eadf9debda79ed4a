/*
 * Plays short sprite cutscenes on an LCDUI Graphics canvas, one frame per drawFrame call. setScene
 * picks a scene and puts its step at 1. Each call then runs one step of that scene's state
 * machine. The constructor first fills static fixed point start positions, per-frame steps and
 * tick counts from the screen size and speed, and the scenes read them. Each scene plays a sound
 * clip, shows a title picture for some ticks, moves sprites across the screen, and finally sets
 * step to 0, which makes drawFrame return false. All motion state lives in stateSlots, and slot 0
 * serves as the tick counter for every scene. A sceneId other than 0, 1 or 2 matches no case, so
 * its frames stay black and step never changes.
 */
import javax.microedition.lcdui.Graphics;

public class SceneAnimator {
	/**
	 * sceneId picks the outer case in drawFrame, and step is the state inside it. 1 starts a scene
	 * and 0 means it has finished. Where a scene uses them, 254 is a counted pause and 255 is a
	 * last frame.
	 */
	int sceneId, step;
	int width, height;
	/**
	 * play is the only method called on it: at step 1 of each scene, and once more when the bounce
	 * starts in scene 0.
	 */
	AnimationHost sound;
	/**
	 * Every draw and getFrameWidth call here passes 0 before the frame index. Positions are passed
	 * as whole pixels, taken from fixed point with >> 8.
	 */
	SpriteSheet sprites;

	// Positions and speeds are fixed point values with 8 fractional bits.
	static int holdTicksA, holdTicksB, holdTicksC, originX, originY, 
			   runScale, scrollScale, wobbleScale, startXa, startYa, stepXa, 
			   startYb, negStepXa, startYc, stepXb, startYd, negStepXb, startYe,
			   stepXc, startXb, startYf, negStepXc, startXc, startYg, stepXd,
			   startYh, negStepXd, stepYa, stepYb, bounceXa, bounceYa, bounceXb, 
			   bounceYb, gravity, timeoutTicks;
			   
	/**
	 * Scene 1 values: start points and per-frame steps scaled by scrollScale, plus the pauseTicks
	 * counts that are loaded into slot 0 before step 254 counts them down.
	 */
	static int startYi, moveStepA, startXd, startXe, startYj, moveStepB, 
			   startXf, startYk, moveStepC, startXg, startYt, moveStepD, startXh,
			   startYl, moveStepE, startXi, startYm, moveStepF, startXj, startYn,
			   moveStepG, startXk, startYo, moveStepH, startXl, startYp, moveStepI, 
			   startXm, startYq, moveStepJ, pauseTicksD, pauseTicksC, pauseTicksB, 
			   pauseTicksA, pauseTicksF, pauseTicksE;
			   
	/**
	 * Scene 2 values: fixed spots for sprites 19 and 28 just above baseY, the slide and descent
	 * steps, the heights that step 7's hops are measured against, and holdTicksD.
	 */
	static int baseY, spriteX, spriteY, spriteX2, spriteY2, startXn, startYr, 
			   slideStep, flapTicks, slideLimit, startXo, startYs, slowSlideStep, 
			   descentStep, halfDescent, landY, landY2, stopY, stopY2, holdTicksD;
	
	/**
	 * Working state shared by all scenes. Slot 0 counts ticks, and slots 3 and 6 are walk phases
	 * 0..3. Slots 12 and 15 flip between 0 and 1. The pairs 1/2, 4/5, 10/11, 13/14, 30/31 and
	 * 33/34 hold fixed point x/y. Slots 19 to 26 hold bounce offsets and speeds; 27, 28, 35 and 36
	 * are counters. Slot 32 is a frame flag, and slot 29 holds the step to resume after a pause.
	 */
	int stateSlots[] = new int[ 37];
	
	/**
	 * Walk cycles indexed by a phase 0..3. Each row goes from frame offset 0 to a second offset, a
	 * third, and back to the second. For example, 14 plus row 2 gives frames 14, 19, 20, 19.
	 */
	int[][] stepTable = new int[][]{
		{ 0, 1, 2, 1 }, { 0, 3, 4, 3 }, { 0, 5, 6, 5 }
	};
	
	/**
	 * speed divides several tick counts, so a speed of 0 throws ArithmeticException. The tables
	 * are static, so the instance built last sets them for every instance.
	 */
	public SceneAnimator(SpriteSheet sprites, int speed, int width, int height, AnimationHost sound) {
		this.width = width;
		this.height = height;
		
		this.speed = speed;
		this.sound = sound;
		this.sprites = sprites;
		// The title sprites are drawn at small fixed pixel offsets from this anchor, a quarter of
		// the way across and two fifths of the way down.
		originX = width / 4;
		originY = height * 2 / 5;
		// Tick counts fall as speed rises. With speed 50, holdTicksA = 2000 / 150 = 13 and
		// holdTicksB = 1000 / 300 = 3.
		holdTicksA = 2000 / (3 * speed);
		holdTicksB = 1000 / (6 * speed);
		holdTicksC = 1000 / (6 * speed);
		// Scene 0 steps are computed as k * runScale / 256. With speed 50 and width 176, runScale
		// = 3*50*176*512/84000 = 160, so stepXa = 928*160/256 = 580, about 2.3 pixels per frame.
		// runScale must be set before any step that uses it.
		runScale = 3 * speed * width * 256 * 2 / 84000;
		timeoutTicks = 1000 / speed;
		startXa = -2560;
		// << binds looser than / and +, so the shift applies to the whole pixel value. For
		// example, height / 2 + 1 << 8 is (height / 2 + 1) * 256.
		startYa = height / 3 << 8;
		stepXa = 928 * runScale / 256;
		startYb = height * 2 / 3 << 8;
		negStepXa = -stepXa;
		startYc = startYb;
		stepXb = -1008 * runScale / 256;
		startYd = startYa;
		negStepXb = -stepXb;
		startYe = height / 2 + 1 << 8;
		stepXc = -768 * runScale / 256;
		startXb = -2560;
		startYf = height / 2 << 8;
		negStepXc = -stepXc;
		startXc = -10752;
		startYg = startYf;
		stepXd = 832 * runScale / 256;
		startYh = height / 2 << 8;
		negStepXd = -stepXd;
		stepYa = -768 * runScale / 256;
		stepYb = stepYa;
		bounceXa = -240 * runScale / 256;
		bounceYa = -416 * runScale / 256;
		bounceXb = 192 * runScale / 256;
		bounceYb = -352 * runScale / 256;
		// Added each frame to both vertical bounce speeds in scene 0 step 8. bounceYa and bounceYb
		// start negative, so the offsets rise first.
		gravity = 332 * runScale / 256;
		// Built like runScale but from width + 50. Speed 50 and width 176 give 50*226*512/14000 =
		// 413.
		scrollScale = speed * (width + 50) * 256 * 2 / 14000;
		// Pause lengths loaded into slot 0 before step 254. pauseTicksF = 1 makes that pause a
		// single frame.
		pauseTicksA = pauseTicksB = pauseTicksC = pauseTicksD = 2400 / speed;
		pauseTicksF = 1;
		pauseTicksE = 500 / speed;
		startXd = -2560;
		startYi = height / 3 << 8;
		moveStepA = 768 * scrollScale / 256;
		startXe = -12800;
		startYj = startYi;
		moveStepB = 848 * scrollScale / 256;
		startXf = width + 36 << 8;
		startYk = height * 2 / 3 << 8;
		moveStepC = -848 * scrollScale / 256;
		startXg = width << 8;
		startYt = startYk;
		moveStepD = -816 * scrollScale / 256;
		startXh = -2560;
		startYl = height / 2 << 8;
		moveStepE = 768 * scrollScale / 256;
		startXi = -12800;
		startYm = startYl;
		moveStepF = 848 * scrollScale / 256;
		startXj = width + 28 << 8;
		startYn = height * 5 / 12 << 8;
		moveStepG = -1280 * scrollScale / 256;
		startXk = width << 8;
		startYo = startYn;
		moveStepH = -1280 * scrollScale / 256;
		startXl = -13568;
		startYp = height * 7 / 12 << 8;
		moveStepI = 1280 * scrollScale / 256;
		startXm = -1792;
		startYq = startYp;
		moveStepJ = 1280 * scrollScale / 256;
		// Scene 2 scale for horizontal steps. slideStep and slowSlideStep are negative, so both
		// sprites move left.
		wobbleScale = speed * width * 256 * 3 / 65000;
		holdTicksD = 2000 / speed;
		// Scene 2 ground line. The spots and heights below are fixed pixel offsets above it: landY
		// is 6 pixels up, stopY 8 and stopY2 7, so the first hop rises more than 2 pixels and the
		// second more than 1.
		baseY = height * 2 / 3 << 8;
		spriteX = 5120;
		spriteY = baseY - 2304;
		spriteX2 = 8448;
		spriteY2 = baseY - 2560;
		startXn = width << 8;
		startYr = height / 3 << 8;
		slideStep = -1072 * wobbleScale / 256;
		flapTicks = 3;
		slideLimit = width * 3 / 5 << 8;
		startXo = startXn - 256;
		startYs = startYr + 1536;
		slowSlideStep = -512 * wobbleScale / 256;
		// Per-frame fall of sprite 12 in scene 2, scaled by speed and height. The hops move by
		// half of it.
		descentStep = speed * height * 256 / 6000;
		halfDescent = descentStep / 2;
		landY = baseY - 1536;
		landY2 = baseY - 1280;
		stopY = baseY - 2048;
		stopY2 = baseY - 1792;
	}
	
	/**
	 * Read only by the constructor, as the divisor of the tick counts and a factor of the step
	 * scales.
	 */
	int speed;
	
	/**
	 * stateSlots is not cleared here. The end step of each scene leaves slot 0 at 0, and that is
	 * where the title hold counter starts from.
	 */
	public void setScene(int sceneId) {
		this.sceneId = sceneId;
		step = 1;
	}
	
	// Draws one frame of the current scene; returns false once the scene has finished.
	public boolean drawFrame(Graphics g) {
		// The whole screen is cleared every frame, so each step redraws every sprite it shows. A
		// step that draws nothing shows a black frame.
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// The shared phases advance before any step runs. Slot 3 cycles 0..3, and slot 6 stays two
		// ahead of it (1 gives 3), so two walkers indexed by them are half a cycle apart.
		stateSlots[3]++;
		stateSlots[3] &= 3;
		stateSlots[6] = stateSlots[3] + 2;
		stateSlots[6] &= 3;
		stateSlots[12]++;
		stateSlots[12] &= 1;
		stateSlots[15]++;
		stateSlots[15] &= 1;
		// Steps 1 and 2 fall through to the title drawing below the inner switch;
		// all other steps leave the scene switch directly.
		scenes: switch (sceneId) {
			// Scene 0: title, then walkers cross from both sides. One pair meets at the middle and
			// rises, a second pair bounces, and sprite 5 appears between the meeting pair before
			// the end.
			case 0:
				switch (step) {
					// Step 1 lasts one frame. The plain break drops to the title drawing below,
					// which already counts slot 0 toward holdTicksA.
					case 1:
						sound.play(5, true);
						step++;
						break;
					case 2:
						break;
					case 3:
						// Steps 3 and 4 show title frames 1 and then 2, for holdTicksB and then
						// holdTicksC ticks.
						sprites.draw(g, 0, 0, originX + 2, originY + 10);
						sprites.draw(g, 0, 1, originX + 0, originY + 0);
						sprites.draw(g, 0, 3, originX + 22, originY + 9);
						sprites.draw(g, 0, 4, originX + 16, originY + 15);
						stateSlots[0]++;
						if (stateSlots[0] == holdTicksB) {
							stateSlots[0] = 0;
							step++;
						}
						break scenes;
					case 4:
						sprites.draw(g, 0, 0, originX + 2, originY + 10);
						sprites.draw(g, 0, 2, originX + 0, originY + 0);
						sprites.draw(g, 0, 3, originX + 22, originY + 9);
						sprites.draw(g, 0, 4, originX + 16, originY + 15);
						stateSlots[0]++;
						if (stateSlots[0] == holdTicksC) {
							stateSlots[0] = 0;
							step++;
							// Seeds four walkers: 1/2 starts 10 pixels left of the screen, 4/5 at
							// the right edge, 10/11 40 pixels past the right edge and 13/14 50
							// pixels left. Their phases restart at 0.
							stateSlots[1] = startXa;
							stateSlots[2] = startYa;
							stateSlots[3] = 0;
							stateSlots[4] = width << 8;
							stateSlots[5] = startYb;
							stateSlots[6] = 0;
							stateSlots[10] = width + 40 << 8;
							stateSlots[11] = startYc;
							stateSlots[12] = 0;
							stateSlots[13] = -12800;
							stateSlots[14] = startYd;
							stateSlots[15] = 0;
						}
						break scenes;
					case 5:
						stateSlots[1] += stepXa;
						stateSlots[4] += negStepXa;
						stateSlots[10] += stepXb;
						stateSlots[13] += negStepXb;
						// The base frame plus a walk-cycle offset gives the drawn frame. 44 + slot
						// 15 and 34 + slot 12 swap between two frames each tick.
						sprites.draw(g, 0, 14 + stepTable[2][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 44 + stateSlots[15], stateSlots[13] >> 8, stateSlots[14] >> 8);
						sprites.draw(g, 0, 21 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						sprites.draw(g, 0, 34 + stateSlots[12], stateSlots[10] >> 8, stateSlots[11] >> 8);
						// Only walker 10/11 is tested. The step ends once it is more than 10
						// pixels past the left edge.
						if (stateSlots[10] < -2560) {
							step++;
							// Reseeds the four walkers: 1/2 at the right edge, 4/5 and 10/11 at 10
							// and 42 pixels left of the screen, and 13/14 32 pixels past the right
							// edge.
							stateSlots[1] = width << 8;
							stateSlots[2] = startYe;
							stateSlots[3] = 0;
							stateSlots[4] = startXb;
							stateSlots[5] = startYf;
							stateSlots[6] = 0;
							stateSlots[10] = startXc;
							stateSlots[11] = startYg;
							stateSlots[12] = 0;
							stateSlots[13] = width + 32 << 8;
							stateSlots[14] = startYh;
							stateSlots[15] = 0;
						}
						break scenes;
					case 6:
						stateSlots[1] += stepXc;
						stateSlots[4] += negStepXc;
						stateSlots[10] += stepXd;
						stateSlots[13] += negStepXd;
						// Walker 1/2 is clamped at the middle and 4/5 is placed beside it. With
						// width 176, 1/2 stops at (88 + 1) << 8 = 22784 and 4/5 sits at 77 pixels.
						if (stateSlots[1] <= width / 2 + 1 << 8) {
							stateSlots[1] = width / 2 + 1 << 8;
							stateSlots[4] = width / 2 - 1 - 10 << 8;
							step++;
						}
						sprites.draw(g, 0, 14 + stepTable[0][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 40 + stateSlots[15], stateSlots[13] >> 8, stateSlots[14] >> 8);
						sprites.draw(g, 0, 27 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						sprites.draw(g, 0, 38 + stateSlots[12], stateSlots[10] >> 8, stateSlots[11] >> 8);
						break scenes;
					case 7:
						// stepYb equals stepYa, and both are negative, so the met pair moves up
						// together while 10/11 and 13/14 keep converging.
						stateSlots[2] += stepYa;
						stateSlots[5] += stepYb;
						stateSlots[10] += stepXd;
						stateSlots[13] += negStepXd;
						sprites.draw(g, 0, 14 + stepTable[1][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 40 + stateSlots[15], stateSlots[13] >> 8, stateSlots[14] >> 8);
						sprites.draw(g, 0, 24 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						sprites.draw(g, 0, 38 + stateSlots[12], stateSlots[10] >> 8, stateSlots[11] >> 8);
						// When 13/14 reaches the middle, it is set 8 fixed point units (under a
						// pixel) past it, and 10/11 is put 10 pixels to its left. The bounce state
						// is then seeded and clip 3 starts.
						if (stateSlots[13] <= (width / 2 << 8) - 8) {
							stateSlots[13] = (width / 2 << 8) + 8;
							stateSlots[10] = stateSlots[13] - 2560;
							step++;
							stateSlots[19] = 0;
							stateSlots[20] = bounceXa;
							stateSlots[21] = 0;
							stateSlots[22] = bounceYa;
							stateSlots[23] = 0;
							stateSlots[24] = bounceXb;
							stateSlots[25] = 0;
							stateSlots[26] = bounceYb;
							stateSlots[27] = 0;
							sound.play(3, true);
						}
						break scenes;
					// Each bouncer is drawn at its base position plus an offset. Offsets 19/21 and
					// 23/25 move by speeds 20/22 and 24/26, and gravity is added to the two y
					// speeds first.
					case 8:
						stateSlots[2] += stepYa;
						stateSlots[5] += stepYb;
						stateSlots[22] += gravity;
						stateSlots[26] += gravity;
						stateSlots[19] += stateSlots[20];
						stateSlots[21] += stateSlots[22];
						stateSlots[23] += stateSlots[24];
						stateSlots[25] += stateSlots[26];
						// Bounce: reverse and damp the vertical speed on hitting the ground
						if (stateSlots[21] >= 8) {
							stateSlots[21] = 0;
							stateSlots[22] = stateSlots[22] * 9 / 10;
							stateSlots[22] = 0 - stateSlots[22];
							// Each landing also adds 64 to the sideways speed. For example, a fall
							// speed of 500 comes back as -450. Only the second bouncer's landings
							// are counted, in slot 27.
							stateSlots[20] += 64;
						}
						if (stateSlots[25] >= 8) {
							stateSlots[25] = 0;
							stateSlots[26] = stateSlots[26] * 9 / 10;
							stateSlots[26] = 0 - stateSlots[26];
							stateSlots[24] += 64;
							stateSlots[27]++;
						}
						sprites.draw(g, 0, 14 + stepTable[1][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 40 + stateSlots[15], stateSlots[13] + stateSlots[23] >> 8, stateSlots[14] + stateSlots[25] >> 8);
						sprites.draw(g, 0, 24 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						sprites.draw(g, 0, 38 + stateSlots[12], stateSlots[10] + stateSlots[19] >> 8, stateSlots[11] + stateSlots[21] >> 8);
						// The third counted landing ends the step, whatever the first bouncer is
						// doing.
						if (stateSlots[27] == 3) {
							step++;
							stateSlots[28] = 0;
						}
						break scenes;
					case 9:
						sprites.draw(g, 0, 14 + stepTable[0][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 27 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						// Slots 12 and 15 are reset together in steps 4 and 5 and flip together,
						// so this test holds on every other frame, and 5 counts take about 10
						// frames.
						if ((stateSlots[12] & stateSlots[15] & 1) == 1) {
							stateSlots[28]++;
						}
						if (stateSlots[28] >= 5) {
							step++;
							stateSlots[0] = 0;
						}
						break scenes;
					case 10:
						// Center sprite 5 between the two characters
						int gapLeft = sprites.getFrameWidth(0, 27) + (stateSlots[4] >> 8);
						// iconX is half the gap between gapLeft and the right character's x, less
						// half of sprite 5's width, added back onto gapLeft. With gapLeft 97, x
						// 109 and width 6: 6 - 3 + 97 = 100.
						int iconX = ((stateSlots[1] >> 8) - gapLeft) / 2;
						iconX -= sprites.getFrameWidth(0, 5) / 2;
						iconX += gapLeft;
						int iconY = (stateSlots[2] >> 8) - 8;
						sprites.draw(g, 0, 5, iconX, iconY);
						sprites.draw(g, 0, 14 + stepTable[0][1], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 27 + stepTable[0][1], stateSlots[4] >> 8, stateSlots[5] >> 8);
						stateSlots[0]++;
						// After timeoutTicks frames, step 255 takes over on the next call.
						if (stateSlots[0] == timeoutTicks) {
							step = 255;
						}
						break scenes;
					// step becomes 0 here, so this call shows only the black screen and returns
					// false.
					case 255:
						step = 0;
						stateSlots[0] = 0;
						break scenes;
					// Step 0 or any step not listed ends the scene at once.
					default:
						step = 0;
						break scenes;
				}
				// Reached only from steps 1 and 2. The title shows frame 2 for holdTicksA ticks,
				// counted in slot 0, and then step 3 begins.
				sprites.draw(g, 0, 0, originX + 2, originY + 10);
				sprites.draw(g, 0, 2, originX + 0, originY + 0);
				sprites.draw(g, 0, 3, originX + 22, originY + 9);
				sprites.draw(g, 0, 4, originX + 16, originY + 15);
				stateSlots[0]++;
				if (stateSlots[0] == holdTicksA) {
					stateSlots[0] = 0;
					step++;
				}
				break;
			// Scene 1: title, a blank pause, then five crossings by two walkers that alternate
			// direction, each followed by a pause in step 254.
			case 1:
				switch (step) {
					case 1:
						sound.play(6, true);
						step++;
						break;
					case 2:
						break;
					case 3:
						sprites.draw(g, 0, 0, originX + 2, originY + 10);
						sprites.draw(g, 0, 1, originX + 0, originY + 0);
						sprites.draw(g, 0, 6, originX + 22, originY + 9);
						sprites.draw(g, 0, 7, originX + 16, originY + 15);
						stateSlots[0]++;
						if (stateSlots[0] == holdTicksB) {
							stateSlots[0] = 0;
							step++;
						}
						break scenes;
					case 4:
						sprites.draw(g, 0, 0, originX + 2, originY + 10);
						sprites.draw(g, 0, 2, originX + 0, originY + 0);
						sprites.draw(g, 0, 6, originX + 22, originY + 9);
						sprites.draw(g, 0, 7, originX + 16, originY + 15);
						stateSlots[0]++;
						if (stateSlots[0] == holdTicksC) {
							stateSlots[0] = 0;
							step++;
							// Both walkers start left of the screen, 10 and 50 pixels out, on the
							// row a third of the way down.
							stateSlots[1] = startXd;
							stateSlots[2] = startYi;
							stateSlots[4] = startXe;
							stateSlots[5] = startYj;
						}
						break scenes;
					case 5:
						// Blank screen for pauseTicksD ticks before the first crossing.
						stateSlots[0]++;
						if (stateSlots[0] == pauseTicksD) {
							stateSlots[0] = 0;
							step++;
						}
						break scenes;
					case 6:
						stateSlots[1] += moveStepA;
						stateSlots[4] += moveStepB;
						sprites.draw(g, 0, 14 + stepTable[2][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 27 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						// Only walker 4/5 is tested here, against the right edge.
						if (stateSlots[4] > width << 8) {
							// Wait in step 254, then continue with the step stored in slot 29
							stateSlots[0] = pauseTicksC;
							stateSlots[29] = step + 1;
							step = 254;
							// Seeds the next crossing at the right edge, two thirds of the way
							// down. Step 254 draws nothing, so the walkers do not appear until the
							// pause ends.
							stateSlots[1] = startXf;
							stateSlots[2] = startYk;
							stateSlots[4] = startXg;
							stateSlots[5] = startYk;
						}
						break scenes;
					case 7:
						stateSlots[1] += moveStepC;
						stateSlots[4] += moveStepD;
						sprites.draw(g, 0, 14 + stepTable[0][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 21 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						// This crossing ends once walker 1/2 is more than 10 pixels past the left
						// edge.
						if (stateSlots[1] < -2560) {
							stateSlots[0] = pauseTicksB;
							stateSlots[29] = step + 1;
							step = 254;
							stateSlots[1] = startXh;
							stateSlots[2] = startYl;
							stateSlots[4] = startXi;
							stateSlots[5] = startYm;
						}
						break scenes;
					case 8:
						stateSlots[1] += moveStepE;
						stateSlots[4] += moveStepF;
						sprites.draw(g, 0, 14 + stepTable[2][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 27 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						if (stateSlots[4] > width << 8) {
							stateSlots[0] = pauseTicksA;
							stateSlots[29] = step + 1;
							step = 254;
							stateSlots[1] = startXj;
							stateSlots[2] = startYn;
							stateSlots[4] = startXk;
							stateSlots[5] = startYo;
						}
						break scenes;
					case 9:
						stateSlots[1] += moveStepG;
						stateSlots[4] += moveStepH;
						sprites.draw(g, 0, 14 + stepTable[0][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 21 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						if (stateSlots[1] < -2560) {
							// pauseTicksF is 1, so step 254 lasts one frame before step 10.
							stateSlots[0] = pauseTicksF;
							stateSlots[29] = step + 1;
							step = 254;
							stateSlots[1] = startXl;
							stateSlots[2] = startYp;
							stateSlots[4] = startXm;
							stateSlots[5] = startYq;
						}
						break scenes;
					case 10:
						stateSlots[1] += moveStepI;
						stateSlots[4] += moveStepJ;
						sprites.draw(g, 0, 14 + stepTable[2][stateSlots[3]], stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 27 + stepTable[0][stateSlots[6]], stateSlots[4] >> 8, stateSlots[5] >> 8);
						// The last crossing sets no new positions. After its pause, step 11 ends
						// the scene.
						if (stateSlots[1] > width << 8) {
							stateSlots[0] = pauseTicksE;
							stateSlots[29] = step + 1;
							step = 254;
						}
						break scenes;
					case 11:
						// Ends scene 1, so this call returns false.
						step = 0;
						stateSlots[0] = 0;
						break scenes;
					case 254:
						// Counts down the pause loaded into slot 0, then jumps to the step saved
						// in slot 29. A load of 1 or less resumes after one frame.
						stateSlots[0]--;
						if (stateSlots[0] <= 0) {
							stateSlots[0] = 0;
							step = stateSlots[29];
						}
						break scenes;
					default:
						step = 0;
						break scenes;
				}
				// Scene 1 reaches this title drawing only from steps 1 and 2, with sprites 6 and 7
				// in place of scene 0's 3 and 4.
				sprites.draw(g, 0, 0, originX + 2, originY + 10);
				sprites.draw(g, 0, 2, originX + 0, originY + 0);
				sprites.draw(g, 0, 6, originX + 22, originY + 9);
				sprites.draw(g, 0, 7, originX + 16, originY + 15);
				stateSlots[0]++;
				if (stateSlots[0] == holdTicksA) {
					stateSlots[0] = 0;
					step++;
				}
				break;
			// Scene 2: a two-frame sprite and sprite 12 slide in from the right together. Sprite
			// 12 then slows, drops near two fixed sprites, hops twice and is redrawn as sprite 13,
			// while the other sprite keeps sliding.
			case 2:
				switch (step) {
					case 1:
						sound.play(7, true);
						step++;
						break;
					case 2:
						break;
					case 3:
						sprites.draw(g, 0, 0, originX + 2, originY + 10);
						sprites.draw(g, 0, 1, originX + 0, originY + 0);
						sprites.draw(g, 0, 8, originX + 22, originY + 9);
						sprites.draw(g, 0, 9, originX + 16, originY + 15);
						stateSlots[0]++;
						if (stateSlots[0] == holdTicksB) {
							stateSlots[0] = 0;
							step++;
						}
						break scenes;
					case 4:
						sprites.draw(g, 0, 0, originX + 2, originY + 10);
						sprites.draw(g, 0, 2, originX + 0, originY + 0);
						sprites.draw(g, 0, 8, originX + 22, originY + 9);
						sprites.draw(g, 0, 9, originX + 16, originY + 15);
						stateSlots[0]++;
						if (stateSlots[0] == holdTicksC) {
							stateSlots[0] = 0;
							step++;
							// Seeds sprites 19 and 28 at 20 and 33 pixels from the left, just
							// above baseY. The two-frame sprite starts at the right edge a third
							// of the way down, and sprite 12 starts 1 pixel left of it and 6
							// pixels lower.
							stateSlots[1] = spriteX;
							stateSlots[2] = spriteY;
							stateSlots[4] = spriteX2;
							stateSlots[5] = spriteY2;
							stateSlots[30] = startXn;
							stateSlots[31] = startYr;
							stateSlots[33] = startXo;
							stateSlots[34] = startYs;
							stateSlots[32] = 0;
						}
						break scenes;
					case 5:
						stateSlots[30] += slideStep;
						stateSlots[33] += slideStep;
						stateSlots[0]++;
						// Slot 0 serves as the frame timer here. Every flapTicks frames, slot 32
						// flips, swapping between frames 10 and 11.
						if (stateSlots[0] == flapTicks) {
							stateSlots[0] = 0;
							stateSlots[32]++;
							stateSlots[32] &= 1;
						}
						sprites.draw(g, 0, 10 + stateSlots[32], stateSlots[30] >> 8, stateSlots[31] >> 8);
						sprites.draw(g, 0, 12, stateSlots[33] >> 8, stateSlots[34] >> 8);
						sprites.draw(g, 0, 19, stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 28, stateSlots[4] >> 8, stateSlots[5] >> 8);
						// Both slide left together until the two-frame sprite reaches three fifths
						// of the width.
						if (stateSlots[30] <= slideLimit) {
							step++;
						}
						break scenes;
					case 6:
						// Sprite 12 moves left at the slower step and falls by descentStep each
						// frame until it reaches landY, where it is clamped.
						stateSlots[30] += slideStep;
						stateSlots[33] += slowSlideStep;
						stateSlots[34] += descentStep;
						stateSlots[0]++;
						if (stateSlots[0] == flapTicks) {
							stateSlots[0] = 0;
							stateSlots[32]++;
							stateSlots[32] &= 1;
						}
						sprites.draw(g, 0, 10 + stateSlots[32], stateSlots[30] >> 8, stateSlots[31] >> 8);
						sprites.draw(g, 0, 12, stateSlots[33] >> 8, stateSlots[34] >> 8);
						sprites.draw(g, 0, 19, stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 28, stateSlots[4] >> 8, stateSlots[5] >> 8);
						if (stateSlots[34] >= landY) {
							stateSlots[34] = landY;
							step++;
							stateSlots[35] = 0;
						}
						break scenes;
					case 7:
						stateSlots[30] += slideStep;
						// Slot 35 runs four phases. Phases 0 and 2 rise by halfDescent until the
						// sprite is above stopY and stopY2 respectively (smaller y is higher).
						// Phases 1 and 3 fall back to landY, so the first hop is higher than the
						// second.
						if (stateSlots[35] < 4) {
							stateSlots[33] += slowSlideStep;
							if ((stateSlots[35] & 1) == 0) {
								stateSlots[34] -= halfDescent;
								if (stateSlots[35] == 0) {
									if (stateSlots[34] < stopY) {
										stateSlots[35]++;
									}
								} else if (stateSlots[34] < stopY2) {
									stateSlots[35]++;
								}
							} else {
								stateSlots[34] += halfDescent;
								if (stateSlots[34] >= landY) {
									stateSlots[34] = landY;
									stateSlots[35]++;
								}
							}
						}
						stateSlots[0]++;
						if (stateSlots[0] == flapTicks) {
							stateSlots[0] = 0;
							stateSlots[32]++;
							stateSlots[32] &= 1;
						}
						sprites.draw(g, 0, 10 + stateSlots[32], stateSlots[30] >> 8, stateSlots[31] >> 8);
						sprites.draw(g, 0, 12, stateSlots[33] >> 8, stateSlots[34] >> 8);
						sprites.draw(g, 0, 19, stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 28, stateSlots[4] >> 8, stateSlots[5] >> 8);
						// After the fourth phase, slot 36 starts counting the final hold.
						if (stateSlots[35] >= 4) {
							step++;
							stateSlots[36] = 0;
						}
						break scenes;
					case 8:
						stateSlots[30] += slideStep;
						stateSlots[0]++;
						if (stateSlots[0] == flapTicks) {
							stateSlots[0] = 0;
							stateSlots[32]++;
							stateSlots[32] &= 1;
						}
						stateSlots[36]++;
						// The hold lasts more than holdTicksD frames. With speed 50 that is 40, so
						// step 9 comes on the 41st frame.
						if (stateSlots[36] > holdTicksD) {
							step++;
						}
						sprites.draw(g, 0, 10 + stateSlots[32], stateSlots[30] >> 8, stateSlots[31] >> 8);
						sprites.draw(g, 0, 13, stateSlots[33] >> 8, stateSlots[34] >> 8);
						sprites.draw(g, 0, 19, stateSlots[1] >> 8, stateSlots[2] >> 8);
						sprites.draw(g, 0, 28, stateSlots[4] >> 8, stateSlots[5] >> 8);
						break scenes;
					case 9:
						// Ends scene 2, so this call returns false.
						step = 0;
						stateSlots[0] = 0;
						break scenes;
					case 254:
						stateSlots[0]--;
						if (stateSlots[0] <= 0) {
							stateSlots[0] = 0;
							step = stateSlots[29];
						}
						break scenes;
					case 255:
						step = 0;
						stateSlots[0] = 0;
						break scenes;
					default:
						step = 0;
						break scenes;
				}
				sprites.draw(g, 0, 0, originX + 2, originY + 10);
				sprites.draw(g, 0, 2, originX + 0, originY + 0);
				sprites.draw(g, 0, 8, originX + 22, originY + 9);
				sprites.draw(g, 0, 9, originX + 16, originY + 15);
				stateSlots[0]++;
				if (stateSlots[0] == holdTicksA) {
					stateSlots[0] = 0;
					step++;
				}
				break;
		}
		// True while the scene runs. It is false on the call that reached step 0, and on every
		// later call until setScene, since step 0 falls to each default case.
		return step != 0;
	}
}
