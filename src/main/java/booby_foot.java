/*
 * Places fifteen labelled landmark dots on each photo in a chosen folder, collects typed
 * measurements beside them, and writes one CSV row per photo. The Photo Folder button calls
 * selectFolder, which runs folderSelected; that loads the first sorted image and calls reset,
 * which places the nodes at per-foot defaults and rebuilds the text boxes. Mouse handlers select
 * and drag a node, the marker pin or the view offset shift, or pick a text box that keyPressed
 * then edits. next() adds the current row to data when it moves to a later photo, and
 * outputSelected writes the header, the stored rows and the current row. draw repaints only when a
 * handler has set updateNextFrame.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class booby_foot extends PApplet {

	/**
	 * Holds pos in image coordinates, not screen coordinates, because update draws nodes inside
	 * the shift translation. clickRadius (20) is larger than displayRadius (5), so a dot can be
	 * grabbed from well outside its drawn edge.
	 */
	class Node {
		// draggable dots on the screen
		PVector pos;
		float displayRadius;
		float clickRadius;
		int col;
		String label;
		boolean active;
		int textSize;
		int selectedTextSize;
		PVector textOffset;
		
		Node(PVector pos, int col, String label) {
			this.pos = pos;
			this.col = col;
			this.label = label;
			this.displayRadius = 5;
			this.clickRadius = 20;
			this.active = false;
			this.textSize = 32;
			this.selectedTextSize = 40;
			// With displayRadius 5 the label sits at (5*0.8+5, 5*0.8) = (9, 4) from the dot.
			this.textOffset = new PVector(displayRadius*0.8f + 5, displayRadius*0.8f);
		}
		
		public void display() {
			fill(col);
			stroke(0);
			float rad = displayRadius;
			textSize(textSize);
			// The active node draws at 1.2 times size (6 instead of 5) with 40-point text instead
			// of 32.
			if (active) {
				rad *= 1.2f;
				textSize(selectedTextSize);
			}
			ellipse(pos.x, pos.y, rad, rad);
			fill(col);
			text(label, pos.x + textOffset.x, pos.y + textOffset.y);
		}
		
		public boolean hit(PVector click) {
			// The test is strict, so a click exactly 20 pixels away misses.
			if (PVector.sub(click, pos).mag() < clickRadius) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Uses screen coordinates because it is drawn outside the shift translation. hit uses strict
	 * bounds, so clicks on the border miss.
	 */
	class Button {
		
		PVector pos;
		String label;
		int buttonWidth;
		int buttonHeight;
		boolean active;
		
		Button(PVector pos, String label) {
			this.pos = pos;
			this.label = label;
			this.buttonWidth = 100;
			this.buttonHeight = 30;
		}
		
		public void display() {
			fill(255);
			if (active) { fill(255, 255, 0); }
			rect(pos.x, pos.y, buttonWidth, buttonHeight);
			stroke(0);
			fill(0);
			textSize(12);
			text(this.label, pos.x+5, pos.y + buttonHeight - 8);
		}
		
		public boolean hit(PVector click) {
			if (click.x > pos.x && click.x < pos.x + buttonWidth &&
					click.y > pos.y && click.y < pos.y + buttonHeight) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * numeric decides which keys keyPressed accepts. It defaults to true, and reset sets it to
	 * false only for the User box.
	 */
	class TextBox {
		
		PVector pos;
		String label;
		String contents;
		int boxWidth;
		int boxHeight;
		boolean active;
		boolean numeric;
		
		TextBox(PVector pos, int boxWidth, String label) {
			this.pos = pos;
			this.label = label;
			this.contents = "";
			this.boxWidth = boxWidth;
			this.boxHeight = 25;
			this.numeric = true;
		}
		
		public void display() {
			fill(255);
			stroke(0);
			if (active) { fill(255, 255, 0); }
			rect(pos.x, pos.y, boxWidth, boxHeight);
			stroke(0);
			fill(0);
			textSize(12);
			text(label + ":", pos.x+5, pos.y + boxHeight - 8);
			// The contents start 10 pixels after the measured width of the label text.
			text(contents, pos.x + textWidth(label + ":") + 10, pos.y + boxHeight - 8);
		}
		
		public boolean hit(PVector click) {
			if (click.x > pos.x && click.x < pos.x + boxWidth &&
					click.y > pos.y && click.y < pos.y + boxHeight) {
				return true;
			}
			return false;
		}
		
	}
	
	File[] files;
	Node[] nodes;
	TextBox[] boxes;
	/**
	 * Each default array has fifteen image-space entries, in the same order as nodeLabels in
	 * reset.
	 */
	int[] defaultLx = {499, 316, 1057, 1262, 1040, 1133, 500, 322, 1057, 1258, 1040, 1040, 397, 1153, 1114};
	int[] defaultLy = {619, 282, 279, 571, 826, 824, 651, 313, 304, 604, 855, 886, 281, 285, 940};
	int[] defaultRx = {486, 551, 1066, 1312, 1181, 1273, 485, 552, 1063, 1314, 1183, 1181, 439, 1154, 1091};
	int[] defaultRy = {676, 885, 913, 527, 208, 208, 652, 910, 940, 562, 264, 294, 889, 913, 239};
	
	PImage currentImage;
	int currentImageIndex;
	/**
	 * Holds either one of the nodes or the pin, and mouseDragged moves whichever it holds. After
	 * any click, at most one of activeNode and activeBox is set.
	 */
	Node activeNode;
	Node pin;
	TextBox activeBox;
	Button inputButton;
	Button outputButton;
	Button nextButton;
	Button quitButton;
	String defaultOutputFile;
	
	int sidePaneWidth = 155;
	
	String footSide;
	
	/**
	 * Added to every image-space drawing and subtracted from the mouse position to turn a click
	 * into image coordinates.
	 */
	PVector shift;
	boolean updateNextFrame = false;
	
	/**
	 * Holds finished rows for the photos already left through next(). The row for the photo on
	 * screen is not in it.
	 */
	ArrayList<String> data = new ArrayList<String>();
	
	public static void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "booby_foot" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
	
	public void settings() {
		fullScreen(2);
	}
	
	public void setup() {
		inputButton = new Button(new PVector(10, 10), "Photo Folder");
		outputButton = new Button(new PVector(10, 50), "Save Data");
		// These two buttons are placed from height, which setup can read because settings has
		// already chosen the full-screen size.
		nextButton = new Button(new PVector(10, height-80), "");
		quitButton = new Button(new PVector(10, height-40), "Quit");
		
		// Empty arrays let update and mousePressed loop safely before any folder is loaded.
		boxes = new TextBox[0];
		nodes = new Node[0];
		shift = new PVector(0, 0);
		updateNextFrame = true;
		footSide = "";
		defaultOutputFile = "";
	}
	
	/**
	 * The photo, nodes and pin are drawn inside the translation, and the side pane is drawn
	 * afterwards, so it covers any part of the photo beneath it.
	 */
	public void update() {
		background(100);
		
		pushMatrix();
		translate(shift.x, shift.y);
		
		if (currentImage != null) {
			image(currentImage, 0, 0);
		}
		for (Node node : nodes) {
			node.display();
		}
		if (pin != null) {
			pin.display();
		}
		popMatrix();
		
		fill(200);
		stroke(200);
		rect(0, 0, sidePaneWidth, height);
		for (TextBox box : boxes) {
			box.display();
		}
		inputButton.display();
		outputButton.display();
		nextButton.display();
		quitButton.display();
		
		if (files != null && files[currentImageIndex] != null) {
			text(files[currentImageIndex].getName(), 10, height-100);
		}
		
	
	}
	
	public void reset() {
		// called when a folder is loaded and on each next photo; sets nodes to their defaults
		char prefix = '?';
		footSide = "?";
		// Needs files to be loaded and currentImage to be set, because the '?' branch and the
		// shift step both read currentImage.
		String fileName = files[currentImageIndex].getName();
		// Foot side is read from any 'L' or 'R' in the file name, and the check is case-sensitive.
		// A name containing neither letter or both gives '?', so every node starts at the image centre.
		if (fileName.indexOf('L') >= 0) { prefix = 'l'; footSide = "L";}
		if (fileName.indexOf('R') >= 0) { prefix = 'r'; footSide = "R";}
		// For example, "IMG_L01.jpg" gives 'l', but "LR_01.jpg" falls back to '?'. The whole name
		// is checked, extension included.
		if (fileName.indexOf('L') >= 0 && fileName.indexOf('R') >= 0) {prefix = '?'; footSide="?"; }
		nodes = new Node[15];
		
		int[] x;
		int[] y;
		if (prefix == 'l') {
			x = defaultLx;
			y = defaultLy;
		} else if (prefix == 'r') {
			x = defaultRx;
			y = defaultRy;
		} else { 
			x = new int[nodes.length];
			y = new int[nodes.length];
			for (int i = 0; i < x.length; i++) {
				x[i] = currentImage.width/2;
				y[i] = currentImage.height/2;
			}
		} 
		String[] nodeLabels = {"Heel", "D1", "D2", "D3", "D4a", "D4b", "CalHeel", "CalD1", "CalD2", "CalD3", "CalD4a", "CalD4b", "CalA1", "CalA2", "CalA3"};
		int green = color(0, 255, 0);
		int yellow = color(255, 255, 0);
		int[] colors = {green, green, green, green, green, green, yellow, yellow, yellow, yellow, yellow, yellow, yellow, yellow, yellow};
		for(int i = 0; i < nodes.length; i++) {
			// Adding a char to a String concatenates them, so the labels become "lHeel", "rHeel"
			// or "?Heel".
			nodes[i] = new Node(new PVector(x[i], y[i]), colors[i], prefix + nodeLabels[i]);
		}
		// On left feet, the labels of nodes 13 and 14 move to the left of and above their dots.
		if (footSide.equals("L")) { nodes[13].textOffset = new PVector(-30, -5); nodes[14].textOffset = new PVector(-30, -5); }
		// Doubles the CalHeel label to 64 points, or 80 when selected.
		nodes[6].textSize *= 2;
		nodes[6].selectedTextSize *= 2;
		activeNode = null;
		// The pin always restarts at (800, 800) in image space. allNodesMoved ignores it, and
		// getDataString does not record it.
		pin = new Node(new PVector(800, 800), color(255, 165, 0), "marker");
		
		// rebuild the text boxes, keeping the user name
		String user = "";
		// Keeps the User entry across photos, while every measurement box starts empty again.
		if (boxes != null && boxes.length > 0 && boxes[0] != null) {
			user = boxes[0].contents;
		}
		// One User box plus an X and a Y box for each of the nine labels gives 19.
		boxes = new TextBox[19];
		boxes[0] = new TextBox(new PVector(10, 150), sidePaneWidth-20, "User"); boxes[0].numeric = false; boxes[0].contents = user;
		String[] boxLabels = {"Heel", "D1", "D2", "D3", "D4a", "D4b", "A1", "A2", "A3"};
		int i = 1;
		for (String label : boxLabels) {
			// i is odd at the start of each pair, so i/2 runs 0, 1, …, 8 and the rows sit at y =
			// 200, 250, …, 600.
			int boxY = (200 + (i/2) * 50);
			boxes[i] = new TextBox(new PVector(5, boxY), 70, label + "X"); i++;
			boxes[i] = new TextBox(new PVector(80, boxY), 70, label + "Y"); i++;
		}
		
		nextButton.label = "Move All Nodes"; // Move All Nodes -> Next Photo if all nodes are shifted
		
		// shift start at center
		if (currentImage != null) {
			// Centres the photo on screen. For example, a 1920 wide screen and a 1000 wide photo
			// give shift.x = 960 - 500 = 460.
			shift = new PVector((width/2) - (currentImage.width/2), (height/2) - (currentImage.height/2));
		} else {
			shift = new PVector(0, 0);
		}
	}
	
	/**
	 * Returns false as soon as the lengths differ or any pair of elements differs.
	 */
	public boolean arrEQ(int[] x1, int[] x2) {
		if (x1.length != x2.length) {
			return false;
		}
		for (int i = 0; i < x1.length; i++) {
			if (x1[i] != x2[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false while any node is still exactly on its default, and returns true when nodes is
	 * empty, as before a folder is loaded.
	 */
	public boolean allNodesMoved() {
		int[] defaultX;
		int[] defaultY;
		if (footSide.equals("L")) {
			defaultX = defaultLx;
			defaultY = defaultLy;
		} else if (footSide.equals("R")) {
			defaultX = defaultRx;
			defaultY = defaultRy;
		} else {
			// '?' images start every node at the image centre, as in reset().
			defaultX = new int[nodes.length];
			defaultY = new int[nodes.length];
			for (int i = 0; i < nodes.length; i++) {
				defaultX[i] = currentImage.width/2;
				defaultY[i] = currentImage.height/2;
			}
		}
		for (int i = 0; i < nodes.length; i++) {
			// A node counts as moved once its x or its y differs from its default.
			if (nodes[i].pos.x == defaultX[i] && nodes[i].pos.y == defaultY[i]) { return false; }
		}
		return true;
	}
	
	/**
	 * Checks targets in order: nodes in array order (the first hit wins), then the pin, then text
	 * boxes, then buttons.
	 */
	public void mousePressed() {
		// found is true once any object has handled the click
		boolean found = false;
		for (Node node : nodes) {
			if (node.hit(new PVector(mouseX-shift.x, mouseY-shift.y))) {
				if (activeNode != null) { activeNode.active = false; }
				if (activeBox != null) { activeBox.active = false; activeBox = null; }
				activeNode = node;
				node.active = true;
				found = true;
				break;
			}
		}
		if (!found && pin != null && pin.hit(new PVector(mouseX-shift.x, mouseY-shift.y))) {
			if (activeNode != null) { activeNode.active = false; }
			if (activeBox != null) { activeBox.active = false; activeBox = null; }
			activeNode = pin;
			pin.active = true;
			found = true;
		}
		if (!found) {
			for (TextBox box : boxes) {
				if (box.hit(new PVector(mouseX, mouseY))) {
					if (activeBox != null) { activeBox.active = false; }
					if (activeNode != null) { activeNode.active = false; activeNode = null; }
					activeBox = box;
					box.active = true;
					found = true;
					break;
				}
			}
		}
		if (!found) {
			PVector pos = new PVector(mouseX, mouseY);
			if (inputButton.hit(pos)) {
				selectFolder("Select a folder to process:", "folderSelected"); // opens file directory dialog box, calls folderSelected with chosen folder
			} else if (outputButton.hit(pos)) {
				// Before the first save, defaultOutputFile is empty, so the dialog gets a File
				// built from an empty path.
				selectOutput("Choose where to save the data:", "outputSelected", new File(defaultOutputFile));
			} else if (nextButton.hit(pos)) {
				// Next Photo does nothing until every node has been moved off its default.
				if (allNodesMoved()) {
					next();
				}
			} else if (quitButton.hit(pos)) {
				int dialogResult = JOptionPane.showConfirmDialog (null, "Are you sure you want to quit?  Unsaved data will be lost","Warning",JOptionPane.YES_NO_CANCEL_OPTION);
				// Only Yes exits. No, Cancel or closing the dialog leave the sketch running.
				if(dialogResult == JOptionPane.YES_OPTION){
				    exit();
				}
			}
		}
		// A button click also leaves found false, so pressing a button clears the selected node or
		// box as well.
		if (!found) {
			if (activeNode != null) {
				activeNode.active = false;
				activeNode = null;
			}
			if (activeBox != null) {
				activeBox.active = false;
				activeBox = null;
			}
		}
		updateNextFrame = true;
	}
	
	public void folderSelected(File selection) {
		// receives the directory chosen through selectFolder and loads its image files in sorted order
	    if (selection == null) {
	        return;
	    }
	    String pictureDirectory = selection.getAbsolutePath();
	    // Only files with an extension that loadImage can read are listed, so no photo loads as null.
	    File[] unsortedFiles = listFiles(pictureDirectory, "files", "extensions=jpg,jpeg,png,gif,tga,tif,tiff,bmp,wbmp");
	    if (unsortedFiles == null || unsortedFiles.length == 0) {
	        return;
	    }
	    String[] unsortedFilepaths = new String[unsortedFiles.length];
	    for (int i = 0; i < unsortedFiles.length; i++) {
	    		unsortedFilepaths[i] = unsortedFiles[i].getAbsolutePath();
	    }
	    // Sorting is lexicographic on full paths, so "img10" comes before "img2". The File array
	    // is then rebuilt by matching paths.
	    String[] sortedFilepaths = sort(unsortedFilepaths);
		files = new File[unsortedFiles.length];
		for (int i = 0; i < files.length; i++) {
			for (int j = 0; j < unsortedFiles.length; j++) { // this is n squared
				if (unsortedFiles[j].getAbsolutePath().equals(sortedFilepaths[i])) {
					files[i] = unsortedFiles[j];
					break;
				}
			}
		}
	    // currentImage and the index must both be set before reset, which reads
	    // files[currentImageIndex] and the image size.
	    currentImage = loadImage(files[0].getAbsolutePath());
	    currentImageIndex = 0;
	    reset();
	    updateNextFrame = true;
	}

	public void outputSelected(File selection) {
		if (selection == null) {
		   return;
		}
		String outputFile = selection.getAbsolutePath();
		// Appends ".csv" unless the chosen name already ends with it, as in "run1" → "run1.csv".
		if (!outputFile.endsWith(".csv")) {
			outputFile += ".csv";
		}
		PrintWriter output = createWriter(outputFile);
		// add headers
		String header = "File,Datetime,Foot,";
		// Column names use the current prefixed labels, such as "lHeelX" and "lHeelY", so the
		// header follows the foot side of the photo on screen.
		for (Node node : nodes) {
			header = header + node.label+"X" + "," + node.label+"Y" + ",";
		}
		for (TextBox box : boxes) {
			header += box.label + ",";
		}
		output.println(header);
		for (String row : data) {
			output.println(row);
		}
		// If no folder is loaded, getDataString returns "" and an empty line is written.
		output.println(getDataString()); // current image, not yet added to data
		output.flush();
		output.close();
		defaultOutputFile = outputFile;
	}
	
	public void next() {
		if (files == null) { return; }
		// The row is built before the index moves, so it describes the photo being left. On the
		// last photo the index is put back and the row is dropped.
		String row = getDataString();
		currentImageIndex++;
		if (currentImageIndex >= files.length) {
			currentImageIndex--;
			return;
		}
		data.add(row);
		currentImage = loadImage(files[currentImageIndex].getAbsolutePath());
		reset();
		updateNextFrame = true;
	}
	
	public void keyPressed() {
		// ESC is swallowed so Processing does not close the sketch.
		if (key == ESC) {
			key = 0;
			return;
		}
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
		if (activeBox != null) {
			if (key == BACKSPACE) {
				if (activeBox.contents.length() > 0) {
					activeBox.contents = activeBox.contents.substring(0, activeBox.contents.length()-1);
				}
			} else if (( activeBox.numeric && key >= '0' && key <= '9') ||
					(!activeBox.numeric && alphabet.indexOf(key) >= 0)) {
				activeBox.contents += key;
			}
		}
		updateNextFrame = true;
	}
	
	public void mouseDragged() {
		if (activeNode != null) {
			// The node is clamped to the photo, from 0 to width and from 0 to height, in image
			// coordinates. Nodes exist only after reset, so currentImage is set here.
			activeNode.pos = new PVector(constrain(mouseX-shift.x, 0, currentImage.width), constrain(mouseY-shift.y, 0, currentImage.height));
		} else {
			// With nothing selected, dragging pans the view by the mouse movement since the last
			// frame.
			shift.x += mouseX - pmouseX;
			shift.y += mouseY - pmouseY;
		}
		if (allNodesMoved()) {
			// The label switches here but is only set back to "Move All Nodes" by reset.
			nextButton.label = "Next Photo";
		}
		updateNextFrame = true;
	}
	
	/**
	 * Fields follow the header order: name, datetime, foot side, each node's float x and y (such
	 * as "499.0"), then every box's contents. Each field ends with a comma, including the last.
	 */
	public String getDataString() {
		if (files == null) { return ""; }
		String res = "";
		res += files[currentImageIndex].getName() + ",";
		res += getDatetime() + ",";
		res += footSide + ",";
		for (Node node : nodes) {
			res += node.pos.x + "," + node.pos.y + ",";
		}
		for (TextBox box : boxes) {
			res += box.contents + ",";
		}
		return res;
	}
	
	public String zpad(int n) {
		// pads to at least two digits
		if (n < 10) { return "0" + n; }
		return n + "";
	}

	public String getDatetime() {
		// Gets the datetime as a string, formated to spec, from the intrinsic system time
		return year() + "-" + zpad(month()) + "-" + zpad(day()) + " " + zpad(hour()) + ":" + zpad(minute()) + ":" + zpad(second());
	}
	
	public void draw() {
		// only redraws after an event handler has requested it
		if (updateNextFrame) {
			update();
			updateNextFrame = false;
		}
	}
}
