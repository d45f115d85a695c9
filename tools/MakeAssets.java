// Writes every file under src/main/assets: java tools/MakeAssets.java from the repo root (sox
// makes the .ogg tones). Numbers are big-endian, as the loaders read them.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;

/**
 * All drawing state is static and shared: g belongs to the image the last image() call made, which
 * word, button and shape draw into, and tris gathers triangles until mesh() writes and clears
 * them, so each model's geometry must be built just before its own mesh() call.
 */
public class MakeAssets {
	static final Color ACTIVE = new Color(250, 220, 0), CLEAR = new Color(0, 0, 0, 0);
	static Font font;
	static Graphics2D g;
	static List<float[]> tris = new ArrayList<>(); // 9 position, 3 normal, 6 uv, 3 colour
	/**
	 * When set, quad darkens each face by how far it turns from a fixed light; main sets it only
	 * around the car models.
	 */
	static boolean shade;

	static DataOutputStream open(String path) throws IOException {
		File file = new File("src/main/assets/" + path);
		file.getParentFile().mkdirs();
		return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	// Texture.load: int format (3 RGB, 4 RGBA), width, height, pixels. drawQuad puts the first
	// row at the bottom, so rows go bottom up.
	static void texture(String path, BufferedImage img, boolean rgba) throws IOException {
		DataOutputStream out = open(path);
		out.writeInt(rgba ? 4 : 3);
		out.writeInt(img.getWidth());
		out.writeInt(img.getHeight());
		for (int y = img.getHeight() - 1; y >= 0; y--) {
			for (int x = 0; x < img.getWidth(); x++) {
				// getRGB gives packed ARGB; the bytes go out as R, G, B, then A, and an RGB
				// texture drops the fourth, so 0xFF112233 writes 11 22 33 FF, or 11 22 33.
				int p = img.getRGB(x, y);
				out.write(new byte[] {(byte) (p >> 16), (byte) (p >> 8), (byte) p, (byte) (p >> 24)}, 0, rgba ? 4 : 3);
			}
		}
		out.close();
	}

	static BufferedImage image(int w, int h, Color fill) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// The new graphics replaces g, so drawing meant for an earlier image must be done before
		// the next call.
		g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(fill);
		g.fillRect(0, 0, w, h);
		return img;
	}

