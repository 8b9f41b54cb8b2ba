import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the real sketch on the X display (xvfb-run) and works it as a user does: mouse and keys
// through Processing's event queue, and the two dialog callbacks called as the dialogs call them.
public class booby_footTest {

	@TempDir
	Path dir;
	booby_foot sketch;

	@BeforeEach
	void start() throws Exception {
		sketch = new booby_foot();
		PApplet.runSketch(new String[] { "booby_foot" }, sketch);
		// Two frames let setup and the first draw finish, so the fields the tests read are filled.
		frames(2);
	}

	@AfterEach
	void stop() {
		sketch.dispose();
		sketch.getSurface().setVisible(false);
	}

	// waits until the animation thread has drawn n more frames, and so handled the queued events
	void frames(int n) throws Exception {
		// The target counts from now. Events are handled at the start of a frame, and one frame
		// may already be past that point when they are posted, so two frames are needed to be
		// sure.
		int target = sketch.frameCount + n;
		// A sketch that stops drawing fails the test after 10 seconds instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (sketch.frameCount < target) {
			assertTrue(System.currentTimeMillis() < end, "the sketch stopped drawing");
			Thread.sleep(5);
		}
	}

	// writes 1400x1000 photos into a new folder, picks it as the Photo Folder dialog does, and returns it
	File load(String... names) throws Exception {
		File folder = Files.createTempDirectory(dir, "photos").toFile();
		// One 1400x1000 image is written under every name, so every photo centres with a half size
		// of 700 by 500.
		BufferedImage photo = new BufferedImage(1400, 1000, BufferedImage.TYPE_INT_RGB);
		for (String name : names) {
			ImageIO.write(photo, "png", new File(folder, name));
		}
		sketch.folderSelected(folder);
		frames(2);
		return folder;
	}

	// moves the mouse to x, y, presses, and drags by dx, dy when either is not 0
	void mouse(float x, float y, float dx, float dy) throws Exception {
		// The move comes first so the pointer is at the press point before the press, as with a
		// real mouse.
		post(MouseEvent.MOVE, x, y);
		post(MouseEvent.PRESS, x, y);
		if (dx != 0 || dy != 0) {
			post(MouseEvent.DRAG, x + dx, y + dy);
		}
		frames(2);
	}

	void post(int action, float x, float y) {
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, Math.round(x), Math.round(y), PConstants.LEFT, 1));
	}

	void drag(PVector imagePos, float dx, float dy) throws Exception {
		// Node positions are in image coordinates, and shift is where the image's corner sits on
		// screen.
		mouse(sketch.shift.x + imagePos.x, sketch.shift.y + imagePos.y, dx, dy);
	}

	// drags nodes from up to (not including) to straight right by 40
	void moveNodes(int from, int to) throws Exception {
		for (int i = from; i < to; i++) {
			drag(sketch.nodes[i].pos, 40, 0);
		}
	}

	void clickNext() throws Exception {
		mouse(50, sketch.height - 65, 0, 0);
	}

	void type(String keys) throws Exception {
		for (char key : keys.toCharArray()) {
			sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, key));
		}
		frames(2);
	}

	void assertNodesAt(char prefix, int[] x, int[] y) {
		assertEquals(15, sketch.nodes.length);
		for (int i = 0; i < 15; i++) {
			assertEquals(new PVector(x[i], y[i]), sketch.nodes[i].pos);
			assertEquals(prefix, sketch.nodes[i].label.charAt(0));
		}
	}

	@Test
	void photoFolderShowsFirstPhotoCentredWithNodesForItsSide() throws Exception {
		// The names are given out of order to show the list is sorted.
		load("b_R.png", "c.png", "a_L.png");
		assertEquals(List.of("a_L.png", "b_R.png", "c.png"), Arrays.stream(sketch.files).map(File::getName).toList());
		assertEquals(0, sketch.currentImageIndex);
		assertEquals(1400, sketch.currentImage.width);
		// For example, a 1000-wide window gives x = 500 - 700 = -200.
		assertEquals(new PVector(sketch.width / 2 - 700, sketch.height / 2 - 500), sketch.shift);
		assertNodesAt('l', sketch.defaultLx, sketch.defaultLy);
		assertEquals(19, sketch.boxes.length);

		load("b_R.png");
		assertNodesAt('r', sketch.defaultRx, sketch.defaultRy);

		int[] centreX = new int[15];
		int[] centreY = new int[15];
		Arrays.fill(centreX, 700);
		Arrays.fill(centreY, 500);
		load("both_LR.png");
		assertNodesAt('?', centreX, centreY);

		// a subfolder or a file that is no image is left out of the list, so it never loads as null
		File folder = load("a_L.png");
		// These names start with 0 so they would sort first if they were listed.
		new File(folder, "0sub").mkdir();
		Files.writeString(new File(folder, "0notes.txt").toPath(), "notes");
		sketch.folderSelected(folder);
		assertEquals(List.of("a_L.png"), Arrays.stream(sketch.files).map(File::getName).toList());
		assertEquals(1400, sketch.currentImage.width);
	}

	@Test
	void dragMovesNodeAndMarkerInsidePhotoAndEmptySpacePans() throws Exception {
		load("a_L.png");
		// A drag of 5000 clamps to the photo's far corner, 1400 by 1000.
		drag(sketch.nodes[0].pos, 5000, 5000);
		assertEquals(new PVector(1400, 1000), sketch.nodes[0].pos);
		// The x clamps to 0. The y goes from 800 to 810.
		drag(sketch.pin.pos, -5000, 10);
		assertEquals(new PVector(0, 810), sketch.pin.pos);

		PVector shift = sketch.shift.copy();
		mouse(sketch.width - 20, 30, 20, 30);
		assertEquals(new PVector(shift.x + 20, shift.y + 30), sketch.shift);
		assertEquals(new PVector(1400, 1000), sketch.nodes[0].pos);
	}

	@Test
	void boxesTakeTheirCharactersAndEscIsSwallowed() throws Exception {
		load("a_L.png");
		mouse(20, 210, 0, 0);
		// Box 1 keeps digits only. The 'a' is dropped and the backspace removes the 2.
		type("1a2\b");
		assertEquals("1", sketch.boxes[1].contents);
		mouse(30, 160, 0, 0);
		type("aB3-_\u001b");
		assertEquals("aB3", sketch.boxes[0].contents);
		// The extra frames give Esc time to close the sketch if it were not swallowed.
		frames(3);
		assertFalse(sketch.exitCalled());
	}

	@Test
	void nextPhotoWaitsForEveryNodeThenRecordsAndKeepsUser() throws Exception {
		load("a_R.png", "b.png", "c.png");
		mouse(30, 160, 0, 0);
		type("ann");
		mouse(20, 210, 0, 0);
		type("7");
		// With 14 of the 15 nodes moved, Next does nothing.
		moveNodes(0, 14);
		clickNext();
		assertEquals(0, sketch.currentImageIndex);

		// the last node moves along x only
		moveNodes(14, 15);
		assertEquals("Next Photo", sketch.nextButton.label);
		clickNext();
		assertEquals(1, sketch.currentImageIndex);
		assertEquals(1, sketch.data.size());
		assertTrue(sketch.data.get(0).startsWith("a_R.png,"));
		assertEquals("R", sketch.data.get(0).split(",")[2]);
		assertEquals("ann", sketch.boxes[0].contents);
		assertEquals("", sketch.boxes[1].contents);

		// a name with neither letter: every node starts at the centre and must leave it
		moveNodes(0, 14);
		clickNext();
		assertEquals(1, sketch.currentImageIndex);
		moveNodes(14, 15);
		clickNext();
		assertEquals(2, sketch.currentImageIndex);
		assertEquals("?", sketch.data.get(1).split(",")[2]);

		// the last photo records nothing more
		moveNodes(0, 15);
		clickNext();
		assertEquals(2, sketch.currentImageIndex);
		assertEquals(2, sketch.data.size());
	}

	@Test
	void saveDataWritesHeaderRecordedRowsAndCurrentRow() throws Exception {
		load("a_R.png", "b.png");
		moveNodes(0, 15);
		clickNext();
		sketch.outputSelected(dir.resolve("out").toFile());
		List<String> lines = Files.readAllLines(dir.resolve("out.csv"));
		// The file holds the header, the recorded row and the row for the photo still shown.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("File,Datetime,Foot,?HeelX,?HeelY,"));
		assertTrue(lines.get(1).startsWith("a_R.png,"));
		assertTrue(lines.get(2).startsWith("b.png,"));
		for (String line : lines) {
			// A limit of -1 keeps trailing empty fields, so empty columns still count.
			assertEquals(lines.get(0).split(",", -1).length, line.split(",", -1).length);
		}

		// A name that already ends in .csv is used as given.
		sketch.outputSelected(dir.resolve("named.csv").toFile());
		assertTrue(Files.exists(dir.resolve("named.csv")));
	}
}
