/*
 * Shows a small launcher card with a badge, a status line and a progress bar, and puts dialogs on
 * top of other windows for questions, notices and start-up failures. On a headless system, status,
 * ask, notice and failure print to standard output instead, and open and close return early. open
 * builds the frame on the Swing event thread and waits for it. status and close queue their work
 * with invokeLater, while ask, notice and failure block until their dialog is answered or times
 * out. The Card panel holds the state that these methods write and paintComponent reads: the
 * status text, the percent and the two shape flags. main paints one card straight into a PNG file
 * without opening a window.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

final class ExaltedWindow {

	private static final int CARD_WIDTH = 440;
	private static final int CARD_HEIGHT = 140;
	private static final int ARC = 22;

	private static final Color CARD_TOP = new Color(0x24, 0x21, 0x1c);
	private static final Color CARD_BOTTOM = new Color(0x16, 0x14, 0x11);
	private static final Color EDGE = new Color(0x4a, 0x3f, 0x2c);
	private static final Color TITLE = new Color(0xf4, 0xea, 0xd5);
	private static final Color TEXT = new Color(0xb9, 0xae, 0x97);
	private static final Color TRACK = new Color(0x34, 0x2f, 0x27);
	private static final Color GOLD_LIGHT = new Color(0xf1, 0xc7, 0x5b);
	private static final Color GOLD_DARK = new Color(0xc4, 0x8b, 0x2c);

	/**
	 * Loaded lazily by badge() and kept for every later call; it stays null when the resource is
	 * missing or unreadable, and then each call tries again.
	 */
	private static BufferedImage badge;

	static final String NAME = "launcher.example";
	/**
	 * Read once when the class loads; when true, frame is null, so every method that touches frame
	 * checks this first.
	 */
	private static final boolean HEADLESS = GraphicsEnvironment.isHeadless();

	private final JFrame frame;
	private final Card card;
	static final int CLOSE_MINUTES = 10;

	private ExaltedWindow() {
		this.frame = HEADLESS ? null : new JFrame(NAME);
		this.card = new Card();
	}

	/**
	 * onSwing waits for build, so the frame is already showing when this returns unless no screen
	 * is present.
	 */
	static ExaltedWindow open() {
		var window = new ExaltedWindow();
		if (HEADLESS) {
			return window;
		}
		onSwing(new Runnable() {
			public void run() {
				useSystemLook();
				window.build();
			}
		});
		return window;
	}

	private void build() {
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setResizable(false);

		// On macOS the native frame is kept with a transparent title bar, so the card is square,
		// draws no edge or close cross, and its content moves down by the inset in paintComponent;
		// the frame's own close button exits through EXIT_ON_CLOSE.
		if (mac()) {
			frame.getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
			frame.getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
			frame.getRootPane().putClientProperty("apple.awt.windowTitleVisible", false);
			card.rounded = false;
			card.nativeFrame = true;
		} else {
			frame.setUndecorated(true);
			var device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			// Rounded corners are used only where per-pixel translucency is supported; otherwise
			// the card is a plain opaque rectangle.
			card.rounded = device.isWindowTranslucencySupported(
					GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
			if (card.rounded) {
				// A fully transparent frame background lets the cleared corners of the card show
				// the desktop behind them.
				frame.setBackground(new Color(0, 0, 0, 0));
			}
		}
		// A rounded card must be non-opaque, or Swing would fill the cleared corners with the
		// panel background.
		card.setOpaque(!card.rounded);
		card.setPreferredSize(new Dimension(CARD_WIDTH, CARD_HEIGHT));
		frame.setContentPane(card);
		frame.pack();
		frame.setLocationRelativeTo(null);
		applyIcons(frame);

		// Pressing records where the pointer sits inside the card, and dragging keeps that point
		// under the pointer; for example, a press at (30, 20) and a drag to screen point (500,
		// 300) moves the frame to (470, 280).
		var dragger = new MouseAdapter() {
			private int pressX;
			private int pressY;

			public void mousePressed(MouseEvent event) {
				pressX = event.getX();
				pressY = event.getY();
			}

			public void mouseDragged(MouseEvent event) {
				frame.setLocation(event.getXOnScreen() - pressX, event.getYOnScreen() - pressY);
			}

			public void mouseClicked(MouseEvent event) {
				// Clicks exit only when the cross is actually drawn, that is, on frames without
				// native decorations.
				if (!card.nativeFrame && card.overClose(event.getX(), event.getY())) {
					ExaltedLog.exit(0);
				}
			}
		};
		card.addMouseListener(dragger);
		card.addMouseMotionListener(dragger);

		// Ticks about 30 times a second but repaints only while percent is negative, which drives
		// the sliding animation; once a real percent arrives the ticks do nothing until close
		// stops the timer.
		card.animation = new Timer(33, event -> {
			if (card.percent < 0) {
				card.repaint();
			}
		});
		card.animation.start();

		frame.setVisible(true);
	}

	/**
	 * A null text keeps the previous status, while percent is always replaced, so passing -1
	 * switches the bar back to the sliding animation.
	 */
	void status(String text, int percent) {
		if (HEADLESS) {
			if (text != null) {
				System.out.println("[window] (no screen) " + text);
			}
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (text != null) {
					card.status = text;
				}
				card.percent = percent;
				card.repaint();
			}
		});
	}

	void close() {
		if (HEADLESS) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (card.animation != null) {
					card.animation.stop();
				}
				frame.dispose();
			}
		});
	}

	int ask(String message, String[] options, int type) {
		// A one-element array lets the anonymous Runnable hand back the answer. It is
		// CLOSED_OPTION when there is no screen.
		int[] choice = new int[] {JOptionPane.CLOSED_OPTION};
		if (HEADLESS) {
			System.out.println("[window] (no screen) " + message.replace('\n', ' '));
			return JOptionPane.CLOSED_OPTION;
		}
		onSwing(new Runnable() {
			public void run() {
				// The frame is the parent only while it is still displayable, that is, before
				// close has disposed it.
				choice[0] = showOnTop(frame.isDisplayable() ? frame : null, message, NAME, type, options);
			}
		});
		// Holds the answer here because onSwing blocks until the dialog closes; if that wait is
		// interrupted, it stays CLOSED_OPTION.
		return choice[0];
	}

	/**
	 * Blocks in setVisible until the modal dialog is answered or the timer disposes it after
	 * CLOSE_MINUTES (10 minutes, or 600000 ms), and returns the index of the chosen option, or
	 * CLOSED_OPTION. options must hold at least one entry, because options[0] is the default.
	 */
	static int showOnTop(JFrame frame, String message, String title, int type, String[] options) {
		var pane = new JOptionPane(message, type, JOptionPane.DEFAULT_OPTION, icon(64), options, options[0]);
		var dialog = pane.createDialog(frame, title);
		dialog.setAlwaysOnTop(true);
		var timer = new Timer(CLOSE_MINUTES * 60 * 1000, new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				System.out.println("[window] closing the dialog \"" + title
						+ "\" after " + CLOSE_MINUTES + " minutes unanswered");
				dialog.dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
		dialog.toFront();
		dialog.setVisible(true);
		// Stopping the timer after an answer keeps it from firing later on a dialog that is
		// already closed.
		timer.stop();

		// The pane's value is the chosen option string when a button was pressed; any other value,
		// such as after a window close or a timeout, matches no option.
		var value = pane.getValue();
		for (var i = 0; i < options.length; i++) {
			if (options[i].equals(value)) {
				return i;
			}
		}
		return JOptionPane.CLOSED_OPTION;
	}

	void notice(String message) {
		if (HEADLESS) {
			System.out.println("[window] (no screen) " + message.replace('\n', ' '));
			return;
		}
		onSwing(new Runnable() {
			public void run() {
				useSystemLook();
				showOnTop(null, message, NAME, JOptionPane.INFORMATION_MESSAGE, new String[] {"OK"});
			}
		});
	}

	void fail(String message) {
		// With no screen the frame is null, so no parent is passed.
		failure(HEADLESS ? null : frame, message);
	}

	static void failure(JFrame parent, String message) {
		var text = message + "\n\nA log was saved to:\n" + ExaltedLog.path()
				+ "\n\nPlease send this file to us on Discord or at launcher.example/support.";
		if (HEADLESS) {
			System.out.println("[window] (no screen) " + text.replace('\n', ' '));
			return;
		}
		onSwing(new Runnable() {
			public void run() {
				useSystemLook();
				var buttons = new String[] {"Open logs folder", "Close"};
				var parentFrame = parent != null && parent.isDisplayable() ? parent : null;
				if (showOnTop(parentFrame, text, "Exalted could not start",
						JOptionPane.ERROR_MESSAGE, buttons) == 0) {
					openLogs();
				}
			}
		});
	}

	/**
	 * If the desktop cannot open the folder, for whatever exception or error, the path is shown in
	 * a plain dialog instead.
	 */
	static void openLogs() {
		try {
			Desktop.getDesktop().open(ExaltedLog.DIRECTORY);
		} catch (Exception | Error e) {
			JOptionPane.showMessageDialog(null, "The log is at:\n" + ExaltedLog.path(),
					NAME, JOptionPane.INFORMATION_MESSAGE, icon(64));
		}
	}

	static void applyIcons(Window window) {
		var image = badge();
		if (image == null) {
			return;
		}
		// Every size is derived from the single badge image through scaled.
		var sizes = new int[] {16, 20, 24, 32, 40, 48, 64, 128, 256, 512};
		var icons = new ArrayList<Image>();
		for (var size : sizes) {
			icons.add(scaled(image, size));
		}
		if (window != null) {
			window.setIconImages(icons);
		}
		// Taskbar is looked up by reflection, so any failure to find or call it is ignored and
		// only the window icons apply.
		try {
			var taskbarClass = Class.forName("java.awt.Taskbar");
			if ((Boolean) taskbarClass.getMethod("isTaskbarSupported").invoke(null)) {
				var taskbar = taskbarClass.getMethod("getTaskbar").invoke(null);
				taskbarClass.getMethod("setIconImage", Image.class).invoke(taskbar, image);
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| java.lang.reflect.InvocationTargetException | UnsupportedOperationException
				| SecurityException ignored) {
		}
	}

	static ImageIcon icon(int size) {
		var image = badge();
		return image == null ? null : new ImageIcon(scaled(image, size));
	}

	/**
	 * Synchronized so that first calls from the event thread and from other threads load the
	 * resource only once.
	 */
	private static synchronized BufferedImage badge() {
		if (badge != null) {
			return badge;
		}
		try (var stream = ExaltedWindow.class.getResourceAsStream("/badge.png")) {
			if (stream != null) {
				badge = ImageIO.read(stream);
			}
		} catch (Exception e) {
			System.out.println("[window] no badge: " + e);
		}
		return badge;
	}

	/**
	 * Halves the image while half its width still reaches the target, then resizes once more if
	 * needed. For a 512-pixel badge and size 40 this goes 256, 128, 64, stops because 32 is below
	 * 40, then resizes 64 to 40. A smaller badge is simply enlarged. Only the width is checked,
	 * and resize always makes a square.
	 */
	private static BufferedImage scaled(BufferedImage image, int size) {
		var result = image;
		while (result.getWidth() / 2 >= size) {
			result = resize(result, result.getWidth() / 2);
		}
		return result.getWidth() == size ? result : resize(result, size);
	}

	private static BufferedImage resize(BufferedImage image, int size) {
		var result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		var g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, size, size, null);
		g.dispose();
		return result;
	}

	private static boolean mac() {
		// A missing os.name property gives an empty string, so the result is false.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}

	private static void useSystemLook() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Runs the task directly when already on the event thread, because invokeAndWait cannot be
	 * called from there. An interrupt restores the flag and returns without waiting for the task,
	 * and an exception thrown by the task is rethrown wrapped in IllegalStateException.
	 */
	private static void onSwing(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	/** The card itself: badge, product name, status line, and progress bar. */
	private static final class Card extends JPanel {

		/**
		 * Set by build, or by main, before the card is first painted.
		 */
		boolean rounded;
		boolean nativeFrame;
		String status = "Checking for updates...";
		/**
		 * A negative value means unknown progress and shows the sliding bar; values above 100 are
		 * drawn as 100.
		 */
		int percent = -1;
		Timer animation;
		/**
		 * The animation phase is measured from this moment.
		 */
		private final long start = System.nanoTime();

		private static final int CLOSE_X = 410;
		private static final int CLOSE_Y = 14;

		/**
		 * The hit box reaches 4 pixels past the cross on every side: x from 406 to 426 and y from
		 * 10 to 30, around strokes drawn between 412 and 420.
		 */
		boolean overClose(int x, int y) {
			return x >= CLOSE_X - 4 && x <= CLOSE_X + 16 && y >= CLOSE_Y - 4 && y <= CLOSE_Y + 16;
		}

		protected void paintComponent(Graphics graphics) {
			var g = (Graphics2D) graphics.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			if (rounded) {
				// Clear wipes the whole area to transparent, so the pixels outside the rounded
				// shape stay see-through; SrcOver then restores normal blending.
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0, 0, CARD_WIDTH, CARD_HEIGHT);
				g.setComposite(AlphaComposite.SrcOver);
			}
			var shape = new RoundRectangle2D.Float(0.5f, 0.5f, CARD_WIDTH - 1, CARD_HEIGHT - 1,
					rounded ? ARC : 0, rounded ? ARC : 0);
			g.setPaint(new GradientPaint(0, 0, CARD_TOP, 0, CARD_HEIGHT, CARD_BOTTOM));
			g.fill(shape);
			if (!nativeFrame) {
				g.setColor(EDGE);
				g.setStroke(new BasicStroke(1f));
				g.draw(shape);
			}

			var inset = nativeFrame ? 8 : 0;
			var image = badge();
			var size = 96;
			if (image != null) {
				// The badge is first reduced to 128 pixels and then drawn at 96, centred
				// vertically at (140 - 96) / 2 = 22 pixels from the top.
				g.drawImage(scaled(image, 128), 18, (CARD_HEIGHT - size) / 2 + inset, size, size, null);
			}

			// With these constants the text starts at x = 128; below, the bar sits at y = 96 plus
			// the inset and is 440 - 128 - 30 = 282 pixels wide.
			var textX = 18 + size + 14;
			g.setColor(TITLE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
			g.drawString(NAME, textX, 52 + inset);

			g.setColor(TEXT);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
			g.drawString(status, textX, 78 + inset);

			var barX = textX;
			var barY = CARD_HEIGHT - 44 + inset;
			var barWidth = CARD_WIDTH - textX - 30;
			var barHeight = 6;
			g.setColor(TRACK);
			g.fillRoundRect(barX, barY, barWidth, barHeight, barHeight, barHeight);

			var fillX = barX;
			var fillWidth = barWidth;
			if (percent >= 0) {
				// The width is proportional to the percent but never narrower than the bar height,
				// so the rounded ends still show; 50 percent gives 141 pixels, and 0 percent gives
				// 6.
				fillWidth = Math.max(barHeight, barWidth * Math.min(percent, 100) / 100);
			} else {
				// t counts 1.4-second cycles, and frac eases from 0 to 1 along a cosine in each
				// one. The 94-pixel segment therefore starts at barX - 94 and ends at barX + 282,
				// sliding in from the left and out to the right.
				var t = (System.nanoTime() - start) / 1_000_000_000.0 / 1.4;
				var frac = 0.5 - Math.cos((t % 1.0) * Math.PI) / 2;
				fillWidth = barWidth / 3;
				fillX = barX + (int) ((barWidth + fillWidth) * frac) - fillWidth;
			}
			var clip = g.getClip();
			// The clip keeps the sliding segment inside the track's rounded shape; the previous
			// clip is restored afterwards.
			g.clip(new RoundRectangle2D.Float(barX, barY, barWidth, barHeight, barHeight, barHeight));
			g.setPaint(new GradientPaint(fillX, 0, GOLD_LIGHT, fillX + Math.max(1, fillWidth), 0, GOLD_DARK));
			g.fillRoundRect(fillX, barY, fillWidth, barHeight, barHeight, barHeight);
			g.setClip(clip);

			if (percent >= 0) {
				g.setColor(TEXT);
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
				var label = Math.min(percent, 100) + "%";
				// The label is right-aligned to the end of the bar and sits 22 pixels below the
				// top of the bar.
				g.drawString(label, barX + barWidth - g.getFontMetrics().stringWidth(label), barY + 22);
			}

			if (!nativeFrame) {
				g.setColor(TEXT);
				g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.drawLine(CLOSE_X + 2, CLOSE_Y + 2, CLOSE_X + 10, CLOSE_Y + 10);
				g.drawLine(CLOSE_X + 10, CLOSE_Y + 2, CLOSE_X + 2, CLOSE_Y + 10);
			}
			g.dispose();
		}
	}

	/**
	 * args[0] is the output PNG path, args[1] an optional status and args[2] an optional percent.
	 * setSize gives the unattached panel bounds to paint in, and rounded makes the corners
	 * transparent in the image.
	 */
	public static void main(String[] args) throws Exception {
		var card = new Card();
		card.rounded = true;
		if (args.length > 1) {
			card.status = args[1];
		}
		if (args.length > 2) {
			card.percent = Integer.parseInt(args[2]);
		}
		card.setSize(CARD_WIDTH, CARD_HEIGHT);
		var image = new BufferedImage(CARD_WIDTH, CARD_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		var g = image.createGraphics();
		card.paintComponent(g);
		g.dispose();
		ImageIO.write(image, "png", new File(args[0]));
	}
}