	// A word centred in the box, as large as fits.
	static void word(String s, Color c, int w, int h) {
		// Starting one above h, the size drops a point at a time until the word takes at most 85%
		// of w and its cap height, taken as 0.73 of the size, at most 60% of h, or until size 6;
		// for h = 32 the height test alone stops at 26.
		float size = h + 1;
		do {
			g.setFont(font.deriveFont(--size));
		} while (size > 6 && (g.getFontMetrics().stringWidth(s) > w * 0.85f || size * 0.73f > h * 0.6f));
		g.setColor(c);
		// The baseline at half of h plus the cap height centres the capitals vertically.
		g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2, (h + size * 0.73f) / 2);
	}

	// RGBA, one solid shape on a clear ground: a rounded box with its word.
	static void button(String path, String s, Color fill, Color ink, int w, int h) throws IOException {
		BufferedImage img = image(w, h, CLEAR);
		g.setColor(fill);
		g.fillRoundRect(2, 2, w - 4, h - 4, h / 3, h / 3);
		word(s, ink, w, h);
		texture(path + "_texture.dat", img, true);
	}

	static void states(String path, String s, Color c, int w, int h) throws IOException {
		// The normal state is white ink on the button's colour, the active one black ink on
		// ACTIVE, saved as _normal_texture.dat and _active_texture.dat.
		button(path + "_normal", s, c, Color.WHITE, w, h);
		button(path + "_active", s, ACTIVE, Color.BLACK, w, h);
	}

	// A disc or box of colour c on the ground colour; RGBA when the ground is see-through.
	static void shape(String path, int w, int h, Color back, Color c, boolean disc, int x, int y, int sw, int sh) throws IOException {
		BufferedImage img = image(w, h, back);
		g.setColor(c);
		if (disc) g.fillOval(x, y, sw, sh);
		else g.fillRect(x, y, sw, sh);
		texture(path, img, back.getAlpha() < 255);
	}

	// RGB glyphs 32x32 (DONE 64 wide), lit on black, left-aligned. The space holds one pixel of
	// value 1, which loadGlyphs counts as lit, for an advance of 8.
	static void glyphs(String dir, Color c) throws IOException {
		for (String s : "0 1 2 3 4 5 6 7 8 9 A B C D E F G H I J K L M N O P Q R S T U V W X Y Z colon space dot comma BACKSPACE DONE".split(" ")) {
			BufferedImage img = image(s.equals("DONE") ? 64 : 32, 32, Color.BLACK);
			// Named glyphs map to the text drawn: colon, dot and comma to their marks and
			// BACKSPACE to DEL; DEL and DONE, being longer than one letter, go through word.
			String t = s.equals("colon") ? ":" : s.equals("dot") ? "." : s.equals("comma") ? "," : s.equals("BACKSPACE") ? "DEL" : s;
			if (s.equals("space")) img.setRGB(8, 31, 0x010101);
			else if (t.length() > 1) word(t, c, img.getWidth(), 32);
			else {
				g.setFont(font.deriveFont(26f));
				g.setColor(c);
				// Subtracting the glyph's visual left edge puts its first lit column at pixel 1
				// whatever the letter, with the baseline at 25 of 32.
				g.drawString(t, (float) (1 - g.getFont().createGlyphVector(g.getFontRenderContext(), t).getVisualBounds().getX()), 25);
			}
			texture("font/" + dir + "/font_bluestone_" + s + "_texture.dat", img, false);
		}
	}

	// Two triangles from corners counter-clockwise seen from the front, UVs the unit square.
	static void quad(float[] a, float[] b, float[] c, float[] d, float[] col) {
		float[][] p = {a, b, c, d};
		float[] n = new float[3];
		for (int i = 0; i < 3; i++) {
			// The normal is the cross product (b - a) x (c - a), so corners counter-clockwise from
			// the front give an outward normal: a road cell (x, 0, z), (x, 0, z + 10), (x + 10, 0,
			// z + 10) gives (0, 100, 0), straight up.
			int j = (i + 1) % 3, k = (i + 2) % 3;
			n[i] = (b[j] - a[j]) * (c[k] - a[k]) - (b[k] - a[k]) * (c[j] - a[j]);
		}
		float len = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		// The light direction (0.3, 1, 0.5) has length about 1.16, so the dot is a cosine;
		// brightness runs from 0.55 for faces turned away up to 1, and an upward face gets 0.55 +
		// 0.45 x 0.862, about 0.94.
		float light = shade ? 0.55f + 0.45f * Math.max(0, (0.3f * n[0] + n[1] + 0.5f * n[2]) / len / 1.16f) : 1;
		for (int[] corners : new int[][] {{0, 1, 2}, {0, 2, 3}}) {
			float[] t = new float[21];
			for (int i = 0; i < 3; i++) {
				System.arraycopy(p[corners[i]], 0, t, 3 * i, 3);
				t[9 + i] = n[i] / len;
				// UVs put corner a at (0, 0), b at (1, 0), c at (1, 1) and d at (0, 1).
				t[12 + 2 * i] = corners[i] == 1 || corners[i] == 2 ? 1 : 0;
				t[13 + 2 * i] = corners[i] >= 2 ? 1 : 0;
				t[18 + i] = col[i] * light;
			}
			tris.add(t);
		}
	}

	// A box seen from outside, or from inside; open leaves out the bottom (the last face).
	static void box(float[] lo, float[] hi, boolean in, boolean open, float[] col) {
		float[][] p = new float[8][];
		// Bit 0 of the corner index picks x, bit 1 y and bit 2 z from hi or lo; the faces are -x,
		// +x, +y, -z, +z and last -y.
		for (int i = 0; i < 8; i++) p[i] = v((i & 1) > 0 ? hi[0] : lo[0], (i & 2) > 0 ? hi[1] : lo[1], (i & 4) > 0 ? hi[2] : lo[2]);
		int[][] faces = {{0, 4, 6, 2}, {1, 3, 7, 5}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}};
		for (int i = 0; i < (open ? 5 : 6); i++) {
			int[] f = faces[i];
			// Reversing the corner order turns the normal inward, so the inside of the box faces a
			// viewer within it.
			if (in) quad(p[f[3]], p[f[2]], p[f[1]], p[f[0]], col);
			else quad(p[f[0]], p[f[1]], p[f[2]], p[f[3]], col);
		}
	}

	// Mesh.load: short name length, texture path, int triangle count, then all the positions,
	// normals, UVs and colours. Left open for a sectored mesh's sectors.
	static DataOutputStream mesh(String path, String tex) throws IOException {
		DataOutputStream out = open(path);
		out.writeShort(tex.length());
		out.writeBytes(tex);
		out.writeInt(tris.size());
		// Positions, then normals, then UVs, each block covering every triangle before the next
		// starts.
		for (int[] r : new int[][] {{0, 9}, {9, 12}, {12, 18}}) {
			for (float[] t : tris) for (int i = r[0]; i < r[1]; i++) out.writeFloat(t[i]);
		}
		// Each triangle's single colour goes out three times as RGBA, with alpha 1.
		for (float[] t : tris) for (int k = 0; k < 12; k++) out.writeFloat(k % 4 == 3 ? 1 : t[18 + k % 4]);
		// Emptying tris here keeps one model's triangles out of the next; the stream stays open
		// for callers that append sector data.
		tris = new ArrayList<>();
		return out;
	}

	static float[] v(float x, float y, float z) {
		return new float[] {x, y, z};
	}

	static float L, R;

	// x, z, heading dx, dz and steering (degrees, wheelbase 2.22) at s along a loop: straights L
	// long at x = 0 and -2R, half circles of radius R; from (0, 0), mid first straight, heading +z.
	static float[] at(float s) {
		// u counts from the start of the x = 0 straight, so s = 0 lands at its middle; w is the
		// place within the current half, on the straight while w is below L, then on the arc at
		// angle a = (w - L) / R.
		float half = L + (float) Math.PI * R, u = (s + L / 2) % (2 * half), w = u % half, a = (w - L) / R;
		float[] f = {0, w - L / 2, 0, 1, 0};
		// The arc is centred on (-R, L/2), running from (0, L/2) at a = 0 to (-2R, L/2) at a = pi
		// with the heading turning along; the steering angle is -atan(2.22 / R), about -2.5
		// degrees for R = 50.
		if (w >= L) f = new float[] {R * (float) Math.cos(a) - R, L / 2 + R * (float) Math.sin(a), (float) -Math.sin(a), (float) Math.cos(a), (float) -Math.toDegrees(Math.atan(2.22 / R))};
		// The second half is the first turned half a circle about (-R, 0).
		if (u >= half) f = new float[] {-2 * R - f[0], -f[1], -f[2], -f[3], f[4]};
		return f;
	}

	static void track(String name, float length, float radius, Color photo) throws IOException {
		String dir = "tracks/" + name + "/";
		L = length;
		R = radius;
		// For jumpy, L = 160 and R = 50: lap = 320 + 100 pi, about 634, and top = ceil(130 / 40 +
		// 1) x 40 = 200.
		float lap = 2 * L + 2 * (float) Math.PI * R, top = (float) Math.ceil((L / 2 + R) / 40 + 1) * 40;
		// A flat road at y = 0 over the loop and 40 to 80 more each side, in sectors 40 square of
		// 16 cells, grey within 12 of the loop, green elsewhere.
		float[] lo = {(float) Math.floor(-2 * R / 40 - 1) * 40, -top}, hi = {40, top};
		// Again for jumpy, lo x = floor(-3.5) x 40 = -160, so the grid is 200 / 40 = 5 sectors
		// across and 400 / 40 = 10 deep.
		int nx = (int) (hi[0] - lo[0]) / 40, nz = (int) (hi[1] - lo[1]) / 40;
		List<Integer> shorts = new ArrayList<>(List.of(nx, nz));
		for (int i = 0; i < nx * nz; i++) {
			shorts.addAll(List.of(i % nx, i / nx, 32));
			for (int c = 0; c < 16; c++) {
				float x = lo[0] + i % nx * 40 + c % 4 * 10, z = lo[1] + i / nx * 40 + c / 4 * 10;
				// The distance from the cell's centre to the loop is its distance to the segment x
				// = -R, |z| <= L/2, less R.
				double d = Math.abs(Math.hypot(x + 5 + R, z + 5 - Math.max(-L / 2, Math.min(L / 2, z + 5))) - R);
				// The indices are taken before quad adds the cell's two triangles, so they name
				// exactly those.
				shorts.addAll(List.of(tris.size(), tris.size() + 1));
				quad(v(x, 0, z), v(x, 0, z + 10), v(x + 10, 0, z + 10), v(x + 10, 0, z), d < 12 ? v(0.6f, 0.6f, 0.6f) : v(0.3f, 0.65f, 0.25f));
			}
		}
		DataOutputStream out = mesh(dir + "road_sectored_model.dat", dir + "road_texture.dat");
		out.writeInt(nx * nz);
		out.writeInt(shorts.size());
		out.writeInt(7);
		for (int s : shorts) out.writeShort(s);
		for (float f : new float[] {100, lo[0], -50, lo[1], hi[0], 50, hi[1]}) out.writeFloat(f); // height, origin, far corner
		out.close();
		// 8 waypoints evenly along the loop; index 0 is the start.
		out = open(dir + "waypoints.dat");
		out.writeShort(8);
		for (int i = 0; i < 8; i++) {
			// Waypoint i lies i eighths of the way round, on the ground, so waypoint 0 is the
			// start at (0, 0, 0).
			float[] w = at(lap * i / 8);
			for (float f : v(w[0], 0, w[1])) out.writeFloat(f);
		}
		out.close();
		// One lap from rest, 0.01 faster a frame up to 0.7. A frame: matrix, 4 spring extensions,
		// 4 wheel roll angles (degrees, tyre 1.958 round), 2 front steering angles (degrees, + left).
		List<Float> ghost = new ArrayList<>();
		float s = 0, speed = 0, roll = 0;
		while (true) {
			float[] f = at(s);
			// The first twelve floats turn the car so its z axis runs along the heading (dx, 0,
			// dz), and the last four of the matrix place it at (x, 0.39, z); every spring
			// extension is 0.4.
			for (float e : new float[] {f[3], 0, -f[2], 0, 0, 1, 0, 0, f[2], 0, f[3], 0, f[0], 0.39f, f[1], 1, 0.4f, 0.4f, 0.4f, 0.4f, roll, roll, roll, roll, f[4], f[4]}) ghost.add(e);
			// The check follows the write, and s is clamped to lap, so the last frame sits back at
			// the start.
			if (s >= lap) break;
			speed = Math.min(speed + 0.01f, 0.7f);
			s = Math.min(s + speed, lap);
			// Roll drops by the distance over a 1.958 circumference, in degrees: at speed 0.7 that
			// is about 129, held to 40.
			roll = (roll - Math.min(speed / 1.958f * 360, 40)) % 360; // at most 40 a frame, as updateSteer
		}
		out = open(dir + "starting_ghost.dat");
		out.writeInt(ghost.size());
		for (float e : ghost) out.writeFloat(e);
		out.close();
		texture(dir + "photo_texture.dat", image(256, 128, photo), false);
		shape(dir + "road_texture.dat", 32, 32, new Color(200, 200, 200), new Color(160, 160, 160), false, 0, 0, 16, 16);
	}

	static void sox(String path, String synth) throws Exception {
		String cmd = "sox -R -V1 -n src/main/assets/" + path + " synth " + synth;
		// The command is split on spaces, so neither the path nor the synth text may hold a space
		// inside one argument; a non-zero exit throws with the command.
		if (new ProcessBuilder(cmd.split(" ")).inheritIO().start().waitFor() != 0) throw new IOException(cmd);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Every word and glyph derives from this bold font, and the run stops here if the file
		// cannot be read.
		font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"));
		Color green = new Color(30, 140, 40), red = new Color(180, 30, 30), blue = new Color(40, 80, 200);
		Color purple = new Color(120, 50, 170), teal = new Color(20, 130, 140);
		states("buttons/common/up", "GAS", green, 128, 128);
		states("buttons/common/down", "BRAKE", red, 128, 128);
		states("buttons/common/left", "<", blue, 128, 128);
		states("buttons/common/right", ">", blue, 128, 128);
		states("buttons/common/yes", "YES", green, 256, 32);
		states("buttons/common/no", "NO", red, 128, 32);
		states("buttons/ingame/flip", "FLIP", purple, 64, 64);
		states("buttons/ingame/flag", "FLAG", teal, 64, 64);
		states("buttons/ingame/handbrake", "HANDBRAKE", new Color(140, 70, 20), 128, 128);
		states("buttons/difficulty/easy", "EASY", green, 512, 128);
		states("buttons/difficulty/pro", "PRO", blue, 512, 128);
		states("buttons/difficulty/nuts", "NUTS", red, 512, 128);
		states("title_screen/play", "PLAY", green, 256, 32);
		states("title_screen/high_scores", "HIGH SCORES", blue, 256, 64);
		states("title_screen/credits", "CREDITS", purple, 256, 32);
		states("lite/rate", "RATE", teal, 256, 128);
		states("lite/playlite", "PLAY LITE", green, 256, 128);
		button("lite/playlite_disabled", "PLAY LITE", new Color(90, 90, 90), new Color(170, 170, 170), 256, 128);
		button("confirm_exit/exit_bbrally", "EXIT BB RALLY?", red, Color.WHITE, 512, 32);
		button("confirm_quit/quit_race", "QUIT RACE?", blue, Color.WHITE, 512, 32);
		// SELECT lies over the track photo, which shows through.
		states("buttons/track_select/select", "SELECT", new Color(40, 80, 200, 48), 512, 256);
		button("title_screen/bbrally_partA", "BB RALLY", red, Color.WHITE, 512, 128);
		button("title_screen/bbrally_partB", "", red, Color.WHITE, 256, 128);
		glyphs("normal", new Color(255, 240, 100));
		glyphs("active", new Color(100, 200, 255));
		shape("bg/cloud-09-wrap_texture.dat", 64, 64, new Color(110, 170, 230), Color.WHITE, true, 8, 20, 40, 16);
		shape("car/golf_mk2_texture.dat", 32, 32, new Color(200, 30, 30), new Color(60, 60, 80), false, 0, 0, 32, 10);
		shape("car/wheel_texture.dat", 32, 32, new Color(40, 40, 40), new Color(150, 150, 150), true, 10, 10, 12, 12);
		shape("car/shadow_texture.dat", 64, 64, CLEAR, new Color(0, 0, 0, 150), true, 2, 2, 60, 60);
		shape("puff_texture.dat", 32, 32, CLEAR, new Color(255, 255, 255, 200), true, 2, 2, 28, 28);
		shape("dash/speedo_texture.dat", 128, 128, CLEAR, new Color(30, 30, 30, 200), true, 1, 1, 126, 126);
		shape("dash/speedo_mph_needle_texture.dat", 128, 128, CLEAR, new Color(230, 30, 30), false, 61, 6, 6, 58);
		shape("dash/speedo_rpm_needle_texture.dat", 32, 32, CLEAR, new Color(255, 150, 0), false, 15, 2, 3, 14);
		// The sky, a box open below, about the camera; the menus' wireframe, a flat grid about the
		// point the frontend camera orbits, (70, -23, 50).
		float[] white = v(1, 1, 1);
		box(v(-400, 0, -400), v(400, 300, 400), true, true, white);
		mesh("bg/bg_model.dat", "bg/cloud-09-wrap_texture.dat").close();
		for (int x = -50; x < 190; x += 20) {
			for (int z = -70; z < 170; z += 20) quad(v(x, -23, z), v(x, -23, z + 20), v(x + 20, -23, z + 20), v(x + 20, -23, z), white);
		}
		mesh("frontend_mesh_model.dat", "").close();
		// The box car, and its physics: 8 particles of mass 125, and the same 8 points as probes.
		shade = true;
		box(v(-0.8f, -0.2f, -2), v(0.8f, 0.7f, 2), false, false, white);
		mesh("car/golf_model.dat", "car/golf_mk2_texture.dat").close();
		box(v(-0.7f, -0.1f, -1.2f), v(0.7f, 0.6f, 1), true, false, v(0.5f, 0.5f, 0.5f));
		mesh("car/golf_interior_model.dat", "car/golf_mk2_texture.dat").close();
		box(v(-0.15f, -0.3f, -0.3f), v(0.15f, 0.3f, 0.3f), false, false, white);
		mesh("car/wheel_model.dat", "car/wheel_texture.dat").close();
		shade = false;
		DataOutputStream out = open("car/golf_physical.dat");
		// Two blocks of 8 points, the first with a mass before each point and the second without;
		// i picks x from bit 0, height from bit 1 and z from bit 2.
		for (int probes = 0; probes < 2; probes++) {
			out.writeInt(8);
			for (int i = 0; i < 8; i++) {
				if (probes == 0) out.writeFloat(125);
				for (float f : v(i % 2 == 0 ? -0.7f : 0.7f, i / 2 % 2 == 0 ? -0.1f : 0.6f, i < 4 ? -1.8f : 1.8f)) out.writeFloat(f);
			}
		}
		out.close();
		track("jumpy", 160, 50, new Color(200, 110, 30));
		// curvy has no straights, so its loop is a circle of radius 90.
		track("curvy", 0, 90, new Color(120, 50, 170));
		track("flatty", 280, 35, new Color(30, 130, 150));
		sox("PlinkPlink2.ogg", "0.25 pluck C5 : synth 0.25 pluck E5 : synth 0.5 pluck G5");
		// The tone frequency is rpm / 20: 50 Hz for 1000 up to 300 Hz for 6000.
		for (int rpm = 1000; rpm <= 6000; rpm += 1000) sox("car/" + rpm + "mod.ogg", "1 sawtooth " + rpm / 20 + " vol 0.4");
		sox("checkpoint.ogg", "0.15 sine 1320 vol 0.5 fade 0 0.15 0.05");
	}
}
