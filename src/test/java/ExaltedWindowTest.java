/*
 * Calls ExaltedWindow.main with an output path, a message and a number, then reads the PNG it
 * writes and checks it is 440 by 140 with a fully opaque centre pixel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExaltedWindowTest {

	@Test
	void mainPaintsTheCardIntoAPng(@TempDir Path dir) throws Exception {
		var png = dir.resolve("card.png");
		ExaltedWindow.main(new String[] {png.toString(), "Updating...", "40"});

		BufferedImage image = ImageIO.read(png.toFile());
		assertEquals(440, image.getWidth());
		assertEquals(140, image.getHeight());
		// the card itself is painted, opaque, inside its rounded corners
		assertEquals(255, image.getRGB(220, 70) >>> 24);
	}
}
